/*
 * Receives a fetched booking config, or onFailed when none was obtained.
 */
package com.zalnezo;

import com.zalnezo.common.BookingRequestConfig;

public interface IOnBookingRequestConfigThreadDone {
    void onBookingRequestConfigThreadDone(BookingRequestConfig config);
    void onFailed();
}
