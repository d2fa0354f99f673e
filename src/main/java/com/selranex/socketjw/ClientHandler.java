package com.selranex.socketjw;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

import com.Logger;
import com.Clock;
import com.selranex.socketjw.proxy.ChannelSession;
import com.selranex.socketjw.proxy.BackServerProxy;

/**
 * Core proxy connection handler that bridges an inbound client channel to an
 * outbound server channel, managing buffering, SSL negotiation, and lifecycle.
 */
public final class ClientHandler extends SimpleChannelUpstreamHandler implements Suspendable, IdleCheckable {
	/** Time source used for the suspend timeout. */
	private Clock clock = Clock.create();
	volatile boolean sslAllowed = false;
	volatile boolean closed = false;
	volatile boolean failed = false;
	private volatile boolean closeHandled = false;
	private volatile boolean exceptionSeen = false;
	/** Set once the outbound connection is established and the first bytes are written. */
	volatile boolean keepAlive = false;
	/** Timestamp of last activity, or -1 if none. */
	private long lastActivity = -1;
    private boolean secure = false;
	String host = null;
	int port;
	boolean html5 = false;
	String label = null;
	Object lock = new Object();

	private String addressPrefix = "";

	private String portText = "";

	/** Outbound (server-side) channel. */
	volatile Channel channel = null;

	/** Inbound (client-side) channel. */
	Channel clientChannel = null;

	/** Key sent as a prefix on the outbound connection. */
	String sessionKey = null;
	private volatile boolean connectStarted = false;
	volatile boolean connected = false;

	volatile boolean ready = false;
	private volatile byte[] pendingBytes = null;
	private Object bufferLock = new Object();


    /** Convenience constructor with a display label for logging. */
    public ClientHandler(Channel clientChannel, String host, int port, boolean html5, boolean sslAllowed, String sessionKey, String label) {
    	this(clientChannel, host, port, html5, sslAllowed, sessionKey);
    	this.label = label;
    }

	/** Convenience constructor with a session key. */
	public ClientHandler(Channel clientChannel, String host, int port, boolean html5, boolean sslAllowed, String sessionKey) {
		this(clientChannel, host, port, html5, sslAllowed);
    	this.sessionKey = sessionKey;
    }

	/** Internal constructor that sets the SSL-allowed flag. */
	private ClientHandler(Channel clientChannel, String host, int port, boolean html5, boolean sslAllowed) {
		this(clientChannel, host, port, html5);
    	this.sslAllowed = sslAllowed;
    }

	/**
	 * Creates a client handler, detecting SSL from the pipeline and
	 * pre-computing the local port and address prefix for logging.
	 * @param clientChannel the inbound channel from the browser
	 * @param host remote server host to connect to
	 * @param port remote server port to connect to
	 * @param html5 html5 connection flag
	 */
	public ClientHandler(Channel clientChannel, String host, int port, boolean html5) {

    	this.clientChannel = clientChannel;
    	this.host = host;
    	this.port = port;
    	this.html5 = html5;

    	// The cast requires the inbound pipeline to be a ProxyPipeline. The connection counts as
    	// secure if its sslFlag is above 0 or an SslHandler is present.
    	if (((ProxyPipeline)clientChannel.getPipeline()).sslFlag > 0 || clientChannel.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class) != null)
    		this.secure = true;

