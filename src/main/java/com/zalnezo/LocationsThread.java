/*
 * Fetches the map items around the visible area on a worker thread and sorts them into four marker
 * clusters. The constructor shows the loading view and reduces the map bounds to a center and a
 * corner-to-corner distance. run() posts these, the type mask and, when useFilter is set, the
 * static reservation filter as hand-built JSON. It then clears and refills the clusters on this
 * thread. Clustering, custom markers, jetty polygons and hiding the spinner are posted to the UI
 * thread with runOnUiThread. The static filter fields are shared by all instances and are read by
 * every later run().
 */
package com.zalnezo;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.maps.android.clustering.ClusterManager;
import com.zalnezo.common.JettyRectangle;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.MooringPlot;
import com.zalnezo.net.HttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/********************************************************************************************************
 * This class creates a HTTP call to the server requesting the locations of mooring plots within the specified
 * area.
 *
 */
public class LocationsThread extends Thread
{
	
	/**
	 * A mooring is marked free of charge only when it is released and its category equals this
	 * value.
	 */
	public static final int MOORING_CATEGORY_FREE = 2;

	/**
	 * Plot type codes are powers of two, so buildTypeFilter can add them into one bit mask; run()
	 * compares each returned plot's type with them one value at a time.
	 */
	public static final int PLOT_HARBOR = 1;
	public static final int	PLOT_MOORING = 2;
	public static final int	PLOT_ZALNEZO_HARBOR = 4;
	public static final int	PLOT_POD = 8;
	public static final int	PLOT_RESTAURANT = 16;
	public static final int	PLOT_TOURIST_INFO = 32;
	
	/**
	 * Both thresholds are compared with a strict greater-than. At exactly 9, moorings are dropped
	 * when harbors are requested, and at exactly 15 no jetties are fetched.
	 */
	public static final float MINIMUM_ZOOM_LEVEL_MOORINGS = 9;
	public static final float MINIMUM_ZOOM_LEVEL_JETTIES = 15;
	
    private String LOG_TAG = "LocationsThread";

	// The UI activity
	private Activity activity = null;

	// Diameter
	private float dia = 0;
	
	// Map center
	private LatLng center = null;

	// Current zoom level
	private float zoomLevel = 0;
	
	// Number of nights
	private static String nights = "1";

	// Booked status
	private static boolean booked = true;
	
	// Oversize filter
	private static boolean oversizeFilter;
	
	// Category filter
	private static int categoryFilter;
	
	// Selected type filter list
	private static List<Integer> types;

	// Initiate types list
	static 
	{
		// The default selection holds ids 1 to 9. It is sent as "typeFilter" only when useFilter
		// is true.
		types = new ArrayList<Integer>();
		
		types.add(new Integer(1));
		types.add(new Integer(2));
		types.add(new Integer(3));
		types.add(new Integer(4));
		types.add(new Integer(5));
		types.add(new Integer(6));
		types.add(new Integer(7));
		types.add(new Integer(8));
		types.add(new Integer(9));
	}
	
	// If the reservation filter is applied this flag should be true.
	private static boolean useFilter = false;
	
	// Currently selected date
	private Date date = null;
	
	/**
	 * Formats the "date" request field as year-month-day. The formatter belongs to this instance
	 * and is used only on the worker thread.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	// Clusters for each marker category
	private ClusterManager<MooringPlot> harborCluster = null;
	/**
	 * The four clusters come from the caller. This thread clears and refills them, and the UI
	 * thread then re-renders them with cluster().
	 */
	private ClusterManager<MooringPlot> mooringAvailabelCluster = null;
	private ClusterManager<MooringPlot> mooringBookedCluster = null;
	private ClusterManager<MooringPlot> podsCluster = null;
	/**
	 * Replaced by a new empty list on each successful request and handed to the callback's
	 * updateCustomMarkers on the UI thread.
	 */
	private List<MarkerOptions> customMarkers;
	/**
	 * Holds one representative plot per exact location of grouped pods. The "count" entry in its
	 * Location extras says how many plots share that spot.
	 */
	private List<MooringPlot> podGroups;
	
