package dev.gallanor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps files handed over in pieces: they are written to the cache first and, once finished,
 * copied to Downloads, to Pictures/Movies, or to a document the user picks. */
final class Keeps {
    /**
     * One held file.
     * Bytes go straight to {@code part} as they arrive.
     */
    public static final class Keep {
        final String name;
        final String mime;
        final int way;
        final File part;
        FileOutputStream out; // null once closed
        long size;
        volatile String where = "";

        public Keep(String name, String mime, int way, File part) {
            this.name = name;
            this.mime = mime;
            this.way = way;
            this.part = part;
        }

        /** 0 = receiving, 1 = stored, 2 = cancelled, -1 = failed. */
        volatile int state;
    }

    /** Keeps by the id {@link #begin} handed out. */
    static final ConcurrentHashMap<Integer, Keep> keeps = new ConcurrentHashMap<>();
    private static int next = 1;
    /** Base request code for the document picker; the keep's id is added to it. */
    static final int REQUEST = 0x6000;

    /** Appends received bytes.
     * @return 1 if written, 0 if the id is unknown, already finished or broken */
    public static int append(int id, byte[] b) {
        // A keep whose stream was closed by finish still reads RECEIVING until its copy ends, so
        // the null check is what refuses bytes after finish.
        Keep onto = keeps.get(id);
        if (onto == null || onto.out == null || onto.state != RECEIVING) {
            return 0;
        }
        try {
            onto.out.write(b);
            onto.size += b.length;
            return 1;
        } catch (IOException cant) {
            Host.log("keep " + onto.name + ": " + cant);
            close(onto);
            // done deletes the part file, so nothing written before the failure is kept.
            done(onto, FAILED, "");
            return 0;
        }
    }

    /** @return the keep's state, or -1 for an unknown id */
    public static int state(int id) {
        Keep onto = keeps.get(id);
        return onto == null ? -1 : onto.state;
    }

    /** @return where the file was stored, or "" */
    public static String where(int id) {
        Keep onto = keeps.get(id);
        return onto == null ? "" : onto.where;
    }

    /** Copies the part file to the given uri. */
    private static void copy(ContentResolver to, Uri landed, Keep f) throws IOException {
        // Here "in" is the destination and "out" the part file; the mode "w" writes the document
        // from the start.
        try (OutputStream in = to.openOutputStream(landed, "w");
             InputStream out = new FileInputStream(f.part)) {
            if (in == null)
                throw new IOException("no stream for " + landed);
            byte[] buf = new byte[65536];
            for (int n; (n = out.read(buf)) > 0; )
                in.write(buf, 0, n);
        }
    }

