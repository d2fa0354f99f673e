/*
 * Holds a clip number that MessageQueue's worker sends as a .clipins. command.
 */
package com.selranex.socketjw;

public final class ClipInsert {
   int clipName = 0;

   public ClipInsert(int clipName) {
      this.clipName = clipName;
   }
}
