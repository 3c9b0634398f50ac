package dev.gallanor;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

// The app's own updates: the package named by the feed is downloaded (whole or made from a delta),
// checked against the feed's sha256 and handed to the system's installer.
final class Updates {

    public Updates() {
    }

    static final int AWAY_JOB = 0x1C22;                // Job that puts a ready update while the app is away.
    static final int FETCH_JOB = 0x1C21;               // Job that starts a download waiting for a network that is not metered.
    static final long AWAY_MS = 10 * 60 * 1000;        // How long the app is away before a ready update is put.
    static final int RETRIES = 6;                      // Tries of a download before it fails.

    // Where the update is: idle, waiting, downloading, retrying, ready, allow, installing or failed.
    static volatile String phase = "idle";
    // Percent of the running download, -1 when unknown.
    static volatile int percent = -1;
    // Why the last attempt failed.
    static volatile String error = "";
    // Name of the update's package.
    static volatile String file = "";
    private static boolean restored;
    // What to tell the person once the update is in, kept while the leave to install apps is asked for.
    static volatile String nowSaid;
    // Whether the app is on screen.
    static volatile boolean inSight;
    // The running download, if any.
    static Thread worker;

    private static Context app() {
        Context context = Host.activity;
        return (context == null) ? null : context.getApplicationContext();
    }

    /**
     * 0 is told while a download or install runs, 1 when a phase is settled, -1 on a failure.
     */
    public static void changed(int i) {
        Native.tell(7, 1, i);
    }

    // The update's state as JSON: phase, percent, error and file.
    public static String state() {
        Context context = app();
        if (context != null) {
            restore(context);
        }

        try {
            return new JSONObject()
                    .put("phase", phase)
                    .put("percent", percent)
                    .put("error", error)
                    .put("file", file)
                    .put("away", true)
                    .toString();
        } catch (JSONException e) {
            // An empty string when the JSON cannot be built.
            return "";
        }
    }

    // Once per process: the phase taken back from the files left by an earlier run.
    public static synchronized void restore(Context context) {
        if (restored) {
            return;
        }

        // The flag is set first so a second call, even after a failure below, does nothing.
        restored = true;
        // This is the cache folder of the installs, not the updates folder returned by dir.
        deleteAll(new File(context.getCacheDir(), "installs"));
        File ready = readyIn(context);
        String[] asked = asked(context);
        // A ready package wins over a download that was still waiting.
        if (ready != null) {
            file = ready.getName();
            phase = "ready";
        } else if (asked != null) {
            file = asked[3];
            phase = "waiting";
        }
    }

    private static void deleteAll(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        directory.delete();
    }

    // What was asked for, kept as "<url>\n<sha256>\n<size>\n<name>\n<delta>"; null when none is kept.
    private static String[] asked(Context context) {
        try {
            // The limit -1 keeps trailing empty fields, so a record whose delta is empty still
            // splits into five parts.
            String[] parts = new String(Files.readAllBytes(new File(dir(context), "asked").toPath()), StandardCharsets.UTF_8).split("\n", -1);
            // A record of four fields is taken as one without a delta.
            if (parts.length == 4) {
                // Kept without a delta.
                return new String[]{parts[0], parts[1], parts[2], parts[3], ""};
            }
            return parts.length == 5 ? parts : null;
        } catch (IOException e) {
            return null;
        }
    }

    // Starts the download that waited for a network that is not metered, and waits for it.
    public static void fetchAsked(Context context) throws InterruptedException {
        Thread started;
        synchronized (Updates.class) {
            restore(context);
            String[] asked = asked(context);
            Thread running = worker;
            if (asked == null || !phase.equals("waiting") || running != null && running.isAlive()) {
                return;
            }

            start(context, asked[0], asked[1], Long.parseLong(asked[2]), asked[3], asked[4]);
            started = worker;
        }
        // The join is outside the lock: the worker takes Updates.class as it ends, so waiting
        // inside the block would never return.
        started.join();
    }

