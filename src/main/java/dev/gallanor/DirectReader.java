package dev.gallanor;

import java.io.IOException;

/**
 * NativeViews' direct reader, kind 3: a video's bytes read through AdbCore. Its statics throw the
 * failures the callers' catch blocks answer.
 */
public final class DirectReader implements NativeViews.Direct {
    public final int kind;

    public DirectReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Runnable read(String url, long at, int size, NativeViews.Answers answers) {
        return AdbCore.read(url, at, size, answers);
    }

    public static void failIo(String message) throws IOException {
        throw new IOException(message);
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }
}
