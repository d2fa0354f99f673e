package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

import com.Logger;

/**
 * Receives one upload POST on its own thread, because storing the body blocks while it waits for
 * the chunks that the channel handler queues.
 */
final class UploadRunnable implements Runnable {
	private ChannelHandlerContext ctx;
	private HttpRequest request;
	private String url;
	private String folder;
	private Object sessionAttachment;

	UploadRunnable(ChannelHandlerContext ctx, HttpRequest request, String url, String folder, Object sessionAttachment) {
		this.ctx = ctx;
		this.request = request;
		this.url = url;
		this.folder = folder;
		this.sessionAttachment = sessionAttachment;
	}

	@Override
	public final void run() {
		try {
			UploadListHandler.handleUpload(this.ctx, this.request, this.url, Constants.getHttpData(this.ctx, this.request), this.folder, this.sessionAttachment);
		} catch (Exception e) {
			Logger.log("Upload failed: " + e.getMessage());
			ChannelUtil.closeChannel(this.ctx.getChannel());
		}
		this.ctx = null;
		this.request = null;
		this.sessionAttachment = null;
	}
}
