package app.imaging;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Standard RDP Security (MS-RDPBCGR 5.3): session key derivation from the client and server
 * randoms, RC4 encryption and decryption with key updates every 4096 packets, MAC signatures and
 * the RSA encryption of the client random.
 */
public final class RdpCipher {
	private static final byte[] PAD_54 = new byte[40];
	private static final byte[] PAD_92 = new byte[48];

	static {
		java.util.Arrays.fill(PAD_54, (byte) 0x36);
		java.util.Arrays.fill(PAD_92, (byte) 0x5c);
	}

	private byte[] signKey;
	private byte[] encryptKey;
	private byte[] decryptKey;
	private byte[] encryptUpdateKey;
	private byte[] decryptUpdateKey;
	private int keyLength = 16;
	private int encryptionMethod = 0;
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private int encryptCount = 0;
	private int decryptCount = 0;
	private boolean active = false;

	public final boolean isActive() {
		return this.active;
	}

	public final void reset() {
		this.active = false;
		this.encryptCount = 0;
		this.decryptCount = 0;
		this.encryptCipher = null;
		this.decryptCipher = null;
	}

	/** Derives the session keys; method is the server's encryption method (1 = 40, 2 = 128, 8 = 56 bit). */
	public final void generateKeys(byte[] clientRandom, byte[] serverRandom, int method) throws Exception {
		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = hash48(preMaster, clientRandom, serverRandom, (byte) 'A');
		byte[] block = hash48(master, clientRandom, serverRandom, (byte) 'X');
		this.signKey = new byte[16];
		System.arraycopy(block, 0, this.signKey, 0, 16);
		byte[] k = new byte[16];
		System.arraycopy(block, 16, k, 0, 16);
		this.decryptKey = hash16(k, clientRandom, serverRandom);
		System.arraycopy(block, 32, k, 0, 16);
		this.encryptKey = hash16(k, clientRandom, serverRandom);
		this.encryptionMethod = method;
		if (method == 1 || method == 8) {
			salt(this.signKey, method);
			salt(this.decryptKey, method);
			salt(this.encryptKey, method);
			this.keyLength = 8;
		} else {
			this.keyLength = 16;
		}
		this.encryptUpdateKey = this.encryptKey.clone();
		this.decryptUpdateKey = this.decryptKey.clone();
		this.encryptCipher = rc4(this.encryptKey, this.keyLength);
		this.decryptCipher = rc4(this.decryptKey, this.keyLength);
		this.encryptCount = 0;
		this.decryptCount = 0;
		this.active = true;
	}

	private static void salt(byte[] key, int method) {
		key[0] = (byte) 0xD1;
		if (method == 1) {
			key[1] = (byte) 0x26;
			key[2] = (byte) 0x9E;
		}
	}

