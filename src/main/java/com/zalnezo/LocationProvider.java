/*
 * Gets the device location from the fused location client, first asking for the last known fix
 * and, if that is null or fails, registering for a single live update. Results reach the
 * constructor's listener on the main thread. The listeningForLocation flag keeps the object from
 * registering itself as a LocationCallback twice. A separate blocking method reads the last known
 * fix and formats it as query parameters.
 */
package com.zalnezo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class LocationProvider extends LocationCallback {

    private static String LOG_TAG = "LocationProvider";

    /**
     * Set after updates are requested and cleared when the first result removes them, so the same
     * callback is never registered twice.
     */
    private Boolean listeningForLocation = false;

    private Context context;
    private Executor executor;

    private FusedLocationProviderClient client;

    private IOnGetLastKnownLocation getLastKnownLocation;

    public LocationProvider(Context context, IOnGetLastKnownLocation getLastKnownLocation) {
        this.context = context;
        // The main executor makes the success and failure listeners below run on the UI thread.
        this.executor = ContextCompat.getMainExecutor(context);
        this.getLastKnownLocation = getLastKnownLocation;
        this.client = LocationServices.getFusedLocationProviderClient(context);

        // With no listener nothing is requested up front, though getLocationParams still works.
        if (this.getLastKnownLocation != null) {
            checkLastKnownLocation();
        }
    }

    private void checkLastKnownLocation() {
        Log.i(LOG_TAG, "startLocationUpdates()");
        // Without fine location permission the listener is never called.
        if (!checkPermission()) {
            return;
        }

        this.client.getLastLocation()
                .addOnSuccessListener(this.executor, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            onLocationFound(location);
                        } else {
                            // A null last location means no cached fix exists, so a live fix is
                            // requested instead.
                            startLocationUpdates();
                        }
                    }
                })
                .addOnFailureListener(this.executor, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        startLocationUpdates();
                    }
                });
    }

    private void startLocationUpdates() {
        if (this.listeningForLocation) {
            return;
        }

        // Asks for high accuracy every 5 seconds, no faster than once a second, but only the first
        // result is used before updates are removed.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000 * 5)
                .setFastestInterval(1000);

        if (!checkPermission()) {
            return;
        }

        // Results arrive on the main looper, and the flag is set only after a request is made, so
        // missing permission leaves it false.
        this.client.requestLocationUpdates(locationRequest, this, Looper.getMainLooper());
        this.listeningForLocation = true;
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // Updates stop before the location is passed on, and clearing the flag lets a later call
        // request again.
        this.client.removeLocationUpdates(this);
        this.listeningForLocation = false;

        onLocationFound(locationResult.getLastLocation());
    }

    private void onLocationFound(Location location) {
        if (this.getLastKnownLocation != null) {
            this.getLastKnownLocation.onResult(this.context, location);
        }
    }

    /**
     * Returns text to append to a query string, such as &lat=52.5&lng=13.4, and blocks the calling
     * thread while the last location loads.
     */
    public String getLocationParams() {
        Location location = null;
        if (checkPermission()) {
            int counter = 0;
            Task<Location> task = this.client.getLastLocation();
            // Wait briefly (up to 20 polls of 5 ms) for the last known location
            while (!task.isComplete()) {
                try {
                    Thread.sleep(5);
                    if (++counter >= 20) {
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The task may still be pending after the wait, or have failed. In either case no
            // coordinates are added.
            if (task.isComplete() && task.isSuccessful()) {
                location = task.getResult();
            }
        }

        // Missing permission, a timeout, a failed lookup and a null location all give an empty
        // string.
        if (location == null) {
            return "";
        }

        // Double.toString gives full precision and always uses a dot, whatever the locale.
        String locationParams = "&lat=" + Double.toString(location.getLatitude());
        locationParams += "&lng=" + Double.toString(location.getLongitude());
        return locationParams;
    }
}
