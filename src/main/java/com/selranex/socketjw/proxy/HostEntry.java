package com.selranex.socketjw.proxy;

import com.selranex.socketjw.ConnectionRegistry;

/**
 * The anti-brute record of one remote host in ConnectionRegistry.hostEntries: the time of its last
 * counted attempt. HeartbeatTask2 purges records whose last attempt is older than the hold time.
 */
public final class HostEntry
{
	/**
	 * How long a host's record is kept after its last attempt, in milliseconds.
	 */
	static final long HOLD_TIME = 120000L;

	private final String host;

	private volatile long lastSeen;

	public HostEntry(String host, long now)
	{
		this.host = host;
		this.lastSeen = now;
	}

	/**
	 * Drops this record from ConnectionRegistry.hostEntries once its last attempt is more than
	 * HOLD_TIME before now (on ConnectionRegistry.clock).
	 */
	public final void purgeExpired(long now)
	{
		if (now - lastSeen > HOLD_TIME)
		{
			ConnectionRegistry.hostEntries.remove(host, this);
		}
	}
}
