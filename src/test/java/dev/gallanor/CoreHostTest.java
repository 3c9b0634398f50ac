/*
 * Drives CoreHost the way the core does. Each test starts a host under handle 7 and sends app
 * calls through onApp with a call id, a name, JSON arguments and an optional byte body. It then
 * waits on a StandIn for the line the host reports back. As the awaited strings show, such a line
 * holds "complete", the handle, the call id and a JSON result or null, followed either by an error
 * text or by null and a body. The collate test calls the synchronous entry point directly instead.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreHostTest {
    /**
     * onApp takes both the arguments and the body as UTF-8 bytes.
     */
    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The core started this host with handle 7. */
    static CoreHost started() {
        CoreHost host = new CoreHost(CoreHost.dataDir());
        // Handle 7 comes back as the second field of every completion line the tests await.
        host.started(7);
        return host;
    }

    @Test public void failedCallsAnswerTheirError() {
        CoreHost host = started();
        StandIn core = new StandIn();
        // No file 99 was ever picked, so the call fails, and its error names both the call and the
        // missing file.
        host.onApp(1, "picked.hash", json("{\"file\":99}"), null);
        core.await("complete 7 1 null picked.hash: no such file picked: 99");
        host.onApp(2, "listen.open", json("{\"host\":\"0.0.0.0\",\"port\":0}"), null);
        core.await("complete 7 2 null IllegalArgumentException: not a loopback address: 0.0.0.0");
    }

    @Test public void aLoopbackListenTakesARequestAndAnswersIt() throws Exception {
        CoreHost host = started();
        StandIn core = new StandIn();
        // Port 0 lets the system choose a free port; the result reports the port it chose and the
        // listen's id.
        host.onApp(1, "listen.open", json("{\"host\":\"127.0.0.1\",\"port\":0}"), null);
        // The fourth space-separated field is the result JSON, e.g. {"id":1,"port":40123}; this
        // works only because that result holds no spaces.
        JSONObject open = new JSONObject(core.await("complete 7 1 {").split(" ")[3]);
        int id = open.getInt("id"), port = open.getInt("port");

        // The request blocks until listen.respond answers it, so it runs off this thread while
        // this thread issues listen.next and the response.
        CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cb?x=1").openConnection();
                try (InputStream in = http.getInputStream()) {
                    return http.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                // A failure comes back as text, so the assertion on browser.get shows it instead
                // of throwing.
                return e.toString();
            }
        });
        host.onApp(2, "listen.next", json("{\"id\":" + id + "}"), null);
        String next = core.await("complete 7 2 {");
        // The result is cut from just after the prefix to the last "} null", keeping the brace, so
        // the parse does not rely on the result having no spaces.
        JSONObject asked = new JSONObject(next.substring("complete 7 2 ".length(), next.lastIndexOf("} null") + 1));
        assertEquals("GET", asked.getString("method"));
        assertEquals("/cb?x=1", asked.getString("path"));
        // The response names the request id that listen.next reported; headers go as name/value
        // pairs and "signed in" goes as the body bytes.
        host.onApp(3, "listen.respond", json("{\"id\":" + id + ",\"request\":" + asked.getLong("request")
            + ",\"status\":200,\"headers\":[[\"Content-Type\",\"text/plain\"]]}"), json("signed in"));
        assertEquals("200 signed in", browser.get());

        // Closed, a listen answers its waiting calls with its end.
        host.onApp(4, "listen.next", json("{\"id\":" + id + "}"), null);
        host.onApp(5, "listen.close", json("{\"id\":" + id + "}"), null);
        // What is awaited is the pending next call 4, not the close call 5.
        core.await("complete 7 4 {\"end\":true} null null");
    }

    /**
     * Each input name gets its rank, in input order: "a" and "á" tie at 0, "B2" gets 2 because two
     * names share the ranks before it, and "b10" gets 3 because 10 sorts after 2 as a number.
     */
    @Test public void namesAreRankedAsPeopleReadThem() {
        // Primary strength: case and accents do not count; numbers count as numbers.
        assertEquals("{\"value\":[3,0,2,0]}",
            CoreHost.sync("text.collate", "{\"names\":[\"b10\",\"a\",\"B2\",\"\u00e1\"]}"));
        // A name that is not a string makes the whole call give null, as does an unknown sync name
        // on the next line.
        assertNull(CoreHost.sync("text.collate", "{\"names\":[\"a\",1]}"));
        assertNull(CoreHost.sync("text.other", "{}"));
    }
}
