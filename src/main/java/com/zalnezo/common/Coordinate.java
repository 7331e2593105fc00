package com.zalnezo.common;

/**
 * A point filled by Gson, such as a jetty corner.
 */
public class Coordinate
{
    private double latitude;
    private double longitude;

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
