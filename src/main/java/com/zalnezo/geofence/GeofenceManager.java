package com.zalnezo.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.MooringPlot;

/**
 * Drives one refresh cycle: fetch nearby harbors, build geofences, register them, then drop the
 * singleton. A static instance marks a cycle as running.
 */
public class GeofenceManager implements IOnNearbyListener, IOnGeofacesCreated {

    private static GeofenceManager instance = null;
    private Context context;
    private GeofencingClient client;
    private GeofencingRequest currentRequest;
    private PendingIntent currentIntent;

    public static String LOG_TAG = "GeofenceManager";

    GeofenceManager(Context context){

        this.context = context;
    }

    private boolean checkPermission(){

        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only clears the singleton so a later start can begin a new cycle. Registered geofences stay
     * with the location service.
     */
    public static void stop(){

        if(instance != null) {
            instance = null;
        }
    }

    /**
     * Starts the Geofencing service.
     * @param context the application's context
     */
    public static void start(Context context, Location myLocation){

        // While a cycle is running the instance is set, so further start calls, such as repeated
        // rebuild triggers, do nothing.
        if (instance == null){
            instance = new GeofenceManager(context);
            instance.currentIntent = null;
            instance.currentRequest = null;
            instance.startGeofencesForLocation(myLocation);
        }
    }

    private void startGeofencesForLocation(Location location){

        // NearbyThread starts itself in its constructor. 50000 is sent as the request's distance
        // value.
        new NearbyThread(LocalSettings.getUserId(context), 50000, location, this);
    }

    private void createGeofences(MooringPlot[] data, Location myLocation){

        new GeofenceThread(context.getApplicationContext(), myLocation, data, this);
    }

    /**
     * This callback method is called when the GeofenceThread has finished creating the Geofences.
     * This triggers the listening service to start, (or restart) with the new Geofences.
     * @param request The recently created GeofencingRequest
     * @param pendingIntent The Pending Intent that is used to communicate Geofence events.
     */
    @Override
    public void onGeofenceThreadDone(GeofencingRequest request, PendingIntent pendingIntent) {

        // Without fine location permission nothing is registered and the cycle ends here.
        if (!checkPermission()){
            stop();
            return;
        }

        currentIntent = pendingIntent;
        currentRequest = request;

        // Removal must finish before the add. Both use the same PendingIntent, so the previous set
        // of fences is replaced rather than added to.
        client = LocationServices.getGeofencingClient(context);

        //First: remove any existing geofences
        client.removeGeofences(pendingIntent)
                .addOnSuccessListener(ContextCompat.getMainExecutor(context), new OnSuccessListener<Void>(){

                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(ContextCompat.getMainExecutor(context), new OnFailureListener(){

                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                })
                .addOnCompleteListener( ContextCompat.getMainExecutor(context), new OnCompleteListener<Void>() {

                            //SECOND: only on complete of first, create add new geofences with transition listener
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // Permission is checked again because it can be revoked while the
                                // removal runs. Adding geofences needs it at call time.
                                if (!checkPermission()) {
                                    GeofenceManager.stop();
                                    return;
                                }

                                // The add runs when removal completes, whether or not removal
                                // succeeded.
                                client.addGeofences(currentRequest, currentIntent)
                                        .addOnSuccessListener(ContextCompat.getMainExecutor(context), new OnSuccessListener<Void>() {

                                            @Override
                                            public void onSuccess(Void aVoid) {
                                            }
                                        })
                                        .addOnFailureListener(ContextCompat.getMainExecutor(context), new OnFailureListener() {

                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.v("Geofencing", "Geofences not created.", e);
                                            }
                                        })
                                        .addOnCompleteListener(ContextCompat.getMainExecutor(context), new OnCompleteListener<Void>() {

                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                                // Clears the singleton after success or failure so
                                                // the next rebuild exit can start a new cycle.
                                                GeofenceManager.stop();
                                            }
                                        });
                            }
                        });


    }


    @Override
    public void onNearbyThreadDone(MooringPlot[] data, Location location) {

        // data is null when the fetch failed. GeofenceThread treats null or empty as nothing to
        // register and then ends the cycle without calling back.
        createGeofences(data, location);


    }
}
