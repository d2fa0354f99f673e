package com.codec.io;

import com.codec.error.CodecException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian fields of codec frames from a stream. Strings are a 16-bit byte count
 * followed by that many UTF-8 bytes.
 */
public class FrameSource {
	private final InputStream in;

	public FrameSource(InputStream in) {
		this.in = in;
	}

	public int readUByte() throws CodecException {
		int b;
		try {
			b = in.read();
		} catch (IOException e) {
			throw new CodecException("Frame read failed", e);
		}
		if (b < 0) {
			throw new CodecException("End of frame data");
		}
		return b;
	}

	public int readShortLE() throws CodecException {
		return readUByte() | (readUByte() << 8);
	}

	public int readIntLE() throws CodecException {
		return readShortLE() | (readShortLE() << 16);
	}

	public String readString() throws CodecException {
		byte[] bytes = new byte[readShortLE()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) readUByte();
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			throw new CodecException("Invalid frame string", e);
		}
	}
}
