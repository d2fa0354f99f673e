package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.Clock;
import com.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Manage bandwidth throttle and other filtering on Channel with parent 
 * proxy server-based configurations
 * 
 */
public abstract class ChannelThrottle implements ChannelDownstreamHandler, ChannelUpstreamHandler {

	
	/**
	 * Guards the writable/writeAllowed changes together with the idle channel hand-off, so a
	 * suspend and a resume cannot interleave.
	 */
	private Object lock = new Object();
	
	/**
	 * Cleared only when an IdleCheckable last handler was asked to take an idle channel; set again
	 * only when that handler is offered one back.
	 */
	private volatile boolean writable = true;
	
	/**
	 * Cleared whenever pending bytes exceed highWater, whether or not an IdleCheckable handler
	 * exists; isActive reads this flag.
	 */
	private volatile boolean writeAllowed = true;
	
	private volatile boolean closed = false;
	
	private volatile boolean connected = false;
	
	// for implementing a subtype
	private int type = 0;
	
	// used when interest switching enabled
	private int highWater;
	
	private int lowWater;
	
	private ChannelPipeline pipeline = null;
	
	private boolean perAddress = false;
	
	private boolean bypass = false;
	
	private volatile long timeoutMillis = 0;	
	
	private Clock clock = Clock.create();
	
	// single message events with buffer in message
	private ConcurrentLinkedQueue<ChannelEvent> downQueue = 
		new ConcurrentLinkedQueue<ChannelEvent>();

	// single message events with buffer in message
	private ConcurrentLinkedQueue<ChannelEvent> upQueue = 
		new ConcurrentLinkedQueue<ChannelEvent>();
	
	/**
	 * Count of downstream buffer events queued but not yet finished. It is read and changed only
	 * under the downQueue monitor, which also guards closed, connected, pipeline and
	 * channelClosed.
	 */
	private volatile int downPending = 0;
	
	private volatile boolean downActive = false;
	
	private volatile int upPending = 0;
	
	private volatile boolean upActive = false;
	
	static Object staticLock = new Object();
	
	public static volatile long globalBytes = 0;
	
	// used with per address
	private String remoteHost = null;
	
	private long lastWriteTime = 0;
	
	private long lastCheckTime = 0;

	
	/**
	 * Once-only marker for onConnected. Close also sets it, so a CONNECTED event that arrives
	 * after close registers nothing.
	 */
	private volatile boolean channelClosed = false;
	
	protected long sentBytes = 0;
	
	protected long receivedBytes = 0;

	
	public ChannelThrottle() {
		// pick up limits from proxy static config
		highWater = ProxyServer.defaultHighWater;
		lowWater = ProxyServer.defaultLowWater;
	}
	
	public ChannelThrottle(int type) {
		this();
		this.type = type;		
	}

	protected final boolean isActive() {
		if (writeAllowed && ! closed) return true;
		return false;
	}
	
	public final int getType() {
		return type;
	}
	
	public final String getRemoteHost() {
		return remoteHost;
	}
	
