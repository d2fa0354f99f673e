/*
 * Handles completion of an outbound connect for a proxied request. isValid binds the connected
 * channel to the session only while the inbound side is open and the session is not closed, and
 * isIdle reports when that is no longer true. On completion, a vanished session or entry makes the
 * listener release everything and close a successfully connected channel. Otherwise a connect that
 * succeeded with an SslHandler prepares buffering and write mode, then runs an SslHandshakeTask
 * ending in a mode-2 HttpResponseFinisher; any other outcome goes straight to a mode-1 finisher.
 * References are cleared afterwards.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Logger;
import com.selranex.socketjw.proxy.ChannelSession;

/** 
 *  Listener for the outbound connection of an HTTPS request: on success it starts the SSL handshake on the
 *  outbound channel, otherwise it hands the failure to a HttpResponseFinisher.
*/

final class SslHandshakeListener2 extends ChannelSession {

      private int ttl;
      private InboundHandler entry;
      private HttpChannelHandler session;
      private MessageEvent messageEvent;
      private boolean secureRequest;
      private org.jboss.netty.channel.ChannelHandlerContext context;
      private boolean usePathHeader;
      private String hstsValue;
      private java.lang.Object[] queuedArgs;
      private boolean isCustom;
      private org.jboss.netty.handler.ssl.SslHandler sslHandler;
      private boolean isCgi;
      private SslHandler[] sslHandlers;

      SslHandshakeListener2(int ttl, InboundHandler entry, boolean isCgi, HttpChannelHandler session, MessageEvent messageEvent,
                org.jboss.netty.channel.Channel channel, boolean secureRequest, boolean usePathHeader,
                org.jboss.netty.channel.ChannelHandlerContext context, String hstsValue, Object[] queuedArgs, boolean isCustom,
                org.jboss.netty.handler.ssl.SslHandler sslHandler, SslHandler[] sslHandlers) {
         this.ttl = ttl;this.entry = entry;
         this.isCgi = isCgi;
         // The channel argument is not kept: channel stays null until isValid accepts one, so
         // operationComplete skips channel work if isValid never succeeded.
         this.session = session; this.messageEvent = messageEvent; this.channel = null;
         this.secureRequest = secureRequest; this.context = context; this.usePathHeader = usePathHeader;
         this.hstsValue = hstsValue;
         this.queuedArgs = queuedArgs;
         this.isCustom = isCustom;
         this.sslHandler = sslHandler;
         this.sslHandlers = sslHandlers;
      }

      @Override
      public final boolean isValid(final org.jboss.netty.channel.Channel chan) {        
         // Binds the channel to both this listener and session.outboundChannel only while the
         // inbound connection is still usable.
         if ((session != null) && session.inboundChannel != null) {
            if (session.inboundChannel.isOpen() && (! session.closed)) {
               session.outboundChannel = chan; channel = chan;
               return true;
            }
         }
         return false;
      }
      
      @Override
      public final boolean isIdle() {
         // A missing session counts as not idle, while a session without an inbound channel counts
         // as idle.
         if (session == null) {return false;}
         
         if (session.inboundChannel == null) {return true;} 
         else if (session.inboundChannel.isOpen() && (! session.closed)) { return false;}
         else {return true;}
      }

      @Override
      public final void operationComplete(final ChannelFuture future) {
         
         // Early exit when the request is gone, dropping every reference so the listener holds
         // nothing afterwards.
         if (session == null || session.closed || session.inboundChannel == null || entry == null) {
            entry = null; messageEvent = null; context = null;queuedArgs = null;session = null;sslHandler = null;sslHandlers = null;
            try {
               // Closes only a channel that connected successfully and is still open; close errors
               // are swallowed so cleanup continues.
               if (future.isSuccess() && (channel != null) && (channel.isOpen())) {ChannelUtil.closeChannel(channel);}
            } catch (Exception e) {}
            
            channel = null;
            
            return;
         }

         if (future.isSuccess()) {
            synchronized(entry) {entry.setClosed(true);}
         }
         
         if (session != null && channel != null) {
            synchronized (session.channelLock) {
               // A mismatch means the session moved on to another outbound channel or handler; it
               // is only logged, and processing continues.
               if ( ! channel.equals(session.outboundChannel) || ((entry != null) && ! entry.equals(session.innerHandler))) {
                  Logger.log("Outbound channel is not anymore matching to next in SSL future: " + future.isSuccess() +
                     ":" + channel + "\r\n" + session.outboundChannel + "\r\n" + session.innerHandler + " <> " + entry + "\r\n\r\n");
               }
            }
            
         }
            
         if (future.isSuccess() && sslHandler != null) {
            // Refreshes the session's activity time so the connection is not treated as stale
            // during the handshake.
            session.lastActivity = (session.clock).now();

            HttpResponseFinisher successHandler = new HttpResponseFinisher(ttl, entry, isCgi, session, this.messageEvent, channel, secureRequest, usePathHeader, this.context, this.hstsValue, this.queuedArgs, isCustom, sslHandlers, 2);
            successHandler.reusable = reusable;
            
            org.jboss.netty.channel.ChannelHandler bufferHandler = channel.getPipeline().get(BufferingHandler.class);
            
            // A buffer taken from the finisher is handed to the BufferingHandler; with no buffer,
            // or when buffering is skipped, the handler is removed from the pipeline.
            if (! ProxyServer.skipBufferHandling) {
               org.jboss.netty.buffer.ChannelBuffer pending = successHandler.takeBuffer();
               if (pending != null) {
                  if (bufferHandler != null) {((BufferingHandler)bufferHandler).setPendingBuffer(pending);}
               } else {if (bufferHandler != null) {((BufferingHandler)bufferHandler).detachFromPipeline(channel.getPipeline());}}
            } else {if (bufferHandler != null) {((BufferingHandler)bufferHandler).detachFromPipeline(channel.getPipeline());}}

            // Assumes the outbound pipeline is a WritablePipeline; any other pipeline type throws
            // ClassCastException here.
            WritablePipeline test = (WritablePipeline)channel.getPipeline();
            test.writeMode = 1;
            
            SslHandshakeTask handshakeTask = new SslHandshakeTask(
               channel, sslHandler,
               successHandler
            );

            // A reusable connection runs the handshake on the current thread; otherwise it is
            // submitted through the pipeline's execute.
            if (! reusable) {channel.getPipeline().execute(handshakeTask);} else {handshakeTask.run();}
         } else {
            HttpResponseFinisher successHandler = new HttpResponseFinisher(ttl, entry, isCgi, session, this.messageEvent, channel, secureRequest, usePathHeader, this.context, this.hstsValue, this.queuedArgs, isCustom, null, 1);
            successHandler.reusable = reusable;
            // The finisher receives the future only on failure; a successful connect without an
            // SslHandler passes null.
            successHandler.operationComplete((! future.isSuccess())? future: null);
         }
         // Clears all references on the normal path too, mirroring the early exit.
         entry = null; session = null; messageEvent = null; channel = null; context = null; queuedArgs = null; sslHandler = null;sslHandlers = null;
      }
   }
