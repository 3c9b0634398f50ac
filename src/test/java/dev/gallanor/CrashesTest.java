/*
 * Checks event and crash reporting end to end against a separate server process, started once for
 * the class, that appends each event it receives to a temp file as a JSON line. Each test sets the
 * app's dev.gallanor.env meta-data, which carries the report key and URL separated by ';'.
 * Reports.tell switches reporting and sends events, and sent() polls the file for the resulting
 * line. Crashes.install runs twice to act as two process starts: the first catches a Java crash,
 * and the second sends it along with a native crash read from a protobuf tombstone built in the
 * test.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

/** Reports against stubs/ReportServer.java, the reporting server's stand-in, run as the README says. */
@RunWith(RobolectricTestRunner.class)
public class CrashesTest {
    /**
     * These are shared by every test: the server starts once in serve and is destroyed in stop.
     * Its events file keeps growing across tests, which is why checks search by distinctive text.
     */
    private static Process server;
    private static Path events;
    private static int port;

    @BeforeClass public static void serve() throws Exception {
        events = Files.createTempFile("events", ".jsonl");
        // The server runs in source-file mode on the same java binary as this JVM, falling back to
        // "java" on the path.
        String java = ProcessHandle.current().info().command().orElse("java");
        server = new ProcessBuilder(java, "stubs/ReportServer.java", "0", events.toString()).start();
        // Reading the first line blocks until the server prints it, so no test posts before the
        // port is known.
        String said = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The digits between the last colon and " into" are the port, e.g. a line holding ":41234
        // into" gives 41234.
        port = Integer.parseInt(said.replaceAll(".*:(\\d+) into.*", "$1"));
    }

    @AfterClass public static void stop() {
        server.destroy();
    }

    /** The app's settings, as the dev.gallanor.env meta-data gives them. */
    private static void settings(String env) {
        // The meta-data bundle is replaced outright, so settings from an earlier test do not carry
        // over.
        var app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("dev.gallanor.env", env);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = meta;
    }

    private static int tell(String kind, String data, int cha) {
        // The third and fifth arguments are fixed at "" and 0; the return value serves as the
        // reporting state the tests check.
        return Reports.tell(kind, data, "", cha, 0);
    }

    /** The first event the server kept that holds text, waiting up to 5 s. */
    private static JSONObject sent(String text) throws Exception {
        // Rereads the whole file every 50 ms for up to 5 s and returns the first line holding the
        // text.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            for (String line : Files.readAllLines(events))
                if (line.contains(text)) return new JSONObject(line);
        fail("the server kept no event with " + text + ": " + Files.readAllLines(events));
        // Never reached, since fail throws.
        return null;
    }

    @Test public void withoutAKeyNothingIsSent() throws Exception {
        settings("MBUI_REPORT_URL=http://127.0.0.1:" + port);
        tell("set_reporting", "", 1);
        // Without MBUI_REPORT_KEY the state reads -1 even after set_reporting 1.
        assertEquals(-1, tell("reporting", "", 0));
        tell("ui_fault", "not to be sent", 0);
        // The half second gives a wrongly sent event time to land before the negative check.
        Thread.sleep(500);
        assertFalse(Files.readString(events).contains("not to be sent"));
    }

    @Test public void aFaultGoesOutNamingTheAccountSignedIn() throws Exception {
        settings("MBUI_REPORT_KEY=test-key;MBUI_REPORT_URL=http://127.0.0.1:" + port);
        // With a key, the state reads 0 until set_reporting 1 turns it to 1.
        assertEquals(0, tell("reporting", "", 0));
        tell("set_reporting", "", 1);
        assertEquals(1, tell("reporting", "", 0));
        // The account named here becomes the distinct_id of later events.
        tell("signed_in", "ada@example.org", 0);
        tell("ui_fault", "a frame took 2 s", 0);
        JSONObject event = sent("a frame took 2 s");
        assertEquals("ui_fault", event.getString("event"));
        assertEquals("ada@example.org", event.getString("distinct_id"));
        assertEquals("a frame took 2 s", event.getJSONObject("properties").getString("data"));
        // The timestamp is written in UTC, so it ends with Z.
        assertTrue(event.getString("timestamp").endsWith("Z"));
    }

    @Test public void aBarSwitchIsTimedAndSentWithItsBatch() throws Exception {
        settings("MBUI_REPORT_KEY=test-key;MBUI_REPORT_URL=http://127.0.0.1:" + port);
        tell("set_reporting", "", 1);
        tell("signed_in", "ada@example.org", 0);
        // The placed event carries the switch from "home" to "notes"; built then marks "notes" as
        // built.
        Reports.tell("placed", "home", "notes", 0, 0);
        Reports.tell("built", "notes", "", 0, 0);
        // The first frame after the build closes the switch; a batch that never fills goes after 60 s.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Twenty 20 ms steps let frames run on the main looper, the sleep lets background work
        // queue the event, and 61 s of idling passes the 60 s batch timer.
        for (int i = 0; i < 20; i++) main.idleFor(Duration.ofMillis(20));
        Thread.sleep(200);
        main.idleFor(Duration.ofSeconds(61));
        JSONObject event = sent("bar_switch");
        assertEquals("ada@example.org", event.getString("distinct_id"));
        JSONObject switched = event.getJSONObject("properties");
        assertEquals("home", switched.getString("from"));
        assertEquals("notes", switched.getString("to"));
        assertFalse(switched.getBoolean("cut"));
    }

