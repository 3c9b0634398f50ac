package dev.gallanor;

import android.content.Context;

/** Runs one of two tasks, chosen by the constructor used. */
public final class CoreStarter implements Runnable {
    public final int flags;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public CoreStarter(final String token, final boolean store, final Context appContext) {
        this.flags = 1;
        this.first = token;
        this.flag = store;
        this.second = appContext;
    }

    public CoreStarter(final NativeViews.NView self, final float[] bin, final boolean index) {
        this.flags = 0;
        this.first = self;
        this.second = bin;
        this.flag = index;
    }

    @Override
    public final void run() {
        // Only the NView constructor sets 0; the token constructor sets 1, which falls to default.
        // The casts rely on this pairing.
        switch (flags) {
            case 0 -> NativeViews.putOrKeep((NativeViews.NView) first, (float[]) second, flag);
            default -> StillfailApp.runCoreAhead((String) first, flag, (Context) second);
        }
    }
}
