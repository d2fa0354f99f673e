// Stand-in for the VNC viewer library that the program loads (the parameters of a connection).
// Own code written from the callers in com.evvimex.client.VncSession, with only the members they
// use.
package com.remote.input.keymap;

/**
 * Where and how one viewer connects; ClientInitializer fills it from the viewer options.
 */
public final class ConnectionParamsModel {
   public String host = "127.0.0.1";
   public int port = 5900;
   /** The preferred encoding: "ZRLE" (the default) or "Raw"; CopyRect and Raw are always offered. */
   public String encoding = "ZRLE";
   /** zlib level 0 to 9 asked of the server, or -1 to leave it to the server. */
   public int compressionLevel = -1;
   public boolean shareDesktop = true;
   public boolean allowCopyRect = true;
   public boolean viewOnly = false;

   public ConnectionParamsModel() {
   }
}
