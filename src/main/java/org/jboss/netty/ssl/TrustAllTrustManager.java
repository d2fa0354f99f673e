/*
 * An X509TrustManager whose check methods return without throwing for any chain, and whose
 * accepted-issuer list is null.
 */
package org.jboss.netty.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllTrustManager implements X509TrustManager {
	@Override
	public final void checkClientTrusted(X509Certificate[] certChain, String authType) {
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certChain, String authType) {
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
