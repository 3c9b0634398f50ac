package dev.gallanor;

import android.graphics.Rect;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

/**
 * Asks the system autofill service for the login of a host, hands it a
 * username and password form and keeps what it fills.
 */
final class Autofills {

  private Autofills() { }

  /** The host a login is asked for, null when none. */
  private static volatile String host = null;

  /**
   * What was filled: "host\u001fusername\u001fpassword\u001f", or empty.
   */
  private static volatile String picked = "";

  public static int able() {
    AutofillManager am = manager(Host.view);
    return am != null && am.isEnabled() ? 1 : 0;
  }

  /**
   * Asks the autofill service for a login of the host.
   * Returns 1 when asked, 0 otherwise.
   */
  public static int ask(String host) {
    MBView view = Host.view;
    AutofillManager am = manager(view);
    if (am == null || !am.isEnabled() || host == null || host.isEmpty()) return 0;
    Autofills.host = host;
    picked = "";
    Host.log("autofill: asked for a login of " + host);
    Host.main.post(() -> {
      // A later ask or end, or a new view, before this runs wins, and this request is dropped.
      if (Host.view == view && host.equals(Autofills.host)) {
        // Ends any session still open, so that the request starts a new one.
        am.cancel();
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        am.requestAutofill(view, USERNAME, bounds(view, USERNAME));
      }
    });
    return 1;
  }

  /** A thin strip near the bottom of the view for each field. */
  private static Rect bounds(View view, final int id) {
    int width = view.getWidth();
    int height = view.getHeight();
    // E.g. height 1600 gives a slice of 100, the username at 1300 to 1400 and the password at 1400
    // to 1500. Below 16 pixels the slice is 1.
    int slice = Math.max(1, height / 16);
    int top = height - (id == USERNAME ? 3 : 2) * slice;
    return new Rect(0, top, width, top + slice);
  }

  /** Lets go of the ask, if there is one. */
  public static void end() {
    if (host == null) return;
    Host.log("autofill: let go of the ask for " + host);
    host = null;
    picked = "";
    final MBView view = Host.view;
    // The posted work checks host again, so an ask made in between is not undone.
    Host.main.post(() -> {
      AutofillManager am = manager(view);
      if (am != null && host == null) am.cancel();
      if (view != null && host == null)
          view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
    });
  }

  private static AutofillManager manager(View view) {
    if (view == null) return null;
    return view.getContext().getSystemService(AutofillManager.class);
  }

  /** Virtual ids of the two fields. */
  static final int USERNAME = 1;
  static final int PASSWORD = 2;

  private static void field(View view, ViewStructure form, int at,
      int id, String host, String what, String type, String name, int input) {
    ViewStructure kid = form.newChild(at);
    // A virtual id under the view's own id; filled reads the values back by these same ids.
    kid.setAutofillId(form.getAutofillId(), id);
    kid.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    kid.setAutofillHints(new String[] { what });
    kid.setInputType(input);
    kid.setClassName("android.widget.EditText");
    kid.setWebDomain(host);
    kid.setHtmlInfo(kid.newHtmlInfoBuilder("input")
        .addAttribute("type", type).addAttribute("name", name)
        .addAttribute("autocomplete", id == USERNAME ? "username" : "current-password")
        .build());
    kid.setDataIsSensitive(id == PASSWORD);
    kid.setVisibility(View.VISIBLE);
    kid.setEnabled(true);
    kid.setFocusable(true);
    kid.setFocused(id == USERNAME);
    Rect r = bounds(view, id);
    kid.setDimens(r.left, r.top, 0, 0, r.width(), r.height());
  }

  /** Takes what the autofill service filled in, if anything. */
  public static void filled(SparseArray<AutofillValue> values) {
    String host = Autofills.host;
    if (host == null) return;
    String username = text(values.get(USERNAME));
    String password = text(values.get(PASSWORD));
    Host.log(Helpers.concatIntMiddle(values.size(),
        "autofill: the service filled ", " fields for ", host));
    // When nothing was filled, picked stays empty and the session stays open.
    if (username.isEmpty() && password.isEmpty()) return;
    picked = host + '\u001f' + username + '\u001f' + password + '\u001f';
    Native.tell(16, 1, 1);
    AutofillManager am = manager(Host.view);
    if (am != null) am.cancel();
  }

  private static String text(AutofillValue value) {
    return value == null || !value.isText() ? "" : value.getTextValue().toString();
  }

  /** Returns what was filled once, then empty. */
  public static String take() {
    String picked = Autofills.picked;
    Autofills.picked = "";
    return picked;
  }

  /** Gives the autofill service a form of a username and a password field. */
  public static void provide(View view, ViewStructure structure) {
    String host = Autofills.host;
    if (host == null) return;
    Host.log("autofill: the form of " + host + " given to the service");
    structure.setClassName("android.webkit.WebView");
    structure.setWebDomain(host);
    // Has to match the two children added at 0 and 1.
    structure.setChildCount(2);
    field(view, structure, 0, USERNAME, host, View.AUTOFILL_HINT_USERNAME,
        "text", "username", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    field(view, structure, 1, PASSWORD, host, View.AUTOFILL_HINT_PASSWORD,
        "password", "password", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  }
}
