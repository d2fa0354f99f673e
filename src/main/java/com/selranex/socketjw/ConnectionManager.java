package com.selranex.socketjw;

import java.nio.channels.ClosedChannelException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import com.Logger;

/**
 * Last handler of the outbound pipeline a ClientHandler opens: it writes what the server sends
 * back to the inbound (browser side) channel and closes that channel after the server closed.
 * Until the connect listener marks it ready, a close of the outbound channel is left to that
 * listener, which reports the failure on the inbound channel.
 */
final class ConnectionManager extends SimpleChannelUpstreamHandler implements IdleCheckable {

	private volatile Channel inboundChannel;
	private volatile ClientHandler client;
	/** True when the outbound link runs over TLS. */
	private final boolean secure;
	private volatile boolean ready = false;
	private volatile boolean closed = false;
	private volatile boolean exceptionSeen = false;

	ConnectionManager(Channel inboundChannel, ClientHandler client, boolean secure) {
		this.inboundChannel = inboundChannel;
		this.client = client;
		this.secure = secure;
	}

	/**
	 * Called under this handler's monitor once the outbound link is usable.
	 */
	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Channel inbound = inboundChannel;
		if (inbound != null) {
			ChannelUtil.writeMessage(inbound, (ChannelBuffer) e.getMessage());
		}
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean wasClosed;
		boolean isReady;
		synchronized (this) {
			wasClosed = closed;
			closed = true;
			isReady = ready;
		}
		if (wasClosed) {
			return;
		}
		Channel inbound = inboundChannel;
		ClientHandler c = client;
		inboundChannel = null;
		client = null;
		// Before ready the connect or handshake failed; the listener answers the browser.
		if (isReady && inbound != null && inbound.isOpen()) {
			if (c != null && c.label != null && c.sessionKey != null) {
				Logger.log(c.sessionKey + " HTML5 closed by server side: " + c.label + " > " + inbound + " >> " + ctx.getChannel());
			}
			ChannelUtil.closeAfterFlush(inbound);
		}
	}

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
		closeOnFailure(e, secure, "SSL outbound");
	}

	/**
	 * Logs the failure of a link as "what failure channel > cause" when log is set and the cause
	 * is no ClosedChannelException, then closes the channel.
	 */
	static void closeOnFailure(ExceptionEvent e, boolean log, String what) {
		Throwable cause = e.getCause();
		if (log && !(cause instanceof ClosedChannelException)) {
			Logger.log(what + " failure " + e.getChannel() + " > " + cause);
		}
		ChannelUtil.closeChannel(e.getChannel());
	}

	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return inboundChannel;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return ready ? inboundChannel : null;
	}
}
