/*
 * Abstract byte cursor: subclasses supply the primitive reads, writes and positioning, and this
 * class records positions and writes strings on top of them. Each recorded position starts at -1
 * and is taken from getPosition() when its marking method runs. The string writers either emit
 * UTF-16 units through writeShortLE or copy bytes at the current position with writeBytes, then
 * move the cursor with advance.
 */
package app.imaging;

import java.nio.ByteBuffer;

public abstract class ByteCursor {
	private boolean finished = false;
	/**
	 * All start at -1, which getters return until the matching mark call has run.
	 */
	private int markedPos = -1, resetPos = -1, headerPos = -1, lastMark = -1, limit = -1, mark = -1;
	public Object attachment = null;

	public abstract void release();
	public abstract void recycle();
	public abstract int readUByte();
	public abstract void writeByte(int b);
	public abstract int readShortLE();
	public abstract void writeShortLE(int v);
	public abstract int readShortBE();
	public abstract int readIntLE();
	public abstract long readLongLE();
	public abstract void writeIntLE(int v);
	public abstract void writeLongLE(long v);
	public abstract int readIntBE();
	public abstract void writeIntBE(int v);
	public abstract ByteBuffer getBuffer();
	public abstract void readBytes(byte[] copyBuffer, int off, int pos, int len);
	public abstract void writeBytes(byte[] copyBuffer, int off, int pos, int len);
	public abstract void transferTo(HeapByteBuffer out, int originPos, int destPos, int size);
	public abstract int getSize();
	public abstract int getPosition();
	public abstract int getPositionOr(int defaultValue);
	public abstract void setPosition2(int position);
	public abstract void advance(int increment);
	public abstract int getCapacity();

	public final void markCurrent() {
		mark = getPosition();
	}

	public final void finish() {
		finished = true;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setMark(int m) {
		// Only the upper bound is checked, so negative marks such as -1 are accepted.
		if (m > getCapacity()) throw new ArrayIndexOutOfBoundsException("Mark > size!");
		mark = m;
	}

	public final int getMark() {
		return mark;
	}

	// the argument is ignored; the header is always 18 bytes
	public final void markHeader(int amount) {
		headerPos = getPosition();
		// headerPos is captured before the skip, so it points at the header's first byte.
		advance(18);
	}

	public final void markAndSkip(int amount) {
		resetPos = getPosition();
		advance(amount);
	}

	public final int getMarkedPos() {
		return markedPos;
	}

	public final int getResetPos() {
		return resetPos;
	}

	public final int getHeaderPos() {
		return headerPos;
	}

	public final void markPosition() {
		markedPos = getPosition();
	}

	public final void markReset() {
		resetPos = getPosition();
	}

	public final void setLimit(int limit) {
		this.limit = limit;
	}

	public final int getLimit() {
		return limit;
	}

	public final void writeWideStringZ(String key, int obfuscation) {
		int cu = 0;
		if (key.length() != 0) {
			char[] chars = key.toCharArray();
			int ci = 0;
			while (ci < obfuscation) {
				writeShortLE((short) chars[cu++]);
				ci += 2;
			}
		}
		// The zero terminator is written even for an empty key, which then produces only these two
		// bytes.
		writeShortLE(0);
	}

	public final void writeWideString(String key, int obfuscation) {
		int cu = 0;
		if (key.length() != 0) {
			char[] chars = key.toCharArray();
			int ci = 0;
			while (ci < obfuscation) {
				writeShortLE((short) chars[cu++]);
				ci += 2;
			}
		}
	}

	public final void writeEncoded(String s, String encoding, int s1) {
		byte[] bytes = null;
		try {
			bytes = s.getBytes(encoding);
		} catch (Exception e) {
			try {
				// Fallback used only when the named encoding fails to encode.
				bytes = s.getBytes("UTF-16LE");
			} catch (Exception e1) {
			}
		}
		// writeBytes takes an explicit position, so the cursor moves only by s1 below, which need
		// not equal bytes.length.
		writeBytes(bytes, 0, getPosition(), bytes.length);
		advance(s1);
	}

	public final void writeString(String s, int s1) {
		byte[] bytes = s.getBytes();
		writeBytes(bytes, 0, getPosition(), bytes.length);
		advance(s1);
	}
}
