/*
 * Runs passkey (WebAuthn assertion) requests through the platform Credential Manager as numbered
 * asks that a caller polls. get checks a 0x1f-separated argument string, hashes the clientDataJSON
 * and builds the request JSON. It then registers an Ask in the shared map, posts Api34.start to
 * the main thread and returns the id at once. start calls getCredential, whose callbacks encode a
 * 0x1f-separated result and store it through finish, which also requests a frame. Callers poll out
 * until it is non-empty, then call end, which drops the ask and cancels it if it is still pending.
 */
package dev.gallanor;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Base64;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// Passkey assertions through Android 14's Credential Manager (android.credentials, API 34+).
// get(args): rpId, clientDataJSON, userVerification and comma-separated hex credential ids, each followed
//   by 0x1f -> ask id, or 0 when the ask cannot run.
// out(id): "" while pending; else 0x1f-separated fields: status (0 ok, 1 or -1 failed), credential id (hex),
//   authenticatorData (hex), signature (hex), userHandle (hex), error text, and the provider's
//   clientDataJSON (hex, only when it differs from the asked one).  end(id) drops the ask.
final class Passkeys {
  private Passkeys() {}

  public static int able() {
    // The version check comes before any use of Api34, so its API 34 types are only reached on
    // devices that have them.
    if (Build.VERSION.SDK_INT < 34) return 0;
    Context c = context();
    return c != null && Api34.able(c) ? 1 : 0;
  }

  // base64url -> bytes; empty on null, empty or malformed input.
  public static byte[] bytesOfB64Url(String s) {
    if (s == null || s.isEmpty()) return new byte[0];
    // Maps the URL-safe alphabet to the standard one so the DEFAULT decoder accepts it, e.g.
    // "a-_b" becomes "a+/b".
    String b = s.replace('-', '+').replace('_', '/');
    try { return Base64.decode(b, Base64.DEFAULT); }
    catch (IllegalArgumentException e) { return new byte[0]; }
  }

  // hex -> bytes; null on empty input, odd length or a non-hex digit.
  private static byte[] bytesOfHex(String h) {
    if (h == null || h.isEmpty() || (h.length() & 1) != 0) return null;
    byte[] b = new byte[h.length() / 2];
    for (int i = 0; i < b.length; i++) {
      // Character.digit returns -1 for a non-hex character and accepts either case, e.g. "1F"
      // gives hi 1 and lo 15, so the byte is 0x1f.
      int hi = Character.digit(h.charAt(2 * i), 16), lo = Character.digit(h.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) return null;
      b[i] = (byte) ((hi << 4) | lo);
    }
    return b;
  }

  // bytes -> lowercase hex; "" for null or empty input.
  public static String hexOf(byte[] b) {
    if (b == null || b.length == 0) return "";
    char[] HEX = "0123456789abcdef".toCharArray();
    char[] o = new char[b.length * 2];
    for (int i = 0; i < b.length; i++) {
      // Masking avoids sign extension: byte -1 becomes 255 and is written as "ff".
      int x = b[i] & 0xff;
      o[2*i] = HEX[x >>> 4]; o[2*i + 1] = HEX[x & 0x0f];
    }
    return new String(o);
  }

  /**
   * Every field of a result string is terminated by this unit separator, including the last.
   */
  private static final String SEP = String.valueOf('\u001f');

  // pending asks by id: cancellation signal and result (done stays null until the ask finishes).
  private static final ConcurrentHashMap<Integer, Ask> asks = new ConcurrentHashMap<>();
  /**
   * Ids start at 1 because get uses 0 to mean that no ask was started.
   */
  private static final AtomicInteger nextId = new AtomicInteger(1);

  /**
   * Shared between the polling thread and the main-thread callbacks; done is volatile so out sees
   * the result written by finish.
   */
  public static final class Ask {
    final CancellationSignal cancel = new CancellationSignal();
    volatile String done;
  }

  private static Context context() {
    // the activity if there is one, else the host view's context.
    if (Host.activity != null) return Host.activity;
    if (Host.view != null) return Host.view.getContext();
    return null;
  }

  // encodes a failed ceremony: the status, then the error text in the sixth field.
  public static String failed(int status, String err) {
    return status + SEP + SEP + SEP + SEP + SEP
      + (err == null ? "" : err.replace('\u001f', ' ').replace('\n', ' ').trim()) + SEP + SEP;
  }

