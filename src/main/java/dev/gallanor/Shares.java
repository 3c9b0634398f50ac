package dev.gallanor;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The phone's side of the share sheet: files from the app go out to other apps' share
// sheets, and things shared TO the app - text, pictures, files - come in for the
// app's own code to handle.
final class Shares {
  // Serves files from the app's cache directories ("shared", "screen-clips", "camera")
  // to other apps by content uri; only camera files may be opened for writing.
  public static final class Files extends ContentProvider {

    @Override public boolean onCreate() {
      return true;
    }

    /**
     * Any mode other than "r" is refused unless the uri is exactly camera/<name>, the one place
     * another app may write. parseMode turns strings such as "rw" or "wt" into the flags open
     * expects.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      java.util.List<String> path = uri.getPathSegments();
      if (!"r".equals(mode) &&
          !(path.size() == 2 && CAMERA.equals(path.get(0)))) {
        throw new SecurityException("read only");
      }
      return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Answers only the two OpenableColumns that receivers ask for, whatever projection, selection
     * or sort they pass. A missing file gives null, not an empty cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String sel,
                                  String[] args, String sort) {
      try {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {
          android.provider.OpenableColumns.DISPLAY_NAME,
          android.provider.OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
      } catch (java.io.FileNotFoundException missing) {
        return null;
      }
    }

    /**
     * The type comes from the last segment's lowercased extension: "Photo.JPG" gives "jpg", then
     * image/jpeg. No dot, or an extension the map does not know, falls back to
     * application/octet-stream.
     */
    @Override public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      String extension = name != null && name.contains(".") ?
        name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      return type != null ? type : "application/octet-stream";
    }

    /**
     * Inserts, deletes and updates change nothing.
     */
    @Override public Uri insert(Uri uri, android.content.ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, android.content.ContentValues values,
                                String sel, String[] args) {
      return 0;
    }

