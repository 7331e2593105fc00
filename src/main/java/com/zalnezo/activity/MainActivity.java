package com.zalnezo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zalnezo.LoginThread;
import com.zalnezo.R;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.firebase.RegistrationIntentService;
import com.zalnezo.fragments.LocationFragment;
import com.zalnezo.fragments.TabHelpFragment;
import com.zalnezo.fragments.TabMoreFragment;
import com.zalnezo.fragments.TabProfileFragment;
import com.zalnezo.fragments.TabShareFragment;
import com.zalnezo.net.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Five pages in a ViewPager, kept in step with five action bar tabs. The options menu exists only
 * on page 0.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {

    protected SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * onActivityResult refreshes the map for this code whatever the result code, so both close and
     * back lead to a refresh.
     */
    private Integer FILTER_ACTIVITY_REQUEST = 66;
    MenuItem filter = null;
    SearchView searchView = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Other pages return false, so no menu is shown there. invalidateOptionsMenu in
        // onTabSelected rebuilds the menu on each tab change.
        if (mViewPager.getCurrentItem()==0) {
            getMenuInflater().inflate(R.menu.menu_main_tab, menu);
            filter = menu.findItem(R.id.action_filter);
            updateFilterIcon();

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // hide the filter icon while the search box is expanded
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter item's visibility doubles as the "search is open" flag read by
                    // onBackPressed.
                    filter.setVisible(false);
                }
            });
            // show the filter icon again when the search box is closed
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    filter.setVisible(true);
                    return false;
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_filter) {
            Intent myIntent = new Intent(MainActivity.this, FilterActivity.class);
            startActivityForResult(myIntent, FILTER_ACTIVITY_REQUEST);
        }

        // Every item is reported as handled, not just the filter.
        return true;
    }

    @Override
    protected void onResume() {
        // Runs on every return, including from FilterActivity, so the icon reflects the saved
        // filter.
        updateFilterIcon();

        // if intent has location we close searchbox and set current tab to first (location screen)
        if (LocalSettings.instance().getCenterCoord()!=null) {
            closeSearchBox();
            mViewPager.setCurrentItem(0);
        }

        // check if date has been changed
        Date date = LocalSettings.instance().getCurrentSelectedDate();
        if (date!=null) {
            // Compares against the current instant. A date picked for today is also earlier than
            // now, so it is replaced with the current time; only the label changes visibly.
            if (date.before(new Date(System.currentTimeMillis()))) {
                // clear
                date = new Date();
                LocalSettings.instance().saveCurrentSelectedDate(date);
            }

            updateDisplayDate(date);
        }

        // check resume url
        String resumeUrl = LocalSettings.instance().getOpenOnResumeURL();
        if (resumeUrl!=null) {
            // clear
            LocalSettings.instance().setOpenOnResumeURL(null);

            // open url
            Intent myIntent = new Intent(MainActivity.this, WebFragmentActivity.class);
            myIntent.putExtra("URL", resumeUrl);
            startActivityForResult(myIntent, 1);
        }

        super.onResume();
    }

    private void updateFilterIcon() {
        if (filter == null)
            return;

        // change icon according to filter in use
        int serviceFilter = LocalSettings.instance().getServiceFilter();
        if (serviceFilter!=0)
            filter.setIcon(R.drawable.ic_filter_inuse);
        else
            filter.setIcon(R.drawable.ic_filter2_thicker);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch outside the focused field clears focus and hides the keyboard. The event
                // is still passed on below, so the tap also reaches its target.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // for the httpClient
        LocalSettings.instance().setContext(getApplicationContext());
        HttpClient.setServer(this.getApplicationContext().getResources().getString(R.string.ip));
        HttpClient.setPort(Integer.parseInt(this.getApplicationContext().getResources().getString(R.string.port)));

        // language
        Locale locale = Locale.getDefault();
        HttpClient.getInstance().setLanguage(locale.getLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setup action bar for tabs
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        getSupportActionBar().setTitle(getString(R.string.map));

        // The titles here must follow the page order in getItem.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                actionBar.setSelectedNavigationItem(position);

                switch (position)
                {
                    case 0:
                        getSupportActionBar().setTitle(getString(R.string.map));
                        break;
                    case 1:
                        getSupportActionBar().setTitle(getString(R.string.release));
                        break;
                    case 2:
                        getSupportActionBar().setTitle(getString(R.string.my_profile));
                        break;
                    case 3:
                        getSupportActionBar().setTitle(getString(R.string.more));
                        break;
                    case 4:
                        getSupportActionBar().setTitle(getString(R.string.help));
                        break;
                }
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        // set tab icons
        actionBar.getTabAt(0).setIcon(R.drawable.tab_map);
        // These indices assume getCount() tabs were added above; changing the page count means
        // changing this list.
        actionBar.getTabAt(1).setIcon(R.drawable.tab_release);
        actionBar.getTabAt(2).setIcon(R.drawable.ic_profile);
        actionBar.getTabAt(3).setIcon(R.drawable.tab_more);
        actionBar.getTabAt(4).setIcon(R.drawable.ic_tab_help_48);

        createNotificationChannel();

        // login and register for messaging
        LoginThread loginThread = new LoginThread(this, new LoginThread.LoginListener() {
            @Override
            public void done() {
                // start the register intent service
                Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
                startService(intent);

                // ask if allow to user location
                mSectionsPagerAdapter.requestLocationPermission();
            }
        });
        loginThread.start();

        // reset filter if not relevant to current date
        LocalSettings.instance().resetFilters(this);

        // check if app opened from the notification
        checkForNotificationAction();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // A failure is only logged; startup continues without the channel.
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("MainActivity", "Failed creating notification channel.", e);
            }
        }
    }

    private void checkForNotificationAction()
    {
        Intent intent = super.getIntent();
        String tabIndex = intent.getStringExtra("TAB");
        if (tabIndex != null && !tabIndex.isEmpty()) {
            try {
                // set active tab
                int tabIndexValue = Integer.parseInt(tabIndex);
                // Values below 0 or above 5 fall back to the map tab. Non-numeric text throws, is
                // caught below, and leaves the current tab unchanged.
                if (tabIndexValue < 0)
                    tabIndexValue = 0;
                if (tabIndexValue > 5)
                    tabIndexValue = 0;
                mViewPager.setCurrentItem(tabIndexValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // check if open url
        String pageURL = getIntent().getStringExtra("OPEN_PAGE");
        if ((pageURL != null && !pageURL.isEmpty())) {
            // open url
            Intent myIntent = new Intent(MainActivity.this, WebFragmentActivity.class);
            myIntent.putExtra("URL", pageURL);
            // Same request code as the resume URL path; onActivityResult has no case for it.
            startActivityForResult(myIntent, 1);
        }
    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment dialog = new DatePickerFragment();
        // Saves the pick, updates the label and redraws the map, in that order, so the map reads
        // the new date.
        dialog.setRefreshCallback(new DatePickerFragment.IOnRefresh() {
            @Override
            public void refresh(Date newDate) {
                LocalSettings.instance().saveCurrentSelectedDate(newDate);
                updateDisplayDate(newDate);
                mSectionsPagerAdapter.refreshMapView();
            }
        });
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    public void updateDisplayDate(Date date) {
        // set the date text
        Button button = findViewById(R.id.location_date);
        // The button belongs to a page layout that may not exist yet. The label is then left
        // alone, and onResume sets it again later.
        if (button==null)
            return;
        // Gives output like "5 March" in the default locale. The tag keeps the full Date alongside
        // the text.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM");
        button.setText(format.format(date));
        button.setTag(date);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
        mSectionsPagerAdapter.checkRefreshMapView(tab.getPosition());

        // Lets onCreateOptionsMenu add or drop the map-only items for the new tab.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode== FILTER_ACTIVITY_REQUEST)
            mSectionsPagerAdapter.refreshMapView();

        if (requestCode == LocalSettings.WELCOME_PAGE_RESULT && LocalSettings.instance().getWelcomePageShown(this)) {
            // now we need to ask for permission (no other dialog should be shown from now on)
            mSectionsPagerAdapter.requestLocationPermission();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // close searchbox on back button
        if (searchView!=null && filter!=null && !filter.isVisible()) {
            closeSearchBox();
        } else
            super.onBackPressed();
    }

    private void closeSearchBox() {
        if (searchView==null)
            return;
        searchView.onActionViewCollapsed();
        if (filter!=null)
            filter.setVisible(true);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * These stay null until getItem creates them (or, for the map, instantiateItem finds it
         * restored), and the refresh and permission methods below do nothing while they are null.
         */
        private LocationFragment  locationFragment;
        private TabShareFragment shareFragment;
        private TabHelpFragment helpFragment;
        private TabMoreFragment moreFragment;
        private TabProfileFragment profileFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // fragments are created lazily and reused; unknown positions get a PlaceholderFragment
            switch (position)
            {
                case 0:
                    if (locationFragment==null)
                        locationFragment  = new LocationFragment();
                    return locationFragment;
                case 1:
                    if (shareFragment==null)
                        shareFragment = new TabShareFragment();
                    return shareFragment;
                case 2:
                    if (profileFragment==null)
                        profileFragment = new TabProfileFragment();
                    return profileFragment;
                case 3:
                    if (moreFragment==null)
                        moreFragment = new TabMoreFragment();
                    return moreFragment;
                case 4:
                    if (helpFragment==null)
                        helpFragment = new TabHelpFragment();
                    return helpFragment;
            }

            // Reached only for positions outside 0–4.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity gets its fragments back from the FragmentManager without
            // getItem, so the map page is taken from here.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0)
                locationFragment = (LocationFragment) fragment;
            return fragment;
        }

        public void refreshMapView()
        {
            if (locationFragment!=null)
                locationFragment.refreshMap();
        }

        public void checkRefreshMapView(int tabIndex)
        {
            switch (tabIndex) {
                case 0:
                    if (locationFragment!=null)
                        locationFragment.refreshMap();
                    break;
            }
        }

        /**
         * Request permission to display user location on the map fragment.
         */
        public void requestLocationPermission()
        {
            if (locationFragment!=null) {
                locationFragment.requestLocationPermission(getApplicationContext());
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles, so the tabs show only the icons set in onCreate.
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private interface IOnRefresh {
            void refresh(Date newDate);
        }
        /**
         * A plain field, not an argument, so a dialog recreated by the system has no callback and
         * its pick is ignored.
         */
        private IOnRefresh callback = null;

        public void setRefreshCallback(IOnRefresh callback) {
            this.callback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Date date = LocalSettings.instance().getCurrentSelectedDate();
            final Calendar c = Calendar.getInstance();
            if (date!=null)
                c.setTime(date);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DatePickerDialogTheme, this, year, month, day);
            // Days before today cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            return datePickerDialog;
        }

        /**
         * Only the date fields are replaced, so the current time of day is kept. Picking 5 March
         * at 14:30 gives 5 March 14:30. The month is 0-based, as Calendar.MONTH expects.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);

            if (callback!=null) {
                callback.refresh(c.getTime());
            }
        }
    }
}
