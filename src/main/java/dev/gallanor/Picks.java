package dev.gallanor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// Picking files and photos for MBUI: an ask is opened by start or photo,
// answered from the activity's result, and read back by index.
final class Picks {
    /**
     * Nothing is held per instance; all state lives in the static maps below.
     */
    public Picks() {}

    // Picker requests use this offset plus the ask's id as request code.
    static final int REQUEST = 20480;

    public static final class Ask {
        // One entry per taken file, in all three lists.
        final List<String> names = new ArrayList<>();
        final List<byte[]> bytes = new ArrayList<>();
        // Per file: empty, or the held tag (0 when read whole), the size
        // and the URI, separated by tabs.
        final List<String> infos = new ArrayList<>();
        /**
         * Written by the pick threads and read from other threads, hence volatile.
         */
        volatile int state;                    // 0 waiting, 1 files taken, -1 none
        boolean hold;                          // large files are held by URI
        File photo;                            // cache file the camera writes into
    }

    // Shared between the main thread and the pick threads.
    static final ConcurrentHashMap<Integer, Ask> asks = new ConcurrentHashMap<>();
    /**
     * Guarded by the class lock that start and photo hold.
     */
    private static int next = 1;

    // Large picks kept by URI, read later through hash and read.
    static final ConcurrentHashMap<Integer, Held> held = new ConcurrentHashMap<>();
    /**
     * Guarded by the class lock too, taken explicitly in read.
     */
    private static int nextHeld = 1;

    public static final class Held {
        final android.net.Uri uri;
        final long size;
        public Held(android.net.Uri u, long s) { uri = u; size = s; }
    }

    /**
     * 1L << 30 is 1073741824 bytes.
     */
    private static final long MAX = 1L << 30;              // 1 GiB per file
    // held picks above this are offered by URI, copying nothing up front
    static final long WHOLE = 16L << 20;

    // Opens a picker: bit 16 asks for large files to be held, the low
    // four bits choose the mode.
    public static synchronized int start(int bits) {
        // Ids are never 0, so photo can return 0 to mean no ask.
        int id = next++;
        Ask mine = new Ask();
        mine.hold = (bits & 16) != 0; // large files are held by URI
        // Mode 1 is photos, mode 2 is any documents, and every other value opens the camera.
        int mode = bits & 0x0f;
        // The ask is stored before any thread or post can look it up by id.
        asks.put(id, mine);
        // A test run can name files in MBUI_PICK_FILES, separated by '|',
        // which are then taken instead of opening a picker.
        String fixture = android.system.Os.getenv("MBUI_PICK_FILES");
        if (fixture != null && !fixture.isEmpty())
            new Thread(() -> given(id, fixture.split("\\|")), "mbui-pick").start();
        else
            Host.main.post(() -> open(id, mode));
        return id;
    }

    // Takes the photo at the given URI; large ones are held.
    public static synchronized int photo(String uri) {
        // Without an activity there is no resolver, so no ask is made.
        if (Host.activity == null) return 0;
        int id = next++;
        Ask mine = new Ask();
        mine.hold = true;
        asks.put(id, mine);
        ContentResolver cr = Host.activity.getContentResolver();
        new Thread(() -> handlePick(uri, cr, mine, id), "mbui-pick").start();
        return id;
    }

