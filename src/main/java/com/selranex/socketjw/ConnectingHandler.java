package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;

/**
 * Relays a remote desktop gateway request that this server does not serve itself ("RDG_IN" /
 * "RDG_OUT" from a TLS client, or "RPC_IN" / "RPC_OUT") to the gateway at host:port. The link runs
 * over TLS with the alternate client context when that context is available, plain otherwise.
 */
public final class ConnectingHandler extends RdpForwardHandler {

	/** True for an "RPC_IN" / "RPC_OUT" request, false for "RDG_IN" / "RDG_OUT". */
	private final boolean isConnect;

	public ConnectingHandler(Channel clientChannel, String host, int port, boolean isConnect) {
		super(clientChannel, host, port);
		this.isConnect = isConnect;
	}

	@Override
	protected boolean installTls(String tlsHost, ChannelPipeline pipeline, ChannelHandlerContext ctx) {
		boolean tls = PortUnificationHandler.installAlternateTlsClient(tlsHost, port, pipeline, ctx);
		if (ProxyServer.debugLog) {
			com.Logger.log((isConnect ? "RPC" : "RDG") + " gateway forward to " + tlsHost + ":" + port + (tls ? " over TLS" : ""));
		}
		return tls;
	}
}
