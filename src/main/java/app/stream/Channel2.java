package app.stream;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ChannelException;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.imaging.Protocol;
import app.imaging.auth.NlaException;

import java.io.IOException;

/**
 * A static virtual channel. Incoming chunks are joined into whole PDUs and passed down the chain
 * forwardPacket, forwardPdu, queuePacket, receive and emit, where each channel overrides the step
 * at which it takes over; outgoing PDUs are split into chunks and sent on the channel's MCS id.
 */
public abstract class Channel2 implements Emitter {
	/** Chunk size of virtual channel data (CHANNEL_CHUNK_LENGTH). */
	public static final int CHUNK_LENGTH = 1600;

	public static final int FLAG_FIRST = 0x01;
	public static final int FLAG_LAST = 0x02;
	public static final int FLAG_SHOW_PROTOCOL = 0x10;

	public ClientSession session;
	/** The last complete PDU handed on. */
	public HeapByteBuffer buffer = null;
	/** The PDU being joined from chunks. */
	public HeapByteBuffer pendingData = null;

	private int id = -1;
	private int pendingLength = 0;
	protected volatile boolean closed = false;

	public Channel2(ClientSession session) {
		this.session = session;
	}

	/** The channel name used in the MCS connect data. */
	public abstract String getKey();

	/** The channel option flags for the MCS connect data. */
	public int getType() {
		return getOptions();
	}

	/** Default option flags: initialized, encrypted with RDP security, compressed. */
	public int getOptions() {
		return 0xC0000000;
	}

	/** Drops the state of the current connection; the channel stays usable. */
	public abstract void reset();

	/** Ends the channel for good. */
	public abstract void dispose();

	public final String getName() {
		return getKey();
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getId() {
		return this.id;
	}

	/** Pauses the channel for a reconnect. */
	public final void pause() {
		try {
			reset();
		} catch (Exception ex) {
			Logger.log("Channel reset failed: " + getKey() + " " + ex.getMessage(), logTarget());
		}
	}

	/** Stops the channel at the end of the session. */
	public final void stop() {
		try {
			dispose();
		} catch (Exception ex) {
			Logger.log("Channel dispose failed: " + getKey() + " " + ex.getMessage(), logTarget());
		}
	}

	protected final void reset2() {
		this.pendingData = null;
		this.pendingLength = 0;
	}

	protected final void dispose2() {
		reset2();
		this.closed = true;
	}

	private Object logTarget() {
		ClientSession s = this.session;
		return s == null ? null : s.logSink;
	}

	/**
	 * Takes one chunk received on this channel: totalLength is the PDU length from the channel
	 * header, flags its chunk flags, and data is positioned at the chunk data, of length bytes.
	 */
	public final void process(HeapByteBuffer data, int totalLength, int flags, int length) {
		if (this.closed) {
			return;
		}
		if (length < 0) {
			length = 0;
		}
		if ((flags & FLAG_FIRST) != 0) {
			if ((flags & FLAG_LAST) != 0) {
				byte[] whole = new byte[length];
				if (length > 0) {
					data.readBytes(whole, 0, data.getPosition(), length);
				}
				deliver(whole, length);
				return;
			}
			this.pendingData = new HeapByteBuffer(totalLength > length ? totalLength : length);
			this.pendingLength = 0;
		}
		HeapByteBuffer pending = this.pendingData;
		if (pending == null) {
			Logger.log("Channel " + getKey() + ": chunk without start", logTarget());
			return;
		}
		if (this.pendingLength + length > pending.getCapacity()) {
			HeapByteBuffer bigger = new HeapByteBuffer(this.pendingLength + length);
			byte[] old = new byte[this.pendingLength];
			pending.readBytes(old, 0, 0, this.pendingLength);
			if (old.length > 0) {
				bigger.writeBytes(old, 0, 0, old.length);
			}
			pending = this.pendingData = bigger;
		}
		if (length > 0) {
			byte[] chunk = new byte[length];
			data.readBytes(chunk, 0, data.getPosition(), length);
			pending.writeBytes(chunk, 0, this.pendingLength, length);
			this.pendingLength += length;
		}
		if ((flags & FLAG_LAST) != 0) {
			byte[] whole = new byte[this.pendingLength];
			if (whole.length > 0) {
				pending.readBytes(whole, 0, 0, whole.length);
			}
			this.pendingData = null;
			int total = this.pendingLength;
			this.pendingLength = 0;
			deliver(whole, total);
		}
	}

	private void deliver(byte[] whole, int length) {
		HeapByteBuffer pdu = new HeapByteBuffer(whole.length == 0 ? new byte[1] : whole, 0, length);
		pdu.setMark(length);
		this.buffer = pdu;
		try {
			forwardPacket(pdu);
		} catch (Exception ex) {
			Logger.log("Channel " + getKey() + " error: " + ex.getMessage(), logTarget());
			Logger.logException(ex);
		}
	}

	// ---- the inbound chain; each channel overrides the step where it takes over ----

	public void forwardPacket(ByteCursor data) {
		forwardPdu(data);
	}

	public void forwardPdu(ByteCursor data) {
		queuePacket(data);
	}

	public void queuePacket(ByteCursor data) {
		receive(data);
	}

	public void receive(ByteCursor data) {
		emit(data);
	}

	/** The PDU handler; the base one drops the data. */
	@Override
	public void emit(ByteCursor data) {
	}

	// ---- sending ----

	/**
	 * Sends one PDU: the bytes from 0 to the buffer's mark (or its position when no mark is set),
	 * split into chunks.
	 */
	public final void sendPacket(HeapByteBuffer data) throws ChannelException, IOException, NlaException {
		int length = data.getMark();
		if (length < 0) {
			length = data.getPosition();
		}
		byte[] bytes = new byte[length];
		if (length > 0) {
			data.readBytes(bytes, 0, 0, length);
		}
		send(bytes, length);
	}

	public final void sendPdu(HeapByteBuffer data) throws ChannelException, IOException, NlaException {
		sendPacket(data);
	}

	public final void emit(HeapByteBuffer data) throws ChannelException, IOException, NlaException {
		sendPacket(data);
	}

	/** Sends length bytes of data as one channel PDU. */
	public final void send(byte[] data, int length) throws ChannelException, IOException, NlaException {
		ClientSession s = this.session;
		Protocol protocol;
		if (s == null || (protocol = s.protocol) == null || this.id < 0) {
			throw new ChannelException("Channel " + getKey() + " is not connected");
		}
		int options = getType();
		int offset = 0;
		do {
			int chunk = length - offset;
			if (chunk > CHUNK_LENGTH) {
				chunk = CHUNK_LENGTH;
			}
			int flags = 0;
			if (offset == 0) {
				flags |= FLAG_FIRST;
			}
			if (offset + chunk >= length) {
				flags |= FLAG_LAST;
			}
			if ((options & 0x00200000) != 0) {
				flags |= FLAG_SHOW_PROTOCOL;
			}
			protocol.sendChannelChunk(data, offset, chunk, length, flags, this.id);
			offset += chunk;
		} while (offset < length);
	}
}
