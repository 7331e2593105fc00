/*
 * Checks the filter screen and how the map uses it. Clicking list rows toggles a services mask
 * that reaches LocalSettings only when the screen closes by its close button or by back, while the
 * three switches write their setting at once. The map then sends the saved mask in its next load
 * and swaps its filter icon. The last test checks that the expanded list sets its own height from
 * its rows.
 */
package com.zalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltefen.home.open.sumdictionary.ExpandedListView;
import com.kyleduo.switchbutton.SwitchButton;
import com.zalnezo.activity.FilterActivity;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.common.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class FilterActivityTest extends AppTest {

    /**
     * Gets a fresh row view from the adapter and clicks it, so the item listener runs without the
     * list being laid out.
     */
    private static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
    }

    /**
     * The shadow records which drawable resource the checkbox image came from, which is how ticked
     * and unticked rows are told apart.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.filter_checkbox)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsToggleAndTheMaskIsSavedOnCloseOrBackAndClearedOnReset() {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.filter_list);
        assertEquals(14, list.getAdapter().getCount());
        // A fresh mask of 0 leaves every row inactive.
        assertEquals(R.drawable.ic_harbourfilter_inactive, icon(list.getAdapter().getView(0, null, list)));

        clickRow(list, 0);
        clickRow(list, 4);
        assertEquals(R.drawable.ic_harbourfilter_active, icon(list.getAdapter().getView(0, null, list)));
        // Clicks change only the screen's own copy; nothing is saved yet.
        assertEquals(0, LocalSettings.instance().getServiceFilter());
        activity.getSupportActionBar().getCustomView().findViewById(R.id.filter_close_btn).performClick();
        // Rows 0 and 4 give 1024 | 4 = 1028, so row 0 holds bit 1024 and row 4 bit 4; the close
        // button saves and finishes.
        assertEquals(1024 | 4, LocalSettings.instance().getServiceFilter());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        list = activity.findViewById(R.id.filter_list);
        // A new screen starts from the saved mask, so row 4 shows ticked.
        assertEquals(R.drawable.ic_harbourfilter_active, icon(list.getAdapter().getView(4, null, list)));
        clickRow(list, 0);
        clickRow(list, 8);
        activity.onBackPressed();
        // Unticking row 0 drops 1024 and ticking row 8 adds 1: 1028 - 1024 + 1 = 5, saved by back.
        assertEquals(4 | 1, LocalSettings.instance().getServiceFilter());

        activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // Reset sets the mask to 0 and closes the screen.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.filter_reset_btn).performClick();
        assertEquals(0, LocalSettings.instance().getServiceFilter());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesAreSavedAtOnceAndHarboursOffHidesTheList() {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.filter_list);
        // Defaults: harbours shown, pods hidden.
        assertTrue(((SwitchButton) activity.findViewById(R.id.btnAllowHarbours)).isChecked());
        assertFalse(((SwitchButton) activity.findViewById(R.id.btnAllowPod)).isChecked());

        ((SwitchButton) activity.findViewById(R.id.btnAllowHarbours)).setChecked(false);
        ((SwitchButton) activity.findViewById(R.id.btnAllowPod)).setChecked(true);
        ((SwitchButton) activity.findViewById(R.id.btnAllowMoorings)).setChecked(false);

        // Read right after setChecked with the screen still open, so each switch saves as it
        // changes.
        assertFalse(LocalSettings.instance().getAllowHarbors(app));
        assertTrue(LocalSettings.instance().getAllowPod(app));
        assertFalse(LocalSettings.instance().getAllowMoorings(app));
        // With harbours off, the service rows and their header are hidden.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtFacilitiesHeader).getVisibility());
    }

    @Test
    public void backOnTheMapTheFilterReloadsAndShowsInUse() {
        // The map loads only with permission and a device position.
        deviceAt(59.2870, 18.9130);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idleUntil(() -> server.last("/MooringoAPI/v1/mooring/find") != null
                && main.findViewById(R.id.mapLoadingView).getVisibility() == View.GONE);
        // The menu item is a private field, so it is read by reflection; with mask 0 it has the
        // plain filter icon.
        MenuItem filter = ReflectionHelpers.getField(main, "filter");
        assertEquals(R.drawable.ic_filter2_thicker, shadowOf(filter.getIcon()).getCreatedFromResId());

        main.onOptionsItemSelected(filter);
        IntentForResult request = started(main, FilterActivity.class.getName());
        // The mask is set directly, as the filter screen would save it; pause, then the result,
        // then resume replay the return to the map in Android's order, with result code 0.
        LocalSettings.instance().setServiceFilter(2048);
        controller.pause();
        shadowOf(main).receiveResult(request.intent, 0, null);
        controller.resume();

        // The reload after resume must send 2048, and a non-zero mask gives the in-use icon.
        idleUntil(() -> server.last("/MooringoAPI/v1/mooring/find").json().get("servicesFilter").getAsInt() == 2048);
        assertEquals(R.drawable.ic_filter_inuse, shadowOf(filter.getIcon()).getCreatedFromResId());
    }

    @Test
    public void expandedListGrowsToShowEveryRowAndKeeps80dpWhenEmpty() {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ExpandedListView list = activity.findViewById(R.id.filter_list);
        idleUntil(() -> list.getChildCount() > 0);
        // Drawing lets the list measure its rows and set its own height; 14 rows of equal height
        // give 14 times the first row's height.
        list.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(14 * list.getChildAt(0).getHeight(), list.getLayoutParams().height);

        ExpandedListView empty = new ExpandedListView(activity, null);
        empty.setLayoutParams(new ListView.LayoutParams(100, 100));
        empty.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // An empty list keeps 80dp converted with the screen density, so at density 2 it is 160
        // pixels.
        assertEquals(Math.round(80 * activity.getResources().getDisplayMetrics().density), empty.getLayoutParams().height);
    }
}
