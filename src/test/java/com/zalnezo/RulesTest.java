/*
 * Covers rules held by LocalSettings and HttpClient: which clear-cache dates in a startup response
 * clear the cache, what the map filters default and reset to, and which requests carry the bearer
 * token and how a 401 surfaces for each request style. Each cache check goes through clearsCache,
 * so it is judged on its own date string against the stored last-cleared time.
 */
package com.zalnezo;

import static org.junit.Assert.*;

import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.StartupResponse;
import com.zalnezo.net.HttpClient;

import org.junit.Test;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

public class RulesTest extends AppTest {

    /**
     * Resets the cleared flag and installs a fresh StartupResponse, so the result reflects only
     * the given date string; GPS is enabled so the last check can see the response switch
     * geofencing on.
     */
    private boolean clearsCache(String clearCacheDate) {
        LocalSettings.instance().setClearedCache(false);
        StartupResponse response = new StartupResponse(clearCacheDate, "1", "1", "");
        response.setEnableGPS(true);
        LocalSettings.instance().setStartupResponse(response);
        return LocalSettings.instance().clearCache();
    }

    @Test
    public void startupClearsTheCacheOnlyForNowOrALaterDate() {
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        LocalSettings.setLastClearedCache("2026-06-01 12:00");

        // Equal, earlier and unparseable dates must not clear, and must leave the stored
        // last-cleared time untouched.
        assertFalse(clearsCache("2026-06-01 12:00"));
        assertFalse(clearsCache("2026-05-01 08:00"));
        assertFalse(clearsCache("soon"));
        assertEquals("2026-06-01 12:00", LocalSettings.getLastClearedCache());

        // One minute past the stored time clears and replaces the stored time with the current
        // time at minute precision, so the same date no longer clears afterwards.
        assertTrue(clearsCache("2026-06-01 12:01"));
        assertEquals(minutes.format(new Date()), LocalSettings.getLastClearedCache());
        assertFalse(clearsCache("2026-06-01 12:01"));

        // The literal NOW clears whatever the stored time is.
        assertTrue(clearsCache("NOW"));
        assertTrue(LocalSettings.instance().isGeofencingEnabled(app));
    }

    @Test
    public void filtersDefaultToHarboursAndMooringsAndResetToThem() {
        assertTrue(LocalSettings.instance().getAllowHarbors(app));
        assertTrue(LocalSettings.instance().getAllowMoorings(app));
        assertFalse(LocalSettings.instance().getAllowPod(app));

        LocalSettings.instance().setAllowPod(app, true);
        LocalSettings.instance().setAllowHarbors(app, false);
        LocalSettings.instance().setServiceFilter(12);
        // Resetting restores the default pod, harbour and moorings flags and sets the service
        // filter back to 0.
        LocalSettings.instance().resetFilters(app);
        assertFalse(LocalSettings.instance().getAllowPod(app));
        assertTrue(LocalSettings.instance().getAllowHarbors(app));
        assertEquals(0, LocalSettings.instance().getServiceFilter());
    }

    @Test
    public void theTokenGoesOnlyWithAuthorisedRequestsAndRefusalsThrow() throws Exception {
        String token = signIn(7);
        HttpClient client = HttpClient.getInstance();
        client.setLanguage("sv");
        client.setAccessToken(token);

        // The device update goes without an Authorization header even with a token set, yet still
        // carries the language.
        client.postJSON("/MooringoAPI/v1/user/device/update", "{\"deviceId\":\"d\",\"pushToken\":\"p\"}".getBytes()).close();
        assertNull(server.last("/MooringoAPI/v1/user/device/update").authorization);
        assertEquals("sv", server.last("/MooringoAPI/v1/user/device/update").language);

        client.get("/MooringoAPI/v1/user/boat/7");
        assertEquals("Bearer " + token, server.last("/MooringoAPI/v1/user/boat/7").authorization);

        // With a stale token, postJSONAuth sends the header and turns the 401 into an IOException,
        // while postImage returns the status code.
        client.setAccessToken("stale");
        try {
            client.postJSONAuth("/MooringoAPI/v1/booking/payment/", "{\"bookingId\":31,\"paymentReference\":\"x\"}".getBytes());
            fail("401 must throw");
        } catch (IOException expected) {
            assertEquals("Bearer stale", server.last("/MooringoAPI/v1/booking/payment/").authorization);
        }
        assertEquals(401, client.postImage("/MooringoAPI/v1/mooring/image/11/1", new byte[]{1}, "a.jpg"));

        List<Integer> codes = new ArrayList<>();
        // The callback form of get reports the 401 later, hence the wait for one recorded code.
        client.get("/MooringoAPI/v1/user/login/99/x", (Response response) -> codes.add(response.code()));
        idleUntil(() -> codes.size() == 1);
        assertEquals(401, codes.get(0).intValue());
    }
}
