package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Lookups shared by the upload and list pages.
 */
final class Constants {

	private Constants() {
	}

	/**
	 * The file-forward entry of balance.bin that serves the request, or null when uploads use the
	 * program data folder. Entries are keyed "localhost/~~name" for a "/~~name/..." path and by
	 * host name otherwise; the path key is tried first. Index [2] of an entry is its absolute base
	 * folder.
	 */
	static Object[] getHttpData(ChannelHandlerContext ctx, HttpRequest request) {
		if (!ProxyServer.fileForwardActive || ProxyServer.balanceServerUploadFile.isEmpty()) {
			return null;
		}
		Object[] entry = null;
		String uri = request.getUri();
		if (uri != null && uri.startsWith("/~~")) {
			int end = uri.indexOf('/', 3);
			String name = end > 0 ? uri.substring(0, end) : uri;
			int query = name.indexOf('?');
			if (query > 0) {
				name = name.substring(0, query);
			}
			entry = ProxyServer.balanceServerUploadFile.get("localhost" + name);
		}
		if (entry == null) {
			String host = request.headers().get("Host");
			if (host != null) {
				host = host.trim();
				int colon;
				// an IPv6 literal keeps its brackets; only a port after it is cut
				if (host.startsWith("[")) {
					colon = host.indexOf("]:");
					if (colon > 0) {
						host = host.substring(0, colon + 1);
					}
				} else if ((colon = host.indexOf(':')) >= 0) {
					host = host.substring(0, colon);
				}
				if (host.length() > 0 && (entry = ProxyServer.balanceServerUploadFile.get(host)) == null) {
					entry = ProxyServer.balanceServerUploadFile.get(host.toLowerCase());
				}
			}
		}
		return entry;
	}
}
