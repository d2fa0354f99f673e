package com.selranex.socketjw.proxy;

import com.selranex.socketjw.codec.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Proxy-Authorization values for HTTP proxies: Base64 for Basic, and the NTLM messages of
 * MS-NLMP, exchanged on the one CONNECT connection. Without a challenge the type-1 NEGOTIATE
 * message is built; with the Base64 type-2 CHALLENGE from "Proxy-Authenticate: NTLM x" the type-3
 * AUTHENTICATE message is built. Both are returned as Base64 text.
 */
public final class NtlmUtil
{
	private static final int NEGOTIATE_UNICODE = 0x00000001;
	private static final int NEGOTIATE_OEM = 0x00000002;
	private static final int REQUEST_TARGET = 0x00000004;
	private static final int NEGOTIATE_NTLM = 0x00000200;
	private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	private static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final int NEGOTIATE_128 = 0x20000000;
	private static final int NEGOTIATE_56 = 0x80000000;

	private static final int NEGOTIATE_FLAGS = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
			| NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_128 | NEGOTIATE_56;

	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

	private static final SecureRandom random = new SecureRandom();

	private NtlmUtil()
	{
	}

	/**
	 * Standard Base64 with padding, as Basic authentication and NTLM headers carry it.
	 */
	public static String encodeBase64(byte[] data)
	{
		return Base64.encode(data);
	}

	/**
	 * The Base64 NTLM message to send. A null challenge gives the type-1 NEGOTIATE message;
	 * otherwise the challenge is the server's type-2 message and the type-3 AUTHENTICATE message
	 * is returned. ntlmEnabled selects the legacy NTLMv1 responses (with extended session security
	 * when the server offers it); otherwise NTLMv2 and LMv2 responses are sent. A null workstation
	 * is sent as empty.
	 */
	public static String buildNtlmMessage(String challenge, String user, String pwd, String workstation, String domain,
			boolean ntlmEnabled)
	{
		if (challenge == null)
		{
			byte[] msg = new byte[32];
			System.arraycopy(SIGNATURE, 0, msg, 0, 8);
			putInt(msg, 8, 1);
			putInt(msg, 12, NEGOTIATE_FLAGS);
			// domain and workstation fields stay empty (offsets 16 and 24)
			return encodeBase64(msg);
		}

		byte[] type2 = Base64.decode(challenge);
		if (type2.length < 32 || getInt(type2, 8) != 2)
		{
			throw new IllegalArgumentException("Not an NTLM challenge message");
		}
		int serverFlags = getInt(type2, 20);
		byte[] serverChallenge = new byte[8];
		System.arraycopy(type2, 24, serverChallenge, 0, 8);
		byte[] targetInfo = new byte[0];
		if (type2.length >= 48 && (serverFlags & NEGOTIATE_TARGET_INFO) != 0)
		{
			int len = getShort(type2, 40);
			int off = getInt(type2, 44);
			if (off >= 0 && off + len <= type2.length)
			{
				targetInfo = new byte[len];
				System.arraycopy(type2, off, targetInfo, 0, len);
			}
		}

		int flags = serverFlags & (NEGOTIATE_FLAGS | NEGOTIATE_TARGET_INFO);
		boolean unicode = (serverFlags & NEGOTIATE_UNICODE) != 0;
		if (!unicode)
		{
			flags |= NEGOTIATE_OEM;
		}
		flags |= NEGOTIATE_NTLM;

		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);
		byte[] lmResponse;
		byte[] ntResponse;

		try
		{
			if (ntlmEnabled)
			{
				byte[] ntHash = BytesUtil.ntlmHash(pwd);
				if ((serverFlags & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0)
				{
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(serverChallenge);
					md5.update(clientChallenge);
					byte[] sessionChallenge = new byte[8];
					System.arraycopy(md5.digest(), 0, sessionChallenge, 0, 8);
					ntResponse = desl(ntHash, sessionChallenge);
					lmResponse = new byte[24];
					System.arraycopy(clientChallenge, 0, lmResponse, 0, 8);
				}
				else
				{
					ntResponse = desl(ntHash, serverChallenge);
					// no LM hash is computed: the LM field repeats the NT response
					lmResponse = ntResponse;
				}
			}
			else
			{
				byte[] key = BytesUtil.ntlmV2(pwd, user, domain);
				ntResponse = BytesUtil.ntlmV2Response(key, serverChallenge, BytesUtil.fileTime(), clientChallenge, targetInfo);
				lmResponse = concat(BytesUtil.hmacMd5(key, concat(serverChallenge, clientChallenge)), clientChallenge);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("NTLM response failed", e);
		}

		Charset cs = unicode ? StandardCharsets.UTF_16LE : Charset.forName("Cp1252");
		byte[] domainBytes = (domain == null ? "" : domain).getBytes(cs);
		byte[] userBytes = (user == null ? "" : user).getBytes(cs);
		byte[] hostBytes = (workstation == null ? "" : workstation).getBytes(cs);

		byte[][] fields = { lmResponse, ntResponse, domainBytes, userBytes, hostBytes, new byte[0] };
		int size = 64;
		for (byte[] f : fields)
		{
			size += f.length;
		}
		byte[] msg = new byte[size];
		System.arraycopy(SIGNATURE, 0, msg, 0, 8);
		putInt(msg, 8, 3);
		int offset = 64;
		for (int i = 0; i < fields.length; i++)
		{
			int at = 12 + i * 8;
			putShort(msg, at, fields[i].length);
			putShort(msg, at + 2, fields[i].length);
			putInt(msg, at + 4, offset);
			System.arraycopy(fields[i], 0, msg, offset, fields[i].length);
			offset += fields[i].length;
		}
		putInt(msg, 60, flags);
		return encodeBase64(msg);
	}

	/**
	 * DESL (MS-NLMP 6): the 16-byte key padded with zeros to 21 bytes, cut in three 7-byte DES keys,
	 * each encrypting data; 24 bytes.
	 */
	private static byte[] desl(byte[] key16, byte[] data) throws Exception
	{
		byte[] k = new byte[21];
		System.arraycopy(key16, 0, k, 0, 16);
		byte[] out = new byte[24];
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		for (int i = 0; i < 3; i++)
		{
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(k, i * 7), "DES"));
			System.arraycopy(des.doFinal(data), 0, out, i * 8, 8);
		}
		return out;
	}

	/**
	 * Spreads 56 key bits over 8 bytes, 7 bits each, with odd parity in the low bit.
	 */
	private static byte[] desKey(byte[] k, int off)
	{
		byte[] key = new byte[8];
		key[0] = (byte) (k[off] & 0xfe);
		for (int i = 1; i < 7; i++)
		{
			key[i] = (byte) (((k[off + i - 1] << (8 - i)) | ((k[off + i] & 0xff) >>> i)) & 0xfe);
		}
		key[7] = (byte) (k[off + 6] << 1);
		for (int i = 0; i < 8; i++)
		{
			int b = key[i] & 0xfe;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
		return key;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static void putShort(byte[] b, int at, int v)
	{
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >>> 8);
	}

	private static void putInt(byte[] b, int at, int v)
	{
		putShort(b, at, v);
		putShort(b, at + 2, v >>> 16);
	}

	private static int getShort(byte[] b, int at)
	{
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	private static int getInt(byte[] b, int at)
	{
		return getShort(b, at) | getShort(b, at + 2) << 16;
	}
}
