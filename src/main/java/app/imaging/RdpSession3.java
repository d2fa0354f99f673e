package app.imaging;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.AbstractSession;

import app.imaging.auth.NlaException;
import app.stream.Channel2;
import app.stream.ChannelTable;
import rdp.control.RequestHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static app.imaging.Protocol.le16;
import static app.imaging.Protocol.le32;
import static app.imaging.Protocol.utf16Fixed;

/**
 * The RDP protocol engine of one session: it runs the connection sequence (through Protocol and
 * the transport), the licensing exchange, capability exchange and connection finalization, then
 * receives slow-path PDUs until the connection ends. Updates are drawn into the tile streamer's
 * screen; pointers, logon, keyboard indicators and error info are passed to the session state.
 * The fast-path update decoder (RdpOrderDecoder) extends it and calls its update handlers.
 */
public abstract class RdpSession3 extends ChannelSession {
	private static final int PDUTYPE_DEMANDACTIVE = 1;
	private static final int PDUTYPE_CONFIRMACTIVE = 3;
	private static final int PDUTYPE_DEACTIVATEALL = 6;
	private static final int PDUTYPE_DATA = 7;
	private static final int PDUTYPE_SERVER_REDIR = 10;

	private static final int PDUTYPE2_UPDATE = 2;
	private static final int PDUTYPE2_CONTROL = 20;
	private static final int PDUTYPE2_POINTER = 27;
	private static final int PDUTYPE2_INPUT = 28;
	private static final int PDUTYPE2_SYNCHRONIZE = 31;
	private static final int PDUTYPE2_REFRESH_RECT = 33;
	private static final int PDUTYPE2_PLAY_SOUND = 34;
	private static final int PDUTYPE2_SHUTDOWN_REQUEST = 36;
	private static final int PDUTYPE2_SAVE_SESSION_INFO = 38;
	private static final int PDUTYPE2_FONTLIST = 39;
	private static final int PDUTYPE2_FONTMAP = 40;
	private static final int PDUTYPE2_SET_KEYBOARD_INDICATORS = 41;
	private static final int PDUTYPE2_SET_ERROR_INFO = 47;
	private static final int PDUTYPE2_STATUS_INFO = 54;

	public static final int INPUT_EVENT_SYNC = 0x0000;
	public static final int INPUT_EVENT_SCANCODE = 0x0004;
	public static final int INPUT_EVENT_UNICODE = 0x0005;
	public static final int INPUT_EVENT_MOUSE = 0x8001;
	public static final int INPUT_EVENT_MOUSEX = 0x8002;

	/** The session state. */
	protected ClientSession session;
	/** Standard RDP Security cipher; decrypts encrypted fast-path updates. */
	protected RdpCipher decompressor;
	/** Drawing order decoder. */
	protected OrderProcessor orderProcessor;

	/** The socket of the current connection (for receive buffer throttling). */
	public volatile Socket socket = null;
	/** When false, only plain RDP is offered (no TLS or CredSSP negotiation). */
	public boolean nlaEnabled = true;
	public volatile boolean credentialsPending = false;
	public String password = "";
	public String host = "";
	public String userName = "";
	public String domain = "";
	public int port = 3389;

	protected ChannelTable channels;
	protected ChannelHandler handler = null;
	/** Answers the network auto-detect requests on the message channel (emtautodetect). */
	private RequestHandler autoDetect = null;

	/** Colour depth of the session and the 8 bpp palette. */
	int serverBpp = 16;
	int[] palette = new int[256];

	private final Clock clock = Clock.create();
	private int shareId = 0;
	private int rdpFlags = 0;
	private volatile boolean connectedFlag = false;
	private boolean[] deactivatedOut = null;
	private int[] reasonsOut = null;
	private int dirtyLeft = Integer.MAX_VALUE, dirtyTop = Integer.MAX_VALUE, dirtyRight = -1, dirtyBottom = -1;
	private final Object dirtyLock = new Object();
	private final Object sendLock = new Object();

	// licensing state
	private byte[] licenseClientRandom;
	private byte[] licenseServerRandom;
	private byte[] licenseSignKey;
	private byte[] licenseKey;

	public RdpSession3(ChannelTable channels, ClientSession session) {
		this.channels = channels;
		this.session = session;
		this.decompressor = new RdpCipher();
		this.orderProcessor = new OrderProcessor(this);
		for (int i = 0; i < 256; i++) {
			this.palette[i] = i * 0x010101;
		}
	}

	/**
	 * Reads the requested protocols and early capability flags of the server core data; length is
	 * the number of bytes left in the block.
	 */
	protected abstract void readHeader(HeapByteBuffer data, int length);

	public final Clock timer() {
		return this.clock;
	}

	public final void setHandler(ChannelHandler handler) {
		this.handler = handler;
		this.session.handler = handler;
	}

	public final void setChannels(ChannelTable channels) {
		this.channels = channels;
	}

	public final ChannelTable getChannels() {
		return this.channels;
	}

	public final boolean isConnected() {
		Protocol p = this.session.protocol;
		return this.connectedFlag && p != null && p.connector != null && p.connector.socket != null;
	}

	// ---- connection ----

