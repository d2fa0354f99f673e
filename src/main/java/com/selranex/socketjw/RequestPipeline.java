package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

import com.Clock;

/**
 * Pipeline of a connection that carries HTTP requests one after the other. It numbers the
 * requests, knows whether one is being answered and, once registered in
 * ProxyServer.requestPipelines by its first request, lets the heartbeat close the connection when
 * it has stayed idle between requests for too long.
 * 
 *
 */
public class RequestPipeline extends CgiPipeline {

	/**
	 * An open connection with no request being answered is closed after this idle time.
	 */
	private static final long IDLE_CLOSE_MILLIS = 120000;

	private final Object requestLock = new Object();

	/**
	 * Number of the latest request.
	 */
	private long requestNumber = 0;

	/**
	 * True from the start of a request until its reply has been handed over or its transfer ended.
	 */
	private boolean requestActive = false;

	private volatile long lastActivity;

	private Clock clock = Clock.create();

	public RequestPipeline(int type) {
		super(type);
		lastActivity = clock.nowMillisSynced();
	}

	/**
	 * A request has arrived.
	 * @return the number of the request, to pass to completeRequest or completeTransfer
	 */
	public final long beginRequest() {
		long number;
		synchronized (requestLock) {
			number = ++requestNumber;
			requestActive = true;
		}
		lastActivity = clock.nowMillisSynced();
		ProxyServer.requestPipelines.putIfAbsent(this, this);
		return number;
	}

	/**
	 * More of the current request has arrived.
	 */
	public final void touch() {
		lastActivity = clock.nowMillisSynced();
	}

	/**
	 * Data has been received on the connection.
	 */
	public final void markAlive() {
		lastActivity = clock.nowMillisSynced();
	}

	/**
	 * The reply of the given request has been handed to the channel, which stays open for the
	 * next request.
	 */
	public final void completeRequest(Channel channel, long request) {
		synchronized (requestLock) {
			if (request == requestNumber)
				requestActive = false;
		}
		lastActivity = clock.nowMillisSynced();
	}

	/**
	 * The file transfer that answered the given request has ended.
	 * @return the number of the latest request, which differs from the given one when a later
	 *         request has begun meanwhile
	 */
	public final long completeTransfer(Channel channel, long request) {
		long number;
		synchronized (requestLock) {
			number = requestNumber;
			if (request == number)
				requestActive = false;
		}
		lastActivity = clock.nowMillisSynced();
		return number;
	}

	/**
	 * Heartbeat check: true when the pipeline may leave the registry, because its channel has
	 * closed or has now been closed after staying idle too long with everything written.
	 */
	public final boolean isFinished() {
		Channel channel = getChannel();
		if (channel == null || ! channel.isOpen())
			return true;
		synchronized (requestLock) {
			if (requestActive)
				return false;
		}
		if (clock.nowMillisSynced() - lastActivity > IDLE_CLOSE_MILLIS && isDrained()) {
			channel.close();
			return true;
		}
		return false;
	}
}
