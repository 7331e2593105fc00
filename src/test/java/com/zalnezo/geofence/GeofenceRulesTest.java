/*
 * Checks the geofence request GeofenceThread hands its callback for 25 harbours, and the action
 * codes SendGeoEventThread uses for geofence transitions.
 */
package com.zalnezo.geofence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.zalnezo.common.MooringPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {

    @Test
    public void atMostTwentyHarbourFencesPlusARebuildFenceReachingTheFarthest() {
        MooringPlot[] harbors = new MooringPlot[25];
        for (int i = 0; i < harbors.length; i++) {
            // Harbour i lies i × 0.001° (about 111 m each) north of the device, except harbour 7
            // at 0.2° (about 22 km); harbour 24 is then replaced by one 1° north (about 111 km)
            // with no id or radius.
            harbors[i] = new MooringPlot(59.0 + (i == 7 ? 0.2 : i * 0.001), 18.0);
            harbors[i].setHarborId(100 + i);
            harbors[i].setGeoRadius(i == 0 ? 0 : 300);
        }
        harbors[24] = new MooringPlot(60.0, 18.0);
        Location here = new Location("");
        here.setLatitude(59.0);
        here.setLongitude(18.0);
        GeofencingRequest[] made = new GeofencingRequest[1];

        new GeofenceThread(RuntimeEnvironment.getApplication(), here, harbors, (request, intent) -> made[0] = request);
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the callback fills made[0], for at most 10 s; if it never
        // does, the next step throws NullPointerException.
        while (made[0] == null && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();

        List<Geofence> fences = made[0].getGeofences();
        assertEquals(21, fences.size());
        assertEquals("Geofence_100", fences.get(0).getRequestId());
        // Harbour 0's radius of 0 is expected as 500 m, while the others keep their 300 m.
        assertEquals(500f, fences.get(0).getRadius(), 0);
        assertEquals(300f, fences.get(1).getRadius(), 0);
        Geofence rebuild = fences.get(20);
        assertEquals("rebuild", rebuild.getRequestId());
        // Expected to be the distance to harbour 7, about 22 km, and not to the farther harbour
        // 24, within 1 m.
        assertEquals(here.distanceTo(harbors[7].getLocation()), rebuild.getRadius(), 1);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, rebuild.getTransitionTypes());
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, made[0].getInitialTrigger());
    }

    @Test
    public void transitionsAreSentAsActionCodes() {
        // ENTER, EXIT and DWELL are the flags 1, 2 and 4, yet become "1", "2" and "3"; 7, all
        // three ORed together, is none of them and becomes "0".
        assertEquals("1", SendGeoEventThread.getActionInt(Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals("2", SendGeoEventThread.getActionInt(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals("3", SendGeoEventThread.getActionInt(Geofence.GEOFENCE_TRANSITION_DWELL));
        assertEquals("0", SendGeoEventThread.getActionInt(7));
    }
}
