/*
 * Posts, cancels and taps notifications and answers small polling queries from the native side.
 * show() posts under a tag on one channel. Its tap intent reopens MainActivity with the OPENS
 * extra, which from() moves into opened for text(0) to hand out once. For the permission flow,
 * state(1) schedules the prompt, answered() records the result and state(2) takes it once. token()
 * stores the push token that text(1) and text(2) report. Lookups without a context go through
 * Host.activity and do nothing while it is null.
 */
package dev.gallanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONException;
import org.json.JSONObject;

/** Notifications: posting, cancelling and tapping notices, the notification permission prompt,
    and the push token, exposed to the native side as small queries. */
public final class Notices {
    /** Intent extra carrying a tapped notice's "opens" token. */
    static final String OPENS = "dev.gallanor.NOTICE_OPENS";

    private static final String CHANNEL = "messages";

    /**
     * Every notice uses this same id, so only the tag tells notices apart. Posting with an
     * existing tag replaces that notice.
     */
    private static final int ID = 1;

    /**
     * The request code passed with the notification permission request.
     */
    static final int ASK = 7101;

    /**
     * The last tapped notice's token. It is "" when none is waiting or text(0) has already taken
     * it.
     */
    static volatile String opened = "";

    private static volatile String pushToken = "";

    /**
     * -1 while no answer is waiting, 1 when granted, 0 when denied. state(2) resets it to -1.
     */
    static volatile int answer = -1;

    /** Start an activity explicitly, or Settings for that app when no handler exists. */
    private static void startOrSettings(MainActivity a, Intent intent) {
        try { a.startActivity(intent); } catch (ActivityNotFoundException e) {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", a.getPackageName(), null)));
        }
    }

    /** The prompt's answer, for the native query to pick up one frame later. */
    public static void answered(boolean granted) {
        synchronized (Notices.class) { answer = granted ? 1 : 0; }
        // Asks for a frame so the native side polls state(2) and sees the answer.
        Host.requestFrame();
    }