	/**
	 * Connects and logs on: transport, MCS, security and the client info PDU. The rest of the
	 * connection sequence is run by mainLoop.
	 */
	public final void connect(String user, InetAddress address, int flags, String logonDomain, String logonPassword,
			String shell, String directory) throws ConnectionException, ChannelException, NlaException, IOException {
		ClientSession c = this.session;
		this.userName = user == null ? "" : user;
		this.password = logonPassword == null ? "" : logonPassword;
		this.domain = logonDomain == null ? "" : logonDomain;
		this.host = c.options.server != null && c.options.server.length() > 0 ? c.options.server
				: address.getHostAddress();
		this.port = c.options.port;
		this.nlaEnabled = c.options.useSsl;
		this.credentialsPending = true;
		this.rdpFlags = flags;
		if (c.cookieOverride.length() == 0 && c.rdpCookie.length() > 0) {
			c.cookieOverride = c.rdpCookie;
		}
		this.serverBpp = c.options.colorDepth;
		this.orderProcessor.reset();
		c.ready = false;
		c.rdp5Mode = c.rdp5;

		RdpSocketFactory connector = new RdpSocketFactory(c);
		Protocol protocol = new Protocol(c, connector, this.decompressor);
		c.protocol = protocol;
		try {
			protocol.connect(address, this.port, this.channels, this);
		} catch (EOFException ex) {
			throw new ConnectionException2("Connection closed by server during connect");
		}
		if (c.abortRequested) {
			throw new ConnectionException2("Connection aborted by server");
		}
		this.socket = connector.socket;
		this.connectedFlag = true;
		this.autoDetect = null;
		if (c.emtMode != 0 && protocol.messageChannel != 0) {
			this.autoDetect = new RequestHandler(c);
			this.autoDetect.setChannelId(protocol.messageChannel);
		}
		sendClientInfo(flags, this.domain, this.userName, this.password, shell == null ? "" : shell,
				directory == null ? "" : directory);
		if (this.session.owner != null) {
			this.session.owner.retryAllowed = true;
		}
	}

