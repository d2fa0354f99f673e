// Stand-in for the VNC viewer library that the program loads (it builds the protocol
// connection). Own code written from the callers in com.evvimex.client.VncSession, with only the
// members they use.
package com.remote.input.keymap;

import com.evvimex.client.ConnectionConfig;
import com.evvimex.client.EventHandler;

/**
 * Builds the RFB connection of a viewer with its password and display options.
 */
public final class ProtocolFactoryImpl {
   private final String password;
   private final ConnectionConfig config;
   private final ViewerOptions options;

   /**
    * @param password the VNC password, or null when none is known
    */
   public ProtocolFactoryImpl(String password, ConnectionConfig config, ViewerOptions options) {
      this.password = password;
      this.config = config;
      this.options = options;
   }

   public ProtocolConnection create(ConnectionParamsModel model, EventHandler events) {
      return new ProtocolConnection(model, this.password, this.options, this.config, events);
   }
}
