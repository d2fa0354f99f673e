package rdp.sound;

import com.Clock;
import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.RdpSession2;

/**
 * Ring of 30 packets. head is the next slot to fill and tail the oldest not yet confirmed. One
 * slot stays empty so head == tail means empty, which allows at most 29 queued packets.
 */
public final class AudioPlayer {
	/**
	 * Clock service
	 */
	private Clock clock = Clock.create();
	
	/**
	 * Sound channel
	 */
	private SoundChannel channel;
	
	/**
	 * Audio packet information
	 */
	private AudioPacket[] queue;
	
	/**
	 * Audio queue pending to be processed
	 */
	private int head, tail, bufferLimit;
	
	private AudioFormat format;
	private boolean firstPacket, playing;
	
	private byte[] mixBuffer;
	
	/**
	 * Spare buffer
	 */
	private byte[] spare;
	
	/**
	 * Play start time
	 */
	private long startTime = 0;
	
	/**
	 * RDP proxy session
	 */
	private ClientSession session = null;
	
	public AudioPlayer(SoundChannel channel, ClientSession session) {
		this.channel = channel;
		this.session = session;
		
		this.queue = new AudioPacket[30];
		
		// Initialize all data
		for (int i = 0; i < 30; i++) {
			this.queue[i] = new AudioPacket(this);
		}
		
		// Initialize header information
		this.head = 0;
		this.tail = 0;
		this.firstPacket = true;
		
		this.playing = false;
		this.mixBuffer = new byte[65536];
		this.spare = new byte[65536];
		
		this.format = null;
		this.bufferLimit = (65536 - 1);
	}
	
	public final void flushQueue() {
		// loop
		while (this.tail != this.head) {
			// Each packet gets its own timestamp and block confirmed, so none is left unanswered.
			this.channel.sendWaveInfo(this.queue[this.tail].timestamp, this.queue[this.tail].blockIndex);
			this.tail = (this.tail + 1) % 30;
		}
	}
	
	/**
	 * Bytes left in the queued packets
	 */
	public final int pendingBytes() {
		int total = 0;
		for (int i = this.tail; i != this.head; i = (i + 1) % 30) {
			ByteCursor data = this.queue[i].data;
			if (data != null && data.getBuffer() != null) {
				total += data.getSize() - data.getPosition();
			}
		}
		return total;
	}
	
	/**
	 * Set play format
	 * @param format
	 * @return boolean
	 */
	public final boolean setPlayFormat(AudioFormat format) {
		AudioFormat unFormat;
		
		// assign it
		this.format = format;
		
		// is the format ok ?
		if (format.formatTag != 1) {
			unFormat = new AudioFormat();
			unFormat.formatTag = format.formatTag;
			unFormat.channels = format.channels;
			
			// change bitsPerSample to 16 before sending
			unFormat.bitsPerSample = 16;
			unFormat.samplesPerSec = format.samplesPerSec;
			
			// correct those fields
			unFormat.blockAlign = unFormat.channels * unFormat.bitsPerSample / 8;
			unFormat.avgBytesPerSec = unFormat.blockAlign * unFormat.samplesPerSec;
			unFormat.extraSize = 0;
			unFormat.extra = null;
		} else {
			// no conversion required
			unFormat = format;
		}
		
		// play format
		String command = "W.setPlayFormat(" + unFormat.channels + ", " + unFormat.samplesPerSec + ", " + unFormat.bitsPerSample + ", " + unFormat.formatTag + ");";
		
		// play audio
		this.session.rdpSession.initScript = command;
		this.session.rdpSession.sendCommands(command, false);
		// The next queued packet restarts the play clock.
		this.firstPacket = true;
		
		// return
		return true;
	}	
	
	/**
	 * Only the indices are reset. Unlike flushQueue, nothing queued is confirmed.
	 */
	public final void reset() {
		// pending
		this.head = 0;
		this.tail = 0;
	}
	
