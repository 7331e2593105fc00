package stubs.gms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play location service behind LocationServices, which this host lacks.
 * Both clients take the device's location from the Android LocationManager that Robolectric keeps
 * (a run sets it with ShadowLocationManager.simulateLocation). The geofencing client keeps the
 * fences registered with each PendingIntent and, when the location moves into or out of one, sends
 * that PendingIntent the broadcast GeofencingEvent.fromIntent reads.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The geofencing service of the running application. */
    private static Geofencing geofencing;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        final Context app = context.getApplicationContext();
        final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (!permitted(app))
                        return Tasks.forException(new SecurityException("Client must have ACCESS_FINE_LOCATION permission"));
                    LocationManager manager = manager(app);
                    switch (method.getName()) {
                        case "getLastLocation":
                            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        case "requestLocationUpdates":
                            // The LocationRequest in args[0] is ignored, so its interval and
                            // priority have no effect: every GPS location set is delivered, unlike
                            // the real client, which paces updates by the request.
                            final LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location -> callback.onLocationResult(
                                    LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            LocationListener removed = listeners.remove(args[0]);
                            if (removed != null)
                                manager.removeUpdates(removed);
                            return Tasks.forResult(null);
                        // Other calls, such as getCurrentLocation, throw
                        // UnsupportedOperationException here, while the real client serves them.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        if (geofencing == null)
            geofencing = new Geofencing(context.getApplicationContext());
        final Geofencing fences = geofencing;
        return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                    if (!permitted(fences.context))
                        return Tasks.forException(new SecurityException("Client must have ACCESS_FINE_LOCATION permission"));
                    // Removing fences by a list of request ids, which the real client supports,
                    // throws UnsupportedOperationException here.
                    if (method.getName().equals("addGeofences"))
                        fences.add((GeofencingRequest) args[0], (PendingIntent) args[1]);
                    else if (method.getName().equals("removeGeofences") && args[0] instanceof PendingIntent)
                        fences.registered.remove(args[0]);
                    else
                        throw new UnsupportedOperationException(method.getName());
                    return Tasks.<Void>forResult(null);
                });
    }

    @Resetter
    public static void reset() {
        geofencing = null;
    }

    /** The fences registered with each PendingIntent, and whether the device is inside each. */
    public static Map<PendingIntent, List<Geofence>> registeredFences() {
        Map<PendingIntent, List<Geofence>> copy = new LinkedHashMap<>();
        if (geofencing != null) {
            for (Map.Entry<PendingIntent, Map<Geofence, Boolean>> e : geofencing.registered.entrySet())
                copy.put(e.getKey(), new ArrayList<>(e.getValue().keySet()));
        }
        return copy;
    }

    private static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Geofencing implements LocationListener {
        final Context context;
        final Map<PendingIntent, Map<Geofence, Boolean>> registered = new LinkedHashMap<>();

        Geofencing(Context context) {
            this.context = context;
            manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }

        /**
         * This stub enforces no limit on the number of fences, while the real service allows at
         * most 100 per app and fails beyond that; fence expiration and loitering delay are ignored
         * too.
         */
        void add(GeofencingRequest request, PendingIntent intent) {
            Map<Geofence, Boolean> fences = registered.computeIfAbsent(intent, k -> new LinkedHashMap<>());
            Location location = manager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            List<Geofence> entered = new ArrayList<>();
            for (Geofence fence : request.getGeofences()) {
                fences.keySet().removeIf(old -> old.getRequestId().equals(fence.getRequestId()));
                boolean inside = location != null && inside(fence, location);
                fences.put(fence, inside);
                if (inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0)
                    entered.add(fence);
            }
            send(intent, Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
        }

        private static boolean inside(Geofence fence, Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= fence.getRadius();
        }

        @Override
        public void onLocationChanged(Location location) {
            for (Map.Entry<PendingIntent, Map<Geofence, Boolean>> e : new ArrayList<>(registered.entrySet())) {
                List<Geofence> entered = new ArrayList<>();
                List<Geofence> left = new ArrayList<>();
                for (Map.Entry<Geofence, Boolean> fence : e.getValue().entrySet()) {
                    boolean inside = inside(fence.getKey(), location);
                    if (inside != fence.getValue()) {
                        fence.setValue(inside);
                        (inside ? entered : left).add(fence.getKey());
                    }
                }
                // Only enter and exit transitions are ever sent; unlike the real service, this
                // stub never reports GEOFENCE_TRANSITION_DWELL, and an initial trigger of
                // INITIAL_TRIGGER_DWELL has no effect.
                send(e.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
                send(e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, left, location);
            }
        }

        /** The broadcast for the fences that asked for this transition. */
        private void send(PendingIntent intent, int transition, List<Geofence> fences, Location location) {
            ArrayList<byte[]> list = new ArrayList<>();
            for (Geofence fence : fences) {
                if ((fence.getTransitionTypes() & transition) == 0)
                    continue;
                Parcel parcel = Parcel.obtain();
                ((Parcelable) fence).writeToParcel(parcel, 0);
                list.add(parcel.marshall());
                parcel.recycle();
            }
            if (list.isEmpty())
                return;
            Intent event = new Intent();
            event.putExtra("gms_error_code", -1);
            event.putExtra("com.google.android.location.intent.extra.transition", transition);
            event.putExtra("com.google.android.location.intent.extra.geofence_list", list);
            event.putExtra("com.google.android.location.intent.extra.triggering_location", location);
            try {
                intent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                registered.remove(intent);
            }
        }
    }
}
