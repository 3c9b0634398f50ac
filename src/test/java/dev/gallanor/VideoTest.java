/*
 * Plays the core's side for a video view: it opens a kind 1 view for an MP4 from the test
 * resources and answers the view's byte reads from that file. It checks the info values once info
 * reports ready, then asks with control 20 for the frame times and serves reads until text 1 holds
 * them.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** Answers the view's reads from bytes, as the core does, until done says so or 10 s pass. */
    private static void serve(int id, byte[] bytes, java.util.function.BooleanSupplier done) {
        double[] asked = new double[2];
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            int read;
            // readNext fills asked with an offset and a length and returns a nonzero read number
            // while requests are pending; 0 ends this round.
            while ((read = NativeViews.readNext(id, asked)) != 0) {
                if (read < 0) continue;
                // Both ends are clipped to the file, so a read of 500 at offset 1000 from a
                // 1200-byte file gets bytes 1000 to 1200, along with the whole length.
                int from = (int) Math.min(asked[0], bytes.length);
                int to = (int) Math.min(asked[0] + asked[1], bytes.length);
                NativeViews.readAnswer(id, read, Arrays.copyOfRange(bytes, from, to), bytes.length, false);
            }
            // Posted main-thread work only runs while the Robolectric looper is idled.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test public void aVideoFromTheCoresBytesIsReady() throws Exception {
        byte[] mp4;
        try (InputStream in = getClass().getResourceAsStream("/small.mp4")) {
            mp4 = in.readAllBytes();
        }
        Codecs.avc();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        int id = NativeViews.open(1, "video/mp4");
        double[] info = new double[10];
        serve(id, mp4, () -> NativeViews.info(id, info) != 0 && info[3] > 0);
        assertEquals(1, NativeViews.info(id, info));
        assertEquals(1000, info[0], 0);
        assertEquals(64, info[3], 0);
        assertEquals(48, info[4], 0);
        // Control 20 reads the frame times from the file's index.
        NativeViews.control(id, 20, 0);
        serve(id, mp4, () -> NativeViews.text(id, 1) != null);
        assertEquals("0.0,100.0,200.0,300.0,400.0,500.0,600.0,700.0,800.0,900.0", NativeViews.text(id, 1));
    }
}
