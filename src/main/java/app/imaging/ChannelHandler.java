package app.imaging;

import com.selranex.socketjw.Session;

import app.stream.RdpOrderDecoder;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * The browser side of an RDP session: sends the user's input to the RDP connection, runs scripts
 * in the page and gives access to the browser connection's channel.
 */
public final class ChannelHandler extends TimedInputHandler {
	/** Output of native-mode payloads to the browser. */
	public final ClientSession.Sender sender;
	private volatile RdpOrderDecoder connection = null;

	public ChannelHandler(ClientSession session) {
		super(session);
		this.sender = session.sender;
		session.handler = this;
	}

	public final void setConnection(RdpOrderDecoder connection) {
		this.connection = connection;
	}

	public final RdpOrderDecoder getDecoder() {
		return this.connection;
	}

	@Override
	protected final void send(int messageType, int flags, int param1, int param2) {
		RdpOrderDecoder c = this.connection;
		if (c != null && this.session.ready) {
			c.sendInput(messageType, flags, param1, param2);
		}
	}

	/** Runs a script in the page; wait sends it at once instead of with the next frame. */
	public final void runScript(String script, boolean wait) {
		this.session.browser.runScript(script, wait);
	}

	/** The channel context of the browser connection, or null. */
	public final ChannelHandlerContext getConnection() {
		Session s = this.session.socketSession;
		return s == null ? null : s.getContext();
	}

	@Override
	public final String toString() {
		Session s = this.session.socketSession;
		return s == null ? "RDP input" : s.toString();
	}
}
