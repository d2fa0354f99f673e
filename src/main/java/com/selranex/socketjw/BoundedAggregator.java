package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * HttpChunkAggregator of the websocket and polling connections that lets chunked upload POSTs
 * (to WebSocketHandler.uploadsPath) through as they come, request and chunks, so the upload
 * handler can write a large file without holding it; every other request is aggregated up to
 * the given content length.
 */
public class BoundedAggregator extends HttpChunkAggregator {

	/** True while the chunks of an upload request pass through. */
	private volatile boolean passing = false;

	public BoundedAggregator(int maxContentLength) {
		super(maxContentLength);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			String path = WebSocketHandler.uploadsPath;
			passing = request.isChunked() && request.getMethod() == HttpMethod.POST && path != null && request.getUri().indexOf(path) >= 0;
			if (passing) {
				ctx.sendUpstream(e);
				return;
			}
		} else if (passing && msg instanceof HttpChunk) {
			if (((HttpChunk) msg).isLast()) {
				passing = false;
			}
			ctx.sendUpstream(e);
			return;
		}
		super.messageReceived(ctx, e);
	}
}
