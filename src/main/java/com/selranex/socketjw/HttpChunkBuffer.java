package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

/**
 * Storage for data, for performing closed connection operations when
 * client disconnects from request
 * 
 * 
 */
public final class HttpChunkBuffer {
	
	private ConcurrentLinkedQueue<Object> chunks = null;
	
	/**
	 * Set to 1 once the last chunk arrives. After that, close keeps the queued chunks so they can
	 * still be polled.
	 */
	public volatile int lastReceived = 0;
	
	private volatile long pendingBytes = 0;
	
	private volatile long totalBytes = 0;
	
	/**
	 * States: 	0 == untriggered
	 * 			1 == triggered 
	 * 			2 == finished
	 */
	private int sizeState = 0;
	
	/**
	 * 1 while reading is enabled, 0 while it is suspended.
	 */
	private volatile int readThrottle = 1;

	public volatile boolean waiting = false;
	
	Object waitLock = new Object();
	
	private Channel channel;
	
	public volatile boolean finished = false;
	
	private Object channelLock = new Object();

	HttpChunkBuffer(Channel channel) {
		this.channel = channel;
		// Always null at this point, so a queue is always created.
		if (chunks == null) {
			chunks = new ConcurrentLinkedQueue<Object>();
		}
	}
	
	public final void close() {
		
		try {
			synchronized (waitLock) {
				if (lastReceived == 0) {
					finished = true;
					if (chunks != null)
						chunks.clear();
				}
				
				if (waiting) {
					waiting = false;
					try {
						waitLock.notifyAll();
					}
					catch (Exception e) { }
				}
			}
		}
		catch (Exception e) {
			
		}
		
		// Cleared under channelLock, so updateFlow sees either the channel or null, never a
		// half-closed state.
		synchronized (channelLock) {
			this.channel = null;
		}
	}
	
	
	public final void addChunk(Object chunk) {
		try {
			HttpChunk chunk2 = ((HttpChunk)chunk);		
			this.chunks.add(chunk);
			
	
			// Pending grows by the chunk size here, and pollChunk subtracts it again. The size
			// limit is checked before the last chunk is marked, so close still cancels then.
			updateFlow(chunk2.getContent().readableBytes());
			
			if (chunk2.isLast())
				lastReceived = 1;
		}
		catch (Exception e) {
			
		}
	
		
		// The waiting flag is checked twice so the monitor is taken only when a reader is waiting.
		if (this.waiting) {
			synchronized (this.waitLock) {
				if (this.waiting) {
					this.waiting = false;
					
					try {
						this.waitLock.notifyAll();
					}
					catch (Exception e) { }//IllegalMonitorState
				}
			}
		}
	}
	
	public final boolean isEmpty() {
		if (chunks == null || chunks.isEmpty())
			return true;
		return false;
	}
	
	/**
	 * Automate read flow based on the simple amount of unfinished data
	 */
	private void updateFlow(int bytes) {
		
		int readFlow = -1;

		boolean triggered = false;
		Channel ch;
		synchronized (channelLock) {
			ch = channel; // read it locally for writing
		
		
			// Updated even after finished, so adds and polls stay balanced.
			pendingBytes += (long)bytes;
			
			// check this here because close() might be followed by more bytes being added
			if (finished)
				return;
			
			if (bytes > 0) {
				totalBytes += (long)bytes;
				
				// A maxFileSize of 0 or less disables the limit.
				if (ProxyServer.maxFileSize > 0 && ProxyServer.maxFileSize < totalBytes) {
					// stop receiving and stop content from loading on the server (proxy) side
					
					readFlow = computeFlowAction(false, ch);

					// trigger an exception
					if (sizeState == 0) {
						sizeState = 1;
					}
					
					// Called while holding channelLock. Java monitors are reentrant, so close can
					// take channelLock again.
					this.close();
					
					triggered = true;
				}
			}
			
			// Hysteresis: reading is suspended above 2000000 pending bytes and resumed below
			// 1000000. At 1500000 the current state holds.
			if (! triggered) {
				if (readThrottle > 0) {
					if (pendingBytes > 2000000) {
						readFlow = computeFlowAction(false, ch);
					}
				}
				else if (pendingBytes < 1000000) {
					readFlow = computeFlowAction(true, ch);
				}
			}
		}
		
		if (readFlow >= 0) {
			
			try {
				// The flag is applied outside the lock, using the channel read under it.
				ChannelUtil.setReadable(ch, readFlow > 0);
			}
			catch (Exception e1) {
				
			}
		}
		
		// Moving from 1 to 2 means the size error is reported only once.
		if (sizeState == 1) {
			sizeState = 2;
			
			String string = "File size exception: " + totalBytes + " by max " + ProxyServer.maxFileSize;
			org.jboss.netty.a.a.a.e.sendForbidden(ch, string);
			
			Logger.log(string);
		}
	}
	
	/**
	 * Computes if channel should be set as disabled or enabled for interest ops based
	 * on existing state
	 * 
	 * @param resumeRead true if reading should resume
	 * @param channel being reasoned about
	 * @return -1 if there is no channel, 1 if reading is resumed, 0 if it is suspended
	 */
	private int computeFlowAction(boolean resumeRead, Channel channel) {
		
		// With no channel, readThrottle is left unchanged.
		if (channel == null)
			return -1;
		
		if (resumeRead) {
			this.readThrottle = 1;
			return 1;
		}
		else {
			this.readThrottle = 0;
			return 0;
		}
	}
	
	public final HttpChunk pollChunk() {
		HttpChunk response;
		
		try {
			// On an empty queue, the null result makes the flow update throw. That error is
			// swallowed and null is returned.
			response = (HttpChunk)this.chunks.poll();
		} catch (Exception e) {
			
			return null;
		}
		
		try {
			updateFlow(-response.getContent().readableBytes());
		} catch (Exception e) {
			
		}
		
		return response;
	}
}
