/*
 * Acts as the sink of a pipeline not yet attached to a channel: sunk events are dropped, pipeline
 * exceptions are rethrown and tasks are refused.
 */
package com.selranex.socketjw.proxy;

import java.util.concurrent.RejectedExecutionException;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelSink;
import org.jboss.netty.channel.Channels;

final class DetachedSink implements ChannelSink {

	@Override
	public final void eventSunk(ChannelPipeline pipeline, ChannelEvent e) {
	}

	@Override
	public final void exceptionCaught(ChannelPipeline pipeline, ChannelEvent e, ChannelPipelineException cause) {
		throw cause;
	}

	@Override
	public final ChannelFuture execute(ChannelPipeline pipeline, Runnable task) {
		// The refusal is reported through an already failed future, not by throwing.
		return Channels.failedFuture(pipeline.getChannel(),new RejectedExecutionException("Not attached yet"));
	}

}
