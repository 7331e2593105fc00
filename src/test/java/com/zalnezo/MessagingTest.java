/*
 * Checks the push-messaging side of the app under Robolectric. A received data message must post a
 * notification whose tap opens MainActivity on the tab and page named in the payload. Each new
 * push token must end up stored on the test server under this device's UUID. Both tests build
 * MessagingService directly and call its callbacks; the token test then drives
 * RegistrationIntentService twice, once with a token extra and once without, and waits on the
 * server after each.
 */
package com.zalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.firebase.MessagingService;
import com.zalnezo.firebase.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.firebase.ShadowFirebaseInstanceId;

public class MessagingTest extends AppTest {

    @Test
    public void pushMessageShowsANotificationThatOpensItsTabAndPage() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Booking confirmed");
        data.putString("message", "See you in Sandhamn");
        data.putString("TAB", "2");
        data.putString("OPEN_PAGE", "bookings.html");
        // Built from a bare Bundle, so the keys above are the message's data payload; the
        // notification is read straight after the call, so it must be posted before
        // onMessageReceived returns.
        service.onMessageReceived(new RemoteMessage(data));

        // The notification is expected under id 1 in the shadow NotificationManager.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals("Booking confirmed", shadowOf(notification).getContentTitle().toString());
        assertEquals("See you in Sandhamn", shadowOf(notification).getContentText().toString());
        // The saved Intent behind the content PendingIntent must carry TAB and OPEN_PAGE unchanged
        // as string extras.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2", opens.getStringExtra("TAB"));
        assertEquals("bookings.html", opens.getStringExtra("OPEN_PAGE"));
    }

    @Test
    public void newTokensReachTheServerFromTheServiceAndTheRegistration() {
        String device = LocalSettings.getUUID(app);
        // onNewToken's upload is checked without waiting, while the intent-service runs below are
        // only seen on the server after idling.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", server.deviceTokens.get(device));

        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class).putExtra("token", "token-2")).create().startCommand(0, 1);
        idleUntil(() -> "token-2".equals(server.deviceTokens.get(device)));

        // With no token extra, the service is expected to fall back to the token the stub
        // instance-ID shadow hands out.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().startCommand(0, 2);
        idleUntil(() -> ShadowFirebaseInstanceId.token().equals(server.deviceTokens.get(device)));
    }
}
