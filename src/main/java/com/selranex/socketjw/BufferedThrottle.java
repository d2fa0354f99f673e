package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

/**
 * Write event throttling based on message amount written w.r.t. to messages
 * successfully delivered based on message retention with message futures
 * 
 *
 */
public final class BufferedThrottle extends ChannelThrottle {

	/**
	 * Collects bytes from completed writes until the next progress event applies them. It is set
	 * to null on close.
	 */
	private LongCounter budget = new LongCounter();
	
	public BufferedThrottle() {
		super();
	}

	public BufferedThrottle(int type) {
		super(type);
	}
	
	@Override
	final void throttleBytes(ChannelPipeline pipeline, int count) {
		
		((CgiPipeline)pipeline).addBytes(count);
		
		updateWriteInterest(pipeline, (CgiPipeline)pipeline);
	}
	
	@Override
	final void onWriteProgress(Channel channel, long amount) {
		
		LongCounter budget1 = budget;
		if (budget1 == null) {
			// closed
			return;
		}
		
		// Drained in a loop, because completions can add to the budget while it is being applied.
		while ((amount = budget1.getAndSet(0L)) > 0) {
			while (amount > Integer.MAX_VALUE) {
				amount -= Integer.MAX_VALUE;
				applyWriteThrottle(channel, Integer.MAX_VALUE);
			}
			applyWriteThrottle(channel, (int)(amount));
		}
	}

	@Override
	final void onMessageSent(MessageEvent me, Channel channel) {
		
		// buffered byte count to be subtracted from the budget once reaching progress event...
		int bytes = ((ChannelBuffer)me.getMessage()).readableBytes();
		
		if (bytes > 0) {
			
			LongCounter budget2 = budget;
			if (budget2 == null) {
				// After close there is no budget, so the bytes are applied immediately.
				applyWriteThrottle(channel, bytes);
				return;
			}
			
			// The array is also the monitor shared with the listener to settle which side runs
			// second.
			int[] counts = new int[] { bytes };
			
			WriteCompletionListener l;
			me.getFuture().addListener(l = new WriteCompletionListener(budget2, counts));
			
			// the listener may already have completed, in that case the bytes are applied here
			synchronized (counts) {
				if (l.completed) {
					counts[0] = -1;
					l.completed = false;
				}
				else {
					l.completed = true;
				}
			}
			
			// A negative marker means the listener completed first, so the bytes are applied here.
			if (counts[0] < 0) {
				applyWriteThrottle(channel, bytes);
			}
		}
	}
	
	
	/**
	 * Flushes the remaining budget, then drops it; later sends apply their bytes directly.
	 */
	@Override
	final void onChannelClosed(Channel handler) {
		// flush budget LongCounter, it won't be needed as there is no active
		// channel to throttle anyway
		onWriteProgress(handler, 0);
		
		// remove reference to free up memory
		budget = null;
	}
}
