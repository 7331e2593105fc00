/*
 * Tests the map tab with the device at Sandhamn: which plots it asks for and draws, how camera
 * moves load other areas, jetties and the satellite view, how settings shape the request, the
 * nights buttons, and what info windows open. Loads run off the main thread, so helpers wait on
 * recorded requests and the loading view; moveCamera counts requests first so only a load caused
 * by the move ends the wait.
 */
package com.zalnezo;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.SearchActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import stubs.gms.ShadowBitmapDescriptorFactory;
import stubs.gms.ShadowGoogleMap;
import stubs.gms.ShadowMarker;

public class MapTest extends AppTest {

    /**
     * Used as both device position and camera target, so the camera target can be compared with it
     * by equality.
     */
    private static final LatLng SANDHAMN = new LatLng(59.2870, 18.9130);

    private MainActivity activity;
    private ShadowGoogleMap map;

    /**
     * Grants location, places the device, launches, then waits for the map and its first load.
     */
    private void launchAt(LatLng device) {
        deviceAt(device.latitude, device.longitude);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = map(activity);
        settle();
    }

    /** Waits until a load has answered and the spinner is gone. */
    private void settle() {
        // Both parts are needed: the request shows a load began, the hidden spinner that its
        // answer was drawn.
        idleUntil(() -> server.last("/MooringoAPI/v1/mooring/find") != null
                && activity.findViewById(R.id.mapLoadingView).getVisibility() == View.GONE);
    }

