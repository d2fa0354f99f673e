package com.selranex.socketjw.proxy;

import com.selranex.socketjw.ChannelThrottle;

import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;

final class
PipelineRestorer
	implements Runnable
{
	private ChannelSession session;
	
	private boolean succeeded;
	
	private ChannelPipeline savedPipeline;
	
	private Channel channel;
	
	PipelineRestorer(
		final ChannelSession session,
		boolean succeeded,
		final ChannelPipeline pipeline,
		final Channel channel )
	{
		this.session = session;
		this.succeeded = succeeded;
		this.savedPipeline = pipeline;
		this.channel = channel;
	}//<init>

	@Override
	public final void
	run()
	{
		final ChannelSession session = this.session;
		final ChannelPipeline pipeline = this.savedPipeline;
		Channel channel = this.channel;
		
		// release references
		{
			// Cleared so the runnable keeps no references once it has run.
			this.session = null;
			this.savedPipeline = null;
			this.channel = null;
		}

		// MUST retest to avoid race condition
		synchronized(session.lock)
		{
			// close may have run after tryRecycle handed off; the saved pipeline is then not
			// applied.
			if(session.closed)
			{
				return;
			}//if
		}//sync

		// strip the channel's pipeline down to its first handler

		ChannelPipeline current = channel.getPipeline();


		while(true)
		{
			// Removes from the end until only the first handler is left, or the pipeline is empty.
			if(current.getFirst() == null || current.getFirst().equals(
						current.getLast()))
			{
				break;
			}//if

			current.removeLast();
		}//end loop


		// move previously-saved handlers to the channel's pipeline

		String throttle = null;

		for(Map.Entry<String, ChannelHandler> entry :
			pipeline.toMap().entrySet())
		{
			ChannelHandler newHandler = entry.getValue();

			// The saved throttle is not added; the channel's existing first handler stands in for
			// it.
			if(newHandler instanceof ChannelThrottle)
			{
				throttle = entry.getKey();

				continue;
			}//if

			current.addLast(entry.getKey(), newHandler);
		}//end loop

		// keep the existing throttle first, under the saved name
		if(throttle != null && current.getFirst()
			instanceof ChannelThrottle )
		{
			// Removes and re-adds the existing throttle at the front under the saved name.
			current.addFirst(throttle, current.removeFirst());
		}//if

		// clean

		while(pipeline.getLast() != null )
		{
			pipeline.removeLast();
		}//while( pipeline.getLast() != null )

		if(session.isIdle()
			|| !channel.isOpen())
		{
			session.close(channel);

			return;
		}//if

		// Exceptions are swallowed; this runs on the channel's executor.
		try
		{
			session.operationComplete(
				(this.succeeded ? BackServerProxy.completedFuture
					: BackServerProxy.closedFuture));
		}//try
		catch(Exception ex)
		{
			//- not a lot to do here
		}//end try/catch
	}//end run()
}//end PipelineRestorer
