package dev.gallanor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

// The application: installs the crash and memory watchers and starts the core ahead
// of the activity.
public final class StillfailApp extends Application {
  // The running application.
  static StillfailApp app;
  // Whether startAhead has already run in this process.
  private static boolean coreStarted;

  @Override public void onCreate() {
    super.onCreate();
    app = this;
    // Crashes.install runs first, before any other step here that could throw.
    Crashes.install(this);
    coreAhead();
    MemoryWatch.start(this);
    BarTiming.start(this);
    AdbShare.install(this);
    NativeViews.direct = new DirectReader(3);
    Push.start(this);
  }

  // Starts the core at once when the process starts in the foreground, else once
  // MainActivity has been created.
  private void coreAhead() {
    // getMyMemoryState fills in the importance. In the foreground the core starts now instead of
    // waiting for MainActivity.
    ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(state);
    Host.log("process started at importance " + state.importance);
    if (state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      startAhead(this);
    }
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      // This runs after MainActivity's onCreate. If the core already started above, startAhead
      // returns at once.
      @Override public void onActivityPostCreated(Activity created, Bundle state) {
        if (created instanceof MainActivity) startAhead(created);
      }
      @Override public void onActivityCreated(Activity created, Bundle state) {}
      @Override public void onActivityStarted(Activity started) {}
      @Override public void onActivityResumed(Activity resumed) {}
      @Override public void onActivityPaused(Activity paused) {}
      @Override public void onActivityStopped(Activity stopped) {}
      @Override public void onActivitySaveInstanceState(Activity saving, Bundle state) {}
      @Override public void onActivityDestroyed(Activity destroyed) {}
    });
  }

  // Starts the core once per process, on a thread of its own.
  public static void startAhead(Context context) {
    // A plain static flag. Both callers here run on the main thread, so the check and the set
    // cannot interleave.
    if (coreStarted) return;
    coreStarted = true;
    // The Push settings are read on the caller's thread before the core thread starts.
    String where = Push.cloud(context);
    boolean beta = Push.beta(context);
    new Thread(() -> runCoreAhead(where, beta, context), "core-ahead").start();
  }

  // Starts the core and logs how long it took, then tells AdbShare on the main thread.
  static void runCoreAhead(String where, boolean test, Context context) {
    long started = android.os.SystemClock.uptimeMillis();
    String outcome;
    try {
      outcome = CoreHost.startAlone(where, test) ? "started" : "not started";
    } catch (UnsatisfiedLinkError missing) {
      // Builds without the native core.
      Host.log("core ahead: none in this build: " + missing.getMessage());
      return;
    }
    long took = android.os.SystemClock.uptimeMillis() - started;
    // Both times use the uptime clock, so they subtract. A process started at 1000 ms with the
    // core starting at 1240 ms gives 240 ms.
    long since = started - android.os.Process.getStartUptimeMillis();
    Host.log("core ahead: " + outcome + " in " + took + " ms, " + since + " ms after the process started");
    // AdbShare hears only when the core call returned; a build without the native core returns
    // above.
    new Handler(Looper.getMainLooper()).post(
      () -> AdbShare.coreStarted(context.getApplicationContext()));
  }
}
