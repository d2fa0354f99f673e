/*
 * Heap-backed ByteCursor over a single java.nio ByteBuffer. Every multi-byte read or write first
 * sets the buffer's byte order, because that order is persistent state shared by all calls. The
 * positional bulk methods save the position, seek, copy and restore it, so they leave the cursor
 * where it was. writeBytes also pushes the inherited mark up to the furthest byte written. Most
 * range checks only log through Logger and then let the ByteBuffer call run.
 */
package app.imaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.Logger;

public final class HeapByteBuffer extends ByteCursor {
	private ByteBuffer buffer = null;
	/**
	 * Logical size given at construction; it can differ from the buffer's capacity.
	 */
	private int size = 0;
	public final void markDirty() {
		dirty = true;
	}
	@Override
	public final void recycle() {
		// The storage is dropped only after markDirty has been called; otherwise recycle does
		// nothing.
		if (dirty) {
			release();
		}
	}
	private boolean dirty = false;

	public HeapByteBuffer(int size2) {
		size = size2;
		// A fresh heap buffer is zero-filled, with size equal to capacity.
		buffer = ByteBuffer.allocate(size);
	}

	public HeapByteBuffer(byte[] array) {
		size = array.length;
		// wrap shares the array, so writes here show up in the caller's array.
		buffer = ByteBuffer.wrap(array);
	}

	public HeapByteBuffer(byte[] array, int offset, int sLen) {
		// For offset 4 and sLen 10, size is 14 and the cursor starts at 4, while capacity stays
		// the full array length.
		size = offset + sLen;
		buffer = ByteBuffer.wrap(array);
		setPosition2(offset);
	}

	@Override
	public final void release() {
		this.buffer = null;
	}

	public final void rewind() {
		buffer.rewind();
	}

	/** Moves the position back to 0 and forgets the mark, keeping the storage. */
	public final void clear() {
		if (buffer != null) {
			// ByteBuffer.clear also resets the limit to capacity.
			buffer.clear();
		}
		setMark(-1);
	}

