// Stand-in for the VNC viewer library that the program loads (its start-up from options). Own
// code written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.remote.input.keymap;

import com.evvimex.client.EventHandler;
import com.evvimex.client.cli.OptionParser;
import com.evvimex.core.control.ControlState;

/**
 * Turns the viewer options into connection parameters and registers them.
 */
public final class ClientInitializer {

   private ClientInitializer() {
   }

   /**
    * Fills model from the options host, port, Encoding, CompressionLevel, ShareDesktop,
    * AllowCopyRect and ViewOnly, registers it with control and returns its handle.
    */
   public static int initialize(OptionParser options, ConnectionParamsModel model, ControlState control, EventHandler events) {
      String value = options.getValue("host");
      if (value != null && value.length() > 0) {
         model.host = value;
      }

      model.port = toInt(options.getValue("port"), model.port);
      value = options.getValue("Encoding");
      if (value != null && value.length() > 0) {
         model.encoding = value;
      }

      model.compressionLevel = toInt(options.getValue("CompressionLevel"), model.compressionLevel);
      model.shareDesktop = !"No".equalsIgnoreCase(options.getValue("ShareDesktop"));
      model.allowCopyRect = !"No".equalsIgnoreCase(options.getValue("AllowCopyRect"));
      model.viewOnly = "Yes".equalsIgnoreCase(options.getValue("ViewOnly"));
      return control.register(model);
   }

   private static int toInt(String value, int otherwise) {
      try {
         return Integer.parseInt(value.trim());
      } catch (Exception e) {
         return otherwise;
      }
   }
}
