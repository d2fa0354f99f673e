/*
 * Forms one node of a doubly linked handler chain owned by a SecurePipeline, holding a named
 * handler, its direction flags and an attachment. Upstream events travel through next links and
 * downstream events through prev links. The pipeline's find methods pick the nearest context that
 * handles that direction, and a downstream event that runs past the head goes to the pipeline's
 * sink.
 */
package com.selranex.socketjw.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelUpstreamHandler;

final class
DefaultHandlerContext
	implements ChannelHandlerContext
{
	/**
	 * These links are package-private and volatile, so code in the package may relink them and a
	 * thread sending an event reads their latest value.
	 */
	volatile DefaultHandlerContext next;
	volatile DefaultHandlerContext prev;
	
	private final String name;
	private final ChannelHandler handler;
	
	private final boolean upstream;
	private final boolean downstream;
	
	private volatile Object attachment;
	
	private SecurePipeline pipeline;
	
	DefaultHandlerContext(
			final SecurePipeline pipeline,
			final DefaultHandlerContext prev,
			final DefaultHandlerContext next,
			final String name,
			final ChannelHandler handler)
	{
		this.pipeline = pipeline;
		
		if(name == null)
		{
			throw new NullPointerException( "name" );
		}//if
		
		if(handler == null)
		{
			throw new NullPointerException( "handler" );
		}//if
		// A handler may implement both interfaces, which makes both flags true. The flags are
		// fixed for the context's life and decide which direction searches stop here.
		upstream = handler instanceof ChannelUpstreamHandler;
		downstream = handler instanceof ChannelDownstreamHandler;
	
		// A handler with neither interface could never receive an event, so construction fails
		// instead.
		if( !upstream
			&& !downstream)
		{
			throw new IllegalArgumentException(
					"handler must be either " +
							ChannelUpstreamHandler.class.getName() + " or " +
							ChannelDownstreamHandler.class.getName() + '.');
		}//if
		this.prev = prev;
		this.next = next;
		this.name = name;
		this.handler = handler;
	}//DefaultHandlerContext(...)


	@Override
	public final Object
	getAttachment()
	{
		return this.attachment;
	}//getAttachment()

	@Override
	public final boolean
	canHandleDownstream()
	{
		return downstream;
	}//canHandleDownstream()
	
	@Override
	public final Channel
	getChannel()
	{
		return getPipeline( ).getChannel( );
	}//getChannel()

	@Override
	public final boolean
	canHandleUpstream()
	{
		return upstream;
	}//canHandleUpstream()

	@Override
	public final ChannelPipeline
	getPipeline()
	{
		return pipeline;
	}//getPipeline()

	@Override
	public final ChannelHandler
	getHandler()
	{
		return handler;
	}//getHandler()

	@Override
	public final String
	getName()
	{
		return name;
	}//getName()
	
	@Override
	public final void
	setAttachment(Object attachment)
	{
		this.attachment = attachment;
	}//setAttachment()

	@Override
	public final void
	sendDownstream(ChannelEvent e)
	{
		// Downstream travel moves toward the head, so the search starts at the previous context.
		// Example: with contexts A, B and C, this being C and only A handling downstream, the
		// event goes to A; from A no context is found and the sink gets it.
		DefaultHandlerContext prev =
				pipeline.findDownstreamContext( this.prev );
		
		if ( prev == null)
		{
			try
			{
				pipeline.getSink( ).eventSunk(pipeline, e );
			}
			catch(Throwable sinkThrown)
			{
				pipeline.notifyHandlerException(e, sinkThrown);
			}
		}
		else
		{
			pipeline.sendDownstream( prev, e );
		}
	}//sendDownstream()

	@Override
	public final void
	sendUpstream(ChannelEvent e)
	{
		// Upstream travel moves toward the tail; when no later context handles upstream, the event
		// is dropped without notice.
		DefaultHandlerContext next =
			pipeline.findUpstreamContext( this.next );
		
		if(next != null )
		{
			pipeline.sendUpstream(next, e );
		}
	}//sendUpstream()
}//DefaultHandlerContext
