package thirdparty.imaging.lib.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes multi-byte values to an output stream least significant byte first, as BMP and ICO
 * files store them.
 */
public class LittleEndianStream {

    private final OutputStream out;

    public LittleEndianStream(OutputStream out) {
        this.out = out;
    }

    public void writeShortLE(short value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    public void writeIntLE(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 24) & 0xFF);
    }

    /**
     * Only the low 8 bits of value are written.
     */
    public void writeByte(int value) throws IOException {
        out.write(value & 0xFF);
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
    }
}