	/**
	 * ChannelBuffer writes are sent in arrival order by one thread at a time. The first caller
	 * becomes the drainer, and concurrent callers only enqueue and return. All other events pass
	 * straight through.
	 */
	@Override
	public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {

		Exception error1 = null;
		
		if (e instanceof MessageEvent) {
			if (((MessageEvent)e).getMessage() instanceof ChannelBuffer) {

				if (timeoutMillis > 0)
					lastCheckTime = clock.nowMillisSynced();

				// The event is enqueued before downPending is raised, so a drainer that counts it
				// can also poll it.
				downQueue.add(e);				

				boolean previouslyActive;
				synchronized (downQueue) {
					
					downPending++;
					
					previouslyActive = downActive;
							
					if (! downActive)
						downActive = true;
				}
			
				// if there is a pending attempt to write, the new data will have to be
				// regulated
				
				int bytes = ((ChannelBuffer)((MessageEvent)e).getMessage()).readableBytes();
				
				// Bytes are throttled for every buffer, including one that another thread will
				// actually send.
				if (bytes > 0)
					throttleBytes(ctx.getChannel().getPipeline(), bytes);
				
				if (previouslyActive) {
					// the handler is already active and looping in another thread, the new event
					// will be added to the message queue
					return;

				}

				// process down queue
				ChannelEvent e2;
				while (true) {

					e2 = downQueue.poll();
					// An empty poll also uses up one count. If the count is still positive, the
					// loop polls again.
					if (e2 == null) {
						
						synchronized (downQueue) {
							if (--downPending > 0) {
								continue; // work remains
							}
							downActive = false; // work complete, go out
							downPending = 0; // set to zero in case a glitch has made it negative
							// Only the last send error is kept. It is rethrown after draining
							// ends, so one failure does not stop later events from being sent.
							if (error1 != null)
								throw error1;
						}
						return;
					}

					try {
						ctx.sendDownstream(e2);
					}
					catch (Exception e3) {
						error1 = e3;
					}

					// When the count reaches zero the loop breaks, and the last event's
					// onMessageSent runs below. Each sent event gets exactly one onMessageSent.
					synchronized (downQueue) {
						if (--downPending <= 0) {
							downActive = false; // work complete, go out
							break;
						}
					}

					onMessageSent((MessageEvent)e2, ctx.getChannel());
				}

				onMessageSent((MessageEvent)e2, ctx.getChannel());

				if (error1 != null)
					throw error1;

				return;
			}
			else if (((MessageEvent)e).getMessage() instanceof DefaultFileRegion) {
				// Only DirectThrottle wraps file regions together with itself. Other throttles
				// forward the region unchanged.
				if (this instanceof DirectThrottle) {// add support for direct filtering
					DownstreamMessageEvent evt = (DownstreamMessageEvent)e;
					e = new DownstreamMessageEvent(evt.getChannel(), evt.getFuture(), 
							new org.jboss.netty.a.a.a.a_2(
									(DefaultFileRegion)((MessageEvent)e).getMessage(), (DirectThrottle)this), 
								evt.getRemoteAddress());
				}
				
			}
			else {
				// Unsupported messages are logged but still forwarded.
				Logger.log("InboundTraffic unsupported buffer: " + ((MessageEvent)e).getMessage());
			}
		}
		
		ctx.sendDownstream(e);
	}
	
	/**
	 * Received buffers are drained one thread at a time, like downstream writes. Write completions
	 * feed onWriteProgress, a close tears the throttle down, and CONNECTED registers it. Every
	 * event except a drained buffer is forwarded at the end.
	 */
	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {

		Exception error1 = null;
		
		if (e instanceof MessageEvent) { // received 
			if (((MessageEvent)e).getMessage() instanceof ChannelBuffer) {
				
				// Receiving data refreshes lastWriteTime, and sending refreshes lastCheckTime;
				// checkTimeout needs both to be stale.
				if (timeoutMillis > 0)
					lastWriteTime = clock.nowMillisSynced(); // obtain now

				upQueue.add(e);		
				
				synchronized (upQueue) {
					upPending++;
					// Another thread is draining and will deliver this event.
					if (upActive) {
						return;
					}
					else {
						upActive = true;
					}
				}
					
					while (true) {

						ChannelEvent e2;
						e2 = upQueue.poll();
						if (e2 == null) {
							
							synchronized (upQueue) {
								if (--upPending > 0) {
									continue; // work remains
								}
								else {
									upActive = false; // work complete, go out
									upPending = 0; // set to zero in case a glitch has made it negative
									break;
								}
							}
						}
						

						try {
							ctx.sendUpstream(e2);
						}
						catch (Exception e3) {
							error1 = e3;
						}						

						synchronized (upQueue) {
							if (--upPending > 0) {
								continue; // work remains
							}
							else {
								upActive = false; // work complete, go out
								break;
							}
						}

					}
					
					if (error1 != null)
						throw error1;
					
					return;
					
				}
						
			}
		
		else if (e instanceof WriteCompletionEvent) {

					onWriteProgress(ctx.getChannel(), ((WriteCompletionEvent)e).getWrittenAmount());
		}
		else if (e instanceof ChildChannelStateEvent) {
			
			// child channel state events are passed on unchanged
			
		}
		
		else if (e instanceof ChannelStateEvent) {
			
			ChannelStateEvent evt = (ChannelStateEvent)e;
			switch (evt.getState()) {
			case OPEN:
				// close event
				if (! Boolean.TRUE.equals(evt.getValue())) {
					
					ChannelHandlerContext ctx2 = ctx;
					ChannelThrottle handler = (ChannelThrottle)this;
					
					boolean wasConnected;
					synchronized (handler.downQueue) {
						if (handler.closed) {
							break;
						}
						handler.closed = true;
						
						// A null pipeline makes checkTimeout and DirectThrottle.sendBytes skip
						// this channel.
						handler.pipeline = null;
						
						handler.channelClosed = true;
						wasConnected = handler.connected;
					}
					
					
					// remove a tcp connection channel from the channels group
					if (handler.perAddress && wasConnected) {
						
						if (handler.remoteHost == null)
							handler.remoteHost = ((InetSocketAddress)ctx2.getChannel().getRemoteAddress()).getAddress().getHostAddress();
						PerAddressChannels perAddress = 
							ProxyServer.perAddressChannels.get(handler.remoteHost);
						if (perAddress != null) {
							
							perAddress.release();
							
						}
						else {
							Logger.log("perTCP already removed unexpectively: " + ctx2.getChannel());
						}
					}
					
					if (handler.timeoutMillis > 0) {
						// A zero timeout marks this throttle as removed, so checkTimeout will not
						// close the channel again.
						handler.timeoutMillis = 0; // indicate removal from timeout registry
						ProxyServer.timeoutRegistry.remove(handler);
					}
					
					// detach the throttle from the pipeline
					((CgiPipeline)ctx2.getChannel().getPipeline()).attachThrottle(null, true);
					
					
					// also disable the SSL engine
					
					SslHandler sslHandler = ctx2.getChannel().getPipeline().get(SslHandler.class);
					if (sslHandler != null) {
						if (sslHandler.getEngine() != null) {
							try {
								// Failures are ignored because the channel is already closing.
								sslHandler.getEngine().setEnabledProtocols(new String[0]);
								sslHandler.getEngine().setEnabledCipherSuites(new String[0]);

							}
							catch (Exception error2) {
								// ssl exception
							}
						}
					}

					
					// Subclass cleanup runs after the throttle has been detached from the
					// pipeline.
					handler.onChannelClosed(ctx2.getChannel());
				}
				
				break;
		
			case BOUND:
				break;
			case INTEREST_OPS:
				break;
			case CONNECTED:
				// connected event	

				if (evt.getValue() != null) {
					onConnected(evt);					
				}
				break;
			}
		}
		
		ctx.sendUpstream(e);
	}
	
	
	protected final ChannelPipeline getPipeline2() {
		return pipeline;
	}
	
