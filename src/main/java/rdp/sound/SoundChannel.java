package rdp.sound;

import com.Logger;
import com.selranex.socketjw.ProxyServer;

import app.imaging.ByteCursor;
import app.imaging.ChannelException;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.imaging.auth.NlaException;
import app.stream.Channel2;
import app.stream.Emitter;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Sound channel: parses server sound messages, negotiates formats and hands wave bodies to
 * AudioPlayer.
 */
public final class SoundChannel extends Channel2 implements Emitter {
	private boolean expectingData;
	public boolean formatSet;
	
	private int formatIndex;
	
	private int currentFormatIndex;
	
	private int timeOffset;
	private int blockOffset;
	
	/**
	 * The first four audio bytes, carried by the wave info PDU
	 */
	private byte[] waveStart = new byte[4];
	
	private int supportedCount;
	
	private boolean soundDisabled = false;
	
	public AudioPlayer player;
	
	private AudioFormat[] formats;
	
	private boolean disabled = false;

	private String channelName = "", lastFormat = "";
	
	private boolean formatsSent = false;
	
	private SoundCloseTask closeTask = null;
	
	/**
	 * Play state: 0 closed, 1 playing
	 */
	public int playState = 0;

	/**
	 * Channel closed
	 */
	private volatile boolean closed = false;
	
	/**
	 * Stopping channel
	 */
	private volatile boolean stopping = false;
	
	/**
	 * Pending task queue
	 */
	private LinkedList queue2 = new LinkedList();
	
	/**
	 * Queue lock
	 */
	private Object queueLock = new Object();
	
	/**
	 * Format lock
	 */
	private Object formatLock = new Object();
	
	/**
	 * With this constructor soundDisabled ends up true, so every format fails the check in
	 * handleFormatList and the reply lists zero formats.
	 */
	public SoundChannel(ClientSession context, boolean soundDisabled) {
		super(context);
		
		// initialize class
		this.session = context;
		this.expectingData = false;
		this.formatSet = false;
		
		this.formatIndex = 0;
		this.currentFormatIndex = 0;
		
		this.timeOffset = 0;
		this.blockOffset = 0;
		
		this.supportedCount = 0;
		
		// Ten slots are reused by every format list. supportedCount never exceeds 10, to match.
		this.formats = new AudioFormat[10];
		for (int i = 0; i < 10; i++) {
			this.formats[i] = new AudioFormat();
		}
		
		this.player = new AudioPlayer(this, context);
		if (context != null) {
			context.channel = this;
		}
		
		// don't play sound
		this.soundDisabled = true;
	}

	public SoundChannel(ClientSession context) {
		super(context);
		
		// initialize class
		this.session = context;
		this.expectingData = false;
		this.formatSet = false;
		
		this.formatIndex = 0;
		this.currentFormatIndex = 0;
		
		this.timeOffset = 0;
		this.blockOffset = 0;
		
		this.supportedCount = 0;
		
		this.formats = new AudioFormat[10];
		for (int i = 0; i < 10; i++) {
			this.formats[i] = new AudioFormat();
		}
		
		this.player = new AudioPlayer(this, context);
		if (context != null) {
			context.channel = this;
		}
	}

	/**
	 * Bytes of queued audio not yet played
	 */
	public final int pendingCount() {
		return this.player == null ? 0 : this.player.pendingBytes();
	}

	/**
	 * Confirms all queued audio to the server at once
	 */
	public final void flush() {
		if (this.player != null) {
			this.player.flushQueue();
		}
	}
	
	/**
	 * Channel option flags
	 */
	@Override
	public final int getOptions() {
		return -1073741824;
	}

	@Override
	public final String getKey() {
		// An empty channelName falls back to the default key.
		if (channelName.length() == 0) {
			return "rdpsnd";
		}
		
		return channelName;
	}
	
	@Override
	public final void reset() {
		if (this.session != null) {
			try {
				this.session.rdpSession.cacheManager.clearAll();
			} catch (Exception ex) {
				// Do nothing
			}
		}
		
		// dispose
		if (closeTask != null) {
			// Set under the task's monitor so a pending close task skips the close script. The
			// task itself runs until its wait ends.
			SoundCloseTask closeTask2 = closeTask;
			synchronized (closeTask2) {
				// mark as closing
			    closeTask2.closing = true;
			}
			
			// de-reference
			closeTask = null;
		}
		
		// queue table
		if (queue2 != null) {
			queue2.clear();
		}
		
		if (pendingData != null) {
			pendingData.clear();
			pendingData = null;
		}
		
		if (player != null) {
			this.player.reset();
		}
		
		this.expectingData = false;
		this.disabled = false;
		
		
		// clean up
		this.reset2();
	}
	
