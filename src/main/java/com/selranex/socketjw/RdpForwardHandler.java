package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.proxy.ChannelSession;
import com.selranex.socketjw.proxy.BackServerProxy;
import com.selranex.socketjw.proxy.ProxyAuthHandler;
import com.selranex.socketjw.proxy.ProxyConnectListener;
import com.selranex.socketjw.proxy.ProxyRoute;

/**
 * Relays a connection as raw TCP to host:port: RDP, SSH, HTTP CONNECT tunnels, balancers and
 * pass-through listeners. The bytes that arrive before the link is up are held and written first,
 * after the "SJW" client data prefix when one is given. With routes set the link goes through
 * that chain of HTTP proxies; a balanced link runs over TLS at the level the pipeline's balance
 * entry asks for; a host ending in "#" is a server connected back to this one
 * (BackServerProxy.attachToBackServer).
 */
public class RdpForwardHandler extends SimpleChannelUpstreamHandler implements Suspendable, IdleCheckable {

	/**
	 * 1 for the default RDP target, 2 for an RDP target of the balance table; 0 otherwise.
	 */
	public int mode = 0;
	/**
	 * Proxies to tunnel through, the first one connected to; null for a direct link.
	 */
	public ProxyRoute[] routes = null;
	/**
	 * True when the target is a balancer that takes the link over TLS.
	 */
	public boolean balanced = false;

	private Clock clock = Clock.create();
	/** Inbound (client side) channel. */
	final Channel clientChannel;
	/** Outbound channel, once the link is opened. */
	volatile Channel channel = null;
	final String host;
	final int port;
	/** Client data sent as "SJW" prefix, ending in "(#)", or null. */
	private String logData = null;
	/** True when the RDP route replaces the ones kept for the client's reconnects. */
	private boolean rewriteRoot = false;

	private final Object lock = new Object();
	private volatile boolean connectStarted = false;
	volatile boolean connected = false;
	volatile boolean closed = false;
	volatile boolean failed = false;
	private volatile boolean exceptionSeen = false;
	private volatile byte[] pendingBytes = null;
	/** Time of the first close, -1 before. */
	private long lastActivity = -1;

	public RdpForwardHandler(Channel clientChannel, String host, int port) {
		this.clientChannel = clientChannel;
		this.host = host;
		this.port = port;
	}

	public RdpForwardHandler(Channel clientChannel, String host, int port, String logData) {
		this(clientChannel, host, port);
		this.logData = logData;
	}

	public RdpForwardHandler(Channel clientChannel, String host, int port, boolean rewriteRoot) {
		this(clientChannel, host, port);
		this.rewriteRoot = rewriteRoot;
	}

	/**
	 * Appends the message to the held bytes; a null message takes them out.
	 */
	private byte[] accumulate(ChannelBuffer msg) {
		synchronized (lock) {
			if (msg == null) {
				byte[] p = pendingBytes;
				pendingBytes = null;
				return p;
			}
			pendingBytes = append(pendingBytes, msg);
			return null;
		}
	}

	/**
	 * The held bytes followed by the readable bytes of more, in a new array; held itself when more
	 * has none.
	 */
	static byte[] append(byte[] held, ChannelBuffer more) {
		int n = more.readableBytes();
		if (n <= 0) {
			return held;
		}
		byte[] merged = new byte[(held != null ? held.length : 0) + n];
		if (held != null) {
			System.arraycopy(held, 0, merged, 0, held.length);
		}
		more.getBytes(more.readerIndex(), merged, held != null ? held.length : 0, n);
		return merged;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer msg = PortUnificationHandler.compactBuffer((ChannelBuffer) e.getMessage());
		if (!connected) {
			boolean open = false;
			synchronized (lock) {
				if (!connected) {
					accumulate(msg);
					if (connectStarted) {
						return;
					}
					connectStarted = true;
					open = true;
				}
			}
			if (open) {
				if (ctx.getChannel().isOpen()) {
					openOutbound(ctx);
				}
				return;
			}
		}
		ChannelUtil.writeMessage(channel, msg);
	}

	/**
	 * Puts the TLS client handlers into the outbound pipeline.
	 * @return true when the link runs over TLS
	 */
	protected boolean installTls(String tlsHost, ChannelPipeline pipeline, ChannelHandlerContext ctx) {
		if (!balanced) {
			return false;
		}
		int level = ((ProxyPipeline) clientChannel.getPipeline()).getSslMode();
		return level > 0 && PortUnificationHandler.installTlsClient(level, tlsHost, port, pipeline, ctx, level == 2 || level == 4);
	}

