package com.selranex.socketjw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Clock;
import com.selranex.socketjw.proxy.ChannelSession;

/**
 * Relays plain HTTP from an accepted browser connection to the web server behind the front,
 * ProxyServer.webServerHost:webServerPort (the internal web server unless an external one is
 * configured), or to the target of the named route, CGI script route or balance.bin folder the
 * first request names. The bytes of the first request are held while the link is opened on a
 * WritablePipeline; the link's listener, an HttpResponseFinisher (behind an SslHandshakeListener2
 * when the link runs over TLS), writes the "SJ" prefix and the held bytes and turns reading back
 * on. The replies come back through the link's InboundHandler. Requests for CGI scripts go to the
 * CGI server when an external web server serves the rest; TLS requests go to the TLS forwarder
 * port of the web server when one is configured.
 */
public final class HttpChannelHandler extends SimpleChannelUpstreamHandler implements IdleCheckable {

	/** The browser channel. */
	volatile Channel inboundChannel;
	/** The link to the web server, set when it is opened. */
	volatile Channel outboundChannel = null;
	/** True once the browser channel closed. */
	volatile boolean closed = false;
	/** Set when the link failed and the browser was answered; the browser side then closes. */
	volatile boolean closeRequested = false;
	/** True while the first request waits for the link. */
	volatile boolean firstMessageSeen = false;
	/** Guards outboundChannel and innerHandler. */
	final Object channelLock = new Object();
	/** Guards the held request bytes and the link state flags. */
	final Object outboundLock = new Object();
	/** Guards errorHandler. */
	final Object errorLock = new Object();
	/** Guards retryCount. */
	final Object counterLock = new Object();
	/** Handler of the current link. */
	volatile InboundHandler innerHandler = null;
	/** Time of the last data on the session. */
	volatile long lastActivity = -1L;
	final Clock clock = Clock.create();
	/** Name of the "/~~name/" or "/~-name/" path segment of the first request, or "". */
	String requestPath = "";
	/** The whole "/~~name" path of a first request that names no more than the segment, or "". */
	String pendingPath = "";
	String targetHost;
	int targetPort;
	/** Segment type of the path a forwarding front sent along: 2 for "~~", 1 for "~-", 0 none. */
	int previousProtocol = 0;
	/** Segment type of the first request's path: 2 for "~~", 1 for "~-", 0 none. */
	int protocolType = 0;
	/** Length of the first request's header in the held bytes, 0 while incomplete. */
	int headerEnd = 0;
	/** The "httperror" handler of the browser pipeline. */
	volatile RequestFramingHandler errorHandler = null;

	/** Index of the '/' after the path segment, or minus the index of the space, 0 for none. */
	private final int pathEnd;
	private byte[] pendingBytes = null;
	/** True once the link takes the request bytes directly. */
	private volatile boolean busy = false;
	/** True once the web server started its reply on the current link. */
	private boolean headersSent = false;
	/** True once the held bytes were handed to the link. */
	private boolean bodyDone = false;
	/** True once the link failed or closed; later request bytes are dropped. */
	private boolean outboundDone = false;
	/** Links opened for this session; reset when a link fails. */
	private int retryCount = 0;
	private volatile boolean exceptionSeen = false;

	public HttpChannelHandler(Channel inboundChannel, String host, int port, int pathEnd) {
		this.inboundChannel = inboundChannel;
		this.targetHost = host;
		this.targetPort = port;
		this.pathEnd = pathEnd;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer msg = PortUnificationHandler.compactBuffer((ChannelBuffer) e.getMessage());
		lastActivity = clock.now();
		boolean open = false;
		synchronized (outboundLock) {
			if (outboundDone) {
				return;
			}
			if (!busy) {
				drainPending(this, msg, false);
				if (firstMessageSeen) {
					return;
				}
				firstMessageSeen = true;
				open = true;
			}
		}
		if (open) {
			if (ctx.getChannel().isOpen()) {
				openOutbound(ctx, e);
			}
			return;
		}
		ChannelUtil.writeMessage(outboundChannel, msg);
	}

