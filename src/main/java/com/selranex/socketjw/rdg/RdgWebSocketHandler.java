package com.selranex.socketjw.rdg;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.DefaultPipelineFactory;
import com.selranex.socketjw.IdleCheckable;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.RdpClient;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

/**
 * One RD gateway session over WebSocket, the handler of the websocket channel after the upgrade.
 * The client's binary frames carry the gateway packets of the MS-TSGU HTTP transport (8-byte
 * header: type, reserved, total length, little-endian). The handshake, tunnel and tunnel-auth
 * requests are answered at once; a channel request for an allowed RDP server is answered and the
 * server is connected with ConnectListener, with a WebSocketRelayHandler last in the outbound
 * pipeline that sends the server's bytes back as DATA packets. The client's DATA packets go to the
 * server; those read before the connection is up are kept and sent first (createPayload). The
 * session is kept in ProxyServer.rdgClients until it is closed.
 */
public final class RdgWebSocketHandler extends SimpleChannelUpstreamHandler implements RdpClient, IdleCheckable
{
	private static final int PKT_HANDSHAKE_REQUEST = 0x1;
	private static final int PKT_HANDSHAKE_RESPONSE = 0x2;
	private static final int PKT_TUNNEL_CREATE = 0x4;
	private static final int PKT_TUNNEL_RESPONSE = 0x5;
	private static final int PKT_TUNNEL_AUTH = 0x6;
	private static final int PKT_TUNNEL_AUTH_RESPONSE = 0x7;
	private static final int PKT_CHANNEL_CREATE = 0x8;
	private static final int PKT_CHANNEL_RESPONSE = 0x9;
	private static final int PKT_DATA = 0xA;
	private static final int PKT_CLOSE_CHANNEL = 0x10;
	private static final int PKT_CLOSE_CHANNEL_RESPONSE = 0x11;

	private static final int E_PROXY_INTERNALERROR = 0x800759D8;
	private static final int E_PROXY_RAP_ACCESSDENIED = 0x800759DA;

	/**
	 * A session that has not opened its channel this long after it began is closed.
	 */
	private static final long SETUP_TIMEOUT = 30000L;

	/** the websocket channel of the client */
	Channel inboundChannel;
	/** the channel to the RDP server */
	volatile Channel outboundChannel = null;
	/** set once, under this object's monitor, by whichever side closes first */
	volatile boolean closing = false;
	volatile boolean connectFailed = false;
	/** above 0, ConnectListener has ChannelUtil.createTag label the connection */
	int protocolVersion = 0;
	/** the connection's label from ChannelUtil.createTag, for the log */
	String pendingTag = null;
	/** guards pilotByte, the kept data, tunnelOpened and tunnelListener */
	final Object stateLock = new Object();
	/** 0 while the server connection is being made, 1 once the client's data goes straight to it */
	int pilotByte = 0;
	boolean tunnelOpened = false;
	WebSocketRelayHandler tunnelListener = null;
	/** the server chose TLS or CredSSP in its X.224 connection confirm */
	volatile boolean secureWss = false;
	/** the first server message's key bytes, for the log */
	volatile String protocolTag = "";
	/** 0 handshake, 1 tunnel created, 2 channel open (tunnel phase) */
	volatile int phase = 0;

