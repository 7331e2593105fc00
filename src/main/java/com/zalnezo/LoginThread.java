/*
 * Checks a stored user id with the server and then reports the device to a startup endpoint. With
 * an id, run() sends a GET with this object as the listener, and done(Response) either stores the
 * returned token, runs startup() and notifies the listener, or clears the id. Without an id,
 * startup() runs at once. startup() posts the device details, stores the parsed StartupResponse
 * and opens any page it names.
 */
package com.zalnezo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.StartupResponse;
import com.zalnezo.net.HTTPResponseListener;
import com.zalnezo.net.HttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Response;

public class LoginThread extends Thread implements HTTPResponseListener
{
	public interface LoginListener
	{
		void done();		
	}
	
	private Activity activity = null;
	
	/**
	 * Optional. It is called only after a successful login, not after the startup-only path.
	 */
	LoginListener listener = null;
	
	public LoginThread(Activity activity, LoginListener listener)
	{
		super();
		
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		String userId = LocalSettings.getUserId(activity.getApplicationContext());
		
		//  Do we have a user id
		if ( userId != null && userId.length() > 0 )
		{
		    //  Check if we are still authenticated
			try
			{
				// The user id and the device UUID are path segments of the login URL.
				String requestUrl = "/MooringoAPI/v1/user/login/" + LocalSettings.getUserId(activity.getApplicationContext()) + "/" + LocalSettings.getUUID(activity.getApplicationContext());

				// If building or sending the request throws, nothing else happens: neither
				// startup() nor the listener runs.
				HttpClient.getInstance().get(requestUrl, this);
			}
			catch (Exception e)
			{
			}
		}
		else	
			startup();
	}

	@Override
	public void done( Response response )
	{
		try
		{
			// A failed check clears the stored id, so the next run takes the startup-only path.
			// startup() is not called here.
			if ( ! response.isSuccessful() )
				LocalSettings.clearUserId(activity.getApplicationContext());
			else
			{
				//  Convert result to utf-8 string
				byte[] buffer = response.body().bytes();
				// The response body is taken as the access token, stored as plain UTF-8 text.
				String token = new String(buffer, "UTF-8");
				LocalSettings.setAccessToken(activity.getApplicationContext(), token);
				
				// startup() finishes its own request before the listener is told.
				startup();
				
				if ( listener != null )
					listener.done();
			}
		}
		catch (Exception e)
		{
			Log.e("LoginThread", "Login failed", e);
		}
	}
	
	private void startup()
	{
		try
		{
	        PackageInfo pInfo = LocalSettings.instance().getApplicationContext().getPackageManager().getPackageInfo(LocalSettings.instance().getApplicationContext().getPackageName(), 0);
	        
	        int version = pInfo.versionCode;

	        String userId = LocalSettings.getUserId(activity.getApplicationContext());
	        // deviceType is fixed at 2 and currencyUnit at SEK. isFirst stays true until the
	        // welcome page has been shown. userId is appended unquoted, and only when present.
	        String data = "{\"deviceId\":\"" + LocalSettings.getUUID(activity.getApplicationContext()) + 
	        		"\",\"appVersion\":\"" + version + 
	        		"\",\"osVersion\":\"" + Build.VERSION.RELEASE + "." + Build.VERSION.SDK_INT + 
	        		"\",\"deviceType\":\"" + 2 + "\"" + 
	        		",\"isFirst\": " + (!LocalSettings.instance().getWelcomePageShown(activity)) +
	        		",\"model\": \"" + Build.MANUFACTURER +"_" + Build.PRODUCT + "_" + Build.MODEL + "\"" +
	        		",\"currencyUnit\":\"SEK\"" +
	        		(userId != null && userId.length() > 0 ? ",\"userId\":" + userId : "") + 
	        		"}";
	        

			// Fetch result
			InputStream is = HttpClient.getInstance().postJSON("/MooringoAPI/v1/user/startup/", data.getBytes());
			
			// Read result as UTF-8
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			
			// Parse response
			StartupResponse response = new Gson().fromJson(reader, StartupResponse.class);
			reader.close();
		    LocalSettings.instance().setStartupResponse(response);
		    
		    String url = response.getDisplayPage();
		    
		    //  Open required pages
		    if ( url != null && url.length() > 0 )
		    {
				Intent intent = new Intent(activity.getApplicationContext(), WebFragmentActivity.class);
				intent.putExtra( "URL", url);
				
				// Uses request code 1 by default. The welcome page gets WELCOME_PAGE_RESULT so
				// that the activity's result handler can tell the two apart.
				Integer requestCode = 1;
				
				if ( url.contains(LocalSettings.WELCOME_PAGE_URL) )
					requestCode = LocalSettings.WELCOME_PAGE_RESULT;
				
				activity.startActivityForResult(intent, requestCode);
		    }
		}
		catch (Exception e)
		{
			Log.e("LoginThread", "Startup failed", e);
		}
	}
}
