/*
 * Fetches one booking's price with the stored access token and hands the parsed
 * BookingPriceResponse to the listener on the UI thread. Errors are only logged, and the listener
 * is then not called.
 */
package com.zalnezo;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnezo.common.BookingPriceResponse;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

public class PriceThread extends Thread
{
	public interface PriceListener
	{
		void done( BookingPriceResponse response );		
	}
	
	private Activity activity = null;
	private long bookingId = 0;
	PriceListener listener = null;
	
	public PriceThread(Activity activity, PriceListener listener, long bookingId)
	{
		super();
		
		this.activity = activity;
		this.listener = listener;
		this.bookingId = bookingId;
	}
	
	@Override
	public void run()
	{
		try
		{
			HttpClient.getInstance().setAccessToken(LocalSettings.getAccessToken(activity));

			// Blocking GET that returns the whole body as bytes, which are decoded as UTF-8 below.
			byte[] response = HttpClient.getInstance().get("/MooringoAPI/v1/booking/price/" + bookingId);
			// Declared final so the UI Runnable can capture it.
			final BookingPriceResponse price = new Gson().fromJson(new String(response, "UTF-8"), BookingPriceResponse.class);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( listener != null )
						listener.done(price);
				}
			});
		}
		catch (Exception e)
		{
			Log.e("PriceThread", "Price request failed.", e);
		}
	}
}
