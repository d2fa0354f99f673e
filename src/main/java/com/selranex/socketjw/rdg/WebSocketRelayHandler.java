package com.selranex.socketjw.rdg;

import com.Clock;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.IdleCheckable;
import com.selranex.socketjw.Lifecycle;
import com.selranex.socketjw.PortUnificationHandler;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.Suspendable;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

/**
 * Relays each message from its own pipeline to the websocket channel as one binary frame of
 * 10-byte-headed chunks. It also registers in ProxyServer.allRdgRawClients, subject to the session
 * limits.
 */
final class WebSocketRelayHandler extends SimpleChannelUpstreamHandler implements Suspendable, IdleCheckable, Lifecycle {
    private Clock clock = Clock.create();
    private volatile boolean exceptionHandled = false;
    private Channel channel;    // websocket channel the relayed data is written to
    private volatile boolean closed = false;
    /**
     * 0 until the first data arrives, 1 afterwards, -1 once fully closed
     */
    private volatile int state = 0;
    volatile boolean forwarding = true;
    boolean connected = false;
    private RdgWebSocketHandler session;

    private long idleSince = -1L;

    /**
     * -2 means never registered and -1 means unregistered or closed. Any other value is the
     * deadline in clock milliseconds that isRunning compares against.
     */
    private volatile long registeredAt = -2L;
    private volatile boolean expired = false;
    private String name = "";

