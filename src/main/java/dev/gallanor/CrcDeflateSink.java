package dev.gallanor;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Forwards to one of three lambdas, each capturing two values; as a
 * {@link Delta.Sink} it feeds a CRC and a {@link Delta.Deflating} at once.
 */
public final class CrcDeflateSink implements Loopback.Taker, Delta.Sink, NativeViews.Answers {
    public final Object c;
    public final Object z;

    /**
     * Each interface needs its own types in c and z; as a Sink, c must be a CRC32 and z a
     * Delta.Deflating.
     */
    public CrcDeflateSink(Object c, Object z) {
        this.c = c;
        this.z = z;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        ((CRC32) this.c).update(buf, off, len);
        ((Delta.Deflating) this.z).write(buf, off, len);
    }

    @Override
    public void took(Loopback.Asked asked) {
        ((CoreHost) this.c).deliver((CoreHost.Listen) this.z, asked);
    }

    @Override
    public void answer(byte[] d, double e, boolean r) {
        NativeViews.answered((NativeViews.Video) this.c, (NativeViews.Read) this.z, d, e, r);
    }
}
