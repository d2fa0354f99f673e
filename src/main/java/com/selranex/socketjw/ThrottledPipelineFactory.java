/*
 * Builds one ProxyPipeline around a PortUnificationHandler created with true, sets bypass on its
 * throttle when it has one, and returns that same instance from each getPipeline call.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Pipeline factory for setting up proxy pipelines with port unification
 * 
 * 
 */
public final class ThrottledPipelineFactory implements ChannelPipelineFactory {

	private ProxyPipeline pipeline;

	public ThrottledPipelineFactory() {
		this.pipeline = new ProxyPipeline(new PortUnificationHandler(true));
		if (pipeline.getThrottle() != null) {
			pipeline.getThrottle().setBypass();
		}
	}
	
	@Override
	public final ChannelPipeline getPipeline() {
		return pipeline;
	}

}
