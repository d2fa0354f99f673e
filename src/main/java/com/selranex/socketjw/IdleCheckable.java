package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Interface of a pipeline's last handler that takes part in write throttling: when the
 * pipeline's pending bytes pass the high water mark, ChannelThrottle asks it for a channel whose
 * reading is to be suspended, and once the bytes have drained, for a channel whose reading is to
 * be resumed.
 * 
 *
 */
public interface IdleCheckable {

	/**
	 * Called when writes are suspended.
	 * @param ctx context of the implementing handler
	 * @param pending bytes pending on the pipeline
	 * @param changed true when the pipeline was writable until now
	 * @return the channel whose reading is suspended, or null for none
	 */
	Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed);

	/**
	 * Called when writes are allowed again.
	 * @param ctx context of the implementing handler
	 * @param pending bytes pending on the pipeline
	 * @param changed true when the pipeline has just become writable again
	 * @return the channel whose reading is resumed, or null for none
	 */
	Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed);
}
