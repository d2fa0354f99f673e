/*
 * Completes the outbound side of a proxied connection once its connect or back-server attach
 * finishes. On success, operationComplete first checks paired TLS handlers: the outbound peer key
 * must match the inbound local key. It then marks the owning ClientHandler connected, writes an
 * optional SJW prefix and the buffered client bytes, and re-enables reads on both channels. On
 * failure it marks the handler failed and forwards an error to the client or closes it. It shares
 * ClientHandler.lock and the ClientHandler monitor with that class, and drops its references when
 * done.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

import com.Hasher;
import com.Logger;
import com.selranex.socketjw.proxy.ChannelSession;

final class HandshakeListener extends ChannelSession {


	private ClientHandler client = null;
	private org.jboss.netty.channel.MessageEvent messageEvent = null;
	private org.jboss.netty.handler.ssl.SslHandler[] sslHandlerList2 = null;
	private int sslLevel = -1;
	/**
	 * Non-empty only during the recursive failure call after a certificate mismatch. It forces
	 * entry into the main branch of operationComplete and becomes the forwarded message.
	 */
	private String errorHtml = "";
	private org.jboss.netty.buffer.ChannelBuffer prefixBuffer = null;
	private ConnectionManager clientHandler;

	HandshakeListener(ClientHandler client, org.jboss.netty.channel.MessageEvent mEvent, Channel aClient, org.jboss.netty.handler.ssl.SslHandler[] sslList, ConnectionManager handler)
	{
		this.client = client;
		this.messageEvent = mEvent;
		this.channel = aClient;
		this.sslHandlerList2 = sslList;
		this.clientHandler = handler;

		// Built at construction, so the session key is read once, under the client lock.
		prefixBuffer = buildPrefix(this);
	}

	HandshakeListener(ClientHandler client, org.jboss.netty.channel.MessageEvent mEvent, Channel aClient, org.jboss.netty.handler.ssl.SslHandler[] sslList, int ssl, ConnectionManager handler)
	{
		this(client, mEvent, aClient, sslList, handler);
		this.sslLevel = ssl;
	}

	/**
	 * Returns the prefix and clears it, so a second call yields null and the prefix cannot be
	 * written twice.
	 */
	public org.jboss.netty.buffer.ChannelBuffer takePrefix()
	{
		org.jboss.netty.buffer.ChannelBuffer bb = prefixBuffer;
		prefixBuffer = null;
		return bb;
	}


	private static org.jboss.netty.buffer.ChannelBuffer buildPrefix(HandshakeListener listener)
	{
		// Null when prefixDisabled is set. html5 connections, sjwPrefixDisabled or a null session
		// key also give null.
		if (com.selranex.socketjw.ProxyServer.prefixDisabled) {
			return null;
		}

		org.jboss.netty.buffer.ChannelBuffer prefixBuffer = null;

		if (!(listener.client.html5) && !ProxyServer.sjwPrefixDisabled)
		{
			String prefix = null;

			synchronized(listener.client.lock) {
					prefix = listener.client.sessionKey;

			}

			if (prefix != null) {
				// Example: session key "ab12" gives "SJWab12", 7 bytes. The Cp1252 bytes replace
				// the default-charset bytes when that encoding works. An empty key gives only 3
				// bytes, which fails the length check, so no prefix is sent.
				byte[] prefixBuff = ("SJW" + prefix).getBytes();

				try {
					prefixBuff =  ("SJW" + prefix).getBytes("Cp1252");
				} catch (Exception r){}

				if (prefixBuff.length > 3) {
					prefixBuffer = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(java.nio.ByteOrder.BIG_ENDIAN, prefixBuff);
				}
			}

		}

		return prefixBuffer;

	}

	/**
	 * Accepts a back-server channel only while the inbound channel is open and the handler is not
	 * closed. On acceptance, both this listener and the ClientHandler adopt it as their outbound
	 * channel.
	 */
	@Override
	public boolean isValid(Channel other)
	{
		ClientHandler client = this.client;
		if (client != null && client.clientChannel != null && client.clientChannel.isOpen() && !client.closed) {
			client.channel = other;
			this.channel = other;
			return true;
		}
		 else
			return false;
	}

	/**
	 * Idle once the inbound channel is null, not open, or the handler is closed. A listener whose
	 * client reference was already released reports not idle.
	 */
	@Override
	public boolean isIdle()
	{
		ClientHandler client = this.client;

		if (client == null)
			return false;
		if (client.clientChannel != null && client.clientChannel.isOpen() && !client.closed) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void operationComplete(org.jboss.netty.channel.ChannelFuture future) {

		// Takes the main path while the client is live and has a manager, or during the recursive
		// error call where errorHtml is set. Otherwise only the outbound channel is cleaned up.
		if (this.errorHtml.length() > 0 || (client != null && !client.closed && client.clientChannel != null && clientHandler != null))
		{
			if (future != null && future.isSuccess())
			{
					// Sets ready under the manager's monitor, as ClientHandler does for a
					// back-server attach.
					if (clientHandler != null) {
						synchronized(clientHandler) {
							clientHandler.setReady(true);
						}
					}

					// compare the inbound local certificate key with the outbound peer certificate key
					if (this.sslHandlerList2 != null) {

						// An empty hash means the check passed: equal-length keys with every byte
						// equal. Index 0 is the inbound handler and 1 the outbound one, as
						// ClientHandler builds the list.
						String hash = "";

						byte[] localKey = null;
						byte[] peerKey = null;

						try {

							localKey = this.sslHandlerList2[0].getEngine().getSession().getLocalCertificates()[0].getPublicKey().getEncoded();

							if (localKey != null) {

								try {
									peerKey = this.sslHandlerList2[1].getEngine().getSession().getPeerCertificates()[0].getPublicKey().getEncoded();

									if (peerKey == null) {
										hash =  "0 - bad cert zero";
									} else {
										if (peerKey.length == localKey.length) {
											for (int i = 0; i < peerKey.length; i++) {
												if (localKey[i] != peerKey[i]) { hash = "2 - bad result while comparing certificates " + i + " > " + localKey[i] + ":" + peerKey[i]; break; }
											}
										}
										else
											hash = "1 - bad length of certificate " + localKey.length + ":" + peerKey.length;
									}

									// A mismatch is forgiven when the peer key's hash appears in
									// allowedCertList between commas. Every entry, first and last
									// included, must therefore be comma-wrapped, e.g. ",h1,h2,".
									if (hash.length() > 0 && peerKey != null && ProxyServer.allowedCertList.length() > 0) {

										try
										{

											if (ProxyServer.allowedCertList.indexOf("," + Hasher.hash(peerKey) + ",") >= 0) {
												// the peer key is in the allowed list
												hash = "";
											}

										} catch (Exception yy) {
											// ignore
										}

									}

								} catch (Exception ex) {

									hash = "3 - cert main exception " +  ex.getMessage();
								}
							}

						} catch (Exception e) {
							hash = "4 - cert local exception " + e.getMessage();
						}



						// On a failed check the method calls itself with a null future, which
						// takes the failure branch and forwards errorHtml. That call releases this
						// listener's references, so this one returns straight after.
						if (hash.length() > 0)
						{
								this.errorHtml = hash + "<br />";

								Logger.log("HDPIH error > " + hash);

								operationComplete(null);
								this.errorHtml = "";

								return;
						}
					}

				org.jboss.netty.channel.Channel aClient = client.clientChannel;

				org.jboss.netty.channel.ChannelPipeline cp = aClient.getPipeline();

				org.jboss.netty.buffer.ChannelBuffer prefixBuffer = takePrefix();

				org.jboss.netty.buffer.ChannelBuffer cb = null;

				// connected, the payload and keepAlive are set under client.lock, the lock
				// messageReceived holds while buffering. So no bytes can slip between draining the
				// pending bytes and switching to direct writes.
				synchronized(client.lock) {

					client.connected = true;

					// html5 connections send a fixed byte banner instead of the buffered client
					// bytes.
					if (client.html5) {
						byte[] banner = {
						83, 83, 72, 45, 50, 46, 48, 45, 104, 116, 116, 112, 58, 47, 47, 119, 119, 119, 46, 115, 115, 104, 116,
						111, 111, 108, 115, 46, 99, 111, 109, 32, 74, 50, 83, 83, 72, 32, 48, 46, 50, 46, 56, 32, 32, 91, 67,
						76, 73, 69, 78, 84, 93, 13, 10
						};

						cb = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(java.nio.ByteOrder.BIG_ENDIAN, banner);
					} else {
						// accumulate(null) takes and clears everything the client sent before the
						// connect finished.
						byte[] pending = client.accumulate(null);
						cb = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(java.nio.ByteOrder.BIG_ENDIAN, pending);
					}

					// The prefix is placed in front of the payload in one composite buffer, so it
					// reaches the server first.
					if (prefixBuffer != null) {
						org.jboss.netty.buffer.ChannelBuffer[] array = new org.jboss.netty.buffer.ChannelBuffer[2];
						array[0] = prefixBuffer;
						array[1] = cb;
						cb = ChannelBuffers.wrappedBuffer(array);
					}

					client.keepAlive = true;
				}

				// write the buffered bytes to the outbound channel
				ChannelUtil.writeMessage(channel, cb);

				// Inbound reads were turned off when the connect started. They are turned back on
				// only if the client is still open; otherwise the outbound channel is closed once
				// the write is flushed.
				if (client.clientChannel != null && aClient.isOpen() && !client.closed) {

					ChannelUtil.setReadable(channel, true);
					ChannelUtil.setReadable(aClient, true);

				} else {
					ChannelUtil.closeAfterFlush(channel);
				}

			} else {
				// ready is set under client.lock and failed under the ClientHandler monitor that
				// channelClosed also uses. A concurrent close then sees failed and does not close
				// the outbound channel itself.
				synchronized(client.lock) {
					client.ready = true;
				}

				boolean cc = client.closed;

				if (!cc) {
					synchronized(client) {
						client.failed = true;
						cc = client.closed;
					}
				}


				if (future != null && future.getCause() != null)
				{
					String errMsg = future.getCause().toString();
					if (errMsg != null && errMsg.length() > 0) {
						// Causes mentioning ClosedChannelException are not logged.
						if (errMsg.indexOf("ClosedChannelException") < 0) {
							Logger.log((channel != null?channel.isOpen() + " > " + channel.toString():"Chan is null -") + " failure hdpih " + sslLevel + (sslLevel > 0?" SSL TLS issue":"") + " > " + errMsg + (channel != null?" outbound: " + channel.isReadable():"") + " inbound: " + client.clientChannel.isReadable() + (channel != null?" outbound_open: " + channel.isOpen():""));
						}
					}
				} else if (sslLevel > 0) {
					Logger.log((channel != null?channel.toString():"Chan is null -") + " failure hdpih future null " + sslLevel);
				}

				try {

					// Only a client that is still open and not closed gets feedback. With
					// sslAllowed, a message built from errorHtml or "REMOTE " is forwarded;
					// otherwise the client is closed after flushing.
					if (!cc && client.clientChannel.isOpen()) {

						if (client.sslAllowed) {

							 HttpChannelHandler.forwardMessage(client.lock, client.clientChannel, (reusable?"**back_server_connection**":client.host), client.port, errorHtml.length() > 0?errorHtml:"REMOTE ");
						} else {
							ChannelUtil.closeAfterFlush(client.clientChannel);
						}
					}
				} catch (Exception r){}


				// For SSL levels the outbound channel is closed here too.
				if (sslLevel > 0 && channel != null && channel.isOpen()) {
					ChannelUtil.closeChannel(channel);
				}

			}

		} else {
			// The client is already gone: the outbound channel is closed if the connect succeeded
			// or there was no future.
			try {
				if ((future == null || future.isSuccess()) && channel != null && channel.isOpen()) {
					ChannelUtil.closeChannel(channel);
				}
			} catch (Exception e) {
				// ignore
			}

		}

		// Drops all references, so a later call finds client null and takes the cleanup branch
		// with a null channel, which does nothing.
		client = null;
		messageEvent = null;
		channel = null;
		sslHandlerList2 = null;
		clientHandler = null;
		prefixBuffer = null;
	}
}
