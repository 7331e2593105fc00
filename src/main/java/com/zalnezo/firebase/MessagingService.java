/*
 * Handles Firebase Cloud Messaging callbacks. A new push token is posted with the device ID to the
 * backend's device-update endpoint. Each incoming message becomes a system notification that opens
 * MainActivity. The notification text starts from built-in defaults, is replaced by the data
 * payload, and is then replaced by the notification payload, each overriding the one before. The
 * data keys OPEN_PAGE and TAB are copied onto the launch intent, and every notification is posted
 * under the same ID, so a newer one replaces the one still showing.
 */
package com.zalnezo.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnezo.R;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    public MessagingService() {
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // The token is forwarded straight away; if the post fails it is only logged and not
        // retried here.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        try {
            // The JSON text is built by concatenation from the device UUID kept in LocalSettings
            // and the new token.
            String body = "{ \"deviceId\":\"" + LocalSettings.getUUID(this.getApplicationContext()) + "\", \"pushToken\": \"" + token + "\" }";

            // The response returned by postJSON is closed at once without being read, so only a
            // thrown exception marks a failure.
            HttpClient.getInstance().postJSON("/MooringoAPI/v1/user/device/update", body.getBytes()).close();
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.i("MessagingService", "Failed to send token to server.", e);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and any
        // activities above it are finished.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Handle data payload
        Map<String, String> data = message.getData();
        String title = "Zalnezo";
        String msg = "Share. Book. Enjoy!";

        // Only a non-empty data map replaces the defaults, and a missing "title" or "message" key
        // then leaves that value null.
        if ( data.size() > 0 ) {
            title = data.get("title");
            msg = data.get("message");

            String openPage = data.get("OPEN_PAGE");
            String tab = data.get("TAB");

            if (msg != null) {
                Log.d("Message", msg);

            }
            // Both extras are added when either key is present, so a key that is absent is stored
            // as a null extra.
            if (openPage != null || tab != null) {
                notificationIntent.putExtra("OPEN_PAGE", openPage);
                notificationIntent.putExtra("TAB", tab);

            }

        }

        // Handle notification payload
        if ( message.getNotification() != null) {
            // The notification payload wins over both the data payload and the defaults whenever
            // it is present.
            title = message.getNotification().getTitle();
            msg = message.getNotification().getBody();
        }

        // The request code is the current time narrowed to int, so each message gets its own
        // PendingIntent instead of reusing one with earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        sendNotification(pendingIntent, title, msg, R.drawable.ic_mooring_black);
    }

    private void sendNotification(PendingIntent pIntent, String title, String msg, int icon) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.appicon );

        // On Android 8.0 and later the channel ID from resources must name an existing channel, or
        // the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        builder.setColor(Color.GRAY)
                .setContentTitle(title)
                .setContentText(msg)
                .setLargeIcon(largeIcon)
                .setSmallIcon(icon)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);  // Show the full notification also at lockscreen

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1, builder.build());

    }
}
