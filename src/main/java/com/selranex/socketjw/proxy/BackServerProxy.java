/*
 * Bridges the back servers that register over HTTP and the client sessions that are routed to
 * them. acceptBackServer checks the first registration request against the route's rule in
 * ProxyServer.balanceTable, answers with an encrypted challenge, installs a new BackServerProxy as
 * the channel's last handler and puts it in ProxyServer.timeOutChannels. messageReceived then
 * accepts a follow-up GET whose Via hash matches the stored values, registers the instance in
 * ProxyServer.backServers and drops the HTTP codecs, so that later buffers are parsed as
 * '*'-separated control messages. attachToBackServer queues client sessions on the registered
 * instance and schedules a SessionBinder, and handleWaitingConnection matches incoming connections
 * to sessions held in ProxyServer.backConnections. channelClosed removes the route entry and
 * closes any session still queued.
 */
package com.selranex.socketjw.proxy;

import com.Clock;
import com.Hasher;
import com.Logger;
import com.selranex.socketjw.BoundedAggregator;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ConnectionSession;
import com.selranex.socketjw.HttpCatchHandler;
import com.selranex.socketjw.IdleCheckable;
import com.selranex.socketjw.PortUnificationHandler;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.RequestFramingHandler;
import com.selranex.socketjw.codec.Base64;

import crypto.Bytes;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Per-channel handler for one registered back server, also serving as its ConnectionSession; the
 * session methods map onto fields, for example getCreatedTime returns deadline and isClosed
 * returns released.
 */
public final class BackServerProxy extends SimpleChannelUpstreamHandler implements IdleCheckable, ConnectionSession {

	/**
	 * The back server's channel, set only when registration is confirmed and written under lock;
	 * it is cleared on close or when another live instance wins the route.
	 */
	private volatile Channel channel = null;
	/**
	 * Hold the constructor arguments; routeName is the route as the back server sent it, before
	 * the "localhost" prefix used as the map key.
	 */
	private String routeName, secretKey, salt;
	/**
	 * Only the first message of the channel may be the confirming HttpRequest; this flag marks
	 * that it has passed.
	 */
	private volatile boolean headerReceived = false;
	/**
	 * One-way flag set in channelClosed under lock; once set, getBackChannel returns null and
	 * attachToBackServer closes new sessions.
	 */
	protected volatile boolean closed = false;
	
	/**
	 * Makes exceptionCaught close and log only for the first exception.
	 */
	private volatile boolean exceptionSeen = false;
	/**
	 * Guards channel, closed and exceptionSeen together, so a registration cannot claim the
	 * channel after close has run.
	 */
	private Object lock = new Object();
    private Clock clock = Clock.create();
    
    /**
     * Byte forms of the constructor strings, computed once; routeBytes is the first input to the
     * Via hash checked in messageReceived.
     */
    byte[] secretBytes = null
    	,saltBytes = null
    	,routeBytes = null;
    
    /**
     * Counts sessions queued by attachToBackServer, incremented under the pendingRequests monitor.
     */
    volatile int pendingCount = 0;
    /**
     * True while a SessionBinder is scheduled and after close; attachToBackServer schedules a
     * binder only when it turns this from false to true.
     */
    volatile boolean flushing = false;

    /**
     * Set by SessionBinder under pendingRequests' lock: false once the queue is drained, so the
     * next attachToBackServer schedules a new binder.
     */
    final void setBinding(boolean binding) {
    	flushing = binding;
    }
    /**
     * Sessions waiting to be bound to this back server; drained by SessionBinder, or closed in
     * channelClosed.
     */
    ConcurrentLinkedQueue<ChannelSession> pendingRequests = new ConcurrentLinkedQueue<>();
    

    /**
     * acceptBackServer calls this with (secret, routeName, salted, salting), so routeBytes holds
     * the balance-table secret, secretKey holds the salted part of the Via header and salt holds
     * the generated challenge.
     */
    private BackServerProxy(final String await, final String name, final String secret, String salting) {
    	routeName = name;
    	secretKey = secret;
    	salt = salting;
    	secretBytes = Bytes.toBytes(secretKey);
    	saltBytes = Bytes.toBytes(salt);
    	routeBytes = Bytes.toBytes(await);
    }
    
    /**
     * Starts at the minimum, so the first nextSequence call returns Long.MIN_VALUE + 1.
     */
    private long sequence = Long.MIN_VALUE;
    private Object sequenceLock = new Object();
    