	public final void queueAudio(ByteCursor buffer, int timestamp, int blockIndex) {
		int in = -1;
		
		// what sound number should this record ?
		in = this.head;
		AudioPacket packet = this.queue[in];
	
		// next record
		in = (in + 1) % 30;
		// The queue is full when the advanced head meets tail. The queue is then flushed, and the
		// new packet is neither stored nor confirmed.
		if (in == this.tail) {
			this.flushQueue();	
			Logger.log("No space to queue audio packet", (session == null ? null : session.logTarget));
			this.playing = false;
			return;
		}
		
		this.head = in;
		packet.data = buffer;
		packet.timestamp = timestamp;
		packet.blockIndex = blockIndex;
		
		// server start time
		if (this.firstPacket) {
			this.firstPacket = false;
			this.startTime = this.clock.nowMillisSynced();
		}
		
		long tPacketTimestamp = -1;
	
		// Play it
		if (this.tail == this.head) {
			this.playing = false;
		} else {
			// index of buffer
			AudioPacket packet2 = this.queue[this.tail];
			
			// get record
			ByteCursor stream = packet2.data;
			if (stream.getBuffer() == null) {
				Logger.log("Sound packet emtptied before playing", (this.session == null ? null : this.session.logTarget));
				return;
			}
			
			// play sound data
			RdpSession2 rdpSession = this.session.rdpSession;
			rdpSession.rendering = true;
			
			// Calculate next timestamp
			int nextTimeStamp = (this.tail + 1) % 30; 
			if (nextTimeStamp  != this.head) {
				nextTimeStamp = this.queue[nextTimeStamp].timestamp;
			} else {
				// With no later packet, the next timestamp is this one minus 1 mod 65536. For
				// example, 100 gives 99, which becomes 65635 after the wrap adjustment.
				nextTimeStamp = (packet2.timestamp + 65535) % 65536;
			}
			
			// read data to local buffer
			int dLength = this.mixBuffer.length;
			int sLength = stream.getSize() - stream.getPosition();
			// At most 65536 bytes are copied per call. The remainder stays for a later call.
			sLength = (sLength > dLength ? dLength : sLength);
			
			stream.readBytes(this.mixBuffer, 0, stream.getPosition(), sLength);
			stream.advance(sLength);
			
			// write sound byte buffer
			int processed = checkInt(sLength);
			int bufferSize = 0;
			
			// get buffer size
			switch (this.format.formatTag) {
				case 2:
					int n = 7 * this.format.channels;
					int blocks = processed / this.format.blockAlign;
					// Example: 2 channels, 4 bits, 2048 bytes, blockAlign 1024 give 8*2048 - 2*14
					// = 16356.
					bufferSize = (this.format.channels << 4) / this.format.bitsPerSample * processed - blocks * n;
					break;
					
				case 6:
					// Example: 2 channels, 8 bits, 1000 bytes give 4*1000/2 = 2000.
					bufferSize = (this.format.channels << 4) / this.format.bitsPerSample * processed / this.format.channels;
					break;
					
				case 7:
					bufferSize = (this.format.channels << 4) / this.format.bitsPerSample * processed / this.format.channels;
					break;
	
				default:
					bufferSize = processed;
					break;
			}
			
			// write to dispatch chain
			rdpSession.playSound(this.mixBuffer, sLength, bufferSize);
	
			// Calculate time passed
			long tempTimestamp = this.clock.nowMillisSynced();
			tPacketTimestamp = tempTimestamp - this.startTime;
			
			// adjust
			if (packet2.timestamp > nextTimeStamp) {
				nextTimeStamp += 65536;
			}
			
			// playing sound
			this.channel.playState = 1;
			
			// have we come to an end of packet buffer data??
			if (stream.getPosition() == stream.getSize() || tPacketTimestamp > (nextTimeStamp - packet2.timestamp) + 500) {
				this.startTime = tempTimestamp;
				
				// The confirmed timestamp is the packet's own plus the elapsed milliseconds, kept
				// within 16 bits.
				timestamp = (packet2.timestamp + (int) tPacketTimestamp) % 65536;
				this.channel.sendWaveInfo(timestamp, packet2.blockIndex);
				this.tail = (this.tail + 1) % 30;
			}
			
			// playing
			this.playing = true;
			
			// release if we done readin all buffer data
			if (stream.getPosition() == stream.getSize()) {
				stream.release();
			}
		}
	}
	
	/**
	 * Convert long number to integer
	 * @param n
	 * @return int
	 */
	public int checkInt(long n) {
		// Throws when the value does not fit an int. The int argument passed in queueAudio always
		// fits.
		int result = (int)n;
		if (result != n) {
			throw new NumberFormatException("Number too large: " + n);
		}
		
		return result;
	}

	
	public final void setLatency(int high, int low) {
		// Keeps the larger of the two values.
		this.bufferLimit = (high < low ? low : high);
	}
}
