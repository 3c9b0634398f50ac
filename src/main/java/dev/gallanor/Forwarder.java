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
    public final int kind;
    public final Object f;

    /**
     * kind must agree with the type of f; a mismatch shows only as a ClassCastException when
     * called.
     */
    public Forwarder(int kind, Object functionField) {
        this.kind = kind;
        this.f = functionField;
    }

    /**
     * Ignores kind; f must be a NativeViews.Video.
     */
    public DataSource createDataSource() {
        return NativeViews.Video.$r8$lambda$AR7cmPfOpD0s2stIeDcixzXp4p8(
                (NativeViews.Video) this.f);
    }

    @Override
    public void field(int number, Tombstone.Proto.Field value) {
        // A kind not listed falls to the last case, so f must then be a Tombstone.Frame.
        switch (kind) {
            case 6 -> Tombstone.$r8$lambda$hwkigERMW5A1hDPB3GPGwUi1j44(
                    (Map) this.f, number, value);
            case 7 -> Tombstone.$r8$lambda$oUaso_vKiZXhIsHnK2pEWHrSKm0(
                    (List) this.f, number, value);
            case 8 -> Tombstone.$r8$lambda$_x7Oypo9WoB_CNQHLbAw2v3TjHk(
                    (Tombstone.Log) this.f, number, value);
            case 9 -> Tombstone.$r8$lambda$HY1vzcy61qMZB9rptEUh7o4j0to(
                    (Tombstone.Thread) this.f, number, value);
            default -> Tombstone.$r8$lambda$Xjv2W1TKhqQYq8kwofOo4YufoKk(
                    (Tombstone.Frame) this.f, number, value);
        }
    }

    @Override
    public void took(Loopback.Asked asked) {
        // Ignores kind; f must be a BrowserLogin.Login.
        BrowserLogin.$r8$lambda$3xNxsb1tjodHsspBBEwLsxk5L4s(
                (BrowserLogin.Login) this.f, asked);
    }

    @Override
    public void value(Object value) {
        // Kind 1 casts f to a Context; any other kind to an AdbShareService.
        switch (kind) {
            case 1:
                AdbShare.$r8$lambda$hEPiUxU80ZH41N6ODzKrL3vQBzU((Context) f, value);
                break;
            default:
                AdbShareService.$r8$lambda$coKWUM6cdUVkkh7KOFlr2dp7BdA(
                        (AdbShareService) f, value);
                break;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Kind 0 updates a CRC32, as Delta.check uses it; any other kind writes to a Delta.Writer.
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
