/*
 * Opens PDFs through Pdfs with PdfShadow in place of the native engine. It checks page counts and
 * page sizes, and the lines the core hears as page images are loaded, told, done or gone,
 * including after a new GL surface is created.
 */
package dev.gallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PDF pages as the core asks for them; the test plays the GL thread, which Robolectric does not run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfShadow.class)
public class PdfsTest {
    /** Draws frames, as the GL thread does, until the core hears a line starting with prefix. */
    private static void drawUntil(StandIn core, String prefix) {
        // Gives up after five seconds of wall time, failing with every line heard so far.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            Host.view.onDrawFrame(null);
            for (String line : core.lines()) if (line.startsWith(prefix)) return;
        }
        fail("the core heard no \"" + prefix + "\": " + core.lines());
    }

    @Test public void aPageIsUploadedAndComesAgainAfterANewContext() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.view.onSurfaceCreated(null, null);
        int id = Pdfs.open(PdfShadow.pdf(612, 792, 300, 200));
        assertEquals(2, Pdfs.pages(id));
        double[] size = new double[2];
        Pdfs.pageSize(id, 1, size);
        assertArrayEquals(new double[]{300, 200}, size, 0);

        StandIn core = new StandIn();
        // Page 0 is 612 by 792 points; 256 times 612 over 792 is about 197.8, which comes out as
        // 198.
        Pdfs.pageLoad(id, 0, 256, 77);
        // The longer side is scaled to 256: 198 by 256 pixels.
        drawUntil(core, "imageTold 77 false ");
        // The fields up to and including the number after false are cut off before comparing.
        assertEquals("198 256 0", core.lines().stream().filter(l -> l.startsWith("imageTold 77"))
            .findFirst().get().replaceFirst("imageTold 77 false \\d+ ", ""));
        drawUntil(core, "imageDone 77 612");

        StandIn again = new StandIn();
        // Creating the surface a second time plays a new GL context; the core is expected to hear
        // imagesUntold and then the page told again.
        Host.view.onSurfaceCreated(null, null);
        again.await("imagesUntold");
        drawUntil(again, "imageTold 77 false ");
    }

    @Test public void aBadPdfHasNoPagesAndItsPageLoadsAsNone() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.view.onSurfaceCreated(null, null);
        // The text lacks the %PDF- header, so the shadow's create throws and pages reports -1.
        int id = Pdfs.open("not a pdf".getBytes(StandardCharsets.US_ASCII));
        assertEquals(-1, Pdfs.pages(id));
        StandIn core = new StandIn();
        Pdfs.pageLoad(id, 0, 256, 78);
        drawUntil(core, "imageGone 78");
    }
}
