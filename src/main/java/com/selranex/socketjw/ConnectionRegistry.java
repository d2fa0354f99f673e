package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

import com.Clock;
import com.selranex.socketjw.proxy.HostEntry;

/**
 * Anti-brute records by remote host address, and the clock their times are taken from.
 * HeartbeatTask2 purges expired records, or all of them when ProxyServer.antiBruteEnabled is off.
 */
public final class ConnectionRegistry
{
	public static final ConcurrentHashMap<String, HostEntry> hostEntries = new ConcurrentHashMap<String, HostEntry>();

	public static final Clock clock = Clock.create();

	private ConnectionRegistry()
	{
	}
}
