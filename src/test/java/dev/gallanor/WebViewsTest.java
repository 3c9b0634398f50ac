/*
 * Checks the page and site views by calling their WebViewClient directly. A kind 2 view serves its
 * stored HTML as the response to its own URL, refuses other URLs and reports ready after the page
 * finishes. A kind 3 view passes a page request to the core as JSON, and the test answers it with
 * head, chunk and end calls. A drag test checks which touches the view's TouchFrame keeps and
 * which it hands on. Each test starts from a fresh activity that has window focus.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page and site views; the test plays the WebView's engine, which Robolectric does not run. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    @Before public void main() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().windowFocusChanged(true);
    }

    /** The view's WebView, once it is made. */
    private static WebView web(int id) {
        // The WebView is made on the main thread, so the looper is idled up to 100 times until it
        // appears; null comes back if it never does.
        for (int i = 0; i < 100 && NativeViews.views.get(id).web == null; i++) shadowOf(Looper.getMainLooper()).idle();
        return NativeViews.views.get(id).web;
    }

    /**
     * A bare main-frame GET that accepts text/html, the shape of request the client is handed for
     * a page.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
        };
    }

    @Test public void aPageShowsItsHtmlAndIsReady() throws Exception {
        int id = NativeViews.open(2, "<p>stored page</p>");
        WebView web = web(id);
        // The loaded URL is the one the client must answer with the stored page.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient engine = shadowOf(web).getWebViewClient();
        WebResourceResponse page = engine.shouldInterceptRequest(web, get(url));
        assertEquals("<p>stored page</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        // Leaving the page is refused.
        assertTrue(engine.shouldOverrideUrlLoading(web, get("https://elsewhere.example/")));
        engine.onPageFinished(web, url);
        // A result of 1 from info means ready, and it only follows onPageFinished.
        assertEquals(1, NativeViews.info(id, new double[10]));
    }

    @Test public void aSitesRequestIsAnsweredByTheCore() throws Exception {
        int id = NativeViews.open(3, "/notes");
        WebView web = web(id);
        String url = shadowOf(web).getLastLoadedUrl();
        // The site path is loaded under a host ending in .invalid, a name that cannot resolve, so
        // every request has to come to the client.
        assertTrue(url.endsWith(".invalid/notes"));
        WebViewClient engine = shadowOf(web).getWebViewClient();
        // The interception runs on another thread and is read only after the answer is sent, so
        // the test thread stays free to act as the core.
        CompletableFuture<WebResourceResponse> asked = CompletableFuture.supplyAsync(
            () -> engine.shouldInterceptRequest(web, get(url + "?page=2")));

        String next = null;
        // Polls up to 500 times, 10 ms apart, which is about 5 s, idling the looper each time so
        // the request can reach siteNext.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = NativeViews.siteNext(id);
            if (next == null) Thread.sleep(10);
        }
        JSONObject request = new JSONObject(next);
        // The path keeps its query, and page is true because the request is for the main frame.
        assertEquals("/notes?page=2", request.getString("path"));
        assertTrue(request.getBoolean("page"));
        // req ties the head, chunk and end calls below to this one request.
        int req = request.getInt("req");
        // Headers go as a JSON array of name and value pairs; the response's MIME type comes out
        // as text/html with the charset taken off.
        NativeViews.siteHead(id, req, 200, "[[\"Content-Type\",\"text/html; charset=utf-8\"]]");
        NativeViews.siteChunk(id, req, "<h1>Notes</h1>".getBytes(StandardCharsets.UTF_8));
        NativeViews.siteEnd(id, req, "");
        WebResourceResponse answer = asked.get();
        assertEquals(200, answer.getStatusCode());
        assertEquals("text/html", answer.getMimeType());
        assertEquals("<h1>Notes</h1>", new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * An event at x,y whose down and event times are both now.
     */
    private static android.view.MotionEvent touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        return android.view.MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test public void aVerticalDragOverAViewGoesToTheCanvas() {
        int id = NativeViews.open(2, "<p>a long page</p>");
        web(id);
        // Placed at 0,0, 100 by 100, of which the top half is seen; a strip at 40 to 50 is covered.
        NativeViews.place(id, 0, 0, 100, 100, 0, 0, 100, 50, 0, 0, 0, 0, true);
        NativeViews.tell(id, 2, "vertical 8");
        NativeViews.tell(id, 4, "0 40 100 50");
        shadowOf(Looper.getMainLooper()).idle();
        // clip is the TouchFrame that decides which touches reach the page.
        NativeViews.TouchFrame clip = NativeViews.views.get(id).clip;
        // Below what is seen, or on what covers it, a touch is not the view's.
        assertTrue(!clip.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 50, 80)));
        // A y of 45 lies in the covered strip from 40 to 50.
        assertTrue(!clip.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 50, 45)));
        // The page takes the touch, as the framework gives it; once it moves more up or down than
        // the slop, the canvas has it.
        StandIn core = new StandIn();
        assertTrue(!clip.onInterceptTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 50, 20)));
        // A move of 5 from the down point at y 20 stays with the page; the move to 40, 20 away, is
        // intercepted.
        assertTrue(!clip.onInterceptTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 52, 25)));
        assertTrue(clip.onInterceptTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 52, 40)));
        // The awaited lines carry the down point 50,20 and the move to 52,40; the move to 52,25
        // that stayed with the page is not among them.
        core.await("touch 10 0 50 20 ");
        core.await("touch 11 0 52 40 ");
    }
}
