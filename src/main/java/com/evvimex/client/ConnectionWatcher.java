/*
 * Calls the owner's handleAuthState on the calling thread once a second for at most sixty rounds,
 * returning early once the owner's closed flag is set.
 */
package com.evvimex.client;

public final class ConnectionWatcher implements Runnable {
   VncSession owner;
   private VncSession parent;

   public ConnectionWatcher(VncSession parent, VncSession owner) {
      this.parent = parent;
      this.owner = owner;
   }

   @Override
   public final void run() {
      Object lock = new Object();

      // poll the authentication state once a second for up to a minute
      for(int i = 0; i < 60; ++i) {
         this.owner.handleAuthState();
         if (this.owner.closed) {
            return;
         }

         try {
            synchronized(lock) {
               // A timed wait on a private lock acts as a one-second sleep; interruptions are
               // swallowed.
               lock.wait(1000L);
            }
         } catch (Exception e) {
         }
      }

   }
}
