/*
 * Asks the server for mooring plots near a location and passes the parsed array back to the caller
 * on the main thread. The constructor starts the task itself, so creating the object is the whole
 * call. GeofenceManager uses it as the first step of each geofence cycle and feeds the result into
 * GeofenceThread.
 */
package com.zalnezo.geofence;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnezo.common.MooringPlot;
import com.zalnezo.net.HttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;

public class NearbyThread extends AsyncTask<Integer, Integer, Integer> {

    private IOnNearbyListener callback;
    private MooringPlot[] results;

    private String userId;
    private Integer distance;
    private Location requestLocation;

    private String LOG_TAG = "NearbyThread";

    public NearbyThread(String userId, Integer distance, Location requestLocation, IOnNearbyListener callback){

        this.userId = userId;
        this.distance = distance;
        this.requestLocation = requestLocation;
        this.callback = callback;
        execute(0);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {

        // The values are concatenated into the JSON body, and userId is placed as is, without
        // quotes.
        String json = "{ \"appUser\":" + userId + ", \"longitude\":" + Double.toString(requestLocation.getLongitude()) + ", \"latitude\":" + Double.toString(requestLocation.getLatitude()) + ", \"distance\":" + distance.toString() + " }";

        try{

            InputStream data = HttpClient.getInstance().postJSON("/MooringoAPI/v1/harbor/nearby/", json.getBytes());
            InputStreamReader reader = new InputStreamReader(data, "UTF-8");
            Gson gson = new Gson();

            // results stays null if the request or parsing throws; a response that parses to null
            // makes the logging loop below throw, which also leaves results null.
            results = gson.fromJson(reader, MooringPlot[].class);
            reader.close();

            Float dist;
            Log.i(LOG_TAG, "distances:=========================================");
            for (MooringPlot mp : results){

                dist = requestLocation.distanceTo(mp.getLocation());
                Log.i(LOG_TAG, mp.getMarking() + ": " + dist.toString());
            }

        } catch (Exception e){

            return -1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (callback != null){
            // Called for both outcomes, and the result code is not passed on, so the receiver has
            // to treat null data as a failed fetch.
            callback.onNearbyThreadDone(results, requestLocation);
        }
        super.onPostExecute(result);
    }
}
