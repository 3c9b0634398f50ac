package dev.gallanor;

import android.content.Intent;

/**
 * The sign-in whose redirect comes back to MainActivity as an intent (BrowserLogin is the loopback
 * one): the core opens the page with start, and hears the address it came back on, or "" when the
 * person came back without it, through Native.webAuthBack.
 */
final class WebAuth {
    private WebAuth() {}

    /** The page the sign-in opened and the address its redirect starts with; null when none is under way. */
    private static String startUrl, redirect;
    /** The app left the front since the page opened. */
    private static boolean away;

    /** Opens url in a tab as BrowserLogin.openTab does; the sign-in ends at an address starting with back. 1 when opened, else 0. */
    public static int start(String url, String back) {
        if (back == null || back.isEmpty() || !BrowserLogin.openTab(url)) return 0;
        startUrl = url;
        redirect = back;
        away = false;
        Host.log("web auth: opened, back to " + back);
        return 1;
    }

    /** A redirect is taken: the core hears it, and its data is cleared so it is no link. */
    static void took(Intent intent) {
        String start = startUrl;
        String got = intent.getData() == null ? null : intent.getData().toString();
        if (start == null || got == null || !got.startsWith(redirect)) return;
        startUrl = null;
        intent.setData(null);
        Host.log("web auth: back");
        Native.webAuthBack(start, got);
    }

    static void paused() {
        if (startUrl != null) away = true;
    }

    /** Back in front without the redirect: the person left the page, which cancels. */
    static void resumed() {
        String start = startUrl;
        if (start == null || !away) return;
        startUrl = null;
        Host.log("web auth: cancelled");
        Native.webAuthBack(start, "");
    }
}
