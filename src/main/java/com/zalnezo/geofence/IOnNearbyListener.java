/*
 * Callback through which NearbyThread returns fetched plots, possibly null, with their location.
 */
package com.zalnezo.geofence;

import android.location.Location;

import com.zalnezo.common.MooringPlot;

interface IOnNearbyListener {

    void onNearbyThreadDone(MooringPlot[] data, Location myLocation);
}
