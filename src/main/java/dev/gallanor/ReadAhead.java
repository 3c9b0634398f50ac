/*
 * start begins at most one background walk per process: the started flag turns every later call
 * away, under recurses through subdirectories, and wanted maps each file it reaches read-only and
 * forces its pages in.
 */
package dev.gallanor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/** Maps and loads every file under the app's install directory on a
 *  low-priority thread, so that their pages are in memory early. */
final class ReadAhead {
    public ReadAhead() {}
    private static boolean started;

    public static void start(Context context) {
        if (started) return;
        started = true;
        // sourceDir is the installed package file, so its parent directory is what gets walked; a
        // null parent returns with started already set, so no later call tries again.
        File files = new File(context.getApplicationInfo().sourceDir).getParentFile();
        if (files == null) return;
        Thread thread = new Thread(() -> under(files), "mbui-read-ahead");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void under(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) under(child);
            else wanted(child);
        }
    }

    private static void wanted(File file) {
        try (FileInputStream stream = new FileInputStream(file);
                FileChannel channel = stream.getChannel()) {
            long size = channel.size();
            // Empty files are skipped, since there is nothing to map; load touches each page so it
            // is read in now rather than on first use.
            if (size > 0) channel.map(FileChannel.MapMode.READ_ONLY, 0, size).load();
        } catch (IOException | RuntimeException failure) {
            // A failure on one file is only logged, and the walk goes on with the next.
            Host.log("read ahead: " + file.getName() + ": " + failure);
        }
    }
}