	/**
	 * Opens the link to the web server for the held request.
	 */
	private void openOutbound(ChannelHandlerContext ctx, MessageEvent e) {
		Channel in = inboundChannel;
		ChannelUtil.setReadable(in, false);
		byte[] first;
		synchronized (outboundLock) {
			first = pendingBytes;
		}
		ProxyPipeline pp = (ProxyPipeline) in.getPipeline();
		parseRequest(first, pp);
		ChannelHandler check = in.getPipeline().get("httperror");
		if (check instanceof RequestFramingHandler) {
			synchronized (errorLock) {
				errorHandler = (RequestFramingHandler) check;
			}
		}
		// A folder of balance.bin, by its "/~~name" or by the Host header, goes to the internal
		// web server, which the "SJB" prefix tells the folder. A named route goes to its target,
		// and so does a CGI script route, which the "httperror" handler marked by rewriting the
		// path; the target gets the path back.
		Object[] queuedArgs = null;
		String name = protocolType == 2 && requestPath.length() > 0 ? "/~~" + requestPath
				: PortUnificationHandler.parseHostHeader(ChannelBuffers.wrappedBuffer(first));
		Object[] route = ProxyServer.balanceServerFile.get(name.startsWith("/~~") ? "localhost" + name : name);
		if (route != null) {
			queuedArgs = Arrays.copyOf(route, 5);
			queuedArgs[4] = name;
			pp.tlsEnabled = true;
		} else if (pp.cacheKey.length() > 0 && (route = ProxyServer.responseCache.get(pp.cacheKey)) != null) {
			byte[][] paths = (byte[][]) route[2];
			synchronized (outboundLock) {
				int at = ChannelUtil.indexOf(pendingBytes, paths[1], 0);
				if (at > 0) {
					System.arraycopy(paths[0], 0, pendingBytes, at, paths[0].length);
				}
			}
		} else if (name.startsWith("/~~")) {
			route = ProxyServer.domainMap.get("localhost" + name);
		}
		if (route != null) {
			targetHost = ((String[]) route[0])[0];
			targetPort = ((int[]) route[1])[0];
		}

		boolean isCgi = false;
		if (ProxyServer.externalWebServer && ProxyServer.cgiServerPort > 0 && isCgiRequest(first)) {
			isCgi = true;
			targetHost = ProxyServer.cgiServerHost;
			targetPort = ProxyServer.cgiServerPort;
		}
		SslHandler inboundSsl = in.getPipeline().get(SslHandler.class);
		boolean tlsClient = inboundSsl != null || pp.sslFlag > 0;
		String hstsValue = tlsClient && ProxyServer.hstsHeader.length() > 0 && !ProxyServer.hstsDisabled ? ProxyServer.hstsHeader : null;
		boolean usePathHeader = !ProxyServer.skipPipelineHeaders;

		final WritablePipeline cp = new WritablePipeline();
		boolean secureRequest = false;
		SslHandler outboundSsl = null;
		SslHandler[] sslHandlers = null;
		int mode = ProxyServer.sslForwarderMode;
		if (!isCgi && route == null && tlsClient && ProxyServer.sslForwarderPort > 0
				&& PortUnificationHandler.installTlsClient(mode, targetHost, ProxyServer.sslForwarderPort, cp, ctx, mode == 2 || mode == 4)
				&& cp.getLast() instanceof SslHandler) {
			secureRequest = true;
			targetPort = ProxyServer.sslForwarderPort;
			outboundSsl = (SslHandler) cp.getLast();
			// the strict modes compare the certificate keys of both sides
			if (mode > 2 && inboundSsl != null) {
				sslHandlers = new SslHandler[]{inboundSsl, outboundSsl};
			}
		}

		InboundHandler entry = new InboundHandler(this);
		synchronized (channelLock) {
			innerHandler = entry;
		}
		cp.addLast("handler", entry);
		synchronized (counterLock) {
			retryCount++;
		}

		ChannelSession listener;
		if (secureRequest) {
			listener = new SslHandshakeListener2(0, entry, isCgi, this, e, null, true, usePathHeader, ctx, hstsValue, queuedArgs, queuedArgs != null, outboundSsl, sslHandlers);
		} else {
			listener = new HttpResponseFinisher(0, entry, isCgi, this, e, null, false, usePathHeader, ctx, hstsValue, queuedArgs, queuedArgs != null, null);
		}
		try {
			if (!in.isOpen() || closed) {
				throw new IOException("inbound closed");
			}
			ClientBootstrap bs = new ClientBootstrap(ProxyServer.getClientChannelFactory());
			bs.setOption("tcpNoDelay", true);
			bs.setPipelineFactory(new ChannelPipelineFactory() {
				@Override
				public ChannelPipeline getPipeline() {
					return cp;
				}
			});
			ChannelFuture future = bs.connect(new InetSocketAddress(targetHost, targetPort));
			Channel out = future.getChannel();
			// set before addListener, which runs the listener at once on a completed future
			listener.channel = out;
			synchronized (channelLock) {
				outboundChannel = out;
			}
			future.addListener(listener);
		} catch (Throwable t) {
			ChannelUtil.closeChannel(in);
		}
	}

