/*
 * Hands out clock instances: create returns a SyncedClock once a TimeSyncThread has set
 * syncThread, otherwise a MonotonicClock. Both implementations read the static fields here, and
 * now and millis simply forward to the synced and plain readings.
 */
package com;

public abstract class Clock {

    static final long startMillis = System.nanoTime ()/1000000L;
    
    /**
     * Added to nanoTime-based milliseconds to turn them into wall-clock milliseconds.
     */
    static final long wallOffset = System.currentTimeMillis () - startMillis;
    
    static volatile long syncedMillis = 0;
    
    static TimeSyncThread syncThread = null;
    
    private static Object lock = new Object ();

    public static void startSyncThread () {

        synchronized (lock) {

            if (syncThread != null)
                return;

            new TimeSyncThread ();
        }
    }

    public static Clock create () {

        if (syncThread != null)
            return new SyncedClock ();

        return new MonotonicClock ();
    }

    /**
     * The same as create ().
     */
    public static Clock getInstance () {
        return create ();
    }

    public abstract long nowMillis ();
    
    public abstract long nowMillisSynced ();

    public long now () {
        return nowMillisSynced ();
    }

    public long millis () {
        return nowMillis ();
    }
    

}
