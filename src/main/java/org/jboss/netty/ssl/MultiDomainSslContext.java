/*
 * Builds one SSLContext per domain from JKS key store files in the application's multi-certificate
 * directory, so each server name can get its own certificate. loadDomainCerts scans that
 * directory, creates an instance per .jks file, and registers it in ProxyServer.domainContexts
 * under the domain name and its punycode form. Each instance keeps the file bytes in memory.
 * initContext later loads them as key and trust stores and publishes the context that
 * getSslContext returns.
 */
package org.jboss.netty.ssl;

import com.Logger;
import com.selranex.socketjw.ProxyServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MultiDomainSslContext {
	private String protocol = "TLS";
	private SSLContext sslContext;
	private Object keyManagerLock = new Object();
	private KeyManagerFactory keyManagerFactory = null;
	private String domain = "";
	// key store file bytes, kept widened to shorts
	private short[] certData = null;
	/**
	 * Set only when the file exists, and loadDomainCerts registers only instances with this flag.
	 */
	private boolean loaded = false;
	private Object initLock = new Object();
	private Object contextLock = new Object();
	/**
	 * Static, so concurrent directory scans are serialized across all instances.
	 */
	private static final Object indirectoryLock = new Object();

	private MultiDomainSslContext(String directory, String fileName, String domain) {
		this.domain = domain;
		String path = directory + fileName;
		File file = new File(path);
		// When the file is missing, loaded stays false and certData stays null.
		if (file.exists() == true) {
			this.loaded = true;
			try {
				byte[] fileBytes = ProxyServer.readFileBytes(path);
				short[] widened = new short[fileBytes.length];
				for (int index = 0; index < widened.length; ++index) {
					// The cast sign-extends, so byte -1 becomes short -1. The cast back in
					// openCertStream restores -1, so the bytes round-trip exactly.
					widened[index] = ((short) fileBytes[index]);
				}
				this.certData = widened;
			} catch (Exception e) {
				Logger.log("Error while reading multi domain file: " + directory);
			}
		}
	}

	public void initContext(String algorithm) {
		synchronized (this.contextLock) {
			try {
				// The algorithm is the given name, else the ssl.KeyManagerFactory.algorithm
				// security property, else SunX509. The result is used for both the key manager and
				// trust manager factories.
				if ((algorithm == null) && ((algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm")) == null)) {
					algorithm = "SunX509";
				}
				String keyAlgorithm = algorithm;
				synchronized (this.initLock) {
					// The key manager factory is built once and reused by later calls. reset
					// clears it so the next call rebuilds it.
					if (this.keyManagerFactory == null) {
						synchronized (this.keyManagerLock) {
							if (this.keyManagerFactory == null) {
								if ((keyAlgorithm == null) && ((keyAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm")) == null)) {
									keyAlgorithm = "SunX509";
								}
								KeyStore keyStore = KeyStore.getInstance("JKS");
								// Each openCertStream call returns a fresh stream over a new copy
								// of certData, so the same bytes can be loaded again for the trust
								// store below.
								keyStore.load(openCertStream(), KeyStoreData.getStorePassword());
								this.keyManagerFactory = KeyManagerFactory.getInstance(keyAlgorithm);
								this.keyManagerFactory.init(keyStore, KeyStoreData.getKeyPassword());
							}
						}
					}
				}

				KeyStore trustStore = KeyStore.getInstance("JKS");
				trustStore.load(openCertStream(), KeyStoreData.getStorePassword());
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
				trustManagerFactory.init(trustStore);
				SSLContext context = SSLContext.getInstance(this.protocol);
				SecureRandom random;
				try {
					random = SecureRandom.getInstance("SHA1PRNG");
				} catch (Exception e) {
					random = new SecureRandom();
				}
				context.init(this.keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), random);
				this.sslContext = context;
				// The timeout is in seconds, so cached server sessions expire after ten minutes.
				context.getServerSessionContext().setSessionTimeout(600);
			} catch (Exception e) {
				Logger.log("Server SNI domain cert password was wrong!");
			}
		}
	}

	public SSLContext getSslContext() {
		return this.sslContext;
	}

	private InputStream openCertStream() {
		byte[] bytes = new byte[this.certData.length];
		for (int index = 0; index < bytes.length; ++index) {
			bytes[index] = ((byte) this.certData[index]);
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Drops all cached state. getSslContext then returns null until initContext succeeds again,
	 * and initContext needs certData to be set.
	 */
	public void reset() {
		this.loaded = false;
		this.keyManagerFactory = null;
		this.sslContext = null;
		this.certData = null;
	}

	public static void loadDomainCerts() {
		synchronized (indirectoryLock) {
			String certDirectory = ProxyServer.getAppDirectory() + ProxyServer.multicertsName;
			File directory = new File(certDirectory);
			if ((directory.exists() == false) || (directory.isDirectory() == false))
				return;
			// list returns null on an I/O error.
			String[] fileNames = directory.list();
			if (fileNames == null)
				return;
			String separator = ProxyServer.fileSeparator;
			for (int index = 0; index < fileNames.length; ++index) {
				if (fileNames[index].endsWith(".jks") == true) {
					// Strips the four-character .jks suffix, so shop.example.jks gives
					// shop.example.
					String domainName = fileNames[index].substring(0, fileNames[index].length() - 4);
					// a file named ".example.jks" stands for the wildcard "*.example"
					if (domainName.startsWith(".") == true)
						domainName = "*" + domainName;
					MultiDomainSslContext context = new MultiDomainSslContext(certDirectory + separator, fileNames[index], domainName);
					if (context.loaded == true) {
						Logger.log("Multi domain for: " + domainName);
						String asciiDomain = ProxyServer.toPunycode(domainName);
						ProxyServer.domainContexts.put(domainName, context);
						// A second key is added only when the punycode form is non-empty and
						// differs from the name, as for a non-ASCII name and its xn-- form.
						if ((asciiDomain.length() > 0) && (asciiDomain.equals(domainName) == false))
							ProxyServer.domainContexts.put(asciiDomain, context);
					} else {
						context.reset();
					}
					// For a wildcard such as *.example, a second instance built from the same file
					// serves the bare name example, unless that name already has a context.
					if (domainName.startsWith("*.") == true) {
						domainName = domainName.substring(2);
						MultiDomainSslContext baseContext = new MultiDomainSslContext(certDirectory + separator, fileNames[index], domainName);
						if ((baseContext.loaded == true) && (ProxyServer.domainContexts.get(domainName) == null)) {
							Logger.log("Multi domain for *.: " + domainName);
							String asciiBase = ProxyServer.toPunycode(domainName);
							ProxyServer.domainContexts.put(domainName, baseContext);
							if ((asciiBase.length() > 0) && (asciiBase.equals(domainName) == false))
								ProxyServer.domainContexts.put(asciiBase, baseContext);
						} else {
							baseContext.reset();
						}
					}
				}
			}
			// The flag is only ever set here, never cleared, and it reflects the whole shared map,
			// not just this scan.
			if (ProxyServer.domainContexts.isEmpty() == false)
				ProxyServer.multiDomainEnabled = true;
		}
	}
}
