/*
 * Starts each declared component as Android would and checks what the core hears. The file
 * provider, shared text and files, links and notice taps, the overlay, the ADB share service with
 * its notification, boot, profiling and test hooks are all covered. A StandIn is made before the
 * component starts wherever the test then waits for a line the core hears.
 */
package dev.gallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** The components the manifest declares, each as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private static final String FILES = "content://build.monoid.android.shared/";

    private static ActivityController<MainActivity> main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * True when any log line under the mbui tag starts with the given text.
     */
    static boolean logged(String start) {
        return ShadowLog.getLogsForTag("mbui").stream().anyMatch(line -> line.msg.startsWith(start));
    }

    /** A file in cache/shared, as the provider serves it. */
    private static Uri shared(String name, String text) throws Exception {
        // This writes into the cache's shared folder and hands back the provider's address for the
        // file, so each test reads it back through the ContentResolver.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), text);
        return Uri.parse(FILES + name);
    }

    @Test public void theProviderServesTheCacheReadOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri note = shared("note.txt", "twelve bytes");
        try (Cursor row = resolver.query(note, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("note.txt", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size is the file's byte count: "twelve bytes" is 12 ASCII characters, so 12.
            assertEquals(12, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(note)) {
            assertEquals("twelve bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", resolver.getType(note));
        // Opening for writing throws SecurityException, since the provider is read-only.
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(note));
        // Only files right inside the three folders are served.
        assertNull(resolver.query(Uri.parse(FILES + "other/note.txt"), null, null, null, null));
        // A nested path and a file whose name starts with a dot both give no cursor at all.
        assertNull(resolver.query(Uri.parse(FILES + ".hidden"), null, null, null, null));
    }

    @Test public void whatIsSharedInIsKeptForTheCoreOnce() throws Exception {
        main(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "  a note  ").putExtra(Intent.EXTRA_SUBJECT, "Notes"));
        // The text is trimmed from "  a note  " to "a note" and the subject becomes the title.
        assertEquals("{\"text\":\"a note\",\"title\":\"Notes\"}", Shares.sharedIn());
        // A second read gives null, so what was shared is handed over only once.
        assertNull(Shares.sharedIn());

        Intent files = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        Uri one = shared("one.txt", "1"), two = shared("two.txt", "22");
        files.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(one)));
        files.getClipData().addItem(new ClipData.Item(two));
        main(files);
        String in = null;
        // The files' JSON is polled every 20 ms for up to five seconds, since it need not be ready
        // when the activity returns.
        for (long end = System.currentTimeMillis() + 5000; in == null && System.currentTimeMillis() < end;
                Thread.sleep(20)) in = Shares.sharedIn();
        assertEquals(2, new JSONObject(in).getJSONArray("files").length());
        assertEquals("two.txt", new JSONObject(in).getJSONArray("files").getJSONObject(1).getString("name"));
        // Index 1 is two.txt, whose bytes are "22"; read again, it comes back empty, so each
        // file's bytes are handed out once.
        assertArrayEquals("22".getBytes(StandardCharsets.UTF_8), Shares.sharedFile(1));
        assertEquals(0, Shares.sharedFile(1).length);
    }

    @Test public void aLinkAndANoticeTapReachTheCore() {
        StandIn core = new StandIn();
        ActivityController<MainActivity> main = main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notes.example/n/7")));
        // The link reaches the core inside a system post, its slashes escaped as JSONObject writes
        // them.
        core.await("post system {\"link\":\"https:\\/\\/notes.example\\/n\\/7\"}");
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra(Notices.OPENS, "/notes/7\n12"));
        // A notice's OPENS text is read once; the next read is "".
        assertEquals("/notes/7\n12", Notices.text(0));
        assertEquals("", Notices.text(0));
    }

    @Test public void theOverlayDrawsOverOthers() {
        StandIn core = new StandIn();
        Robolectric.buildActivity(OverActivity.class, new Intent()).setup();
        // The core hears the overlay both as overOther true and as a system post with over true.
        core.await("overOther true");
        core.await("post system {\"over\":true}");
    }

    private static Intent adb(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), AdbShareService.class).setAction(action);
    }

    @Test public void theAdbShareComesToTheFrontAndTakesItsCode() {
        ServiceController<AdbShareService> service = Robolectric.buildService(AdbShareService.class,
            adb("dev.gallanor.adb.START").putExtra("station", "desk").putExtra("name", "Desk")).create();
        StandIn core = new StandIn();
        service.startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The title is the string key itself, as it stands in the test's resources.
        assertEquals("android-misc.adb.notify.title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(7, shadowOf(service.get()).getLastForegroundNotificationId());
        core.await("send {\"id\":");

        Intent pair = adb("dev.gallanor.adb.PAIR");
        Bundle typed = new Bundle();
        // The typed "123 456" reaches the core as "123456", so the space is dropped before
        // adb.pair is sent.
        typed.putCharSequence("code", "123 456");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("code").build()}, pair, typed);
        service.withIntent(pair).startCommand(0, 2);
        core.await("send {\"id\":");
        assertTrue(core.lines().stream().anyMatch(line -> line.contains("\"call\":\"adb.pair\"")
            && line.contains("123456")));

        // The relay answers adb.stop with an error here, and the service stops.
        service.withIntent(adb("dev.gallanor.adb.STOP")).startCommand(0, 3);
        core.await("send {\"id\":");
        // The stop runs on the main looper once the relay's error comes back, so it must be idled
        // before the service shows as stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void aSecondStartOfTheGrantsKeepsTheirTitle() throws Exception {
        // Station "*grants" with an empty name is the grants share; the second start must not take
        // its title from that empty name.
        Intent grants = adb("dev.gallanor.adb.START").putExtra("station", "*grants").putExtra("name", "");
        ServiceController<AdbShareService> service = Robolectric.buildService(AdbShareService.class, grants)
            .create().startCommand(0, 1);
        service.get().viewChanged(new JSONObject("{\"on\":true,\"grants\":[{\"status\":\"granted\",\"exp\":90}]}"));
        service.withIntent(grants).startCommand(0, 2);
        // The minute's refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Notification said = shadowOf(RuntimeEnvironment.getApplication()
            .getSystemService(android.app.NotificationManager.class)).getNotification(7);
        assertEquals("android-misc.adb.notify.chats", said.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void bootStartsTheProcess() {
        new AdbBoot().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A boot broadcast only starts the process, and the log names the action it came for.
        assertTrue(logged("adb share: process started for android.intent.action.BOOT_COMPLETED"));
    }

    @Test public void aProfileIsTakenOnRequestForAtMostTenMinutes() {
        StandIn core = new StandIn();
        new CoreProfileReceiver().onReceive(RuntimeEnvironment.getApplication(),
            new Intent().putExtra("seconds", 1000));
        // The 1000 seconds asked for are cut to 600, ten minutes; the rest of the line is the path
        // of a file that must exist.
        String asked = core.await("sample 600 ");
        assertTrue(new File(asked.substring("sample 600 ".length())).isFile());
    }

    @Test public void testHooksOpenOnAnEmulatorOnly() {
        Intent scripted = new Intent(Intent.ACTION_MAIN).putExtra("script", "ime");
        main(scripted);
        // The script extra is ignored on real hardware, and the log says so.
        assertNull(Host.script);
        assertTrue(logged("test hooks not taken"));

        // Hardware "ranchu" marks the emulator, so the same intent is now taken and its script
        // starts.
        ShadowBuild.setHardware("ranchu");
        StandIn core = new StandIn();
        main(scripted);
        assertEquals("ime", Host.script);
        // The script taps the composer two seconds in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The ime script taps the composer after two seconds, which the core hears as a pointer
        // line.
        core.await("pointer 0 100 ");
    }
}