    /** A protobuf field: its key, then a varint or the length and bytes. */
    private static void field(ByteArrayOutputStream out, int number, Object value) {
        // Strings and byte arrays are length-delimited (wire type 2); any other value must be a
        // Number and is written as a varint (type 0).
        byte[] bytes = value instanceof String text ? text.getBytes(StandardCharsets.UTF_8)
            : value instanceof byte[] raw ? raw : null;
        // The key is the field number shifted left 3 bits, or'ed with the wire type; e.g. field 2
        // holding a string gives 0x12.
        varint(out, (long) number << 3 | (bytes == null ? 0 : 2));
        if (bytes == null) {
            varint(out, ((Number) value).longValue());
            return;
        }
        varint(out, bytes.length);
        out.writeBytes(bytes);
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Writes 7 bits per byte, low bits first, setting the high bit while more follow; e.g. 300
        // gives 0xAC then 0x02. The unsigned shift ends a negative value after ten bytes.
        for (; (value & ~0x7fL) != 0; value >>>= 7) out.write((int) (value & 0x7f) | 0x80);
        out.write((int) value);
    }

    private static byte[] message(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fields come as alternating number and value pairs, and a number may repeat, as the two
        // frames under field 4 do.
        for (int i = 0; i < fields.length; i += 2) field(out, (Integer) fields[i], fields[i + 1]);
        return out.toByteArray();
    }

    /** A process starts: Crashes installs for this test's application. */
    private static void start() throws Exception {
        // The private static installed flag is cleared by reflection so that install runs again,
        // as it would in a fresh process.
        var installed = Crashes.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        Crashes.install(RuntimeEnvironment.getApplication());
    }

    @Test public void crashesOfTheLastRunGoOutAtTheNextStart() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        settings("MBUI_REPORT_KEY=test-key;MBUI_REPORT_URL=http://127.0.0.1:" + port);
        tell("set_reporting", "", 1);

        // This run's Java side crashes.
        start();
        // This exception goes uncaught on a named thread; the test expects its message and thread
        // name to go out at the next start.
        Thread dies = new Thread(() -> {
            throw new IllegalStateException("no such station");
        }, "station-loader");
        dies.start();
        dies.join();
        // The native side's crash of the last run left a tombstone.
        byte[] thread = message(1, 4242, 2, "mbui-logic",
            4, message(1, 0x1234, 4, "mbui_frame", 5, 16, 6, "/data/app/lib/libmbui.so"),
            4, message(1, 0x5678, 6, "/apex/libc.so"));
        byte[] tombstone = message(5, 4242, 6, 4242,
            10, message(1, 11, 2, "SIGSEGV", 4, "SEGV_MAPERR", 9, 0x10),
            14, "a null frame",
            16, message(1, 4242, 2, thread),
            18, message(1, "main", 2, message(4, 6, 5, "mbui", 6, "drawing")));
        // Exit info for this package with REASON_CRASH_NATIVE carries the tombstone bytes as its
        // trace stream.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(System.currentTimeMillis())
                .setTraceInputStream(new ByteArrayInputStream(tombstone)).build());

        // The next run.
        start();

        // Every call to sent rereads the file, so both lookups find the same event line.
        JSONObject java = sent("no such station").getJSONObject("properties");
        assertEquals("station-loader", java.getString("thread"));
        assertEquals("java_crash", sent("no such station").getString("event"));
        JSONObject crash = sent("SIGSEGV");
        assertEquals("native_crash", crash.getString("event"));
        JSONObject native_ = crash.getJSONObject("properties");
        assertEquals("SEGV_MAPERR", native_.getString("code"));
        assertEquals("0x10", native_.getString("fault_address"));
        assertEquals("a null frame", native_.getString("abort"));
        assertEquals("mbui-logic", native_.getString("thread"));
        // The pc is padded to 16 hex digits, and the function name with its offset follows the
        // file in parentheses.
        assertEquals("#00 pc 0000000000001234 /data/app/lib/libmbui.so (mbui_frame+16)",
            native_.getJSONArray("frames").getString(0));
        // A frame with no function name ends at the file.
        assertEquals("#01 pc 0000000000005678 /apex/libc.so", native_.getJSONArray("frames").getString(1));
        // Log entries read as tag, a colon, then the message.
        assertEquals("mbui: drawing", native_.getJSONArray("log").getString(0));
    }
}
