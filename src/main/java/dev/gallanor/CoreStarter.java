package dev.gallanor;

import android.content.Context;

/** Runs one of two tasks, chosen by the constructor used. */
public final class CoreStarter implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public CoreStarter(final String where, final boolean test, final Context context) {
        this.kind = 1;
        this.first = where;
        this.flag = test;
        this.second = context;
    }

    public CoreStarter(final NativeViews.NView view, final float[] at, final boolean shown) {
        this.kind = 0;
        this.first = view;
        this.second = at;
        this.flag = shown;
    }

    @Override
    public final void run() {
        // Only the NView constructor sets 0; the other sets 1, which falls to default.
        // The casts rely on this pairing.
        switch (kind) {
            case 0 -> NativeViews.putOrKeep((NativeViews.NView) first, (float[]) second, flag);
            default -> StillfailApp.runCoreAhead((String) first, flag, (Context) second);
        }
    }
}
