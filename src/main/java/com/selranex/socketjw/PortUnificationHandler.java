/*
 * Sniffs the first bytes of each accepted connection and replaces itself in the Netty pipeline
 * with the handler for the protocol it finds: TLS (by re-inserting itself behind an SslHandler),
 * HTTP to the built-in web server or a balanced back end, RDP, RDG and RPC gateway traffic, SSH,
 * HTTP CONNECT tunnels, policy-file requests and a few private probes. messageReceived buffers
 * short reads in pendingBytes, strips any "SJW" forwarding header and passes the bytes to
 * decodeFirstPacket. decodeFirstPacket picks the route and returns the bytes to send upstream, or
 * null when the connection was answered, closed or parked. While the protocol is undecided the
 * handler sits in ProxyServer.timeOutChannels with a deadline in timeoutAt, and releaseChannel
 * takes it out again. stateLock guards the closed, detached and pendingConnect state shared with
 * the timeout side, and an accepted CONNECT stores its target in pendingConnect so that the next
 * packet is relayed there.
 */
package com.selranex.socketjw;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.codec.Base64;
import com.selranex.socketjw.proxy.ProxyAuthHandler;
import com.selranex.socketjw.proxy.ProxyRoute;
import com.selranex.socketjw.rdg.RdgProxyHandler;

import com.selranex.socketjw.proxy.BytesUtil;

/**
 * Inspects the first packet of a connection and installs the matching protocol handler.
 */
public class PortUnificationHandler extends SimpleChannelUpstreamHandler implements IdleCheckable, LogSink, ConnectionSession {

	/**
	 * Clock whose nowMillisSynced() supplies every deadline written to timeoutAt.
	 */
	private com.Clock clock = com.Clock.create();
	private Object attachment = new Object();
	/**
	 * Result of classifyWebPath for the current request, 0 when no path form matched;
	 * dispatchPlainHttp adds its DOMAIN line only when this is 1.
	 */
	private int requestKind = 0;
	/**
	 * Set by classifyWebPath when the two bytes after the matched path's next slash form one of
	 * its two accepted pairs; such requests are then flagged on the pipeline (webPathFlag or
	 * webRequest) instead of having their raw bytes kept.
	 */
	private boolean webPath = false;
	/**
	 * Receives the method name that detectHttpMethod or detectExtendedMethod writes through
	 * write(String), or "" when no method matched; it is passed as the server name to redirects
	 * and PUSH replies.
	 */
	private String serverName = "";
	/**
	 * 0 when no marker follows the request's first slash, 2 for the marker that route logs render
	 * as "~~", 1 for the one rendered as "~-"; requests in mode 2 skip the local status and
	 * configuration replies and go to dispatchPlainHttp.
	 */
	private int tunnelMode = 0;
	/**
	 * Path segment collected byte by byte after a tunnel marker, up to the next slash or space; it
	 * feeds the PUSH redirect and the Base64 route appended to balanced log data.
	 */
	private String pathBuffer = "";
	/**
	 * Becomes true once an "SJW" forwarding header was accepted; from then on the loopback
	 * shortcuts (configuration, status detail, unmasked addresses, RDP approval) are refused,
	 * because the real client is elsewhere.
	 */
	private boolean headerParsed = false;
	private String remoteText = "";
	protected String remoteHost = "";
	protected int localPort = 0;
	private String localText = "";
	/**
	 * Server name from the TLS ClientHello, filled by startSsl; null before parsing and "" when
	 * the balanced lookup could not parse one.
	 */
	private String sniName = null;
	/**
	 * Target of an accepted CONNECT as {int[]{port}, host, port text, auth text}; written and
	 * cleared under stateLock and consumed by the first decodeFirstPacket call after the 200
	 * reply.
	 */
	private Object[] pendingConnect = null;
	/**
	 * Counts CONNECT requests on this connection; because the check runs before the increment, two
	 * pass and the third closes the connection.
	 */
	private volatile int chainCount = 0;
	/**
	 * Set once by channelClosed under stateLock; code that registers the handler for timeout again
	 * reads it under the same lock first.
	 */
	private volatile boolean closed = false;
	/**
	 * Lets exceptionCaught act on the first exception only; later ones return at once.
	 */
	private volatile boolean errored = false;
	private String hostHeader = "";
	/**
	 * Pipe-delimited list ("|name|") of Host values accepted from public addresses; an empty
	 * string turns checkHostAllowed off.
	 */
	private String allowedHosts = ProxyServer.defaultAllowedHosts;
	/**
	 * With forwardPort above zero every recognised protocol is relayed raw to forwardTarget; a
	 * negative forwardPort means relay on the very first packet, and decodeFirstPacket negates it
	 * before use.
	 */
	private String forwardTarget = "";
	private int forwardPort = 0;
	/**
	 * Decoded path prefix from the SJW header, compared by checkAccess with the reverse allow
	 * list; null when no header carried one.
	 */
	private String authInfo = null;
	/**
	 * True until startSsl installs TLS; the same instance then runs again behind the SslHandler
	 * with this false, so the TLS test, the address setup in onChannelReady and redirectToHttps no
	 * longer apply.
	 */
	private boolean plainHttp = true;
	/**
	 * Set in sslMode 2 for a hello shorter than 110 bytes with the listed version bytes; startSsl
	 * then uses http2Protocols or legacyProtocols and skips ALPN.
	 */
	private boolean sslClientHelloC = false;
	/**
	 * In proxy mode channelConnected does nothing, so the creator must call onChannelReady; the
	 * first deadline gets 2000 ms more and restrictLocal no longer applies to HTTP.
	 */
	private boolean proxyMode = false;
	private volatile Channel channel = null;
	public static volatile boolean enabled = false;
	/**
	 * Shared TLS protocol and cipher lists read by startSsl and the two client installers; a null
	 * list leaves the engine's own defaults in place.
	 */
	public static String[] defaultProtocols = null;
	public static String[] fallbackProtocols = null;
	public static String[] strictProtocols = null;
	public static String[] clientProtocols = null;
	public static String[] http2Protocols = null;
	public static String[] legacyProtocols = null;
	public static String[] extraProtocols;
	public static String[] legacyCiphers = null;
	public static String[] extraCiphers;
	public static String[] cipherSuites = null;
	public static String[] http2Ciphers = null;
	public static String[] legacyCipherSuites = null;
	/**
	 * Guards closed, detached, errored and pendingConnect between the timeout sweep and Netty's
	 * event threads; the volatile flags are read first without it and read again inside it.
	 */
	private Object stateLock = new Object();
	/**
	 * End of the tunnel segment: its offset when a slash ended it, the negated offset when a space
	 * did, 0 when none; HttpChannelHandler receives it.
	 */
	private int pathEnd = 0;
	/**
	 * True once releaseChannel took the handler out of the timeout registry; the RDP wait and
	 * CONNECT set it back to false when they register again.
	 */
	private volatile boolean detached = false;
	/**
	 * Deadline for ProxyServer.timeOutChannels in clock milliseconds, 0 after release; every wait
	 * for more bytes moves it 5000 ms ahead.
	 */
	private volatile long timeoutAt = 0L;
	/**
	 * Bytes of reads too short to classify, appended by exchangePending under bufferLock and put
	 * in front of the next read by messageReceived.
	 */
	private volatile byte[] pendingBytes = null;
	/**
	 * Copied hop list for the fixed relay; forwardToRelay hands it to the RdpForwardHandler and
	 * drops this reference.
	 */
	private ProxyRoute[] forwardEndpoints = null;
	/**
	 * redirectToHttps leaves a request alone when it starts with "HEAD " and contains the "Via:
	 * 1.1 SSL" line followed by the blank line, so such requests are not redirected to HTTPS.
	 */
	private static byte[][] headerMarkers = {"HEAD ".getBytes(), ("\r\n" + "Via: 1.1 SSL" + "\r\n" + "\r\n").getBytes()};
	/**
	 * Serialises exchangePending so that appends and the take-and-clear never interleave.
	 */
	private Object bufferLock = new Object();

	public PortUnificationHandler() {
	}

	public PortUnificationHandler(boolean proxyMode) {
		this.proxyMode = true;
	}

	/**
	 * Sets the relay target used by forwardToRelay; a negative port makes decodeFirstPacket relay
	 * before any sniffing.
	 */
	private PortUnificationHandler(String forwardHost, int forwardPort) {
		this.forwardTarget = forwardHost;
		this.forwardPort = forwardPort;
	}

	/**
	 * Copies the hop list only when its first hop names a non-empty host and a positive port that
	 * differ from the direct target; otherwise forwardEndpoints stays null. Example: target
	 * "a":3389 with first hop "b":3389 is copied, while a first hop of "a":3389 or "":0 is
	 * ignored. A null list is skipped.
	 */
	public PortUnificationHandler(String forwardHost, int forwardPort, ProxyRoute[] routes) {
		this(forwardHost, forwardPort);
		if (routes != null) {
			String host0 = routes[0].strings[0];
			int port0 = routes[0].numbers[0];
			boolean diffTarget = host0.length() > 0 && port0 > 0 && (!forwardHost.equals(host0) || forwardPort != port0);
			if (diffTarget) {
				ProxyRoute[] cloned = new ProxyRoute[routes.length];
				for (int i = 0; i < routes.length; i++) {
					cloned[i] = ProxyAuthHandler.copyHop(routes[i]);
				}
				this.forwardEndpoints = cloned;
			}
		}
	}

	@Override
	public final com.Clock getSession2() {
		return clock;
	}

	@Override
	public final long getCreatedTime() {
		return timeoutAt;
	}

	@Override
	public final Object getAttachment() {
		return attachment;
	}

	@Override
	public final boolean isClosed() {
		return detached;
	}

	@Override
	public final void setActive(boolean active) {
		this.detached = true;
	}

	@Override
	public final Channel getChannel() {
		return channel;
	}

	@Override
	public final void close2() {
		this.channel = null;
	}

	@Override
	public final String getUsername() {
		return remoteText;
	}

	@Override
	public final String getPassword() {
		return localText;
	}

	@Override
	public final Class<? extends ChannelHandler> getHandlerClass() {
		return this.getClass();
	}

	@Override
	public void channelBound(ChannelHandlerContext context, ChannelStateEvent channelstateevent) {
	}

	@Override
	public void channelOpen(ChannelHandlerContext context, ChannelStateEvent channelstateevent) {
	}

	/**
	 * Records both socket addresses in fields and, on a ProxyPipeline, in the pipeline fields used
	 * by logging and routing; loopback clients get the host label "localhost". It then registers
	 * the handler once in timeOutChannels with a deadline of now, or now plus 2000 ms in proxy
	 * mode. Only the plain instance, before TLS, does this work.
	 */
	public final void onChannelReady(Channel channel) {
		this.channel = channel;
		if (plainHttp) {
			InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
			remoteText = remote.toString();
			remoteHost = remote.getAddress().getHostAddress();
			final int clientPort = remote.getPort();
			InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
			localText = local.toString();
			localPort = local.getPort();
			try {
				// The cast fails for pipelines that are not ProxyPipeline; the empty catch leaves
				// those fields unset and the timeout registration still runs.
				ProxyPipeline pp = (ProxyPipeline) channel.getPipeline();
				pp.clientAddress = remoteText;
				pp.clientHost = remoteHost;
				pp.clientPort = clientPort;
				pp.localAddress = localText;
				pp.localPort = "" + localPort;
				pp.hostLabel = ChannelUtil.matchesPrefix(pp.clientHost, "127.", 1) ? "localhost" : pp.clientHost;
			} catch (Exception ex) {
			}

			// timeoutAt == 0 limits registration to the first call; the second check of closed and
			// detached under stateLock keeps a channel that already closed or was released out of
			// the registry.
			if (timeoutAt == 0 && !detached) {
				synchronized (stateLock) {
					if (closed || detached) {
						return;
					}
				}
				timeoutAt = clock.nowMillisSynced() + (proxyMode ? 2000 : 0);
				ProxyServer.timeOutChannels.put(channel, this);
			}
		}
	}

	@Override
	public void channelConnected(final ChannelHandlerContext context, final ChannelStateEvent e) {
		// In proxy mode setup is left to an explicit onChannelReady call.
		if (proxyMode) {
			return;
		}
		onChannelReady(context.getChannel());
	}

