package com.selranex.socketjw;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

import app.imaging.RdpSession;
import com.Clock;

/**
 * Base of the browser sessions: the WebSocket session (ActiveSession), the polling session
 * (XhrSession) and the log-only NoOpSocketHandler. It keeps what the request that opened the
 * session told about the browser, the desktop session attached to it (responder), the queue of its
 * incoming frames, and the counters that the polling heartbeat reads.
 */
public abstract class AbstractSession implements Session, ChannelSession, ClientSession {
   /**
    * getState values: a session starts OPEN, is ATTACHED once a desktop session answers it, and
    * is CLOSED (12) when it has ended; 12 and above count as dead.
    */
   static final int STATE_OPEN = 0;
   static final int STATE_ATTACHED = 1;
   static final int STATE_CLOSED = 12;

   ChannelHandlerContext ctx = null;
   ChannelHandlerContext lastCtx = null;
   MessageQueue output = null;
   boolean hasSocket = false;
   boolean finished = false;
   volatile boolean closing = false;
   Object pipeLock = new Object();
   Object stateLock = new Object();
   /**
    * The desktop session (RdpSession or VncSession) that answers this browser session.
    */
   volatile SocketSettings responder = null;
   /**
    * The same desktop session, as the heartbeat reads it.
    */
   volatile Object attachedSession = null;
   /**
    * Set when the idle limit applies to this session.
    */
   boolean checkIdle = false;
   volatile boolean stopped = false;
   /**
    * Set once the browser connection has gone; an RDP connect loop waits for a removed client.
    */
   public volatile boolean removed = false;
   /**
    * The browser tab's id; upload and list URLs carry it.
    */
   String clientId = "";
   String sessionId = "";
   /**
    * The client address of the opening request.
    */
   String rootPath = "";
   String serverName = "";
   String userAgent = "";
   /**
    * "http://host" or "https://host", the origin the browser page came from; empty when the
    * request had no Host header.
    */
   String scheme = "";
   public String hostHeader = "";
   /**
    * The request that opened the session; null for a log-only session.
    */
   HttpRequest openRequest = null;
   /**
    * The print relays this session is registered with.
    */
   final ConcurrentLinkedQueue<PrintJob> printJobs = new ConcurrentLinkedQueue<PrintJob>();
   private final SessionSettings settings = new SessionSettings();
   private volatile MessageHandler handler = null;
   private volatile int state = STATE_OPEN;
   private volatile int errors = 0;
   private volatile int missed = 0;
   private final AtomicInteger credit = new AtomicInteger();
   private final Clock clock = Clock.create();
   private volatile long lastActivity;

   /**
    * A session without a connection, used only as a log target for the given client id.
    */
   protected AbstractSession(String clientId) {
      this.clientId = clientId == null ? "" : clientId;
      this.lastActivity = this.clock.now();
   }

