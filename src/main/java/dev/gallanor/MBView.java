/*
 * Hosts a native UI in an OpenGL ES 3 surface, turning touches, keys, IME edits and back events
 * into Native calls and building and drawing frames on demand. The mode is fixed once per process:
 * with ONE set, the GL thread builds and draws each frame in onDrawFrame; otherwise a
 * high-priority logic thread builds frames in frameOnApp and hands them through the static
 * FrameMail to the GL thread, which draws them in drawOnGl. Frame requests pass through
 * FramePacer, whose PacerPlatform hooks lead back to makeFrame. MBInput mirrors the edited text
 * for the IME, while CatchInput forwards IME calls straight on.
 */
package dev.gallanor;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.icu.text.BreakIterator;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PerformanceHintManager;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewStructure;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MBView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * First id for the app's own text menu items; TextMenuCallback gives item i the id
	 * TEXT_MENU_OWN plus i and maps clicks back by subtracting it.
	 */
	static final int TEXT_MENU_OWN = 1835139073;

	/**
	 * Selects single-thread mode, where the GL thread builds frames too; the first constructor
	 * fixes it from Host.shotAt being set or the MBUI_DL environment variable being present.
	 */
	static boolean ONE;
	/**
	 * Guards the one-time mode choice and the logic thread start; these are static, so later views
	 * share them.
	 */
	private static boolean decided;
	/**
	 * Set once the native side has been started, so a new surface or a second view never starts it
	 * twice.
	 */
	private static boolean started;
	/**
	 * Counts surface setups across all views; a view whose mine differs redoes its native surface
	 * setup before its next draw.
	 */
	private static int setUp;
	/**
	 * Logic thread handler, left null in single-thread mode; onApp checks it to fall back to the
	 * GL queue.
	 */
	private static Handler logic;
	private static HandlerThread logicThread;
	/**
	 * Written by the logic thread's first task and later handed to the performance hint session
	 * together with the GL thread id.
	 */
	private static int logicTid;

	/**
	 * Shared by all views: moves built frames, glyph bitmaps and GL tasks from the logic thread to
	 * the GL thread; the callbacks tie it to Native, Latency and MBText.
	 */
	private static final FrameMail<MBText.Placed> mail = new FrameMail<>(
			new FrameMail.Frames<>() {
				public int built() { return Latency.frameBuilt(); }
				public void dropPending() { Native.dropPending(); }

				// A frame that is never drawn won't upload its glyphs, so their bitmaps are
				// recycled here.
				public void dropped(List<MBText.Placed> glyphs) {
					for (var p : glyphs) p.bmp.recycle();
				}

				public void failed(RuntimeException e) {
					Host.log("gl: " + e);
					Log.e("mbui", "gl task", e);
				}

				public String frameName() { return MBText.takeFrameName(); }

				public void merged(int alreadyBuilt, int gotDone) {
					Latency.merged(alreadyBuilt, gotDone);
				}

				public boolean publish() { return Native.publish(); }

				public boolean take(boolean sync) {
					return Native.take(sync);
				}
			});

	/**
	 * Decides when frames are built; its platform hooks call back into this view.
	 */
	private final FramePacer pacer = new FramePacer(new PacerPlatform(this));
	/**
	 * True from makeFrame posting frameOnApp until that run starts, so at most one is posted at a
	 * time.
	 */
	private final AtomicBoolean making = new AtomicBoolean();
	/** Asks for a frame when accessibility turns on or off; removed as the view leaves its window. */
	final AccessibilityManager.AccessibilityStateChangeListener a11yListener = e -> wantFrame();
	/**
	 * Any display change rereads the frame period and the top refresh rate.
	 */
	private final DisplayManager.DisplayListener displays = new DisplayManager.DisplayListener() {
		public void onDisplayAdded(int id) {}
		public void onDisplayChanged(int id) { readFramePeriod(); }
		public void onDisplayRemoved(int id) {}
	};
	/**
	 * Back events waiting for a frame, each {nanoTime, events, y, x, id} in arrival order; back()
	 * adds and takeBacks drains them under the deque's own lock.
	 */
	private final ArrayDeque<double[]> backs = new ArrayDeque<>();
	/**
	 * Screenshot mode's own frame clock, set to shotFrames times 16.67 after each frame not yet at
	 * Host.shotAt, e.g. 30 frames give 500.0.
	 */
	private double shotClock;
	private int shotFrames;
	/**
	 * Once set, wantFrame, frameNow and pictureFrame return without asking the pacer.
	 */
	private volatile boolean shotTaken;
	/**
	 * True from surface creation or change until destruction; glSync returns false at once while
	 * it's false.
	 */
	private volatile boolean glAlive;
	/**
	 * Nanoseconds the last drawOnGl took, read on the logic thread as the GPU side of the work
	 * reported to hints.
	 */
	private volatile long glWorked;
	private volatile boolean paused;

	final float density;
	private A11y a11y;
	private Object vsyncTimed;
	private int hintTids[];
	private PerformanceHintManager.Session hints;
	private long hintTarget;
	/**
	 * Passed to mail.awaitFresh by the next drawOnGl and reset to 0 after it: 1000 after surface
	 * creation, at least 100 after a new setup or a resize.
	 */
	private int fresh;
	/**
	 * The setUp count this view last set its native surface up for.
	 */
	private int mine;
	/**
	 * Time of the frame Native.frame is building, -1 otherwise; framesPaced does nothing while
	 * it's negative.
	 */
	volatile double buildingFor = -1;
	/**
	 * Rate chosen by framesPaced during the current build, 0 if none; passed to pacer.ended.
	 */
	private float pacedRate;
	/**
	 * wakeAt acts only while this still equals its argument; every built frame sets it to -1,
	 * cancelling a pending wake.
	 */
	volatile double wakeFor = -1;

	/**
	 * Vsync callback used before API 33, which gives no expected presentation time, so 0 is
	 * passed.
	 */
	private final Choreographer.FrameCallback vsync =
		frameTimeNanos -> pacer.vsyncCame(frameTimeNanos, 0);
	final Runnable postVsync = () -> {
		if (Build.VERSION.SDK_INT >= 33) Timelines.post(this);
		else Choreographer.getInstance().postFrameCallback(vsync);
	};

	final Rect textMenuRect = new Rect();
	int textMenuCan;
	String textMenuOwn[] = new String[0];
	ActionMode textMenu;
	MBInput input;

	/**
	 * RGBA 8-bit config with no depth or stencil, a translucent surface drawn on top, the context
	 * kept over pause, and render-when-dirty, so drawing follows requestRender rather than running
	 * continuously.
	 */
	public MBView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		// Only the first view decides the mode and starts the logic thread, at urgent display
		// priority.
		if (!decided) {
			decided = true;
			ONE = Host.shotAt >= 0 || System.getenv("MBUI_DL") != null;
			if (!ONE) {
				logicThread = new HandlerThread(
					"mbui-logic", Process.THREAD_PRIORITY_URGENT_DISPLAY);
				logicThread.start();
				logic = new Handler(logicThread.getLooper());
				logic.post(() -> logicTid = Process.myTid());
			}
		}
		setEGLContextClientVersion(3);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
		var am = (AccessibilityManager)context
			.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am != null) {
			am.addAccessibilityStateChangeListener(a11yListener);
		}
	}

	/**
	 * Runs r on the frame-building thread: the logic thread when it exists, else the hosted view's
	 * GL thread; with neither, r is dropped.
	 */
	public static void onApp(Runnable r) {
		if (logic != null) logic.post(r);
		else {
			var v = Host.view;
			if (v != null) v.queueEvent(r);
		}
	}

	/**
	 * In two-thread mode r waits in mail and the GL thread is asked to run due tasks, which it
	 * does only with a current context; drawOnGl also runs them. Single-thread mode queues r
	 * directly on the GL thread, dropping it with no hosted view.
	 */
	public static void toRender(Runnable r) {
		var v = Host.view;
		if (ONE) {
			if (v != null) v.queueEvent(r);
		} else {
			mail.task(r);
			if (v != null) v.queueEvent(MBView::glTasksDue);
		}
	}

	/**
	 * Two-thread mode hands r to mail's retire list; drawOnGl runs each taken frame's retire
	 * runnables after drawing it. Single-thread mode runs it on the GL queue.
	 */
	public static void toRetire(Runnable r) {
		if (ONE) {
			var v = Host.view;
			if (v != null) v.queueEvent(r);
		} else {
			mail.retire(r);
		}
	}

	/**
	 * Only Ctrl or Meta combos with a letter or digit count, mapped to their ASCII code plus 1000:
	 * KEYCODE_A is 29, plus 68 gives 97, so Ctrl+B returns 1098 and Meta+A 1097; digits add 41 to
	 * KEYCODE_0's 7, giving 48. Anything else returns 0.
	 */
	public static int shortcutKey(KeyEvent e) {
		if (!e.isCtrlPressed() && !e.isMetaPressed()) return 0;
		int code = e.getKeyCode();
		if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z)
			code += 68;
		else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
			code += 41;
		else return 0;
		if (e.isCtrlPressed()) {
			// Ctrl+A, Ctrl+C and Ctrl+X get the fixed codes 12, 13 and 14; with only Meta held
			// they take the 1000-plus form.
			if (code == KeyEvent.KEYCODE_A + 68) return 12;
			if (code == KeyEvent.KEYCODE_C + 68) return 13;
			if (code == KeyEvent.KEYCODE_X + 68) return 14;
		}
		return 1000 + code;
	}

	/**
	 * Maps editing and arrow keys to 1 through 9; any other key gives 0, which callers treat as
	 * unmapped.
	 */
	public static int keyCode(int code) {
		switch (code) {
			case KeyEvent.KEYCODE_DEL: return 1;
			case KeyEvent.KEYCODE_FORWARD_DEL: return 2;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
			case KeyEvent.KEYCODE_DPAD_UP: return 5;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 6;
			case KeyEvent.KEYCODE_ENTER: return 7;
			case KeyEvent.KEYCODE_MOVE_HOME: return 8;
			case KeyEvent.KEYCODE_MOVE_END: return 9;
		}
		return 0;
	}

	/**
	 * Blocks the caller until the GL thread has run glSyncStep, for at most 2 s; returns false
	 * with no hosted view, a dead GL surface, while paused, on timeout or on interrupt.
	 */
	public static boolean glSync() {
		var v = Host.view;
		if (v == null || !v.glAlive || v.paused) return false;
		var done = new Object();
		// res[0] means the step finished and res[1] that the waiter gave up; both are only touched
		// under done's lock, so a late step sees the give-up and skips its work.
		var res = new boolean[] { false, false };
		v.queueEvent(() -> glSyncStep(done, res, v));
		synchronized (done) {
			long end = System.nanoTime() + 2_000_000_000L;
			// Each wait is measured against a fixed deadline, so spurious wakeups never stretch
			// the total past 2 s.
			for (long left = 2000; !res[0] && left > 0;) {
				try {
					done.wait(left);
				} catch (InterruptedException ignore) {
					break;
				}
				left = (end - System.nanoTime()) / 1_000_000;
			}
			boolean got = res[0];
			if (!got) res[1] = true;
			return got;
		}
	}

	/**
	 * The frame period comes from the refresh rate, e.g. 60 Hz gives 16,666,666 ns; a rate of 1 Hz
	 * or less keeps the old period.
	 */
	private void readFramePeriod() {
		var d = getDisplay();
		if (d != null && d.getRefreshRate() > 1)
			pacer.framePeriod = (long)(1e9 / d.getRefreshRate());
		if (d == null) return;
		var current = d.getMode();
		// topRate is the highest refresh rate among modes with the current mode's physical size,
		// so modes of other resolutions are ignored.
		float top = 0;
		for (var m : d.getSupportedModes()) {
			if (m.getPhysicalWidth() != current.getPhysicalWidth() ||
			    m.getPhysicalHeight() != current.getPhysicalHeight())
				continue;
			top = Math.max(top, m.getRefreshRate());
		}
		pacer.topRate = top;
	}

	private boolean takeBacks(long until) {
		for (;;) {
			// Runs the back events queued before until; true if a later one waits.
			double[] b;
			synchronized (backs) {
				b = backs.peek();
				if (b == null) return false;
				// Entries are added in nanoTime order, so the first one at or after until ends the
				// run.
				if (b[0] >= until) return true;
				backs.poll();
			}
			// Called outside the lock, so back() on another thread isn't held up by the native
			// call.
			Native.back((int)b[1], (float)b[2], (float)b[3], (int)b[4]);
		}
	}

	/**
	 * Returns false when the surface is missing or invalid or setFrameRate throws; the exception
	 * is only logged.
	 */
	final boolean surfaceRate(float hz) {
		var s = getHolder().getSurface();
		if (s == null || !s.isValid()) return false;
		try {
			s.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
			return true;
		} catch (RuntimeException e) {
			Host.log("display rate: " + e);
			return false;
		}
	}

	private static native void glDrawn(double ms, int dropped);

	/**
	 * GL thread side of two-thread mode: takes a frame from mail and draws it, or redraws the last
	 * one when none was taken.
	 */
	private void drawOnGl() {
		// After a new surface, the native surface state is rebuilt, the logic thread is told
		// through contextMade, and fresh is raised to at least 100 for the following await.
		if (mine != setUp) {
			Native.surfaceCreated();
			Native.resize(getWidth(), getHeight());
			mine = ++setUp;
			contextMade(true);
			fresh = Math.max(fresh, 100);
		}
		long begin = System.nanoTime();
		// fresh applies to this one wait only, then drops to 0.
		mail.awaitFresh(fresh);
		fresh = 0;
		long got = System.nanoTime();
		var taken = mail.take();
		// GL tasks up to the taken frame's sequence run before it is drawn, so the frame sees
		// their results.
		if (taken.took) mail.runTasks(taken.seq);
		NativeViews.latch();
		if (taken.took) {
			MBText.upload(taken.glyphs);
			Native.draw();
		} else {
			Native.redraw();
		}
		// After drawing, the frame's retire runnables run, its presentation time is set, and text
		// and latency tracking learn it was drawn.
		mail.runAll(taken.retire);
		showAt(taken.shows);
		if (taken.ref != null) MBText.frameDrawn(taken.ref);
		Latency.frameEnds(taken.lat);
		long end = System.nanoTime();
		// glWorked includes the wait, while the time passed to glDrawn starts after it, e.g. 5 ms
		// waiting plus 3 ms drawing give 8 ms and 3.0.
		glWorked = end - begin;
		glDrawn((end - got) / 1e6, mail.takeDropped());
		// Tasks queued while drawing run now instead of waiting for the next frame.
		mail.runTasks(mail.pendingSeqNow());
	}

	/**
	 * Logic thread side of two-thread mode: builds one frame through Native.frame and hands it to
	 * the GL thread.
	 */
	private void frameOnApp() {
		// Cleared first, so a makeFrame during this build posts a new run instead of being lost.
		making.set(false);
		boolean hosted = Host.view == this;
		if (!hosted || paused) return;
		Latency.frameBegins();

		boolean want = pacer.appWanted.getAndSet(false);
		boolean pictures = pacer.picturesOnly.getAndSet(false);
		float w = getWidth() / density;
		// Usable height leaves out the IME, at least 1 px, then in dp: 2000 px less a 600 px IME
		// at density 2 gives 700.
		float h = Math.max(1, getHeight() - Host.imeBottom) / density;
		long shows[] = pacer.vsyncAt();

		// When only pictures changed and the app wants nothing, no frame is built;
		// mail.redrawAsked decides, for shows[1], whether the GL thread renders again.
		if (pictures && !want) {
			if (mail.redrawAsked(shows[1])) requestRender();
			NativeViews.framed(false);
			pacer.redrawn();
			return;
		}

		long begun = System.nanoTime();
		var frame = pacer.begin(shows, begun);
		// Back events queued before this frame's vsync, or before now when there is no vsync time,
		// run first; redo tells the pacer a later one still waits.
		long backAt = frame.vsync != 0 ? frame.vsync : begun;
		boolean redo = takeBacks(backAt);
		wakeFor = -1;
		// Marks the build as running so framesPaced can act during Native.frame.
		buildingFor = frame.now;
		pacedRate = 0;

		boolean drawn = Native.frame(w, h, density, frame.now, frame.late);
		buildingFor = -1;

		handOver(frame.shows);
		pacer.ended(drawn, redo, frame.following, pacedRate);
		NativeViews.framed(drawn || redo);
		// Reports the larger of this build time and the GL thread's last draw time to the hint
		// session.
		frameWorked(System.nanoTime() - begun, glWorked);
	}

	/**
	 * Asks the GL thread to draw only when mail reports that the frame needs it.
	 */
	private void handOver(long shows) {
		if (mail.handOver(shows, MBText.placed)) requestRender();
	}

	/**
	 * Runs only in two-thread mode, where logic exists. Text state resets, images reload when
	 * fresh is set, then mail gets its held value back and a full frame is requested.
	 */
	private void contextMade(boolean fresh) {
		long held = mail.contextMade();
		logic.post(() -> {
			MBText.reset();
			if (fresh) {
				Native.imagesUntold();
				Images.reload();
			}
			mail.contextTold(held);
			pacer.appWanted.set(true);
			wantFrame();
		});
	}

	/**
	 * The target work time is 70% of the frame period, e.g. 16,666,666 ns gives 11,666,666; it is
	 * sent only when it changes, and zero work isn't reported.
	 */
	private void frameWorked(long cpu, long gpu) {
		var h = hints;
		if (h == null) return;
		long work = Math.max(cpu, gpu);
		long goal = pacer.framePeriod * 7 / 10;
		if (goal != hintTarget) {
			hintTarget = goal;
			h.updateTargetWorkDuration(goal);
		}
		if (work > 0) h.reportActualWorkDuration(work);
	}

	/**
	 * Runs on the GL thread at surface creation. The hint session is made on the thread that later
	 * calls frameWorked: the GL thread alone in single-thread mode, otherwise the logic thread,
	 * covering both threads.
	 */
	private void drawingThread() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (RuntimeException e) {
			Host.log("drawing thread: priority: " + e);
		}
		int tid = Process.myTid();
		if (ONE) hintsFor(new int[] { tid });
		else logic.post(() -> hintsFor(new int[] { logicTid, tid }));
	}

	/**
	 * Below API 31, or with the same thread ids as before, nothing changes; otherwise the old
	 * session is closed first, and a failed create leaves hints null, which turns frameWorked into
	 * a no-op.
	 */
	private void hintsFor(int tids[]) {
		if (Build.VERSION.SDK_INT < 31) return;
		if (Arrays.equals(tids, hintTids)) return;
		var old = hints;
		if (old != null) old.close();
		hints = null;
		hintTids = tids;
		var m = getContext().getSystemService(PerformanceHintManager.class);
		long goal = pacer.framePeriod * 7 / 10;
		try {
			hints = m != null ? m.createHintSession(tids, goal) : null;
		} catch (RuntimeException e) {
			Host.log("drawing thread: hints: " + e);
		}
		hintTarget = goal;
	}

	/**
	 * Without a current EGL context the tasks stay queued for the next drawOnGl.
	 */
	private static void glTasksDue() {
		if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) return;
		mail.runTasks(mail.pendingSeqNow());
	}

	/**
	 * Holds done's lock throughout, so it can't race the waiter's timeout: a step after the
	 * give-up does nothing and requests no render.
	 */
	private static void glSyncStep(Object done, boolean[] res, MBView v) {
		synchronized (done) {
			if (res[1]) return;
			// With no context there's nothing to flush, but the waiter is still released.
			if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
				res[0] = true;
				done.notify();
				return;
			}
			// A pending frame's tasks and glyphs are applied now, while drawing is left to the
			// render requested after the lock.
			var taken = mail.takeForSync();
			if (taken.took) {
				Latency.frameEnds(taken.lat);
				mail.runTasks(taken.seq);
				MBText.upload(taken.glyphs);
			}
			Native.glSync();
			res[0] = true;
			done.notify();
		}
		v.requestRender();
	}

	/**
	 * Screenshot mode within single-thread mode: every queued back event runs, then a frame is
	 * built at the fixed clock rather than wall time.
	 */
	private void shotFrame(float w, float h) {
		double clock = shotClock;
		takeBacks(Long.MAX_VALUE);
		Native.frame(w, h, density, clock, 0);
		NativeViews.framed(false);
		Script.frameDrawn();
		// After the shot, frames are still built, but the clock stays put.
		if (shotTaken) return;
		if (++shotFrames % 30 == 0)
			Host.log("shot: frame " + shotFrames + " at " + clock);
		// While Native.awaiting is positive the clock doesn't advance. Once it is 0 or less, a
		// clock at or past Host.shotAt takes the shot; otherwise the clock moves on and another
		// frame is asked for.
		if (Native.awaiting() <= 0) {
			if (clock >= Host.shotAt) {
				shotTaken = true;
				String line = "SHOT " + shotFrames + " " + clock;
				// Logs the line two frames later.
				Runnable say = () -> Choreographer.getInstance()
					.postFrameCallback(first -> Choreographer.getInstance()
						.postFrameCallback(second -> Host.log(line)));
				// The log line waits on the main thread for window focus through runShotFocus.
				Host.main.post(() -> runShotFocus(say, line));
			} else {
				shotClock = shotFrames * 16.666666666666668;
				wantFrame();
			}
			return;
		}
	}

	/**
	 * From API 33, tells EGL to present half a frame before the expected show time, e.g. shows at
	 * T with a 16.67 ms period gives T minus 8.33 ms; with no time given, now.
	 */
	private void showAt(long shows) {
		if (Build.VERSION.SDK_INT < 33) return;
		long when = shows != 0 ? shows - pacer.framePeriod / 2
			: System.nanoTime();
		EGLExt.eglPresentationTimeANDROID(EGL14.eglGetCurrentDisplay(),
			EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), when);
	}

	/**
	 * Posts an API 33 vsync callback, made once per view and reused, that passes the preferred
	 * timeline's expected presentation time to the pacer.
	 */
	public static final class Timelines {
		private Timelines() {}

		public static void post(MBView v) {
			if (v.vsyncTimed == null) {
				v.vsyncTimed = new Choreographer.VsyncCallback() {
					public void onVsync(Choreographer.FrameData frame) {
						var pref = frame.getPreferredFrameTimeline();
						long expected = pref.getExpectedPresentationTimeNanos();
						var all = frame.getFrameTimelines();
						// The period is the gap between the first two timelines, 0 if there is
						// only one.
						long period = all.length > 1 ? all[1]
							.getExpectedPresentationTimeNanos()
							- all[0].getExpectedPresentationTimeNanos() : 0;
						// A new period is adopted only if it differs by more than 1/16: at
						// 16,666,666 ns, a measured 8,333,333 differs by 8,333,333, far over the
						// limit, so it replaces it; a measured 16,800,000 differs by 133,334,
						// times 16 about 2.1 ms, so the old period stays.
						if (period > 0 && Math.abs(period - v.pacer.framePeriod)
								* 16 > v.pacer.framePeriod)
							v.pacer.framePeriod = period;
						v.pacer.vsyncCame(frame.getFrameTimeNanos(), expected);
					}
				};
			}
			Choreographer.getInstance()
				.postVsyncCallback((Choreographer.VsyncCallback)v.vsyncTimed);
		}
	}

	/**
	 * Key handling while Device.catching: back is never caught; keys Device.catchKey maps go on as
	 * keys, and others with a Unicode char go as text kind 0.
	 */
	public boolean catchKey(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;
		int keys[] = Device.catchKey(e);
		if (keys != null) {
			toApp(() -> Native.key(keys[0], keys[1]));
			return true;
		}
		int cp = e.getUnicodeChar();
		if (cp > 0) {
			String ch = new String(Character.toChars(cp));
			toApp(() -> Native.text(0, ch, 0, 0));
			return true;
		}
		return false;
	}

	/**
	 * The order matters: catching comes first, then paste, Ctrl or Meta shortcuts, editing keys,
	 * and plain characters only while the IME is active. Paste is consumed even when it can't be
	 * used.
	 */
	public boolean onKeyDown(int code, KeyEvent e) {
		if (Device.catching && Host.imeActive && catchKey(e)) return true;
		if (code == KeyEvent.KEYCODE_PASTE
		    || (code == KeyEvent.KEYCODE_V && e.isCtrlPressed())) {
			if (Host.imeActive) paste();
			return true;
		}
		int shortcut = shortcutKey(e);
		if (shortcut != 0) {
			int mods = Device.keyMods(e);
			toApp(() -> Native.key(shortcut, mods));
			return true;
		}
		int key = keyCode(code);
		if (key != 0) {
			int mods = Device.keyMods(e);
			toApp(() -> Native.key(key, mods));
			return true;
		}
		int cp = e.getUnicodeChar();
		if (cp != 0 && Host.imeActive) {
			String s = new String(Character.toChars(cp));
			toApp(() -> Native.text(0, s, 0, 0));
			return true;
		}
		return super.onKeyDown(code, e);
	}

	/**
	 * Every input path ends here, so each posted event also asks for a frame that will see it.
	 */
	public void toApp(Runnable r) {
		onApp(r);
		wantFrame();
	}

	final boolean clipHasText() {
		var clip = (ClipboardManager)getContext()
			.getSystemService(Context.CLIPBOARD_SERVICE);
		return clip != null && clip.hasPrimaryClip();
	}

	/**
	 * Takes only the first clip item as text; a missing clip or empty text sends nothing.
	 */
	public void paste() {
		var clip = ((ClipboardManager)getContext()
			.getSystemService(Context.CLIPBOARD_SERVICE))
			.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return;
		var text = clip.getItemAt(0).coerceToText(getContext());
		if (text == null || text.length() == 0) return;
		String s = text.toString();
		toApp(() -> Native.text(8, s, 0, 0));
	}

	public A11y a11y() {
		if (a11y == null) a11y = new A11y(this);
		return a11y;
	}

	public double framePeriodMs() {
		return pacer.framePeriod / 1e6;
	}

	public void typingChanged() {
		onApp(pacer::typingChanged);
	}

	/**
	 * Works only during a build. rate is topRate, else 1000 over the period in ms. With rate 120
	 * and ms 30, divide is 4, the paced rate 30 and the wake after 3.5 times 1000 / 120 = 29.17;
	 * ms of 0 or below, or a divide of 1, returns false.
	 */
	public boolean framesPaced(double ms) {
		float rate = pacer.topRate > 0 ? pacer.topRate
			: (float)(1000 / framePeriodMs());
		long divide = ms > 0 ? Math.round(rate / ms) : 1;
		if (divide <= 1 || buildingFor < 0) return false;
		pacedRate = rate / divide;
		Host.wakeAfter((divide - 0.5) * 1000.0 / rate);
		return true;
	}

	public void pictureFrame() {
		if (shotTaken) return;
		pacer.pictureFrame();
	}

	public void frameNow() {
		if (shotTaken) return;
		pacer.frameNow();
	}

	public void wantFrame() {
		if (shotTaken) return;
		pacer.wantFrame();
	}

	/**
	 * Does nothing unless wakeFor still equals at; a newer target or a built frame changes it,
	 * which also stops the callbacks below.
	 */
	public void wakeAt(double at) {
		if (wakeFor != at) return;
		Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
			public void doFrame(long frameNanos) {
				if (wakeFor != at) return;
				// Re-posts each vsync until the next frame, this one's time plus a period in ms,
				// reaches at minus 0.5: for at 1000 and a 16.67 ms period, a vsync at 980 waits,
				// while one at 983 asks for a frame.
				if ((frameNanos + pacer.framePeriod) / 1e6 < at - 0.5) {
					Choreographer.getInstance().postFrameCallback(this);
					return;
				}
				wakeFor = -1;
				wantFrame();
			}
		});
	}

	/**
	 * Single-thread mode just asks the GL thread to render; two-thread mode posts frameOnApp
	 * unless one is already posted.
	 */
	final void makeFrame() {
		if (ONE) {
			requestRender();
		} else if (making.compareAndSet(false, true)) {
			logic.post(this::frameOnApp);
		}
	}

	/**
	 * With Device.catching the IME gets a no-suggestion text field and a CatchInput, and input is
	 * cleared; otherwise MBInput starts from Host's text and selection, with inputType and
	 * imeOptions picked by Device.imeAction.
	 */
	public InputConnection onCreateInputConnection(EditorInfo info) {
		if (Device.catching) {
			info.inputType = InputType.TYPE_CLASS_TEXT
			    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
			    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			info.imeOptions = EditorInfo.IME_ACTION_NONE
			    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
			    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			info.initialSelStart = 0;
			info.initialSelEnd = 0;
			input = null;
			return new CatchInput(this);
		} else {
			info.inputType = InputType.TYPE_CLASS_TEXT
			    | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			info.imeOptions = EditorInfo.IME_ACTION_NONE
			    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
			    | EditorInfo.IME_FLAG_NO_FULLSCREEN
			    | EditorInfo.IME_FLAG_NO_ENTER_ACTION;

			// Cases 5 and 6 change only inputType and keep the default imeOptions above; any other
			// value keeps both defaults.
			if (Device.imeAction == 1) {
				info.inputType = InputType.TYPE_CLASS_TEXT;
				info.imeOptions = EditorInfo.IME_ACTION_SEARCH
				    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			} else if (Device.imeAction == 2) {
				info.inputType = InputType.TYPE_CLASS_TEXT
				    | InputType.TYPE_TEXT_VARIATION_URI;
				info.imeOptions = EditorInfo.IME_ACTION_GO
				    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			} else if (Device.imeAction == 3) {
				info.inputType = InputType.TYPE_CLASS_NUMBER;
				info.imeOptions = EditorInfo.IME_ACTION_DONE
				    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			} else if (Device.imeAction == 4) {
				info.inputType = InputType.TYPE_CLASS_TEXT
				    | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				info.imeOptions = EditorInfo.IME_ACTION_NONE
				    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				    | EditorInfo.IME_FLAG_NO_FULLSCREEN
				    | EditorInfo.IME_FLAG_NO_ENTER_ACTION
				    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
			} else if (Device.imeAction == 5) {
				info.inputType = InputType.TYPE_CLASS_TEXT
				    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			} else if (Device.imeAction == 6) {
				info.inputType = InputType.TYPE_CLASS_TEXT
				    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			}

			info.initialSelStart = Host.selStart;
			info.initialSelEnd = Host.selEnd;
			return input = new MBInput(this);
		}
	}

	/**
	 * The IME is offered only while Host says text input is active.
	 */
	public boolean onCheckIsTextEditor() {
		return Host.imeActive;
	}

	/**
	 * The own provider is used only once A11y exists and its any() is true; hover events follow
	 * the same rule.
	 */
	public AccessibilityNodeProvider getAccessibilityNodeProvider() {
		if (a11y != null && a11y.any()) return a11y;
		return super.getAccessibilityNodeProvider();
	}

	public void autofill(SparseArray<AutofillValue> values) {
		Autofills.filled(values);
	}

	public void onProvideAutofillVirtualStructure(ViewStructure structure, int flags) {
		Autofills.provide(this, structure);
	}

	public boolean dispatchHoverEvent(MotionEvent e) {
		if (a11y != null && a11y.any() && a11y.hover(e)) return true;
		return super.dispatchHoverEvent(e);
	}

	/**
	 * Touch points go to the app in dp with the event time. Down marks touching, runs
	 * pacer.sayRate(true) on the frame-building thread and takes focus; up counts a lift.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		double at = e.getEventTime();
		if (action == MotionEvent.ACTION_DOWN) {
			pacer.touching = true;
			onApp(() -> pacer.sayRate(true));
			requestFocus();
		} else if (action == MotionEvent.ACTION_UP) {
			Host.lifts++;
			pacer.touching = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			pacer.touching = false;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			int n = e.getPointerCount();
			int steps = e.getHistorySize();
			int per = steps + 1;
			// With 2 pointers and 3 history samples, per is 4 and pointer 1's newest point sits at
			// index 7.
			int ids[] = new int[n];
			// Points are laid out pointer by pointer, oldest first.
			float xs[] = new float[n * per];
			float ys[] = new float[n * per];
			// One time per sample, shared by all pointers; the last slot holds the event's own
			// time.
			double times[] = new double[per];
			for (int s = 0; s < steps; s++)
				times[s] = e.getHistoricalEventTime(s);
			times[steps] = at;
			for (int p = 0; p < n; p++) {
				ids[p] = e.getPointerId(p);
				for (int s = 0; s < steps; s++) {
					xs[p * per + s] = e.getHistoricalX(p, s) / density;
					ys[p * per + s] = e.getHistoricalY(p, s) / density;
				}
				xs[p * per + steps] = e.getX(p) / density;
				ys[p * per + steps] = e.getY(p) / density;
			}
			toApp(() -> {
				for (int s = 0; s <= steps; s++) {
					for (int p = 0; p < n; p++) {
						// Every sample is kind 14 except the newest point of the last pointer,
						// kind 11, so each batch ends with exactly one kind 11.
						int kind = s == steps && p == n - 1 ? 11 : 14;
						Native.touch(kind, ids[p], xs[p * per + s],
							ys[p * per + s], times[s]);
					}
				}
			});
			return true;
		}

		// Cancel sends kind 13 for every pointer in the event.
		if (action == MotionEvent.ACTION_CANCEL) {
			int n = e.getPointerCount();
			int ids[] = new int[n];
			float xs[] = new float[n];
			float ys[] = new float[n];
			for (int p = 0; p < n; p++) {
				ids[p] = e.getPointerId(p);
				xs[p] = e.getX(p) / density;
				ys[p] = e.getY(p) / density;
			}
			toApp(() -> {
				for (int p = 0; p < n; p++)
					Native.touch(13, ids[p], xs[p], ys[p], at);
			});
			return true;
		}

		// Any other action is consumed without reaching the app.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
		    && action != MotionEvent.ACTION_POINTER_DOWN
		    && action != MotionEvent.ACTION_POINTER_UP) return true;

		int index = e.getActionIndex();
		int id = e.getPointerId(index);
		float x = e.getX(index) / density;
		float y = e.getY(index) / density;
		// Down and pointer down are kind 10, up and pointer up kind 12, sent only for the pointer
		// that changed.
		int kind = action == MotionEvent.ACTION_DOWN
			|| action == MotionEvent.ACTION_POINTER_DOWN ? 10 : 12;
		toApp(() -> Native.touch(kind, id, x, y, at));
		return true;
	}

	public void surfaceCreated(SurfaceHolder h) {
		super.surfaceCreated(h);
		if (Host.view == this) StreamLayer.parentFrom(this);
	}

	/**
	 * glAlive drops before the surface goes, so glSync stops queueing work for it.
	 */
	public void surfaceDestroyed(SurfaceHolder h) {
		glAlive = false;
		StreamLayer.parentGone(this);
		super.surfaceDestroyed(h);
	}

	public void onResume() {
		super.onResume();
		paused = false;
		wantFrame();
	}

	/**
	 * paused is set before the GL thread pauses, so frameOnApp and glSync stop first.
	 */
	public void onPause() {
		paused = true;
		super.onPause();
	}

	/**
	 * Period and top rate are read on attach and again on display changes, with the listener
	 * running on the main handler.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		readFramePeriod();
		var displays = getContext().getSystemService(DisplayManager.class);
		if (displays != null)
			displays.registerDisplayListener(this.displays, Host.main);
	}

	public void onDetachedFromWindow() {
		var displays = getContext().getSystemService(DisplayManager.class);
		if (displays != null) displays.unregisterDisplayListener(this.displays);
		// The view is done with, so the manager no longer holds it.
		var am = getContext().getSystemService(AccessibilityManager.class);
		if (am != null) am.removeAccessibilityStateChangeListener(a11yListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Single-thread mode builds and draws here; two-thread mode only draws. A view that isn't
	 * Host.view draws nothing.
	 */
	public void onDrawFrame(GL10 gl) {
		if (Host.view != this) return;
		if (!ONE) {
			drawOnGl();
			return;
		}
		Latency.frameBegins();
		boolean want = pacer.appWanted.getAndSet(false);
		boolean pictures = pacer.picturesOnly.getAndSet(false);

		// A new surface resets native and text state and forces a full frame.
		if (mine != setUp) {
			Native.surfaceCreated();
			MBText.reset();
			Native.resize(getWidth(), getHeight());
			mine = ++setUp;
			want = true;
		}
		NativeViews.latch();
		float w = getWidth() / density;
		float h = Math.max(1, getHeight() - Host.imeBottom) / density;

		if (Host.shotAt >= 0) {
			shotFrame(w, h);
			return;
		}

		long shows[] = pacer.vsyncAt();

		// Only pictures changed, so the last frame is redrawn rather than rebuilt.
		if (pictures && !want) {
			Native.redraw();
			showAt(shows[1]);
			NativeViews.framed(false);
			pacer.redrawn();
			Latency.frameEnds(Latency.frameBuilt());
			return;
		}

		long begun = System.nanoTime();
		var frame = pacer.begin(shows, begun);
		long backAt = frame.vsync != 0 ? frame.vsync : begun;
		boolean redo = takeBacks(backAt);
		wakeFor = -1;
		buildingFor = frame.now;
		pacedRate = 0;

		boolean drawn = Native.frame(w, h, density, frame.now, frame.late);
		buildingFor = -1;

		showAt(frame.shows);
		pacer.ended(drawn, redo, frame.following, pacedRate);
		NativeViews.framed(drawn || redo);
		Script.frameDrawn();
		// No separate GL draw time is measured here, so 0 goes in as the GPU side.
		frameWorked(System.nanoTime() - begun, 0);
		Latency.frameEnds(Latency.frameBuilt());
	}

	/**
	 * Runs on the GL thread for each new EGL surface. Native.surfaceCreated's result tells
	 * contextMade whether images must reload. The native side starts once per process: in
	 * single-thread mode with its own clock when taking a screenshot, otherwise in two-thread mode
	 * with HostStep(10) posted to the logic thread.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
		drawingThread();
		boolean restore = Native.surfaceCreated();
		NativeViews.textureMostRead();
		mine = ++setUp;
		glAlive = true;
		if (ONE) {
			MBText.reset();
			if (!started) {
				started = true;
				if (Host.shotAt >= 0) Native.ownClock();
				Native.start();
			}
			return;
		}
		contextMade(restore);
		if (!started) {
			started = true;
			Native.twoThreads();
			logic.post(new HostStep(10));
		}
		// The first draw after a new surface passes 1000 to awaitFresh.
		fresh = 1000;
	}

	/**
	 * Each resize has the pacer say its rate again on the frame-building thread; two-thread mode
	 * also raises fresh and asks for a frame.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		glAlive = true;
		Native.resize(w, h);
		if (ONE) {
			pacer.sayRate(false);
			return;
		}
		logic.post(() -> pacer.sayRate(false));
		fresh = Math.max(fresh, 100);
		wantFrame();
	}

	/**
	 * Runs on the main thread; without window focus, a one-shot listener runs say once focus
	 * comes, then removes itself.
	 */
	private void runShotFocus(Runnable say, String text) {
		if (hasWindowFocus()) {
			say.run();
			return;
		}
		// substring(5) drops the leading 'SHOT ', e.g. 'SHOT 42 700.0' logs '42 700.0'.
		Host.log("shot: " + text.substring(5) + " waits for the window's focus");
		getViewTreeObserver().addOnWindowFocusChangeListener(
			new ViewTreeObserver.OnWindowFocusChangeListener() {
				public void onWindowFocusChanged(boolean has) {
					if (!has) return;
					getViewTreeObserver().removeOnWindowFocusChangeListener(this);
					say.run();
				}
			});
	}

	/**
	 * Input connection for normal editing: ed mirrors the app's text, IME calls change it through
	 * BaseInputConnection, and edited() sends the result to the app, while took() applies text the
	 * app pushes back.
	 */
	public static final class MBInput extends BaseInputConnection {
		private int batch;
		final MBView view;
		final Editable ed;
		String saidText;
		/**
		 * What was last sent to or taken from the app: text, selection ends and composing span,
		 * with -1 for none.
		 */
		int saidA, saidB, saidCs, saidCe;

		public MBInput(MBView view) {
			super(view, true);
			this.view = view;
			String text = Host.imeText;
			this.ed = Editable.Factory.getInstance().newEditable(text);
			// Host's selection is clamped to the text, e.g. 12 on a 5-char text becomes 5.
			int a = Math.max(0, Math.min(Host.selStart, text.length()));
			int b = Math.max(0, Math.min(Host.selEnd, text.length()));
			Selection.setSelection(ed, a, b);
			saidText = text;
			saidCs = saidCe = -1;
			saidA = a;
			saidB = b;
		}

		/**
		 * Returns false when the app's text and selection match what was last said, leaving the
		 * IME's state, composing included, untouched; otherwise ed is replaced and true returned.
		 */
		public boolean took(String text, int imeA, int imeB) {
			int imeCs = saidCs, imeCe = saidCe;
			String oldText = saidText, oldOp = saidText;
			int oldA = saidA, oldB = saidB;
			// With the caret inside the composing region, compare without that region.
			if (imeCs >= 0 && imeCe > imeCs && oldA == oldB &&
			    oldA >= imeCs && oldA <= imeCe) {
				// E.g. said 'hello wor', composing 6 to 9 with the caret at 9, compares as 'hello
				// ' with the caret at 6, so the app echoing 'hello ' at 6 returns false.
				oldText = oldOp.substring(0, imeCs);
				oldText += oldOp.substring(imeCe);
				oldA = oldB = imeCs;
			}
			// Selections compare by their ends in either order, so 5..2 matches 2..5.
			if (text.equals(oldText) &&
			    Math.min(imeA, imeB) == Math.min(oldA, oldB) &&
			    Math.max(imeA, imeB) == Math.max(oldA, oldB)) return false;
			// The whole text is replaced and composing dropped, so an IME composition doesn't
			// survive a change from the app.
			BaseInputConnection.removeComposingSpans(ed);
			ed.replace(0, ed.length(), text);
			int len = text.length();
			Selection.setSelection(ed,
				Math.max(0, Math.min(imeA, len)),
				Math.max(0, Math.min(imeB, len)));
			saidText = text;
			saidCs = saidCe = -1;
			saidA = Selection.getSelectionStart(ed);
			saidB = Selection.getSelectionEnd(ed);
			return true;
		}

		/**
		 * Sends ed's text, selection and composing span to the app, but not inside a batch and not
		 * when nothing has changed since it was last said.
		 */
		public void edited() {
			if (batch > 0) return;
			String text = ed.toString();
			int imeA = Selection.getSelectionStart(ed);
			int imeB = Selection.getSelectionEnd(ed);
			int imeCs = BaseInputConnection.getComposingSpanStart(ed);
			int imeCe = BaseInputConnection.getComposingSpanEnd(ed);
			// The composing ends are put in ascending order.
			if (imeCs > imeCe) {
				int swap = imeCs;
				imeCs = imeCe;
				imeCe = swap;
			}
			if (text.equals(saidText) &&
			    imeA == saidA && imeB == saidB &&
			    imeCs == saidCs && imeCe == saidCe) return;
			saidText = text;
			saidA = imeA;
			saidB = imeB;
			saidCs = imeCs;
			saidCe = imeCe;
			// imeSent counts edits; the app thread writes this count to imeTaken after applying
			// the edit.
			int sent = ++Host.imeSent;
			if (Host.imeLog()) Host.log("ime: edited " + imeA +
				"," + imeB + " composing " +
				imeCs + "," + imeCe + " (" + text.length() + ")");
			int cs = imeCs, ce = imeCe;
			// Kind 6 with the composing span goes before kind 5 with text and selection, both in
			// one posted task.
			view.toApp(() -> {
				Native.text(6, "", cs, ce);
				Native.text(5, text, imeA, imeB);
				Host.imeTaken = sent;
			});
			imm().updateSelection(view, imeA, imeB, imeCs, imeCe);
		}

		public InputMethodManager imm() {
			return view.getContext().getSystemService(InputMethodManager.class);
		}

		/**
		 * Deletes the selection, or else one grapheme before or after the caret.
		 */
		public void deleteKey(boolean backspace) {
			BaseInputConnection.removeComposingSpans(ed);
			int imeA = Selection.getSelectionStart(ed);
			int imeB = Selection.getSelectionEnd(ed);
			if (imeA > imeB) {
				int swap = imeA;
				imeA = imeB;
				imeB = swap;
			}
			if (imeA == imeB) {
				// Grapheme boundaries keep multi-unit characters whole, e.g. backspace after a
				// surrogate pair removes both units.
				BreakIterator it = BreakIterator.getCharacterInstance();
				it.setText(ed.toString());
				if (backspace) {
					// At either end there is nothing to delete, but edited still runs, since
					// composing spans were just removed.
					if (imeA == 0) {
						edited();
						return;
					}
					imeA = it.preceding(imeA);
				} else {
					if (imeB >= ed.length()) {
						edited();
						return;
					}
					imeB = it.following(imeB);
				}
			}
			ed.delete(imeA, imeB);
			Selection.setSelection(ed, imeA);
			edited();
		}

		public boolean setComposingText(CharSequence text, int newCursor) {
			if (Host.imeLog()) Host.log("ime: setComposingText " + text);
			return super.setComposingText(text, newCursor);
		}

		public boolean setComposingRegion(int start, int end) {
			boolean ok = super.setComposingRegion(start, end);
			edited();
			return ok;
		}

		public boolean finishComposingText() {
			if (Host.imeLog()) Host.log("ime: finishComposingText");
			boolean ok = super.finishComposingText();
			edited();
			return ok;
		}

		public boolean setSelection(int start, int end) {
			boolean ok = super.setSelection(start, end);
			edited();
			return ok;
		}

		/**
		 * Batches nest and hold back edited until the last one ends.
		 */
		public boolean beginBatchEdit() {
			batch++;
			return true;
		}

		/**
		 * Extra ends keep batch at 0 and still call edited; returns whether a batch is still open.
		 */
		public boolean endBatchEdit() {
			if (batch > 0) batch--;
			if (batch == 0) edited();
			return batch > 0;
		}

		public boolean commitText(CharSequence text, int newCursor) {
			if (Host.imeLog()) Host.log("ime: commitText " + text);
			// A newline ends composing and goes to the app as HostStep(24) instead of entering ed.
			if (text.toString().equals("\n")) {
				finishComposingText();
				view.toApp(new HostStep(24));
				return true;
			}
			return super.commitText(text, newCursor);
		}

		public boolean performEditorAction(int editorAction) {
			view.toApp(new HostStep(23));
			return true;
		}

		/**
		 * Every id is reported handled, even ones it ignores.
		 */
		public boolean performContextMenuAction(int id) {
			if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
				view.paste();
			} else if (id == android.R.id.selectAll) {
				view.toApp(new HostStep(20));
			} else if (id == android.R.id.copy) {
				view.toApp(new HostStep(21));
			} else if (id == android.R.id.cut) {
				view.toApp(new HostStep(22));
			}
			return true;
		}

		public boolean deleteSurroundingText(int before, int after) {
			boolean ok = super.deleteSurroundingText(before, after);
			edited();
			return ok;
		}

		public boolean deleteSurroundingTextInCodePoints(int before, int after) {
			boolean ok = super.deleteSurroundingTextInCodePoints(before, after);
			edited();
			return ok;
		}

		/**
		 * Only key downs act, and every event is reported handled.
		 */
		public boolean sendKeyEvent(KeyEvent keyEvent) {
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_PASTE) {
					view.paste();
					return true;
				}
				// Plain delete keys edit ed as the IME would; with a modifier they go on as mapped
				// keys.
				if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL
				|| keyEvent.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL)
				&& !keyEvent.isShiftPressed() && !keyEvent.isCtrlPressed()
				    && !keyEvent.isAltPressed()) {
					deleteKey(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL);
					// We'll get the result via the edited() hook
				} else {

					int key = keyCode(keyEvent.getKeyCode());
					if (key != 0) {
						int mods = Device.keyMods(keyEvent);
						view.toApp(() -> Native.key(key, mods));
					} else {
						int cp = keyEvent.getUnicodeChar();
						// Other characters are committed into ed through the base class, skipping
						// the newline check above.
						if (cp != 0)
							super.commitText(
								new String(Character.toChars(cp)), 1);
					}
				}
			}
			return true;
		}

		public Editable getEditable() {
			return ed;
		}

		/**
		 * Always the whole text from offset 0 with no partial range, and flags 0.
		 */
		public ExtractedText getExtractedText(ExtractedTextRequest r, int flags) {
			var text = new ExtractedText();
			text.text = ed.toString();
			text.startOffset = 0;
			text.partialStartOffset = -1;
			text.partialEndOffset = -1;
			text.selectionStart = Selection.getSelectionStart(ed);
			text.selectionEnd = Selection.getSelectionEnd(ed);
			text.flags = 0;
			return text;
		}
	}

	/**
	 * Used while Device.catching: there is no editable mirror, each IME call goes straight to the
	 * app as a Native.text kind or a HostStep, and text read back comes from Host.
	 */
	public static class CatchInput extends BaseInputConnection {

		final MBView view;
		volatile boolean composing;
		volatile String composingText = "";

		public CatchInput(MBView v) {
			super(v, false);
			this.view = v;
		}

		public boolean commitText(CharSequence text, int newCursor) {
			String s = text.toString();
			if (Host.imeLog()) Host.log("ime: commitText " + s);
			composing = false;
			composingText = "";
			// A newline becomes HostStep(17); anything else goes as text kind 0.
			if (s.equals("\n")) view.toApp(new HostStep(17));
			else view.toApp(() -> Native.text(0, s, 0, 0));
			return true;
		}

		public boolean finishComposingText() {
			if (Host.imeLog()) Host.log("ime: finishComposingText (composing " + composing + ")");
			// HostStep(18) is sent only when something was being composed.
			if (composing) {
				composing = false;
				composingText = "";
				view.toApp(new HostStep(18));
			}
			return true;
		}

		public boolean setComposingText(CharSequence text, int newCursor) {
			String s = text.toString();
			if (Host.imeLog()) Host.log("ime: setComposingText " + s);
			composingText = s;
			composing = s.length() > 0;
			// Kind 1 carries the composing text, with its length as the caret.
			view.toApp(() -> Native.text(1, s, s.length(), 0));
			return true;
		}

		public boolean deleteSurroundingText(int before, int after) {
			// A 0,0 request sends nothing.
			if (before > 0 || after > 0)
				view.toApp(() -> Native.text(4, "", before, after));
			return true;
		}

		public boolean setSelection(int start, int end) {
			view.toApp(() -> Native.text(3, "", start, end));
			return true;
		}

		/**
		 * Up to n chars before the clamped selStart, e.g. 'abcdef' with selStart 4 and n 10 gives
		 * 'abcd'.
		 */
		public CharSequence getTextBeforeCursor(int n, int flags) {
			String text = Host.imeText;
			int a = Math.max(0, Math.min(Host.selStart, text.length()));
			return text.substring(Math.max(0, a - n), a);
		}

		public CharSequence getTextAfterCursor(int n, int flags) {
			String text = Host.imeText;
			int b = Math.max(0, Math.min(Host.selEnd, text.length()));
			return text.substring(b, Math.min(text.length(), b + n));
		}

		public CharSequence getSelectedText(int flags) {
			String text = Host.imeText;
			int a = Math.max(0, Math.min(Host.selStart, text.length()));
			// Since b is at least a, an empty or reversed selection gives null.
			int b = Math.max(a, Math.min(Host.selEnd, text.length()));
			if (a == b) return null;
			return text.substring(a, b);
		}

		public boolean performContextMenuAction(int id) {
			if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
				view.paste();
				return true;
			}
			// While catching, only paste is handled and the other actions are declined.
			if (Device.catching) return false;
			if (id == android.R.id.selectAll) view.toApp(new HostStep(19));
			else if (id == android.R.id.copy) view.toApp(new HostStep(15));
			else if (id == android.R.id.cut) view.toApp(new HostStep(16));
			return true;
		}

		public boolean performEditorAction(int editorAction) {
			view.toApp(new HostStep(14));
			return true;
		}

		public boolean sendKeyEvent(KeyEvent keyEvent) {
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				// Catching sends keys through catchKey; otherwise paste, then mapped or shortcut
				// keys, then characters as text.
				if (Device.catching) {
					view.catchKey(keyEvent);
				} else {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_PASTE) {
						view.paste();
						return true;
					}
					int key = keyCode(keyEvent.getKeyCode());
					if (key == 0) key = shortcutKey(keyEvent);
					if (key != 0) {
						int found = key;
						int mods = Device.keyMods(keyEvent);
						view.toApp(() -> Native.key(found, mods));
					} else {
						int cp = keyEvent.getUnicodeChar();
						if (cp != 0) {
							String s = new String(Character.toChars(cp));
							view.toApp(() -> Native.text(0, s, 0, 0));
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * True while the IME is active or showing.
	 */
	static boolean typing() {
		return Host.imeActive || Host.imeVisible;
	}

	/**
	 * Hides or shows the floating text menu; the rect is in dp and allow is the item mask
	 * TextMenuCallback reads.
	 */
	public void textMenu(boolean show, double x, double y, double w, double h, int allow) {
		if (!show) {
			var old = textMenu;
			if (old != null) old.finish();
			textMenu = null;
			return;
		}
		// Scaled to px and rounded outward: x 10.3 and w 20 at density 2 give left 20 and right
		// 61.
		textMenuRect.set(
			(int)Math.floor(x * density),
			(int)Math.floor(y * density),
			(int)Math.ceil((x + w) * density),
			(int)Math.ceil((y + h) * density));
		textMenuCan = allow;
		// An open menu is refreshed in place instead of restarted.
		if (textMenu != null) {
			textMenu.invalidate();
			textMenu.invalidateContentRect();
			return;
		}
		textMenu = startActionMode(new TextMenuCallback(this), ActionMode.TYPE_FLOATING);
	}

	/**
	 * Queues a back event stamped with the time now; the next frame whose vsync is later runs it
	 * before building.
	 */
	public void back(int events, float y, float x, int id) {
		synchronized (backs) {
			backs.add(new double[] { System.nanoTime(), events, y, x, id });
		}
		wantFrame();
	}
}
