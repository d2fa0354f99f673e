package com.selranex.socketjw.proxy;

/**
 * One-byte codes a front server writes on a back server's control link after the registration
 * (SessionBinder, BackServerProxy); ProxyConnection reads them on the back server side. Every
 * code is distinct, so a reader can tell them apart in one stream.
 */
public final class Constants
{
	/**
	 * Answer to one session hash: [0] the hash is registered and a waiting connection is
	 * expected for it, [1] the hash collided and the front server tries the next sequence.
	 * Each of them uses up one sequence number.
	 */
	public static final byte[] replyCodes = new byte[] { 0x01, 0x02 };

	/**
	 * Control bytes; [2] answers the back server's "(?)" idle check.
	 */
	public static final byte[] CONTROL_BYTES = new byte[] { 0x03, 0x04, 0x05 };

	private Constants()
	{
	}
}