   /**
    * A session opened by request on ctx. The tab id comes from the "tab" query parameter; without
    * one of at least 10 characters the session id stands for it.
    */
   protected AbstractSession(ChannelHandlerContext ctx, String sessionToken, HttpRequest request) {
      this.ctx = ctx;
      this.openRequest = request;
      this.sessionId = sessionToken;
      this.hasSocket = true;
      this.lastActivity = this.clock.now();
      this.checkIdle = ProxyServer.idleThresholdMillis > 0L;
      String tab = "";
      try {
         List<String> values = new QueryStringDecoder(request.getUri()).getParameters().get("tab");
         if (values != null && !values.isEmpty()) {
            tab = values.get(0);
         }
      } catch (Exception e) {
      }
      this.clientId = tab.length() >= 10 ? tab : sessionToken;
      String value = request.headers().get("User-Agent");
      this.userAgent = value == null ? "" : value;
      value = request.headers().get("Host");
      this.hostHeader = value == null ? "" : value;
      if (this.hostHeader.length() > 0) {
         boolean secure = ctx.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class) != null;
         this.scheme = (secure ? "https://" : "http://") + this.hostHeader;
      }
      try {
         this.rootPath = ChannelUtil.getClientAddress(request, ctx);
      } catch (Exception e) {
      }
      try {
         this.serverName = ((ProxyPipeline)ctx.getChannel().getPipeline()).getSession2Name();
      } catch (Exception e) {
      }
      if (this.serverName == null) {
         this.serverName = "";
      }
   }

   @Override
   public abstract void send(String text);

   /**
    * Sends each buffer, picked through pointers, followed by its suffix script, then commandName.
    */
   public abstract void sendBatch(Object[] buffers, int[] pointers, String[] suffixes, int size, String commandName, boolean client);

   /**
    * Wraps bytes, with the script that handles them, into a buffer for sendBuffer; nothing is
    * written here.
    */
   public abstract ChannelBuffer sendBytes(byte[] bytes, String command);

   /**
    * Same as sendBytes for several byte arrays that follow each other.
    */
   public abstract ChannelBuffer sendChunks(byte[][] chunks, String command);

   /**
    * Writes a buffer made by sendBytes or sendChunks; null when the connection cannot carry it.
    */
   public abstract ChannelFuture sendBuffer(ChannelBuffer buffer);

   @Override
   public abstract ChannelHandlerContext getContext();

   /**
    * True while the connection can take output now.
    */
   public abstract boolean shouldDispatch();

   /**
    * Ends the session: it stops queueing, counts as removed and ended. Subclasses close their
    * connections too.
    */
   @Override
   public void close() {
      synchronized(this.pipeLock) {
         this.hasSocket = false;
      }

      synchronized(this.stateLock) {
         this.finished = true;
      }

      this.markClosed();
      MessageQueue queue = this.output;
      this.output = null;
      if (queue != null) {
         queue.close();
      }

   }

   /**
    * True while the browser can still reach the session.
    */
   public boolean isRealAlive() {
      return this.hasSocket && !this.finished;
   }

   /**
    * Hands an item to the session's worker, behind the browser's frames.
    */
   public final void enqueue(Object message) {
      MessageQueue queue = this.output;
      if (queue != null) {
         queue.enqueue(message);
      }
   }

   /**
    * Closes the session's connections without ending it; true if there was one to close.
    */
   public boolean closeChannels() {
      return false;
   }

   /**
    * True while a message sent now goes out at once.
    */
   public boolean canSend() {
      return false;
   }

   @Override
   public void sendScript(String script, boolean wait) {
      this.send(script);
   }

   @Override
   public void stop() {
      this.stopped = true;
   }

   @Override
   public void setHandler(MessageHandler handler) {
      this.handler = handler;
   }

   @Override
   public Object getAttachment() {
      return this.attachedSession;
   }

   @Override
   public SocketSettings getResponder() {
      return this.responder;
   }

   /**
    * The attached desktop session.
    */
   public SocketSettings getSession() {
      return this.responder;
   }

   @Override
   public Dispatcher getDispatcher() {
      SocketSettings desktop = this.responder;
      return new Dispatcher(desktop instanceof RdpSession ? ((RdpSession)desktop).session : null);
   }

   @Override
   public void markActivity() {
      this.lastActivity = this.clock.now();
      this.missed = 0;
   }

   @Override
   public long getLastActivity() {
      return this.lastActivity;
   }

   @Override
   public boolean isActive() {
      return this.hasSocket && !this.finished;
   }

   @Override
   public boolean isWaiting() {
      return this.canSend();
   }

   /**
    * Makes desktop the session that answers this one.
    */
   final void attach(SocketSettings desktop) {
      synchronized(this.stateLock) {
         this.responder = desktop;
         this.attachedSession = desktop;
         if (this.state < STATE_CLOSED) {
            this.state = STATE_ATTACHED;
         }
      }

   }

   final void markClosed() {
      this.state = STATE_CLOSED;
      this.removed = true;
   }

   /**
    * A poll or a message arrived: missed polls, counted errors and the credit start again from
    * zero.
    */
   final void markPolled() {
      this.missed = 0;
      this.errors = 0;
      this.credit.set(0);
   }

   /**
    * Changes the output credit; the RDP screen streamer takes some while it waits for the
    * browser's clipboard data, and the next poll or message from the browser settles it.
    */
   public final void adjustCredit(int delta) {
      this.credit.addAndGet(delta);
   }

   /**
    * The output credit; below zero while output waits on the browser.
    */
   public final int backlog() {
      return this.credit.get();
   }

   /**
    * Counts a failure of the connection, such as a poll channel closed by the browser side.
    */
   final void countError() {
      ++this.errors;
   }

   public final int getErrorCount() {
      return this.errors;
   }

   /**
    * The number of heartbeat intervals that ended since the browser last polled or sent.
    */
   public final int missedPolls() {
      return this.missed;
   }

   /**
    * Ends one heartbeat interval: until the browser polls or sends again, it counts as missed.
    */
   public final void resetIdle() {
      ++this.missed;
   }

   /**
    * Clock milliseconds since the browser last sent a message.
    */
   public final long elapsedIdle() {
      return this.clock.now() - this.lastActivity;
   }

   @Override
   public final int getState() {
      return this.state;
   }

   @Override
   public final String getSessionId() {
      return this.sessionId;
   }

   @Override
   public final SessionSettings getSettings() {
      return this.settings;
   }

   public final String getClientId() {
      return this.clientId;
   }

   @Override
   public final String getUniqueId() {
      return this.clientId;
   }

   public final String getUserAgent() {
      return this.userAgent;
   }

   @Override
   public String toString() {
      return this.getClass().getSimpleName() + "[" + this.clientId + "/" + this.sessionId + "]";
   }
}
