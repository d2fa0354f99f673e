/*
 * Creates one NullPipeline at construction and returns that same instance from each getPipeline
 * call, so every caller shares it.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Factory implementation of NullPipeline
 * 
 *
 */
public final class NullPipelineFactory implements ChannelPipelineFactory {

	private ChannelPipeline pipeline;

	public NullPipelineFactory() {
		pipeline = new NullPipeline();
	}
	
	@Override
	public final ChannelPipeline getPipeline() {
		return pipeline;
	}
}
