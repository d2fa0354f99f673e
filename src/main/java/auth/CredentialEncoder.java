package auth;

import com.Logger;
import com.selranex.socketjw.proxy.BytesUtil;

import app.imaging.ClientSession;
import app.imaging.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Credential encodings of the RDP transport: the preconnection PDU (MS-RDPEPS) and Network Level
 * Authentication, i.e. CredSSP (MS-CSSP) with NTLMv2 (MS-NLMP) carried in TSRequest messages over
 * TLS.
 */
public final class CredentialEncoder {
	/** The highest CredSSP version spoken. */
	private static final int CREDSSP_VERSION = 6;

	private static final int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
	private static final int NTLMSSP_REQUEST_TARGET = 0x00000004;
	private static final int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
	private static final int NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
	private static final int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
	private static final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	private static final int NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	private static final int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final int NTLMSSP_NEGOTIATE_VERSION = 0x02000000;
	private static final int NTLMSSP_NEGOTIATE_128 = 0x20000000;
	private static final int NTLMSSP_NEGOTIATE_KEY_EXCH = 0x40000000;
	private static final int NTLMSSP_NEGOTIATE_56 = 0x80000000;

	private static final int NEGOTIATE_FLAGS = NTLMSSP_NEGOTIATE_56 | NTLMSSP_NEGOTIATE_KEY_EXCH | NTLMSSP_NEGOTIATE_128
			| NTLMSSP_NEGOTIATE_VERSION | NTLMSSP_NEGOTIATE_TARGET_INFO | NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY
			| NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_NEGOTIATE_SEAL | NTLMSSP_NEGOTIATE_SIGN
			| NTLMSSP_REQUEST_TARGET | NTLMSSP_NEGOTIATE_UNICODE;

	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	private static final byte[] VERSION = { 6, 1, (byte) 0xB1, 0x1D, 0, 0, 0, 15 };

	private CredentialEncoder() {
	}

	// ---- preconnection PDU ----

	/** The RDP_PRECONNECTION_PDU_V2 carrying the given preconnection blob. */
	public static byte[] encode(String blob) {
		int chars = blob.length() + 1;
		int size = 18 + chars * 2;
		byte[] pdu = new byte[size];
		putInt(pdu, 0, size);
		putInt(pdu, 4, 0);
		putInt(pdu, 8, 2);
		putInt(pdu, 12, 0);
		pdu[16] = (byte) chars;
		pdu[17] = (byte) (chars >> 8);
		for (int i = 0; i < blob.length(); i++) {
			pdu[18 + i * 2] = (byte) blob.charAt(i);
			pdu[19 + i * 2] = (byte) (blob.charAt(i) >> 8);
		}
		return pdu;
	}

	// ---- CredSSP ----

