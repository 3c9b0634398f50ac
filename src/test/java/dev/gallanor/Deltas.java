package dev.gallanor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Makes deltas in the SFDELTA1 format Delta.apply reads, for tests: the old package with its
 * deflated entries inflated, one record that adds the new package's bytes to it and carries the
 * rest, and the new package's deflated entries as deflate ranges (so the new one must be
 * repacked).
 */
final class Deltas {
    private Deltas() {}

    /** A package with its deflated entries inflated, and where they lie: {offset, packed size, inflated size} in the package. */
    private static final class Opened {
        final ByteArrayOutputStream blob = new ByteArrayOutputStream();
        final List<long[]> entries = new ArrayList<>();
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int at) {
        return u16(b, at) | (long) u16(b, at + 2) << 16;
    }

    private static Opened open(byte[] zip) throws IOException, DataFormatException {
        Opened opened = new Opened();
        int end = zip.length - 22;
        while (u32(zip, end) != 0x06054b50L) end--;
        int at = (int) u32(zip, end + 16);
        List<long[]> deflated = new ArrayList<>();
        for (int n = u16(zip, end + 10); n > 0; n--) {
            if (u16(zip, at + 10) == 8) {
                long local = u32(zip, at + 42);
                long data = local + 30 + u16(zip, (int) local + 26) + u16(zip, (int) local + 28);
                deflated.add(new long[]{data, u32(zip, at + 20), u32(zip, at + 24)});
            }
            at += 46 + u16(zip, at + 28) + u16(zip, at + 30) + u16(zip, at + 32);
        }
        deflated.sort((a, b) -> Long.compare(a[0], b[0]));
        int copied = 0;
        for (long[] entry : deflated) {
            opened.blob.write(zip, copied, (int) entry[0] - copied);
            Inflater inflater = new Inflater(true);
            inflater.setInput(zip, (int) entry[0], (int) entry[1]);
            byte[] out = new byte[(int) entry[2]];
            int got = 0;
            while (got < out.length) got += inflater.inflate(out, got, out.length - got);
            inflater.end();
            opened.blob.write(out, 0, out.length);
            opened.entries.add(entry);
            copied = (int) (entry[0] + entry[1]);
        }
        opened.blob.write(zip, copied, zip.length - copied);
        return opened;
    }

    private static void u64(ByteArrayOutputStream out, long value) {
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    private static void u32(ByteArrayOutputStream out, long value) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array());
    }

    /** The delta that makes newApk (repacked by Delta) from oldApk. */
    static byte[] make(File oldApk, File newApk) throws Exception {
        Opened old = open(Files.readAllBytes(oldApk.toPath()));
        Opened made = open(Files.readAllBytes(newApk.toPath()));
        byte[] a = old.blob.toByteArray(), b = made.blob.toByteArray();

        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        delta.writeBytes(Delta.MAGIC);
        u32(delta, 0);
        u32(delta, old.entries.size());
        for (long[] entry : old.entries) {
            u64(delta, entry[0]);
            u64(delta, entry[1]);
        }
        u64(delta, a.length);
        delta.writeBytes(MessageDigest.getInstance("SHA-256").digest(a));
        u32(delta, made.entries.size());
        // Deflate ranges are in the made bytes, where each earlier entry lies inflated.
        long shift = 0;
        for (long[] entry : made.entries) {
            u64(delta, entry[0] + shift);
            u64(delta, entry[2]);
            shift += entry[2] - entry[1];
        }
        u64(delta, b.length);

        // One record: the bytes both have, as differences from the old, then the rest as they are.
        int common = Math.min(a.length, b.length);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        u64(stream, common);
        u64(stream, b.length - common);
        u64(stream, 0);
        for (int i = 0; i < common; i++) stream.write(b[i] - a[i]);
        stream.write(b, common, b.length - common);
        byte[] raw = stream.toByteArray();
        for (int from = 0; from < raw.length; from += Delta.CHUNK) {
            int length = Math.min(Delta.CHUNK, raw.length - from);
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            deflater.setInput(raw, from, length);
            deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
            deflater.end();
            u32(delta, length);
            u32(delta, packed.size());
            delta.writeBytes(packed.toByteArray());
        }
        u32(delta, 0);
        u32(delta, 0);
        return delta.toByteArray();
    }

    /** A package made by aapt: the app's package name at versionCode, with the given assets. */
    static File apk(File dir, int versionCode, String... assets) throws Exception {
        File made = new File(dir, "v" + versionCode);
        File assetDir = new File(made, "assets");
        assetDir.mkdirs();
        for (int i = 0; i < assets.length; i++) Files.writeString(new File(assetDir, "a" + i + ".txt").toPath(), assets[i]);
        File manifest = new File(made, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"build.monoid.android\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        File apk = new File(dir, "v" + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-A", assetDir.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed");
        return apk;
    }
}
