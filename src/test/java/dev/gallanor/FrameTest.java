package dev.gallanor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The frame loop in split mode; the test plays the GL thread, which Robolectric does not run. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test public void aTouchIsTimedToTheFrameThatShowsIt() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MBView view = Host.view;
        StandIn core = new StandIn();
        view.onSurfaceCreated(null, null);
        // The core starts on the logic thread after the GL thread's setup.
        core.await("twoThreads");
        core.await("start");

        Host.bench = 1;
        try {
            long now = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
            core.await("touch 10 0 30 40 ");
            // The frame built after it answers it.
            core.await("latencyTimes ");
            view.onDrawFrame(null);
            assertTrue(ShadowLog.getLogsForTag("mbui").stream()
                .anyMatch(line -> line.msg.startsWith("BENCH latency: 1 inputs")));
        } finally {
            Host.bench = 0;
        }
    }
}
