package com.selranex.socketjw;

/**
 * Pipeline handling an outbound channel from the server (proxy) to a particular 
 * addressed host
 * 
 *
 */
final class OutboundPipeline extends CgiPipeline {
	
	public OutboundPipeline() {
		super(2);
		
		// The throttle goes first in the pipeline. The idle timeout replaces the default timeout.
		addFirst("outbound", getThrottle());
		getThrottle().enableIdleTimeout();
	}
}
