package dev.gallanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.Provider;
import java.security.Security;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the app's host here, starts the application and MainActivity as a
 * launcher does, lets the loopers run three seconds, and prints what the app told the core.
 *
 *     mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static StandIn core;

    /** Before the application starts: the device's keystore is there, and the log is read from here on. */
    @BeforeClass public static void mark() throws Exception {
        Security.addProvider((Provider) Class.forName("AndroidKeyStoreStandIn").getDeclaredConstructor().newInstance());
        core = new StandIn();
    }

    @Test public void start() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .create().start().resume().visible().windowFocusChanged(true);
        for (int i = 0; i < 3000 / 16; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        System.out.println("What the app told the core:");
        for (String line : core.lines()) System.out.println("  " + line);
    }
}
