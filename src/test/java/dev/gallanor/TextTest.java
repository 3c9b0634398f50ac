package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The text service the core measures and draws its text with; real text needs native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    @Before public void main() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @Test public void textIsShapedIntoClustersWithKeys() {
        double[] ks = new double[64];
        assertEquals(8, MBText.shape("Hi there", 14, 400, 0, ks));
        for (int i = 0; i < 8; i++) {
            assertEquals(i, ks[i * 4], 0);
            assertEquals(1, ks[i * 4 + 1], 0);
            assertTrue(ks[i * 4 + 2] > 0);
        }
        // The space has no glyph; the two e's share one; a key names its text for later.
        assertEquals(-1, ks[2 * 4 + 3], 0);
        assertEquals(ks[5 * 4 + 3], ks[7 * 4 + 3], 0);
        assertEquals((int) ks[3], MBText.textKey("H", 14, 400, 0));
    }

    @Test public void aLineIsMeasuredAndAGlyphDrawnToItsBox() {
        double[] fm = new double[6];
        MBText.fontMetrics(14, 400, 0, fm);
        assertTrue(fm[0] > 0 && fm[1] > 0);
        // A line is 1.42 times the size, rounded.
        assertEquals(20, fm[2], 0);

        double[] ks = new double[4];
        MBText.shape("H", 14, 400, 0, ks);
        double[] box = new double[7];
        MBText.glyph((int) ks[3], box);
        assertTrue(box[2] > 0 && box[3] > 0);
        // Above the baseline, as a capital letter is.
        assertTrue(box[5] < 0);
        // No colour for a Latin letter.
        assertEquals(0, box[6], 0);
    }
}
