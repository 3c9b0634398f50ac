/*
 * A ThreadFactory that leaves each new thread to NativeViews.Video.keeper, passing the runnable
 * through.
 */
package dev.gallanor;

import java.util.concurrent.ThreadFactory;

public final class KeeperThreadFactory implements ThreadFactory {
    public KeeperThreadFactory() {}

    @Override
    public final Thread newThread(Runnable runnable) { return NativeViews.Video.keeper(runnable); }
}
