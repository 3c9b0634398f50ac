package dev.gallanor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the device's image and video gallery for native code, asking for access first.
 */
final class Gallery {

  /** requestCode to match the answer */
  static final int ASK = 0x7100;
  private static final String ASKED = "attach.gallery.asked";
  /** Bumped with each permission answer. */
  static volatile int answers;
  /** Reads in flight, by token. */
  static final ConcurrentHashMap<Integer, Read> reads = new ConcurrentHashMap<>();
  private static int next = 1;

  public Gallery() {}

  /** 0 without access, 1 with full access, 2 with access to part of the gallery. */
  public static int access() {
    MainActivity a = Host.activity;
    if (a == null) return 0;
    // Before API 33, one storage permission covers everything.
    if (Build.VERSION.SDK_INT < 33) {
      return has(a, Manifest.permission.READ_EXTERNAL_STORAGE) ? 1 : 0;
    }
    boolean images = has(a, Manifest.permission.READ_MEDIA_IMAGES);
    boolean videos = has(a, Manifest.permission.READ_MEDIA_VIDEO);
    if (images && videos) return 1;
    if (images || videos) return 2;
    // From API 34, a grant limited to chosen items also counts as part access.
    return Build.VERSION.SDK_INT >= 34
        && has(a, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ? 2 : 0;
  }

  /** Called when the permission request was answered. */
  public static void answered() {
    answers++;
    Host.log("gallery: answered, access " + access());
    // Redraws so the UI picks up the new access.
    Host.requestFrame();
  }

  public static int answers() {
    return answers;
  }

  /** Asks for gallery access on the main thread. */
  public static void ask() {
    MainActivity a = Host.activity;
    if (a == null) return;
    // The activity is captured now, and the request runs on the main thread.
    Host.main.post(() -> requestAccess(a));
  }

  /** The permissions the gallery asks for on this Android version. */
  private static String[] asked() {
    if (Build.VERSION.SDK_INT >= 34) {
      return new String[] {Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO,
          Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
    }
    if (Build.VERSION.SDK_INT >= 33) {
      return new String[] {Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO};
    }
    return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
  }

  /** Whether the app holds the given permission just now. */
  private static boolean has(Context c, String p) {
    return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Requests the permissions, or opens the app's settings when an earlier request was refused
   * and the system would no longer show the dialog.
   */
  private static void requestAccess(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences("mbui", 0);
    // Set only after a request was made, so a first ask always shows the dialog.
    boolean refused = prefs.getBoolean(ASKED, false) && access() == 0;
    if (refused) {
      for (String p : asked()) {
        // If the system would show a rationale, the dialog still appears, so ask again.
        if (activity.shouldShowRequestPermissionRationale(p)) refused = false;
      }
    }
    if (refused) {
      Host.log("gallery: refused for good, the app's settings");
      activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", activity.getPackageName(), null)));
      return;
    }
    // Recorded before asking, so a later refusal is recognised.
    prefs.edit().putBoolean(ASKED, true).apply();
    activity.requestPermissions(asked(), ASK);
  }

  /**
   * Reads id, uri, dates and kind of every image and video into {@code r}, one tab-separated row
   * each, then tells native code.
   */
  private static void queryRows(Activity a, Read r, int token) {
    Uri uri = MediaStore.Files.getContentUri("external");
    String[] cols =
        {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.MEDIA_TYPE};
    StringBuilder sb = new StringBuilder();
    try (Cursor c =
        a.getContentResolver().query(uri, cols, MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ", "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")", null, null)) {
      // A null cursor ends the loop, and the read still succeeds with no rows.
      while (c != null && c.moveToNext()) {
        long id = c.getLong(0);
        boolean video =
            c.getInt(4) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Uri item =
            ContentUris.withAppendedId((video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI), id);
        sb.append(id).append('\t').append(item).append('\t');
        // DATE_ADDED and DATE_MODIFIED are seconds. A missing value is written as -1.
        sb.append(c.isNull(1) ? -1 : c.getLong(1)).append('\t');
        sb.append(c.isNull(2) ? -1 : c.getLong(2)).append('\t');
        // DATE_TAKEN is milliseconds and is cut to seconds to match. Example: 1_234_567 becomes
        // 1234.
        sb.append(c.isNull(3) ? -1 : c.getLong(3) / 1000).append('\t');
        sb.append(video ? 1 : 0).append('\n');
      }
      // rows is written before state, so a reader that sees state 1 through the volatile also sees
      // the rows.
      r.rows = sb.toString();
      r.state = 1;
    } catch (Exception e) {
      Host.log("gallery: " + e);
      r.state = -1;
    }
    Native.tell(4, token, r.state);
  }

  public static int read() {
    // Guards next. Tokens start at 1; 0 means no activity.
    synchronized (Gallery.class) {
      MainActivity a = Host.activity;
      if (a == null) return 0;
      int token = next++;
      Read r = new Read();
      // Registered before the thread starts, so readState finds it while the read runs.
      reads.put(token, r);
      new Thread(() -> queryRows(a, r, token), "mbui-gallery").start();
      return token;
    }
  }

  public static void readEnd(int token) {
    // Rows are held until the caller ends the read.
    reads.remove(token);
  }

  /** The read's rows, or empty before they're in. */
  public static String readRows(int token) {
    Read r = reads.get(token);
    return r == null ? "" : r.rows;
  }

  /** 0 running, 1 rows in, -1 failed or no such read. */
  public static int readState(int token) {
    Read r = reads.get(token);
    return r == null ? -1 : r.state;
  }

  public static final class Read {
    volatile int state;
    volatile String rows = "";
  }
}
