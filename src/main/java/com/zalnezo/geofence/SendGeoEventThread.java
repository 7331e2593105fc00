/*
 * Reports one geofence transition to the server as a harbor id, an action number and the
 * triggering coordinates. The constructor derives the harbor id, stores the rest and starts the
 * task. The background step posts authenticated JSON and logs the response. Nothing is reported
 * back, because the task result is null on every path and there is no completion step.
 * getActionInt and getActionString map the Geofence transition constants to numbers and to
 * readable labels.
 */
package com.zalnezo.geofence;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SendGeoEventThread extends AsyncTask<Integer, Integer, Integer> {

    private Context context;
    private String harborId;
    private int transitionType;
    private Location location;

    public static String LOG_TAG = "SendGeoEventThread";

    /**
     * These are the action codes sent to the server, and any transition other than enter, exit or
     * dwell maps to IN_SPACE.
     */
    private static int DWELL_HARBOR = 3;
    private static int ENTER_HARBOR = 1;
    private static int EXIT_HARBOR = 2;
    private static int IN_SPACE = 0;

    public SendGeoEventThread(Context context,
                              String geoFenceId,
                              int transitionType,
                              Location location){

        this.context = context;
        this.harborId  = getId(geoFenceId);
        this.transitionType = transitionType;
        this.location = location;

        this.execute(0);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {

        try {

            HttpClient h = HttpClient.getInstance();
            String token = LocalSettings.getAccessToken(context);

            // Without a stored access token the event is dropped without any logging.
            if (token == null) {
                return null;
            }

            h.setAccessToken(token);

            // harborId and action go in unquoted; for example, fence Geofence_42 being exited
            // gives harborId 42 and action 2.
            String json = "{ \"harborId\":" + harborId
                    + ", \"action\":" + getActionInt(transitionType)
                    + ", \"latitude\":" + Double.toString(location.getLatitude())
                    + ", \"longitude\":" + Double.toString(location.getLongitude()) + " }";

            InputStream stream = h.postJSONAuth("/MooringoAPI/v1/user/updateLocation/", json.getBytes());

            String result = toString(stream);
            stream.close();

            // The response is only logged and does not change any state.
            Log.i(LOG_TAG, result);

        }catch(Exception e){
            Log.e(LOG_TAG, "Location event not sent.", e);
        }

        return null;
    }

    private String getId(String geoFenceId){

        // Ids come from GeofenceThread's createID, so Geofence_42 gives 42; an id without an
        // underscore throws here, in the constructor, before the task starts.
        return geoFenceId.split("_")[1];
    }

    public static String getActionInt(int transition){

        String action;

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER){

            action = Integer.toString(ENTER_HARBOR);

        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            action = Integer.toString(EXIT_HARBOR);

        } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL){

            action = Integer.toString(DWELL_HARBOR);

        } else {

            action = Integer.toString(IN_SPACE);
        }

        return action;
    }

    private String toString(InputStream stream){

        if (stream == null){
            return "";
        }

        // Reads line by line and appends a newline after each line, so non-empty text ends with
        // one; a read error keeps whatever was read so far.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e){

        }
        return sb.toString();

    }

    /**
     * Uses the same mapping as getActionInt, but returns the number and the name together as a
     * label such as "[2] EXIT".
     */
    public static String getActionString(int transition){

        String action;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER){

            action = "[1] ENTER";

        }else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            action = "[2] EXIT";

        }else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL){

            action = "[3] DWELL";

        } else {

            action = "[0] IN_SPACE";
        }
        return action;
    }
}
