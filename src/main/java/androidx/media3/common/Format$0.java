package androidx.media3.common;

/** Two small static bodies that the app's code calls under this name. */
public final class Format$0 {
    private Format$0() {}

    /** Nothing to do for a present value. */
    public static void m() {}

    /** An entry used after it was removed, or before next(). */
    public static void m$1() {
        throw new IllegalStateException();
    }
}
