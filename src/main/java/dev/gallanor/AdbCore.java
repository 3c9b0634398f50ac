package dev.gallanor;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the ADB relay over a native socket: calls, followed topics and
 * chunked reads, each matched by its own id.
 */
final class AdbCore {

	private AdbCore() {
	}

	/** Gets a followed topic's value, again on every change. */
	public interface Follow {
		void value(Object live);
	}

	/**
	 * The answer a call is closed with, one of the two. {@code code} is a
	 * machine-readable reason, empty when there is none.
	 */
	public interface Answer {
		/** The call succeeded; {@code ok} is the answer's value, JSON or null. */
		void ok(Object ok);

		/** The call failed with {@code why}. */
		void error(String why);

		/**
		 * The call failed with {@code why}, and {@code code} is a
		 * machine-readable reason, empty when there is none. Defaults to
		 * dropping the code.
		 */
		default void error(String why, String code) {
			error(why);
		}
	}

	/**
	 * One counter serves calls, topics and parts alike, so an id names one entry in only one of
	 * the three maps. Ids start positive, so the -1 that says() uses for a missing id never
	 * matches an entry.
	 */
	private static final AtomicLong taken = new AtomicLong(1_000_000_000L);
	private static final ConcurrentHashMap<Long, Answer> calls = new ConcurrentHashMap<>();

	/** A followed topic: the value as last given, and who follows it. */
	public static final class Topic {
		final Follow follow;

		Object value;

		public Topic(Follow follow) {
			this.follow = follow;
		}

	}

	private static final ConcurrentHashMap<Long, Topic> topics = new ConcurrentHashMap<>();

	private static final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Sends a call; its answer, if one is wanted, lands on the main thread.
	 * A call that could not be sent is answered with the error at once.
	 */
	public static void call(String what, JSONObject params, Answer to) {
		var id = taken.getAndIncrement();
		// The answer is registered before sending, so an answer that comes back before send()
		// returns still finds it.
		if (to != null) calls.put(id, to);
		try {
			var to_relay = new JSONObject();

			to_relay.put("id", id);

			to_relay.put("call", what);

			to_relay.put("params", params == null ? new JSONObject() : params);

			send(to_relay.toString());

			return;
		} catch (Throwable broke) {
			// Removed so a failed call is never answered twice. The error is posted so it lands on
			// the main thread, like any other answer.
			calls.remove(id);

			if (to != null) main.post(() -> to.error(String.valueOf(broke)));

			return;
		}
	}


	/**
	 * Follow one topic: its values arrive on {@code to}. Returns the id that
	 * names it for {@link #unfollow}, or -1 when it could not be sent.
	 */
	public static long follow(String topic, Follow to) {
		var id = taken.getAndIncrement();
		// Registered before sending, so the topic's first value is not dropped.
		topics.put(id, new Topic(to));
		try {
			var to_relay = new JSONObject();

			to_relay.put("id", id);

			to_relay.put("subscribe", new JSONObject().put("topic", topic));

			send(to_relay.toString());

			return id;
		} catch (Throwable broke) {
			topics.remove(id);

			Host.log("adb core: " + broke);

			return -1;
		}
	}

	/** Stop a followed topic's values. An unknown id does nothing. */
	public static void unfollow(long id) {
		// Removing first means a second unfollow sends nothing. Values still arriving for this id
		// find no topic in take() and are dropped.
		if (topics.remove(id) == null) return;

		try {
			send(new JSONObject().put("id", id).put("unsubscribe", true).toString());
		} catch (Throwable broke) {
			Host.log("adb core: " + broke);
		}
	}

	/** A part running: who gets its chunks, and the whole's size (-1 when unknown). */
	public static final class Part {
		final NativeViews.Answers to;

		final double size;

		public Part(NativeViews.Answers to, double size) {
			this.to = to;
			this.size = size;
		}

	}

	private static final ConcurrentHashMap<Long, Part> parts = new ConcurrentHashMap<>();

	/**
	 * Ask for one stretch of a chunked result: the {@code call} and params of
	 * {@code browse}, with the offset and length bound in. The chunks arrive
	 * on {@code to}. Returns what cancels the part, or null when it could not
	 * be asked.
	 */
	public static Runnable read(String browse, long off, int len, NativeViews.Answers to) {
		var id = taken.getAndIncrement();
		try {
			var asked = new JSONObject(browse);

			var params = new JSONObject(asked.getJSONObject("params").toString());

			params.put("offset", off);

			params.put("length", len);

			// A missing, zero or negative size becomes -1, for unknown: a size of 0 gives -1.
			var size = asked.optDouble("size", 0);

			// The part is registered before sending, so its first chunk can find it.
			parts.put(id, new Part(to, size > 0 ? size : -1));

			var to_relay = new JSONObject();

			to_relay.put("id", id);

			to_relay.put("call", asked.getString("call"));

			to_relay.put("params", params);

			send(to_relay.toString());
		} catch (Throwable broke) {
			parts.remove(id);

			Host.log("adb core: a part not asked: " + broke);

			return null;
		}

		return () -> {
			// Removing first means only one of this cancel and the part's end takes effect.
			// Running the cancel again does nothing.
			if (parts.remove(id) == null) return;

			try {
				send(new JSONObject().put("id", id).put("cancel", true).toString());
			} catch (Throwable broke) {
				Host.log("adb core: " + broke);
			}
		};
	}

