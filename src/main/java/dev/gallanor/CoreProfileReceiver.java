package dev.gallanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

// Developer hook: samples the core for the requested number of seconds into a
// .cpuprofile file in the app's external files directory.
public final class CoreProfileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is clamped to 1..600 seconds and defaults to 60; for example 0 becomes 1 and
        // 1000 becomes 600.
        int seconds = Math.max(1, Math.min(600, intent.getIntExtra("seconds", 60)));
        File directory = context.getExternalFilesDir(null);
        // Without external storage nothing is sampled.
        if (directory == null) return;
        String path = new File(directory, "core-" + System.currentTimeMillis() + ".cpuprofile")
                .getPath();
        // Any failure is logged and never escapes onReceive.
        try {
            CoreProfile.sample(seconds, path);
        } catch (Throwable e) {
            Host.log("core profile: " + e);
        }
    }
}
