/*
 * Runs native calls by id so the native side can poll them. call() takes a fresh id, stores a
 * pending Call in the shared concurrent map, then runs the registered handler with a Reply that
 * writes only once. Each reply sets the reply text and state, then announces the id through
 * Native.tell. Callers read state() and result() by id until end() removes the entry. Both maps
 * and the id counter are static and shared across threads.
 */
package dev.gallanor;

/** The native-call table: call(name, arg) creates a call, hands the handler a reply it must
    consume exactly once (later replies are ignored), and resolves when the reply lands. The
    outcome is read with state() and result() and the slot is released with end(). */
public final class Natives {
    private Natives() {}

    /** A registered native call: receives the argument string and a reply it must consume exactly
        once. */
    public interface Handler {
        void call(String arg, Reply reply);
    }

    /** The registered natives: name to handler. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Handler> handlers =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** One call: state is 0 while pending, 1 on ok, -1 on failure; said holds the reply text. */
    public static final class Call {
        /**
         * Holds 0 until the first reply arrives, and never changes after that, because the Reply
         * writes only once.
         */
        volatile int state;
        volatile String said = "";

        private Call() {}
    }

    /** Live calls by id, until end() releases them. */
    private static final java.util.concurrent.ConcurrentHashMap<Integer, Call> calls =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Source of call ids; each call gets a fresh one even when names repeat. */
    private static final java.util.concurrent.atomic.AtomicInteger next =
            new java.util.concurrent.atomic.AtomicInteger(1);

    /** Reply to a native call, from any thread: ok or fail, exactly once (later replies ignored). */
    public interface Reply {
        void ok(String value);
        void fail(String error);
    }

    /** Registers the handler for a native call name. */
    public static void put(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** call(name, arg): creates the call and returns its id immediately; the handler answers on
        its own schedule, a missing name answers failed, and a throwing handler is failed rather
        than crashing the host. Each reply is announced to the native side with the call's id and
        its new state. */
    public static int call(String name, String arg) {
        // Ids start at 1 and are never reused while the counter runs. Past Integer.MAX_VALUE,
        // getAndIncrement wraps to negative values.
        int id = next.getAndIncrement();
        Call c = new Call();
        // The call is stored before the handler runs, so a reply given inside handler.call, or a
        // poll made right after call() returns, finds it.
        calls.put(id, c);
        Handler handler = handlers.get(name);
        Reply reply = new Reply() {
            private boolean said;

            // The check and the set happen together under the reply's own monitor. If two threads
            // reply at once, only the first passes; every later ok or fail returns without
            // touching the Call.
            private boolean once() {
                synchronized (this) {
                    if (said) return false;
                    said = true;
                }
                return true;
            }

            @Override public void ok(String value) {
                if (!once()) return;
                // A null value is stored as the text "null", while a null error in fail becomes
                // "".
                c.said = value == null ? "null" : value;
                // said is written before state. A reader who sees a nonzero state through the
                // volatile read is therefore also sees the reply text.
                c.state = 1;
                Native.tell(10, id, 1);
            }

            @Override public void fail(String error) {
                if (!once()) return;
                c.said = error == null ? "" : error;
                c.state = -1;
                Native.tell(10, id, -1);
            }
        };
        // An unknown name still gets an id. Its call is already failed (state -1) when returned,
        // and it stays stored until end().
        if (handler == null) {
            reply.fail("no native call " + name + " in this app");
            return id;
        }
        try {
            handler.call(arg, reply);
        } catch (Exception e) {
            Host.log("native " + name + ": " + e);
            reply.fail(String.valueOf(e));
        }
        return id;
    }

    /** The call's result text, or "" for an unknown id. */
    public static String result(int id) {
        Call c = calls.get(id);
        // Returns "" for a pending call as well, since said starts empty.
        return c == null ? "" : c.said;
    }

    /** The call's state, or -1 for an unknown id. */
    public static int state(int id) {
        Call c = calls.get(id);
        // An unknown or released id reads the same as a failed call.
        return c == null ? -1 : c.state;
    }

    /**
     * Removal does not stop a pending handler. Its later reply still updates the removed Call and
     * still reaches Native.tell, but state and result then treat the id as unknown.
     */
    public static void end(int id) {
        calls.remove(id);
    }
}