    /**
     * The count is taken before moving, so only a later load ends the wait; a move that causes
     * none times out after 15 seconds.
     */
    private void moveCamera(LatLng target, float zoom) {
        int loads = count("/MooringoAPI/v1/mooring/find");
        // Camera changes are made on the UI thread.
        activity.runOnUiThread(() -> mapOf().animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom)));
        idleUntil(() -> count("/MooringoAPI/v1/mooring/find") > loads);
        settle();
    }

    private GoogleMap mapOf() {
        return ((stubs.gms.ShadowMapView) Shadow.extract(activity.findViewById(R.id.mapView))).getMap();
    }

    /**
     * Polls until a marker with this title is drawn; if several match, the last one wins.
     */
    private Marker marker(String title) {
        Marker[] found = new Marker[1];
        idleUntil(() -> {
            for (Marker marker : map.getMarkers()) {
                if (title.equals(marker.getTitle()))
                    found[0] = marker;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Titles are keys, so markers sharing a title collapse into one entry; values are the resource
     * ids the icons were made from.
     */
    private Map<String, Object> iconsByTitle() {
        Map<String, Object> icons = new HashMap<>();
        for (Marker marker : map.getMarkers())
            icons.put(marker.getTitle(), ShadowBitmapDescriptorFactory.sourceOf(((ShadowMarker) Shadow.extract(marker)).getIcon()));
        return icons;
    }

    @Test
    public void mapPansToTheDeviceAndDrawsTheNearbyPlotsWithTheirIcons() {
        launchAt(SANDHAMN);
        for (String title : new String[]{"Sandhamn", "S-11", "S-12", "S-13"})
            marker(title);

        // The camera is centred on the device at zoom 11.
        assertEquals(SANDHAMN, mapOf().getCameraPosition().target);
        assertEquals(11f, mapOf().getCameraPosition().zoom, 0);
        JsonObject find = server.last("/MooringoAPI/v1/mooring/find").json();
        // With default settings the mask is PLOT_HARBOR + PLOT_ZALNEZO_HARBOR + PLOT_MOORING, with
        // no service filter, one night from today and no type filter.
        assertEquals(LocationsThread.PLOT_HARBOR + LocationsThread.PLOT_ZALNEZO_HARBOR + LocationsThread.PLOT_MOORING, find.get("filterMask").getAsInt());
        assertEquals(0, find.get("servicesFilter").getAsInt());
        assertEquals(1, find.get("nights").getAsInt());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), find.get("date").getAsString());
        assertFalse(find.has("typeFilter"));
        // Only the latitude is compared, within 0.01.
        assertEquals(SANDHAMN.latitude, find.get("latitude").getAsDouble(), 0.01);

        Map<String, Object> icons = iconsByTitle();
        assertEquals(R.drawable.ic_harbour_green_offer, icons.get("Sandhamn"));
        assertEquals(R.drawable.ic_map_green, icons.get("S-11"));
        assertEquals(R.drawable.ic_map_blue, icons.get("S-12"));
        assertEquals(R.drawable.ic_map_red, icons.get("S-13"));
        // Exactly four distinct titles are drawn.
        assertEquals(4, icons.size());
        // The harbour snippet holds HARBOR and its id, which the info window click uses.
        assertEquals("HARBOR:1", marker("Sandhamn").getSnippet());
        assertEquals("Buoy", marker("S-11").getSnippet());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapOf().getMapType());
    }

    @Test
    public void cameraMovesReloadOtherAreasJettiesAndSatellite() {
        launchAt(SANDHAMN);
        marker("Sandhamn");

        moveCamera(new LatLng(57.8870, 11.5860), 11);
        marker("Marstrand");
        marker("M-41");
        // Old markers go only after the new area has loaded, so this waits instead of checking
        // once.
        idleUntil(() -> !iconsByTitle().containsKey("Sandhamn"));
        assertTrue(map.getPolygons().isEmpty());

        // At zoom 16.5 near Sandhamn the jetty is drawn as a four-corner polygon and the map
        // switches to satellite.
        moveCamera(new LatLng(59.2867, 18.9127), 16.5f);
        idleUntil(() -> map.getPolygons().size() == 1);
        assertEquals(activity.getColor(R.color.jetties_1), map.getPolygons().get(0).getFillColor());
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapOf().getMapType());

        // Zooming out to 12 removes the jetty and brings back the normal map.
        moveCamera(SANDHAMN, 12);
        idleUntil(() -> map.getPolygons().isEmpty());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapOf().getMapType());
    }

    @Test
    public void harbourIconsTypeMaskAndReservationFilterFollowTheSettings() {
        launchAt(SANDHAMN);
        LatLng inner = new LatLng(59.405, 18.456);

        moveCamera(inner, 10);
        marker("Vaxholm");
        marker("Grinda");
        assertEquals(R.drawable.ic_harbour_red_event, iconsByTitle().get("Grinda"));
        assertEquals(R.drawable.ic_map_harbor, iconsByTitle().get("Vaxholm"));
        // At zoom 10 the mask is 7 and at zoom 8 it is 5, so zoom alone changes what is asked for.
        assertEquals(7, server.last("/MooringoAPI/v1/mooring/find").json().get("filterMask").getAsInt());

        moveCamera(inner, 8);
        assertEquals(5, server.last("/MooringoAPI/v1/mooring/find").json().get("filterMask").getAsInt());

        LocalSettings.instance().setAllowHarbors(app, false);
        LocalSettings.instance().setAllowPod(app, true);
        // These flags live statically in LocationsThread and AppTest does not reset them, so
        // finally restores them for later tests.
        LocationsThread.setUseFilter(true);
        LocationsThread.setBooked(false);
        try {
            moveCamera(inner, 9);
        } finally {
            LocationsThread.setUseFilter(false);
            LocationsThread.setBooked(true);
        }
        JsonObject find = server.last("/MooringoAPI/v1/mooring/find").json();
        // With harbours off and pods on, the mask is PLOT_MOORING + PLOT_POD, booked is sent as
        // false and the type filter lists 9 entries.
        assertEquals(LocationsThread.PLOT_MOORING + LocationsThread.PLOT_POD, find.get("filterMask").getAsInt());
        assertFalse(find.get("booked").getAsBoolean());
        assertEquals(9, find.getAsJsonArray("typeFilter").size());
    }

    @Test
    public void nightsStayBetweenOneAndSevenAndReload() {
        launchAt(SANDHAMN);
        Button nights = activity.findViewById(R.id.location_duration);
        // One night uses the singular label.
        assertEquals("1 night", nights.getText().toString());

        activity.findViewById(R.id.add_night_button).performClick();
        assertEquals("2 nights", nights.getText().toString());
        idleUntil(() -> server.last("/MooringoAPI/v1/mooring/find").json().get("nights").getAsInt() == 2);

        // Three removes from 2 stop at 1, and nine adds from 1 stop at 7; the setting holds the
        // same count.
        for (int i = 0; i < 3; i++)
            activity.findViewById(R.id.remove_night_button).performClick();
        assertEquals("1 night", nights.getText().toString());
        for (int i = 0; i < 9; i++)
            activity.findViewById(R.id.add_night_button).performClick();
        assertEquals("7 nights", nights.getText().toString());
        assertEquals(7, LocalSettings.instance().getCurrentNights().intValue());
    }

    @Test
    public void harbourAndMooringInfoWindowsOpenTheirPages() {
        launchAt(SANDHAMN);

        // The info window is built on marker click, and the shadow keeps the view it was given.
        map.clickMarker(marker("Sandhamn"));
        View window = ((ShadowMarker) Shadow.extract(marker("Sandhamn"))).getInfoWindow();
        assertEquals("Sandhamn", ((TextView) window.findViewById(R.id.info_window_header)).getText().toString());
        // Harbour windows show their button.
        assertEquals(View.VISIBLE, window.findViewById(R.id.info_window_button).getVisibility());
        map.clickInfoWindow(marker("Sandhamn"));
        // The harbour page gets the id from the marker's snippet.
        assertEquals("harbor.html?harborId=1", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));

        map.clickInfoWindow(marker("S-11"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Mooring pages carry the selected date and nights, and userId=null while nobody is signed
        // in.
        assertEquals("details.html?id=11&date=" + today + "&nights=1&userId=null",
                started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
    }

    @Test
    public void podsAskForLoginThenOpenTheirGroupOrPage() throws Exception {
        launchAt(SANDHAMN);
        LocalSettings.instance().setAllowPod(app, true);
        moveCamera(SANDHAMN, 12);
        Marker group = marker("The old customs house");
        assertEquals("PODGROUP:2:5", group.getSnippet());
        assertEquals(R.drawable.ic_pod_cluster, iconsByTitle().get("The old customs house"));
        map.clickMarker(group);
        View window = ((ShadowMarker) Shadow.extract(group)).getInfoWindow();
        // The header counts the group's pods, with a leading space.
        assertEquals(" 2 pods", ((TextView) window.findViewById(R.id.info_window_header)).getText().toString());

        // Without a sign-in the click sends another startup request instead of opening the group.
        int startups = count("/MooringoAPI/v1/user/startup/");
        map.clickInfoWindow(group);
        idleUntil(() -> count("/MooringoAPI/v1/user/startup/") > startups);

        signIn(7);
        map.clickInfoWindow(group);
        // Signed in, the group opens the search screen with pod id 5, the last field of its
        // snippet.
        assertEquals(5, started(activity, SearchActivity.class.getName()).intent.getIntExtra("PODID", 0));

        moveCamera(new LatLng(59.4115, 18.5615), 14);
        Marker pod = marker("Grinda inn");
        assertEquals(R.drawable.ic_map_pod, iconsByTitle().get("Grinda inn"));
        // A single pod opens its own web address in the web page screen.
        map.clickInfoWindow(pod);
        assertEquals("https://pods.example.org/23", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
    }
}
