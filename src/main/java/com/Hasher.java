package com;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA key helpers and digests. Public keys travel as Base64 of their X.509 encoding, private keys
 * as Base64 of PKCS#8, and digests as lower-case hex of SHA-256.
 */
public final class Hasher {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final int AES_KEY_BITS = 256;
    private static final int GCM_TAG_BITS = 128;

    private Hasher() {
    }

    /**
     * Same as digest: the text form in which key hashes are listed.
     */
    public static String hash(byte[] encodedPublicKey) throws GeneralSecurityException {
        return digest(encodedPublicKey);
    }

    /**
     * SHA-256 of data as 64 lower-case hex digits.
     */
    public static String digest(byte[] data) throws GeneralSecurityException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Same as decodePublicKey.
     */
    public static PublicKey toPublicKey(String text) throws GeneralSecurityException {
        return decodePublicKey(text);
    }

    /**
     * Reads the form IconEncoder.exportPublicKey writes: Base64 of the X.509 encoding. PEM armour
     * lines and white space are skipped.
     */
    public static PublicKey decodePublicKey(String text) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeBase64(text)));
    }

    /**
     * Reads Base64 of a PKCS#8 encoded RSA private key. PEM armour lines and white space are
     * skipped.
     */
    public static PrivateKey decodePrivateKey(String text) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeBase64(text)));
    }

    /**
     * RSA with PKCS#1 v1.5 padding over the UTF-8 bytes of text, returned as Base64. The text must
     * fit one block: key size in bytes less 11.
     */
    public static String encrypt(PublicKey key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Encrypts the PKCS#8 encoding of key under pass: AES-256-GCM with a key from
     * PBKDF2-HMAC-SHA256 over a random salt. The result is Base64 of salt, IV and ciphertext.
     */
    public static String encryptPrivateKey(PrivateKey key, byte[] pass) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(pass, salt), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(key.getEncoded());
        ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + sealed.length);
        out.put(salt).put(iv).put(sealed);
        return Base64.getEncoder().encodeToString(out.array());
    }

    /**
     * Inverse of encryptPrivateKey. A wrong pass or altered text fails the GCM check and throws.
     */
    public static PrivateKey decryptPrivateKey(String text, byte[] pass) throws GeneralSecurityException {
        byte[] data = decodeBase64(text);
        if (data.length <= SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted private key too short");
        }
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(pass, salt), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] encoded = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * A new RSA key pair of the given modulus size.
     */
    public static IconEncoder generateKeyPair(int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, RANDOM);
        KeyPair pair = generator.generateKeyPair();
        return new IconEncoder(pair.getPublic(), pair.getPrivate());
    }

    /**
     * Each pass byte becomes one char (ISO-8859-1), so any byte sequence maps to a distinct
     * password.
     */
    private static SecretKeySpec passwordKey(byte[] pass, byte[] salt) throws GeneralSecurityException {
        char[] chars = new String(pass, StandardCharsets.ISO_8859_1).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, AES_KEY_BITS);
        try {
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Base64 with PEM "-----" lines and white space removed.
     */
    private static byte[] decodeBase64(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (String line : text.split("\r\n|\r|\n")) {
            if (!line.trim().startsWith("-----")) {
                sb.append(line);
            }
        }
        return Base64.getDecoder().decode(sb.toString().replaceAll("\\s+", ""));
    }

    static String toHex(byte[] data) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = digits[(data[i] >> 4) & 0xF];
            out[i * 2 + 1] = digits[data[i] & 0xF];
        }
        return new String(out);
    }
}
