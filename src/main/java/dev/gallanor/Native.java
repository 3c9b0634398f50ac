/*
 * Declares the Java side of the mbui native library as static methods covering lifecycle, drawing,
 * input, images, named posts and web auth, plus three Java helpers. The helpers post text as
 * UTF-8, post only while Host.view is set, and run outside on the view's app thread before
 * requesting a frame. Loading happens in the static initializer, so the first method call loads
 * the library.
 */
package dev.gallanor;

import java.nio.charset.StandardCharsets;

/** Entry points into the mbui native library. */
final class Native {
    static {
        // A missing or unloadable library throws UnsatisfiedLinkError at class initialization;
        // reading the OUTSIDE_* compile-time constants is inlined by javac and does not trigger
        // it.
        System.loadLibrary("mbui");
    }

    static final int OUTSIDE_VIEW = 2;
    static final int OUTSIDE_IMAGE = 1;
    static final int OUTSIDE_GALLERY = 4;
    static final int OUTSIDE_PICK = 3;
    static final int OUTSIDE_GRAB = 6;
    static final int OUTSIDE_MARKS = 5;
    static final int OUTSIDE_UPDATE = 7;
    static final int OUTSIDE_CLIP = 9;
    static final int OUTSIDE_STREAMED = 12;
    static final int OUTSIDE_STOOD = 13;
    static final int OUTSIDE_POSTED = 11;
    static final int OUTSIDE_NATIVE = 10;
    static final int OUTSIDE_AUTOFILL = 16;

    /**
     * Every member is static, so instances carry no state.
     */
    public Native() {}

    public static native void start();

    public static native void twoThreads();

    public static native void draw();

    public static native void glSync();

    public static native void pointer(int id, float x, float y, double ticks);

    public static native void touch(int id, int action, float x, float y, double ticks);

    public static native void resize(int width, int height);

    public static native boolean frame(float scale, float density, float host_scale,
                                double gradient, double poster);

    public static native long latencyFrame();

    public static native int latencyTimes(long frame, long[] times);

    public static native void key(int keyCode, int action);
    public static native void text(int begin, String replacement, int selectionStart, int selectionEnd);

    public static native boolean snapshot(String path);

    /** Posts text as UTF-8 bytes. */
    public static void post(String name, String value) {
        // Encoding in Java hands native code standard UTF-8 bytes rather than JNI's modified
        // UTF-8; a null value throws NullPointerException.
        postBytes(name, value.getBytes(StandardCharsets.UTF_8));
    }

    public static native void postBytes(String name, byte[] bytes);

    /** Posts only while the UI core is up, that is while a view hosts it. */
    public static void postForeground(String name, String value) {
        // With no view the value is dropped, not queued.
        if (Host.view != null) post(name, value);
    }

    public static native void posted();

    public static native boolean surfaceCreated();

    public static native boolean publish();

    public static native boolean take(boolean more);

    public static native void imageTold(int page, boolean more, int left, int width, int row, int y);

    public static native void imagesUntold();

    public static native void imageGone(int page);

    public static native boolean imageDone(int page, int width);

    public static native void redraw();

    public static native void ownClock();

    public static native void back(int phase, float x, float y, int edge);

    public static native int colourAtlasTexture();

    public static native void appState(int state);

    public static native void dropPending();

    public static native void overOther(boolean overOther);

    public static native void thermal(boolean covered);

    public static native void webAuthBack(String startUrl, String finalUrl);

    /** Runs outside(...) on the view's app thread, then asks for a frame. */
    public static void tell(final int was, final int one, final int two) {
        // Reading Host.view once means the null check and the toApp call use the same view even if
        // the field changes meanwhile.
        final MBView activity = Host.view;
        if (activity != null) activity.toApp(() -> Native.outside(was, one, two));
        // A frame is requested even when there is no view and outside was skipped.
        Host.requestFrame();
    }

    public static native void outside(int kind, int ticket, int token);

    public static native int atlasTexture();

    public static native int awaiting();
}