    /**
     * Increments under sequenceLock and wraps at the top: from MAX_VALUE - 1 the sum reaches
     * MAX_VALUE, which is reset, so the call returns MIN_VALUE and MAX_VALUE is never returned.
     */
    final long nextSequence() {
		synchronized (sequenceLock) {
			sequence = sequence + 1;
			if (sequence == Long.MAX_VALUE) {
				sequence = Long.MIN_VALUE;
			}
			return sequence;
		}
    }
    
    
    /**
     * Reads closed without the lock as a fast path, then reads channel under lock, matching how
     * channelClosed clears both.
     */
    public final Channel getBackChannel() {
		if (closed) return null;
		synchronized (lock) {
			return channel;
		}
    }
	
    /**
     * Runs in two phases: the first message must be the confirming GET, and every later message
     * must be a raw buffer of control messages; anything else closes the channel.
     */
    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// The flag is set for every message, so a first message that is not an HttpRequest fails
		// both tests and the channel is closed.
		final boolean head = headerReceived;
		headerReceived = true;
		final Object message = e.getMessage();
		
		// the first message must be the registration request of the back server
		if (!head && (message instanceof HttpRequest)){
    		final HttpRequest request = (HttpRequest)(message);
    		
    		// deadline must be positive before unregister so that a failed removal from
    		// timeOutChannels gets logged; unregister then resets it to zero.
    		deadline = clock.nowMillisSynced() + 5000L;
            
    		// Takes the channel out of timeOutChannels, ending the registration timeout whatever
    		// the outcome; released makes this run once.
    		unregister(ctx);
        	clientChannel = null;
    		
    		boolean confirmed = false;
    		
    		// Only GET can confirm; any other method leaves confirmed false and gets FORBIDDEN.
    		if (request.getMethod() == HttpMethod.GET) {
	    		
    			String back = null;
    			if ((back = request.headers().get("Via")) != null && back.startsWith("1.1 ")) {
    				
    				back = back.substring(4);
    				
    				boolean previousServerCheck = false;
        			
        			// The expected value is the Base64 hash of routeBytes with salt + secretKey,
        			// the values stored by acceptBackServer, so it matches only an answer built
        			// from that challenge and the salted value.
        			if (back.equals(Base64.encode(Bytes.hash(routeBytes, salt + secretKey)))) {
        				
        				if (ctx.getChannel().isOpen()) {
        					
		    				// Routes starting with "/~~" are keyed as "localhost/~~..." in
		    				// backServers, the same key that acceptBackServer and channelClosed
		    				// use.
		    				String newRoute = routeName;
		            	    if (newRoute.startsWith("/~~")) {
		            	    	//join to the end of static name to match the wildcard exactly
		            	    	newRoute = "localhost" + newRoute;
		            	    }
		            	    Channel previous = null;
		            	    long diff = 0l;
		            	    long idleSince;
		            	    
		            	    BackServerProxy replaced =  ProxyServer.backServers.get(newRoute);
		            	    
		            	    if (replaced != null) {
		            	    	// an open previous instance is kept unless it has been idle for too long
		            	    	if ((previous = replaced.getBackChannel()) != null && previous.isOpen()
		            	    			&& ((idleSince = replaced.idleDeadline) <= 0l || (diff = replaced.clock.nowMillisSynced() - idleSince) <= 45000l)) {
		            	    		// Reached when the old channel is open and its idle tracking
		            	    		// is off or its last idle reply is at most 45000 ms old; for
		            	    		// example idleDeadline 10000 and now 50000 give diff 40000, so
		            	    		// the old one stays and this one gets FORBIDDEN.
		            	    		Logger.log("Previous back server instance still alive in backServerProxy: " + newRoute);
		            	    	} else {
		            	    		// The channel is claimed only if this instance has not closed
		            	    		// meanwhile; previousServerCheck records whether that
		            	    		// happened.
		            	    		synchronized (lock) {
		            	    			if (!closed) {
		            	    				channel = ctx.getChannel();
		            	    				previousServerCheck = true;
		            	    			}
		            	    		}
		            	    		if (previousServerCheck) {
		            	    			
		            	    			// The three-argument replace succeeds only if the route
		            	    			// still maps to replaced, so two instances replacing at
		            	    			// the same time cannot both win.
		            	    			if (ProxyServer.backServers.replace(newRoute, replaced, this)) {
		            	    				confirmed = true;
		            	    			} else {
		            	    				//on failed: get the value now defined:
		            	    				replaced = ProxyServer.backServers.get(newRoute);
		            	    				// If a live instance took the route first, this one
		            	    				// backs out by clearing channel; otherwise the entry
		            	    				// is missing or dead and is overwritten with put.
		            	    				if (replaced != null && (previous = replaced.getBackChannel()) != null && previous.isOpen()) {
		            	    					synchronized (lock) {
		            	    						channel = null;
		            	    					}
		            	    					Logger.log("Previous back server instance replaced sooner: " + newRoute);
		            	    				} else {
		            	    					ProxyServer.backServers.put(newRoute, this);
		            	    					confirmed = true;
		            	    				}
		            	    			}
		            	    			if (confirmed) {
		            	    				// diff stays 0 when the old channel was already null
		            	    				// or closed, so this logs only a replacement made
		            	    				// because of the 45 s rule.
		            	    				if (diff > 45000l) Logger.log("New back server connection instance accepted due timeout: " + diff);
		            	    			}
		            	    			
		            	    		} else {
		            	    			// Reached only when this instance closed during
		            	    			// registration; the stale old channel is still closed if
		            	    			// it timed out and is still the one mapped.
		            	    			if (diff > 45000l && previous != null && previous.isOpen() && replaced.equals(ProxyServer.backServers.get(newRoute))) {
		            	    				ChannelUtil.closeChannel(previous);
		            	    			}
		            	    		}
		            	    	}
		            	    	
		            	    } else {
		            	    	// No earlier registration: the route is claimed directly once the
		            	    	// channel is recorded.
		            	    	synchronized (lock) {
		            	    		if (!closed) {
		            	    			channel = ctx.getChannel();
		            	    			confirmed = true;
		            	    		}
		            	    	}
		            	    	if (confirmed) {
		            	    		ProxyServer.backServers.put(newRoute, this);
		            	    	}
		            	    }
        				}
        			}
        			
    			}
    			
    		}
    		
    		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, confirmed? HttpResponseStatus.OK : HttpResponseStatus.FORBIDDEN);
    		
