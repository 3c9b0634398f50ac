/*
 * Launches the activity step by step through create, start, resume and visible, and checks that it
 * has set itself as Host.activity. It then asks Host for a frame and expects the core to hear a
 * frame line.
 */
package dev.gallanor;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test public void aFrameAskedForIsBuiltOnTheLogicThread() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .create().start().resume().visible().get();
        assertSame(activity, Host.activity);
        StandIn core = new StandIn();
        Host.requestFrame();
        core.await("frame ");
    }
}
