/*
 * Keeps Clock.syncedMillis as a millisecond counter that starts at the current wall time and then
 * only grows by measured short intervals. The constructor starts the thread and waits for run to
 * seed syncedMillis and publish itself in Clock.syncThread, after which Clock.create returns
 * SyncedClock. Deltas of the system clock outside 1 to 99 ms are replaced by a typical step, so
 * clock jumps do not carry into the counter.
 */
package com;

final class TimeSyncThread implements Runnable {

    TimeSyncThread () {
        Thread thread = new Thread (this, "JWTS TimeFixThread");
        thread.setPriority (Thread.MAX_PRIORITY);
        try {
            // The monitor is held while starting, so run's notifyAll cannot happen before wait
            // releases it; after 5 seconds the constructor returns regardless.
            synchronized (this) {
                thread.start ();
                this.wait (5000);
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public final void run () {
        long time1, time2, tdiff;
        long tt1, tt2, tt3, tt4;
        final Object lock = new Object ();
        long sld1 = 1;
        long wtd1 = 1;
        long sml = 0;
        long wml = 0;
        long lastsleeptime;
        Clock.syncedMillis = System.currentTimeMillis ();
        //the clock is ready now!
        Clock.syncThread = this;
        try {
            synchronized (this) {
                this.notifyAll ();
            }
        } catch (Exception ex2) {
        }

        //test clock precision

        try {
            // wait needs the monitor of this local lock, which no other thread can reach, so each
            // wait(1) acts as a pause of about 1 ms.
            synchronized (lock) {
                lastsleeptime = System.currentTimeMillis ();
                // Calibration: 250 one-millisecond sleeps, each delta added to the counter; sld1
                // keeps the last delta under 30 ms and sml averages it. Example: if every sleep
                // measures 2 ms, sml ends as 500 / 250 = 2.
                for (int il = 0; il < 250; il++) {
                    Thread.sleep (1);
                    time1 = System.currentTimeMillis ();
                    tdiff = time1 - lastsleeptime;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                        if (tdiff < 30) {
                            sld1 = tdiff;
                        }
                    } else {
                        Clock.syncedMillis += sld1;
                    }
                    sml += sld1;
                    lastsleeptime = time1;
                }
                sml /= 250;

                long lastwaittime = System.currentTimeMillis ();
                // The same calibration for wait(1), giving the fallback step wml.
                for (int il = 0; il < 250; il++) {
                    lock.wait (1);
                    time2 = System.currentTimeMillis ();
                    tdiff = time2 - lastwaittime;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                        if (tdiff < 30) {
                            wtd1 = tdiff;
                        }
                    } else {
                        Clock.syncedMillis += wtd1;
                    }
                    wml += wtd1;
                    lastwaittime = time2;
                }
                wml /= 250;
                // Fallback steps are capped at 30 ms.
                if (sml > 30) {
                    sml = 30;
                } else if (sml < 0) {
                    sml = 1;
                }

                if (wml > 30) {
                    wml = 30;
                } else if (wml < 0) {
                    wml = 1;
                }

                lastwaittime = System.currentTimeMillis ();
                // Runs until an exception; each step adds the time elapsed since the previous
                // timestamp. If the system clock is set back, tdiff is negative and wml or sml is
                // added instead, so the counter still rises.
                while (true) {
                    lock.wait (1);
                    tt1 = System.currentTimeMillis ();
                    tdiff = tt1 - lastwaittime;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                    } else {
                        Clock.syncedMillis += wml;
                    }
                    Thread.sleep (1);
                    tt2 = System.currentTimeMillis ();
                    tdiff = tt2 - tt1;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                    } else {
                        Clock.syncedMillis += sml;
                    }

                    lock.wait (1);
                    tt3 = System.currentTimeMillis ();
                    tdiff = tt3 - tt2;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                    } else {
                        Clock.syncedMillis += wml;
                    }
                    Thread.sleep (1);
                    tt4 = System.currentTimeMillis ();
                    tdiff = tt4 - tt3;
                    if (tdiff < 100 && tdiff > 0) {//ignore corrupt entries
                        Clock.syncedMillis += tdiff;
                    } else {
                        Clock.syncedMillis += sml;
                    }

                    lastwaittime = tt4;
                }
            }
        } catch (Exception Ex) {
        }
    }
}