	/**
	 * Everything the socket sends comes here, on its reader's thread: a
	 * part's chunks are handed on right here, every other message is taken
	 * on the main thread.
	 */
	public static void says(byte[] head, byte[] data) {
		JSONObject message;

		try {
			message = new JSONObject(new String(head, StandardCharsets.UTF_8));
		} catch (Exception unreadable) {
			Host.log("adb core: an unreadable message: " + unreadable);

			return;
		}

		var id = message.optLong("id", -1);

		// Chunks go straight on from the reader's thread without waiting on the main thread. Only
		// parts are looked up here.
		var part = parts.get(id);
		if (part != null) {
			end(id, part, message, data);

			return;
		}

		main.post(() -> take(id, message));
	}

	/** Sends one message over the native socket. */
	public static native void send(String text);

	/**
	 * Applies one delta to a value: {@code set}, {@code append} or
	 * {@code remove} at its {@code path}. Returns the value after it.
	 */
	public static Object apply(Object current, JSONObject delta) {
		if (delta == null) return current;

		var path = delta.optJSONArray("path");

		var steps = path == null ? 0 : path.length();

		var value = current;
		// With a path, the value is changed in place and returned as the same object. A step that
		// lands on a missing or non-container value changes nothing. With path ["a", 0, "b"], the
		// walk reaches a[0] and then acts on its "b".
		if (steps != 0) {
			Object where = value;

			for (var i = 0; i < steps - 1; i++) where = step(where, path.opt(i));

			var last = path.opt(steps - 1);

			try {
				if (delta.has("set")) {
					if (where instanceof JSONObject what) what.put(String.valueOf(last), delta.opt("set"));

					else if (where instanceof JSONArray these) these.put(((Number) last).intValue(), delta.opt("set"));
				} else if (delta.has("append")) {
					var what = step(where, last);

					var these = delta.optJSONArray("append");

					if (what instanceof JSONArray these_too)
						for (var push = 0; these != null && push < these.length(); push++)
							these_too.put(these.opt(push));

				} else if (delta.has("remove")) {
					if (where instanceof JSONObject what) what.remove(String.valueOf(last));

					else if (where instanceof JSONArray these) these.remove(((Number) last).intValue());

				}
			} catch (Exception lost) {
				Host.log("adb core: a delta not applied: " + lost);
			}
		} else if (delta.has("set")) value = delta.opt("set");

		else {
			if (delta.has("append") && value instanceof JSONArray these) {
				var more = delta.optJSONArray("append");

				for (var push = 0; more != null && push < more.length(); push++) these.put(more.opt(push));

			}
			if (delta.has("remove")) value = null;
		}

		return value;
	}

	/** One step down a path: what an object holds by name, what a list by
	 * place -- null where the value is neither. */
	private static Object step(Object value, Object by) {
		if (value instanceof JSONObject these) return these.opt(String.valueOf(by));

		if (value instanceof JSONArray these && by instanceof Number place) return these.opt(place.intValue());

		return null;
	}

	/** A part's message: a chunk of data, or its end, told with the whole's
	 * size or as a failure (-2). */
	private static void end(long id, Part part, JSONObject message, byte[] data) {
		if (message.has("value")) {
			// An empty chunk is not passed on. The true flag marks that more may follow.
			if (data != null && data.length > 0) part.to.answer(data, part.size, true);

		} else if (parts.remove(id) != null)
			if (message.has("error")) {
				Host.log("adb core: a part failed: " + why(message.opt("error")));

				part.to.answer(new byte[0], -2, false);
			} else {
				// the answer's total, when it carries one, is the whole's size
				var ok = message.optJSONObject("ok");

				part.to.answer(new byte[0], ok != null && ok.has("total") ? ok.optDouble("total", part.size) : part.size,
						false);
			}

	}

	private static String why(Object error) {
		if (error instanceof JSONObject what) {
			var message = what.optString("message", "");
			// An error object's non-empty message is preferred over the object's own text.
			if (!message.isEmpty()) return message;

		}

		return String.valueOf(error);
	}

	/**
	 * A message taken on the main thread: it closes its call with ok or
	 * error, or updates a followed topic with a value, deltas or an error.
	 */
	private static void take(long id, JSONObject message) {
		var to = calls.get(id);
		// Call ids and topic ids never overlap, so at most one branch matches. A call is answered
		// once and then forgotten.
		if (to != null) {
			calls.remove(id);

			if (message.has("error")) to.error(why(message.opt("error")), code(message.opt("error")));

			else to.ok(message.opt("ok"));

		} else {
			var live = topics.get(id);
			if (live == null) return;
			if (message.has("value")) live.value = message.opt("value");

			else if (message.has("delta")) {
				var hits = message.optJSONArray("delta");

				if (hits != null)
					for (var i = 0; i < hits.length(); i++) live.value = apply(live.value, hits.optJSONObject(i));

			} else if (message.has("error")) live.value = null;

			else return;
			live.follow.value(live.value);
		}
	}

	/** An error's machine-readable code, empty when it carries none. */
	private static String code(Object error) {
		if (error instanceof JSONObject what) return what.optString("code", "");

		return "";
	}
}
