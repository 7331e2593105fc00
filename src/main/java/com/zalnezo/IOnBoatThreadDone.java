/*
 * Receives the boat that BoatThread fetched and parsed.
 */
package com.zalnezo;

import com.zalnezo.common.Boat;

public interface IOnBoatThreadDone {
    void onBoatThreadDone(Boat boat);
}
