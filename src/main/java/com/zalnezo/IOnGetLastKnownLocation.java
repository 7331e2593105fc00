/*
 * Receives a location found by LocationProvider, along with its context.
 */
package com.zalnezo;

import android.content.Context;
import android.location.Location;

public interface IOnGetLastKnownLocation {
    public void onResult(Context context, Location location);
}
