/*
 * Map item for one plot, which can be a mooring, a harbor position or a pod. It implements the
 * clustering library's ClusterItem, so the clustering code places it by getPosition. Most members
 * are plain fields with defaults: ids 0, bookable and granted true, other flags false, and empty
 * strings. Several fields can only be read here. getLocation lazily builds an android Location
 * with an empty extras Bundle that callers can fill, such as the "count" value that
 * PodClusterRenderer reads for grouped plots.
 */
package com.zalnezo.common;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MooringPlot implements ClusterItem {
    /**
     * getId returns this value.
     */
    private long mooringId = 0;

	private long harborId = 0;
	private Location location;

	private long podId = 0;
	private String marking = "";
	private int mooringCategory=0;
	private int plotType=0;
	private double longitude=0;
	private double latitude=0;
	private String mooringTypeName="";
	private boolean booked=false;
	private boolean released=false;
    private boolean bookable=true;
	private boolean granted=true;
	private boolean eventOnDate=false;
	private boolean harborOffer=false;
	private int harborVacancy=0;
	private String url = "";
	private boolean groupedPlot = false;
	private int geoRadius = 0;
	private boolean freeOfCharge = false;

	public MooringPlot()
	{

	}

	/**
	 * Sets only the coordinates; every other field keeps its default.
	 */
	public MooringPlot(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Title and snippet are null here; PodClusterRenderer sets the marker's title and snippet
	 * itself from other fields.
	 */
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getSnippet() {
		return null;
	}

	public long getId() {
		return mooringId;
	}

	public String getMarking() {
		return marking;
	}

	public int getMooringCategory() {
		return mooringCategory;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude(){
		return latitude;
	}
	
	public boolean isBooked()
    {
        return this.booked;
    }

    public boolean isBookable()
    {
        return this.bookable;
    }
	public String getMooringTypeName() {
		return mooringTypeName;
	}
	
	@Override
	public LatLng getPosition() {
		// A new LatLng is built on each call from the current latitude and longitude.
		return new LatLng(latitude, longitude);
	}
	
	public boolean isReleased() {
		return released;
	}
	
	public boolean isGranted() {
		return granted;
	}

	public int getPlotType() {
		return plotType;
	}
	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}
	public long getHarborId() {
		return harborId;
	}
	public void setHarborId(long id) {
		this.harborId=id;
	}
	public boolean getEventOnDate() {
		return eventOnDate;
	}
	public boolean isHarborOffer() {
		return harborOffer;
	}
	public void setHarborOffer(boolean offer) {
		this.harborOffer=offer;
	}
	public int getHarborVacancy() {
		return harborVacancy;
	}
	public void setHarborVacancy(int harborVacancy) {
		this.harborVacancy=harborVacancy;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
	
	public void setPodId(long podId) {
		this.podId = podId;
	}

	public long getPodId() {
		return this.podId;
	}

	public void setGroupedPlot(boolean group) {
		this.groupedPlot = group;
	}

	/**
	 * When true, PodClusterRenderer draws the plot with the grouped-pod icon and snippet.
	 */
	public boolean getIsGroupedPlot() {
		return this.groupedPlot;
	}
	
	public int getGeoRadius() {
		return this.geoRadius;
	}

	public void setGeoRadius(int geoRadius) {
		this.geoRadius = geoRadius;
	}
	
	public Location getLocation() {
		// The Location is built once, from the coordinates at the time of the first call, and then
		// cached. Later changes to latitude or longitude do not reach it. The same extras Bundle
		// is returned each time, so values put into it persist.
		if (location == null) {
			location = new Location("");
			location.setLatitude(getLatitude());
			location.setLongitude(getLongitude());
			location.setExtras(new Bundle());
		}
		return location;
	}
	
	public boolean isFreeOfCharge() {
	    return freeOfCharge;
	}
    
    public void setFreeOfCharge(boolean freeOfCharge) {
        this.freeOfCharge = freeOfCharge;
    }

}
