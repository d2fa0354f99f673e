package com.selranex.socketjw;

import java.io.IOException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import com.Logger;

/**
 * Sits in front of the HTTP decoder of a websocket or polling connection and ends the exceptions
 * of the connection there: a malformed or oversized request, or a failed read, closes the
 * connection once, and the handlers behind it only see the close.
 */
public final class HttpCatchHandler extends SimpleChannelUpstreamHandler {

	private volatile boolean exceptionSeen = false;

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean seen;
		synchronized (this) {
			seen = exceptionSeen;
			exceptionSeen = true;
		}
		if (seen) {
			return;
		}
		Throwable cause = e.getCause();
		if (!(cause instanceof IOException) && ProxyServer.debugLog) {
			Logger.log("HTTP request failure " + e.getChannel() + " > " + cause);
		}
		if (e.getChannel().isOpen()) {
			ChannelUtil.closeChannel(e.getChannel());
		}
	}
}