	protected final boolean isClosed() {
		return closed;
	}
	
	/**
	 * Must run before CONNECTED, because onConnected reads both values to register the channel.
	 */
	public final void configure() {
		perAddress = ProxyServer.perAddressEnabled;
		timeoutMillis = ProxyServer.defaultTimeoutMillis;
	}
	
	/**
	 * Overrides any timeout that configure set.
	 */
	public final void enableIdleTimeout() {
		timeoutMillis = ProxyServer.idleTimeoutMillis;
	}
	
	public final void setBypass() {
		bypass = true;
	}
	
	/**
	 * Check if channel should be timed out due to lack of writes to its pipeline
	 * @return true if channel is still active
	 */
	public final boolean checkTimeout() {
		// The channel is closed only when both directions have been idle for longer than the
		// timeout. For example, with a 30000 ms timeout, data received 40000 ms ago and sent 10000
		// ms ago keeps the channel open.
		if (timeoutMillis > 0) {
			
			long nowMillis;
			if ((nowMillis = clock.nowMillisSynced()) - lastWriteTime > timeoutMillis &&
					nowMillis - lastCheckTime > timeoutMillis) {
				
				long timeout = timeoutMillis;
				timeoutMillis = 0; // indicate removal from timeout registry
				ProxyServer.timeoutRegistry.remove(this);
				
				ChannelPipeline current;
				if ((current = pipeline) != null) {
					current.getChannel().close();
				}
				Logger.log("TCP timeout, no data written for longer than: " + timeout + 
							" ms for type > " + type);
				
 				return false;
			}
			return true;
		}
		
		// A zero timeout means deregistered; the false result drops this throttle from the
		// registry.
		ProxyServer.timeoutRegistry.remove(this);
		return false; // remove me from timeout registry
	}


