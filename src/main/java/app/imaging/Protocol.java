package app.imaging;

import com.Logger;

import app.imaging.auth.NlaException;
import app.stream.Channel2;
import app.stream.ChannelTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * The MCS (T.125) and security layers of an RDP connection: the GCC conference create exchange
 * with the client and server data blocks, domain erection, user attach, channel joins, the
 * Standard RDP Security exchange and the framing and encryption of every slow-path PDU. Reached
 * as state.protocol; the transport below it is the connector.
 */
public final class Protocol {
	/** Error info codes that end a session from the server side (Set Error Info PDU). */
	public static int initiatedDisconnect = 0x0001;
	public static int loggedOffWin2008 = 0x0002;
	public static int loggedOffWin12 = 0x000C;

	/** The MCS I/O channel. */
	public static final int MCS_GLOBAL_CHANNEL = 1003;
	private static final int MCS_USERCHANNEL_BASE = 1001;

	public static final int SEC_EXCHANGE_PKT = 0x0001;
	public static final int SEC_ENCRYPT = 0x0008;
	public static final int SEC_INFO_PKT = 0x0040;
	public static final int SEC_LICENSE_PKT = 0x0080;
	public static final int SEC_REDIRECTION_PKT = 0x0400;
	public static final int SEC_AUTODETECT_REQ = 0x1000;

	/** The transport (TPKT/X.224, TLS, CredSSP). */
	public RdpConnector connector;
	private final ClientSession session;
	private final RdpCipher cipher;

	public int userId = 0;
	public int ioChannel = MCS_GLOBAL_CHANNEL;
	public int messageChannel = 0;
	public int selectedProtocol = 0;
	public int encryptionMethod = 0;
	public int encryptionLevel = 0;
	public int serverVersion = 0;
	public int serverEarlyFlags = 0;
	public byte[] serverRandom = null;
	public byte[] modulus = null;
	public byte[] exponent = null;
	public boolean encryption = false;
	public volatile boolean licensed = false;
	public byte[] clientRandom = new byte[32];
	private int[] channelIds = new int[0];

	public Protocol(ClientSession session, RdpConnector connector, RdpCipher cipher) {
		this.session = session;
		this.connector = connector;
		this.cipher = cipher;
	}

	/**
	 * Connects the transport and runs the MCS connection sequence up to the joined channels and,
	 * with Standard RDP Security, the security exchange.
	 */
	public final void connect(InetAddress address, int port, ChannelTable channels, RdpSession3 owner)
			throws ConnectionException, ChannelException, NlaException, IOException {
		int[] confirm = new int[1];
		this.connector.connect(address, port, confirm);
		if (this.session.abortRequested) {
			throw new ConnectionException2("Connection aborted by server (early user authorization)");
		}
		this.selectedProtocol = confirm[0];
		this.cipher.reset();
		this.licensed = false;
		this.encryption = false;

		sendConnectInitial(channels);
		receiveConnectResponse(channels, owner);

		// erect domain request, subHeight and subInterval 0 as PER integers (length 1, value 0),
		// and attach user request
		HeapByteBuffer edr = RdpConnector.newPacket(5);
		edr.writeByte(1 << 2);
		edr.writeShortBE(0x0100);
		edr.writeShortBE(0x0100);
		edr.markCurrent();
		this.connector.sendData(edr);

		HeapByteBuffer aur = RdpConnector.newPacket(1);
		aur.writeByte(10 << 2);
		aur.markCurrent();
		this.connector.sendData(aur);

		HeapByteBuffer auc = this.connector.receiveData();
		int type = auc.readUByte() >> 2;
		if (type != 11) {
			throw new ChannelException("Expected attach user confirm, got " + type);
		}
		int result = auc.readUByte();
		if (result != 0) {
			throw new ChannelException("Attach user failed: " + result);
		}
		this.userId = (auc.readShortBE() & 0xFFFF) + MCS_USERCHANNEL_BASE;

		joinChannel(this.userId);
		joinChannel(this.ioChannel);
		if (this.messageChannel != 0) {
			joinChannel(this.messageChannel);
		}
		for (int i = 0; i < this.channelIds.length; i++) {
			if (this.channelIds[i] != 0) {
				joinChannel(this.channelIds[i]);
			}
		}

		if (this.encryption) {
			sendSecurityExchange();
		}
	}

