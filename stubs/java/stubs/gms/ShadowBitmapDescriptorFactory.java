package stubs.gms;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Google Maps service behind BitmapDescriptorFactory: a descriptor remembers
 * what it was made from (a drawable's resource id, or a bitmap), which a run can read back.
 */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    private static final Map<BitmapDescriptor, Object> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The Integer resource id or the Bitmap the descriptor was made from. */
    public static Object sourceOf(BitmapDescriptor descriptor) {
        return SOURCES.get(descriptor);
    }

    private static BitmapDescriptor descriptor(Object source) {
        BitmapDescriptor descriptor = new BitmapDescriptor(ObjectWrapper.wrap(source));
        SOURCES.put(descriptor, source);
        return descriptor;
    }

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return descriptor(resourceId);
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return descriptor(bitmap);
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker() {
        return descriptor("default");
    }
}