            ChannelUtil.prepareHttpResponse(request, ctx, response);
            
            // A confirmed answer has no length and is chunked, so the connection stays open for
            // the raw stream; Via echoes the route followed by '#'.
            if (confirmed){
            	response.headers().add("Transfer-Encoding", "chunked");
            	response.headers().add("Via", "1.1 " + routeName + "#");
            } else {
            	HttpHeaders.setContentLength(response, 0L);
            }
            response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
            // Keep-alive only when confirmed; a refused channel is closed after the response is
            // flushed.
            HttpHeaders.setKeepAlive(response, confirmed);
            
        	Channel c = ctx.getChannel();

        	ChannelPipeline pipe = ctx.getChannel().getPipeline();
        	
        	if (confirmed) {
	    		// RequestFramingHandler is removed before the response is written, and markRemoved
	    		// tells it so.
	    		ChannelHandler auditHandler = null;
	    		
	    		//take channel over for BackServerProxy control
	    		if ((auditHandler = pipe.get(RequestFramingHandler.class)) != null) {
	    			pipe.remove(RequestFramingHandler.class);
	    			((RequestFramingHandler)auditHandler).markRemoved();
	    		}
	    		
            	// clientHost is later compared by handleWaitingConnection; if it cannot be read it
            	// stays empty, which turns that comparison off.
            	try {
					clientHost = ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
				} catch (Exception e2) {}
	    		
        	    // Idle tracking starts 15 s ahead; while idleDeadline is 0, "?" messages are
        	    // ignored and a later registration treats this instance as alive.
        	    if (idleDeadline < 1l) {
        	    	//start managing the idle state now
        	    	idleDeadline = clock.nowMillisSynced() + 15000L;
        	    }
        	}
            
        	// A failed write or a closed channel ends with the channel closed.
        	if (c.isOpen()){
        		try {
	        		if (confirmed) ChannelUtil.writeMessage(c, response); else {
	        			ChannelUtil.writeMessage(c, response);
	        			ChannelUtil.closeAfterFlush(c);
	        		}
        		} catch(Exception f) {
        			ChannelUtil.closeChannel(c);
        		}
        	} else
        		ChannelUtil.closeChannel(c);
        	
        	
        	
