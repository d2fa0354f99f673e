package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

import com.Clock;

/**
 * A handler whose channel must send its first data in time. It is kept in
 * ProxyServer.timeOutChannels under its channel, and HeartbeatTask2 closes the channels of
 * sessions that are too old.
 * 
 *
 */
public interface ConnectionSession {

	/**
	 * The clock the creation time was taken from.
	 */
	Clock getSession2();

	/**
	 * Time of registration in milliseconds of the session's clock, below 1 when unset.
	 */
	long getCreatedTime();

	/**
	 * The object to lock on when the session's active state is changed.
	 */
	Object getAttachment();

	boolean isClosed();

	void setActive(boolean active);

	/**
	 * The channel of the session, or null when it has none.
	 */
	Channel getChannel();

	/**
	 * Drops the session's channel after it has been removed from the registry.
	 */
	void close2();

	/**
	 * The first text shown for the session in the log.
	 */
	String getUsername();

	/**
	 * The second text shown for the session in the log.
	 */
	String getPassword();

	/**
	 * The class of the handler, looked up in the pipeline before the channel is cleaned up.
	 */
	Class<? extends ChannelHandler> getHandlerClass();
}
