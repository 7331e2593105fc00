package com.zalnezo.common;

/**
 * A harbour's SMS inquiry config, as parsed by BookingRequestConfigThread.
 */
public class BookingRequestConfig
{
}
