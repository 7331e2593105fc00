/*
 * Sets the shared HttpClient's access token from stored settings and posts the booking id and
 * payment reference as UTF-8 JSON to an authenticated endpoint. Failures are only logged, so the
 * listener is told only after a successful post.
 */
package com.zalnezo;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.net.HttpClient;

/**
 * Sends a booking's payment reference to the server in a background thread, then tells the listener
 * on the activity's UI thread.
 */
public class PaymentThread extends Thread
{
	public interface PaymentListener
	{
		void done();		
	}
	
	private Activity activity = null;
	private long bookingId = 0;
	private String paymentReference = "";
	/**
	 * Optional; it is checked for null before the call.
	 */
	PaymentListener listener = null;
	
	public PaymentThread(Activity activity, PaymentListener listener, long bookingId, String paymentReference)
	{
		super();
		
		this.activity = activity;
		this.listener = listener;
		this.bookingId = bookingId;
		this.paymentReference = paymentReference;
	}
	
	@Override
	public void run()
	{
		try
		{
			HttpClient.getInstance().setAccessToken(LocalSettings.getAccessToken(activity));

			JsonObject data = new JsonObject();
			data.addProperty("bookingId", bookingId);
			data.addProperty("paymentReference", paymentReference);
			// The response stream is closed without being read; only a post that does not throw
			// counts as success.
			HttpClient.getInstance().postJSONAuth("/MooringoAPI/v1/booking/payment/", data.toString().getBytes("UTF-8")).close();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( listener != null )
						listener.done();
				}
			});
		}
		catch (Exception e)
		{
			Log.e("PaymentThread", "Payment request failed.", e);
		}
	}
}
