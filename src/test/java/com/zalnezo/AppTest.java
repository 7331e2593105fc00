package com.zalnezo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.gms.ShadowGoogleMap;
import stubs.gms.ShadowMapView;
import stubs.server.ApiServer;

/**
 * Runs each test against a fresh stand-in API server on the app's port, with the app's
 * process-wide singletons cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(HttpClient.class, "instance", null);
        ReflectionHelpers.setStaticField(com.zalnezo.geofence.GeofenceManager.class, "instance", null);
        LocalSettings.instance().setContext(app);
        HttpClient.setServer(app.getString(R.string.ip));
        HttpClient.setPort(Integer.parseInt(app.getString(R.string.port)));
        server = ApiServer.start(Integer.parseInt(app.getString(R.string.port)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Location granted, the device at the given point, and the welcome page already seen. */
    protected void deviceAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveDevice(latitude, longitude);
        LocalSettings.instance().setWelcomePageShown(app, true);
    }

    protected void moveDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Signs the user in on the server, as LoginThread stores it. */
    protected String signIn(long userId) throws Exception {
        LocalSettings.setUserId(app, Long.toString(userId));
        String token = new String(HttpClient.getInstance().get("/MooringoAPI/v1/user/login/" + userId + "/test"), "UTF-8");
        LocalSettings.setAccessToken(app, token);
        return token;
    }

    /** How many requests the server got whose path starts with the given text. */
    protected int count(String pathStart) {
        int count = 0;
        for (ApiServer.Recorded request : server.requests) {
            if (request.path.startsWith(pathStart))
                count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, while background threads answer. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the activity to start an activity of the given class name, or with the given
     * action, and returns it; the ones started before it are dropped.
     */
    protected static IntentForResult started(Activity activity, String classOrAction) {
        IntentForResult[] found = new IntentForResult[1];
        idleUntil(() -> {
            IntentForResult next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (classOrAction.equals(next.intent.getAction()) || (next.intent.getComponent() != null
                        && classOrAction.equals(next.intent.getComponent().getClassName())))
                    found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static ShadowGoogleMap map(Activity activity) {
        MapView view = activity.findViewById(R.id.mapView);
        idleUntil(() -> ((ShadowMapView) Shadow.extract(view)).getMap() != null);
        return Shadow.extract(((ShadowMapView) Shadow.extract(view)).getMap());
    }
}
