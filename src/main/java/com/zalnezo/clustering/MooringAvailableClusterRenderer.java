/*
 * Draws mooring MooringPlots: blue when bookable and free of charge, green when bookable but
 * charged, and yellow when not bookable. Each marker's snippet is the mooring type name and its
 * title is the marking. The clustering threshold depends on a zoom level that the caller must keep
 * passing to updateMapZoomLevel. Until then the zoom is 0 and clusters form above two items.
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

public class MooringAvailableClusterRenderer extends ClusterRenderer {
    private BitmapDescriptor iconGreen = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_green);
    private BitmapDescriptor iconYellow = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_yellow);
    private BitmapDescriptor iconBlue = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_blue);

    private String header;
    private float lastZoomPosition;

    public MooringAvailableClusterRenderer(Context context, GoogleMap map, ClusterManager<MooringPlot> clusterManager) {
        super(context, map, clusterManager);
        header = context.getString(R.string.moorings);

        createClusterIcons(context, R.drawable.ic_map_green_cluster, 16, 15, 8, 6);
    }

    @Override
    protected void onBeforeClusterItemRendered(MooringPlot item, MarkerOptions markerOptions) {
        if (item.isBookable()) {
            if (item.isFreeOfCharge()) {
                markerOptions.icon(iconBlue);
            } else {
                markerOptions.icon(iconGreen);
            }
        } else {
            markerOptions.icon(iconYellow);
        }

        markerOptions.snippet(item.getMooringTypeName());
        markerOptions.title(item.getMarking());

    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MooringPlot> cluster, MarkerOptions markerOptions) {
        markerOptions.title(cluster.getSize() + " " + header);
        markerOptions.snippet("CLUSTER");

        int count = Math.min(99, cluster.getSize());
        // Sizes above 99 use the 99 icon, so a cluster of 250 shows 99, while its title still says
        // 250.
        markerOptions.icon(clusterIcons[count]);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MooringPlot> cluster) {
        // Above zoom 16 only groups of more than 30 collapse, so single markers stay visible when
        // zoomed in close. Example: 20 items clustered at zoom 17 are drawn one by one, but at
        // zoom 15 they are drawn as one cluster.
        if (lastZoomPosition > 16) {
            return (cluster.getSize() > 30) ; // As soon as more than 30 markers are within the same area
        }

        return (cluster.getSize() > 2); // As soon as more than two markers are within the same area
    }

    /**
     * Read by shouldRenderAsCluster during later clustering passes; setting it does not re-cluster
     * by itself.
     */
    public void updateMapZoomLevel(float lastZoomPosition) {
        this.lastZoomPosition = lastZoomPosition;
    }
}
