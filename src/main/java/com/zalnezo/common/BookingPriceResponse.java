/*
 * Holds the price figures for a booking: total price, booking fee and grand total as BigDecimal,
 * plus a currency unit and a booking id. Mooring price, extras and discounts are untyped and have
 * getters only. Every field stays null, or 0 for bookingId, until it is set. No code here computes
 * the grand total from the other amounts.
 */
package com.zalnezo.common;

import java.math.BigDecimal;
import java.util.List;

public class BookingPriceResponse
{
    /**
     * These three untyped fields have no setter here, so callers must cast whatever object they
     * hold.
     */
    private Object mooringPrice;
	private Object mooringExtras;
	private BigDecimal totalPrice;
	private BigDecimal bookingFee;
	private BigDecimal grandTotal;
	private List<Object> mooringDiscounts;
    private String currencyUnit;
    
	/**
	 * Stays 0 until setBookingId is called.
	 */
	private long bookingId;

	/**
	 * Leaves every field at its default, so the object is filled afterwards through the setters.
	 */
	public BookingPriceResponse()
	{
		
	}

	public Object getMooringPrice()
	{
        return mooringPrice;
	}

	public Object getMooringExtras()
	{
        return mooringExtras;
	}

	public BigDecimal getTotalPrice()
	{
        return totalPrice;
	}

	public BigDecimal getBookingFee()
	{
        return bookingFee;
	}

	public BigDecimal getGrandTotal()
	{
        return grandTotal;
	}

	public void setTotalPrice(BigDecimal totalPrice)
	{
        this.totalPrice = totalPrice;
	}

	public void setBookingFee(BigDecimal bookingFee)
	{
        this.bookingFee = bookingFee;
	}

	public void setGrandTotal(BigDecimal grandTotal)
	{
        this.grandTotal = grandTotal;
	}

	public List<Object> getMooringDiscounts()
	{
        return mooringDiscounts;
	}

	public long getBookingId()
	{
        return bookingId;
	}

	public void setBookingId(long bookingId)
	{
        this.bookingId = bookingId;
	}

    public void setCurrencyUnit(String currencyUnit)
    {
        this.currencyUnit = currencyUnit; 
    }

    public String getCurrencyUnit()
    {
        return currencyUnit; 
    }
}