    /** The worker of photo: reads the one URI into the ask. */
    static void handlePick(String uri, ContentResolver cr, Ask mine, int id) {
        List<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse(uri));
        read(cr, mine, uris);
        // The ask is reported even when nothing was taken, with state -1.
        done(id, mine.names.isEmpty() ? -1 : 1);
    }

    private static void open(int id, int mode) {
        Activity a = Host.activity;
        Intent pick;
        if (mode == 1) {
            // Below API 33, the photo picker exists only where the R extension is at level 2 or
            // above.
            if (Build.VERSION.SDK_INT >= 33 || SdkExtensions.getExtensionVersion(30) >= 2) {
                // system photo picker
                pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
            } else {
                pick = documents("*/*");
                pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            }
        } else if (mode == 2) {
            pick = documents("*/*");
        } else {
            // The camera writes into a cache file shared by content URI.
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Ask mine = asks.get(id);
            // If the cache file cannot be made, the camera opens without an output and may answer
            // with a thumbnail. Without an activity there is none to make; the start below fails.
            android.net.Uri out = mine != null && a != null ? photoFile(a, mine) : null;
            if (out != null) {
                pick.putExtra(MediaStore.EXTRA_OUTPUT, out);
                // Grant flags cover only the data and ClipData URIs, so the output URI goes in
                // ClipData too. Otherwise the camera could not write to it.
                pick.setClipData(android.content.ClipData.newRawUri("", out));
                pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        try { a.startActivityForResult(pick, REQUEST + id); }
        // no activity to take it
        catch (android.content.ActivityNotFoundException | NullPointerException e) {
            Host.log("pick: no picker for " + pick.getAction() + ": " + e);
            done(id, -1);
        }
    }

    private static Intent documents(String type) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(type);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return pick;
    }

    // Called with the activity's result; false when the request code
    // belongs to no ask.
    public static boolean answered(int code, int result, Intent data) {
        int id = code - REQUEST;
        Ask mine = asks.get(id);
        if (mine == null) return false;
        // The field is cleared so that a repeated answer cannot read or delete the file again.
        java.io.File photo = mine.photo;
        mine.photo = null;
        // A camera given an output may return no data, so null data is a failure only when there
        // is no cache file.
        if (result != Activity.RESULT_OK || (data == null && photo == null)) {
            if (photo != null) photo.delete();
            done(id, -1);
            return true;
        }
        ContentResolver cr = Host.activity.getContentResolver();
        // off the main thread: the picked files are copied into memory
        new Thread(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            // the camera wrote a full-size photo into the cache file
            if (photo != null && photo.length() > 0) {
                try (InputStream in = new FileInputStream(photo)) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1 << 16];
                    for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
                    synchronized (mine) { mine.names.add(photo.getName()); mine.bytes.add(buf.toByteArray()); mine.infos.add(""); }
                } catch (Exception e) { Host.log("pick: " + photo + ": " + e); }
            }
            // The cache file is deleted whether or not it was copied.
            if (photo != null) photo.delete();
            // Once the camera file yields a photo, the intent's URIs and thumbnail are not read
            // again.
            if (mine.names.isEmpty() && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // no URI at all: the camera may have returned a thumbnail
                Bitmap thumb = uris.isEmpty() && data.getExtras() != null
                    ? (Bitmap) data.getExtras().get("data") : null;
                if (thumb != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, buf);
                    synchronized (mine) {
                        mine.names.add("photo-" + System.currentTimeMillis() + ".jpg");
                        mine.bytes.add(buf.toByteArray());
                        mine.infos.add("");
                    }
                }
                read(cr, mine, uris);
            }
            done(id, mine.names.isEmpty() ? -1 : 1);
        }, "mbui-pick").start();
        return true;
    }

    // Copies each URI into the ask, or holds it by URI when it is large
    // and the ask wants that. Files above MAX are skipped.
    private static void read(ContentResolver cr, Ask mine,
            java.util.List<android.net.Uri> uris) {
        for (android.net.Uri uri : uris) {
            String name = "file";
            // It stays -1 when the provider reports no size. Such a file passes both checks and is
            // copied, capped by MAX during the copy.
            long size = -1;
            try {
                Cursor q = cr.query(uri, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
                if (q != null) try {
                    if (q.moveToFirst()) {
                        if (!q.isNull(0)) name = q.getString(0);
                        if (!q.isNull(1)) size = q.getLong(1);
                    }
                } finally { q.close(); }
            } catch (Exception e) { Host.log("pick: " + e); }
            if (size > MAX) continue; // too large to take
            // past the threshold the file stays where the grant points
            // and only its URI travels, to be read later by tag.
            if (mine.hold && size > WHOLE) {
                int tag;
                // The same lock as start and photo, so tags are never handed out twice.
                synchronized (Picks.class) { tag = nextHeld++; }
                held.put(tag, new Held(uri, size));
                synchronized (mine) {
                    mine.names.add(name);
                    mine.bytes.add(new byte[0]);
                    // For example "5\t20971520\t" followed by the URI, for a 20 MiB file held
                    // under tag 5.
                    mine.infos.add(tag + "\t" + size + "\t" + uri);
                }
                continue;
            }
            try (java.io.InputStream in = cr.openInputStream(uri)) {
                if (in == null) continue;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[1 << 16];
                for (int n; (n = in.read(chunk)) > 0;)
                    { buf.write(chunk, 0, n); if (buf.size() > MAX) break; }
                // Skipped files add nothing, so the three lists stay the same length.
                if (buf.size() > MAX) continue; // dropped whole, never half-kept
                // the size given is that of the bytes read, not the queried one
                synchronized (mine) {
                    mine.names.add(name);
                    mine.bytes.add(buf.toByteArray());
                    mine.infos.add("0\t" + buf.size() + "\t" + uri);
                }
            } catch (Exception e) { Host.log("pick: " + name + ": " + e); }
        }
    }

    /**
     * Entries can still be added while state is 0.
     */
    public static int count(int id) {
        Ask mine = asks.get(id);
        // an unknown or released id counts as none, not a crash
        return mine == null ? 0 : mine.names.size();
    }

    /**
     * An unknown or ended ask reports -1, the same as an ask that took nothing.
     */
    public static int state(int id) {
        Ask mine = asks.get(id);
        return mine == null ? -1 : mine.state;
    }

    /**
     * Held files taken by this ask stay in the held map until released.
     */
    public static void end(int id) { asks.remove(id); }

    public static String name(int id, int i) {
        Ask mine = asks.get(id);
        return mine == null || i < 0 || i >= mine.names.size() ? "" : mine.names.get(i);
    }

    public static byte[] bytes(int id, int i) {
        Ask mine = asks.get(id);
        return mine == null || i < 0 || i >= mine.bytes.size() ? new byte[0] : mine.bytes.get(i);
    }

    // always a string, empty where there is nothing to tell
    public static String info(int id, int i) {
        Ask mine = asks.get(id);
        return mine == null || i < 0 || i >= mine.infos.size() ? "" : mine.infos.get(i);
    }

    private static void done(int id, int state) {
        Ask mine = asks.get(id);
        // The native side is told even when the ask has already been ended.
        if (mine != null) mine.state = state;
        Native.tell(3, id, state);
    }

    // Takes named files as if a picker had returned them.
    private static void given(int id, String[] names) {
        Ask mine = asks.get(id);
        if (mine == null) return;
        // files are read whole; names keep only the file's own name
        for (String fixture : names) {
            java.io.File file = new java.io.File(fixture);
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[1 << 16];
                for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
                synchronized (mine) { mine.names.add(file.getName()); mine.bytes.add(buf.toByteArray()); mine.infos.add(""); }
            } catch (Exception e) { Host.log("pick: " + fixture + ": " + e); }
        }
        done(id, mine.names.isEmpty() ? -1 : 1);
    }

    // A cache file for the camera to write into, recorded on the ask and
    // shared through the app's own provider.
    private static android.net.Uri photoFile(Activity a, Ask mine) {
        try {
            java.io.File dir = new java.io.File(a.getCacheDir(), "camera");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            java.io.File f = new java.io.File(dir, "photo-"
                + System.currentTimeMillis() + ".jpg");
            // The name carries the millisecond time, so a file already there is reused rather than
            // failing.
            if (!f.exists() && !f.createNewFile()) return null;
            mine.photo = f;
            // The URI resolves only through the app's own provider under this authority.
            return new android.net.Uri.Builder().scheme("content")
                .authority(a.getPackageName() + ".shared").appendPath("camera")
                .appendPath(f.getName()).build();
        } catch (java.io.IOException e) {
            Host.log("pick: " + e);
            return null;
        }
    }

    public static String hash(int tag) throws java.io.IOException,
            java.security.NoSuchAlgorithmException {
        Held held = Picks.held.get(tag);
        if (held == null) {
            DirectReader.failIo("no such file picked: " + tag);
            // DirectReader.failIo throws, so this null is never returned.
            return null;
        }
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Host.activity.getContentResolver().openInputStream(held.uri)) {
            if (in == null) throw new java.io.IOException("not readable");
            // The file is hashed in 1 MiB chunks and never held in memory whole.
            byte[] chunk = new byte[1 << 20];
            for (int n; (n = in.read(chunk)) > 0;) sha.update(chunk, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, 64 characters for SHA-256.
        for (byte b : sha.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    public static byte[] read(int tag, final long off, final long end)
            throws java.io.IOException {
        Held held = Picks.held.get(tag);
        if (held == null) {
            DirectReader.failIo("no such file picked: " + tag);
            return null;
        }
        // from off up to end, clamped to the held size
        int want = (int) Math.max(0, Math.min(end, held.size) - off);
        byte[] buf = new byte[want];
        long at = off;
        int got = 0;
        // positional reads: the descriptor's own position is never used
        try (android.os.ParcelFileDescriptor pfd =
                Host.activity.getContentResolver().openFileDescriptor(held.uri, "r");
             java.io.FileInputStream in =
                new java.io.FileInputStream(pfd.getFileDescriptor())) {
            java.nio.channels.FileChannel ch = in.getChannel();
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(buf);
            while (b.hasRemaining()) {
                int n = ch.read(b, at);
                // FileChannel.read returns -1 at end of file, which ends the loop early.
                if (n <= 0) break;
                at += n; got += n;
            }
        }
        // fewer bytes than asked for: return what was read
        return got == buf.length ? buf : java.util.Arrays.copyOf(buf, got);
    }

    // A held file is dropped only when asked for.
    public static void release(int tag) { held.remove(tag); }
}
