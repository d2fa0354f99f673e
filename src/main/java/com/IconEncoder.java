package com;

import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Base64;

import thirdparty.imaging.lib.io.LittleEndianStream;

/**
 * Three encoders in one class: an RSA key pair that exports its public key as text (instances),
 * the RFC 3492 punycode encoder for one domain label, and the pixel writers for bitmaps inside an
 * ICO file (both static).
 */
public class IconEncoder {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public IconEncoder(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The RSA modulus as hex with two digits per byte and no sign byte, so length / 2 * 8 is the
     * key size in bits. Empty when neither key is an RSA key.
     */
    public String getModulusHex() {
        BigInteger modulus = null;
        if (publicKey instanceof RSAKey) {
            modulus = ((RSAKey) publicKey).getModulus();
        } else if (privateKey instanceof RSAKey) {
            modulus = ((RSAKey) privateKey).getModulus();
        }
        if (modulus == null) {
            return "";
        }
        byte[] bytes = modulus.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            bytes = trimmed;
        }
        return Hasher.toHex(bytes);
    }

    /**
     * SHA-256 of the public key's X.509 encoding in hex, as Hasher.hash gives it; empty without a
     * public key.
     */
    public String getFingerprint() {
        if (publicKey == null) {
            return "";
        }
        try {
            return Hasher.digest(publicKey.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Base64 of the public key's X.509 encoding, on one line; Hasher.decodePublicKey reads it back.
     */
    public String exportPublicKey() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    // ---- punycode (RFC 3492) ----

    private static final int BASE = 36;
    private static final int TMIN = 1;
    private static final int TMAX = 26;
    private static final int SKEW = 38;
    private static final int DAMP = 700;
    private static final int INITIAL_BIAS = 72;
    private static final int INITIAL_N = 0x80;

    /**
     * RFC 3492 punycode of one label, without the "xn--" prefix. The basic (ASCII) code points come
     * first, then "-" if there were any, then the encoded rest, so an all-ASCII label comes back
     * with a trailing "-" and an empty label as "". Case is kept as given.
     *
     * @throws IllegalArgumentException if the label is too long to encode without overflow
     */
    public static String encode(String label) {
        int[] input = label.codePoints().toArray();
        StringBuilder output = new StringBuilder();
        for (int c : input) {
            if (c < INITIAL_N) {
                output.append((char) c);
            }
        }
        int b = output.length();
        int h = b;
        if (b > 0) {
            output.append('-');
        }
        int n = INITIAL_N;
        long delta = 0;
        int bias = INITIAL_BIAS;
        while (h < input.length) {
            int m = Integer.MAX_VALUE;
            for (int c : input) {
                if (c >= n && c < m) {
                    m = c;
                }
            }
            delta += (long) (m - n) * (h + 1);
            if (delta > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Punycode overflow");
            }
            n = m;
            for (int c : input) {
                if (c < n) {
                    if (++delta > Integer.MAX_VALUE) {
                        throw new IllegalArgumentException("Punycode overflow");
                    }
                }
                if (c == n) {
                    long q = delta;
                    for (int k = BASE; ; k += BASE) {
                        int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
                        if (q < t) {
                            break;
                        }
                        output.append(digit((int) (t + (q - t) % (BASE - t))));
                        q = (q - t) / (BASE - t);
                    }
                    output.append(digit((int) q));
                    bias = adapt(delta, h + 1, h == b);
                    delta = 0;
                    h++;
                }
            }
            delta++;
            n++;
        }
        return output.toString();
    }

    private static int adapt(long delta, int numPoints, boolean first) {
        delta = first ? delta / DAMP : delta / 2;
        delta += delta / numPoints;
        int k = 0;
        while (delta > ((BASE - TMIN) * TMAX) / 2) {
            delta /= BASE - TMIN;
            k += BASE;
        }
        return (int) (k + (BASE - TMIN + 1) * delta / (delta + SKEW));
    }

    /**
     * 0..25 map to 'a'..'z' and 26..35 to '0'..'9'.
     */
    private static char digit(int d) {
        return (char) (d < 26 ? 'a' + d : '0' + d - 26);
    }

    // ---- ICO / BMP pixel data ----

    /**
     * Bytes of pixel data of a w x h bitmap at bitCount bits per pixel, each row padded to a
     * multiple of 4 bytes. With bitCount 1 it is the size of the AND mask.
     */
    public static int iconDIBSize(int w, int h, int bitCount) {
        return bytesPerLine(w, bitCount) * h;
    }

    /**
     * Bytes in one AND mask row: one bit per pixel, padded to a multiple of 4 bytes.
     */
    public static int bytesPerMaskLine(int width) {
        return bytesPerLine(width, 1);
    }

    /**
     * The palette as B, G, R, 0 quads, always 1 << pixel size entries; entries past the model's
     * map size are written as zeros.
     */
    public static void writeColorMap(IndexColorModel icm, LittleEndianStream out) throws IOException {
        int entries = 1 << icm.getPixelSize();
        int mapSize = icm.getMapSize();
        byte[] quads = new byte[entries * 4];
        for (int i = 0; i < entries && i < mapSize; i++) {
            quads[i * 4] = (byte) icm.getBlue(i);
            quads[i * 4 + 1] = (byte) icm.getGreen(i);
            quads[i * 4 + 2] = (byte) icm.getRed(i);
        }
        out.write(quads);
    }

    /**
     * Palette indexes at 1 bit per pixel, leftmost pixel in the most significant bit.
     */
    public static void writePixels1(Raster raster, LittleEndianStream out) throws IOException {
        writeIndexed(raster, 1, out);
    }

    /**
     * Palette indexes at 4 bits per pixel, leftmost pixel in the high nibble.
     */
    public static void writePixels4(Raster raster, LittleEndianStream out) throws IOException {
        writeIndexed(raster, 4, out);
    }

    public static void writePixels8(Raster raster, LittleEndianStream out) throws IOException {
        writeIndexed(raster, 8, out);
    }

    /**
     * Bands 0, 1, 2 (red, green, blue) written as B, G, R bytes.
     */
    public static void writePixels24(Raster raster, LittleEndianStream out) throws IOException {
        writeBgr(raster, null, 3, out);
    }

    /**
     * Bands 0, 1, 2 of color (red, green, blue) and band 0 of alpha written as B, G, R, A bytes.
     * Without an alpha raster a fourth colour band is used if there is one, else 255.
     */
    public static void writePixels32(Raster color, Raster alpha, LittleEndianStream out) throws IOException {
        writeBgr(color, alpha, 4, out);
    }

    /**
     * Rows bottom-up, bands 0, 1, 2 of color as B, G, R bytes (a band that is missing repeats
     * band 0); at 4 bytes a pixel the alpha byte follows, from alpha, else a fourth colour band,
     * else 255.
     */
    private static void writeBgr(Raster color, Raster alpha, int bytesPerPixel, LittleEndianStream out) throws IOException {
        int width = color.getWidth();
        int height = color.getHeight();
        int bands = color.getNumBands();
        int minX = color.getMinX();
        int minY = color.getMinY();
        byte[] line = new byte[bytesPerLine(width, bytesPerPixel * 8)];
        int[] pixels = new int[width * bands];
        int[] alphas = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            color.getPixels(minX, minY + y, width, 1, pixels);
            if (alpha != null) {
                alpha.getSamples(alpha.getMinX(), alpha.getMinY() + y, width, 1, 0, alphas);
            }
            for (int x = 0; x < width; x++) {
                int p = x * bands;
                int r = pixels[p];
                int g = bands > 1 ? pixels[p + 1] : r;
                int b = bands > 2 ? pixels[p + 2] : r;
                line[x * bytesPerPixel] = (byte) b;
                line[x * bytesPerPixel + 1] = (byte) g;
                line[x * bytesPerPixel + 2] = (byte) r;
                if (bytesPerPixel == 4) {
                    int a = alpha != null ? alphas[x] : (bands > 3 ? pixels[p + 3] : 255);
                    line[x * 4 + 3] = (byte) a;
                }
            }
            out.write(line);
        }
    }

    /**
     * Rows bottom-up, samples of band 0 packed most significant bits first.
     */
    private static void writeIndexed(Raster raster, int bits, LittleEndianStream out) throws IOException {
        int width = raster.getWidth();
        int height = raster.getHeight();
        int minX = raster.getMinX();
        int minY = raster.getMinY();
        int perByte = 8 / bits;
        int mask = (1 << bits) - 1;
        byte[] line = new byte[bytesPerLine(width, bits)];
        int[] samples = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            Arrays.fill(line, (byte) 0);
            raster.getSamples(minX, minY + y, width, 1, 0, samples);
            for (int x = 0; x < width; x++) {
                int shift = 8 - bits * (x % perByte + 1);
                line[x / perByte] |= (byte) ((samples[x] & mask) << shift);
            }
            out.write(line);
        }
    }

    private static int bytesPerLine(int width, int bitCount) {
        return ((width * bitCount + 31) / 32) * 4;
    }
}
