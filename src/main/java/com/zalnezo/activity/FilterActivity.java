/*
 * Edits the map filter settings held in LocalSettings: a bitmask of wanted harbour facilities, and
 * three on/off switches for pod, harbours and moorings. onCreate decodes the stored mask into one
 * FilterService row per bit in a FilterAdapter. saveServiceFilters ORs the bits of the rows left
 * on back into one int, and runs when the close button or Back is used. The reset button stores 0
 * and drops the list edits, while the switches are written through onCheckedChanged as soon as
 * they flip. MainActivity opens this screen with FILTER_ACTIVITY_REQUEST and refreshes its map
 * when it returns.
 */
package com.zalnezo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalnezo.FilterService;
import com.zalnezo.R;
import com.zalnezo.common.FilterAdapter;
import com.zalnezo.common.LocalSettings;

import java.util.List;

public class FilterActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the FilterService rows whose on state saveServiceFilters reads, so it must be filled
     * in onCreate before either the close button or Back can save.
     */
    private FilterAdapter filterAdapter = null;
    private SwitchButton allowHarboursView;
    private SwitchButton allowMooringsView;
    private SwitchButton allowPodView;
    private ListView listView;
    private View facilitiesHeader;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // Stored bitmask that each row below tests for its own bit; for example a mask of 1028
        // (1024 + 4) turns on the restaurant and WiFi rows and leaves every other row off.
        int filterFlags = LocalSettings.instance().getServiceFilter();

        // view
        listView = findViewById(R.id.filter_list);
        facilitiesHeader = findViewById(R.id.txtFacilitiesHeader);

        // Water's bit is 1, so this is the same test as the other rows' (filterFlags & bit) ==
        // bit.
        int filter = filterFlags & 1;
        filterAdapter = new FilterAdapter();
        filterAdapter.setContext(this);

        // Each row keeps its bit value so saveServiceFilters can rebuild the mask; the bits are
        // distinct powers of two from 1 to 8192, and the order of these calls only sets the
        // display order.
        filterAdapter.addItem(new FilterService(getString(R.string.filter_restaurant), ((filterFlags & 1024)==1024),1024));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_bar), ((filterFlags & 2048)==2048),2048));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_liquorstore), ((filterFlags & 4096)==4096),4096));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_grocery_store), ((filterFlags & 64)==64),64));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_WiFi), ((filterFlags & 4)==4),4));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_boat_acc), ((filterFlags & 512)==512),512));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_auto_camper), ((filterFlags & 128)==128),128));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_boat_ramp), ((filterFlags & 8192)==8192),8192));

        filterAdapter.addItem(new FilterService(getString(R.string.filter_water), filter == 1,1));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_electricity), ((filterFlags & 2)==2),2));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_toilet), ((filterFlags & 8)==8),8));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_Petrol), ((filterFlags & 16)==16),16));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_Diesel),((filterFlags & 32)==32),32));
        filterAdapter.addItem(new FilterService(getString(R.string.filter_sanitary_dumpstation), ((filterFlags & 256)==256),256));

        listView.setAdapter(filterAdapter);
        listView.setOnItemClickListener(filterAdapter);

        // inflate actionbar view
        LayoutInflater myinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View myCustomView = myinflater.inflate(R.layout.filter_actionbar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(myCustomView);

        // Close saves the rows' state before finishing; calling finish alone would discard the
        // list edits.
        View btn  = myCustomView.findViewById(R.id.filter_close_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close activity
                saveServiceFilters();
                finish();
            }
        });
        // Reset clears every facility bit and finishes without calling saveServiceFilters, so the
        // rows' current state is not written back; the three switches keep the values they have
        // already stored.
        btn  = myCustomView.findViewById(R.id.filter_reset_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reset filters
                LocalSettings.instance().setServiceFilter(0);

                // close activity
                finish();
            }
        });

        allowPodView = findViewById(R.id.btnAllowPod);
        allowHarboursView = findViewById(R.id.btnAllowHarbours);
        allowMooringsView = findViewById(R.id.btnAllowMoorings);

        // The listeners are attached only further down, so onCheckedChanged is called by hand to
        // apply the matching colour and, for harbours, the list visibility; this also writes the
        // same value back to LocalSettings.
        allowPodView.setCheckedImmediately(LocalSettings.instance().getAllowPod(this));
        onCheckedChanged(allowPodView, LocalSettings.instance().getAllowPod(this));

        allowMooringsView.setCheckedImmediately(LocalSettings.instance().getAllowMoorings(this));
        onCheckedChanged(allowMooringsView, LocalSettings.instance().getAllowMoorings(this));

        allowHarboursView.setCheckedImmediately(LocalSettings.instance().getAllowHarbors(this));
        onCheckedChanged(allowHarboursView, LocalSettings.instance().getAllowHarbors(this));

        // Attached after the initial state is applied, so that setup does not run a second time
        // through the listener.
        allowPodView.setOnCheckedChangeListener(this);
        allowHarboursView.setOnCheckedChangeListener(this);
        allowMooringsView.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Each switch stores its value at once and recolours itself, green when on and light blue
        // when off; any other id is ignored.
        switch (compoundButton.getId()) {
            case R.id.btnAllowMoorings:
                LocalSettings.instance().setAllowMoorings(getApplicationContext(), checked);
                if(checked)
                    allowMooringsView.setBackColorRes(android.R.color.holo_green_dark);
                else
                    allowMooringsView.setBackColorRes(R.color.light_blue);
                break;
            case R.id.btnAllowHarbours:
                LocalSettings.instance().setAllowHarbors(getApplicationContext(), checked);
                // With harbours off, the facility list and its header are hidden, but the stored
                // bitmask is left unchanged.
                if(checked) {
                    listView.setVisibility(View.VISIBLE);
                    facilitiesHeader.setVisibility(View.VISIBLE);
                    allowHarboursView.setBackColorRes(android.R.color.holo_green_dark);
                } else {
                    listView.setVisibility(View.GONE);
                    facilitiesHeader.setVisibility(View.GONE);
                    allowHarboursView.setBackColorRes(R.color.light_blue);
                }
                break;
            case R.id.btnAllowPod:
                LocalSettings.instance().setAllowPod(getApplicationContext(), checked);
                if(checked)
                    allowPodView.setBackColorRes(android.R.color.holo_green_dark);
                else
                    allowPodView.setBackColorRes(R.color.light_blue);
                break;
        }
    }

    /**
     * Rebuilds the mask from the rows: with restaurant (1024) and WiFi (4) on, filter becomes
     * 1028, and with no row on it is 0, which MainActivity's updateFilterIcon shows as no filter
     * in use.
     */
    private void saveServiceFilters() {
        int filter = 0;
        List<FilterService> services = filterAdapter.getServices();
        for (FilterService service : services)
        {
            if (service.isOn())
                filter |= service.getValue();
        }

        // save
        LocalSettings.instance().setServiceFilter(filter);
    }

    @Override
    public void onBackPressed() {
        // Back saves the same way the close button does, before the superclass finishes the
        // activity.
        saveServiceFilters();
        super.onBackPressed();
    }
}
