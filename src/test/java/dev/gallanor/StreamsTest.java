/*
 * Feeds coded video to Streams.data and checks that it is decoded into a StreamLayer under a
 * native view opened on the stream's id. A stream is opened with a first unit and a packed integer
 * argument, then given key units. The core's log, read through StandIn, shows when a view is under
 * its layer and when a frame was decoded. The second test opens two views on one stream and reads
 * the private layers map to check that only the later view places the layer.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    /** An access unit in Annex B: a start code, then the NAL unit's bytes. */
    private static byte[] unit(int... nal) {
        // A four-byte start code 00 00 00 01 comes first: bytes 0 to 2 stay zero, byte 3 is set to
        // 1, and the NAL bytes follow, so unit(0x41, 0x9a) is six bytes long.
        byte[] bytes = new byte[4 + nal.length];
        bytes[3] = 1;
        for (int i = 0; i < nal.length; i++) bytes[4 + i] = (byte) nal[i];
        return bytes;
    }

    @Test public void aLayeredStreamIsDecodedIntoItsLayer() {
        Codecs.avc();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(StreamLayer.here());
        StandIn core = new StandIn();
        int sid = Streams.data(0, "open", 64 << 16 | 48, unit(0x67, 0x42, 0xc0, 0x1e, 0x68, 0xce));
        int vid = NativeViews.open(4, Integer.toString(sid));
        core.await("under " + vid + " true");
        Streams.data(sid, "key", 0, unit(0x65, 0x88, 0x84));
        core.await("outside 12 " + sid + " 0");

        // end answers with the stream's id, and data sent to a stream that has ended answers 0.
        assertEquals(sid, Streams.data(sid, "end", 0, new byte[0]));
        assertEquals(0, Streams.data(sid, "frame", 40, unit(0x41, 0x9a)));
    }

    @Test public void aStreamOpenedByASecondViewIsThatViewsAlone() throws Exception {
        Codecs.avc();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StandIn core = new StandIn();
        int sid = Streams.data(0, "open", 64 << 16 | 48, unit(0x67, 0x42, 0xc0, 0x1e, 0x68, 0xce));
        int first = NativeViews.open(4, Integer.toString(sid));
        int second = NativeViews.open(4, Integer.toString(sid));
        core.await("under " + second + " true");
        // Placing the second view as shown, 32 by 24 at 0,0, makes the stream's layer visible
        // there.
        StreamLayer.place(second, 0, 0, 32, 24, 0, 0, 32, 24, true);
        // The first view, still mapped to the stream, neither moves nor hides the layer.
        StreamLayer.place(first, 10, 10, 16, 12, 0, 0, 100, 100, false);
        java.lang.reflect.Field layers = StreamLayer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        StreamLayer.Layer layer = ((java.util.Map<Integer, StreamLayer.Layer>) layers.get(null)).get(sid);
        assertTrue(layer.shown);
        // at[0] is still 0, which shows that the first view's move to 10,10 was ignored.
        assertEquals(0, layer.at[0], 0);
        // Nor does its close stop the stream from being decoded into the second view's layer.
        NativeViews.close(first);
        Streams.data(sid, "key", 0, unit(0x65, 0x88, 0x84));
        core.await("outside 12 " + sid + " 0");
    }
}
