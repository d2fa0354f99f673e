/*
 * Serves a client over XHR long polling. Outgoing text goes into pendingMessages through send and
 * related calls. drainMessage takes the first entry, and trySendMessage writes it as a 200
 * text/plain reply on the held poll request, but only while a poll is open and no earlier reply is
 * still in flight. attachPollRequest installs each new poll channel and closes a replaced one; it
 * re-queues the last reply when the same URI is polled again, then wakes the MessageQueue worker,
 * which calls drainMessage. The polling, sendingResponse and closing flags change under
 * stateLock2, while ctx and lastCtx change under contextLock.
 */
package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

import com.Logger;
import com.Clock;

public final class XhrSession extends AbstractSession {
   /**
    * Guards ctx and lastCtx.
    */
   protected Object contextLock = new Object();
   protected String lastText = "";
   /**
    * Set on the source session by takeOverFrom; isRealAlive then keeps reporting that session
    * alive.
    */
   private volatile boolean takenOver = false;
   private Clock time = Clock.getInstance();
   /**
    * Lock for the polling, sendingResponse and closing flags.
    */
   protected Object stateLock2 = new Object();
   private volatile long lastResetTime = this.time.now();
   /**
    * True from writing a reply until the next poll request is attached or the write fails;
    * drainMessage sends nothing meanwhile.
    */
   private volatile boolean sendingResponse = false;
   public boolean enabled = false;
   /**
    * FIFO of texts not yet sent; failed sends go back to the front.
    */
   private LinkedList<String> pendingMessages;
   protected String extraText = "";
   /**
    * Compared by URI with each new poll to detect a repeated GET.
    */
   private HttpRequest lastRequest;
   /**
    * True while an unanswered poll request is held and can carry a reply.
    */
   private volatile boolean polling = false;
   private Object finishLock = new Object();
   /**
    * Zero until the first pollAgain call.
    */
   private volatile int resetCount = 0;
   private volatile long lastCallTime = 0L;
   private Object timeLock2 = new Object();
   /**
    * Last reply written, kept so it can be resent if the client repeats the same GET.
    */
   private String pendingText = "";
   private Object sendLock = new Object();

   /**
    * Returns the elapsed Clock time since the previous call and records now. The first call
    * measures from zero.
    */
   protected final long timeSinceLastCall() {
      long time = this.time.now();
      long execTime = 0L;
      synchronized(this.timeLock2) {
         execTime = this.lastCallTime;
         this.lastCallTime = time;
         return time - execTime;
      }
   }

   /**
    * Clears the polling state and closes the current poll channel, so the client has to open a new
    * poll.
    */
   public final void resetPolling() {
      synchronized(this.stateLock2) {
         this.polling = false;
         super.closing = false;
      }

      ChannelHandlerContext context;
      synchronized(this.contextLock) {
         // lastCtx stops pointing its attachment at this session.
         if((context = this.lastCtx) != null && context.getAttachment() instanceof XhrSession) {
            context.setAttachment((Object)null);
         }

         context = this.ctx;
      }

      if(context != null) {
         ChannelUtil.closeChannel(context.getChannel());
      }

   }

   public XhrSession(ChannelHandlerContext ctx, String sessionToken, HttpRequest request) {
      super(ctx, sessionToken, request);
      this.lastRequest = request;
      // Attaches itself to the request's context; the MessageQueue starts its worker only on the
      // first enqueue.
      ctx.setAttachment(this);
      this.output = new MessageQueue(this);
      this.pendingMessages = new LinkedList();
   }

