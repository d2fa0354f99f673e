package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

/**
 * Write event throttling based only on the amount of write progress presented
 * in write completion events
 * 
 *
 */
public final class DirectThrottle extends ChannelThrottle {
	
	public DirectThrottle() {
		super();
	}

	public DirectThrottle(int type) {
		super(type);
	}
	
	
	/**
	 * Adds the given number of bytes to the pipeline's pending count and updates
	 * write interest
	 */
	public final void sendBytes(long count) {
		ChannelPipeline pipeline2;
		// Does nothing before connect or after close.
		if ((pipeline2 = getPipeline2()) == null || isClosed())
			return;

		CgiPipeline cgi = ((CgiPipeline)pipeline2);

		// add in int sized steps
		while (count > Integer.MAX_VALUE) {
			count -= Integer.MAX_VALUE;
			cgi.addBytes(Integer.MAX_VALUE); // add actual bytes
		}
		
		cgi.addBytes((int)count);

		updateWriteInterest(pipeline2, cgi);
	}
	
	@Override
	final void throttleBytes(ChannelPipeline pipeline, int count) {
		
		((CgiPipeline)pipeline).addBytes(count);
				
		updateWriteInterest(pipeline, (CgiPipeline)pipeline);
	}
	
	/**
	 * Progress comes only from write completion amounts, so sends are not counted.
	 */
	@Override
	final void onMessageSent(MessageEvent me, Channel channel) {
		// only the number of bytes to write count							
	}

	
	@Override
	final void onWriteProgress(Channel channel, long amount) {
		
		// Zero or negative progress is ignored.
		if (amount > 0) {

			applyWriteThrottle(channel, (int)(amount));
		}
	}

	@Override
	final void onChannelClosed(Channel handler) {}
}
