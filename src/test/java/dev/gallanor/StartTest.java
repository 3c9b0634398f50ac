package dev.gallanor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a process of its own: the window facts are told once a process. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void theStartTellsTheCoreAboutItsWindow() {
        StandIn core = new StandIn();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true);
        core.await("post system {\"over\":false}");
        // In front (1) and focused (2).
        core.await("appState 3");
        for (long end = System.currentTimeMillis() + 5000; !ComponentsTest.logged("core ahead:")
                && System.currentTimeMillis() < end;) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(ComponentsTest.logged("core ahead: started in "));
    }
}
