/*
 * Callback through which GeofenceThread hands GeofenceManager the built request and intent.
 */
package com.zalnezo.geofence;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingRequest;

interface IOnGeofacesCreated{

    void onGeofenceThreadDone(GeofencingRequest request, PendingIntent pendingIntent);
}
