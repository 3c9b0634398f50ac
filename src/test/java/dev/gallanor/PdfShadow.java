/*
 * Replaces the native PDF processor under Robolectric. pdf writes a minimal PDF text with one page
 * dictionary per size pair, and create reads such text back and collects each page's MediaBox
 * width and height. The count and size methods answer from that list.
 */
package dev.gallanor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no PDF engine (pdfium is native): this one reads the pages' MediaBoxes of the
 * small PDFs the tests write, and renders each page grey.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class PdfShadow {
    /**
     * Holds one width and height pair in points per page, in file order; getPageWidth and
     * getPageHeight index it from 0.
     */
    private final List<int[]> pages = new ArrayList<>();

    /** A PDF whose pages have these sizes in points, width and height pairs. */
    static byte[] pdf(int... sizes) {
        StringBuilder text = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < sizes.length; i += 2)
            text.append("<</Type/Page/MediaBox[0 0 ").append(sizes[i]).append(' ').append(sizes[i + 1]).append("]>>\n");
        return text.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any file reads as text without decoding
        // errors.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
            StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        // Only boxes with origin 0 0 and whole-number sizes match; a file that has the header but
        // no such box has zero pages.
        Matcher box = Pattern.compile("/MediaBox\\[0 0 (\\d+) (\\d+)\\]").matcher(text);
        while (box.find()) pages.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
            boolean forPrinting) {
        // Every page fills the whole bitmap with opaque grey, whatever clip and transform are
        // given.
        bitmap.eraseColor(0xff808080);
    }

    @Implementation
    protected void retainPage(int page) {}

    @Implementation
    protected void releasePage(int page) {}

    @Implementation
    protected void ensurePdfDestroyed() {}
}
