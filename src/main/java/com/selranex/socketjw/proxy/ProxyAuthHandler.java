/*
 * Drives an HTTP CONNECT handshake through one or more upstream proxies on a channel before the
 * channel is handed on to its user. install puts the handler at the pipeline head, or just after a
 * leading ChannelThrottle, and returns a ProxyConnectListener built from the target, the route and
 * the handler. handleUpstream parses each proxy reply and then sends the next CONNECT, answers an
 * NTLM challenge, or, after the last 200, removes itself and fires the saved listener.
 * connectListener, connectFuture, hops, host and port are read and swapped under lock. Each
 * failure path records its first cause in failure before closing the channel, and the close event
 * passes that cause to the pending listener.
 */
package com.selranex.socketjw.proxy;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ChannelThrottle;
import com.selranex.socketjw.PortUnificationHandler;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ConnectionSession;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;

// Handles HTTP proxy CONNECT authentication and chaining.
public class ProxyAuthHandler implements ConnectionSession, ChannelDownstreamHandler, ChannelUpstreamHandler {

	/**
	 * Non-null while a handshake is pending; buffers are parsed as proxy replies only in that
	 * state, and it is cleared under lock when the last hop answers 200 or the channel closes.
	 */
	volatile ChannelFutureListener connectListener = null;
	volatile ChannelFuture connectFuture = null;
	/**
	 * In each hop, strings[0] is the host, strings[1] the user, strings[2] the password and
	 * numbers[0] the port; hops after the first are nulled as they are used.
	 */
	volatile ProxyRoute[] hops = null;
	/**
	 * Final target held back while an intermediate hop is tunneled to; null once it has gone into
	 * a CONNECT line.
	 */
	String host = null;
	int port = 0;
	volatile boolean closed = false;
	/**
	 * Lets only the first ExceptionEvent close the channel.
	 */
	private volatile boolean exceptionReported = false;
    Object lock = new Object();
    String user = "";
    String password = "";
    String domain = "";
    /**
     * CONNECT headers without authorization, kept so that the second NTLM round can resend them
     * with the challenge answer.
     */
    String connectRequest = "";
    /**
     * -1 when idle, 0 when Basic credentials are in use, 1 after the first NTLM message while
     * awaiting the 407 challenge.
     */
    int ntlmState = -1;
    /**
     * Holds only the first failure cause, since each assignment checks for null first.
     */
    volatile Throwable failure = null;
    boolean ntlmEnabled = false;
    /**
     * Timestamps for lastActivity; getSession2 also returns it.
     */
    Clock clock = Clock.create();

	Channel channel = null;

	volatile boolean detached = false;

	/**
	 * Refreshed on each exchange only while already positive; unmapContext sets it to zero.
	 */
	volatile long lastActivity = 0;

	private Object monitor = new Object();