	private static Cipher rc4(byte[] key, int length) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, length, "ARCFOUR"));
		return c;
	}

	/** SaltedHash over three salts 'X', 'XX', 'XXX' (MS-RDPBCGR 5.3.5.1). */
	public static byte[] hash48(byte[] in, byte[] salt1, byte[] salt2, byte salt) throws Exception {
		byte[] out = new byte[48];
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < 3; i++) {
			byte[] pad = new byte[i + 1];
			java.util.Arrays.fill(pad, (byte) (salt + i));
			sha.reset();
			sha.update(pad);
			sha.update(in, 0, 48);
			sha.update(salt1, 0, 32);
			sha.update(salt2, 0, 32);
			byte[] shaSig = sha.digest();
			md5.reset();
			md5.update(in, 0, 48);
			md5.update(shaSig);
			System.arraycopy(md5.digest(), 0, out, i * 16, 16);
		}
		return out;
	}

	public static byte[] hash16(byte[] in, byte[] salt1, byte[] salt2) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(in, 0, 16);
		md5.update(salt1, 0, 32);
		md5.update(salt2, 0, 32);
		return md5.digest();
	}

	/** The MAC signature (MS-RDPBCGR 5.3.6.1) of data, cut to length bytes. */
	public static byte[] sign(byte[] key, int keyLength, byte[] data, int offset, int length, int sigLength)
			throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		sha.update(key, 0, keyLength);
		sha.update(PAD_54);
		sha.update(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
		sha.update(data, offset, length);
		byte[] shaSig = sha.digest();
		md5.update(key, 0, keyLength);
		md5.update(PAD_92);
		md5.update(shaSig);
		byte[] sig = md5.digest();
		byte[] out = new byte[sigLength];
		System.arraycopy(sig, 0, out, 0, sigLength);
		return out;
	}

	public final byte[] sign(byte[] data, int offset, int length) throws Exception {
		return sign(this.signKey, this.keyLength, data, offset, length, 8);
	}

	private byte[] updateKey(byte[] initial, byte[] current) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		sha.update(initial, 0, this.keyLength);
		sha.update(PAD_54);
		sha.update(current, 0, this.keyLength);
		byte[] shaSig = sha.digest();
		md5.update(initial, 0, this.keyLength);
		md5.update(PAD_92);
		md5.update(shaSig);
		byte[] key = new byte[16];
		System.arraycopy(md5.digest(), 0, key, 0, this.keyLength);
		Cipher c = rc4(key, this.keyLength);
		byte[] next = new byte[16];
		byte[] done = c.update(key, 0, this.keyLength);
		System.arraycopy(done, 0, next, 0, this.keyLength);
		if (this.keyLength == 8) {
			salt(next, this.encryptionMethod);
		}
		return next;
	}

	/** Encrypts length bytes of data in place. */
	public final synchronized void encrypt(byte[] data, int offset, int length) throws Exception {
		if (this.encryptCount == 4096) {
			this.encryptKey = updateKey(this.encryptUpdateKey, this.encryptKey);
			this.encryptCipher = rc4(this.encryptKey, this.keyLength);
			this.encryptCount = 0;
		}
		byte[] out = this.encryptCipher.update(data, offset, length);
		if (out != null) {
			System.arraycopy(out, 0, data, offset, length);
		}
		this.encryptCount++;
	}

	/** Decrypts length bytes of data in place. */
	public final synchronized void decrypt(byte[] data, int offset, int length) throws Exception {
		if (this.decryptCount == 4096) {
			this.decryptKey = updateKey(this.decryptUpdateKey, this.decryptKey);
			this.decryptCipher = rc4(this.decryptKey, this.keyLength);
			this.decryptCount = 0;
		}
		byte[] out = this.decryptCipher.update(data, offset, length);
		if (out != null) {
			System.arraycopy(out, 0, data, offset, length);
		}
		this.decryptCount++;
	}

	/**
	 * Decrypts the first length bytes of an encrypted fast-path update and returns them; the name
	 * is the one the update decoder calls.
	 */
	public final byte[] decompress(byte[] data, int length) {
		try {
			decrypt(data, 0, length);
		} catch (Exception ex) {
			throw new IllegalStateException("RC4 decryption failed: " + ex.getMessage());
		}
		return data;
	}

	/**
	 * Encrypts the little-endian number data with the RSA key (modulus and exponent little-endian)
	 * and returns the little-endian result padded to the modulus length.
	 */
	public static byte[] rsaEncrypt(byte[] data, byte[] modulus, byte[] exponent) {
		BigInteger m = new BigInteger(1, reverse(data));
		BigInteger n = new BigInteger(1, reverse(modulus));
		BigInteger e = new BigInteger(1, reverse(exponent));
		byte[] c = m.modPow(e, n).toByteArray();
		byte[] out = new byte[modulus.length];
		int len = Math.min(c.length, out.length);
		for (int i = 0; i < len; i++) {
			out[i] = c[c.length - 1 - i];
		}
		return out;
	}

	public static byte[] reverse(byte[] data) {
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			r[i] = data[data.length - 1 - i];
		}
		return r;
	}
}
