package org.jboss.netty.cgi;

import com.Logger;
import com.selranex.socketjw.ProxyServer;

import org.jboss.netty.channel.Channel;

/**
 * Counts the running CGI scripts of one client address. It lives in ProxyServer.cgiCounters
 * while its count is above zero; the release that brings the count to zero removes it, and a
 * removed counter takes no more scripts, so the caller puts a new one in the map.
 */
public final class CgiConnectionCounter {

	private final String address;
	private long count = 0L;
	private boolean removed = false;

	public CgiConnectionCounter(String address) {
		this.address = address;
	}

	/**
	 * Counts one more script of a counter that was already in the map.
	 * @return 1 when counted, 0 when this counter was removed meanwhile (take the one in the map),
	 *         2 when the address already runs ProxyServer.maxCgiPerIp scripts
	 */
	public synchronized int acquire(Channel channel) {
		if (removed) {
			return 0;
		}
		if (ProxyServer.maxCgiPerIp > 0 && count >= ProxyServer.maxCgiPerIp) {
			Logger.log("CGI limit per IP reached: " + address + " > " + count + " " + channel);
			return 2;
		}
		count++;
		return 1;
	}

	/**
	 * Counts the first script of a counter that has just been put in the map.
	 * @return 1
	 */
	public synchronized int acquireFirst() {
		removed = false;
		count++;
		return 1;
	}

	/**
	 * Ends one script; the last one removes the counter from ProxyServer.cgiCounters.
	 */
	public void release() {
		synchronized (this) {
			if (count > 0L) {
				count--;
			}
			if (count > 0L || removed) {
				return;
			}
			removed = true;
		}
		ProxyServer.cgiCounters.remove(address, this);
	}

	public String getAddress() {
		return address;
	}

	public synchronized long getCount() {
		return count;
	}
}