	/**
	 * Reads the path segment of the first request ("METHOD /~~name/..."), the path of a
	 * forwarding front and the header length.
	 */
	private void parseRequest(byte[] b, ProxyPipeline pp) {
		if (b == null) {
			return;
		}
		int sp = 0;
		while (sp < b.length && b[sp] != 32) {
			sp++;
		}
		if (pathEnd != 0 && sp + 3 < b.length && b[sp + 1] == 47 && b[sp + 2] == 126 && (b[sp + 3] == 126 || b[sp + 3] == 45)) {
			protocolType = b[sp + 3] == 126 ? 2 : 1;
			int start = sp + 4;
			int end = pathEnd > 0 ? pathEnd : -pathEnd;
			if (end > start && end <= b.length) {
				String name = ChannelUtil.decodeString(b, start, end, "Cp1252");
				if (pathEnd > 0) {
					requestPath = name;
				} else {
					pendingPath = "/" + (char) b[sp + 2] + (char) b[sp + 3] + name;
				}
			}
		}
		String chained = pp.pathPrefix;
		if (chained != null && chained.length() > 0) {
			String last = chained.substring(chained.lastIndexOf('/') + 1);
			previousProtocol = last.startsWith("~~") ? 2 : last.startsWith("~-") ? 1 : 0;
		}
		int end = ChannelUtil.indexOf(b, ChannelUtil.headerEnd, 0);
		headerEnd = end >= 0 ? end + ChannelUtil.headerEnd.length : 0;
	}

	/**
	 * @return true when the first request asks for a script under the CGI folder
	 */
	private boolean isCgiRequest(byte[] b) {
		if (b == null) {
			return false;
		}
		int p = 0;
		while (p < b.length && b[p] != 32) {
			p++;
		}
		p += 2;
		if (pathEnd > 0 && protocolType > 0) {
			p = pathEnd + 1;
		}
		return ChannelUtil.startsWithBytes(b, ProxyServer.cgiBinBytes, p) || ChannelUtil.startsWithBytes(b, ProxyServer.altCgiBinBytes, p);
	}

	/**
	 * Drops the held request bytes of a link that failed.
	 */
	final void unregisterPending() {
		synchronized (outboundLock) {
			pendingBytes = null;
			headerEnd = 0;
		}
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean wasClosed;
		boolean requested;
		synchronized (this) {
			wasClosed = closed;
			closed = true;
			requested = closeRequested;
		}
		if (wasClosed) {
			return;
		}
		Channel out;
		synchronized (channelLock) {
			out = outboundChannel;
		}
		// a failed link was closed by its listener
		if (out == null || requested) {
			return;
		}
		boolean sent;
		synchronized (outboundLock) {
			sent = bodyDone;
		}
		if (sent) {
			ChannelUtil.closeAfterFlush(out);
		} else {
			ChannelUtil.closeChannel(out);
		}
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
		if (seen || isClosed) {
			return;
		}
		Throwable cause = e.getCause();
		if (cause instanceof ClosedChannelException) {
			return;
		}
		ChannelUtil.closeChannel(e.getChannel());
	}

	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return outboundChannel;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return busy ? outboundChannel : null;
	}

	/**
	 * Answers the browser with the "TARGET SERVER NOT AVAILABLE" page for host:port, the text
	 * naming the kind of link, and closes its channel once the page is sent.
	 */
	public static void forwardMessage(Object lock, Channel channel, String host, int port, String text) {
		synchronized (lock) {
			org.jboss.netty.a.a.a.e.sendServerUnavailable(channel, host, port, text);
		}
	}

	/**
	 * Called under outboundLock: from now on request bytes go to the link directly.
	 */
	static void setBusy(HttpChannelHandler h, boolean busy) {
		h.busy = busy;
	}

	/**
	 * Called under outboundLock. Appends more request bytes to the held ones and returns null;
	 * with more null it returns the held bytes: the header of the first request only (a copy,
	 * the bytes stay held) when headerOnly is set, otherwise all of them, which are then no longer
	 * held.
	 */
	static byte[] drainPending(HttpChannelHandler h, ChannelBuffer more, boolean headerOnly) {
		if (more != null) {
			h.pendingBytes = RdpForwardHandler.append(h.pendingBytes, more);
			return null;
		}
		byte[] p = h.pendingBytes;
		if (headerOnly) {
			if (p == null || h.headerEnd <= 0 || h.headerEnd > p.length) {
				return null;
			}
			byte[] header = new byte[h.headerEnd];
			System.arraycopy(p, 0, header, 0, header.length);
			return header;
		}
		h.pendingBytes = null;
		h.headerEnd = 0;
		h.bodyDone = false;
		return p != null ? p : new byte[0];
	}

	static void setHeadersSent(HttpChannelHandler h, boolean sent) {
		h.headersSent = sent;
	}

	static void setBodyDone(HttpChannelHandler h, boolean done) {
		h.bodyDone = done;
	}

	static void setRetryCount(HttpChannelHandler h, int count) {
		h.retryCount = count;
	}

	static void setOutboundDone(HttpChannelHandler h, boolean done) {
		h.outboundDone = done;
	}
}
