/*
 * Exercises three booking flows against the recorded server: fetching the user's boat, fetching a
 * harbour's SMS inquiry config, and the price and payment calls for one booking. Every listener
 * appends what it got to answers, and the tests wait on that list's size, so a callback that never
 * comes shows as a size that stays put rather than as an error.
 */
package com.zalnezo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;

import com.zalnezo.common.Boat;
import com.zalnezo.common.BookingPriceResponse;
import com.zalnezo.common.BookingRequestConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BookingThreadsTest extends AppTest {

    /**
     * Shared by all listeners of one test, in arrival order; the strings mark a failure or a
     * payment.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Adds the config on success and the string "failed" otherwise, so checking an index tells
     * which callback fired.
     */
    private IOnBookingRequestConfigThreadDone configListener() {
        return new IOnBookingRequestConfigThreadDone() {
            @Override
            public void onBookingRequestConfigThreadDone(BookingRequestConfig config) {
                answers.add(config);
            }

            @Override
            public void onFailed() {
                answers.add("failed");
            }
        };
    }

    @Test
    public void boatIsFetchedForTheSignedInUserOnly() throws Exception {
        String token = signIn(7);
        new BoatThread(app, boat -> answers.add(boat));
        idleUntil(() -> answers.size() == 1);
        assertTrue(answers.get(0) instanceof Boat);
        // The boat request for user 7 carries the token that signIn stored.
        assertEquals("Bearer " + token, server.last("/MooringoAPI/v1/user/boat/7").authorization);

        signIn(8);
        new BoatThread(app, boat -> answers.add(boat));
        // For user 8 the request reaches the server but no boat is handed back, so the wait is on
        // the recorded request, not on answers.
        idleUntil(() -> server.last("/MooringoAPI/v1/user/boat/8") != null);
        // One more pass of the main looper, so a late callback would be counted before the size
        // check.
        idleUntil(() -> true);
        assertEquals(1, answers.size());
    }

    @Test
    public void smsInquiryConfigOrFailure() throws Exception {
        // Without a sign-in the listener gets onFailed and no config request is sent.
        new BookingRequestConfigThread(app, 1, configListener());
        idleUntil(() -> answers.size() == 1);
        assertEquals("failed", answers.get(0));
        assertNull(server.last("/MooringoAPI/v1/smsinquiry/config/"));

        signIn(7);
        new BookingRequestConfigThread(app, 1, configListener());
        idleUntil(() -> answers.size() == 2);
        assertTrue(answers.get(1) instanceof BookingRequestConfig);
        // Harbour 2 fails for the signed-in user where harbour 1 succeeded.
        new BookingRequestConfigThread(app, 2, configListener());
        idleUntil(() -> answers.size() == 3);
        assertEquals("failed", answers.get(2));
    }

    @Test
    public void priceAndPaymentOfTheUsersBooking() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String token = signIn(7);

        new PriceThread(activity, price -> {
            // The price callback must run on the main looper, not on the thread started here.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(price);
        }, 31).start();
        idleUntil(() -> answers.size() == 1);
        BookingPriceResponse price = (BookingPriceResponse) answers.get(0);
        // compareTo ignores scale, so 500 and 500.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("500").compareTo(price.getTotalPrice()));
        assertEquals(0, new BigDecimal("520").compareTo(price.getGrandTotal()));
        assertEquals("SEK", price.getCurrencyUnit());
        assertEquals(31, price.getBookingId());

        new PaymentThread(activity, () -> answers.add("paid"), 31, "pi_3Kx").start();
        idleUntil(() -> answers.size() == 2);
        // The server keeps the payment intent id under the booking id.
        assertEquals("pi_3Kx", server.payments.get(31L));
        assertEquals("Bearer " + token, server.last("/MooringoAPI/v1/booking/payment/").authorization);

        new PaymentThread(activity, () -> answers.add("paid"), 99, "pi_other").start();
        // No callback is expected for booking 99, so the wait is on the request body; answers
        // staying at 2 and no stored payment show it was refused.
        idleUntil(() -> server.last("/MooringoAPI/v1/booking/payment/").json().get("bookingId").getAsLong() == 99);
        idleUntil(() -> true);
        assertEquals(2, answers.size());
        assertFalse(server.payments.containsKey(99L));
    }
}
