/*
 * Rebuilds a new APK from an old APK and a delta, and rewrites an APK so that its deflated entries
 * all come from one deflater with fixed settings. In apply, the old APK's listed ranges are
 * inflated into a temporary blob whose size and SHA-256 must match the delta's header. patch then
 * reads records from the chunked, deflated delta stream, combines them with that blob through
 * OldReader, and passes the made bytes to DeflatingSink, which deflates the listed output ranges
 * through Deflating and writes via the buffered Writer. repack walks the zip's central directory,
 * copies the entries in file order while re-deflating deflated data and inflating the result back
 * to check it, then rewrites sizes and offsets. Both entry points delete their output when
 * anything fails.
 */
package dev.gallanor;

import com.jcraft.jzlib.Deflater;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Applies a delta to an old APK, and repacks an APK so that its deflated
 * entries are deflated by this class's own deflater.
 */
public final class Delta {
    /**
     * The eight bytes every delta must start with; apply compares them byte for byte.
     */
    static final byte[] MAGIC = "SFDELTA1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Deflate level used by every Deflating, in both repack and apply.
     */
    static final int LEVEL = 6;

    /**
     * Size of the I/O buffers and of the inflate and deflate buffers, 64 KiB.
     */
    static final int BUF = 0x10000;

    /** Largest raw size of one chunk of the delta's stream. */
    static final int CHUNK = 0x100000;
    /** Largest packed size a chunk may have. */
    static final int PACKED_MAX = CHUNK + CHUNK / 256;

    /**
     * Both go to the jzlib deflater; Deflating passes the window bits negated to get a raw stream.
     */
    static final int WINDOW_BITS = 15;
    static final int MEM_LEVEL = 8;

    private Delta() {
    }