	private void openOutbound(ChannelHandlerContext ctx) {
		ChannelUtil.setReadable(clientChannel, false);
		ProxyPipeline pp = (ProxyPipeline) clientChannel.getPipeline();
		boolean assignChan = host.endsWith("#") && pp.routeKey.length() > 0;
		DefaultPipelineFactory pipelineFactory = new DefaultPipelineFactory(assignChan);
		final ChannelPipeline cp = pipelineFactory.getPipeline();
		SslHandler sslHandler = null;
		if (installTls(assignChan ? "localhost" : host, cp, ctx) && cp.getLast() instanceof SslHandler) {
			sslHandler = (SslHandler) cp.getLast();
		}
		ConnectionManager handler = new ConnectionManager(clientChannel, null, sslHandler != null);
		cp.addLast("handler", handler);
		ForwardListener listener = new ForwardListener(this, handler, sslHandler);
		try {
			if (!clientChannel.isOpen() || closed) {
				throw new Exception("failure");
			}
			if (assignChan) {
				BackServerProxy.attachToBackServer(listener, clientChannel, cp);
				return;
			}
			ClientBootstrap bs = new ClientBootstrap(ProxyServer.getClientChannelFactory());
			bs.setOption("tcpNoDelay", true);
			bs.setPipelineFactory(pipelineFactory);
			ProxyRoute[] hops = routes;
			routes = null;
			if (hops != null) {
				ProxyConnectListener proxyListener = ProxyAuthHandler.install(host, port, hops, cp, false);
				ChannelFuture future = bs.connect(new InetSocketAddress(hops[0].strings[0], hops[0].numbers[0]));
				listener.channel = future.getChannel();
				channel = future.getChannel();
				future.addListener(proxyListener.configure(future.getChannel(), listener));
			} else {
				ChannelFuture future = bs.connect(new InetSocketAddress(host, port));
				listener.channel = future.getChannel();
				channel = future.getChannel();
				future.addListener(listener);
			}
		} catch (Throwable t) {
			ChannelUtil.closeChannel(clientChannel);
			try {
				while (cp.getLast() != null) {
					cp.removeLast();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The "SJW" client data prefix, handed out once; null when there is none or prefixes are off.
	 */
	private ChannelBuffer takePrefix() {
		String data = logData;
		logData = null;
		if (data == null || ProxyServer.prefixDisabled || ProxyServer.sjwPrefixDisabled) {
			return null;
		}
		byte[] prefix;
		try {
			prefix = ("SJW" + data).getBytes("Cp1252");
		} catch (Exception ex) {
			prefix = ("SJW" + data).getBytes();
		}
		return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, prefix);
	}

	/**
	 * Writes the held bytes, after the client data prefix, and turns reading on for both sides.
	 */
	private void onConnected(Channel out) {
		ChannelBuffer prefix = takePrefix();
		ChannelBuffer cb;
		synchronized (lock) {
			connected = true;
			byte[] pending = accumulate(null);
			cb = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, pending != null ? pending : new byte[0]);
			if (prefix != null) {
				cb = ChannelBuffers.wrappedBuffer(prefix, cb);
			}
		}
		if (mode == 2) {
			keepRoute();
		}
		ChannelUtil.writeMessage(out, cb);
		if (clientChannel.isOpen() && !closed) {
			ChannelUtil.setReadable(out, true);
			ChannelUtil.setReadable(clientChannel, true);
		} else {
			ChannelUtil.closeAfterFlush(out);
		}
	}

	/**
	 * Keeps the RDP route of the balance table for the client's reconnects: a connection from the
	 * same client that follows within 60 s of this one, after it closed, goes the same way.
	 */
	private void keepRoute() {
		ProxyPipeline pp = (ProxyPipeline) clientChannel.getPipeline();
		Object[] payload = pp.routePayload;
		String key = pp.routeRegistryKey;
		if (pp.routeMode != 1 || pp.routeActive || payload == null || key == null || key.length() <= 0) {
			return;
		}
		pp.routeActive = true;
		if (rewriteRoot) {
			ProxyServer.balanceChannelClients.put(key, new BalanceChannelClient(key, payload, clientChannel));
			return;
		}
		BalanceChannelClient c = ProxyServer.balanceChannelClients.get(key);
		if (c == null && (c = ProxyServer.balanceChannelClients.putIfAbsent(key, new BalanceChannelClient(key, payload, clientChannel))) == null) {
			return;
		}
		c.addPayload(payload, clientChannel);
	}

	/**
	 * The link failed: the client connection is closed.
	 */
	private void onFailed(ChannelFuture future, Channel out) {
		boolean wasClosed = closed;
		if (!wasClosed) {
			synchronized (this) {
				failed = true;
				wasClosed = closed;
			}
		}
		if (future != null && future.getCause() != null) {
			String err = future.getCause().toString();
			if (err.indexOf("ClosedChannelException") < 0) {
				Logger.log((out != null ? out.toString() : "Chan is null -") + " failure forward " + (mode > 0 ? "RDP " : "") + host + ":" + port + " > " + err);
			}
		}
		if (!wasClosed && clientChannel.isOpen()) {
			ChannelUtil.closeChannel(clientChannel);
		}
		if (out != null && out.isOpen()) {
			ChannelUtil.closeChannel(out);
		}
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean wasClosed;
		boolean fail;
		synchronized (this) {
			wasClosed = closed;
			closed = true;
			fail = failed;
		}
		if (wasClosed) {
			return;
		}
		Channel out = channel;
		if (out != null && !fail) {
			if (connected) {
				ChannelUtil.closeAfterFlush(out);
			} else {
				ChannelUtil.closeChannel(out);
			}
		}
		PortUnificationHandler.registerSuspendable(this);
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean seen;
		boolean isClosed;
		synchronized (this) {
			seen = exceptionSeen;
			exceptionSeen = true;
			isClosed = closed;
		}
		if (!seen && !isClosed) {
			ChannelUtil.closeChannel(e.getChannel());
		}
	}

	/**
	 * More than 10 s after the close, channels still open are closed.
	 */
	@Override
	public boolean isSuspended() {
		if (lastActivity > -1 && clock.millis() - lastActivity > 10000) {
			Channel out = channel;
			channel = null;
			if (clientChannel.isOpen()) {
				ChannelUtil.closeChannel(clientChannel);
				Logger.log("Unexpected open channel inbound in forward");
			}
			if (out != null && out.isOpen()) {
				ChannelUtil.closeChannel(out);
				Logger.log("Unexpected open channel outbound in forward");
			}
			return true;
		}
		return false;
	}

	@Override
	public void resume() {
		lastActivity = clock.millis();
	}

	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return channel;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return connected ? channel : null;
	}

	/**
	 * Listener of the outbound connect (after the proxy chain, when there is one) and of the TLS
	 * handshake that follows it on a TLS link. Used once.
	 */
	private static final class ForwardListener extends ChannelSession {
		private RdpForwardHandler owner;
		private ConnectionManager handler;
		private SslHandler sslHandler;

		ForwardListener(RdpForwardHandler owner, ConnectionManager handler, SslHandler sslHandler) {
			this.owner = owner;
			this.handler = handler;
			this.sslHandler = sslHandler;
		}

		@Override
		public boolean isValid(Channel other) {
			RdpForwardHandler o = owner;
			if (o != null && o.clientChannel.isOpen() && !o.closed) {
				o.channel = other;
				channel = other;
				return true;
			}
			return false;
		}

		@Override
		public boolean isIdle() {
			RdpForwardHandler o = owner;
			if (o == null) {
				return false;
			}
			return !o.clientChannel.isOpen() || o.closed;
		}

		@Override
		public void operationComplete(ChannelFuture future) {
			RdpForwardHandler o = owner;
			Channel out = channel;
			if (o == null || o.closed || !o.clientChannel.isOpen()) {
				release();
				if (future.isSuccess() && out != null && out.isOpen()) {
					ChannelUtil.closeChannel(out);
				}
				return;
			}
			if (!future.isSuccess()) {
				release();
				o.onFailed(future, out);
				return;
			}
			SslHandler ssl = sslHandler;
			if (ssl != null) {
				// the TCP link is up: the handshake comes next, and this listener sees its end
				sslHandler = null;
				// the prefix goes out in plain text in front of the TLS hello
				SslConnectListener2.putPrefix(out, o.takePrefix());
				ssl.handshake().addListener(this);
				return;
			}
			ConnectionManager h = handler;
			release();
			synchronized (h) {
				h.setReady(true);
			}
			o.onConnected(out);
		}

		/**
		 * Drops the references once the listener is done.
		 */
		private void release() {
			owner = null;
			handler = null;
			sslHandler = null;
			channel = null;
		}
	}
}