    // The file behind a content uri: one name in "shared", or in "screen-clips" or
    // "camera" under the cache directory; no slashes, no dotfiles.
    private File fileOf(Uri uri) throws java.io.FileNotFoundException {
      Context context = getContext();
      String name = uri.getLastPathSegment();
      // A slash or a leading dot is refused, which also rules out "..", so a name can only pick a
      // file directly inside the chosen directory.
      if (context == null || name == null || name.contains("/") || name.startsWith(".")) {
        throw new java.io.FileNotFoundException();
      }
      java.util.List<String> path = uri.getPathSegments();
      // Only two-segment uris under screen-clips or camera pick that subdirectory; every other uri
      // must be one segment, which maps to "shared". /camera/a.jpg gives cache/camera/a.jpg,
      // /a.pdf gives cache/shared/a.pdf, and /other/a.pdf is not found.
      String sub = path.size() == 2 && (CLIPS.equals(path.get(0)) || CAMERA.equals(path.get(0))) ?
        path.get(0) : null;
      if (sub == null && path.size() != 1) throw new java.io.FileNotFoundException();
      File file = new File(new File(context.getCacheDir(), sub != null ? sub : "shared"), name);
      // Directories count as not found, like absent files.
      if (!file.isFile()) throw new java.io.FileNotFoundException(name);
      return file;
    }
  }

  static final String CAMERA = "camera";
  static final String CLIPS = "screen-clips";

  // The byte cap on a file coming INTO the app - oversize ones are skipped for what
  // they are, and the rest are shared without them.
  private static final long MAX = 1 << 30;
  // Texts SHARED into the app, waiting for the app's own code: nothing, or one JSON
  // object {"text": ..., "title": ..., "files": [...]} - "files" describes the files
  // SHARED in along with it: name, MIME type and byte size, in the same order they
  // show up in sharedFile. One at a time, newest wins.
  static volatile String sharedIn;
  // The files SHARED in, waiting their turn too: one set, by index, through sharedFile -
  // byte arrays can't ride in a JSON string, so they stay and the code asks for them.
  static volatile byte[][] sharedFiles = new byte[0][];

  // The waiting shared-in message, once; null when there is none.
  public static String sharedIn() {
    // Read, then cleared: a second call returns null until keep stores another message.
    String message = sharedIn;
    sharedIn = null;
    return message;
  }

  // The bytes of a shared-in file by its index, once - empty after that, and for an
  // index out of range.
  public static byte[] sharedFile(int i) {
    // The field is read once, so the bounds check and the fetch use the same array even if keep
    // replaces it meanwhile.
    byte[][] files = sharedFiles;
    if (i < 0 || i >= files.length || files[i] == null) return new byte[0];
    byte[] body = files[i];
    // Clearing the slot hands the bytes to the caller and drops this array's hold on them.
    files[i] = null;
    return body;
  }

  // -- Outbound: the app shares things to other apps. --------------------------------

  // Hands text, or a file written to the cache's "shared" directory, to the system's
  // share sheet. False without an activity or when the file can't be written.
  public static boolean share(String text, String name, String type, byte[] body) {
    MainActivity activity = Host.activity;
    if (activity == null) return false;
    Intent intent = new Intent(Intent.ACTION_SEND);
    // A file goes out only with a non-empty body and name; otherwise the text is sent. The name
    // must be non-null whenever the body has bytes.
    if (body != null && body.length > 0 && !name.isEmpty()) {
      File dir = new File(activity.getCacheDir(), "shared");
      dir.mkdirs();
      // Only one outbound file is kept. Earlier ones are deleted first, so the previous share's
      // uri stops resolving.
      File[] old = dir.listFiles();
      if (old != null) {
        for (File stale : old) stale.delete();
      }
      // Slashes and a leading dot become underscores so the name stays one path segment that
      // fileOf takes: "a/b.txt" becomes "a_b.txt", ".env" becomes "_env".
      String safeName = name.replace('/', '_').replace('\\', '_').replaceFirst("^\\.", "_");
      File file = new File(dir, safeName);
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(body);
      } catch (IOException e) {
        Host.log("share: " + e);
        return false;
      }
      // The authority must match the provider's declared one for the chooser's target to resolve
      // this uri.
      Uri uri = new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".shared")
        .appendPath(safeName).build();
      // The read grant lets the chosen app open the content uri.
      intent.setType(type.isEmpty() ? "application/octet-stream" : type)
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Host.log("share: " + safeName + " (" + body.length + " bytes, " + intent.getType() +
        ") to the system's share sheet");
    } else {
      intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
      Host.log("share: " + text.length() + " characters to the system's share sheet");
    }
    Intent chooser = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // A driven run waits a moment before the sheet opens.
    boolean driven = Os.getenv("MBUI_DRIVE_B64") != null || Os.getenv("MBUI_DRIVE") != null;
    try {
      // The start is posted to the main thread, 1500 ms later in a driven run and at once
      // otherwise. True means only that it was queued; startShare logs it if no app takes it.
      Host.main.postDelayed(() -> startShare(activity, chooser), driven ? 1500L : 0L);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  // Opens the share sheet.
  private static void startShare(Context context, Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException none) {
      Host.log("share: no app takes it");
    }
  }

  // -- Inbound: the share sheet sends things TO the app. -----------------------------

  // Takes a SEND or SEND_MULTIPLE intent: text alone is kept at once, files are read
  // on a thread of their own.
  public static void take(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    // Only SEND and SEND_MULTIPLE are handled. Text is trimmed, and an intent with neither text
    // nor uris is dropped.
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
    CharSequence extra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String text = extra == null ? "" : extra.toString().trim();
    String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    List<Uri> uris = streams(intent);
    if (text.isEmpty() && uris.isEmpty()) return;
    if (uris.isEmpty()) {
      keep(text, title, new JSONArray(), new byte[0][]);
      return;
    }
    // The resolver is taken here. The reading, up to MAX per file, happens off this thread.
    ContentResolver resolver = Host.activity.getContentResolver();
    new Thread(() -> readShared(uris, resolver, text, title), "mbui-shared-in").start();
  }

  // Reads each shared uri's name, size and bytes, skipping files over MAX, then keeps
  // the text and the files read.
  private static void readShared(List<Uri> uris, ContentResolver resolver, String text, String title) {
    JSONArray files = new JSONArray();
    List<byte[]> bodies = new ArrayList<>();
    for (Uri uri : uris) {
      String name = "file";
      // -1 means the size is unknown. Such files are still read, and the cap is enforced while
      // reading.
      long size = -1L;
      try (Cursor cursor = resolver.query(uri, new String[] {
          android.provider.OpenableColumns.DISPLAY_NAME,
          android.provider.OpenableColumns.SIZE}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          if (!cursor.isNull(0)) name = cursor.getString(0);
          if (!cursor.isNull(1)) size = cursor.getLong(1);
        }
      } catch (Exception e) {
        Host.log("shared in: " + e);
      }
      // A reported size over MAX skips the file without opening it.
      if (size > MAX) {
        Host.log("shared in: " + name + " is too big (" + size + " bytes)");
        continue;
      }
      try (InputStream in = resolver.openInputStream(uri)) {
        if (in == null) continue;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        // The loop stops at end of stream or once the body passes MAX. A body that passed MAX is
        // dropped below.
        while ((read = in.read(buffer)) > 0) {
          body.write(buffer, 0, read);
          if (body.size() > MAX) break;
        }
        // The description and the bytes are added together only here, so JSON entry i describes
        // sharedFile(i). "size" is the count of bytes read, not the reported size.
        if (body.size() <= MAX) {
          String type = resolver.getType(uri);
          files.put(new JSONObject().put("name", name).put("type", type == null ? "" : type)
            .put("size", body.size()));
          bodies.add(body.toByteArray());
        }
      } catch (Exception | OutOfMemoryError e) {
        // A file the heap cannot hold is skipped like one that fails to read.
        Host.log("shared in: " + name + ": " + e);
      }
    }
    // When every file failed and there was no text, nothing is kept.
    if (text.isEmpty() && bodies.isEmpty()) return;
    keep(text, title, files, bodies.toArray(new byte[0][]));
  }

  // The older intent getters for the stream extra, used below API 33.
  @SuppressWarnings({"deprecation", "RedundantSuppression"})
  private static java.util.List<android.net.Uri> legacyList(Intent intent) {
    return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
  }

  @SuppressWarnings({"deprecation", "RedundantSuppression"})
  private static android.net.Uri legacyOne(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  // The content uris an intent shares: its clip data first, else the stream extra.
  private static java.util.List<android.net.Uri> streams(Intent intent) {
    java.util.ArrayList<android.net.Uri> streams = new java.util.ArrayList<>();
    // Clip data wins. Items without a uri, such as text-only ones, are skipped.
    ClipData clip = intent.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        if (clip.getItemAt(i).getUri() != null) streams.add(clip.getItemAt(i).getUri());
      }
    }
    if (streams.isEmpty()) {
      if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
        // From API 33 the typed getters are used; below that, the older ones in legacyList and
        // legacyOne.
        java.util.List<android.net.Uri> list = Build.VERSION.SDK_INT >= 33 ?
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class) : legacyList(intent);
        if (list != null) for (android.net.Uri uri : list) if (uri != null) streams.add(uri);
      } else {
        android.net.Uri stream = Build.VERSION.SDK_INT >= 33 ?
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) : legacyOne(intent);
        if (stream != null) streams.add(stream);
      }
    }
    return streams;
  }

  // Stores what was shared in - text, title and the files' descriptions as JSON, the
  // files' bytes beside it - and asks for a frame so the app picks it up.
  private static void keep(String text, String title, org.json.JSONArray files,
                           byte[][] bodies) {
    try {
      JSONObject message = new JSONObject().put("text", text);
      // The title is kept only when it is non-blank and differs from the text.
      if (title != null && !title.trim().isEmpty() && !title.trim().equals(text)) {
        message.put("title", title.trim());
      }
      if (files.length() > 0) message.put("files", files);
      // Both fields are volatile and the bytes are stored first, so a reader that sees the new
      // message also sees its files.
      sharedFiles = bodies;
      sharedIn = message.toString();
      Host.log("shared in: " + text.length() + " characters" +
        (title != null ? " (" + title + ")" : "") +
        (files.length() > 0 ? ", " + files.length() + " files" : ""));
      Host.requestFrame();
    } catch (JSONException impossible) {
      // string puts don't throw
    }
  }

}
