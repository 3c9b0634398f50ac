package dev.gallanor;

import static org.junit.Assert.assertEquals;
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
    @Test public void aNoticeMessageIsShown() {
        // The app is not in front, so the notice shows.
        Host.resumed = false;
        Push.Service service = Robolectric.buildService(Push.Service.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", "notice");
        data.putString("tag", "thread-1");
        data.putString("url", "/notes/1");
        data.putString("title", "A reply");
        data.putString("body", "Seen at noon");
        StandIn core = new StandIn();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification("thread-1", 1);
        assertEquals("A reply", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seen at noon", shown.extras.getString(Notification.EXTRA_TEXT));
        // No core ran before, so the one this message started is stopped again.
        core.await("stopAlone");
    }
}