	@Override
	public final void dispose() {
		this.closed = true;
		
		// for finalization
		ClientSession context = session;
		
		// disabled channel
		this.reset();
		
		// clean up
		this.dispose2();
		
		boolean stopping2 = this.stopping;
		
		// release client context cache as well
		if (context != null) {
			try {
				context.rdpSession.cacheManager.clearAll();
			} catch (Exception ex) {
				// Do nothing
			}
		}
		
		// de-reference all
		this.buffer = null;
		// After this, receive ignores all input because session is null.
		this.session = null;
	}
	
	/**
	 * Decode incoming command, we redirect it to cache channel
	 * to determine the command type
	 */
	@Override
	public final void receive(ByteCursor buffer) {
		// decode packet
		if (this.session != null && this.session.rdpSession != null) {
			this.session.rdpSession.cacheManager.dispatch(this, buffer);
		} else if (this.session != null) {
			// no screen yet, so no dispatcher: handled on the reader's thread
			this.emit(buffer);
		}
	}
	
	/**
	 * Handle server -&gt; client sound data
	 */
	@Override
	public final void emit(ByteCursor buffer) {
		// disabled handling data?
		if (this.disabled) {
			// While disabled, every header and body is dropped. Only reset clears the flag.
			this.expectingData = false;
			return;
		}
		
		// A wave header (type 2) sets this flag, so the next call carries the audio body instead
		// of a header.
		if (this.expectingData) {
			// The index must be below both the 10 slots and the count accepted from the last
			// format list. Otherwise the body is dropped and the index reset to 0.
			if (this.formatIndex >= 10 || this.formatIndex >= this.supportedCount) {
				this.formatIndex = 0;
				this.expectingData = false;
				Logger.log("RDPSND: Invalid format index\n", (session == null ? null : session.logTarget));
				return;
			}
			
			// different format as before
			if (!this.formatSet || this.formatIndex != this.currentFormatIndex) {
				this.player.setPlayFormat(this.formats[this.formatIndex]);
				this.formatSet = true;
				this.currentFormatIndex = this.formatIndex;
			}
			
			// the wave PDU's four padding bytes stand for the audio bytes of the wave info PDU
			buffer.writeBytes(this.waveStart, 0, buffer.getPosition(), 4);
			// play
			this.player.queueAudio(buffer, this.timeOffset, this.blockOffset);
			this.expectingData = false;
			return;
		}
		
		// Four-byte header: type, pad, body size. The body size is not used.
		int msgType = buffer.readUByte();
		
		// ignoring
		buffer.readUByte(); // padding
		buffer.readShortLE(); // bodySize

		switch (msgType) {
			case 2:
				// wave format
				this.timeOffset = buffer.readShortLE() & 0xFFFF;
				this.formatIndex = buffer.readShortLE() & 0xFFFF;
				this.blockOffset = buffer.readShortLE() & 0xFFFF;
				buffer.readBytes(this.waveStart, 0, buffer.getPosition() + 2, 4);
				
				this.expectingData = true;
				break;
				
			case 7:
				this.handleFormatList(buffer);
				break;
				
			case 3:
				// The low and high 16 bits go to setLatency, which keeps the larger. For example,
				// 0x00200010 gives 16 and 32, so the limit is 32.
				int volume = buffer.readIntLE();
				
				if (this.formatSet) {
					this.player.setLatency(volume & 0xFFFF, (volume >> 16) & 0xFFFF);
				}
				break;
				
			// On the first close, a task is created and started. If it already finished, the same
			// task is started again. If it is waiting, it is woken with restart set. Otherwise
			// restart alone makes it loop once more.
			case 1:
				// marked closing
				this.playState = 0;
				
				// async sound close handler
				if (closeTask == null) {
					this.closeTask = new SoundCloseTask(this);
					try {
						new Thread(this.closeTask, ProxyServer.serviceName + " sound channel close").start();
					} catch (Throwable ex) {
						Logger.log("Thread error30: " + ex.getMessage() + " " + ex.toString(), (session == null ? null : session.logTarget));
					}
					break;					
				} 

				// check thread
				if (!closeTask.running) {
					try {
						new Thread(this.closeTask, ProxyServer.serviceName + " sound channel close2").start();
					} catch (Throwable ex) {
						Logger.log("Thread error31: " + ex.getMessage() + " " + ex.toString(), (session == null ? null : session.logTarget));
					}
					break;
				} 
				
				// notify
				SoundCloseTask closeTask2 = closeTask;
				if (closeTask2.waiting) {
					synchronized (closeTask2.lock) {
						// not waiting anymore??
						if (!closeTask2.waiting) break;
						closeTask2.waiting = false;
						closeTask2.restart = true;
						
				        // wake up waiting thread
				        try {
				        	closeTask2.lock.notifyAll();
				        } catch (Exception ex) {
				            // Do nothing
				        }
					}
					
					break;
				}
			
				// restart the wait
				synchronized (closeTask2.lock) {
					closeTask2.restart = true;
				}
				break;
				
			// training																	
			case 6:
				// details
				int timestamp = buffer.readShortLE();
				int packSize = buffer.readShortLE();
				
				// send confirm
				HeapByteBuffer buffer2 = new HeapByteBuffer(8);
				buffer2.writeByte(8966);
				buffer2.writeByte(0);
				buffer2.writeShortLE(4);
				buffer2.writeShortLE(timestamp);
				buffer2.writeShortLE(packSize);
				buffer2.markCurrent();
				
				// Send Training data
				try {
					this.sendPacket(buffer2);
				} catch (ChannelException cex) {
					// too fatal
				} catch (IOException ex) {
					// too fatal
				} catch (NlaException nex) {
					// too fatal
				}
				break;
			
			// otherwise
			default:
				// An unknown type disables the channel and pauses the session until reset.
				disabled = true;
				session.errored = true;
				session.pauseControl.setPaused(true);
				Logger.log("RDPSND packet type " + msgType, session.logTarget);
				break;
		}
		
		// release if we done readin all buffer data
		if (buffer.getPositionOr(6) + 6 >= buffer.getSize()) {
			buffer.release();
		}
	}
	
