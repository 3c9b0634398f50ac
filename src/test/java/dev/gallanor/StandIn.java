package dev.gallanor;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/** The native core stand-in's log (MBUI_STANDIN_LOG), from where a test began to read it. */
final class StandIn {
    private static final String LOG = System.getenv("MBUI_STANDIN_LOG");
    private final long from;

    StandIn() {
        from = size();
    }

    private static long size() {
        return new java.io.File(LOG).length();
    }

    /** The lines written since this reader began. */
    List<String> lines() {
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile log = new RandomAccessFile(LOG, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, log.length() - from)];
            log.seek(from);
            log.readFully(bytes);
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
                if (!line.isEmpty()) lines.add(line);
        } catch (IOException e) {
            // No log yet: no lines.
        }
        return lines;
    }

    /** The first line since this reader began that starts with prefix, waiting up to 5 s while the main looper runs. */
    String await(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        do {
            for (String line : lines()) if (line.startsWith(prefix)) return line;
            // Vsyncs come as the main looper's clock moves.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() < end);
        List<String> heard = lines();
        fail("the core heard no \"" + prefix + "\"; last: " + heard.subList(Math.max(0, heard.size() - 20), heard.size()));
        return null;
    }

    /** Waits up to 5 s, the main looper running, until done holds. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(20)) Shadows.shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }
}