    // Asks for the package at url; off a metered network it waits unless direct.
    public static synchronized void fetch(String url, String shaFeed, double fedSize, String nameFile, boolean direct, String nowSaid) {
        Context context = app();
        if (context == null) {
            return;
        }

        restore(context);
        String base = new File(nameFile).getName();

        // A download is already running.
        Thread running = worker;
        if (running != null && running.isAlive()) {
            return;
        }

        // This package is already downloaded or being installed.
        if (base.equals(file) && (phase.equals("ready") || phase.equals("allow") || phase.equals("installing"))) {
            return;
        }

        // Newlines are turned into spaces because the record is kept one field per line; a newline
        // here would change its field count and asked would return null.
        String noteOne = (nowSaid == null) ? "" : nowSaid.replace('\n', ' ');

        try {
            // The size is cut to whole bytes, so 1234.9 is kept as 1234.
            String asked = url + "\n" + shaFeed + "\n" + (long) fedSize + "\n" + base + "\n" + noteOne;
            Files.write(new File(dir(context), "asked").toPath(), asked.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Host.log("update: what is asked for not kept: " + e);
        }

        file = base;
        percent = -1;
        error = "";

        if (!direct && metered(context)) {
            phase = "waiting";
            Host.log("update: " + base + " waits for a network that is not metered");

            JobScheduler jobs = context.getSystemService(JobScheduler.class);
            if (jobs != null) {
                // The job id is fixed, so asking again replaces a waiting job instead of adding
                // one.
                JobInfo info = new JobInfo.Builder(FETCH_JOB, new ComponentName(context, Job.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPersisted(false)
                        .build();
                jobs.schedule(info);
            }
            changed(1);
            return;
        }

        start(context, url, shaFeed, (long) fedSize, base, noteOne);
    }

    private static boolean metered(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Without a connectivity service the network counts as metered, so the download waits.
        return connectivity == null || connectivity.isActiveNetworkMetered();
    }

    private static void start(Context context, String url, String shaFeed, long fedSize, String nameFile, String nowSaid) {
        phase = "downloading";
        // The percent starts from what is already downloaded, of the delta when there is one.
        long deltaOf = deltaSize(nowSaid);
        // For example 30 MB in the part of a 60 MB delta shows 50 before any byte is fetched.
        long at = new File(dir(context), nameFile + ((deltaOf > 0) ? ".delta.part" : ".part")).length();
        long total = (deltaOf > 0) ? deltaOf : fedSize;
        // The part is clamped to the total, so the percent is never above 100.
        percent = (total > 0) ? (int) (Math.min(at, total) * 100 / total) : -1;
        changed(0);

        worker = new Thread(() -> {
            String end = "ready";
            String errorOut = "";
            try {
                download(context, url, shaFeed, fedSize, nameFile, nowSaid);
                Host.log("update: " + nameFile + " ready");
            } catch (Exception e) {
                end = "failed";
                errorOut = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
                Host.log("update failed: " + errorOut);
            }

            // The end of a download is set under the same lock that fetch and fetchAsked hold
            // while they check the worker, so none of them sees a dead worker with the phase still
            // "downloading".
            synchronized (Updates.class) {
                worker = null;
                error = errorOut;
                phase = end;

                // A ready update not seen is put once the app has been away long enough.
                if (end.equals("ready") && !inSight) {
                    away(context);
                }
                changed(phase.equals("failed") ? -1 : 1);
            }
        }, "mbui-update");
        worker.start();
    }

    // The delta's size, 0 when there is none.
    private static long deltaSize(String nowSaid) {
        if (nowSaid == null || nowSaid.isEmpty()) {
            return 0;
        }

        try {
            // The size is the delta's, not the package's; a spec without one counts as no delta.
            return new JSONObject(nowSaid).optLong("size", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    // The package, downloaded or made from the delta and checked against shaFeed.
    public static File download(Context context, String url, String shaFeed, long fedSize, String nameFile, String nowSaid) throws IOException, InterruptedException {
        File directory = dir(context);
        File fetched = new File(directory, nameFile);
        File part = new File(directory, nameFile + ".part");
        File deltaPart = new File(directory, nameFile + ".delta.part");

        // Files left by downloads of other packages.
        File[] previous = directory.listFiles();
        if (previous != null) {
            for (File file : previous) {
                // The parts of the package asked for and the record "asked" are kept so the
                // download can resume.
                if (!file.equals(part) && !file.equals(fetched) && !file.equals(deltaPart) && !file.getName().equals("asked")) {
                    file.delete();
                }
            }
        }

        // Already downloaded: only checked.
        if (fetched.exists()) {
            // A package already there is used only when it still matches the feed; otherwise it is
            // downloaded again.
            if (sha256(fetched).equalsIgnoreCase(shaFeed)) {
                deltaPart.delete();
                return fetched;
            }
            fetched.delete();
        }

        // The delta is tried first; when it fails the whole package is downloaded.
        if (nowSaid != null && !nowSaid.isEmpty()) {
            try {
                return fromDelta(context, url, shaFeed, fedSize, nameFile, nowSaid);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                Host.log("update: the delta for " + nameFile + " not used, the whole package instead: " + ((e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage()));
                deltaPart.delete();
                new File(directory, nameFile + ".made").delete();
                // The phase and percent are reset because the delta's download left them set to
                // its own progress.
                phase = "downloading";
                percent = (fedSize > 0) ? (int) (Math.min(part.length(), fedSize) * 100 / fedSize) : -1;
                changed(0);
            }
        }

        whole(url, part, fedSize);

        String actual = sha256(part);
        if (!actual.equalsIgnoreCase(shaFeed)) {
            part.delete();
            throw new IOException("incomplete");
        }

        // The part takes the package's name only after its sha256 matches, so a file without
        // ".part" is always a whole package.
        if (!part.renameTo(fetched)) {
            throw new IOException("incomplete");
        }

        Host.log("update: " + nameFile + " downloaded (" + fetched.length() + " bytes), sha256 " + actual + " as the feed says");
        return fetched;
    }

    // Downloads until the part has fedSize bytes, resuming after dropped connections with a growing pause.
    private static void whole(String url, File part, long fedSize) throws IOException, InterruptedException {
        // More bytes than the feed's size: the part is of another file.
        if (fedSize > 0 && part.length() > fedSize) {
            part.delete();
        }

        int drops = 0;
        // With no size from the feed the loop ends only when a request returns true.
        while (fedSize <= 0 || part.length() < fedSize) {
            long was = part.length();

            try {
                if (fetch(url, part, fedSize)) {
                    break;
                }
            } catch (IOException e) {
                // A try that got further starts the count again.
                if (part.length() > was) {
                    drops = 0;
                }

                if (++drops >= RETRIES) {
                    throw e;
                }

                phase = "retrying";
                changed(0);
                // The pause doubles with each drop: 1 s, 2 s, 4 s, 8 s, 16 s, and the sixth drop
                // in a row throws.
                Thread.sleep(1_000L << (drops - 1));
                phase = "downloading";
                changed(0);
            }
        }
    }

    // One request, asking for the rest of the part; a 200 starts the part over.
    public static boolean fetch(String url, File part, long fedSize) throws IOException {
        long was = part.length();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);

        if (was > 0) {
            connection.setRequestProperty("Range", "bytes=" + was + "-");
        }

        try {
            int status = connection.getResponseCode();
            // Range not satisfiable: the part is already whole.
            if (status == 416) {
                // This also ends the loop in whole, even when the part is shorter than fedSize;
                // the sha256 check after it decides.
                return true;
            }

            if (status >= 500) {
                throw new IOException("status " + status);
            }

            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                // Statuses other than 200, 206, 416 and 5xx are not an IOException, so whole does
                // not retry them; the download fails at once, or the delta falls back to the whole
                // package.
                throw new IllegalStateException("status " + status);
            }

            boolean append = (status == HttpURLConnection.HTTP_PARTIAL);
            // With a 200 the server sends the whole file, so the part is written over from its
            // start.
            long got = (append) ? was : 0;
            try (InputStream body = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = body.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    got += n;

                    // For example 30 MB got of a 60 MB package gives 50. The count is long, so
                    // large packages do not overflow before the division.
                    int percent = (fedSize > 0) ? (int) (got * 100 / fedSize) : -1;
                    // The percent is told only when its whole number changes, not after every 64
                    // KiB.
                    if (percent != Updates.percent) {
                        Updates.percent = percent;
                        changed(0);
                    }
                }
            }

            if (fedSize > 0 && got < fedSize) {
                throw new IOException("connection closed at " + got + " of " + fedSize);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    // The package made from the installed one and the delta the feed names.
    private static File fromDelta(Context context, String url, String shaFeed, long fedSize, String nameFile, String nowSaid) throws IOException, InterruptedException, JSONException {
        JSONObject spec = new JSONObject(nowSaid);
        // The delta is refused before it is downloaded unless it makes exactly the package asked
        // for: the same sha256 and, when the feed gives one, the same size.
        if (!spec.optString("makes_sha256").equalsIgnoreCase(shaFeed) || fedSize > 0 && spec.optLong("makes_size", -1) != fedSize) {
            throw new IOException("it makes another package than the one asked for");
        }

        long deltaSize = spec.getLong("size");
        String deltaSha256 = spec.getString("sha256");
        if (deltaSize <= 0 || deltaSha256.isEmpty()) {
            throw new IOException("its size or sha256 is missing");
        }

        // The delta's url is relative to the package's.
        String deltaUrl = new URL(new URL(url), spec.getString("url")).toString();
        File directory = dir(context);
        File deltaPart = new File(directory, nameFile + ".delta.part");
        File made = new File(directory, nameFile + ".made");
        File fetched = new File(directory, nameFile);

        whole(deltaUrl, deltaPart, deltaSize);

        // The size is checked before the sha256 so a short or long file is turned down without
        // being read.
        if (deltaPart.length() != deltaSize) {
            deltaPart.delete();
            throw new IOException("the delta downloaded is not the one the feed says");
        }
        String deltaActual = sha256(deltaPart);
        if (!deltaActual.equalsIgnoreCase(deltaSha256)) {
            deltaPart.delete();
            throw new IOException("the delta downloaded is not the one the feed says");
        }

        long started = System.currentTimeMillis();
        Delta.apply(new File(context.getApplicationInfo().sourceDir), deltaPart, made, directory);
        String madeActual = sha256(made);
        // A made package that does not match is left in place; download deletes the ".made" file
        // when it falls back.
        if (!madeActual.equalsIgnoreCase(shaFeed)) {
            throw new IOException("the package it made is not the feed's (sha256 " + madeActual + ")");
        }

        if (!made.renameTo(fetched)) {
            throw new IOException("the package it made could not be kept");
        }
        deltaPart.delete();

        long took = System.currentTimeMillis() - started;
        Host.log("update: " + nameFile + " made from a delta of " + deltaSize + " bytes (in " + took + " ms), sha256 " + madeActual + " as the feed says");
        return fetched;
    }

    // A file's sha256 in lower-case hex.
    public static String sha256(File path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    digest.update(buffer, 0, n);
                }
            }

            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte gives two hex digits, with negative bytes taken as unsigned: 10 gives
                // "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // The folder of the updates, made when missing.
    public static File dir(Context context) {
        File directory = new File(context.getFilesDir(), "updates");
        directory.mkdirs();
        return directory;
    }

    // The newest downloaded package newer than the installed one; the others are deleted.
    private static File readyIn(Context context) {
        File[] entries = dir(context).listFiles();
        if (entries == null) {
            return null;
        }

        PackageManager packages = context.getPackageManager();
        long installed;
        try {
            installed = packages.getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        File best = null;
        // The best starts at the installed code, so only packages newer than the installed one are
        // kept; an unreadable package counts as 0 and is deleted.
        long bestCode = installed;
        for (File file : entries) {
            if (!file.getName().endsWith(".apk")) {
                continue;
            }

            PackageInfo info = packages.getPackageArchiveInfo(file.getPath(), 0);
            long code = (info == null) ? 0 : info.getLongVersionCode();
            if (code > bestCode) {
                if (best != null) {
                    best.delete();
                }
                best = file;
                bestCode = code;
            } else {
                // Not newer than the installed one or the best so far.
                file.delete();
            }
        }
        return best;
    }

    private static void away(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs == null) {
            return;
        }

        JobInfo info = new JobInfo.Builder(AWAY_JOB, new ComponentName(context, Job.class))
                .setMinimumLatency(AWAY_MS)
                .setPersisted(false)
                .build();
        jobs.schedule(info);
    }

    // The app has been away long enough: a ready update is put.
    public static synchronized void awayLong(Context context) {
        restore(context);

        // A ready update is put only while the app is off screen; coming back cancels the job in
        // started.
        if (inSight || !phase.equals("ready")) {
            return;
        }

        // Put off while the login service is listening.
        if (LoginService.listening()) {
            // The put is scheduled again for AWAY_MS later rather than dropped.
            away(context);
            return;
        }

        if (!context.getPackageManager().canRequestPackageInstalls()) {
            phase = "allow";
            Host.log("update: ready, the person's leave to install apps wanted");
            changed(1);
            return;
        }

        put(context, null);
    }

    public static void started() {
        inSight = true;
        Context context = app();
        JobScheduler jobs = (context == null) ? null : context.getSystemService(JobScheduler.class);
        if (jobs != null) {
            jobs.cancel(AWAY_JOB);
        }
    }

    public static void stopped() {
        inSight = false;
        Context context = app();
        // Leaving the screen with an update ready starts the AWAY_MS wait over: 10 * 60 * 1000 =
        // 600000 ms.
        if (context != null && phase.equals("ready")) {
            away(context);
        }
    }

    // Back from the settings: when the leave to install apps was given, a put that waited for it goes on.
    public static synchronized void resumed() {
        Context context = app();
        if (context == null || !phase.equals("allow") || !context.getPackageManager().canRequestPackageInstalls()) {
            return;
        }

        Host.log("update: the person's leave to install apps given");
        phase = "ready";
        // What was to be said while the leave was asked for is used once and cleared.
        String nowSaid = Updates.nowSaid;
        Updates.nowSaid = null;
        if (nowSaid != null) {
            put(context, nowSaid);
        } else {
            changed(1);
        }
    }

    // Installs the ready update, first asking for the leave to install apps when it is missing.
    public static synchronized void apply(String nowSaid) {
        Context context = app();
        if (context == null) {
            return;
        }

        restore(context);

        if (!phase.equals("ready") && !phase.equals("allow")) {
            return;
        }

        // The phase becomes "allow" and resumed goes on with the put once the person comes back
        // with the leave given.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            phase = "allow";
            Updates.nowSaid = nowSaid;
            Host.log("update: the person's leave to install apps asked for");
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Host.activity.startActivity(intent);
            changed(1);
            return;
        }

        put(context, nowSaid);
    }

    private static void put(Context context, String nowSaid) {
        File apk = readyIn(context);
        // No package newer than the installed one is left, so nothing is to be put.
        if (apk == null) {
            phase = "idle";
            file = "";
            changed(1);
            return;
        }

        phase = "installing";
        changed(0);
        // What to say is kept for Replaced, which shows it once the new version is in.
        File said = new File(dir(context), "said");
        if (nowSaid != null) {
            try {
                Files.write(said.toPath(), nowSaid.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Installed without a notice.
            }
        } else {
            // A notice from an earlier put is deleted so Replaced does not show it for this one.
            said.delete();
        }
        new Thread(() -> installDownloaded(context, apk), "mbui-update-put").start();
    }

    // Installs another package given as bytes.
    public static void installPackage(String name, byte[] bytes) {
        Context context = Host.activity;
        if (context == null) {
            installSaid(name, "error", "not_in_front");
            return;
        }

        if (!context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The person is sent to the settings and the bytes are not kept; the install must be
            // asked for again once the leave is given.
            installSaid(name, "allow", true);
            return;
        }

        Context applicationContext = context.getApplicationContext();
        new Thread(() -> installPackageBytes(applicationContext, name, bytes), "mbui-install").start();
    }

    private static void installSaid(String name, String state, Object value) {
        try {
            Native.post("system", new JSONObject()
                    .put("install", new JSONObject().put("name", name).put(state, value))
                    .toString());
        } catch (JSONException e) {
            // Not thrown for these values.
        }
    }

    private static void installPackageBytes(Context context, String name, byte[] bytes) {
        try {
            // Only the last part of the name is used for the file.
            File directory = new File(context.getCacheDir(), "installs");
            directory.mkdirs();
            // Only the last part of the name is used: "a/b.apk" is written as "b.apk" in the
            // installs folder.
            File apk = new File(directory, new File(name).getName());
            try (OutputStream out = new FileOutputStream(apk)) {
                out.write(bytes);
            }
            commit(context, apk, false, name);
            Host.log("install: " + name + " handed to the system's installer");
        } catch (Exception e) {
            installFailed(name, (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    public static void installFailed(String name, String why) {
        Host.log("install: " + name + " failed: " + why);
        installSaid(name, "error", why);
    }

    public static void installApk(Context context, File apk) throws IOException {
        commit(context, apk, true, apk.getName());
    }

    private static void installDownloaded(Context context, File apk) {
        try {
            installApk(context, apk);
            Host.log("update: " + apk.getName() + " handed to the system's installer");
        } catch (Exception e) {
            phase = "failed";
            error = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
            Host.log("update failed: " + error);
            changed(-1);
        }
    }

    // Hands the package to the system's installer; the outcome comes to InstallResult.
    public static void commit(Context context, File apk, boolean self, String apkName) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // The installer's outcome comes back through done to InstallResult; only a failed session
        // write throws here.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        if (self) {
            params.setAppPackageName(context.getPackageName());

            // From Android 12 on, the app's own update may go in without the person being asked,
            // where the system allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
        }

        params.setSize(apk.length());
        int id = installer.createSession(params);

        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("update.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
                // The written bytes are flushed to storage before the session is committed.
                session.fsync(out);
            } catch (IOException e) {
                // A session that cannot be written is given up, with what it had staged.
                session.abandon();
                throw e;
            }

            // Mutable so the installer can add its status to the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            Intent result = new Intent(context, InstallResult.class)
                    .putExtra(InstallResult.SELF, self)
                    .putExtra(InstallResult.NAME, apkName);
            // The session id is the request code, so every session gets its own PendingIntent and
            // FLAG_UPDATE_CURRENT never changes the extras of another session.
            PendingIntent done = PendingIntent.getBroadcast(context, id, result, flags);
            session.commit(done.getIntentSender());
        }
    }

    public static int versionCode() {
        Context context = Host.activity;
        if (context == null) {
            return 0;
        }

        try {
            // The long version code is cast to int.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // After the app was replaced: the update's files are deleted and what was to be said is shown.
    public static final class Replaced extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            File dir = Updates.dir(context);
            File saidFile = new File(dir, "said");

            String nowSaid = null;
            try {
                // What to say is read before the folder is emptied, which deletes it too.
                nowSaid = new String(Files.readAllBytes(saidFile.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Nothing to say.
            }

            File[] old = dir.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }

            if (nowSaid != null && !nowSaid.isEmpty()) {
                String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                Notices.show(context, name, "update", nowSaid, "", "");
            }
        }
    }

    // Runs the waiting download or puts the ready update while the app is away.
    public static final class Job extends JobService {

        @Override
        public boolean onStartJob(JobParameters parameters) {
            Context context = getApplicationContext();
            new Thread(() -> runJob(parameters, context), "mbui-update-job").start();
            // The work runs on its own thread; true keeps the job running until jobFinished.
            return true;
        }

        private void runJob(JobParameters parameters, Context context) {
            try {
                if (parameters.getJobId() == FETCH_JOB) {
                    fetchAsked(context);
                } else {
                    awayLong(context);
                }
            } catch (Exception e) {
                Host.log("update job: " + e);
            }
            // Done without a retry; a waiting download that still cannot run is asked for again by
            // fetch.
            jobFinished(parameters, false);
        }

        @Override
        public boolean onStopJob(JobParameters parameters) {
            // A stopped job is not scheduled again.
            return false;
        }
    }

    // The installer's outcome, for the app's own update ("self") or another package.
    public static final class InstallResult extends BroadcastReceiver {
        static final String SELF = "self";
        static final String NAME = "name";

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

            // A pending action without the step's intent is left as it is.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent step;
                if (Build.VERSION.SDK_INT >= 33) {
                    step = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    step = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }

                if (step != null) {
                    // The app's own update is not confirmed while the app is away; it stays ready.
                    boolean self = intent.getBooleanExtra(SELF, true);
                    if (self && !inSight) {
                        Host.log("update: the installer asks the person to confirm, away: ready again");
                        phase = "ready";
                        changed(1);
                    } else {
                        Host.log("update: the installer asks the person to confirm");
                        context.startActivity(step.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                // A cancelled install brings the app's own update back to ready only while it was
                // installing.
                if (intent.getBooleanExtra(SELF, true) && phase.equals("installing")) {
                    phase = "ready";
                    changed(1);
                }
                return;
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                boolean self = intent.getBooleanExtra(SELF, true);
                if (self) {
                    phase = "failed";
                    error = (message == null) ? "install failed" : message;
                    Host.log("update: the installer failed: " + error);
                    changed(-1);
                    return;
                }

                installFailed(intent.getStringExtra(NAME), (message == null) ? "install failed" : message);
                return;
            }
        }
    }
}
