package dev.gallanor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Sharing this phone over wireless adb: the adb.* natives, the share notifications, and following the wireless-debugging switch.
final class AdbShare {

	private AdbShare() {}

	// the share notification
	static final int ID = 7;
	private static final String CHANNEL = "adb";

	// actions and extras of the share service
	static final String START = "dev.gallanor.adb.START";
	static final String STOP = "dev.gallanor.adb.STOP";
	static final String STATION = "station";
	static final String NAME = "name";

	// the pair notification and its typed code
	static final String PAIR = "dev.gallanor.adb.PAIR";
	static final String CODE = "code";
	static final int PAIR_ID = 8;
	private static final String PAIR_CHANNEL = "adb-pair";

	private static final int ACCENT = 0xFFE5704A;

	// the page the share notification opens
	private static final String OPENS_PAGE = "settings:adb:";

	// until when a kept share lasts
	private static final String UNTIL = "until";
	// the words the notification speaks
	private static final String TEXTS = "texts";
	// the station name the share service runs under for the grants
	static final String GRANTS = "*grants";
	static final String GRANTS_UNTIL = "grantsUntil";
	// the words kept for the grants
	private static final String GRANT_TEXTS = "grantTexts";

	public static boolean supported() { return true; }

	// the last known state of the wireless-debugging switch, kept across starts
	static final String ON = "on";
	private static final String WIRELESS = "adb_wifi_enabled";

	private static boolean following;

	// whether the switch was last seen on
	private static boolean switchedOn;

	// whether the share service was started for the grants
	static boolean granting;

	// whether we hold WRITE_SECURE_SETTINGS
	public static boolean canSwitch(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
	}

	// Turns wireless debugging on, when the permission allows it.
	public static boolean switchOn(Context context) {
		// Without WRITE_SECURE_SETTINGS the page can only open settings.
		if (!canSwitch(context)) return false;
		try {
			// A refused write returns false or throws, and both report false.
			return Settings.Global.putInt(context.getContentResolver(), WIRELESS, 1);
		} catch (Exception error) {
			return false;
		}
	}

	// set when flipping the switch was refused
	static volatile boolean switchRefused;

	// the setting's address, observed for its changes
	public static Uri wirelessUri() {
		return Settings.Global.getUriFor(WIRELESS);
	}

	// the phone's adb facts as the page reads them
	public static JSONObject phone(Context context) {
		JSONObject phone = new JSONObject();
		try {
			phone.put("supported", supported());
			phone.put("developer", developerOptions(context));
			phone.put("wireless", wirelessOn(context));
			phone.put("wifi", onWifi(context));
			// whether the page can flip adb rather than only open its settings
			phone.put("canSwitch", canSwitch(context));
			// A refusal is reported only while the permission is still missing.
			phone.put("switchRefused", switchRefused && !canSwitch(context));
		} catch (Exception error) { Host.log("adb: " + error); }
		return phone;
	}

	// Pushes the phone's current adb facts to the page.
	public static void tellPhone(Context context) {
		Native.post("native:adb.phone", phone(context).toString());
	}

	public static boolean developerOptions(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
	}

