package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A browser connection as the desktop sessions see it: they send scripts to the browser through
 * it, find the desktop session attached to it, and stop and close it when the desktop ends.
 */
public interface Session {

   /**
    * Sends one script to the browser.
    */
   public void send(String text);

   /**
    * Sends one script to the browser; every caller passes false for wait, and both values queue
    * the script the same way.
    */
   public void sendScript(String script, boolean wait);

   /**
    * The handler context of the connection the browser currently uses, or null.
    */
   public ChannelHandlerContext getContext();

   /**
    * Stops handing browser messages to the desktop session.
    */
   public void stop();

   /**
    * Ends the browser connection.
    */
   public void close();

   public void setHandler(MessageHandler handler);

   /**
    * The desktop session (RdpSession or VncSession) attached to this connection, or null.
    */
   public Object getAttachment();

   /**
    * The desktop session that answers this connection, or null while none is attached.
    */
   public SocketSettings getResponder();

   /**
    * A dispatcher bound to the state of the attached RDP connection; the caller releases it.
    */
   public Dispatcher getDispatcher();

   /**
    * Records that the browser sent a message now.
    */
   public void markActivity();

   /**
    * True while the browser connection is open and not finished.
    */
   public boolean isActive();

   /**
    * True while the browser waits for output, so that a message sent now reaches it at once.
    */
   public boolean isWaiting();

   /**
    * The time of the last message from the browser, in Clock milliseconds.
    */
   public long getLastActivity();
}
