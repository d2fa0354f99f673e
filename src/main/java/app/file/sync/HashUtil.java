package app.file.sync;

import java.security.MessageDigest;

/**
 * Hashes printer cache keys; the digest, Base64-encoded, names the cache file.
 */
public final class HashUtil {

	private HashUtil() {}

	/**
	 * SHA-256 of the UTF-8 bytes of key.
	 */
	public static byte[] hash(String key) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
	}
}
