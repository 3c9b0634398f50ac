package dev.gallanor;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Input to display: each frame built takes from the core the times of the input it answers
 * (Native.latencyFrame, latencyTimes; ms on the uptime clock, as the touches carried them), and
 * the frame's end on screen closes them. A frame never shown hands its inputs to its successor.
 * Every ROUND inputs, or Host.bench in a bench run, the figures go to the log.
 */
final class Latency {
	private Latency() {}

	private static final int ROUND = 120;
	private static final long[] scratch = new long[256];

	/** Built frames not yet ended, by handle: the input times each answers. */
	private static final HashMap<Integer, long[]> open = new HashMap<>();
	private static int next;
	/** When the frame being built began, on the uptime clock. */
	private static volatile long begun;
	/** Input-to-display times and build-to-display times, in ms, since the last figures. */
	private static long[] waits = new long[ROUND];
	private static int waited, frames;
	private static long builds;

	/** The build of a frame begins. */
	static void frameBegins() {
		begun = SystemClock.uptimeMillis();
	}

	/** The frame just built: a handle for the input it answers, -1 when it answers none. */
	static synchronized int frameBuilt() {
		long frame = Native.latencyFrame();
		if (frame == 0) return -1;
		int n = Math.min(Native.latencyTimes(frame, scratch), scratch.length);
		if (n <= 0) return -1;
		long[] times = Arrays.copyOf(scratch, n + 1);
		times[n] = begun;
		open.put(next, times);
		return next++;
	}

	/** The older frame will never show: its inputs wait for the newer one, or go with none. */
	static synchronized void merged(int older, int newer) {
		long[] was = open.remove(older);
		if (was == null || newer < 0) return;
		long[] now = open.get(newer);
		if (now == null) return;
		// The inputs join; the newer frame's build time stays last.
		long[] both = new long[was.length - 1 + now.length];
		System.arraycopy(was, 0, both, 0, was.length - 1);
		System.arraycopy(now, 0, both, was.length - 1, now.length);
		open.put(newer, both);
	}

	/** The frame is on screen: its inputs' waits count. */
	static synchronized void frameEnds(int handle) {
		long[] times = handle < 0 ? null : open.remove(handle);
		if (times == null) return;
		long now = SystemClock.uptimeMillis();
		builds += now - times[times.length - 1];
		frames++;
		int round = Host.bench > 0 ? Host.bench : ROUND;
		for (int i = 0; i < times.length - 1; i++) {
			if (waited == waits.length) waits = Arrays.copyOf(waits, waited * 2);
			waits[waited++] = now - times[i];
			if (waited >= round) say();
		}
	}

	private static void say() {
		long[] sorted = Arrays.copyOf(waits, waited);
		Arrays.sort(sorted);
		Host.log((Host.bench > 0 ? "BENCH " : "") + "latency: " + waited + " inputs, median "
			+ sorted[waited / 2] + " ms, 90% under " + sorted[waited * 9 / 10] + " ms, worst "
			+ sorted[waited - 1] + " ms; frames shown " + builds / Math.max(1, frames) + " ms after their build began");
		waited = frames = 0;
		builds = 0;
	}
}
