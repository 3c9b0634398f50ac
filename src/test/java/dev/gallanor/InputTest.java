/*
 * Drives the activity's MBView as the system would and checks the lines the core hears for
 * touches, keys, keyboard text, the text menu, accessibility, back presses and window insets. Each
 * test launches an activity, takes its view or root from Host, starts a StandIn and awaits the
 * line each input should give. Pixel inputs at xhdpi are expected back halved, as dp. The static
 * Host and Device flags are shared by every test in the class.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Touch, keys, the keyboard's text, the text menu, accessibility, back and the window's insets, at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class InputTest {
    @Before public void reset() {
        // One process for the class: nothing typed, caught or wanted from the start.
        Host.imeActive = false;
        Device.catching = false;
        Host.backWanted = false;
    }

    private static MBView view() {
        // Launching runs create through resume and visible; the view is then read from Host.view,
        // where the new activity is expected to have put it.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return Host.view;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Both down time and event time are now and the meta state is 0; coordinates are in
        // pixels, so 100,60 should reach the core as 50,30.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test public void touchesReachTheCoreInDp() {
        MBView view = view();
        StandIn core = new StandIn();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 60));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 110, 70);
        // Adds a later point to the move, so the move carries a historical 110,70 and a current
        // 120,80, heard as 55,35 and then 60,40.
        move.addBatch(SystemClock.uptimeMillis() + 4, 120, 80, 1, 1, 0);
        view.onTouchEvent(move);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, 80));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 120, 80));
        // The cancel is the last event sent, so its line is awaited before the order of all the
        // touch lines is compared.
        core.await("touch 13 ");
        // Each line's last space-separated field is dropped before comparing, so only the fields
        // ahead of it are checked.
        assertEquals(java.util.List.of("touch 10 0 50 30", "touch 14 0 55 35", "touch 11 0 60 40",
                "touch 12 0 60 40", "touch 13 0 60 40"),
            core.lines().stream().filter(l -> l.startsWith("touch ")).map(l -> l.substring(0, l.lastIndexOf(' '))).toList());
    }

    @Test public void keysGoAsCodesAndCharactersOnlyWhileTyping() {
        MBView view = view();
        StandIn core = new StandIn();
        // The A press carries META_CTRL_ON as its meta state and is expected as key 12 with 2
        // after it.
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON));
        core.await("key 12 2");
        view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        core.await("key 1 0");
        // X is pressed while imeActive is still false, and the final assertion checks that it gave
        // no text line; Y, pressed once imeActive is set, is expected as text.
        view.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        Host.imeActive = true;
        view.onKeyDown(KeyEvent.KEYCODE_Y, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y));
        core.await("text 0 y 0 0");
        assertTrue(core.lines().stream().noneMatch(l -> l.startsWith("text 0 x")));
    }

    @Test public void theKeyboardsTextAndActionsReachTheCore() {
        MBView view = view();
        Host.imeActive = true;
        StandIn core = new StandIn();
        // imeActive is set before the connection is made, and committing hi is then expected as
        // "text 5 hi 2 2".
        InputConnection mirror = view.onCreateInputConnection(new EditorInfo());
        mirror.commitText("hi", 1);
        core.await("text 5 hi 2 2");
        // A newline is Enter, not text.
        mirror.commitText("\n", 1);
        core.await("key 7 0");
        // The core's own text replaces the mirror's, once: the same again is an echo.
        MBView.MBInput input = (MBView.MBInput) mirror;
        assertTrue(input.took("hello", 5, 5));
        assertEquals("hello", input.getEditable().toString());
        assertTrue(!input.took("hello", 5, 5));

        // A second connection, made after Device.catching is set, is checked on its own: setting
        // composing text and finishing it each give a text line, the second with empty text
        // between its spaces.
        Device.catching = true;
        InputConnection verbatim = view.onCreateInputConnection(new EditorInfo());
        verbatim.setComposingText("ni", 1);
        core.await("text 1 ni 2 0");
        verbatim.finishComposingText();
        core.await("text 2  0 0");
        // No line is awaited for the paste, and catching is switched off straight after it.
        verbatim.performContextMenuAction(android.R.id.paste);
        Device.catching = false;

        // The text menu: select all as Ctrl+A, and the app's own third item as key 62.
        TextMenuCallback menu = new TextMenuCallback(view);
        menu.onActionItemClicked(shown(), new RoboMenuItem(android.R.id.selectAll));
        core.await("key 12 0");
        menu.onActionItemClicked(shown(), new RoboMenuItem(1835139073 + 2));
        core.await("key 62 0");
    }

    /** A floating menu as the system shows one. */
    private static ActionMode shown() {
        // Every override does nothing or returns null, so the menu callback is handed a mode with
        // no menu, title or custom view.
        return new ActionMode() {
            @Override public void setTitle(CharSequence title) {}
            @Override public void setTitle(int resId) {}
            @Override public void setSubtitle(CharSequence subtitle) {}
            @Override public void setSubtitle(int resId) {}
            @Override public void setCustomView(View view) {}
            @Override public void invalidate() {}
            @Override public void finish() {}
            @Override public Menu getMenu() { return null; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public MenuInflater getMenuInflater() { return null; }
        };
    }

    @Test public void theAccessibilityTreeIsBuiltFromTheCoresLines() {
        MBView view = view();
        // The core keeps a tree only while accessibility is on.
        shadowOf(view.getContext().getSystemService(AccessibilityManager.class)).setEnabled(true);
        // Accessibility is turned on through Robolectric's shadow manager before the tree is taken
        // from the view.
        A11y tree = view.a11y();
        StandIn core = new StandIn();
        // A delta before any tree asks for the whole tree.
        tree.set("T\u001f0\u001f0\nN\u001f1\u001fButton\u001f\u001f0\u001f0\u001f10\u001f10\u001fSave\u001f\u001f\u001f\u001f\u001f\u001fa\u001f55\u001f");
        core.await("post a11y {\"action\":\"resend\"}");
        // The whole tree: node 1, a Button described as Save whose last field names node 2, and
        // node 2, a Text reading Saved.
        tree.set("T\u001f1\u001f0\n"
            + "N\u001f1\u001fButton\u001f\u001f10\u001f20\u001f100\u001f40\u001fSave\u001f\u001f\u001f\u001f\u001f\u001fa\u001f55\u001f2\n"
            + "N\u001f2\u001fText\u001f\u001f0\u001f0\u001f50\u001f20\u001fSaved\u001f\u001f\u001f\u001f\u001f\u001f\u001f0\u001f");
        AccessibilityNodeInfo save = tree.createAccessibilityNodeInfo(1);
        assertEquals("android.widget.Button", save.getClassName());
        assertEquals("Save", save.getContentDescription());
        assertEquals(1, save.getChildCount());
        assertEquals("Saved", tree.createAccessibilityNodeInfo(2).getText());
        // The click is expected to post activate for id 55, the number carried in node 1's line,
        // not the node id 1.
        assertTrue(tree.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        core.await("post a11y {\"id\":55,\"action\":\"activate\"}");
        // The button goes, and its kid with it.
        tree.set("T\u001f1\u001f0\n");
        assertNull(tree.createAccessibilityNodeInfo(2));
    }

    @Test public void aDestroyedActivitysViewNoLongerHearsAccessibility() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MBView view = Host.view;
        main.pause().stop().destroy();
        // Removing it again finds nothing: the manager no longer holds the view.
        assertFalse(view.getContext().getSystemService(AccessibilityManager.class)
            .removeAccessibilityStateChangeListener(view.a11yListener));
    }

    @Test public void backGoesToTheCoreWhenItTakesIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.backWanted = true;
        // Robolectric's vsyncs run on its own clock; here it catches up with the one back events are queued on.
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime()));
        StandIn core = new StandIn();
        // With backWanted set, the press is expected to reach the core as a back line, and the
        // activity is not finishing afterwards.
        main.get().onBackPressed();
        core.await("back 2 0 1 0");
        assertTrue(!main.get().isFinishing());
        Host.backWanted = false;
        // Once backWanted is cleared, the press falls through to the activity's default handling,
        // which finishes it.
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test public void theBarsAndTheKeyboardAreToldInDp() {
        Robolectric.buildActivity(OverActivity.class, new Intent()).setup();
        // OverActivity's own root is the first child of the content frame, and the insets are
        // dispatched to it directly.
        ViewGroup root = (ViewGroup) ((ViewGroup) Host.activity.findViewById(android.R.id.content)).getChildAt(0);
        StandIn core = new StandIn();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 63))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsets.Type.ime(), true).build());
        // At density 2 the 48 and 63 pixel bars come to 24.00 and 31.50 dp, written with two
        // decimals.
        core.await("post system {\"bars\":{\"top\":24.00,\"bottom\":31.50,\"left\":0.00,\"right\":0.00}}");
        // The keyboard's 900 pixels less the 63 pixel bottom bar leave 837 pixels, and 837 halved
        // is the 418.5 dp that imeInset returns.
        assertEquals(837, Host.imeBottom);
        assertEquals(418.5, Device.imeInset(), 0);
        assertTrue(Host.imeVisible);
    }
}
