package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

/**
 * Count of the open connections from one remote address, kept in
 * ProxyServer.perAddressChannels while at least one of them is open. ChannelThrottle.globalBytes
 * holds the sum of all counts.
 * 
 *
 */
public final class PerAddressChannels {

	private final String address;

	private long count = 0;

	/**
	 * Set when the last connection has been released and the entry left the map; the entry then
	 * takes no more connections.
	 */
	private boolean retired = false;

	public PerAddressChannels(String ip) {
		this.address = ip;
	}

	/**
	 * Adds a connection unless this entry is retired.
	 * @return the new count, or 0 when retired, so the caller must use the entry now in the map
	 */
	public final int tryAdd(Channel channel) {
		synchronized (this) {
			if (retired)
				return 0;
			count++;
		}
		synchronized (ChannelThrottle.staticLock) {
			ChannelThrottle.globalBytes++;
		}
		return (int)Math.min(Integer.MAX_VALUE, getCount());
	}

	/**
	 * Adds a connection to a fresh entry that has just been put in the map.
	 */
	public final void add(Channel channel) {
		synchronized (this) {
			count++;
		}
		synchronized (ChannelThrottle.staticLock) {
			ChannelThrottle.globalBytes++;
		}
	}

	/**
	 * Releases one connection; with the last one the entry retires and leaves the map.
	 */
	public final void release() {
		synchronized (this) {
			if (count <= 0)
				return;
			// The entry leaves the map under its own lock, so a tryAdd that finds it retired
			// finds the map without it.
			if (--count == 0) {
				retired = true;
				ProxyServer.perAddressChannels.remove(address, this);
			}
		}
		synchronized (ChannelThrottle.staticLock) {
			ChannelThrottle.globalBytes--;
		}
	}

	public final String getAddress() {
		return address;
	}

	public final synchronized long getCount() {
		return count;
	}
}
