/*
 * Wraps a Context and a kind code so the call can run later on another thread: kind 0 runs
 * MemoryWatch.runWatch, kind 1 runs AdbShare.grantsEnded, and any other kind runs coreStarted.
 */
package dev.gallanor;

import android.content.Context;

/** Runs one of three Context-taking tasks, chosen by kind. */
public final class ContextTask implements Runnable {
    public final int kind;
    public final Context context;

    public ContextTask(final Context context, final int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MemoryWatch.runWatch(context);
            case 1 -> AdbShare.grantsEnded(context);
            // Only this branch swaps in the application context; the other two branches get the
            // stored context as given.
            default -> AdbShare.coreStarted(context.getApplicationContext());
        }
    }
}