	// Loading spinner view
	private View loadingView;
	/**
	 * Optional: every use is guarded by a null check, and all of its methods are called from
	 * Runnables posted to the UI thread.
	 */
	private ILocationThreadCallback callback;
	
	/**
	 * The constructor makes the loading view visible, so it has to be called on the UI thread. Its
	 * int nights value overwrites the shared static string that every later request sends.
	 */
	public LocationsThread(	Date date,
							int nights, 
							ClusterManager<MooringPlot> mooringAvailabelCluster, 
							ClusterManager<MooringPlot> mooringBookedCluster, 
							ClusterManager<MooringPlot> harborCluster, 
							ClusterManager<MooringPlot> podsCluster, 
							float zoomLevel, 
							LatLngBounds bounds, 
							Activity activity,
							ILocationThreadCallback callback ) 
	{
		super();
		Log.i(LOG_TAG, "LocationsThread created.");
		long start = System.currentTimeMillis();
		
		this.callback	= callback;
		loadingView		= activity.findViewById(R.id.mapLoadingView);

		this.harborCluster 			= harborCluster;
		this.mooringAvailabelCluster = mooringAvailabelCluster;
		this.mooringBookedCluster	= mooringBookedCluster;
		this.podsCluster			= podsCluster;
		this.activity 				= activity;
		this.date 					= date;
		this.zoomLevel				= zoomLevel;
		LocationsThread.nights 		= "" + nights;

		if ( loadingView != null )
			loadingView.setVisibility(View.VISIBLE);
		  
		// dia is the bounds' diagonal in metres, from distanceTo. For example, corners 0.01° of
		// latitude apart at the same longitude give about 1112 m, which is sent as "distance".
		center = bounds.getCenter();

		Location ne = new Location("");
		ne.setLatitude(bounds.northeast.latitude);
		ne.setLongitude(bounds.northeast.longitude);

		Location sw = new Location("");
		sw.setLatitude(bounds.southwest.latitude);
		sw.setLongitude(bounds.southwest.longitude);

		dia = ne.distanceTo(sw);
		podGroups = new ArrayList<MooringPlot>();
	    
		Log.i(LOG_TAG, "LocationsThread constructor: " + Long.toString( System.currentTimeMillis() - start ));
	}
	