	/**
	 * Runs once per throttle. A close that came earlier makes this a no-op.
	 */
	private void onConnected(ChannelStateEvent evt) {
		synchronized (downQueue) {
			if (channelClosed) {
				return;
			}
			channelClosed = true;
		}
		
		Channel channel;
		if ((channel = ((ChannelStateEvent)evt).getChannel()) == null)
			return;
		
		ChannelPipeline pipe = channel.getPipeline();
		
		remoteHost = ((InetSocketAddress)channel.getRemoteAddress()).getAddress().getHostAddress();
		
		// return if channel was immediately closed
		synchronized (downQueue) {
			// If close won the race, pipeline stays null and connected stays false, so close does
			// not release a per-address slot.
			if (closed) {
				return;
			}
			pipeline = pipe;
			connected = true;
		}
		
		// when enabled add the accepted channel to channel group
		if (perAddress) {
			
			PerAddressChannels perAddress = new PerAddressChannels(remoteHost);
			PerAddressChannels oldPerAddress;
			// A zero from tryAdd means the existing group did not take the channel. The loop then
			// installs the new group, or retries with whichever group replaced the old one.
			if ((oldPerAddress = ProxyServer.perAddressChannels.putIfAbsent(remoteHost, perAddress)) != null) {
				
				while (true) {
					// try adding, ordinarily only a quick one-shot needed...
					if (oldPerAddress.tryAdd(channel) != 0)
						break;
					
					PerAddressChannels current;
					if ((current = ProxyServer.perAddressChannels.putIfAbsent(remoteHost, perAddress)) == null) {
						perAddress.add(channel);
						break;
					}
					
					if (current == oldPerAddress) {
						Logger.log("Unexpected tcpChannels adding, still equal objects: " + oldPerAddress);
						break;
					}
					
					oldPerAddress = current;
				}
			}
			else {


				perAddress.add(channel);
			}
		}
		
		// on connected; add to pending timeouts until timeout elapses before write
		if (timeoutMillis > 0) {
			lastWriteTime = clock.nowMillisSynced();
			lastCheckTime = lastWriteTime;
			// The registry is keyed by the throttle itself. A duplicate is logged and left as it
			// is.
			if (ProxyServer.timeoutRegistry.putIfAbsent(this, this) != null) {
				Logger.log("Unexpected tcpChannels adding: " + this);
				return;
			}
		}
		
	}
	
