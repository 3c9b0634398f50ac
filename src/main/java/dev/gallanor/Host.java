package dev.gallanor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * What the app shares between its parts: the current activity and view, the main thread, the
 * keyboard and back state the core sets, and the log.
 */
final class Host {
	private Host() {}

	/** The latest MainActivity; null before the first, never cleared. */
	static volatile MainActivity activity;
	/** Its MBView. */
	static volatile MBView view;
	static final Handler main = new Handler(Looper.getMainLooper());

	/** The core's field wants the keyboard; its text and selection. */
	static volatile boolean imeActive;
	static volatile String imeText = "";
	static volatile int selStart, selEnd;
	/** The keyboard is shown; Host asked for it and it has not come yet. */
	static volatile boolean imeVisible, imeAwaited;
	/** Edits sent to the core (main thread), and the last it ran (app thread). */
	static int imeSent;
	static volatile int imeTaken;
	/** The keyboard's height above the bars, in px. */
	static volatile int imeBottom;
	/** The core takes back. */
	static volatile boolean backWanted;

	/** Test hooks: the shot moment in ms (-1 off), the script, the bench runs. */
	static int shotAt = -1;
	static String script;
	static int bench;
	/** Fingers lifted so far. */
	static int lifts;
	static volatile boolean focused, resumed, systemDark;
	static volatile float fontScale = 1;
	/** The window's ground by day and by night, unless the manifest gives them. */
	static int groundLight = Color.WHITE, groundDark = Color.BLACK;

	private static Writer logFile;

	/** Logcat, and the log file once it is open. */
	static void log(String line) {
		Log.i("mbui", line);
		synchronized (Host.class) {
			if (logFile == null) return;
			try {
				logFile.write(System.currentTimeMillis() + " " + line + "\n");
				logFile.flush();
			} catch (IOException e) {
				logFile = null;
			}
		}
	}

	/** The log file, mbui.log in the external files folder, new for each process. */
	static void openLogFile(MainActivity a) {
		synchronized (Host.class) {
			if (logFile != null) return;
			File dir = a.getExternalFilesDir(null);
			if (dir == null) return;
			try {
				logFile = new FileWriter(new File(dir, "mbui.log"));
			} catch (IOException e) {
				Log.w("mbui", "log file: " + e);
			}
		}
	}

	/** Keyboard logging: setprop log.tag.mbui-ime D. */
	static boolean imeLog() {
		return Log.isLoggable("mbui-ime", Log.DEBUG);
	}

	/** Asks the view for a frame, from any thread. */
	static void requestFrame() {
		MBView v = view;
		if (v != null) v.wantFrame();
	}

	/** A frame ms from now: the view wakes at that moment on the nanoTime clock. */
	static void wakeAfter(double ms) {
		MBView v = view;
		if (v == null) return;
		double at = System.nanoTime() / 1e6 + ms;
		v.wakeFor = at;
		main.post(() -> v.wakeAt(at));
	}

	/** Tells the core whether the app is in front (1) and has the window's focus (2). */
	static void tellAppState() {
		Native.appState((resumed ? 1 : 0) | (focused ? 2 : 0));
	}

	/** Back in focus with the core's field still typing: asks for the keyboard again. */
	static void windowFocused(boolean has) {
		MBView v = view;
		if (!has || v == null || !imeActive || imeVisible) return;
		imeAwaited = true;
		v.getContext().getSystemService(InputMethodManager.class).showSoftInput(v, 0);
	}

	/** Phones stay upright; tablets (600 dp and wider) turn. */
	static void holdUpright(MainActivity a) {
		boolean phone = a.getResources().getConfiguration().smallestScreenWidthDp < 600;
		a.setRequestedOrientation(phone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** Opens the address with whatever the system has for it; false when nothing does. */
	static boolean openUrl(String url) {
		Context c = activity != null ? activity : StillfailApp.app;
		if (c == null) return false;
		try {
			c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			log("open " + url + ": " + e);
			return false;
		}
	}
}
