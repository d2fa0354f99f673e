// Stand-in for the VNC viewer library that the program loads (the viewer's connection set-up).
// Own code written from the callers in com.evvimex.client.VncSession, with only the members they
// use.
package com.evvimex.client;

import com.evvimex.core.control.ControlState;
import com.remote.input.keymap.ConnectionParamsModel;
import com.remote.input.keymap.ProtocolConnection;
import com.remote.input.keymap.ProtocolFactoryImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts one viewer connection together (parameters, protocol factory, registry handle), starts it
 * and stops it. While it runs, connection holds the ProtocolConnection.
 */
public final class ConnectionConfig {
   /** The ProtocolConnection once start has run, else null. */
   public volatile Object connection = null;

   private final boolean inApplet;
   private final boolean ownThread;
   private final VncSession owner;
   private final Map<String, ConnectionParamsModel> models = new HashMap<String, ConnectionParamsModel>();
   private ProtocolFactoryImpl factory;
   private ControlState control;
   private EventHandler events;
   private int handle;
   private volatile boolean running = false;

   /**
    * @param inApplet true when the viewer runs inside an applet; the gateway passes false
    * @param ownThread true to run the connection on a thread of its own, so start returns at once
    */
   public ConnectionConfig(boolean inApplet, boolean ownThread, VncSession owner) {
      this.inApplet = inApplet;
      this.ownThread = ownThread;
      this.owner = owner;
   }

   public void addModel(String name, ConnectionParamsModel model) {
      this.models.put(name, model);
   }

   public void setProtocolFactory(ProtocolFactoryImpl factory) {
      this.factory = factory;
   }

   public void configure(ControlState control, EventHandler events, int handle) {
      this.control = control;
      this.events = events;
      this.handle = handle;
   }

   /**
    * Builds the connection from the parameters registered under the handle (else the model added
    * as "ConnectionParamsModel") and runs it.
    */
   public void start() {
      ConnectionParamsModel model = this.control != null ? this.control.get(this.handle) : null;
      if (model == null) {
         model = this.models.get("ConnectionParamsModel");
      }

      ProtocolConnection conn = this.factory.create(model, this.events);
      this.running = true;
      this.connection = conn;
      if (this.ownThread) {
         Thread t = new Thread(conn, "VNC connection " + model.host + ":" + model.port);
         t.setDaemon(true);
         t.start();
      } else {
         conn.run();
      }
   }

   /**
    * Closes the connection and releases its handle.
    */
   public void stop() {
      Object conn = this.connection;
      if (conn instanceof ProtocolConnection) {
         ((ProtocolConnection)conn).close();
      }

      if (this.control != null) {
         this.control.release(this.handle);
      }
   }

   /**
    * Cleared by the owner before it stops the connection on purpose; an end while it is false is
    * not reported to the owner.
    */
   public void setRunning(boolean running) {
      this.running = running;
   }

   public boolean isRunning() {
      return this.running;
   }
}
