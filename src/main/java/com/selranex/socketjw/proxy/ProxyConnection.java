package com.selranex.socketjw.proxy;

import com.Clock;
import com.IconEncoder;
import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;

import crypto.Bytes;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * The back server side of BackServerProxy: the control link that this server, in back server
 * mode, keeps to a front server for one route.
 * <p>
 * start sends the registration request with "Via: 1.1 route#salted" and the public key in
 * Sec-Key. The front server answers "Via: 1.1 route#" followed by RSA(salting@proof), where proof
 * = Base64(hashText(secret + key, salted + salting)) shows that it knows the route secret. The
 * second request proves the secret in turn with "Via: 1.1 " + Base64(hash(secret, salting +
 * salted)). After the second 200 the link carries raw bytes: each of SessionBinder's replyCodes
 * uses up one sequence number, and for replyCodes[0] openWaitingConnection is called with the Via
 * value of the waiting connection the front server now expects (the hash SessionBinder computed
 * for the same number). checkAlive sends the "(?)" idle check that BackServerProxy answers with
 * CONTROL_BYTES[2]; failWaitingConnection tells the front server that a waiting connection could
 * not be made, so it drops the session at once.
 * <p>
 * The link is kept in ProxyRegistry.proxies under its route while it is registered.
 */
public abstract class ProxyConnection extends SimpleChannelUpstreamHandler
{
	/**
	 * A registered link whose last idle answer is older than this is closed.
	 */
	private static final long ANSWER_TIMEOUT = 45000L;

	/**
	 * A link not registered this long after start is closed.
	 */
	private static final long REGISTER_TIMEOUT = 30000L;

	private final String route;
	private final String secret;
	private final String path;
	private final String host;
	private final String publicKey;
	private final PrivateKey privateKey;

	private final String salted = ProxyServer.generateRandomId();
	private String salting = "";

	private long sequence = Long.MIN_VALUE;

	private volatile Channel channel = null;

	/**
	 * 0 before start, 1 waiting for the first answer, 2 waiting for the second, 3 registered,
	 * -1 closed.
	 */
	private volatile int state = 0;

	private final ChannelBuffer header = ChannelBuffers.dynamicBuffer();

	private final Clock clock = Clock.create();
	private volatile long startedAt = 0L;
	private volatile long lastAnswer = 0L;

	/**
	 * @param route the route registered at the front server, a host name or "/~~name"
	 * @param secret the route secret, without its trailing '#'
	 * @param path the request path of the front server's registration requests
	 * @param host the Host header value, "host:port" of the front server
	 * @param keys the key pair whose public key is sent in Sec-Key
	 */
	protected ProxyConnection(String route, String secret, String path, String host, IconEncoder keys)
	{
		this.route = route;
		this.secret = secret;
		this.path = path;
		this.host = host;
		this.publicKey = keys.exportPublicKey();
		this.privateKey = keys.getPrivateKey();
	}

	/**
	 * Called for each session the front server has bound; key is the whole Via value,
	 * "route#hash", that the waiting connection must send.
	 */
	protected abstract void openWaitingConnection(String key);

	/**
	 * Sends the registration request on a connected channel whose pipeline holds this handler.
	 */
	public final void start(Channel c)
	{
		channel = c;
		startedAt = clock.nowMillisSynced();
		state = 1;
		send(c, "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nVia: 1.1 " + route + "#" + salted
				+ "\r\nSec-Key: " + publicKey + "\r\nConnection: keep-alive\r\n\r\n");
	}

	/**
	 * Run by HeartbeatTask2 about every 20 s: sends the idle check on a registered link, and closes
	 * a link that has stopped answering or did not register in time.
	 */
	public final void checkAlive()
	{
		Channel c = channel;
		if (c == null)
		{
			return;
		}
		long now = clock.nowMillisSynced();
		if (state == 3)
		{
			if (now - lastAnswer > ANSWER_TIMEOUT)
			{
				Logger.log("Back server link to front server not answering, closed: " + route);
				ChannelUtil.closeChannel(c);
			}
			else
			{
				send(c, "(?)*");
			}
		}
		else if (state > 0 && now - startedAt > REGISTER_TIMEOUT)
		{
			Logger.log("Back server link to front server not registered in time: " + route);
			ChannelUtil.closeChannel(c);
		}
	}