	public static boolean wirelessOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), WIRELESS, 0) == 1;
	}

	public static boolean onWifi(Context context) {
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		if (manager == null) return false;
		NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
		// Missing capabilities count as not on Wi-Fi.
		return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	// wires it at startup: the natives, a kept share resumed, the switch followed, and the observers that tell the page
	public static void install(Application application) {
		Context context = application.getApplicationContext();

		Natives.put("adb.phone", (message, reply) -> reply.ok(phone(context).toString()));

		// opens the settings page the page asks for
		Natives.put("adb.open", (message, reply) -> {
			try {
				JSONObject plea = new JSONObject(message);
				String what = plea.optString("what");
				if ("about".equals(what)) openAbout(context);
				else if ("wifi".equals(what)) openWifi(context);
				else openWireless(context, plea.optBoolean("beside", false));
				reply.ok("{}");
			} catch (Exception error) {
				reply.fail(String.valueOf(error));
			}
		});

		// flips wireless debugging on
		Natives.put("adb.switch", (message, reply) -> {
			// The reply goes first; the page then gets the fresh facts through tellPhone.
			reply.ok("{\"on\":" + switchOn(context) + "}");
			tellPhone(context);
		});

		// starts a share and keeps it for an hour
		Natives.put("adb.start", (message, reply) -> {
			try {
				JSONObject request = new JSONObject(message);
				JSONObject words = request.optJSONObject(TEXTS);
				// All access to texts holds its lock, because t reads it from the notification
				// code.
				if (words != null) synchronized (texts) {
					for (Iterator<String> keys = words.keys(); keys.hasNext(); ) {
						String key = keys.next();
						texts.put(key, words.optString(key));
					}
				}
				String station = request.optString(STATION);
				String name = request.optString(NAME, "station");
				// The core is told of the share before the service starts; if anything below
				// throws, adb.stop undoes it.
				AdbCore.call("adb.share", offer(context, station, null, null), null);
				context.startForegroundService(new Intent(context, AdbShareService.class).setAction(START)
					.putExtra(STATION, station).putExtra(NAME, name));
				// Kept only after the service started, so a failed start leaves no share to
				// resume; it lasts one hour from now.
				SharedPreferences kept = kept(context);
				kept.edit().putString(STATION, station).putString(NAME, name)
					.putString(TEXTS, words != null ? words.toString() : "{}")
					.putLong(UNTIL, System.currentTimeMillis() + 3_600_000L).apply();
				reply.ok("{}");
			} catch (Exception error) {
				AdbCore.call("adb.stop", null, null);
				reply.fail(String.valueOf(error));
			}
		});

		// takes the words the notifications speak
		Natives.put("adb.texts", (message, reply) -> {
			try {
				JSONObject words = new JSONObject(message);
				synchronized (texts) {
					for (Iterator<String> keys = words.keys(); keys.hasNext(); ) {
						String key = keys.next();
						texts.put(key, words.optString(key));
					}
				}
				// kept so the grants can speak them after a restart
				kept(context).edit().putString(GRANT_TEXTS, words.toString()).apply();
				reply.ok("{}");
			} catch (Exception error) {
				reply.fail(String.valueOf(error));
			}
		});

		// Resumes a share kept from an earlier run, allowing 30 seconds for the native library to
		// load; ShareTask asks again each second until then.
		resume(context, System.currentTimeMillis() + 30_000);

		if (supported()) {
			// the switch's last known state, or else whether the grants still run
			SharedPreferences prefs = kept(context);
			// A switch state seen before wins; until one has been seen, grants still within their
			// end count as on.
			boolean on = prefs.contains(ON) ? prefs.getBoolean(ON, false)
				: prefs.getLong(GRANTS_UNTIL, 0) > System.currentTimeMillis();
			if (on) {
				try {
					JSONObject words = new JSONObject(kept(context).getString(GRANT_TEXTS, "{}"));
					synchronized (texts) {
						for (Iterator<String> keys = words.keys(); keys.hasNext(); ) {
							String key = keys.next();
							// Only fills keys still missing, so the words of a share resumed just
							// above win over the words kept for the grants.
							if (!texts.containsKey(key)) texts.put(key, words.optString(key));
						}
					}
				} catch (Exception ignored) {}
				StillfailApp.startAhead(context);
			}
			// Following is retried each second for up to a minute; coreStarted tries again later
			// if that minute runs out first.
			followSwitch(context, System.currentTimeMillis() + 60_000L);
		}

		if (!supported()) return;

		// tell the page whenever the wireless-debugging setting changes
		context.getContentResolver().registerContentObserver(wirelessUri(), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override public void onChange(boolean selfChange) { tellPhone(context); }
		});

		// and whenever an activity resumes, as after a return from settings
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityResumed(Activity activity) { tellPhone(context); }
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityCreated(Activity activity, Bundle saved) {}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle saved) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static void coreStarted(Context context) {
		// A later chance to follow the switch when the first minute of retries ended without it.
		if (supported() && !following) followSwitch(context, System.currentTimeMillis() + 60_000L);
	}

	// Follows the switch through the core, retrying each second until the deadline while the core is not ready.
	private static void followSwitch(Context context, long by) {
		// The guard keeps a second follower from being registered; it is set only once
		// AdbCore.follow returns zero or more.
		if (following) return;
		if (AdbCore.follow("adbShare", event -> switched(context, event)) >= 0L) {
			following = true;
			return;
		}
		if (System.currentTimeMillis() < by)
			new Handler(Looper.getMainLooper()).postDelayed(() -> followSwitch(context, by), 1000L);
	}

	// keeps the switch's state and starts the share service for the grants while it is on
	static void switched(Context context, Object event) {
		if (!(event instanceof JSONObject)) return;
		JSONObject status = (JSONObject) event;
		// A status that says it is not known leaves switchedOn and the kept state untouched; a
		// status without "known" counts as known.
		if (!status.optBoolean("known", true)) return;
		boolean on = status.optBoolean(ON, false);
		switchedOn = on;
		SharedPreferences kept = kept(context);
		// Writes only the first time or on a change, so repeated events cost no disk writes.
		if (!kept.contains(ON) || kept.getBoolean(ON, false) != on) kept.edit().putBoolean(ON, on).apply();
		// granting stops a second start while the grants service is already asked for; it is
		// cleared on failure so the next "on" tries again.
		if (on && !granting) {
			granting = true;
			try {
				context.startForegroundService(new Intent(context, AdbShareService.class).setAction(START)
					.putExtra(STATION, GRANTS).putExtra(NAME, ""));
			} catch (Exception error) {
				Host.log("adb share: not lent for the grants: " + error);
				granting = false;
			}
			return;
		}
		// Cleared when off, so the next "on" starts the grants service again.
		if (!on) granting = false;
	}

	// the grants ended: start them again while the switch is still on
	public static void grantsEnded(Context context) {
		// Cleared first, so it stays false when the switch was last seen off or the restart fails.
		granting = false;
		if (!switchedOn) return;
		granting = true;
		try {
			context.startForegroundService(new Intent(context, AdbShareService.class).setAction(START)
				.putExtra(STATION, GRANTS).putExtra(NAME, ""));
		} catch (Exception error) {
			Host.log("adb share: not lent again for the grants: " + error);
			granting = false;
		}
	}

	public static SharedPreferences kept(Context context) {
		return context.getSharedPreferences("adb-share", Context.MODE_PRIVATE);
	}

	// moves a kept share's end
	public static void keepUntil(Context context, long until) {
		SharedPreferences kept = kept(context);
		// Does nothing when no share is kept, and skips the write when the end is unchanged.
		if (!kept.contains(STATION)) return;
		if (kept.getLong(UNTIL, 0) == until) return;
		kept.edit().putLong(UNTIL, until).apply();
	}

	// forgets the kept share
	public static void letGo(Context context) {
		// Only the share's keys are removed; the switch state and the grant words stay.
		kept(context).edit().remove(STATION).remove(NAME).remove(TEXTS).remove(UNTIL).apply();
	}

	// Resumes a kept share with at least a minute left; otherwise forgets it.
	static void resume(Context context, long by) {
		SharedPreferences kept = kept(context);
		String station = kept.getString(STATION, null);
		if (station == null) return;
		long left = kept.getLong(UNTIL, 0L) - System.currentTimeMillis();
		// Under a minute left, the share is forgotten rather than resumed.
		if (left < 60_000L) {
			letGo(context);
			return;
		}
		try {
			JSONObject words = new JSONObject(kept.getString(TEXTS, "{}"));
			synchronized (texts) {
				for (Iterator<String> keys = words.keys(); keys.hasNext(); ) {
					String key = keys.next();
					texts.put(key, words.optString(key));
				}
			}
		} catch (Exception ignored) {}
		JSONObject offer = offer(context, station, null, null);
		try {
			// Whole minutes, rounded down: 119_999 ms left gives 1.
			offer.put("minutes", (int) (left / 60_000L));
		} catch (Exception ignored) {}
		String name = kept.getString(NAME, "station");
		// ShareTask starts the service, or asks again while the library is still loading.
		AdbCore.call("adb.share", offer, new ShareTask(context, station, name, by));
	}

	// the words pushed down by the page, by key
	private static final Map<String, String> texts = new HashMap<>();

	// The text for a key, or the key itself, with each {name} replaced by the value after it.
	public static String t(String key, String... substitutions) {
		String string;
		synchronized (texts) { string = texts.get(key); }
		if (string == null) string = key;
		// Arguments come in name/value pairs, and an odd last one is ignored. For example, a text
		// "Hi {name}" with ("name", "Ana") gives "Hi Ana". A key without a text is returned as it
		// is.
		for (int i = 0; i + 1 < substitutions.length; i += 2)
			string = string.replace("{" + substitutions[i] + "}", substitutions[i + 1]);
		return string;
	}

	// titled with the station's name
	public static Notification notification(Context context, JSONObject status, String name, String of) {
		return notificationTitled(context, status, t("android-misc.adb.notify.title", "name", name), of);
	}

	// with the translated stop action
	public static Notification notificationTitled(Context context, JSONObject status, String title, String of) {
		return notificationTitled(context, status, title, of, t("android-misc.adb.stop"));
	}

	// the ongoing share notification; without a text it shows the state's line
	public static Notification notificationTitled(Context context, JSONObject status, String title, String of, String stop) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// Creating an existing channel again only updates its name, so it is safe to repeat on
		// each build.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, t("android-misc.adb.title"), NotificationManager.IMPORTANCE_LOW));

		// Request codes 0, 1 and 2 keep the open, stop and pair pending intents apart.
		PendingIntent open = PendingIntent.getActivity(context, 0,
			new Intent(context, MainActivity.class).putExtra("dev.gallanor.NOTICE_OPENS", OPENS_PAGE)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent stopping = PendingIntent.getService(context, 1,
			new Intent(context, AdbShareService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);

		String text = of != null ? of : line(context, status);
		return new Notification.Builder(context, CHANNEL)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setColor(ACCENT)
			.setContentTitle(title)
			.setContentText(text)
			.setStyle(new Notification.BigTextStyle().bigText(text))
			.setContentIntent(open)
			.setOngoing(true)
			.setCategory(Notification.CATEGORY_SERVICE)
			.addAction(new Notification.Action.Builder(null, stop, stopping).build())
			.build();
	}

	/** A translated line for adb's current state; when connected with an end, it names the minutes left. */
	public static String line(Context context, JSONObject status) {
		// A missing status or the connecting phase shows the status's own message when it has one,
		// and otherwise the connecting text.
		if (status == null || "connecting".equals(status.optString("phase")))
			return status != null && !status.optString("message", "").isEmpty() ? status.optString("message") : t("android-misc.adb.connecting");
		String adb = status.optString("adb");
		if ("connected".equals(adb))
			return status.has("until") && !status.isNull("until")
				? t("android-misc.adb.connected.left", "n", String.valueOf(Math.max(0, (status.optLong("until") - System.currentTimeMillis()) / 60_000)))
				: t("android-misc.adb.connected");
		// A pair port means the pairing prompt is up.
		if ("unpaired".equals(adb)) return status.has("pairPort") && !status.isNull("pairPort") ? t("android-misc.adb.pair.popped") : t("android-misc.adb.notPaired");
		if ("off".equals(adb)) return t("android-misc.adb.off");
		// the status's own message when it has one
		String message = status.optString("message", "");
		return message.isEmpty() ? t("android-misc.adb.attaching") : message;
	}

	// the notification that asks for the pairing code
	public static Notification pairNotification(Context context, String reason) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// high importance: the user must act on it
		manager.createNotificationChannel(new NotificationChannel(PAIR_CHANNEL, t("android-misc.adb.pair.channel"), NotificationManager.IMPORTANCE_HIGH));
		PendingIntent reply = PendingIntent.getService(context, 2,
			new Intent(context, AdbShareService.class).setAction(PAIR),
			PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// the code is typed straight into the notification
		RemoteInput input = new RemoteInput.Builder(CODE).setLabel(t("android-misc.adb.code")).build();
		return new Notification.Builder(context, PAIR_CHANNEL)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setColor(ACCENT)
			.setContentTitle(t("android-misc.adb.pair.ask"))
			.setContentText(reason != null ? reason : t("android-misc.adb.typeCode"))
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.addAction(new Notification.Action.Builder(null, t("android-misc.adb.enterCode"), reply).addRemoteInput(input).build())
			.build();
	}

	// a line naming the shown screens, or null without a translation for it
	public static String screens(JSONObject status) {
		JSONArray screens = status == null ? null : status.optJSONArray("screens");
		if (screens == null || screens.length() == 0) return null;
		String format = screens.length() == 1 ? "android-misc.adb.notify.screen" : "android-misc.adb.notify.screens";
		String line = t(format, "title", screens.optString(0), "n", String.valueOf(screens.length()));
		// An untranslated key comes back unchanged because keys hold no braces, so equality with
		// the key means there is no translation.
		return line.equals(format) ? null : line;
	}

	// whether the state wants somebody to type a code
	public static boolean pairing(JSONObject status) {
		// A pair port left over after connecting does not ask for a code.
		return status != null && status.has("pairPort") && !status.isNull("pairPort") && !"connected".equals(status.optString("adb"));
	}

	/**
	 * Describes this phone and the share for the adb.share call.
	 */
	public static JSONObject offer(Context context, String station, Integer connect, Integer pair) {
		JSONObject offer = new JSONObject();
		try {
			offer.put(STATION, station);
			// Ports are left out of the offer when they are null.
			if (connect != null) offer.put("connect", connect.intValue());
			if (pair != null) offer.put("pair", pair.intValue());
			offer.put("device", Build.MODEL);
			offer.put("android", Build.VERSION.RELEASE);
			offer.put("package", context.getPackageName());
		} catch (Exception ignored) {}
		return offer;
	}

	public static void openAbout(Context context) {
		open(context, Settings.ACTION_DEVICE_INFO_SETTINGS);
	}

	public static void openWifi(Context context) {
		open(context, Settings.ACTION_WIFI_SETTINGS);
	}

	// opens a settings page, or the settings root when it can't
	private static void open(Context context, String action) {
		// The fallback to the settings root is not guarded, so it can still throw to the caller.
		try { context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
		catch (Exception error) { context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
	}

	/**
	 * Opens developer settings at the wireless-debugging toggle, beside the current window when asked,
	 * or the settings root when it can't.
	 */
	public static void openWireless(Context context, boolean beside) {
		// An adjacent launch needs NEW_TASK as well.
		int window = beside ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT : Intent.FLAG_ACTIVITY_NEW_TASK;
		Intent developer = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
			.putExtra(":settings:fragment_args_key", "toggle_adb_wireless").addFlags(window);
		try { context.startActivity(developer); }
		catch (Exception error) { context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
	}
}
