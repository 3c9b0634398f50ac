package dev.gallanor;

import android.icu.text.BreakIterator;
import android.text.TextPaint;

/** Loads, once per process and off the main thread, the fonts and ICU data the first frame's text needs. */
final class WarmUp {
    private WarmUp() {}

    private static boolean started;

    /** Every onCreate calls this, on the main thread; only the first starts the work. */
    static void start() {
        if (started) return;
        started = true;
        Thread thread = new Thread(WarmUp::warm, "mbui-warm-up");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void warm() {
        try {
            // Latin, Han and an emoji, so the default faces and the colour font are read.
            new TextPaint(TextPaint.ANTI_ALIAS_FLAG).measureText("Ag\u56FD\uD83D\uDE00");
            BreakIterator.getCharacterInstance().setText("Ag");
            BreakIterator.getLineInstance().setText("Ag");
        } catch (RuntimeException e) {
            Host.log("warm up: " + e);
        }
    }
}
