/*
 * Values received at app startup: a clear-cache date string, an API version, an HTML version, a
 * display page and a GPS flag. LocalSettings.setStartupResponse uses clearCacheDate and enableGPS.
 */
package com.zalnezo.common;

public class StartupResponse
{
    /**
     * LocalSettings accepts "now" in any letter case or a time in "yyyy-MM-dd HH:mm"; any other
     * text is ignored.
     */
    private String clearCacheDate;
    private String apiVersion;
    private String htmlVersion;
    private String displayPage;
	/**
	 * The constructor does not set this flag, so it stays null until setEnableGPS is called.
	 */
	private Boolean enableGPS;
	
	public StartupResponse(String clearCacheDate, String apiVersion, String htmlVersion, String displayPage)
	{
		this.clearCacheDate = clearCacheDate;
		this.apiVersion = apiVersion;
		this.htmlVersion = htmlVersion;
		this.displayPage = displayPage;
	}
	public String getClearCacheDate()
	{
		return clearCacheDate;
	}
	public void setClearCacheDate(String clearCacheDate)
	{
		this.clearCacheDate = clearCacheDate;
	}
	public String getApiVersion()
	{
		return apiVersion;
	}
	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}
	public String getHtmlVersion()
	{
		return htmlVersion;
	}
	public void setHtmlVersion(String htmlVersion)
	{
		this.htmlVersion = htmlVersion;
	}
	public String getDisplayPage() {
        return displayPage;
    }
    public void setDisplayPage(String displayPage) {
        this.displayPage = displayPage;
    }
    public void setEnableGPS(Boolean enableGPS) {
        this.enableGPS = enableGPS;
    }
    
    public Boolean getEnableGPS() {
        return enableGPS;
    }
}
