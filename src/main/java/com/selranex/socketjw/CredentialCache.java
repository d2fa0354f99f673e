package com.selranex.socketjw;

import com.Logger;

/**
 * The cache of logon credentials, ProxyServer.logonPasses: entries Object[]{credential, Long
 * time, String key} stored under their key, which HeartbeatTask2 drops 120 s after their time.
 */
final class CredentialCache
{
	private CredentialCache()
	{
	}

	/**
	 * Readies the cache at start; with clear, entries left from before are dropped.
	 */
	static void initialize(boolean clear)
	{
		if (clear && !ProxyServer.logonPasses.isEmpty())
		{
			Logger.log("Logon credential cache cleared: " + ProxyServer.logonPasses.size());
			ProxyServer.logonPasses.clear();
		}
	}
}
