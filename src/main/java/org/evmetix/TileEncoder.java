package org.evmetix;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes screen tiles as complete PNG files (signature, IHDR, IDAT, IEND) with an RGB encoder.
 * The browser-session handler keeps one per processor; encode is synchronized through the
 * encoder, so sessions sharing one take turns.
 */
public final class TileEncoder {

    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * The IEND chunk: zero length, type, and its fixed CRC.
     */
    private static final byte[] IEND = {0, 0, 0, 0, 73, 69, 78, 68, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

    private final RgbPngEncoder encoder;

    /**
     * @param compressionLevel 0 to 9, or -1 for the Deflater default
     */
    public TileEncoder(int compressionLevel) {
        this.encoder = new RgbPngEncoder(compressionLevel);
    }

    /**
     * Writes image to out as PNG and returns the CRCs of its IHDR and IDAT chunks as decimal text,
     * which identify the tile; empty, with nothing written, when image is null.
     */
    public String encode(Image image, OutputStream out) throws IOException {
        if (image == null) {
            return "";
        }
        DataOutputStream dos = new DataOutputStream(out);
        synchronized (this.encoder) {
            dos.write(SIGNATURE);
            String hash = this.encoder.encode(image, dos);
            dos.write(IEND);
            dos.flush();
            return hash;
        }
    }
}
