/*
 * Stands in for several callback types at once: kind picks which static target a call goes to and
 * f is cast to what that target takes. write, value and field switch on kind; took and
 * createDataSource do not.
 */
package dev.gallanor;

import android.content.Context;

import androidx.media3.datasource.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Forwards each call to one of several lambdas, chosen by {@code kind}, with
 * {@code f} as the value the lambda captured.
 */
public final class Forwarder implements AdbCore.Follow, Loopback.Taker, Delta.Sink, Tombstone.Each {
    /**
     * For write, 0 feeds a CRC32 and any other value a Delta.Writer; for value, 1 goes to
     * AdbShare; for field, 6 to 9 pick a handler and any other value goes to frame.
     */
    public final int kind;
    public final Object f;

    public Forwarder(int kind, Object captured) {
        this.kind = kind;
        this.f = captured;
    }

    public DataSource createDataSource() {
        return new NativeViews.ViewSource((NativeViews.Video) this.f, true);
    }

    @Override
    public void field(int number, Tombstone.Proto.Field value) {
        switch (kind) {
            case 6 -> Tombstone.threadEntry((Map) this.f, number, value);
            case 7 -> Tombstone.logBuffer((List) this.f, number, value);
            case 8 -> Tombstone.logMessage((Tombstone.Log) this.f, number, value);
            case 9 -> Tombstone.thread((Tombstone.Thread) this.f, number, value);
            default -> Tombstone.frame((Tombstone.Frame) this.f, number, value);
        }
    }

    @Override
    public void took(Loopback.Asked asked) {
        BrowserLogin.onAsked((BrowserLogin.Login) this.f, asked);
    }

    @Override
    public void value(Object value) {
        switch (kind) {
            case 1:
                AdbShare.switched((Context) f, value);
                break;
            default:
                ((AdbShareService) f).viewChanged(value);
                break;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Delta.check uses kind 0 to fold re-inflated bytes into a CRC.
        switch (kind) {
            case 0:
                ((CRC32) f).update(buf, off, len);
                break;
            default:
                ((Delta.Writer) f).write(buf, off, len);
                break;
        }
    }
}
