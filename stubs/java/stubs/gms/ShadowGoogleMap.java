package stubs.gms;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Maps service behind GoogleMap: keeps the camera, map type, UI settings,
 * markers, polygons and listeners; answers the projection from the camera and the view's size (web
 * Mercator, 256 dp tiles); and lets a run click a marker or its info window as a user would.
 */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    @RealObject
    private GoogleMap realMap;
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private UiSettings uiSettings;
    private boolean myLocationEnabled;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener;

    void setView(View view) {
        this.view = view;
    }

    // ------------------------------------------------------------------ camera

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(update);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        move(update);
    }

    /**
     * The real map moves the camera over time and calls onFinish when the animation ends, or
     * onCancel if it is cut short; here the camera jumps at once and onFinish runs before this
     * method returns.
     */
    @Implementation
    protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        move(update);
        if (callback != null)
            callback.onFinish();
    }

    /** The move starts at once and the camera is idle again when the main looper next runs. */
    private void move(CameraUpdate update) {
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        camera = ShadowCameraUpdateFactory.apply(update, camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null)
                cameraIdleListener.onCameraIdle();
        });
    }

    @Implementation
    protected Projection getProjection() {
        final VisibleRegion region = visibleRegion();
        // Only getVisibleRegion is answered; every other Projection call, such as toScreenLocation
        // or fromScreenLocation, gets Stand.zero of its return type, whereas the real projection
        // converts between screen points and coordinates.
        return Stand.make(Projection.class,
                (proxy, method, args) -> method.getName().equals("getVisibleRegion") ? region : Stand.zero(method.getReturnType()));
    }

    /**
     * Tilt and bearing are ignored, so the region is always a north-up rectangle, unlike the real
     * map's, which tilting or rotating reshapes.
     */
    private VisibleRegion visibleRegion() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double world = 256 * Math.pow(2, camera.zoom);
        double halfWidth = width / metrics.density / 2;
        double halfHeight = height / metrics.density / 2;
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = point(x - halfWidth, y + halfHeight, world);
        LatLng northeast = point(x + halfWidth, y - halfHeight, world);
        LatLng nearRight = new LatLng(southwest.latitude, northeast.longitude);
        LatLng farLeft = new LatLng(northeast.latitude, southwest.longitude);
        return new VisibleRegion(southwest, nearRight, farLeft, northeast, new LatLngBounds(southwest, northeast));
    }

    private static LatLng point(double x, double y, double world) {
        double n = Math.PI - 2 * Math.PI * y / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / world * 360 - 180);
    }

    // ------------------------------------------------------------------ map state

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    /** UI settings kept by name: setXEnabled stores, isXEnabled reads (all on by default). */
    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            final Map<String, Boolean> values = new HashMap<>();
            uiSettings = Stand.make(UiSettings.class, (proxy, method, args) -> {
                String name = method.getName();
                if (name.startsWith("set") && args != null && args.length == 1 && args[0] instanceof Boolean)
                    values.put(name.substring(3), (Boolean) args[0]);
                if (name.startsWith("is"))
                    return values.getOrDefault(name.substring(2), true);
                return Stand.zero(method.getReturnType());
            });
        }
        return uiSettings;
    }

    /** Once enabled, the device's location (from the LocationManager) is reported once. */
    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException when no location permission is granted, and it
        // keeps reporting as the device moves; this stub does no check and reports the last GPS
        // location only once.
        myLocationEnabled = enabled;
        if (!enabled)
            return;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        final Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (location != null && myLocationChangeListener != null)
                myLocationChangeListener.onMyLocationChange(location);
        });
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = Stand.make(Marker.class);
        ((ShadowMarker) Shadow.extract(marker)).init(this, options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = Stand.make(Polygon.class);
        ((ShadowPolygon) Shadow.extract(polygon)).init(this, options);
        polygons.add(polygon);
        return polygon;
    }

    @Implementation
    protected void clear() {
        markers.clear();
        polygons.clear();
    }

    void removed(Object markerOrPolygon) {
        markers.removeIf(marker -> marker == markerOrPolygon);
        polygons.removeIf(polygon -> polygon == markerOrPolygon);
    }

    // ------------------------------------------------------------------ listeners

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    @Implementation
    protected void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * The listener is dropped, so unlike on the real map it is never called when an info window is
     * long-clicked.
     */
    @Implementation
    protected void setOnInfoWindowLongClickListener(GoogleMap.OnInfoWindowLongClickListener listener) {
    }

    /**
     * Dropped as well: marker drags are never reported here.
     */
    @Implementation
    protected void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
    }

    /** The info window's content, as the map asks the adapter for it. */
    View infoWindow(Marker marker) {
        if (infoWindowAdapter == null)
            return null;
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }

    // ------------------------------------------------------------------ for a run

    /** The markers on the map that are visible. */
    public List<Marker> getMarkers() {
        List<Marker> visible = new ArrayList<>();
        for (Marker marker : markers) {
            if (marker.isVisible())
                visible.add(marker);
        }
        return visible;
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** A tap on the marker: the click listener, else its info window opens. */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
            marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }
}
