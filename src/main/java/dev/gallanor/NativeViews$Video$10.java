package dev.gallanor;

import java.util.concurrent.ThreadFactory;

public final class NativeViews$Video$10 implements ThreadFactory {
    public NativeViews$Video$10() {}

    @Override
    public final Thread newThread(Runnable runnable) { return NativeViews.Video.keeper(runnable); }
}
