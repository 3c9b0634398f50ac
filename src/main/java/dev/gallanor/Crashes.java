package dev.gallanor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash, hang and usage reports, sent to the reporting server only while the person's switch is
 * on and a key is set (MBUI_REPORT_KEY, at MBUI_REPORT_URL, read as Push.env reads its settings).
 * A crash of the Java side, and one that could not be sent, is kept in files/crashes and sent at
 * the next start; a native crash of the last run is read from its exit record's tombstone.
 */
final class Crashes {
    private Crashes() {}

    private static final String PREFS = "crashes";
    /** Kept reports at most; older ones go. */
    private static final int KEPT = 20;
    private static boolean installed;

    /** A report kept on the device, and when it was made. */
    static final class Report {
        final File file;
        final long at;

        Report(File file) {
            this.file = file;
            long made;
            try {
                made = Long.parseLong(file.getName().replace(".json", ""));
            } catch (NumberFormatException e) {
                made = file.lastModified();
            }
            this.at = made;
        }
    }

    /** Oldest first (SwitchComparator kind 1). */
    static int byAge(Report a, Report b) {
        return Long.compare(a.at, b.at);
    }

    /** Once per process: keeps the Java side's crashes, and sends what the last runs left. */
    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                if (reporting(app)) {
                    StringWriter stack = new StringWriter();
                    e.printStackTrace(new PrintWriter(stack));
                    keep(app, event(app, "java_crash", new JSONObject()
                        .put("thread", thread.getName()).put("stack", stack.toString())));
                }
            } catch (Exception ignored) {}
            if (before != null) before.uncaughtException(thread, e);
        });
        new Thread(() -> lastRun(app), "mbui-crashes").start();
    }

    /** A native crash of the last run is kept, then every kept report is sent. */
    private static void lastRun(Context app) {
        try {
            SharedPreferences prefs = prefs(app);
            List<ApplicationExitInfo> exits = app.getSystemService(ActivityManager.class)
                .getHistoricalProcessExitReasons(app.getPackageName(), 0, 1);
            ApplicationExitInfo exit = exits.isEmpty() ? null : exits.get(0);
            if (exit != null && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && exit.getTimestamp() > prefs.getLong("native_seen", 0)) {
                prefs.edit().putLong("native_seen", exit.getTimestamp()).apply();
                try (InputStream trace = exit.getTraceInputStream()) {
                    if (trace != null && reporting(app))
                        keep(app, event(app, "native_crash", Tombstone.read(trace.readAllBytes())));
                }
            }
        } catch (Exception e) {
            Host.log("crashes: last run: " + e);
        }
        if (!hasKey() || !reporting(app)) return;
        List<Report> kept = kept(app);
        kept.sort(new SwitchComparator(1));
        for (Report report : kept) {
            try {
                send(app, List.of(new JSONObject(new String(Files.readAllBytes(report.file.toPath()),
                    StandardCharsets.UTF_8))));
                report.file.delete();
            } catch (IOException | JSONException e) {
                Host.log("crashes: not sent: " + e);
                return;
            }
        }
    }

    static void uiFault(Context context, String data) {
        deliver(context, "ui_fault", data);
    }

    static void coreFailed(Context context, String data) {
        deliver(context, "core_failed", data);
    }

    /** kind: "ui_hang" or "ui_hang_summary". */
    static void hang(Context context, String data, String kind) {
        deliver(context, kind, data);
    }

    static void memoryRunaway(Context context, String summary, JSONObject survey) {
        try {
            deliver(context, event(context, "memory_runaway",
                new JSONObject(survey.toString()).put("summary", summary)));
        } catch (JSONException e) {
            Host.log("crashes: " + e);
        }
    }

    /** The person's switch, kept across starts; off until turned on. */
    static void setReporting(Context context, boolean on) {
        prefs(context).edit().putBoolean("reporting", on).apply();
    }

    static boolean reporting(Context context) {
        return prefs(context).getBoolean("reporting", false);
    }

    /** Signed in: the account the reports name from now on. */
    static void report(Context context, String account) {
        prefs(context).edit().putString("account", account).apply();
    }

    static String account(Context context) {
        String account = prefs(context).getString("account", null);
        return account == null || account.isEmpty() ? null : account;
    }

    static boolean hasKey() {
        StillfailApp app = StillfailApp.app;
        return app != null && !Push.env(app, "MBUI_REPORT_KEY").isEmpty();
    }

    /** What every report says of the device. */
    static JSONObject device() {
        JSONObject device = new JSONObject();
        try {
            device.put("os", "Android").put("os_version", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL).put("app_version", Updates.versionCode());
        } catch (JSONException ignored) {}
        return device;
    }

    /** A wall-clock time in ms as ISO 8601, in UTC. */
    static String iso(long wallMs) {
        return Instant.ofEpochMilli(wallMs).toString();
    }

    /** Posts events to the server as one batch; needs a key, throws when they are not taken. */
    static void send(Context context, List<JSONObject> events) throws IOException, JSONException {
        String key = Push.env(context, "MBUI_REPORT_KEY");
        if (key.isEmpty() || events.isEmpty()) return;
        String url = Push.env(context, "MBUI_REPORT_URL");
        byte[] body = new JSONObject().put("api_key", key).put("batch", new JSONArray(events))
            .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection http = (HttpURLConnection) new URL(
            (url.isEmpty() ? "https://reports.example" : url) + "/batch/").openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(15_000);
            http.setReadTimeout(30_000);
            http.setRequestProperty("Content-Type", "application/json");
            http.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
            int status = http.getResponseCode();
            if (status / 100 != 2) throw new IOException("the reports server answered " + status);
        } finally {
            http.disconnect();
        }
    }

    private static void deliver(Context context, String kind, String data) {
        try {
            deliver(context, event(context, kind, new JSONObject().put("data", data)));
        } catch (JSONException e) {
            Host.log("crashes: " + e);
        }
    }

    /** Sends one event off the caller's thread while reporting is on; one not sent is kept. */
    private static void deliver(Context context, JSONObject event) {
        if (!hasKey() || !reporting(context)) return;
        new Thread(() -> {
            try {
                send(context, List.of(event));
            } catch (IOException | JSONException e) {
                Host.log("crashes: kept for later: " + e);
                keep(context, event);
            }
        }, "mbui-report").start();
    }

    /** An event in the shape the server takes: event, distinct_id, uuid, timestamp, properties. */
    private static JSONObject event(Context context, String kind, JSONObject properties)
            throws JSONException {
        JSONObject all = new JSONObject(properties.toString());
        JSONObject device = device();
        for (java.util.Iterator<String> it = device.keys(); it.hasNext();) {
            String name = it.next();
            all.put(name, device.get(name));
        }
        String who = account(context);
        if (who == null) {
            // Without an account, the install speaks for itself.
            who = prefs(context).getString("install", null);
            if (who == null) {
                who = UUID.randomUUID().toString();
                prefs(context).edit().putString("install", who).apply();
            }
        }
        return new JSONObject().put("event", kind).put("distinct_id", who)
            .put("uuid", UUID.randomUUID().toString())
            .put("timestamp", iso(System.currentTimeMillis())).put("properties", all);
    }

    private static synchronized void keep(Context context, JSONObject event) {
        File dir = new File(context.getFilesDir(), "crashes");
        dir.mkdirs();
        List<Report> kept = kept(context);
        kept.sort(new SwitchComparator(1));
        for (int i = 0; i <= kept.size() - KEPT; i++) kept.get(i).file.delete();
        long at = System.currentTimeMillis();
        while (new File(dir, at + ".json").exists()) at++;
        try {
            Files.write(new File(dir, at + ".json").toPath(),
                event.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Host.log("crashes: not kept: " + e);
        }
    }

    private static List<Report> kept(Context context) {
        List<Report> kept = new ArrayList<>();
        File[] files = new File(context.getFilesDir(), "crashes").listFiles();
        if (files != null) for (File file : files) kept.add(new Report(file));
        return kept;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