	private static void utf16z(ByteArrayOutputStream out, String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			out.write(ch & 0xFF);
			out.write(ch >> 8);
		}
		out.write(0);
		out.write(0);
	}

	private static void systemTime(ByteArrayOutputStream out, int month, int dayOfWeek, int week, int hour) {
		le16(out, 0);
		le16(out, month);
		le16(out, dayOfWeek);
		le16(out, week);
		le16(out, hour);
		le16(out, 0);
		le16(out, 0);
		le16(out, 0);
	}

	/** True when now lies within the daylight period given by the rules (month/day/week/hour). */
	private static boolean inDaylight(int[] rules) {
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int start = rules[0], end = rules[4];
		if (start == end) {
			return false;
		}
		if (start < end) {
			return month > start && month < end || month == start && now.get(Calendar.DAY_OF_MONTH) > 21
					|| month == end && now.get(Calendar.DAY_OF_MONTH) < 21;
		}
		return month > start || month < end || month == start && now.get(Calendar.DAY_OF_MONTH) > 21
				|| month == end && now.get(Calendar.DAY_OF_MONTH) < 21;
	}

	private void sendClientInfo(int flags, String logonDomain, String user, String logonPassword, String shell,
			String directory) throws IOException {
		ClientSession c = this.session;
		int infoFlags = flags | 0x0040 | 0x0100 | 0x0080 | (1 << 9);
		if (logonPassword.length() > 0) {
			infoFlags |= 0x0008;
		}
		if (c.rdp5) {
			infoFlags |= 0x00010000;
		}
		if (c.options.maximizeShell) {
			infoFlags |= 0x0020;
		}
		if (c.railEnabled) {
			infoFlags |= 0x8000; // INFO_RAIL
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le32(out, 0);
		le32(out, infoFlags);
		le16(out, logonDomain.length() * 2);
		le16(out, user.length() * 2);
		le16(out, logonPassword.length() * 2);
		le16(out, shell.length() * 2);
		le16(out, directory.length() * 2);
		utf16z(out, logonDomain);
		utf16z(out, user);
		utf16z(out, logonPassword);
		utf16z(out, shell);
		utf16z(out, directory);
		if (c.rdp5) {
			String address = "0.0.0.0";
			try {
				Socket s = this.socket;
				if (s != null) {
					address = s.getLocalAddress().getHostAddress();
				}
			} catch (Exception ex) {
			}
			le16(out, 2);
			le16(out, (address.length() + 1) * 2);
			utf16z(out, address);
			String dir = "C:\\Windows\\System32\\mstscax.dll";
			le16(out, (dir.length() + 1) * 2);
			utf16z(out, dir);
			// time zone
			int[] rules = c.daylightRules;
			boolean hasRules = rules != null && rules.length == 8 && rules[0] > 0;
			int daylightBias = hasRules ? c.zoneBiasInfo[1] : 0;
			int standardBias = hasRules ? c.zoneBiasInfo[0] : 0;
			int bias = c.timeZoneBias;
			if (hasRules && inDaylight(rules)) {
				bias -= daylightBias;
			}
			String[] names = c.timeZoneNames != null && c.timeZoneNames.length >= 2 ? c.timeZoneNames
					: new String[] { "", "" };
			le32(out, bias);
			utf16Fixed(out, names[0], 64);
			if (hasRules) {
				systemTime(out, rules[4], rules[5], rules[6], rules[7]);
			} else {
				systemTime(out, 0, 0, 0, 0);
			}
			le32(out, standardBias);
			utf16Fixed(out, names[1], 64);
			if (hasRules) {
				systemTime(out, rules[0], rules[1], rules[2], rules[3]);
			} else {
				systemTime(out, 0, 0, 0, 0);
			}
			le32(out, daylightBias);
			le32(out, 0); // clientSessionId
			le32(out, c.options.performanceFlags);
			byte[] cookie = autoReconnectCookie();
			if (cookie != null) {
				le16(out, cookie.length);
				out.write(cookie, 0, cookie.length);
			} else {
				le16(out, 0);
			}
			le16(out, 0); // reserved1
			le16(out, 0); // reserved2
			String key = c.registryZoneKeys != null && c.registryZoneKeys[0] != null ? c.registryZoneKeys[0] : "";
			if (key.length() > 0) {
				le16(out, (key.length() + 1) * 2);
				utf16z(out, key);
			} else {
				le16(out, 0);
			}
			le16(out, 0); // dynamic daylight time enabled
		}
		byte[] body = out.toByteArray();
		this.session.protocol.send(body, body.length, Protocol.SEC_INFO_PKT);
	}

	/** The ARC_CS_PRIVATE_PACKET for an automatic reconnection, or null. */
	private byte[] autoReconnectCookie() {
		ClientSession c = this.session;
		if (!c.reconnectRandomSet || c.reconnectRandom == null || c.reconnectRandom.length != 16) {
			return null;
		}
		try {
			byte[] clientRandom = this.session.protocol.getCipher().isActive() ? this.session.protocol.clientRandom
					: new byte[32];
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(c.reconnectRandom, "HmacMD5"));
			byte[] verifier = mac.doFinal(clientRandom);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			le32(out, 28);
			le32(out, 1);
			le32(out, c.reconnectId);
			out.write(verifier, 0, 16);
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	// ---- main loop ----

	/**
	 * Receives and processes PDUs until the connection ends. deactivated[0] tells whether the
	 * server deactivated the session without reactivating it, reasons[0] holds the last error info
	 * code (-1 for a connection lost without one) and reasons[1] the logoff/disconnect code of the
	 * RPC kind, or -1 for a deactivated session that ended without one.
	 */
	public final void mainLoop(boolean[] deactivated, int[] reasons)
			throws ConnectionException, ChannelException, NlaException, IOException {
		deactivated[0] = false;
		reasons[0] = 0;
		reasons[1] = 0;
		this.deactivatedOut = deactivated;
		this.reasonsOut = reasons;
		Protocol protocol = this.session.protocol;
		if (protocol == null) {
			return;
		}
		try {
			while (true) {
				this.session.reader.awaitReadable();
				Protocol.Received r;
				try {
					r = protocol.receive();
				} catch (IOException ex) {
					if (!isConnected() || this.session.resizing || reasons[0] != 0) {
						if (reasons[0] == 0 && !this.session.resizing && this.session.protocol == protocol
								&& protocol.connector.socket != null) {
							reasons[0] = -1;
						}
						break;
					}
					throw ex;
				}
				if (r.disconnect) {
					break;
				}
				HeapByteBuffer data = r.data;
				if ((r.secFlags & Protocol.SEC_LICENSE_PKT) != 0) {
					processLicense(data, r.end);
					continue;
				}
				if ((r.secFlags & Protocol.SEC_REDIRECTION_PKT) != 0) {
					Logger.log("Server redirection is not supported", this.session.logSink);
					continue;
				}
				if ((r.secFlags & Protocol.SEC_AUTODETECT_REQ) != 0 && this.autoDetect != null) {
					this.autoDetect.handleRequest(data);
					continue;
				}
				if (r.channelId != protocol.ioChannel) {
					processChannel(r);
					continue;
				}
				while (data.getPosition() + 6 <= r.end) {
					int start = data.getPosition();
					int totalLength = data.readShortLE() & 0xFFFF;
					if (totalLength == 0x8000) {
						data.setPosition2(Math.min(r.end, start + 8));
						continue;
					}
					int pduType = data.readShortLE() & 0x0F;
					data.readShortLE();
					int next = totalLength < 6 ? r.end : Math.min(r.end, start + totalLength);
					switch (pduType) {
					case PDUTYPE_DEMANDACTIVE:
						deactivated[0] = false;
						processDemandActive(data);
						break;
					case PDUTYPE_DEACTIVATEALL:
						deactivated[0] = true;
						this.session.ready = false;
						break;
					case PDUTYPE_DATA:
						processData(data, next);
						break;
					case PDUTYPE_SERVER_REDIR:
						Logger.log("Server redirection is not supported", this.session.logSink);
						break;
					default:
						break;
					}
					data.setPosition2(next);
				}
			}
		} finally {
			this.session.ready = false;
			if (deactivated[0] && reasons[1] == 0) {
				reasons[1] = -1;
			}
		}
	}

	private void processChannel(Protocol.Received r) {
		ChannelTable table = this.channels;
		Channel2 channel = table == null ? null : table.find(r.channelId);
		HeapByteBuffer data = r.data;
		if (channel == null || r.end - data.getPosition() < 8) {
			return;
		}
		int length = data.readIntLE();
		int flags = data.readIntLE();
		channel.process(data, length, flags, r.end - data.getPosition());
	}

	// ---- capability exchange ----

	private void processDemandActive(HeapByteBuffer data) throws IOException {
		ClientSession c = this.session;
		this.shareId = data.readIntLE();
		int sourceLength = data.readShortLE() & 0xFFFF;
		data.readShortLE();
		data.advance(sourceLength);
		int count = data.readShortLE() & 0xFFFF;
		data.readShortLE();
		int width = c.options.width;
		int height = c.options.height;
		for (int i = 0; i < count; i++) {
			int start = data.getPosition();
			int type = data.readShortLE() & 0xFFFF;
			int length = data.readShortLE() & 0xFFFF;
			if (length < 4) {
				break;
			}
			if (type == 2) { // bitmap
				int bpp = data.readShortLE();
				data.advance(6);
				width = data.readShortLE() & 0xFFFF;
				height = data.readShortLE() & 0xFFFF;
				if (bpp == 8 || bpp == 15 || bpp == 16 || bpp == 24 || bpp == 32) {
					this.serverBpp = bpp;
				}
			}
			data.setPosition2(start + length);
		}
		if (this.serverBpp == 24 && c.options.colorDepth == 32) {
			this.serverBpp = 32;
		}
		c.options.desktopWidth = width;
		c.options.desktopHeight = height;
		c.settings.colorDepth = this.serverBpp;
		c.settings.screenWidth = width;
		c.settings.screenHeight = height;
		c.settings.desktopWidth = width;
		c.settings.desktopHeight = height;
		c.settings.scaleWidth = width;
		c.settings.scaleHeight = height;
		c.screen.width = width;
		c.screen.height = height;

		ensureSurface(width, height);
		if (c.options.multiFragment && this instanceof app.stream.RdpOrderDecoder) {
			((app.stream.RdpOrderDecoder) this).resizeFragmentBuffer(0x100000);
		}

		sendConfirmActive(width, height);
		byte[] sync = { 1, 0, (byte) 0xEA, 3 };
		sendData(PDUTYPE2_SYNCHRONIZE, sync);
		sendData(PDUTYPE2_CONTROL, new byte[] { 4, 0, 0, 0, 0, 0, 0, 0 });
		sendData(PDUTYPE2_CONTROL, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 });
		sendData(PDUTYPE2_FONTLIST, new byte[] { 0, 0, 0, 0, 3, 0, 0x32, 0 });
		if (this.session.owner != null) {
			this.session.owner.retryAllowed = true;
		}
	}

	/** Creates the tile streamer on first activation, or resizes it to a new desktop size. */
	private void ensureSurface(int width, int height) {
		ClientSession c = this.session;
		RdpSession2 image = c.imageSession;
		try {
			if (image == null) {
				if (c.host == null && c.socketSession instanceof AbstractSession) {
					c.attach(c.socketSession);
				}
				image = new RdpSession2(width, height, c);
				c.rdpSession = image;
				if (this.handler != null) {
					image.inputHandler = this.handler;
				}
				c.renderOptions.enabled = image.nativeMode;
			} else if (image.width != width || image.height != height) {
				image.resizeSession(width, height);
			} else {
				image.repaintRegion(0, 0, width, height);
			}
		} catch (Exception ex) {
			Logger.log("Screen setup failed: " + ex, c.logSink);
		}
	}

	private void sendConfirmActive(int width, int height) throws IOException {
		ClientSession c = this.session;
		ClientSession.Options o = c.options;
		ByteArrayOutputStream caps = new ByteArrayOutputStream();
		int n = 0;
		// general
		le16(caps, 1);
		le16(caps, 24);
		le16(caps, 1);
		le16(caps, 3);
		le16(caps, 0x200);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0x0400 | 0x0004 | 0x0008 | (o.fastPathDisabled ? 0 : 0x0001));
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		caps.write(1);
		caps.write(1);
		n++;
		// bitmap
		le16(caps, 2);
		le16(caps, 28);
		le16(caps, this.serverBpp);
		le16(caps, 1);
		le16(caps, 1);
		le16(caps, 1);
		le16(caps, width);
		le16(caps, height);
		le16(caps, 0);
		le16(caps, 1);
		le16(caps, 1);
		caps.write(0);
		caps.write(0);
		le16(caps, 1);
		le16(caps, 0);
		n++;
		// order
		le16(caps, 3);
		le16(caps, 88);
		for (int i = 0; i < 20; i++) {
			caps.write(0);
		}
		le16(caps, 1);
		le16(caps, 20);
		le16(caps, 0);
		le16(caps, 1);
		le16(caps, 0);
		le16(caps, 0x0022);
		byte[] support = new byte[32];
		support[0] = (byte) (o.destBlt ? 1 : 0);
		support[1] = (byte) (o.patBlt ? 1 : 0);
		support[2] = (byte) (o.screenBlt ? 1 : 0);
		support[3] = 1;
		support[8] = (byte) (o.lineToBlt ? 1 : 0);
		support[10] = (byte) (o.rectangleBlt ? 1 : 0);
		support[18] = (byte) (o.multiRectangle ? 1 : 0);
		support[22] = (byte) (o.polyline ? 1 : 0);
		support[27] = (byte) (o.glyphCache ? 1 : 0);
		caps.write(support, 0, 32);
		le16(caps, 0x06A1);
		le16(caps, 0);
		le32(caps, 0);
		le32(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		n++;
		// bitmap cache rev2
		le16(caps, 19);
		le16(caps, 40);
		le16(caps, 0);
		caps.write(0);
		caps.write(3);
		le32(caps, 600);
		le32(caps, 600);
		le32(caps, 2048);
		le32(caps, 0);
		le32(caps, 0);
		for (int i = 0; i < 12; i++) {
			caps.write(0);
		}
		n++;
		// colour table cache
		le16(caps, 10);
		le16(caps, 8);
		le16(caps, 6);
		le16(caps, 0);
		n++;
		// pointer
		le16(caps, 8);
		le16(caps, 10);
		le16(caps, 1);
		le16(caps, 25);
		le16(caps, 25);
		n++;
		// input
		le16(caps, 13);
		le16(caps, 88);
		le16(caps, 0x0001 | 0x0004 | 0x0010);
		le16(caps, 0);
		le32(caps, (int) (o.keyLayout > 0 ? o.keyLayout : 0x409));
		le32(caps, 4);
		le32(caps, 0);
		le32(caps, 12);
		for (int i = 0; i < 64; i++) {
			caps.write(0);
		}
		n++;
		// brush
		le16(caps, 15);
		le16(caps, 8);
		le32(caps, 0);
		n++;
		// glyph cache
		le16(caps, 16);
		le16(caps, 52);
		int[] cellSizes = { 4, 4, 8, 8, 16, 32, 64, 128, 256, 2048 };
		for (int i = 0; i < 10; i++) {
			le16(caps, 254);
			le16(caps, cellSizes[i]);
		}
		le32(caps, 0x01000100);
		le16(caps, o.glyphCache ? 2 : 0);
		le16(caps, 0);
		n++;
		// offscreen cache (none)
		le16(caps, 17);
		le16(caps, 12);
		le32(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		n++;
		// virtual channel
		le16(caps, 20);
		le16(caps, 12);
		le32(caps, 0);
		le32(caps, 1600);
		n++;
		// sound
		le16(caps, 12);
		le16(caps, 8);
		le16(caps, 1);
		le16(caps, 0);
		n++;
		// share
		le16(caps, 9);
		le16(caps, 8);
		le16(caps, 0);
		le16(caps, 0);
		n++;
		// font
		le16(caps, 14);
		le16(caps, 8);
		le16(caps, 1);
		le16(caps, 0);
		n++;
		// control
		le16(caps, 5);
		le16(caps, 12);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 2);
		le16(caps, 2);
		n++;
		// activation
		le16(caps, 7);
		le16(caps, 12);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		le16(caps, 0);
		n++;
		if (o.multiFragment) {
			le16(caps, 26);
			le16(caps, 8);
			le32(caps, 0x100000);
			n++;
		}
		if (c.railEnabled) {
			// remote programs: RAIL supported
			le16(caps, 23);
			le16(caps, 8);
			le32(caps, 1);
			// window list: RemoteApp windows, 3 icon caches of 12 entries
			le16(caps, 24);
			le16(caps, 11);
			le32(caps, 1);
			caps.write(3);
			le16(caps, 12);
			n += 2;
		}
		byte[] capBytes = caps.toByteArray();

		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		int total = 6 + 4 + 2 + 2 + 2 + 6 + 4 + capBytes.length;
		le16(pdu, total);
		le16(pdu, PDUTYPE_CONFIRMACTIVE | 0x10);
		le16(pdu, this.session.protocol.userId);
		le32(pdu, this.shareId);
		le16(pdu, 0x03EA);
		le16(pdu, 6);
		le16(pdu, capBytes.length + 4);
		pdu.write('M');
		pdu.write('S');
		pdu.write('T');
		pdu.write('S');
		pdu.write('C');
		pdu.write(0);
		le16(pdu, n);
		le16(pdu, 0);
		pdu.write(capBytes, 0, capBytes.length);
		byte[] b = pdu.toByteArray();
		this.session.protocol.send(b, b.length, 0);
	}

	/** Sends a data PDU of the given type on the I/O channel. */
	protected final void sendData(int pduType2, byte[] body) throws IOException {
		Protocol protocol = this.session.protocol;
		if (protocol == null) {
			throw new SocketException("Not connected");
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream(18 + body.length);
		le16(pdu, 18 + body.length);
		le16(pdu, PDUTYPE_DATA | 0x10);
		le16(pdu, protocol.userId);
		le32(pdu, this.shareId);
		pdu.write(0);
		pdu.write(1);
		le16(pdu, body.length + 4);
		pdu.write(pduType2);
		pdu.write(0);
		le16(pdu, 0);
		pdu.write(body, 0, body.length);
		byte[] b = pdu.toByteArray();
		synchronized (this.sendLock) {
			protocol.send(b, b.length, 0);
		}
	}

	// ---- data PDUs ----

	private void processData(HeapByteBuffer data, int end) {
		ClientSession c = this.session;
		data.readIntLE(); // shareId
		data.readUByte();
		data.readUByte();
		data.readShortLE();
		int pduType2 = data.readUByte();
		int compressedType = data.readUByte();
		int compressedLength = data.readShortLE() & 0xFFFF;
		HeapByteBuffer body = data;
		int bodyEnd = end;
		if ((compressedType & 0x20) != 0) {
			try {
				Object[] state = { null, null, new int[3] };
				body = c.packetDecompressor.decompress(data, compressedLength - 18, compressedType, state);
				bodyEnd = body.getMark();
			} catch (Exception ex) {
				Logger.log("Decompression failed: " + ex.getMessage(), c.logSink);
				return;
			}
		}
		try {
			switch (pduType2) {
			case PDUTYPE2_UPDATE: {
				int updateType = body.readShortLE();
				switch (updateType) {
				case 0:
					body.readShortLE();
					int orders = body.readShortLE() & 0xFFFF;
					body.readShortLE();
					this.orderProcessor.processOrders(body, orders);
					break;
				case 1:
					processBitmaps(body);
					break;
				case 2:
					processDataPacket(body);
					break;
				default:
					break;
				}
				break;
			}
			case PDUTYPE2_POINTER: {
				int messageType = body.readShortLE();
				body.readShortLE();
				switch (messageType) {
				case 1: {
					int system = body.readIntLE();
					if (system == 0) {
						flushBatch();
					} else {
						resetState();
					}
					break;
				}
				case 6:
					sendHeader(body, -1);
					break;
				case 7:
					handlePointer(body);
					break;
				case 8:
					handleMeta(body);
					break;
				default:
					break;
				}
				break;
			}
			case PDUTYPE2_SET_ERROR_INFO: {
				int error = body.readIntLE();
				if (error != 0) {
					Logger.log("Server error info: " + error, c.logSink);
					if (this.reasonsOut != null) {
						this.reasonsOut[0] = error;
						if (error == Protocol.initiatedDisconnect || error == Protocol.loggedOffWin2008
								|| error == Protocol.loggedOffWin12) {
							this.reasonsOut[1] = error;
						}
					}
				}
				break;
			}
			case PDUTYPE2_SAVE_SESSION_INFO:
				processLogon(body, bodyEnd);
				break;
			case PDUTYPE2_SET_KEYBOARD_INDICATORS: {
				body.readShortLE();
				int leds = body.readShortLE();
				c.keyState.scrollLock = (leds & 1) != 0;
				c.keyState.numLock = (leds & 2) != 0;
				c.keyState.capsLock = (leds & 4) != 0;
				RdpSession2 image = c.imageSession;
				if (image != null) {
					image.takeScript("W.numlInp(" + (c.keyState.numLock ? 1 : 0) + ");W.capsInp("
							+ (c.keyState.capsLock ? 1 : 0) + ");");
				}
				break;
			}
			case PDUTYPE2_FONTMAP:
				c.ready = true;
				c.sessionReady = true;
				break;
			case PDUTYPE2_STATUS_INFO:
				Logger.log("Server status: " + Integer.toHexString(body.readIntLE()), c.logSink);
				break;
			case PDUTYPE2_PLAY_SOUND:
			case PDUTYPE2_SYNCHRONIZE:
			case PDUTYPE2_CONTROL:
			default:
				break;
			}
		} catch (RuntimeException ex) {
			Logger.log("Data PDU " + pduType2 + " error: " + ex, c.logSink);
		}
	}

	private void processLogon(HeapByteBuffer data, int end) {
		ClientSession c = this.session;
		int infoType = data.readIntLE();
		if (infoType == 3 && data.getPosition() + 6 <= end) {
			data.readShortLE();
			int fields = data.readIntLE();
			if ((fields & 1) != 0) {
				data.readIntLE();
				int length = data.readIntLE();
				data.readIntLE();
				int logonId = data.readIntLE();
				byte[] random = new byte[16];
				data.readBytes(random, 0, data.getPosition(), 16);
				data.advance(16);
				if (length == 28) {
					storeReconnect(logonId, random);
				}
			}
			if ((fields & 2) != 0 && data.getPosition() + 12 <= end) {
				data.readIntLE();
				int type = data.readIntLE();
				int error = data.readIntLE();
				Logger.log("Logon notification: " + Integer.toHexString(type) + " " + Integer.toHexString(error),
						c.logSink);
				return;
			}
		}
		c.loginState = 2;
		c.loginStage = 2;
		if (c.owner != null) {
			c.owner.loggedOn = true;
		}
		Logger.log("Logged on", c.logSink);
		try {
			c.browser.sendScript("W.onRdpLogin(true, false);");
		} catch (Exception ex) {
		}
	}

	/** Keeps the auto-reconnect cookie and the arguments a tab reconnection needs. */
	private void storeReconnect(int logonId, byte[] random) {
		ClientSession c = this.session;
		c.reconnectId = logonId;
		c.reconnectRandom = random;
		c.reconnectRandomSet = true;
		String clientId = "";
		String agent = "";
		try {
			clientId = ((AbstractSession) c.socketSession).getClientId();
			agent = ((AbstractSession) c.socketSession).getUserAgent();
		} catch (Exception ex) {
		}
		byte[] clientRandom = c.protocol != null && c.protocol.getCipher().isActive() ? c.protocol.clientRandom.clone()
				: null;
		c.reconnectArgs = new Object[] { new long[2], c.serverArgument, clientId, c.browserHash, agent,
				c.options.username, c.options.domain, c.options.password, random.clone(), Integer.valueOf(logonId),
				clientRandom };
	}

	// ---- updates (also called by the fast-path decoder) ----

	/** The screen buffer to draw into, or null when there is none (native mode or not yet set up). */
	final ScreenBuffer target() {
		RdpSession2 image = this.session.imageSession;
		if (image == null) {
			return null;
		}
		ScreenBuffer s = image.screen;
		return s != null && s.isPrepared() ? s : null;
	}

	/** Adds a changed rectangle to the area repainted at the end of the update. */
	final void invalidate(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		synchronized (this.dirtyLock) {
			this.dirtyLeft = Math.min(this.dirtyLeft, x);
			this.dirtyTop = Math.min(this.dirtyTop, y);
			this.dirtyRight = Math.max(this.dirtyRight, x + w);
			this.dirtyBottom = Math.max(this.dirtyBottom, y + h);
		}
	}

	/** Hands the changed area to the tile streamer. */
	final void flushDirty() {
		int l, t, r, b;
		synchronized (this.dirtyLock) {
			if (this.dirtyRight < 0) {
				return;
			}
			l = Math.max(0, this.dirtyLeft);
			t = Math.max(0, this.dirtyTop);
			r = this.dirtyRight;
			b = this.dirtyBottom;
			this.dirtyLeft = this.dirtyTop = Integer.MAX_VALUE;
			this.dirtyRight = this.dirtyBottom = -1;
		}
		RdpSession2 image = this.session.imageSession;
		if (image != null && !image.nativeMode) {
			r = Math.min(r, image.width);
			b = Math.min(b, image.height);
			if (r > l && b > t) {
				image.repaintRegion(l, t, r - l, b - t);
			}
		}
	}

	/** Bitmap update: numberRectangles then TS_BITMAP_DATA entries. */
	protected void processBitmaps(HeapByteBuffer data) {
		int count = data.readShortLE() & 0xFFFF;
		ScreenBuffer screen = target();
		if (screen != null) {
			screen.resetClip();
		}
		for (int i = 0; i < count; i++) {
			int left = data.readShortLE() & 0xFFFF;
			int top = data.readShortLE() & 0xFFFF;
			int right = data.readShortLE() & 0xFFFF;
			int bottom = data.readShortLE() & 0xFFFF;
			int width = data.readShortLE() & 0xFFFF;
			int height = data.readShortLE() & 0xFFFF;
			int bpp = data.readShortLE() & 0xFFFF;
			int flags = data.readShortLE() & 0xFFFF;
			int length = data.readShortLE() & 0xFFFF;
			if ((flags & 0x0001) != 0 && (flags & 0x0400) == 0) {
				data.advance(8);
				length -= 8;
			}
			if (length <= 0) {
				continue;
			}
			byte[] raw = new byte[length];
			data.readBytes(raw, 0, data.getPosition(), length);
			data.advance(length);
			if (screen == null || width == 0 || height == 0) {
				continue;
			}
			int[] rgb = (flags & 0x0001) != 0
					? BitmapCodec.decompress(raw, 0, length, width, height, bpp, this.palette)
					: BitmapCodec.decodeRaw(raw, 0, width, height, bpp, this.palette);
			if (rgb == null) {
				continue;
			}
			int w = Math.min(width, right - left + 1);
			int h = Math.min(height, bottom - top + 1);
			screen.blit(rgb, width, 0, 0, left, top, w, h, 0xCC, false);
			invalidate(left, top, w, h);
		}
		flushDirty();
	}

	/** Palette update: pad, numberColors, then RGB triplets. */
	protected void processDataPacket(HeapByteBuffer data) {
		data.readShortLE();
		int count = data.readIntLE();
		for (int i = 0; i < count && i < 256; i++) {
			int r = data.readUByte();
			int g = data.readUByte();
			int b = data.readUByte();
			this.palette[i] = (r << 16) | (g << 8) | b;
		}
	}

	/** Hides the pointer (system pointer null). */
	protected void flushBatch() {
		RdpSession2 image = this.session.imageSession;
		if (image != null) {
			image.index(-1);
		}
	}

	/** Shows the default pointer. */
	protected void resetState() {
		RdpSession2 image = this.session.imageSession;
		if (image != null) {
			image.index(-2);
		}
	}

	/** Colour pointer update; bpp -1 means the 24 bpp colour pointer. */
	protected void sendHeader(HeapByteBuffer data, int bpp) {
		int xorBpp = bpp < 0 ? 24 : bpp;
		int cacheIndex = data.readShortLE() & 0xFFFF;
		int hotX = data.readShortLE() & 0xFFFF;
		int hotY = data.readShortLE() & 0xFFFF;
		int width = data.readShortLE() & 0xFFFF;
		int height = data.readShortLE() & 0xFFFF;
		int andLength = data.readShortLE() & 0xFFFF;
		int xorLength = data.readShortLE() & 0xFFFF;
		byte[] xor = new byte[xorLength];
		data.readBytes(xor, 0, data.getPosition(), xorLength);
		data.advance(xorLength);
		byte[] and = new byte[andLength];
		data.readBytes(and, 0, data.getPosition(), andLength);
		data.advance(andLength);
		RdpSession2 image = this.session.imageSession;
		if (image == null || width == 0 || height == 0) {
			return;
		}
		BufferedImage cursor = decodePointer(width, height, xorBpp, xor, and);
		int editable = isTextCursor(cursor) ? 1 : 0;
		image.setCursor(false, cursor, cacheIndex, width, height, editable, Math.min(hotX, width - 1),
				Math.min(hotY, height - 1));
		image.index(cacheIndex);
	}

	/** Cached pointer update. */
	protected void handlePointer(HeapByteBuffer data) {
		int cacheIndex = data.readShortLE() & 0xFFFF;
		RdpSession2 image = this.session.imageSession;
		if (image != null) {
			image.index(cacheIndex);
		}
	}

	/** New pointer update: xorBpp then a colour pointer. */
	protected void handleMeta(HeapByteBuffer data) {
		int bpp = data.readShortLE() & 0xFFFF;
		sendHeader(data, bpp);
	}

	private BufferedImage decodePointer(int width, int height, int bpp, byte[] xor, byte[] and) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int xorStride = ((width * bpp + 15) / 16) * 2;
		int andStride = ((width + 15) / 16) * 2;
		boolean hasAnd = and.length >= andStride * height;
		for (int y = 0; y < height; y++) {
			int srcRow = height - 1 - y;
			for (int x = 0; x < width; x++) {
				int andBit = 1;
				if (hasAnd) {
					andBit = (and[srcRow * andStride + x / 8] >> (7 - x % 8)) & 1;
				}
				int p = srcRow * xorStride;
				int rgb;
				int alpha = -1;
				switch (bpp) {
				case 1:
					rgb = ((xor[p + x / 8] >> (7 - x % 8)) & 1) != 0 ? 0xFFFFFF : 0;
					break;
				case 8:
					rgb = this.palette[xor[p + x] & 0xFF];
					break;
				case 15:
				case 16: {
					int v = (xor[p + x * 2] & 0xFF) | (xor[p + x * 2 + 1] & 0xFF) << 8;
					rgb = BitmapCodec.toRgb(v, bpp, null);
					break;
				}
				case 24:
					rgb = (xor[p + x * 3] & 0xFF) | (xor[p + x * 3 + 1] & 0xFF) << 8 | (xor[p + x * 3 + 2] & 0xFF) << 16;
					break;
				case 32:
					rgb = (xor[p + x * 4] & 0xFF) | (xor[p + x * 4 + 1] & 0xFF) << 8 | (xor[p + x * 4 + 2] & 0xFF) << 16;
					alpha = xor[p + x * 4 + 3] & 0xFF;
					break;
				default:
					rgb = 0;
					break;
				}
				int argb;
				if (alpha >= 0 && !(andBit == 1 && alpha == 0 && rgb != 0)) {
					argb = (alpha << 24) | rgb;
				} else if (andBit == 0) {
					argb = 0xFF000000 | rgb;
				} else if (rgb == 0) {
					argb = 0;
				} else {
					// inverted screen: shown dark so it stays visible
					argb = 0xFF000000;
				}
				img.setRGB(x, y, argb);
			}
		}
		return img;
	}

	/** True for a narrow, tall pointer (the text I-beam). */
	private static boolean isTextCursor(BufferedImage img) {
		int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if ((img.getRGB(x, y) >>> 24) != 0) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		return maxX >= 0 && maxX - minX <= 8 && maxY - minY >= 12;
	}

	// ---- licensing (MS-RDPELE) ----

	private void processLicense(HeapByteBuffer data, int end) throws IOException {
		ClientSession c = this.session;
		int type = data.readUByte();
		data.readUByte();
		data.readShortLE();
		try {
			switch (type) {
			case 0x01: // license request
				this.licenseServerRandom = new byte[32];
				data.readBytes(this.licenseServerRandom, 0, data.getPosition(), 32);
				sendNewLicenseRequest();
				break;
			case 0x02: { // platform challenge
				data.readIntLE(); // connect flags
				data.readShortLE();
				int length = data.readShortLE() & 0xFFFF;
				byte[] encrypted = new byte[length];
				data.readBytes(encrypted, 0, data.getPosition(), length);
				sendChallengeResponse(encrypted);
				break;
			}
			case 0x03: // new license
			case 0x04: // upgrade license
				this.session.protocol.licensed = true;
				Logger.log("License issued", c.logSink);
				break;
			case 0xFF: { // error alert
				int error = data.readIntLE();
				this.session.protocol.licensed = true;
				if (error != 7) {
					Logger.log("Licensing error: " + error, c.logSink);
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			Logger.log("Licensing failed: " + ex, c.logSink);
		}
	}

	private void sendLicensePdu(int type, byte[] body) throws IOException {
		byte[] pdu = new byte[4 + body.length];
		pdu[0] = (byte) type;
		pdu[1] = (byte) (this.session.rdp5 ? 0x83 : 0x02);
		pdu[2] = (byte) pdu.length;
		pdu[3] = (byte) (pdu.length >> 8);
		System.arraycopy(body, 0, pdu, 4, body.length);
		this.session.protocol.send(pdu, pdu.length, Protocol.SEC_LICENSE_PKT);
	}

	private void sendNewLicenseRequest() throws Exception {
		Protocol p = this.session.protocol;
		this.licenseClientRandom = new byte[32];
		SecureRandom random = new SecureRandom();
		random.nextBytes(this.licenseClientRandom);
		byte[] preMaster = new byte[48];
		random.nextBytes(preMaster);
		byte[] master = RdpCipher.hash48(preMaster, this.licenseClientRandom, this.licenseServerRandom, (byte) 'A');
		byte[] block = RdpCipher.hash48(master, this.licenseServerRandom, this.licenseClientRandom, (byte) 'A');
		this.licenseSignKey = new byte[16];
		System.arraycopy(block, 0, this.licenseSignKey, 0, 16);
		byte[] k = new byte[16];
		System.arraycopy(block, 16, k, 0, 16);
		this.licenseKey = RdpCipher.hash16(k, this.licenseClientRandom, this.licenseServerRandom);

		byte[] encryptedSecret;
		if (p.modulus != null && p.exponent != null) {
			byte[] e = RdpCipher.rsaEncrypt(preMaster, p.modulus, p.exponent);
			encryptedSecret = new byte[e.length + 8];
			System.arraycopy(e, 0, encryptedSecret, 0, e.length);
		} else {
			encryptedSecret = new byte[0];
		}
		String user = this.userName.length() > 0 ? this.userName : "user";
		String machine = this.session.options.clientName.length() > 0 ? this.session.options.clientName : "webclient";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le32(out, 1);
		le32(out, 0x04010000);
		out.write(this.licenseClientRandom, 0, 32);
		le16(out, 2);
		le16(out, encryptedSecret.length);
		out.write(encryptedSecret, 0, encryptedSecret.length);
		byte[] u = (user + "\0").getBytes("ISO-8859-1");
		le16(out, 15);
		le16(out, u.length);
		out.write(u, 0, u.length);
		byte[] m = (machine + "\0").getBytes("ISO-8859-1");
		le16(out, 16);
		le16(out, m.length);
		out.write(m, 0, m.length);
		sendLicensePdu(0x13, out.toByteArray());
	}

	private void sendChallengeResponse(byte[] encryptedChallenge) throws Exception {
		javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("ARCFOUR");
		rc4.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(this.licenseKey, "ARCFOUR"));
		byte[] challenge = rc4.doFinal(encryptedChallenge);
		byte[] hwid = new byte[20];
		hwid[0] = 2;
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] h = md5.digest((this.session.options.clientName + "@" + this.host).getBytes("UTF-8"));
		System.arraycopy(h, 0, hwid, 4, 16);
		byte[] sealed = new byte[challenge.length + hwid.length];
		System.arraycopy(challenge, 0, sealed, 0, challenge.length);
		System.arraycopy(hwid, 0, sealed, challenge.length, hwid.length);
		byte[] signature = RdpCipher.sign(this.licenseSignKey, 16, sealed, 0, sealed.length, 16);
		rc4.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(this.licenseKey, "ARCFOUR"));
		byte[] encryptedHwid = rc4.doFinal(hwid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le16(out, 9);
		le16(out, encryptedChallenge.length);
		out.write(encryptedChallenge, 0, encryptedChallenge.length);
		le16(out, 9);
		le16(out, encryptedHwid.length);
		out.write(encryptedHwid, 0, encryptedHwid.length);
		out.write(signature, 0, 16);
		sendLicensePdu(0x15, out.toByteArray());
	}

	// ---- input ----

	/** Sends one slow-path input event. */
	public final void sendInput(int messageType, int flags, int param1, int param2) {
		if (!isConnected() || this.shareId == 0) {
			return;
		}
		byte[] body = new byte[16];
		body[0] = 1;
		int time = (int) (this.clock.nowMillis() / 1000);
		body[4] = (byte) time;
		body[5] = (byte) (time >> 8);
		body[6] = (byte) (time >> 16);
		body[7] = (byte) (time >> 24);
		body[8] = (byte) messageType;
		body[9] = (byte) (messageType >> 8);
		if (messageType == INPUT_EVENT_SYNC) {
			body[12] = (byte) param1;
			body[13] = (byte) (param1 >> 8);
			body[14] = (byte) (param1 >> 16);
			body[15] = (byte) (param1 >> 24);
		} else {
			body[10] = (byte) flags;
			body[11] = (byte) (flags >> 8);
			body[12] = (byte) param1;
			body[13] = (byte) (param1 >> 8);
			body[14] = (byte) param2;
			body[15] = (byte) (param2 >> 8);
		}
		try {
			sendData(PDUTYPE2_INPUT, body);
		} catch (IOException ex) {
			Logger.log("Input send failed: " + ex.getMessage(), this.session.logSink);
		}
	}

	/** Asks the server to repaint the whole desktop. */
	public final void redraw() {
		if (!isConnected() || this.shareId == 0) {
			return;
		}
		int w = this.session.options.desktopWidth, h = this.session.options.desktopHeight;
		byte[] body = { 1, 0, 0, 0, 0, 0, 0, 0, (byte) (w - 1), (byte) ((w - 1) >> 8), (byte) (h - 1),
				(byte) ((h - 1) >> 8) };
		try {
			sendData(PDUTYPE2_REFRESH_RECT, body);
		} catch (IOException ex) {
			Logger.log("Refresh failed: " + ex.getMessage(), this.session.logSink);
		}
	}

	/** Asks the server to log off (shutdown request PDU). */
	public final void requestShutdown() {
		try {
			sendData(PDUTYPE2_SHUTDOWN_REQUEST, new byte[0]);
		} catch (IOException ex) {
		}
	}

	// ---- disconnect ----

	@Override
	public final void disconnect(boolean clean) {
		this.connectedFlag = false;
		Protocol p = this.session.protocol;
		if (p != null && p.connector != null) {
			p.connector.disconnect();
		}
		this.socket = null;
		this.session.ready = false;
		if (clean) {
			this.decompressor.reset();
		}
	}
}
