/*
 * Settings store for the whole process. A lazily created singleton keeps state that lasts only for
 * the session: current page, map centre and zoom, service filter mask, selected date and nights, a
 * URL to open on resume, and a cache-clear flag. Static and instance helpers read and write
 * lasting values in the default SharedPreferences: device UUID, user id, access token, last
 * cache-clear time, filter flags, GPS flag and welcome-page flag. setContext must run before the
 * methods that rely on the stored context, such as setStartupResponse, the cache-time methods and
 * getLocationParams. setStartupResponse compares the server's clear-cache date with the stored
 * time and may raise the flag that clearCache() reports.
 */
package com.zalnezo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.zalnezo.LocationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class LocalSettings
{
    public final static String MY_PROFILE = "MY_PROFILE";
    
    /**
     * Set to true by setStartupResponse. Nothing in this class clears it except
     * setClearedCache(false).
     */
    private boolean clearCache = false;

    /**
     * Set by WebFragment when a page closes back to the page containing this text.
     */
    public String popStopURL = null;

    public static Integer WELCOME_PAGE_RESULT = 555; 
    public static String WELCOME_PAGE_URL = "hints_ios.html";
    public static String BOOKING_INQUIRY_URL = "booking_and_price_inquiry.html";   
    public static String BOAT_EDIT_URL = "menu_my_boat.html";   
    public static String HARBOR_URL = "harbor.html";   
    public static String EVENTS_URL = "events.html";
    public static String SMS_INQUERY_BOAT_URL = "booking_and_price_inquiry_boat.html";

    //---------------------------------------------------------------------------
    // FILTER PROPERTIES
    //---------------------------------------------------------------------------
    private final static String ALLOW_MOORINGS = "ALLOW_MOORINGS";
    /**
     * Preference keys for the boolean values written through setBoolean and read through
     * getBoolean.
     */
    private final static String ALLOW_HARBORS = "ALLOW_HARBORS";
    private final static String ALLOW_POD = "ALLOW_POD";
    private final static String ENABLE_GPS = "ENABLE_GPS";
    private final static String WELCOME_SHOWN = "WELCOME_SHOWN";
    
    //---------------------------------------------------------------------------
    // S I N G L E T O N
    //---------------------------------------------------------------------------
    private static LocalSettings instance = null;

    /**
     * Created on the first call and reused after that. Fields of this object last only for the
     * session; the preference-backed values survive restarts.
     */
    public static LocalSettings instance()
    {
        if (instance == null)
        {
            instance = new LocalSettings();
        }
        return instance;
    }

    /**
     * Stores the context in a static field shared by every helper that takes no context argument.
     * The LocationProvider is created only on the first call, so later calls replace the context
     * but keep the first provider.
     */
    public void setContext(Context context)
    {
        LocalSettings.context = context;
        if(locationProvider == null)
            locationProvider = new LocationProvider(context, null);

    }
    
    //---------------------------------------------------------------------------
    // UUID
    //---------------------------------------------------------------------------
    public static String getUUID(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// An empty stored string counts as missing. A new random UUID is then saved under "UUID"
    	// with commit, so every later call returns the same value.
    	String uuid = prefs.getString("UUID", "");
    	if(uuid == null || uuid.length() < 1)
    	{
    		uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("UUID", uuid);
    		prefsEditor.commit();
    	}
    	
    	return uuid;	
    }
    
    //---------------------------------------------------------------------------
    // USER/ACCESS TOKEN
    //---------------------------------------------------------------------------
    public static String getUserId(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Returns null when no user id has been stored.
    	return prefs.getString("USER_ID", null);
    }
    
    public static void clearUserId(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes the key rather than storing null, so getUserId falls back to its null default.
        prefsEditor.remove("USER_ID");
		prefsEditor.commit();	
    }

    public static void setUserId(Context context, String userId)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("USER_ID", userId);
		prefsEditor.commit();	
    }
    
    public static String getAccessToken(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null means no token is stored; isUserLoggedIn depends on this.
        return prefs.getString("ACCESS_TOKEN", null);
    }

    public static void setAccessToken(Context context, String accessToken)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("ACCESS_TOKEN", accessToken);
        prefsEditor.commit();        
    }

    /**
     * The static context set by setContext. The methods that take no context, and
     * getApplicationContext, read it.
     */
    private static Context context;
    
    public static String getLastClearedCache()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// If no time was stored yet, the current time in "yyyy-MM-dd HH:mm" is saved and returned,
    	// so the first call reports "now".
    	String lastClearedCache = prefs.getString("LAST_CLEARED_CACHE", null);
    	if(lastClearedCache == null)
    	{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    		lastClearedCache = sdf.format(new Date());
    		setLastClearedCache(lastClearedCache);
    	}
    	return lastClearedCache;
    }
    
    public static void setLastClearedCache(String date)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("LAST_CLEARED_CACHE", date);
        prefsEditor.commit();	
    }
    
    public void setStartupResponse(StartupResponse response)
    {
    	// The GPS flag is saved before the cache logic and is not affected by it.
    	setBoolean(context, ENABLE_GPS, response.getEnableGPS());
    	
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	// The word "now" in any letter case forces a clear at once and stamps the current time.
    	if (response.getClearCacheDate().equalsIgnoreCase("now"))
    	{
    		clearCache = true;
        	setLastClearedCache(sdf.format(new Date()));  		
    	}
    	else
    	{
    		try
    		{
    			// Both times are compared to the minute. For example, if the last clear was stored
    			// at 10:00 and the server sends 10:05 on the same day, the flag is raised and the
    			// stamp becomes the current time, so a later startup with the same server value
    			// clears nothing. A server value equal to or earlier than the stamp does nothing.
    			Date clearCacheDate = sdf.parse(response.getClearCacheDate());
    			Date lastClearedCacheDate = sdf.parse(getLastClearedCache());
    			if (lastClearedCacheDate.before(clearCacheDate))
    			{
    	    		clearCache = true;
    	        	setLastClearedCache(sdf.format(new Date()));
    			}
    		}
    		catch(Exception e)
    		{
    			// invalid date, do nothing
    		}
    	}
    }
    
    public void setClearedCache(boolean clear)
    {
    	clearCache = clear;
    }
    
    public boolean clearCache()
    {
    	return clearCache;
    }
    
    /**
     * Returns whatever context was last given to setContext, or null before the first call.
     */
    public Context getApplicationContext()
    {
        return context;
    }

    private LocationProvider locationProvider;

    /**
     * Kept in memory only and lost when the process ends, like the other session fields below.
     */
    private String currentPage = "";
    public String getCurrentPage()
    {
        return currentPage;
    }
    
    public void setCurrentPage(String page)
    {
        currentPage = page;
    }

    private int  serviceMask = 0;
    /**
     * Kept in memory only; resetFilters sets it back to 0.
     */
    public void setServiceFilter(int filter)
    {
    	serviceMask = filter;
    }
    
    public int getServiceFilter()
    {
    	return serviceMask;
    }
    
    private LatLng centerCoord = null;
    public LatLng getCenterCoord()
    {
        return centerCoord;
    }
    
    public void setCenterCoord(LatLng center)
    {
        centerCoord = center;
    }

    /**
     * Sets the centre and the zoom together. The one-argument setter changes only the centre and
     * leaves the previous zoom in place.
     */
    public void setCenterCoord(LatLng center, Float zoomLevel)
    {
        centerCoord = center;
        centerCoordZoomLevel = zoomLevel; 
    }

    private Float centerCoordZoomLevel = null;
    public Float getCenterCoordZoomLevel()
    {
        return centerCoordZoomLevel;
    }
    
    private Date updateDate=null;

    //---------------------------------------------------------------------------
    // FILTER PROPERTIES
    //---------------------------------------------------------------------------
    private void setBoolean(Context context, String property, Boolean value)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(property, value);
        editor.commit();
    }
    private Boolean getBoolean(Context context, String property, Boolean defaultVal)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(property, defaultVal);
    }
    
    public void setAllowPod(Context context, Boolean set)
    {
        setBoolean(context, ALLOW_POD, set);
    }
    public void setAllowMoorings(Context context, Boolean set)
    {
        setBoolean(context, ALLOW_MOORINGS, set);
    }
    public void setAllowHarbors(Context context, Boolean set)
    {
        setBoolean(context, ALLOW_HARBORS, set);
    }
    /**
     * Defaults when a key was never written: pods off, moorings and harbors on. resetFilters
     * writes these same defaults explicitly.
     */
    public Boolean getAllowPod(Context context)
    {
        return getBoolean(context, ALLOW_POD, false);
    }
    public Boolean getAllowMoorings(Context context)
    {
        return getBoolean(context, ALLOW_MOORINGS, true);
    }
    public Boolean getAllowHarbors(Context context)
    {
        return getBoolean(context, ALLOW_HARBORS, true);
    }

    /**
     * Saves the default filter flags to preferences and clears the in-memory service mask.
     */
    public void resetFilters(Context context)
    {
        setAllowPod(context, false);
        setAllowMoorings(context, true);
        setAllowHarbors(context, true);
    	setServiceFilter(0);
    }
    
    /**
     * Checks only that a token is stored, not whether it is still accepted.
     */
    public Boolean isUserLoggedIn(Context context) {
        if (getAccessToken(context) == null)
            return false;
        else
            return true;
    }    
    public Boolean isGeofencingEnabled(Context context) {
        return getBoolean(context, ENABLE_GPS, false);
    }
    /**
     * A null argument falls back to the stored static context. If that is null too, nothing is
     * saved.
     */
    public void setWelcomePageShown(Context context, Boolean value) {
    	Context localContext = context;
    	if (localContext == null)
    		localContext = LocalSettings.context;
    	if (localContext != null) {
    		setBoolean(localContext, WELCOME_SHOWN, value);
    	}
    }
    public Boolean getWelcomePageShown(Context context) {
        return getBoolean(context, WELCOME_SHOWN, false);
    }

    //---------------------------------------------------------------------------
    // LOCATION PARAMS
    //---------------------------------------------------------------------------
    public String getLocationParams()
    {
        // Returns an empty string until setContext has created the provider.
        if(locationProvider != null)
            return locationProvider.getLocationParams();
        else
            return "";
    }

    private Date currentSelectedDate;
    /**
     * The nights count starts at 1 for a new session.
     */
    private Integer currentNights = 1;
	private String   openOnResumeURL = null;

    public Integer getCurrentNights() {
        return currentNights;
    }

    public void setCurrentNights(Integer currentNights) {
        this.currentNights = currentNights;

    }

    public void saveCurrentSelectedDate(Date currentSelectedDate) {
        this.currentSelectedDate = currentSelectedDate;
    }
    public Date getCurrentSelectedDate()
    {
        return currentSelectedDate;
    }

    public String getCurrentSelectedDateArg()
    {
        // Formats the date as "yyyy-MM-dd", or returns an empty string when no date was saved.
        if(currentSelectedDate == null)
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(currentSelectedDate);
    }

	public String getOpenOnResumeURL() {
		return openOnResumeURL;
	}

	public void setOpenOnResumeURL(String openOnResumeURL) {
		this.openOnResumeURL = openOnResumeURL;
	}
    
}
