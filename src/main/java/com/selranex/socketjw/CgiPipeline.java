package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DefaultChannelPipeline;

import com.Clock;

/**
 * Base pipeline of the server's channels. It owns the channel's ChannelThrottle, counts the bytes
 * written to the channel but not yet sent, keeps the read interest that the throttling asked for
 * and closes the channel once its writes are flushed when asked to.
 * 
 *
 */
public class CgiPipeline extends DefaultChannelPipeline {

	/**
	 * A channel asked to close on flush is closed by the heartbeat after this time at the latest.
	 */
	private static final long FLUSH_CLOSE_MILLIS = 60000;

	/**
	 * Above 0 when the pipeline's channel is a TLS connection; only changes log texts.
	 */
	public volatile int mode = 0;

	/**
	 * Above 0 when the requests on this pipeline came over TLS, so replies carry the HSTS header.
	 */
	public volatile int sslMode = 0;

	/**
	 * Guards pending, readable, closed and the close on flush state.
	 */
	private final Object stateLock = new Object();

	private volatile ChannelThrottle throttle = null;

	/**
	 * Bytes handed to the channel and not yet reported as written.
	 */
	private int pending = 0;

	/**
	 * Read interest last asked for by the throttling.
	 */
	private boolean readable = true;

	private volatile boolean closed = false;

	/**
	 * The listener of the flush that ends the channel; null while no close on flush is asked for.
	 */
	private PipelineCloseListener closeListener = null;

	private long closeRequested = 0;

	private Clock clock = Clock.create();

	/**
	 * A pipeline with a new throttle of the given type: 3, the web server's own connections that
	 * send file regions, gets a DirectThrottle, all others get a BufferedThrottle.
	 * @param type type of the throttle, 0 for accepted connections, 2 for outbound ones
	 */
	public CgiPipeline(int type) {
		this(type == 3 ? (ChannelThrottle)new DirectThrottle(type) : new BufferedThrottle(type));
	}

	/**
	 * A pipeline with the given throttle, or with none when it is null. The throttle is
	 * configured here, before the channel connects; the subclass adds it to the handlers.
	 */
	public CgiPipeline(ChannelThrottle throttle) {
		super();
		if (throttle != null)
			throttle.configure();
		attachThrottle(throttle, false);
	}

	/**
	 * The throttle of the pipeline, null when it has none or the channel has closed.
	 */
	public final ChannelThrottle getThrottle() {
		return throttle;
	}

	/**
	 * Sets the throttle; with closed the pipeline is also marked closed, so it reports no more
	 * activity and takes no more interest changes.
	 */
	final void attachThrottle(ChannelThrottle throttle, boolean closed) {
		synchronized (stateLock) {
			this.throttle = throttle;
			if (closed)
				this.closed = true;
		}
	}

	/**
	 * Counts bytes handed to the channel.
	 */
	final void addBytes(int count) {
		synchronized (stateLock) {
			pending += count;
		}
	}

	/**
	 * Counts bytes the channel has written.
	 */
	final void recordBytes(int count) {
		synchronized (stateLock) {
			pending -= count;
		}
	}

	/**
	 * Bytes handed to the channel and not yet written.
	 */
	public final int pendingBytes() {
		synchronized (stateLock) {
			return pending;
		}
	}

	/**
	 * True when every byte handed to the channel has been written.
	 */
	public final boolean isDrained() {
		return pendingBytes() <= 0;
	}

	/**
	 * Records the read interest the throttling asks for on this pipeline's channel.
	 * @return the channel when its interest must change, to be passed to flushInterest outside
	 *         the throttle's lock; null when nothing changes
	 */
	final Channel toggleInterest(boolean readable, Channel channel) {
		synchronized (stateLock) {
			if (closed || this.readable == readable)
				return null;
			this.readable = readable;
		}
		return channel;
	}

	/**
	 * Applies the read interest last recorded by toggleInterest to the channel.
	 */
	final void flushInterest(Channel channel) {
		boolean readable;
		synchronized (stateLock) {
			readable = this.readable;
		}
		if (channel.isOpen())
			channel.setReadable(readable);
	}

	/**
	 * The channel the pipeline writes to.
	 */
	public final Channel getWriter() {
		return getChannel();
	}

	/**
	 * True while the channel is open to the pipeline and its throttle lets writes through.
	 */
	public final boolean isActive() {
		if (closed)
			return false;
		ChannelThrottle t = throttle;
		return t == null || t.isActive();
	}

	/**
	 * True while the pipeline takes more output, so a producer such as a CGI reader goes on
	 * without waiting to be woken.
	 */
	public final boolean isBusy() {
		return isActive();
	}

	/**
	 * Context of the last handler, null when the pipeline is empty.
	 */
	final synchronized ChannelHandlerContext getLastContext() {
		ChannelHandler last = getLast();
		if (last == null)
			return null;
		return getContext(last);
	}

	/**
	 * Closes the channel once everything written to it so far is sent. The heartbeat checks the
	 * pipeline through isClosedOnFlush until the channel has closed.
	 */
	public final void closeOnFlush() {
		Channel channel = getChannel();
		if (channel == null)
			return;
		if (! channel.isOpen())
			return;
		PipelineCloseListener listener = new PipelineCloseListener();
		synchronized (stateLock) {
			if (closeListener != null)
				return;
			closeListener = listener;
			closeRequested = clock.nowMillisSynced();
		}
		ProxyServer.pipelinesToClose.put(this, this);
		channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(listener);
	}

	/**
	 * Ends a close on flush: called by the listener of the flushing write once it has completed.
	 */
	static void closeFlushed(ChannelFuture future, PipelineCloseListener listener) {
		Channel channel = future.getChannel();
		if (channel.getPipeline() instanceof CgiPipeline) {
			CgiPipeline pipeline = (CgiPipeline)channel.getPipeline();
			synchronized (pipeline.stateLock) {
				// only the listener of this pipeline's own request closes it
				if (pipeline.closeListener != listener)
					return;
			}
			ProxyServer.pipelinesToClose.remove(pipeline);
		}
		channel.close();
	}

	/**
	 * True once the channel asked to close on flush has closed. A channel whose flush has not
	 * completed in time is closed here.
	 */
	public final boolean isClosedOnFlush() {
		Channel channel = getChannel();
		if (channel == null || ! channel.isOpen())
			return true;
		long requested;
		synchronized (stateLock) {
			if (closeListener == null)
				return true;
			requested = closeRequested;
		}
		if (clock.nowMillisSynced() - requested > FLUSH_CLOSE_MILLIS) {
			channel.close();
			return true;
		}
		return false;
	}
}
