package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import app.imaging.ClientSession;
import app.imaging.KeyboardLayout;
import app.imaging.RdpSession;
import com.Clock;
import com.Logger;
import org.evmetix.TileEncoder;

/**
 * Last handler of the browser-session pipelines, one instance shared by all of them
 * (ProxyServer.webSocketHandler). It serves the session paths below the "socket.io" resource that
 * PortUnificationHandler routes here:
 * <ul>
 * <li>".../websocket" and ".../flashsocket": a WebSocket upgrade that opens an ActiveSession;</li>
 * <li>".../xhr-polling/...": long polling through an XhrSession. A GET without a known session
 * token opens one and is answered with the token; a GET ".../xhr-polling/&lt;token&gt;/&lt;any&gt;"
 * is a poll; a POST to the same kind of path carries browser messages, as the body or as its
 * "data=" form field;</li>
 * <li>".../uploads/&lt;tab&gt;/upload/?..." and ".../uploads/&lt;tab&gt;/list/?...": the upload and
 * folder pages of UploadListHandler, with the chunks of a chunked upload body fed to the
 * channel's HttpChunkBuffer.</li>
 * <li>the RD gateway's "/remoteDesktopGateway/", whose WebSocket upgrade (an RDG_OUT_DATA request
 * over TLS) hands the channel to an RdgWebSocketHandler.</li>
 * </ul>
 * The first message a new session sends is its session token framed as "~m~&lt;length&gt;~m~&lt;token&gt;".
 * Every later message is a script. Messages from the browser are split with
 * HtmlClientDefaults.splitFrames and handed to RequestParams by the session's MessageQueue.
 * Besides the session maps, it holds the shared state of the desktop sessions: the reconnect
 * buffers, the keyboard layout cache, the print relays and the tile encoders.
 */
@ChannelHandler.Sharable
public final class WebSocketHandler extends SimpleChannelUpstreamHandler implements IdleCheckable {

	/**
	 * Path parts that select the session kinds; matched anywhere in the request path.
	 */
	public static String xhrPollingPath = "/xhr-polling/";
	public static String flashsocketPath = "/flashsocket";
	public static String websocketPath = "/websocket";
	public static String uploadsPath = "/uploads/";
	public static String rdgPath = "/remoteDesktopGateway/";

	/**
	 * Open sessions by session token.
	 */
	public static final ConcurrentHashMap<String, ActiveSession> webSocketClients = new ConcurrentHashMap<String, ActiveSession>();
	public static final ConcurrentHashMap<String, XhrSession> pollingClients = new ConcurrentHashMap<String, XhrSession>();
	/**
	 * Both kinds of sessions by session token.
	 */
	public static final ConcurrentHashMap<String, ChannelSession> clientsBySession = new ConcurrentHashMap<String, ChannelSession>();

	/**
	 * CGI tickets, by holder key and by delete key (ClientTicket).
	 */
	public static final ConcurrentHashMap<String, ClientTicket> clientsByCookie = new ConcurrentHashMap<String, ClientTicket>();
	public static final ConcurrentHashMap<String, ClientTicket> clientsByTab = new ConcurrentHashMap<String, ClientTicket>();

	/**
	 * Print relays by their spool URL, and the number of browser sessions that use each job id.
	 */
	public static final ConcurrentHashMap<String, PrintJob> clients = new ConcurrentHashMap<String, PrintJob>();
	public static ConcurrentHashMap<String, Integer> clientCounts = new ConcurrentHashMap<String, Integer>();

	/**
	 * Loaded keyboard layouts by name.
	 */
	public static final ConcurrentHashMap<String, KeyboardLayout> localeCache = new ConcurrentHashMap<String, KeyboardLayout>();

	/**
	 * Reconnect data of RDP sessions whose browser went away, by
	 * server + "$#@" + tab id + "@#$" + browser hash.
	 */
	private static final ConcurrentHashMap<String, Object[]> rdpBuffers = new ConcurrentHashMap<String, Object[]>();

	/**
	 * Tile encoders, one per processor; RdpSession2 picks one with nextWorkerIndex.
	 */
	public static final TileEncoder[] workers = new TileEncoder[Math.max(1, Runtime.getRuntime().availableProcessors())];

	private static final AtomicInteger workerCounter = new AtomicInteger();
	private static final AtomicInteger tabCounter = new AtomicInteger();
	private static final Clock clock = Clock.create();

