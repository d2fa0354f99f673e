package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Starts the TLS handshake of an outbound link to the web server and hands its outcome to the
 * HttpResponseFinisher, which then writes the buffered request. Runs once, on the pipeline's
 * executor or directly.
 */
final class SslHandshakeTask implements Runnable {

	private Channel channel;
	private SslHandler sslHandler;
	private HttpResponseFinisher finisher;

	SslHandshakeTask(Channel channel, SslHandler sslHandler, HttpResponseFinisher finisher) {
		this.channel = channel;
		this.sslHandler = sslHandler;
		this.finisher = finisher;
	}

	@Override
	public final void run() {
		SslHandler handler = sslHandler;
		HttpResponseFinisher listener = finisher;
		sslHandler = null;
		finisher = null;
		if (handler == null || listener == null) {
			return;
		}
		if (!channel.isOpen()) {
			channel = null;
			listener.operationComplete(null);
			return;
		}
		channel = null;
		handler.handshake().addListener(listener);
	}
}
