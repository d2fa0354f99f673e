package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelUpstreamHandler;

/**
 * Pipeline of an accepted connection: the throttle first, then the handler that finds the
 * protocol. It also holds what is learnt about the connection on the way: the client and local
 * addresses (also from a forwarding instance's "SJW" prefix), TLS, the route to a balanced
 * server and the server name the client asked for.
 * 
 *
 */
public class ProxyPipeline extends RequestPipeline {

	/**
	 * Client address as text, as the log and the "SJW" prefix give it.
	 */
	public volatile String clientAddress = "";

	/**
	 * Client IP address.
	 */
	public volatile String clientHost = "";

	public volatile int clientPort = 0;

	/**
	 * Local (listening) address as text.
	 */
	public volatile String localAddress = "";

	public volatile String localPort = "";

	/**
	 * Client name for the status pages, "localhost" for loopback clients, followed by the
	 * clients a forwarding instance reported.
	 */
	public volatile String hostLabel = null;

	/**
	 * ",ssl" for TLS connections, appended to the address data; empty otherwise.
	 */
	public volatile String protocolTag = "";

	/**
	 * Above 0 when the connection is TLS, terminated here or at a forwarding instance.
	 */
	public volatile int sslFlag = 0;

	/**
	 * Path prefix a forwarding instance sent in its "SJW" prefix.
	 */
	public volatile String pathPrefix = "";

	/**
	 * True when the address data came from a forwarding instance.
	 */
	public volatile boolean forwarded = false;

	/**
	 * Key of the balance table entry the connection was routed by, empty when none.
	 */
	public volatile String routeKey = "";

	/**
	 * Registry key and payload of a connection waiting for a back connection.
	 */
	public volatile String routeRegistryKey = "";

	public volatile Object[] routePayload = null;

	public volatile int routeMode = 0;

	public volatile boolean routeActive = false;

	/**
	 * True when the target of the connection is another instance of this server, which takes
	 * the "SJ" prefixes carrying the client data; set through setBalanceCount, and by
	 * HttpChannelHandler for a folder that the internal web server serves.
	 */
	public volatile boolean tlsEnabled = false;

	/**
	 * Set when the request went to the web path of a balanced server.
	 */
	public volatile boolean webPathFlag = false;

	/**
	 * True once the connection was handed to the internal web server.
	 */
	public volatile boolean webRequest = false;

	/**
	 * The first request bytes of a connection handed to the internal web server.
	 */
	public volatile byte[] rawRequest = null;

	/**
	 * Key of the cached CGI reply of the current request, empty when none.
	 */
	public volatile String cacheKey = "";

	/**
	 * Above 0 when the client's websocket messages are compressed.
	 */
	public volatile int compressionLevel = 0;

	/**
	 * Server name the client asked for in its TLS hello.
	 */
	private volatile String serverName = "";

	/**
	 * An accepted connection handled by the given protocol handler.
	 */
	public ProxyPipeline(ChannelHandler handler) {
		this(handler, null, 0);
	}

	/**
	 * A connection of the given throttle type, handled by the given protocol handler after the
	 * tracker, when there is one.
	 */
	public ProxyPipeline(ChannelHandler handler, ChannelUpstreamHandler tracker, int type) {
		super(type);
		if (getThrottle() != null)
			addLast("throttle", getThrottle());
		if (tracker != null)
			addLast("tracker", tracker);
		addLast("unification", handler);
	}

	/**
	 * Sets the kind of "SJ" prefix the balanced target takes; 0 when it is no instance of this
	 * server.
	 */
	public final void setBalanceCount(int count) {
		balanceCount = count;
		tlsEnabled = count > 0;
	}

	/**
	 * The TLS level of the link to the balanced target given through setBalanceCount: 0 plain,
	 * 1 to 4 as the installTlsClient levels.
	 */
	private volatile int balanceCount = 0;

	public final int getSslMode() {
		return balanceCount;
	}

	/**
	 * Keeps the server name the client asked for (SNI).
	 */
	public final void setRoute(String name) {
		serverName = name;
	}

	/**
	 * The server name the client asked for, empty when none; it is sent on to a TLS target.
	 */
	public final String getSession2Name() {
		return serverName;
	}
}
