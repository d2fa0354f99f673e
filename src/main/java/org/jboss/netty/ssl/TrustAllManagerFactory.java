/*
 * A TrustManagerFactory provider whose init methods do nothing. Its managers come from the
 * platform's default trust manager factory.
 */
package org.jboss.netty.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class TrustAllManagerFactory extends TrustManagerFactorySpi {
	@Override
	protected final void engineInit(KeyStore keyStore) {
	}

	@Override
	protected final void engineInit(ManagerFactoryParameters parameters) {
	}

	public static TrustManager[] createTrustManagers() {
		try {
			// A null key store makes the default factory use the platform's default trust
			// material. A new factory is built on every call.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected final TrustManager[] engineGetTrustManagers() {
		return createTrustManagers();
	}
}