    	// For a secure connection on local port 443 the prefix is "SSL:443:". If the channel is
    	// already closed, it stays "".
    	if (this.clientChannel.isOpen()) {
    		try {
				portText = ((java.net.InetSocketAddress)this.clientChannel.getLocalAddress()).getPort() + "";
				this.addressPrefix = portText + ":";
				if (secure)
					this.addressPrefix = "SSL:" + this.addressPrefix;

			} catch (Exception e) {
				// ignore
			}

    	}

	}

	/**
	 * Buffers incoming bytes from an inbound message.
	 * @param msg the incoming buffer to accumulate (null to take the pending bytes)
	 * @return the pending bytes when msg is null, otherwise null
	 */
	final byte[] accumulate(ChannelBuffer msg) {
		// bufferLock guards pendingBytes. A null msg drains the buffer and returns what was there,
		// possibly null.
		synchronized(bufferLock) {
			if (msg == null) {
				byte[] pBytes = pendingBytes;
				pendingBytes = null;
				return pBytes;
			}
			// The message must be array-backed. Only the readableBytes from readerIndex are
			// copied. For example, with 10 bytes pending and 4 readable, the result is 14 bytes
			// with the older bytes first.
			byte[] bytes = msg.array();

			int numBytes;
			// An empty message leaves pendingBytes unchanged.
			if ((numBytes = msg.readableBytes()) > 0) {
				byte[] p = pendingBytes;
				if (p != null) {
					byte[] merged = new byte[p.length + numBytes];
					System.arraycopy(p, 0, merged, 0, p.length);
					System.arraycopy(bytes, msg.readerIndex(), merged, p.length, numBytes);
					pendingBytes = merged;

				} else {
					byte[] bufBytes = new byte[numBytes];
					System.arraycopy(bytes, msg.readerIndex(), bufBytes, 0, numBytes);
					pendingBytes = bufBytes;
				}
			}
			return null;
		}
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

		ChannelBuffer msg = PortUnificationHandler.compactBuffer((ChannelBuffer) e.getMessage());

		// Until connected, buffer the bytes; the first message opens the outbound connection
		if (!connected) {
			// This check runs under client.lock, the same lock HandshakeListener holds while
			// setting connected and draining the buffer. Each message therefore lands in the
			// buffer before the drain or is written directly afterward. Only the first message
			// sets connectStarted and opens the outbound connection.
			boolean handle = false;
			synchronized(lock) {
				if (!connected)
				{
						accumulate(msg);

						if (connectStarted) {
							return;
						}

						connectStarted = true;
                        handle = true;
			     }
			}
			if (handle) {
		    	// If the inbound side closed meanwhile, the bytes stay buffered and nothing is
		    	// opened.
		    	if (ctx.getChannel().isOpen())
		    		openOutbound(e, ctx);
				return;
		    }
		}
		// Already connected
        ChannelUtil.writeMessage(channel, msg);
	}

	private void openOutbound(MessageEvent e, ChannelHandlerContext ctx)
	{
		// Inbound reads pause until the handshake listener turns reading back on for both
		// channels.
		ChannelUtil.setReadable(clientChannel, false);

		int sslLevel = ((ProxyPipeline)clientChannel.getPipeline()).getSslMode();

		String tag = "client_";

		if (this.secure && sslAllowed && sslLevel > 0) {
			tag += "ssl_";
		}

		// A host ending in "#" with a non-empty route key goes through a back server instead
		// of a TCP connect. In that case "localhost" is the SSL host.
		boolean assignChan = host.endsWith("#") && ((ProxyPipeline)clientChannel.getPipeline()).routeKey.length() > 0;

		DefaultPipelineFactory pipelineFactory = new DefaultPipelineFactory(assignChan);
		ChannelPipeline cp2 = pipelineFactory.getPipeline();

		boolean secureClientConnection = false; // Client side pipeline decides whether it is SSL or not
        org.jboss.netty.handler.ssl.SslHandler sslHandler = null;
	    org.jboss.netty.handler.ssl.SslHandler[] sslHandlerList = null;

		if (this.secure && sslAllowed && sslLevel > 0)
		{

			// The last argument is true only for SSL levels 2 and 4.
			secureClientConnection = PortUnificationHandler.installTlsClient(sslLevel, assignChan?"localhost":host, port, cp2, ctx, (sslLevel == 2 || sslLevel == 4) );
			if (secureClientConnection && cp2.getLast() instanceof org.jboss.netty.handler.ssl.SslHandler)
		    	sslHandler = (org.jboss.netty.handler.ssl.SslHandler)cp2.getLast();

		    // The inbound/outbound handler pair is built only for levels above 2 and only when
		    // both handlers exist. The listener uses it to compare certificate keys.
		    if (secureClientConnection && sslLevel > 2) {
		    	try
		    	{
		    		org.jboss.netty.handler.ssl.SslHandler inboundSsl = clientChannel.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class);
		    	    org.jboss.netty.handler.ssl.SslHandler outboundSsl = sslHandler;
					if (inboundSsl != null && outboundSsl != null)
					{
						sslHandlerList = new org.jboss.netty.handler.ssl.SslHandler[2];
						sslHandlerList[0] = inboundSsl;
						sslHandlerList[1] = outboundSsl;
					}
				} catch (Exception m)
				{
					// ignore
				}
		   }
		}

		ConnectionManager handler = new ConnectionManager(clientChannel, this, secureClientConnection);
		cp2.addLast("handler", handler);

		ClientSocketChannelFactory factory = null;

		if (!assignChan) {
			String pIndex = "";
			pIndex = tag+addressPrefix+host+":"+port;

			factory = ProxyServer.getClientChannelFactory();
		}

		ChannelSession hsListener = null;
		try
		{
			if (!secureClientConnection)
				hsListener = new HandshakeListener(this, e, null, null, handler);
			else
				hsListener = new SslConnectListener2(this, e, null, sslHandler, sslHandlerList, handler);

			if (clientChannel != null && clientChannel.isOpen() && !this.closed) {

				if (assignChan) {

					// There is no connect future on this path, so the handler is marked ready up
					// front.
					synchronized(handler) {
						handler.setReady(true);
					}
					BackServerProxy.attachToBackServer(hsListener, clientChannel, cp2);

				} else {

					ClientBootstrap bs = new ClientBootstrap(factory);
					bs.setOption("tcpNoDelay", true);
					bs.setPipelineFactory(pipelineFactory);
					org.jboss.netty.channel.ChannelFuture future = bs.connect(new java.net.InetSocketAddress(host, port));
					org.jboss.netty.channel.Channel channel = future.getChannel();
					// The channel is set before addListener, because Netty runs the listener at
					// once when the future is already done.
					hsListener.channel = channel;
					this.channel = future.getChannel();

					future.addListener(hsListener);
				}
			} else {
				// Throwing here routes this case through the same cleanup as a real failure.
				throw new Exception("failure");
			}

		} catch (Throwable t)
		{
			// Cleanup closes the inbound channel and empties the unused outbound pipeline.
			ChannelUtil.closeChannel(clientChannel);

			try
			{
		    	while (cp2.getFirst() != null)
		    		cp2.removeFirst();

			} catch (Exception uu)
			{
				// ignore
			}
			try
			{
		    	while (cp2.getLast() != null)
		    		cp2.removeLast();

			} catch (Exception uu)
			{
				// ignore
			}
		}
	}

    @Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
    }

    @Override
    public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) {
    }

    @Override
    public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
    	this.channelClosed(ctx, e);
    }

    @Override
    public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
    	// closed is flipped under this monitor, so only one caller sees it false and does the
    	// first-close work. HandshakeListener sets failed under the same monitor.
    	boolean ok = this.closed;
    	boolean fail = this.failed;

    	if (!ok)
    	{
    		synchronized(this) {
    			ok = this.closed;
        		this.closed = true;
    			fail = this.failed;
    		}
    	}

    	boolean closeSeen = this.closeHandled;
    	this.closeHandled = true;

    	// The first close detaches the handler and closes the outbound side. That side is skipped
    	// when the connect failed, because the listener handles that case.
    	if (!ok) {
    		// first close: detach and close the outgoing connection

    		ctx.getChannel().setAttachment(null);

    		if (channel != null && !fail) {
        		boolean keep = this.keepAlive;

        		if (!keep) {
        			synchronized(lock) {
                		keep = this.keepAlive;
        			}
        		}

        		// keepAlive is set only after HandshakeListener has queued the first bytes.
        		// Closing after flush lets those bytes reach the server; otherwise the channel
        		// closes at once.
        		if (keep) {
        			if (label != null) {
        				if (sessionKey != null) {
        					Logger.log(sessionKey + " HTML5 closed by browser side: " + label + " > " + ctx.getChannel() + " >> " + channel);
        				}
        			}
        			// close after pending writes are flushed
        			ChannelUtil.closeAfterFlush(channel);
        			
        		} else {
        			ChannelUtil.closeChannel(channel);
        		}
    		}

    		// The client is released on the first close only.
    		PortUnificationHandler.registerSuspendable(this);

    		return;
    	}

    	// This covers a caller that finds closed already set but no close handled yet, so the
    	// outbound side still gets closed.
    	if (!closeSeen) {
    		if (channel != null && !fail) {
        		boolean keep = this.keepAlive;

        		if (!keep) {
        			synchronized(lock) {
                		keep = this.keepAlive;
        			}
        		}

        		if (keep) {
        			// close after pending writes are flushed
        			ChannelUtil.closeAfterFlush(channel);

        		} else {
        			ChannelUtil.closeChannel(channel);
        		}

    		}
    	}
    }

	@Override
	public boolean isSuspended()
	{
		// Suspended means more than 10000 ms since resume(). A value of -1 means resume() never
		// ran, which is never suspended. Both fields are cleared, so the channels are closed here
		// at most once.
		if (lastActivity > -1 && (clock.millis() - lastActivity) > 10000)
		{
			Channel inbound = clientChannel;
			Channel outbound = channel;
			clientChannel = null;
			channel = null;
			if (inbound != null && inbound.isOpen()) {
				ChannelUtil.closeChannel(inbound);
				Logger.log("Unexpected open channel inbound");
			}
			if (outbound != null && outbound.isOpen()) {
				ChannelUtil.closeChannel(outbound);
				Logger.log("Unexpected open channel outbound in inbound");
			}
			return true;
		} else return false;
    }

    @Override
    public void resume()
    {
    	lastActivity = clock.millis();
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {

    	// Only the first exception is acted on, and nothing is closed if the handler is already
    	// closed.
    	boolean ok = this.exceptionSeen;
    	boolean oc = this.closed;

    	if (ok)
    		return;

    	synchronized(this) {
    		ok = this.exceptionSeen;
    		this.exceptionSeen = true;
    	    oc = this.closed;
    	}

    	if (ok)
    		return;

    	if (!oc) {
	    	Channel src = e.getChannel();

		   	ChannelUtil.closeChannel(src);
    	}
    }

    @Override
    public final void writeComplete(ChannelHandlerContext context, WriteCompletionEvent e)
    {

    }

    @Override
    public final Channel takeIdleChannel(ChannelHandlerContext ctx, int dir, boolean out)
    {
    	return channel;
    }

    @Override
    public final Channel offerIdleChannel(ChannelHandlerContext ctx, int dir, boolean out)
    {
    	// The outbound channel is suspended even before connecting, but resumed only after the
    	// handshake sets connected.
    	return connected?channel:null;
    }

}
