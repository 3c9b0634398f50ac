package dev.gallanor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a process of its own: the window facts are told once a process. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void theStartTellsTheCoreAboutItsWindow() throws Exception {
        StandIn core = new StandIn();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true);
        core.await("post system {\"over\":false}");
        // In front (1) and focused (2).
        core.await("appState 3");
        StandIn.until(() -> ComponentsTest.logged("core ahead:"));
        assertTrue(ComponentsTest.logged("core ahead: started in "));
    }
}
