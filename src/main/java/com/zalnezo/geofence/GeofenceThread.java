package com.zalnezo.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.zalnezo.common.MooringPlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the actual Geofences on the device.
 * <br>Resulting Geofences are controlled by the client using
 * instances on <code>GeofenceManager</code>.
 *
 */
public class GeofenceThread extends AsyncTask<Integer, Integer, Integer> {

    /**
     * A fixed request code with the same Intent yields the same PendingIntent each cycle, so
     * removeGeofences in GeofenceManager matches the earlier registration.
     */
    private final int GEOFENCE_REQ_CODE = 556;
    /**
     * Used when a harbor reports no positive radius.
     */
    private static float GEOFENCE_DEFAULT_RADIUS = 500f;
    private final static int RESULT_OK = 1;
    private final static int RESULT_EXCEPTION = -1;
    private final static int RESULT_EMPTY = 0;

    private Context context;
    private Location requestLocation;
    private MooringPlot[] harbors;
    private PendingIntent requestIntent;
    private GeofencingRequest geofenceRequest;
    private IOnGeofacesCreated callback;

    public GeofenceThread(Context context, Location requestLocation, MooringPlot[] harbors, IOnGeofacesCreated callback){

        this.context = context;
        this.harbors = harbors;
        this.callback = callback;
        this.requestLocation = requestLocation;
        this.execute(0);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {

        try{

            if (harbors == null || harbors.length < 1){
                return RESULT_EMPTY;
            }
            List<Geofence> list = new ArrayList<Geofence>();
            float distanceFactor = 0f;
            float actualDistance;

            // At most 20 harbor fences. With the rebuild fence that is up to 21 per request.
            int length = harbors.length < 20 ? harbors.length : 20;
            // falls back to the last harbor if none is farther than 0 m
            int distFactorId = length - 1;

            for (int h=0; h < length; h++){

                list.add(createGeofence(harbors[h]));
                //calculate most distant harbor for rebuildGeoFence
                actualDistance = requestLocation.distanceTo(harbors[h].getLocation());
                // Strict comparison keeps the first harbor when distances are equal.
                if (actualDistance > distanceFactor){
                    distFactorId = h;
                    distanceFactor = actualDistance;
                }
            }
            //create a rebuildGeoFence, so a new polling is started on leaving
            //the area of the current geofence list.
            list.add(createRebuildGeoFence(harbors[distFactorId]));

            //create a geofence request triggering ENTER at the start for geofences the device is already in
            geofenceRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(list)
                    .build();

            Intent intent = new Intent(context, GeofenceTransitionService.class);
            // getBroadcast, because GeofenceTransitionService is a BroadcastReceiver.
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
            requestIntent = PendingIntent.getBroadcast(context, GEOFENCE_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }catch (Exception e){
            // Any failure is reported as RESULT_EXCEPTION, so onPostExecute skips the callback.
            Log.e("Geofencing", "Geofences not built.", e);
            return RESULT_EXCEPTION;
        }
        return RESULT_OK;
    }

    @Override
    protected void onPostExecute(Integer i) {

        // The callback runs only for RESULT_OK. Empty input and exceptions end the cycle, so a
        // later start can begin a new one.
        if (i == RESULT_OK){

            if (callback != null) {
                callback.onGeofenceThreadDone(geofenceRequest, requestIntent);
            }
        } else {
            GeofenceManager.stop();
        }
        super.onPostExecute(i);
    }

    /**
     * SendGeoEventThread.getId splits on "_" to recover the id. For example, 42 gives
     * "Geofence_42".
     */
    private String createID(long harborId){

        return "Geofence_" + Long.toString(harborId);
    }

    private Geofence createGeofence(MooringPlot harbor){

        String id = createID(harbor.getHarborId());
        Float radius = GEOFENCE_DEFAULT_RADIUS;
        // A zero or negative radius falls back to GEOFENCE_DEFAULT_RADIUS.
        if (harbor.getGeoRadius() > 0){
            radius = Float.valueOf(harbor.getGeoRadius());
        }
        // Responsiveness and loitering delay are 120000 ms, i.e. 2 minutes. DWELL is not among the
        // transition types, so the loitering delay does not produce events here.
        Geofence fence = new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(harbor.getLatitude(), harbor.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(120000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(120000)

                .build();

        return fence;
    }

    /**
     * Creates a special Geofence used to trigger a new polling for the currently closest harbors.
     * <br>The Geofence is centred on the request location, its radius is the distance to the given harbor.
     * @param harbor most distant harbor of the current set
     * @return the newly created rebuild Geofence
     */
    private Geofence createRebuildGeoFence(MooringPlot harbor){

        // Becomes the rebuild radius. For example, a farthest harbor 12 km away gives a circle of
        // 12000 m.
        float distance = requestLocation.distanceTo(harbor.getLocation());

        Geofence fence = new Geofence.Builder()
                .setRequestId("rebuild")
                .setCircularRegion(requestLocation.getLatitude(), requestLocation.getLongitude(), distance)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(120000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(120000)

                .build();

        return fence;
    }
}
