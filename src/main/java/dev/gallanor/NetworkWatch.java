/*
 * Keeps a single default-network callback shared by every holder. The first hold() registers it
 * when ACCESS_NETWORK_STATE is granted, and the last release() unregisters it. While registered,
 * onAvailable and onLost track the current default network under the instance lock. A "network"
 * system event is posted only when the default switches after the first snapshot.
 */
package dev.gallanor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;

/** Shared default-network watch, reference-counted by its holders. Only started with
    ACCESS_NETWORK_STATE; without it no callback is registered. */
final class NetworkWatch extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager connectivity;
    private static NetworkWatch shared;
    /**
     * Counts holds even when start() returned null, so hold and release calls stay balanced.
     */
    private static int holders;
    private Network current;
    private boolean seen;

    private NetworkWatch(ConnectivityManager connectivity) {
        this.connectivity = connectivity;
    }

    /** Take a hold on the watch, starting it at the first holder. */
    public static void hold(Context context) {
        // Compares the value from before the increment: the 0-to-1 hold starts the watch. Using
        // the application context keeps the callback from holding an activity.
        if (holders++ == 0) {
            shared = start(context.getApplicationContext());
        }
    }

    /** One hold released; the watch stops at the last. */
    public static void release() {
        // An extra release at zero is ignored, so the count never goes negative.
        if (holders == 0) return;
        if (--holders <= 0) {
            if (shared != null) {
                shared.stop();
            }
            shared = null;
        }
    }

    private static NetworkWatch start(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) return null;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        NetworkWatch w = new NetworkWatch(cm);
        try {
            // Any RuntimeException from registration leaves the watch unstarted (null). release()
            // then only resets the shared field.
            cm.registerDefaultNetworkCallback(w);
            return w;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void stop() {
        try {
            connectivity.unregisterNetworkCallback(this);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onAvailable(Network network) {
        boolean changed;
        synchronized (this) {
            // The first callback is the startup snapshot, not a change.
            changed = seen && !network.equals(current);
            current = network;
            seen = true;
        }
        if (changed) {
            // A new default network: tell the app right away.
            Native.post("system", "{\"network\":true}");
        }
    }

    @Override
    public void onLost(Network network) {
        synchronized (this) {
            // Clears only a loss of the current network. A late loss of an older network does not
            // erase the newer default.
            if (network.equals(current)) current = null;
        }
    }
}
