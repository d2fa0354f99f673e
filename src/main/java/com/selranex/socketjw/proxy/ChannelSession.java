package com.selranex.socketjw.proxy;

import com.Clock;
import com.selranex.socketjw.ChannelUtil;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;

/**
 * Back-server session whose saved pipeline can be restored onto a recycled channel.
 */
public abstract class
ChannelSession
	implements ChannelFutureListener
{
	/**
	 * Assigned in markConnected and cleared in reset; isAlive reads it only when connectTime is
	 * non-negative.
	 */
	private Clock clock;
	/**
	 * -1 means not connected, so isAlive returns false until markConnected runs.
	 */
	private long connectTime = -1;
	
	private volatile String hash = null;
	public Channel channel = null;
	
	// serialized block for close()
	volatile boolean closed = false;

	// serialized block for tryRecycle()
	private volatile boolean handedOff = false;
	
	public volatile ChannelPipeline pipeline = null;

	public boolean reusable = false;
	
	/**
	 * @return {@code true} if connected less than 7 seconds ago
	 */
	public final boolean isAlive()
	{
		if(connectTime < 0)
		{
			return false;
		}//if
		
		long timeWait = 7000; // 7 seconds
		
		// Alive for under 7000 ms after markConnected: connected at 10000, alive at 16999, not at
		// 17000.
		boolean alive = (clock.nowMillisSynced() - connectTime) < timeWait;
		
		return alive;
	}//end isAlive()

	/**
	 * read
	 * 
	 * @return the session hash
	 */
	public final String getHash()
	{
		return this.hash;
	}//end getHash()
	
	/**
	 * set
	 * 
	 * @param hash the session hash
	 */
	public final void setHash(String hash)
	{
		this.hash = hash;
	}//end setHash( hash )

	/**
	 * mark as connected
	 */
	public final boolean markConnected()
	{
		clock = Clock.getInstance();
		
		connectTime = clock.nowMillisSynced();

		return true;
	}//end markConnected()

	/**
	 * unmark as connected
	 */
	public final void reset()
	{
		connectTime = -1;
		
		clock = null;
	}//end reset()

	/**
	 * guards closed and handedOff
	 */
	Object lock = new Object();
	
	/**
	 * disconnect the back-server connection
	 */
	public final void close( final Channel backChannel)
	{
		// The flag is set once under the lock, so the rest of close runs at most once even if
		// close races with tryRecycle or PipelineRestorer.
		synchronized(this.lock)
		{
			if(this.closed)
			{
				return;
			}//if( this.closed )
			
			this.closed = true;
		}//sync
		
		this.pipeline = null;
		
		try
		{
			// Exceptions are swallowed so the back channel is still closed below.
			this.operationComplete(BackServerProxy.closedFuture);
		}
		catch(Exception ex)
		{
			//- ignored
		}//end try/catch

		if(backChannel != null && backChannel.isOpen())
		{
			ChannelUtil.closeChannel( backChannel);
		}//if close
	}//end close( backChannel )

	/**
	 * @return {@code true} if the saved pipeline is being restored on the channel
	 */
	public final boolean tryRecycle(Channel channel)
	{
		// Only the first caller gets past this; afterwards tryRecycle always returns false.
		synchronized(this.lock)
		{
			if(this.handedOff || this.closed)
			{
				return false;
			}//if

			this.handedOff = true;
		}//lock

		// The saved pipeline is taken and cleared so only one restorer can receive its handlers.
		final ChannelPipeline pipeline = this.pipeline;
		
		this.pipeline = null;

		if(pipeline == null
			|| !this.isValid( channel)
			|| this.isIdle()
			|| !channel.isOpen() )
		{
			this.close( channel);
			
			return false;
		}//if
		
		// restore the saved pipeline on the channel's executor
		channel.getPipeline().execute(
				new PipelineRestorer(this, true, pipeline, channel));

		return true;
	}//end tryRecycle( channel )

	/**
	 * @param channel the channel to check
	 * @return {@code true} if the channel can be reused
	 */
	public abstract boolean isValid( Channel channel );

	/**
	 * @return {@code true} if the session must not be reused
	 */
	public abstract boolean isIdle();

	@Override
	public abstract void operationComplete(ChannelFuture future);
}//ChannelSession
