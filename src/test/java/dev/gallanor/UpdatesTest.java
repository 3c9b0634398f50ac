/*
 * Runs the self-update in Updates against a loopback HttpServer that serves files from a temporary
 * folder and records each request's path and Range. The tests resume a download from a
 * half-written .part file and check it by SHA-256. They also build a package from a delta against
 * the installed one, and hand a ready update to the package installer, feeding its results to
 * InstallResult and Replaced. Others install another package into the installs folder and hold a
 * metered download until its scheduled job runs. The background work runs on other threads, so the
 * tests poll Updates.state(), session lists or the job's finished flag with time limits.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The self-update against packages served on this machine, with Range. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * TemporaryFolder gives each test a fresh folder for served files and built packages, and
     * removes it after the test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    /** Each request: its path, and its Range header or "". */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private File served;
    private Context app;

    @Before public void serve() throws Exception {
        served = dir.newFolder("served");
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before the file lookup, so requests for missing files are listed too.
            asked.add(exchange.getRequestURI().getPath() + " " + (range == null ? "" : range));
            // The path without its leading slash names a file in served; anything else gets a 404
            // with no body (-1).
            File file = new File(served, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Only the open-ended bytes=N- form is read, with N as the start offset: for a
            // 2000-byte file, bytes=1000- sends 1000 bytes as a 206, and no Range sends all 2000
            // as a 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, from, bytes.length - from);
            }
        });
        server.start();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        app = RuntimeEnvironment.getApplication();
        // Each test is a process of its own: no update under way.
        Updates.phase = "idle";
        Updates.file = "";
    }

    @After public void stop() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The package of version 2, served under name. */
    private File newer(String name) throws Exception {
        // Deltas.apk builds a version 2 package in a fresh folder, and repack writes it into
        // served under name, which is the file returned.
        File apk = Deltas.apk(dir.newFolder(), 2, "the newer one");
        Delta.repack(apk, new File(served, name));
        return new File(served, name);
    }

    /** The update's phase once it is no longer downloading, waiting up to 10 s. */
    private static String settled() throws Exception {
        // Polls every 20 ms for up to 10 s. Downloading and retrying count as still in progress,
        // any other phase is returned, and once time is up the current phase is returned whatever
        // it is.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String phase = new JSONObject(Updates.state()).getString("phase");
            if (!phase.equals("downloading") && !phase.equals("retrying")) return phase;
        }
        return new JSONObject(Updates.state()).getString("phase");
    }

    @Test public void aPackageIsDownloadedOnFromWhereItStoppedAndCheckedByItsSha256() throws Exception {
        File apk = newer("app.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Half of it came before the connection dropped.
        Files.write(new File(Updates.dir(app), "app.apk.part").toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));
        Updates.fetch(url("app.apk"), Updates.sha256(apk), bytes.length, "app.apk", true, "");
        assertEquals("ready", settled());
        // A single request whose Range starts at half the length shows the download went on from
        // the .part file instead of starting over.
        assertEquals(List.of("/app.apk bytes=" + bytes.length / 2 + "-"), asked);

        // The expected digest differs from the served file's in its first byte, so the fetch ends
        // failed with the error incomplete.
        Updates.fetch(url("app.apk"), "00" + Updates.sha256(apk).substring(2), bytes.length, "other.apk", true, "");
        assertEquals("failed", settled());
        assertEquals("incomplete", new JSONObject(Updates.state()).getString("error"));
    }

    @Test public void aDeltaMakesThePackageFromTheInstalledOne() throws Exception {
        File apk = newer("app.apk");
        // The installed package is the app's own sourceDir, which the delta is made against.
        File installed = new File(app.getApplicationInfo().sourceDir);
        File delta = new File(served, "app.delta");
        Files.write(delta.toPath(), Deltas.make(installed, apk));
        // The spec gives the delta's name beside the package url, its size and digest, and the
        // digest and size of the package it must make.
        String spec = new JSONObject().put("url", "app.delta").put("size", delta.length())
            .put("sha256", Updates.sha256(delta)).put("makes_sha256", Updates.sha256(apk))
            .put("makes_size", apk.length()).toString();
        Updates.fetch(url("app.apk"), Updates.sha256(apk), apk.length(), "app.apk", true, spec);
        assertEquals("ready", settled());
        // Only the delta came down.
        assertEquals(List.of("/app.delta "), asked);
    }

    /** The installer's callbacks come here; its broadcasts wait on the main looper, which the tests drive. */
    private static final android.os.HandlerThread callbacks = new android.os.HandlerThread("installer");
    static {
        // Started once for the class, so every callback Handler built on it has a running looper.
        callbacks.start();
    }

    /** The sessions the installer finishes from now on. */
    private static List<Integer> sessions(PackageInstaller installer) {
        // A CopyOnWriteArrayList, since the installer's thread adds to it while the test thread
        // reads it; only successful finishes are kept.
        List<Integer> finished = new CopyOnWriteArrayList<>();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) {
                if (success) finished.add(id);
            }
        }, new android.os.Handler(callbacks.getLooper()));
        return finished;
    }

    private static void awaitSession(List<Integer> finished) throws Exception {
        // Waits up to 5 s for any finished session, then expects exactly one.
        for (long end = System.currentTimeMillis() + 5000; finished.isEmpty()
                && System.currentTimeMillis() < end;) Thread.sleep(20);
        assertEquals(1, finished.size());
    }

    /** What the installer tells InstallResult of the app's own update. */
    private void installer(int status, String message) {
        // Calls InstallResult directly with the status, the message and the self extra that marks
        // the result as the app's own update.
        new Updates.InstallResult().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra("self", true));
    }

    @Test public void aReadyUpdateGoesToTheInstallerWhichTellsHowItEnded() throws Exception {
        File apk = newer("app.apk");
        Updates.fetch(url("app.apk"), Updates.sha256(apk), apk.length(), "app.apk", true, "");
        assertEquals("ready", settled());
        // Package installs are allowed before apply, and apply moves the phase to installing at
        // once.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        List<Integer> finished = sessions(app.getPackageManager().getPackageInstaller());
        // The text given to apply is kept and later becomes the title of the notice shown once the
        // new version is in.
        Updates.apply("Now with bookmarks");
        assertEquals("installing", new JSONObject(Updates.state()).getString("phase"));
        awaitSession(finished);

        // Cancelled: ready again. Failed: said so, with the installer's words.
        installer(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // An aborted install puts the phase back to ready, so the same update can be applied
        // again.
        assertEquals("ready", new JSONObject(Updates.state()).getString("phase"));
        installer(PackageInstaller.STATUS_FAILURE_STORAGE, "no room");
        assertEquals("failed", new JSONObject(Updates.state()).getString("phase"));
        assertEquals("no room", new JSONObject(Updates.state()).getString("error"));

        // Once the new version is in, the notice kept for it shows and the folder is emptied.
        new Updates.Replaced().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The notice is looked up under the tag update and the id 1.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("update", 1);
        assertEquals("Now with bookmarks", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, Updates.dir(app).list().length);
    }

    @Test public void anotherPackageIsWrittenToTheInstallsFolderAndCommitted() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        List<Integer> finished = sessions(app.getPackageManager().getPackageInstaller());
        // Only the last part of the path names the file in installs, helper.apk here.
        Updates.installPackage("tools/helper.apk", "a package".getBytes(StandardCharsets.UTF_8));
        awaitSession(finished);
        File installs = new File(app.getCacheDir(), "installs");
        assertTrue(new File(installs, "helper.apk").isFile());
        // The next process clears the folder.
        var restored = Updates.class.getDeclaredField("restored");
        restored.setAccessible(true);
        restored.setBoolean(null, false);
        Updates.state();
        assertFalse(installs.exists());
    }

    @Test public void onAMeteredNetworkTheDownloadWaitsForItsJob() throws Exception {
        File apk = newer("app.apk");
        // With false as the fifth argument, fetch makes no request and schedules one job instead,
        // leaving the phase waiting.
        Updates.fetch(url("app.apk"), Updates.sha256(apk), apk.length(), "app.apk", false, "");
        assertEquals("waiting", new JSONObject(Updates.state()).getString("phase"));
        assertTrue(asked.isEmpty());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(1, jobs.getAllPendingJobs().size());

        Updates.Job job = Robolectric.buildService(Updates.Job.class).create().get();
        int id = jobs.getAllPendingJobs().get(0).getId();
        // JobParameters is built directly with the pending job's id and the other fields null or
        // default; the job's download runs off this thread, so the loop waits until the job
        // reports itself finished.
        job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        for (long end = System.currentTimeMillis() + 10_000; !shadowOf(job).getIsJobFinished()
                && System.currentTimeMillis() < end;) Thread.sleep(20);
        assertTrue(shadowOf(job).getIsJobFinished());
        // Once the job has finished, the package has been requested and the update is ready.
        assertEquals("ready", new JSONObject(Updates.state()).getString("phase"));
        assertFalse(asked.isEmpty());
    }
}