	/**
	 * Returns a buffer whose backing array holds exactly the readable bytes, because later code
	 * indexes buffer.array() from 0. Example: 10 readable bytes at reader index 4 of a 64-byte
	 * array are copied into a new 10-byte buffer; an empty buffer, or one whose array already has
	 * the readable length, is returned unchanged.
	 */
	public static ChannelBuffer compactBuffer(ChannelBuffer buffer) {
		int len = buffer.readableBytes();
		if (len > 0 && len != buffer.array().length) {
			byte[] array = new byte[len];
			System.arraycopy(buffer.array(), buffer.readerIndex(), array, 0, len);
			return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, array);
		} else {
			return buffer;
		}
	}

	/**
	 * Like compactBuffer, but copies realReadable bytes from the reader index, which may be fewer
	 * than are readable; the copy is skipped only when realReadable equals the array length.
	 */
	public static ChannelBuffer sliceBuffer(final ChannelBuffer buffer, final int realReadable) {
		if (realReadable != buffer.array().length) {
			byte[] narray = new byte[realReadable];
			System.arraycopy(buffer.array(), buffer.readerIndex(), narray, 0, narray.length);
			return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, narray);
		} else {
			return buffer;
		}
	}

	/**
	 * Chooses the protocol in a fixed order: negative relay port, pending CONNECT target, TLS,
	 * GET/POST/HEAD, the three-byte probe, the handleJwtsCommand prefix, RDP, policy file,
	 * extended HTTP methods, RDG, RPC, SSH, CONNECT, two binary headers, fixed relay, then the
	 * balancers. Each branch installs a new handler and removes this one, or answers and closes.
	 * It returns the buffer to pass to the new handler, or null; an emptied buffer forwards
	 * nothing. Any exception closes the channel.
	 */
	private static ChannelBuffer decodeFirstPacket(ChannelHandlerContext context, Channel channel, ChannelBuffer buffer, boolean shortProbe, final PortUnificationHandler sender) {
		// The checks below mix reads relative to the reader index with buffer.array() scans from
		// index 0; compacting first makes both views agree.
		buffer = compactBuffer(buffer);
		final int readable = buffer.readableBytes();

		// A relay set to run before sniffing: the port is made positive once, reading stops and
		// the bytes go to forwardToRelay unexamined.
		if (sender.forwardPort < 0) {
			sender.forwardPort = -sender.forwardPort;
			sender.releaseChannel(context);
			ChannelUtil.setReadable(sender.channel, false);
			sender.forwardToRelay(context);
			return buffer;
		}

		try {
			short byte0 = buffer.getUnsignedByte(buffer.readerIndex());
			Object[] pd;
			// A previous CONNECT was accepted on this connection, so this packet is the tunnelled
			// traffic; clearing pendingConnect under the lock lets only one packet consume it.
			if ((pd = sender.pendingConnect) != null) {
				synchronized (sender.stateLock) {
					sender.pendingConnect = null;
				}
				int port = ((int[]) pd[0])[0];
				String host = (String) pd[1];
				String sport = (String) pd[2];
				String authInfo = (String) pd[3];
				// A positive port means the CONNECT target passed the filter list; the connection
				// goes to an RdpForwardHandler for host:port and this packet is sent upstream to
				// it.
				if (port > 0) {
					sender.releaseChannel(context);
					ChannelUtil.setReadable(sender.channel, false);
					ChannelPipeline pipe = context.getChannel().getPipeline();
					pipe.addLast("handler", new RdpForwardHandler(sender.channel, host, port));
					pipe.remove(sender);
					sender.channel = null;
					if (ProxyServer.debugLog) {
						if (authInfo.length() > 0) {
							com.Logger.log("Connect request with basic auth for: " + host + ":" + port);
							return buffer;
						}
						com.Logger.log("Connect request for: " + host + ":" + port);
					}
					return buffer;
				}
				if (ProxyServer.debugLog) {
					com.Logger.log("Connect request not found: " + host + ":" + sport);
				}
				// Port 0 means the target matched no filter. With authMode above 0 the connection
				// closes; with authMode 0 it falls through and this packet is sniffed like a first
				// packet.
				if (ProxyServer.authMode > 0) {
					sender.releaseChannel(context);
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
			}

			// TLS record or SSLv2 hello starts a SSL session
			boolean plainSSL;
			// A first byte of 20 to 23 is a TLS record type and one above 127 an SSLv2-style
			// hello; the test needs plainHttp, so decrypted data behind the SslHandler is not
			// taken for a second handshake.
			if (sender.plainHttp && ((byte0 > 19 && byte0 < 24) || byte0 > 127)) {
				// In sslMode 2 a hello with first byte 128 and third byte 1, or first byte 22 and
				// third byte below 2, shorter than 110 bytes, sets sslClientHelloC. Example: a
				// 90-byte record starting 22, 3, 1 qualifies; the same record at 200 bytes does
				// not.
				if (ProxyServer.sslMode == 2 && readable > 2) {
					short helloVersion = buffer.getUnsignedByte(buffer.readerIndex() + 2);
					if (((byte0 == 128 && helloVersion == 1) || (byte0 == 22 && helloVersion < 2)) && readable < 110) {
						sender.sslClientHelloC = true;
					}
				}
				plainSSL = true;
			} else {
				plainSSL = false;
			}
			if (plainSSL) {
				// The fixed relay receives the TLS stream still encrypted; it is not terminated
				// here.
				if (sender.forwardPort > 0) {
					sender.releaseChannel(context);
					ChannelUtil.setReadable(sender.channel, false);
					sender.forwardToRelay(context);
					return buffer;
				}
				// With sslOnSamePort, TLS that reaches the HTTP port while HTTP and HTTPS use
				// different ports is refused.
				if (ProxyServer.sslOnSamePort && sender.localPort == ProxyServer.httpPort && ProxyServer.httpPort != ProxyServer.httpsPort && sender.forwardPort <= 0) {
					sender.releaseChannel(context);
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				// Tags the pipeline as TLS for logging, balance counts and redirectToHttps; after
				// startSsl the returned handshake bytes travel up into the SslHandler, and the
				// decrypted data reaches this handler again.
				ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
				pp.protocolTag = ",ssl";
				pp.sslFlag = 1;
				startSsl(context, sender, buffer, pp);
				return buffer;
			}

			// From here the packet is not TLS; the handler leaves the timeout registry, and
			// branches that must wait for more bytes register again.
			sender.releaseChannel(context);
			short byte1 = buffer.getUnsignedByte(buffer.readerIndex() + 1);
			// Missing bytes read as -1, so the byte comparisons below fail on short packets
			// instead of reading past the data.
			short byte5 = readable > 5 ? buffer.getUnsignedByte(buffer.readerIndex() + 5) : (short) -1;
			short byte6 = readable > 6 ? buffer.getUnsignedByte(buffer.readerIndex() + 6) : (short) -1;
			short byte7 = readable > 7 ? buffer.getUnsignedByte(buffer.readerIndex() + 7) : (short) -1;

			int readCounter;
			// readCounter is the method length: 3 for GET, 4 for POST and HEAD, 0 otherwise.
			if ((readCounter = detectHttpMethod(byte0, byte1, buffer, sender)) > 0) {
				if (sender.forwardPort > 0) {
					ChannelUtil.setReadable(sender.channel, false);
					sender.forwardToRelay(context);
					return buffer;
				}
				// With restrictLocal, HTTP is served only on a loopback local address unless the
				// handler is in proxy mode.
				if (ProxyServer.restrictLocal && !sender.proxyMode && !ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1)) {
					sender.releaseChannel(context);
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				int start = 0;
				int idx = buffer.readerIndex();
				boolean tunnelSign = false;
				sender.pathBuffer = "";
				// The marker is read at offsets 5-6 or 6-7 because the slash sits at offset 4 for
				// GET but at 5 for POST and HEAD; start = readCounter + 4 is the first byte after
				// slash and marker (7 for GET, 8 for POST).
				if ((sender.tunnelMode = classifyFrame(byte5, byte6, byte7)) > 0) {
					start = readCounter + 4;
					int base = idx;
					while (start < readable) {
						short t;
						// Scans the segment: a slash ends it and records pathEnd, and tunnelSign
						// notes whether that slash is followed by a second marker of either kind.
						if ((t = buffer.getUnsignedByte(base + start)) == 47) {
							if (start + 2 < readable) {
								short t1 = buffer.getUnsignedByte(base + start + 1);
								short t2 = buffer.getUnsignedByte(base + start + 2);
								tunnelSign = t1 == 126 && (t2 == 126 || t2 == 45);
							}
							sender.pathEnd = start;
							start++;
							break;
						}
						if (t != 32) {
							sender.pathBuffer = sender.pathBuffer + (char) t;
							start++;
							continue;
						}
						// A space before any slash means the segment has no trailing slash; unless
						// pushes are disabled, the client is redirected to the same path with "/"
						// appended and the packet is dropped.
						sender.pathEnd = -start;
						if (!ProxyServer.pathPushDisabled) {
							// the three bytes before the collected path are repeated in the pushed location
							int p = base + start - sender.pathBuffer.length();
							String prefix;
							try {
								if ((prefix = ((ProxyPipeline) context.getChannel().getPipeline()).pathPrefix) != null && prefix.length() > 0) {
									if (prefix.endsWith("/")) {
										prefix = prefix.substring(0, prefix.length() - 1);
									}
								} else {
									prefix = "";
								}
							} catch (Exception ex) {
								prefix = "";
							}
							if (prefix.length() > 0) {
								// Example: "GET /~~abc HTTP/1.1" with path prefix "/x/" gives
								// prefix "/x", then the three bytes before the segment "/~~", then
								// the segment "abc", for a PUSH target of "/x/~~abc/".
								String goRedirect = prefix + (char) buffer.getUnsignedByte(p - 3) + (char) buffer.getUnsignedByte(p - 2) + (char) buffer.getUnsignedByte(p - 1) + sender.pathBuffer;
								sendPage(sender.serverName, context, goRedirect + "/", "PUSH");
								return null;
							}
							sendPage(sender.serverName, context, "" + (char) buffer.getUnsignedByte(p - 3) + (char) buffer.getUnsignedByte(p - 2) + (char) buffer.getUnsignedByte(p - 1) + sender.pathBuffer + "/", "PUSH");
							return null;
						}
						break;
					}
					// Rebases idx so that idx + 5 to idx + 7 hold the bytes after the segment's
					// slash. Example: in "GET /~~abc/w0j" the slash is at 10, start becomes 11 and
					// then 6, and byte5 is read at offset 11, so the /w0j check below also works
					// behind a tunnel segment.
					start -= 5;
					idx = base + start;
					byte5 = readable > start + 5 ? buffer.getUnsignedByte(idx + 5) : (short) -1;
					byte6 = readable > start + 6 ? buffer.getUnsignedByte(idx + 6) : (short) -1;
					byte7 = readable > start + 7 ? buffer.getUnsignedByte(idx + 7) : (short) -1;
				}

				// A nonzero classifyWebPath result selects the full HTTP stack or a balanced back
				// end; in tunnel mode 2 the request goes to dispatchPlainHttp instead.
				if ((sender.requestKind = classifyWebPath(sender, byte5, byte6, byte7, start, idx, readable, buffer, tunnelSign)) > 0) {
					if (sender.checkAccess(context)) {
						if (sender.tunnelMode != 2) {
							// redirectToHttps clears the buffer when it answers, so returning it
							// below forwards nothing.
							if (!sender.redirectToHttps(context, buffer)) {
								ChannelPipeline pipeline = context.getChannel().getPipeline();
								ProxyPipeline pp = (ProxyPipeline) pipeline;
								pp.routeKey = "";
								Object[] zbh;
								// A Host header found in balanceTable wins over local serving:
								// reading stops and ClientHandler relays the request to the
								// entry's host and first port.
								if (ProxyServer.balanceEnabled && (zbh = sender.lookupBufferRoute(buffer, pp)) != null) {
									ChannelUtil.setReadable(sender.channel, false);
									int bCount = 0;
									int count;
									// The entry's third port value becomes the balance count only
									// on TLS connections (plainHttp false or sslFlag set, with an
									// SslHandler present or sslFlag set); plain connections use 0.
									if ((!sender.plainHttp || pp.sslFlag > 0) && ((int[]) zbh[1]).length > 2 && (count = ((int[]) zbh[1])[2]) > 0 && (pipeline.get(SslHandler.class) != null || pp.sslFlag > 0)) {
										bCount = count;
									}
									pp.setBalanceCount(bCount);
									String rode;
									// The route logged with the connection is the segment behind
									// "~~" or "~-" according to tunnelMode, under the path prefix,
									// Base64 encoded. Example: prefix "/x", mode 2 and segment
									// "abc" give "," followed by the Base64 of "/x/~~abc".
									if ((rode = sender.pathBuffer).length() > 0) {
										String prefix = pp.pathPrefix;
										String route = (sender.tunnelMode == 2 ? "~~" : "~-") + rode;
										if (prefix != null && prefix.length() > 0) {
											route = prefix + "/" + route;
										}
										try {
											rode = "," + Base64.encode(route.getBytes("UTF-8"));
										} catch (Exception ex) {
											rode = "";
										}
									}
									// Comma-joined client address, client host, local address and
									// local port, then the protocol tag and route, closed by
									// "(#)".
									String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + rode + "(#)";
									pipeline.addLast("handler", new ClientHandler(sender.channel, ((String[]) zbh[0])[0], ((int[]) zbh[1])[0], false, true, logData));
									pipeline.remove(sender);
									sender.channel = null;
									return buffer;
								}
								if (sender.checkHostAllowed(context, buffer)) {
									if (sender.webPath) {
										pp.webPathFlag = true;
									}
									// The guard is needed because Netty rejects a second handler
									// with the same name.
									if (pipeline.get("httperror") == null) {
										pipeline.addLast("httperror", new HttpExpectHandler((byte) 0));
									}
									// Handlers are appended in processing order: error handler,
									// catch handler, request decoder, aggregator capped at 1048576
									// + 262144 = 1310720 bytes, response encoder, compressor, then
									// the shared web socket handler.
									pipeline.addLast("httpcatch", new HttpCatchHandler());
									pipeline.addLast("decoder", new HttpRequestDecoder(ProxyServer.httpDecoderArgs[0], ProxyServer.httpDecoderArgs[1], ProxyServer.httpDecoderArgs[2]));
									pipeline.addLast("aggregator", new BoundedAggregator(1048576 + 256 * 1024));
									pipeline.addLast("encoder", new HttpResponseEncoder());
									pipeline.addLast("deflater", new HttpContentCompressor());
									pipeline.addLast("handler5", ProxyServer.webSocketHandler);
									pipeline.remove(sender);
									sender.channel = null;
									return buffer;
								}
							}
							// Both refusal paths (redirect sent or Host refused) clear the buffer,
							// so returning it forwards nothing.
							return buffer;
						}
						// Tunnel mode 2 leaves the local handlers out and goes to
						// dispatchPlainHttp with reading paused.
						ChannelUtil.setReadable(sender.channel, false);
						sender.dispatchPlainHttp(context, buffer);
						return buffer;
					}
					// checkAccess has already answered with a refusal page.
					return null;
				}
				// "GET /w0j" status and configuration requests
				if (readCounter == 3 && byte5 == 119 && byte6 == 48 && byte7 == 106) {
					// code is the byte after the /w0j prefix: 48, 49, 50, 52, 53, 55 and 56 go to
					// handleStatusRequest, 51 to handleConfigRequest, and any other value to
					// handleAskForwarderName.
					short code = readable > start + 8 ? buffer.getUnsignedByte(idx + 8) : (short) -1;
					if (code != 48 && code != 49 && code != 50 && code != 52 && code != 53 && code != 55 && code != 56) {
						if (code == 51) {
							String addr;
							// Configuration is served only on a loopback local address and not
							// through a forwarding header.
							if (ChannelUtil.matchesPrefix(addr = ((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
								if (sender.tunnelMode != 2) {
									handleConfigRequest(context, buffer, sender);
									return buffer;
								}
								if (sender.checkAccess(context)) {
									ChannelUtil.setReadable(sender.channel, false);
									sender.dispatchPlainHttp(context, buffer);
									return buffer;
								}
								return null;
							}
							// Picks the address text for the refusal: "hidden all" unless
							// hideAddresses is set, otherwise a range label for 192.168., 10.,
							// 172.1x to 172.3x and IPv6 (more than one colon), else the address
							// itself.
							if (!ProxyServer.hideAddresses) {
								addr = "hidden all";
							} else if (addr.startsWith("192.168.")) {
								addr = "hidden intranet 1";
							} else if (addr.startsWith("10.")) {
								addr = "hidden intranet 3";
							} else if (addr.startsWith("172.") && (addr.startsWith("172.1") || addr.startsWith("172.2") || addr.startsWith("172.3"))) {
								addr = "hidden intranet 2";
							} else {
								int c1;
								if ((c1 = addr.indexOf(":")) >= 0 && addr.lastIndexOf(":") != c1) {
									addr = "hidden IPv6";
								}
							}
							String m = "Configuration change not possible for address: " + addr;
							org.jboss.netty.a.a.a.e.sendHtml(sender.channel, m, context, "text/plain; charset=UTF-8");
							context.getChannel().getPipeline().remove(sender);
							sender.channel = null;
							return null;
						}
						if (sender.tunnelMode != 2) {
							ChannelUtil.setReadable(sender.channel, false);
							// The byte after code is passed as next so that handleAskForwarderName
							// can test a longer fixed suffix.
							handleAskForwarderName(context, buffer, readable, start, idx, code, readable > start + 9 ? (int) buffer.getUnsignedByte(idx + 9) : -1, sender);
							return buffer;
						}
						if (sender.checkAccess(context)) {
							ChannelUtil.setReadable(sender.channel, false);
							sender.dispatchPlainHttp(context, buffer);
							return buffer;
						}
						return null;
					}
					ChannelUtil.setReadable(sender.channel, false);
					if (sender.tunnelMode != 2) {
						handleStatusRequest(context, buffer, code, readable > start + 9 ? (int) buffer.getUnsignedByte(idx + 9) : -1, idx, start, sender);
						return buffer;
					}
					if (sender.checkAccess(context)) {
						sender.dispatchPlainHttp(context, buffer);
						return buffer;
					}
					return null;
				}
				// Any other GET, POST or HEAD is served by dispatchPlainHttp after checkAccess.
				if (sender.checkAccess(context)) {
					ChannelUtil.setReadable(sender.channel, false);
					sender.dispatchPlainHttp(context, buffer);
					return buffer;
				}
				return null;
			}

			short byte2 = readable > 2 ? buffer.getUnsignedByte(buffer.readerIndex() + 2) : (short) -1;
			short byte3 = readable > 3 ? buffer.getUnsignedByte(buffer.readerIndex() + 3) : (short) -1;
			short byte4 = readable > 4 ? buffer.getUnsignedByte(buffer.readerIndex() + 4) : (short) -1;
			// The exact three-byte probe is answered from a route queued under type "3" for this
			// client, else relayed to the probe forward host, else closed.
			if (shortProbe) {
				Object[] route;
				if ((route = sender.lookupRoute("3")) == null) {
					ChannelUtil.setReadable(sender.channel, false);
					boolean forwarded;
					if (ProxyServer.probeForwardPort <= 0) {
						forwarded = false;
					} else {
						ChannelPipeline pipe = context.getChannel().getPipeline();
						pipe.addLast("handler", new ClientHandler(sender.channel, ProxyServer.probeForwardHost, ProxyServer.probeForwardPort, true));
						pipe.remove(sender);
						sender.channel = null;
						forwarded = true;
					}
					if (!forwarded) {
						ChannelUtil.closeChannel(context.getChannel());
						return null;
					}
					return buffer;
				}
				ChannelUtil.setReadable(sender.channel, false);
				int port;
				boolean forwarded;
				if ((port = ((int[]) route[1])[0]) <= 0) {
					forwarded = false;
				} else {
					ChannelPipeline pipe = context.getChannel().getPipeline();
					pipe.addLast("handler", new RdpForwardHandler(sender.channel, ((String[]) route[0])[0], port));
					pipe.remove(sender);
					sender.channel = null;
					forwarded = true;
				}
				if (!forwarded) {
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				return buffer;
			}
			// A fixed six-byte prefix followed by at least one more byte is a command for
			// handleJwtsCommand; the first three bytes alone close the connection.
			if (byte0 == 106 && byte1 == 119 && byte2 == 115) {
				if (byte3 == 74 && byte4 == 87 && byte5 == 83 && readable > 6) {
					handleJwtsCommand(context, buffer);
					return buffer;
				}
				ChannelUtil.closeChannel(context.getChannel());
				return null;
			}
			// RDP connection request (TPKT)
			if (byte5 == 224 && byte0 == 3 && byte1 == 0 && (byte2 == 0 || byte2 == 1) && readable > 5) {
				int sizing;
				// sizing is the TPKT length from bytes 2-3. When it is smaller than readable - 4,
				// the bytes are stashed in pendingBytes, the handler registers again with a 5000
				// ms deadline, and the next read is appended and sniffed again.
				if ((sizing = (byte2 << 8) + byte3) < readable - 4) {
					sender.exchangePending(buffer);
					synchronized (sender.stateLock) {
						if (sender.closed) {
							return null;
						}
						sender.detached = false;
					}
					sender.timeoutAt = sender.clock.nowMillisSynced() + 5000L;
					ProxyServer.timeOutChannels.put(channel, sender);
					return null;
				}
				// A routing-token cookie queues a route for this client's next connection and
				// answers; this connection ends there.
				if (handleRdpRoutingToken(channel, context, buffer, sizing)) {
					return null;
				}
				// RDP that arrived inside TLS is refused unless a CONNECT led here or
				// rdpOverSslAllowed is set.
				if (!sender.plainHttp && sender.chainCount <= 0 && !ProxyServer.rdpOverSslAllowed) {
					com.Logger.log("RDP wrapped in SSL packet - refuse connection: " + sender.remoteText);
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				String[] cookie = {""};
				// cookie[0] receives the mstshash name even when no route matches, for the
				// whitelist test below.
				Object[] cookieRoute = parseRdpCookieRoute(buffer, sizing, cookie, context);
				// With rdpRouteRequired, a connection without a cookie route is kept only on a
				// loopback local address reached without a forwarding header.
				if (ProxyServer.rdpRouteRequired && cookieRoute == null) {
					String a = ((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress();
					if (!ChannelUtil.matchesPrefix(a, "127.", 1) || sender.headerParsed) {
						com.Logger.log("RDP forwarding disabled for connection: " + a);
						ChannelUtil.closeChannel(context.getChannel());
						return null;
					}
				}
				Object[] registered;
				// Route order: a payload queued under type "1" for this client and local address
				// (by handleJwtsCommand or a routing token), else one waiting in
				// balanceChannelClients, else the default RDP host; a cookie route, when present,
				// replaces all of them.
				if ((registered = sender.lookupRoute("1")) == null) {
					Object[] pendingPayload = null;
					if (!ProxyServer.balanceChannelClients.isEmpty()) {
						BalanceChannelClient pending = ProxyServer.balanceChannelClients.get("1" + (!ProxyServer.useLoopbackForwarder ? sender.remoteHost : "127.0.0.1") + sender.localText);
						if (pending != null) {
							pendingPayload = pending.takePayload();
						}
					}
					if (pendingPayload == null) {
						if (cookieRoute == null) {
							// With rdpDefaultEnabled, the default host serves only loopback local
							// addresses without a forwarding header.
							if (ProxyServer.rdpDefaultEnabled) {
								String a = ((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress();
								if (!ChannelUtil.matchesPrefix(a, "127.", 1) || sender.headerParsed) {
									com.Logger.log("RDP disabled for not approved connection: " + a);
									ChannelUtil.closeChannel(context.getChannel());
									return null;
								}
							}
							ChannelUtil.setReadable(sender.channel, false);
							boolean rdpAllowed = ProxyServer.rdpForwardEnabled;
							// A non-empty whitelist of "|name|" entries replaces
							// rdpForwardEnabled: only a listed cookie name may reach the default
							// host.
							if (ProxyServer.rdpCookieWhitelist.length() > 0) {
								rdpAllowed = false;
								if (cookie[0].length() > 0 && ProxyServer.rdpCookieWhitelist.indexOf("|" + cookie[0] + "|") >= 0) {
									rdpAllowed = true;
								}
							}
							boolean forwarded;
							if (ProxyServer.rdpPort > 0 && rdpAllowed) {
								ChannelPipeline pipe = context.getChannel().getPipeline();
								RdpForwardHandler fwd = new RdpForwardHandler(sender.channel, ProxyServer.rdpHostSecond, ProxyServer.rdpPort);
								fwd.mode = 1;
								pipe.addLast("handler", fwd);
								pipe.remove(sender);
								sender.channel = null;
								forwarded = true;
							} else {
								forwarded = false;
							}
							if (!forwarded) {
								ChannelUtil.closeChannel(context.getChannel());
								return null;
							}
						}
					} else if (cookieRoute == null) {
						// Payloads with more than two entries are kept on the pipeline together
						// with the key they were registered under, with routeActive false and
						// routeMode 1.
						if (pendingPayload.length > 2) {
							ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
							pp.routeActive = false;
							pp.routeMode = 1;
							pp.routeRegistryKey = "1" + (!ProxyServer.useLoopbackForwarder ? sender.remoteHost : "127.0.0.1") + sender.localText;
							pp.routePayload = pendingPayload;
						}
						ChannelUtil.setReadable(sender.channel, false);
						// forwardToRoute refuses a route whose port is not positive; the
						// connection then closes.
						if (!sender.forwardToRoute(context, pendingPayload, false)) {
							ChannelUtil.closeChannel(context.getChannel());
							return null;
						}
					}
				} else if (cookieRoute == null) {
					if (registered.length > 2) {
						ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
						pp.routeActive = false;
						pp.routeMode = 1;
						pp.routeRegistryKey = "1" + (!ProxyServer.useLoopbackForwarder ? sender.remoteHost : "127.0.0.1") + sender.localText;
						pp.routePayload = registered;
					}
					ChannelUtil.setReadable(sender.channel, false);
					if (!sender.forwardToRoute(context, registered, true)) {
						ChannelUtil.closeChannel(context.getChannel());
						return null;
					}
				}
				// A cookie route wins even when a queued payload was taken above.
				if (cookieRoute != null) {
					ChannelUtil.setReadable(sender.channel, false);
					if (!sender.forwardToRoute(context, cookieRoute, false)) {
						ChannelUtil.closeChannel(context.getChannel());
						return null;
					}
				}
				return buffer;
			}
			// Flash "<policy-file-request/>"
			if (byte0 == 60 && byte1 == 112 && byte2 == 111 && byte3 == 108 && byte4 == 105 && byte5 == 99
					&& byte6 == 121 && byte7 == 45 && readable > 7) {
				ChannelHandlerContext reply = context;
				if (context != null) {
					if (reply.getChannel().isOpen()) {
						// The policy reply is fixed text; the channel closes once it is flushed.
						String jsFlash = "<?xml version=\"1.0\"?>\r\n<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">\r\n<cross-domain-policy> \r\n   <site-control permitted-cross-domain-policies=\"all\"/>\r\n   <allow-access-from domain=\"*\" to-ports=\"*\" secure=\"false\" />\r\n   <allow-http-request-headers-from domain=\"*\" headers=\"*\"/>\r\n</cross-domain-policy>\r\n";
						ChannelUtil.writeMessage(reply.getChannel(), ChannelBuffers.copiedBuffer(jsFlash, CharsetUtil.US_ASCII));
						ChannelUtil.closeAfterFlush(reply.getChannel());
						return buffer;
					}
					ChannelUtil.closeChannel(reply.getChannel());
				}
				return buffer;
			}
			int br;
			// Extended methods are recognised only with allowExtendedMethods; br is the method
			// length, from 3 for PUT up to 9 for PROPPATCH.
			if ((br = detectExtendedMethod(byte0, byte1, byte2, byte3, buffer, readable, sender)) > 0) {
				if (sender.forwardPort > 0) {
					ChannelUtil.setReadable(sender.channel, false);
					sender.forwardToRelay(context);
					return buffer;
				}
				if (ProxyServer.restrictLocal && !sender.proxyMode && !ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1)) {
					sender.releaseChannel(context);
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				// classifyHeader reads the marker just after method, space and slash; the segment
				// is then collected up to a slash or space, with no PUSH redirect here.
				if ((sender.tunnelMode = classifyHeader(buffer, br, readable)) > 0) {
					int start = br + 4;
					sender.pathBuffer = "";
					int idx = buffer.readerIndex();
					for (; start < readable; start++) {
						short t;
						if ((t = buffer.getUnsignedByte(idx + start)) == 47) {
							sender.pathEnd = start;
							break;
						}
						if (t == 32) {
							sender.pathEnd = -start;
							break;
						}
						sender.pathBuffer = sender.pathBuffer + (char) t;
					}
				}
				if (sender.checkAccess(context)) {
					ChannelUtil.setReadable(sender.channel, false);
					sender.dispatchPlainHttp(context, buffer);
					return buffer;
				}
				return null;
			}
			// "RDG_OUT" / "RDG_IN"
			if (byte0 == 82 && byte1 == 68 && byte2 == 71 && byte3 == 95
					&& (byte4 == 79 && byte5 == 85 || byte4 == 73 && byte5 == 78)) {
				ChannelUtil.setReadable(sender.channel, false);
				// With an RDG port set, only TLS connections get an RdgProxyHandler, and a plain
				// one is closed; the in flag selects the inbound direction.
				if (ProxyServer.rdgPort > 0) {
					if (!sender.plainHttp) {
						boolean in = byte4 == 73 && byte5 == 78;
						ChannelPipeline pipe = context.getChannel().getPipeline();
						pipe.addLast("handler", new RdgProxyHandler(sender.channel, in));
						pipe.remove(sender);
						sender.channel = null;
						return buffer;
					}
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				// Without an RDG port, a TLS connection may go to the try host when
				// rdgPlainAllowed is set.
				if (!sender.plainHttp && ProxyServer.rdgPlainAllowed && sender.forwardToTryHost(context, false)) {
					return buffer;
				}
				if (!sender.plainHttp && byte4 == 79) {
					// the WebSocket transport's upgrade request, served by WebSocketHandler
					ChannelPipeline pipe = context.getChannel().getPipeline();
					pipe.addLast("decoder", new HttpRequestDecoder(ProxyServer.httpDecoderArgs[0], ProxyServer.httpDecoderArgs[1], ProxyServer.httpDecoderArgs[2]));
					pipe.addLast("encoder", new HttpResponseEncoder());
					pipe.addLast("handler5", ProxyServer.webSocketHandler);
					pipe.remove(sender);
					sender.channel = null;
					// Reading was paused at the top of this branch; it is turned back on here
					// because the decoder installed in this branch handles the next bytes itself.
					ChannelUtil.setReadable(context.getChannel(), true);
					return buffer;
				}
				ChannelUtil.closeChannel(context.getChannel());
				return null;
			}
			// "RPC_OUT" / "RPC_IN"
			if (byte0 == 82 && byte1 == 80 && byte2 == 67 && byte3 == 95
					&& (byte4 == 79 && byte5 == 85 || byte4 == 73 && byte5 == 78)) {
				ChannelUtil.setReadable(sender.channel, false);
				// RPC traffic is only relayed to the try host, and only with
				// rdgPlainAllowedConnect; otherwise the connection closes.
				if (ProxyServer.rdgPlainAllowedConnect && sender.forwardToTryHost(context, true)) {
					return buffer;
				}
				ChannelUtil.closeChannel(context.getChannel());
				return null;
			}
			// "SSH-2.0-"
			if (byte0 == 83 && byte1 == 83 && byte2 == 72 && byte3 == 45 && byte4 == 50 && byte5 == 46 && byte6 == 48
					&& byte7 == 45) {
				ChannelUtil.setReadable(sender.channel, false);
				boolean forwarded;
				// SSH is relayed only when both auxPort1 and hs2Enabled are set.
				if (ProxyServer.auxPort1 > 0 && ProxyServer.hs2Enabled) {
					ChannelPipeline pipe = context.getChannel().getPipeline();
					pipe.addLast("handler", new RdpForwardHandler(sender.channel, ProxyServer.auxHost1, ProxyServer.auxPort1));
					pipe.remove(sender);
					sender.channel = null;
					forwarded = true;
				} else {
					forwarded = false;
				}
				if (!forwarded) {
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				return buffer;
			}
			// HTTP CONNECT proxy request
			if (byte0 == 67 && byte1 == 79 && byte2 == 78 && byte3 == 78 && byte4 == 69 && byte5 == 67 && byte6 == 84) {
				synchronized (sender.stateLock) {
					sender.pendingConnect = null;
				}
				// The count is checked before it grows, so a first and a second CONNECT pass and a
				// third closes the connection.
				if (sender.chainCount > 1) {
					if (ProxyServer.debugLog) {
						com.Logger.log("Connect cascading to same host exhausted, dangerous loop: " + sender.chainCount);
					}
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				sender.chainCount++;
				ChannelUtil.setReadable(sender.channel, false);
				int max;
				// The whole packet is copied out and consumed, so the emptied buffer returned
				// below forwards nothing upstream.
				if ((max = buffer.readableBytes()) > 0) {
					byte[] fine = new byte[max];
					int o = buffer.readerIndex();
					for (int i = 0; i < max; i++) {
						fine[i] = buffer.getByte(o + i);
					}
					buffer.skipBytes(max);
					buffer.discardReadBytes();
					String host = "";
					int port = 0;
					String fstring;
					try {
						fstring = new String(fine, "UTF-8");
					} catch (Exception ex) {
						fstring = new String(fine);
					}
					String sport;
					// Skips the 8 bytes of "CONNECT " and cuts the target at " HTTP/". Example:
					// "CONNECT db:5432 HTTP/1.1\r\n..." gives sport "db:5432", later split into
					// host "db" and port text "5432".
					int httpIdx = (sport = fstring.substring(8)).indexOf(" HTTP/");
					String p2 = "HTTP/1.1 200 Connection established\r\nProxy-agent: JWTS\r\n\r\n";
					String headers = "";
					if (httpIdx >= 0) {
						if ((headers = sport.substring(httpIdx + 6)).length() > 1) {
							headers = headers.substring(2);
						}
						sport = sport.substring(0, httpIdx);
					}
					int colon = sport.indexOf(":");
					String authInfo2 = "";
					boolean basicAuthFail = false;
					// The realm names the requested target when host and port are both present,
					// else a default.
					String realm = "jwts/default/";
					if (colon >= 0) {
						host = sport.substring(0, colon);
						sport = sport.substring(colon + 1);
						if (host.length() > 0 && sport.length() > 0) {
							realm = "jwts/" + host + ":" + sport + "/";
							int requestedPort;
							try {
								requestedPort = Integer.parseInt(sport);
							} catch (Exception ex) {
								requestedPort = 0;
							}
							int authIdx;
							// Credentials are read only when filters exist and the port parsed; 27
							// is the length of "proxy-authorization: basic ", matched without
							// regard to case, and the value runs to the line end with spaces
							// trimmed.
							if (requestedPort > 0 && ProxyServer.connectFilters.length() > 0 && headers.length() > 0
									&& (authIdx = headers.toLowerCase().indexOf("proxy-authorization: basic ")) >= 0) {
								String auth;
								for (auth = headers.substring(authIdx + 27); auth.startsWith(" "); auth = auth.substring(1)) {
								}
								int lineEnd;
								if ((lineEnd = auth.indexOf("\r\n")) >= 0) {
									String encoded;
									for (encoded = auth.substring(0, lineEnd); encoded.endsWith(" "); encoded = encoded.substring(0, encoded.length() - 1)) {
									}
									String decoded;
									try {
										decoded = new String(Base64.decode(encoded), "UTF-8");
									} catch (Exception ex) {
										decoded = "";
									}
									int sep;
									if ((sep = decoded.indexOf(":")) >= 0) {
										String creds = decoded.substring(0, sep);
										String passw = decoded.substring(sep + 1);
										if (creds.length() > 0 && passw.length() > 0) {
											// authInfo2 takes the form " (user:pass)" because
											// filter entries with credentials use that form after
											// host:port.
											authInfo2 = " (" + creds + ":" + passw + ")";
										}
									}
								}
							}
							if (requestedPort > 0 && ProxyServer.connectFilters.length() > 0) {
								// every entry ends with ';', so a ';' before the name matches whole entries only
								String list = ";" + ProxyServer.connectFilters;
								// Worked cases for filters "db:5432;web:* (u:p);": CONNECT db:5432
								// passes without credentials; web:443 with Basic u:p passes;
								// web:443 with other credentials, or with none, fails with 407;
								// other:80 matches nothing and keeps port 0.
								if (list.indexOf(";" + host + ":" + requestedPort + ";") < 0 && list.indexOf(";" + host + ":*;") < 0) {
									if (authInfo2.length() > 0) {
										if (list.indexOf(";" + host + ":" + requestedPort + authInfo2 + ";") < 0
												&& list.indexOf(";" + host + ":*" + authInfo2 + ";") < 0) {
											authInfo2 = "";
											basicAuthFail = true;
											com.Logger.log("Failed basic auth for: " + host + ":" + requestedPort);
										} else {
											port = requestedPort;
										}
									} else if (list.indexOf(";" + host + ":" + requestedPort + " (") >= 0
											|| list.indexOf(";" + host + ":* (") >= 0) {
										authInfo2 = "";
										basicAuthFail = true;
										com.Logger.log("Failed basic auth, no auth info for: " + host + ":" + requestedPort);
									}
								} else {
									port = requestedPort;
									authInfo2 = "";
								}
							}
						}
					}
					// authMode 2 answers any unapproved target with 407, the same as a failed
					// credential check.
					if (!basicAuthFail && port <= 0 && ProxyServer.authMode == 2) {
						basicAuthFail = true;
						authInfo2 = "";
						if (ProxyServer.debugLog) {
							ChannelUtil.logDetail((ProxyPipeline) context.getChannel().getPipeline(), buffer, "Failed CONNECT, handle as not authenticated");
						}
					}
					byte[] p2b;
					if (!basicAuthFail) {
						// authMode 1 closes silently on an unapproved target; with authMode 0 the
						// 200 reply is still sent and pendingConnect carries port 0.
						if (port <= 0 && ProxyServer.authMode == 1) {
							ChannelUtil.closeChannel(context.getChannel());
							if (ProxyServer.debugLog) {
								ChannelUtil.logDetail((ProxyPipeline) context.getChannel().getPipeline(), buffer, "Drop failed CONNECT port 0");
							}
							return null;
						}
						// pendingConnect is stored and the deadline set again before the 200 reply
						// is written, so the client's next packet finds it; a channel that closed
						// in the meantime is answered as a failure.
						Object[] nfo = new Object[]{new int[]{port}, host, sport, authInfo2};
						try {
							p2b = p2.getBytes("UTF-8");
						} catch (Exception ex) {
							p2b = p2.getBytes();
						}
						boolean wasClosed;
						synchronized (sender.stateLock) {
							sender.pendingConnect = nfo;
							if (!(wasClosed = sender.closed)) {
								sender.detached = false;
							}
						}
						if (!wasClosed) {
							sender.timeoutAt = sender.clock.nowMillisSynced() + 5000L;
							ProxyServer.timeOutChannels.put(channel, sender);
						} else {
							basicAuthFail = true;
						}
					} else {
						String auth407 = "HTTP/1.1 407 Proxy Authentication Required\r\n";
						auth407 += "Server: Proxy\r\n";
						auth407 += "Connection: Close\r\n";
						auth407 += "Proxy-Connection: Close\r\n";
						auth407 += "Proxy-Authenticate: Basic realm=\"" + realm + "\"\r\n";
						auth407 += "Proxy-Authenticate: Negotiate\r\n";
						auth407 += "Content-Length: 0\r\n\r\n";
						try {
							p2b = auth407.getBytes("UTF-8");
						} catch (Exception ex) {
							p2b = auth407.getBytes();
						}
					}
					if (!basicAuthFail) {
						// After the 200 reply the emptied buffer is returned; the tunnelled data
						// arrives in the next messageReceived and takes the pendingConnect branch.
						ChannelUtil.writeMessage(sender.channel, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, p2b)).addListener(new ResumeListener(sender.channel));
						return buffer;
					}
					// The 407 reply is written and the channel closes after flushing.
					if (!sender.closed) {
						sender.timeoutAt = sender.clock.nowMillisSynced() + 5000L;
					}
					if (sender.channel.isOpen()) {
						ChannelUtil.writeMessage(sender.channel, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, p2b));
						ChannelUtil.closeAfterFlush(sender.channel);
						return buffer;
					}
					ChannelUtil.closeChannel(sender.channel);
					return buffer;
				}
				ChannelUtil.closeChannel(context.getChannel());
				return null;
			}
			// A header of 94 or 92, seven zero bytes and then 1 or 2 is relayed to
			// rdpHostSecond:rdpPortSecond when that port is set.
			if (readable > 8 && (byte0 == 94 || byte0 == 92) && byte1 == 0 && byte2 == 0
					&& byte3 == 0 && byte4 == 0 && byte5 == 0 && byte6 == 0 && byte7 == 0
					&& (buffer.getUnsignedByte(buffer.readerIndex() + 8) == 2
					|| buffer.getUnsignedByte(buffer.readerIndex() + 8) == 1)) {
				ChannelUtil.setReadable(sender.channel, false);
				boolean forwarded;
				if (ProxyServer.rdpPortSecond <= 0) {
					forwarded = false;
				} else {
					ChannelPipeline pipe = context.getChannel().getPipeline();
					pipe.addLast("handler", new RdpForwardHandler(sender.channel, ProxyServer.rdpHostSecond, ProxyServer.rdpPortSecond));
					pipe.remove(sender);
					sender.channel = null;
					forwarded = true;
				}
				if (!forwarded) {
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				return buffer;
			}
			// A short binary header (a zero first byte with third byte 56, or a 16-byte packet
			// with second byte 14) goes to tryForwardBalance.
			if (readable > 2 && byte0 == 0 && (byte2 == 56 || readable == 16 && byte1 == 14)) {
				ChannelUtil.setReadable(sender.channel, false);
				if (!sender.tryForwardBalance(context)) {
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				return buffer;
			}
			// Anything still unmatched goes to the fixed relay when one is configured.
			if (sender.forwardPort > 0) {
				ChannelUtil.setReadable(sender.channel, false);
				sender.forwardToRelay(context);
				return buffer;
			}

			// Without a usable balancer, one fixed five-byte prefix is closed at once, and other
			// data survives only if probeHttpProxy is on and ChannelUtil.probe takes it. The
			// secondary balancer counts only for TLS connections.
			if (ProxyServer.primaryBalancerPort <= 0 && (ProxyServer.secondaryBalancerPort <= 0 || sender.plainHttp)) {
				if (byte0 == 72 && byte1 == 84 && byte2 == 84 && byte3 == 80 && byte4 == 47) {
					ChannelUtil.closeChannel(context.getChannel());
					return null;
				}
				boolean matched = false;
				if (ProxyServer.probeHttpProxy) {
					matched = ChannelUtil.probe((ProxyPipeline) context.getChannel().getPipeline(), buffer, context.getChannel());
				}
				if (!matched) {
					ChannelUtil.closeChannel(context.getChannel());
				}
				return null;
			}
			// The remaining data goes to the balancer; forwardToBalancer fails only when a
			// "localhost/~~" name is missing from balanceTable or unusable.
			ChannelUtil.setReadable(sender.channel, false);
			if (!sender.forwardToBalancer(context)) {
				ChannelUtil.closeChannel(context.getChannel());
				return null;
			}
			return buffer;
		} catch (Exception ex) {
			com.Logger.log("Unknown exception in decode: " + ex.getMessage());
			ChannelUtil.closeChannel(context.getChannel());
			return null;
		}
	}

	public static String resolveForwarder(String forwarder) {
		return ProxyServer.toPunycode(forwarder);
	}

	/**
	 * Returns 2 or 1 when the two-byte marker sits at (byte0, byte1) or one byte later at (byte1,
	 * byte2), else 0. Example: (126, 126, x) gives 2 and (47, 126, 45) gives 1.
	 */
	public static int classifyFrame(int byte0, int byte1, int byte2) {
		if (byte0 == 126) {
			if (byte1 == 45) {
				return 1;
			}
			if (byte1 == 126) {
				return 2;
			}
		} else if (byte1 == 126) {
			if (byte2 == 45) {
				return 1;
			}
			if (byte2 == 126) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Same markers as classifyFrame, read at readCounter + 2 and + 3, that is after the method,
	 * its space and the slash. Example: for PUT (readCounter 3) offsets 5 and 6 are tested.
	 */
	public static int classifyHeader(ChannelBuffer buffer, int readCounter, int readable) {
		readCounter += 2;
		int int0 = -1;
		if (readable > readCounter) {
			int0 = buffer.getUnsignedByte(buffer.readerIndex() + readCounter);
		}
		if (int0 == 126) {
			int int1 = -1;
			if (readable > readCounter + 1) {
				int1 = buffer.getUnsignedByte(buffer.readerIndex() + 1 + readCounter);
			}
			if (int1 == 45) {
				return 1;
			} else if (int1 == 126) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Matches GET, POST or HEAD followed by " /" and returns the method length (3, 4 or 4), else
	 * 0; the name, or "" on no match, is written to sink, which on this handler sets serverName.
	 */
	public static int detectHttpMethod(int byte0, int byte1, ChannelBuffer buffer, LogSink sink) {
		int br = 0;
		if (byte0 == 71) {
			if (byte1 == 69 && matchesAt(buffer, buffer.readableBytes(), 2, "T /")) {
				br = 3;
				if (sink != null) {
					sink.write("GET");
				}
			}
		} else if (byte0 == 80) {
			if (byte1 == 79 && matchesAt(buffer, buffer.readableBytes(), 2, "ST /")) {
				br = 4;
				if (sink != null) {
					sink.write("POST");
				}
			}
		} else if (byte0 == 72) {
			if (byte1 == 69 && matchesAt(buffer, buffer.readableBytes(), 2, "AD /")) {
				br = 4;
				if (sink != null) {
					sink.write("HEAD");
				}
			}
		}
		if (sink != null && br == 0) {
			sink.write("");
		}
		return br;
	}

	/**
	 * Compares token byte by byte from offset readCounter after the reader index; running past
	 * readable counts as a mismatch, so a packet cut off inside the token fails.
	 */
	private static boolean matchesAt(ChannelBuffer buffer, int readable, int readCounter, String token) {
		int n = token.length();
		for (int i = 0; i < n; i++) {
			if (readable > readCounter && buffer.getUnsignedByte(buffer.readerIndex() + readCounter) == token.charAt(i)) {
				readCounter += 1;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like detectHttpMethod for PUT, PATCH, PROPFIND, PROPPATCH, OPTIONS, DELETE, TRACE, MKCOL,
	 * MOVE, LOCK, UNLOCK, COPY and SEARCH, each followed by " /", returning the method length;
	 * when extended methods are off it writes "" and returns 0.
	 */
	protected static int detectExtendedMethod(int byte0, int byte1, int short0, int short1, ChannelBuffer msg, int readable, LogSink sink) {
		if (!ProxyServer.allowExtendedMethods) {
			if (sink != null) {
				sink.write("");
			}
			return 0;
		}
		int br;
		if (byte0 == 80) {
			if (byte1 == 85 && short0 == 84 && matchesAt(msg, readable, 3, " /")) {
				if (sink != null) {
					sink.write("PUT");
				}
				br = 3;
			} else if (byte1 == 65 && short0 == 84 && short1 == 67 && matchesAt(msg, readable, 4, "H /")) {
				if (sink != null) {
					sink.write("PATCH");
				}
				br = 5;
			} else if (byte1 == 82 && short0 == 79 && short1 == 80) {
				if (matchesAt(msg, readable, 4, "FIND /")) {
					if (sink != null) {
						sink.write("PROPFIND");
					}
					br = 8;
				} else if (matchesAt(msg, readable, 4, "PATCH /")) {
					if (sink != null) {
						sink.write("PROPPATCH");
					}
					br = 9;
				} else {
					if (sink != null) {
						sink.write("");
					}
					br = 0;
				}
			} else {
				if (sink != null) {
					sink.write("");
				}
				br = 0;
			}
		} else if (byte0 == 79 && byte1 == 80 && short0 == 84 && short1 == 73 && matchesAt(msg, readable, 4, "ONS /")) {
			if (sink != null) {
				sink.write("OPTIONS");
			}
			br = 7;
		} else if (byte0 == 68 && byte1 == 69 && short0 == 76 && short1 == 69 && matchesAt(msg, readable, 4, "TE /")) {
			if (sink != null) {
				sink.write("DELETE");
			}
			br = 6;
		} else if (byte0 == 84 && byte1 == 82 && short0 == 65 && short1 == 67 && matchesAt(msg, readable, 4, "E /")) {
			if (sink != null) {
				sink.write("TRACE");
			}
			br = 5;
		} else if (byte0 == 77) {
			if (byte1 == 75 && short0 == 67 && short1 == 79 && matchesAt(msg, readable, 4, "L /")) {
				if (sink != null) {
					sink.write("MKCOL");
				}
				br = 5;
			} else if (byte1 == 79 && short0 == 86 && short1 == 69 && matchesAt(msg, readable, 4, " /")) {
				if (sink != null) {
					sink.write("MOVE");
				}
				br = 4;
			} else {
				if (sink != null) {
					sink.write("");
				}
				br = 0;
			}
		} else if (byte0 == 76 && byte1 == 79 && short0 == 67 && short1 == 75 && matchesAt(msg, readable, 4, " /")) {
			if (sink != null) {
				sink.write("LOCK");
			}
			br = 4;
		} else if (byte0 == 85 && byte1 == 78 && short0 == 76 && short1 == 79 && matchesAt(msg, readable, 4, "CK /")) {
			if (sink != null) {
				sink.write("UNLOCK");
			}
			br = 6;
		} else if (byte0 == 67 && byte1 == 79 && short0 == 80 && short1 == 89 && matchesAt(msg, readable, 4, " /")) {
			if (sink != null) {
				sink.write("COPY");
			}
			br = 4;
		} else if (byte0 == 83 && byte1 == 69 && short0 == 65 && short1 == 82 && matchesAt(msg, readable, 4, "CH /")) {
			if (sink != null) {
				sink.write("SEARCH");
			}
			br = 6;
		} else {
			if (sink != null) {
				sink.write("");
			}
			br = 0;
		}
		return br;
	}

	/**
	 * Without tunnelSign, matches the first three ProxyServer.magicChars at s0 to s2 (form 1) or
	 * one byte later (form 2), then three more chars, a separator byte of 46, 44 or 95, two more
	 * chars, and any chars past the ninth in sequence. Form 1 also sets webPath from the two
	 * letters after the next slash. With tunnelSign it searches the request line for the three
	 * ProxyServer.tlsMarker sequences instead. Returns 0 when nothing matches or too few bytes
	 * arrived.
	 */
	private static int classifyWebPath(PortUnificationHandler sender, int s0, int s1, int s2, int start, int i, int readable, ChannelBuffer buffer, boolean tunnelSign) {
		if (!tunnelSign) {
			char[] mc = ProxyServer.magicChars;
			if (s0 == mc[0] && s1 == mc[1] && s2 == mc[2]) {
				// Form 1 needs start + 15 bytes to read offsets 8 to 13; fewer returns 0, and the
				// request falls through to the later checks.
				if (readable < start + 15) {
					return 0;
				}
				short sur0 = buffer.getUnsignedByte(i + 8);
				short sur1 = buffer.getUnsignedByte(i + 9);
				short sur2 = buffer.getUnsignedByte(i + 10);
				short sur3 = buffer.getUnsignedByte(i + 11);
				short sur4 = buffer.getUnsignedByte(i + 12);
				short sur5 = buffer.getUnsignedByte(i + 13);
				if (sur0 == mc[3] && sur1 == mc[4] && sur2 == mc[5] && sur4 == mc[7] && sur5 == mc[8] && (sur3 == 46 || sur3 == 44 || sur3 == 95)) {
					if (mc.length > 9) {
						if (readable < 15 + (mc.length - 9) + start) {
							return 0;
						}
						int x = 9;
						int m = 14;
						while (x < mc.length) {
							if (mc[x] != buffer.getUnsignedByte(i + m)) {
								return 0;
							}
							x++;
							m++;
						}
					}
					// With fewer than 17 bytes the letters after the path cannot be read; the form
					// still counts as matched.
					if (readable < 17) {
						return 1;
					}
					if (buffer.getUnsignedByte(i + 14) != 47) {
						// skip to the next '/' and check the two letters behind it
						int extra;
						if ((extra = mc.length - 9) < 0) {
							extra = 0;
						}
						// Scans from offset 15 plus the extra magic chars for the next slash, for
						// at most extra + 100 bytes, then reads the two bytes after it; running
						// out of data still returns 1.
						int m = i + 15 + extra;
						int ux = 0;
						int limit = extra + 100;
						do {
							if (readable <= m || ux >= limit) {
								return 1;
							}
							ux++;
						} while (buffer.getUnsignedByte(m++) != 47 || readable <= m);
						short w0 = buffer.getUnsignedByte(m++);
						if (readable <= m) {
							return 1;
						}
						short w1 = buffer.getUnsignedByte(m);
						if (w0 == 119 && w1 == 101 || w0 == 102 && w1 == 108) {
							sender.webPath = true;
						}
						return 1;
					}
					short w0 = buffer.getUnsignedByte(i + 15);
					short w1 = buffer.getUnsignedByte(i + 16);
					if (w0 == 119 && w1 == 101 || w0 == 102 && w1 == 108) {
						sender.webPath = true;
					}
					return 1;
				}
			} else if (s1 == mc[0] && s2 == mc[1]
					&& (readable > start + 8 ? buffer.getUnsignedByte(i + 8) : (short) -1) == mc[2]) {
				if (readable < start + 16) {
					return 0;
				}
				short sur0 = buffer.getUnsignedByte(i + 9);
				short sur1 = buffer.getUnsignedByte(i + 10);
				short sur2 = buffer.getUnsignedByte(i + 11);
				short sur3 = buffer.getUnsignedByte(i + 12);
				short sur4 = buffer.getUnsignedByte(i + 13);
				short sur5 = buffer.getUnsignedByte(i + 14);
				if (sur0 == mc[3] && sur1 == mc[4] && sur2 == mc[5] && sur4 == mc[7] && sur5 == mc[8] && (sur3 == 46 || sur3 == 44 || sur3 == 95)) {
					if (mc.length > 9) {
						if (readable < 16 + (mc.length - 9) + start) {
							return 0;
						}
						int x = 9;
						int m = 15;
						while (x < mc.length) {
							if (mc[x] != buffer.getUnsignedByte(i + m)) {
								return 0;
							}
							x++;
							m++;
						}
					}
					return 2;
				}
			}
		} else {
			// A composite buffer has no single backing array, so it is copied before array() is
			// used.
			if (buffer instanceof CompositeChannelBuffer) {
				buffer = buffer.copy(0, buffer.readableBytes());
			}
			byte[] p;
			int lineEndIdx;
			// Searches up to the first line end, with lineEndIdx - 4 keeping the marker search
			// inside the request line; form 1 is returned when byte 3 is a space (a three-letter
			// method) and may set webPath from the two bytes after the slash behind the marker,
			// while other methods return 2.
			if ((lineEndIdx = ChannelUtil.indexOfInRange(p = buffer.array(), ChannelUtil.lineEnd, 0, buffer.readableBytes())) > 4) {
				lineEndIdx -= 4;
				byte[] tlsMarker1_1 = ProxyServer.tlsMarker1;
				byte[] tlsMarker1_2 = ProxyServer.tlsMarker2;
				byte[] tlsMarker1_3 = ProxyServer.tlsMarker3;
				int sp;
				if ((sp = ChannelUtil.lastIndexOf(p, tlsMarker1_1, lineEndIdx)) < 0 && (sp = ChannelUtil.lastIndexOf(p, tlsMarker1_2, lineEndIdx)) < 0) {
					sp = ChannelUtil.lastIndexOf(p, tlsMarker1_3, lineEndIdx);
				}
				if (sp > 4) {
					int pos = sp + tlsMarker1_1.length;
					if (p[3] == 32) {
						if (pos < lineEndIdx && p[pos] == 47 && pos + 2 < lineEndIdx) {
							byte b = p[pos + 1];
							byte b1 = p[pos + 2];
							if (b == 119 && b1 == 101 || b == 102 && b1 == 108) {
								sender.webPath = true;
							}
						}
						return 1;
					}
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Under balancing, an SNI name found in balanceTable relays the still-encrypted stream through
	 * an RdpForwardHandler. Otherwise the SNI name sets the pipeline route, and an SSLEngine is
	 * built from a per-domain context or ChannelUtil.createEngine, tuned, wrapped in an
	 * SslHandler, and this handler is re-added after it with a 5000 ms handshake deadline.
	 */
	private static void startSsl(ChannelHandlerContext context, PortUnificationHandler sender, ChannelBuffer buffer, ProxyPipeline pp) {
		ChannelPipeline pipeline = context.getChannel().getPipeline();
		pp.routeKey = "";
		if (ProxyServer.balanceEnabled) {
			Object[] zbh;
			if ((zbh = lookupTrailerRoute(buffer, sender, context, pp)) != null) {
				sender.releaseChannel(context);
				ChannelUtil.setReadable(sender.channel, false);
				String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + "(#)";
				pipeline.addLast("handler", new RdpForwardHandler(sender.channel, ((String[]) zbh[0])[0], ((int[]) zbh[1])[0], logData));
				pipeline.remove(sender);
				sender.channel = null;
				return;
			}
		} else {
			sender.sniName = parseSniName(buffer);
			if (sender.sniName != null && sender.sniName.length() > 0) {
				((ProxyPipeline) context.getChannel().getPipeline()).setRoute(sender.sniName);
			}
		}

		sender.plainHttp = false;
		SSLEngine engine = null;
		if (ProxyServer.sniEnabled && sender.sniName != null && sender.sniName.length() > 0) {
			org.jboss.netty.ssl.MultiDomainSslContext scc1;
			// Falls back to a wildcard context for names with at least two dots. Example:
			// "a.b.example.org" splits into "a.b.example" and ".org" and tries "*.example.org";
			// "example.org" has one dot and gets no fallback.
			if ((scc1 = ProxyServer.domainContexts.get(sender.sniName)) == null) {
				int lastDot = sender.sniName.lastIndexOf(".");
				if (sender.sniName.indexOf(".") != lastDot) {
					String d1 = sender.sniName.substring(0, lastDot);
					String d2 = sender.sniName.substring(lastDot);
					int wildcardDot;
					if ((wildcardDot = d1.lastIndexOf(".")) >= 0) {
						scc1 = ProxyServer.domainContexts.get("*" + d1.substring(wildcardDot) + d2);
					}
				}
			}
			if (scc1 != null) {
				// When a domain context is used, ChannelUtil.createEngine is still called once so
				// the shared protocol lists are filled before they are read below; the lock only
				// guards the second check.
				if (defaultProtocols == null) {
					boolean initTls = true;
					synchronized (org.jboss.netty.a.b.b_2.e()) {
						if (defaultProtocols != null) {
							initTls = false;
						}
					}
					if (initTls) {
						ChannelUtil.createEngine(sender);
					}
				}
				engine = scc1.getSslContext().createSSLEngine(sender.remoteHost, sender.localPort);
			}
		}
		if (engine == null && (engine = ChannelUtil.createEngine(sender)) == null) {
			ChannelUtil.closeChannel(context.getChannel());
			return;
		}

		// The cipher-order and ALPN setters are called by reflection because they exist only on
		// newer runtimes, and setSSLParameters runs only when at least one call succeeded. ALPN is
		// skipped for short legacy hellos, and the protocol array is passed as a copy.
		if (ProxyServer.javaVersionNumber > 1.7) {
			SSLParameters params = engine.getSSLParameters();
			boolean paramsState = false;
			if (ProxyServer.preferCipherOrder) {
				try {
					BalanceClient.findMethod(params.getClass(), "setUseCipherSuitesOrder", new Class[]{boolean.class}).invoke(params, Boolean.TRUE);
					paramsState = true;
				} catch (Exception ex) {
				}
			}
			String[] apl1;
			if (ProxyServer.javaVersionNumber > 1.8 && !sender.sslClientHelloC && (apl1 = ProxyServer.applicationProtocols) != null) {
				String[] apl = new String[apl1.length];
				for (int i = 0; i < apl.length; i++) {
					apl[i] = apl1[i];
				}
				Object[] params4 = new Object[]{apl};
				try {
					BalanceClient.findMethod(params.getClass(), "setApplicationProtocols", new Class[]{String[].class}).invoke(params, params4);
					paramsState = true;
				} catch (Exception ex) {
				}
				params4[0] = null;
			}
			if (paramsState) {
				engine.setSSLParameters(params);
			}
		}
		// List choice: with useHttp2Lists a short legacy hello gets http2Protocols and
		// http2Ciphers and others defaultProtocols; otherwise a short legacy hello gets
		// legacyProtocols with legacyCipherSuites or legacyCiphers, and others fallbackProtocols
		// with legacyCiphers. Null lists are skipped.
		if (ProxyServer.useHttp2Lists) {
			String[] h2p;
			if (sender.sslClientHelloC && (h2p = http2Protocols) != null) {
				engine.setEnabledProtocols(h2p);
				String[] ss2;
				if ((ss2 = http2Ciphers) != null) {
					engine.setEnabledCipherSuites(ss2);
				}
			} else {
				String[] secureProtocols;
				if ((secureProtocols = defaultProtocols) != null) {
					engine.setEnabledProtocols(secureProtocols);
				}
			}
		} else {
			String[] legacyProtos;
			if (sender.sslClientHelloC && (legacyProtos = legacyProtocols) != null) {
				engine.setEnabledProtocols(legacyProtos);
				String[] lcp;
				if ((lcp = legacyCipherSuites) != null) {
					engine.setEnabledCipherSuites(lcp);
				} else {
					String[] ss2;
					if ((ss2 = legacyCiphers) != null) {
						engine.setEnabledCipherSuites(ss2);
					}
				}
			} else {
				String[] secureProtocols;
				if ((secureProtocols = fallbackProtocols) != null) {
					engine.setEnabledProtocols(secureProtocols);
				}
				String[] ss2;
				if ((ss2 = legacyCiphers) != null) {
					engine.setEnabledCipherSuites(ss2);
				}
			}
		}
		engine.setUseClientMode(false);
		if (ProxyServer.needClientAuth) {
			engine.setNeedClientAuth(true);
		}
		SslHandler handler = new SslHandler(engine);
		// SSL errors close the connection, and renegotiation is turned off unless
		// renegotiationAllowed is set.
		handler.setCloseOnSSLException(true);
		if (!ProxyServer.renegotiationAllowed) {
			handler.setEnableRenegotiation(false);
		}
		// Adding the same instance after "ssl" and then removing its earlier entry leaves this
		// handler behind the SslHandler, so decrypted bytes reach messageReceived again; the new
		// deadline bounds the handshake.
		pipeline.addLast("ssl", handler);
		pipeline.addLast("unificationA", sender);
		sender.timeoutAt = sender.clock.nowMillisSynced() + 5000L;
		pipeline.remove(sender);
	}

	/**
	 * Redirects plain HTTP to HTTPS when enableHttpRedirect is set, the connection is neither TLS
	 * nor tagged ssl by a forwarding header, the local address is not loopback and the request is
	 * not a HEAD carrying the Via marker. Returns true after answering (or after closing on error)
	 * and clears the buffer so nothing is forwarded.
	 */
	private boolean redirectToHttps(ChannelHandlerContext context, ChannelBuffer buffer) {
		if (ProxyServer.enableHttpRedirect && plainHttp && ((ProxyPipeline) context.getChannel().getPipeline()).sslFlag == 0) {
			if (ChannelUtil.startsWithBytes(buffer.array(), headerMarkers[0], 0) && ChannelUtil.containsBytes(buffer.array(), headerMarkers[1])) {
				return false;
			}
			if (ChannelUtil.matchesPrefix(((InetSocketAddress) context.getChannel().getLocalAddress()).getAddress().getHostAddress(), "127.", 1)) {
				return false;
			}
			try {
				String name = serverName;
				int readable = buffer.readableBytes();
				byte[] b;
				int limit;
				// The header scan limit is the header end plus 2, or all readable bytes when the
				// end has not arrived yet.
				if ((limit = ChannelUtil.indexOfInRange(b = buffer.array(), ChannelUtil.headerEnd, 4, readable)) < 0) {
					limit = readable;
				} else {
					limit += 2;
				}
				String r;
				found: {
					int idx;
					if ((idx = ChannelUtil.indexOfInRange(b, ChannelUtil.lineEnd, 4, limit)) >= 0) {
						String head;
						int t1;
						int t2;
						if ((t1 = (head = ChannelUtil.decodeString(b, 0, idx, "Cp1252")).indexOf(" ")) >= 0
								&& (t2 = (head = head.substring(t1 + 1)).lastIndexOf(" HTTP")) >= 0) {
							head = head.substring(0, t2);
							if (ProxyServer.sslHostPrefix.length() > 0) {
								r = "https://" + ProxyServer.sslHostPrefix + head;
								break found;
							}
						}
						int hostIdx;
						if ((hostIdx = ChannelUtil.indexOfInRange(b, ChannelUtil.hostTag, idx, limit)) >= 0 && ChannelUtil.indexOfInRange(b, ChannelUtil.headerEnd, idx, hostIdx + 2) < 0) {
							int valueStart = hostIdx + 8;
							int valueEnd;
							if ((valueEnd = ChannelUtil.indexOfInRange(b, ChannelUtil.lineEnd, valueStart, limit)) >= 0) {
								String domain;
								for (domain = ChannelUtil.decodeString(b, valueStart, valueEnd, "Cp1252"); domain.startsWith(" "); domain = domain.substring(1)) {
								}
								for (; domain.endsWith(" "); domain = domain.substring(0, domain.length() - 1)) {
								}
								if (domain.length() > 0) {
									int colon;
									r = ProxyServer.sslPortSuffix.length() > 0
											? (colon = domain.indexOf(":")) == -1
											? "https://" + domain + ":" + ProxyServer.sslPortSuffix + head
											: "https://" + domain.substring(0, colon + 1) + ProxyServer.sslPortSuffix + head
											: "https://" + domain + head;
								} else {
									r = null;
								}
							} else {
								r = null;
							}
						} else {
							r = null;
						}
					} else {
						r = null;
					}
				}
				org.jboss.netty.a.a.a.e.sendRedirect(name, context, r, "processHTTP_ONLY");
			} catch (Exception ex) {
				ChannelUtil.closeChannel(context.getChannel());
				com.Logger.logException(ex);
			}
			buffer.clear();
			return true;
		}
		return false;
	}

	/**
	 * Order: HTTPS redirect, then a balanced back end chosen by Host, then the Host check, then
	 * the local web server through HttpChannelHandler; every exit past the redirect either removes
	 * this handler or has already answered.
	 */
	private void dispatchPlainHttp(ChannelHandlerContext context, ChannelBuffer buffer) {
		if (redirectToHttps(context, buffer)) {
			return;
		}

		ChannelPipeline pipeline = context.getChannel().getPipeline();
		Object[] zh;
		ProxyPipeline pp = (ProxyPipeline) pipeline;
		pp.routeKey = "";
		if (ProxyServer.balanceEnabled && (zh = lookupBufferRoute(buffer, pp)) != null) {
			int bCount = 0;
			int count;
			if ((!plainHttp || pp.sslFlag > 0) && ((int[]) zh[1]).length > 2 && (count = ((int[]) zh[1])[2]) > 0 && (pipeline.get(SslHandler.class) != null || pp.sslFlag > 0)) {
				bCount = count;
			}
			pp.setBalanceCount(bCount);
			String rode;
			if ((rode = pathBuffer).length() > 0) {
				String prefix = pp.pathPrefix;
				String route = (tunnelMode == 2 ? "~~" : "~-") + rode;
				if (prefix != null && prefix.length() > 0) {
					route = prefix + "/" + route;
				}
				try {
					rode = "," + Base64.encode(route.getBytes("UTF-8"));
				} catch (Exception ex) {
					rode = "";
				}
			}
			String head = null;
			// With domainHeader, a form-1 request sends the back end a "DOMAIN " line holding the
			// request target copied from offset 4 up to the first byte below 33. Example: "GET
			// /app/x HTTP/1.1" gives "DOMAIN /app/x".
			if (ProxyServer.domainHeader && requestKind == 1) {
				head = "DOMAIN ";
				int ix = buffer.readableBytes();
				short ch;
				for (int s0 = buffer.readerIndex() + 4; s0 < ix && (ch = buffer.getUnsignedByte(s0)) >= 33; s0++) {
					head = head + (char) ch;
				}
			}
			String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + rode + "(#)";
			pipeline.addLast("handler", new ClientHandler(channel, ((String[]) zh[0])[0], ((int[]) zh[1])[0], false, true, logData, head));
			pipeline.remove(this);
			channel = null;
			return;
		}

		if (!checkHostAllowed(context, buffer)) {
			return;
		}
		// Web-path requests only set webRequest; otherwise, with keepRawBody, a copy of the whole
		// first packet is kept on the pipeline as rawRequest.
		if (this.webPath) {
			((ProxyPipeline) context.getChannel().getPipeline()).webRequest = true;
		} else if (ProxyServer.keepRawBody) {
			ChannelBuffer reply = buffer;
			if (buffer instanceof CompositeChannelBuffer) {
				reply = reply.copy(0, reply.readableBytes());
			}
			byte[] b = reply.array();
			int readable;
			byte[] fine = new byte[readable = reply.readableBytes()];
			if (readable > 0) {
				System.arraycopy(b, reply.readerIndex(), fine, 0, readable);
			}
			((ProxyPipeline) context.getChannel().getPipeline()).rawRequest = fine;
		}
		if (pipeline.get("httperror") == null) {
			pipeline.addLast("httperror", new HttpExpectHandler());
		}
		pipeline.addLast("handler", new HttpChannelHandler(channel, ProxyServer.webServerHost, ProxyServer.webServerPort, pathEnd));
		pipeline.remove(this);
		channel = null;
	}

	/**
	 * The hop list passes to the relay handler, and this handler keeps no reference to it.
	 */
	private void forwardToRelay(ChannelHandlerContext context) {
		ChannelPipeline pipe = context.getChannel().getPipeline();
		RdpForwardHandler fwd = new RdpForwardHandler(channel, forwardTarget, forwardPort);
		fwd.routes = this.forwardEndpoints;
		this.forwardEndpoints = null;
		pipe.addLast("handler", fwd);
		pipe.remove(this);
		channel = null;
	}

	/**
	 * TLS connections use the secondary balancer when it is set. A host starting "localhost/~~" is
	 * resolved through balanceTable: the entry's first host replaces it, its first port is used
	 * unless that host ends with "#", and the balance count is set below. Returns false only when
	 * that lookup fails.
	 */
	private boolean forwardToBalancer(ChannelHandlerContext context) {
		ChannelPipeline pipeline = context.getChannel().getPipeline();
		String host = ProxyServer.primaryBalancerHost;
		int port = ProxyServer.primaryBalancerPort;
		boolean backup = false;
		ProxyPipeline pp = (ProxyPipeline) pipeline;
		if (ProxyServer.secondaryBalancerPort > 0 && (!plainHttp || pp.sslFlag > 0)) {
			host = ProxyServer.secondaryBalancerHost;
			port = ProxyServer.secondaryBalancerPort;
			backup = true;
		}
		if (host.startsWith("localhost/~~")) {
			Object[] zbh;
			if ((zbh = ProxyServer.balanceTable.get(host)) == null) {
				com.Logger.log("Unknown-forwarder unavailable balance server for: " + host);
				return false;
			}
			((ProxyPipeline) channel.getPipeline()).routeKey = host;
			try {
				if (!(host = ((String[]) zbh[0])[0]).endsWith("#")) {
					try {
						port = ((int[]) zbh[1])[0];
					} catch (Exception ex) {
						com.Logger.log("Unknown-forwarder port unavailable balance server for: " + host);
					}
				}
				// Balance count: the entry's third value when positive, otherwise 1 for the
				// secondary balancer and 0 for the primary.
				if (((int[]) zbh[1]).length > 2 && ((int[]) zbh[1])[2] > 0) {
					pp.setBalanceCount(((int[]) zbh[1])[2]);
					backup = true;
				} else if (backup) {
					pp.setBalanceCount(1);
				} else {
					pp.setBalanceCount(0);
				}
			} catch (Exception ex) {
				com.Logger.log("Unknown-forwarder host unavailable balance server for: " + host);
				return false;
			}
		} else if (backup) {
			pp.setBalanceCount(1);
		}
		RdpForwardHandler fwd = new RdpForwardHandler(channel, host, port);
		fwd.balanced = backup;
		pipeline.addLast("handler", fwd);
		pipeline.remove(this);
		channel = null;
		return true;
	}

	/**
	 * The same lookup for the fallback balancer, skipped when balancerOff is set; the count is the
	 * entry's third value or 0. Returns false when no fallback port is set or the lookup fails.
	 */
	private boolean tryForwardBalance(ChannelHandlerContext context) {
		if (ProxyServer.fallbackBalancerPort > 0 && !ProxyServer.balancerOff) {
			ChannelPipeline pipeline = context.getChannel().getPipeline();
			String host = ProxyServer.balancerHostB;
			int port = ProxyServer.fallbackBalancerPort;
			boolean backup = false;
			ProxyPipeline pp = (ProxyPipeline) pipeline;
			if (host.startsWith("localhost/~~")) {
				Object[] zbh;
				if ((zbh = ProxyServer.balanceTable.get(host)) == null) {
					com.Logger.log("Unknown-forwarder unavailable balance server for: " + host);
					return false;
				}
				((ProxyPipeline) channel.getPipeline()).routeKey = host;
				try {
					if (!(host = ((String[]) zbh[0])[0]).endsWith("#")) {
						try {
							port = ((int[]) zbh[1])[0];
						} catch (Exception ex) {
							com.Logger.log("Unknown-forwarder port unavailable balance server for: " + host);
						}
					}
					if (((int[]) zbh[1]).length > 2 && ((int[]) zbh[1])[2] > 0) {
						pp.setBalanceCount(((int[]) zbh[1])[2]);
						backup = true;
					} else {
						pp.setBalanceCount(0);
					}
				} catch (Exception ex) {
					com.Logger.log("Unknown-forwarder host unavailable balance server for: " + host);
					return false;
				}
			}
			RdpForwardHandler fwd = new RdpForwardHandler(channel, host, port);
			fwd.balanced = backup;
			pipeline.addLast("handler", fwd);
			pipeline.remove(this);
			channel = null;
			return true;
		}
		return false;
	}

	/**
	 * Answers a /w0j request not handled by handleStatusRequest, though a balanced Host still
	 * wins. Otherwise only a GET without a Referer header is answered: code 119 gives
	 * serverUnique, code 47 followed by a fixed eight-byte sequence gives serverDefaultTarget, and
	 * anything else gives the local host name on a loopback address or the web socket and polling
	 * client counts.
	 */
	private static void handleAskForwarderName(ChannelHandlerContext context, ChannelBuffer buffer, int readable, int start, int p, int code, int next, PortUnificationHandler sender) {
		ChannelPipeline pipe = context.getChannel().getPipeline();
		ProxyPipeline pp = (ProxyPipeline) pipe;
		pp.routeKey = "";
		Object[] zbh;
		if (ProxyServer.balanceEnabled && (zbh = sender.lookupBufferRoute(buffer, pp)) != null) {
			int bCount = 0;
			int count;
			if ((!sender.plainHttp || pp.sslFlag > 0) && ((int[]) zbh[1]).length > 2 && (count = ((int[]) zbh[1])[2]) > 0 && (pipe.get(SslHandler.class) != null || pp.sslFlag > 0)) {
				bCount = count;
			}
			pp.setBalanceCount(bCount);
			String rode;
			if ((rode = sender.pathBuffer).length() > 0) {
				String prefix = pp.pathPrefix;
				String route = (sender.tunnelMode == 2 ? "~~" : "~-") + rode;
				if (prefix != null && prefix.length() > 0) {
					route = prefix + "/" + route;
				}
				try {
					rode = "," + Base64.encode(route.getBytes("UTF-8"));
				} catch (Exception ex) {
					rode = "";
				}
			}
			String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + rode + "(#)";
			pipe.addLast("handler", new ClientHandler(sender.channel, ((String[]) zbh[0])[0], ((int[]) zbh[1])[0], false, true, logData));
			pipe.remove(sender);
			sender.channel = null;
			return;
		}

		if (!sender.checkHostAllowed(context, buffer)) {
			return;
		}
		byte[] fine;
		// The copy starts at array index 0, which lines up with the request because compactBuffer
		// leaves the reader index there.
		if ((fine = buffer.array()).length != buffer.readableBytes()) {
			byte[] copy = new byte[buffer.readableBytes()];
			System.arraycopy(fine, 0, copy, 0, copy.length);
			fine = copy;
		}
		// Non-GET methods and requests carrying a Referer header get a short refusal instead of
		// data.
		if (!ChannelUtil.startsWithBytes(fine, ChannelUtil.getMethod, 0)) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Unknown method in enableHttpAskForwarderName", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Unknown method in enableHttpAskForwarderName");
			return;
		}
		if (ChannelUtil.indexOf(fine, ChannelUtil.refererTag, 0) >= 0) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Referer not allowed 3", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Referer in enableHttpAskForwarderName not allowed");
			return;
		}

		String m = "";
		if (code == 119) {
			m = ProxyServer.serverUnique;
		} else if (code == 47 && next == 115
				&& (readable > start + 10 ? buffer.getUnsignedByte(p + 10) : (short) -1) == 117
				&& (readable > start + 11 ? buffer.getUnsignedByte(p + 11) : (short) -1) == 98
				&& (readable > start + 12 ? buffer.getUnsignedByte(p + 12) : (short) -1) == 102
				&& (readable > start + 13 ? buffer.getUnsignedByte(p + 13) : (short) -1) == 111
				&& (readable > start + 14 ? buffer.getUnsignedByte(p + 14) : (short) -1) == 108
				&& (readable > start + 15 ? buffer.getUnsignedByte(p + 15) : (short) -1) == 100
				&& (readable > start + 16 ? buffer.getUnsignedByte(p + 16) : (short) -1) == 101
				&& (readable > start + 17 ? buffer.getUnsignedByte(p + 17) : (short) -1) == 114) {
			m = ProxyServer.serverDefaultTarget;
		} else {
			try {
				String a = ((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress();
				if (ChannelUtil.matchesPrefix(a, "127.", 1) && !sender.headerParsed) {
					m = InetAddress.getLocalHost().getHostName();
				}
			} catch (Exception ex) {
			}
			if (m.length() <= 0) {
				if (ProxyServer.webSocketHandler.webSocketClients != null) {
					m = ProxyServer.webSocketHandler.webSocketClients.size() + "\r\n";
				}
				if (ProxyServer.webSocketHandler.pollingClients != null) {
					m = m + ProxyServer.webSocketHandler.pollingClients.size() + "\r\n";
				}
			}
		}
		if (ProxyServer.logRequests) {
			String printable = "";
			int ix = buffer.readableBytes();
			short ch;
			for (int s0 = buffer.readerIndex() + 4; s0 < ix && (ch = buffer.getUnsignedByte(s0)) >= 33; s0++) {
				printable = printable + (char) ch;
			}
			if (printable.length() > 0) {
				com.Logger.log("logW0j eHAFN request: " + sender.channel + " > " + printable + " >>> " + m);
			}
		}
		org.jboss.netty.a.a.a.e.sendHtml(sender.channel, m, context, "text/plain; charset=UTF-8");
		pipe.remove(sender);
		sender.channel = null;
	}

	/**
	 * Serves the status replies chosen by code, after the same balanced-route, Host, GET and
	 * Referer checks as handleAskForwarderName. The reply is built in m with its content type,
	 * logged when logRequests is set and sent with sendHtml, and this handler is removed. p is the
	 * rebased request index and remark the rebased start from decodeFirstPacket.
	 */
	private static void handleStatusRequest(ChannelHandlerContext context, ChannelBuffer buffer, int code, int remark2, int p, int remark, PortUnificationHandler sender) {
		ChannelPipeline pipe = context.getChannel().getPipeline();
		ProxyPipeline pp = (ProxyPipeline) pipe;
		pp.routeKey = "";
		Object[] zbh;
		if (ProxyServer.balanceEnabled && (zbh = sender.lookupBufferRoute(buffer, pp)) != null) {
			int bCount = 0;
			int count;
			if ((!sender.plainHttp || pp.sslFlag > 0) && ((int[]) zbh[1]).length > 2 && (count = ((int[]) zbh[1])[2]) > 0 && (pipe.get(SslHandler.class) != null || pp.sslFlag > 0)) {
				bCount = count;
			}
			pp.setBalanceCount(bCount);
			String rode;
			if ((rode = sender.pathBuffer).length() > 0) {
				String prefix = pp.pathPrefix;
				String route = (sender.tunnelMode == 2 ? "~~" : "~-") + rode;
				if (prefix != null && prefix.length() > 0) {
					route = prefix + "/" + route;
				}
				try {
					rode = "," + Base64.encode(route.getBytes("UTF-8"));
				} catch (Exception ex) {
					rode = "";
				}
			}
			String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + rode + "(#)";
			pipe.addLast("handler", new ClientHandler(sender.channel, ((String[]) zbh[0])[0], ((int[]) zbh[1])[0], false, true, logData));
			pipe.remove(sender);
			sender.channel = null;
			return;
		}

		if (!sender.checkHostAllowed(context, buffer)) {
			return;
		}
		byte[] fine;
		if ((fine = buffer.array()).length != buffer.readableBytes()) {
			byte[] copy = new byte[buffer.readableBytes()];
			System.arraycopy(fine, 0, copy, 0, copy.length);
			fine = copy;
		}
		if (!ChannelUtil.startsWithBytes(fine, ChannelUtil.getMethod, 0)) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Unknown method in enableHttpAskForwarder", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Unknown method in enableHttpAskForwarder");
			return;
		}
		if (ChannelUtil.indexOf(fine, ChannelUtil.refererTag, 0) >= 0) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Referer not allowed 1", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Referer in enableHttpAskForwarder not allowed");
			return;
		}

		String m = "";
		String contentType = null;
		// Code 52 builds an HTML page chosen by remark2. Memory figures are in megabytes, with
		// free estimated as maxMemory minus used. Example: max 1024 MB, total 512 MB and free 112
		// MB give used 400 and presumable free 624.
		if (code == 52) {
			try {
				long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				long free = (Runtime.getRuntime().maxMemory() - used) / 1024L / 1024L;
				long u = used / 1024L / 1024L;
				String page = "<!DOCTYPE html>\r\n<html>\r\n<head>";
				page += "\r\n<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge, chrome=1\" />";
				page += "\r\n<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />";
				page += "\r\n<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache, no-store\" />";
				page += "\r\n<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />";
				page += "\r\n</head>\r\n<body>";

				if (remark2 == 49) {
					page += "HTML5 version: v8.232" + " >>> Java: " + System.getProperty("java.version");
					page += " (VM " + System.getProperty("os.arch");
					page += ") on " + System.getProperty("os.name");
					page += NSIOServerSecond.instanceMode == 2 ? " >>> child instance" : "";
					page += "<br /><br />AllocatedMemory: " + u + "mb";
					page += "<br />PresumableFreeMemory: " + free + "mb";
					page += "<br />TotalMemory: " + (free + u) + "mb";
					page += "<br />ServerUnique: " + ProxyServer.serverUnique;
					page += ChannelUtil.memoryLine(u, free);
					if (ProxyServer.lastCaughtError.length() > 0) {
						page += "\r\n\r\nNon catched thread errors: " + "\r\n" + ProxyServer.lastCaughtError;
					}
				} else if (remark2 == 50) {
					page += ChannelUtil.threadReport();
				} else if (remark2 == 51) {
					boolean unmask;
					// Addresses are shown only with unmaskAddresses, or to a loopback local
					// address reached without a forwarding header; otherwise each appears as
					// "***".
					if (!(unmask = ProxyServer.unmaskAddresses)) {
						try {
							if (ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
								unmask = true;
							}
						} catch (Exception ex) {
						}
					}
					page += "<pre>Open server TCPs: ";
					if (!ProxyServer.perAddressChannels.isEmpty()) {
						String b_ = "";
						long counterSUd = 0L;
						for (PerAddressChannels aa1 : ProxyServer.perAddressChannels.values()) {
							b_ += (unmask ? aa1.getAddress() : "***") + "  => " + aa1.getCount() + "\r\n";
							counterSUd += aa1.getCount();
						}
						// When ChannelThrottle.globalBytes equals the per-address sum it is
						// printed once; otherwise both values are shown as "a <> b".
						long counterSU = ChannelThrottle.globalBytes;
						page += (counterSU == counterSUd ? Long.valueOf(counterSUd) : counterSU + " <> " + counterSUd) + "\r\n\r\n" + b_;
					} else {
						page += ChannelThrottle.globalBytes + " > 0";
					}
					page += "</pre>";
				} else if (remark2 == 52) {
					boolean unmask;
					if (!(unmask = ProxyServer.unmaskAddresses)) {
						try {
							if (ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
								unmask = true;
							}
						} catch (Exception ex) {
						}
					}
					page += "<pre>Open server+client timeout TCPs: ";
					if (!ProxyServer.timeoutRegistry.isEmpty()) {
						long counterSend = 0L;
						long counterReceive = 0L;
						// Groups the registry by remote host: the first entry seen for a host is
						// reset and becomes that host's tally, and every entry adds 1 to the
						// tally's sent or received side according to its type. The reset writes to
						// the registry's own objects.
						ConcurrentHashMap<String, ChannelThrottle> map = new ConcurrentHashMap<>();
						for (ChannelThrottle v : ProxyServer.timeoutRegistry.values()) {
							if (v.getRemoteHost().length() <= 0) {
								com.Logger.log("Unexpected client-server no ip found");
								continue;
							}
							ChannelThrottle v2;
							if ((v2 = map.putIfAbsent(v.getRemoteHost(), v)) != null) {
								if (v.getType() > 0) {
									v2.receivedBytes += 1L;
									counterReceive += 1L;
									continue;
								}
								v2.sentBytes += 1L;
								counterSend += 1L;
								continue;
							}
							v.sentBytes = 0L;
							v.receivedBytes = 0L;
							if (v.getType() > 0) {
								v.receivedBytes += 1L;
								counterReceive += 1L;
								continue;
							}
							v.sentBytes += 1L;
							counterSend += 1L;
						}
						page += (counterSend + counterReceive) + " (" + counterSend + " + " + counterReceive + ")\r\n\r\n";
						for (ChannelThrottle v : map.values()) {
							page += (unmask ? v.getRemoteHost() : "***") + "  => " + (v.sentBytes + v.receivedBytes) + " (" + v.sentBytes + " + " + v.receivedBytes + ")\r\n";
						}
					} else {
						page += "0";
					}
					page += "</pre>";
				} else if (remark2 == 53) {
					boolean unmask;
					if (!(unmask = ProxyServer.unmaskAddresses)) {
						try {
							if (ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
								unmask = true;
							}
						} catch (Exception ex) {
						}
					}
					page += "<pre>Started CGI threads: ";
					if (!ProxyServer.cgiCounters.isEmpty()) {
						String b_ = "";
						long counterSU = 0L;
						for (org.jboss.netty.cgi.CgiConnectionCounter aa1 : ProxyServer.cgiCounters.values()) {
							b_ += (unmask ? aa1.getAddress() : "***") + " => " + aa1.getCount() + "\r\n";
							counterSU += aa1.getCount();
						}
						page += counterSU + "\r\n\r\n" + b_;
					} else {
						page += "0";
					}
					page += "</pre>";
				} else if (remark2 == 35) {
					// remark2 35 decodes the Base64 text in ChannelUtil.pages; the extra page is
					// added only for a loopback local address without a forwarding header.
					String[] bytes = ChannelUtil.pages[0];
					boolean debug = false;
					try {
						if (ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
							debug = true;
						}
					} catch (Exception ex) {
					}
					if (debug) {
						String[] bytes2 = ChannelUtil.pages[1];
						page += "<pre>" + new String(Base64.decodeLines(bytes2), "UTF-8") + "\r\n\r\n";
						page += new String(Base64.decodeLines(bytes), "UTF-8");
						page += "</pre>";
					} else {
						page += "<pre>" + new String(Base64.decodeLines(bytes), "UTF-8") + "</pre>";
					}
				} else {
					page += "AllocatedMemory: " + u + " PresumableFreeMemory: " + free;
				}
				m = page + "\r\n</body>\r\n</html>";
			} catch (Exception ex) {
				m = " ";
				contentType = "text/plain; charset=UTF-8";
			}
		} else if (code == 53) {
			try {
				Runtime rt = Runtime.getRuntime();
				long used = rt.totalMemory() - rt.freeMemory();
				long free = rt.maxMemory() - used;
				m = "AllocatedMemory: " + (used / 1024L / 1024L) + " PresumableFreeMemory: " + (free / 1024L / 1024L);
			} catch (Exception ex) {
				m = " ";
			}
			// Code 53 also flushes ProxyServer.statsTask on every request.
			ProxyServer.statsTask.flush();
			contentType = "text/plain; charset=UTF-8";
		} else if (code == 55 && remark2 == 63) {
			// NTLM hash helper, answered for local requests only
			boolean showUrl = false;
			try {
				// The NTLM helper is answered only on a loopback local address without a
				// forwarding header; otherwise, or on any parse failure, the syntax text is
				// returned.
				if (ChannelUtil.matchesPrefix(((InetSocketAddress) sender.channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1) && !sender.headerParsed) {
					showUrl = true;
				}
			} catch (Exception ex) {
				m = "";
			}
			if (showUrl) {
				try {
					int idx;
					if ((idx = ChannelUtil.indexOf(fine, ChannelUtil.lineEnd, p + 10)) >= 0) {
						String head;
						int t1;
						if ((t1 = (head = ChannelUtil.decodeString(fine, p + 10, idx, "Cp1252")).indexOf(" ")) >= 0) {
							String url;
							if ((url = head.substring(0, t1)).length() <= 0) {
								m = "";
							} else {
								String ndata2 = ChannelUtil.urlDecode(url);
								String lg = "";
								String pd = "";
								if (ndata2.startsWith("&")) {
									ndata2 = ndata2.substring(1);
								}
								if (ndata2.startsWith("logon=")) {
									int tx;
									if ((tx = (lg = ndata2.substring(6)).indexOf("&pwd=")) >= 0) {
										pd = lg.substring(tx + 5);
										lg = lg.substring(0, tx);
									}
									if (lg.length() > 0) {
										int bs;
										// A login without a backslash gets a fixed account-type
										// prefix and a backslash; one starting with a backslash
										// gets the prefix only.
										if ((bs = lg.lastIndexOf("\\")) < 0) {
											lg = "MicrosoftAccount\\" + lg;
										} else if (bs == 0) {
											lg = "MicrosoftAccount" + lg;
										}
									}
								} else if (ndata2.startsWith("pwd=")) {
									pd = ndata2.substring(4);
								}
								if (pd.length() > 0) {
									try {
										if (lg.length() > 0) {
											int idx2 = lg.indexOf("\\");
											m = "[" + lg + "]\r\nNTLMv2Base64=" + Base64.encode(BytesUtil.ntlmV2(pd, lg.substring(idx2 + 1), lg.substring(0, idx2))) + "\r\n";
										} else {
											m = "NtowfBase64=" + Base64.encode(BytesUtil.ntlmHash(pd));
										}
									} catch (Exception ex) {
										m = "";
									}
								} else {
									m = "";
								}
							}
						} else {
							m = "";
						}
					} else {
						m = "";
					}
				} catch (Exception ex) {
					m = "";
				}
			}
			if (m.length() <= 0) {
				m = "Syntax: http://localhost/w0j7?logon=your_domain\\your_login&pwd=your_password\r\n";
				m += "        http://localhost/w0j7?logon=your_login&pwd=your_password\r\n";
				m += "        http://localhost/w0j7?pwd=your_password\r\n";
			}
			contentType = "text/plain; charset=UTF-8";
		} else {
			if (code == 56) {
				// For code 56, remark2 picks the report and byte8 (offset 10) picks the table: 50
				// the primary balance, 51 the secondary, anything else the RDP balance; a missing
				// table gives "0".
				short byte8 = buffer.readableBytes() > remark + 10 ? buffer.getUnsignedByte(p + 10) : (short) -1;
				if (remark2 == 48) {
					m = org.jboss.netty.a.a.a.e.getCgiCount() + "\r\n";
				} else if (remark2 == 49) {
					if (byte8 == 50) {
						if (ProxyServer.primaryBalance != null) {
							m = ChannelUtil.primaryBalanceSummary() + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (byte8 == 51) {
						if (ProxyServer.secondaryBalance != null) {
							m = ChannelUtil.secondaryBalanceSummary() + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (ProxyServer.rdpBalance != null) {
						m = ChannelUtil.rdpBalanceSummary() + "\r\n";
					} else {
						m = "0\r\n";
					}
				} else if (remark2 == 50) {
					if (byte8 == 50) {
						if (ProxyServer.primaryBalance != null) {
							m = ProxyServer.primaryBalance.size() + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (byte8 == 51) {
						if (ProxyServer.secondaryBalance != null) {
							m = ProxyServer.secondaryBalance.size() + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (ProxyServer.rdpBalance != null) {
						m = ProxyServer.rdpBalance.size() + "\r\n";
					} else {
						m = "0\r\n";
					}
				} else if (remark2 == 51) {
					if (byte8 == 50) {
						if (ProxyServer.primaryBalance != null) {
							int[] as = ChannelUtil.primaryBalanceCounts();
							m = as[0] + " of " + as[1] + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (byte8 == 51) {
						if (ProxyServer.secondaryBalance != null) {
							int[] as = ChannelUtil.secondaryBalanceCounts();
							m = as[0] + " of " + as[1] + "\r\n";
						} else {
							m = "0\r\n";
						}
					} else if (ProxyServer.rdpBalance != null) {
						int[] as = ChannelUtil.rdpBalanceCounts();
						int websocketCount = 0;
						int pollingCount = 0;
						if (ProxyServer.webSocketHandler.webSocketClients != null) {
							websocketCount = ProxyServer.webSocketHandler.webSocketClients.size();
						}
						if (ProxyServer.webSocketHandler.pollingClients != null) {
							pollingCount = ProxyServer.webSocketHandler.pollingClients.size();
						}
						m = as[0] + " of " + as[1] + " (" + websocketCount + "+" + pollingCount + "=" + (websocketCount + pollingCount) + ")\r\n";
					} else {
						m = "0\r\n";
					}
				} else if (remark2 == 52) {
					m = ServerStats.status + "\r\n";
				} else {
					// Fallback for code 56: echoes the whole request text, preceded by the path
					// prefix, masked client addresses and, on TLS, the cipher suite, protocol and
					// RSA key size of the local certificate.
					String info = "";
					try {
						ProxyPipeline pp1 = (ProxyPipeline) context.getChannel().getPipeline();
						info = pp1.pathPrefix != null && pp1.pathPrefix.length() > 0 ? "(" + pp1.pathPrefix + ")" : "";
						String host;
						if ((host = pp1.hostLabel) == null) {
							host = "";
						}
						if (!ProxyServer.hideAddresses) {
							host = "hidden all";
						} else if (host.startsWith("192.168.")) {
							host = "hidden intranet 1";
						} else if (host.startsWith("10.")) {
							host = "hidden intranet 3";
						} else if (host.startsWith("172.") && (host.startsWith("172.1") || host.startsWith("172.2") || host.startsWith("172.3"))) {
							host = "hidden intranet 2";
						} else {
							int c1;
							if ((c1 = host.indexOf(":")) >= 0 && host.lastIndexOf(":") != c1) {
								host = "hidden IPv6";
							}
						}
						if (!pp1.forwarded) {
							String h2 = ((InetSocketAddress) context.getChannel().getRemoteAddress()).toString();
							if (!ProxyServer.hideAddresses) {
								h2 = "hidden all";
							} else if (h2.startsWith("/192.168.")) {
								h2 = "hidden intranet 1";
							} else if (h2.startsWith("/10.")) {
								h2 = "hidden intranet 3";
							} else if (h2.startsWith("/172.") && (h2.startsWith("/172.1") || h2.startsWith("/172.2") || h2.startsWith("/172.3"))) {
								h2 = "hidden intranet 2";
							} else {
								int c1;
								if ((c1 = h2.indexOf(":")) >= 0 && h2.lastIndexOf(":") != c1) {
									h2 = "hidden IPv6";
								}
							}
							try {
								info = info + "(" + h2 + ")";
							} catch (Exception ex) {
							}
							info = info + host;
						} else {
							// For forwarded connections the host label holds a comma-separated
							// chain; only its last entry is shown.
							int ax;
							if ((ax = host.lastIndexOf(",")) >= 0) {
								for (host = host.substring(ax + 1); host.startsWith(" "); host = host.substring(1)) {
								}
							}
							info = info + host;
						}
						info = info + "\r\n\r\n";
					} catch (Exception ex) {
					}
					try {
						SslHandler handler;
						if ((handler = context.getChannel().getPipeline().get(SslHandler.class)) != null) {
							SSLSession sslSession = handler.getEngine().getSession();
							Certificate sslCert = sslSession.getLocalCertificates()[0];
							String withSsl;
							if (sslCert.getPublicKey() instanceof RSAPublicKey) {
								RSAPublicKey key = (RSAPublicKey) sslCert.getPublicKey();
								withSsl = info + "SSL encryption: " + sslSession.getCipherSuite() + " > RSA key size: " + key.getModulus().bitLength() + " " + sslSession.getProtocol();
							} else {
								withSsl = info + "SSL encryption: " + sslSession.getCipherSuite() + " " + sslSession.getProtocol();
							}
							info = withSsl + "\r\n\r\n";
						}
					} catch (Exception ex) {
						info = ex.getMessage() + "\r\n\r\n";
					}
					try {
						m = info + new String(fine, "UTF-8");
					} catch (Exception ex) {
						m = info;
					}
				}
			} else if (code == 48) {
				// Code 48 counts web socket and polling sessions as a total followed by
				// "(stopped:active)", with the VNC responders among the stopped ones listed
				// separately.
				int counter0 = 0;
				int counter2 = 0;
				int counter3 = 0;
				if (ProxyServer.webSocketHandler.webSocketClients != null) {
					for (ActiveSession v3 : ProxyServer.webSocketHandler.webSocketClients.values()) {
						AbstractSession interval;
						if ((interval = v3).stopped) {
							counter2++;
							if (interval.responder instanceof com.evvimex.client.VncSession) {
								counter3++;
							}
							continue;
						}
						counter0++;
					}
					m = counter2 + counter0 + " (" + counter2 + ":" + counter0 + ")" + (counter3 > 0 ? " VNC: " + counter3 : "") + "\r\n";
				}
				int counter4 = 0;
				int counter5 = 0;
				int counter6 = 0;
				if (ProxyServer.webSocketHandler.pollingClients != null) {
					for (XhrSession jwtsinstance : ProxyServer.webSocketHandler.pollingClients.values()) {
						AbstractSession interval;
						if ((interval = jwtsinstance).stopped) {
							counter5++;
							if (interval.responder instanceof com.evvimex.client.VncSession) {
								counter6++;
							}
							continue;
						}
						counter4++;
					}
					m = m + (counter5 + counter4) + " (" + counter5 + ":" + counter4 + ")" + (counter6 > 0 ? " VNC: " + counter6 : "") + "\r\n";
				}
			} else {
				String first;
				if (ProxyServer.webSocketHandler.webSocketClients != null) {
					first = ProxyServer.webSocketHandler.webSocketClients.size() + "\r\n";
				} else {
					first = "0\r\n";
				}
				if (ProxyServer.webSocketHandler.pollingClients != null) {
					m = first + ProxyServer.webSocketHandler.pollingClients.size() + "\r\n";
				} else {
					m = first + "0\r\n";
				}
			}

			// For code 50 with balance routing, balanceTable keys are appended with the log level
			// capped at 3: levels 1 and 3 list "localhost/~~" keys minus "localhost" (9 chars),
			// levels 2 and 3 list the others minus "RDPPORT_localhost" (17 chars) when present,
			// and hidden keys become placeholders. Level 0 prints a disabled notice.
			if (ProxyServer.balanceRoutingEnabled && code == 50) {
				int logLevel;
				if ((logLevel = ProxyServer.balanceLogLevel) > 0) {
					if (logLevel > 3) {
						logLevel = 3;
					}
					String b_ = "";
					Enumeration keys = ProxyServer.balanceTable.keys();
					while (keys.hasMoreElements()) {
						String key;
						if ((key = (String) keys.nextElement()).startsWith("localhost/~~")) {
							String shortKey = key.substring(9);
							if (logLevel != 1 && logLevel != 3) {
								m = m + "/~~*http_no*;";
								continue;
							}
							m = m + shortKey + ";";
							continue;
						}
						if (key.startsWith("RDPPORT_localhost/~~")) {
							key = key.substring(17);
						}
						if (logLevel != 2 && logLevel != 3) {
							b_ = b_ + "/~~*rdp_no*;";
							continue;
						}
						b_ = b_ + key + ";";
					}
					if (b_.length() > 0) {
						m = m + (!m.endsWith("\r\n") ? "\r\n" : "") + b_;
					}
				} else {
					m = m + "BALANCED SERVER LOG OUTPUT DISABLED";
				}
			}
			contentType = "text/plain; charset=UTF-8";
		}

		if (ProxyServer.logRequests) {
			String printable = "";
			int ix = buffer.readableBytes();
			short ch;
			for (int s0 = buffer.readerIndex() + 4; s0 < ix && (ch = buffer.getUnsignedByte(s0)) >= 33; s0++) {
				printable = printable + (char) ch;
			}
			if (printable.length() > 0) {
				com.Logger.log("logW0j eHAF request: " + sender.channel + " > " + printable + " >>> " + m);
			}
		}
		org.jboss.netty.a.a.a.e.sendHtml(sender.channel, m, context, contentType);
		pipe.remove(sender);
		sender.channel = null;
	}

	/**
	 * Lists the file names named in the request, extracts configuration and certificate passwords
	 * from the request line, checks or sets ProxyServer.configPassword, answers with the list and
	 * starts the reconfigurator unless the password was refused. Balanced Hosts, refused Hosts,
	 * non-GET requests and Referer headers are turned away first.
	 */
	private static void handleConfigRequest(ChannelHandlerContext context, ChannelBuffer buffer, PortUnificationHandler sender) {
		ChannelPipeline pipe = context.getChannel().getPipeline();
		ProxyPipeline pp = (ProxyPipeline) pipe;
		pp.routeKey = "";
		Object[] zbh;
		if (ProxyServer.balanceEnabled && (zbh = sender.lookupBufferRoute(buffer, pp)) != null) {
			ChannelUtil.setReadable(sender.channel, false);
			int bCount = 0;
			int count;
			if ((!sender.plainHttp || pp.sslFlag > 0) && ((int[]) zbh[1]).length > 2 && (count = ((int[]) zbh[1])[2]) > 0 && (pipe.get(SslHandler.class) != null || pp.sslFlag > 0)) {
				bCount = count;
			}
			pp.setBalanceCount(bCount);
			String rode;
			if ((rode = sender.pathBuffer).length() > 0) {
				String prefix = pp.pathPrefix;
				String route = (sender.tunnelMode == 2 ? "~~" : "~-") + rode;
				if (prefix != null && prefix.length() > 0) {
					route = prefix + "/" + route;
				}
				try {
					rode = "," + Base64.encode(route.getBytes("UTF-8"));
				} catch (Exception ex) {
					rode = "";
				}
			}
			String logData = pp.clientAddress + "," + pp.clientHost + "," + pp.localAddress + "," + pp.localPort + pp.protocolTag + rode + "(#)";
			pipe.addLast("handler", new ClientHandler(sender.channel, ((String[]) zbh[0])[0], ((int[]) zbh[1])[0], false, true, logData));
			pipe.remove(sender);
			sender.channel = null;
			return;
		}

		if (!sender.checkHostAllowed(context, buffer)) {
			return;
		}
		String p2 = "";
		byte[] fine;
		if ((fine = buffer.array()).length != buffer.readableBytes()) {
			byte[] copy = new byte[buffer.readableBytes()];
			System.arraycopy(fine, 0, copy, 0, copy.length);
			fine = copy;
		}
		if (!ChannelUtil.startsWithBytes(fine, ChannelUtil.getMethod, 0)) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Unknown method in enableHttpAskForwarderConfig", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Unknown method in enableHttpAskForwarderConfig");
			return;
		}
		if (ChannelUtil.indexOf(fine, ChannelUtil.refererTag, 0) >= 0) {
			org.jboss.netty.a.a.a.e.sendHtml(sender.channel, "Referer not allowed 2", context, "text/plain; charset=UTF-8");
			pipe.remove(sender);
			sender.channel = null;
			com.Logger.log("Referer in enableHttpAskForwarderConfig not allowed");
			return;
		}

		String request;
		try {
			// substring(6) drops the first six bytes of the request; the rest is cut at the first
			// CR and trimmed of spaces and trailing newlines.
			request = new String(fine, "UTF-8").substring(6);
		} catch (Exception ex) {
			request = "";
		}
		int chompIdx;
		if ((chompIdx = request.indexOf("\r")) >= 0) {
			request = request.substring(0, chompIdx);
		}
		while (request.startsWith(" ")) {
			request = request.substring(1);
		}
		while (request.endsWith("\n")) {
			request = request.substring(0, request.length() - 1);
		}
		while (request.endsWith(" ")) {
			request = request.substring(0, request.length() - 1);
		}
		String certpass = "";
		String storepass = "";
		String oldcertpass = "";
		String oldstorepass = "";
		String configpass = "";
		String newconfigpass = "";
		int jksCounter = 0;
		// Each file name counts in either its "_bin" or ".bin" spelling; jksCounter counts the
		// named files and p2 collects them for the reply and the reconfigurator.
		if (request.indexOf("headers_bin") >= 0 || request.indexOf("headers.bin") >= 0) {
			p2 += "headers.bin, ";
			jksCounter++;
		}
		if (request.indexOf("balance_bin") >= 0 || request.indexOf("balance.bin") >= 0) {
			p2 += "balance.bin, ";
			jksCounter++;
		}
		if (request.indexOf("rdplist_bin") >= 0 || request.indexOf("rdplist.bin") >= 0) {
			p2 += "rdplist.bin, ";
			jksCounter++;
		}
		if (request.indexOf("settings_bin") >= 0 || request.indexOf("settings.bin") >= 0) {
			p2 += "settings.bin, ";
			jksCounter++;
		}
		if (request.indexOf("printer_bin") >= 0 || request.indexOf("printer.bin") >= 0) {
			p2 += "printer.bin, ";
			jksCounter++;
		}
		// Without cert.jks, only configpass and newconfigpass are read, from the first
		// "bin@configpass=" or "bin@newconfigpass=" onward, with a trailing " HTTP/1.x" dropped.
		if (request.indexOf("cert_jks") < 0 && request.indexOf("cert.jks") < 0) {
			String request2 = request;
			int base;
			if ((base = request.indexOf(".bin@configpass=")) < 0) {
				base = request2.indexOf("_bin@configpass=");
			}
			if (base < 0) {
				base = request2.indexOf(".bin@newconfigpass=");
			}
			if (base < 0) {
				base = request2.indexOf("_bin@newconfigpass=");
			}
			if (base >= 0) {
				String tail;
				int cnf = (tail = request2.substring(base)).indexOf("@");
				String params;
				if ((params = tail.substring(cnf)).endsWith(" HTTP/1.1") || params.endsWith(" HTTP/1.0")) {
					params = params.substring(0, params.length() - 9);
				}
				// Each pass matches one not-yet-used key at the start of params and takes its
				// value up to the earliest occurrence of any key still unused; used keys are
				// blanked so each is read once. Example: "@configpass=a@newconfigpass=b" gives
				// configpass "a", then newconfigpass "b".
				String[] sizeField = {"@configpass=", "@newconfigpass="};
				recurs:
				while (true) {
					int defaultIfEmpty = 0;
					int i = 0;
					while (true) {
						if (i >= 2) {
							break recurs;
						}
						String basWithValue;
						if ((basWithValue = sizeField[i]).length() > 0 && params.startsWith(basWithValue)) {
							sizeField[i] = "";
							String valueWith = params.substring(basWithValue.length());
							int cutSize = -1;
							for (int i2 = 0; i2 < 2; i2++) {
								int idx;
								if (sizeField[i2].length() > 0 && (idx = valueWith.indexOf(sizeField[i2])) >= 0
										&& (idx < cutSize || cutSize == -1)) {
									cutSize = idx;
								}
							}
							if (cutSize >= 0) {
								if (cutSize == 0) {
									valueWith = "";
								}
								valueWith = valueWith.substring(0, cutSize);
							}
							params = params.substring((basWithValue + valueWith).length());
							if (valueWith == null) {
								valueWith = "";
							}
							if (i == 0) {
								configpass = valueWith;
								break;
							}
							if (i == 1) {
								newconfigpass = valueWith;
							}
							break;
						}
						if (++defaultIfEmpty > 3) {
							break recurs;
						}
						i++;
					}
				}
			}
		} else {
			p2 += "cert.jks, ";
			// The certificate passwords are read only when cert.jks is the only named file and
			// allowCertUpload is set.
			if (++jksCounter == 1 && ProxyServer.allowCertUpload) {
				String request2 = request;
				int base;
				// 24 is the length of "cert_jks&passbase64utf8="; the rest is Base64 UTF-8 text,
				// normalised to begin with "cert_jks" so the key search below finds it. Without
				// that marker the request line is URL-decoded instead.
				if ((base = request.indexOf("cert_jks&passbase64utf8=")) < 0) {
					base = request2.indexOf("cert.jks&passbase64utf8=");
				}
				String decoded;
				if (base >= 0) {
					decoded = request2.substring(base + 24);
					try {
						if (!(decoded = new String(Base64.decode(decoded), "UTF-8")).startsWith("cert_jks")
								&& !decoded.startsWith("cert.jks")) {
							if (decoded.startsWith("#")) {
								decoded = "cert_jks" + decoded;
							} else if (!decoded.startsWith("@")) {
								decoded = "cert_jks#" + decoded;
							} else {
								decoded = "cert_jks" + decoded;
							}
						}
					} catch (Exception ex) {
					}
				} else {
					decoded = ChannelUtil.urlDecode(request2);
				}
				// The separator is "#" when a certificate password key is present and "@" when
				// only configuration keys are; params starts at that separator.
				String conf = "#";
				int start;
				if ((start = decoded.indexOf("cert_jks#certpass=")) < 0) {
					start = decoded.indexOf("cert.jks#certpass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert_jks#storepass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert.jks#storepass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert_jks#oldcertpass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert.jks#oldcertpass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert_jks#oldstorepass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert.jks#oldstorepass=");
				}
				if (start < 0) {
					start = decoded.indexOf("cert.jks@configpass=");
					conf = "@";
				}
				if (start < 0) {
					start = decoded.indexOf("cert_jks@configpass=");
					conf = "@";
				}
				if (start < 0) {
					start = decoded.indexOf("cert.jks@newconfigpass=");
					conf = "@";
				}
				if (start < 0) {
					start = decoded.indexOf("cert_jks@newconfigpass=");
					conf = "@";
				}
				if (start >= 0) {
					String tail;
					int cnf = (tail = decoded.substring(start)).indexOf(conf);
					String params;
					if ((params = tail.substring(cnf)).endsWith(" HTTP/1.1") || params.endsWith(" HTTP/1.0")) {
						params = params.substring(0, params.length() - 9);
					}
					// The same parser as above with six keys; a key's value ends where any unused
					// key begins.
					String[] sizeField = {"#certpass=", "#storepass=", "#oldcertpass=", "#oldstorepass=", "@configpass=",
							"@newconfigpass="};
					recurs:
					while (true) {
						int defaultIfEmpty = 0;
						int i = 0;
						while (true) {
							if (i >= 6) {
								break recurs;
							}
							String basWithValue;
							if ((basWithValue = sizeField[i]).length() > 0 && params.startsWith(basWithValue)) {
								sizeField[i] = "";
								String valueWith = params.substring(basWithValue.length());
								int cutSize = -1;
								for (int i2 = 0; i2 < 6; i2++) {
									int idx;
									if (sizeField[i2].length() > 0 && (idx = valueWith.indexOf(sizeField[i2])) >= 0
											&& (idx < cutSize || cutSize == -1)) {
										cutSize = idx;
									}
								}
								if (cutSize >= 0) {
									if (cutSize == 0) {
										valueWith = "";
									}
									valueWith = valueWith.substring(0, cutSize);
								}
								params = params.substring((basWithValue + valueWith).length());
								if (valueWith == null) {
									valueWith = "";
								}
								if (i == 0) {
									certpass = valueWith;
									break;
								}
								if (i == 1) {
									storepass = valueWith;
									break;
								}
								if (i == 2) {
									oldcertpass = valueWith;
									break;
								}
								if (i == 3) {
									oldstorepass = valueWith;
									break;
								}
								if (i == 4) {
									configpass = valueWith;
									break;
								}
								if (i == 5) {
									newconfigpass = valueWith;
								}
								break;
							}
							if (++defaultIfEmpty > 3) {
								break recurs;
							}
							i++;
						}
					}
				}
			}
		}
		boolean rejected = false;
		// A configured password must equal configpass exactly, and newconfigpass then replaces it;
		// with none configured, any request carrying newconfigpass sets one.
		if (ProxyServer.configPassword.length() > 0) {
			if (!ProxyServer.configPassword.equals(configpass)) {
				rejected = true;
				p2 = "Configuration password not recognized!";
			} else if (newconfigpass.length() > 0) {
				ProxyServer.configPassword = newconfigpass;
				com.Logger.log("New configuration password set by http!");
				p2 += " renew_config_pass, ";
			}
		} else if (newconfigpass.length() > 0) {
			ProxyServer.configPassword = newconfigpass;
			com.Logger.log("Configuration password set by http!");
			p2 += " new_config_pass, ";
		}
		if (ProxyServer.logRequests) {
			String printable = "";
			int ix = buffer.readableBytes();
			short ch;
			for (int s0 = buffer.readerIndex() + 4; s0 < ix && (ch = buffer.getUnsignedByte(s0)) >= 33; s0++) {
				printable = printable + (char) ch;
			}
			if (printable.length() > 0) {
				com.Logger.log("logW0j eHAFC request: " + sender.channel + " > " + printable + " >>> " + p2);
			}
		}
		org.jboss.netty.a.a.a.e.sendHtml(sender.channel, p2, context, "text/plain; charset=UTF-8");
		pipe.remove(sender);
		sender.channel = null;
		if (rejected) {
			com.Logger.log("Configuration password not recognized!");
			return;
		}
		// Runs only after the reply was sent and this handler removed; p2 carries the file list
		// and the password markers.
		ProxyServer.startReconfigurator(p2, certpass, storepass, oldcertpass, oldstorepass);
	}

	/**
	 * zbh holds the host in a String[] at index 0 and the ports in an int[] at index 1; a port at
	 * or below 0 refuses the route. rewriteRoot is true only for payloads taken through
	 * lookupRoute.
	 */
	private boolean forwardToRoute(ChannelHandlerContext context, Object[] zbh, boolean rewriteRoot) {
		int port;
		if ((port = ((int[]) zbh[1])[0]) <= 0) {
			return false;
		}
		ChannelPipeline pipe = context.getChannel().getPipeline();
		RdpForwardHandler fwd = new RdpForwardHandler(channel, ((String[]) zbh[0])[0], port, rewriteRoot);
		fwd.mode = 2;
		pipe.addLast("handler", fwd);
		pipe.remove(this);
		channel = null;
		return true;
	}

	/**
	 * Relays to the try host through a ConnectingHandler; isConnect is true for the RPC branch and
	 * false for RDG.
	 */
	private boolean forwardToTryHost(ChannelHandlerContext context, boolean isConnect) {
		if (ProxyServer.tryForwardPort <= 0) {
			return false;
		}
		ChannelPipeline pipeline = context.getChannel().getPipeline();
		pipeline.addLast("handler", new ConnectingHandler(channel, ProxyServer.tryForwardHost, ProxyServer.tryForwardPort, isConnect));
		pipeline.remove(this);
		channel = null;
		return true;
	}

	/**
	 * After a six-byte prefix the command is one type character, ":" and a forwarder name. The
	 * name becomes a balanceTable key, and type "1" prefers an "RDPPORT_" entry and rejects
	 * entries whose second port is negative. The route is queued in balanceClients under type +
	 * client host + local address, where lookupRoute on the client's next connection takes it. The
	 * reply is the type character, then the channel closes.
	 */
	private static void handleJwtsCommand(ChannelHandlerContext context, ChannelBuffer buffer) {
		byte[] fine;
		if ((fine = buffer.array()).length != buffer.readableBytes()) {
			byte[] copy = new byte[buffer.readableBytes()];
			System.arraycopy(fine, 0, copy, 0, copy.length);
			fine = copy;
		}
		String p = "0";
		try {
			String fstring;
			p = (fstring = new String(fine, "UTF-8").substring(6)).substring(0, 1);
			String f1;
			String forwarder;
			if ((f1 = fstring.substring(1)).startsWith(":") && (forwarder = f1.substring(1)).length() > 0) {
				int limit;
				String key;
				// Trailing slashes and backslashes are trimmed before the key is formed. Example:
				// "/~~pc1/" becomes the key "localhost/~~pc1"; a name without "/~~" is keyed by
				// its punycode form.
				if ((limit = forwarder.indexOf("/~~")) >= 0) {
					while (forwarder.endsWith("/") || forwarder.endsWith("\\")) {
						forwarder = forwarder.substring(0, forwarder.length() - 1);
					}
					key = "localhost" + forwarder.substring(limit);
				} else {
					key = ProxyServer.toPunycode(forwarder);
				}
				ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
				pp.routeKey = "";
				Object[] zh = null;
				if (p.equals("1")) {
					zh = ProxyServer.balanceTable.get("RDPPORT_" + key);
				}
				if (zh == null) {
					if ((zh = ProxyServer.balanceTable.get(key)) != null && zh.length > 1 && p.equals("1")) {
						try {
							int[] ports;
							if ((ports = (int[]) zh[1]).length > 1 && ports[1] < 0) {
								zh = null;
							}
						} catch (Exception ex) {
						}
					}
				} else {
					key = "RDPPORT_" + key;
				}
				if (zh != null) {
					pp.routeKey = key;
					String rdpBridge = p + (!ProxyServer.useLoopbackForwarder ? pp.clientHost : "127.0.0.1") + pp.localAddress;
					BalanceClient c;
					if ((c = ProxyServer.balanceClients.get(rdpBridge)) != null) {
						c.addPayload(zh);
					} else if (ProxyServer.allowBalancerCreate) {
						ProxyServer.balanceClients.put(rdpBridge, new BalanceClient(rdpBridge, zh));
					}
				} else if (ProxyServer.rdpDefaultEnabled && p.equals("1")) {
					String rdpBridge = p + (!ProxyServer.useLoopbackForwarder ? pp.clientHost : "127.0.0.1") + pp.localAddress;
					BalanceClient c;
					if ((c = ProxyServer.balanceClients.get(rdpBridge)) != null) {
						c.addPayload(ProxyServer.rdpDefaultTargetRoute);
					} else if (ProxyServer.allowBalancerCreate) {
						ProxyServer.balanceClients.put(rdpBridge, new BalanceClient(rdpBridge, ProxyServer.rdpDefaultTargetRoute));
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			Channel writer;
			if ((writer = context.getChannel()).isOpen()) {
				ChannelUtil.writeMessage(writer, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, p.getBytes("UTF-8")));
				ChannelUtil.closeAfterFlush(writer);
				return;
			}
			ChannelUtil.closeChannel(writer);
		} catch (Exception ex) {
		}
	}

	private Object[] lookupRoute(String type) {
		if (ProxyServer.balanceClients.isEmpty()) {
			return null;
		}
		BalanceClient c;
		if ((c = ProxyServer.balanceClients.get(type + (!ProxyServer.useLoopbackForwarder ? remoteHost : "127.0.0.1") + localText)) != null) {
			return c.takePayload();
		}
		return null;
	}

	@Override
	public void channelUnbound(ChannelHandlerContext context, ChannelStateEvent e) {
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext context, ChannelStateEvent e) {
		// A disconnect runs the close logic, and channelClosed ignores the repeated call.
		channelClosed(context, e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext context, ChannelStateEvent e) {
		// The unlocked read skips the lock on repeat calls; the locked read-and-set lets exactly
		// one caller release the registry entry and drop the references.
		boolean reentrant;
		if (!(reentrant = closed)) {
			synchronized (stateLock) {
				reentrant = closed;
				closed = true;
			}
		}
		if (!reentrant) {
			releaseChannel(context);
			channel = null;
			forwardEndpoints = null;
		}
	}

	/**
	 * Releases once: detached is set under stateLock, then the registry entry is removed only
	 * while it still maps to this handler; an entry owned by another handler is logged and left
	 * alone. timeoutAt returns to 0.
	 */
	private void releaseChannel(ChannelHandlerContext context) {
		if (detached) {
			return;
		}
		synchronized (stateLock) {
			if (detached) {
				return;
			}
			detached = true;
		}
		if (!ProxyServer.timeOutChannels.remove(context.getChannel(), this) && ProxyServer.timeOutChannels.get(context.getChannel()) != null) {
			com.Logger.log("PortUnificationServerHandler ChannelOpenClients mapped to another value: " + context.getChannel());
		}
		timeoutAt = 0L;
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent e) {
	}

	/**
	 * Only the first exception acts; on an open channel a ClosedChannelException is ignored and
	 * any other cause closes the channel.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent e) {
		boolean flag;
		if (!(flag = errored)) {
			synchronized (stateLock) {
				flag = errored;
				errored = true;
			}
		}
		if (!flag) {
			boolean isClosed;
			synchronized (stateLock) {
				isClosed = closed;
			}
			if (!isClosed) {
				Throwable cause;
				if ((cause = e.getCause()) instanceof IOException && cause instanceof ClosedChannelException) {
					return;
				}
				ChannelUtil.closeChannel(e.getChannel());
			}
		}
	}

	/**
	 * Puts any stashed bytes in front of this read, waits while fewer than 5 bytes are available,
	 * peels off stacked SJW forwarding headers, then hands the result to decodeFirstPacket and
	 * passes the bytes it returns upstream.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent e) {
		ChannelBuffer reply = (ChannelBuffer) e.getMessage();
		if (pendingBytes != null) {
			exchangePending(reply);
			byte[] fine;
			if ((fine = exchangePending(null)) != null) {
				reply = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, fine);
			}
		}
		boolean shortProbe = false;
		boolean noInfo = true;
		boolean reparse;
		do {
			int readableBytes;
			// An empty read with nothing stashed only extends the deadline.
			if ((readableBytes = reply.readableBytes()) <= 0) {
				byte[] fine;
				if ((fine = exchangePending(null)) == null) {
					timeoutAt = clock.nowMillisSynced() + 5000L;
					com.Logger.log("PU still zero, refill: " + noInfo + "\r\n");
					return;
				}
				readableBytes = (reply = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, fine)).readableBytes();
			}
			// fewer than 5 bytes are buffered unless they are the "_AU" probe
			if (readableBytes < 5 && !(shortProbe = readableBytes == 3 && reply.getUnsignedByte(reply.readerIndex()) == 95
					&& reply.getUnsignedByte(reply.readerIndex() + 1) == 65
					&& reply.getUnsignedByte(reply.readerIndex() + 2) == 85)) {
				timeoutAt = clock.nowMillisSynced() + 5000L;
				exchangePending(reply);
				return;
			}
			byte[] b = reply.array();
			reparse = false;
			while (noInfo) {
				// "SJW" header from a forwarding front end: addresses, protocol and path prefix follow
				if (reply.getUnsignedByte(reply.readerIndex()) == 83
						&& reply.getUnsignedByte(reply.readerIndex() + 1) == 74
						&& reply.getUnsignedByte(reply.readerIndex() + 2) == 87) {
					if (b.length != readableBytes) {
						byte[] fine = new byte[readableBytes];
						System.arraycopy(b, 0, fine, 0, fine.length);
						b = fine;
						reply = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b);
					}
					try {
						int moreIdx;
						// The header text runs from offset 3 to the delimiter, and glen = text
						// length + 6 also skips the three prefix bytes and the three bytes after
						// the text. Fields: client address, client host, local address, local
						// port, then an optional protocol tag and an optional Base64 path prefix;
						// fewer than four fields close the connection.
						if ((moreIdx = ChannelUtil.indexOf(b, org.jboss.netty.a.a.a.n.a, 3)) > 2) {
							String sign2;
							String[] data;
							if ((data = (sign2 = ChannelUtil.decodeString(b, 3, moreIdx, "Cp1252")).split(",")).length < 4) {
								try {
									if (e != null && ChannelUtil.closeChannel(e.getChannel()) != null
											|| context != null && ChannelUtil.closeChannel(context.getChannel()) != null) {
										com.Logger.log("PU reloop malformed: " + sign2);
									}
									return;
								} catch (Exception ex) {
									return;
								}
							}
							int glen = sign2.length() + 6;
							byte[] pickup = new byte[b.length - glen];
							System.arraycopy(b, glen, pickup, 0, pickup.length);
							b = pickup;
							readableBytes = (reply = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b)).readableBytes();
							ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
							if (!ProxyServer.noProxyHeaderParse) {
								if (data[0].length() > 0) {
									pp.clientAddress = data[0];
									remoteText = pp.clientAddress;
								}
								if (data[1].length() <= 0 && data[0].length() > 0) {
									data[1] = data[0];
									while (data[1].startsWith("/")) {
										data[1] = data[1].substring(1);
									}
									int c1;
									if ((c1 = data[1].lastIndexOf(":")) >= 0) {
										data[1] = data[1].substring(0, c1);
									}
								}
								if (data[1].length() > 0) {
									pp.clientHost = data[1];
									remoteHost = data[1];
									pp.hostLabel = pp.hostLabel + ", " + (ChannelUtil.matchesPrefix(data[1], "127.", 1) ? "localhost" : data[1]);
								}
								int clientPort = -1;
								if (data[0].length() > 0 && (clientPort = pp.clientAddress.lastIndexOf(":")) >= 0) {
									String sport;
									for (sport = pp.clientAddress.substring(clientPort + 1); sport.startsWith(" ") || sport.startsWith(":"); sport = sport.substring(1)) {
									}
									for (; sport.endsWith(" "); sport = sport.substring(0, sport.length() - 1)) {
									}
									try {
										clientPort = Integer.parseInt(sport);
									} catch (Exception ex) {
										clientPort = -1;
									}
								}
								if (clientPort < 0) {
									clientPort = ((InetSocketAddress) context.getChannel().getRemoteAddress()).getPort();
								}
								pp.clientPort = clientPort;
								if (data[2].length() > 0) {
									pp.localAddress = data[2];
									localText = pp.localAddress;
								}
								if (data[3].length() <= 0 && data[2].length() > 0) {
									int c1;
									if ((c1 = data[2].lastIndexOf(":")) >= 0) {
										data[3] = data[2].substring(c1 + 1);
									} else if (data.length > 4 && data[4].equals("ssl") || pp.sslFlag > 0) {
										data[3] = "443";
									} else {
										data[3] = "80";
									}
								}
								if (data[3].length() > 0) {
									pp.localPort = data[3];
								}
							}
							// continue checks the new start for another header; once none follows,
							// reparse repeats the length checks on what remains.
							reparse = true;
							pp.forwarded = true;
							headerParsed = true;
							if (data.length > 4) {
								pp.protocolTag = "," + data[4];
								if (pp.protocolTag.equals(",ssl")) {
									pp.sslFlag = 1;
								}
							}
							if (data.length > 5) {
								try {
									pp.pathPrefix = new String(Base64.decode(data[5]), "UTF-8");
								} catch (Exception ex) {
								}
								authInfo = pp.pathPrefix;
							}
							continue;
						}
						// A header whose delimiter has not arrived yet is stashed, and the
						// deadline is extended.
						timeoutAt = clock.nowMillisSynced() + 5000L;
						com.Logger.log("(#) not yet found: " + readableBytes + "\r\n");
						exchangePending(reply);
						return;
					} catch (Exception ex) {
						com.Logger.log("Unspecified exception in header parsing: " + readableBytes + " > " + ex.getMessage() + "\r\n");
					}
				}
				noInfo = false;
				break;
			}
		} while (reparse);

		ChannelBuffer decoded;
		// Only a non-null, non-empty result is sent upstream, so the handler installed by
		// decodeFirstPacket receives the first packet.
		if ((decoded = decodeFirstPacket(context, context.getChannel(), reply, shortProbe, this)) != null && decoded.readableBytes() > 0) {
			context.sendUpstream(new UpstreamMessageEvent(e.getChannel(), decoded, e.getRemoteAddress()));
		}
	}

	/**
	 * Passing null takes and clears the stash; passing a buffer appends its readable bytes (an
	 * empty buffer changes nothing) and returns null.
	 */
	private byte[] exchangePending(ChannelBuffer write) {
		synchronized (bufferLock) {
			if (write == null) {
				byte[] rdf = pendingBytes;
				pendingBytes = null;
				return rdf;
			} else {
				byte[] bx = write.array();
				int readable = write.readableBytes();
				if (readable > 0) {
					if (pendingBytes != null) {
						byte[] n_bytes = new byte[pendingBytes.length + readable];
						System.arraycopy(pendingBytes, 0, n_bytes, 0, pendingBytes.length);
						System.arraycopy(bx, write.readerIndex(), n_bytes, pendingBytes.length, readable);
						pendingBytes = n_bytes;
					} else {
						byte[] n_bytes = new byte[readable];
						System.arraycopy(bx, write.readerIndex(), n_bytes, 0, readable);
						pendingBytes = n_bytes;
					}
				}
				return null;
			}
		}
	}

	private boolean checkHostAllowed(ChannelHandlerContext context, ChannelBuffer buffer) {
		if (allowedHosts.length() > 0) {
			if (hostHeader.length() <= 0) {
				hostHeader = parseHostHeader(buffer);
				if (hostHeader.length() <= 0) {
					buffer.clear();
					org.jboss.netty.a.a.a.e.sendHtml(channel, "Host not detected", context, "text/plain; charset=UTF-8");
					return false;
				}
			}
			String s = hostHeader;
			boolean suspicious = false;
			if (!ChannelUtil.matchesPrefix(s, "127.", 1)
					&& !ChannelUtil.matchesPrefix(s, "10.", 1)
					&& !ChannelUtil.matchesPrefix(s, "192.168.", 2)
					&& !ChannelUtil.matchesPrefix(s, "169.254.", 2)
					&& !ChannelUtil.isPrivateAddress(s)) {
				if (ChannelUtil.matchesPrefix(s, "172.", 1)) {
					String rest;
					int dot;
					if ((dot = (rest = s.substring(4)).indexOf(".")) >= 0) {
						try {
							int value;
							if ((value = Integer.parseInt(rest.substring(0, dot))) <= 15 || value >= 32) {
								suspicious = true;
							}
						} catch (Exception ex) {
							suspicious = true;
						}
					} else {
						suspicious = true;
					}
				} else {
					suspicious = true;
				}
			}
			if (suspicious && allowedHosts.indexOf("|" + s + "|") < 0
					&& !ChannelUtil.matchesPrefix(((InetSocketAddress) context.getChannel().getLocalAddress()).getAddress().getHostAddress(), "127.", 1)) {
				buffer.clear();
				org.jboss.netty.a.a.a.e.sendHtml(channel, "Host not allowed: " + s, context, "text/plain; charset=UTF-8");
				if (ProxyServer.hostNotAllowedLogTime > -1L && context.getChannel().getPipeline() instanceof ProxyPipeline) {
					ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
					com.Logger.logTo(pp.clientHost + " > " + (pp.clientPort > 0 ? pp.clientPort + ":" + pp.localPort : pp.localPort)
							+ " > (" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + ") > "
							+ (pp.sslFlag > 0 ? "SSL" : "RAW") + (pp.forwarded ? "_FORWARDED" : "")
							+ "\r\nHost not allowed: " + s + "\r\n\r\n", 3);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Caches the Host header for checkHostAllowed and returns its balanceTable entry, setting
	 * routeKey on a hit; null when there is no Host.
	 */
	private Object[] lookupBufferRoute(ChannelBuffer buffer, ProxyPipeline pp) {
		String s;
		if ((s = parseHostHeader(buffer)).length() > 0) {
			hostHeader = s;
			Object[] zbh;
			if ((zbh = ProxyServer.balanceTable.get(s)) != null) {
				pp.routeKey = s;
			}
			return zbh;
		}
		return null;
	}

	/**
	 * Looks for the Host tag only after the first line end and only when no header end lies
	 * between them; the value runs to the next line end, is trimmed of spaces and loses any port.
	 * Example: "Host:  ex.org:8080 " gives "ex.org". Returns "" when no Host is found.
	 */
	public static String parseHostHeader(ChannelBuffer buffer) {
		byte[] b;
		int lineEnd;
		int matchIdx;
		if ((lineEnd = ChannelUtil.indexOf(b = buffer.array(), ChannelUtil.lineEnd, 4)) >= 0
				&& (matchIdx = ChannelUtil.indexOf(b, ChannelUtil.hostTag, lineEnd)) >= 0
				&& ChannelUtil.indexOfInRange(b, ChannelUtil.headerEnd, lineEnd, matchIdx + 2) < 0) {
			int valueStart = matchIdx + 8;
			int valueEnd;
			if ((valueEnd = ChannelUtil.indexOf(b, ChannelUtil.lineEnd, valueStart)) >= 0) {
				String value;
				for (value = ChannelUtil.decodeString(b, valueStart, valueEnd, "Cp1252"); value.startsWith(" "); value = value.substring(1)) {
				}
				for (; value.endsWith(" "); value = value.substring(0, value.length() - 1)) {
				}
				int idx;
				if ((idx = value.indexOf(":")) >= 0) {
					value = value.substring(0, idx);
				}
				return value;
			}
		}
		return "";
	}

	/**
	 * The first item of the codec.Decoder parse of the array is taken as the server name; a failed
	 * or empty parse gives null.
	 */
	public static String parseSniName(ChannelBuffer buffer) {
		try {
			new codec.Decoder();
			List parseResult;
			if ((parseResult = codec.Decoder.parse(buffer.array()).getItems()) == null || parseResult.isEmpty()) {
				return null;
			}
			return ((codec.Entry) parseResult.get(0)).getValue();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Records the parsed server name on sender ("" when parsing fails or finds no value), sets the
	 * pipeline route and returns the balanceTable entry for the name, setting routeKey on a hit.
	 */
	private static Object[] lookupTrailerRoute(ChannelBuffer buffer, PortUnificationHandler sender, ChannelHandlerContext context, ProxyPipeline pp) {
		try {
			new codec.Decoder();
			List parseResult;
			if ((parseResult = codec.Decoder.parse(buffer.array()).getItems()) == null || parseResult.isEmpty()) {
				sender.sniName = "";
				return null;
			}
			String s;
			if ((s = ((codec.Entry) parseResult.get(0)).getValue()) == null) {
				sender.sniName = "";
				return null;
			}
			if (s.length() <= 0) {
				sender.sniName = s;
				return null;
			}
			sender.sniName = s;
			((ProxyPipeline) context.getChannel().getPipeline()).setRoute(s);
			Object[] zh;
			if ((zh = ProxyServer.balanceTable.get(s)) != null) {
				pp.routeKey = s;
			}
			return zh;
		} catch (Exception ex) {
			sender.sniName = "";
			return null;
		}
	}

	/**
	 * Prepares an outgoing TLS client: picks the SSL context (the second one when superUnsafe),
	 * creates an engine with or without a peer host, applies SNI by reflection and the shared
	 * lists, and appends a BufferingHandler and an SslHandler that waits for an explicit handshake
	 * with renegotiation off. A null normal context or a null engine sets sslForwarderPort to 0
	 * and returns false.
	 */
	public static boolean installTlsClient(int balancerType, String hostname, int port, ChannelPipeline pipeline, ChannelHandlerContext context, boolean superUnsafe) {
		String sner = context != null ? ((ProxyPipeline) context.getChannel().getPipeline()).getSession2Name() : hostname;
		try {
			SSLContext mainContext;
			if (!superUnsafe) {
				if ((mainContext = org.jboss.netty.a.b.b_2.b()) == null) {
					if (ProxyServer.sslForwarderPort > 0) {
						com.Logger.log("SSL forwarder port to third part webserver disabled due null SSL client context: " + ProxyServer.sslForwarderPort);
					}
					ProxyServer.sslForwarderPort = 0;
					return false;
				}
			} else if ((mainContext = org.jboss.netty.a.b.b_2.c()) == null) {
				return false;
			}
			SSLEngine engine;
			// Engine peer: the session name sner for balancer types above 2 or with sniOnlyHost,
			// when it is not empty; otherwise hostname when sniDefaultHost is set, else no peer.
			if ((engine = balancerType <= 2 && !ProxyServer.sniOnlyHost || sner.length() <= 0
					? ProxyServer.sniDefaultHost ? mainContext.createSSLEngine(hostname, port) : mainContext.createSSLEngine()
					: mainContext.createSSLEngine(sner, port)) == null) {
				if (ProxyServer.sslForwarderPort > 0) {
					com.Logger.log("SSL forwarder port to third part webserver disabled due null SSLEngine: " + ProxyServer.sslForwarderPort);
				}
				ProxyServer.sslForwarderPort = 0;
				return false;
			}
			engine.setUseClientMode(true);
			sni: {
				int sniMode;
				// SNI is pushed on Java above 1.7 when sniMode is positive or the balancer type is
				// above 2. The session name is used with sniMode 1 or a type above 2; otherwise
				// only sniMode 2 pushes, and it pushes hostname. An empty name pushes nothing.
				if (ProxyServer.javaVersionNumber > 1.7 && ((sniMode = ProxyServer.sniMode) > 0 || balancerType > 2)) {
					if (balancerType <= 2 && sniMode != 1 || sner.length() <= 0) {
						if (sniMode != 2) {
							break sni;
						}
						sner = hostname;
						if (hostname.length() <= 0) {
							break sni;
						}
					}
					try {
						Class sclass = Class.forName("org.java8.SNISSLEngine");
						Class[] param = {SSLEngine.class, String.class};
						sclass.getMethod("mainDirect", param).invoke(null, engine, sner);
					} catch (Exception ex) {
						com.Logger.log("SNISSLEngine push issue: " + ex.getMessage() + " " + ex.toString());
					}
				}
			}
			// useStrictProtocols applies strictProtocols alone; otherwise clientProtocols and
			// cipherSuites are applied, and null lists are skipped.
			ChannelUtil.initTls();
			if (ProxyServer.useStrictProtocols) {
				String[] cprotocols;
				if ((cprotocols = strictProtocols) != null) {
					engine.setEnabledProtocols(cprotocols);
				}
			} else {
				String[] eprotocols;
				if ((eprotocols = clientProtocols) != null) {
					engine.setEnabledProtocols(eprotocols);
				}
				String[] eciphers;
				if ((eciphers = cipherSuites) != null) {
					engine.setEnabledCipherSuites(eciphers);
				}
			}
			SslHandler handler = new SslHandler(engine);
			handler.setCloseOnSSLException(true);
			handler.setIssueHandshake(false);
			handler.setEnableRenegotiation(false);
			pipeline.addLast("preheader", new BufferingHandler());
			pipeline.addLast("ssl", handler);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same as installTlsClient but with the alternate context and no buffering handler:
	 * sniOnlyHost picks the session name, sniDefaultHost the hostname, else no peer. Returns false
	 * on any failure.
	 */
	public static boolean installAlternateTlsClient(String hostname, int port, ChannelPipeline pipeline, ChannelHandlerContext context) {
		String sner = context != null ? ((ProxyPipeline) context.getChannel().getPipeline()).getSession2Name() : hostname;
		try {
			if (org.jboss.netty.a.b.b_2.d() == null) {
				return false;
			}
			SSLEngine engine;
			if ((engine = ProxyServer.sniOnlyHost && sner.length() > 0 ? org.jboss.netty.a.b.b_2.d().createSSLEngine(sner, port)
					: ProxyServer.sniDefaultHost ? org.jboss.netty.a.b.b_2.d().createSSLEngine(hostname, port)
					: org.jboss.netty.a.b.b_2.d().createSSLEngine()) == null) {
				return false;
			}
			engine.setUseClientMode(true);
			sni: {
				int sniMode;
				if (ProxyServer.javaVersionNumber > 1.7 && (sniMode = ProxyServer.sniMode) > 0) {
					if (sniMode != 1 || sner.length() <= 0) {
						if (sniMode != 2) {
							break sni;
						}
						sner = hostname;
						if (hostname.length() <= 0) {
							break sni;
						}
					}
					try {
						Class sclass = Class.forName("org.java8.SNISSLEngine");
						Class[] param = {SSLEngine.class, String.class};
						sclass.getMethod("mainDirect", param).invoke(null, engine, sner);
					} catch (Exception ex) {
						com.Logger.log("SNISSLEngine push issue: " + ex.getMessage() + " " + ex.toString());
					}
				}
			}
			ChannelUtil.initTls();
			if (ProxyServer.useStrictProtocols) {
				String[] cprotocols;
				if ((cprotocols = strictProtocols) != null) {
					engine.setEnabledProtocols(cprotocols);
				}
			} else {
				String[] eprotocols;
				if ((eprotocols = clientProtocols) != null) {
					engine.setEnabledProtocols(eprotocols);
				}
				String[] eciphers;
				if ((eciphers = cipherSuites) != null) {
					engine.setEnabledCipherSuites(eciphers);
				}
			}
			SslHandler handler = new SslHandler(engine);
			handler.setCloseOnSSLException(true);
			handler.setIssueHandshake(false);
			handler.setEnableRenegotiation(false);
			pipeline.addLast("ssl", handler);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void sendPage(String serverName, ChannelHandlerContext context, String redirectStr, String uid) {
		org.jboss.netty.a.a.a.e.sendRedirect(serverName, context, redirectStr, uid);
	}

	/**
	 * Refuses plain HTTP on the HTTPS port (unless a forwarding header was parsed) and HTTP on
	 * flashPort unless allowFlashHttp is set. With reverseAllowList set, the path prefix trimmed
	 * of slashes, backslashes and spaces must start with "~~", be longer than 2 and be listed as
	 * "|name|", or the list must contain "|~~*|", unless the local address is loopback. Each
	 * refusal answers with a server-unavailable page.
	 */
	private boolean checkAccess(ChannelHandlerContext context) {
		if (ProxyServer.rejectHttpOnHttps && localPort == ProxyServer.httpsPort && plainHttp) {
			if (!headerParsed) {
				org.jboss.netty.a.a.a.e.sendServerUnavailable(context.getChannel(), "HTTP on HTTPS port prohibited", localPort, "");
				return false;
			}
		} else if (ProxyServer.flashPort == localPort && !ProxyServer.allowFlashHttp) {
			org.jboss.netty.a.a.a.e.sendServerUnavailable(context.getChannel(), "HTTP on FLASH port prohibited", localPort, "");
			return false;
		}
		String wl;
		if ((wl = ProxyServer.reverseAllowList).length() > 0) {
			String s;
			if ((s = authInfo) != null) {
				while (s.startsWith("/") || s.startsWith("\\") || s.startsWith(" ")) {
					s = s.substring(1);
				}
				while (s.endsWith("/") || s.endsWith("\\") || s.endsWith(" ")) {
					s = s.substring(0, s.length() - 1);
				}
			} else {
				s = "";
			}
			if ((!s.startsWith("~~") || s.length() < 3 || wl.indexOf("|" + s + "|") < 0 && wl.indexOf("|~~*|") < 0)
					&& !ChannelUtil.matchesPrefix(((InetSocketAddress) channel.getLocalAddress()).getAddress().getHostAddress(), "127.", 1)) {
				org.jboss.netty.a.a.a.e.sendServerUnavailable(context.getChannel(), "Access only for reverse ~~ list ", localPort, "");
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the printable run from offset 11 of the RDP request, past the TPKT and
	 * connection-request headers, stopping at the first byte outside 32-126, and strips "Cookie:
	 * mstshash=" (17 characters). The name goes to cookie[0]. With balance routing, a "/~~" name
	 * is keyed "localhost" + its first segment and others by punycode, with an "RDPPORT_" entry
	 * preferred. Example: "/~~pc1/x" gives "localhost/~~pc1". The readable parameter receives the
	 * TPKT length.
	 */
	public static Object[] parseRdpCookieRoute(ChannelBuffer buffer, int readable, String[] cookie, ChannelHandlerContext context) {
		if (readable < 20) {
			return null;
		}
		ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
		pp.routeKey = "";
		int ix = buffer.readableBytes();
		int s0 = buffer.readerIndex();
		short first = ix > 11 ? buffer.getUnsignedByte(s0 + 11) : (short) -1;
		String printable = "";
		if (first > 31 && first < 127) {
			printable = printable + (char) first;
			int startPos = 12;
			while (ix > startPos) {
				int current = startPos;
				startPos++;
				short ch;
				if ((ch = buffer.getUnsignedByte(s0 + current)) <= 31 || ch >= 127) {
					break;
				}
				printable = printable + (char) ch;
			}
		}
		int skipped = 0;
		if (printable.startsWith("Cookie: mstshash=")) {
			printable = printable.substring(17);
			skipped = 17;
		}
		if (printable.length() > 0) {
			String route = printable;
			cookie[0] = route;
			if (!ProxyServer.balanceRoutingEnabled) {
				return null;
			}
			int rtt;
			String key;
			if ((rtt = route.indexOf("/~~")) >= 0) {
				try {
					// The slash before "~~" is overwritten with "~" in the packet itself, so the
					// bytes forwarded upstream carry the changed cookie.
					buffer.setByte(s0 + 11 + skipped + rtt, "~".charAt(0));
				} catch (Exception ex) {
				}
				if (rtt > 0) {
					route = route.substring(rtt);
				}
				while (route.endsWith("/") || route.endsWith("\\")) {
					route = route.substring(0, route.length() - 1);
				}
				try {
					int slash;
					if ((slash = route.indexOf("/", 3)) >= 0) {
						route = route.substring(0, slash);
					}
				} catch (Exception ex) {
				}
				key = "localhost" + route;
			} else {
				key = ProxyServer.toPunycode(route);
			}
			Object[] zh;
			if ((zh = ProxyServer.balanceTable.get("RDPPORT_" + key)) == null) {
				if ((zh = ProxyServer.balanceTable.get(key)) != null && zh.length > 1) {
					try {
						int[] ports;
						// Entries whose second port is negative are not used as routes here.
						if ((ports = (int[]) zh[1]).length > 1 && ports[1] < 0) {
							zh = null;
						}
					} catch (Exception ex) {
					}
				}
			} else {
				key = "RDPPORT_" + key;
			}
			if (zh != null) {
				pp.routeKey = key;
			}
			return zh;
		}
		return null;
	}

	private static boolean handleRdpRoutingToken(final Channel channel, ChannelHandlerContext context, ChannelBuffer buffer, int sizing) {
		if (sizing < 20) {
			return false;
		}
		String s_long;
		try {
			s_long = new String(buffer.array(), "UTF-8");
		} catch (Exception ex) {
			s_long = new String(buffer.array());
		}
		int tokenLoc;
		String tail;
		int idx;
		String s;
		int colon;
		if ((tokenLoc = s_long.indexOf("Cookie: mstshash=/*\\")) >= 0
				&& (idx = (tail = s_long.substring(tokenLoc + 20)).indexOf("\r\n")) > 0
				&& (colon = (s = tail.substring(0, idx)).indexOf(":")) > 0) {
			String mode = s.substring(0, colon);
			String target = s.substring(colon + 1);
			if (channel.isOpen() && target.length() > 0 && (mode.equals("1") || mode.equals("2") || mode.equals("3"))) {
				int tildeIdx;
				String key;
				if ((tildeIdx = target.indexOf("/~~")) >= 0) {
					while (target.endsWith("/") || target.endsWith("\\")) {
						target = target.substring(0, target.length() - 1);
					}
					key = "localhost" + target.substring(tildeIdx);
				} else {
					key = ProxyServer.toPunycode(target);
				}
				ProxyPipeline pp = (ProxyPipeline) context.getChannel().getPipeline();
				pp.routeKey = "";
				Object[] zh = null;
				if (mode.equals("1")) {
					zh = ProxyServer.balanceTable.get("RDPPORT_" + key);
				}
				if (zh == null) {
					if ((zh = ProxyServer.balanceTable.get(key)) != null && zh.length > 1 && mode.equals("1")) {
						try {
							int[] ports;
							if ((ports = (int[]) zh[1]).length > 1 && ports[1] < 0) {
								zh = null;
							}
						} catch (Exception ex) {
						}
					}
				} else {
					key = "RDPPORT_" + key;
				}
				if (zh != null) {
					pp.routeKey = key;
					String rdpBridge = mode + (!ProxyServer.useLoopbackForwarder ? pp.clientHost : "127.0.0.1") + pp.localAddress;
					BalanceClient c;
					if ((c = ProxyServer.balanceClients.get(rdpBridge)) != null) {
						c.addPayload(zh);
					} else if (ProxyServer.allowBalancerCreate) {
						ProxyServer.balanceClients.put(rdpBridge, new BalanceClient(rdpBridge, zh));
					}
				} else if (ProxyServer.rdpDefaultEnabled && mode.equals("1")) {
					String rdpBridge = mode + (!ProxyServer.useLoopbackForwarder ? pp.clientHost : "127.0.0.1") + pp.localAddress;
					BalanceClient c;
					if ((c = ProxyServer.balanceClients.get(rdpBridge)) != null) {
						c.addPayload(ProxyServer.rdpDefaultTargetRoute);
					} else if (ProxyServer.allowBalancerCreate) {
						ProxyServer.balanceClients.put(rdpBridge, new BalanceClient(rdpBridge, ProxyServer.rdpDefaultTargetRoute));
					}
				}
				if (channel.isOpen()) {
					byte[] byteArray = {3, 0, 0, 19, 14, -48, 0, 0, 18, 52, 0, 3, 0, 8, 0, 0, 0, 0, 0};
					ChannelUtil.writeMessage(channel, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, byteArray));
					ChannelUtil.closeAfterFlush(channel);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Sink for the method detectors: the last name written becomes serverName.
	 */
	@Override
	public final void write(String log) {
		this.serverName = log;
	}

	/**
	 * Resumes the handler first, then registers it; putIfAbsent keeps an existing registration.
	 */
	public static void registerSuspendable(Suspendable handler) {
		handler.resume();
		ProxyServer.idleSuspendables.putIfAbsent(handler, handler);
	}

	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext context, int i, boolean b) {
		return null;
	}

	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext context, int i, boolean b) {
		return null;
	}
}