    /**
     * Takes the document picker's result.
     * @return false if the request code does not belong to a keep
     */
    public static boolean answered(int request, int result, Intent data) {
        Keep onto = keeps.get(request - REQUEST);
        if (onto == null || request < REQUEST) {
            return false;
        }
        // A cancelled pick drops the part file and records state 2.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            done(onto, 2, ""); // cancelled
            return true;
        }
        Uri landed = data.getData();
        // The resolver is taken on the calling thread; the copy itself runs on its own thread.
        ContentResolver via = Host.activity.getContentResolver();
        new Thread(() -> saveAnswer(via, landed, onto), "mbui-keep").start();
        return true;
    }

    private static void close(Keep onto) {
        try {
            if (onto.out != null) onto.out.close();
        } catch (IOException ignore) {
        }
        onto.out = null;
    }

    /**
     * where is set before state so a thread that reads a final state and then where sees the
     * matching location.
     */
    private static void done(Keep onto, int state, String where) {
        drop(onto);
        onto.where = where;
        onto.state = state;
        Host.requestFrame();
    }

    private static void downloads(Keep file) {
        ContentResolver to = Host.activity.getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Downloads.DISPLAY_NAME, file.name);
        // For the generic type no MIME type is set, leaving it to the provider.
        if (!file.mime.equals("application/octet-stream")) row.put(MediaStore.Downloads.MIME_TYPE, file.mime);
        // The entry stays pending, hidden from other apps, until the copy is done and the flag is
        // cleared below.
        row.put(MediaStore.Downloads.IS_PENDING, 1);

        Uri landed = null;
        try {
            landed = to.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);
            if (landed == null)
                throw new IOException("MediaStore made no entry");
            copy(to, landed, file);
            ContentValues have = new ContentValues();
            have.put(MediaStore.Downloads.IS_PENDING, 0);
            to.update(landed, have, null, null);

            String filed = nameOf(to, landed, file.name);
            Host.log("keep: " + filed + " (" + file.size + " bytes) in Downloads");
            done(file, STORED, Environment.DIRECTORY_DOWNLOADS + "/" + filed);
        } catch (Exception cant) {
            Host.log("keep " + file.name + ": " + cant);
            // A half-written entry is removed so no partial file is left in Downloads.
            if (landed != null)
                try {
                    to.delete(landed, null, null);
                } catch (Exception ignore) {
                }
            done(file, FAILED, "");
        }
    }

    /** Deletes the part file and its folder. */
    private static void drop(Keep onto) {
        // The folder is removed only if it is empty, so the part file must go first.
        onto.part.delete();
        File dir = onto.part.getParentFile();
        if (dir != null) dir.delete();
    }

    /** Writing is over: hands the file on the way the keep was begun with. */
    public static void finish(int id) {
        Keep onto = keeps.get(id);
        if (onto == null || onto.out == null || onto.state != RECEIVING) return;
        // Closing before the hand-off puts every appended byte in the part file before it is
        // copied.
        close(onto);
        if (onto.way == ASK) {
            // Runs on the main thread; the other ways copy on their own thread.
            Host.main.post(() -> choose(id, onto));
        } else if (onto.way == PHOTO) {
            new Thread(() -> photos(onto), "mbui-keep").start();
        } else
            new Thread(() -> downloads(onto), "mbui-keep").start();
    }

    private static void saveAnswer(ContentResolver to, Uri landed, Keep f) {
        try {
            copy(to, landed, f);
            String filed = nameOf(to, landed, f.name);
            Host.log("keep: " + filed + " (" + f.size + " bytes) where chosen");
            // For a picked document, where holds only the display name, not a folder path.
            done(f, STORED, filed);
        } catch (Exception cant) {
            Host.log("keep " + f.name + ": " + cant);
            done(f, FAILED, "");
        }
    }

    /** The display name the provider gave the entry, or the asked one. */
    private static String nameOf(ContentResolver to, Uri landed, String asked) {
        try (Cursor c = to.query(landed, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
        } catch (Exception ignore) {
        }
        return asked;
    }

    /** Reads bytes from start up to end back from a file in Downloads, given as "Download/name".
     * @return the bytes, possibly fewer at the end of the file, or null */
    public static byte[] read(String of, long start, long end) {
        String prefix = Environment.DIRECTORY_DOWNLOADS + "/";
        Context a = Host.activity;
        // When end equals start, an empty array comes back.
        if (a == null || !of.startsWith(prefix) || end < start) return null;

        ContentResolver to = a.getContentResolver();
        String[] one = {MediaStore.Downloads._ID};
        try {
            try (Cursor c = to.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, one,
                    MediaStore.Downloads.DISPLAY_NAME + " = ? AND " + MediaStore.Downloads.RELATIVE_PATH + " = ?",
                    new String[]{of.substring(prefix.length()), prefix}, null)) {
                if (c == null || !c.moveToFirst())
                    return null;
                try (InputStream from = to.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    if (from == null) return null;
                    for (long n = 0; n < start; ) {
                        long m = from.skip(start - n);
                        // A skip of zero is taken as the end of the file, so null comes back.
                        if (m <= 0) return null; // shorter than start
                        n += m;
                    }
                    // The span must fit in an int; reading start 10, end 20 gives at most 10
                    // bytes.
                    byte[] buf = new byte[(int) (end - start)];
                    int n = 0;
                    for (int m; n < buf.length && (m = from.read(buf, n, buf.length - n)) >= 0; )
                        n += m;
                    return n == buf.length ? buf : Arrays.copyOf(buf, n);
                }
            }
        } catch (Exception e) {
            Host.log("keep: " + of + " not read back: " + e);
            return null;
        }
    }
    private static void photos(Keep file) {
        Context a = Host.activity;
        ContentResolver to = a.getContentResolver();
        String t = URLConnection.guessContentTypeFromName(file.name);
        // The declared type wins if it is an image or video, then a type guessed from the name,
        // then image/png. For example, "clip.mp4" declared as application/octet-stream becomes
        // video/mp4 and goes to Movies.
        if (file.mime.startsWith("image/") || file.mime.startsWith("video/")) {
            t = file.mime;
        } else if (t == null || (!t.startsWith("image/") && !t.startsWith("video/"))) {
            t = "image/png";
        }
        boolean movie = t.startsWith("video/");
        String album = (movie ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                + "/" + a.getApplicationInfo().loadLabel(a.getPackageManager());
        ContentValues row = new ContentValues();
        // These column names are shared media columns, so they also hold for the video table.
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.name);
        row.put(MediaStore.Images.Media.MIME_TYPE, t);
        row.put(MediaStore.Images.Media.RELATIVE_PATH, album);
        row.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri landed = null;
        try {
            landed = to.insert(movie
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            if (landed == null)
                throw new IOException("MediaStore made no entry");
            copy(to, landed, file);
            ContentValues have = new ContentValues();
            have.put(MediaStore.Images.Media.IS_PENDING, 0);
            to.update(landed, have, null, null);

            String filed = nameOf(to, landed, file.name);
            Host.log("keep: " + filed + " (" + file.size + " bytes) in " + album);
            done(file, STORED, album + "/" + filed);
        } catch (Exception cant) {
            Host.log("keep " + file.name + ": " + cant);
            if (landed != null) {
                try {
                    to.delete(landed, null, null);
                } catch (Exception ignore) {
                }
            }
            done(file, FAILED, "");
        }
    }

    static final int STORED = 1;
    static final int FAILED = -1;
    /**
     * ASK and PHOTO are ways, not states; any other way goes to Downloads.
     */
    static final int ASK = 2;
    static final int RECEIVING = 0;
    public static final int PHOTO = 3;

    /** Starts a keep.
     * @return its id, or 0 without an activity */
    public static synchronized int begin(String name, String mime, int way) {
        Context a = Host.activity;
        if (a == null) return 0;
        // Ids start at 1 so that 0 can mean failure; synchronized keeps next from handing out an
        // id twice.
        int id = next++;
        // the name must not lead out of its own folder
        String safe = name.replace('/', '_').replace('\\', '_').trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "file";
        // Each keep has its own folder, so two keeps with the same name do not share a part file.
        File dir = new File(a.getCacheDir(), "keeping/" + id);
        dir.mkdirs();
        Keep file = new Keep(safe, mime == null || mime.isEmpty() ? "application/octet-stream" : mime, way, new File(dir, safe));
        try {
            file.out = new FileOutputStream(file.part);
        } catch (IOException cant) {
            Host.log("keep " + safe + ": " + cant);
            // The keep is still registered, so state reports -1 and append refuses it.
            file.state = FAILED;
        }
        keeps.put(id, file);
        return id;
    }

    /** Forgets a keep, deleting what was written if it never finished. */
    public static void end(int id) {
        Keep onto = keeps.remove(id);
        // Once finish has closed the stream, the part file is left to the copying step, which
        // drops it itself.
        if (onto == null || onto.out == null) return;
        close(onto);
        drop(onto);
    }

    /** Lets the user pick where the file goes; the result comes back to {@link #answered}. */
    private static void choose(int id, Keep onto) {
        Activity a = Host.activity;
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(onto.mime)
                .putExtra(Intent.EXTRA_TITLE, onto.name);
        try {
            // answered takes only codes from REQUEST up and subtracts REQUEST to get the id back.
            a.startActivityForResult(pick, REQUEST + id);
        } catch (ActivityNotFoundException | NullPointerException none) {
            Host.log("keep: no documents UI: " + none);
            done(onto, FAILED, "");
        }
    }
}
