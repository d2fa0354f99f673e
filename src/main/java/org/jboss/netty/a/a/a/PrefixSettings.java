package org.jboss.netty.a.a.a;

import com.selranex.socketjw.ProxyServer;

/**
 * Applies to a web server handler what the prefix of a forwarded request asks for (see
 * org.jboss.netty.cgi.PortUnificationHandler): another root folder, and the HSTS header.
 */
public final class PrefixSettings {

  private PrefixSettings() {
  }

  /**
   * @param handler the connection's web server handler
   * @param path Base64 of "/~~name" or of a host name, a key of ProxyServer.balanceServerFile
   *          whose folder becomes the root; null keeps the root
   * @param hsts true when the front end asks for the Strict-Transport-Security header
   */
  public static void apply(e handler, String path, boolean hsts) {
    if (path != null && path.length() > 0) {
      handler.setRootDirectory(path, ProxyServer.balanceServerFile);
    }
    if (hsts) {
      handler.enableHsts(true);
    }
  }
}
