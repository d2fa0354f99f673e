package com.selranex.socketjw;

import app.imaging.ClientSession;

/**
 * A hold on the state of the RDP connection that a browser session feeds. Session.getDispatcher
 * hands out a new one; whoever obtained it calls release when done, after which it no longer
 * leads to the state.
 */
public final class Dispatcher {
   private volatile Object target;

   Dispatcher(Object target) {
      this.target = target;
   }

   /**
    * The RDP connection state (app.imaging.ClientSession), or null once released or when no RDP
    * session is attached.
    */
   public final Object getTarget() {
      return this.target;
   }

   /**
    * True while the RDP connection behind it is connected.
    */
   public final boolean isReady() {
      Object t = this.target;
      return t instanceof ClientSession && ((ClientSession)t).connected;
   }

   public final void release() {
      this.target = null;
   }
}
