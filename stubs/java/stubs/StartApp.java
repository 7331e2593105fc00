/*
 * Drives one launch in a fixed order: it waits for the startup request and the first started
 * screen, plays out and cancels each WebFragmentActivity the app opened, answers the permission
 * request, and then waits for the mooring search and its markers before printing and drawing the
 * window.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.Marker;
import com.zalnezo.R;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import stubs.gms.ShadowGoogleMap;
import stubs.gms.ShadowMapView;
import stubs.server.ApiServer;

/**
 * The app's start here: plays the host's part only. It starts the stand-in API server on the app's
 * port, puts the device in Sandhamn, launches MainActivity as a launcher does, shows the screens
 * the app opens, grants location when the app asks for it, as a user would, and runs the main
 * looper until the answers are in. Then it prints what the screen shows and writes a picture of
 * the window to target/start-screen.png. -Dstart.user=ID starts with that user id stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Gives up without failing after 30 seconds or on interrupt, so a step that never happens does
     * not stop the run, and the later steps see whatever state exists by then.
     */
    private static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(Integer.parseInt(app.getString(R.string.port)));
        try {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(59.2870);
            here.setLongitude(18.9130);
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            String user = System.getProperty("start.user");
            if (user != null && !user.isEmpty())
                LocalSettings.setUserId(app, user);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            ShadowActivity shadowMain = shadowOf(main);
            runUntil(() -> server.last("/MooringoAPI/v1/user/startup/") != null);
            runUntil(() -> shadowMain.peekNextStartedActivityForResult() != null);

            System.out.println();
            System.out.println("== Started: " + main.getClass().getSimpleName()
                    + (user != null ? " with stored user " + user + ", access token " + LocalSettings.getAccessToken(app) : ""));
            IntentForResult opened;
            while ((opened = shadowMain.getNextStartedActivityForResult()) != null) {
                if (opened.intent.getComponent() == null || !WebFragmentActivity.class.getName().equals(opened.intent.getComponent().getClassName()))
                    continue;
                // The screen startup opened: shown, its page loaded, then closed by the user.
                ActivityController<WebFragmentActivity> page = Robolectric.buildActivity(WebFragmentActivity.class, opened.intent).setup();
                WebView web = page.get().findViewById(R.id.web_view);
                String url = shadowOf(web).getLastLoadedUrl();
                System.out.println("== Startup opened " + WebFragmentActivity.class.getSimpleName() + " (request " + opened.requestCode + "): " + url);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                page.get().onBackPressed();
                page.pause().stop().destroy();
                shadowMain.receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
            }

            // The user allows location when asked.
            runUntil(() -> shadowMain.getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest asked = shadowMain.getLastRequestedPermission();
            if (asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                // Stands in for the system permission dialog: the grant is first recorded on the
                // application, and then the activity gets the result directly, as if the user had
                // tapped allow.
                main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                System.out.println("== Location allowed");
            }

            ShadowGoogleMap map = Shadow.extract(((ShadowMapView) Shadow.extract(main.findViewById(R.id.mapView))).getMap());
            runUntil(() -> server.last("/MooringoAPI/v1/mooring/find") != null
                    && main.findViewById(R.id.mapLoadingView).getVisibility() == View.GONE && !map.getMarkers().isEmpty());
            long rendered = System.currentTimeMillis() + 1000;
            runUntil(() -> System.currentTimeMillis() > rendered);

            print(main, map);
            picture(main);
        } finally {
            server.stop();
        }
    }

    private static void print(AppCompatActivity main, ShadowGoogleMap map) {
        ActionBar bar = main.getSupportActionBar();
        System.out.println("== Title: " + bar.getTitle());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++)
            tabs.append(i == bar.getSelectedNavigationIndex() ? " [" + i + "]" : " " + i);
        System.out.println("== Tabs:" + tabs + " (selected in brackets)");
        printWebViews(main.getWindow().getDecorView());
        CharSequence date = ((TextView) main.findViewById(R.id.location_date)).getText();
        System.out.println("== Map buttons: date " + date + ", " + ((TextView) main.findViewById(R.id.location_duration)).getText()
                + ", camera " + ((ShadowMapView) Shadow.extract(main.findViewById(R.id.mapView))).getMap().getCameraPosition());
        System.out.println("== Markers drawn: " + map.getMarkers().size());
        for (Marker marker : map.getMarkers())
            System.out.println("   " + marker.getTitle() + "  [" + marker.getSnippet() + "]  at " + marker.getPosition());
    }

    private static void printWebViews(View view) {
        if (view instanceof WebView)
            System.out.println("== Tab page loaded: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printWebViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void picture(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture of the window: " + file.getAbsolutePath());
    }
}
