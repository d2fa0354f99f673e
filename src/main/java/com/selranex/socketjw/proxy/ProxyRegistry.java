package com.selranex.socketjw.proxy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered control links of this server in back server mode, by route; HeartbeatTask2 calls
 * checkAlive on each one every pass.
 */
public final class ProxyRegistry
{
	public static final ConcurrentHashMap<String, ProxyConnection> proxies = new ConcurrentHashMap<String, ProxyConnection>();

	private ProxyRegistry()
	{
	}
}
