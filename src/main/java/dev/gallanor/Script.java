package dev.gallanor;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/** Scripted runs chosen by Host.script: "fling" swipes the view with
 *  synthesised touches, "ime" taps the composer and types through the
 *  input connection. */
final class Script {
    public Script() {}

    /** Set once a script has started, so it runs only once. */
    static boolean ran;

    /** Five swipes a few seconds apart, then a log line. */
    public static void flings() {
        // uptimeMillis is the time base both postAtTime and MotionEvent use. The first swipe
        // starts 4 s from now.
        long now = SystemClock.uptimeMillis() + 4000;
        long at = swipe(now, 700, 400, 100, 0);
        // Each gap is counted from the previous release, which swipe returns.
        at = swipe(at + 3500, 650, 500, 100, 0);
        at = swipe(at + 3000, 750, 350,  80, 0);
        at = swipe(at + 4500, 200, 750,  80, 0);
        at = swipe(at + 4000, 300, 600, 600, 300);
        at += 3000;
        Host.main.postAtTime(
            () -> Host.log("script fling: done"), at);
    }

    public static void frameDrawn() {
        MBText.frameDrawn();
    }

    public static void start(MBView view) {
        if ("fling".equals(Host.script) && !ran) {
            ran = true;
            flings();
            return;
        }
        if ("ime".equals(Host.script) && !ran) {
            ran = true;
            Host.log("script ime: start");
            Handler main = Host.main;
            main.postDelayed(() -> {
                MBView composer = Host.view;
                float x = 100;
                // In dp: 30 dp above the bottom edge of the view.
                float y = composer.getHeight() / composer.density - 30;
                Host.log("script ime: tap composer at " + x + "," + y);
                // The second pointer call reuses the first one's down time, so both belong to one
                // tap.
                double down = SystemClock.uptimeMillis();
                composer.toApp(() -> Native.pointer(0, x, y, down));
                composer.toApp(() -> Native.pointer(2, x, y, down));
            }, 2000);
            // Composes pinyin, then commits it and the rest of the text.
            main.postDelayed(() -> ic(Host.view).setComposingText("ni'hao", 1), 3500);
            // Runs 6 s after start, 2.5 s after the pinyin was composed.
            main.postDelayed(() -> {
                InputConnection input = ic(Host.view);
                input.commitText("\u4f60\u597d", 1);
                input.setComposingText("shi'jie", 1);
                input.commitText("世界，MoonBit 👋", 1);
            }, 6000);
            main.postDelayed(() -> ic(Host.view).performEditorAction(0), 8500);
        }
    }

    public static InputConnection ic(MBView view) {
        // Falls back to a fresh connection when the view has none yet.
        return view.input != null ? view.input
            : view.onCreateInputConnection(new EditorInfo());
    }

    public static void send(MotionEvent event) {
        MBView view = Host.view;
        view.dispatchTouchEvent(event);
        // The event is recycled here and must not be used after send.
        event.recycle();
    }

    public static float midX() { return Host.view.getWidth() / 2.0f; }

    /** Walks a finger down the middle of the view from fromDp to toDp
     *  over durationMs; the release comes holdMs after the last move.
     *  Returns the time of the release. */
    public static long swipe(long start, float fromDp, float toDp,
                              long durationMs, long holdMs) {
        // The density is read once, when the swipe is scheduled.
        float density = Host.view.density;
        Host.main.postAtTime(() -> send(MotionEvent.obtain(
            start, start, MotionEvent.ACTION_DOWN, midX(), fromDp * density, 0)), start);
        // One MOVE every 16 ms, carrying a sample for every 4 ms.
        for (long at = start; at < start + durationMs; at += 16) {
            // Each batch covers the samples after frame up to until. The last one is cut at the
            // end of the swipe.
            long frame = at, until = Math.min(at + 16, start + durationMs);
            Host.main.postAtTime(() -> {
                float x = midX();
                MotionEvent move = null;
                for (long sample = frame + 4; sample <= until; sample += 4) {
                    // The position is linear in time. For example, 700 to 400 dp over 100 ms puts
                    // the 48 ms sample at 700 - 300 × 0.48 = 556 dp.
                    float y = (fromDp + (toDp - fromDp) * (sample - start)
                        / (float) durationMs) * density;
                    // The first sample creates the MOVE and later ones are batched onto it. The
                    // event is posted for until, when its last sample is due.
                    if (move == null) move = MotionEvent.obtain(
                        start, sample, MotionEvent.ACTION_MOVE, x, y, 0);
                    else move.addBatch(sample, x, y, 1, 1, 0);
                }
                // A slot shorter than 4 ms holds no sample. With durationMs 98, the slot from 96
                // to 98 sends nothing.
                if (move != null) send(move);
            }, until);
        }
        long end = start + durationMs + holdMs;
        // The release shares the down time of the ACTION_DOWN and lands at toDp.
        Host.main.postAtTime(() -> send(MotionEvent.obtain(
            start, end, MotionEvent.ACTION_UP, midX(), toDp * density, 0)), end);
        return end;
    }
}
