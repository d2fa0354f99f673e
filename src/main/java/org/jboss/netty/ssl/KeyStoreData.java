package org.jboss.netty.ssl;

import com.selranex.socketjw.ProxyServer;

/**
 * Passwords of the key stores (cert.jks and the multi domain stores), taken from the start
 * arguments: the first secret opens the store, the second one the key.
 */
public final class KeyStoreData {

	private KeyStoreData() {
	}

	public static char[] getStorePassword() {
		return ProxyServer.primarySecret.toCharArray();
	}

	public static char[] getKeyPassword() {
		return ProxyServer.secondarySecret.toCharArray();
	}
}
