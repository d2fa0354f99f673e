package com.selranex.socketjw.rdg;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.proxy.ChannelSession;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.MessageEvent;

/**
 * Completes the outbound connect for one RdgWebSocketHandler session. Every outcome of
 * operationComplete clears session, pendingEvent and relay, so the listener acts once and then
 * holds nothing.
 */
final class ConnectListener extends ChannelSession {
    private RdgWebSocketHandler session;
    private MessageEvent pendingEvent;
    private WebSocketRelayHandler relay;

    /**
     * The Channel argument is not stored. The listener's channel stays null until isValid accepts
     * one.
     */
    ConnectListener(RdgWebSocketHandler rdg, MessageEvent me, Channel c, WebSocketRelayHandler handler) {
        session = rdg;
        pendingEvent = me;
        channel = null;
        relay = handler;
    }

    @Override
    public final boolean isValid(Channel c) {
        boolean success = false;
        RdgWebSocketHandler rdg = session;
        if (rdg != null && rdg.inboundChannel != null && rdg.inboundChannel.isOpen() && !rdg.closing) {
            rdg.outboundChannel = c;
            channel = c;
            return true;
        }
        return success;
    }

    @Override
    public final boolean isIdle() {
        // With no session this reports not idle. Otherwise it is idle once the inbound channel is
        // missing or closed, or the session is closing.
        RdgWebSocketHandler rdg = session;
        if (rdg == null) {
            return false;
        }

        if (rdg.inboundChannel != null && rdg.inboundChannel.isOpen() && !rdg.closing) {
            return false;
        }
        return true;
    }

    @Override
    public final void operationComplete(final ChannelFuture future) {
        boolean success = false;
        // A null relay takes the abandon branch even when the connect succeeded.
        if (session != null && !session.closing && session.inboundChannel != null && relay != null) {
            if (future != null && future.isSuccess()) {
                if (relay != null) {
                    synchronized (relay) {
                        // This is set under the relay's own monitor, the same lock
                        // channelConnected checks. A later connected event therefore returns
                        // early.
                        relay.connected = true;
                    }
                }
                Channel client = session.inboundChannel;
                client.getPipeline();
                
                // A tag is built only for a positive protocol version. Any exception from
                // createTag is dropped, so the tunnel still opens without it.
                if (session.protocolVersion > 0) {
                    try {
                        session.pendingTag = ChannelUtil.createTag((ProxyPipeline)client.getPipeline(), session.protocolVersion, channel, null, (ProxyServer.trackingSince > -1));
                    } catch (Exception e) {
                    }
                }
                
                ChannelBuffer payload = null;
                ChannelHandler last = channel.getPipeline().getLast();
                // pilotByte, the payload and tunnelOpened change together under stateLock.
                // tunnelListener is set only when the outbound pipeline ends in a
                // WebSocketRelayHandler. WebSocketRelayHandler.channelClosed clears it under the
                // same lock.
                synchronized (session.stateLock) {
                    session.pilotByte = 1;
                    payload = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, session.createPayload(null));
                    session.tunnelOpened = true;
                    if (last != null && last instanceof WebSocketRelayHandler) {
                        session.tunnelListener = (WebSocketRelayHandler) last;
                    }
                }
                ChannelUtil.writeMessage(channel, payload);
                // The inbound side may have closed during the connect. In that case the outbound
                // channel is closed after the payload flushes, instead of having reads enabled.
                if (session.inboundChannel != null && client.isOpen() && !session.closing) {
                    ChannelUtil.setReadable(channel, true);
                    ChannelUtil.setReadable(client, true);
                } else {
                    ChannelUtil.closeAfterFlush(channel);
                }
            } else {
                session.connectFailed = true;
                success = session.closing;
                if (!success) {
                    // Test-and-set: success stays false only for the caller that set closing, which
                    // then closes the inbound channel below.
                    synchronized (session) {
                        success = session.closing;
                        session.closing = true;
                    }
                }
                String chr = null;
                if (future != null && future.getCause() != null && (chr = future.getCause().toString()) != null && chr.length() > 0) {
                    // ClosedChannelException causes are not logged.
                    if (chr.indexOf("ClosedChannelException") < 0) {
                        com.Logger.log((channel != null ? channel.toString() : "Chan is null -") + " failure rdgps-hdpihcl " + chr + (channel != null ? (" outbound: " + channel.isReadable()) : "")  + " inbound: " + session.inboundChannel.isReadable() + (channel != null ? (" outbound_open: " + channel.isOpen()) : ""));
                    }
                }
                
                try {
                    if (!success) {
                        if (session.inboundChannel.isOpen()) {
                            ChannelUtil.closeAfterFlush(session.inboundChannel);
                        }
                    }
                } catch (Exception e) {
                }
            }
            channel = null;
            session = null;
            pendingEvent = null;
            relay = null;
        } else {
            // The session is gone or closing. A connection that succeeded anyway is closed, since
            // nothing will read from it.
            session = null;
            pendingEvent = null;
            relay = null;
            try {
                if (future.isSuccess()) {
                    if (channel != null) {
                        if (channel.isOpen()) {
                            ChannelUtil.closeChannel(channel);
                        }
                    }
                }
            } catch (Exception e) {
            }
            channel = null;
        }
    }
}
