// Stand-in for the VNC viewer library that the program loads (the viewer's display options). Own
// code written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.remote.input.keymap;

import com.evvimex.client.VncSession;

/**
 * How the viewer shows the desktop in the browser and takes input from it; the switches come
 * from the owning session's options when the viewer is built.
 */
public final class ViewerOptions {
   public final boolean allowSelection;
   public final boolean ready;
   public final VncSession owner;
   /** Input from the browser is dropped. */
   public final boolean viewOnly;
   /** Clipboard text from the server is passed to the browser. */
   public final boolean clipboardSync;

   public ViewerOptions(boolean allowSelection, boolean ready, VncSession owner) {
      this.allowSelection = allowSelection;
      this.ready = ready;
      this.owner = owner;
      this.viewOnly = owner.viewOnly;
      this.clipboardSync = owner.clipboardSync;
   }
}
