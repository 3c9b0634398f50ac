/*
 * Device connects the core to Android's clipboard, hardware keys, haptics, soft keyboard and
 * screen-on flag. Clipboard reads are asynchronous and work by handle. clipRead stores a Read in
 * reads and posts loadClipboard to the main thread, which takes the primary clip and passes it to
 * a worker thread. The worker fills the Read, sets state to 1 and notifies the core through
 * Native.tell. The core then polls the clip getters, and an entry stays in reads until clipEnd
 * removes it. Copies go the other way: clipSet either posts plain text or writes the PNG on a
 * worker before the main thread publishes its content URI.
 */
package dev.gallanor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Clipboard, keyboard, haptics and screen-on state for the core.
 */

final class Device {

    // Clipboard reads by handle; a worker thread fills each read.

    public static final class Read {
        /**
         * Stays 0 until the worker finishes. readClip writes text, picture and png before setting
         * this volatile, so a thread that reads 1 here also sees those fields.
         */
        volatile int state;                  // 1 when done
        String text = "";
        /**
         * One of NONE, PNG, TOO_LARGE or UNREADABLE. It stays NONE when the clip has no image URI.
         */
        int picture = NONE;
        byte[] png = new byte[0];            // set when picture is PNG
    }

    /**
     * Maps a handle to its Read. It is concurrent because the core, the main thread and the
     * clipboard worker all touch it.
     */
    static final ConcurrentHashMap<Integer, Read> reads = new ConcurrentHashMap<>();
    /**
     * Handles start at 1 and only grow, so an ended handle is never handed out again while the
     * counter stays in int range.
     */
    private static final AtomicInteger nextRead = new AtomicInteger(1);
    /**
     * The standard 8-byte PNG file signature, written as signed Java bytes.
     */
    private static final byte[] SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    // Largest clipboard source read unless it turns out to be a PNG.
    static final int SOURCE_MAX = 32 * 1024 * 1024;
    // Largest PNG accepted.
    static final int PNG_MAX = 1024 * 1024 * 1024;

    static final int NONE = 0;
    static final int PNG = 1;
    static final int TOO_LARGE = 2;
    static final int UNREADABLE = 3;
    /**
     * A file count for keep, not a picture code, even though it shares the value 3 with
     * UNREADABLE.
     */
    static final int KEEP = 3;            // copies copied-*.png kept on disk

    /**
     * The last action requested; imeAction compares against it to skip needless input restarts.
     */
    static volatile int imeAction;
    static volatile boolean catching;        // keys are caught verbatim
    /**
     * Bumped by every clipSet, whether text or PNG. handleUri compares against it so that only the
     * newest copy is published.
     */
    private static final AtomicInteger copies = new AtomicInteger(); // copy generation
    /**
     * Only touched inside the synchronized keep, which keeps each file stamp strictly above the
     * one before.
     */
    private static long last;                // last copy stamp kept
    // Largest image, in pixels, that is decoded.
    static final long PIXELS_MAX = 16777216L;

    public Device() {
    }

