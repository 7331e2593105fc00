/*
 * Shows a list of search results that a background SearchThread fetches, either for the text query
 * of an ACTION_SEARCH intent or for a positive "PODID" int extra. The screen starts with the
 * spinner visible and the shared center coordinate in LocalSettings cleared. The thread calls
 * done() with its results, and done() moves the work onto the UI thread to fill the adapter and
 * hide the spinner. Tapping a query result stores its coordinate in LocalSettings and closes the
 * screen. Tapping a PODID result opens WebFragmentActivity on the result's URL.
 */
package com.zalnezo.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.zalnezo.R;
import com.zalnezo.SearchThread;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.SearchResultAdapter;
import com.zalnezo.common.SearchResultItem;

public class SearchActivity extends AppCompatActivity implements SearchThread.SearchListener {
    private View loadingView;
    private SearchResultAdapter sAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingView = findViewById(R.id.progressBar);
        // The spinner stays visible until done() hides it, so it is only hidden after a search
        // thread has been started and reports back.
        loadingView.setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.search_result_list);
        sAdapter = new SearchResultAdapter();
        listView.setAdapter(sAdapter);
        // The center is cleared first so that, when this screen finishes without a tap, the caller
        // reads null rather than a coordinate left from an earlier search.
        LocalSettings.instance().setCenterCoord(null);
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchThread sThread = new SearchThread(this, query);
            sThread.start();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the adapter directly, so it relies on the items that done()
                    // last set.
                    SearchResultItem item = (SearchResultItem)sAdapter.getItem(position);
                    LatLng position_c = new LatLng(item.getLatitude(), item.getLongitude());
                    // The tapped result's latitude and longitude go through the LocalSettings
                    // singleton, which is the only channel back to the caller, because finish()
                    // sets no result intent.
                    LocalSettings.instance().setCenterCoord(position_c);
                    finish();

                }
            });
        }

        // A missing extra yields 0, and the check below treats 0 or a negative id as "no pod
        // lookup".
        int podId = intent.getIntExtra("PODID", 0);
        if (podId > 0)
        {
            SearchThread sThread = new SearchThread(this, podId);
            sThread.start();

            // When an intent matches both branches, this listener replaces the query listener set
            // above, so taps open the web page.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SearchResultItem item = (SearchResultItem)sAdapter.getItem(position);
                    Intent intent = new Intent(getContext(), WebFragmentActivity.class);
                    intent.putExtra("URL", item.getUrl());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void done(final SearchResultItem[] response) {
        // done() is called from the search thread, and adapter and view changes must run on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sAdapter.setItems(response);
                sAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; close this screen
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns this activity as the Context that the SearchThread.SearchListener contract asks for.
     */
    @Override
    public Context getContext() {
        return this;
    }

}