	/**
	 * Returned by getUsername and getPassword; these are separate from the proxy credentials in
	 * user and password.
	 */
	String label = "";
	String description = "";

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		if (e instanceof MessageEvent && (((MessageEvent) e).getMessage() instanceof ChannelBuffer)) {
			boolean isProxyAuth = false;
			synchronized (lock) {
				if (this.connectListener != null) {
					isProxyAuth = true;
				}
			}
			// Proxy replies are consumed: every branch below returns before ctx.sendUpstream, so
			// later handlers never see them.
			if (isProxyAuth) {
				if (this.lastActivity > 0) {
					this.lastActivity = clock.nowMillisSynced();
				}
				// The whole reply must arrive in one buffer, because nothing is accumulated and a
				// header block without its blank line is treated as a failure.
				ChannelBuffer cb0 = PortUnificationHandler.compactBuffer((ChannelBuffer) ((MessageEvent) e).getMessage());
				byte[] ba = cb0.array();
				String s = null;
				try {
					// Cp1252 yields one char per byte; the platform default charset is only a
					// fallback.
					s = new String(ba, "Cp1252");
				} catch (Exception ex) {
					s = new String(ba);
				}
				int p = -1;
				// For "HTTP/1.1 407 Proxy Authentication Required\r\n", msg is "1.1 407 Proxy
				// Authentication Required", and answ becomes "407" after skipping spaces and
				// cutting at the next space.
				if (s.startsWith("HTTP/") && (p = s.indexOf("\r\n", 5)) >= 0) {
					String msg = s.substring(5, p);
					String answ = null;
					if ((p = msg.indexOf(" ")) < 0) {
						if (failure == null) {
							failure = new Throwable(new StringBuilder("Unexpected status position in proxy auth: ").append(s).toString());
						}
						ChannelUtil.closeChannel(ctx.getChannel());
						return;
					} else {
						answ = msg.substring(p + 1);
						while (answ.startsWith(" ")) {
							answ = answ.substring(1);
						}
						if ((p = answ.indexOf(" ")) > 0) {
							answ = answ.substring(0, p);
						}
					}
					// Only 200 (tunnel open) and 407 (authentication needed) carry the handshake
					// on.
					if (!answ.equals("200") && !answ.equals("407")) {
						if (failure == null) {
							failure = new Throwable(new StringBuilder("Unexpected status in proxy auth: ").append(answ).toString());
						}
						ChannelUtil.closeChannel(ctx.getChannel());
						return;
					}
					String header = null;
					String data = null;
					// p <= 0 also rejects a blank line at offset 0; data is whatever follows the
					// header block, which a 200 should leave empty.
					if ((p = s.indexOf("\r\n\r\n")) <= 0) {
						if (failure == null) {
							failure = new Throwable(new StringBuilder("Unexpected carriage return in proxy auth: ").append(s).toString());
						}
						ChannelUtil.closeChannel(ctx.getChannel());
						return;
					} else {
						header = s.substring(0, p);
						data = s.substring(p + 4);
					}
					if (answ.equals("200") && data.length() > 0) {
						if (data.startsWith("<")) {
							if (failure == null) {
								failure = new Throwable(new StringBuilder("Unexpected OK body with html tag in proxy auth: ").append(data).toString());
							}
							ChannelUtil.closeChannel(ctx.getChannel());
							return;
						} else {
							Logger.log(new StringBuilder("Unexpected OK body in proxy auth but try anyway: ").append(data).toString());
						}
					}
					// Headers are matched on a lowercased copy, while orgHead keeps the original
					// case for reading the NTLM token.
					String orgHead = header;
					header = header.toLowerCase();
					// Keep-alive is required: once the proxy announces a close, neither a next
					// CONNECT nor an NTLM answer could follow on this connection.
					if (header.indexOf("\r\nproxy-connection: close") > 0 || header.indexOf("\r\nconnection: close") > 0) {
						if (failure == null) {
							failure = new Throwable(new StringBuilder("Forced tcp close in proxy auth: ").append(answ).append(" ntlm: ").append(ntlmState).toString());
						}
						ChannelUtil.closeChannel(ctx.getChannel());
						return;
					} else {
						if (answ.equals("200")) {
							// The credentials of the hop just passed are wiped before the next
							// hop's are loaded.
							ntlmState = -1;
							domain = "";
							password = "";
							user = "";
							connectRequest = "";
							ChannelFutureListener connListener = null;
							ChannelFuture connFuture = null;
							String newHost = null;
							int newPort = 0;
							ProxyRoute[] chain = null;
							synchronized (lock) {
								connListener = this.connectListener;
								connFuture = this.connectFuture;
								chain = this.hops;
								newHost = host;
								newPort = port;
								host = null;
								port = 0;
								if (connListener != null) {
									// Take the credentials of the next hop; if another hop follows, tunnel to it
									// and keep the final target for later.
									if (chain.length > 1) {
										// With hops [A, B, C] and target T: the first 200 takes
										// B's credentials, nulls B, parks T in host and tunnels to
										// C; the next takes C's credentials and, with no hop after
										// C, tunnels to T; the third finds host null and nothing
										// left, so the handshake ends.
										for (int i = 1; i < chain.length; i++) {
											if (chain[i] != null) {
												this.user = chain[i].strings[1];
												password = chain[i].strings[2];
												chain[i] = null;
												if (i + 1 < chain.length && chain[i + 1] != null) {
													host = newHost;
													port = newPort;
													newHost = chain[i + 1].strings[0];
													newPort = chain[i + 1].numbers[0];
												}
												break;
											}
										}
									}
									// With no further target the handshake is done, and clearing
									// these fields under lock stops later buffers from being
									// parsed as replies.
									if (newHost == null) {
										this.connectListener = null;
										this.connectFuture = null;
										hops = null;
									}
								}
							}
							// If no listener was pending or the channel is already closed, the 200
							// ends in the failure branch instead.
							if (connListener != null && !closed) {
								if (newHost == null) {
									// The handler unmaps itself and leaves the pipeline before
									// notifying, so the listener gets a channel without it; the
									// 200 reply itself is not forwarded.
									unmapContext(ctx);
									channel = null;
									ctx.getChannel().getPipeline().remove(com.selranex.socketjw.proxy.ProxyAuthHandler.class);
									connListener.operationComplete(connFuture);
									return;
								}
								// A user given as "domain\\user" selects NTLM, otherwise Basic is used.
								if (user.length() > 0 && password.length() > 0) {
									ntlmState = 0;
									if ((p = user.indexOf("\\")) >= 0) {
										if (p == 0) {
											user = user.substring(1);
										} else {
											domain = user.substring(0, p);
											user = user.substring(p + 1);
										}
										while (user.startsWith("\\")) {
											user = user.substring(1);
										}
										if (user.length() > 0) {
											ntlmState = 1;
										}
									} else if (user.indexOf("/") >= 0) {
										user = com.selranex.socketjw.ChannelUtil.replaceAll(user, "/", "\\");
									}
								} else {
									// Unless both user and password are set, no
									// Proxy-Authorization header is sent.
									user = "";
								}
								// Each header line ends in CRLF; the authorization line and the
								// closing blank line are appended below.
								String request = new StringBuilder("CONNECT ").append(newHost).append(":").append(newPort).append(" HTTP/1.1\r\n").append("User-Agent: Mozilla/5.0 ").append("(Windows NT 10.0; Win64) Gecko/20100101").append("\r\n").append("Proxy-Connection: keep-alive\r\n").append("Connection: keep-alive\r\n").append("Host: ").append(newHost).append(":").append(newPort).append("\r\n").toString();
								if (user.length() > 0) {
									// Basic sends base64 of "user:password" in UTF-8; NTLM sends a
									// first message built without a challenge and saves the bare
									// request for the second round.
									if (ntlmState <= 0) {
										request = new StringBuilder(request).append("Proxy-Authorization: Basic ")
												.append(NtlmUtil.encodeBase64((new StringBuilder(user).append(":").append(password).toString()).getBytes("UTF-8"))).toString();
									} else {
										connectRequest = request;
										request = new StringBuilder(request).append("Proxy-Authorization: NTLM ")
												.append(NtlmUtil.buildNtlmMessage(null, user, password, null, domain, ntlmEnabled)).toString();
									}
									request = new StringBuilder(request).append("\r\n").toString();
								}
								request = new StringBuilder(request).append("\r\n").toString();
								byte[] ba2 = null;
								try {
									ba2 = request.getBytes("Cp1252");
								} catch (Exception ex1) {
									ba2 = request.getBytes();
								}
								if (this.lastActivity > 0) {
									this.lastActivity = clock.nowMillisSynced();
								}
								// Sending from this handler's context lets the CONNECT pass only
								// the handlers between it and the sink, reusing the reply's remote
								// address.
								sendBuffer(ctx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ba2), ctx, (MessageEvent) e);
								return;
							} else {
								if (failure == null) {
									failure = new Throwable(new StringBuilder("Unexpected closing progress in proxy auth: ").append(orgHead).toString());
								}
								ChannelUtil.closeChannel(ctx.getChannel());
								return;
							}
						} else {
							// A 407 can only be answered after a first NTLM message; in any other
							// state, Basic included, it ends as a logon failure.
							if (ntlmState == 1) {
								// Answer the NTLM challenge on the same connection.
								String ntlm = "\r\nproxy-authenticate: ntlm ";
								ntlmState = -1;
								if ((p = header.indexOf(ntlm)) < 0) {
									if (failure == null) {
										failure = new Throwable(new StringBuilder("NTLM challenge header not found in proxy auth: ").append(orgHead).toString());
									}
									ChannelUtil.closeChannel(ctx.getChannel());
									return;
								}
								// The offset found in the lowercased header is applied to orgHead,
								// so the token keeps its case.
								String ank = orgHead.substring(p + ntlm.length());
								while (ank.startsWith(" ")) {
									ank = ank.substring(1);
								}
								// Cuts the token at the end of its header line and trims spaces,
								// so "NTLM  <token>\r\nVia: x" leaves just "<token>".
								if ((p = ank.indexOf("\r")) >= 0 || (p = ank.indexOf("\n")) >= 0) {
									ank = ank.substring(0, p);
								}
								while (ank.endsWith("\r") || ank.endsWith("\n")) {
									ank = ank.substring(0, ank.length() - 1);
								}
								while (ank.endsWith(" ")) {
									ank = ank.substring(0, ank.length() - 1);
								}
								if (ank.length() <= 0) {
									if (failure == null) {
										failure = new Throwable("NTLM challenge header empty in proxy auth");
									}
									ChannelUtil.closeChannel(ctx.getChannel());
									return;
								}
								// The saved CONNECT is resent with the challenge answer; the
								// credentials are wiped afterwards, as ntlmState is already back
								// at -1.
								String newRequest = connectRequest;
								newRequest = new StringBuilder(newRequest).append("Proxy-Authorization: NTLM ").append(NtlmUtil.buildNtlmMessage(ank, user, password, null, domain, ntlmEnabled)).toString();
								newRequest = new StringBuilder(newRequest).append("\r\n").append("\r\n").toString();
								password = "";
								domain = "";
								user = "";
								connectRequest = "";
								byte[] ba2 = null;
								try {
									ba2 = newRequest.getBytes("Cp1252");
								} catch (Exception ex1) {
									ba2 = newRequest.getBytes();
								}
								if (this.lastActivity > 0) {
									this.lastActivity = clock.nowMillisSynced();
								}
								sendBuffer(ctx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ba2), ctx, (MessageEvent) e);
								return;
							} else {
								if (failure == null) {
									failure = new Throwable(new StringBuilder("Logon failed in proxy auth: ").append(orgHead).toString());
								}
								ChannelUtil.closeChannel(ctx.getChannel());
								return;
							}
						}
					}
				} else {
					if (failure == null) {
						failure = new Throwable(new StringBuilder("Unexpected request in proxy auth: ").append(s).toString());
					}
					ChannelUtil.closeChannel(ctx.getChannel());
					return;
				}
			} else if (this.lastActivity > 0) {
				// The first buffer after the handshake unmaps the handler while it is still timed,
				// then is forwarded like any other.
				unmapContext(ctx);
				channel = null;
			}
		} else if (e instanceof ChildChannelStateEvent) {
			// child channel state changes are passed on unchanged
		} else if (e instanceof ChannelStateEvent) {
			// On close, the pending listener is taken under lock once and completed with a
			// ClosedChannelFuture carrying the recorded failure, which is null for a plain close.
			ChannelFutureListener callback = null;
			ChannelStateEvent ce = (ChannelStateEvent) e;
			switch (ce.getState()) {
			case OPEN:
				if (!(Boolean.TRUE.equals(ce.getValue()))) {
					synchronized (lock) {
						if (closed) {
							break;
						}
						closed = true;
						callback = connectListener;
						connectListener = null;
						hops = null;
						connectFuture = null;
					}
					unmapContext(ctx);
					channel = null;
					if (callback != null) {
						callback.operationComplete(new ClosedChannelFuture(failure));
					}
				}
				break;
			default:
				break;
			}
		} else if (e instanceof ExceptionEvent) {
			// The unlocked read is a fast path; the flag is read again and set under lock, so only
			// the first exception closes the channel, and none does after a close.
			ExceptionEvent ee = (ExceptionEvent) e;
			boolean failed = exceptionReported;
			boolean closing = closed;
			if (!failed) {
				synchronized (lock) {
					failed = exceptionReported;
					exceptionReported = true;
					closing = closed;
				}
			}
			if (!failed && !closing) {
				if (failure == null) {
					failure = new Throwable("Exception in proxyAuth");
				}
				ChannelUtil.closeChannel(ee.getChannel());
			}
		}
		// Every event except a proxy reply reaches the next handler, including the close and
		// exception events handled above.
		ctx.sendUpstream(e);
	}

	@Override
	public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) {
		// The handler's own CONNECTs skip this method because sendBuffer starts below it, so a
		// buffer here comes from handlers above; it is logged as unexpected while the channel is
		// open, then forwarded unchanged.
		if (e instanceof MessageEvent && (((MessageEvent) e).getMessage() instanceof ChannelBuffer)) {
			boolean closing = false;
			synchronized (lock) {
				closing = this.closed;
			}
			if (!closing && ctx.getChannel().isOpen()) {
				ChannelBuffer cb0 = PortUnificationHandler.compactBuffer((ChannelBuffer) ((MessageEvent) e).getMessage());
				byte[] ba = cb0.array();
				String str = null;
				try {
					str = new String(ba, "Cp1252");
				} catch (Exception ex) {
					str = new String(ba);
				}
				Logger.log(new StringBuilder("Proxy handleDownstream unexpected data: ").append(str).toString());
			}
		}
		ctx.sendDownstream(e);
	}

	/**
	 * The handler goes first so it sees replies before other handlers, but a ChannelThrottle at
	 * the head keeps its place; the loop only reads the first entry's name.
	 */
	public static ProxyConnectListener install(String host, int port, ProxyRoute[] list, ChannelPipeline pipeline, boolean addNtlm) {
		ProxyAuthHandler handler = new ProxyAuthHandler();
		handler.ntlmEnabled = addNtlm;
		if (pipeline.getFirst() instanceof ChannelThrottle) {
			String afterId = null;
			for (Iterator it = pipeline.toMap().entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				afterId = (String) entry.getKey();
				break;
			}
			pipeline.addAfter(afterId, "proxyauth", handler);
		} else {
			pipeline.addFirst("proxyauth", handler);
		}
		return new ProxyConnectListener(host, port, list, handler);
	}

	/**
	 * A closed target is sent an empty buffer instead of the data, and the remote address comes
	 * from e when one is given.
	 */
	final void sendBuffer(Channel channel, ChannelBuffer data, ChannelHandlerContext ctx, MessageEvent e) {
		Channel targetChannel = channel;
		if (channel == null) {
			return;
		}
		// Without a ctx, the handler's own context is looked up; if the handler has left the
		// pipeline while the channel is still open, the channel is closed with a recorded failure.
		if (ctx == null) {
			ctx = channel.getPipeline().getContext(this);
			if (ctx == null) {
				boolean closing = false;
				synchronized (lock) {
					closing = this.closed;
				}
				if (!closing && channel.isOpen()) {
					if (failure == null) {
						failure = new Throwable("proxyAuth ctx context was null while channel open");
					}
					ChannelUtil.closeChannel(channel);
				}
				return;
			}
		}
		if (!targetChannel.isOpen()) {
			data = ChannelBuffers.EMPTY_BUFFER;
		}
		ChannelEvent evt = new DownstreamMessageEvent(targetChannel, Channels.future(targetChannel), data, e != null ? e.getRemoteAddress() : targetChannel.getRemoteAddress());
		ctx.sendDownstream(evt);
	}

	@Override
	public final Clock getSession2() {
		return clock;
	}

	/**
	 * Reports the last activity time, which is 0 once unmapped.
	 */
	@Override
	public final long getCreatedTime() {
		return lastActivity;
	}

	@Override
	public final Object getAttachment() {
		return monitor;
	}

	@Override
	public final boolean isClosed() {
		return detached;
	}

	@Override
	public final void setActive(boolean active2) {
		detached = true;
	}

	/**
	 * Returns null once detached, so callers stop using a channel the handler has released.
	 */
	@Override
	public final Channel getChannel() {
		return detached ? null : channel;
	}

	/**
	 * Detaches without removing the entry from timeOutChannels, unlike unmapContext.
	 */
	@Override
	public final void close2() {
		detached = true;
		channel = null;
	}

	@Override
	public final String getUsername() {
		return label;
	}

	@Override
	public final String getPassword() {
		return description;
	}

	@Override
	public final Class<? extends ChannelHandler> getHandlerClass() {
		return (Class<? extends ChannelHandler>) this.getClass();
	}

	/**
	 * Runs at most once: detached is checked without a lock as a fast path, then set under the
	 * instance monitor, which is a different lock from lock. The removal only succeeds while the
	 * map still pairs this channel with this handler; a mismatch is logged only while lastActivity
	 * is positive, and lastActivity is zeroed either way.
	 */
	private void unmapContext(ChannelHandlerContext ctx) {
		if (detached) {
			return;
		}
		synchronized (this) {
			if (detached) {
				return;
			}
			detached = true;
		}
		if (!ProxyServer.timeOutChannels.remove(ctx.getChannel(), this)) {
			if (lastActivity > 0) {
				Logger.log(new StringBuilder("proxyAuth mapped already to another value: ").append(ctx.getChannel()).toString());
			}
		}
		lastActivity = 0;
	}

	/**
	 * Copies the hop's strings and numbers into new arrays; the three-string and one-number cases
	 * are unrolled but give the same result as the loops.
	 */
	public static ProxyRoute copyHop(ProxyRoute hop) {
		String[] strings = new String[hop.strings.length];
		if (strings.length == 3) {
			strings[0] = hop.strings[0];
			strings[1] = hop.strings[1];
			strings[2] = hop.strings[2];
		} else {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = hop.strings[i];
			}
		}
		int[] numbers = new int[hop.numbers.length];
		if (numbers.length == 1) {
			numbers[0] = hop.numbers[0];
		} else {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = hop.numbers[i];
			}
		}
		return new ProxyRoute(strings, numbers);
	}

	public static String describeHops(ProxyRoute[] chain) {
		if (chain == null || chain.length <= 0) {
			return "";
		}
		String s = "";
		for (int i = 0; i < chain.length; i++) {
			if (chain[i] == null) {
				continue;
			}
			s = new StringBuilder(s).append(chain[i].strings.length > 1 && chain[i].strings[1].length() > 0 ? new StringBuilder(chain[i].strings[1]).append(":**pass_hidden**@").toString() : "")
					.append(chain[i].strings[0]).append(":").append(chain[i].numbers[0]).append(" -> ").toString();
		}
		// Drops the separator left after the last hop.
		if (s.endsWith(" -> ")) {
			s = s.substring(0, s.length() - 4);
		}
		return s;
	}
}
