package dev.gallanor;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Browser sign-in: the page opens in a Custom Tab, and its redirect comes
 * back to a port this process listens on at 127.0.0.1. The listener is
 * closed once the redirect is taken.
 */
final class BrowserLogin {
    public static final class Login {
        final String path, done;
        volatile int lid, port;
        volatile String back;
        public Login(String path, String done) { this.path = path; this.done = done; }
    }

    private static final java.util.Map<Integer, Login> logins =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicInteger next =
            new java.util.concurrent.atomic.AtomicInteger(1);

    private BrowserLogin() {}

    /** Listens on a free 127.0.0.1 port for the redirect to path, then
     *  forwards to done. Returns the login's id, 0 = cannot listen. */
    public static int start(String path, String done) {
        // Ids start at 1, so 0 is free to mean failure.
        int id = next.getAndIncrement();
        Login l = new Login(path, done);
        logins.put(id, l);
        try {
            // Port 0 lets the system pick a free port; the real one is read back.
            l.lid = Loopback.open("127.0.0.1", 0, r -> onAsked(l, r));
            l.port = Loopback.port(l.lid);
        } catch (Exception e) {
            Host.log("browser login: cannot listen: " + e);
            logins.remove(id);
            return 0;
        }
        Host.log("browser login: listening on 127.0.0.1:" + l.port + " for " + path);
        return id;
    }

    /** The address the redirect came back on, "" while none has. */
    public static String back(int id) {
        // An unknown id and a login with no redirect yet both read "".
        Login l = logins.get(id);
        String back = l == null ? null : l.back;
        return back == null ? "" : back;
    }

    private static void took(Login l, Loopback.Asked r) {
        // A null request is ignored.
        if (r == null) return;
        // The path without its query.
        String raw = r.path;
        int q = raw.indexOf('?');
        String path = q < 0 ? raw : raw.substring(0, q);
        String host = r.header("host");
        boolean taken = (host.equals("127.0.0.1:" + l.port) ||
                host.equals("localhost:" + l.port)) &&
                r.method.equals("GET") && path.equals(l.path);
        Context a = Host.activity;
        String pkg = a != null ? a.getPackageName() : "";
        // An intent address that reopens the app by its package name; with no activity there is no
        // back link.
        String back = a != null ? "intent://back#Intent;scheme=" + pkg +
                ";package=" + pkg + ";end" : null;
        // A taken redirect with a page to forward to goes on there,
        // naming the app.
        if (taken && !l.done.isEmpty()) {
            String sep = l.done.indexOf('?') < 0 ? "?" : "&";
            Loopback.respond(l.lid, r.request, 302,
                    java.util.Arrays.asList(
                            new String[]{"Location", l.done + sep + "app=" +
                                    android.net.Uri.encode(pkg)},
                            new String[]{"Cache-Control", "no-store"}),
                    new byte[0]);
        } else Loopback.respond(l.lid, r.request, taken ? 200 : 404,
                java.util.Arrays.asList(
                        new String[]{"Content-Type", "text/html; charset=utf-8"},
                        new String[]{"Cache-Control", "no-store"}),
                taken ? page("Signed in", "已回到 app，可以关掉这个页面 · Back in the app: " +
                        "you can close this page", back)
                        : page("Not found", "这不是这次登录的地址 · Not this sign-in", null));
        Host.log("browser login: " + r.method + " " + path + " (Host " + host +
                ") " + (taken ? "taken" : "refused"));
        // A refused request leaves the listener open, so the real redirect can still arrive.
        if (!taken) return;
        // A redirect is taken once: the listener closes.
        Loopback.close(l.lid);
        // The first taken redirect's full address is kept, query and all.
        if (l.back == null) l.back = "http://127.0.0.1:" + l.port + raw;
        Host.requestFrame();
        frontAgain();
    }

    private static void frontAgain() { Host.main.post(() -> bringAppForward()); }

    /** The small HTML page the listener answers with. */
    private static byte[] page(String title, String body, String back) {
        String link = back == null ? "" :
                ("<p><a href=\"" + back + "\" style=\"color:#0a84ff\">回到 app · Back to the app</a></p>");
        return ("<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width\">" +
                "<title>" + title + "</title><body style=\"font:16px system-ui,sans-serif;" +
                "margin:3em 2em;color:#1c1c1e\"><p>" + body + "</p>" + link + "</body>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An unknown id reads 0.
     */
    public static int port(int id) { Login l = logins.get(id); return l == null ? 0 : l.port; }

    /** Opens the address in a Custom Tab without a session; with no
     *  browser for it, hands it to {@link Host#openUrl}. */
    public static boolean openTab(String url) {
        Activity a = Host.activity;
        if (a == null || url == null || url.isEmpty()) return false;
        android.content.Intent tab = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url));
        tab.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        // With no browser, the address goes to Host.openUrl instead.
        if (a.getPackageManager().queryIntentActivities(tab, 0).isEmpty()) return Host.openUrl(url);
        android.os.Bundle ext = new android.os.Bundle();
        // The session extra being present asks for a Custom Tab, and a null binder means no
        // session. Title visibility 1 shows the page title.
        ext.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(ext);
        tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        Host.main.post(() -> openTabIntent(a, tab, url));
        return true;
    }

    /** Opens the sign-in page in a Custom Tab: 1 if there is a browser
     *  for it, 0 if not. */
    public static int open(int id, String url) {
        MainActivity a = Host.activity;
        if (a == null) return 0;
        android.content.Intent tab = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url));
        tab.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        // Unlike openTab there is no fallback: with no browser the sign-in page is not opened.
        if (a.getPackageManager().queryIntentActivities(tab, 0).isEmpty()) {
            Host.log("browser login: no browser here to open the page");
            return 0;
        }
        android.os.Bundle ext = new android.os.Bundle();
        ext.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(ext);
        tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        Host.main.post(() -> openInBrowser(a, tab));
        return 1;
    }

    /** Brings the app back on top of the browser. */
    private static void bringAppForward() {
        MainActivity a = Host.activity;
        if (a == null) return;
        try {
            // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity to the top instead of
            // starting a new one.
            a.startActivity(new android.content.Intent(a, MainActivity.class)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
            Host.log("browser login: back in the app");
        } catch (RuntimeException e) {
            Host.log("browser login: the app could not come forward: " + e);
        }
    }

    private static void openInBrowser(Activity a, android.content.Intent view) {
        try { a.startActivity(view); }
        catch (android.content.ActivityNotFoundException e) {
            Host.log("browser login: the browser did not open: " + e);
        }
    }

    private static void openTabIntent(Activity a, android.content.Intent tab, String url) {
        try { a.startActivity(tab); Host.log("open-tab: " + url); }
        catch (android.content.ActivityNotFoundException e) {
            // No browser took the tab: let the system open the address.
            Host.openUrl(url);
        }
    }

    static void onAsked(Login l, Loopback.Asked r) {
        took(l, r);
    }

    public static void end(int id) {
        // Once removed, back reads "" and port reads 0 for this id.
        Login l = logins.remove(id);
        if (l != null) Loopback.close(l.lid);
    }
}
