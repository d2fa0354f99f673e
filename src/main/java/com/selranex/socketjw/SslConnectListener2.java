package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;

import com.selranex.socketjw.proxy.ChannelSession;

/**
 * Listener for the outbound connect of a ClientHandler whose link runs over TLS. On success it
 * puts the "SJW" prefix into the pipeline's BufferingHandler, so the prefix goes out in plain text
 * in front of the TLS hello, and starts the handshake; a HandshakeListener then writes the
 * buffered bytes. On failure it hands the failure to a HandshakeListener. It drops its references
 * when done, so it is used once.
 */
final class SslConnectListener2 extends ChannelSession {

	private ClientHandler client;
	private MessageEvent messageEvent;
	private SslHandler sslHandler;
	private SslHandler[] sslHandlers;
	private ConnectionManager handler;

	SslConnectListener2(ClientHandler client, MessageEvent messageEvent, Channel channel, SslHandler sslHandler, SslHandler[] sslHandlers, ConnectionManager handler) {
		this.client = client;
		this.messageEvent = messageEvent;
		this.channel = channel;
		this.sslHandler = sslHandler;
		this.sslHandlers = sslHandlers;
		this.handler = handler;
	}

	@Override
	public final boolean isValid(Channel other) {
		ClientHandler c = client;
		if (c != null && c.clientChannel != null && c.clientChannel.isOpen() && !c.closed) {
			c.channel = other;
			channel = other;
			return true;
		}
		return false;
	}

	@Override
	public final boolean isIdle() {
		ClientHandler c = client;
		if (c == null) {
			return false;
		}
		return !(c.clientChannel != null && c.clientChannel.isOpen() && !c.closed);
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		final Channel out = channel;
		if (client == null || client.closed || client.clientChannel == null || handler == null) {
			release();
			try {
				if (future.isSuccess() && out != null && out.isOpen()) {
					ChannelUtil.closeChannel(out);
				}
			} catch (Exception e) {
			}
			return;
		}

		if (future.isSuccess() && sslHandler != null) {
			final HandshakeListener done = new HandshakeListener(client, messageEvent, out, sslHandlers, 2, handler);
			done.reusable = reusable;
			putPrefix(out, done.takePrefix());
			final SslHandler ssl = sslHandler;
			Runnable handshake = new Runnable() {
				@Override
				public void run() {
					ssl.handshake().addListener(done);
				}
			};
			if (!reusable) {
				out.getPipeline().execute(handshake);
			} else {
				handshake.run();
			}
		} else {
			HandshakeListener failed = new HandshakeListener(client, messageEvent, out, null, 1, handler);
			failed.reusable = reusable;
			failed.operationComplete(future.isSuccess() ? null : future);
		}
		release();
	}

	/**
	 * Drops the references once the listener is done.
	 */
	private void release() {
		client = null;
		messageEvent = null;
		sslHandler = null;
		sslHandlers = null;
		handler = null;
		channel = null;
	}

	/**
	 * Hands the "SJW" prefix to the BufferingHandler of the outbound pipeline, which sends it in
	 * plain text in front of the TLS hello; without a prefix the BufferingHandler leaves the
	 * pipeline.
	 */
	static void putPrefix(Channel out, ChannelBuffer prefix) {
		BufferingHandler prefixHandler = out.getPipeline().get(BufferingHandler.class);
		if (prefixHandler != null) {
			if (prefix != null) {
				prefixHandler.setPendingBuffer(prefix);
			} else {
				prefixHandler.detachFromPipeline(out.getPipeline());
			}
		}
	}
}