  public static int get(String args) {
    // Every early return of 0 happens before anything is registered, so there is nothing to end.
    if (Build.VERSION.SDK_INT < 34 || args == null) return 0;
    Context cc = context();
    if (cc == null || !Api34.able(cc)) return 0;
    // Null when fewer than four terminated fields are present.
    String[] p = splitSep(args);
    if (p == null) return 0;
    final String rpId = p[0], clientDataJSON = p[1];
    String uv = p[2], allowHex = p[3];
    if (rpId.isEmpty() || clientDataJSON.isEmpty()) return 0;

    org.json.JSONObject cd;
    try { cd = new org.json.JSONObject(clientDataJSON); }
    catch (Throwable t) { Host.log("passkeys: bad ask: " + t); return 0; }
    // Challenge and origin come from the clientDataJSON itself, so the request and the hash
    // describe the same data.
    final String challenge = cd.optString("challenge", "");
    final String origin = cd.optString("origin", "");
    if (challenge.isEmpty() || origin.isEmpty()) return 0;
    final byte[] clientDataHash;
    try {
      // The hash covers the exact UTF-8 bytes of the given string and is handed to the provider as
      // the client data hash.
      clientDataHash = java.security.MessageDigest.getInstance("SHA-256")
        .digest(clientDataJSON.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    } catch (Throwable t) { Host.log("passkeys: bad ask: " + t); return 0; }
    // Any other value, including an empty one, becomes "preferred".
    if (!"required".equals(uv) && !"discouraged".equals(uv)) uv = "preferred";

    final String requestJson;
    try {
      org.json.JSONObject req = new org.json.JSONObject();
      req.put("challenge", challenge);
      req.put("rpId", rpId);
      req.put("userVerification", uv);
      // Milliseconds, so two minutes.
      req.put("timeout", 120000);
      org.json.JSONArray allow = parseAllow(allowHex);
      // The key is left out entirely when no valid id was parsed.
      if (allow.length() > 0) req.put("allowCredentials", allow);
      requestJson = req.toString();
    } catch (Throwable t) { Host.log("passkeys: bad ask: " + t); return 0; }

    final int id = nextId.getAndIncrement();
    final Ask ask = new Ask();
    // The ask is in the map before the post, so start's containsKey check finds it unless end
    // removed it first.
    asks.put(id, ask);
    // clientDataJSON goes along so the provider's returned clientDataJSON can be compared with it.
    Host.main.post(() -> Api34.start(id, ask, origin, requestJson, clientDataJSON, clientDataHash));
    return id;
  }

  public static String out(int id) {
    // "" is returned both for an unknown or ended id and for a pending ask.
    Ask a = asks.get(id);
    String s = a != null ? a.done : null;
    return s != null ? s : "";
  }

  public static void end(int id) {
    Ask a = asks.remove(id);
    // Only a still-pending ask is cancelled; anything the signal throws is ignored.
    if (a != null && a.done == null) { try { a.cancel.cancel(); } catch (Throwable ignored) {} }
  }

  public static void finish(int id, String result) {
    Ask a = asks.get(id);
    // The first result wins; later results and results for ended ids are dropped. The frame
    // request lets the poller call out again.
    if (a != null && a.done == null) {
      a.done = result;
      Host.requestFrame();
    }
  }

  // the first four fields, each terminated by 0x1f -> [rpId, clientDataJSON, uv, allowHex]; null if fewer.
  private static String[] splitSep(String args) {
    String[] r = new String[4];
    int s = 0;
    for (int j = 0; j < 4; j++) {
      int e = args.indexOf('\u001f', s);
      if (e < 0) return null;
      r[j] = args.substring(s, e);
      s = e + 1;
    }
    return r;
  }

  private static org.json.JSONArray parseAllow(String h) throws org.json.JSONException {
    org.json.JSONArray out = new org.json.JSONArray();
    if (h == null || h.isEmpty()) return out;
    // Items that are not valid hex are skipped, e.g. "0a0b,zz" yields a single descriptor whose id
    // is "Cgs".
    for (String one : h.split(",")) {
      byte[] id = bytesOfHex(one);
      if (id == null || id.length == 0) continue;
      org.json.JSONObject d = new org.json.JSONObject();
      d.put("type", "public-key");
      // Credential ids are sent unpadded, URL-safe and on one line.
      d.put("id", android.util.Base64.encodeToString(id, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP));
      out.put(d);
    }
    return out;
  }

  // --- API 34 (Android 14): android.credentials ---
  public static final class Api34 {

    // android.credentials.GetCredentialException type strings.
    private static final String TYPE_USER_CANCELED = "android.credentials.GetCredentialException.TYPE_USER_CANCELED";
    private static final String TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL";

    // intent action of credential provider services.
    private static final String PROVIDER_ACTION = "android.service.credentials.CredentialProviderService";
    /**
     * Keys under which the option and request bundles are filled.
     */
    private static final String KEY_SUBTYPE = "androidx.credentials.BUNDLE_KEY_SUBTYPE";
    private static final String SUBTYPE_GET_PK = "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION";
    private static final String TYPE_PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    private static final String KEY_REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private static final String KEY_CLIENT_DATA_HASH = "androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH";
    private static final String KEY_PREFER_IMMEDIATE = "androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS";

    private Api34() {}

    // usable when a CredentialManager exists and a provider other than GMS or the platform is configured
    // in Settings.Secure (credential_service_primary / credential_service). if those settings cannot be
    // read, installed CredentialProviderService packages are scanned with the same exclusion.
    // MBUI_ANDROID_PASSKEYS=1 forces it on.
    public static boolean able(Context c) {
      // Without the service the method returns false before the environment override is checked,
      // so the override cannot turn it on.
      if (c.getSystemService(android.credentials.CredentialManager.class) == null) return false;
      if ("1".equals(android.system.Os.getenv("MBUI_ANDROID_PASSKEYS"))) return true;
      try {
        android.content.ContentResolver cr = c.getContentResolver();
        String primary = android.provider.Settings.Secure.getString(cr, "credential_service_primary");
        String legacy = android.provider.Settings.Secure.getString(cr, "credential_service");
        // One third-party entry in either setting is enough.
        return hasThirdPartyProvider(primary) || hasThirdPartyProvider(legacy);
      } catch (Throwable t) {
        try {
          android.content.pm.PackageManager pm = c.getPackageManager();
          android.content.Intent i = new android.content.Intent(PROVIDER_ACTION);
          // Fallback when the settings read throws: installed provider services are checked
          // instead.
          java.util.List<android.content.pm.ResolveInfo> services = pm.queryIntentServices(i, 0);
          if (services != null) {
            for (android.content.pm.ResolveInfo ri : services) {
              String pkg = ri.serviceInfo != null ? ri.serviceInfo.packageName : null;
              if (isThirdPartyPackage(pkg)) return true;
            }
          }
          return false;
        } catch (Throwable t2) { return false; }
      }
    }

    private static boolean hasThirdPartyProvider(String setting) {
      if (setting == null || setting.isEmpty()) return false;
      // Entries are split on ':' or ';' and may be component names, e.g.
      // "com.example/.Svc;android/x" yields "com.example", which counts. With slash > 0, a value
      // starting with '/' is kept whole.
      for (String part : setting.split("[:;]")) {
        String value = part.trim();
        if (value.isEmpty()) continue;
        int slash = value.indexOf('/');
        String packageName = slash > 0 ? value.substring(0, slash) : value;
        if (isThirdPartyPackage(packageName)) return true;
      }
      return false;
    }

    private static boolean isThirdPartyPackage(String packageName) {
      return packageName != null && !packageName.isEmpty()
        && !"com.google.android.gms".equals(packageName)
        && !"android".equals(packageName);
    }

    // Errors are delivered through the result listener on the same main executor.
    public static void start(final int id, final Ask ask, final String origin, final String requestJson,
        final String clientDataJSON, final byte[] clientDataHash) {
      // Also returns when a result was already stored.
      if (!asks.containsKey(id) || ask.done != null) return;   // ended before the post ran
      final android.app.Activity a = Host.activity;
      // Unlike able, start needs the activity itself and fails with status 1 without one.
      if (a == null) { finish(id, failed(1, "no activity")); return; }
      final android.credentials.CredentialManager cm = a.getSystemService(android.credentials.CredentialManager.class);
      if (cm == null) { finish(id, failed(1, "no CredentialManager")); return; }
      try {
        // The same subtype, request JSON and hash go into both the option data and the candidate
        // query data.
        final android.os.Bundle optData = new android.os.Bundle();
        optData.putString(KEY_SUBTYPE, SUBTYPE_GET_PK);
        optData.putString(KEY_REQUEST_JSON, requestJson);
        optData.putByteArray(KEY_CLIENT_DATA_HASH, clientDataHash);
        final android.os.Bundle candData = new android.os.Bundle();
        candData.putString(KEY_SUBTYPE, SUBTYPE_GET_PK);
        candData.putString(KEY_REQUEST_JSON, requestJson);
        candData.putByteArray(KEY_CLIENT_DATA_HASH, clientDataHash);
        android.credentials.CredentialOption option
          = new android.credentials.CredentialOption.Builder(TYPE_PUBLIC_KEY, optData, candData).build();
        android.os.Bundle reqData = new android.os.Bundle();
        reqData.putBoolean(KEY_PREFER_IMMEDIATE, false);
        android.credentials.GetCredentialRequest request
          = new android.credentials.GetCredentialRequest.Builder(reqData).addCredentialOption(option).setOrigin(origin).build();

        // The ask's signal ties the call to end(), and the main executor delivers both callbacks
        // on the main thread.
        cm.getCredential(a, request, ask.cancel, a.getMainExecutor(),
          new android.os.OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException>() {
            @Override public void onResult(android.credentials.GetCredentialResponse r) { handleResult(id, r, clientDataJSON); }
            @Override public void onError(android.credentials.GetCredentialException e) { handleError(id, e); }
          });
      } catch (Throwable t) {
        Host.log("passkeys: getCredential threw: " + t);
        // A synchronous throw is reported with status 1, the same status as the missing-activity
        // cases.
        finish(id, failed(1, t.getMessage()));
      }
    }

    private static void handleResult(int id, android.credentials.GetCredentialResponse r, String asked) {
      try {
        android.credentials.Credential cred = r.getCredential();
        android.os.BaseBundle data = cred.getData();
        // The assertion arrives as JSON under the response key; a missing or empty value fails
        // with -1.
        String respJson = data != null ? data.getString(KEY_AUTH_RESPONSE_JSON) : null;
        if (respJson == null || respJson.isEmpty()) { finish(id, failed(-1, "empty credential response")); return; }
        org.json.JSONObject pk = new org.json.JSONObject(respJson);
        // rawId is preferred, with id as the fallback.
        String credId = pk.optString("rawId", pk.optString("id", ""));
        org.json.JSONObject resp = pk.getJSONObject("response");
        String authData = resp.getString("authenticatorData");
        String signature = resp.getString("signature");
        // A JSON null userHandle becomes "", which hexOf keeps as an empty field.
        String userHandle = resp.isNull("userHandle") ? "" : resp.optString("userHandle", "");
        String cdJson = resp.optString("clientDataJSON", "");
        String credIdHex = hexOf(Passkeys.bytesOfB64Url(credId));
        String authDataHex = hexOf(bytesOfB64Url(authData));
        String sigHex = hexOf(bytesOfB64Url(signature));
        String userHandleHex = hexOf(bytesOfB64Url(userHandle));
        // The userHandle may be empty, but the other three are required.
        if (credIdHex.isEmpty() || authDataHex.isEmpty() || sigHex.isEmpty()) {
          finish(id, failed(-1, "incomplete assertion")); return;
        }
        // forward the provider's clientDataJSON only when it differs from the asked one and is a
        // webauthn.get client data with a non-empty challenge; otherwise the field stays empty.
        String clientDataJsonHex = "";
        byte[] clientData = bytesOfB64Url(cdJson);
        if (clientData.length > 0) {
          // The decoded bytes are compared as UTF-8 text with the asked clientDataJSON, so an
          // identical echo leaves the field empty.
          String b64Str = new String(clientData, java.nio.charset.StandardCharsets.UTF_8);
          if (!b64Str.equals(asked) && isWebAuthnGetClientData(b64Str))
            clientDataJsonHex = hexOf(clientData);
        }
        // 0, credIdHex, authDataHex, sigHex, userHandleHex, empty error, clientDataJsonHex
        finish(id, "0" + SEP + credIdHex + SEP + authDataHex + SEP + sigHex + SEP + userHandleHex
          + SEP + SEP + clientDataJsonHex + SEP);
      } catch (Throwable t) {
        Host.log("passkeys: bad assertion JSON: " + t);
        finish(id, failed(-1, t.getMessage()));
      }
    }

    private static final String KEY_AUTH_RESPONSE_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON";

    private static boolean isWebAuthnGetClientData(String b64Str) {
      try {
        org.json.JSONObject cd = new org.json.JSONObject(b64Str);
        // A parse failure counts as not matching.
        return "webauthn.get".equals(cd.optString("type")) && !cd.optString("challenge").isEmpty();
      } catch (Throwable t) { return false; }
    }

    private static void handleError(int id, android.credentials.GetCredentialException e) {
      // A null exception or type still yields a message, falling back to the type or "".
      String type = e != null && e.getType() != null ? e.getType() : "";
      String msg = e != null && e.getMessage() != null ? e.getMessage() : type;
      String hay = (type + " " + msg).toLowerCase(Locale.ROOT);
      // Matching uses both the type and lowercased text, e.g. the message "User canceled" contains
      // "cancel" and gives status 1; anything unmatched gives -1.
      boolean cancel = TYPE_USER_CANCELED.equals(type) || TYPE_NO_CREDENTIAL.equals(type)
        || hay.contains("cancel") || hay.contains("privileged") || hay.contains("origin")
        || hay.contains("allowlist") || hay.contains("not allowed") || hay.contains("permission");
      Host.log("passkeys: error (" + type + "): " + msg);
      finish(id, failed(cancel ? 1 : -1, msg));
    }
  }
}
