// Stand-in for the VNC viewer library that the program loads (its connection event sink). Own
// code written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.evvimex.client;

import com.Logger;

/**
 * Receives the events of a viewer connection (connect, logon, screen size, end) and writes them
 * to the log of the browser session they belong to.
 */
public final class EventHandler {

   public EventHandler() {
   }

   public void onEvent(VncSession owner, String text) {
      Logger.log("VNC: " + text, owner == null ? null : owner.getSocketHandler());
   }
}
