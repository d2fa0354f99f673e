package app.stream;

import com.Logger;

import app.imaging.ConnectionException;
import app.imaging.ChannelException;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.imaging.RdpSession3;
import app.compression.DecompressionException;
import app.imaging.auth.NlaException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class RdpOrderDecoder extends RdpSession3 {
	private byte[] fragmentBuffer;
	private int fragmentState = -1;
	private int fragmentOffset = 0;
	private int fragmentLength = 0;
	private int packedCount = 0;
	private byte[] decompressBuffer = new byte[20000];
	private Object[] orderState = { null, null , new int[3]};
	private Object[] orderData = new Object[2000];
	private String[] orderBodies = new String[2000];
	private String[] orderScripts = new String[2000];
	private byte[][] packedData = new byte[2000][];
	private String[] packedScripts = new String[2000];

	public RdpOrderDecoder(ChannelTable channels, ClientSession clientSession) {
		super(channels, clientSession);
		fragmentBuffer = new byte[16256];
		
	}
	
	public final void resizeFragmentBuffer(int size) {
		this.fragmentBuffer = new byte[size];
	}
	
	public final void releaseBuffers() {
		this.decompressBuffer = new byte[1];
		this.orderState = null;
		this.orderData = null;
		this.orderBodies = null;
		this.orderScripts = null;
	}
	
	public final void resetFragments() {
		this.fragmentLength = 0;
		this.fragmentOffset = 0;
		this.packedCount = 0;
		this.fragmentState = -1;
	}
	
	public final void decodeOrders(HeapByteBuffer buf, boolean compressed) throws ConnectionException, ChannelException, NlaException {
		int orderCount = 0, totalBytes = 0;
		boolean enabled = this.session.renderOptions.enabled;
		if(compressed) {
			buf.advance(8);
			byte[] work = this.decompressBuffer;
			int remaining = buf.getSize() - buf.getPosition();
			if(work.length < remaining) {
				work = new byte[remaining];
				if(remaining < (0x500000 + 1)) {
					this.decompressBuffer = work;
				}
			}
			
			buf.readBytes(work, 0, buf.getPosition(), remaining);
			buf.writeBytes(
				this.decompressor.decompress(work, remaining), 
					0, buf.getPosition(), remaining);
		}

		while(buf.getPosition() < buf.getMark()) {
			this.orderState[0] = null;
			// header: update code in bits 0-3, fragmentation in bits 4-5, flags in bits 6-7
			byte header = (byte)buf.readUByte();
			byte updateCode = (byte)(header & 15);
			
			byte fragmentation = (byte)(header >> 4 & 3);
			byte updateFlags = (byte)(header >> 6 & 3);
			
			int compressionFlags;
			if((updateFlags & 2) != 0) {
				compressionFlags = buf.readUByte();
			} else {
				compressionFlags = 0;
			}

			int size;
			int dataSize = size = buf.readShortLE();
			int endPosition = buf.getPosition() + size;
			
			HeapByteBuffer source = buf;
			boolean decompressed = false;

			if ((compressionFlags & 32) != 0) {
				try {
					source = this.session.
							packetDecompressor.
								decompress(buf, size, compressionFlags, 
										this.orderState);
					decompressed = true;
					dataSize = ((int[])this.orderState[2])[1];
				} catch (Exception e1) {
					try {
						buf.setPositionLogged(endPosition, this.session);
					} catch (Exception e2) {
					}
					
					Logger.logException(e1);
					continue;
				}
			}
			
			HeapByteBuffer current = source;
			RdpOrderDecoder decoder = this;
			
			int fragmentSize = dataSize;
			HeapByteBuffer fragment = source;
			HeapByteBuffer complete;

			if (fragmentation == 0) {
				if (decoder.fragmentState != -1) {
					Logger.log(
							"Fragmentation error 1!",
							decoder.session == null 
								? null : decoder.session.logSink);
					decoder.fragmentState = -1;
					decoder.packedCount = 0;
				}

				decoder.fragmentOffset = 0;
				decoder.fragmentLength = fragmentSize;
				complete = fragment;
			} else  if (fragmentation == 2) {
				if (decoder.fragmentState != -1) {
					Logger.log(
							"Fragmentation error 2!",
							decoder.session == null 
								? null : decoder.session.logSink);
				}

				decoder.fragmentState = 2;
				fragment.readBytes(decoder.fragmentBuffer, 0, fragment.getPosition(), fragmentSize);
				decoder.fragmentOffset = fragmentSize;
				decoder.packedCount = 0;
				complete = null;
			} else if (fragmentation == 3) {
				if (decoder.fragmentState != 2 && decoder.fragmentState != 3) {
					Logger.log(
							"Fragmentation error 3!",
							decoder.session == null 
								? null : decoder.session.logSink);
					complete = null;
				} else {
					decoder.fragmentState = 3;
					fragment.readBytes(decoder.fragmentBuffer, decoder.fragmentOffset, fragment.getPosition(), fragmentSize);
					decoder.fragmentOffset += fragmentSize;
					complete = null;
				}
			} else if (fragmentation == 1) {
				if (decoder.fragmentState == 2 || decoder.fragmentState == 3) {
					fragment.readBytes(decoder.fragmentBuffer, decoder.fragmentOffset,
							fragment.getPosition(), fragmentSize);
					int total = fragmentSize + decoder.fragmentOffset;
					fragment = new HeapByteBuffer(decoder.fragmentBuffer, 0, total);
					decoder.fragmentLength = total;
					decoder.fragmentOffset = 0;
					decoder.fragmentState = -1;
					complete = fragment;
				} else {
					Logger.log(
							"Fragmentation error 4!",
							decoder.session == null 
								? null : decoder.session.logSink);
					complete = null;
				}
			} else {
				Logger.log("UNKNOWN FRAGMENT: " + fragmentation,
						decoder.session == null 
							? null : decoder.session.logSink);
				complete = null;
			}
			
			switch(updateCode) {
			case 0:
				if (size <= 0) {
					try {
						buf.setPositionLogged(endPosition, this.session);
						continue;
					} catch (Exception e1) {
						continue;
					}
				}

				if (enabled && this.session.logSink != null) {
					if (!this.session.rdp5Mode) {
						if (complete != null) {
							current = complete;
							if (source != current) {
								decompressed = false;
								size = this.fragmentLength;
							}

							int appended = ClientSession.appendOrder(
									decompressed, size - 2, 
									complete, complete.readShortLE(), 
											this.orderState, this.orderData, this.orderBodies, this.orderScripts,
											orderCount);
							if (appended > 0) {
								totalBytes += appended;
								orderCount++;
							}
						}
					} else {
						if (complete != null) {
							current = complete;
							if (source == current) {
								orderCount += ClientSession.appendRaw(
										decompressed, size, source, 
												this.orderState, this.orderData, this.orderScripts,
												orderCount);
							} else {
								this.packedCount += ClientSession.appendPacked(
										decompressed, size, source, 
												this.orderState, this.packedData, this.packedScripts, 
												this.packedCount);
								if (this.packedCount > 0) {
									int count = this.packedCount;
									this.packedCount = 0;
									byte[][] byteBuffer = new byte[count][];
									String list = "[";
									int index = 0;
									int last = count - 1;

									for(; index < last; index++) {
										byteBuffer[index] = this.packedData[index];
										this.packedData[index] = null;
										list = list + this.packedScripts[index] + ",";
									}

									byteBuffer[index] = this.packedData[index];
									this.packedData[index] = null;
									list = list + this.packedScripts[index] + "]";
									this.orderData[orderCount] = byteBuffer;
									this.orderScripts[orderCount] = "W.N_RNCOF(" + list + ");";
									orderCount++;
								}
							}
						} else {
							this.packedCount += ClientSession.appendPacked(
									decompressed, size, source, 
											this.orderState, this.packedData, this.packedScripts, 
											this.packedCount);
						}
					}
				} else {
					if (complete != null) {
						current = complete;
						int orderNumber = complete.readShortLE();
						this.orderProcessor.processOrders(complete, orderNumber);
					}
				}
				break;
			case 1:
				if (size <= 0) {
					try {
						buf.setPositionLogged(endPosition, this.session);
						continue;
					} catch (Exception e1) {
						continue;
					}
				}

				if (enabled && this.session.logSink != null) {
					if (!this.session.rdp5Mode) {
						if (complete != null) {
							current = complete;
							if (source != current) {
								decompressed = false;
								size = this.fragmentLength;
							}

							complete.advance(2);
							int appended = ClientSession.appendBitmap(decompressed, size - 2, complete, 
									this.orderState, this.orderData, this.orderBodies,
									this.orderScripts, orderCount);
							if (appended > 0) {
								totalBytes += appended;
								orderCount++;
							}
						}
					} else {
						if (complete != null) {
							current = complete;
							if (source == current) {
								orderCount += ClientSession.appendAlt(
										decompressed, size, source, 
										this.orderState, this.orderData, this.orderScripts,
										orderCount);
							} else {
								this.packedCount += ClientSession.appendPackedAlt(
										decompressed, size, source, 
										this.orderState, this.packedData, this.packedScripts,
										this.packedCount);
								if (this.packedCount > 0) {
									int count = this.packedCount;
									this.packedCount = 0;
									byte[][] byteBuffer = new byte[count][];
									String list = "[";
									int index = 0;
									int last = count - 1;

									for(; index < last; ++index) {
										byteBuffer[index] = this.packedData[index];
										this.packedData[index] = null;
										list = list + this.packedScripts[index] + ",";
									}

									byteBuffer[index] = this.packedData[index];
									this.packedData[index] = null;
									list = list + this.packedScripts[index] + "]";
									this.orderData[orderCount] = byteBuffer;
									this.orderScripts[orderCount] = "W.N_RNCUF(" + list + ");";
									orderCount++;
								}
							}
						} else {
							this.packedCount += ClientSession.appendPackedAlt(
									decompressed, size, source, 
									this.orderState, this.packedData, this.packedScripts,
									this.packedCount);
						}
					}
				} else {
					if (complete != null) {
						current = complete;
						current.advance(2);
						processBitmaps(complete);
					}
				}
				break;
			case 2:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;
					current.advance(2);

					try {
						processDataPacket(complete);
					} catch (Exception e1) {
					}
				}
				break;
			case 3:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}
				break;
			case 5:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						flushBatch();
					} catch (Exception e1) {
					}
				}
				break;
			case 6:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						resetState();
					} catch (Exception e1) {
					}
				}
				break;
			case 8:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						current.readShortLE();
						current.readShortLE();
					} catch (Exception e1) {
					}
				}
				break;
			case 9:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						sendHeader(complete, -1);
					} catch (Exception e1) {
					}
				}
				break;
			case 10:
				if (decompressed) {
					orderCount += collectOrders(
						size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						handlePointer(complete);
					} catch (Exception e1) {
					}
				}
				break;
			case 11:
				if (decompressed) {
					orderCount += collectOrders(
							size, source, orderCount);
				}

				if (complete != null) {
					current = complete;

					try {
						handleMeta(complete);
					} catch (Exception e1) {
					}
				}
				break;
			case 12:
			default:
				if (decompressed) {
					orderCount += collectOrders(
							size, source, orderCount);
				}

				if (complete != null) {
					current = complete;
				}

				Logger.log("Unimplemented RDP5 opcode " + updateCode,
						this.session == null 
							? null : this.session.logSink);
				break;
			case 13:
				if (decompressed) {
					orderCount += collectOrders(
							size, source, orderCount);
				}

				if (complete != null) {
					current = complete;
				}
			}

			if (decompressed) {
				source.release();
			}

			if (source != current) {
				current.release();
			}

			buf.setPositionLogged(endPosition, this.session);
		}

		if (orderCount > 0) {
			flushOrders(orderCount, totalBytes);
		}

		buf.release();
	}

	private int collectOrders(int size, HeapByteBuffer data, int index) {
		return this.session.rdp5Mode 
				&& this.session.renderOptions.enabled 
				&& this.session.logSink != null 
					? ClientSession.buildOrderPacket(
						this.orderState, this.orderData,
						this.orderScripts, index) 
					: 0;
	}

	private void flushOrders(int count, int totalBytes) {
		ChannelBuffer buffer;
		if (this.session.rdp5Mode) {
			if (!this.session.bulkMode) {
				for(int index = 0; index < count; ++index) {
					if (this.orderData[index] instanceof byte[][]) {
						buffer = this.session.sender.wrapPayloads(
							(byte[][])this.orderData[index],
							this.orderScripts[index]);
					} else {
						buffer = this.session.sender.wrapPayload(
							(byte[])this.orderData[index], 
							this.orderScripts[index]);
					}

					this.orderData[index] = null;
					this.session.sender.sendBuffer(buffer, 1);
				}
				
				return;
			}
			
			buffer = this.orderData[0] instanceof byte[][] 
						? this.session.sender.wrapPayloads(
							(byte[][])this.orderData[0], 
							this.orderScripts[0]) 
						: this.session.sender.wrapPayload(
								(byte[])this.orderData[0], 
								this.orderScripts[0]);
			
			for(int index = 1; index < count; ++index) {
				
				buffer = this.orderData[index] instanceof byte[][] 
                    ? ChannelBuffers.wrappedBuffer(
                    	buffer, 
                    	this.session.sender.wrapPayloads(
                    		(byte[][])this.orderData[index],
                    		this.orderScripts[index])) 
            		: ChannelBuffers.wrappedBuffer(
            			buffer, 
            			this.session.sender.wrapPayload(
                    		(byte[])this.orderData[index],
                    		this.orderScripts[index]));

				this.orderData[index] = null;
			}

			this.session.sender.sendBuffer(buffer, count);
		} else if (count == 1) {
			byte[] data = (byte[])this.orderData[0];
			if (this.session.compression != 0) {
				data = ClientSession.decompressData(data, this.session);
			}

			this.session.sender.sendPayload(
				data, this.orderScripts[0], 1);
		} else {
			if (!this.session.bulkMode) {
				if (this.session.compression != 0) {
					for(int index = 0; index < count; ++index) {
						buffer = this.session.sender.wrapPayload(
							ClientSession.decompressData((byte[])this.orderData[index], this.session),
							this.orderScripts[index]);
						this.orderData[index] = null;
						this.session.sender.sendBuffer(buffer, 1);
					}
					
					return;
				}
				
				for(int index = 0; index < count; ++index) {
					buffer = this.session.sender.wrapPayload(
						(byte[])this.orderData[index], 
						this.orderScripts[index]);
					this.orderData[index] = null;
					this.session.sender.sendBuffer(buffer, 1);
				}
				
				return;
			}
			
			if (this.session.compression != 0) {
				// join all payloads into one block and send the order bodies as a single script
				String bodies = this.orderBodies[0];
				byte[] joined = new byte[totalBytes];
				byte[] part = (byte[])this.orderData[0];
				System.arraycopy(part, 0, joined, 0, part.length);
				int offset = 0 + part.length;
				
				for(int index = 1; index < count; ++index) {
					bodies = bodies + this.orderBodies[index];
					part = (byte[])this.orderData[index];
					System.arraycopy(part, 0, joined, offset, part.length);
					offset += part.length;
					this.orderData[index] = null;
				}

				try {
					joined = ClientSession.decompressData(joined, this.session);
				} catch (Exception e1) {
				}
				
				this.session.sender.sendPayload(
					joined, "W.N_RdpZL(" + count + ", function F(J) { " + bodies + " });", count);
			} else {
				buffer = this.session.sender.wrapPayload(
					(byte[])this.orderData[0], 
					this.orderScripts[0]);
				
				for(int index = 1; index < count; ++index) {
					buffer = ChannelBuffers.wrappedBuffer(
						buffer, 
						this.session.sender.wrapPayload(
							(byte[])this.orderData[index], 
							this.orderScripts[index]));
					
					this.orderData[index] = null;
				}

				this.session.sender.sendBuffer(buffer, count);
			}
		}
	}

	public final Object[] getOrderState() {
		return this.orderState;
	}

	public final Object[] getOrderData() {
		return this.orderData;
	}
	
	public final String[] getOrderScripts() {
		return this.orderScripts;
	}
	
	public final HeapByteBuffer decompressOrder(HeapByteBuffer data, int length, int flags, int orderType) throws DecompressionException {
		HeapByteBuffer result = this.session.
							packetDecompressor.
								decompress(data, length, flags, this.orderState);
		if(this.session.renderOptions.enabled && this.session.logSink != null && this.session.rdp5Mode && this.orderData[0] != null) {
			switch(orderType) {
			case 2:
				break;
			default:
				ClientSession.buildOrderPacket(
							this.orderState, this.orderData, 
							this.orderScripts, 0);
				this.sendBuffered();
			}
		}

		return result;
	}

	public final void flushPending(HeapByteBuffer data) {
		if(this.session.renderOptions.enabled && this.session.logSink != null && this.session.rdp5Mode && this.orderData[0] != null) {
			ClientSession.buildOrderPacket(this.orderState, 
					this.orderData, this.orderScripts, 0);
			this.sendBuffered();
		}
	}

	public final void sendBuffered() {
		byte[] data = (byte[])this.orderData[0];
		ChannelBuffer buffer = this.session.sender.wrapPayload(
			data, this.orderScripts[0]);
		this.session.sender.sendBuffer(buffer, 1);
	}

	@Override
	protected final void readHeader(HeapByteBuffer data, int length) {
		int flags = data.readIntLE();
		if(length > 8) {
			this.session.clientFlags = data.readIntLE();
		}

		this.session.flagsSet = (flags & 2) != 0;
	}
}
