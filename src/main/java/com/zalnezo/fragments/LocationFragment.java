/*
 * Shows a map of moorings, harbours and pods for a start date and a number of nights chosen by the
 * user. Its content is reloaded in a background LocationsThread whenever the camera settles or the
 * night count changes. The view is inflated once and cached. The map arrives later through
 * onMapReady, which builds four cluster managers with their renderers; refreshMap hands these to
 * the thread. The thread reports back through a callback that swaps custom markers and jetty
 * polygons and clears `task`, so at most one load runs at a time. Location permission gates
 * panning to the user and, when settings allow, geofencing. Info-window clicks are routed by the
 * marker snippet's prefix, and pod pages need a logged-in user.
 */
package com.zalnezo.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.zalnezo.ILocationThreadCallback;
import com.zalnezo.IOnGetLastKnownLocation;
import com.zalnezo.LocationProvider;
import com.zalnezo.LocationsThread;
import com.zalnezo.LoginThread;
import com.zalnezo.MooringInfoWindowAdapter;
import com.zalnezo.R;
import com.zalnezo.activity.SearchActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.clustering.HarborClusterRenderer;
import com.zalnezo.clustering.MooringAvailableClusterRenderer;
import com.zalnezo.clustering.MooringBookedClusterRenderer;
import com.zalnezo.clustering.PodClusterRenderer;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.MooringPlot;
import com.zalnezo.firebase.RegistrationIntentService;
import com.zalnezo.geofence.GeofenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, View.OnClickListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Request code for the location permission; onRequestPermissionsResult acts only when this
     * code comes back.
     */
    public final static int GPS_PERMISSION = 1;
    private Button buttonDuration = null;

    /**
     * Cached root view; onCreateView returns it again instead of inflating a new one.
     */
    private View view;
    private MapView mapView = null;
    private MooringInfoWindowAdapter infoWindowAdapter;

    private GoogleMap map;
    /**
     * The running load, or null when none is running; refreshMap starts a new one only while this
     * is null.
     */
    private LocationsThread task;
    private LocationProvider locationProvider;

    private Button dateBtn;
    /**
     * Both maps are keyed by a toggle button's Integer tag and give the background drawable that
     * onClick applies for the selected or unselected state.
     */
    private Map<Integer, Integer> typeSelected = new HashMap<>();
    private Map<Integer, Integer> typeUnselected = new HashMap<>();
    /**
     * Set when any camera move starts and cleared on idle, so the idle listener refreshes only
     * after a real move.
     */
    private boolean mapMoving;

    /**
     * The marker whose info window the marker-click listener last opened, or null if none is open.
     */
    private Marker lastOpened = null;

    /**
     * Created in onMapReady and null before it; all four are passed to LocationsThread, which
     * fills them.
     */
    private ClusterManager<MooringPlot> mClusterManager_AvailableMoorings;
    private ClusterManager<MooringPlot> mClusterManager_BookedMoorings;

    private ClusterManager<MooringPlot> mClusterManagerHarbor;
    private ClusterManager<MooringPlot> mClusterManagerPods;

    /**
     * Created in onMapReady; the thread callbacks replace their contents on each load.
     */
    private List<Marker> customMarkers;
    private List<Polygon> customJetties;

    /**
     * Kept so the camera-idle listener can pass the current zoom to them.
     */
    private MooringAvailableClusterRenderer mClusterManagerRenderer_AvailableMoorings;
    private MooringBookedClusterRenderer mClusterManagerRenderer_BookedMoorings;

    /**
     * Returns null when there is no container to attach to. Otherwise it returns the cached view,
     * building it on the first call only, so the date, night count and MapView setup in createView
     * run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        // Need to check that the container isn't null before attempting to inflate.

        if (container == null) {
            // This is an invisible fragment...
            return null;
        }

        if ( view == null ) {
            view = createView(inflater, container, savedInstanceState);
        }

        return view;
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.location_fragment, container, false);

        // The label shows the day of the month followed by the full month name in the default
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM");

        dateBtn = view.findViewById(R.id.location_date);
        dateBtn.setText(format.format(new Date()));
        // The tag holds the Date itself; showMooringDetails and refreshMap read it back from here.
        dateBtn.setTag(new Date());

        LocalSettings.instance().saveCurrentSelectedDate(new Date());

        buttonDuration = view.findViewById(R.id.location_duration);
        mapView = view.findViewById(R.id.mapView);
        // The label reads "1 night" only for exactly one, and "N nights" for every other count.
        buttonDuration.setText(LocalSettings.instance().getCurrentNights() + " " + getResources().getString(LocalSettings.instance().getCurrentNights() == 1 ? R.string.night : R.string.nights));

        Button addNight = view.findViewById(R.id.add_night_button);
        Button removeNight = view.findViewById(R.id.remove_night_button);

        addNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The count is raised only while it is at most 6, so it tops out at 7: at 6 the
                // next press gives 7, and at 7 the press does nothing.
                if ( LocalSettings.instance().getCurrentNights() > 6 ) {
                    return;
                }

                LocalSettings.instance().setCurrentNights(LocalSettings.instance().getCurrentNights() + 1);

                String txt = LocalSettings.instance().getCurrentNights() + " ";

                if (LocalSettings.instance().getCurrentNights() == 1) {
                    txt += getResources().getString(R.string.night);
                    buttonDuration.setText(txt);
                } else {
                    txt += getResources().getString(R.string.nights);
                    buttonDuration.setText(txt);
                }
                // refreshMap does nothing if the map is not ready or a load is still running.
                refreshMap();
            }
        });

        removeNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The count is lowered only from 2 or more, so it never goes below 1: at 2 a press
                // gives "1 night".
                if ( LocalSettings.instance().getCurrentNights() < 2 ) {
                    return;
                }

                LocalSettings.instance().setCurrentNights(LocalSettings.instance().getCurrentNights() - 1);

                String txt = LocalSettings.instance().getCurrentNights() + " ";

                if (LocalSettings.instance().getCurrentNights() == 1) {
                    txt += getResources().getString(R.string.night);
                    buttonDuration.setText(txt);
                } else {
                    txt += getResources().getString(R.string.nights);
                    buttonDuration.setText(txt);
                }
                refreshMap();
            }
        });

        // Installed on the map by updateMapListeners once the map is ready.
        infoWindowAdapter = new MooringInfoWindowAdapter(getLayoutInflater());


        // *** IMPORTANT ***
        // MapView requires that the Bundle you pass contain _ONLY_ MapView SDK
        // objects or sub-Bundles.
        mapView.onCreate(savedInstanceState);
        // The fragment's onResume, which follows this, resumes it; its onPause and onDestroy
        // forward to it too.
        // onMapReady runs later. Until then map is null, which is why methods touching it check
        // for null.
        mapView.getMapAsync(this);

        return view;

    }

    /**
     * Leaves the view field set, so a later onCreateView returns this same view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs once the MapView's map is ready; before this, map, the cluster managers and the marker
     * and polygon lists are all null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        customMarkers = new ArrayList<>();
        customJetties = new ArrayList<>();

        // Four separate managers share one map, each with its own items and renderer, so the four
        // kinds of plot cluster independently.
        mClusterManager_AvailableMoorings = new ClusterManager<MooringPlot>(getContext(), map);
        mClusterManager_BookedMoorings = new ClusterManager<MooringPlot>(getContext(), map);

        mClusterManagerHarbor = new ClusterManager<MooringPlot>(getContext(), map);
        mClusterManagerPods = new ClusterManager<MooringPlot>(getContext(), map);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // This call has no effect until the permission is granted; a grant later calls it again
        // from onRequestPermissionsResult.
        checkPanToUserLocation();

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

        // On idle after a move, the renderers get the new zoom before refreshMap starts a load.
        // The null checks cover the renderers, which are assigned only further down in this
        // method.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (mapMoving) {
                    mapMoving = false;

                    if ( mClusterManagerRenderer_AvailableMoorings != null )
                        mClusterManagerRenderer_AvailableMoorings.updateMapZoomLevel(map.getCameraPosition().zoom);
                    if ( mClusterManagerRenderer_BookedMoorings != null )
                        mClusterManagerRenderer_BookedMoorings.updateMapZoomLevel(map.getCameraPosition().zoom);

                    refreshMap();
                }
            }
        });

        // Any camera move, whether from a gesture, an animation or code, sets the flag.
        map.setOnCameraMoveStartedListener(reason -> mapMoving = true);

        mClusterManagerRenderer_AvailableMoorings = new MooringAvailableClusterRenderer(getContext(), map, mClusterManager_AvailableMoorings);
        mClusterManager_AvailableMoorings.setRenderer(mClusterManagerRenderer_AvailableMoorings);
        // Clicking the info window of a mooring item opens its details page by the item's id;
        // booked moorings are wired the same way below.
        mClusterManager_AvailableMoorings.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MooringPlot>() {
            @Override
            public void onClusterItemInfoWindowClick(MooringPlot item) {
                showMooringDetails(item.getId());
            }
        });

        mClusterManagerRenderer_BookedMoorings = new MooringBookedClusterRenderer(getContext(), map, mClusterManager_BookedMoorings);
        mClusterManager_BookedMoorings.setRenderer(mClusterManagerRenderer_BookedMoorings);
        mClusterManager_BookedMoorings.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MooringPlot>() {
            @Override
            public void onClusterItemInfoWindowClick(MooringPlot item) {
                    showMooringDetails(item.getId());
            }
        });

        mClusterManagerHarbor.setRenderer( new HarborClusterRenderer(getContext(), map, mClusterManagerHarbor));
        mClusterManagerPods.setRenderer( new PodClusterRenderer(getContext(), map, mClusterManagerPods));

        // The map's own info-window and marker listeners go to this fragment; clicks on mooring
        // info windows reach the cluster managers through the last branch of onInfoWindowClick.
        updateMapListeners();

        // The permission is asked for only once the welcome page has been shown.
        if (LocalSettings.instance().getWelcomePageShown(getContext()))
           tryGetLocationPermission(getContext());
    }

    /**
     * Opens the web details page for one mooring with the chosen date and night count. For id 42
     * and 3 nights the URL is "details.html?id=42&date=<yyyy-MM-dd>&nights=3&userId=<user id>".
     */
    private void showMooringDetails(long id) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd" );

        // Uses the date tag on dateBtn, and falls back to the button found in the cached view when
        // dateBtn is not set.
        Date d = dateBtn != null ? (Date)dateBtn.getTag() : (Date)view.findViewById(R.id.location_date).getTag();

        String dateStr = format.format(d);

        String url = "details.html?id="+id+"&date="+dateStr+"&nights=" + LocalSettings.instance().getCurrentNights() + "&userId=" + LocalSettings.getUserId(getActivity());

        Intent m = new Intent(getContext(), WebFragmentActivity.class);
        m.putExtra("URL",url);
        startActivity(m);
    }

    /**
     * Called from onMapReady and again when each load finishes, so these listeners are set once
     * more after every load.
     */
    private void updateMapListeners() {

        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnInfoWindowClickListener(this);

        // Returning true consumes the click, so the map neither moves the camera nor opens the
        // window itself; this listener keeps at most one window open.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Need to manually manage opening one marker showing
                if ( lastOpened != null ) {
                    lastOpened.hideInfoWindow();

                    // Clicking the marker that is already open closes its window and leaves no
                    // window open.
                    if ( lastOpened.equals(marker)) {
                        lastOpened = null;
                        return true;
                    }
                }

                marker.showInfoWindow();
                lastOpened = marker;
                return true;
            }
        });
    }

    /**
     * Public entry point so other code can trigger the same permission flow.
     */
    public void requestLocationPermission(Context context) {
        tryGetLocationPermission(context);
    }

    private void tryGetLocationPermission(Context context) {
        // When the permission is already granted, no request is made and geofencing starts at once
        // if settings enable it.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSION);
        }
        else if ( LocalSettings.instance().isGeofencingEnabled(getContext()) )
            startGeofencing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case GPS_PERMISSION: {
                // An empty result array means the request was interrupted, so nothing is done.
                if (grantResults.length == 0) return;

                // Only the first entry is checked, since only one permission was requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPanToUserLocation();

                    // After requesting perm...start listening
                    if ( LocalSettings.instance().isGeofencingEnabled(getContext()) )
                        startGeofencing();
                }
            }
        }
    }

    /**
     * Turns on the my-location layer and waits for a fix. It does nothing unless there is an
     * activity, the fine-location permission is granted and the map is ready.
     */
    private void checkPanToUserLocation() {
        FragmentActivity act = getActivity();
        if ( act == null ) return;

        if (ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if ( map == null ) return;

        // Zoom into current location
        map.setOnMyLocationChangeListener(this);
        // Requires the fine-location permission, which was checked above.
        map.setMyLocationEnabled(true);

    }

    /**
     * Pans to the first location fix and then unregisters itself, so later fixes do not move the
     * camera.
     */
    @Override
    public void onMyLocationChange(Location location) {

        if ( location == null )
            return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if ( map == null ) return;

        // Zoom level 11 is fixed here, whatever zoom the camera had before.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11));
        map.setOnMyLocationChangeListener(null);
    }

    /**
     * Switches the map type by zoom and starts a background load if none is running. Calls made
     * while a load runs are dropped rather than queued.
     */
    public void refreshMap(){

        if ( map == null ) return;

        // Zoom above 16 gives satellite and 16 or less gives normal: 16.5 selects satellite and 16
        // selects normal. The type is changed only when it differs.
        if (map.getCameraPosition().zoom > 16 && map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE){
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        else if ((map.getCameraPosition().zoom) <=16 && map.getMapType() != GoogleMap.MAP_TYPE_NORMAL){
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        if (task == null) {
            // The date comes from dateBtn's tag, then from the button in the cached view, and
            // falls back to the current time.
            Date date = new Date();

            if ( dateBtn != null && dateBtn.getTag() != null )
                date = (Date)dateBtn.getTag();
            else if ( view != null ) { // Try to retrieve from view if not set
                Button btn = view.findViewById(R.id.location_date);
                if ( btn != null && btn.getTag() != null )
                    date = (Date)btn.getTag();
            }

            Integer nights = LocalSettings.instance().getCurrentNights();

            // The zoom and visible bounds are read once here, so the load reflects the camera as
            // it was when it started.
            task = new LocationsThread(date, nights,
                    mClusterManager_AvailableMoorings, mClusterManager_BookedMoorings,
                    mClusterManagerHarbor, mClusterManagerPods,
                    map.getCameraPosition().zoom,
                    map.getProjection().getVisibleRegion().latLngBounds, getActivity(), new ILocationThreadCallback() {
                @Override
                public void done() {
                    // Clearing task lets the next refreshMap start a new load.
                    task = null;

                    updateMapListeners();
                }

                @Override
                public void updateCustomMarkers(List<MarkerOptions> markerOptions) {

                    // The previous custom markers are removed from the map first, so the list
                    // always holds only the latest set.
                    for ( Marker marker : customMarkers )
                        marker.remove();

                    customMarkers.clear();

                    for ( MarkerOptions options : markerOptions ) {
                        Marker marker = map.addMarker(options);
                        customMarkers.add(marker);
                    }
                }

                @Override
                public void addCustomJetties(List<PolygonOptions> jetties) {
                    // Existing jetty polygons are cleared before the new ones are drawn.
                    clearCustomJetties();

                    for ( PolygonOptions options : jetties ) {
                        Polygon polygon = map.addPolygon(options);
                        customJetties.add(polygon);
                    }
                }

                @Override
                public void clearCustomJetties() {
                    for ( Polygon polygon : customJetties )
                        polygon.remove();
                    customJetties.clear();
                }
            });
            task.start();
        }
    }

    @Override
    public void onClick(View view) {
        // Expects an ImageButton whose plain tag is the Integer type key and whose TOGGLE_VALUE
        // tag is "SELECTED" or "UNSELECTED". It flips that state, swaps the background and updates
        // the type filter kept by LocationsThread. The map is not refreshed here, so the change
        // shows on the next load.
        ImageButton imageButton = (ImageButton)view;
        if ( imageButton.getTag(R.id.TOGGLE_VALUE).equals("SELECTED") ){
            imageButton.setBackgroundResource(typeUnselected.get(imageButton.getTag()));
            imageButton.setTag(R.id.TOGGLE_VALUE, "UNSELECTED");

            LocationsThread.removeType((Integer)imageButton.getTag());
        }
        else {
            imageButton.setBackgroundResource(typeSelected.get(imageButton.getTag()));
            imageButton.setTag(R.id.TOGGLE_VALUE, "SELECTED");

            LocationsThread.addType((Integer)imageButton.getTag());
        }
    }

    /**
     * The MapView gets its onPause before the fragment's own, and onDestroy below uses the same
     * order.
     */
    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * A centre stored in LocalSettings is applied once: the camera animates there at the stored
     * zoom, or 15 if none is stored, and the centre is then cleared. That animation's idle
     * triggers a refresh. Otherwise the map is refreshed directly once the welcome page has been
     * shown.
     */
    @Override
    public void onResume() {
        LatLng centerCoord = LocalSettings.instance().getCenterCoord();

        if ( centerCoord != null && map != null ) {
            Float zoom = LocalSettings.instance().getCenterCoordZoomLevel();
            if ( zoom == null )
                zoom = 15F;

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(centerCoord, zoom));
            LocalSettings.instance().setCenterCoord(null, null);
        }
        else  if (LocalSettings.instance().getWelcomePageShown(getContext()))
            refreshMap();
        // The MapView is resumed after the camera work above.
        if (mapView != null)
            mapView.onResume();
        super.onResume();
    }

    /**
     * After login completes, RegistrationIntentService is started without a "token" extra, so the
     * service fetches the token itself and posts it.
     */
    private void redirectToLogIn() {
        new LoginThread(getActivity(), new LoginThread.LoginListener() {
            @Override
            public void done() {
                Intent intent = new Intent(getContext(), RegistrationIntentService.class);
                getActivity().startService(intent);
            }
        }).start();
    }

    /**
     * Routes by snippet prefix, with fields split on ':'. "HARBOR:17" opens
     * "harbor.html?harborId=17". For "PODGROUP:" the third field is parsed as the integer pod ID
     * for SearchActivity. For "POD:" the second and third fields are joined with ':' into the URL.
     * Pod pages send a user who is not logged in to the login flow instead.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        if ( marker.getSnippet().startsWith("HARBOR") ) {
            showHarborDetails(marker.getSnippet().split(":")[1]);
        } else if ( marker.getSnippet().startsWith("PODGROUP:")) {
            if ( !LocalSettings.instance().isUserLoggedIn(getContext())) {
                // Redirect to login screen
                redirectToLogIn();
            }
            else {
                String podId = marker.getSnippet().split(":")[2];

                Intent intent = new Intent(getContext(), SearchActivity.class);
                intent.putExtra("PODID", Integer.parseInt(podId));
                startActivity(intent);
            }
        } else if ( marker.getSnippet().startsWith("POD:")) {
            if ( !LocalSettings.instance().isUserLoggedIn(getContext())) {
                // Redirect to login screen
                redirectToLogIn();
            }
            else {
                String url = marker.getSnippet().split(":")[1] + ":" + marker.getSnippet().split(":")[2];

                Intent m = new Intent(getContext(), WebFragmentActivity.class);
                m.putExtra("URL",url);
                startActivity(m);
            }
        } else {
            // Any other marker goes to both mooring cluster managers, and each dispatches the
            // click to the item listener from onMapReady for markers it owns.
            mClusterManager_AvailableMoorings.onInfoWindowClick(marker);
            mClusterManager_BookedMoorings.onInfoWindowClick(marker);
        }
    }

    private void showHarborDetails(String harborId) {
        String url = "harbor.html?harborId="+harborId;

        Intent m = new Intent(getContext(), WebFragmentActivity.class);
        m.putExtra("URL",url);
        startActivity(m);
    }

    /**
     * The provider is built with the application context so it does not hold the activity; each
     * call replaces the reference stored in locationProvider.
     */
    private void startGeofencing() {
        // The device's location starts a geofence cycle around the nearby harbours.
        locationProvider = new LocationProvider(getContext().getApplicationContext(), new IOnGetLastKnownLocation() {
            @Override
            public void onResult(Context context, Location location) {
                GeofenceManager.start(context, location);
            }
        });
    }
}
