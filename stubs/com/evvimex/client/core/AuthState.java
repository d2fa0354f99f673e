// Stand-in for the VNC viewer library that the program loads (the state of a connection's logon).
// Own code written from the callers in com.evvimex.client.VncSession, with only the members they
// use.
package com.evvimex.client.core;

import com.evvimex.client.VncSession;

/**
 * Logon state of one VNC connection, which the session's watcher polls: active once the server
 * has accepted the viewer and sent its screen layout, stopRequested once the connection has ended
 * or failed without the session closing it.
 */
public final class AuthState {
   public volatile boolean active = false;
   public volatile boolean stopRequested = false;
   /** The session the state was attached to, or null before attach. */
   public volatile VncSession owner = null;
   /** The charset the server's clipboard text is read in; empty for ISO-8859-1 (RFC 6143). */
   public volatile String clipCharset = "";

   public AuthState() {
   }

   public void attach(VncSession owner, String clipText) {
      this.owner = owner;
      this.clipCharset = clipText == null ? "" : clipText;
   }
}
