/*
 * Runs a background loop that, about every 5 seconds, may rotate a shared random key and sweeps
 * the XHR sessions in WebSocketHandler.pollingClients. Sessions with too many missed polls, or
 * idle past a threshold, are marked closing and closed. A session already marked closing but not
 * finished is closed again on a new ClosePollingTask thread. For RDP-backed sessions that time
 * out, the reconnect arguments are stored under a composite key. stop() ends the loop by setting a
 * flag and waking the wait.
 */
package com.selranex.socketjw;

import java.util.Iterator;

import com.Logger;
import com.Clock;
import org.jboss.netty.channel.Channel;

/**
 * Handles XHR polling timeout detection, reconnection storage for timed-out tabs,
 * and key rotation.
 * Detects timed-out polling connections, stores reconnection args for their tabs,
 * and rotates the key on a timer.
 */
public final class HeartbeatTask3 implements Runnable {
	private Clock clock = Clock.create();
	/**
	 * Both keys are static and shared by all instances. previousKey keeps the key replaced at the
	 * last rotation.
	 */
	protected static volatile String currentKey = "";
	protected static volatile String previousKey = "";
	protected static Object lock = new Object();
	private volatile boolean stopRequested = false;
	private volatile long lastLoopTime = 0L;
	private volatile long lastCleanupTime = 0L;

	static {
		currentKey = ProxyServer.generateRandomId();
		previousKey = currentKey;
	}

	/**
	 * Returns the current key.
	 * @return the active key string
	 */
	protected static String getKey() {
		String key = "";
		synchronized(lock) {
			key = currentKey;
		}
		return key;
	}

	/**
	 * Initializes the heartbeat task with the current time and key state.
	 */
	public HeartbeatTask3() {
		// Because the keys are static, constructing an instance resets previousKey for every user.
		// Both timers start now, so the first rotation comes no sooner than 150 seconds later.
		previousKey = currentKey;
		long now = clock.now();
		lastLoopTime = now;
		lastCleanupTime = now;
	}

