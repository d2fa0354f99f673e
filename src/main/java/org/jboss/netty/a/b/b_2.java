package org.jboss.netty.a.b;

import com.Logger;
import com.selranex.socketjw.ProxyServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.ssl.KeyStoreData;
import org.jboss.netty.ssl.TrustAllTrustManager;

/**
 * The client TLS contexts for connections that the server opens itself (to web servers and to
 * other instances), each made once when first needed.
 */
public final class b_2 {

  private static final Object tlsLock = new Object();

  private static final Object contextLock = new Object();

  private static SSLContext clientContext = null;

  private static SSLContext unsafeContext = null;

  private static SSLContext alternateContext = null;

  private b_2() {
  }

  /**
   * The client context that checks server certificates against the JVM's trusted authorities;
   * null when it can't be made.
   */
  public static SSLContext b() {
    synchronized (contextLock) {
      if (clientContext == null) {
        clientContext = create(null, null);
      }
      return clientContext;
    }
  }

  /**
   * The "superUnsafe" client context: it accepts every server certificate.
   */
  public static SSLContext c() {
    synchronized (contextLock) {
      if (unsafeContext == null) {
        unsafeContext = create(null, new TrustManager[] { new TrustAllTrustManager() });
      }
      return unsafeContext;
    }
  }

  /**
   * The alternate client context: like b(), but it also presents this server's own certificate
   * from cert.jks; null when cert.jks can't be read.
   */
  public static SSLContext d() {
    synchronized (contextLock) {
      if (alternateContext == null) {
        InputStream in = null;
        try {
          KeyStore store = KeyStore.getInstance("JKS");
          in = new FileInputStream(ProxyServer.getAppDirectory() + "cert.jks");
          store.load(in, KeyStoreData.getStorePassword());
          KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          keys.init(store, KeyStoreData.getKeyPassword());
          alternateContext = create(keys, null);
        } catch (Exception ex) {
          Logger.log("Alternate SSL client context error: " + ex.getMessage());
        } finally {
          try {
            if (in != null) {
              in.close();
            }
          } catch (Exception ex) {
          }
        }
      }
      return alternateContext;
    }
  }

  /**
   * The lock under which the TLS protocol and cipher lists are set up.
   */
  public static Object e() {
    return tlsLock;
  }

  private static SSLContext create(KeyManagerFactory keys, TrustManager[] trust) {
    try {
      if (trust == null) {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trust = factory.getTrustManagers();
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys != null ? keys.getKeyManagers() : null, trust, new SecureRandom());
      context.getClientSessionContext().setSessionTimeout(600);
      return context;
    } catch (Exception ex) {
      Logger.log("SSL client context error: " + ex.getMessage());
      return null;
    }
  }
}
