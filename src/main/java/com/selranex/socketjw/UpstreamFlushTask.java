package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

import com.Logger;

/**
 * Drains the upstream queue of a RequestFramingHandler outside a read. scheduleUpstream queues
 * a replay marker, marks the drain as running and hands this task to pipeline.execute. Each
 * queued event goes through parseInbound and is passed upstream, as handleUpstream does.
 */
final class UpstreamFlushTask implements Runnable {

	private final RequestFramingHandler handler;
	private final ChannelHandlerContext context;

	UpstreamFlushTask(RequestFramingHandler handler, ChannelHandlerContext context) {
		this.handler = handler;
		this.context = context;
	}

	@Override
	public void run() {
		RequestFramingHandler h = handler;
		while (true) {
			ChannelEvent polled = h.upstreamQueue.poll();
			if (polled == null) {
				synchronized (h.upstreamQueue) {
					h.upstreamCount -= 1;
					if (h.upstreamCount > 0) continue;
					h.upstreamDraining = false;
					h.upstreamCount = 0;
				}
				return;
			}
			try {
				MessageEvent ch = h.parseInbound(context, (MessageEvent)polled);
				// The data was held back or the channel closed: draining stops, and the messages
				// still queued are merged into the held bytes.
				if (ch == null) {
					synchronized (h.upstreamQueue) {
						int newCount = h.upstreamCount - 1;
						h.upstreamCount = 0;
						h.upstreamDraining = false;
						synchronized (h.bufferLock) {
							for (int i = 0; i < newCount; i++) {
								ChannelEvent event = h.upstreamQueue.poll();
								if (event == null || ((MessageEvent)event).getMessage() == null) {
									Logger.log(i + ":" + newCount + " null message in flush loop: " + event);
									continue;
								}
								ChannelBuffer buf = PortUnificationHandler.compactBuffer((ChannelBuffer)((MessageEvent)event).getMessage());
								int len = buf.readableBytes();
								if (len <= 0) continue;
								byte[] bytes = h.pendingBytes;
								if (bytes != null) {
									byte[] data = new byte[bytes.length + len];
									System.arraycopy(bytes, 0, data, 0, bytes.length);
									System.arraycopy(buf.array(), buf.readerIndex(), data, bytes.length, len);
									buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data);
								}
								h.pendingBytes = buf.array();
							}
						}
					}
					return;
				}
				// Empty results are not passed on.
				if (((ChannelBuffer)ch.getMessage()).readableBytes() > 0) {
					context.sendUpstream(ch);
				}
			} catch (Exception ex) {
				Channels.fireExceptionCaught(context, ex);
			}
			synchronized (h.upstreamQueue) {
				h.upstreamCount -= 1;
				if (h.upstreamCount > 0) continue;
				h.upstreamDraining = false;
			}
			return;
		}
	}
}
