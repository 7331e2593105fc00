/*
 * Search hit that cannot be changed after construction: an id, a type code, a name and a subtitle,
 * plus either coordinates or a URL depending on which constructor was used.
 */
package com.zalnezo.common;

public class SearchResultItem {

	/**
	 * SearchResultAdapter gives HARBOR, RETAIL and POD their own icons; PLACE shows the generic
	 * one.
	 */
	public final static int TYPE_HARBOR = 1;
	public final static int TYPE_RETAIL = 2;
	public final static int TYPE_PLACE = 3;
	public final static int TYPE_POD = 8;
	
	private long id;
	private int type;
	private String name;
	private String subtitle;
	private double latitude;
	private double longitude;
	private String url;

	public SearchResultItem(long id, int type, String name, String subtitle,
			double latitude, double longitude) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.subtitle = subtitle;
		this.latitude = latitude;
		this.longitude = longitude;
	}
    
	/**
	 * The URL form sets the coordinates to 0, 0, so they carry no position. The coordinate form
	 * leaves url null.
	 */
	public SearchResultItem(long id, int type, String name, String subtitle,
            String url) {
        this(id, type, name, subtitle, 0, 0);
        this.url = url;
	}
    
    
	public long getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getUrl() {
		return url;
	}
}
