package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import com.Clock;

/**
 * Last handler of the link an HttpChannelHandler opens to the web server: it writes the web
 * server's replies to the browser channel. One instance belongs to one link attempt; the session
 * keeps the current one as innerHandler. A request parked in ProxyServer.localMessages for this
 * link refers to it as well (refCount uses left, cacheKey), and the heartbeat drops the parked
 * entry once the link is no longer active.
 */
public final class InboundHandler extends SimpleChannelUpstreamHandler implements IdleCheckable {

	/**
	 * True once the connect of the link has completed; a close of the link is then passed on to
	 * the browser channel, while before that the connect listener reports the failure. Also set
	 * when the link closes.
	 */
	volatile boolean closed = false;
	/** Uses left of the request parked for this link. */
	volatile int refCount = 0;
	/** Key of the request parked for this link in ProxyServer.localMessages, or null. */
	volatile String cacheKey = null;
	/** Time the request was parked. */
	volatile long idleSince = 0L;
	final Clock clock = Clock.create();

	private volatile HttpChannelHandler session;
	/** True once the link closed; a request can no longer be parked for it then. */
	volatile boolean linkClosed = false;
	private volatile boolean exceptionSeen = false;

	InboundHandler(HttpChannelHandler session) {
		this.session = session;
	}

	/**
	 * Called under this handler's monitor.
	 */
	public final void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * @return true while a request parked for this link can still be fetched
	 */
	public final boolean isActive() {
		return !linkClosed && cacheKey != null && refCount > 0;
	}

	/**
	 * Forgets the parked request after the heartbeat removed it.
	 */
	public final void clearCacheKey() {
		synchronized (this) {
			cacheKey = null;
			refCount = 0;
		}
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		HttpChannelHandler s = session;
		if (s == null) {
			return;
		}
		s.lastActivity = s.clock.now();
		HttpChannelHandler.setHeadersSent(s, true);
		Channel inbound = s.inboundChannel;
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
		boolean settled;
		synchronized (this) {
			if (linkClosed) {
				return;
			}
			linkClosed = true;
			settled = closed;
			closed = true;
		}
		HttpChannelHandler s = session;
		session = null;
		if (s == null) {
			return;
		}
		synchronized (s.outboundLock) {
			HttpChannelHandler.setOutboundDone(s, true);
		}
		boolean current;
		synchronized (s.channelLock) {
			current = s.innerHandler == this;
		}
		// Before the connect completed the listener answers the browser.
		Channel inbound = s.inboundChannel;
		if (settled && current && inbound != null && inbound.isOpen()) {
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
		ConnectionManager.closeOnFailure(e, ProxyServer.debugLog, "Web server link");
	}

	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		HttpChannelHandler s = session;
		return s != null ? s.inboundChannel : null;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		HttpChannelHandler s = session;
		return s != null && closed ? s.inboundChannel : null;
	}
}
