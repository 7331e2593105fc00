/*
 * Receives the broadcasts aimed at GeofenceThread's PendingIntent and acts on each triggering
 * geofence in the event. The exit-only fence with id "rebuild" restarts the whole
 * fetch-and-register cycle through GeofenceManager.start from a fresh location, but only when
 * geofencing is enabled in settings. Every other fence is reported to the server by its own
 * SendGeoEventThread. sendNotification builds and posts a notification from the given texts, icon
 * and optional tap intent.
 */
package com.zalnezo.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zalnezo.IOnGetLastKnownLocation;
import com.zalnezo.LocationProvider;
import com.zalnezo.R;
import com.zalnezo.common.LocalSettings;

import java.util.List;

public class GeofenceTransitionService extends BroadcastReceiver {

    private final static String TAG = "GeofenceTransitionService";

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i(TAG, "In onReceive");

        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // On error nothing is acted on and only the error code is logged.
        if (event.hasError()) {
            Log.e(TAG, "Error code: " + event.getErrorCode());

        } else {

            List<Geofence> geofenceList = event.getTriggeringGeofences();

            if (geofenceList != null) {

                for (Geofence fence : geofenceList) {

                    // Rebuild is centred on the last request location and fires only on exit, so
                    // reaching it means the device left the area of the current fence set.
                    if (fence.getRequestId().equals("rebuild")){

                        if (LocalSettings.instance().isGeofencingEnabled(context)) {
                            new LocationProvider(context, new IOnGetLastKnownLocation() {
                                @Override
                                public void onResult(Context context, Location location) {

                                    // start does nothing while an instance exists, so a rebuild
                                    // during a running cycle is dropped; the cycle clears the
                                    // instance when it ends.
                                    GeofenceManager.start(context, location);
                                }
                            });
                        }

                    } else {

                        // One task per fence, and all of them share the event's single transition
                        // type and triggering location.
                        new SendGeoEventThread(context, fence.getRequestId(),
                                event.getGeofenceTransition(),
                                event.getTriggeringLocation());
                    }
                }
            }
        }
    }

    private void sendNotification(Context context, PendingIntent intent, String main_msg, String sub_msg, int icon) {

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_map_harbor);
        String channelId = context.getString(R.string.notification_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColor(Color.GRAY)
                .setContentTitle(main_msg)
                .setContentText(sub_msg)
                .setLargeIcon(largeIcon)
                .setSmallIcon(icon)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)

                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (intent != null){

            builder.setContentIntent(intent);
        }

        NotificationManager nManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 35 makes each new notification posted here replace the previous one.
        nManager.notify(35, builder.build());
    }





}
