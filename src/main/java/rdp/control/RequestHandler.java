package rdp.control;

import com.Clock;
import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.imaging.auth.NlaException;

import java.io.IOException;

/**
 * Answers control requests on one channel. It tracks the time of the last acknowledgement and a
 * running count of pending bytes, and reports both back in quality packets.
 */
public final class RequestHandler {
	/**
	 * Tick timer
	 */
	private Clock clock = Clock.create();
	
	/**
	 * Channel id
	 */
	private int channelId = 0;
	
	/**
	 * RDP Context
	 */
	private ClientSession context = null;
	
	private long lastTime = 0;
	private long startTime = 0;
	private int pendingBytes = 0;
	
	public RequestHandler(ClientSession context) {
		this.context = context;
	}
	
	public final int getChannelId() {
		return channelId;
	}
	
	
	public final void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	// send quality report
	private void sendQualityReport(int messageId, int request) throws NlaException, IOException {
		// The interval since the last 4116 or 20 request, narrowed to int. Until one arrives,
		// lastTime is 0, so this is startTime itself with only its low 32 bits kept.
		int timeDiff = (int) (startTime - lastTime);
		
		// Layout is 14 bytes: length byte, byte 1, message id, request, time difference, pending
		// bytes (1+1+2+2+4+4).
		HeapByteBuffer packet = new HeapByteBuffer(14);
		packet.writeByte(14);
		packet.writeByte(1);
		packet.writeShortLE(messageId);
		packet.writeShortLE(request);
		packet.writeIntLE(timeDiff);
		packet.writeIntLE(pendingBytes);
		
		// send packet
		sendPacket(packet);
	}
	
	public final void stopSound() {
		try {
			if (context != null && context.channel != null) {
				context.channel.stop();
			}
		} catch (Exception ex) {
			// Do nothing
		}
	}
	
	/**
	 * Stop sound, drop the encoder's pending data and release the context
	 */
	public final void close() {
		// stop sound
		this.stopSound();
		
		// release encoder
		if (context != null && context.encoder != null) {
			try {
				// Exceptions here are swallowed so that close always goes on to drop the context.
				context.encoder.pending = null;
			} catch (Exception ex) {}
		}
		
		// release context
		context = null;
	}
	
	/**
	 * Handle IO request
	 * @param bufferData
	 * @throws NlaException
	 * @throws IOException
	 */
	public final void handleRequest(ByteCursor bufferData) throws NlaException, IOException {
		// flag fields are currently not needed
		bufferData.readUByte();
		// Both flag bytes must be consumed so that the message id is read from offset 2.
		bufferData.readUByte();
	
		// read current message id
		int messageId = bufferData.readShortLE();
		
		// which request type?
		int request = bufferData.readShortLE();
		// Requests 2112, 2176 and 2240 only skip their payload, and no reply is sent.
		switch (request) {
			case 2112:
				bufferData.readIntLE();
				bufferData.readIntLE();
				break;
				
			case 2176:
				bufferData.readIntLE();
				bufferData.readIntLE();
				break;
				
			case 2240:
				bufferData.readIntLE();
				bufferData.readIntLE();
				bufferData.readIntLE();
				break;
				
			case 4097:
				int id = messageId;
				RequestHandler handler = this;
				
				// Six-byte reply: length, byte 1, the echoed message id and a zero short.
				HeapByteBuffer packet = new HeapByteBuffer(6);
				packet.writeByte(6);
				packet.writeByte(1);
				packet.writeShortLE(id);
				packet.writeShortLE(0);
				handler.sendPacket(packet);
				break;
				
			case 1065:							
				// calculate total pending bytes (received + queued data)
				this.pendingBytes += this.context.channel.pendingCount();
				
				// send quality check
				this.startTime = this.clock.nowMillis();
				this.sendQualityReport(messageId, 11);
				break;
			
			case 2:
				// add received byte count to pending bytes
				pendingBytes += (bufferData.readShortLE() & 0xFFFF);
				return;
				
			case 43:
				// add received byte count to pending bytes (unsigned)
				pendingBytes += (bufferData.readShortLE() & 0xFFFF);
				
				// send quality check
				this.startTime = this.clock.nowMillis();
				this.sendQualityReport(messageId, 3);
				return;
				
			// Falls through on purpose, so a flush also records the acknowledgement time and
			// clears the count.
			case 20:
				// flush channel
				this.context.channel.flush();
				// fall through
			case 4116:							
				// last ack time
				lastTime = this.clock.nowMillis();
				// Cleared so the next report counts only bytes added after this acknowledgement.
				pendingBytes = 0;
				break;
			
			default:
				Logger.log("Unknown request type '" + request + "'", (context == null ? null : context.logTarget));
		}
		
		return;
	}
	
	/**
	 * Send io response
	 * @param packet
	 * @throws NlaException
	 * @throws IOException
	 */
	private void sendPacket(HeapByteBuffer packet) throws NlaException, IOException{
		// must be enabled
		if (context.encoder == null) {
			// Without an encoder the packet is dropped with no error.
			return ;
		}
		
		int size = packet.getSize();
		
		// encode data to stream
		HeapByteBuffer buffer = context.encoder.allocate(8200, size);
		HeapByteBuffer b = buffer;
		// Copies the packet to the encoder buffer's current position, then advances and marks so
		// encode covers the new bytes.
		b.transferFrom(packet, 0, b.getPosition(), size);
		b.advance(size);
		b.markCurrent();
		
		context.encoder.encode(buffer, 8200, channelId, false);
	}
}