    // Special keys get their own codes; other keys are only caught with
    // ctrl, alt or super held and are sent as 1000 + their character.
    // Letters and digits come from their keycodes so they don't depend on
    // the layout.
    public static int[] catchKey(KeyEvent event) {
        // Modifiers are read once and returned with every caught key, special keys included.
        int mods = keyMods(event);
        int code;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER: code = 7; break;
            case KeyEvent.KEYCODE_NUMPAD_ENTER: code = 7; break;
            case KeyEvent.KEYCODE_FORWARD_DEL: code = 2; break;
            case KeyEvent.KEYCODE_TAB: code = 18; break;
            // Space is always caught, with or without modifiers, as 1000 + ' ' = 1032.
            case KeyEvent.KEYCODE_SPACE: code = 1000 + ' '; break;
            case KeyEvent.KEYCODE_ESCAPE: code = 17; break;
            case KeyEvent.KEYCODE_DEL: code = 1; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: code = 3; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: code = 4; break;
            case KeyEvent.KEYCODE_DPAD_UP: code = 5; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: code = 6; break;
            case KeyEvent.KEYCODE_MOVE_HOME: code = 8; break;
            case KeyEvent.KEYCODE_MOVE_END: code = 9; break;
            case KeyEvent.KEYCODE_PAGE_UP: code = 15; break;
            case KeyEvent.KEYCODE_PAGE_DOWN: code = 16; break;
            default: code = 0; break;
        }
        if (code != 0) return new int[]{code, mods};
        // Only ctrl, alt or super (0x2 | 0x4 | 0x8).
        if ((mods & 0xe) == 0) return null;
        // For example, ctrl+C gives KEYCODE_A + 2, so it returns {1000 + 'a' + 2 = 1099, 2}
        // whatever the keyboard layout.
        int keyCode = event.getKeyCode();
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
            return new int[]{1000 + 'a' + (keyCode - KeyEvent.KEYCODE_A), mods};
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return new int[]{1000 + '0' + (keyCode - KeyEvent.KEYCODE_0), mods};
        // For other keys the character comes from getUnicodeChar. When it yields 0 or less the key
        // is not caught and null is returned.
        int typed = event.getUnicodeChar();
        return typed > 0 ? new int[]{1000 + typed, mods} : null;
    }

    public static int clipRead() {
        // The Read is registered before the load is posted, so clipState reports 0 (pending)
        // instead of -1 while the read is under way.
        int id = nextRead.getAndIncrement();
        Read read = new Read();
        reads.put(id, read);
        Host.main.post(() -> loadClipboard(read, id));
        return id;
    }

    public static void clipEnd(int id) {
        // After removal every getter returns its default: -1, "", NONE or an empty array.
        reads.remove(id);
    }

    public static int clipState(int id) {
        Read read = reads.get(id);
        // Returns -1 for an unknown or ended handle, 0 while pending and 1 when done.
        return read == null ? -1 : read.state;
    }

    public static String clipText(int id) {
        Read read = reads.get(id);
        return read == null ? "" : read.text;
    }

    public static int clipPicture(int id) {
        Read read = reads.get(id);
        return read == null ? NONE : read.picture;
    }

    public static byte[] clipPng(int id) {
        Read read = reads.get(id);
        // Returns the stored array itself, not a copy.
        return read == null ? new byte[0] : read.png;
    }

    /**
     * With no PNG, generation becomes the clip's text and source its label. A text copy still
     * bumps copies, so a PNG copy still being written can no longer overwrite it.
     */
    public static void clipSet(String generation, byte[] png, String source) {
        MainActivity activity = Host.activity;
        // Without an activity nothing is copied and the counter is left unchanged.
        if (activity == null) return;
        int copy = copies.incrementAndGet();
        if (png == null || png.length == 0) {
            Host.main.post(() -> setClip(activity, ClipData.newPlainText(source, generation)));
            return;
        }
        // The PNG is written off the main thread because it can be large.
        new Thread(() -> handleBytes(activity, png, copy, source), "mbui-clip-keep").start();
    }

    /** The worker of clipSet: keeps the PNG, then puts its URI on the clipboard. */
    static void handleBytes(Context activity, byte[] png, int copy, String source) {
        File picture;
        try {
            // If the write fails, the error is logged and the clipboard is left as it was.
            picture = keep(new File(activity.getCacheDir(), "screen-clips"),
                    png, System.currentTimeMillis());
        } catch (Exception e) {
            Host.log("clipboard: " + e);
            return;
        }
        // The URI uses the package name plus ".shared" as its authority, followed by the same
        // screen-clips directory segment and the file name keep chose.
        Uri uri = new Uri.Builder().scheme("content")
                .authority(activity.getPackageName() + ".shared")
                .appendPath("screen-clips")
                .appendPath(picture.getName())
                .build();
        // Posted back to the main thread so that the copy check and setPrimaryClip run there.
        Host.main.post(() -> handleUri(copy, activity, source, uri));
    }

    /**
     * For example, if this PNG was copy 5 and a later clipSet raised copies to 6 before this ran,
     * the PNG is dropped.
     */
    static void handleUri(int copy, Context activity, String source, Uri uri) {
        // Only the latest copy reaches the clipboard.
        if (copy == copies.get()) setClip(activity, new ClipData(source,
                new String[]{"image/png"}, new ClipData.Item(uri)));
    }

    /**
     * Failures are logged and not thrown, so callers posting this never see an exception.
     */
    private static void setClip(Context context, ClipData clip) {
        try {
            ClipboardManager manager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(clip);
        } catch (Exception e) {
            Host.log("clipboard: " + e);
        }
    }

    public static boolean copyShown() {
        // True from API 33 (TIRAMISU) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void haptic(int kind) {
        int effect;
        switch (kind) {
            case 0: effect = HapticFeedbackConstants.LONG_PRESS; break;
            case 1: effect = HapticFeedbackConstants.CONTEXT_CLICK; break;
            case 2: effect = HapticFeedbackConstants.TEXT_HANDLE_MOVE; break;
            case 3: effect = HapticFeedbackConstants.CONFIRM; break;
            case 4: effect = HapticFeedbackConstants.REJECT; break;
            case 5: effect = HapticFeedbackConstants.KEYBOARD_TAP; break;
            // Kinds outside 0–5 return without posting anything.
            default: return;
        }
        // Posted because the feedback runs on the current view, which is touched on the main
        // thread. Nothing happens if there is no view by then.
        Host.main.post(() -> {
            View view = Host.view;
            if (view != null) view.performHapticFeedback(effect);
        });
    }

    public static void keepAwake(boolean on) {
        // Window flags are changed on the main thread, and nothing happens without an activity.
        Host.main.post(() -> {
            Activity activity = Host.activity;
            if (activity == null) return;
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void imeAction(int action) {
        // The check runs on the calling thread, and the value is stored before the post, so
        // repeated calls with the same action post only once.
        if (action == imeAction) return;
        imeAction = action;
        // Restart the input so the new action is picked up.
        Host.main.post(() -> {
            View view = Host.view;
            if (view == null) return;
            Context context = view.getContext();
            InputMethodManager manager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.restartInput(view);
        });
    }

    public static void keyCatch(boolean verbatim) {
        // Only the mode is stored while no input is active. The restart happens only when
        // Host.imeActive is set.
        if (catching == verbatim) return;
        catching = verbatim;
        // Restart an active input so it picks up the new mode.
        if (Host.imeActive) Host.main.post(() -> {
            View view = Host.view;
            if (view == null) return;
            InputMethodManager manager = (InputMethodManager)
                    view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.restartInput(view);
        });
    }

    // Android's meta bits as a bitmask: shift 1, ctrl 2, alt 4, super 8.
    public static int keyMods(KeyEvent event) {
        // For example, ctrl+shift gives 1 | 2 = 3, and catchKey treats any of the bits 2, 4 or 8
        // as a catching modifier.
        int meta = event.getMetaState();
        return (((meta & KeyEvent.META_SHIFT_ON) != 0) ? 1 : 0) |
               (((meta & KeyEvent.META_CTRL_ON) != 0) ? 2 : 0) |
               (((meta & KeyEvent.META_ALT_ON) != 0) ? 4 : 0) |
               (((meta & KeyEvent.META_META_ON) != 0) ? 8 : 0);
    }

    // Bottom IME inset in density-independent units; 0 without a view.
    public static double imeInset() {
        MBView view = Host.view;
        // For example, an imeBottom of 840 px at density 2.625 gives 320.
        return view == null ? 0 : Host.imeBottom / view.density;
    }

    /**
     * Runs on the main thread, posted by clipRead. With no activity, no manager or a failed read,
     * the clip stays null, and the worker still completes the Read with empty text and NONE.
     */
    private static void loadClipboard(Read read, int id) {
        Context context = Host.activity;
        ClipData clip = null;
        try {
            ClipboardManager manager = context == null ? null :
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) clip = manager.getPrimaryClip();
        } catch (Exception e) {
            Host.log("clipboard: " + e);
        }
        // A clip with no items is treated as no clip.
        final ClipData data = clip != null && clip.getItemCount() > 0 ? clip : null;

        // The clipboard is taken on the main thread; its content is read on a
        // worker thread.
        new Thread(() -> readClip(data, context, read, id), "mbui-clip-read").start();

    }

    /** The worker of loadClipboard. */
    static void readClip(ClipData data, Context context, Read read, int id) {
        // state is set and the core is told even when nothing could be read, so every handle
        // reaches 1.
        if (data != null && context != null) readClip(context, data, read);
        read.state = 1;
        Native.tell(9, id, 1);
    }

    private static void readClip(Context context, ClipData clip, Read read) {
        // Only the first item is read.
        ClipData.Item item = clip.getItemAt(0);
        ClipDescription meta = clip.getDescription();
        // The clip counts as an image if any of its described MIME types starts with image/.
        boolean image = false;
        if (meta != null) for (int i = 0; i < meta.getMimeTypeCount(); i++)
            image |= isImage(meta.getMimeType(i));
        ContentResolver resolver = context.getContentResolver();
        Uri uri = item.getUri();
        if (uri != null) {
            String mime = null;
            try {
                // A failing getType leaves mime null, so only the clip description can then mark
                // the URI as an image.
                mime = resolver.getType(uri);
            } catch (Exception ignored) {
            }
            // The URI is only followed when the clip or the content says image.
            if (!image && !isImage(mime)) uri = null;
        }

        CharSequence plain = item.getText();
        // Coercion runs only when there is no text and no image URI to read instead.
        if (plain == null && uri == null) try {
            plain = item.coerceToText(context);
        } catch (Exception ignored) {
        }
        read.text = plain == null ? "" : plain.toString();

        if (uri != null) readyImage(resolver, uri, read);
    }

    /**
     * Reads the stream in 64 KiB chunks under a 32 MiB cap. When the first 8 bytes buffered match
     * the PNG signature, the cap rises to PNG_MAX. For example, a 40 MiB JPEG stops as TOO_LARGE,
     * while a 40 MiB PNG is read in full.
     */
    private static void readyImage(ContentResolver resolver, Uri uri, Read read) {
        byte[] source;
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream == null) {
                read.picture = UNREADABLE;
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int limit = SOURCE_MAX;
            boolean sniffed = false;
            for (int count; (count = stream.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, count);
                // The signature is checked only once, the first time at least 8 bytes are
                // buffered.
                if (!sniffed && bytes.size() >= 8) {
                    sniffed = true;
                    if (isPng(bytes.toByteArray())) limit = Device.PNG_MAX;
                }
                if (bytes.size() > limit) {
                    read.picture = TOO_LARGE;
                    return;
                }
            }
            source = bytes.toByteArray();
        } catch (Exception e) {
            // The text is still delivered when the picture can't be read.
            read.picture = UNREADABLE;
            return;
        }
        // An empty source is UNREADABLE rather than NONE.
        if (source.length == 0) {
            read.picture = UNREADABLE;
        } else if (isPng(source)) {
            // PNG sources are passed through as they are.
            read.picture = source.length <= PNG_MAX ? PNG : TOO_LARGE;
            if (read.picture == PNG) read.png = source;
        } else {
            // A bounds-only decode first rejects undecodable or oversized images before any pixels
            // are allocated.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                read.picture = UNREADABLE;
                return;
            }
            // The long multiply avoids int overflow. For example, 5000×4000 = 20,000,000 exceeds
            // 16,777,216 and is TOO_LARGE, while 4096×4096 equals the limit and passes.
            if ((long) bounds.outWidth * bounds.outHeight > PIXELS_MAX) {
                read.picture = TOO_LARGE;
                return;
            }
            // The full decode can still fail and return null, which gives UNREADABLE.
            Bitmap image = BitmapFactory.decodeByteArray(source, 0, source.length);
            if (image == null) {
                read.picture = UNREADABLE;
                return;
            }
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Re-encodes as PNG, where the quality argument has no effect because PNG is
                // lossless.
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                    read.picture = UNREADABLE;
                } else if (png.size() > PNG_MAX) {
                    read.picture = TOO_LARGE;
                } else {
                    read.picture = PNG;
                    read.png = png.toByteArray();
                }
            } finally {
                // The bitmap's pixels are freed whichever branch was taken.
                image.recycle();
            }
        }
    }

    /**
     * Compares only the first 8 bytes, and shorter arrays are never PNG.
     */
    public static boolean isPng(byte[] data) {
        return data.length >= SIGNATURE.length &&
                Arrays.equals(Arrays.copyOf(data, SIGNATURE.length), SIGNATURE);
    }

    private static boolean isImage(String mime) {
        // A null MIME type is not an image. Surrounding spaces and letter case are ignored.
        return mime != null && mime.trim().toLowerCase().startsWith("image/");
    }

    /**
     * Synchronized so that the stamp in last and the pruning of the directory don't interleave
     * between callers.
     */
    public static synchronized File keep(File dir, byte[] data, long moment) throws IOException {
        dir.mkdirs();
        // Two copies with the same moment 1000 get stamps 1000 and 1001, so file names never
        // collide.
        last = Math.max(moment, last + 1);
        String name = Long.toString(last);
        while (name.length() < 15) name = "0" + name; // zero-padded so names sort by stamp
        File file = new File(dir, "copied-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Keep only the newest KEEP copies.
        File[] shots = dir.listFiles(new FileOnlyFilter());
        if (shots != null && shots.length > KEEP) {
            // Name order is stamp order thanks to the padding, so the oldest files come first.
            // With 5 files, indexes 0 and 1 are deleted, and failed deletes are ignored.
            Arrays.sort(shots, Device::compareByName);
            for (int i = 0; i < shots.length - KEEP; i++) shots[i].delete();
        }
        return file;
    }

    static int compareByName(File first, File second) {
        // Plain lexical comparison, which matches numeric order only for equal-length names.
        return first.getName().compareTo(second.getName());
    }

}
