package com.zalnezo;

import android.app.Activity;

import com.zalnezo.common.BookingPriceResponse;

/**
 * Background thread for one booking's price, reported to the listener as a BookingPriceResponse.
 */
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
	}
}
