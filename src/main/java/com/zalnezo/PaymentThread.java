package com.zalnezo;

import android.app.Activity;

/**
 * Carries an activity, a listener, a booking id and a payment reference into a background thread.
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

	}
}