	public final void sendWaveInfo(int timeOffset, int blockOffset) {
		// Four-byte body: timestamp short, block byte, pad byte.
		HeapByteBuffer buffer = SoundChannel.createPacket(5, 4);
		
		// send wave confirm
		buffer.writeShortLE(timeOffset);
		buffer.writeByte(blockOffset);
		buffer.writeByte(0);
		buffer.markCurrent();
		
		// write to packet
		try {
			this.sendPacket(buffer);
		} catch (ChannelException cex) {
			Logger.log(cex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(cex, (session == null ? null : session.logTarget));
		} catch (IOException ex) {
			Logger.log(ex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(ex, (session == null ? null : session.logTarget));
		} catch (NlaException nex) {
			Logger.log(nex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(nex, (session == null ? null : session.logTarget));
		}
	}
	
	private void handleFormatList(ByteCursor buffer) {
		buffer.advance(14); // dwFlags -- 4, dwVolume -- 4, dwPitch -- 4, wDGramPort -- 2
		
		int formatCount = buffer.readShortLE();
		buffer.advance(1); // padding
		int version = buffer.readShortLE();
		buffer.advance(1); // padding
		
		AudioFormat format;
		int length = 0;
		int exLength = 0;
		
		// if we have format records,
		// clean up anyway
		if (formatsSent) {
			// release player as well
			this.sendWaveInfo(timeOffset, blockOffset);
			this.player.flushQueue();
			this.formatSet = false;
			this.formatsSent = false;
			
			// reset player
			this.player.reset();
		}
		
		// valid index first
		this.supportedCount = 0;
		// Entries are parsed only if all of them fit at 18 bytes each; for example, 3 formats need
		// 54 bytes. Extra data is not included in this check. If they don't fit, the reply lists
		// zero formats.
		if (buffer.getPosition() + formatCount * 18 <= buffer.getSize()) {
			// we are now going to populate server with list of supported formats
			for (int i = 0; i < formatCount; i++) {
				// Rejected entries overwrite the same slot. Only accepted entries advance
				// supportedCount.
				format = this.formats[this.supportedCount];
				
				format.formatTag = buffer.readShortLE();
				format.channels = buffer.readShortLE();
				
				format.samplesPerSec = buffer.readIntLE();
				format.avgBytesPerSec = buffer.readIntLE();
				
				format.blockAlign = buffer.readShortLE();
				format.bitsPerSample = buffer.readShortLE();
				format.extraSize = buffer.readShortLE();
				
				// reading extra data
				length = 0;
				exLength = 0;
				// format.extra holds 256 bytes, so the rest is skipped, not stored. For example,
				// cbSize 300 copies 256 bytes and skips 44.
				if (format.extraSize > 256){
					Logger.log("RDP_ERROR: cbSize too large for buffer: " + format.extraSize, (session == null ? null : session.logTarget));
					length = 256;
					exLength = format.extraSize - 256;
				} else {
					length = format.extraSize;
				}
				
				buffer.readBytes(format.extra, 0, buffer.getPosition(), length);
				
				// advance buffer cursor accordingly
				buffer.advance(length + exLength);
				
				// is format supported?
				boolean supported = false;
				switch (format.formatTag) {
					case 1:
						// PCM, mono or stereo, 8 or 16 bit
						if ((format.channels == 1 || format.channels == 2) && (format.bitsPerSample == 8 || format.bitsPerSample == 16)) {
							supported = true;
						} 
						break;
						
					case 6:
						// only for 22.05kHz 8-bit 2 channel mode
						supported = (format.channels == 2 && format.bitsPerSample == 8 && format.samplesPerSec == 22050 ? true : false);
						break;
						
					default:
						break;
				}							
			
				if (!supported) {
					continue;
				}

				//playback sound disabled
				if (soundDisabled) {
					supported = false;
					continue;
				}
				
				// compatible format
				this.supportedCount++;
				// Stops at 10 accepted formats, the array size. Any remaining entries are left
				// unread.
				if (this.supportedCount == 10) {
					break;
				}
			}
		}

		// generate our list of compatible codecs
		HeapByteBuffer writer = SoundChannel.createPacket(519, 20 + 18 * this.supportedCount);
		
		// write specification
		writer.writeIntLE(3);
		writer.writeIntLE(0xFFFFFFFF); // dwVolume
		writer.writeIntLE(0); // dwPitch
		writer.writeShortLE(0); // wDGramPort
		
		// write number of formats
		writer.writeShortLE(this.supportedCount);
		writer.writeByte(0); // cLastBlockConfirmed
		writer.writeShortLE(6); // wVersion
		writer.writeByte(0); // bPad
		
		if (this.supportedCount <= 0) {
			Logger.log("SOUND DISABLED: " + this.soundDisabled, (session == null ? null : session.logTarget));
		}
		
		// compile client supported codecs to returned list
		for (int i = 0; i < this.supportedCount; i++) {
			format = this.formats[i];
			
			// Write sound details
			writer.writeShortLE(format.formatTag);
			writer.writeShortLE(format.channels);
			
			writer.writeIntLE(format.samplesPerSec);
			writer.writeIntLE(format.avgBytesPerSec);
			
			writer.writeShortLE(format.blockAlign);
			writer.writeShortLE(format.bitsPerSample);
			// Extra data is never echoed, so each entry stays 18 bytes.
			writer.writeShortLE(0); // cbSize
			
			// log the last format when it changed
			if ((i + 1) == this.supportedCount && !lastFormat.equals(format.toString())) {
				// set as last log format
				lastFormat = format.toString();
				
				Logger.log("Supported: " + lastFormat, (session == null ? null : session.logTarget));
			}
		}
		
		// mark position and commit to channel
		writer.markCurrent();
		
		// write to packet
		try {
			this.sendPacket(writer);
		} catch (ChannelException cex) {
			Logger.log(cex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(cex, (session == null ? null : session.logTarget));
		} catch (IOException ex) {
			Logger.log(ex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(ex, (session == null ? null : session.logTarget));
		} catch (NlaException nex) {
			Logger.log(nex.getMessage(), (session == null ? null : session.logTarget));
			Logger.log(nex, (session == null ? null : session.logTarget));
		}

		// version 6 and later
		if (version >= 6) {
			// send quality mode
			HeapByteBuffer qualityPacket = SoundChannel.createPacket(12, 4);
			
			qualityPacket.writeShortLE(0);
			qualityPacket.writeShortLE(0); // unused
			qualityPacket.markCurrent();
			
			// write to packet
			try {
				this.sendPacket(qualityPacket);
			} catch (ChannelException cex) {
				Logger.log(cex.getMessage(), (session == null ? null : session.logTarget));
				Logger.log(cex, (session == null ? null : session.logTarget));
			} catch (IOException ex) {
				Logger.log(ex.getMessage(), (session == null ? null : session.logTarget));
				Logger.log(ex, (session == null ? null : session.logTarget));
			} catch (NlaException nex) {
				Logger.log(nex.getMessage(), (session == null ? null : session.logTarget));
				Logger.log(nex, (session == null ? null : session.logTarget));
			}
		}
		
		// formats has been sent
		this.formatsSent = true;
	}

	/**
	 * Create outgoing packet
	 * @param packetType
	 * @param bodySize
	 * @return HeapByteBuffer
	 */
	private static HeapByteBuffer createPacket(int packetType, int bodySize) {
		// Four-byte little-endian header. bodySize excludes the header itself.
		HeapByteBuffer packet = new HeapByteBuffer(4 + bodySize);
		
		// little-endian
		packet.writeShortLE(packetType);
		packet.writeShortLE(bodySize);
		
		return packet;
	}
}
