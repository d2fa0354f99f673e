package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Listen for channel write of transmission of one or more pending channel buffers
 * to indicate the channel acquires 'resume' status
 * 
 *
 */
final class ResumeListener implements ChannelFutureListener {

	private Channel channel = null;

	ResumeListener(Channel pipeline) {
		this.channel = pipeline;
	}

	@Override
	public final void operationComplete(ChannelFuture arg0) {
		
		Channel channel0 = channel;	
		// Cleared so a repeated completion does nothing.
		channel = null;
		// The flag is set only after a successful write on a channel that is still open.
		if (! ((ChannelFuture)arg0).isSuccess() 
				|| ! ((Channel)channel0).isOpen()) {// client closed connection while transmitting
			return;
		}
		ChannelUtil.setReadable(channel0, true);
	}
}
