/*
 * Watches the native heap from one low-priority daemon thread, polling every 30 s until the
 * allocated size reaches LIMIT. Once crash reporting allows it, the thread snapshots native heap,
 * the shell's call counts from CoreProfile.shellStats and per-thread CPU ticks. It then runs a
 * 15-second CoreProfile sample into a cache file and waits for the file's close-write event. It
 * takes the snapshots again and passes the before/after differences, the reduced profile and a
 * one-line summary to Crashes.memoryRunaway. The watch ends after one report or on the first
 * error; nothing restarts it.
 */
package dev.gallanor;

import android.content.Context;
import android.os.Debug;
import android.os.FileObserver;
import android.os.SystemClock;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-heap watch: polls the native heap size and, once it passes
 * {@link #LIMIT}, samples a CPU profile, the shell's call stats and the
 * per-thread CPU ticks, then reports a memory runaway.
 */
final class MemoryWatch {
    /**
     * Holds only static members and is never instantiated.
     */
    private MemoryWatch() {}

    private static final long LIMIT = 1536L << 20; // 1.5 GiB of native heap
    /**
     * A heap that crosses LIMIT can go unnoticed for up to this long.
     */
    private static final long EVERY_MS = 30_000;

    /**
     * Set by the first start call and never reset, so later calls return without making another
     * thread; volatile so those calls see the write.
     */
    private static volatile boolean started;

    /** Starts the watch thread once. */
    public static void start(Context context) {
        if (started) return;
        started = true;
        // Keeping the application context means the long-lived thread does not hold on to whatever
        // shorter-lived context the caller passed.
        Context app = context.getApplicationContext();
        // Kind 0 makes ContextTask run runWatch.
        Thread thread = new Thread(new ContextTask(app, 0), "stillfail-memory");
        // Daemon so the thread never keeps the process alive; minimum priority since it mostly
        // sleeps.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Call counts per name: the first number of each entry in the stats' "calls" table. */
    private static Map<String, Long> calls(JSONObject stats) {
        Map<String, Long> out = new HashMap<>();
        // A null stats (shellStats failed) or one with no "calls" object gives an empty map, so
        // diffs against it treat every name as starting at 0.
        JSONObject counts = stats != null ? stats.optJSONObject("calls") : null;
        if (counts != null) {
            for (Iterator<String> keys = counts.keys(); keys.hasNext();) {
                String name = keys.next();
                JSONArray pair = counts.optJSONArray(name);
                // Values that are not arrays are skipped, and a missing or non-numeric first
                // element counts as 0; e.g. "open": [42, 3] gives open → 42.
                if (pair != null) out.put(name, pair.optLong(0, 0));
            }
        }
        return out;
    }

    /**
     * Public entry that ContextTask kind 0 calls on the watch thread.
     */
    public static void runWatch(Context context) {
        watchMemory(context);
    }

    /** Polls until the native heap crosses LIMIT, then reports a survey if crash reporting is on. */
    private static void watchMemory(Context context) {
        // Any throwable, including an interrupt while sleeping or a failure inside look, ends the
        // watch silently.
        try {
            while (Debug.getNativeHeapAllocatedSize() < LIMIT) Thread.sleep(EVERY_MS);
            // Reporting is only checked after the heap crosses LIMIT; if it is off, the thread
            // exits without surveying.
            if (!Crashes.reporting(context)) return;
            Object[] totals = look(context);
            Crashes.memoryRunaway(context, (String) totals[0], (JSONObject) totals[1]);
        } catch (Throwable ignored) {
        }
    }

    /** Length of the profile sample, and how long to wait for its file to be written. */
    private static final int WINDOW_S = 15;
    /**
     * 75 s in all, giving the profiler 60 s past its 15 s window to close the file.
     */
    private static final int UNTIL_S = WINDOW_S + 60;

    private static String shortName(JSONObject frame) {
        String name = frame.optString("name", "");
        // Cuts from the first '(' on, e.g. "load(url)" becomes "load"; a missing or empty name
        // becomes "(anonymous)".
        int paren = name.indexOf('(');
        if (paren >= 0) name = name.substring(0, paren);
        if (name.isEmpty()) name = "(anonymous)";
        // With funcLine present, appends line and column, e.g. "load@12:4"; a missing funcColumn
        // prints as "null" through opt.
        return frame.has("funcLine")
            ? name + "@" + frame.opt("funcLine") + ":" + frame.opt("funcColumn")
            : name;
    }

    /** Reduces a sampled profile to its hottest functions and stacks. */
    public static JSONObject hottest(String profile) throws org.json.JSONException {
        // Missing "stackFrames" or "samples" throws JSONException, which the caller in look
        // catches.
        JSONObject json = new JSONObject(profile);
        JSONObject frames = json.getJSONObject("stackFrames");
        JSONArray samples = json.getJSONArray("samples");
        // functions: samples whose stack contains them anywhere;
        // stacks: samples per leaf-first stack of at most 12 frames
        Map<String, Integer> selfCount = new HashMap<>();
        Map<String, Integer> stackCount = new HashMap<>();
        int busy = 0;
        for (int s = 0; s < samples.length(); s++) {
            JSONObject sample = samples.optJSONObject(s);
            // Frame ids may be numbers or strings; toString makes both usable as keys into
            // stackFrames.
            String id = sample != null && sample.has("sf")
                ? sample.get("sf").toString() : null;
            List<String> chain = new ArrayList<>();
            // Walks parent links from the sampled leaf frame up to the root, so chain is leaf
            // first; an id absent from stackFrames ends the walk.
            while (id != null) {
                JSONObject frame = frames.optJSONObject(id);
                if (frame == null) break;
                chain.add(shortName(frame));
                id = frame.has("parent") ? frame.get("parent").toString() : null;
            }
            List<String> stack = new ArrayList<>();
            // The synthetic "[root]" frame is dropped; a sample with nothing else counts as idle
            // and adds nothing to busy or the maps.
            for (String frame : chain) if (!frame.equals("[root]")) stack.add(frame);
            if (stack.isEmpty()) continue;
            busy++;
            // The HashSet counts a recursive function once per sample, so no function's percentage
            // can exceed 100.
            for (String name : new java.util.HashSet<>(stack)) selfCount.merge(name, 1, Integer::sum);
            // Keys keep the 12 frames nearest the leaf, joined as e.g. "draw < frame < loop".
            stackCount.merge(String.join(" < ", stack.subList(0, Math.min(12, stack.size()))), 1, Integer::sum);
        }
        // Every percentage divides by all samples, idle ones included; max(1, …) avoids dividing
        // by zero when samples is empty. E.g. 30 busy of 120 samples gives busy_percent 25,
        // truncated by integer division.
        int total = Math.max(1, samples.length());
        JSONObject out = new JSONObject();
        out.put("busy_percent", busy * 100 / total);
        List<Map.Entry<String, Integer>> functions = new ArrayList<>(selfCount.entrySet());
        functions.sort(MemoryWatch::functionsByCount);
        JSONObject lookFns = new JSONObject();
        // Keeps the 25 highest counts, each as a percent of all samples.
        for (int i = 0; i < functions.size() && i < 25; i++) lookFns.put(functions.get(i).getKey(), functions.get(i).getValue() * 100 / total);
        out.put("functions", lookFns);
        List<Map.Entry<String, Integer>> stacks = new ArrayList<>(stackCount.entrySet());
        stacks.sort(MemoryWatch::stacksByCount);
        JSONArray lookStacks = new JSONArray();
        // Keeps the 8 most frequent stacks.
        for (int i = 0; i < stacks.size() && i < 8; i++) lookStacks.put(new JSONObject()
            .put("percent", stacks.get(i).getValue() * 100 / total)
            .put("stack", stacks.get(i).getKey()));
        out.put("stacks", lookStacks);
        return out;
    }

    /**
     * Subtraction sorts descending without overflow because the counts are non-negative and no
     * larger than the number of samples.
     */
    static int functionsByCount(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) { return b.getValue() - a.getValue(); }
    static int stacksByCount(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) { return b.getValue() - a.getValue(); }

    /** Samples a CPU profile, the shell's call stats and thread ticks over
        WINDOW_S seconds; returns {summary line, full report}. */
    private static Object[] look(Context context) throws JSONException {
        // Before snapshots; the same three readings are taken again after the sample so each can
        // be diffed.
        long heapBefore = Debug.getNativeHeapAllocatedSize();
        Map<String, Long> callsBefore = calls(stats());
        Map<String, Object[]> ticksBefore = threadTicks();

        File file = new File(context.getCacheDir(), "memory-runaway.cpuprofile");
        // Deleting first means a file left from an earlier run cannot be read as this run's
        // profile.
        file.delete();
        // elapsedRealtime is monotonic and includes deep sleep, so the window length is not thrown
        // off by wall-clock changes.
        long started = SystemClock.elapsedRealtime();
        CountDownLatch ended = new CountDownLatch(1);
        // Watches the whole cache directory, so the name test keeps writes to other cache files
        // from ending the wait.
        FileObserver marker = new FileObserver(file.getParentFile(), FileObserver.CLOSE_WRITE) {
            @Override public void onEvent(int event, String name) {
                if (file.getName().equals(name)) ended.countDown();
            }
        };
        // Started before the sample is requested so an early close of the file is not missed.
        marker.startWatching();
        try {
            CoreProfile.sample(WINDOW_S, file.getPath());
            // Returns on the file's close-write or after UNTIL_S seconds; a timeout or any error
            // falls through and the survey goes on with whatever file exists.
            ended.await(UNTIL_S, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }
        marker.stopWatching();
        // At least 1 ms, so the per-minute and per-second divisions below never divide by zero.
        long elapsed = Math.max(1, SystemClock.elapsedRealtime() - started);

        long heapAfter = Debug.getNativeHeapAllocatedSize();
        JSONObject statsAfter = stats();
        Map<String, Long> callsAfter = calls(statsAfter);
        Map<String, Object[]> ticksAfter = threadTicks();
        // E.g. 30 MiB of growth over 20,000 ms gives 30 MiB × 60,000 / 20,000 = 90 MiB per minute;
        // a shrinking heap gives a negative rate.
        long deltaPerMinute = (heapAfter - heapBefore) * 60_000 / elapsed;

        List<Map.Entry<String, Long>> deltas = new ArrayList<>();
        for (Map.Entry<String, Long> entry : callsAfter.entrySet()) {
            // Names first seen after the sample count from 0; only rises are kept.
            long delta = entry.getValue() - callsBefore.getOrDefault(entry.getKey(), 0L);
            if (delta > 0) deltas.add(new AbstractMap.SimpleEntry<>(entry.getKey(), delta));
        }
        deltas.sort(MemoryWatch::callsByRise);
        // The 15 largest rises, as a view of the sorted list.
        List<Map.Entry<String, Long>> top = deltas.size() > 15 ? deltas.subList(0, 15) : deltas;

        JSONObject hot = null;
        try {
            // Any failure, such as a missing file or malformed JSON, leaves hot null, and the "js"
            // key is then left out.
            hot = hottest(new String(java.nio.file.Files.readAllBytes(file.toPath()),
                java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        // Removed after reading so the profile does not stay in the cache.
        file.delete();

        JSONObject data = new JSONObject();
        data.put("native_heap_mb", toMegabytes(heapAfter));
        data.put("native_heap_grew_mb_per_min", toMegabytes(deltaPerMinute));
        // Java heap in use is total minus free, truncated to whole MiB like the other sizes.
        data.put("java_heap_mb", toMegabytes(Runtime.getRuntime().totalMemory()
            - Runtime.getRuntime().freeMemory()));
        data.put("window_s", WINDOW_S);
        JSONObject lookCalls = new JSONObject();
        for (Map.Entry<String, Long> entry : top) lookCalls.put(entry.getKey(), entry.getValue());
        data.put("shell_calls", lookCalls);
        List<Map.Entry<String, Long>> allCalls = new ArrayList<>(callsAfter.entrySet());
        allCalls.sort(MemoryWatch::callsByTotal);
        JSONObject lookTotals = new JSONObject();
        // The 20 names with the most calls overall, not just in the window.
        for (int i = 0; i < allCalls.size() && i < 20; i++) lookTotals.put(allCalls.get(i).getKey(), allCalls.get(i).getValue());
        data.put("shell_calls_total", lookTotals);
        JSONObject lookUnanswered = new JSONObject();
        JSONObject afterCalls = statsAfter != null ? statsAfter.optJSONObject("calls") : null;
        if (afterCalls != null) {
            List<Map.Entry<String, Long>> unanswered = new ArrayList<>();
            for (Iterator<String> keys = afterCalls.keys(); keys.hasNext();) {
                String name = keys.next();
                JSONArray pair = afterCalls.optJSONArray(name);
                // The second element of each pair is read as the count still open; only names with
                // a positive count are kept, the 15 largest.
                long open = pair != null ? pair.optLong(1, 0) : 0;
                if (open > 0) unanswered.add(new AbstractMap.SimpleEntry<>(name, open));
            }
            unanswered.sort(MemoryWatch::callsByUnanswered);
            for (int i = 0; i < unanswered.size() && i < 15; i++) lookUnanswered.put(unanswered.get(i).getKey(), unanswered.get(i).getValue());
        }
        data.put("shell_unanswered", lookUnanswered);
        // Handles and SQL entries are copied as they come from the shell stats, without reshaping.
        if (statsAfter != null && statsAfter.has("handles")) data.put("shell_handles", statsAfter.get("handles"));
        if (statsAfter != null && statsAfter.has("sqls")) data.put("shell_sqls", statsAfter.get("sqls"));
        // per-thread CPU ticks over the window, scaled to ticks per second
        List<Object[]> threadDeltas = new ArrayList<>();
        for (Map.Entry<String, Object[]> entry : ticksAfter.entrySet()) {
            Object[] before = ticksBefore.get(entry.getKey());
            // A thread that started during the window diffs against 0; one that ended is absent
            // from the after map and is dropped.
            long delta = (long) entry.getValue()[1] - (before != null ? (long) before[1] : 0);
            threadDeltas.add(new Object[]{entry.getValue()[0], delta});
        }
        threadDeltas.sort(MemoryWatch::threadsByTicks);
        JSONObject lookThreads = new JSONObject();
        for (int i = 0; i < threadDeltas.size() && i < 8; i++)
            lookThreads.put((String) threadDeltas.get(i)[0], (long) threadDeltas.get(i)[1] * 1000 / elapsed);
        data.put("threads", lookThreads);
        if (hot != null) data.put("js", hot);

        StringBuilder line = new StringBuilder();
        // Up to three of the fastest-rising calls, as "name ×count".
        for (int i = 0; i < top.size() && i < 3; i++) {
            if (i > 0) line.append(", ");
            line.append(top.get(i).getKey()).append(" ×").append(top.get(i).getValue());
        }
        // E.g. "native heap 1600 MB, +90 MB/min; shell: open ×42, read ×7", or "quiet" when no
        // call count rose.
        String text = "native heap " + toMegabytes(heapAfter) + " MB, +"
            + toMegabytes(deltaPerMinute) + " MB/min; shell: "
            + (line.length() == 0 ? "quiet" : line);
        return new Object[]{text, data};
    }

    /**
     * Divides by 2^20 and truncates toward zero.
     */
    private static long toMegabytes(long bytes) { return bytes / 1048576; }
    static int callsByRise(Map.Entry<String, Long> a, Map.Entry<String, Long> b) { return Long.compare(b.getValue(), a.getValue()); }
    static int callsByTotal(Map.Entry<String, Long> a, Map.Entry<String, Long> b) { return Long.compare(b.getValue(), a.getValue()); }
    static int callsByUnanswered(Map.Entry<String, Long> a, Map.Entry<String, Long> b) { return Long.compare(b.getValue(), a.getValue()); }
    /**
     * All four comparators sort descending by their long value.
     */
    static int threadsByTicks(Object[] a, Object[] b) { return Long.compare((long) b[1], (long) a[1]); }

    /** {name/tid, utime + stime in clock ticks} per tid from /proc/self/task. */
    private static Map<String, Object[]> threadTicks() {
        Map<String, Object[]> out = new HashMap<>();
        // listFiles returns null when the directory cannot be listed, and the result is then an
        // empty map.
        File[] threads = new File("/proc/self/task").listFiles();
        if (threads == null) return out;
        for (File thread : threads) {
            try {
                String stat = new String(java.nio.file.Files.readAllBytes(
                    new File(thread, "stat").toPath()), java.nio.charset.StandardCharsets.UTF_8);
                // comm may hold spaces/parens: it ends at the LAST ')'
                int open = stat.indexOf('('), close = stat.lastIndexOf(')');
                String comm = stat.substring(open + 1, close);
                // Cutting at close + 2 skips ") ", so rest[0] is the state field and utime and
                // stime land at indices 11 and 12.
                String[] rest = stat.substring(close + 2).split(" ");
                // after comm: state(0) … utime(11) stime(12)
                out.put(thread.getName(), new Object[]{
                    comm + "/" + thread.getName(),
                    Long.parseLong(rest[11]) + Long.parseLong(rest[12])});
            } catch (Exception ignored) {
            }
        }
        // Keyed by thread id; a thread whose stat vanished or failed to parse is skipped.
        return out;
    }

    private static JSONObject stats() {
        try {
            // Any throwable from the native call or the JSON parse gives null, which callers treat
            // as having no stats.
            return new JSONObject(CoreProfile.shellStats());
        } catch (Throwable dead) {
            return null;
        }
    }
}
