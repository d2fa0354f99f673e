/*
 * Passes each completed channel future, together with this listener, to CgiPipeline.closeFlushed.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class PipelineCloseListener implements ChannelFutureListener {
   @Override
   public final void operationComplete(ChannelFuture future) {
      CgiPipeline.closeFlushed(future, this);
   }
}
