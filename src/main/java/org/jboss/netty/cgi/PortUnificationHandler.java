package org.jboss.netty.cgi;

import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.a.a.a.PrefixSettings;
import org.jboss.netty.a.a.a.e;
import org.jboss.netty.a.a.a.n;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;

/**
 * First handler of a connection to the internal web server. A front end that forwards a request
 * may write prefixes in front of it (HttpResponseFinisher): "SJW" + client address, client host,
 * local address, local port, protocol [, Base64 path] + "(#)"; "SJA" or "SJB" + Base64 path +
 * "(#)"; "SJHSTS(" + value + ")". This handler takes them off, records the addresses on the
 * ProxyPipeline, hands the path and the HSTS wish to the connection's web server handler e, then
 * removes itself and passes the request bytes on. Data without a prefix passes unchanged.
 */
public final class PortUnificationHandler extends SimpleChannelUpstreamHandler {

	private static final byte[] sjw = { 'S', 'J', 'W' };
	private static final byte[] sja = { 'S', 'J', 'A' };
	private static final byte[] sjb = { 'S', 'J', 'B' };
	private static final byte[] sjhsts = { 'S', 'J', 'H', 'S', 'T', 'S', '(' };

	/** More prefix bytes than this without an end close the connection. */
	private static final int maxPrefixLength = 65536;

	private final String name;

	/** Bytes received so far while a prefix is incomplete. */
	private byte[] pending = null;

	/**
	 * @param name the server's name, used in log lines
	 */
	public PortUnificationHandler(String name) {
		this.name = name;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) throws Exception {
		ChannelBuffer in = (ChannelBuffer) event.getMessage();
		byte[] b = new byte[(pending != null ? pending.length : 0) + in.readableBytes()];
		if (pending != null) {
			System.arraycopy(pending, 0, b, 0, pending.length);
		}
		in.getBytes(in.readerIndex(), b, b.length - in.readableBytes(), in.readableBytes());
		pending = null;

		int pos = 0;
		String path = null;
		boolean hsts = false;
		while (true) {
			int w = startsWith(b, pos, sjw), a = startsWith(b, pos, sja), bb = startsWith(b, pos, sjb);
			int h = startsWith(b, pos, sjhsts);
			if (w > 0 || a > 0 || bb > 0) {
				int end = ChannelUtil.indexOf(b, n.a, pos + 3);
				if (end < 0) {
					waitForMore(ctx, b);
					return;
				}
				String text = new String(b, pos + 3, end - pos - 3, "Cp1252");
				if (w > 0) {
					if (!applyAddresses(ctx, text)) {
						return;
					}
				} else {
					path = text;
				}
				pos = end + n.a.length;
			} else if (h > 0) {
				int end = pos + sjhsts.length;
				while (end < b.length && b[end] != ')') {
					end++;
				}
				if (end >= b.length) {
					waitForMore(ctx, b);
					return;
				}
				hsts = true;
				pos = end + 1;
			} else if (pos >= b.length || w < 0 || a < 0 || bb < 0 || h < 0) {
				// all bytes so far are prefix, or the start of one
				waitForMore(ctx, b);
				return;
			} else {
				break;
			}
		}

		e handler = ctx.getPipeline().get(e.class);
		if (handler != null && (path != null || hsts)) {
			PrefixSettings.apply(handler, path, hsts);
		}
		ctx.getPipeline().remove(this);
		byte[] rest = new byte[b.length - pos];
		System.arraycopy(b, pos, rest, 0, rest.length);
		ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, rest), event.getRemoteAddress()));
	}

	/**
	 * @return 1 when b holds token at pos, -1 when the bytes from pos to the end are the start of
	 *         token, 0 otherwise
	 */
	private static int startsWith(byte[] b, int pos, byte[] token) {
		int i = 0;
		for (; i < token.length && pos + i < b.length; i++) {
			if (b[pos + i] != token[i]) {
				return 0;
			}
		}
		if (i == token.length) {
			return 1;
		}
		return i > 0 ? -1 : 0;
	}

	private void waitForMore(ChannelHandlerContext ctx, byte[] b) {
		if (b.length > maxPrefixLength) {
			Logger.log(name + ": forwarding prefix too long, closed: " + b.length);
			ChannelUtil.closeChannel(ctx.getChannel());
			return;
		}
		pending = b;
	}

	/**
	 * Records the addresses of an "SJW" prefix on the ProxyPipeline, as the front end's
	 * PortUnificationHandler does for a forwarded connection.
	 * @return false when the prefix is malformed and the connection was closed
	 */
	private boolean applyAddresses(ChannelHandlerContext ctx, String text) {
		String[] data = text.split(",");
		if (data.length < 4) {
			Logger.log(name + ": malformed forwarding prefix: " + text);
			ChannelUtil.closeChannel(ctx.getChannel());
			return false;
		}
		ProxyPipeline pp = (ProxyPipeline) ctx.getChannel().getPipeline();
		if (!ProxyServer.noProxyHeaderParse) {
			if (data[0].length() > 0) {
				pp.clientAddress = data[0];
				if (data[1].length() <= 0) {
					data[1] = data[0];
					while (data[1].startsWith("/")) {
						data[1] = data[1].substring(1);
					}
					int c = data[1].lastIndexOf(":");
					if (c >= 0) {
						data[1] = data[1].substring(0, c);
					}
				}
			}
			if (data[1].length() > 0) {
				pp.clientHost = data[1];
			}
			int clientPort = -1;
			int c = data[0].lastIndexOf(":");
			if (c >= 0) {
				try {
					clientPort = Integer.parseInt(data[0].substring(c + 1).trim());
				} catch (Exception ex) {
					clientPort = -1;
				}
			}
			if (clientPort < 0) {
				clientPort = ((InetSocketAddress) ctx.getChannel().getRemoteAddress()).getPort();
			}
			pp.clientPort = clientPort;
			if (data[2].length() > 0) {
				pp.localAddress = data[2];
				if (data[3].length() <= 0) {
					c = data[2].lastIndexOf(":");
					data[3] = c >= 0 ? data[2].substring(c + 1) : (data.length > 4 && data[4].equals("ssl") ? "443" : "80");
				}
			}
			if (data[3].length() > 0) {
				pp.localPort = data[3];
			}
		}
		pp.forwarded = true;
		if (data.length > 4) {
			pp.protocolTag = "," + data[4];
			if (data[4].equals("ssl")) {
				pp.sslFlag = 1;
			}
		}
		if (data.length > 5) {
			try {
				pp.pathPrefix = new String(Base64.decode(data[5]), "UTF-8");
			} catch (Exception ex) {
			}
		}
		return true;
	}
}