	// suspends write interest once the pending bytes exceed the high water mark
	final void updateWriteInterest(ChannelPipeline pipeline, CgiPipeline cgi) {
		
		// Checked without the lock first, then rechecked under the lock, since completions can
		// lower the count meanwhile.
		if (cgi.pendingBytes() > highWater) {

			
			// turn off write interest of this handler and move it's files
			// as high precedence files to other open file handlers
			
			CgiPipeline pipeline2 = cgi;
			
			ChannelHandlerContext lastHandler;
			if ((lastHandler = pipeline2.getLastContext()) != null && 
					lastHandler.getHandler() instanceof IdleCheckable) {
				
				Channel c = null;
				
				synchronized (lock) {
					
					int count;
					if ((count = cgi.pendingBytes())
							> highWater) {
						// The previous writable state tells the handler whether this is a new
						// suspension.
						boolean wasWritable = writable;
						writable = false;
						writeAllowed = false;
						if ((c = ((IdleCheckable) lastHandler.getHandler()).takeIdleChannel(
								lastHandler, count, wasWritable)) != null) {
							
							// the toggle request is targeted at a channel to be de-prioritized
							
							c = ((CgiPipeline)c.getPipeline()).toggleInterest(false, c);
						}
					}
				}
				
				// flushInterest runs outside the lock.
				if (c != null)
					((CgiPipeline)c.getPipeline()).flushInterest(c);
			}
			else {
				if (lastHandler != null) {
					synchronized (lock) {
						if (cgi.pendingBytes() > highWater) {   
							writeAllowed = false;
						}
					}
					
					Logger.log(type + " Last channel not of writeInterest type 1: " + lastHandler.getName());
					
					
				}
				else {
					synchronized (lock) {
						if (cgi.pendingBytes() > highWater) {   
							writeAllowed = false;
						}
					}
				}
			}
			
			
			
		}
	}
	
	
	/**
	 * Records completed bytes, then suspends above highWater or resumes under hysteresis. For
	 * example, with highWater 65536 and lowWater 32768, writes stop once pending passes 65536 and
	 * resume only when it drops below 32768 with the channel writable, or when pending reaches
	 * zero.
	 */
	final void applyWriteThrottle(Channel channel, int count) {
		
		ChannelPipeline pipeline = channel.getPipeline();
		CgiPipeline cgi = (CgiPipeline)pipeline;
		cgi.recordBytes(count);
		
		boolean busy = false;
		if (cgi.pendingBytes() > highWater) {

			ChannelHandlerContext lastHandler;
			if ((lastHandler = cgi.getLastContext()) != null
					&& writable && 
					lastHandler.getHandler() instanceof IdleCheckable) {
				
				Channel c = null;
				synchronized (lock) {
					
					int count2;
					if ((count2 = cgi.pendingBytes())
							> highWater) {
						
						busy = true;
						if (writable) {
							writable = false;
							writeAllowed = false;
							if ((c = ((IdleCheckable) lastHandler.getHandler()).takeIdleChannel(
									lastHandler, count2, true)) != null) {
								
								// the toggle request is targeted at a channel to be de-prioritized
								
								c = ((CgiPipeline)c.getPipeline()).toggleInterest(false, c);
							}
						}
					}
				}
				
				if (c != null)
					((CgiPipeline)c.getPipeline()).flushInterest(c);
			}
			else {
				if (lastHandler != null && writable) {
					
					synchronized (lock) {
						if (cgi.pendingBytes() > highWater) {   
							writeAllowed = false;
							busy = true;
						}
					}
					
					Logger.log(type + " Last channel not of writeInterest type 2: " + lastHandler.getName());
				}
				else {
					synchronized (lock) {
						if (cgi.pendingBytes() > highWater) {   
							writeAllowed = false;
							busy = true;
						}
					}
				}
				
			}
		}
		
		// The resume path is skipped if this call has just suspended.
		if (! busy &&
				(! writable && channel.isWritable() || cgi.pendingBytes() <= 0)) {
				
				// reduced write volume, find another buffer to service
				// or write is allowed
				
				ChannelHandlerContext lastHandler;
				if ((lastHandler = cgi.getLastContext()) != null
						&& lastHandler.getHandler() instanceof IdleCheckable) {				
					
					Channel c = null;
					synchronized (lock) {
						
						int count2;
						if (! writable && channel.isWritable()) {
							// write allowed
							if ((count2 = cgi.pendingBytes())
									< lowWater) {
								
								writable = true;
								writeAllowed = true;
								if ((c = ((IdleCheckable) lastHandler.getHandler()).offerIdleChannel(
										lastHandler, count2, true)) != null) {
									
									c = ((CgiPipeline)c.getPipeline()).toggleInterest(true, c);
								}
							}
						}
						else {
							if ((count2 = cgi.pendingBytes())
									<= 0) {
								
								// no pending data, write is allowed
								
								boolean bool = false;
								// bool tells offerIdleChannel whether writable has actually
								// flipped back.
								if (! writable) {
									bool = true;
									writable = true;
								}
								
								writeAllowed = true;
								if ((c = ((IdleCheckable) lastHandler.getHandler()).offerIdleChannel(
										lastHandler, count2, bool)) != null) {
									
									c = ((CgiPipeline)c.getPipeline()).toggleInterest(true, c);
								}
							}
						}
					}
					
					if (c != null)
						((CgiPipeline)c.getPipeline()).flushInterest(c);
				}
				else {
					if (lastHandler != null) {
						
						synchronized (lock) {
							if (! writeAllowed && channel.isWritable()) {
								// write allowed
								if (cgi.pendingBytes() < lowWater) {
									
									writeAllowed = true;
								}
							}
							else {
								if (cgi.pendingBytes() <= 0) {
									
									// no pending data, write is allowed
									writeAllowed = true;
								}
							}
						}
						
						Logger.log(type + " Last channel not of writeInterest type 3: " + lastHandler.getName());
					}
					else {
						synchronized (lock) {
							if (! writeAllowed && channel.isWritable()) {
								// write allowed
								if (cgi.pendingBytes() < lowWater) {
									
									writeAllowed = true;
								}
							}
							else {
								if (cgi.pendingBytes() <= 0) {
									
									// no pending data, write is allowed
									writeAllowed = true;
								}
							}
						}
					}
				}		
		}
	}
	
	
	/**
	 * Subclasses decide how bytes are counted as queued and as completed.
	 */
	abstract void throttleBytes(ChannelPipeline pipeline, int bytes);
	abstract void onWriteProgress(Channel channel, long amount);
	abstract void onMessageSent(MessageEvent me, Channel channel);
	abstract void onChannelClosed(Channel channel);
}
