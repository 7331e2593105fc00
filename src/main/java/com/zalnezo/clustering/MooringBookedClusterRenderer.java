/*
 * Draws mooring MooringPlots that all share one red icon, with the mooring type name as snippet
 * and the marking as title. Clusters show a capped count icon from red numbered icons built in the
 * constructor. The clustering threshold rises from more than 2 to more than 30 above zoom 16,
 * using the level given to updateMapZoomLevel, which starts at 0.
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

public class MooringBookedClusterRenderer extends ClusterRenderer {
    private BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_red);

    private String header;
    private float lastZoomPosition;

    public MooringBookedClusterRenderer(Context context, GoogleMap map, ClusterManager<MooringPlot> clusterManager) {
        super(context, map, clusterManager);
        header = context.getString(R.string.moorings);

        createClusterIcons(context, R.drawable.ic_map_red_cluster, 16, 15, 8, 6);
    }

    @Override
    protected void onBeforeClusterItemRendered(MooringPlot item, MarkerOptions markerOptions) {
        // Every item gets the same icon, whatever its state.
        markerOptions.icon(icon);
        markerOptions.snippet(item.getMooringTypeName());
        markerOptions.title(item.getMarking());

    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MooringPlot> cluster, MarkerOptions markerOptions) {
        markerOptions.title(cluster.getSize() + " " + header);
        markerOptions.snippet("CLUSTER");

        // Counts above 99 use the 99 icon; the title keeps the full size.
        int count = Math.min(99, cluster.getSize());
        markerOptions.icon(clusterIcons[count]);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MooringPlot> cluster) {
        // Example: at zoom 17, a group of 25 is drawn as single markers; at zoom 16 or lower it
        // collapses once it has three or more items.
        if (lastZoomPosition > 16) {
            return (cluster.getSize() > 30) ; // As soon as more than 30 markers are within the same area
        }

        return (cluster.getSize() > 2); // As soon as more than two markers are within the same area
    }

    /**
     * The caller must call this as the zoom changes, because nothing in this class reads the map's
     * zoom.
     */
    public void updateMapZoomLevel(float lastZoomPosition) {
        this.lastZoomPosition = lastZoomPosition;
    }
}
