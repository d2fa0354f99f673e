/*
 * Sends an HTTP CONNECT request once the TCP connect to the first proxy of a route completes,
 * handing the pending connect to a shared ProxyAuthHandler. configure must be called before the
 * connect future completes, and operationComplete takes and clears every stored field, so a second
 * completion returns at once. On success the first hop's credentials choose Basic, NTLM or no
 * proxy authorization, and the channel is registered for timeouts, written to and made readable.
 * On failure the future goes to the callback, or the channel is closed.
 */
package com.selranex.socketjw.proxy;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public final class ProxyConnectListener implements ChannelFutureListener
{
    private Channel channel = null;
    private ChannelFutureListener callback;
    private String host;
    private int port;
    private ProxyRoute[] hops;
    private ProxyAuthHandler state;

    ProxyConnectListener(String destHost, int destPort, ProxyRoute[] destHops, ProxyAuthHandler destProxyAuth)
    {
        host = destHost;
        port = destPort;
        hops = destHops;
        state = destProxyAuth;
    }

    /**
     * Returns this so it can be passed straight to a future's addListener; without this call
     * operationComplete does nothing.
     */
    public final ChannelFutureListener configure(Channel connectChannel, ChannelFutureListener connectListener)
    {
        channel = connectChannel;
        callback = connectListener;
        return this;
    }

    @Override
    public final void operationComplete(ChannelFuture proxyChannelFuture) throws Exception
    {
        Channel proxyChannel = channel;
        channel = null;
        if (proxyChannel == null)
        {
            return;
        }

        ChannelFutureListener proxyAuthListener = callback;
        callback = null;

        ProxyRoute[] proxies = hops;
        hops = null;

        ProxyAuthHandler proxyAuth = state;
        state = null;

        if (proxyChannelFuture.isSuccess())
        {
            String connectHost = host;
            int connectPort = port;
            ProxyRoute firstHop = proxies[0];
            // The array the handler receives keeps only the later hops, because slot 0 is emptied
            // here.
            proxies[0] = null;
            boolean close = false;
            // Reads closed and stores the callback, future and route in one step under the
            // handler's lock.
            synchronized (proxyAuth.lock)
            {
                if (!(close = proxyAuth.closed))
                {
                    proxyAuth.connectListener = proxyAuthListener;
                    proxyAuth.connectFuture = proxyChannelFuture;
                    proxyAuth.hops = proxies;
                    // With two or more hops this proxy is asked to tunnel to the next proxy: route
                    // [P1, P2] sends CONNECT to P2's host and port, and the real destination is
                    // kept in the handler.
                    if (proxies.length > 1)
                    {
                        proxyAuth.host = connectHost;
                        proxyAuth.port = connectPort;
                        connectHost = proxies[1].strings[0];
                        connectPort = proxies[1].numbers[0];
                    }
                }
            }
            if (close)
            {
                // Closed before the connect could be handed over: the caller gets a failed future
                // carrying a ClosedChannelException, and nothing is sent.
                proxyAuthListener.operationComplete(new ClosedChannelFuture(null));
                return;
            }

            proxyAuth.user = firstHop.strings[1];
            proxyAuth.password = firstHop.strings[2];
            int indexOf = 0;
            // Authentication needs both a user and a password; otherwise user is blanked and no
            // Proxy-Authorization header is sent.
            if (proxyAuth.user.length() > 0 && proxyAuth.password.length() > 0)
            {
                proxyAuth.ntlmState = 0;
                // "DOMAIN\\user" selects NTLM authentication
                if ((indexOf = proxyAuth.user.indexOf("\\")) >= 0)
                {
                    // For example, CORP\alice gives domain CORP and user alice, and \alice gives
                    // user alice with the domain unchanged; CORP\ leaves an empty user, so
                    // ntlmState stays 0 and no auth header is added.
                    if (indexOf == 0)
                    {
                        proxyAuth.user = proxyAuth.user.substring(1);
                    }
                    else
                    {
                        proxyAuth.domain = proxyAuth.user.substring(0, indexOf);
                        proxyAuth.user = proxyAuth.user.substring(indexOf + 1);
                    }
                    while (proxyAuth.user.startsWith("\\"))
                        proxyAuth.user = proxyAuth.user.substring(1);
                    if (proxyAuth.user.length() > 0)
                    {
                        proxyAuth.ntlmState = 1;
                    }
                }
                else if (proxyAuth.user.indexOf("/") >= 0)
                {
                    // Without a backslash, slashes become backslashes, so a/b is sent as a\b,
                    // still with Basic authorization since ntlmState stays 0.
                    proxyAuth.user = ChannelUtil.replaceAll(proxyAuth.user, "/", "\\");
                }
            }
            else
            {
                proxyAuth.user = "";
            }

            String str = "CONNECT " + connectHost + ":" + connectPort + " HTTP/1.1\r\nUser-Agent: Mozilla/5.0 (Windows NT 10.0; Win64) Gecko/20100101\r\nProxy-Connection: keep-alive\r\nConnection: keep-alive\r\nHost: " + connectHost + ":" + connectPort + "\r\n";
            if (proxyAuth.user.length() > 0)
            {
                if (proxyAuth.ntlmState <= 0)
                {
                    str = str + "Proxy-Authorization: Basic " + NtlmUtil.encodeBase64((proxyAuth.user + ":" + proxyAuth.password).getBytes("UTF-8"));
                }
                else
                {
                    // Stores the request in the handler without any Proxy-Authorization line,
                    // before the first NTLM message is appended.
                    proxyAuth.connectRequest = str;
                    str = str + "Proxy-Authorization: NTLM " + NtlmUtil.buildNtlmMessage(null, proxyAuth.user, proxyAuth.password, null, proxyAuth.domain, proxyAuth.ntlmEnabled);
                }
                str = str + "\r\n";
            }
            str = str + "\r\n";
            
            byte[] connectData;
            try
            {
                // Encodes as Windows-1252, falling back to the platform default charset if that
                // encoding is unavailable.
                connectData = str.getBytes("Cp1252");
            }
            catch (Exception ex)
            {
                connectData = str.getBytes();
            }

            try
            {
                // A missing or non-Inet address throws here and is ignored, leaving label and
                // description as they were.
                proxyAuth.label = ((InetSocketAddress) proxyChannel.getRemoteAddress()).toString();
                proxyAuth.description = ((InetSocketAddress) proxyChannel.getLocalAddress()).toString();
            }
            catch (Exception ex)
            {
            }
            
            proxyAuth.channel = proxyChannel;
            // Registers the channel for timeout tracking only while lastActivity is still 0, and
            // checks closed and detached again under the lock first.
            if (proxyAuth.lastActivity == 0 && !proxyAuth.detached)
            {
                proxyCloseFlag:
                {
                    synchronized (proxyAuth.lock)
                    {
                        if (proxyAuth.closed || proxyAuth.detached)
                        {
                            break proxyCloseFlag;
                        }
                    }
                    
                    proxyAuth.lastActivity = proxyAuth.clock.now();
                    ProxyServer.timeOutChannels.put(proxyChannel, proxyAuth);
                }
            }
            proxyAuth.sendBuffer(proxyChannel, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, connectData), null, null);
            // Reading is enabled after the CONNECT is queued so the proxy's reply can be received.
            ChannelUtil.setReadable(proxyChannel, true);
        }
        else if (proxyAuthListener != null)
        {
            proxyAuthListener.operationComplete(proxyChannelFuture);
        }
        else
        {
            // With no callback to notify, a failure is recorded on the handler only if none is set
            // yet, and an open channel is closed.
            if (proxyChannel.isOpen())
            {
                if (proxyAuth.failure == null)
                {
                    proxyAuth.failure = new Throwable("Exception in proxyAuth null");
                }
                ChannelUtil.closeChannel(proxyChannel);
            }
        }
    }
}
