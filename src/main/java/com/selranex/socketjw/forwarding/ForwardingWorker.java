package com.selranex.socketjw.forwarding;

import com.Hasher;
import com.IconEncoder;
import com.Logger;
import com.selranex.socketjw.CgiPipeline;
import com.selranex.socketjw.ChannelThrottle;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.proxy.ProxyAuthHandler;
import com.selranex.socketjw.proxy.ProxyConnectListener;
import com.selranex.socketjw.proxy.ProxyConnection;
import com.selranex.socketjw.proxy.ProxyRoute;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Back server mode for one backbalance.bin rule "source=secret#host:port[NO_HEADER][ -> hops]".
 * <p>
 * The worker keeps a control link (ProxyConnection) to the front server host:port, registered for
 * the route source with the route secret; 10 s after the link drops it connects again. For every
 * session the front server binds to this back server, a waiting connection is made to the front
 * server, carrying "Via: 1.1 route#hash", and relayed to this server's own listener on 127.0.0.1.
 * With the first relayed bytes, the listener is sent an "SJW" forwarding header that names the
 * front server as the peer, unless the rule says NO_HEADER. Every connection to the front server goes
 * through the HTTP proxy chain hops when the rule has one.
 */
public final class ForwardingWorker implements Runnable
{
	private static final long RECONNECT_DELAY = 10000L;

	private final String host;
	private final int port;
	private final String secret;
	private final String route;
	private final boolean noHeader;
	private final ProxyRoute[] hops;

	/**
	 * @param host the front server
	 * @param port its port
	 * @param prefix the route secret, the rule's text before its last '#'
	 * @param sourceKey the route, a host name or "/~~name"
	 * @param noHeader true to relay without the "SJW" forwarding header
	 * @param hops the HTTP proxy chain to the front server, or null
	 */
	public ForwardingWorker(String host, int port, String prefix, String sourceKey, boolean noHeader, ProxyRoute[] hops)
	{
		this.host = host;
		this.port = port;
		this.secret = prefix;
		this.route = sourceKey;
		this.noHeader = noHeader;
		this.hops = hops;
	}