    WebSocketRelayHandler(Channel channel, RdgWebSocketHandler upstream) {
        this.channel = channel;
        session = upstream;
        ProxyPipeline pipeline = (ProxyPipeline) channel.getPipeline();
        name = pipeline.clientAddress;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext connCtx, MessageEvent e) {
        // The first message is classified only once. state is re-checked under the clock lock, so
        // concurrent first messages cannot both classify.
        if (state <= 0) {
            RdgWebSocketHandler rdg = session;
            if (rdg == null || state < 0) {
                return;
            }
            long now = clock.nowMillisSynced();
            synchronized (clock) {
                if (state <= 0) {
                    if (state < 0) {
                        com.Logger.log("RDG-webscoket data received while fully closed");
                        return;
                    }
                    byte[] arr = PortUnificationHandler.compactBuffer((ChannelBuffer) e.getMessage()).array();
                    // The first message's byte pattern picks the grace period added to now: 10000
                    // ms for this pattern, 20000 ms for under 16 bytes, and 15000 ms otherwise.
                    if (arr.length > 15 && arr[0] == 3 && arr[5] == (byte) 208 && arr[11] == 2 && arr[15] != 0) {
                        rdg.secureWss = true;
                        if (now > -1L) {
                            now += (long) 10000;
                        }
                    } else if (arr.length < 16) {
                        rdg.protocolTag = ("low_len_" + arr.length);
                        if (now > -1L) {
                            now += (long) 20000;
                        }
                    } else {
                        rdg.protocolTag = ((arr[0] & 255) + "_" + (arr[5] & 255) + "_" + (arr[11] & 255) + "_" + (arr[15] & 255));
                        if (now > -1L) {
                            now += (long) 15000;
                        }
                    }
                    // now = -1 turns off registration below. That happens if already registered,
                    // if the clock gave no time, or if anything is closing or closed.
                    if (registeredAt != -2L || now <= -1L || rdg.closing || closed || !connCtx.getChannel().isOpen()) {
                        now = -1L;
                    }
                    state = 1;
                } else {
                    now = -1L;
                }
            }
            
            int s = -1;
            int[] dd = null;
            if (now > -1L && !closed && !rdg.closing && connCtx.getChannel().isOpen()) {
                // A limit trips only when both the registered total and the matching
                // countSessions(name) entry (index 0 here, 2 for per-IP) reach it. countSessions
                // is computed at most once and reused.
                if (ProxyServer.maxRdgRawSessions > 0 && (s = ProxyServer.allRdgRawClients.size()) >= ProxyServer.maxRdgRawSessions && (dd = ChannelUtil.countSessions(name))[0] >= ProxyServer.maxRdgRawSessions) {
                    forwarding = true;
                    ChannelUtil.closeChannel(connCtx.getChannel());
                    com.Logger.log("Allowed rdg raw webs sessions exhausted: " + ProxyServer.maxRdgRawSessions);
                    return;
                } else if (ProxyServer.maxRdgRawSessionsPerIp > 0 && (s < 0 ? (s = ProxyServer.allRdgRawClients.size()) : s) >= ProxyServer.maxRdgRawSessionsPerIp && (dd == null ? (dd = ChannelUtil.countSessions(name)) : dd)[2] >= ProxyServer.maxRdgRawSessionsPerIp) {
                    forwarding = true;
                    ChannelUtil.closeChannel(connCtx.getChannel());
                    com.Logger.log("Allowed rdg raw webs per IP sessions exhausted: " + ProxyServer.maxRdgRawSessionsPerIp);
                    return;
                } else if (registeredAt == -2L && !closed) {
                    boolean success = false;
                    // Registration runs under this monitor, which channelClosed also uses to read
                    // and reset registeredAt. A non-null putIfAbsent result means an entry already
                    // existed.
                    synchronized (this) {
                        if (registeredAt == -2L && !closed) {
                            registeredAt = now;
                            success = (ProxyServer.allRdgRawClients.putIfAbsent(this, this) != null);
                        }
                    }
                    if (success) {
                        com.Logger.log("allRdgRawClients webs existed already: " + this);
                    }
                }
            }
        }
        
        if (forwarding) {
            ChannelBuffer msg = PortUnificationHandler.compactBuffer((ChannelBuffer) e.getMessage());
            int len = msg.readableBytes();
            if (len > 0) {
                if (len < 14336) {
                    // + binds tighter than ^, and ^ 0 changes nothing, so t is len + 10. For len
                    // 1000, t = 1010, giving header bytes 4..6 = 242, 3, 0 and bytes 8..9 = 232,
                    // 3.
                    int t = len + 10 ^ 0;
                    // 10-byte header: type 10, total length, then payload length, little-endian
                    byte[] header = new byte[]{10, 0, 0, 0, (byte) (t % 256), (byte) (t / 256 % 256), (byte) (t / 256 / 256), 0, (byte) (len % 256), (byte) (len / 256 % 256)};
                    ChannelBuffer h = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header), msg});
                    ChannelUtil.writeMessage(channel, new BinaryWebSocketFrame(h));
                } else {
                    // Longer messages are cut into chunks of at most 14336 bytes, each with its
                    // own header, all in one frame. For example, 30000 bytes gives chunks of
                    // 14336, 14336 and 1328. Offsets index msg.array() from 0.
                    int next = 0, l = len;
                    len = Math.min(14336, l);
                    int t = len + 10 ^ 0;
                    // 10-byte header: type 10, total length, then payload length, little-endian
                    byte[] header = new byte[]{10, 0, 0, 0, (byte) (t % 256), (byte) (t / 256 % 256), (byte) (t / 256 / 256), 0, (byte) (len % 256), (byte) (len / 256 % 256)};
                    ChannelBuffer base = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, msg.array(), next, len)});
                    next += len;
                    
                    len = l;
                    while (next < len) {
                        t = Math.min(14336, len - next);
                        int m = t + 10 ^ 0;
                        
                        header = new byte[]{10, 0, 0, 0, (byte) (m % 256), (byte) (m / 256 % 256), (byte) (m / 256 / 256), 0, (byte) (t % 256), (byte) (t / 256 % 256)};
                        
                        ChannelBuffer chunk = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, msg.array(), next, t)});
                        base = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {base, chunk});
                        
                        next += t;
                    }
                    ChannelUtil.writeMessage(channel, new BinaryWebSocketFrame(base));
                }
            }
        }
    }

    @Override
    public final void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent event) {
        
    }
    
    @Override
    public final void channelUnbound(ChannelHandlerContext context, ChannelStateEvent event) {
        
    }
    
    @Override
    public final void channelDisconnected(ChannelHandlerContext context, ChannelStateEvent event) {
        // A disconnect is handled as a close. The closed flag keeps the close work from running
        // twice.
        this.channelClosed(context, event);
    }

    @Override
    public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        synchronized (this) {
            if (connected) {
                return;
            } else {
                if (!closed) {
                    connected = true;
                } else {
                    if (session == null) {
                        connected = true;
                        com.Logger.log("Unexpected channel connect hdpiwrdgp: " + ctx.getChannel().isOpen());
                        ctx.getChannel().close();
                    }
                }
            }
        }
    }

    @Override
    public final void channelClosed(ChannelHandlerContext context, ChannelStateEvent event) {
        RdgWebSocketHandler rdg = session;
        // The unlocked read is a fast path. Only the caller that flips closed under the lock sees
        // bp false and does the cleanup.
        boolean bp = closed, t = forwarding;
        long l = -2L;
        if (!bp) {
            synchronized (this) {
                bp = closed;
                closed = true;
                t = forwarding;
                l = registeredAt;
                registeredAt = -1L;
            }
        }

        // Removal is attempted only if registration had happened, meaning registeredAt was a
        // deadline rather than -2 or -1.
        if (l > -1L && ProxyServer.allRdgRawClients.remove(this) == null) {
            com.Logger.log("allRdgRawClients webs already removed before close: " + this);
        }

        // When not forwarding, this only detaches and drops its tunnelListener link. The websocket
        // channel is left open.
        if (!t) { // if not forwarding
            if (!bp) {
                context.getChannel().setAttachment(null);

                if (state != 0) {
                    state = -1; // marks the relay as fully closed
                }

                session = null;

                if (rdg != null) {
                    synchronized (rdg.stateLock) {
                        if (rdg.tunnelListener == this) {
                            rdg.tunnelListener = null;
                        }
                    }
                }
            }
            return;
        } else {
            if (!bp && rdg != null) {
                context.getChannel().setAttachment(null);
                boolean closing;
                // Test-and-set: only the side that finds closing still false sends the close
                // packet and closes the websocket channel.
                synchronized (rdg) {
                    closing = rdg.closing;
                    rdg.closing = true;
                }

                if (!closing) {
                    if (channel != null) {
                        try {
                            context.getChannel().setReadable(true);
                        } catch (Exception e) {

                        }

                        if (state != 0) {
                            // close packet: type 16, length 12, status 0
                            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[]{16, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0});
                            if (channel.isOpen()) {
                                ChannelUtil.writeMessage(channel, new BinaryWebSocketFrame(buffer));
                                ChannelUtil.closeAfterFlush(channel);
                            }
                        } else {
                            ChannelUtil.closeChannel(channel);
                        }
                    }
                }
                // -1 is set only if data had arrived, so a late message stops at the fully-closed
                // check.
                if (state != 0) {
                    state = -1;
                }
                session = null;
                PortUnificationHandler.registerSuspendable(this);
            }
        }
    }

    @Override
    public final boolean isSuspended() {
        // Suspended once more than 10000 ms have passed since resume. The websocket channel
        // reference is dropped, and the channel is closed if it is still open.
        if (idleSince > -1L && clock.nowMillisSynced() - idleSince > 10000L) {
            Channel chanPending = channel;
            channel = null;
            
            if (chanPending != null && chanPending.isOpen()) {
                ChannelUtil.closeChannel(chanPending);
                com.Logger.log("RDGP_S unexpected open channel inbound in outbound");
            }
            return true;
        }
        return false;
    }
    
    @Override
    public final void resume() {
        idleSince = clock.nowMillisSynced();
    }

    @Override
    public final void exceptionCaught(final ChannelHandlerContext context, final ExceptionEvent e) {
        // Only the first exception acts, tracked by exceptionHandled under this monitor. It closes
        // the channel only if the handler was not already closed.
        boolean closable = exceptionHandled, wasClosed = closed;
        
        if (!closable) {
            synchronized (this) {
                closable = exceptionHandled;
                exceptionHandled = true;
                wasClosed = closed;
            }
        }
        
        if (!closable) {
            if (!wasClosed) {
                ChannelUtil.closeChannel(e.getChannel());
            }
        }
    }

    @Override
    public final void writeComplete(final ChannelHandlerContext context, final WriteCompletionEvent event) {
        
    }

    @Override
    public final Channel takeIdleChannel(ChannelHandlerContext context, int mode, boolean flag) {
        return channel;
    }

    @Override
    public final Channel offerIdleChannel(ChannelHandlerContext context, int mode, boolean flag) {
        return channel;
    }

    @Override
    public final void stop() {
        // Unregisters only when the relay is closed, the session is gone, or the websocket channel
        // is missing or closed. Otherwise this does nothing.
        if (closed || session == null || channel == null || !channel.isOpen()) {
            synchronized (this) {
                registeredAt = -1L;
            }
            if (ProxyServer.allRdgRawClients.remove(this) == null) {
                com.Logger.log("allRdgRawClients webs already removed before checkForRemove: " + this);
            }
        }
    }

    @Override
    public final boolean isRunning() {
        RdgWebSocketHandler rdg = session;
        // True only in phase 2 while registered and open, and once the clock reaches the
        // registeredAt deadline. expired latches, so later calls skip the clock.
        if (rdg != null && rdg.phase == 2) {
            if (registeredAt > -1L && !closed) {
                if (expired) {
                    return true;
                } else {
                    long now = clock.nowMillisSynced();
                    synchronized (this) {
                        if (!closed && registeredAt > -1L && (now >= registeredAt || expired)) {
                            expired = true;
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final String getName() {
        return name;
    }
}
