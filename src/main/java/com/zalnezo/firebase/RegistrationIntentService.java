/*
 * Posts this device's push token, paired with the device UUID from LocalSettings, to the backend's
 * device-update endpoint. A caller may pass the token in the "token" extra. Without it, the
 * service asks FirebaseInstanceId for the current token and posts it once that asynchronous task
 * completes. Errors are logged and not retried.
 */
package com.zalnezo.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String tokenToSend = intent.getStringExtra("token");
            
            // Retrieve token if we didn't already have it
            if ( tokenToSend == null ) {
                retrieveToken();
            }
            else
            {
                Log.i(TAG, "FCM Registration Token: " + tokenToSend);
                sendRegistrationToServer(tokenToSend);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void retrieveToken() {
        // The listener fires after onHandleIntent has returned, by which time IntentService may
        // already have stopped itself; the post is then made from inside the listener.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed lookup is logged and nothing is posted.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                // Log
                Log.d(TAG, "FCM Registration Token: " + token);

                sendRegistrationToServer(token);
            }
        });
    }


    private void sendRegistrationToServer(String token) {
        try {
            String body = "{ \"deviceId\":\"" + LocalSettings.getUUID(this.getApplicationContext()) + "\", \"pushToken\": \"" + token + "\" }";

            // The response is closed unread, so only a thrown exception counts as a failure.
            HttpClient.getInstance().postJSON("/MooringoAPI/v1/user/device/update", body.getBytes()).close();
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.i(TAG, "Failed to send token to server.", e);
        }
    }
}
