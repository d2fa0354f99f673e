package com.selranex.socketjw;

/**
 * Pipeline of the link HttpChannelHandler opens to the web server behind it: the throttle first,
 * then a BufferingHandler that sends the client data prefix in front of the first request bytes.
 * 
 *
 */
public class WritablePipeline extends CgiPipeline {

	/**
	 * 1 once the TLS handshake of the link has succeeded, 0 before.
	 */
	public volatile int writeMode = 0;

	public WritablePipeline() {
		super(2);
		addFirst("outbound", getThrottle());
		addLast("buffer", new BufferingHandler());
	}
}
