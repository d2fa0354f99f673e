package org.jboss.netty.cgi;

import com.selranex.socketjw.CgiPipeline;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

/**
* Queue that holds chunks from CGI streams.
*/
public final class ChunkQueue {

	// ------------------------------ FIELDS ------------------------------

	ConcurrentLinkedQueue<Object> chunks = new ConcurrentLinkedQueue<Object>();

	/**
	 * Set to 1 once the last chunk has been queued.
	 */
	public volatile int complete = 0;

	private volatile long pendingBytes = 0;
	/**
	 * A negative value disables the total size limit.
	 */
	volatile long highWaterMark = ProxyServer.maxContentLength;
	volatile long totalBytes = 0;


	/**
	 * 1 while the source is read, 0 while it is paused.
	 */
	private volatile int readable = 1;

	public volatile boolean waiting = false;
	public Object waitLock = new Object();

	/** Lock guarding the flow-control state */
	private Object lock = new Object();


//--------------------------- CONSTRUCTORS ---------------------------

	public ChunkQueue() {}


// ------------------------ CANONICAL METHODS ------------------------

	/** @return true if no chunks are queued. */
	public final boolean isEmpty() {
		// A null queue counts as empty.
		if (chunks != null && !chunks.isEmpty())
			return false;
		return true;
	}


	/** Add to this queue managed flow control, toggling the source socket's level of flow according to the amount of
		* pending content.
		*/
	final void adjustFlow(final int deltaBytes, final Channel source) {

		int readState = -1;

		synchronized (lock) {

			// Hysteresis: reading pauses above 2,000,000 pending bytes and resumes below
			// 1,000,000. At 1,500,000 the state stays as it was, so it does not flap.
			pendingBytes += deltaBytes;

			if (readable > 0) {
				if (pendingBytes > 2000000L)
					readState = setFlowState(false);
			} else {
				if (pendingBytes < 1000000L)
					readState = setFlowState(true);
			}
		}		// synchronized

		// -1 means no change. The channel is updated outside the lock.
		if (readState >= 0) {

			if (source == null)
				return;
			try {
				if (readState > 0) {
					if (source.getPipeline() instanceof CgiPipeline)
						ChannelUtil.setCgiReadable(source, true);
					else
						ChannelUtil.setReadable(source, true);
				} else {
					if (source.getPipeline() instanceof CgiPipeline)
						ChannelUtil.setCgiReadable(source, false);
					else
						ChannelUtil.setReadable(source, false);
				}
			} catch (final Exception e) {
				// Ignore failures to change the read state
			}
		}		// if readState

	}				// adjustFlow


	/** Pause or restart the source connection.
		* @param	readable	The new readable state of this Channel; true,
		* 					readable; false, not readable.
		* @return	The new state of readability
		*/
	private int setFlowState(final boolean readable) {
		if (readable) {
			this.readable = 1;
			return 1;
		 } else {
			this.readable = 0;
			return 0;
		}
	}


	public final HttpChunk nextChunk(final Channel source) {

		HttpChunk c;
		try {
			// On an empty queue poll returns null. The flow adjustment then throws, the exception
			// is swallowed, and null is returned.
			c = (HttpChunk)chunks.poll();
		} catch (final Exception e) {
			return null;
		}

		try {
			adjustFlow(-c.getContent().readableBytes(), source);
		} catch (final Exception e) {

		}

		return c;

	}


	/** Queues a chunk, closing the source once the total content exceeds the limit,
		* and wakes up a waiting reader.
		*/
	public void addChunk(final Object message, final Channel source) {

		if (chunks == null)
			return;
		try {
			final HttpChunk chunk = (HttpChunk)message;
			if (chunk.getContent() != null) {
				// totalBytes is never reduced by nextChunk, so the limit caps the whole stream,
				// not just pending data. A chunk over the limit is dropped and the source closed.
				totalBytes += chunk.getContent().readableBytes();
				if (highWaterMark > -1 && totalBytes > highWaterMark) {
					if (source != null && source.isOpen())
						ChannelUtil.closeChannel(source);
					return;
				}
			}

			chunks.add(message);

			try {
				adjustFlow(chunk.getContent().readableBytes(), source);
			} catch (final Exception e) {
			}

			if (chunk.isLast())
				complete = 1;

			// The unlocked check skips the lock when nobody waits. It is repeated under waitLock
			// before notifying.
			if (waiting) {
				synchronized (waitLock) {
					if (waiting) {
						waiting = false;
						waitLock.notifyAll();
					}
				}
			}
		} catch (final Exception e) {
		}
	}


}		// class ChunkQueue
