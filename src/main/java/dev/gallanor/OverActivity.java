/*
 * Runs the main activity as an overlay: over() answers true and finish skips the exit animation.
 */
package dev.gallanor;

/** The host activity shown as an overlay. */
public class OverActivity extends MainActivity {
    /** Closes without an exit animation. */
    @Override public void finish() { super.finish(); overridePendingTransition(0, 0); }
    @Override public boolean over() { return true; }
}
