package dev.gallanor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times a switch of the bar, from the tap to the first frame of the new
 * layer, and reports it as one "bar_switch" event per switch.
 *
 * Four instants decide the picture, all in nanoseconds:
 *
 *   tap      the finger lift just before the switch, else the switch itself
 *   arrived  the topic's switch landed (per topic)
 *   built    the composed UI left the build
 *   frame    the first Choreographer frame after that
 *
 * Events are only sent while crash reporting has a key and an account.
 */
final class BarTiming {
    private static final String TAG = "StillfailTiming";

    private static volatile Context context;

    private BarTiming() {}

    public static void start(Application app) {
        context = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {
                Window w = a.getWindow();
                Window.Callback c = w.getCallback();
                // The check keeps a window from being wrapped twice; a window with no callback is
                // left alone.
                if (c != null && !(c instanceof Touches)) w.setCallback(new Touches(c));
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Wraps the window's callback to hear touch events; everything passes on. */
    public static final class Touches implements Window.Callback {
        private final Window.Callback in;
        public Touches(Window.Callback in) { this.in = in; }
        /** Notes a finger lift, then passes the event on. */
        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            touched(ev);
            return in.dispatchTouchEvent(ev);
        }
        @Override public boolean dispatchKeyEvent(KeyEvent e) { return in.dispatchKeyEvent(e); }
        @Override public boolean dispatchKeyShortcutEvent(KeyEvent e) { return in.dispatchKeyShortcutEvent(e); }
        @Override public boolean dispatchTrackballEvent(MotionEvent e) { return in.dispatchTrackballEvent(e); }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent e) { return in.dispatchGenericMotionEvent(e); }
        @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent e) { return in.dispatchPopulateAccessibilityEvent(e); }
        @Override public View onCreatePanelView(int f) { return in.onCreatePanelView(f); }
        @Override public boolean onCreatePanelMenu(int f, Menu m) { return in.onCreatePanelMenu(f, m); }
        @Override public boolean onPreparePanel(int f, View v, Menu m) { return in.onPreparePanel(f, v, m); }
        @Override public boolean onMenuOpened(int f, Menu m) { return in.onMenuOpened(f, m); }
        @Override public boolean onMenuItemSelected(int f, MenuItem i) { return in.onMenuItemSelected(f, i); }
        @Override public void onWindowAttributesChanged(WindowManager.LayoutParams a) { in.onWindowAttributesChanged(a); }
        @Override public void onContentChanged() { in.onContentChanged(); }
        @Override public void onWindowFocusChanged(boolean h) { in.onWindowFocusChanged(h); }
        @Override public void onAttachedToWindow() { in.onAttachedToWindow(); }
        @Override public void onDetachedFromWindow() { in.onDetachedFromWindow(); }
        @Override public void onPanelClosed(int f, Menu m) { in.onPanelClosed(f, m); }
        @Override public boolean onSearchRequested() { return in.onSearchRequested(); }
        @Override public boolean onSearchRequested(SearchEvent e) { return in.onSearchRequested(e); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback c) { return in.onWindowStartingActionMode(c); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback c, int t) { return in.onWindowStartingActionMode(c, t); }
        @Override public void onActionModeStarted(android.view.ActionMode m) { in.onActionModeStarted(m); }
        @Override public void onActionModeFinished(android.view.ActionMode m) { in.onActionModeFinished(m); }
        @Override public void onPointerCaptureChanged(boolean h) { in.onPointerCaptureChanged(h); }
        @Override public void onProvideKeyboardShortcuts(java.util.List<android.view.KeyboardShortcutGroup> d, Menu m, int i) { in.onProvideKeyboardShortcuts(d, m, i); }
    }

    /** The last finger lift, in uptime nanos. A switch placed within a
     *  second of it is timed from it. */
    private static volatile long lastUp;

    public static void touched(MotionEvent ev) {
        // Event time is uptime ms; multiplying by 1_000_000 gives ns, so 12_345 ms becomes
        // 12_345_000_000.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP)
            lastUp = ev.getEventTime() * 1_000_000L;
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards on, seen, left and every field of an open switch.
     */
    private static final Object lock = new Object();
    private static final HashSet<String> seen = new HashSet<>();
    /** When each place was last left, to tell how long it was away. */
    private static final HashMap<String, Long> left = new HashMap<>();
    private static final long TAP_MS = 1000;
    /**
     * The longest a switch stays open before the timeout closes it.
     */
    private static final long LONGEST_MS = 3000;
    private static Switch on;
    public static final class Topic {
        final String name;
        /** When the topic joined the switch. */
        final long at;
        long arrived;
        /** bytes -1 = not measured. */
        int bytes = -1;
        String parts = "";
        boolean failed;
        public Topic(String name, long at) { this.name = name; this.at = at; }
    }

    public static final class Switch {
        final String from, to;
        final boolean first;
        final Long awayMs;
        /**
         * tap is lastUp when touched, else the same as placed.
         */
        final long tap, placed;
        final boolean touched;
        long built, frame;
        boolean done;
        /** Keyed by topic id, in arrival order; a repeat is dropped. */
        final LinkedHashMap<Integer, Topic> topics = new LinkedHashMap<>();
        /** Choreographer frame times while the switch is open, at most 200. */
        final List<Long> frames = new ArrayList<>();
        final Choreographer.FrameCallback ticking = new Choreographer.FrameCallback() {
            @Override public void doFrame(long n) {
                synchronized (lock) {
                    // At most 200 frames; at 60 Hz that is about 3.3 s, just past LONGEST_MS. Once
                    // done, the callback stops posting itself again.
                    if (done || frames.size() >= 200) return;
                    frames.add(n);
                }
                // Posting again outside the lock keeps the clock going one frame at a time.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        public Switch(String from, String to, long tap, boolean touched, long placed, boolean first, Long awayMs) {
            this.from = from; this.to = to; this.tap = tap; this.touched = touched;
            this.placed = placed; this.first = first; this.awayMs = awayMs;
        }
    }

    public static void placed(String from, String to, long next) {
        Switch s;
        synchronized (lock) {
            // A new placement closes the open switch as cut, so at most one switch is ever open.
            if (on != null) finish(on, true);
            // An empty origin becomes null: it is sent as JSON null and never recorded as left or
            // seen.
            if (from.isEmpty()) from = null;
            if (from != null) { left.put(from, next); seen.add(from); }
            long prev = lastUp;
            // The lift counts only if it is set and falls 0 to 1 s before the placement. A lift at
            // 5.2 s and a placement at 5.9 s are 0.7 s apart, so the switch is timed from the
            // lift. A later lift, or a gap over a second, times it from the placement.
            boolean touched = prev != 0 && next - prev >= 0 && next - prev <= 1_000_000_000L;
            Long awayMs;
            Long when = left.get(to);
            // Time away is in ms since this place was last left, or null if it never was: left at
            // 10.0 s and back at 12.5 s gives 2500.
            awayMs = when == null ? null : (next - when) / 1_000_000L;
            s = new Switch(from, to, touched ? prev : next, touched, next,
                    seen.add(to), awayMs);
            on = s;
        }
        main.post(() -> postFrame(s));
        // The timeout closes a switch still open after LONGEST_MS. A switch already done returns
        // at once, so a late timeout does nothing.
        main.postDelayed(() -> finishLocked(s), LONGEST_MS);
    }

    public static void decoded(int id, int bytes, String parts, long at) {
        synchronized (lock) {
            Switch s = on;
            // With no switch open, or for a topic that never joined through followed, a decode is
            // ignored.
            if (s == null) return;
            Topic t = s.topics.get(id);
            // Only the first decode of a topic in a switch is measured.
            if (t == null || t.arrived != 0) return;
            t.arrived = at;
            t.bytes = bytes;
            t.parts = parts == null ? "" : parts;
            // A negative byte count marks a failed decode, which still counts as arrived.
            t.failed = bytes < 0;
            settle(s);
        }
    }

    /** Adds a topic to the open switch; false if there is none, it is
     *  already in, or it came more than half a second after the build. */
    public static boolean followed(int id, String name, long at) {
        synchronized (lock) {
            Switch s = on;
            if (s == null || s.done) return false;
            // Topics may still join for half a second after the build: built at 2.0 s, a topic at
            // 2.6 s is refused.
            if (s.built != 0 && at - s.built > 500_000_000L) return false;
            if (s.topics.containsKey(id)) return false;
            s.topics.put(id, new Topic(name, at));
            return true;
        }
    }

    public static void built(String to, long at) {
        Switch s;
        synchronized (lock) {
            s = on;
            // Only the first build of the switch's destination is kept; builds for any other place
            // are ignored.
            if (s == null || !s.to.equals(to) || s.built != 0) return;
            s.built = at;
        }
        // Choreographer registration hops to main.
        main.post(() -> Choreographer.getInstance().postFrameCallback(n -> markFrame(s, n)));
    }

    /** Starts the frame clock of a switch. */
    private static void postFrame(Switch s) {
        Choreographer.getInstance().postFrameCallback(s.ticking);
    }

    /** The first Choreographer frame after the build: stamps it and
     *  settles the switch. */
    private static void markFrame(Switch s, long t) {
        synchronized (lock) {
            s.frame = t;
            settle(s);
        }
    }

    /** Closes a switch once its time is up, taking {@link #lock}. */
    private static void finishLocked(Switch s) {
        synchronized (lock) {
            finish(s, /* cut */ false);
        }
    }

    /** Every topic's arrival is in and the new layer has painted:
     *  there is nothing left to wait for. */
    private static void settle(Switch s) {
        // Called with lock held. A switch with no topics settles on its first frame; a topic that
        // never arrives holds the switch open until the timeout.
        if (s.frame == 0) return;
        for (Topic value : s.topics.values())
            if (value.arrived == 0) return;
        finish(s, false);
    }

    /** Close a switch, measure it once, and send it once. */
    private static void finish(Switch s, boolean cut) {
        // Callers hold lock. done makes this run once per switch, whichever close comes first.
        if (s.done) return;
        s.done = true;
        if (on == s) on = null;
        // Copied under the lock so the report thread reads lists that no longer change.
        List<Topic> topics = new ArrayList<>(s.topics.values());
        List<Long> frames = new ArrayList<>();
        // Only frames up to the first painted frame count; a switch that never painted keeps every
        // frame it saw.
        for (long f : s.frames) if (s.frame == 0 || f <= s.frame) frames.add(f);
        List<Double> gaps = new ArrayList<>();
        for (int i = 1; i < frames.size(); i++)
            gaps.add(Math.round((frames.get(i) - frames.get(i - 1)) / 100_000.0) / 10.0);
        // The tap's wall-clock time is now minus the time since the tap: a tap 250 ms ago gives
        // currentTimeMillis() minus 250.
        long wall = System.currentTimeMillis() - (System.nanoTime() - s.tap) / 1_000_000L;
        // The report is built and sent off the caller's thread.
        new Thread(() -> {
            try {
                JSONObject props = new JSONObject();
                props.put("from", s.from == null ? JSONObject.NULL : s.from);
                props.put("to", s.to);
                props.put("first", s.first);
                if (s.awayMs != null) props.put("away_ms", s.awayMs);
                props.put("touched", s.touched);
                put(props, "place_ms", ms(s.tap, s.placed));
                put(props, "composed_ms", ms(s.tap, s.built));
                put(props, "frame_ms", ms(s.tap, s.frame));
                // cut: the switch was closed early or never painted.
                props.put("cut", cut || s.frame == 0);
                props.put("frames", frames.size());
                Double longest = null;
                for (double g : gaps) if (longest == null || g > longest) longest = g;
                put(props, "longest_frame_ms", longest);
                JSONArray gapArr = new JSONArray();
                // Only the first 30 gaps are sent; frames still counts all of them.
                for (int i = 0; i < gaps.size() && i < 30; i++) gapArr.put(gaps.get(i));
                props.put("frame_gaps_ms", gapArr);
                props.put("topics_count", topics.size());
                JSONArray arr = new JSONArray();
                for (Topic t : topics) {
                    JSONObject row = new JSONObject();
                    row.put("topic", t.name);
                    // core_ms: the topic joined -> it decoded.
                    put(row, "core_ms", ms(t.at, t.arrived));
                    // tap_shown_ms: the tap -> the topic decoded.
                    put(row, "tap_shown_ms", ms(s.tap, t.arrived));
                    if (t.bytes >= 0) row.put("bytes", t.bytes);
                    // parts must be JSON object text; anything else throws, and the catch below
                    // drops the whole report.
                    if (!t.parts.isEmpty()) row.put("parts", new JSONObject(t.parts));
                    if (t.failed) row.put("failed", true);
                    arr.put(row);
                }
                props.put("topics", arr);
                android.util.Log.i(TAG, "bar_switch " + props);
                send(wall, props);
            } catch (Exception e) { /* a report never disturbs showing */ }
        }).start();
    }

    private static Double ms(long from, long to) {
        if (from == 0 || to == 0) return null;
        // Nanoseconds become ms with two decimals: 123_456_789 ns / 10_000 = 12345.68, which
        // rounds to 12346, giving 123.46. Either end at 0 means unset and gives null.
        return Math.round((to - from) / 10_000.0) / 100.0;
    }

    private static void put(JSONObject object, String key, Double value) throws JSONException {
        // org.json removes a key put with null, so NULL keeps the key present with a null value.
        object.put(key, value == null ? JSONObject.NULL : value);
    }

    /** Events go out in groups of BATCH, with a flush after BATCH_MS for
     *  a group that never fills. Sent only while Crashes has a key and
     *  an account. */
    private static final int BATCH = 20;
    private static final long BATCH_MS = 60_000;
    private static final List<JSONObject> waiting = new ArrayList<>();

    private static void send(long at, JSONObject props) throws JSONException {
        // Without a key, a context or an account the event is dropped, not queued.
        if (!Crashes.hasKey()) return;
        final Context ctx = context;
        if (ctx == null) return;
        String who = Crashes.account(ctx);
        if (who == null) return;
        // A copy, so device fields stay out of props. A device field overrides a property of the
        // same name.
        JSONObject all = new JSONObject(props.toString());
        JSONObject device = Crashes.device();
        java.util.Iterator<String> it = device.keys();
        while (it.hasNext()) { String k = it.next(); all.put(k, device.get(k)); }
        JSONObject ev = new JSONObject().put("event", "bar_switch").put("distinct_id", who)
                .put("uuid", java.util.UUID.randomUUID().toString()).put("timestamp", Crashes.iso(at))
                .put("properties", all);
        List<JSONObject> group = null;
        synchronized (waiting) {
            waiting.add(ev);
            // The flush timer is armed only when an event enters an empty queue.
            if (waiting.size() == 1) main.postDelayed(() -> flush(), BATCH_MS);
            // A full group is taken out under the lock and sent on this report thread.
            if (waiting.size() >= BATCH) { group = new ArrayList<>(waiting); waiting.clear(); }
        }
        if (group != null) {
            try {
                Crashes.send(ctx, group);
            } catch (Exception e) { /* a lost group is not retried */ }
        }
    }

    /** The timer came around before the batch filled: flush what is
     *  waiting. */
    private static void flush() {
        final Context ctx = context;
        // With no context, the waiting events stay queued.
        if (ctx == null) return;
        List<JSONObject> group;
        synchronized (waiting) {
            group = new ArrayList<>(waiting);
            waiting.clear();
        }
        // The timer runs on the main thread, so sending moves to a thread of its own.
        if (!group.isEmpty()) new Thread(() -> {
            try {
                Crashes.send(ctx, group);
            } catch (Exception e) { /* a lost group is not retried */ }
        }).start();
    }

}
