/*
 * Tests harbour search and pod-group listing in SearchActivity. The first test runs the whole
 * path: MainActivity's SearchView, given a SearchableInfo built by hand, launches SearchActivity
 * with ACTION_SEARCH, the results come from the test server, and picking one stores a centre
 * coordinate in LocalSettings that MainActivity applies to its map on resume. The other tests
 * start SearchActivity directly, once with a query string, including against a stopped server, and
 * once with a PODID extra that lists a pod group using the bearer token.
 */
package com.zalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.SearchActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

import stubs.gms.ShadowMapView;

public class SearchActivityTest extends AppTest {

    /**
     * Builds a fresh row view straight from the adapter, so assertions and clicks do not depend on
     * the ListView having laid out its children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * What the search service answers for MainActivity (this host's answers null): its default
     * searchable, read from res/xml/searchable.
     */
    private SearchableInfo searchable() throws Exception {
        // Skips parser events up to the first start tag, the searchable element, so the attribute
        // set below reads that element's attributes.
        XmlResourceParser parser = app.getResources().getXml(R.xml.searchable);
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        // The constructor is not public, so it is reached by reflection; SearchActivity is named
        // as the component so the SearchView sends its query there.
        Constructor<SearchableInfo> constructor = SearchableInfo.class.getDeclaredConstructor(
                Context.class, AttributeSet.class, ComponentName.class);
        constructor.setAccessible(true);
        return constructor.newInstance(app, Xml.asAttributeSet(parser), new ComponentName(app, SearchActivity.class));
    }

    @Test
    public void harbourSearchListsResultsAndAPickCentresTheMap() throws Exception {
        deviceAt(59.2870, 18.9130);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits until the map has loaded and a mooring lookup has reached the server before
        // searching.
        idleUntil(() -> main.findViewById(R.id.mapLoadingView).getVisibility() == View.GONE
                && server.last("/MooringoAPI/v1/mooring/find") != null);
        // searchView is a private field of MainActivity, so it is read by reflection.
        SearchView searchView = ReflectionHelpers.getField(main, "searchView");
        searchView.setSearchableInfo(searchable());
        // Submitting fires the search, which only shows up as a started intent; the SearchActivity
        // itself is built from that intent below.
        searchView.setQuery("mars", true);
        Intent search = started(main, SearchActivity.class.getName()).intent;
        assertEquals(Intent.ACTION_SEARCH, search.getAction());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView list = activity.findViewById(R.id.search_result_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The query becomes the last path segment of the harbour search call, found here by its
        // path prefix.
        assertEquals("/MooringoAPI/v1/harbor/search/mars", server.last("/MooringoAPI/v1/harbor/search/").path);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Marstrand", ((TextView) row(list, 0).findViewById(R.id.search_item_header)).getText().toString());
        assertEquals(R.drawable.ic_search_harbour,
                shadowOf(((ImageView) row(list, 0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Picking the only result stores its coordinate and finishes the activity; the map has not
        // moved yet.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(new LatLng(57.8870, 11.5860), LocalSettings.instance().getCenterCoord());
        assertTrue(activity.isFinishing());

        // Pausing and resuming MainActivity applies the stored centre: the camera moves there at
        // zoom 15 and the stored coordinate is cleared, so it is used once.
        controller.pause().resume();
        ShadowMapView mapView = Shadow.extract(main.findViewById(R.id.mapView));
        assertEquals(new LatLng(57.8870, 11.5860), mapView.getMap().getCameraPosition().target);
        assertEquals(15f, mapView.getMap().getCameraPosition().zoom, 0);
        assertNull(LocalSettings.instance().getCenterCoord());
    }

    @Test
    public void searchTextIsSentWholeAndAFailedSearchEndsTheWait() {
        // The question mark must be percent-encoded into the path, giving Mars%3F, instead of
        // starting a query string.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Mars?");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("/MooringoAPI/v1/harbor/search/Mars%3F", server.last("/MooringoAPI/v1/harbor/search/").path);
        assertEquals(0, ((ListView) activity.findViewById(R.id.search_result_list)).getAdapter().getCount());

        // With the server stopped the search fails, and the progress bar must still go away.
        server.stop();
        SearchActivity failed = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        idleUntil(() -> failed.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void podGroupListsItsPodsWithTheTokenAndOpensThePicked() throws Exception {
        String token = signIn(7);
        // A PODID extra switches the activity from harbour search to listing pod group 5, fetched
        // with the bearer token.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("PODID", 5)).setup().get();
        ListView list = activity.findViewById(R.id.search_result_list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bearer " + token, server.last("/MooringoAPI/v1/pod/group/5").authorization);
        assertEquals(R.drawable.headphones,
                shadowOf(((ImageView) row(list, 1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Picking the second pod opens its URL in a WebFragmentActivity.
        list.performItemClick(row(list, 1), 1, 0);
        assertEquals("https://pods.example.org/22", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
    }
}