	@Override
	public void run()
	{
		Log.i(LOG_TAG, "Starting plot request.");
		long start = System.currentTimeMillis();
		
		// This local mask hides the static list of the same name; the list is reached through the
		// class name below. The mask is sent as "filterMask".
		int types = 	buildTypeFilter();
		int servicesFilter = 	LocalSettings.instance().getServiceFilter();
		
		// Builds a JSON array from the selected ids, for example [1,2,3]. An empty selection gives
		// [].
		String list = "[";

		boolean first = true;
		
		// Generate id list
		for (Integer type : LocationsThread.types)
		{
			if (!first)
				list += ",";
			
			list += type;
			
			first = false;
		}
		
		list += "]";

		// Starts with a comma so that it can be appended directly after the servicesFilter field.
		// Boolean and int values are printed as JSON literals.
		String query = ",\"oversizeFilter\":" + LocationsThread.oversizeFilter + ",\"categoryFilter\":" + LocationsThread.categoryFilter + 
				",\"booked\":" + LocationsThread.booked + ",\"typeFilter\":" + list;
		
		//  Get all visible markers
		try 
		{   
			// The user id and the nights string are inserted without quotes, so their text becomes
			// a raw JSON value.
			String data = "{";
			
			// Append user id if exist
			if ( LocalSettings.getUserId(activity) != null )
				data += "\"appUser\":" + LocalSettings.getUserId(activity) + ",";
				
			data += "\"longitude\":" + center.longitude + ",\"latitude\":" + center.latitude + ",\"distance\":" + dia + ",\"nights\":" + nights 
			+ ",\"date\":\"" + sdf.format(date) + "\",\"filterMask\":" + types + ",\"servicesFilter\":" + servicesFilter;
			
			// Only include if set
			if ( LocationsThread.useFilter )
				data += query;
			
			// Close
			data += "}";
			
			// Fetch result
			InputStream is = HttpClient.getInstance().postJSON("/MooringoAPI/v1/mooring/find", data.getBytes());

			// Read result as UTF-8
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			
			// Gson returns null for an empty body. The loop below then throws, and the catch still
			// hides the spinner.
			MooringPlot[] mooringPlots = new Gson().fromJson(reader, MooringPlot[].class);
			reader.close();
			
			Log.i(LOG_TAG, "Http request: " + Long.toString( System.currentTimeMillis() - start ));
			
		    start = System.currentTimeMillis();
		    
		    // Clear all markers
		    mooringAvailabelCluster.clearItems();
			// Clearing happens here on the worker thread. The map does not change until the
			// cluster() calls posted below run.
			mooringBookedCluster.clearItems(); 
		    harborCluster.clearItems();
			podsCluster.clearItems();

			customMarkers = new ArrayList<MarkerOptions>();		
		    
			Log.i(LOG_TAG, "Clear cluster items: " + Long.toString( System.currentTimeMillis() - start ));
			  
			start = System.currentTimeMillis();
			
			// Sort plots into their clusters
			for ( MooringPlot mooringPlot : mooringPlots )
			{
				// Moorings go to the available or booked cluster. Harbor types 1 and 4 go to the
				// harbor cluster. Pods are either grouped by location or clustered singly. Any
				// other type, such as restaurant or tourist info, is not added.
				if ( mooringPlot.getPlotType() == PLOT_MOORING )
				{
					// Adapt free of charge flag
					mooringPlot.setFreeOfCharge(mooringPlot.isReleased() && mooringPlot.getMooringCategory() == MOORING_CATEGORY_FREE);
					
					// Add to the appropriate marker cluster
					if ( !mooringPlot.isBooked() && mooringPlot.isReleased() ) 
					{
						// A mooring is available only if it is released and not booked. For
						// example, released=false puts it in the booked cluster even when
						// booked=false.
						mooringAvailabelCluster.addItem( mooringPlot );
					}
					else
					{
						mooringBookedCluster.addItem( mooringPlot );
					}
				}
				else if ( (mooringPlot.getPlotType() == PLOT_HARBOR) || (mooringPlot.getPlotType() == PLOT_ZALNEZO_HARBOR ) )
				{
					harborCluster.addItem( mooringPlot );
				}
				else if ( mooringPlot.getPlotType() == PLOT_POD ) {
					
					// Group pods sharing the same location
					if ( mooringPlot.getIsGroupedPlot() ) {
						
						// First marker at this location
						if(!groupMarkerAdded(mooringPlot)){
							// The first grouped pod at a location becomes its representative.
							// Later pods at the same point only increase its count.
							podGroups.add(mooringPlot);
						}
					}
					            else
					podsCluster.addItem( mooringPlot ) ;				             
				}
			}

			// Representatives are added only after every plot has been seen, so each location
			// yields one cluster item.
			for (MooringPlot pg : podGroups){
				podsCluster.addItem(pg);
			}
			
			Log.i(LOG_TAG, "Add cluster items: " + Long.toString( System.currentTimeMillis() - start ));

			// cluster() redraws the markers, so it is posted to the UI thread once all items are
			// in place.
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
				    long start = System.currentTimeMillis();
				    
				    harborCluster.cluster();
				    mooringAvailabelCluster.cluster();
				    mooringBookedCluster.cluster();
					podsCluster.cluster();
				    
					// Add custom markers
					if ( callback != null )
						callback.updateCustomMarkers(customMarkers);
	
					Log.i(LOG_TAG, "Clustering: " + Long.toString( System.currentTimeMillis() - start ));
		        }
		   });
		    
			// Runs after the clustering Runnable has been queued. Below the jetty zoom the
			// polygons are cleared, so jetties from a closer zoom disappear.
			if ( zoomLevel > MINIMUM_ZOOM_LEVEL_JETTIES )
				addJetties();
			else
				clearJetties();
			
			// Posted after the clustering and jetty Runnables, so callback.done() runs after them
			// on the UI thread.
			discardLoadingSpinner();
		} 
		catch (Exception e)
		{
			// Hide the spinner even when the request fails
			e.printStackTrace();
			// The failure path hides the spinner and calls done() too, so the callback hears of
			// the end in both cases.
			discardLoadingSpinner();
		}
	}	
	
	/**
	 * Builds a marker whose snippet is "HARBOR:" plus the harbor id. Info windows read the type
	 * from snippet prefixes like this one.
	 */
	private MarkerOptions createNewMarkerOptions( MooringPlot mp, BitmapDescriptor icon )
	{
    	return new MarkerOptions()
					.position(mp.getPosition())
					.title(mp.getMarking())
					.snippet( "HARBOR:" + mp.getHarborId() )
					.icon(icon);
	}
	
	/**
	 * Example: with harbors, moorings and pods allowed at zoom 10 the mask is 1+4+2+8=15, and at
	 * zoom 9 it is 13. When harbors are not allowed, moorings are added at any zoom.
	 */
	private int buildTypeFilter()
	{
		int typeFilter = 0;

		if ( LocalSettings.instance().getAllowHarbors(activity.getApplicationContext()) )
			typeFilter = PLOT_HARBOR + PLOT_ZALNEZO_HARBOR;

		if ( LocalSettings.instance().getAllowMoorings(activity.getApplicationContext()) )
		{
			// && binds tighter than ||, so this reads: (harbors present and zoom above 9) or no
			// harbors present.
			if ( typeFilter != 0 && zoomLevel > MINIMUM_ZOOM_LEVEL_MOORINGS || typeFilter == 0 )
				typeFilter += PLOT_MOORING;
		}

		if ( LocalSettings.instance().getAllowPod(activity.getApplicationContext()) )
			typeFilter += PLOT_POD;

		return typeFilter;
	}

	// Clear jetty draw objects
	private void clearJetties()
	{
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
			    long start = System.currentTimeMillis();

			    if ( callback != null )
			    	callback.clearCustomJetties();
				
				Log.i(LOG_TAG, "Jetties clear on main thread: " + Long.toString( System.currentTimeMillis() - start ));
	        }
	   });
	}
	
	// Add jetties
	private void addJetties()
	{
		// Makes a second blocking request on the worker thread, sending only the user id, the
		// center and the diagonal.
		long start = System.currentTimeMillis();
		
		String data = "{";
		
		// Append user id if exist
		if ( LocalSettings.getUserId(activity) != null )
			data += "\"appUser\":" + LocalSettings.getUserId(activity) + ",";
			
		data += "\"longitude\":" + center.longitude + ",\"latitude\":" + center.latitude + ",\"distance\":" + dia + "}";
		
		//  Get all jetties within the area
		try 
		{   
			// Fetch result
			InputStream is = HttpClient.getInstance().postJSON("/MooringoAPI/v1/harbor/find/jetties", data.getBytes());
			
			// Read result as UTF-8
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			
			JettyRectangle[] rectangles = new Gson().fromJson(reader, JettyRectangle[].class);
			reader.close();
			List<PolygonOptions> jettiesToAdd = new ArrayList<PolygonOptions>();
			
			// Build a polygon for each jetty
			for ( JettyRectangle rec : rectangles )
			{
				// Both fill and stroke use the same color, so each jetty appears as one solid
				// shape.
				int color;
				
				// Wood gets jetties_1. Any other type gets jetties_2. "color" holds a resource
				// id, which is resolved just below.
				if ( rec.getType() == JettyRectangle.TYPE_WOOD )
					color = R.color.jetties_1;
				else
					color = R.color.jetties_2;
				
				PolygonOptions polygon = new PolygonOptions();
				
				// Corners are added in order one to four, and the polygon closes from the fourth
				// corner back to the first.
				LatLng p1 = new LatLng( rec.getCornerOne().getLatitude(), rec.getCornerOne().getLongitude() );
				LatLng p2 = new LatLng( rec.getCornerTwo().getLatitude(), rec.getCornerTwo().getLongitude() );
				LatLng p3 = new LatLng( rec.getCornerThree().getLatitude(), rec.getCornerThree().getLongitude() );
				LatLng p4 = new LatLng( rec.getCornerFour().getLatitude(), rec.getCornerFour().getLongitude() );

				polygon.add(p1);
				polygon.add(p2);
				polygon.add(p3);
				polygon.add(p4);				
				
				// ContextCompat.getColor turns the resource id into an ARGB int, which is what
				// PolygonOptions expects.
				polygon.fillColor(ContextCompat.getColor(LocalSettings.instance().getApplicationContext(), color));
				polygon.strokeColor(ContextCompat.getColor(LocalSettings.instance().getApplicationContext(), color));

				jettiesToAdd.add(polygon);
			}
			
			Log.i(LOG_TAG, "Jetties request: " + Long.toString( System.currentTimeMillis() - start ));
			
			if ( rectangles != null )
			{
				// The list of polygons is built here and captured by the Runnable; only the UI
				// thread hands it to the callback.
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
					    long start = System.currentTimeMillis();
	
					    if ( callback != null )
					    	callback.addCustomJetties(jettiesToAdd);
					    
						Log.i(LOG_TAG, "Jetties create on main thread: " + Long.toString( System.currentTimeMillis() - start ));
			        }
			   });
			}
		} 
		catch (Exception e)
		{
			// A failure is only logged, so the jetties already drawn stay. run() still hides the
			// spinner afterwards.
			Log.e(LOG_TAG, "Jetties request failed", e);
		}
	}


	/**
	 * Does a linear scan for an exact match (distance 0). On a match it raises the
	 * representative's "count" extra, which starts from a default of 1. For example, three pods at
	 * one point leave a count of 3.
	 */
	private boolean groupMarkerAdded(MooringPlot mp){

		boolean added = false;

		for (final MooringPlot m : podGroups){
			// The flag is reset on each pass and the loop breaks on the first match, so it is true
			// only for a location already in podGroups.
			added = false;
			if(mp.getLocation().distanceTo(m.getLocation()) == 0){
				added = true;
			}

			if(added){
				int v = m.getLocation().getExtras().getInt("count", 1);
				v++;

				m.getLocation().getExtras().putInt("count", v);

				break;
			}
		}

		return added;
	}

	// Accessors
	public static String getNights() {
		return nights;
	}
	/**
	 * Each setter changes static state that every later run() reads.
	 */
	public static void setNights(String nights) {
		LocationsThread.nights = nights;
	}
	
	public static boolean isBooked() {
		return booked;
	}
	public static void setBooked(boolean booked) {
		LocationsThread.booked = booked;
	}
	
	public static boolean isOversizeFilter() {
		return oversizeFilter;
	}
	public static void setOversizeFilter(boolean oversizeFilter) {
		LocationsThread.oversizeFilter = oversizeFilter;
	}

	public static int getCategoryFilter() {
		return categoryFilter;
	}
	public static void setCategoryFilter(int categoryFilter) {
		LocationsThread.categoryFilter = categoryFilter;
	}
	
	/**
	 * Returns the live list, so changes the caller makes affect later requests.
	 */
	public static List<Integer> getTypes() {
		return types;
	}
	/**
	 * Does not check for duplicates; an id added twice is sent twice.
	 */
	public static void addType(int type) {
		LocationsThread.types.add(new Integer(type));
	}
	/**
	 * Takes an Integer so that List.remove(Object) removes by value. An int argument would call
	 * remove(int) and remove by index.
	 */
	public static void removeType(Integer type) {
		LocationsThread.types.remove(type);
	}
	
	public static boolean isUseFilter() {
		return useFilter;
	}
	public static void setUseFilter(boolean useFilter) {
		LocationsThread.useFilter = useFilter;
	}

	public static boolean isSelected(int type)
	{
		return LocationsThread.types.contains(new Integer(type));
	}
	
	// Discard loading spinner on UI thread
	private void discardLoadingSpinner()
	{
		// A null activity leaves nowhere to post, so the spinner is left as it is and done() is
		// not called.
		if (activity == null)
			return;
		
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if ( loadingView != null )
	            	loadingView.setVisibility(View.GONE);
	            
				if ( callback != null )
					callback.done();
	        }
	   });
	}
}
