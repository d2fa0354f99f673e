/*
 * Holds a buffer that must go out ahead of the channel's first real write. setPendingBuffer stores
 * it, and the first outgoing non-empty ChannelBuffer message is sent as one composite of the
 * stored data followed by that message. The handler then removes itself from the pipeline. Once
 * flushed is set, whether by that first write, by detachFromPipeline or by a channel-close event,
 * stored data is no longer taken and writes pass straight through.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;

public class BufferingHandler implements ChannelDownstreamHandler, ChannelUpstreamHandler {
   private ChannelBuffer pendingBuffer = null;
   /**
    * One-way switch; nothing in the handler sets it back to false.
    */
   private volatile boolean flushed = false;
   private Object lock = new Object();

   /**
    * A later call replaces an earlier buffer rather than appending to it.
    */
   public final void setPendingBuffer(ChannelBuffer buffer) {
      synchronized(this.lock) {
         if(!this.flushed) {
            this.pendingBuffer = buffer;
         }

      }
   }

   /**
    * Removes the handler without writing the stored buffer; only the first call touches the
    * pipeline.
    */
   public final void detachFromPipeline(ChannelPipeline pipeline) {
      synchronized(this.lock) {
         if(!this.flushed) {
            this.flushed = true;
            pipeline.remove(this);
         }

      }
   }

   @Override
   public void handleDownstream(ChannelHandlerContext context, ChannelEvent event) {
      ChannelBuffer buffer = null;
      // Non-messages, other message types and empty buffers pass through and leave the pending
      // data for a later write; the else branch relies on buffer being assigned inside this
      // condition.
      if(!(event instanceof MessageEvent) || !(((MessageEvent)event).getMessage() instanceof ChannelBuffer) || (buffer = (ChannelBuffer)((MessageEvent)event).getMessage()).readableBytes() <= 0) {
         context.sendDownstream(event);
      } else {
         synchronized(this.lock) {
            if(!this.flushed) {
               this.flushed = true;
               ChannelBuffer pendingBuffer = this.pendingBuffer;
               this.pendingBuffer = null;
               if(pendingBuffer != null) {
                  // prepend the buffered data to the first outgoing message
                  ChannelBuffer copyBuffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{pendingBuffer, buffer});
                  // For 10 pending bytes and a 20-byte write, one 30-byte message goes out,
                  // keeping the caller's future so it completes for the combined write.
                  event = new DownstreamMessageEvent(event.getChannel(), event.getFuture(), copyBuffer, event.getChannel().getRemoteAddress());
               }

               context.sendDownstream(event);
               // Done while still holding the lock, so a concurrent write waits, then finds
               // flushed set and passes through unchanged.
               context.getChannel().getPipeline().remove(this);
            } else {
               context.sendDownstream(event);
            }

         }
      }
   }

   @Override
   public void handleUpstream(ChannelHandlerContext context, ChannelEvent event) {
      if(!(event instanceof ChildChannelStateEvent) && event instanceof ChannelStateEvent) {
         ChannelStateEvent state = (ChannelStateEvent)event;
         switch(state.getState()) {
         case OPEN:
            // An OPEN event whose value is not TRUE reports the channel closed; the stored data is
            // dropped and later setPendingBuffer calls are ignored.
            if(!Boolean.TRUE.equals(state.getValue())) {
               this.pendingBuffer = null;
               this.flushed = true;
            }
            break;
         default:
            break;
         }
      }

      context.sendUpstream(event);
   }
}