	/**
	 * Runs TLS and CredSSP on the socket with the credentials of the connection. credsspMax
	 * receives the client's and the server's CredSSP versions. Returns {socket, input, output} of
	 * the TLS connection. Wrong credentials end in an SSLHandshakeException naming access_denied.
	 */
	public static Object encode(long[] credsspMax, ClientSession session, Socket socket, int protocol,
			byte[] encryptedKey, byte[] decryptedKey, byte[] nonce, byte[] challenge, String ident) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
			}

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[0];
			}
		} }, new SecureRandom());
		String host = ident != null && ident.length() > 0 ? ident : socket.getInetAddress().getHostAddress();
		SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
		tls.setUseClientMode(true);
		tls.startHandshake();
		Certificate[] chain = tls.getSession().getPeerCertificates();
		byte[] publicKey = subjectPublicKey(chain[0].getEncoded());
		DataInputStream in = new DataInputStream(tls.getInputStream());
		DataOutputStream out = new DataOutputStream(tls.getOutputStream());

		String user = session.connection != null ? session.connection.userName : session.options.username;
		String domain = session.connection != null ? session.connection.domain : session.options.domain;
		String password = session.connection != null ? session.connection.password : session.options.password;
		if (domain.length() == 0 && user.indexOf('\\') > 0) {
			domain = user.substring(0, user.indexOf('\\'));
			user = user.substring(user.indexOf('\\') + 1);
		}
		session.negotiation.protocol = protocol;
		session.authAttempts++;

		credsspMax[0] = CREDSSP_VERSION;
		Ntlm ntlm = new Ntlm(user, domain, password);
		byte[] negotiate = ntlm.negotiate();
		writeRequest(out, tsRequest(CREDSSP_VERSION, negotiate, null, null, null));

		TsRequest reply = readRequest(in);
		credsspMax[1] = reply.version;
		if (reply.errorCode != 0 || reply.token == null) {
			session.authFailures++;
			throw new SSLHandshakeException("CredSSP: access_denied: status " + Integer.toHexString(reply.errorCode));
		}
		int version = Math.min(CREDSSP_VERSION, reply.version);
		byte[] authenticate = ntlm.authenticate(unwrapSpnego(reply.token));
		session.negotiation.challenge = ntlm.serverChallenge;
		session.negotiation.decryptedKey = ntlm.exportedSessionKey;
		session.negotiation.encryptedKey = ntlm.encryptedSessionKey;

		byte[] clientNonce = null;
		byte[] keyAuth;
		if (version >= 5) {
			clientNonce = new byte[32];
			new SecureRandom().nextBytes(clientNonce);
			session.negotiation.nonce = clientNonce;
			keyAuth = ntlm.seal(bindingHash("CredSSP Client-To-Server Binding Hash\0", clientNonce, publicKey));
		} else {
			keyAuth = ntlm.seal(publicKey);
		}
		writeRequest(out, tsRequest(version, authenticate, null, keyAuth, clientNonce));

		try {
			reply = readRequest(in);
		} catch (IOException ex) {
			session.authFailures++;
			throw new SSLHandshakeException("CredSSP: access_denied: " + ex.getMessage());
		}
		if (reply.errorCode != 0 || reply.pubKeyAuth == null) {
			session.authFailures++;
			throw new SSLHandshakeException("CredSSP: access_denied: status " + Integer.toHexString(reply.errorCode));
		}
		byte[] serverAuth = ntlm.unseal(reply.pubKeyAuth);
		byte[] expected;
		if (version >= 5) {
			expected = bindingHash("CredSSP Server-To-Client Binding Hash\0", clientNonce, publicKey);
		} else {
			expected = publicKey.clone();
			expected[0]++;
		}
		if (serverAuth == null || !Arrays.equals(serverAuth, expected)) {
			throw new SSLHandshakeException("CredSSP: internal_error: server public key check failed");
		}

		byte[] credentials = tsCredentials(domain, user, password);
		writeRequest(out, tsRequest(version, null, ntlm.seal(credentials), null, null));
		Logger.log("CredSSP authentication sent (version " + version + ")", session.logSink);
		return new Object[] { tls, in, out };
	}

	private static byte[] bindingHash(String magic, byte[] nonce, byte[] key) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(magic.getBytes("ISO-8859-1"));
		sha.update(nonce);
		sha.update(key);
		return sha.digest();
	}

	/** The subjectPublicKey bit string (without the unused-bits byte) of a DER certificate. */
	static byte[] subjectPublicKey(byte[] der) {
		int[] p = { 0 };
		Protocol.derToSubjectPublicKey(der, p);
		p[0]++;
		int len = Protocol.derLength(der, p);
		return Arrays.copyOfRange(der, p[0] + 1, p[0] + len);
	}

	// ---- DER writing ----

	private static byte[] der(int tag, byte[]... parts) {
		int len = 0;
		for (byte[] b : parts) {
			len += b.length;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 6);
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if (len < 0x10000) {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xFF);
		} else {
			out.write(0x83);
			out.write(len >> 16);
			out.write((len >> 8) & 0xFF);
			out.write(len & 0xFF);
		}
		for (byte[] b : parts) {
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private static byte[] derInt(int v) {
		if (v < 0x80) {
			return der(0x02, new byte[] { (byte) v });
		}
		return der(0x02, new byte[] { (byte) (v >> 8), (byte) v });
	}

	private static byte[] tsRequest(int version, byte[] token, byte[] authInfo, byte[] pubKeyAuth, byte[] nonce) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, der(0xA0, derInt(version)));
		if (token != null) {
			write(body, der(0xA1, der(0x30, der(0x30, der(0xA0, der(0x04, token))))));
		}
		if (authInfo != null) {
			write(body, der(0xA2, der(0x04, authInfo)));
		}
		if (pubKeyAuth != null) {
			write(body, der(0xA3, der(0x04, pubKeyAuth)));
		}
		if (nonce != null) {
			write(body, der(0xA5, der(0x04, nonce)));
		}
		return der(0x30, body.toByteArray());
	}

	private static byte[] tsCredentials(String domain, String user, String password) throws Exception {
		byte[] creds = der(0x30, der(0xA0, der(0x04, domain.getBytes("UTF-16LE"))),
				der(0xA1, der(0x04, user.getBytes("UTF-16LE"))), der(0xA2, der(0x04, password.getBytes("UTF-16LE"))));
		return der(0x30, der(0xA0, derInt(1)), der(0xA1, der(0x04, creds)));
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	private static void writeRequest(DataOutputStream out, byte[] request) throws IOException {
		out.write(request);
		out.flush();
	}

	/** The fields of a received TSRequest. */
	private static final class TsRequest {
		int version;
		byte[] token;
		byte[] pubKeyAuth;
		int errorCode;
	}

	private static TsRequest readRequest(DataInputStream in) throws IOException {
		int tag = in.read();
		if (tag < 0) {
			throw new EOFException("Connection closed by server");
		}
		if (tag != 0x30) {
			throw new IOException("Bad TSRequest");
		}
		int len = in.readUnsignedByte();
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | in.readUnsignedByte();
			}
		}
		byte[] body = new byte[len];
		in.readFully(body);
		TsRequest r = new TsRequest();
		int[] p = { 0 };
		while (p[0] < body.length) {
			int t = body[p[0]] & 0xFF;
			int start = p[0];
			p[0]++;
			int l = Protocol.derLength(body, p);
			int contentStart = p[0];
			int end = contentStart + l;
			switch (t) {
			case 0xA0:
				r.version = derIntValue(body, contentStart);
				break;
			case 0xA1: {
				int[] q = { contentStart };
				Protocol.derEnter(body, q); // SEQUENCE OF
				Protocol.derEnter(body, q); // SEQUENCE
				Protocol.derEnter(body, q); // [0]
				q[0]++;
				int tl = Protocol.derLength(body, q);
				r.token = Arrays.copyOfRange(body, q[0], q[0] + tl);
				break;
			}
			case 0xA3: {
				int[] q = { contentStart + 1 };
				int ol = Protocol.derLength(body, q);
				r.pubKeyAuth = Arrays.copyOfRange(body, q[0], q[0] + ol);
				break;
			}
			case 0xA4:
				r.errorCode = derIntValue(body, contentStart);
				break;
			default:
				break;
			}
			p[0] = end > start ? end : body.length;
		}
		return r;
	}

	private static int derIntValue(byte[] d, int p) {
		int[] q = { p + 1 };
		int l = Protocol.derLength(d, q);
		int v = d[q[0]];
		for (int i = 1; i < l; i++) {
			v = (v << 8) | (d[q[0] + i] & 0xFF);
		}
		return v;
	}

	/** Takes the NTLM token out of a SPNEGO NegTokenResp, or returns a raw token unchanged. */
	private static byte[] unwrapSpnego(byte[] token) {
		if (token.length > 8 && token[0] == 'N' && token[1] == 'T') {
			return token;
		}
		for (int i = 0; i + 8 < token.length; i++) {
			if (token[i] == 'N' && token[i + 1] == 'T' && token[i + 2] == 'L' && token[i + 3] == 'M'
					&& token[i + 4] == 'S' && token[i + 5] == 'S' && token[i + 6] == 'P' && token[i + 7] == 0) {
				return Arrays.copyOfRange(token, i, token.length);
			}
		}
		return token;
	}

	private static void putInt(byte[] b, int p, int v) {
		b[p] = (byte) v;
		b[p + 1] = (byte) (v >> 8);
		b[p + 2] = (byte) (v >> 16);
		b[p + 3] = (byte) (v >> 24);
	}

	private static int getInt(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
	}

	private static int getShort(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
	}

	static byte[] md5(byte[]... data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] d : data) {
			md.update(d);
		}
		return md.digest();
	}

	/** NTLMv2 authentication with extended session security and signing and sealing. */
	static final class Ntlm {
		private final String user;
		private final String domain;
		private final String password;
		private byte[] negotiateMessage;
		byte[] serverChallenge;
		byte[] exportedSessionKey;
		byte[] encryptedSessionKey;
		private byte[] clientSigningKey;
		private byte[] serverSigningKey;
		private Cipher clientSeal;
		private Cipher serverSeal;
		private int sendSequence = 0;
		private int receiveSequence = 0;

		Ntlm(String user, String domain, String password) {
			this.user = user;
			this.domain = domain;
			this.password = password;
		}

		byte[] negotiate() {
			byte[] m = new byte[40];
			System.arraycopy(SIGNATURE, 0, m, 0, 8);
			putInt(m, 8, 1);
			putInt(m, 12, NEGOTIATE_FLAGS);
			putInt(m, 20, 40);
			putInt(m, 28, 40);
			System.arraycopy(VERSION, 0, m, 32, 8);
			this.negotiateMessage = m;
			return m;
		}

		byte[] authenticate(byte[] challengeMessage) throws Exception {
			if (challengeMessage.length < 48 || getInt(challengeMessage, 8) != 2) {
				throw new IOException("Bad NTLM challenge");
			}
			int flags = getInt(challengeMessage, 20);
			this.serverChallenge = Arrays.copyOfRange(challengeMessage, 24, 32);
			int infoLength = getShort(challengeMessage, 40);
			int infoOffset = getInt(challengeMessage, 44);
			byte[] targetInfo = Arrays.copyOfRange(challengeMessage, infoOffset, infoOffset + infoLength);

			// AV pairs for the response: the server's, with the MIC flag added
			ByteArrayOutputStream av = new ByteArrayOutputStream();
			byte[] timestamp = null;
			int p = 0;
			boolean flagsDone = false;
			while (p + 4 <= targetInfo.length) {
				int id = getShort(targetInfo, p);
				int len = getShort(targetInfo, p + 2);
				if (id == 0) {
					break;
				}
				byte[] value = Arrays.copyOfRange(targetInfo, p + 4, p + 4 + len);
				if (id == 7) {
					timestamp = value;
				}
				if (id == 6) {
					int v = getInt(value, 0) | 2;
					putInt(value, 0, v);
					flagsDone = true;
				}
				av.write(id);
				av.write(id >> 8);
				av.write(len);
				av.write(len >> 8);
				av.write(value, 0, value.length);
				p += 4 + len;
			}
			if (!flagsDone) {
				av.write(new byte[] { 6, 0, 4, 0, 2, 0, 0, 0 }, 0, 8);
			}
			av.write(new byte[] { 0, 0, 0, 0 }, 0, 4);
			byte[] avPairs = av.toByteArray();

			if (timestamp == null) {
				timestamp = BytesUtil.fileTime();
			}
			SecureRandom random = new SecureRandom();
			byte[] clientChallenge = new byte[8];
			random.nextBytes(clientChallenge);

			byte[] responseKey = BytesUtil.ntlmV2(this.password, this.user, this.domain);
			byte[] ntResponse = BytesUtil.ntlmV2Response(responseKey, this.serverChallenge, timestamp, clientChallenge,
					avPairs);
			byte[] proof = Arrays.copyOf(ntResponse, 16);
			byte[] lmResponse = new byte[24];
			byte[] sessionBaseKey = BytesUtil.hmacMd5(responseKey, proof);

			this.exportedSessionKey = new byte[16];
			random.nextBytes(this.exportedSessionKey);
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionBaseKey, "ARCFOUR"));
			this.encryptedSessionKey = rc4.doFinal(this.exportedSessionKey);

			byte[] domainBytes = this.domain.getBytes("UTF-16LE");
			byte[] userBytes = this.user.getBytes("UTF-16LE");
			byte[] workstation = new byte[0];
			int offset = 88;
			byte[] m = new byte[offset + lmResponse.length + ntResponse.length + domainBytes.length + userBytes.length
					+ workstation.length + this.encryptedSessionKey.length];
			System.arraycopy(SIGNATURE, 0, m, 0, 8);
			putInt(m, 8, 3);
			offset = field(m, 12, lmResponse, offset);
			offset = field(m, 20, ntResponse, offset);
			offset = field(m, 28, domainBytes, offset);
			offset = field(m, 36, userBytes, offset);
			offset = field(m, 44, workstation, offset);
			offset = field(m, 52, this.encryptedSessionKey, offset);
			int negotiated = NEGOTIATE_FLAGS & flags | NTLMSSP_NEGOTIATE_KEY_EXCH & NEGOTIATE_FLAGS;
			putInt(m, 60, negotiated);
			System.arraycopy(VERSION, 0, m, 64, 8);
			byte[] mic = BytesUtil.hmacMd5(this.exportedSessionKey, this.negotiateMessage, challengeMessage, m);
			System.arraycopy(mic, 0, m, 72, 16);

			byte[] k = this.exportedSessionKey;
			this.clientSigningKey = md5(k,
					"session key to client-to-server signing key magic constant\0".getBytes("ISO-8859-1"));
			this.serverSigningKey = md5(k,
					"session key to server-to-client signing key magic constant\0".getBytes("ISO-8859-1"));
			byte[] clientSealingKey = md5(k,
					"session key to client-to-server sealing key magic constant\0".getBytes("ISO-8859-1"));
			byte[] serverSealingKey = md5(k,
					"session key to server-to-client sealing key magic constant\0".getBytes("ISO-8859-1"));
			this.clientSeal = Cipher.getInstance("ARCFOUR");
			this.clientSeal.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clientSealingKey, "ARCFOUR"));
			this.serverSeal = Cipher.getInstance("ARCFOUR");
			this.serverSeal.init(Cipher.DECRYPT_MODE, new SecretKeySpec(serverSealingKey, "ARCFOUR"));
			return m;
		}

		private static int field(byte[] m, int at, byte[] value, int offset) {
			m[at] = (byte) value.length;
			m[at + 1] = (byte) (value.length >> 8);
			m[at + 2] = (byte) value.length;
			m[at + 3] = (byte) (value.length >> 8);
			putInt(m, at + 4, offset);
			System.arraycopy(value, 0, m, offset, value.length);
			return offset + value.length;
		}

		/** The 16-byte signature followed by the sealed message. */
		byte[] seal(byte[] message) throws Exception {
			byte[] seq = new byte[4];
			putInt(seq, 0, this.sendSequence);
			byte[] checksum = Arrays.copyOf(BytesUtil.hmacMd5(this.clientSigningKey, seq, message), 8);
			byte[] sealed = this.clientSeal.update(message);
			byte[] encryptedChecksum = this.clientSeal.update(checksum);
			byte[] out = new byte[16 + sealed.length];
			putInt(out, 0, 1);
			System.arraycopy(encryptedChecksum, 0, out, 4, 8);
			System.arraycopy(seq, 0, out, 12, 4);
			System.arraycopy(sealed, 0, out, 16, sealed.length);
			this.sendSequence++;
			return out;
		}

		/** Unseals a server message; null when its signature does not match. */
		byte[] unseal(byte[] data) throws Exception {
			if (data.length < 16) {
				return null;
			}
			byte[] message = this.serverSeal.update(Arrays.copyOfRange(data, 16, data.length));
			byte[] checksum = this.serverSeal.update(Arrays.copyOfRange(data, 4, 12));
			byte[] seq = Arrays.copyOfRange(data, 12, 16);
			byte[] expected = Arrays.copyOf(BytesUtil.hmacMd5(this.serverSigningKey, seq, message), 8);
			this.receiveSequence++;
			if (!Arrays.equals(checksum, expected)) {
				return null;
			}
			return message;
		}
	}
}