	static {
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new TileEncoder(-1);
		}
	}

	public static ConcurrentHashMap<String, Object[]> getRdpBuffers() {
		return rdpBuffers;
	}

	/**
	 * The next tile encoder index, round robin.
	 */
	public static int nextWorkerIndex() {
		return (workerCounter.getAndIncrement() & Integer.MAX_VALUE) % workers.length;
	}

	/**
	 * A text that no other call in this run returns, usable in file names; for example
	 * ".18c2f3a9b01.1a".
	 */
	public static String nextTabId() {
		return "." + Long.toHexString(clock.nowMillis()) + "." + Integer.toHexString(tabCounter.incrementAndGet());
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			handleRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof HttpChunk) {
			handleChunk(ctx.getChannel(), (HttpChunk) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleFrame(ctx, (WebSocketFrame) msg);
		}
	}

	private static void handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
		String uri = request.getUri();
		String path = uri;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		if (path.indexOf(uploadsPath) >= 0) {
			// A chunked body is stored by the upload thread; the request marks the channel until
			// the thread or the first chunk puts the HttpChunkBuffer in its place.
			if (request.isChunked()) {
				ctx.getChannel().setAttachment(request);
			}
			UploadListHandler.handleRequest(ctx, request, uri, ctx.getAttachment());
			return;
		}
		if (path.indexOf(xhrPollingPath) >= 0) {
			handlePolling(ctx, request, path);
			return;
		}
		// A back server's registration ("Via: 1.1 route#salted" with its key in Sec-Key) and its
		// waiting connections ("Via: 1.1 route#hash") are handed to BackServerProxy.
		String via = request.headers().get("Via");
		if (via != null && via.startsWith("1.1 ") && via.indexOf('#') > 4) {
			if (request.headers().get("Sec-Key") != null) {
				com.selranex.socketjw.proxy.BackServerProxy.acceptBackServer(ctx, request);
			} else {
				com.selranex.socketjw.proxy.BackServerProxy.handleWaitingConnection(ctx, request);
			}
			return;
		}
		boolean flash = path.indexOf(flashsocketPath) >= 0;
		String upgrade = request.headers().get(HttpHeaders.Names.UPGRADE);
		if ((flash || path.indexOf(websocketPath) >= 0 || path.indexOf(rdgPath) >= 0) && upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
			openWebSocket(ctx, request, flash);
			return;
		}
		if (path.indexOf("/" + ProxyServer.socketIoWord1) < 0) {
			// A web file asked on a kept-alive session connection (a download from the folder
			// page): the browser asks again on a new connection, which goes to the web server, as
			// the web server sends session paths back.
			HttpResponse moved = new DefaultHttpResponse(HttpVersion.HTTP_1_1, request.getMethod() == HttpMethod.POST ? HttpResponseStatus.TEMPORARY_REDIRECT : HttpResponseStatus.FOUND);
			moved.headers().set(HttpHeaders.Names.LOCATION, uri);
			HttpHeaders.setKeepAlive(request, false);
			sendResponse(ctx, request, moved);
			return;
		}
		sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
	}

	private static void openWebSocket(ChannelHandlerContext ctx, HttpRequest request, boolean flash) {
		Channel channel = ctx.getChannel();
		String host = request.headers().get(HttpHeaders.Names.HOST);
		boolean secure = ctx.getPipeline().get(SslHandler.class) != null;
		String location = (secure ? "wss://" : "ws://") + (host == null ? "" : host) + request.getUri();
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(location, null, false);
		WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
		if (handshaker == null) {
			factory.sendUnsupportedWebSocketVersionResponse(channel);
			return;
		}
		if (request.getUri().indexOf(rdgPath) >= 0) {
			handshaker.handshake(channel, request);
			ctx.getPipeline().replace(ctx.getName(), "handler", new com.selranex.socketjw.rdg.RdgWebSocketHandler(channel));
			return;
		}
		String token = ProxyServer.generateRandomId();
		final ActiveSession session = new ActiveSession(ctx, token, request, handshaker, flash);
		webSocketClients.put(token, session);
		clientsBySession.put(token, session);
		ChannelFuture handshake = handshaker.handshake(channel, request);
		// The HTTP request framing in front of the decoder would take the frames that follow for
		// a broken request; the answer has passed it already.
		if (ctx.getPipeline().get("httperror") != null) {
			ctx.getPipeline().remove("httperror");
		}
		handshake.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					session.send(handshakeText(session.getSessionId()));
				} else {
					session.close();
				}
			}
		});
	}

	/**
	 * The session token as the first message, in the "~m~length~m~" framing of the browser side.
	 */
	private static String handshakeText(String token) {
		return "~m~" + token.length() + "~m~" + token;
	}

	private static void handlePolling(ChannelHandlerContext ctx, HttpRequest request, String path) {
		String rest = path.substring(path.indexOf(xhrPollingPath) + xhrPollingPath.length());
		int slash = rest.indexOf('/');
		String token = slash >= 0 ? rest.substring(0, slash) : rest;
		XhrSession session = token.length() > 0 ? pollingClients.get(token) : null;
		if (request.getMethod() == HttpMethod.POST) {
			if (session == null || session.finished) {
				sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
				return;
			}
			synchronized (session.contextLock) {
				session.lastCtx = ctx;
			}
			ctx.setAttachment(session);
			String body = request.getContent().toString(CharsetUtil.UTF_8);
			if (body.startsWith("data=")) {
				body = QueryStringDecoder.decodeComponent(body.substring(5), CharsetUtil.UTF_8);
			}
			session.markPolled();
			MessageQueue queue = session.output;
			if (queue != null && body.length() > 0) {
				queue.enqueue(body);
			}
			HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
			response.setContent(ChannelBuffers.copiedBuffer("ok", CharsetUtil.UTF_8));
			sendResponse(ctx, request, response);
			return;
		}
		if (request.getMethod() != HttpMethod.GET) {
			sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
			return;
		}
		if (session == null) {
			if (token.length() > 0) {
				// an ended or unknown session: the browser has to open a new one
				sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
				return;
			}
			token = ProxyServer.generateRandomId();
			session = new XhrSession(ctx, token, request);
			pollingClients.put(token, session);
			clientsBySession.put(token, session);
			session.sendResponse(request, handshakeText(token), ctx);
			return;
		}
		ctx.setAttachment(session);
		session.markPolled();
		session.attachPollRequest(ctx, request);
	}

	/**
	 * Feeds one chunk of an upload body to the channel's HttpChunkBuffer, creating it in place of
	 * the request under the channel lock as the upload thread does.
	 */
	private static void handleChunk(Channel channel, HttpChunk chunk) {
		Object attachment = channel.getAttachment();
		HttpChunkBuffer buffer = null;
		if (attachment instanceof HttpChunkBuffer) {
			buffer = (HttpChunkBuffer) attachment;
		} else if (attachment instanceof HttpRequest) {
			synchronized (channel) {
				attachment = channel.getAttachment();
				if (attachment instanceof HttpRequest) {
					buffer = new HttpChunkBuffer(channel);
					channel.setAttachment(buffer);
				} else if (attachment instanceof HttpChunkBuffer) {
					buffer = (HttpChunkBuffer) attachment;
				}
			}
		}
		if (buffer != null) {
			buffer.addChunk(chunk);
		}
	}

	private static void handleFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		Object attachment = ctx.getAttachment();
		if (!(attachment instanceof ActiveSession)) {
			ChannelUtil.closeChannel(ctx.getChannel());
			return;
		}
		ActiveSession session = (ActiveSession) attachment;
		if (frame instanceof TextWebSocketFrame) {
			session.receive(((TextWebSocketFrame) frame).getText());
		} else if (frame instanceof BinaryWebSocketFrame) {
			session.receive(frame.getBinaryData().toString(CharsetUtil.UTF_8));
		} else if (frame instanceof PingWebSocketFrame) {
			ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
		} else if (frame instanceof CloseWebSocketFrame) {
			session.close();
		}
	}

	/**
	 * A closed WebSocket ends its session. A closed poll or send connection only counts an error
	 * on its polling session; the heartbeat decides when that session ends. An upload cut off
	 * midway has its HttpChunkBuffer closed, which ends the upload thread's wait.
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Object attachment = ctx.getAttachment();
		if (attachment instanceof ActiveSession) {
			((ActiveSession) attachment).close();
		} else if (attachment instanceof XhrSession) {
			((XhrSession) attachment).countError();
		}
		Object channelAttachment = ctx.getChannel().getAttachment();
		if (channelAttachment instanceof HttpChunkBuffer) {
			((HttpChunkBuffer) channelAttachment).close();
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Throwable cause = e.getCause();
		if (!(cause instanceof java.io.IOException)) {
			Logger.log("Browser session channel error: " + cause, ctx.getAttachment());
		}
		ChannelUtil.closeChannel(e.getChannel());
	}

	/**
	 * Answers request with response: the default headers, the length and keep-alive are set, and
	 * the channel is closed after the write unless the request keeps it alive. A response without
	 * content gets its status line as text. A refused chunked request always closes the channel,
	 * since the rest of its body would follow.
	 */
	public static void sendResponse(ChannelHandlerContext ctx, HttpRequest request, HttpResponse response) {
		Channel channel = ctx.getChannel();
		ChannelUtil.prepareHttpResponse(request, ctx, response);
		if (!response.getContent().readable() && response.getStatus().getCode() != 200) {
			response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
			response.setContent(ChannelBuffers.copiedBuffer(response.getStatus().toString(), CharsetUtil.UTF_8));
		}
		org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.cacheControlNoStore);
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		boolean keepAlive = ChannelUtil.isKeepAlive(request) && !request.isChunked();
		HttpHeaders.setKeepAlive(response, keepAlive);
		if (!channel.isOpen()) {
			return;
		}
		// an upload refused before its thread started left reading off
		ChannelUtil.setReadable(channel, true);
		ChannelUtil.writeMessage(channel, response);
		if (!keepAlive) {
			ChannelUtil.closeAfterFlush(channel);
		}
	}

	/**
	 * Removes an ended polling session from the maps and ends its desktop session. Calling it
	 * again, as XhrSession.close does, changes nothing more.
	 */
	public static void closeClient(XhrSession session) {
		if (session == null) {
			return;
		}
		boolean first = pollingClients.remove(session.getSessionId(), session);
		clientsBySession.remove(session.getSessionId(), session);
		session.markClosed();
		if (!session.finished) {
			session.close();
		}
		if (first) {
			releasePrintJobs(session);
			endDesktop(session, "Browser polling session closed");
		}
	}

	/**
	 * Same for a WebSocket session, whose RDP reconnect data is kept first, as the heartbeat does
	 * for polling sessions.
	 */
	static void closeClient(ActiveSession session) {
		boolean first = webSocketClients.remove(session.getSessionId(), session);
		clientsBySession.remove(session.getSessionId(), session);
		session.markClosed();
		if (first) {
			releasePrintJobs(session);
			keepReconnect(session);
			endDesktop(session, "Browser websocket closed");
		}
	}

	private static void releasePrintJobs(AbstractSession session) {
		PrintJob job;
		while ((job = session.printJobs.poll()) != null) {
			job.removeClient(session);
		}
	}

	/**
	 * Stores the reconnect data of the attached RDP session for ProxyServer.tabReconnectTimeout
	 * milliseconds; a logged-off session or a timeout of 0 or less keeps nothing.
	 */
	private static void keepReconnect(AbstractSession session) {
		SocketSettings desktop = session.responder;
		if (!(desktop instanceof RdpSession)) {
			return;
		}
		RdpSession rdp = (RdpSession) desktop;
		ClientSession state = rdp.session;
		Object[] ar;
		if (state == null || (ar = state.reconnectArgs) == null) {
			return;
		}
		state.reconnectArgs = null;
		long courtesyMsec = ProxyServer.tabReconnectTimeout;
		if (courtesyMsec > 0 && !state.loggedOff) {
			rdp.disconnecting = true;
			long[] times = (long[]) ar[0];
			times[0] = clock.now();
			times[1] = courtesyMsec;
			rdpBuffers.put((String) ar[1] + "$#@" + (String) ar[2] + "@#$" + (String) ar[3], ar);
			Logger.log("Storing tab reconnection > " + ar[2], session);
		}
	}

	/**
	 * Ends the desktop session of an ended browser session on a thread of its own, since the
	 * teardown waits for its connection.
	 */
	private static void endDesktop(AbstractSession session, final String reason) {
		final SocketSettings desktop = session.responder;
		if (desktop == null) {
			return;
		}
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					desktop.exitWithReason(reason);
				}
			}, ProxyServer.serviceName + " session exit").start();
		} catch (Throwable t) {
			Logger.log("Thread error14: " + t.getMessage() + " " + t.toString(), session);
		}
	}

	/**
	 * A browser session is the last handler of its pipeline but has no other channel whose reading
	 * could wait: its desktop paces itself by the browser's acknowledgements.
	 */
	@Override
	public Channel takeIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return null;
	}

	@Override
	public Channel offerIdleChannel(ChannelHandlerContext ctx, int pending, boolean changed) {
		return null;
	}
}
