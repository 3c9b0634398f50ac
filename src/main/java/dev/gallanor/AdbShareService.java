package dev.gallanor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that shares Wireless debugging for one station,
 * or for the granted ones when the station is "*grants".
 */
public final class AdbShareService extends Service {

  /** Id of the sharing notification. */
  private static final int SAY = 7;
  /** Id of the pairing notification. */
  private static final int PAIR = 8;
  private static final String START = "dev.gallanor.adb.START";
  private static final String STOP = "dev.gallanor.adb.STOP";
  private static final String PAIR_CODE = "dev.gallanor.adb.PAIR";

  /** The station that stands for the grants rather than for one share. */
  private static final String ALL = "*grants";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so port probes run one at a time, in the order they were asked.
   */
  private final ExecutorService probes = Executors.newSingleThreadExecutor();
  private AdbPorts ports;
  /**
   * Handle from AdbCore.follow; -1 when nothing is followed.
   */
  private long follow = -1;
  private String station = "";
  private String name = "";
  private JSONObject view;
  /**
   * The "live/pair" key last offered; null so that the next offer is always sent.
   */
  private String offered;
  private String note;
  /**
   * Text of the sharing notification last posted; null makes the next say post it again.
   */
  private String said;
  /** The pair port the pairing card is shown for, -1 when none. */
  private int pairShown = -1;
  private String pairNote;
  private String pairSaid;
  /** The stations held last time, so that only newly held ones get a grant. */
  private final Set<String> held = new HashSet<>();
  /** The refused port the ports were last looked at again for, -1 when none. */
  private int refused = -1;
  /** Whether this station has been seen sharing. */
  private boolean lent;
  private ContentObserver observer;
  /** Follows the default network while the grants are shared. */
  private ConnectivityManager.NetworkCallback wifi;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    String action = intent == null ? null : intent.getAction();
    if (START.equals(action)) {
      String station = intent.getStringExtra("station");
      if (station == null || station.isEmpty()) return START_NOT_STICKY;
      /* The grants are already being shared. */
      if (ALL.equals(station) && ALL.equals(this.station) && ports != null) return START_NOT_STICKY;
      String name = intent.getStringExtra("name");
      this.name = name == null ? "station" : name;
      Notification arrived = ALL.equals(station)
          ? AdbShare.notificationTitled(this, null,
              AdbShare.t("android-misc.adb.notify.on"),
              AdbShare.t("android-misc.adb.connecting"),
              AdbShare.t("android-misc.adb.turnOff"))
          : AdbShare.notification(this, null, this.name, null);
      // From API 34 a foreground service has to name its type.
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(SAY, arrived, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(SAY, arrived);
      }
      said = null;
      begin(station);
    } else if (STOP.equals(action) && ALL.equals(station)) {
      // A success is not acted on here; the service stops once viewChanged sees the share end. A
      // failure, or a failure to ask, stops it at once.
      try {
        AdbCore.call("adb.on", new JSONObject().put("on", false), new AdbCore.Answer() {
          @Override public void ok(Object result) { }
          @Override public void error(String code) { stopSelf(); }
        });
      } catch (Exception e) { stopSelf(); }
    } else if (STOP.equals(action)) {
      // For one station too, only an error stops the service here.
      AdbCore.call("adb.stop", null, new AdbCore.Answer() {
        @Override public void ok(Object result) { }
        @Override public void error(String code) { stopSelf(); }
      });
    } else if (PAIR_CODE.equals(action)) {
      Bundle typed = RemoteInput.getResultsFromIntent(intent);
      CharSequence raw = typed == null ? null : typed.getCharSequence("code");
      pair(raw == null ? "" : raw.toString());
    }
    return START_NOT_STICKY;
  }

  private void begin(String station) {
    // Any earlier share is ended first, so a new start never leaves a second observer, callback or
    // follow behind.
    end();
    this.station = station;
    lent = false;
    offered = null;
    refused = -1;
    keepWireless();
    if (ALL.equals(station)) {
      /* A change of network may move the ports. */
      ConnectivityManager net = getSystemService(ConnectivityManager.class);
      wifi = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network what, NetworkCapabilities now) {
          main.post(AdbShareService.this::offer);
        }
      };
      try { net.registerDefaultNetworkCallback(wifi); }
      catch (Exception e) {
        Host.log("adb share: Wi-Fi not followed: " + e);
        wifi = null;
      }
    }
    // Has to be set before offer, which does nothing while ports is null.
    ports = new AdbPorts(this, new Runnable() {
      @Override public void run() { offer(); }
    });
    ports.start();
    /* Wireless debugging is a Settings flag: follow its changes. */
    observer = new ContentObserver(main) {
      @Override public void onChange(boolean changed) {
        if (ALL.equals(AdbShareService.this.station)) keepWireless();
        offer();
      }
    };
    getContentResolver().registerContentObserver(
        AdbShare.wirelessUri(), false, observer);
    main.postDelayed(minute, 60000);
    follow = AdbCore.follow("adbShare", this::viewChanged);
    offer();
  }

  private void end() {
    main.removeCallbacks(minute);
    if (wifi != null) {
      try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifi); }
      catch (Exception gone) { }
    }
    wifi = null;
    if (follow >= 0) AdbCore.unfollow(follow);
    follow = -1;
    if (ports != null) ports.stop();
    ports = null;
    if (observer != null) getContentResolver().unregisterContentObserver(observer);
    observer = null;
    held.clear();
  }

  /** Asks for a grant for every station that is newly held. */
  private void grantNewlyHeld(JSONObject next) {
    HashSet<String> now = new HashSet<>();
    // optString gives "" for a missing station; that entry is removed below.
    if (next.optBoolean("sharing") && holds(next)) now.add(next.optString("station"));
    JSONArray lends = next.optJSONArray("lends");
    if (lends != null) {
      for (int i = 0; i < lends.length(); i++) {
        JSONObject lend = lends.optJSONObject(i);
        if (lend != null && holds(lend)) now.add(lend.optString("station"));
      }
    }
    now.remove("");
    // Stations held while canSwitch is true still go into held, so they get no grant later.
    for (String outside : now) {
      if (held.contains(outside) || AdbShare.canSwitch(this)) continue;
      grant(outside);
    }
    held.clear();
    held.addAll(now);
  }

  /** Whether the share is offered and adb is connected. */
  private static boolean holds(JSONObject what) {
    return "offered".equals(what.optString("phase"))
        && "connected".equals(what.optString("adb"));
  }

  /** Asks for a grant for the station; a refusal is told to the phone once. */
  private void grant(final String them) {
    JSONObject request = new JSONObject();
    try { request.put("station", them); } catch (Exception could_not) { }
    final Context context = getApplicationContext();
    AdbCore.call("adb.grant", request, new AdbCore.Answer() {
      @Override public void ok(Object result) {
        // A success clears the refusal, so that the next refusal is told again.
        AdbShare.switchRefused = false;
        AdbShare.tellPhone(context);
      }

      @Override public void error(String code) { error(code, ""); }

      @Override public void error(String code, String why) {
        Host.log("adb share: the app not let turn Wireless debugging on: " + code);
        if ("adb_grant_refused".equals(why) && !AdbShare.switchRefused) {
          AdbShare.switchRefused = true;
          AdbShare.tellPhone(context);
        }
      }
    });
  }

  /** Turns Wireless debugging on when it is off and the device is on Wi-Fi. */
  final void keepWireless() {
    if (!AdbShare.wirelessOn(this) && AdbShare.onWifi(this)) {
      AdbShare.switchOn(this);
    }
  }

  /** Takes in a new state of the share. */
  void viewChanged(Object result) {
    if (!(result instanceof JSONObject)) return;
    JSONObject next = (JSONObject) result;
    view = next;
    grantNewlyHeld(next);
    /* Once connected, the earlier notes are stale. */
    if ("connected".equals(next.optString("adb"))) {
      note = null;
      pairNote = null;
    }
    /* A newly refused port makes the ports be looked at again. */
    int refusing = next.optInt("refusedPort", -1);
    // No refused port, or zero, clears it. The same refused port twice looks again only once.
    // While ports is null nothing is recorded.
    if (refusing <= 0) refused = -1;
    else if (refusing != refused && ports != null) {
      refused = refusing;
      ports.again();
    }
    // An unknown state for the grants only refreshes the notification and never stops the service.
    if (ALL.equals(station) && !next.optBoolean("known", true)) {
      say();
      return;
    }
    boolean wanting = ALL.equals(station)
        ? next.optBoolean("on", false)
        : next.optBoolean("sharing")
            && station.equals(next.optString("station"));
    if (ALL.equals(station)) {
      /* The granted ones, and the latest they are kept to. */
      JSONArray granted = next.optJSONArray("grants");
      int given = 0;
      long until = 0;
      if (granted != null) for (int i = 0; i < granted.length(); i++) {
        JSONObject grant = granted.optJSONObject(i);
        if ("granted".equals(grant.optString("status"))) {
          given++;
          // "exp" is in seconds and until keeps the latest in milliseconds; e.g. exp 90 and 120
          // give 120000.
          until = Math.max(until, 1000L * grant.optLong("exp", 0));
        }
      }
      name = given == 0
          ? AdbShare.t("android-misc.adb.notify.on")
          : AdbShare.t("android-misc.adb.notify.chats", "n", String.valueOf(given));
      idle = given == 0;
      SharedPreferences kept = AdbShare.kept(this);
      // The preference is written only when its value changes.
      if (given == 0) kept.edit().remove("grantsUntil").apply();
      else if (kept.getLong("grantsUntil", 0) != until)
        kept.edit().putLong("grantsUntil", until).apply();
    }
    if (wanting) lent = true;
    if (wanting && next.has("until") && !next.isNull("until")) {
      AdbShare.keepUntil(this, next.optLong("until"));
    }
    // Until the station has once been seen sharing, a state that is not sharing keeps the service
    // up.
    if (!lent || wanting) {
      say();
      return;
    }
    /* Shared once and no longer: stop unless another station is named. */
    if (ALL.equals(station) || !next.has("station") || next.isNull("station")) {
      stopSelf();
    }
  }

  private final class Ports implements Runnable {
    private final String station;
    private final Integer live;
    private final Integer pair;
    Ports(String station, Integer live, Integer pair) {
      this.station = station;
      this.live = live;
      this.pair = pair;
    }

    @Override public void run() {
      // Runs on the main thread. A result for a station no longer shared, or one coming after end,
      // is dropped.
      if (!station.equals(AdbShareService.this.station) || ports == null) return;
      String key = live + "/" + pair;
      // The same ports are offered once; e.g. live 37000 and no pair port give the key
      // "37000/null".
      if (key.equals(offered)) return;
      offered = key;
      boolean everyone = ALL.equals(AdbShareService.this.station);
      AdbCore.call(
          everyone ? "adb.ports" : "adb.share",
          AdbShare.offer(AdbShareService.this,
                         everyone ? "" : AdbShareService.this.station, live, pair),
          new AdbCore.Answer() {
            @Override public void ok(Object result) { }
            @Override public void error(String code) {
              note = AdbShare.t("android-misc.adb.shareFailed", "error", code);
              say();
              stopSelf();
            }
          });
    }
  }

  /** Offers the live connect port and the pair port, probed off the main thread. */
  private void offer() {
    if (ports == null) return;
    boolean wireless = AdbShare.wirelessOn(this);
    // With Wireless debugging off nothing is probed and no pair port is offered.
    List<Integer> open = wireless
        ? ports.connects() : Collections.<Integer>emptyList();
    final Integer paired = wireless ? ports.pair() : null;
    final String station = this.station;
    probes.execute(new Runnable() {
      @Override public void run() {
        // Probing runs off the main thread; the result goes back to it through Ports.
        Integer alive = AdbPorts.live(open);
        main.post(new Ports(station, alive, paired));
      }
    });
  }

  private void pair(String key) {
    // The note shows at once, before the answer comes.
    pairNote = AdbShare.t("android-misc.adb.pairing");
    pairSaid = null;
    say();
    /* Only the digits of what was typed are sent. */
    StringBuilder digits = new StringBuilder();
    // E.g. "12 34-56" gives "123456"; input with no digits sends an empty code.
    for (char piece : key.toCharArray()) if (piece >= '0' && piece <= '9') digits.append(piece);
    JSONObject answer = new JSONObject();
    try { answer.put("code", digits.toString()); }
    catch (Exception could_not) { }
    AdbCore.call("adb.pair", answer, new AdbCore.Answer() {
      @Override public void ok(Object result) {
        pairNote = AdbShare.t("android-misc.adb.paired");
        say();
      }
      @Override public void error(String code) {
        pairNote = AdbShare.t("android-misc.adb.pairFailed", "error", code);
        say();
      }
    });
  }

  /** Posts the notification unless the same text is already shown; returns its text. */
  private static String post(
      NotificationManager speaker,int id,String text,Notification it) {
    // The key is the title, the text and each action title, one per line; a missing title or text
    // reads "null".
    StringBuilder def = new StringBuilder(String.valueOf(it.extras.getCharSequence(Notification.EXTRA_TITLE)));
    def.append('\n').append(it.extras.getCharSequence(Notification.EXTRA_TEXT));
    if (it.actions != null) for (Notification.Action action : it.actions) {
      def.append('\n').append(action.title);
    }
    String what = def.toString();
    // The same text is posted again only when no notification with this id is active.
    if (what.equals(text)) {
      boolean onTheScreen = false;
      for (StatusBarNotification there : speaker.getActiveNotifications()) {
        if (there.getId() == id) onTheScreen = true;
      }
      if (onTheScreen) return what;
    }
    speaker.notify(id, it);
    return what;
  }

  private void say() {
    NotificationManager speaker = getSystemService(NotificationManager.class);
    String said = this.said;
    Notification what = ALL.equals(station)
        ? (note != null
           ? AdbShare.notificationTitled(
               this, view, name, note, AdbShare.t("android-misc.adb.turnOff"))
           : AdbShare.notificationTitled(
               this, view, name,
               idle ? AdbShare.t("android-misc.adb.notify.idle")
                    : AdbShare.screens(view),
               AdbShare.t("android-misc.adb.turnOff")))
        : AdbShare.notification(this, view, name, note);
    this.said = post(speaker,SAY,said,what);
    /* The pairing card follows the pair port of the state. */
    boolean pairing = AdbShare.pairing(view);
    int coming = view == null ? -1 : view.optInt("pairPort", -1);
    if (pairing) {
      // A new pair port drops the old card and its note.
      if (pairShown != coming) {
        speaker.cancel(PAIR);
        pairNote = null;
        pairSaid = null;
      }
      pairShown = coming;
      pairSaid = post(speaker,PAIR,pairSaid,AdbShare.pairNotification(this, pairNote));
    } else if (pairShown >= 0) {
      speaker.cancel(PAIR);
      pairShown = -1;
      pairSaid = null;
    }
  }

  /**
   * Refreshes the notifications every minute until end removes it.
   */
  private final Runnable minute = new Runnable() {
    @Override public void run() {
      say();
      main.postDelayed(this, 60000);
    }
  };

  /** Whether no grant is active. */
  private boolean idle;

  @Override public void onDestroy() {
    getSystemService(NotificationManager.class).cancel(PAIR);
    end();
    probes.shutdownNow();
    // Read before the stop; end leaves station as it is.
    boolean foreign = ALL.equals(station);
    AdbCore.call("adb.stop", null, null);
    AdbShare.letGo(this);
    super.onDestroy();
    if (foreign) {
      Context that = getApplicationContext();
      // The application context and a fresh main handler are used, since the service is gone when
      // this runs two seconds later.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override public void run() { AdbShare.grantsEnded(that); }
      }, 2000);
    }
  }
}
