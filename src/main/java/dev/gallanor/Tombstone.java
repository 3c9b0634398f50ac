package dev.gallanor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tombstone a native crash leaves (the protobuf of ApplicationExitInfo's trace) into
 * what a report says: the signal, the abort message, the crashing thread with its frames, and the
 * log's last lines. Forwarder kinds 6 to 10 hand each nested message's fields to the handlers
 * here.
 */
final class Tombstone {
    private Tombstone() {}

    /** Gets a message's fields one by one. */
    interface Each {
        void field(int number, Proto.Field value);
    }

    /** The protobuf wire format, as far as a tombstone needs it. */
    static final class Proto {
        private Proto() {}

        /** A field's value: a number (varint or fixed), or the bytes of a string or message. */
        static final class Field {
            final long number;
            final byte[] bytes;

            Field(long number, byte[] bytes) {
                this.number = number;
                this.bytes = bytes;
            }

            String text() {
                return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
            }
        }

        /** Hands each field of the message to each; malformed bytes throw IllegalArgumentException. */
        static void each(byte[] message, Each each) {
            int[] at = {0};
            while (at[0] < message.length) {
                long key = varint(message, at);
                int number = (int) (key >>> 3);
                switch ((int) (key & 7)) {
                    case 0 -> each.field(number, new Field(varint(message, at), null));
                    case 1 -> each.field(number, new Field(fixed(message, at, 8), null));
                    case 5 -> each.field(number, new Field(fixed(message, at, 4), null));
                    case 2 -> {
                        long length = varint(message, at);
                        if (length < 0 || length > message.length - at[0])
                            throw new IllegalArgumentException("a field runs past its message");
                        byte[] bytes = java.util.Arrays.copyOfRange(message, at[0], at[0] + (int) length);
                        at[0] += (int) length;
                        each.field(number, new Field(0, bytes));
                    }
                    default -> throw new IllegalArgumentException("wire type " + (key & 7));
                }
            }
        }

        private static long varint(byte[] bytes, int[] at) {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (at[0] >= bytes.length) throw new IllegalArgumentException("a varint runs out");
                byte b = bytes[at[0]++];
                value |= (long) (b & 0x7f) << shift;
                if (b >= 0) return value;
            }
            throw new IllegalArgumentException("a varint too long");
        }

        private static long fixed(byte[] bytes, int[] at, int size) {
            if (at[0] + size > bytes.length) throw new IllegalArgumentException("a number runs out");
            long value = 0;
            for (int i = 0; i < size; i++) value |= (long) (bytes[at[0]++] & 0xff) << (8 * i);
            return value;
        }
    }

    /** A log line. */
    static final class Log {
        int priority;
        String tag = "", message = "";
    }

    /** A thread and its backtrace. */
    static final class Thread {
        int id;
        String name = "";
        final List<Frame> frames = new ArrayList<>();
    }

    /** A frame of a backtrace. */
    static final class Frame {
        long relPc, offset;
        String function = "", file = "";
    }

    /** Kind 6: an entry of the threads map (1 its id, 2 the thread). */
    static void threadEntry(Map<Integer, Thread> threads, int number, Proto.Field value) {
        if (number != 2) return;
        Thread thread = new Thread();
        Proto.each(value.bytes, new Forwarder(9, thread));
        threads.put(thread.id, thread);
    }

    /** Kind 7: a log buffer (1 its name, 2 a message). */
    static void logBuffer(List<Log> logs, int number, Proto.Field value) {
        if (number != 2) return;
        Log log = new Log();
        Proto.each(value.bytes, new Forwarder(8, log));
        logs.add(log);
    }

    /** Kind 8: a log message (4 priority, 5 tag, 6 text). */
    static void logMessage(Log log, int number, Proto.Field value) {
        switch (number) {
            case 4 -> log.priority = (int) value.number;
            case 5 -> log.tag = value.text();
            case 6 -> log.message = value.text();
            default -> {}
        }
    }

    /** Kind 9: a thread (1 id, 2 name, 4 a frame of its current backtrace). */
    static void thread(Thread thread, int number, Proto.Field value) {
        switch (number) {
            case 1 -> thread.id = (int) value.number;
            case 2 -> thread.name = value.text();
            case 4 -> {
                Frame frame = new Frame();
                Proto.each(value.bytes, new Forwarder(10, frame));
                thread.frames.add(frame);
            }
            default -> {}
        }
    }

    /** Kind 10: a frame (1 relative pc, 4 function, 5 offset in it, 6 file). */
    static void frame(Frame frame, int number, Proto.Field value) {
        switch (number) {
            case 1 -> frame.relPc = value.number;
            case 4 -> frame.function = value.text();
            case 5 -> frame.offset = value.number;
            case 6 -> frame.file = value.text();
            default -> {}
        }
    }

    /** The report of a tombstone: pid, tid, signal, code, fault address, abort, thread, frames, log. */
    static JSONObject read(byte[] tombstone) throws JSONException {
        JSONObject report = new JSONObject();
        Map<Integer, Thread> threads = new TreeMap<>();
        List<Log> logs = new ArrayList<>();
        Proto.each(tombstone, (number, value) -> {
            try {
                switch (number) {
                    case 5 -> report.put("pid", value.number);
                    case 6 -> report.put("tid", value.number);
                    case 10 -> Proto.each(value.bytes, (n, v) -> {
                        try {
                            // 2 the signal's name, 4 its code's, 9 the fault address
                            if (n == 2) report.put("signal", v.text());
                            else if (n == 4) report.put("code", v.text());
                            else if (n == 9) report.put("fault_address", "0x" + Long.toHexString(v.number));
                        } catch (JSONException e) {
                            throw new IllegalArgumentException(e);
                        }
                    });
                    case 14 -> report.put("abort", value.text());
                    case 16 -> Proto.each(value.bytes, new Forwarder(6, threads));
                    case 18 -> Proto.each(value.bytes, new Forwarder(7, logs));
                    default -> {}
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
        Thread crashed = threads.get(report.optInt("tid", -1));
        if (crashed != null) {
            report.put("thread", crashed.name);
            JSONArray frames = new JSONArray();
            for (int i = 0; i < crashed.frames.size(); i++) {
                Frame f = crashed.frames.get(i);
                frames.put(String.format(java.util.Locale.ROOT, "#%02d pc %016x %s%s", i, f.relPc, f.file,
                    f.function.isEmpty() ? "" : " (" + f.function + "+" + f.offset + ")"));
            }
            report.put("frames", frames);
        }
        // The last 20 lines of the log.
        JSONArray log = new JSONArray();
        for (Log line : logs.subList(Math.max(0, logs.size() - 20), logs.size()))
            log.put(line.tag + ": " + line.message);
        report.put("log", log);
        return report;
    }
}
