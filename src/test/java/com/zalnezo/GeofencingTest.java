/*
 * Covers geofencing from permission to reported crossings. The first test opens the main screen
 * without location permission, grants it through the map fragment, then checks the nearby-harbour
 * query, the fences registered with location services and the events the server records as the
 * device moves. The second calls GeofenceManager.start directly to check that cycles which
 * register nothing still let a later start begin a new one.
 */
package com.zalnezo;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.fragments.LocationFragment;
import com.zalnezo.geofence.GeofenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import stubs.gms.ShadowLocationServices;

public class GeofencingTest extends AppTest {

    /**
     * True when the server has recorded an event with this harbour id and this action number.
     */
    private boolean event(long harborId, int action) {
        for (JsonObject event : server.locationEvents) {
            if (event.get("harborId").getAsLong() == harborId && event.get("action").getAsInt() == action)
                return true;
        }
        return false;
    }

    @Test
    public void grantedLocationFencesNearbyHarboursAndReportsCrossings() throws Exception {
        signIn(7);
        moveDevice(59.2870, 18.9130);
        LocalSettings.instance().setWelcomePageShown(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Geofencing is on and the map fragment is attached, yet no nearby query has been made,
        // since permission was never granted.
        idleUntil(() -> LocalSettings.instance().isGeofencingEnabled(app)
                && activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LocationFragment));
        assertEquals(0, count("/MooringoAPI/v1/harbor/nearby/"));

        // Robolectric shows no dialog, so the grant is set on the app and the result is handed to
        // the fragment directly.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationFragment map = (LocationFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationFragment).findFirst().get();
        map.onRequestPermissionsResult(LocationFragment.GPS_PERMISSION,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        idleUntil(() -> !ShadowLocationServices.registeredFences().isEmpty());
        // Takes the first registration's list, which must hold four fences starting with
        // Geofence_1 and ending with rebuild.
        List<Geofence> fences = ShadowLocationServices.registeredFences().values().iterator().next();
        assertEquals(4, fences.size());
        assertEquals("Geofence_1", fences.get(0).getRequestId());
        assertEquals("rebuild", fences.get(3).getRequestId());
        JsonObject nearby = server.last("/MooringoAPI/v1/harbor/nearby/").json();
        // The query carries the radius 50000 and the user id from signIn.
        assertEquals(50000, nearby.get("distance").getAsInt());
        assertEquals(7, nearby.get("appUser").getAsInt());

        // At the start point harbour 1 gets action 1; after the move harbour 1 gets action 2 and
        // harbour 2 action 1.
        idleUntil(() -> event(1, 1));
        moveDevice(59.4110, 18.5610);
        idleUntil(() -> event(1, 2) && event(2, 1));

        moveDevice(57.8870, 11.5860);
        // Moving far away starts a new nearby query centred on the new position.
        idleUntil(() -> server.last("/MooringoAPI/v1/harbor/nearby/").json().get("latitude").getAsDouble() == 57.887);
    }

    /** Calls start until a new cycle asks for the nearby harbours for the nth time. */
    private void startUntilCycle(Location location, int nth) {
        // start is called on every poll until the nth nearby request is recorded, so a start that
        // begins no cycle is simply repeated.
        idleUntil(() -> {
            GeofenceManager.start(app, location);
            return count("/MooringoAPI/v1/harbor/nearby/") == nth;
        });
    }

    @Test
    public void aCycleThatRegistersNothingLetsTheNextStartBeginAnother() {
        Location sandhamn = new Location("test");
        sandhamn.setLatitude(59.2870);
        sandhamn.setLongitude(18.9130);
        // A new Location sits at latitude 0 and longitude 0.
        Location openSea = new Location("test");

        // no location permission when the fences are built
        startUntilCycle(sandhamn, 1);
        // no harbour near the open sea
        startUntilCycle(openSea, 2);
        // After two cycles that registered nothing, permission is granted and the third cycle must
        // register fences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startUntilCycle(sandhamn, 3);
        idleUntil(() -> !ShadowLocationServices.registeredFences().isEmpty());
    }
}
