package com.selranex.socketjw.rdg;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.RdpClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Relay of one connection of the RD gateway HTTP transport, an RDG_IN_DATA (in) or RDG_OUT_DATA
 * request, to the RD Gateway server ProxyServer.rdgHost:rdgPort. The request that
 * PortUnificationHandler recognised, and whatever else is read before that server is connected,
 * is kept and sent first; then bytes pass unchanged both ways, and each side stops reading while
 * the other can't take more. The relay is kept in ProxyServer.rdgClients until it is closed.
 */
public final class RdgProxyHandler extends SimpleChannelUpstreamHandler implements RdpClient
{
	/**
	 * A relay whose gateway connection is not up this long after it began is closed.
	 */
	private static final long CONNECT_TIMEOUT = 30000L;

	private final Channel inbound;
	private final boolean in;
	private volatile Channel outbound = null;
	private final Object lock = new Object();
	private ArrayList<ChannelBuffer> kept = new ArrayList<ChannelBuffer>();
	private boolean connecting = false;
	private final Clock clock = Clock.create();
	private final long createdAt;

	public RdgProxyHandler(Channel inbound, boolean in)
	{
		this.inbound = inbound;
		this.in = in;
		createdAt = clock.nowMillisSynced();
		ProxyServer.rdgClients.put(this, this);
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		ChannelBuffer b = (ChannelBuffer) e.getMessage();
		Channel out = null;
		boolean start = false;
		synchronized (lock)
		{
			if (kept != null)
			{
				kept.add(b);
				start = !connecting;
				connecting = true;
			}
			else
			{
				out = outbound;
			}
		}
		if (start)
		{
			connect();
		}
		if (out != null)
		{
			ChannelUtil.writeMessage(out, b);
			if (!out.isWritable())
			{
				inbound.setReadable(false);
			}
		}
	}

	private void connect()
	{
		inbound.setReadable(false);
		ClientBootstrap bootstrap = new ClientBootstrap(ProxyServer.getClientChannelFactory());
		bootstrap.setOption("tcpNoDelay", true);
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("handler", new GatewaySide());
		bootstrap.setPipeline(pipeline);
		bootstrap.connect(new InetSocketAddress(ProxyServer.rdgHost, ProxyServer.rdgPort)).addListener(new ChannelFutureListener()
		{
			@Override
			public void operationComplete(ChannelFuture future)
			{
				if (!future.isSuccess())
				{
					Logger.log((in ? "RDG_IN" : "RDG_OUT") + " gateway " + ProxyServer.rdgHost + ":" + ProxyServer.rdgPort
							+ " not reached: " + String.valueOf(future.getCause()));
					ChannelUtil.closeChannel(inbound);
					return;
				}
				Channel out = future.getChannel();
				ArrayList<ChannelBuffer> held;
				synchronized (lock)
				{
					held = kept;
					kept = null;
					outbound = out;
				}
				for (ChannelBuffer b : held)
				{
					ChannelUtil.writeMessage(out, b);
				}
				if (inbound.isOpen())
				{
					inbound.setReadable(true);
				}
				else
				{
					ChannelUtil.closeAfterFlush(out);
				}
			}
		});
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		// the client side can take more again, so the gateway side may read on
		Channel out = outbound;
		if (out != null && inbound.isWritable())
		{
			out.setReadable(true);
		}
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		Channel out = outbound;
		if (out != null)
		{
			ChannelUtil.closeAfterFlush(out);
		}
		ProxyServer.rdgClients.remove(this);
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	{
		ChannelUtil.closeChannel(e.getChannel());
	}

	/**
	 * Run by HeartbeatTask2: closes a relay whose gateway connection did not come up in time or
	 * whose one side has closed, and leaves ProxyServer.rdgClients once the client is gone.
	 */
	@Override
	public final void checkIdle()
	{
		Channel out = outbound;
		if (!inbound.isOpen())
		{
			if (out != null && out.isOpen())
			{
				ChannelUtil.closeChannel(out);
			}
			ProxyServer.rdgClients.remove(this);
		}
		else if (out == null)
		{
			if (clock.nowMillisSynced() - createdAt > CONNECT_TIMEOUT)
			{
				Logger.log((in ? "RDG_IN" : "RDG_OUT") + " gateway connection not made in time: " + inbound.getRemoteAddress());
				ChannelUtil.closeChannel(inbound);
			}
		}
		else if (!out.isOpen())
		{
			ChannelUtil.closeAfterFlush(inbound);
		}
	}

	/**
	 * Handler of the gateway connection: its bytes go to the client.
	 */
	private final class GatewaySide extends SimpleChannelUpstreamHandler
	{
		@Override
		public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
		{
			ChannelUtil.writeMessage(inbound, e.getMessage());
			if (!inbound.isWritable())
			{
				ctx.getChannel().setReadable(false);
			}
		}

		@Override
		public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
		{
			if (ctx.getChannel().isWritable())
			{
				inbound.setReadable(true);
			}
		}

		@Override
		public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
		{
			ChannelUtil.closeAfterFlush(inbound);
		}

		@Override
		public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
		{
			ChannelUtil.closeChannel(e.getChannel());
		}
	}
}
