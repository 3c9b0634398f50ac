package dev.gallanor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreHostTest {
    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The core started this host with handle 7. */
    private static CoreHost started() {
        CoreHost host = new CoreHost(CoreHost.dataDir());
        host.started(7);
        return host;
    }

    @Test public void failedCallsAnswerTheirError() {
        CoreHost host = started();
        StandIn core = new StandIn();
        host.onApp(1, "picked.hash", json("{\"file\":99}"), null);
        core.await("complete 7 1 null picked.hash: no such file picked: 99");
        host.onApp(2, "listen.open", json("{\"host\":\"0.0.0.0\",\"port\":0}"), null);
        core.await("complete 7 2 null IllegalArgumentException: not a loopback address: 0.0.0.0");
    }
}
