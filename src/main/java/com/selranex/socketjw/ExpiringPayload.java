/*
 * Wraps one payload stamped with its creation time and valid for 15000 ms. takeIfFresh empties it
 * under a private lock whether or not it has expired, so any later call returns null.
 */
package com.selranex.socketjw;

import com.Clock;

public final class ExpiringPayload {

    private Object[] payload;
    private long timestamp;
    private Clock clock = Clock.create();
    private Object lock = new Object();

    public ExpiringPayload( Object[] payload ) {
        this.payload = payload;
        this.timestamp = clock.nowMillisSynced();
    }

    public final void clear() {
        payload = null;
    }

    final Object[] takeIfFresh() {
        synchronized ( lock ) {
            Object[] p = payload;
            payload = null;
            // For example, taken at t+14999 it returns the payload, and at t+15000 it returns
            // null.
            return p != null && (clock.nowMillisSynced() - timestamp < 15000l)
                       ? p : null;
        }
    }

    public final boolean isFresh() {
        return payload != null &&
                   clock.nowMillisSynced() - timestamp < 15000l;
    }
}
