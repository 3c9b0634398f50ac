package dev.gallanor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Firebase Cloud Messaging: sets up Firebase, hands the token on and
 *  shows the notices that arrive, asking the core about each one. */
final class Push {
    private Push() {}

    /** How long bring waits for the core, in all. */
    private static final long BRING_MS = 8_000;
    /** How long onNewToken waits for the core to register the token. */
    private static final long REGISTER_MS = 30_000;
    /** How long shown waits for the core to decide. */
    private static final long SHOWN_MS = 5_000;

    /** When a notice last woke the core, in elapsedRealtime; 0 before. */
    private static long woke;

    /** Sets up the default Firebase app once; false when this package
     *  has no Firebase app id. */
    public static synchronized boolean init(Context context) {
        Context app = context.getApplicationContext();
        String appId = appId(app);
        if (appId.isEmpty()) return false;
        // The check and the synchronized lock together keep a second call from initialising the
        // default app again, which Firebase rejects.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setProjectId(app.getString(R.string.fcm_project_id))
                .setApplicationId(appId)
                .setApiKey(app.getString(R.string.fcm_api_key))
                .setGcmSenderId(app.getString(R.string.fcm_sender_id))
                .build());
        }
        return true;
    }

    /** Fetches the FCM token and hands it to Notices. */
    public static void start(Context context) {
        if (!init(context)) return;
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    Host.log("push: a token");
                    Notices.token(task.getResult());
                    return;
                }
                // Logs the whole cause chain, one line per cause, since the outer exception alone
                // often says little.
                Throwable why = task.getException();
                while (why != null) {
                    Host.log("push: no token: " + why);
                    why = why.getCause();
                }
            });
    }

    /** Asks the core whether to show a notice; when it does not say,
     *  the notice is shown unless the app is in front. */
    private static JSONObject shown(boolean exclusive, String workspace,
                String kind, String title) {
        // Only a core started for this message is asked; otherwise the fallback below decides.
        if (exclusive) {
            JSONObject ask = new JSONObject();
            try {
                if (workspace != null) ask.put("workspace", workspace);
                if (kind != null) ask.put("kind", kind);
                if (title != null) ask.put("title", title);
            } catch (Exception ignored) {}
            Object said = ask("notice.pushed", ask, SHOWN_MS);
            // A timeout (null), an empty answer (JSONObject.NULL) or an answer without a Boolean
            // "show" all fall through to the fallback.
            if (said instanceof JSONObject
                    && ((JSONObject) said).opt("show") instanceof Boolean) {
                return (JSONObject) said;
            }
        }
        Host.log("push: the core did not say; shown unless the app is in front");
        JSONObject fallback = new JSONObject();
        // Shown exactly when the app is not resumed.
        try { fallback.put("show", !Host.resumed); } catch (Exception ignored) {}
        return fallback;
    }

    public static final class Service extends FirebaseMessagingService {
        @Override public void onCreate() {
            Crashes.install(getApplicationContext());
            // Runs before super.onCreate so the default Firebase app exists before the base
            // service sets up.
            Push.init(this);
            super.onCreate();
        }

        /** Shows a notice message, with a core of its own when none is
         *  running, and stops that core again afterwards. */
        @Override public void onMessageReceived(RemoteMessage message) {
            Map<String, String> data = new HashMap<>(message.getData());
            String tag = data.get("tag");
            String callPath = data.get("url");
            // Anything but a notice carrying both a tag and a url is dropped without touching the
            // core.
            if (!"notice".equals(data.get("type")) || tag == null || callPath == null) return;
            // Read before startAlone so the finally block stops the core only when it was not
            // running before this message.
            boolean alreadyUp = CoreHost.running();
            boolean exclusive = CoreHost.startAlone(cloud(this), beta(this));
            try {
                String title = data.get("title");
                JSONObject asked = shown(exclusive,
                    data.get("workspace"), data.get("kind"), title);
                boolean shown = asked.optBoolean("show");
                Host.log("push: " + tag + (shown ? " shown" : " not shown")
                    + (alreadyUp ? "" : " (a core of its own)"));
                if (shown) {
                    String seq = data.get("seq");
                    // A String title from the core replaces the one in the message.
                    if (asked.opt("title") instanceof String) title = asked.optString("title");
                    String body = data.get("body");
                    // The extra is the url and the seq joined by a newline; with no seq it ends in
                    // the newline.
                    Notices.show(this, "消息", tag, title == null ? "" : title,
                        body == null ? "" : body, callPath + "\n" + (seq != null ? seq : ""));
                    // bring talks to the core, so it runs only when this call started it.
                    if (exclusive) {
                        bring(data.get("workspace"), data.get("station"),
                            data.get("session"), seq);
                    }
                }
            } finally {
                if (!alreadyUp) CoreHost.stopAlone();
            }
        }

        /** Tells the core how long the app was away, then asks it to
         *  bring the notice's station and session, all within BRING_MS. */
        private static void bring(String sharing, String station, String session,
                String since) {
            if (sharing == null || station == null || session == null) return;
            long now = SystemClock.elapsedRealtime();
            try {
                long hiddenAt = MainActivity.hiddenAt;
                if (hiddenAt != 0) {
                    // Counts from the later of hiding and the last wake, so time already reported
                    // is not counted again. For example, hidden at 10000, woke at 25000, now 40000
                    // gives away = 15000.
                    long away = Math.max(hiddenAt, woke != 0 ? woke : hiddenAt);
                    // woke moves only while the app is hidden.
                    woke = now;
                    ask("client.wake", new JSONObject()
                        .put("away", Math.max(0L, now - away)), BRING_MS);
                }
                JSONObject body = new JSONObject()
                    .put("station", sharing + "/" + station).put("session", session);
                if (since != null) {
                    try {
                        // A seq that is not a number is left out rather than failing the call.
                        body.put("seq", Long.parseLong(since));
                    } catch (NumberFormatException ignored) {}
                }
                // Gets what is left of BRING_MS: if client.wake took 3000 ms, this waits at most
                // 5000 ms. If nothing is left, ask returns at once without calling.
                ask("notice.bring", body, BRING_MS - (SystemClock.elapsedRealtime() - now));
            } catch (Exception failure) {
                Host.log("push: " + failure);
            }
        }

        /** Records the new token and registers it with the core. */
        @Override public void onNewToken(String token) {
            // Recorded first, so the token is kept even when no core can be started.
            Notices.token(token);
            boolean alreadyUp = CoreHost.running();
            if (!CoreHost.startAlone(cloud(this), beta(this))) return;
            try {
                ask("push.register", new JSONObject()
                    .put("kind", "fcm").put("token", token), REGISTER_MS);
            } catch (Exception failure) {
                Host.log("push: " + failure);
            } finally {
                if (!alreadyUp) CoreHost.stopAlone();
            }
        }
    }

    /** The Firebase app id for this package; empty for any other. */
    private static String appId(Context context) {
        // Each channel has two package names sharing one app id.
        return switch (context.getPackageName()) {
            case "build.monoid.android", "fail.still.android" ->
                context.getString(R.string.fcm_stable_app_id);
            case "build.monoid.android.beta", "fail.still.android.beta" ->
                context.getString(R.string.fcm_beta_app_id);
            default -> "";
        };
    }

    public static String cloud(Context context) {
        String cloud = env(context, "MBUI_CLOUD");
        // When the setting is unset or empty, this default URL is used.
        return cloud.isEmpty() ? "https://cloud.example" : cloud;
    }

    public static boolean beta(Context context) {
        // Beta only for exactly "1".
        return env(context, "MBUI_BETA").equals("1");
    }

    /** Calls the core and waits up to waitMs for its answer; null when
     *  none came in time, JSONObject.NULL for an empty answer. */
    private static Object ask(String type, JSONObject body, long waitMs) {
        if (waitMs <= 0) return null;
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array, since the callbacks cannot assign a local. An error leaves it null,
        // which looks the same as a timeout.
        Object[] answered = new Object[]{null};
        AdbCore.call(type, body, new AdbCore.Answer() {
            @Override
            public void ok(Object value) {
                answered[0] = value == null ? JSONObject.NULL : value;
                done.countDown();
            }
            @Override
            public void error(String said) {
                Host.log("push: " + type + ": " + said);
                done.countDown();
            }
        });
        try {
            // The countDown before await returns makes the written answer visible here. An answer
            // arriving after the wait is written but never read.
            done.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the caller then gets whatever has arrived so far.
            Thread.currentThread().interrupt();
        }
        return answered[0];
    }

    /** A setting from the environment, else from the "dev.gallanor.env"
     *  meta-data, written as name=value pairs separated by ';'. */
    public static String env(Context context, String name) {
        String set = System.getenv(name);
        // A non-empty environment value wins over the meta-data.
        if (set != null && !set.isEmpty()) return set;
        try {
            var app = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            String meta = app.metaData == null ? null
                : app.metaData.getString("dev.gallanor.env");
            if (meta == null) return "";
            for (String pair : meta.split(";")) {
                int equals = pair.indexOf('=');
                // Pairs with no name before '=' are skipped. The first pair matching the name
                // wins, and the value keeps any later '=', so "MBUI_CLOUD=a=b" gives "a=b".
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    return pair.substring(equals + 1);
                }
            }
        } catch (Exception failure) {
            Host.log("push: " + failure);
        }
        return "";
    }
}
