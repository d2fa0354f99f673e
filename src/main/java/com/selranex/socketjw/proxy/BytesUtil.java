package com.selranex.socketjw.proxy;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM password hashes (MS-NLMP 3.3.1 and 3.3.2): the NT hash NTOWFv1 = MD4(UTF-16LE(password)) and
 * the NTLMv2 hash NTOWFv2 = HMAC-MD5(NTOWFv1, UTF-16LE(uppercase(user) + domain)). The JDK has no
 * MD4 provider, so MD4 (RFC 1320) is computed here.
 */
public final class BytesUtil
{
	private BytesUtil()
	{
	}

	/**
	 * NTOWFv1: MD4 of the UTF-16LE password, 16 bytes.
	 */
	public static byte[] ntlmHash(String pwd)
	{
		return md4(pwd.getBytes(StandardCharsets.UTF_16LE));
	}

	/**
	 * NTOWFv2: HMAC-MD5 keyed with the NT hash over the UTF-16LE text of the upper-cased user name
	 * followed by the domain as given, 16 bytes.
	 */
	public static byte[] ntlmV2(String pwd, String user, String domain)
	{
		return hmacMd5(ntlmHash(pwd), ((user == null ? "" : user.toUpperCase()) + (domain == null ? "" : domain))
				.getBytes(StandardCharsets.UTF_16LE));
	}

	/**
	 * The NTLMv2 response (MS-NLMP 3.3.2): the 16-byte proof HMAC-MD5(key, serverChallenge + temp)
	 * followed by temp = 1, 1, Z(6), the 8-byte timestamp, the 8-byte client challenge, Z(4), the
	 * target info, Z(4). key is the NTOWFv2 hash.
	 */
	public static byte[] ntlmV2Response(byte[] key, byte[] serverChallenge, byte[] timestamp, byte[] clientChallenge,
			byte[] targetInfo)
	{
		byte[] temp = new byte[28 + targetInfo.length + 4];
		temp[0] = 1;
		temp[1] = 1;
		System.arraycopy(timestamp, 0, temp, 8, 8);
		System.arraycopy(clientChallenge, 0, temp, 16, 8);
		System.arraycopy(targetInfo, 0, temp, 28, targetInfo.length);
		byte[] proof = hmacMd5(key, serverChallenge, temp);
		byte[] response = new byte[16 + temp.length];
		System.arraycopy(proof, 0, response, 0, 16);
		System.arraycopy(temp, 0, response, 16, temp.length);
		return response;
	}

	/**
	 * The current time as a FILETIME (100 ns units since 1601), 8 bytes little-endian.
	 */
	public static byte[] fileTime()
	{
		long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			out[i] = (byte) (time >>> (8 * i));
		}
		return out;
	}

	/**
	 * HMAC-MD5 under key of the data pieces one after another.
	 */
	public static byte[] hmacMd5(byte[] key, byte[]... data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			for (byte[] d : data)
			{
				mac.update(d);
			}
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("HmacMD5 unavailable", e);
		}
	}

	/**
	 * MD4 message digest (RFC 1320) of data, 16 bytes.
	 */
	static byte[] md4(byte[] data)
	{
		// padding: 0x80, zeros up to 56 mod 64, then the bit length as 64-bit little-endian
		int blocks = (data.length + 8) / 64 + 1;
		byte[] msg = new byte[blocks * 64];
		System.arraycopy(data, 0, msg, 0, data.length);
		msg[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++)
		{
			msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
		}

		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		for (int off = 0; off < msg.length; off += 64)
		{
			for (int i = 0; i < 16; i++)
			{
				int p = off + i * 4;
				x[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
			}
			int aa = a, bb = b, cc = c, dd = d;

			// round 1: F(x,y,z) = (x & y) | (~x & z)
			for (int i = 0; i < 16; i += 4)
			{
				a = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], 3);
				d = Integer.rotateLeft(d + ((a & b) | (~a & c)) + x[i + 1], 7);
				c = Integer.rotateLeft(c + ((d & a) | (~d & b)) + x[i + 2], 11);
				b = Integer.rotateLeft(b + ((c & d) | (~c & a)) + x[i + 3], 19);
			}
			// round 2: G(x,y,z) = (x & y) | (x & z) | (y & z), constant 0x5a827999
			for (int i = 0; i < 4; i++)
			{
				a = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[i] + 0x5a827999, 3);
				d = Integer.rotateLeft(d + ((a & b) | (a & c) | (b & c)) + x[i + 4] + 0x5a827999, 5);
				c = Integer.rotateLeft(c + ((d & a) | (d & b) | (a & b)) + x[i + 8] + 0x5a827999, 9);
				b = Integer.rotateLeft(b + ((c & d) | (c & a) | (d & a)) + x[i + 12] + 0x5a827999, 13);
			}
			// round 3: H(x,y,z) = x ^ y ^ z, constant 0x6ed9eba1, word order 0 8 4 12 2 10 6 14 ...
			int[] order = { 0, 2, 1, 3 };
			for (int j = 0; j < 4; j++)
			{
				int i = order[j];
				a = Integer.rotateLeft(a + (b ^ c ^ d) + x[i] + 0x6ed9eba1, 3);
				d = Integer.rotateLeft(d + (a ^ b ^ c) + x[i + 8] + 0x6ed9eba1, 9);
				c = Integer.rotateLeft(c + (d ^ a ^ b) + x[i + 4] + 0x6ed9eba1, 11);
				b = Integer.rotateLeft(b + (c ^ d ^ a) + x[i + 12] + 0x6ed9eba1, 15);
			}
			a += aa;
			b += bb;
			c += cc;
			d += dd;
		}

		byte[] out = new byte[16];
		int[] st = { a, b, c, d };
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				out[i * 4 + j] = (byte) (st[i] >>> (8 * j));
			}
		}
		return out;
	}
}
