package com.selranex.socketjw;

import com.Logger;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.a.a.a.e;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.cgi.ProtocolPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * The internal web server: it serves the web folder and runs CGI scripts for the front
 * listeners, which forward plain HTTP requests to it on a loopback address
 * (ProxyServer.webServerHost:webServerPort, or cgiServerHost:cgiServerPort when an outside web
 * server takes the pages). Each connection gets its own pipeline: the forwarding-prefix parser and
 * StateTrackingHandler (ProtocolPipelineFactory), RequestFramingHandler, the HTTP codec, a
 * ChunkedWriteHandler for the files, and the web server handler e.
 */
public final class LocalWebServer implements Runnable {

	private final String baseDirectory;
	private final String host;
	private final int port;

	/**
	 * @param args the base folder (the web folder ProxyServer.defaultPrinterName lies in it) and
	 *            "host:port" to listen on; the host may be a bracketed IPv6 address
	 */
	public LocalWebServer(String[] args) {
		baseDirectory = args[0];
		int colon = args[1].lastIndexOf(":");
		String h = args[1].substring(0, colon);
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		host = h;
		port = Integer.parseInt(args[1].substring(colon + 1));
	}

	/**
	 * Binds the listener and returns; the connections are served on Netty's threads.
	 */
	@Override
	public void run() {
		final ProtocolPipelineFactory protocols = new ProtocolPipelineFactory(host + ":" + port);
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = protocols.getPipeline();
				pipeline.addLast("framing", new RequestFramingHandler());
				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("encoder", new HttpResponseEncoder());
				// RequestFramingHandler reads every outgoing message as a buffer, so files go out
				// as chunks (e with secure set) and not as file regions.
				pipeline.addLast("chunked", new ChunkedWriteHandler());
				pipeline.addLast("handler", new e(baseDirectory + ProxyServer.fileSeparator + ProxyServer.defaultPrinterName, true));
				return pipeline;
			}
		});
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.keepAlive", true);
		try {
			bootstrap.bind(new InetSocketAddress(host, port));
			Logger.log("Web server listening on " + host + ":" + port + " for " + baseDirectory);
		} catch (Exception ex) {
			Logger.log("Web server can't listen on " + host + ":" + port + ": " + ex.getMessage());
		}
	}
}
