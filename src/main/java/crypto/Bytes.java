package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed digests (HMAC-SHA256) of text, used to prove knowledge of a shared secret.
 */
public final class Bytes {

    private static final String HMAC = "HmacSHA256";

    private Bytes() {
    }

    /**
     * The UTF-8 bytes of text; null gives an empty array.
     */
    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * HMAC-SHA256 of the UTF-8 bytes of text under key. An empty key is allowed: HMAC pads any key
     * with zero bytes, so a single zero byte stands in for it with the same result.
     */
    public static byte[] hash(byte[] key, String text) {
        byte[] k = key == null || key.length == 0 ? new byte[1] : key;
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(k, HMAC));
            return mac.doFinal(toBytes(text));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(HMAC + " unavailable", e);
        }
    }

    /**
     * hash with the UTF-8 bytes of key as the key.
     */
    public static byte[] hashText(String key, String text) {
        return hash(toBytes(key), text);
    }
}
