/*
 * Covers the main screen's start-up and navigation: the first-run welcome page and location
 * request, log-in with a stored user and its refusal, the five tabs and the pager, the TAB and
 * OPEN_PAGE extras, a page queued for resume, back with the search box open, and the date picker
 * that reloads the map. Each launch runs setup, so create, start and resume have all happened
 * before any check.
 */
package com.zalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.firebase.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubs.server.ApiServer;

public class MainActivityTest extends AppTest {

    /**
     * setup drives the activity to resumed and visible before returning it.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartOpensTheWelcomePageThenAsksForLocation() {
        MainActivity activity = launch(null);

        // started drops any other launched activity until the welcome page shows up.
        IntentForResult welcome = started(activity, WebFragmentActivity.class.getName());
        ApiServer.Recorded startup = server.last("/MooringoAPI/v1/user/startup/");
        // With no stored user, startup reports a first start and no user id, and no login is
        // attempted.
        assertTrue(startup.json().get("isFirst").getAsBoolean());
        assertFalse(startup.json().has("userId"));
        assertEquals(WebFragmentActivity.class.getName(), welcome.intent.getComponent().getClassName());
        assertEquals("hints_ios.html", welcome.intent.getStringExtra("URL"));
        assertEquals(LocalSettings.WELCOME_PAGE_RESULT.intValue(), welcome.requestCode);
        assertTrue(LocalSettings.instance().isGeofencingEnabled(activity));
        assertNull(server.last("/MooringoAPI/v1/user/login/"));
        // The notification channel must already exist on first start.
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.notification_channel_id)));

        // Location is not requested while the welcome page is open.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The flag is set before the result arrives, as the page would set it, so the activity
        // goes on to ask for fine location.
        LocalSettings.instance().setWelcomePageShown(app, true);
        shadowOf(activity).receiveResult(welcome.intent, 0, null);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void storedUserLogsInThenStartsRegistration() {
        LocalSettings.setUserId(app, "7");
        MainActivity activity = launch(null);
        // The registration service is the last step, so waiting for it means login and startup are
        // both done.
        idleUntil(() -> shadowOf(activity).peekNextStartedService() != null);

        // Login sends the stored user id and the device UUID from LocalSettings.
        assertTrue(server.last("/MooringoAPI/v1/user/login/").path.endsWith("/7/" + LocalSettings.getUUID(app)));
        assertNotNull(LocalSettings.getAccessToken(app));
        assertEquals(7, server.last("/MooringoAPI/v1/user/startup/").json().get("userId").getAsInt());
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rejectedLoginClearsTheUserAndSkipsStartup() {
        LocalSettings.setUserId(app, "99");
        launch(null);
        // A refused login clears the stored user id, which is what the wait polls for.
        idleUntil(() -> LocalSettings.getUserId(app) == null);

        // The token stays unset and no startup call is made.
        assertNull(LocalSettings.getAccessToken(app));
        assertNull(server.last("/MooringoAPI/v1/user/startup/"));
    }

    @Test
    public void fiveTabsFollowThePagerAndOnlyTheMapHasTheMenu() {
        MainActivity activity = launch(null);
        ActionBar actionBar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(5, actionBar.getTabCount());
        for (int i = 0; i < 5; i++)
            assertNotNull(actionBar.getTabAt(i).getIcon());
        // Tab 0 is the map: titled Map and the only tab with the filter action.
        assertEquals("Map", actionBar.getTitle());
        assertNotNull(activity.findViewById(R.id.action_filter));

        actionBar.selectTab(actionBar.getTabAt(2));
        // Lets the tab change reach the pager and the menu before checking.
        idleUntil(() -> true);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.my_profile), actionBar.getTitle());
        assertNull(activity.findViewById(R.id.action_filter));

        // Paging also selects the matching tab and its title.
        pager.setCurrentItem(4);
        assertEquals(4, actionBar.getSelectedNavigationIndex());
        assertEquals(activity.getString(R.string.help), actionBar.getTitle());
    }

    @Test
    public void tabAndPageExtrasSelectATabAndOpenAPage() {
        LocalSettings.instance().setWelcomePageShown(app, true);
        // Each case is the TAB extra and the page expected: 3 selects page 3, while 9, -1 and a
        // non-number all fall back to 0.
        String[][] cases = {{"3", "3"}, {"9", "0"}, {"-1", "0"}, {"x", "0"}};
        for (String[] c : cases) {
            MainActivity activity = launch(new Intent().putExtra("TAB", c[0]));
            // The extra is the assertion message, so a failure names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        }

        MainActivity activity = launch(new Intent().putExtra("OPEN_PAGE", "events.html"));
        IntentForResult page = started(activity, WebFragmentActivity.class.getName());
        assertEquals("events.html", page.intent.getStringExtra("URL"));
        // Pages opened from OPEN_PAGE use request code 1.
        assertEquals(1, page.requestCode);
    }

    @Test
    public void resumeOpensAPendingPageAndBackClosesTheSearchBox() {
        LocalSettings.instance().setWelcomePageShown(app, true);
        LocalSettings.instance().setOpenOnResumeURL("events.html");
        MainActivity activity = launch(null);
        assertEquals("events.html", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
        // The queued URL is cleared once opened, so the next resume does not open it again.
        assertNull(LocalSettings.instance().getOpenOnResumeURL());

        SearchView searchView = ReflectionHelpers.getField(activity, "searchView");
        searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        // Opening the search box hides the filter action.
        assertFalse(ReflectionHelpers.<android.view.MenuItem>getField(activity, "filter").isVisible());

        // The first back only collapses the search and shows the filter again; the second back
        // finishes.
        activity.onBackPressed();
        assertTrue(ReflectionHelpers.<android.view.MenuItem>getField(activity, "filter").isVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Picks the day so many days ahead with the date button; the map must reload for it. */
    private void pickDate(MainActivity activity, int daysAhead) {
        // Waits for the first map load so the reload for the picked date can be told apart from
        // it.
        idleUntil(() -> server.last("/MooringoAPI/v1/mooring/find") != null
                && activity.findViewById(R.id.mapLoadingView).getVisibility() == View.GONE);
        Button dateButton = activity.findViewById(R.id.location_date);
        dateButton.performClick();
        idleUntil(() -> true);
        // The picker is found by the tag datePicker and onDateSet is called directly; Calendar
        // months count from 0, as DatePicker's do.
        MainActivity.DatePickerFragment picker = (MainActivity.DatePickerFragment)
                activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.dismiss();

        // The date is saved as yyyy-MM-dd and shown as day number and month name in the default
        // locale.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertEquals(date, LocalSettings.instance().getCurrentSelectedDateArg());
        assertEquals(new SimpleDateFormat("d MMMM").format(day.getTime()), dateButton.getText().toString());
        // The next find request must carry the picked date.
        idleUntil(() -> date.equals(server.last("/MooringoAPI/v1/mooring/find").json().get("date").getAsString()));
    }

    @Test
    public void pickedDateIsSavedShownAndReloadsTheMapAlsoAfterRecreation() {
        deviceAt(59.2870, 18.9130);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pickDate(controller.get(), 3);

        // as after a rotation: the pager gets its pages back from the FragmentManager
        controller.recreate();
        // The recreated activity is a new instance, so its date button and picker must work the
        // same way.
        pickDate(controller.get(), 4);
    }
}
