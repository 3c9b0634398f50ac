package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test public void aNoticeMessageAsksTheCoreItStartedAndIsShown() throws Exception {
        // No activity: the app is not in front, so the fallback shows the notice.
        Host.resumed = false;
        // Robolectric starts the process in the foreground, so the core started ahead; a process
        // a push message starts has none running.
        StandIn.until(() -> ComponentsTest.logged("core ahead:"));
        CoreHost.stopAlone();
        Push.Service service = Robolectric.buildService(Push.Service.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", "notice");
        data.putString("tag", "thread-1");
        data.putString("url", "/notes/1");
        data.putString("title", "A reply");
        data.putString("body", "Seen at noon");
        StandIn core = new StandIn();
        // Messages come on a worker thread; the core's answers land on the main thread.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        delivery.start();
        // The message started a core of its own, so the core is asked; its error answer falls back.
        assertTrue(core.await("send ").contains("\"call\":\"notice.pushed\""));
        StandIn.until(() -> !delivery.isAlive());

        NotificationManager manager = RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification("thread-1", 1);
        assertEquals("A reply", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seen at noon", shown.extras.getString(Notification.EXTRA_TEXT));
        // No core ran before, so the one this message started is stopped again.
        core.await("stopAlone");
        assertFalse(CoreHost.running());
    }
}
