/*
 * Both readings return Clock.syncedMillis as advanced by TimeSyncThread.
 */
package com;

final class SyncedClock extends Clock {

    @Override
    public final long nowMillis () {
        return syncedMillis;
    }
    
    @Override
    public final long nowMillisSynced () {
        return syncedMillis;
    }
}
