// Stand-in for the VNC viewer library that the program loads (its registry of open viewers). Own
// code written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.evvimex.core.control;

import com.remote.input.keymap.ConnectionParamsModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide registry of viewer connections: each gets a handle for its parameters, which
 * is released when the connection stops.
 */
public final class ControlState {
   private static final ControlState INSTANCE = new ControlState();

   private final AtomicInteger nextHandle = new AtomicInteger(0);
   private final Map<Integer, ConnectionParamsModel> models = new ConcurrentHashMap<Integer, ConnectionParamsModel>();

   private ControlState() {
   }

   public static ControlState getInstance() {
      return INSTANCE;
   }

   /**
    * Registers the parameters of a new connection and returns its handle, above 0.
    */
   public int register(ConnectionParamsModel model) {
      int handle = this.nextHandle.incrementAndGet();
      this.models.put(handle, model);
      return handle;
   }

   public ConnectionParamsModel get(int handle) {
      return this.models.get(handle);
   }

   public void release(int handle) {
      this.models.remove(handle);
   }
}
