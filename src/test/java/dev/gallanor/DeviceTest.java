/*
 * Exercises Device, Notices, Shares and Marks under Robolectric with native graphics, after
 * setting up a MainActivity for each test. Clipboard reads and mark jobs run asynchronously; each
 * is known by an id whose state the tests poll through StandIn.until. A clipboard read ends with
 * clipEnd, after which its state reads -1, and a mark job's image can be taken only once. Notices
 * are posted and then driven by matching text or by a tap, and shares go out as chooser intents
 * that point into the app's own content provider.
 */
package dev.gallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The device's parts the core uses: clipboard, notices, the share sheet, image marks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
    private Application app;

    @Before public void main() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * PNG is lossless, so every pixel decodes to exactly the colour given; the quality argument
     * does not affect PNG.
     */
    private static byte[] png(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Reads the clipboard as the core does, once its read is done. */
    private static int read() throws InterruptedException {
        // clipRead returns an id at once; the read is done when clipState turns to 1.
        int id = Device.clipRead();
        StandIn.until(() -> Device.clipState(id) == 1);
        return id;
    }

    @Test public void textAndPicturesGoToTheClipboardAndComeBack() throws Exception {
        Device.clipSet("copied words", null, "mbui");
        // The clipboard is filled only once work on the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied words", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        int text = read();
        assertEquals("copied words", Device.clipText(text));
        // A text clip carries no picture, so it reads as Device.NONE.
        assertEquals(Device.NONE, Device.clipPicture(text));
        Device.clipEnd(text);
        // After clipEnd the id is no longer known, so its state reads -1.
        assertEquals(-1, Device.clipState(text));

        // A picture is kept in the cache and goes on the clipboard by its URI.
        byte[] picture = png(8, 6, Color.BLUE);
        Device.clipSet("", picture, "screen");
        // Polls until the clip's first item carries a URI, since the picture is not on the
        // clipboard at once.
        StandIn.until(() -> app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri() != null);
        int image = read();
        assertEquals(Device.PNG, Device.clipPicture(image));
        // The picture read back must match the PNG that was set, byte for byte.
        assertArrayEquals(picture, Device.clipPng(image));
    }

    @Test public void aNoticeIsShownAskedAboutTappedAndCancelled() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notices.show("Messages", "thread-9", "A reply", "See you at noon", "/notes/9");
        assertEquals(1, shadowOf(manager).size());
        // Posting works; the permission, once granted, is not asked for again.
        assertEquals(1, Notices.state(0));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, Notices.state(1));

        // drive matches a posted notice by its text: "noon" from the body matches, "midnight"
        // matches nothing; with true, the matched notice is tapped.
        assertEquals(1, Notices.drive(false, "noon"));
        assertEquals(0, Notices.drive(false, "midnight"));
        // A tap opens the app with the notice's token, and the notice goes.
        assertEquals(1, Notices.drive(true, "A reply"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The tapped notice's token from Notices.show comes back under Notices.OPENS.
        assertEquals("/notes/9", opened.getStringExtra(Notices.OPENS));
        assertEquals(0, shadowOf(manager).size());

        Notices.show("Messages", "thread-10", "Another", "", "");
        // A notice is cancelled by the same key it was shown under.
        Notices.cancel("thread-10");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void aFileIsSharedThroughTheAppsOwnProvider() throws Exception {
        assertTrue(Shares.share("", "notes/today.txt", "text/plain", "a day".getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The '/' in "notes/today.txt" becomes '_' in the shared file's name.
        assertEquals("content://build.monoid.android.shared/notes_today.txt", file.toString());
        // The send intent grants read access so that the receiving app can open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(file)) {
            assertEquals("a day", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A share with text only and no bytes goes out as EXTRA_TEXT with no stream.
        assertTrue(Shares.share("just words", "", "", new byte[0]));
        shadowOf(Looper.getMainLooper()).idle();
        Intent words = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("just words", words.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(words.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test public void marksAreDrawnInTheirColoursOnTheImage() throws Exception {
        // Red (RGBA) box 3 wide from (60,60) to (160,120) with pin 1 at its corner; a blue line.
        String spec = "{\"w\":200,\"h\":160,\"marks\":["
            + "{\"kind\":\"box\",\"w\":3,\"n\":1,\"pts\":[60,60,160,120],\"color\":4278190335},"
            + "{\"kind\":\"line\",\"w\":6,\"pts\":[10,150,190,150],\"color\":65535}]}";
        // As RGBA, 4278190335 is 0xFF0000FF (red, fully opaque) and 65535 is 0x0000FFFF (blue).
        int job = Marks.start(png(200, 160, Color.WHITE), spec);
        // The job's state stays 0 while it runs; 1 means the image was drawn.
        StandIn.until(() -> Marks.state(job) != 0);
        assertEquals(1, Marks.state(job));
        byte[] drawn = Marks.png(job);
        Bitmap marked = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        assertEquals(200, marked.getWidth());
        assertEquals(160, marked.getHeight());
        // (110,60) lies on the box's top edge, so it is red; (110,90) is inside the box, which is
        // not filled, so it stays white.
        assertEquals(Color.RED, marked.getPixel(110, 60));
        assertEquals(Color.WHITE, marked.getPixel(110, 90));
        // (100,150) lies on the 6-wide line at y 150.
        assertEquals(Color.BLUE, marked.getPixel(100, 150));
        // The pin's body, inside its halo, up and left of the corner.
        assertEquals(Color.RED, marked.getPixel(63, 50));
        // Collected once.
        assertEquals(0, Marks.png(job).length);
    }
}
