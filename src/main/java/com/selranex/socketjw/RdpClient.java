package com.selranex.socketjw;

/**
 * A relayed RDP or RD gateway connection kept in ProxyServer.rdpClients or ProxyServer.rdgClients;
 * HeartbeatTask2 calls checkIdle on each one every pass, so it can close itself when it is stuck or
 * half closed and leave the map.
 */
public interface RdpClient
{
	void checkIdle();
}
