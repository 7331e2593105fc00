/*
 * Draws harbor MooringPlots on the map. Each single marker gets one of ten icons chosen by
 * bookability, vacancy, offer and event, a "HARBOR:" snippet holding the harbor id, and the
 * marking as its title. Clusters form only above two items and show their count, green when any
 * item is bookable with vacancy and plain otherwise. The constructor builds both numbered icon
 * sets.
 */
package com.zalnezo.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.zalnezo.R;
import com.zalnezo.common.MooringPlot;

public class HarborClusterRenderer extends ClusterRenderer {
    private String header;

    private BitmapDescriptor iconGreenOffer = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_green_offer);
    private BitmapDescriptor iconGreenEvent = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_green_event);
    private BitmapDescriptor iconGreen = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_green);
    private BitmapDescriptor iconRedOffer = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_red_offer);
    private BitmapDescriptor iconRedEvent = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_red_event);
    private BitmapDescriptor iconRed = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_red);
    private BitmapDescriptor iconBlackEventOffer = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_event_offer);
    private BitmapDescriptor iconBlackOffer = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_offer);
    private BitmapDescriptor iconBlackEvent = BitmapDescriptorFactory.fromResource(R.drawable.ic_harbour_event);
    private BitmapDescriptor iconBlack = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_harbor);

    public HarborClusterRenderer(Context context, GoogleMap map, ClusterManager<MooringPlot> clusterManager) {
        super(context, map, clusterManager);
        header = context.getString(R.string.harbors);
        // The plain cluster icons are built first. The green ones are built second, so the shared
        // generator is left with the green background and padding.
        createClusterIcons(context, R.drawable.ic_harbor_cluster, 15, 15, 8, 6);
        createAvailableClusterIcons(context, R.drawable.ic_harbor_cluster_green, 10, 0, 8, 0);
    }

    @Override
    protected void onBeforeClusterItemRendered(MooringPlot item, MarkerOptions markerOptions) {
        setIcon(item, markerOptions);
        markerOptions.snippet("HARBOR:" + item.getHarborId());
        markerOptions.title(item.getMarking());
    }

    private void setIcon(MooringPlot item, MarkerOptions markerOptions) {

        if (item.isBookable() && item.getHarborVacancy() > 0) {
            // In the green and red tiers an offer takes precedence over an event, so an item with
            // both shows the offer icon.
            if (item.isHarborOffer()) {
                markerOptions.icon(iconGreenOffer);
            } else {
                if (item.getEventOnDate()) {
                    markerOptions.icon(iconGreenEvent);
                } else {
                    markerOptions.icon(iconGreen);
                }
            }
        } else if (item.getHarborVacancy() == 0) {
            if (item.isHarborOffer()) {
                markerOptions.icon(iconRedOffer);
            } else {
                if (item.getEventOnDate()) {
                    markerOptions.icon(iconRedEvent);
                } else {
                    markerOptions.icon(iconRed);
                }
            }
        } else {
            // Only the black tier has a combined icon for an item that has both an offer and an
            // event.
            if (item.isHarborOffer() && item.getEventOnDate()) {
                markerOptions.icon(iconBlackEventOffer);
            } else if (item.isHarborOffer()) {
                markerOptions.icon(iconBlackOffer);
            } else if (item.getEventOnDate()) {
                markerOptions.icon(iconBlackEvent);
            } else {
                markerOptions.icon(iconBlack);
            }
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MooringPlot> cluster, MarkerOptions markerOptions) {
        // The title uses the real size, while the icon below is capped.
        markerOptions.title(cluster.getSize() + " " + header);
        markerOptions.snippet("CLUSTER");

        // Sizes above 99 use the 99 icon, so 150 items show 99. Since only clusters of 3 or more
        // render here, the empty slot 0 is never read.
        int count = Math.min(99, cluster.getSize());

        boolean available = false;
        for (MooringPlot item: cluster.getItems()) {
            if (item.isBookable() &&
                    item.getHarborVacancy() > 0) {
                // One bookable item with vacancy is enough to show the green cluster, so the loop
                // stops at the first one.
                available = true;
                break;
            }
        }

        if (available) {
            markerOptions.icon(clusterIconsGreen[count]);
        } else {
            markerOptions.icon(clusterIcons[count]);
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MooringPlot> cluster) {
        return cluster.getSize() > 2; // As soon as more than two markers are within the same area
    }

}