	private void joinChannel(int channelId) throws ConnectionException, ChannelException, NlaException, IOException {
		HeapByteBuffer cjr = RdpConnector.newPacket(5);
		cjr.writeByte(14 << 2);
		cjr.writeShortBE(this.userId - MCS_USERCHANNEL_BASE);
		cjr.writeShortBE(channelId);
		cjr.markCurrent();
		this.connector.sendData(cjr);

		HeapByteBuffer cjc = this.connector.receiveData();
		int type = cjc.readUByte() >> 2;
		if (type != 15) {
			throw new ChannelException("Expected channel join confirm, got " + type);
		}
		int result = cjc.readUByte();
		if (result != 0) {
			throw new ChannelException("Channel join failed for " + channelId + ": " + result);
		}
	}

	// ---- GCC conference create ----

	private static void berHeader(ByteArrayOutputStream out, int tag, int length) {
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag & 0xFF);
		if (length >= 0x80) {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length & 0xFF);
		} else {
			out.write(length);
		}
	}

	private static void berInteger(ByteArrayOutputStream out, int value) {
		if (value > 0xFF) {
			out.write(0x02);
			out.write(2);
			out.write(value >> 8);
			out.write(value & 0xFF);
		} else {
			out.write(0x02);
			out.write(1);
			out.write(value);
		}
	}

	private static byte[] domainParameters(int channels, int users, int tokens, int pduSize) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		berInteger(body, channels);
		berInteger(body, users);
		berInteger(body, tokens);
		berInteger(body, 1);
		berInteger(body, 0);
		berInteger(body, 1);
		berInteger(body, pduSize);
		berInteger(body, 2);
		byte[] b = body.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		berHeader(out, 0x30, b.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** Writes v as 2 bytes, little-endian. */
	static void le16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	/** Writes v as 4 bytes, little-endian. */
	static void le32(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
		out.write((v >> 16) & 0xFF);
		out.write((v >> 24) & 0xFF);
	}

	/**
	 * Writes s (null as empty) in UTF-16LE into a zero-padded field of the given bytes, keeping
	 * room for a terminating zero.
	 */
	static void utf16Fixed(ByteArrayOutputStream out, String s, int bytes) {
		int chars = bytes / 2 - 1;
		int i = 0;
		for (; s != null && i < s.length() && i < chars; i++) {
			le16(out, s.charAt(i));
		}
		for (int j = i * 2; j < bytes; j++) {
			out.write(0);
		}
	}

	private byte[] clientData(ChannelTable channels) {
		ClientSession c = this.session;
		ClientSession.Options o = c.options;
		ByteArrayOutputStream core = new ByteArrayOutputStream();
		le16(core, 0xC001);
		le16(core, 216);
		le32(core, c.rdp5 ? 0x00080004 : 0x00080001);
		le16(core, o.width);
		le16(core, o.height);
		le16(core, 0xCA01);
		le16(core, 0xAA03);
		le32(core, (int) (o.keyLayout > 0 ? o.keyLayout : 0x409));
		le32(core, 2600);
		String name = o.clientName == null || o.clientName.length() == 0 ? "webclient" : o.clientName;
		if (name.startsWith(".")) {
			name = name.substring(1);
		}
		utf16Fixed(core, name, 32);
		le32(core, 4);
		le32(core, 0);
		le32(core, 12);
		utf16Fixed(core, "", 64);
		le16(core, 0xCA01);
		le16(core, 1);
		le32(core, 0);
		int depth = o.colorDepth;
		le16(core, depth == 32 ? 24 : depth);
		le16(core, 0x0001 | 0x0002 | 0x0004 | 0x0008);
		int early = 0x0001 | 0x0004 | 0x0020 | 0x0400;
		if (depth == 32) {
			early |= 0x0002;
		}
		if (c.useMonitorPdu) {
			early |= 0x0040;
		}
		boolean autoDetect = c.emtMode != 0 && !c.avoidEmtChannel;
		if (autoDetect) {
			early |= 0x0080;
		}
		le16(core, early);
		utf16Fixed(core, "", 64);
		core.write(6);
		core.write(0);
		le32(core, this.selectedProtocol);

		ByteArrayOutputStream sec = new ByteArrayOutputStream();
		le16(sec, 0xC002);
		le16(sec, 12);
		boolean standard = this.selectedProtocol == 0;
		le32(sec, standard && o.encryption ? 0x0000000B : 0);
		le32(sec, 0);

		ByteArrayOutputStream net = new ByteArrayOutputStream();
		int count = channels == null ? 0 : channels.count();
		if (count > 0) {
			le16(net, 0xC003);
			le16(net, 8 + 12 * count);
			le32(net, count);
			for (int i = 0; i < count; i++) {
				Channel2 ch = channels.channels[i];
				String n = ch.getName();
				for (int k = 0; k < 8; k++) {
					net.write(k < 7 && k < n.length() ? n.charAt(k) : 0);
				}
				le32(net, ch.getType());
			}
		}

		ByteArrayOutputStream cluster = new ByteArrayOutputStream();
		le16(cluster, 0xC004);
		le16(cluster, 12);
		le32(cluster, 0x0D | (o.console ? 0x02 : 0));
		le32(cluster, 0);

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] b = core.toByteArray();
		all.write(b, 0, b.length);
		b = cluster.toByteArray();
		all.write(b, 0, b.length);
		b = sec.toByteArray();
		all.write(b, 0, b.length);
		b = net.toByteArray();
		all.write(b, 0, b.length);
		if (autoDetect) {
			// the message channel, which carries the auto-detect PDUs
			le16(all, 0xC006);
			le16(all, 8);
			le32(all, 0);
		}
		return all.toByteArray();
	}

	private void sendConnectInitial(ChannelTable channels) throws IOException {
		byte[] data = clientData(channels);
		ByteArrayOutputStream gcc = new ByteArrayOutputStream();
		int length = data.length + 14;
		gcc.write(0);
		gcc.write(5);
		gcc.write(0);
		gcc.write(0x14);
		gcc.write(0x7c);
		gcc.write(0);
		gcc.write(1);
		gcc.write(((length | 0x8000) >> 8) & 0xFF);
		gcc.write(length & 0xFF);
		gcc.write(0);
		gcc.write(8);
		gcc.write(0);
		gcc.write(16);
		gcc.write(0);
		gcc.write(0x01);
		gcc.write(0xc0);
		gcc.write(0);
		gcc.write('D');
		gcc.write('u');
		gcc.write('c');
		gcc.write('a');
		gcc.write((((data.length) | 0x8000) >> 8) & 0xFF);
		gcc.write(data.length & 0xFF);
		gcc.write(data, 0, data.length);
		byte[] userData = gcc.toByteArray();

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		berHeader(body, 0x04, 1);
		body.write(1);
		berHeader(body, 0x04, 1);
		body.write(1);
		berHeader(body, 0x01, 1);
		body.write(0xFF);
		byte[] p = domainParameters(34, 2, 0, 0xFFFF);
		body.write(p, 0, p.length);
		p = domainParameters(1, 1, 1, 0x420);
		body.write(p, 0, p.length);
		p = domainParameters(0xFFFF, 0xFC17, 0xFFFF, 0xFFFF);
		body.write(p, 0, p.length);
		berHeader(body, 0x04, userData.length);
		body.write(userData, 0, userData.length);
		byte[] b = body.toByteArray();

		ByteArrayOutputStream ci = new ByteArrayOutputStream();
		berHeader(ci, 0x7f65, b.length);
		ci.write(b, 0, b.length);
		byte[] pdu = ci.toByteArray();

		HeapByteBuffer packet = RdpConnector.newPacket(pdu.length);
		packet.writeBytes(pdu, 0, packet.getPosition(), pdu.length);
		packet.advance(pdu.length);
		packet.markCurrent();
		this.connector.sendData(packet);
	}

	private static int berLength(HeapByteBuffer b) {
		int len = b.readUByte();
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | b.readUByte();
			}
		}
		return len;
	}

	private static int perLength(HeapByteBuffer b) {
		int len = b.readUByte();
		if ((len & 0x80) != 0) {
			len = ((len & 0x7F) << 8) | b.readUByte();
		}
		return len;
	}

	private void receiveConnectResponse(ChannelTable channels, RdpSession3 owner)
			throws ConnectionException, ChannelException, NlaException, IOException {
		HeapByteBuffer r = this.connector.receiveData();
		int tag = (r.readUByte() << 8) | r.readUByte();
		if (tag != 0x7f66) {
			throw new ChannelException("Expected MCS connect response, got " + Integer.toHexString(tag));
		}
		berLength(r);
		r.readUByte(); // ENUMERATED
		berLength(r);
		int result = r.readUByte();
		if (result != 0) {
			throw new ChannelException("MCS connect failed: " + result);
		}
		r.readUByte(); // INTEGER calledConnectId
		int l = berLength(r);
		r.advance(l);
		r.readUByte(); // domain parameters
		l = berLength(r);
		r.advance(l);
		r.readUByte(); // OCTET STRING user data
		int userLength = berLength(r);
		int end = r.getPosition() + userLength;
		// GCC conference create response: find the "McDn" H.221 key, then the user data length
		int start = r.getPosition();
		int found = -1;
		for (int i = start; i + 4 <= end; i++) {
			byte[] k = new byte[4];
			r.readBytes(k, 0, i, 4);
			if (k[0] == 'M' && k[1] == 'c' && k[2] == 'D' && k[3] == 'n') {
				found = i + 4;
				break;
			}
		}
		if (found < 0) {
			throw new ChannelException("Bad GCC conference create response");
		}
		r.setPosition2(found);
		int dataLength = perLength(r);
		int dataEnd = Math.min(end, r.getPosition() + dataLength);
		while (r.getPosition() + 4 <= dataEnd) {
			int blockStart = r.getPosition();
			int type = r.readShortLE() & 0xFFFF;
			int len = r.readShortLE() & 0xFFFF;
			if (len < 4) {
				break;
			}
			switch (type) {
			case 0x0C01: // SC_CORE
				this.serverVersion = r.readIntLE();
				if (len - 4 >= 8) {
					owner.readHeader(r, len - 4);
					this.serverEarlyFlags = this.session.clientFlags;
				}
				break;
			case 0x0C02: // SC_SECURITY
				readSecurityData(r, len);
				break;
			case 0x0C03: { // SC_NET
				this.ioChannel = r.readShortLE() & 0xFFFF;
				int count = r.readShortLE() & 0xFFFF;
				this.channelIds = new int[count];
				for (int i = 0; i < count; i++) {
					this.channelIds[i] = r.readShortLE() & 0xFFFF;
					if (channels != null && i < channels.count()) {
						channels.channels[i].setId(this.channelIds[i]);
					}
				}
				break;
			}
			case 0x0C04: // SC_MCS_MSGCHANNEL
				this.messageChannel = r.readShortLE() & 0xFFFF;
				break;
			default:
				break;
			}
			r.setPosition2(blockStart + len);
		}
	}

	private void readSecurityData(HeapByteBuffer r, int len) throws ChannelException {
		this.encryptionMethod = r.readIntLE();
		this.encryptionLevel = r.readIntLE();
		this.session.encryptionLevel = this.encryptionLevel;
		if (this.encryptionMethod == 0 || len < 20) {
			this.encryption = false;
			return;
		}
		int randomLength = r.readIntLE();
		int certLength = r.readIntLE();
		this.serverRandom = new byte[randomLength];
		r.readBytes(this.serverRandom, 0, r.getPosition(), randomLength);
		r.advance(randomLength);
		byte[] cert = new byte[certLength];
		r.readBytes(cert, 0, r.getPosition(), certLength);
		r.advance(certLength);
		parseServerCertificate(cert);
		this.encryption = this.selectedProtocol == 0;
	}

	/** Reads the RSA public key from a proprietary or X.509 server certificate. */
	private void parseServerCertificate(byte[] cert) throws ChannelException {
		if (cert.length < 4) {
			throw new ChannelException("Server certificate missing");
		}
		int version = (cert[0] & 0xFF) | (cert[1] & 0xFF) << 8 | (cert[2] & 0xFF) << 16 | (cert[3] & 0x7F) << 24;
		if (version == 1) {
			int pos = 12;
			int blobType = le16(cert, pos);
			int blobLength = le16(cert, pos + 2);
			pos += 4;
			if (blobType != 6 || pos + 20 > cert.length) {
				throw new ChannelException("Bad proprietary certificate");
			}
			int keyLength = le32(cert, pos + 4);
			int bitLength = le32(cert, pos + 8);
			this.exponent = new byte[4];
			System.arraycopy(cert, pos + 16, this.exponent, 0, 4);
			int modLength = bitLength / 8;
			this.modulus = new byte[modLength];
			System.arraycopy(cert, pos + 20, this.modulus, 0, modLength);
			if (keyLength < modLength || blobLength < 20) {
				throw new ChannelException("Bad public key in certificate");
			}
		} else {
			// X.509 chain: the last certificate carries the server's key
			int count = le32(cert, 4);
			int pos = 8;
			byte[] last = null;
			for (int i = 0; i < count && pos + 4 <= cert.length; i++) {
				int l = le32(cert, pos);
				pos += 4;
				last = new byte[l];
				System.arraycopy(cert, pos, last, 0, l);
				pos += l;
			}
			if (last == null) {
				throw new ChannelException("Empty certificate chain");
			}
			byte[][] key = rsaKeyFromX509(last);
			this.modulus = RdpCipher.reverse(key[0]);
			this.exponent = RdpCipher.reverse(key[1]);
		}
	}

	private static int le16(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
	}

	private static int le32(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
	}

	/** DER walk to the RSA modulus and exponent (big-endian, without sign byte) of a certificate. */
	public static byte[][] rsaKeyFromX509(byte[] der) throws ChannelException {
		try {
			int[] p = { 0 };
			derToSubjectPublicKey(der, p);
			derEnter(der, p); // BIT STRING
			p[0]++; // unused bits
			derEnter(der, p); // RSAPublicKey
			byte[] n = derInteger(der, p);
			byte[] e = derInteger(der, p);
			return new byte[][] { n, e };
		} catch (RuntimeException ex) {
			throw new ChannelException("Bad X.509 server certificate");
		}
	}

	/**
	 * Moves p from the start of a DER certificate past the algorithm of its SubjectPublicKeyInfo,
	 * to the subjectPublicKey BIT STRING.
	 */
	public static void derToSubjectPublicKey(byte[] der, int[] p) {
		derEnter(der, p); // Certificate
		derEnter(der, p); // TBSCertificate
		if ((der[p[0]] & 0xFF) == 0xA0) {
			derSkip(der, p);
		}
		derSkip(der, p); // serial
		derSkip(der, p); // signature algorithm
		derSkip(der, p); // issuer
		derSkip(der, p); // validity
		derSkip(der, p); // subject
		derEnter(der, p); // SubjectPublicKeyInfo
		derSkip(der, p); // algorithm
	}

	/** Reads the DER length at p[0] (short or long form) and moves p past it. */
	public static int derLength(byte[] d, int[] p) {
		int len = d[p[0]++] & 0xFF;
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (d[p[0]++] & 0xFF);
			}
		}
		return len;
	}

	/** Moves p past the tag and length at p[0], into the contents. */
	public static void derEnter(byte[] d, int[] p) {
		p[0]++;
		derLength(d, p);
	}

	/** Moves p past the whole element at p[0]. */
	private static void derSkip(byte[] d, int[] p) {
		p[0]++;
		int len = derLength(d, p);
		p[0] += len;
	}

	private static byte[] derInteger(byte[] d, int[] p) {
		p[0]++;
		int len = derLength(d, p);
		int start = p[0];
		p[0] += len;
		while (len > 1 && d[start] == 0) {
			start++;
			len--;
		}
		byte[] out = new byte[len];
		System.arraycopy(d, start, out, 0, len);
		return out;
	}

	private void sendSecurityExchange() throws IOException, ChannelException {
		new SecureRandom().nextBytes(this.clientRandom);
		ClientSession c = this.session;
		if (c.reconnectRandomSet && c.clientRandom != null && c.clientRandom.length == 32) {
			boolean zero = true;
			for (byte x : c.clientRandom) {
				if (x != 0) {
					zero = false;
				}
			}
			if (!zero) {
				System.arraycopy(c.clientRandom, 0, this.clientRandom, 0, 32);
			}
		}
		byte[] encrypted = RdpCipher.rsaEncrypt(this.clientRandom, this.modulus, this.exponent);
		int length = encrypted.length + 8;
		HeapByteBuffer packet = RdpConnector.newPacket(8 + 4 + 4 + length);
		writeMcsHeader(packet, this.ioChannel, 4 + 4 + length);
		packet.writeShortLE(SEC_EXCHANGE_PKT);
		packet.writeShortLE(0);
		packet.writeIntLE(length);
		packet.writeBytes(encrypted, 0, packet.getPosition(), encrypted.length);
		packet.advance(encrypted.length);
		for (int i = 0; i < 8; i++) {
			packet.writeByte(0);
		}
		packet.markCurrent();
		this.connector.sendData(packet);
		try {
			this.cipher.generateKeys(this.clientRandom, this.serverRandom, this.encryptionMethod);
		} catch (Exception ex) {
			throw new ChannelException("Key generation failed: " + ex.getMessage());
		}
		System.arraycopy(this.clientRandom, 0, c.clientRandom, 0, 32);
	}

	// ---- sending ----

	private void writeMcsHeader(HeapByteBuffer packet, int channelId, int length) {
		packet.writeByte(25 << 2); // send data request
		packet.writeShortBE(this.userId - MCS_USERCHANNEL_BASE);
		packet.writeShortBE(channelId);
		packet.writeByte(0x70);
		packet.writeShortBE(length | 0x8000);
	}

	/**
	 * Sends one slow-path PDU on a channel: the security header follows secFlags (encrypted when
	 * Standard RDP Security is on, unless it is a license PDU), then the data.
	 */
	public final void send(byte[] data, int offset, int length, int secFlags, int channelId) throws IOException {
		boolean encrypt = this.cipher.isActive() && (secFlags & SEC_LICENSE_PKT) == 0;
		boolean header = encrypt || secFlags != 0;
		int secLength = encrypt ? 12 : (header ? 4 : 0);
		HeapByteBuffer packet = RdpConnector.newPacket(8 + secLength + length);
		synchronized (this) {
			writeMcsHeader(packet, channelId, secLength + length);
			byte[] body = new byte[length];
			System.arraycopy(data, offset, body, 0, length);
			if (header) {
				packet.writeShortLE(secFlags | (encrypt ? SEC_ENCRYPT : 0));
				packet.writeShortLE(0);
			}
			if (encrypt) {
				try {
					byte[] mac = this.cipher.sign(body, 0, length);
					packet.writeBytes(mac, 0, packet.getPosition(), 8);
					packet.advance(8);
					this.cipher.encrypt(body, 0, length);
				} catch (Exception ex) {
					throw new IOException("Encryption failed: " + ex.getMessage());
				}
			}
			if (length > 0) {
				packet.writeBytes(body, 0, packet.getPosition(), length);
				packet.advance(length);
			}
			packet.markCurrent();
			this.connector.sendData(packet);
		}
	}

	/** Sends a PDU on the I/O channel. */
	public final void send(byte[] data, int length, int secFlags) throws IOException {
		send(data, 0, length, secFlags, this.ioChannel);
	}

	/** Sends one chunk of a virtual channel PDU with its channel PDU header. */
	public final void sendChannelChunk(byte[] data, int offset, int length, int total, int flags, int channelId)
			throws IOException {
		byte[] chunk = new byte[8 + length];
		chunk[0] = (byte) total;
		chunk[1] = (byte) (total >> 8);
		chunk[2] = (byte) (total >> 16);
		chunk[3] = (byte) (total >> 24);
		chunk[4] = (byte) flags;
		chunk[5] = (byte) (flags >> 8);
		chunk[6] = (byte) (flags >> 16);
		chunk[7] = (byte) (flags >> 24);
		System.arraycopy(data, offset, chunk, 8, length);
		send(chunk, 0, chunk.length, 0, channelId);
	}

	// ---- receiving ----

	/** One received slow-path PDU: its channel, security flags and data. */
	public static final class Received {
		public int channelId;
		public int secFlags;
		public HeapByteBuffer data;
		public int end;
		/** True for an MCS disconnect provider ultimatum. */
		public boolean disconnect;
	}

	/**
	 * Receives the next slow-path PDU, strips the MCS and security headers and decrypts it; fast-path
	 * PDUs are handed to the update decoder by the transport meanwhile.
	 */
	public final Received receive() throws ConnectionException, ChannelException, NlaException, IOException {
		Received out = new Received();
		HeapByteBuffer r = this.connector.receiveData();
		if (r == null) {
			out.disconnect = true;
			return out;
		}
		int type = r.readUByte() >> 2;
		if (type == 8) {
			out.disconnect = true;
			return out;
		}
		if (type != 26) {
			throw new ChannelException("Expected MCS send data indication, got " + type);
		}
		r.advance(2);
		out.channelId = r.readShortBE() & 0xFFFF;
		r.advance(1);
		int length = perLength(r);
		out.end = Math.min(r.getMark(), r.getPosition() + length);
		out.data = r;
		// PDUs on the message channel always start with a security header
		boolean message = out.channelId == this.messageChannel && this.messageChannel != 0;
		if (this.cipher.isActive() || !this.licensed || message) {
			if (out.end - r.getPosition() >= 4 && (this.cipher.isActive() || out.channelId == this.ioChannel || message)) {
				int flags = r.readShortLE() & 0xFFFF;
				r.readShortLE();
				if (!this.cipher.isActive() && !message && (flags & SEC_LICENSE_PKT) == 0 && (flags & SEC_REDIRECTION_PKT) == 0) {
					// not a security header: no license PDU came before the session started
					r.setPosition2(r.getPosition() - 4);
					this.licensed = true;
					flags = 0;
				}
				out.secFlags = flags;
				if ((flags & SEC_ENCRYPT) != 0) {
					r.advance(8);
					int n = out.end - r.getPosition();
					byte[] body = new byte[n];
					r.readBytes(body, 0, r.getPosition(), n);
					try {
						this.cipher.decrypt(body, 0, n);
					} catch (Exception ex) {
						throw new ChannelException("Decryption failed: " + ex.getMessage());
					}
					r.writeBytes(body, 0, r.getPosition(), n);
				}
			}
		}
		return out;
	}

	public final RdpCipher getCipher() {
		return this.cipher;
	}

	public final void log(String message) {
		Logger.log(message, this.session.logSink);
	}
}