   public final void attachPollRequest(ChannelHandlerContext requestCtx, HttpRequest request) {
      ChannelHandlerContext prevCtx = null;
      synchronized(this.finishLock) {
         // A poll for a session with no socket, or one already finished, is closed rather than
         // attached.
         if(!this.hasSocket || this.finished) {
            prevCtx = requestCtx;
         }
      }

      if(prevCtx != null) {
         requestCtx.getChannel().setAttachment((Object)null);
         ChannelUtil.closeChannel(requestCtx.getChannel());
      } else {
         synchronized(this.contextLock) {
            // The held context counts as replaced only while a poll is still open on it.
            if(this.polling) {
               prevCtx = this.ctx;
            }

            if(this.lastCtx == requestCtx) {
               this.lastCtx = null;
            }

            this.ctx = requestCtx;
         }

         // The replaced channel is closed unless it is the new one or lastCtx.
         if(prevCtx != null && prevCtx != requestCtx && prevCtx != this.lastCtx && prevCtx.getChannel().isOpen()) {
            prevCtx.getChannel().setAttachment((Object)null);
            ChannelUtil.closeChannel(prevCtx.getChannel());
            Logger.log("Unexpected open previous ctx polling: " + prevCtx.getChannel(), this);
         }

         synchronized(this.stateLock2) {
            String msg = null;
            // a repeated GET means the previous answer was lost: send it again first
            if(this.lastRequest != null && request.getUri().equals(this.lastRequest.getUri())) {
               msg = this.pendingText;
               this.pendingText = "";
               if(msg.length() > 0) {
                  synchronized(this.pendingMessages) {
                     // Put first so the lost reply goes out before newer messages.
                     this.pendingMessages.addFirst(msg);
                  }

                  Logger.log("XHR same GET message: " + request.getUri() + " > " + msg.length(), this);
               }
            } else {
               // A different URI means the last reply arrived, so it is forgotten.
               this.pendingText = "";
            }

            this.lastRequest = request;
            // trySendMessage reads this attachment back to confirm the channel still holds an
            // answerable request.
            requestCtx.getChannel().setAttachment(request);
            this.polling = true;
            this.sendingResponse = false;
         }

         if(this.output != null) {
            // The worker calls drainMessage for this session, sending anything queued before the
            // poll arrived.
            this.output.enqueue(this);
         }

      }
   }

   public final void wakeQueue() {
      if(this.output != null) {
         this.output.enqueue(this);
      }

   }

   public final void drainMessage() {
      // Checked without locks; an empty list only calls the responder, ignoring its exceptions.
      if(this.pendingMessages.isEmpty()) {
         try {
            this.responder.setPort(2);
         } catch (Exception e) {
            ;
         }

      } else {
         String message = null;
         synchronized(this.stateLock2) {
            // Nothing is dequeued unless a poll is open, no reply is in flight, closing is clear
            // and the session has a socket.
            if(this.closing || !this.polling || this.sendingResponse || !this.hasSocket) {
               return;
            }

            synchronized(this.pendingMessages) {
               if((message = (String)this.pendingMessages.poll()) == null) {
                  return;
               }
            }

            // Marked before sending so a concurrent drain cannot answer the same request;
            // trySendMessage clears closing on success, and resetPolling clears both flags on
            // failure.
            this.polling = false;
            super.closing = true;
         }

         if(!this.trySendMessage(message)) {
            this.resetPolling();
         }

      }
   }

   /**
    * Each failed check puts the message back at the front with a code: 0 for no request (not
    * logged), 1 for a non-GET, 3 for a URI without xhrPollingPath, 7 for a closed channel and 6
    * for a failed write.
    */
   private boolean trySendMessage(String message) {
      ChannelHandlerContext context;
      synchronized(this.contextLock) {
         context = this.ctx;
      }

      HttpRequest request = null;
      Channel channel;
      synchronized(this.sendLock) {
         if(context != null) {
            Object attachment = null;
            if((attachment = context.getChannel().getAttachment()) instanceof HttpRequest) {
               request = (HttpRequest)attachment;
            }
         }

         if(request == null) {
            this.requeueFailed(message, 0, context);
            return false;
         }

         if(request.getMethod() != HttpMethod.GET) {
            this.requeueFailed(message, 1, context);
            return false;
         }

         if(request.getUri().indexOf(WebSocketHandler.xhrPollingPath) < 0) {
            this.requeueFailed(message, 3, context);
            return false;
         }

         channel = context.getChannel();
         synchronized(this.stateLock2) {
            // Cleared so the same request cannot be answered twice.
            channel.setAttachment((Object)null);
            if(channel.isOpen()) {
               if(message.length() == 0) {
                  // An empty reply becomes "W.dummy();" so the poll always gets a body.
                  message = "W.dummy();";
               }

               this.pendingText = message;
               this.sendingResponse = true;
            } else {
               channel = null;
            }
         }

         if(channel == null) {
            this.requeueFailed(message, 7, context);
            return false;
         }
      }

      HttpResponse xrs = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      ChannelUtil.prepareHttpResponse(request, context, xrs);
      xrs.headers().add("Content-Type", "text/plain; charset=UTF-8");
      org.jboss.netty.a.a.a.e.setCacheHeaders(xrs, 0, ProxyServer.cacheControlNoStore);
      boolean keepalive = ChannelUtil.isKeepAlive(request);
      HttpHeaders.setKeepAlive(xrs, keepalive);
      xrs.setContent(ChannelBuffers.copiedBuffer(message, CharsetUtil.UTF_8));
      // The length counts UTF-8 bytes, so "é" adds 2.
      HttpHeaders.setContentLength(xrs, xrs.getContent().readableBytes());

      try {
         if(keepalive) {
            ChannelUtil.writeMessage(channel, xrs);
         } else {
            ChannelUtil.writeMessage(channel, xrs);
            ChannelUtil.closeChannel(channel);
         }
      } catch (Exception e) {
         synchronized(this.stateLock2) {
            this.sendingResponse = false;
         }

         this.requeueFailed(message, 6, context);
         return false;
      }

      synchronized(this.stateLock2) {
         super.closing = false;
      }

      return true;
   }

