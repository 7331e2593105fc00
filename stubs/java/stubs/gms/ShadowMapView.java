package stubs.gms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the Google Maps service behind MapView, which this host lacks: getMapAsync hands
 * the callback, on the main looper, one GoogleMap whose calls ShadowGoogleMap answers. The map's
 * lifecycle calls do nothing, as there is no renderer to start: the library's own would find no
 * Play services and put its notice in the view.
 */
@Implements(MapView.class)
public class ShadowMapView extends org.robolectric.shadows.ShadowViewGroup {

    @RealObject
    private MapView realMapView;
    private GoogleMap map;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onDestroy() {
    }

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(Stand.proxy(IGoogleMapDelegate.class));
            ((ShadowGoogleMap) Shadow.extract(map)).setView(realMapView);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map handed out, or null before getMapAsync. */
    public GoogleMap getMap() {
        return map;
    }
}
