/*
 * Returns wall-clock milliseconds derived from nanoTime that never decrease. If a reading falls
 * below lastMillis, the last value is returned and clockBackwards is set, which keeps later calls
 * on the locked path until readings catch up. nowMillis takes the lock only in that case, while
 * nowMillisSynced always does.
 */
package com;

final class MonotonicClock extends Clock {
	
    /**
     * Last nanoTime-based millisecond value handed out, without wallOffset added.
     */
    private volatile long lastMillis = Clock.startMillis;
    
    private volatile boolean clockBackwards = false;
    
    private Object lock3 = new Object ();

    @Override
    public final long nowMillis () {
    	
    	long ct1 = System.nanoTime ()/1000000L;
        
        if (ct1<lastMillis || clockBackwards) {

            synchronized (lock3) {
                if (ct1<lastMillis || clockBackwards) {
                    // Read again under lock because another thread may have advanced lastMillis
                    // meanwhile. Example: lastMillis 500 and a new reading of 498 return 500 plus
                    // wallOffset.
                    ct1=System.nanoTime ()/1000000L;
                    
                    //clock went backwards: keep returning the last value until it catches up
                    if (ct1<lastMillis) {
                        
                        clockBackwards = true;
                        
                        return lastMillis + Clock.wallOffset;
                           
                    } else clockBackwards = false;
                }
                
                lastMillis = ct1;

            }
        } else lastMillis = ct1;
        
        return ct1 + Clock.wallOffset;
        
    }
    
    @Override
    public final long nowMillisSynced () {
        
        long ct1 = System.nanoTime ()/1000000L;
        
        synchronized (lock3) {
            if (ct1<lastMillis || clockBackwards) {
                ct1=System.nanoTime ()/1000000L;
                
                //clock went backwards: keep returning the last value until it catches up
                if (ct1<lastMillis) {
                       
                    clockBackwards = true;

                    return lastMillis + Clock.wallOffset;
                    
                } else clockBackwards = false;
            }
                
            lastMillis = ct1;

        }
        
        return ct1 + Clock.wallOffset;
    }
}