   private void requeueFailed(String message, int err, ChannelHandlerContext ctx) {
      synchronized(this.pendingMessages) {
         // Empty messages are not requeued, and code 0 is not logged.
         if(message.length() > 0) {
            this.pendingMessages.addFirst(message);
         }
      }

      if(err > 0) {
         Logger.log("XHR message failed: " + err + " > " + this.hasSocket + " > " + this.finished + " > " + this.sendingResponse + " > " + this.polling + (ctx != null?" > " + ctx.getChannel().isOpen():" > null"), this);
      }

   }

   /**
    * Answers the given request directly, bypassing pendingMessages; if the channel is closed (code
    * 10) or the write throws (code 9), the text is queued at the front and resetPolling runs.
    */
   protected final void sendResponse(HttpRequest request, String text, ChannelHandlerContext context) {
      synchronized(this.stateLock2) {
         this.polling = false;
         super.closing = true;
         this.lastRequest = request;
      }

      Channel channel;
      (channel = context.getChannel()).setAttachment((Object)null);
      HttpResponse xrs = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      ChannelUtil.prepareHttpResponse(request, this.ctx, xrs);
      boolean keepalive = ChannelUtil.isKeepAlive(request);
      xrs.headers().add("Content-Type", "text/plain; charset=UTF-8");
      org.jboss.netty.a.a.a.e.setCacheHeaders(xrs, 0, ProxyServer.cacheControlNoStore);
      HttpHeaders.setKeepAlive(xrs, keepalive);
      xrs.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
      HttpHeaders.setContentLength(xrs, xrs.getContent().readableBytes());
      boolean catastrophe = false;
      if(channel.isOpen()) {
         synchronized(this.stateLock2) {
            this.pendingText = text;
            this.sendingResponse = true;
         }

         try {
            if(keepalive) {
               ChannelUtil.writeMessage(channel, xrs);
            } else {
               ChannelUtil.writeMessage(channel, xrs);
               ChannelUtil.closeChannel(channel);
            }
         } catch (Exception e) {
            synchronized(this.stateLock2) {
               this.sendingResponse = false;
            }

            this.requeueFailed(text, 9, context);
            catastrophe = true;
         }

         if(!catastrophe) {
            synchronized(this.stateLock2) {
               super.closing = false;
            }
         }
      } else {
         this.requeueFailed(text, 10, context);
         catastrophe = true;
      }

      if(catastrophe) {
         this.resetPolling();
      }

   }

   @Override
   public final void send(String text) {
      // An empty text becomes "W.dummy();" so each call queues a reply body.
      if(text.length() <= 0) {
         text = "W.dummy();";
      }

      synchronized(this.pendingMessages) {
         this.pendingMessages.add(text);
      }

      // Tries to send at once on the caller's thread; if no poll is open, the text waits until
      // attachPollRequest wakes the worker.
      this.drainMessage();
   }

   /**
    * Unless forced, runs at most once per 3500 units of Clock time since lastResetTime.
    * Skipped calls return without logging.
    */
   public final void retryPolling(boolean force) {
      long timeNow = this.time.now();
      synchronized(this.stateLock2) {
         if(force || timeNow - this.lastResetTime >= 3500L) {
            this.lastResetTime = timeNow;
         } else {
            return;
         }
      }

      Channel lastChannel = null;
      Channel socketCh = null;
      synchronized(this.contextLock) {
         ChannelHandlerContext context;
         // lastCtx is reset only when it is a different context from ctx, so one channel is not
         // reset twice.
         if((context = this.lastCtx) != null && !context.equals(this.ctx)) {
            lastChannel = context.getChannel();
         }

         if((context = this.ctx) != null) {
            socketCh = context.getChannel();
         }
      }

      if(lastChannel != null) {
         ChannelUtil.resetChannel(lastChannel);
      }

      if(socketCh != null) {
         ChannelUtil.resetChannel(socketCh);
      }

      // Logged on every run that gets past the time check.
      Logger.log("Reset objects failed, retry polling!", this);
   }