	/**
	 * Signals the heartbeat thread to stop and wakes it from its wait.
	 */
	public final void stop() {
		// The flag is set before notifyAll, so the woken loop sees it when it re-checks its
		// condition.
		stopRequested = true;
		try {
			synchronized(this) {
				this.notifyAll();
			}

		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Main loop that periodically checks all XHR polling connections for
	 * timeouts, stores reconnection args for timed-out tabs, and rotates
	 * the key every 150 seconds.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public final void run() {
		try {
			synchronized(this) {
				// Initial 5 s delay. A stop during this wait means the loop body never runs.
				this.wait(5000L);
			}

		} catch (Exception e) {
			// ignore
		}
		while(!stopRequested) {
			long start = clock.now();
			// A wake-up less than 4.5 s after the last pass, such as from stop, skips the sweep. A
			// negative gap means the clock went back, so the reference time is reset to avoid
			// skipping forever.
			if ((start - lastLoopTime) < 4500) // a little under the 5 second wait
			{
				Logger.log("HeartbeatTask XHR to fast loop: " + (start-lastLoopTime));

				if ((start - lastLoopTime) < 0)
					lastLoopTime = start;
			}
			else
			{

				lastLoopTime = start;

				// Every 150 seconds generate a new key
				if ( (start - lastCleanupTime) >= 150000) {
					lastCleanupTime = start;
					// Rotation happens only when keyRotations is above 1, but the timer restarts
					// either way. With passes every 5 s, the check fires about every 150 s.
					if (ProxyServer.keyRotations > 1) {
						String key = ProxyServer.generateRandomId();
						synchronized(lock) {
							previousKey = currentKey;
							currentKey = key;
						}
					}
				}

				if (!WebSocketHandler.pollingClients.isEmpty()) {
					Iterator i = WebSocketHandler.pollingClients.values().iterator();

					while(i.hasNext()) {
						try
						{
							XhrSession connection = (XhrSession)i.next();
							// A session past 12 missed polls is closed the first time it is seen;
							// later passes find closing already set.
							if (connection.missedPolls() > 12) {
								if (!connection.closing) {
									connection.closing = true;
									Channel tcpChannel = null;
									if (connection.getContext() != null)
										tcpChannel = connection.getContext().getChannel();
									String logMessage = "XHR DISCONNECT ON TIMEOUT: " + (tcpChannel != null?"TCP isAlive=" + tcpChannel.isOpen() + " ":"")  + connection;

									try
									{
										if (connection.attachedSession != null) {
											if (connection.attachedSession instanceof app.imaging.RdpSession) {
												app.imaging.RdpSession rdp = (app.imaging.RdpSession)connection.attachedSession;
												if (rdp.session != null) {
													Object[] ar = rdp.session.reconnectArgs;
													if (ar != null) {
														rdp.session.reconnectArgs = null;

														// A tabReconnectTimeout of 0 or less drops the
														// reconnect args, which were already cleared above,
														// without storing them.
														long courtesyMsec = com.selranex.socketjw.ProxyServer.tabReconnectTimeout;
														// Store the tab for a later reconnection
														if (courtesyMsec > 0) {
															if (rdp.session.loggedOff) {
																logMessage += " > tab was logged off > " + ar[2];
															} else {
																rdp.disconnecting = true;

																// ar[0] is a long[] holding the store time and the
																// courtesy period in ms. ar[1..3] form the key: "u",
																// "t", "h" give "u$#@t@#$h".
																long[] times = (long[])ar[0];
																times[0] = clock.now();
																times[1] = courtesyMsec;
																WebSocketHandler.getRdpBuffers().put((String)ar[1] + "$#@" + (String)ar[2] + "@#$" + (String)ar[3], ar);

																logMessage += " > storing tab reconnection > " + ar[2];
															}
														}
													}
												}
											}
										}

									} catch (Throwable tt)
									{
										Logger.log("Error in XHR disconnect: " + tt.getMessage(), connection);
									}

									WebSocketHandler.closeClient(connection);
									Logger.log(logMessage, connection);
								} else {
									// A closing session that has finished is skipped with
									// continue, which also skips resetIdle. Otherwise the close is
									// retried on a new thread, so a blocking close does not stall
									// the sweep.
									synchronized(connection.stateLock) {
										if (connection.finished) {
											continue;
										}
									}

									try
									{
										Thread t = new Thread(new ClosePollingTask(connection), "HeartbeatTask.onClosePolling thread");
										t.start();
									}
									catch (Throwable t)
									{
										Logger.log("Thread error7: " + t.getMessage() + " " + t.toString(), connection);
									}
									Logger.log("XHR DISCONNECT ON TIMEOUT STILL INSIDE LOOP: " + connection, connection);

								}

							} else {
								// check idle
								long idled;
								// The idle check applies only to sessions with checkIdle set and
								// more than one missed poll, comparing elapsedIdle with
								// idleThresholdMillis.
								if (connection.checkIdle && connection.missedPolls() > 1 && (idled = connection.elapsedIdle()) > ProxyServer.idleThresholdMillis) {
									if (!connection.closing) {
										connection.closing = true;
										Channel tcpChannel = null;
										if (connection.getContext() != null)
											tcpChannel = connection.getContext().getChannel();

										boolean isAlive = tcpChannel != null && tcpChannel.isOpen();
										WebSocketHandler.closeClient(connection);
										Logger.log("XHR DISCONNECT ON THRESHOLD: " + (tcpChannel != null?"TCP isAlive=" + isAlive + " ":"")  + idled + " > " + connection, connection);
									} else {
										synchronized(connection.stateLock) {
											if (connection.finished) {
												continue;
											}
										}

										try
										{
											Thread t = new Thread(new ClosePollingTask(connection), "HeartbeatTask.onClosePolling thread");
											t.start();
										}
										catch (Throwable t)
										{
											Logger.log("Thread error8: " + t.getMessage() + " " + t.toString(), connection);
										}
										Logger.log("XHR DISCONNECT ON THRESHOLD STILL INSIDE LOOP: " + idled + " > " + connection, connection);

									}
								} else {
									// Sessions within both limits are asked to poll again.
									connection.pollAgain();
								}
							}
							// Runs after each handled session. An exception from one session is
							// swallowed, so the sweep moves on to the next.
							connection.resetIdle();

						} catch (Exception xx)
						{
							// ignore
						}
					}
				}
			}
			// Waiting on this monitor lets stop() cut the 5 s pause short.
			try {
            	synchronized(this) {
            		this.wait(5000L);
            	}

            } catch (Exception e) {
            	// ignore
    	    }
          }
		}



}
