/*
 * Checks that the window's size class is posted to the core again when the configuration changes:
 * launched at 400 by 700 dp, the core hears compact width and medium height. After the qualifiers
 * move to 900 by 1000 dp and the controller hands the activity the new configuration, it hears
 * expanded for both.
 */
package dev.gallanor;

import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FoldsTest {
    @Config(qualifiers = "w400dp-h700dp")
    @Test public void theSizeClassFollowsTheWindow() {
        StandIn core = new StandIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN)).setup();
        core.await("post system {\"size_class\":{\"width\":\"compact\",\"height\":\"medium\"}}");
        RuntimeEnvironment.setQualifiers("w900dp-h1000dp");
        main.configurationChange(new Configuration(RuntimeEnvironment.getApplication()
            .getResources().getConfiguration()));
        core.await("post system {\"size_class\":{\"width\":\"expanded\",\"height\":\"expanded\"}}");
    }
}
