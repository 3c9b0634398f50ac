/*
 * Covers the app's file traffic as the core drives it. Picks handles document and camera picks,
 * and Keeps writes files to Downloads, to Movies or to a place the user chooses. Gallery lists
 * media once permissions allow, and NativeViews.save writes a view to Downloads. Each test sets up
 * MainActivity, a MediaShelf provider under the "media" authority and a started CoreHost. Results
 * come either from direct static calls or from host calls answered as completion lines on a
 * StandIn, and activity results are answered by hand through the activity's shadow.
 */
package dev.gallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Files in and out: picks, keeps, the gallery and saved views, as the core asks for them. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private MainActivity activity;
    private MediaShelf media;
    private CoreHost host;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        media = Robolectric.buildContentProvider(MediaShelf.class).create("media").get();
        host = CoreHostTest.started();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A file the app's provider serves, as a documents UI would hand it over. */
    private static Uri shared(String name, byte[] bytes) throws Exception {
        // Writes the bytes under the cache's shared folder and returns the content URI for that
        // name, as a documents UI would hand it over.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), bytes);
        return Uri.parse("content://build.monoid.android.shared/" + name);
    }

    /** What the activity started for a result, answered with result and data. */
    private ShadowActivity.IntentForResult answer(int result, Intent data) {
        // Idling first lets any start posted to the main looper happen before the next started
        // activity is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, result, data);
        return asked;
    }

    @Test public void pickedDocumentsComeWholeOrHeldForReadingByTag() throws Exception {
        // Ten bytes over Picks.WHOLE, so this file is held rather than read whole; letters cycle a
        // to z, so offset 26 is 'a' again.
        byte[] big = new byte[(int) Picks.WHOLE + 10];
        for (int i = 0; i < big.length; i++) big[i] = (byte) ('a' + i % 26);
        Intent data = new Intent();
        data.setClipData(new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(shared("notes.txt", utf8("picked bytes")))));
        data.getClipData().addItem(new ClipData.Item(shared("film.bin", big)));
        StandIn core = new StandIn();
        int id = Picks.start(2 | 16);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, data).intent.getAction());
        StandIn.until(() -> Picks.state(id) != 0);
        // Once the pick settles, the core is told with an "outside" line that carries the pick's
        // id.
        core.await("outside 3 " + id + " 1");
        assertEquals(2, Picks.count(id));
        assertEquals("notes.txt", Picks.name(id, 0));
        assertArrayEquals(utf8("picked bytes"), Picks.bytes(id, 0));
        // The big one is held by its URI, under a tag.
        assertEquals(0, Picks.bytes(id, 1).length);
        // The info is tab-separated: field 0 is the file's tag and field 1 its size.
        String[] held = Picks.info(id, 1).split("\t");
        assertEquals(String.valueOf(big.length), held[1]);

        // Bytes 26 up to 31, end excluded, are "abcde" because the letters restart at 26.
        host.onApp(1, "picked.read", utf8("{\"file\":" + held[0] + ",\"start\":26,\"end\":31}"), null);
        core.await("complete 7 1 {} null abcde");
        StringBuilder sha = new StringBuilder();
        // The expected hash is written as lowercase hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(big)) sha.append(String.format("%02x", b));
        host.onApp(2, "picked.hash", utf8("{\"file\":" + held[0] + "}"), null);
        core.await("complete 7 2 {\"sha256\":\"" + sha + "\"} null null");
        host.onApp(3, "picked.release", utf8("{\"file\":" + held[0] + "}"), null);
        // After the release the tag is unknown, so this read fails with the tag in its error.
        host.onApp(4, "picked.read", utf8("{\"file\":" + held[0] + ",\"start\":0,\"end\":1}"), null);
        core.await("complete 7 4 null picked.read: no such file picked: " + held[0]);

        int cancelled = Picks.start(2);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled pick reads as state -1.
        assertEquals(-1, Picks.state(cancelled));
    }

    @Test public void theCameraAskedForBeforeAnyScreenIsNoPick() {
        // With no activity there is nothing to pick from, so the pick is answered with -1 as soon
        // as the looper runs.
        Host.activity = null;
        StandIn core = new StandIn();
        int id = Picks.start(0);
        shadowOf(Looper.getMainLooper()).idle();
        core.await("outside 3 " + id + " -1");
    }

    /**
     * Begins a keep by way, appends all the bytes in one call that must return 1, then finishes;
     * callers wait for state 1 before reading where it went.
     */
    private static int kept(int way, String name, String mime, byte[] bytes) {
        int id = Keeps.begin(name, mime, way);
        assertEquals(1, Keeps.append(id, bytes));
        Keeps.finish(id);
        return id;
    }

    @Test public void eachWayOfKeepingEndsWhereItSays() throws Exception {
        // Way 1 keeps the file in Download under its own name.
        int download = kept(1, "notes.txt", "text/plain", utf8("kept notes"));
        StandIn.until(() -> Keeps.state(download) == 1);
        assertEquals("Download/notes.txt", Keeps.where(download));
        StandIn core = new StandIn();
        // kept.read takes the relative place; bytes 5 to 10 of "kept notes" are "notes".
        host.onApp(1, "kept.read", utf8("{\"at\":\"Download/notes.txt\",\"start\":5,\"end\":10}"), null);
        core.await("complete 7 1 {} null notes");

        // Way 3 keeps the file under Movies/mbui, even with a generic MIME type.
        int movie = kept(3, "clip.mp4", "application/octet-stream", utf8("not much of a film"));
        StandIn.until(() -> Keeps.state(movie) == 1);
        assertEquals("Movies/mbui/clip.mp4", Keeps.where(movie));

        // Asked where: the documents UI hands back the place to write.
        int asked = kept(2, "report.pdf", "application/pdf", utf8("%PDF-"));
        ContentValues chosen = new ContentValues();
        chosen.put(MediaStore.MediaColumns.DISPLAY_NAME, "report (1).pdf");
        // The row inserted into Downloads is the place the documents UI hands back for way 2.
        Uri place = RuntimeEnvironment.getApplication().getContentResolver()
            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, chosen);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(Activity.RESULT_OK, new Intent().setData(place)).intent.getAction());
        StandIn.until(() -> Keeps.state(asked) == 1);
        // For a chosen place, where reports that place's display name, not the requested one.
        assertEquals("report (1).pdf", Keeps.where(asked));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(place)) {
            assertArrayEquals(utf8("%PDF-"), in.readAllBytes());
        }
    }

    @Test public void theGalleryListsImagesAndVideosOnceAllowed() throws Exception {
        // No permission reads as 0, images only as 2 and images with video as 1.
        assertEquals(0, Gallery.access());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(2, Gallery.access());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(1, Gallery.access());

        ContentValues photo = new ContentValues();
        photo.put("date_added", 100L);
        photo.put("date_modified", 200L);
        // datetaken is in milliseconds, and the row shows 300 because 300999 ms is cut down to
        // whole seconds.
        photo.put("datetaken", 300_999L);
        Uri image = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        media.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // The Downloads row is not listed, so only the image and the video come back.
        media.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new ContentValues());
        int token = Gallery.read();
        StandIn.until(() -> Gallery.readState(token) == 1);
        String[] rows = Gallery.readRows(token).split("\n");
        assertEquals(2, rows.length);
        // Rows are tab-separated: the URI, added, modified and taken times, then 0 for the image;
        // the video row has -1 for each missing time and ends in 1.
        assertEquals("1\t" + image + "\t100\t200\t300\t0", rows[0]);
        assertTrue(rows[1].endsWith("\t-1\t-1\t-1\t1"));
    }

    @Test public void aViewSavesToDownloads() throws Exception {
        assertTrue(NativeViews.save("page.html", utf8("<p>saved</p>")));
        // The provider is created fresh for each test, so the saved view is its only row.
        ContentValues row = media.rows.values().iterator().next();
        assertEquals("page.html", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getAsString("_id")))) {
            assertArrayEquals(utf8("<p>saved</p>"), in.readAllBytes());
        }
    }
}