    /**
     * Takes "apply OLD DELTA OUT" or "repack IN OUT"; exits with 2 on any other argument list and
     * with 1 when either operation throws, printing only the message.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 4 && args[0].equals("apply")) {
                // Made absolute so getParentFile is not null for a bare name such as out.apk; the
                // temporary old blob is created beside the output.
                File out = new File(args[3]).getAbsoluteFile();
                apply(new File(args[1]), new File(args[2]), out, out.getParentFile());
                return;
            }
            if (args.length == 3 && args[0].equals("repack")) {
                repack(new File(args[1]), new File(args[2]));
                return;
            }
            System.err.println("usage: dev.gallanor.Delta apply OLD_APK DELTA OUT | repack IN OUT");
            System.exit(2);
        } catch (IOException | RuntimeException e) {
            System.err.println("delta: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Applies the delta in {@code deltaFile} to the APK {@code oldApkFile} and
     * writes the result to {@code newApkFile}, which is deleted on failure.
     *
     * @param scratchDir directory for a temporary file holding the old APK
     *                   with its deflated ranges inflated
     * @throws IOException if the delta is not for this old APK, or does not
     *                     read as one
     */
    public static void apply(
            File oldApkFile,
            File deltaFile,
            File newApkFile,
            File scratchDir
    ) throws IOException {
        // Set once the temporary file exists so the finally block can delete it; ok stays false
        // until the output is flushed, so any exception on the way deletes the partial APK.
        File oldDeflated = null;
        boolean ok = false;
        try (DataInputStream deltaIn = new DataInputStream(new BufferedInputStream(new FileInputStream(deltaFile), BUF))) {
            // The file's total size bounds the range counts below, so a corrupt count fails before
            // a huge array is made.
            long deltaSize = deltaFile.length();

            byte[] magic = new byte[8];
            readFully(deltaIn, magic, "the delta's header is cut short");
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("not a delta (bad magic)");
            }
            // Only APK deltas are taken; a nonzero count means a delta of separate files.
            long nFiles = readU32(deltaIn);
            if (nFiles != 0) {
                throw new IOException(
                        "a delta of files, not of an APK (n_files " + nFiles + ")");
            }
            long nInflate = readU32(deltaIn);
            // Magic, n_files and n_inflate take 16 bytes and each inflate range takes 16 more (two
            // u64s); for example a 100-byte delta allows at most (100 - 16) / 16 = 5 ranges.
            if (nInflate * 16 > deltaSize - 16) {
                throw new IOException("the delta's header is cut short");
            }
            // Inflate ranges are offsets and lengths in the old APK file as it is, stored as pairs
            // in one flat array.
            long[] inflateRanges = ranges(deltaIn, (int) nInflate, "inflate");
            // old_size is the size of the old blob after its ranges are inflated, not of the APK
            // file.
            long oldSize = readU64(deltaIn);
            byte[] oldSha = new byte[32];
            readFully(deltaIn, oldSha, "the delta's header is cut short");
            long nDeflate = readU32(deltaIn);
            // Before the deflate ranges come 60 bytes besides the inflate ranges: the 16 above, 8
            // for old_size, 32 for the SHA-256 and 4 for n_deflate.
            if (nDeflate * 16 > deltaSize - 60 - nInflate * 16) {
                throw new IOException("the delta's header is cut short");
            }
            // Deflate ranges are offsets and lengths in the made output, before any of it is
            // deflated again.
            long[] deflateRanges = ranges(deltaIn, (int) nDeflate, "deflate");
            long madeSize = readU64(deltaIn);

            // The ranges were checked to be ascending and not overlapping, so the last one's end
            // bounds them all; the same holds for the inflate check below.
            if (nDeflate > 0) {
                long lastEnd = deflateRanges[deflateRanges.length - 2]
                        + deflateRanges[deflateRanges.length - 1];
                if (lastEnd > madeSize) {
                    throw new IOException("the delta's deflate ranges go past made_size");
                }
            }
            long oldInflatedSize = oldApkFile.length();
            if (nInflate > 0) {
                long lastEnd = inflateRanges[inflateRanges.length - 2]
                        + inflateRanges[inflateRanges.length - 1];
                if (lastEnd > oldInflatedSize) {
                    throw new IOException("the delta's inflate ranges go past the old APK");
                }
            }

            // Created in scratchDir and deleted in the finally block whatever happens.
            oldDeflated = File.createTempFile("delta-old", ".tmp", scratchDir);
            // Throws before any byte goes to the output if the old APK does not give the blob the
            // delta was made from.
            oldBlob(oldApkFile, inflateRanges, oldSize, oldSha, oldDeflated);
            try (
                    RandomAccessFile old = new RandomAccessFile(oldDeflated, "r");
                    RandomAccessFile out = new RandomAccessFile(newApkFile, "rw")
            ) {
                // Mode "rw" does not truncate an existing file, so old content is cut here.
                out.setLength(0);
                Writer writer = new Writer(out);
                DeflatingSink deflatingSink = new DeflatingSink(writer, deflateRanges);
                Chunks chunks = new Chunks(deltaIn);

                // patch reads records until madeSize bytes are made, then checks that the delta
                // stream ends exactly there.
                patch(chunks, new OldReader(old, oldSize), madeSize, deflatingSink);
                // Writes empty streams for zero-length ranges at the very end and fails if a range
                // is still open.
                deflatingSink.end();

                // The Writer keeps up to BUF bytes in memory; without this the tail would not
                // reach the file.
                writer.flush();
                ok = true;
            }
        } catch (ArithmeticException e) {
            // A sum of the delta's numbers overflowed a long.
            throw new IOException("a record's number is too large");
        } finally {
            if (oldDeflated != null) {
                oldDeflated.delete();
            }
            if (!ok) {
                //noinspection ResultOfMethodCallIgnored
                newApkFile.delete();
            }
        }
    }

    private static void readFully(
            DataInputStream in,
            byte[] buf,
            String shortError
    ) throws IOException {
        readFully(in, buf, buf.length, shortError);
    }

    /**
     * Turns an early end of the delta into an IOException whose message says which part was cut
     * short.
     */
    private static void readFully(
            DataInputStream in,
            byte[] buf,
            int length,
            String shortError
    ) throws IOException {
        try {
            in.readFully(buf, 0, length);
        } catch (EOFException e) {
            throw new IOException(shortError);
        }
    }

    /**
     * Reads n (offset, size) pairs into a flat array [off0, size0, off1, size1, ...]; each offset
     * must be at or after the previous range's end, so ranges may touch but not overlap:
     * (0,10),(10,5) passes and (0,10),(9,5) fails.
     */
    private static long[] ranges(
            DataInputStream in,
            int n,
            String kind
    ) throws IOException {
        long[] ranges = new long[n * 2];
        long prevEnd = 0;
        for (int i = 0; i < n; i++) {
            long offset = readU64(in);
            long size = readU64(in);
            if (offset < prevEnd) {
                throw new IOException(
                        "the delta's " + kind + " ranges are not ascending");
            }
            // An overflow throws ArithmeticException, which apply turns into an IOException.
            prevEnd = Math.addExact(offset, size);
            ranges[i * 2] = offset;
            ranges[i * 2 + 1] = size;
        }
        return ranges;
    }

    /**
     * Writes the old APK to {@code deflated} with each of its inflate ranges
     * inflated, and checks the result's size and SHA-256 against the delta's.
     */
    private static void oldBlob(
            File oldApk,
            long[] inflateRanges,
            long oldSize,
            byte[] oldSha,
            File deflated
    ) throws IOException {
        // The hash covers the blob as written and is compared only after the file is closed.
        MessageDigest sha = sha256();
        try (
                InputStream in = new BufferedInputStream(new FileInputStream(oldApk), BUF);
                RandomAccessFile file = new RandomAccessFile(deflated, "rw")
        ) {
            Writer writer = new Writer(file);
            // A one-element array, so the lambda below can change the count.
            long[] size = {0};
            // Every byte of the blob passes through this sink: it counts, hashes and writes, and
            // stops as soon as the count passes oldSize instead of writing a larger blob.
            Sink sink = (buf, off, len) -> {
                size[0] += len;
                if (size[0] > oldSize) {
                    throw new IOException(
                            "the old blob is larger than the delta says "
                                    + "(not the APK it was made for)");
                }
                sha.update(buf, off, len);
                writer.write(buf, off, len);
            };
            byte[] buf = new byte[BUF];
            long prevEnd = 0;
            // For each range, the stored bytes up to its start are copied, then its deflated bytes
            // are inflated.
            for (int i = 0; i < inflateRanges.length; i += 2) {
                // The ranges are ascending, so the gap is never negative; a gap of zero copies
                // nothing.
                copy(in, inflateRanges[i] - prevEnd, sink, buf);
                try {
                    // Reads exactly the range's size from the APK stream; inflate fails if the
                    // deflate stream ends before or after that many bytes.
                    inflate(in, inflateRanges[i + 1], sink);
                } catch (IOException e) {
                    throw new IOException(
                            "the old APK's bytes at " + inflateRanges[i]
                                    + " do not inflate (not the APK it was made for): "
                                    + e.getMessage());
                }
                prevEnd = inflateRanges[i] + inflateRanges[i + 1];
            }
            // Whatever follows the last range is copied as it is.
            for (; ; ) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                sink.write(buf, 0, n);
            }
            writer.flush();
            // A blob shorter than oldSize is caught only here; a longer one already failed in the
            // sink.
            if (size[0] != oldSize) {
                throw new IOException(
                        "the old blob is not the size the delta says "
                                + "(not the APK it was made for)");
            }
        }
        if (!Arrays.equals(sha.digest(), oldSha)) {
            throw new IOException("the old blob is not the one the delta was made from (sha256)");
        }
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is only wrapped.
     */
    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copies exactly size bytes; if the stream ends first the EOFException, an IOException, is
     * caught by apply like any other failure.
     */
    private static void copy(
            InputStream in,
            long size,
            Sink writer,
            byte[] buf
    ) throws IOException {
        while (size > 0) {
            // The read is capped at the buffer's length and at what is left.
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new EOFException("the old APK is shorter than the delta says");
            }
            writer.write(buf, 0, n);
            size -= n;
        }
    }

    /**
     * Inflates a raw deflate stream of exactly {@code size} bytes read from
     * {@code in} into {@code out}, and returns how many bytes came out.
     */
    public static long inflate(
            InputStream in,
            long size,
            Sink out
    ) throws IOException {
        // nowrap mode: a raw deflate stream with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
            byte[] inBuf = new byte[BUF];
            byte[] outBuf = new byte[BUF];
            long oldSize = 0;
            // Set once the one dummy byte has been handed over.
            boolean pad = false;
            while (!inflater.finished()) {
                if (inflater.needsInput()) {
                    // Never reads past size bytes, so the caller's stream is left right after the
                    // range.
                    if (size > 0) {
                        int n = in.read(inBuf, 0, (int) Math.min(inBuf.length, size));
                        if (n < 0) {
                            throw new EOFException("a deflate stream is cut short");
                        }
                        size -= n;
                        inflater.setInput(inBuf, 0, n);
                    } else if (pad) {
                        throw new IOException(
                                "a deflate stream does not end where it should");
                    } else {
                        // A raw inflater may want one byte past the stream; give it a dummy one.
                        pad = true;
                        inflater.setInput(new byte[1], 0, 1);
                    }
                }
                int n;
                try {
                    // Returns 0 when it needs more input; the loop then feeds it.
                    n = inflater.inflate(outBuf);
                } catch (DataFormatException e) {
                    throw new IOException("a deflate stream is broken: " + e.getMessage());
                }
                if (n > 0) {
                    out.write(outBuf, 0, n);
                    oldSize += n;
                } else if (inflater.needsDictionary()) {
                    throw new IOException("a deflate stream wants a dictionary");
                }
            }
            // All size bytes must have gone in and at most the dummy byte may be left: with size
            // 100 read in one go and a stream that ends after 90 bytes, size is 0 but 10 bytes
            // remain, so it fails.
            if (size > 0 || inflater.getRemaining() > (pad ? 1 : 0)) {
                throw new IOException("a deflate stream ends before its bytes do");
            }
            // The count of inflated bytes handed to out.
            return oldSize;
        } finally {
            // Frees the inflater's native memory on every exit, normal or not.
            inflater.end();
        }
    }

    /**
     * Unsigned little-endian 16-bit value, 0 to 65535; for example bytes 0x34, 0x12 give 0x1234.
     */
    public static int le16(byte[] buf, int at) {
        int low = buf[at] & 0xff;
        return (buf[at + 1] & 0xff) << 8 | low;
    }

    /**
     * Unsigned little-endian 32-bit value; the mask keeps it from sign-extending, so it runs from
     * 0 to 2^32 - 1.
     */
    public static long le32(byte[] buf, int at) {
        long low = le16(buf, at);
        return ((long) le16(buf, at + 2) << 16 | low) & 0xffffffffL;
    }

    /**
     * le32 is never negative, so the OR of the halves is exact; a set top bit gives a negative
     * long, which readU64 rejects.
     */
    public static long le64(byte[] buf, int at) {
        long low = le32(buf, at);
        return le32(buf, at + 4) << 32 | low;
    }

    /**
     * Writes the low 32 bits of value little-endian; higher bits are dropped.
     */
    public static void put32(byte[] buf, int at, long value) {
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (value >>> i * 8);
        }
    }

    /**
     * An early end is thrown as EOFException, which Chunks.next catches to report a missing end
     * chunk.
     */
    private static long readU32(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return le32(b, 0);
    }

    /** Reads a little-endian number of the header, which must be below 2^53. */
    private static long readU64(DataInputStream in) throws IOException {
        byte[] b = new byte[8];
        try {
            in.readFully(b);
        } catch (EOFException e) {
            throw new IOException("the delta's header is cut short");
        }
        long n = le64(b, 0);
        // A negative result means the top bit was set.
        if (n < 0 || n >= (1L << 53)) {
            throw new IOException("the delta's header has a number too large");
        }
        return n;
    }

    /**
     * Byte consumer for the inflater, the deflater and the blob; throwing IOException stops the
     * whole operation.
     */
    public interface Sink {
        void write(byte[] buf, int off, int len) throws IOException;
    }

    /**
     * Where the patch's output goes: bytes inside the delta's deflate ranges
     * are deflated, one stream per range, the rest written as they are.
     */
    public static final class DeflatingSink {
        /**
         * The made bytes go here, stored or deflated.
         */
        private final Writer out;
        private final long[] ranges;
        /**
         * Pair index of the next range not yet finished.
         */
        private int index;
        /**
         * The open deflate stream of range index, or null while outside any range.
         */
        private Deflating range;
        /**
         * Made bytes taken so far: the position in the output as it is before deflating.
         */
        private long sizeSoFar;

        public DeflatingSink(Writer out, long[] ranges) {
            this.out = out;
            this.ranges = ranges;
        }

        /** Writes an empty deflate stream for each empty range that starts here. */
        private void startEmpty() throws IOException {
            while (range == null
                    && index * 2 < ranges.length
                    && ranges[index * 2] == sizeSoFar
                    && ranges[index * 2 + 1] == 0) {
                // One empty stream per empty range, even when several start at the same offset.
                new Deflating(out::write).finish();
                index++;
            }
        }

        /**
         * Call once after the last write; the made bytes must end with no range open and none
         * left.
         */
        public void end() throws IOException {
            startEmpty();
            if (range != null || index * 2 != ranges.length) {
                throw new IOException("the made bytes end inside a deflate range");
            }
        }

        public void write(byte[] buf, int offset, int len) throws IOException {
            int off = offset;
            int n = len;
            startEmpty();
            // Each pass takes the longest piece that stays on one side of a range boundary; with
            // one range (10,5) and 20 bytes in one call, 10 are stored, 5 deflated and finished,
            // then 5 stored.
            while (n > 0) {
                // Inside a range once sizeSoFar reaches its offset; since the ranges ascend, no
                // earlier one is pending.
                if (index * 2 < ranges.length
                        && sizeSoFar >= ranges[index * 2]) {
                    long end = ranges[index * 2] + ranges[index * 2 + 1];
                    if (range == null) {
                        range = new Deflating(out::write);
                    }
                    // end - sizeSoFar is positive here, because a range is finished the moment
                    // sizeSoFar reaches its end.
                    int length = (int) Math.min(n, end - sizeSoFar);
                    range.write(buf, off, length);
                    off += length;
                    n -= length;
                    sizeSoFar += length;
                    if (sizeSoFar == end) {
                        range.finish();
                        range = null;
                        index++;
                    }
                } else {
                    int length;
                    // Past the last range everything is stored.
                    if (index * 2 >= ranges.length) {
                        length = n;
                    } else {
                        // Stored bytes run up to the next range's start.
                        length = (int) Math.min(n, ranges[index * 2] - sizeSoFar);
                    }
                    out.write(buf, off, length);
                    off += length;
                    n -= length;
                    sizeSoFar += length;
                }
                // Handles an empty range that starts right at the new position.
                startEmpty();
            }
        }
    }

    /**
     * Copies the APK {@code apkFile} to {@code outFile} with every deflated
     * entry deflated again by {@link Deflating}, and the sizes and offsets in
     * the headers fixed to match. An APK signing block right before the
     * central directory is left out. {@code outFile} is deleted on failure.
     */
    public static void repack(
            File apkFile,
            File outFile
    ) throws IOException {
        boolean ok = false;
        try (
                RandomAccessFile apk = new RandomAccessFile(apkFile, "r");
                RandomAccessFile out = new RandomAccessFile(outFile, "rw")
        ) {
            // Mode "rw" keeps old content, so it is cut first.
            out.setLength(0);

            long size = apk.length();
            // The end record is 22 bytes plus a comment of at most 65535, so it lies within this
            // tail; a smaller file is read whole.
            int tailLen = (int) Math.min(size, 22 + 65535);
            byte[] tail = new byte[tailLen];
            apk.seek(size - tailLen);
            apk.readFully(tail);
            int eocd = -1;
            // Scans backwards for the end record whose comment length makes it end exactly at the
            // file's end, so matching bytes inside a comment are passed over.
            for (int i = tailLen - 22; i >= 0; i--) {
                if (le32(tail, i) == 0x06054b50 && i + 22 + le16(tail, i + 20) == tailLen) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("not a zip (no end of central directory)");
            }
            // Offset of the end record in the file.
            long eocdAt = size - tailLen + eocd;
            int nDisk = le16(tail, eocd + 4);
            int cenDisk = le16(tail, eocd + 6);
            if (nDisk != 0 || cenDisk != 0) {
                throw new IOException("a zip of several disks");
            }
            int nAll = le16(tail, eocd + 10);
            long cenLen = le32(tail, eocd + 12);
            long cenOffset = le32(tail, eocd + 16);
            // All-ones values mark fields that live in zip64 records.
            if (nAll == 0xffff || cenLen == 0xffffffffL || cenOffset == 0xffffffffL) {
                throw new IOException("a zip64 zip (not taken)");
            }
            // A zip64 locator, when present, starts 20 bytes before the end record.
            if (eocdAt >= 20) {
                byte[] lookBack = new byte[4];
                apk.seek(eocdAt - 20);
                apk.readFully(lookBack);
                if (le32(lookBack, 0) == 0x07064b50) {
                    throw new IOException("a zip64 zip (not taken)");
                }
            }
            int nCentral = le16(tail, eocd + 8);
            if (nCentral != nAll) {
                throw new IOException("a zip of several disks");
            }
            // The central directory must end at or before the end record; bytes between them are
            // copied later.
            long cenEnd = cenOffset + cenLen;
            if (cenEnd > eocdAt) {
                throw new IOException("the zip's central directory is broken");
            }
            int cenSize = (int) cenLen;
            // The central directory is kept in memory, edited in place and written back whole.
            byte[] cen = new byte[cenSize];
            apk.seek(cenOffset);
            apk.readFully(cen);

            // [headerAt-in-cen, oldOffset] for each entry
            List<long[]> order = new ArrayList<>();
            // p walks the central directory one header at a time.
            int p = 0;
            for (int i = 0; i < nAll; i++) {
                // Each header has a fixed part of 46 bytes.
                if (p + 46 > cenSize || le32(cen, p) != 0x02014b50) {
                    throw new IOException("the zip's central directory is broken");
                }
                long len = le32(cen, p + 20);
                long rawLen = le32(cen, p + 24);
                long oldOffset = le32(cen, p + 42);
                if (len == 0xffffffffL || rawLen == 0xffffffffL || oldOffset == 0xffffffffL
                        || le16(cen, p + 34) == 0xffff) {
                    throw new IOException("a zip64 entry (not taken)");
                }
                // p, the header's offset inside cen, is the entry's key in newOffset and newSize
                // below.
                order.add(new long[]{p, oldOffset});
                // A header's length is 46 plus its name, extra and comment lengths.
                p += 46 + le16(cen, p + 28) + le16(cen, p + 30)
                        + le16(cen, p + 32);
                if (p > cenSize) {
                    throw new IOException("the zip's central directory is broken");
                }
            }

            // The entries in the order their local headers lie in the file.
            List<long[]> sorted = new ArrayList<>(order);
            // Sorted by old local-header offset, element 1 of each pair.
            sorted.sort(new SwitchComparator(0));
            Writer writer = new Writer(out);
            // Indexed by header offset in cen, which differs per entry and stays below cenSize, so
            // cenSize slots cover every entry without a map.
            long[] newOffset = new long[cenSize];
            long[] newSize = new long[cenSize];
            byte[] buf = new byte[BUF];
            // The fixed 30-byte part of a local header.
            byte[] entry = new byte[30];

            // End in the APK of what has been copied so far.
            long prev = 0;
            for (long[] eo : sorted) {
                int at = (int) eo[0];
                long start = eo[1];
                // Entries that start inside the previous entry's bytes are rejected.
                if (start < prev) {
                    throw new IOException("the zip's entries overlap");
                }
                // Whatever lies between the previous entry and this one.
                copyRange(apk, prev, start - prev, writer, buf);

                apk.seek(start);
                apk.readFully(entry);
                if (le32(entry, 0) != 0x04034b50) {
                    throw new IOException("a zip entry's local header is missing");
                }
                // Bit 3 of this flag marks a data descriptor after the data.
                int flag = le16(entry, 6);
                int method = le16(cen, at + 10);
                if (le16(entry, 8) != method) {
                    throw new IOException("a zip entry's local header says another method");
                }
                // CRC and sizes come from the central directory, since a local header followed by
                // a data descriptor may hold zeros.
                long crc = le32(cen, at + 16);
                long dataLen = le32(cen, at + 20);
                long rawLen = le32(cen, at + 24);
                // Name and extra lengths come from the local header, which may differ from the
                // central directory's; the data starts after the local ones.
                int nameLen = le16(entry, 26);
                int extraLen = le16(entry, 28);
                long dataOff = start + 30 + nameLen + extraLen;
                prev = dataOff + dataLen;
                if (prev > cenOffset) {
                    throw new IOException("a zip entry's data goes past its end");
                }

                // The local header is written as read and its compressed size patched once the new
                // size is known.
                long newStart = writer.pos();
                newOffset[at] = newStart;
                writer.write(entry, 0, 30);
                copyRange(apk, start + 30, nameLen + extraLen, writer, buf);
                long csize;
                // Method 8 is deflated and 0 stored.
                if (method == 8) {
                    csize = redeflate(apk, dataOff, dataLen, rawLen, crc, writer);
                    // check reads the output file directly, so the buffered bytes must reach it
                    // first.
                    writer.flush();
                    // The new data must inflate back to the entry's size and CRC.
                    check(out, newStart + 30 + nameLen + extraLen, csize, rawLen, crc);
                } else if (method == 0) {
                    copyRange(apk, dataOff, dataLen, writer, buf);
                    csize = dataLen;
                } else {
                    throw new IOException("a zip entry of method " + method
                            + " (only stored and deflated are taken)");
                }
                newSize[at] = csize;

                if ((flag & 8) != 0) {
                    // A data descriptor: an optional signature, then crc, compressed and raw size.
                    byte[] desc = new byte[16];
                    apk.seek(prev);
                    // Reads no further than the central directory, so a descriptor right before it
                    // may come up short.
                    int avail = Math.min(16, (int) (cenOffset - prev));
                    apk.readFully(desc, 0, avail);
                    // The signature is optional; without it the descriptor is 12 bytes.
                    boolean signed = avail >= 4 && le32(desc, 0) == 0x08074b50;
                    int d = signed ? 16 : 12;
                    if (avail < d) {
                        throw new IOException("a zip entry's data descriptor is cut short");
                    }
                    // Only the compressed size changes; CRC and raw size stay, since the inflated
                    // bytes are the same.
                    put32(desc, signed ? 8 : 4, csize);
                    writer.write(desc, 0, d);
                    // The descriptor's bytes in the APK are now consumed.
                    prev += d;
                }

                // The local header's compressed size, unless it is left zero for a data descriptor.
                if (le32(entry, 18) != 0 || (flag & 8) == 0) {
                    // Writer.patch flushes, writes in place and moves back to the end.
                    byte[] field = new byte[4];
                    put32(field, 0, csize);
                    writer.patch(newStart + 18, field);
                }
            }
            if (prev > cenOffset) {
                throw new IOException("the zip's entries overlap its central directory");
            }
            // A gap whose last 16 bytes are the signing-block footer is not copied; any other gap
            // is.
            if (prev < cenOffset && !signingBlock(apk, prev, cenOffset - prev)) {
                copyRange(apk, prev, cenOffset - prev, writer, buf);
            }
            // New offset of the central directory.
            long cenAt = writer.pos();
            // Headers are edited in their central-directory order; only fixed-width fields change,
            // so cenSize stays the same.
            for (long[] eo : order) {
                int cd = (int) eo[0];
                put32(cen, cd + 20, newSize[cd]);
                long os = newOffset[cd];
                // 0xffffffff would read as a zip64 marker.
                if (os > 0xfffffffeL) {
                    // Real (zip64) headers would be needed here; not taken.
                    throw new IOException("the zip comes to more than zip64-free offsets reach");
                }
                put32(cen, cd + 42, os);
            }
            writer.write(cen, 0, cenSize);
            // The bytes between the central directory's end and the end record, eocdAt - cenEnd of
            // them.
            copyRange(apk, cenEnd, eocdAt - cenOffset - cenLen, writer, buf);
            if (cenAt > 0xfffffffeL) {
                throw new IOException("the zip comes to more than zip64-free offsets reach");
            }
            // Only the central directory offset changes; counts and size stay.
            put32(tail, eocd + 16, cenAt);
            // The end record and its comment, as read except for the offset.
            writer.write(tail, eocd, tailLen - eocd);
            writer.flush();
            ok = true;
        } finally {
            if (!ok) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
        }
    }

    /**
     * Inflates an entry's data and deflates it again into {@code out},
     * checking the inflated size and CRC against the entry's, and returns the
     * new compressed size.
     */
    private static long redeflate(
            RandomAccessFile in,
            long start,
            long len,
            long rawSize,
            long rawCrc,
            Writer out
    ) throws IOException {
        // Inflated bytes go through CrcDeflateSink, which updates crc and feeds z in the same
        // call, so the entry is checked and deflated again in one pass without holding it whole.
        CRC32 crc = new CRC32();
        Deflating z = new Deflating(out::write);
        long n = inflate(slice(in, start, len), len, new CrcDeflateSink(crc, z));
        // finish writes the last deflated bytes into out and returns their total.
        long written = z.finish();
        // Checked after writing; on a mismatch the exception makes repack delete the output.
        if (n != rawSize || crc.getValue() != rawCrc) {
            throw new IOException("a zip entry's data is not its size or CRC");
        }
        return written;
    }

    private static void check(
            RandomAccessFile out,
            long start,
            long csize,
            long rawSize,
            long rawCrc
    ) throws IOException {
        // The data just written is read back and inflated into a CRC only, through Forwarder kind
        // 0.
        CRC32 crc = new CRC32();
        // slice seeks the file, so the position the Writer relies on is saved and put back.
        long p = out.getFilePointer();
        long n = inflate(slice(out, start, csize), csize, new Forwarder(0, crc));
        out.seek(p);
        if (n != rawSize || crc.getValue() != rawCrc) {
            throw new IOException("the deflater's output does not inflate to the entry");
        }
    }

    private static boolean signingBlock(
            RandomAccessFile in,
            long start,
            long size
    ) throws IOException {
        if (size < 32) {
            return false;
        }
        byte[] footer = new byte[16];
        // The footer is the gap's last 16 bytes.
        in.seek(start + size - 16);
        in.readFully(footer);
        return Arrays.equals(footer, "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * An InputStream over n bytes at at; each read seeks first, which moves f's file pointer for
     * its other users.
     */
    private static InputStream slice(
            RandomAccessFile f,
            long at,
            long n
    ) {
        return new InputStream() {
            long p = at;
            long left = n;

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                // Ends after n bytes even when the file goes on.
                if (left == 0) {
                    return -1;
                }
                int want = (int) Math.min(len, left);
                f.seek(p);
                f.readFully(buf, off, want);
                p += want;
                left -= want;
                return want;
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                if (read(b, 0, 1) < 0) {
                    return -1;
                }
                return b[0] & 255;
            }
        };
    }

    /**
     * Copies exactly len bytes; readFully throws EOFException if the file is shorter.
     */
    private static void copyRange(
            RandomAccessFile in,
            long start,
            long len,
            Writer out,
            byte[] buf
    ) throws IOException {
        in.seek(start);
        long left = len;
        while (left > 0) {
            int n = (int) Math.min(buf.length, left);
            in.readFully(buf, 0, n);
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /** Deflates what is written to it into a {@link Sink}. */
    public static final class Deflating {
        /**
         * One jzlib deflater per instance; finish ends it, so each instance makes exactly one
         * stream.
         */
        private final Deflater deflater = new Deflater();
        /**
         * Input is gathered here and deflated only when full or at finish.
         */
        private final byte[] inBuf = new byte[BUF];
        private final byte[] outBuf = new byte[BUF];
        private final Sink out;
        /**
         * Bytes waiting in inBuf.
         */
        private int fill;
        /**
         * Deflated bytes handed to out so far, returned by finish.
         */
        long written;

        public Deflating(Sink out) {
            this.out = out;
            // A raw deflate stream (negative window bits), as Inflater(true) reads it.
            deflater.init(LEVEL, -WINDOW_BITS, MEM_LEVEL);
        }

        /**
         * @param flush a zlib flush value
         */
        private void run(int flush) throws IOException {
            // Hands the whole pending inBuf to the deflater; run does not return until it is
            // taken.
            deflater.setInput(inBuf, 0, fill, false);
            int r = 0;
            for (; ; ) {
                // A fresh output window each pass; next_out_index then tells how many bytes were
                // filled.
                deflater.setOutput(outBuf);
                r = deflater.deflate(flush);
                int got = deflater.next_out_index;
                if (got > 0) {
                    out.write(outBuf, 0, got);
                    written += got;
                }
                // Z_STREAM_END comes with Z_FINISH once the whole stream is out.
                if (r == 1 /* Z_STREAM_END */) {
                    break;
                }
                if (r != 0 /* Z_OK */ && r != -5 /* Z_BUF_ERROR */) {
                    throw new IOException("the deflater failed: " + r);
                }
                // Without a flush, output space left over means all input was taken; a full outBuf
                // may mean more is pending, so the loop goes on.
                if (flush == 0 /* Z_NO_FLUSH */ && deflater.avail_out > 0) {
                    // The input has all been taken.
                    break;
                }
                // A buffer error with no output means no progress, which would otherwise loop
                // forever.
                if (r == -5 /* Z_BUF_ERROR */ && got == 0) {
                    throw new IOException("the deflater went no further");
                }
            }
            fill = 0;
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            int i = off;
            int n = len;
            while (n > 0) {
                // Copies as much as fits; a full buffer is deflated before the rest is copied.
                int want = Math.min(n, inBuf.length - fill);
                System.arraycopy(buf, i, inBuf, fill, want);
                i += want;
                n -= want;
                fill += want;
                if (fill == inBuf.length) {
                    run(0 /* Z_NO_FLUSH */);
                }
            }
        }

        /** @return the number of deflated bytes written */
        public long finish() throws IOException {
            // Z_FINISH runs until the remaining input and the stream's end are written.
            run(4 /* Z_FINISH */);
            // Frees the deflater, so finish is the last call on this instance.
            deflater.end();
            return written;
        }
    }

    /**
     * Reads the old blob at any position through one cached window of BUF * 4 bytes, refilled
     * whenever a read starts outside it.
     */
    public static final class OldReader {
        private final RandomAccessFile file;
        private final long size;
        private final byte[] buf = new byte[BUF * 4];
        /**
         * -1 until the first window is loaded.
         */
        private long start = -1;
        private int len;

        public OldReader(RandomAccessFile file, long size) {
            this.file = file;
            this.size = size;
        }

        /**
         * Reads {@code n} bytes of the old blob at {@code at}; bytes below 0 or
         * past its end read as zeros.
         */
        public void read(long at, byte[] into, int n) throws IOException {
            int at2 = 0;
            for (; at2 < n; ) {
                // Parts outside the blob read as zeros: at = -3, n = 5 gives three zeros, then
                // bytes 0 and 1 of the blob.
                if (at < 0 || at >= size) {
                    int take = n - at2;
                    if (at < 0) {
                        // Below 0 only the bytes up to position 0 are zeros; at or past size all
                        // the rest are.
                        take = (int) Math.min(take, -at);
                    }
                    Arrays.fill(into, at2, at2 + take, (byte) 0);
                    at2 += take;
                    at += take;
                    continue;
                }
                // Loads a new window starting at at.
                if (this.start < 0 || at < this.start || at >= this.start + len) {
                    this.start = at;
                    // size - at is positive here, since at < size.
                    len = (int) Math.min(buf.length, size - at);
                    file.seek(at);
                    file.readFully(buf, 0, len);
                }
                // Takes up to the window's end; the loop reloads for the rest.
                int take = (int) Math.min(n - at2, this.start + len - at);
                System.arraycopy(buf, (int) (at - this.start), into, at2, take);
                at2 += take;
                at += take;
            }
        }
    }

    /**
     * Buffers writes to a RandomAccessFile and tracks the logical position, so callers can note
     * offsets before the bytes are flushed.
     */
    public static final class Writer {
        private final RandomAccessFile file;
        private final byte[] buf = new byte[BUF];
        /**
         * File offset where buf's content will go; the file pointer equals it between calls.
         */
        private long flushed;
        private int fill;

        public Writer(RandomAccessFile file) throws IOException {
            this.file = file;
            // Writing starts at the file's current pointer.
            this.flushed = file.getFilePointer();
        }

        public long pos() {
            return flushed + fill;
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            // A write at least a buffer long goes straight to the file after what is buffered,
            // keeping the order.
            if (len >= this.buf.length) {
                flush();
                file.write(buf, off, len);
                flushed += len;
                return;
            }
            // Flushes when the new bytes would not fit.
            if (fill + len > this.buf.length) {
                flush();
            }
            System.arraycopy(buf, off, this.buf, fill, len);
            fill += len;
        }

        public void flush() throws IOException {
            if (fill > 0) {
                file.write(buf, 0, fill);
                flushed += fill;
                fill = 0;
            }
        }

        /**
         * Overwrites bytes already written; flushing first keeps the buffer from overwriting the
         * patch later, and seeking back to flushed makes writes go on at the end.
         */
        public void patch(long at, byte[] bytes) throws IOException {
            flush();
            file.seek(at);
            file.write(bytes);
            file.seek(flushed);
        }
    }

    /**
     * Reads the delta's stream after the header as chunks: u32 raw_len, u32 packed_len, then
     * packed_len bytes of raw deflate that inflate to raw_len; a chunk with raw_len 0 ends it.
     */
    public static final class Chunks {
        private final DataInputStream in;
        private final Inflater inf = new Inflater(true);
        /**
         * One byte more than CHUNK, so a chunk that inflates past CHUNK shows as got > rawLen
         * instead of stopping right at the limit.
         */
        private final byte[] raw = new byte[CHUNK + 1];
        /**
         * Grows to the largest packed chunk seen, never past PACKED_MAX = 1048576 + 4096 =
         * 1052672.
         */
        private byte[] packed = new byte[BUF];
        /**
         * Read position and length of the inflated data in raw.
         */
        private int pos;
        private int len;

        public Chunks(DataInputStream in) {
            this.in = in;
        }

        /** Reads and inflates the next chunk; returns false at the end chunk. */
        private boolean next() throws IOException {
            long rawLen;
            long packedLen;
            try {
                rawLen = readU32(in);
                packedLen = readU32(in);
            } catch (EOFException e) {
                throw new IOException("the delta has no end chunk");
            }
            if (rawLen == 0) {
                // The end chunk must have packed_len 0 and be the last bytes of the delta.
                if (packedLen != 0 || in.read() >= 0) {
                    throw new IOException("the delta goes on after its end chunk");
                }
                return false;
            }
            if (rawLen > CHUNK) {
                throw new IOException(
                        "a chunk of " + rawLen + " bytes, more than " + CHUNK);
            }
            if (packedLen > PACKED_MAX) {
                throw new IOException("a chunk of " + packedLen + " packed bytes, more than a chunk can be");
            }
            if (packed.length < packedLen) {
                packed = new byte[(int) packedLen];
            }
            readFully(in, packed, (int) packedLen, "the delta has no end chunk (a chunk is cut short)");
            // The same inflater is reset for each chunk.
            inf.reset();
            inf.setInput(packed, 0, (int) packedLen);
            int got = 0;
            try {
                while (!inf.finished() && got < raw.length) {
                    int n = inf.inflate(raw, got, raw.length - got);
                    // Stops when the packed bytes run out before the stream ends; the check below
                    // reports it.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                        break;
                    }
                    got += n;
                }
            } catch (DataFormatException e) {
                throw new IOException("a chunk does not inflate: " + e.getMessage());
            }
            // The stream must end, give exactly raw_len bytes and use every packed byte.
            if (!inf.finished() || got != rawLen || inf.getRemaining() != 0) {
                throw new IOException("a chunk does not inflate to its raw_len");
            }
            len = got;
            pos = 0;
            return true;
        }

        /**
         * Fills exactly n bytes from successive chunks; if the stream ends before that it throws.
         */
        public void read(byte[] buf, int n) throws IOException {
            int at = 0;
            for (; at < n; ) {
                while (pos == len) {
                    if (!next()) {
                        throw new IOException("the delta's stream ends early");
                    }
                }
                int take = Math.min(n - at, len - pos);
                System.arraycopy(raw, pos, buf, at, take);
                at += take;
                pos += take;
            }
        }

        /**
         * Call once after the last read: every inflated byte must be used and the next chunk must
         * be the end chunk; the inflater is freed either way.
         */
        public void end() throws IOException {
            try {
                if (pos != len || next()) {
                    throw new IOException("the delta's stream goes on past made_size");
                }
            } finally {
                inf.end();
            }
        }
    }

    /**
     * Makes {@code madeSize} bytes from the delta's records: each record adds
     * {@code sizeA} bytes of the delta to as many of the old blob's, copies
     * {@code sizeB} bytes of the delta as they are, then moves the position in
     * the old blob by {@code owa}.
     */
    private static void patch(
            Chunks chunks,
            OldReader old,
            long madeSize,
            DeflatingSink out
    ) throws IOException {
        // Each record starts with three little-endian 64-bit numbers: sizeA, sizeB, owa.
        byte[] r = new byte[24];
        byte[] raw = new byte[BUF];
        byte[] old2 = new byte[BUF];
        // sis counts made bytes; owp is the position in the old blob, which may go below 0 or past
        // its end, where OldReader gives zeros.
        long sis = 0;
        long owp = 0;
        for (; sis < madeSize; ) {
            // Record headers and their data come from the same stream: header, sizeA bytes, then
            // sizeB bytes.
            chunks.read(r, 24);
            long sizeA = le64(r, 0);
            long sizeB = le64(r, 8);
            long owa = le64(r, 16);
            if (Math.abs(sizeA) >= (1L << 53) || Math.abs(sizeB) >= (1L << 53)
                    || owa >= (1L << 53) || owa < -(1L << 53)) {
                throw new IOException("a record's number is too large");
            }
            if (sizeA < 0 || sizeB < 0) {
                throw new IOException("a record with a negative length");
            }
            // The record must fit in the bytes still to make; the subtractions avoid overflowing
            // sis + sizeA + sizeB.
            if (sizeA > madeSize - sis || sizeB > madeSize - sis - sizeA) {
                throw new IOException("a record goes past made_size");
            }
            for (long i = sizeA; i > 0; ) {
                int n = (int) Math.min(i, BUF);
                chunks.read(raw, n);
                old.read(owp, old2, n);
                for (int j = 0; j < n; j++) {
                    // Byte addition wraps at 256: a delta byte 0xFF plus an old byte 0x02 gives
                    // 0x01.
                    raw[j] += old2[j];
                }
                out.write(raw, 0, n);
                i -= n;
                // The old position moves along with each added byte.
                owp = Math.addExact(owp, n);
            }
            for (long i = sizeB; i > 0; ) {
                int n = (int) Math.min(i, BUF);
                chunks.read(raw, n);
                out.write(raw, 0, n);
                i -= n;
            }
            sis += sizeA + sizeB;
            // owa may be negative, moving back in the old blob.
            owp = Math.addExact(owp, owa);
        }
        // Exactly madeSize bytes were made; the stream must end here too.
        chunks.end();
    }

}
