/*
 * Checks two ways the core reaches Java under Robolectric, with a MainActivity set up before each
 * test. Native calls are made by name and then polled by their id for a state and a result. Calls
 * and follows through AdbCore are answered on the main looper, and AdbCore.apply edits a followed
 * JSON value by path.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's two ways to Java: polled native calls, and the relay's messages. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Each test starts from a MainActivity taken through its whole setup, so the host is ready
     * before any call is made.
     */
    @Before public void main() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @Test public void nativeCallsAnswerByIdAndSayWhenTheyAre() throws Exception {
        StandIn core = new StandIn();
        int phone = Natives.call("adb.phone", "");
        assertEquals(1, Natives.state(phone));
        assertTrue(new JSONObject(Natives.result(phone)).has("supported"));
        core.await("outside 10 " + phone + " 1");

        int open = Natives.call("adb.open", "{\"what\":\"wifi\"}");
        assertEquals(1, Natives.state(open));
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // An unknown name gives state -1 with its message as the result; after end the result
        // reads "" rather than the message.
        int none = Natives.call("adb.nothing", "");
        assertEquals(-1, Natives.state(none));
        assertEquals("no native call adb.nothing in this app", Natives.result(none));
        Natives.end(none);
        assertEquals("", Natives.result(none));
    }

    @Test public void aCallTheRelayRefusesIsAnsweredWithItsError() {
        List<String> heard = new ArrayList<>();
        AdbCore.call("adb.grant", new JSONObject(), new AdbCore.Answer() {
            @Override public void ok(Object ok) { heard.add("ok " + ok); }
            @Override public void error(String why) { heard.add("error " + why); }
            // Only this three-argument error shows the code, as "why (code)", so the heard line
            // proves which overload the refusal took.
            @Override public void error(String why, String code) { heard.add("error " + why + " (" + code + ")"); }
        });
        AdbCore.follow("adbShare", value -> heard.add("value " + value));
        // Answers and follow values arrive through the main looper, so nothing is heard until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error no relay: the core is a stand-in (unavailable)", "value null"), heard);
    }

    /**
     * The four deltas trace as on false to true, lends [a] to [a, b], lends[0].station a to c,
     * then lends[1] removed, which leaves [c].
     */
    @Test public void deltasChangeAFollowedValueInPlace() throws Exception {
        Object value = new JSONObject("{\"lends\":[{\"station\":\"a\"}],\"on\":false}");
        value = AdbCore.apply(value, new JSONObject("{\"path\":[\"on\"],\"set\":true}"));
        value = AdbCore.apply(value, new JSONObject("{\"path\":[\"lends\"],\"append\":[{\"station\":\"b\"}]}"));
        value = AdbCore.apply(value, new JSONObject("{\"path\":[\"lends\",0,\"station\"],\"set\":\"c\"}"));
        value = AdbCore.apply(value, new JSONObject("{\"path\":[\"lends\",1],\"remove\":true}"));
        assertEquals("{\"lends\":[{\"station\":\"c\"}],\"on\":true}", value.toString());
        // Without a path the whole value is set, or removed.
        assertEquals(7, AdbCore.apply(value, new JSONObject("{\"set\":7}")));
        assertEquals(null, AdbCore.apply(value, new JSONObject("{\"remove\":true}")));
    }
}
