/*
 * Adds a message's byte count to a shared LongCounter when its write future completes, using the
 * completed flag under the counts lock so the bytes are counted only once.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Event class signals if there is write progress or not (since last update)
 * 
 *
 */
final class WriteCompletionListener implements ChannelFutureListener {

	private volatile LongCounter target;
	
	private volatile int[] counts;
	
	protected volatile boolean completed = false;
	
	WriteCompletionListener(LongCounter target, int[] counts) {
		this.target = target;
		this.counts = counts;
	}
	
	@Override
	public final void operationComplete(ChannelFuture arg0) {
		
		LongCounter target1 = target;
		int[] counts1 = counts;
		// Cleared so a second completion call returns early and adds nothing.
		target = null;
		counts = null;
		if (target1 == null || counts1 == null)
			return;
		
		boolean completed1;
		int count1;
		synchronized (counts1) {
			completed1 = this.completed;
			this.completed = true;
			count1 = counts1[0];
		}
		
		// True only when the registering code ran first; otherwise that code finds completed set
		// and applies the bytes itself.
		if (completed1) {
			if (count1 > 0) {
				target1.addAndGet(count1);
			}
		}
	}
}
