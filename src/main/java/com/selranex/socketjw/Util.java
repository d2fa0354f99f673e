package com.selranex.socketjw;

/**
 * Utility functions
 * 
 *
 */
public final class Util {
	
	/**
	 * Hide from public
	 */
	protected Util() { }
}