	@Override
	public final void run()
	{
		IconEncoder keys = ProxyServer.keyStore;
		try
		{
			if (keys == null || keys.getPrivateKey() == null || keys.exportPublicKey() == null)
			{
				keys = Hasher.generateKeyPair(2048);
			}
		}
		catch (Exception ex)
		{
			try
			{
				keys = Hasher.generateKeyPair(2048);
			}
			catch (Exception ex2)
			{
				Logger.log("Back forward " + route + " has no key pair: " + ex2.getMessage());
				return;
			}
		}
		final String path = requestPath();
		final String hostHeader = host + ":" + port;
		while (true)
		{
			final ProxyConnection link = new ProxyConnection(route, secret, path, hostHeader, keys)
			{
				@Override
				protected void openWaitingConnection(String key)
				{
					openWaiting(this, key, path, hostHeader);
				}
			};
			try
			{
				Channel c = connect(link, new ChannelFutureListener()
				{
					@Override
					public void operationComplete(ChannelFuture future)
					{
						if (future.isSuccess())
						{
							link.start(future.getChannel());
						}
						else
						{
							Logger.log("Back forward " + route + " can't reach front server " + host + ":" + port + ": "
									+ String.valueOf(future.getCause()));
							if (future.getChannel() != null)
							{
								ChannelUtil.closeChannel(future.getChannel());
							}
						}
					}
				});
				c.getCloseFuture().awaitUninterruptibly();
			}
			catch (Exception ex)
			{
				Logger.log("Back forward " + route + " link failed: " + ex.getMessage());
			}
			try
			{
				Thread.sleep(RECONNECT_DELAY);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}

	/**
	 * Connects to the front server, through the proxy chain when there is one, with handler last
	 * in the pipeline. ready is told once the connection, or the tunnel through the chain, is up or
	 * has failed.
	 */
	private Channel connect(ChannelHandler handler, ChannelFutureListener ready)
	{
		ClientBootstrap bs = new ClientBootstrap(ProxyServer.getClientChannelFactory());
		bs.setOption("tcpNoDelay", true);
		// a CgiPipeline without throttle, as HeartbeatTask2 expects of channels it may sweep while
		// ProxyAuthHandler is registered on them; the factory hands out this one instance
		final ChannelPipeline pipeline = new CgiPipeline((ChannelThrottle) null);
		pipeline.addLast("handler", handler);
		bs.setPipelineFactory(new ChannelPipelineFactory()
		{
			@Override
			public ChannelPipeline getPipeline()
			{
				return pipeline;
			}
		});
		if (hops == null || hops.length == 0)
		{
			ChannelFuture future = bs.connect(new InetSocketAddress(host, port));
			future.addListener(ready);
			return future.getChannel();
		}
		// the chain is used up while tunnelling, so each connection gets its own copy
		ProxyRoute[] chain = new ProxyRoute[hops.length];
		for (int i = 0; i < hops.length; i++)
		{
			chain[i] = ProxyAuthHandler.copyHop(hops[i]);
		}
		ProxyConnectListener tunnel = ProxyAuthHandler.install(host, port, chain, pipeline, false);
		ChannelFuture future = bs.connect(new InetSocketAddress(chain[0].strings[0], chain[0].numbers[0]));
		future.addListener(tunnel.configure(future.getChannel(), ready));
		return future.getChannel();
	}

	/**
	 * Makes the waiting connection for one bound session and relays it to the own listener.
	 */
	private void openWaiting(final ProxyConnection link, final String key, final String path, final String hostHeader)
	{
		final Relay front = new Relay();
		connect(front, new ChannelFutureListener()
		{
			@Override
			public void operationComplete(ChannelFuture future)
			{
				if (!future.isSuccess())
				{
					link.failWaitingConnection(key);
					if (future.getChannel() != null)
					{
						ChannelUtil.closeChannel(future.getChannel());
					}
					return;
				}
				final Channel fc = future.getChannel();
				// reading waits for the own listener; bytes read before that are kept by the relay
				fc.setReadable(false);
				ChannelUtil.writeMessage(fc, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ("GET " + path + " HTTP/1.1\r\nHost: "
						+ hostHeader + "\r\nVia: 1.1 " + key + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));

				final Relay local = new Relay();
				ClientBootstrap bs = new ClientBootstrap(ProxyServer.getClientChannelFactory());
				bs.setOption("tcpNoDelay", true);
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("handler", local);
				bs.setPipeline(pipeline);
				int localPort = ProxyServer.httpsPort > 0 ? ProxyServer.httpsPort : ProxyServer.httpPort;
				bs.connect(new InetSocketAddress("127.0.0.1", localPort)).addListener(new ChannelFutureListener()
				{
					@Override
					public void operationComplete(ChannelFuture lf)
					{
						if (!lf.isSuccess() || !fc.isOpen())
						{
							Logger.log("Back forward " + route + " can't reach own listener: " + String.valueOf(lf.getCause()));
							ChannelUtil.closeChannel(fc);
							if (lf.getChannel() != null)
							{
								ChannelUtil.closeChannel(lf.getChannel());
							}
							return;
						}
						Channel lc = lf.getChannel();
						if (!noHeader)
						{
							String header = "SJW" + (hops == null || hops.length == 0 ? fc.getRemoteAddress() : new InetSocketAddress(host, port)) + ",," + fc.getLocalAddress() + "," + ((InetSocketAddress) fc.getLocalAddress()).getPort() + "(#)";
							front.head = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header.getBytes(StandardCharsets.ISO_8859_1));
						}
						local.join(lc, fc);
						front.join(fc, lc);
						fc.setReadable(true);
					}
				});
			}
		});
	}

	/**
	 * The path of the front server's websocket handler, the magic path that PortUnificationHandler
	 * gives to it ("/socket.io/" style: nine characters, the seventh a separator).
	 */
	private static String requestPath()
	{
		char[] mc = ProxyServer.magicChars;
		if (mc == null || mc.length < 9)
		{
			return "/";
		}
		char[] p = mc.clone();
		if (p[6] != '.' && p[6] != ',' && p[6] != '_')
		{
			p[6] = '.';
		}
		return "/" + new String(p) + "/";
	}

	/**
	 * One side of a relayed connection: what it reads goes to the peer channel, and its reading
	 * pauses while the peer can't take more. Bytes read before the peer is joined are kept and
	 * sent first.
	 */
	private static final class Relay extends SimpleChannelUpstreamHandler
	{
		private final Object lock = new Object();
		private volatile Channel peer = null;
		private ArrayList<ChannelBuffer> pending = new ArrayList<ChannelBuffer>();

		/**
		 * The "SJW" header, sent in one write with the first relayed bytes: the listener reads it
		 * only together with what follows it.
		 */
		private ChannelBuffer head = null;

		private ChannelBuffer withHead(ChannelBuffer b)
		{
			ChannelBuffer h = head;
			head = null;
			return h == null ? b : ChannelBuffers.wrappedBuffer(h, b);
		}

		final void join(Channel own, Channel other)
		{
			ArrayList<ChannelBuffer> held;
			synchronized (lock)
			{
				held = pending;
				pending = null;
				peer = other;
			}
			for (ChannelBuffer b : held)
			{
				ChannelUtil.writeMessage(other, withHead(b));
			}
			if (!own.isOpen())
			{
				ChannelUtil.closeAfterFlush(other);
			}
		}

		@Override
		public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
		{
			ChannelBuffer b = (ChannelBuffer) e.getMessage();
			Channel p;
			synchronized (lock)
			{
				if ((p = peer) == null)
				{
					pending.add(b);
					return;
				}
			}
			ChannelUtil.writeMessage(p, withHead(b));
			if (!p.isWritable())
			{
				ctx.getChannel().setReadable(false);
			}
		}

		@Override
		public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
		{
			// this side can take more again, so the peer may read on
			Channel p = peer;
			if (p != null && ctx.getChannel().isWritable())
			{
				p.setReadable(true);
			}
		}

		@Override
		public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
		{
			Channel p = peer;
			if (p != null)
			{
				ChannelUtil.closeAfterFlush(p);
			}
		}

		@Override
		public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
		{
			ChannelUtil.closeChannel(e.getChannel());
		}
	}
}
