/*
 * Writes a log line naming the action of each broadcast this receiver gets, and does nothing else.
 */
package dev.gallanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Logs the broadcast that started the process. */
public final class AdbBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Host.log("adb share: process started for " + intent.getAction());
    }
}
