/*
 * Checks the app's two browser sign-ins. With WebAuth, the redirect to the app's own scheme comes
 * back to MainActivity as a new intent. With BrowserLogin, a listener on a loopback port takes the
 * redirect. The WebAuth tests drive the activity's lifecycle as a browser hand-off would and read
 * what the core heard through StandIn. The loopback test sends plain HTTP requests to the port and
 * follows the listener's state through LoginService.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * PAGE is the page the sign-in opens and BACK the redirect the app waits for; both come back
     * in the webAuthBack line sent to the core.
     */
    private static final String PAGE = "https://id.example/authorize?client=mbui";
    private static final String BACK = "build.monoid.android://signed-in";

    private static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @Test public void theRedirectReachesTheCoreAndIsNoLink() {
        ActivityController<MainActivity> main = main();
        assertEquals(1, WebAuth.start(PAGE, BACK));
        // The browser comes to the front, then sends the redirect.
        main.pause().stop();
        StandIn core = new StandIn();
        // The redirect with its query arrives while the activity is stopped, and the core is told
        // of it, together with its page, once the activity is back in front.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BACK + "?code=42")));
        main.restart().start().resume();
        core.await("webAuthBack " + PAGE + " " + BACK + "?code=42");
        // The redirect must not also reach the core as a link, which any line containing "link"
        // would show.
        assertFalse(core.lines().stream().anyMatch(line -> line.contains("\"link\"")));
    }

    @Test public void comingBackWithoutTheRedirectCancels() {
        ActivityController<MainActivity> main = main();
        assertEquals(1, WebAuth.start(PAGE, BACK));
        // A pause and resume with no intent in between means the browser was left without signing
        // in, so the core gets webAuthBack with the page and an empty return.
        main.pause();
        StandIn core = new StandIn();
        main.resume();
        assertTrue(core.lines().contains("webAuthBack " + PAGE + " "));
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the test can read the 302 and its Location header itself.
        http.setInstanceFollowRedirects(false);
        return http;
    }

    @Test public void theLoopbackSignInTakesItsRedirectOnce() throws Exception {
        main();
        // start returns an id for the listen, port gives the loopback port it bound, and
        // LoginService reports it listening straight away.
        int id = BrowserLogin.start("/callback", "https://app.example/done");
        int port = BrowserLogin.port(id);
        assertTrue(LoginService.listening());
        // Another path is refused, and the listen stays open for the real one.
        assertEquals(404, get(port, "/favicon.ico").getResponseCode());
        // back stays empty until the callback path has been requested.
        assertEquals("", BrowserLogin.back(id));

        HttpURLConnection redirect = get(port, "/callback?code=7");
        assertEquals(302, redirect.getResponseCode());
        // The browser is sent on to the given page with app=build.monoid.android added as its
        // query.
        assertEquals("https://app.example/done?app=build.monoid.android", redirect.getHeaderField("Location"));
        // The listen closes once it has taken the redirect, on its own threads.
        for (long end = System.currentTimeMillis() + 5000; LoginService.listening()
                && System.currentTimeMillis() < end;) Thread.sleep(20);
        assertFalse(LoginService.listening());
        assertEquals("http://127.0.0.1:" + port + "/callback?code=7", BrowserLogin.back(id));
        // end drops the taken redirect, so back reads empty again.
        BrowserLogin.end(id);
        assertEquals("", BrowserLogin.back(id));
    }
}