    /** Remove one notice by its tag. */
    public static void cancel(String tag) {
        Context ctx = context();
        if (ctx == null) return;
        NotificationManager nm = manager(ctx);
        // tag must be non-null. The scan only logs a match; the cancel below runs whether or not
        // one was found.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (tag.equals(sbn.getTag())) {
                Host.log("NOTICE CANCEL " + tag);
            }
        }
        nm.cancel(tag, ID);
    }

    /** The application context while the host's activity is alive, null otherwise. */
    private static Context context() {
        Context a = Host.activity;
        return a != null ? a.getApplicationContext() : null;
    }

    /** Find a visible notice whose title or text contains the match and either just report it
        (open=false) or behave as a tap: launch its contentIntent, then remove it. */
    public static int drive(boolean open, String match) {
        Context ctx = context();
        if (ctx == null) return 0;
        NotificationManager nm = manager(ctx);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Bundle e = sbn.getNotification().extras;
            CharSequence t = e.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence x = e.getCharSequence(Notification.EXTRA_TEXT);
            // Matches a substring of either the title or the text. An empty match hits any notice
            // that has a title or text.
            boolean hit = (t != null && t.toString().contains(match))
                    || (x != null && x.toString().contains(match));
            if (!hit) continue;
            // The first hit in getActiveNotifications order decides the result. A report-only call
            // counts at most one notice.
            if (!open) return 1;
            /* A tap is the notification's contentIntent sent from our side. */
            try { sbn.getNotification().contentIntent.send(); }
            catch (PendingIntent.CanceledException ce) { return 0; }
            // Sending the contentIntent ourselves is not a user tap, so the notice is removed
            // here, as setAutoCancel would do on a real tap.
            nm.cancel(sbn.getTag(), sbn.getId());
            return 1;
        }
        return 0;
    }

    /** An http(s) link that opened the app goes to it as a system "link" event; a tapped notice
        carries its "opens" token as an extra instead. */
    public static void from(Intent intent) {
        // Only VIEW intents with http or https data count as links. Anything else falls through to
        // the OPENS check.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && ("https".equals(intent.getData().getScheme())
                || "http".equals(intent.getData().getScheme()))) {
            String url = intent.getData().toString();
            intent.setData(null); // consume: activity recreation must not deep-link again
            Host.log("LINK OPENED " + url);
            try {
                // The JSONObject escapes the url. A JSONException would only drop the event.
                Native.post("system", new JSONObject().put("link", url).toString());
            } catch (JSONException ignored) {}
            return;
        }

        // A null intent, or one without the extra, leaves opened unchanged.
        String opens = intent != null ? intent.getStringExtra(OPENS) : null;
        if (opens != null) {
            intent.removeExtra(OPENS); // consume: activity recreation must not tap again
            synchronized (Notices.class) { opened = opens; }
            // Newlines are replaced so the log entry stays on one line.
            Host.log("NOTICE TAP " + opens.replace('\n', ' '));
            Host.requestFrame();
        }
    }

    /** Ask for the notification permission (13+). */
    private static void askNotificationPermission(MainActivity a) {
        // Below API 33 there is no runtime notification permission, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, ASK);
        }
    }

    private static NotificationManager manager(Context ctx) {
        return ctx.getSystemService(NotificationManager.class);
    }

    /** Post one notice under its tag; a tap reopens the app with the "opens" token. */
    private static void show(Context ctx, String tag, String title, String text, String opens) {
        NotificationManager nm = manager(ctx);
        // SINGLE_TOP delivers the tap to an existing top instance of the activity instead of
        // stacking a new one.
        Intent intent = new Intent(ctx, MainActivity.class).putExtra(OPENS, opens)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // tag.hashCode as the request code gives each tag its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras to the latest opens. Two tags with equal hash
        // codes share one PendingIntent, and the later token wins.
        PendingIntent tap = PendingIntent.getActivity(ctx, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(tag, ID, new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ctx.getColor(R.color.mbui_notice))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build());
        Host.log("NOTICE " + tag + "\t" + title + "\t" + text);
    }

    /** Post one notice, creating the channel first if it doesn't exist yet. */
    public static void show(Context ctx, String channelName, String tag, String title, String text,
                            String opens) {
        NotificationManager nm = manager(ctx);
        // Creates the channel only when missing. This overload takes its own context, so it works
        // without a live activity.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, channelName,
                    NotificationManager.IMPORTANCE_HIGH));
        show(ctx, tag, title, text, opens);
    }

    /** Post one notice through the host's context, (re)declaring the channel. */
    public static void show(String channelName, String tag, String title, String text,
                            String opens) {
        Context ctx = context();
        if (ctx == null) return;
        NotificationManager nm = manager(ctx);
        // Re-creating an existing channel updates its name but keeps the importance the user set.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, channelName,
                NotificationManager.IMPORTANCE_HIGH));
        show(ctx, tag, title, text, opens);
    }

    /** The queries. */
    public static int state(int query) {
        Context ctx = context();
        switch (query) {
            // 0 means no activity is available to check.
            case 0: // posting works right now (1), needs the prompt (3) or settings (2)
                if (ctx == null) return 0;
                if (manager(ctx).areNotificationsEnabled()) return 1;
                // On API 33 and up, disabled notifications can still be asked for (3). Below that,
                // only settings can enable them (2).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return 3;
                return 2;
            case 1: { // ask for the permission, if it isn't granted yet
                MainActivity a = Host.activity;
                if (a != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && a.checkSelfPermission(
                                android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request runs on the main thread, and 1 only means it was scheduled. The
                    // result arrives later through answered() and is read with query 2.
                    Host.main.post(() -> askNotificationPermission(a));
                    return 1;
                }
                return 0;
            }
            case 2: { // the prompt's answer, once
                // Returns -1 until an answer arrives, then hands each answer out once. The read and
                // the reset share answered()'s lock, so no answer falls between them.
                synchronized (Notices.class) {
                    int a = answer;
                    answer = -1;
                    return a;
                }
            }
            case 3: { // open the app's notification settings
                MainActivity a = Host.activity;
                if (a == null) return 0;
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                // startOrSettings falls back to the app details page if no activity handles the
                // notification settings intent.
                Host.main.post(() -> startOrSettings(a, i));
                return 1;
            }
            default:
                return 0;
        }
    }

    /** The string queries: the tapped notice's token (taken once), the push token, its provider. */
    public static String text(int part) {
        switch (part) {
            case 0:
                // The read and the clear share from()'s lock, so no tap falls between them.
                synchronized (Notices.class) {
                    String o = opened;
                    opened = "";
                    return o;
                }
            case 1: return pushToken;
            // Reports the "fcm" provider only while a token is set.
            case 2: return pushToken.isEmpty() ? "" : "fcm";
            default:
                return "";
        }
    }

    /** Takes a (new) push token and tells the app on the main thread. */
    public static void token(String token) {
        // A null token becomes "", which also clears the provider reported by text(2).
        pushToken = token != null ? token : "";
        // Posted to the main thread whatever thread calls this. The event only signals a change;
        // the app reads the token through text(1).
        Host.main.post(() -> Native.postForeground("system", "{\"pushToken\":true}"));
    }
}
