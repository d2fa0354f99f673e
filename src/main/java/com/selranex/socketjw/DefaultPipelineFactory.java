/*
 * Builds one pipeline when constructed, an OutboundPipeline by default or a SecurePipeline when
 * secure is true, and returns that same instance from every getPipeline call.
 */
package com.selranex.socketjw;

import com.selranex.socketjw.proxy.SecurePipeline;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Pipeline factory for operating a standard server/host pair
 * in secure or non-secure mode
 * 
 *
 */
public final class DefaultPipelineFactory implements ChannelPipelineFactory {

	/**
	 * Set once by a constructor and never replaced afterwards.
	 */
	private ChannelPipeline pipeline;
	

	public DefaultPipelineFactory() {
		pipeline = new OutboundPipeline();
	}
	
	public DefaultPipelineFactory(boolean secure) {
		if (! secure)
			this.pipeline = new OutboundPipeline();
		else {
			this.pipeline = new SecurePipeline();
		}
	}
	
	@Override
	public final ChannelPipeline getPipeline() {
		return pipeline;
	}
}