	private final ChannelBuffer packets = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 1024);
	private ArrayList<ChannelBuffer> kept = new ArrayList<ChannelBuffer>();
	private final Clock clock = Clock.create();
	private final long createdAt;
	private String target = "";

	public RdgWebSocketHandler(Channel inbound)
	{
		inboundChannel = inbound;
		createdAt = clock.nowMillisSynced();
		ProxyServer.rdgClients.put(this, this);
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		Object message = e.getMessage();
		if (message instanceof BinaryWebSocketFrame || message instanceof ContinuationWebSocketFrame)
		{
			packets.writeBytes(((WebSocketFrame) message).getBinaryData());
			readPackets(ctx, e);
		}
		else if (message instanceof PingWebSocketFrame)
		{
			ctx.getChannel().write(new PongWebSocketFrame(((WebSocketFrame) message).getBinaryData()));
		}
		else if (message instanceof CloseWebSocketFrame)
		{
			ChannelUtil.closeAfterFlush(ctx.getChannel());
		}
	}

	private void readPackets(ChannelHandlerContext ctx, MessageEvent e)
	{
		while (packets.readableBytes() >= 8)
		{
			int start = packets.readerIndex();
			int type = packets.getUnsignedShort(start);
			long length = packets.getUnsignedInt(start + 4);
			if (length < 8 || length > 0x20000)
			{
				Logger.log("RDG websocket packet malformed: " + type + " length " + length);
				ChannelUtil.closeChannel(ctx.getChannel());
				return;
			}
			if (packets.readableBytes() < length)
			{
				break;
			}
			ChannelBuffer body = packets.slice(start + 8, (int) length - 8);
			packets.skipBytes((int) length);
			if (!handlePacket(ctx, e, type, body))
			{
				return;
			}
		}
		packets.discardReadBytes();
	}

	/**
	 * @return false when the session was closed
	 */
	private boolean handlePacket(ChannelHandlerContext ctx, MessageEvent e, int type, ChannelBuffer body)
	{
		Channel ws = ctx.getChannel();
		switch (type)
		{
		case PKT_HANDSHAKE_REQUEST:
			// error code, version 1.0, server version, no extended authentication
			ChannelBuffer handshake = packet(PKT_HANDSHAKE_RESPONSE, 10);
			handshake.writeInt(0);
			handshake.writeByte(1);
			handshake.writeByte(0);
			handshake.writeShort(0);
			handshake.writeShort(0);
			send(ws, handshake);
			return true;
		case PKT_TUNNEL_CREATE:
			phase = 1;
			// server version, status, fields: tunnel id and capabilities, reserved, id, caps
			ChannelBuffer tunnel = packet(PKT_TUNNEL_RESPONSE, 18);
			tunnel.writeShort(0);
			tunnel.writeInt(0);
			tunnel.writeShort(0x3);
			tunnel.writeShort(0);
			tunnel.writeInt((int) (createdAt & 0x7fffffff) | 1);
			tunnel.writeInt(0);
			send(ws, tunnel);
			return true;
		case PKT_TUNNEL_AUTH:
			// error code, fields: redirection flags and idle timeout, reserved, enable all, no timeout
			ChannelBuffer auth = packet(PKT_TUNNEL_AUTH_RESPONSE, 16);
			auth.writeInt(0);
			auth.writeShort(0x3);
			auth.writeShort(0);
			auth.writeInt(0x80000000);
			auth.writeInt(0);
			send(ws, auth);
			return true;
		case PKT_CHANNEL_CREATE:
			return openChannel(ws, e, body);
		case PKT_DATA:
			if (phase != 2 || body.readableBytes() < 2)
			{
				Logger.log("RDG websocket data before its channel");
				ChannelUtil.closeChannel(ws);
				return false;
			}
			int len = Math.min(body.getUnsignedShort(body.readerIndex()), body.readableBytes() - 2);
			ChannelBuffer data = ChannelBuffers.copiedBuffer(body.slice(body.readerIndex() + 2, len));
			Channel out;
			synchronized (stateLock)
			{
				if (pilotByte == 0)
				{
					kept.add(data);
					return true;
				}
				out = outboundChannel;
			}
			if (out != null)
			{
				ChannelUtil.writeMessage(out, data);
			}
			return true;
		case PKT_CLOSE_CHANNEL:
			boolean wasClosing;
			synchronized (this)
			{
				wasClosing = closing;
				closing = true;
			}
			ChannelBuffer closed = packet(PKT_CLOSE_CHANNEL_RESPONSE, 4);
			closed.writeInt(0);
			send(ws, closed);
			ChannelUtil.closeAfterFlush(ws);
			if (!wasClosing && outboundChannel != null)
			{
				ChannelUtil.closeAfterFlush(outboundChannel);
			}
			return false;
		default:
			// keep-alive and other messages need no answer
			return true;
		}
	}

	/**
	 * Answers a channel request and connects its first resource, when that server is allowed.
	 */
	private boolean openChannel(Channel ws, MessageEvent e, ChannelBuffer body)
	{
		if (phase != 1 || body.readableBytes() < 8)
		{
			return refuse(ws, E_PROXY_INTERNALERROR, "channel request out of order");
		}
		int at = body.readerIndex();
		int port = body.getUnsignedShort(at + 2);
		int nameLength = body.getUnsignedShort(at + 6);
		if (nameLength > body.readableBytes() - 8)
		{
			return refuse(ws, E_PROXY_INTERNALERROR, "channel request malformed");
		}
		String host = body.toString(at + 8, nameLength, StandardCharsets.UTF_16LE);
		int zero = host.indexOf('\0');
		if (zero >= 0)
		{
			host = host.substring(0, zero);
		}
		host = host.trim();
		target = host + ":" + port;
		if (host.length() == 0 || port <= 0 || !isAllowed(host, port))
		{
			return refuse(ws, E_PROXY_RAP_ACCESSDENIED, "server not allowed " + target);
		}

		// error code, fields: channel id, reserved, id
		ChannelBuffer response = packet(PKT_CHANNEL_RESPONSE, 12);
		response.writeInt(0);
		response.writeShort(0x1);
		response.writeShort(0);
		response.writeInt(1);
		send(ws, response);
		phase = 2;

		// the client waits until the server is connected; ConnectListener lets it read again
		ChannelUtil.setReadable(ws, false);
		WebSocketRelayHandler relay = new WebSocketRelayHandler(ws, this);
		ClientBootstrap bootstrap = new ClientBootstrap(ProxyServer.getClientChannelFactory());
		bootstrap.setOption("tcpNoDelay", true);
		DefaultPipelineFactory factory = new DefaultPipelineFactory();
		factory.getPipeline().addLast("handler", relay);
		bootstrap.setPipelineFactory(factory);
		ConnectListener listener = new ConnectListener(this, e, null, relay);
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		// set before addListener, which runs the listener at once when the future is done
		listener.channel = future.getChannel();
		outboundChannel = future.getChannel();
		future.addListener(listener);
		return true;
	}

	/**
	 * The RDP servers a gateway client may reach: the configured ones and rdpAllowedList, as
	 * "host:port;" or "host;" entries.
	 */
	private static boolean isAllowed(String host, int port)
	{
		String list = ";" + ProxyServer.rdpHost + ":" + ProxyServer.rdpPort + ";" + ProxyServer.rdpHostSecond + ":"
				+ ProxyServer.rdpPortSecond + ";" + ProxyServer.defaultServer + ":" + ProxyServer.defaultPort + ";"
				+ ProxyServer.rdpAllowedList + ";";
		list = list.toLowerCase();
		host = host.toLowerCase();
		return list.indexOf(";" + host + ":" + port + ";") >= 0 || list.indexOf(";" + host + ";") >= 0;
	}

	/**
	 * The bytes ConnectListener sends to the server once it is connected: the client's data kept
	 * so far, then extra if given. Called under stateLock, just before pilotByte becomes 1.
	 */
	byte[] createPayload(ChannelBuffer extra)
	{
		ChannelBuffer all = ChannelBuffers.dynamicBuffer();
		for (ChannelBuffer b : kept)
		{
			all.writeBytes(b);
		}
		kept.clear();
		if (extra != null)
		{
			all.writeBytes(extra);
		}
		byte[] bytes = new byte[all.readableBytes()];
		all.readBytes(bytes);
		return bytes;
	}

	/**
	 * Answers a channel request with the error code, then closes the session.
	 */
	private boolean refuse(Channel ws, int error, String reason)
	{
		Logger.log("RDG websocket refused: " + reason);
		ChannelBuffer response = packet(PKT_CHANNEL_RESPONSE, 8);
		response.writeInt(error);
		response.writeShort(0);
		response.writeShort(0);
		send(ws, response);
		synchronized (this)
		{
			closing = true;
		}
		ChannelUtil.closeAfterFlush(ws);
		return false;
	}

	private static ChannelBuffer packet(int type, int bodyLength)
	{
		ChannelBuffer b = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, 8 + bodyLength);
		b.writeShort(type);
		b.writeShort(0);
		b.writeInt(8 + bodyLength);
		return b;
	}

	/**
	 * Sends a packet as one binary frame; the frame encoder needs big-endian buffers, so the bytes
	 * are rewrapped.
	 */
	private static void send(Channel ws, ChannelBuffer packet)
	{
		byte[] bytes = new byte[packet.readableBytes()];
		packet.getBytes(packet.readerIndex(), bytes);
		ChannelUtil.writeMessage(ws, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes)));
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		boolean wasClosing;
		synchronized (this)
		{
			wasClosing = closing;
			closing = true;
		}
		Channel out = outboundChannel;
		if (!wasClosing && out != null && out.isOpen())
		{
			ChannelUtil.closeAfterFlush(out);
		}
		release();
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	{
		String text = String.valueOf(e.getCause());
		if (text.indexOf("ClosedChannelException") < 0)
		{
			Logger.log("RDG websocket exception: " + text);
		}
		ChannelUtil.closeChannel(e.getChannel());
	}

	/**
	 * While the client's websocket takes no more, the RDP server is not read; the relay does the
	 * same the other way.
	 */
	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed)
	{
		return outboundChannel;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed)
	{
		return outboundChannel;
	}

	/**
	 * Run by HeartbeatTask2: closes a session that did not open its channel in time, and clears
	 * one whose client is gone.
	 */
	@Override
	public final void checkIdle()
	{
		Channel ws = inboundChannel;
		if (ws == null || !ws.isOpen())
		{
			Channel out = outboundChannel;
			if (out != null && out.isOpen())
			{
				ChannelUtil.closeChannel(out);
			}
			release();
		}
		else if (phase < 2 && clock.nowMillisSynced() - createdAt > SETUP_TIMEOUT)
		{
			Logger.log("RDG websocket session not opened in time: " + ws.getRemoteAddress());
			ChannelUtil.closeChannel(ws);
		}
	}

	/**
	 * Leaves ProxyServer.rdgClients, and has the relay leave ProxyServer.allRdgRawClients.
	 */
	private void release()
	{
		if (ProxyServer.rdgClients.remove(this) != null)
		{
			Logger.log("RDG websocket session closed: " + (pendingTag != null ? pendingTag : target)
					+ (protocolTag.length() > 0 ? " " + protocolTag : "")
					+ (secureWss ? " secure" : "") + (connectFailed ? " connect failed" : ""));
		}
		WebSocketRelayHandler relay;
		synchronized (stateLock)
		{
			relay = tunnelListener;
		}
		if (relay != null)
		{
			relay.stop();
		}
	}
}
