package com.selranex.socketjw;

import com.Logger;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Audit handler of an HTTP channel: counts the requests that pass it and, with
 * ProxyServer.logRequests, logs each request line with the peer address. A channel taken over as a
 * back server link removes it and calls markRemoved; a waiting connection handed to a session
 * calls reset.
 */
public final class RequestTracker extends SimpleChannelUpstreamHandler
{
	private volatile int requests = 0;
	private volatile boolean removed = false;

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (!removed && e.getMessage() instanceof HttpRequest)
		{
			requests++;
			if (ProxyServer.logRequests)
			{
				HttpRequest request = (HttpRequest) e.getMessage();
				Logger.log("Request " + requests + " " + request.getMethod() + " " + request.getUri() + " from " + e.getRemoteAddress());
			}
		}
		super.messageReceived(ctx, e);
	}

	/**
	 * Called once the tracker has been taken out of the pipeline: it counts and logs no more.
	 */
	public final void markRemoved()
	{
		removed = true;
		if (ProxyServer.logRequests)
		{
			Logger.log("Request tracking ended after " + requests + " requests");
		}
	}

	/**
	 * Starts the count again, for a channel that begins a new use.
	 */
	public final void reset()
	{
		requests = 0;
	}
}