	@Override
	public final void writeByte(int value) {
		// The check only logs; if the buffer is full, put itself then throws.
		if (buffer.position() >= buffer.capacity()) {
			try {
				throw new ArrayIndexOutOfBoundsException("memory accessed out of Range3!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		buffer.put((byte) value);
	}

	@Override
	public final int readUByte() {
		if (buffer.position() >= buffer.capacity()) {
			try {
				throw new ArrayIndexOutOfBoundsException("memory accessed out of Range5!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return buffer.get() & 0xFF;
	}

	// bytes are copied from the source array starting at off
	@Override
	public final void writeBytes(byte[] copyBuffer, int off, int pos, int len) {
		// The length test compares len against the whole source array and ignores off.
		if (0 >= copyBuffer.length || len > copyBuffer.length || pos + len > buffer.capacity()) {
			try {
				throw new ArrayIndexOutOfBoundsException("memory accessed out of Range6!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		final int mark = buffer.position(), l = pos + len;
		setPosition2(pos);
		buffer.put(copyBuffer, off, len);
		// Keeps the mark at the highest end written: pos 10, len 4 and mark 8 raise it to 14.
		if (getMark() < l) {
			setMark(l);
		}
		setPosition2(mark);
	}

	@Override
	public final void readBytes(byte[] copyBuffer, int off, int pos, int len) {
		if (off >= copyBuffer.length) {
			try {
				throw new ArrayIndexOutOfBoundsException("Array offset beyond end of array!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		if (off + len > copyBuffer.length) {
			try {
				throw new ArrayIndexOutOfBoundsException("Not enough bytes in array to copy7!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		if (pos + len > buffer.capacity()) {
			try {
				throw new ArrayIndexOutOfBoundsException("Memory accessed out of Range8!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		final int mark = buffer.position();
		setPosition2(pos);
		buffer.get(copyBuffer, off, len);
		setPosition2(mark);
	}

	// bytes are copied into the destination array starting at off
	public final boolean readBytesIfAvailable(byte[] copyBuffer, int off, int pos, int len) {
		if (0 >= copyBuffer.length) {
			if (copyBuffer.length == 0 && len == 0) return false;
			try {
				throw new ArrayIndexOutOfBoundsException("Array offset beyond end of array!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		if (len > copyBuffer.length) {
			try {
				throw new ArrayIndexOutOfBoundsException("Not enough bytes in array to copy9!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		if (pos + len > buffer.capacity()) {
			try {
				throw new ArrayIndexOutOfBoundsException("Memory accessed out of Range10!");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		final int mark = buffer.position();
		setPosition2(pos);
		buffer.get(copyBuffer, off, len);
		setPosition2(mark);
		return true;
	}

	@Override
	public final void transferTo(HeapByteBuffer out, int originPos, int destPos, int size) {
		// Both cursors' positions are saved here and restored after the copy, leaving neither
		// moved.
		final int opos = out.buffer.position(), mark = buffer.position();
		out.setPosition2(destPos);
		setPosition2(originPos);
		int i;
		for (i = 0; i < size; i++) {
			// Copying goes through out.writeByte, so out's mark is not raised as it is by
			// writeBytes.
			out.writeByte(buffer.get());
		}
		out.setPosition2(opos);
		setPosition2(mark);
	}
	public final void transferFrom(HeapByteBuffer source, int originPos, int destPos, int size) {
		final int opos = source.buffer.position(), mark = buffer.position();
		source.setPosition2(originPos);
		setPosition2(destPos);
		int i;
		for (i = 0; i < size; i++) {
			// readUByte returns 0..255, and the cast back to byte keeps the original bits.
			buffer.put((byte) source.readUByte());
		}
		source.setPosition2(opos);
		setPosition2(mark);
	}

	@Override
	public final int getCapacity() {
		return buffer.capacity();
	}

	@Override
	public final int getSize() {
		return size;
	}

	@Override
	public final int getPosition() {
		return buffer.position();
	}

	@Override
	public final ByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public final int getPositionOr(int defaultValue) {
		// With storage released, maps defaultValue d to -1 - d: 0 gives -1, 5 gives -6.
		if (buffer == null) return -1 - defaultValue;
		return buffer.position();
	}

	/**
	 * Reads up to two little-endian signed shorts at the cursor without moving it, giving -1 for
	 * each one that lacks bytes. A stored 0xFFFF also reads as -1. The buffer is left in
	 * little-endian order.
	 */
	public final int[] peekShortPair() {
		final int mark = buffer.position();
		final int[] o = new int[2];
		if (mark + 2 > buffer.capacity()) {
			o[0] = -1;
			o[1] = -1;
			return o;
		}
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		o[0] = (int) buffer.getShort();

		if (mark + 4 > buffer.capacity()) {
			o[1] = -1;
			buffer.position(mark);
			return o;
		}

		o[1] = (int) buffer.getShort();
		buffer.position(mark);
		return o;
	}

	@Override
	public final int readShortLE() {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// getShort is signed, so bytes FE FF yield -2, not 65534.
		return (int) buffer.getShort();
	}

	@Override
	public final int readShortBE() {
		buffer.order(ByteOrder.BIG_ENDIAN);
		return (int) buffer.getShort();
	}

	@Override
	public final void writeShortLE(int value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) value);
	}

	public final void writeShortBE(int value) {
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort((short) value);
	}

	@Override
	public final int readIntLE() {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}

	@Override
	public final long readLongLE() {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getLong();
	}

	@Override
	public final int readIntBE() {
		buffer.order(ByteOrder.BIG_ENDIAN);
		return buffer.getInt();
	}

	@Override
	public final void writeIntLE(int value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(value);
	}

	@Override
	public final void writeLongLE(long value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(value);
	}

	public final void writeTruncatedInt(long value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Keeps only the low 32 bits: 0x100000005 is written as 5.
		buffer.putInt((int) value);
	}

	@Override
	public final void writeIntBE(int value) {
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(value);
	}

	@Override
	public final void advance(int increment) {
		// Rejects negative steps and any step ending past capacity, though the check only logs.
		if (increment > buffer.capacity() || increment + buffer.position() > buffer.capacity() || increment < 0) {
			try {
				throw new ArrayIndexOutOfBoundsException("Increment pos error");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		// ByteBuffer.position throws if the new value is negative or past the limit.
		buffer.position(buffer.position() + increment);
	}

	@Override
	public final void setPosition2(int position) {
		// A position equal to capacity is allowed; unlike the other checks, this one throws
		// instead of logging.
		if (position > buffer.capacity() || position < 0) {
			throw new ArrayIndexOutOfBoundsException("setPosition(" + position + ") > " + buffer.capacity());
		} else buffer.position(position);
	}
	public final void setPositionLogged(int position, ClientSession conn) {
		if (position > buffer.capacity() || position < 0) {
			// With no session there is nothing to report to, so an out-of-range position throws at
			// once.
			if (conn == null) throw new ArrayIndexOutOfBoundsException("pos: " + position + " >> cap: " + buffer.capacity());
			conn.recovering = true;
			int ex;
			// A check result of -10 clears the recovering flag and throws; any other result is
			// logged and the position is left unchanged, with recovering still set.
			if ((ex = conn.monitor.check(true)) == -10) {
				conn.recovering = false;
				throw new ArrayIndexOutOfBoundsException("pos " + ex + "_null: " + position + " >> cap: " + buffer.capacity());
			}
			Logger.logMessage(ex + "<km: " + position + " >> cap: " + buffer.capacity(), conn == null ? null : conn.context);
		} else {
			buffer.position(position);
		}
	}
}