	/**
	 * Reports a waiting connection that could not be made, so the front server closes its session
	 * without waiting for it.
	 */
	public final void failWaitingConnection(String key)
	{
		Channel c = channel;
		if (c != null && state == 3)
		{
			send(c, "(" + key + ")*");
		}
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
		if (state == 3)
		{
			readCodes(buffer);
			return;
		}
		if (state != 1 && state != 2)
		{
			return;
		}
		header.writeBytes(buffer);
		while (state == 1 || state == 2)
		{
			int end = indexOfHeaderEnd(header);
			if (end < 0)
			{
				if (header.readableBytes() > 65536)
				{
					fail(ctx, "answer header too long");
				}
				return;
			}
			String head = header.toString(header.readerIndex(), end - header.readerIndex(), StandardCharsets.ISO_8859_1);
			header.readerIndex(end + 4);
			if (!head.startsWith("HTTP/1.") || head.length() < 12 || !head.substring(9, 12).equals("200"))
			{
				fail(ctx, "refused: " + firstLine(head));
				return;
			}
			if (state == 1)
			{
				if (!answerChallenge(ctx, headerValue(head, "via")))
				{
					return;
				}
			}
			else
			{
				state = 3;
				lastAnswer = clock.nowMillisSynced();
				ProxyConnection old = ProxyRegistry.proxies.put(route, this);
				if (old != null && old != this)
				{
					Channel oc = old.channel;
					if (oc != null && oc.isOpen())
					{
						ChannelUtil.closeChannel(oc);
					}
				}
				Logger.log("Back server registered at front server " + host + " for: " + route);
				if (header.readable())
				{
					readCodes(header);
				}
				header.clear();
			}
		}
	}

	/**
	 * Checks the first answer's proof of the secret and sends the second request.
	 */
	private boolean answerChallenge(ChannelHandlerContext ctx, String via)
	{
		String prefix = "1.1 " + route + "#";
		if (via == null || !via.startsWith(prefix))
		{
			fail(ctx, "no challenge in the answer");
			return false;
		}
		String text;
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			text = new String(cipher.doFinal(Base64.decode(via.substring(prefix.length()))), StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			fail(ctx, "challenge not readable: " + ex.getMessage());
			return false;
		}
		int at = text.indexOf('@');
		if (at <= 0)
		{
			fail(ctx, "challenge malformed");
			return false;
		}
		salting = text.substring(0, at);
		if (!text.substring(at + 1).equals(Base64.encode(Bytes.hashText(secret + publicKey, salted + salting))))
		{
			fail(ctx, "front server does not know the route secret");
			return false;
		}
		state = 2;
		send(ctx.getChannel(), "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nVia: 1.1 "
				+ Base64.encode(Bytes.hash(Bytes.toBytes(secret), salting + salted)) + "\r\nConnection: keep-alive\r\n\r\n");
		return true;
	}

	private void readCodes(ChannelBuffer buffer)
	{
		while (buffer.readable())
		{
			byte code = buffer.readByte();
			if (code == Constants.replyCodes[0])
			{
				openWaitingConnection(nextHash());
			}
			else if (code == Constants.replyCodes[1])
			{
				nextSequence();
			}
			else if (code == Constants.CONTROL_BYTES[2])
			{
				lastAnswer = clock.nowMillisSynced();
			}
		}
	}

	/**
	 * The same numbering as BackServerProxy.nextSequence: the first call gives Long.MIN_VALUE + 1.
	 */
	private long nextSequence()
	{
		sequence = sequence + 1;
		if (sequence == Long.MAX_VALUE)
		{
			sequence = Long.MIN_VALUE;
		}
		return sequence;
	}

	/**
	 * The hash SessionBinder computes for the next sequence number, with the route prefix.
	 */
	private String nextHash()
	{
		String s = stripPadding(Base64.encode(Bytes.hash(Bytes.toBytes(secret), "" + nextSequence())));
		s = stripPadding(Base64.encode(Bytes.hash(Bytes.toBytes(salted), s)));
		s = stripPadding(s + Base64.encode(Bytes.hash(Bytes.toBytes(salting), s)));
		return route + "#" + s;
	}

	private static String stripPadding(String s)
	{
		while (s.endsWith("="))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		boolean registered = state == 3;
		state = -1;
		channel = null;
		if (ProxyRegistry.proxies.remove(route, this) || registered)
		{
			Logger.log("Back server link to front server closed: " + route);
		}
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	{
		String text = String.valueOf(e.getCause());
		if (text.indexOf("ClosedChannelException") < 0)
		{
			Logger.log("Exception on back server link " + route + ": " + text);
		}
		ChannelUtil.closeChannel(e.getChannel());
	}

	private void fail(ChannelHandlerContext ctx, String reason)
	{
		state = -1;
		Logger.log("Back server registration at " + host + " for " + route + " failed: " + reason);
		ChannelUtil.closeChannel(ctx.getChannel());
	}

	private static void send(Channel c, String text)
	{
		ChannelUtil.writeMessage(c, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private static int indexOfHeaderEnd(ChannelBuffer b)
	{
		for (int i = b.readerIndex(); i + 3 < b.writerIndex(); i++)
		{
			if (b.getByte(i) == '\r' && b.getByte(i + 1) == '\n' && b.getByte(i + 2) == '\r' && b.getByte(i + 3) == '\n')
			{
				return i;
			}
		}
		return -1;
	}

	private static String firstLine(String head)
	{
		int p = head.indexOf("\r\n");
		return p < 0 ? head : head.substring(0, p);
	}

	/**
	 * The trimmed value of the first header of that name (lower case), or null.
	 */
	private static String headerValue(String head, String name)
	{
		for (String line : head.split("\r\n"))
		{
			int p = line.indexOf(':');
			if (p > 0 && line.substring(0, p).trim().toLowerCase().equals(name))
			{
				return line.substring(p + 1).trim();
			}
		}
		return null;
	}
}
