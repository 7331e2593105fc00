package stubs.gms;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the Google Maps service behind CameraUpdateFactory: each update is kept as the
 * change it makes to the camera, which ShadowGoogleMap applies.
 */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    private static final Map<CameraUpdate, UnaryOperator<CameraPosition>> UPDATES = Collections.synchronizedMap(new WeakHashMap<>());

    static CameraPosition apply(CameraUpdate update, CameraPosition camera) {
        return UPDATES.get(update).apply(camera);
    }

    /**
     * The real CameraUpdateFactory throws unless the maps library has been initialized, for
     * example by MapsInitializer or a loaded map; this stub makes updates without any such check.
     */
    private static CameraUpdate update(UnaryOperator<CameraPosition> change) {
        try {
            Constructor<?> constructor = CameraUpdate.class.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            CameraUpdate update = (CameraUpdate) constructor.newInstance(ObjectWrapper.wrap(change));
            UPDATES.put(update, change);
            return update;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(camera -> new CameraPosition(target, zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return update(camera -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(camera -> new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return update(camera -> position);
    }
}
