package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.util.CharsetUtil;

/**
 * The browser session of one WebSocket (or flash socket) connection. Scripts go out as text
 * frames. A buffer made by sendBytes or sendChunks goes out as one binary frame: a 4-byte big
 * endian length, the handling script in UTF-8, then the bytes. Incoming text frames are queued on
 * the session's MessageQueue.
 */
public final class ActiveSession extends AbstractSession {
   private final WebSocketServerHandshaker handshaker;
   private final boolean flashSocket;

   /**
    * The upgrade request stays the channel attachment, so that the RDP code can read its URI.
    */
   ActiveSession(ChannelHandlerContext ctx, String sessionId, HttpRequest request, WebSocketServerHandshaker handshaker, boolean flashSocket) {
      super(ctx, sessionId, request);
      this.handshaker = handshaker;
      this.flashSocket = flashSocket;
      ctx.setAttachment(this);
      ctx.getChannel().setAttachment(request);
      this.output = new MessageQueue(this);
   }

   /**
    * True when the browser connected through the flash socket path.
    */
   public final boolean isFlashSocket() {
      return this.flashSocket;
   }

   /**
    * Queues a frame payload from the browser.
    */
   final void receive(String text) {
      MessageQueue queue = this.output;
      if (queue != null) {
         this.markPolled();
         queue.enqueue(text);
      }

   }

   private Channel channel() {
      ChannelHandlerContext context = this.ctx;
      return context == null ? null : context.getChannel();
   }

   @Override
   public final void send(String text) {
      Channel ch = this.channel();
      if (ch != null && ch.isOpen() && this.hasSocket) {
         ChannelUtil.writeMessage(ch, new TextWebSocketFrame(text));
      }

   }

   /**
    * Same order as XhrSession: each buffer, read as Cp1252 text, with its suffix, then
    * commandName.
    */
   @Override
   public final void sendBatch(Object[] buffers, int[] pointers, String[] suffixes, int size, String commandName, boolean client) {
      for(int i = 0; i < size; ++i) {
         String buf;
         try {
            buf = new String((byte[])buffers[pointers[i]], "Cp1252");
         } catch (UnsupportedEncodingException e) {
            buf = new String((byte[])buffers[pointers[i]]);
         }

         this.send(buf + suffixes[pointers[i]]);
      }

      this.send(commandName);
   }

   private static ChannelBuffer header(String command) {
      byte[] script = (command == null ? "" : command).getBytes(CharsetUtil.UTF_8);
      ChannelBuffer head = ChannelBuffers.buffer(ByteOrder.BIG_ENDIAN, 4 + script.length);
      head.writeInt(script.length);
      head.writeBytes(script);
      return head;
   }

   @Override
   public final ChannelBuffer sendBytes(byte[] bytes, String command) {
      return ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{header(command), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes)});
   }

   @Override
   public final ChannelBuffer sendChunks(byte[][] chunks, String command) {
      ChannelBuffer[] parts = new ChannelBuffer[chunks.length + 1];
      parts[0] = header(command);
      for(int i = 0; i < chunks.length; ++i) {
         parts[i + 1] = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, chunks[i]);
      }

      return ChannelBuffers.wrappedBuffer(parts);
   }

   @Override
   public final ChannelFuture sendBuffer(ChannelBuffer buffer) {
      Channel ch = this.channel();
      if (ch != null && ch.isOpen() && this.hasSocket) {
         return ch.write(new BinaryWebSocketFrame(buffer));
      }
      return null;
   }

   @Override
   public final ChannelHandlerContext getContext() {
      return this.ctx;
   }

   @Override
   public final boolean shouldDispatch() {
      Channel ch = this.channel();
      return ch != null && ch.isOpen();
   }

   @Override
   public final boolean canSend() {
      Channel ch = this.channel();
      return ch != null && ch.isOpen() && ch.isWritable() && this.hasSocket;
   }

   @Override
   public final boolean isRealAlive() {
      Channel ch = this.channel();
      return this.hasSocket && ch != null && ch.isOpen();
   }

   /**
    * Sends a close frame and closes the connection once it is written.
    */
   @Override
   public final boolean closeChannels() {
      Channel ch = this.channel();
      if (ch == null) {
         return false;
      }

      if (ch.isOpen()) {
         try {
            this.handshaker.close(ch, new CloseWebSocketFrame());
         } catch (Exception e) {
            ChannelUtil.closeChannel(ch);
         }
      }

      return true;
   }

   /**
    * Ends the session once: closes the socket and removes it from the handler's maps, which also
    * ends the attached desktop session.
    */
   @Override
   public final void close() {
      boolean initial;
      synchronized(this.stateLock) {
         initial = !this.finished;
      }

      super.close();
      if (initial) {
         this.closeChannels();
         WebSocketHandler.closeClient(this);
      }

   }
}