        	// The HTTP handlers go after the response was written; from then on messages arrive as
        	// ChannelBuffers and take the second branch.
        	if (confirmed) {
        		// from now on the channel carries raw data only
        		pipe.remove(HttpCatchHandler.class);
    			pipe.remove(BoundedAggregator.class);
	            pipe.remove(HttpRequestDecoder.class);
	            pipe.remove(HttpResponseEncoder.class);
	            Logger.log("BackServerProxy established server connection for " + routeName + " from " + remoteAddress);
        	}
    		
    	} else 
    	if (head && (message instanceof ChannelBuffer)) {
    		// Each byte is decoded as one Cp1252 character; if that fails the chunk becomes empty
    		// text.
    		final ChannelBuffer buffer = PortUnificationHandler.compactBuffer((ChannelBuffer)message);
    		
    		String text = null;
    		try {
    			text = new String(buffer.array(), "Cp1252");
    		} catch(Exception k) {
    			text = "";
    		}

    		// pendingText holds an unfinished tail of the last chunk; it is checked again under
    		// textLock, then put in front of this chunk and cleared.
    		if (pendingText.length() > 0) {
    			synchronized (textLock){
    				if (pendingText.length() > 0) {
    					text = pendingText + text;
    					pendingText = "";
    				}
    			}
    		}
    		// messages are separated by '*', each one wrapped in parentheses
    		int lastIndex = 0;
    		// Text without '*', or only one character long, has no complete message yet and is all
    		// buffered, for example "(ab".
    		if (text.length() > 1 && !((lastIndex = text.indexOf("*")) < 0)) {
	    		
    			// The only '*' is the last character, so the text is one message: "(abc)*" becomes
    			// "abc", and "(?)*" becomes "?".
    			if (lastIndex == (text.length() - 1)) {
    				if (text.endsWith("*")) {
    					text = text.substring(0, text.length() - 1);
    				}
    				if (text.length() > 2 && text.startsWith("(") && text.endsWith(")")) {
        			    text = text.substring(1, text.length() - 1);
        			    if (text.length() > 1) {
        			    	// An id of two or more characters names a session in backConnections;
        			    	// removing it first means only one caller closes it, and the hash is
        			    	// cleared before close.
        			    	ChannelSession session = ProxyServer.backConnections.remove(text);
        			    	if (session != null) {
        			    		session.setHash(null);
        			    		session.close(null);
        			    		Logger.log("Channel backserver failed on client to create outbound connection");
        			    		return;
        			    	}
        			    } else if (text.equals("?") && idleDeadline > 0l && ctx.getChannel().isOpen()) {
        			    	//response to check idle state
        			    	idleDeadline = clock.nowMillisSynced();
        			    	ChannelUtil.writeMessage(ctx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[]{Constants.CONTROL_BYTES[2]}));
        			    	return;
        			    }
    				}
    				// A single message that is not in parentheses is dropped.
    				return;
    			} 
    			// With several messages, a trailing '*' means all are complete; otherwise the part
    			// from the last '*' on is kept, so "(a)*(b)*(c" keeps "*(c" and handles "(a)*(b)".
    			if (text.endsWith("*")) {
    				text = text.substring(0, text.length() - 1);
    			} else {
    				if (!((lastIndex = text.lastIndexOf("*")) < 0)) {
    					//keep the incomplete tail until the rest arrives
    					String pending = text.substring(lastIndex);
    					synchronized (textLock){
    	    				pendingText = pendingText + pending;
    	    				// Past 1048576 characters the buffered text is discarded entirely
    	    				// instead of growing.
    	    				if (pendingText.length() > 1048576) {
    	    					pendingText = "";
    	    				}
    	    			}
    					text = text.substring(0, lastIndex);
    				}
    			}
    			
    			// Each part is handled like the single-message case, but without returning early,
    			// so all later parts are still handled.
    			String[] priorityValues = ChannelUtil.split(text, '*');
    			
    			for (int i=0;i<priorityValues.length;i++) {
    				if (priorityValues[i].length() > 2 && priorityValues[i].startsWith("(") && priorityValues[i].endsWith(")")) {
        			    priorityValues[i] = priorityValues[i].substring(1, priorityValues[i].length() - 1);
        			    if (priorityValues[i].length() > 1) {
        			    	ChannelSession session = ProxyServer.backConnections.remove(priorityValues[i]);
        			    	if (session != null) {
        			    		session.setHash(null);
        			    		session.close(null);
        			    		Logger.log("Channel backserver failed on client to create outbound connection");
        			    	}
        			    } else if (priorityValues[i].equals("?") && idleDeadline > 0l && ctx.getChannel().isOpen()) {
        			    	//response to check idle state
        			    	idleDeadline = clock.nowMillisSynced();
        			    	ChannelUtil.writeMessage(ctx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[]{Constants.CONTROL_BYTES[2]}));
        			    }
    				}
    			}
    		} else {
				synchronized (textLock){
    				pendingText = pendingText + text;
    				if (pendingText.length() > 1048576) {
    					pendingText = "";
    				}
    			}
    		}
    		
    	} else {
    		
    		// Reached for any HttpRequest after the first message, or any other message type.
    		ChannelUtil.closeChannel(ctx.getChannel());
    		Logger.log("Unexpected message after established backServerConnection");
    	}
    	
    }
    
    /**
     * Returned by getAttachment.
     */
    private Object connectLock = new Object();
    /**
     * Set by acceptBackServer to the registering channel; getChannel returns it until released is
     * set.
     */
    private Channel clientChannel = null;
    /**
     * One-way flag set by unregister, setActive or close2 and reported by isClosed.
     */
    private volatile boolean released = false;
    /**
     * Time the channel entered timeOutChannels, 0 when it is not in it; returned by
     * getCreatedTime.
     */
    private volatile long deadline = 0L;
    /**
     * 0 until confirmation, then now + 15000 or the time of the last "?" reply; a new registration
     * for the route reads it to apply the 45 s rule.
     */
    private volatile long idleDeadline = 0L;
	
    
    
    
	/**
	 * The cleanup runs once: closed is tested and set under lock, and the two-argument remove
	 * drops the route only if it still maps to this instance.
	 */
	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean alreadyClosed = closed;
		
		if (!alreadyClosed) {
    		synchronized (lock) {
    			alreadyClosed = closed;
    			closed = true;
    			channel = null;
			}
    	}
		if (!alreadyClosed) {
			
			ctx.getChannel().setAttachment(null);
			
			String newRoute = routeName;
    	    if (newRoute.startsWith("/~~")) {
    	    	//join to the end of static name to match the wildcard exactly
    	    	newRoute = "localhost" + newRoute;
    	    }
    	    if (!ProxyServer.backServers.remove(newRoute, this)) {
    	    	Logger.log("backServerProxy was already replaced by alive channel for: " + newRoute);
    	    }
			unregister(ctx);
        	clientChannel = null;
        	
	    	// Setting flushing under the same monitor as attachToBackServer stops any new binder
	    	// from being scheduled; sessions already queued are closed below.
	    	synchronized (pendingRequests) {
	    		flushing = true;
	    	}
        	ChannelSession sess = null;
        	while ((sess = pendingRequests.poll()) != null) {
        		sess.close(null);
        	}
        	Logger.log("Established back server proxy connection closed for: " + routeName);
		}
	}
	
	/**
	 * Left empty; all cleanup is done in channelClosed.
	 */
	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}    	
	
	/**
	 * Only the first exception on an open proxy closes the channel; causes whose text mentions
	 * ClosedChannelException are not logged.
	 */
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean alreadyClosed = exceptionSeen, alreadyClosed2 = closed;
		if (!alreadyClosed) {
			synchronized (lock) {
				alreadyClosed = exceptionSeen;
				exceptionSeen = true;
				alreadyClosed2 = closed;
			}
		}
		if (!alreadyClosed && !alreadyClosed2) { 
			ChannelUtil.closeChannel(e.getChannel());
			
			
			String exception;
			if (e != null 
					&& e.getCause() != null 
					&& (exception = e.getCause().toString()) != null && exception.length() > 0 
					&& exception.indexOf("ClosedChannelException") < 0) {
				Logger.log("Exception back server connection: " + e.getCause().getMessage());
				Logger.logException(e.getCause());
			}
		}
	}
	
	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {}
	
	
	
	/**
	 * No idle channels are pooled here, so both idle methods return null.
	 */
	@Override
	public final Channel takeIdleChannel(ChannelHandlerContext ctx, int i, boolean b) { return null;}
	
	@Override
	public final Channel offerIdleChannel(ChannelHandlerContext ctx, int i, boolean b) { return null;}

	@Override
	public final Clock getSession2() {return clock;}

	@Override
	public final long getCreatedTime() { return deadline;}

	@Override
	public final Object getAttachment() {return connectLock;}

	@Override
	public final boolean isClosed() {return released;}

	/**
	 * Ignores its argument and always marks the session released.
	 */
	@Override
	public final void setActive(boolean active) {
		released = true;
	}

	@Override
	public final Channel getChannel() {
		if (released) return null;
		return clientChannel;
	}

	/**
	 * Releases the session and forgets clientChannel without closing it.
	 */
	@Override
	public final void close2() {
		released = true;
		clientChannel = null;
	}

	/**
	 * Both return address strings filled by acceptBackServer, remote and local respectively.
	 */
	@Override
	public final String getUsername() { return remoteAddress;}

	@Override
	public final String getPassword() { return localAddress;}

	@Override
	public final Class<? extends ChannelHandler> getHandlerClass() { return getClass();}
	
	/**
	 * released is checked again under this instance's monitor, so the removal runs once; a failed
	 * removal is logged only when deadline shows the channel was put in the map.
	 */
	private void unregister(ChannelHandlerContext ctx) {
		if (released) return;
		synchronized (this) {
			if (released) return;
			released = true;
		}
		if (!ProxyServer.timeOutChannels.remove(ctx.getChannel(), this) && deadline > 0l) {
			Logger.log("backServerProxy mapped already to another value: " + ctx.getChannel());
		}
		
		deadline = 0L;
	}
	
	/**
	 * Handles the registration request of a back server: checks the route, its public key
	 * and the allowed address, then installs a new proxy handler on the channel.
	 */
	public static void acceptBackServer(final ChannelHandlerContext ctx, final HttpRequest request) {
		// Checks in order: the Via and Sec-Key headers, the balance-table rule, no live earlier
		// instance, the public key, and the allowed address; any failure leaves confirmed false
		// and gets FORBIDDEN.
		boolean confirmed = false;
		
		String back = "", route = "", routeName = "", salted = "", secret = "";
		String remoteAddress = "";
		String keySecret = "";
		PublicKey key = null;
		
		// Via must be "1.1 " plus at least three characters, and Sec-Key must be longer than one
		// character.
		if ((back = request.headers().get("Via")) != null && back.startsWith("1.1 ") && back.length() > 6 
				&& ((keySecret = request.headers().get("Sec-Key")) != null && keySecret.length() > 1)) {
			back = back.substring(4);
			//resolve hash and secret by routename
			while(back.startsWith(" ")) back = back.substring(1);
			while(back.endsWith(" ")) back = back.substring(0, back.length() - 1);
			int divide;
			// '#' must not be the first character, for example "1.1 /app#xyz" gives route "/app"
			// and salted "xyz", while "/~~x#s" is looked up as "localhost/~~x".
			if ((divide=back.indexOf("#")) > 0) {
				route = back.substring(0, divide);
				salted = back.substring(divide + 1);
				if (route.length() > 0 && salted.length() > 0) {
					routeName = route;
					route = route.startsWith("/~~") ? "localhost" + route : route;
					Object[] service = null;
					if ((service = ProxyServer.balanceTable.get(route)) != null) {
						// The route's balance.bin rule "route=secret#:*address": service[0] is a
						// String array, the secret first, optionally an allowed peer address second.
						secret = ((String[])service[0])[0];
						
						try {
							if (((String[])service[0]).length > 1)
							remoteAddress = ((String[])service[0])[1];
						}catch(Exception ex) {}
						// Only a secret ending in '#' allows registration; the '#' is removed
						// before the secret is used in the hash.
						if (secret.endsWith("#")) {
							secret = secret.substring(0, secret.length() - 1);
							// Here registration is refused whenever the earlier instance's channel
							// is open, without the 45 s idle rule used in messageReceived.
							BackServerProxy prev = ProxyServer.backServers.get(route);
							if (prev != null) {
								Channel c = null;
								if ((c=prev.getBackChannel()) == null || !c.isOpen()) {
									confirmed = true;
								} else {
									Logger.log("Previous back server instance still alive: " + route);
								}
							} else {
								confirmed = true;
							}
							if (confirmed) {
								// confirmed is reset so that a missing or unparsable key refuses
								// the request.
								confirmed = false;
								while (keySecret.startsWith(" ")) keySecret = keySecret.substring(1);
								while (keySecret.endsWith(" ")) keySecret = keySecret.substring(0, keySecret.length() - 1);
								if (keySecret.length() > 0) {
									try {
										key = Hasher.toPublicKey(keySecret);
										confirmed = true;
									} catch(Exception ignore) {
										Logger.log("Back server failed to get public key: " + ignore.getMessage());
									}
								}
							}
							
							if (confirmed && remoteAddress != null) {
								while(remoteAddress.startsWith(" ") || remoteAddress.startsWith("*")) remoteAddress = remoteAddress.substring(1);
								while(remoteAddress.endsWith(" ")) remoteAddress = remoteAddress.substring(0, remoteAddress.length() - 1);
								if (remoteAddress.length() > 0) {
									String peerAddress = "";
									try {
										peerAddress = ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
									} catch (Exception e1) {}
									// a trailing '*' allows any address with the given prefix
									if (remoteAddress.endsWith("*")) {
										String edited = remoteAddress.substring(0, remoteAddress.length() - 1);
										if (!peerAddress.startsWith(edited)) {
											confirmed = false;
											Logger.log("Back server IP mismatching end: " + peerAddress + " >> " + edited + "*");
										} 
									} else {
										confirmed = false;
										try {
											// A full address or host name is resolved and compared
											// as text with the peer; a resolution failure refuses.
											InetAddress address = InetAddress.getByName(remoteAddress);
											remoteAddress = address.getHostAddress();
											if (peerAddress.equals(remoteAddress)) {
												confirmed = true;
											}
										} catch (Exception e) {}
										
										if (!confirmed) {
											Logger.log("Back server IP mismatch: " + peerAddress + " >> " + remoteAddress);
										}
									}
								}
							}
								
						}
					}
				}
			}
		}

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, confirmed? HttpResponseStatus.OK : HttpResponseStatus.FORBIDDEN);
        ChannelUtil.prepareHttpResponse(request, ctx, response);
        
        response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/plain");
        
        String salting = "";
        String encrypted = "";
        if (confirmed){
        	//send a random salt encrypted with the public key, only the key owner can answer it
        	salting = ProxyServer.generateRandomId();
        	
        	try {
            	encrypted = Hasher.encrypt(key, salting + "@" + Base64.encode(Bytes.hashText(secret + keySecret, salted + salting)));
        	} catch (Exception ignore) {
				confirmed = false;
        		Logger.log("Back server failed to encrypt by public key");
			}
        } 
        
        // The labeled block lets registration stop early while the response below is still
        // written.
        registration: {
        	if (confirmed) {
            	BackServerProxy backServer = new BackServerProxy(secret, routeName, salted, salting);

                ChannelPipeline pipeline = ctx.getChannel().getPipeline();
                // The compressor and the pipeline's last handler give way to the new handler,
                // which receives all later messages.
                pipeline.remove(HttpContentCompressor.class);
                pipeline.removeLast();
                
                pipeline.addLast("srvback", backServer);
                
            	response.headers().add("Via", "1.1 "+ routeName + "#" + encrypted);
            	
            	if (ctx.getChannel().isOpen()){
            		try {
						backServer.remoteAddress = ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).toString();
						backServer.localAddress = ((InetSocketAddress)ctx.getChannel().getLocalAddress()).toString();
					} catch (Exception e) {}
            		backServer.clientChannel = ctx.getChannel();
                	// The instance enters timeOutChannels with deadline now, unless it was closed
                	// or released meanwhile.
                	if (backServer.deadline == 0l && !backServer.released) {
                		synchronized (backServer) {
                			if (backServer.closed || backServer.released) {
                				break registration;
                			}
                    	}
                		backServer.deadline = backServer.clock.nowMillisSynced();
                		ProxyServer.timeOutChannels.put(ctx.getChannel(), backServer);
                	}
            	}
        	}
        }
        
        // Both answers have an empty body; only a confirmed one keeps the connection.
        HttpHeaders.setKeepAlive(response, confirmed);
        HttpHeaders.setContentLength(response, 0L);

        Channel c = ctx.getChannel();
        
        if (c.isOpen()){
    		try {
	        	if (confirmed) ChannelUtil.writeMessage(c, response); else {
	        		ChannelUtil.writeMessage(c, response);
	        		ChannelUtil.closeAfterFlush(c);
	        	}
    		} catch(Exception f) {
    			ChannelUtil.closeChannel(c);
    		}
    	} else
    		ChannelUtil.closeChannel(c);
        
        

	}
	
	/**
	 * Hands a waiting connection of a back server over to the session waiting for it.
	 */
	public static void handleWaitingConnection(final ChannelHandlerContext ctx, final HttpRequest request) {
	
		// Finds the waiting session by the trimmed Via value "route#id", checks that the route is
		// registered and that the peer address matches clientHost, then hands the channel to the
		// session or closes both.
		final ChannelPipeline pipeline = ctx.getChannel().getPipeline();
		
		boolean connectionRefused = true
			,idDefined = false;
		String back = "", reason = "";
		
		ChannelHandler auditHandler = null;
		
		
		// The framing handler is reset for the new request.
		if ((auditHandler = pipeline.get(RequestFramingHandler.class)) != null) {
			((RequestFramingHandler)auditHandler).reset();
		}
		
        if ((back = request.headers().get("Via")) != null && back.startsWith("1.1 ")) {
        	back = back.substring(4);
			while (back.startsWith(" ")) back = back.substring(1);
			while (back.endsWith(" ")) back = back.substring(0, back.length() - 1);
			// stays non-negative only while the waiting connection may be used
			int divide = back.indexOf("#");
			if (divide > 0) {
				idDefined = true;
				String route = back.substring(0, divide);
				route = route.startsWith("/~~") ? "localhost" + route : route;
				BackServerProxy backServer = null;
				if ((backServer = ProxyServer.backServers.get(route)) != null) {
					
					String remoteAddress = null;
					
					try {
						remoteAddress = ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
					} catch (Exception e1) {
						remoteAddress = " ";
					}
					
					// The address check applies only when both sides are non-empty; when the peer
					// address cannot be read it is " ", which never matches.
					if (!remoteAddress.equals(backServer.clientHost) && remoteAddress.length() > 0 && backServer.clientHost.length() > 0) {
						divide = -1;
						reason = "Waiting connection IP mismatch "+remoteAddress+"<>"+backServer.clientHost+" - ";
					}
				} else {
					divide = -1;
					reason = "Waiting connection back server not found - ";
				}
			} else {
				divide = -1;
				reason = "Waiting connection hash not found - ";
			}
				
			ChannelSession session = null;
			// The session is removed whenever it is found, so a rejected connection still closes
			// it.
			if (idDefined && (session = ProxyServer.backConnections.remove(back)) != null) {
				
				session.setHash(null);
				if (divide >= 0) {
					// Only a live, non-idle session that accepts the channel via tryRecycle clears
					// the refusal.
					if (!session.isIdle() && ctx.getChannel().isOpen() && session.isAlive() && session.tryRecycle(ctx.getChannel())) {
						connectionRefused = false;
					} else {
						session.close(ctx.getChannel());
						reason = session.isIdle() + ":" + ctx.getChannel().isOpen() + ":" +  session.isAlive() + " Waiting connection was not open " + back + " - ";
					}
                } else 
                	session.close(ctx.getChannel());
			} else reason = "Waiting connection was not found "+back;
		}
        
		// Every refused connection is closed and its reason logged.
		if (connectionRefused) {
			if (ctx.getChannel().isOpen()) ChannelUtil.closeChannel(ctx.getChannel());
			Logger.log("handleZCQ no available channel found: " + reason);
		}
		
	}
	
	

	/**
	 * Queues the session on the route's back server; it is added before taking the monitor, so a
	 * binder draining under that monitor sees it, and only the caller that turns flushing on
	 * schedules a SessionBinder.
	 */
	public static void attachToBackServer(ChannelSession sess, Channel c, ChannelPipeline pipeline){
		String keyed = ((ProxyPipeline)c.getPipeline()).routeKey;
		sess.reusable = true;
		
		BackServerProxy backServer = null;
		
		// An empty route key or no registered back server closes the session.
		if (keyed.length() > 0 && (backServer = ProxyServer.backServers.get(keyed)) != null) {
			if (backServer.closed) {
				//backserver is gone
				sess.close(null);
			} else {
				sess.pipeline = pipeline;
				
				backServer.pendingRequests.add(sess);
				synchronized (backServer.pendingRequests) {
					backServer.pendingCount = backServer.pendingCount + 1;
					if (backServer.flushing) return;
					backServer.flushing = true;
				}
				c.getPipeline().execute(new SessionBinder(backServer, keyed));	
			}
		} else {
			//no back server for this route
			sess.close(null);
		}
	
	}
	
	/**
	 * Filled by acceptBackServer with the socket addresses as text.
	 */
	private String remoteAddress = "";
	private String localAddress = "";
	
	static SucceededChannelFuture completedFuture = new SucceededChannelFuture();
	static ClosedChannelFuture closedFuture = new ClosedChannelFuture();
	
	/**
	 * Unfinished text carried between chunks, guarded by textLock.
	 */
	private String pendingText = "";
	private Object textLock = new Object();
	/**
	 * Peer IP text recorded on confirmation, empty until then.
	 */
	private String clientHost = "";
   
}