   @Override
   public final void sendBatch(Object[] buffers, int[] pointers, String[] suffixes, int size, String commandName, boolean client) {
      for(int i = 0; i < size; ++i) {
         String buf = null;

         try {
            buf = new String((byte[])buffers[pointers[i]], "Cp1252");
         } catch (UnsupportedEncodingException e) {
            buf = new String((byte[])buffers[pointers[i]]);
         }

         this.send(buf + suffixes[pointers[i]]);
      }

      this.send(commandName);
   }

   @Override
   public final ChannelBuffer sendBytes(byte[] bytes, String command) {
      ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
      return buffer;
   }

   @Override
   public final ChannelBuffer sendChunks(byte[][] chunks, String command) {
      // Builds a composite over the chunks in order; chunks needs at least one element.
      ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, chunks[0]);

      for(int i = 1; i < chunks.length; ++i) {
         buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, chunks[i])});
      }

      return buffer;
   }

   @Override
   public final ChannelFuture sendBuffer(ChannelBuffer buffer) {
      return null;
   }

   /**
    * Afterwards output is null, so wakeQueue and attachPollRequest no longer reach a worker.
    */
   public final void disposeQueue() {
      try {
         if(this.output != null) {
            this.output.close();
            this.output = null;
         }
      } catch (Exception e) {
         ;
      }

      this.pendingMessages.clear();
   }

   @Override
   public final void close() {
      // Only the first call on a session that still has a socket does the teardown; any other call
      // just sets finished.
      boolean initial = false;
      synchronized(this.pipeLock) {
         initial = this.hasSocket;
         this.hasSocket = false;
      }

      synchronized(this.finishLock) {
         if(!this.finished && initial) {
            this.finished = true;
         } else {
            this.finished = true;
            return;
         }
      }

      Channel ct = null;
      Channel lt = null;
      synchronized(this.contextLock) {
         try {
            if(this.ctx != null) {
               ct = this.ctx.getChannel();
            }
         } catch (Exception e) {
            ;
         }

         try {
            if(this.lastCtx != null) {
               lt = this.lastCtx.getChannel();
            }
         } catch (Exception e) {
            ;
         }

         this.ctx = null;
         this.lastCtx = null;
      }

      this.disposeQueue();
      if(ct != null && ct.isOpen()) {
         ChannelUtil.closeChannel(ct);
      }

      // lastCtx is closed only when it is a different, still open channel.
      if(lt != null && lt != ct && lt.isOpen()) {
         ChannelUtil.closeChannel(lt);
      }

      WebSocketHandler.closeClient(this);
   }

   @Override
   public final boolean closeChannels() {
      boolean initial = false;
      Channel ct = null;
      Channel lt = null;
      synchronized(this.contextLock) {
         try {
            if(this.ctx != null) {
               initial = true;
               ct = this.ctx.getChannel();
            }
         } catch (Exception e) {
            ;
         }

         try {
            if(this.lastCtx != null) {
               initial = true;
               lt = this.lastCtx.getChannel();
            }
         } catch (Exception e) {
            ;
         }

         this.ctx = null;
         this.lastCtx = null;
      }

      if(ct != null && ct.isOpen()) {
         ChannelUtil.closeChannel(ct);
      }

      if(lt != null && lt != ct && lt.isOpen()) {
         ChannelUtil.closeChannel(lt);
      }

      this.resetState();
      return initial;
   }

   public final void resetState() {
      this.disposeQueue();
      this.lastRequest = null;
      this.ctx = null;
      this.lastCtx = null;
   }

   /**
    * The first call only sets resetCount to 1; each later call queues "W.dummy();" and wakes the
    * worker, so call 1 sends nothing and call 2 queues one dummy.
    */
   public final void pollAgain() {
      try {
         if(this.resetCount > 0) {
            synchronized(this.pendingMessages) {
               this.pendingMessages.add("W.dummy();");
            }

            this.wakeQueue();
         } else {
            ++this.resetCount;
         }
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public final ChannelHandlerContext getContext() {
      return this.ctx;
   }

   @Override
   public final boolean canSend() {
      ChannelHandlerContext context;
      // The channel's pipeline must be a CgiPipeline; true only with an open channel, an active
      // pipeline, fewer than 3 errors and an open poll.
      if((context = this.ctx) != null && context.getChannel().isOpen() && ((CgiPipeline)context.getChannel().getPipeline()).isActive() && this.getErrorCount() < 3) {
         boolean isPolling;
         synchronized(this.stateLock2) {
            isPolling = this.polling;
         }
         return isPolling;
      }
      return false;
   }

   @Override
   public final boolean shouldDispatch() {
      ChannelHandlerContext localCtx;
      // Like canSend but without the pipeline and error-count checks.
      if((localCtx = this.ctx) != null && localCtx.getChannel().isOpen()) {
         boolean isPolling;
         synchronized(this.stateLock2) {
            isPolling = this.polling;
         }
         return isPolling;
      }
      return false;
   }

   // Moves the channels and polling state of another session for the same client into this one.
   protected final void takeOverFrom(XhrSession takeFrom) {
      // Marked first so the source's isRealAlive keeps reporting alive once its channels are gone.
      takeFrom.takenOver = true;
      ChannelHandlerContext oldCtx = null;
      ChannelHandlerContext oldLastCtx = null;
      boolean callPoll = false;
      synchronized(takeFrom.contextLock) {
         Object attachment;
         // The source's contexts stop carrying an XhrSession attachment.
         if((oldCtx = takeFrom.ctx) != null && (attachment = oldCtx.getAttachment()) instanceof XhrSession) {
            oldCtx.setAttachment((Object)null);
         }

         if((oldLastCtx = takeFrom.lastCtx) != null && (attachment = oldLastCtx.getAttachment()) instanceof XhrSession) {
            oldLastCtx.setAttachment((Object)null);
         }

         // Locks are taken source first, then this session; this session's previous contexts are
         // kept in oldCtx and oldLastCtx while the source's move over and its fields are nulled.
         synchronized(this.contextLock) {
            oldCtx = this.ctx;
            oldLastCtx = this.lastCtx;
            this.ctx = takeFrom.ctx;
            this.lastCtx = takeFrom.lastCtx;
            takeFrom.ctx = null;
            takeFrom.lastCtx = null;
         }

         if(oldCtx != null && (attachment = oldCtx.getAttachment()) instanceof XhrSession) {
            oldCtx.setAttachment((Object)null);
         }

         if(oldLastCtx != null && (attachment = oldLastCtx.getAttachment()) instanceof XhrSession) {
            oldLastCtx.setAttachment((Object)null);
         }
      }

      synchronized(this.stateLock2) {
         synchronized(takeFrom.stateLock2) {
            this.lastRequest = takeFrom.lastRequest;
            this.lastText = takeFrom.lastText;
            this.sendingResponse = takeFrom.sendingResponse;
            super.closing = takeFrom.closing;
            // callPoll records whether this session had its own open poll before the source's flag
            // is copied.
            callPoll = this.polling;
            this.polling = takeFrom.polling;
         }
      }

      if(oldCtx != null && callPoll) {
         // That old poll channel is closed only if it is not one of the adopted contexts.
         if(oldCtx != this.ctx && oldCtx != this.lastCtx && oldCtx.getChannel().isOpen()) {
            try {
               oldCtx.getChannel().close();
            } catch (Exception e) {
               ;
            }

            Logger.log("Refresh XHR GET closed: " + this, this);
         }
      }

   }

   @Override
   public final boolean isRealAlive() {
      if(this.hasSocket) {
         ChannelHandlerContext sCtx = null;
         ChannelHandlerContext lCtx = null;
         synchronized(this.contextLock) {
            sCtx = this.ctx;
            lCtx = this.lastCtx;
         }

         // Checked twice with the contexts reread, so a poll attached between the checks keeps the
         // session alive; false only when both channels are missing or closed, errors were counted
         // and the session was not taken over.
         if((sCtx == null || !sCtx.getChannel().isOpen()) && (lCtx == null || !lCtx.getChannel().isOpen()) && this.getErrorCount() > 0 && !this.takenOver) {
            synchronized(this.contextLock) {
               sCtx = this.ctx;
               lCtx = this.lastCtx;
            }

            if((sCtx == null || !sCtx.getChannel().isOpen()) && (lCtx == null || !lCtx.getChannel().isOpen()) && this.getErrorCount() > 0 && !this.takenOver) {
               Logger.log("isRealAlive xhr seems to be disconnected", this);
               return false;
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         // Without a socket, the session counts as alive only if its channels were taken over.
         return this.takenOver;
      }
   }
}
