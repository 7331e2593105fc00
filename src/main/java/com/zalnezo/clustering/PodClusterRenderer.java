/*
 * Draws the map markers for MooringPlot items through the map clustering library, choosing an
 * icon, a title and a snippet for every marker. A single item is drawn in one of two ways: a
 * grouped plot gets the cluster icon and a "PODGROUP:<count>:<podId>" snippet, and any other plot
 * gets the pod icon and a "POD:<url>" snippet. A group of items that the library is allowed to
 * merge gets the cluster icon, a count title and the fixed snippet "PODCLUSTER". The snippet
 * prefixes tell these three kinds of marker apart.
 */
package com.zalnezo.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zalnezo.R;
import com.zalnezo.common.MooringPlot;

/**
 * Renderer that is able to show clustered items and not clustered items.
 */
public class PodClusterRenderer extends DefaultClusterRenderer<MooringPlot>
{

	/**
	 * The pod icon is used only for plain plots; iconCluster is used both for grouped plots and
	 * for real clusters.
	 */
	private BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pod);
	private BitmapDescriptor iconCluster = BitmapDescriptorFactory.fromResource(R.drawable.ic_pod_cluster);
	private String header;
	
	public PodClusterRenderer(Context context, GoogleMap map, ClusterManager<MooringPlot> clusterManager) {
		super(context, map, clusterManager);
		
		// The label is resolved once, here, and appended to every cluster title.
		header = context.getString(R.string.pods);
	}

	/**
	 * For a grouped plot, the count comes from the "count" key of the plot's location extras, and
	 * Bundle.getInt gives 0 if that key was never put. For example, count 5 and podId 42 give the
	 * snippet "PODGROUP:5:42". Both branches take the title from the plot's marking.
	 */
	@Override
	protected void onBeforeClusterItemRendered(final MooringPlot item, MarkerOptions markerOptions) 
	{
		if (item.getIsGroupedPlot())
		{
			markerOptions.icon(iconCluster);
			markerOptions.snippet("PODGROUP:" + Integer.toString(item.getLocation().getExtras().getInt ("count")) + ":" + item.getPodId());
		}
		else
		{
			markerOptions.icon(icon);
			markerOptions.snippet("POD:" + item.getUrl());
		}

		markerOptions.title(item.getMarking());
	}

	/**
	 * Rendering of Cluster
	 */
	@Override
	protected void onBeforeClusterRendered(Cluster<MooringPlot> cluster, MarkerOptions markerOptions) {
		
		// The title starts with a space, so a cluster of 7 with the header "Pods" reads " 7 Pods".
		markerOptions.title(" " + Integer.toString(cluster.getSize()) + " " + header);
		markerOptions.snippet("PODCLUSTER");
		markerOptions.icon(iconCluster);
	}

	/**
	 * Determine whether the cluster should be rendered as individual markers or a cluster.
	 */
	@Override
	protected boolean shouldRenderAsCluster(Cluster<MooringPlot> cluster) {
		// A group of one or two plots is drawn as separate markers; three or more become one
		// cluster marker.
		return cluster.getSize() > 2;
	}
}
