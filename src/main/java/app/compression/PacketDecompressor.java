package app.compression;

import com.Logger;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.NoOpSocketHandler;

import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;

import java.util.Arrays;

/**
* Bulk data decompressor for the MPPC (8k and 64k history), NCRUSH and XCRUSH compression types.
* The history buffers are kept between packets and are reset or flushed as requested by the packet flags.
*/
public final class PacketDecompressor extends Decompressor
{  
	/** [0] = size and [1] = offset of the data returned by the last decoding step */
	private int[] resultInfo = new int[2];
	//Currently configured compression type, -1 until the first packet has been seen.
	//The type is taken from the low 4 bits of the flags of every packet and reconfigured when it changes.
	private int activeType = -1;
	
	/**Write position in the MPPC history buffer */
	private int historyPos;
	/**Buffer containing decompressed history, which is used to decompress the next packet */
	private byte[] historyBuffer;
	/**Zero filled buffer copied over the history when a packet asks for a reset */
	private byte[] savedHistory;
	private byte[] dictionary;
	private String errorMessage = new String("Error while decompressing packet");
	private NcrushHistory ncrushState = null;
	private CompressionContext xcrushState = null;
	
	/** If this decompressor is for an inner context
	 * then have a reference to the parent decompressor. **/
	private PacketDecompressor parent = null;
	private NoOpSocketHandler packetLog = null;
	
	private static final int[] literalLookup = ValueTable.values;
	private static final int[] distanceLookup = CrushTables.distanceLookup;
	private static final int[] bitMasks = CrushTables.bitMasks;
	private static final int[] lengthExtraBits = CrushTables.lengthExtraBits;
	private static final int[] lengthBase = CrushTables.lengthBase;
	private static final int[] distanceExtraBits = CrushTables.distanceExtraBits;
	private static final int[] distanceBase = CrushTables.distanceBase;
	
	public PacketDecompressor(ClientSession clientSession)
	{
		if (clientSession != null && clientSession.session != null) {
			packetLog = new NoOpSocketHandler(((AbstractSession)clientSession.session).getClientId());
		}
	}
	
	/** Constructor for a decompressor for an inner decompressor. */
	public PacketDecompressor(PacketDecompressor parent) {
		this.parent = parent;
		if (parent == null || parent.packetLog == null) {
			packetLog = null;
		}
		else {
			packetLog = new NoOpSocketHandler(parent.packetLog.getClientId());
		}
	}
	
	/**Configures this decompressor for MPPC with the 64k history, dropping any previous history. */
	public final void reset()
		throws DecompressionException
	{
		// Relies on each constant's ordinal equalling its type id, so this selects MPPC5 (64k
		// history).
		CompressionType type = CompressionType.values()[CompressionType.MPPC5.getTypeId()];
		configure(type);
	}
	
	/** This configures decompressor with desired compression type,
	 * reallocating byte arrays to correct sizes etc. */
	private void configure(CompressionType type)
		throws DecompressionException
	{
		int pos;
		// History sizes are 8192 and 65536 for MPPC, 65536 for NCRUSH and 2000000 for XCRUSH,
		// matching the XCRUSH window size.
		switch(type.getTypeId())
		{
			case 0:
				pos = 8192;
				break;
			case 1:
				pos = 65536;
				break;
			case 2:
				pos = 65536;
				// Any earlier NCRUSH or XCRUSH state is replaced, so switching type loses all
				// history.
				if (ncrushState == null)
					ncrushState = new NcrushHistory();
				else
				{
					ncrushState.buffer = null;
					ncrushState.recentDistances = null;
					ncrushState = new NcrushHistory();
				}
				break;
			case 3:
				pos = 2000000;
				if (xcrushState == null)
					xcrushState = new CompressionContext(this);
				else {
					xcrushState.window = null;
					xcrushState = new CompressionContext(this);
				}
				break;
			default://illegal compression type
			    throw new DecompressionException("Bad MPPC compression type: " + type);
		} //end switch
		
		Logger.log("Compression: " + type, packetLog);
		activeType = type.getTypeId();
		historyBuffer = new byte[pos];
		// savedHistory has the same length as historyBuffer. The XCRUSH reset copies windowSize
		// bytes from it, and the NCRUSH reset copies the whole NCRUSH buffer from it, so both need
		// it to be at least that long.
		savedHistory = new byte[pos];
		Arrays.fill(savedHistory, (byte)0);
		dictionary  = new byte[32768];
		Arrays.fill(dictionary, (byte)0);
		historyPos = 0;
	}
	
	/**Decompresses size bytes read from the packet's current position.
	 * 
	 * @param packet compressed packet, it is not modified (the bytes are copied first)
	 * @param size number of compressed bytes
	 * @param openBracket compression flags of the packet; the low 4 bits select the compression type
	 * @param output receives the decompressed array, the compressed input copy and an int[3] with the flags,
	 * the decompressed size and the decompressed offset
	 */
	public final HeapByteBuffer decompress(HeapByteBuffer packet, int size, int openBracket, Object[] output)
		throws DecompressionException
	{
		CompressionType type;
		try
		{
			// Only values 0 to 3 are valid. Values 4 to 15 raise IndexOutOfBoundsException, which
			// is rethrown below. Example: flags 0x21 select type 1, MPPC5.
			type = CompressionType.values()[openBracket & 0xf];
			// Reconfiguration happens only on a type change; packets of the same type keep the
			// history.
			if (activeType != type.getTypeId())	configure(type);
		}
		catch(IndexOutOfBoundsException e)
		{
			//catch exception if we encounter illegal compression type number
			throw new DecompressionException("Unknown compression type: " + e.getMessage());
		}
		
		byte[] output_array;
		byte[] inputBufArray;
		inputBufArray = new byte[size];
		packet.readBytes(inputBufArray, 0, packet.getPosition(), size);

		switch(type.getTypeId())
		{
			case 0:
			case 1:
				output_array = decodeMppc(inputBufArray, size, openBracket, 0);
				break;
			case 2:
				output_array = decodeNcrush(inputBufArray, size, openBracket);
				break;
			case 3:
				// XCRUSH data needs at least its two flag bytes.
				if (size < 2)
				{
					logAndThrow("Xcrush_dec: -1000");
					output_array = inputBufArray;
					break;
				}
				//the first two bytes hold the xcrush flags and the flags of the inner MPPC stage
				int flags = inputBufArray[0] & 0xff;
				int flags2 = inputBufArray[1] & 0xff;
				int start = 2;
				// From here on, size counts only the bytes after the two flag bytes, which start
				// at offset 2.
				size -= 2;
				// Clear the sliding window when the packet flags ask for it
				if ((openBracket & 0x80) != 0)
				{
					System.arraycopy(savedHistory, 0, xcrushState.window, 0, xcrushState.windowSize);
					xcrushState.writePos = 0;
				}
				byte[] packetdata;
				int packetsize;
				// The inner stage is decoded only when its compressed bit 0x20 is set. Its output
				// offset and size then replace start and packetsize, and packetdata points into
				// the inner history buffer.
				if ((flags2 & 0x20) != 0)
				{
					byte[] mppc_output = xcrushState.inner.decodeMppc(inputBufArray, size, flags2, start);
					packetdata = mppc_output;
					start = xcrushState.inner.resultInfo[1];
					packetsize = xcrushState.inner.resultInfo[0];
				}
				else
				{
					packetdata = inputBufArray;
					packetsize = size;
				}
				// This runs on this decompressor, so its resultInfo, not the inner one, describes
				// the final output.
				byte[] xcrush_output = decodeXcrush(packetdata, packetsize, flags, start);
				output_array = xcrush_output;
				break;
			default://illegal compression type
		    	throw new DecompressionException("Failed to decompress packet: Compression type " + String.format("0x%x", type.getTypeId()) + " is not supported.");
		}
		
	output[0] = output_array;
	output[1] = inputBufArray;
	// The caller must supply output with at least 3 slots, and output[2] must already hold an
	// int[] of at least 3 elements.
	int[] rinfo = (int[])output[2];
	rinfo[0] = openBracket;
	rinfo[1] = resultInfo[0];
	rinfo[2] = resultInfo[1];
	
	HeapByteBuffer decompressed = new HeapByteBuffer(output_array, resultInfo[1], resultInfo[0]);
	decompressed.setMark(decompressed.getSize());
	decompressed.setLimit(decompressed.getPosition());
	return decompressed;
	}
	
	/**
	 * Always throws after logging.
	 */
	private void logAndThrow(String error) throws DecompressionException {
		Logger.log(error, packetLog);
		throw new DecompressionException(error);
	}

	/**
	 * Returns data itself, not a copy. When data is a history buffer or window, the caller must
	 * read the result before the next packet overwrites it.
	 */
	private byte[] returnResult(byte[] data, int position, int size)
	{
	    resultInfo[0] = size;
		resultInfo[1] = position;
		return data;
	}
	
	/**
	 * Decodes inputBuf[off, off+size) into historyBuffer. Flag 0x20 means compressed, 0x40
	 * restarts writing at 0 but keeps the contents, and 0x80 also zeroes the history. Flag bit 0
	 * selects 64k rather than 8k encoding.
	 */
	private byte[] decodeMppc(byte[] inputBuf, int size, int openBracket, int off) throws DecompressionException
	{
		int offset = off;
		int bitForShift = 0;//number of valid bits held in result
		int compressionType = (openBracket & 1) != 0 ? 1 : 0;//1 = 64k history, 0 = 8k history
		int prefixBits = 3;
		int lengthPrefixMax = 14;
		int lengthBitsBase = 16;
		int maskLimit = 65535;
		if (compressionType == 0)
		{
			prefixBits = 2;
			lengthPrefixMax = 11;
			lengthBitsBase = 13;
			maskLimit = 8191;
		}
		
		// Uncompressed data is returned in place and is not added to the history.
		if ((openBracket & 0x20) == 0) return returnResult(inputBuf, off, size);
		if ((openBracket & 0x40) != 0) historyPos = 0;
		if ((openBracket & 0x80) != 0)
		{
			System.arraycopy(savedHistory, 0, historyBuffer, 0, historyBuffer.length);
			historyPos = 0;
		}
		
		int index = historyPos;
		// Bits are consumed from the top, so the sign bit is the next bit and result >= 0 tests
		// for a 0 bit without shifting.
		int result = index;//bit accumulator, the next bits to decode are the most significant ones
		int outIndex = index;
		int cachedIndex = index;

		if (size <= 0) throw new DecompressionException(this.errorMessage + ": compression length is 0");
		int endOffset = size + offset;
		while (true)
		{
			if (bitForShift == 0)
			{
				if (offset >= endOffset) break;
				result = (inputBuf[offset++] & 0xff) << 24;
				bitForShift = 8;
			}

			if (result >= 0)
			{//bit 0: literal byte below 0x80
				if (bitForShift < 8)
				{
					if (offset >= endOffset)
					{
						// At the end of input, fewer than 8 bits remain. They must be zero
						// padding; anything else would be a truncated literal.
						if (result != 0) throw new DecompressionException(errorMessage);
						break;
					}
					// Example: with 3 valid bits, the new byte lands just below them, in bits 28
					// down to 21.
					result |= (inputBuf[offset++] & 0xff) << 24 - bitForShift;
					bitForShift += 8;
				}
				if (outIndex >= historyBuffer.length)
					throw new DecompressionException(errorMessage);
				// The leading 0 flag bit doubles as bit 7 of the literal, so the top 8 bits are
				// the byte as is.
				historyBuffer[outIndex++] = (byte)(result >>> 24);
				result <<= 8;
				bitForShift -= 8;
				continue;
			}

			int literalBits = result << 1;
			if (--bitForShift == 0)
			{
				if (offset >= endOffset) throw new DecompressionException(errorMessage);
				literalBits = (inputBuf[offset++] & 0xff) << 24;
				bitForShift = 8;
			}

			if (literalBits >= 0)
			{//bits 10: literal byte of 0x80 or above
				if (bitForShift < 8)
				{
					if (offset >= endOffset) throw new DecompressionException(errorMessage);
					literalBits |= (inputBuf[offset++] & 0xff) << 24 - bitForShift;
					bitForShift += 8;
				}
				if (outIndex >= historyBuffer.length)
					throw new DecompressionException(errorMessage);
				// After the first 1 is shifted out, the top bit is the 0 flag, and OR-ing 0x80
				// restores bit 7. Example: 10 1000001 gives 0xC1.
				historyBuffer[outIndex++] = (byte)(literalBits >>> 24 | 0x80);
				result = literalBits << 8;
				bitForShift -= 8;
				continue;
			}

			//bits 11: copy tuple, first the copy offset
			int copyBits = literalBits << 1;
			// At least prefixBits valid bits are needed to pick the offset prefix.
			if (--bitForShift < prefixBits)
			{
				if (offset >= endOffset) throw new DecompressionException(errorMessage);
				copyBits |= (inputBuf[offset++] & 0xff) << 24 - bitForShift;
				bitForShift += 8;
			}
			
			int prefixLength;
			int offsetShift;
			int offsetBase;
			int offsetBits;
			if (compressionType != 0)
			{
				// offsetBits counts the prefix plus the value bits, and offsetShift leaves only
				// the value. For 64k: 111 with 6 bits gives 0-63, 110 with 8 bits gives 64-319, 10
				// with 11 bits gives 320-2367, and 0 with 16 bits gives 2368 and up. Example: 110
				// 00000101 gives 69.
				switch (copyBits >>> 29)
				{
					case 4:
					case 5:
						prefixLength = 2;
						offsetShift = 21;
						offsetBase = 320;
						offsetBits = 13;
						break;
					case 6:
						prefixLength = 3;
						offsetShift = 24;
						offsetBase = 64;
						offsetBits = 11;
						break;
					case 7:
						prefixLength = 3;
						offsetShift = 26;
						offsetBase = 0;
						offsetBits = 9;
						break;
					default:
						prefixLength = 1;
						offsetShift = 16;
						offsetBase = 2368;
						offsetBits = 17;
						break;
				}
			}
			else
			{
				switch (copyBits >>> 30)
				{
					case 2:
						prefixLength = 2;
						offsetShift = 24;
						offsetBase = 64;
						offsetBits = 10;
						break;
					case 3:
						prefixLength = 2;
						offsetShift = 26;
						offsetBase = 0;
						offsetBits = 8;
						break;
					default:
						prefixLength = 0;
						offsetShift = 18;
						offsetBase = 320;
						offsetBits = 14;
						break;
				}
			}

			for (; bitForShift < offsetBits; bitForShift += 8)
			{
				if (offset >= endOffset) throw new DecompressionException(errorMessage);
				copyBits |= (inputBuf[offset++] & 0xff) << 24 - bitForShift;
			}
			int shifted = copyBits << prefixLength;
			int copyOffset = (shifted >>> offsetShift) + offsetBase;
			// This drops the offset value bits, so together with the prefix shift all offsetBits
			// are consumed.
			int lengthBits = shifted << offsetBits - prefixLength;
			bitForShift -= offsetBits;
			if (bitForShift == 0)
			{
				if (offset >= endOffset) throw new DecompressionException(errorMessage);
				lengthBits = (inputBuf[offset++] & 0xff) << 24;
				bitForShift = 8;
			}

			//then the length of match: a run of 1 bits, a 0 bit and as many value bits as the run was long
			int copyLength;
			if (lengthBits >= 0)
			{
				copyLength = 3;
				result = lengthBits << 1;
				bitForShift--;
			}
			else
			{
				// A run of k one bits and a 0 is followed by k+1 value bits, and the length is
				// 2^(k+1) + value. Example: 110 101 gives 8 + 5 = 13.
				int count = lengthPrefixMax;
				do
				{
					lengthBits <<= 1;
					if (--bitForShift == 0)
					{
						if (offset >= endOffset) throw new DecompressionException(errorMessage);
						lengthBits = (inputBuf[offset++] & 0xff) << 24;
						bitForShift = 8;
					}
				} while (lengthBits < 0 && --count != 0);
				int lengthBitCount = lengthBitsBase - count;
				int valueBits = lengthBits << 1;
				bitForShift--;
				for (; bitForShift < lengthBitCount; bitForShift += 8)
				{
					if (offset >= endOffset) throw new DecompressionException(errorMessage);
					valueBits |= (inputBuf[offset++] & 0xff) << 24 - bitForShift;
				}
				// The mask keeps the top lengthBitCount bits, and the OR adds the implicit leading
				// one.
				copyLength = valueBits >>> 32 - lengthBitCount & ~(-1 << lengthBitCount) | 1 << lengthBitCount;
				result = valueBits << lengthBitCount;
				bitForShift -= lengthBitCount;
			}

			// A match must end inside historyBuffer, so output never wraps.
			if (outIndex + copyLength >= historyBuffer.length)
				throw new DecompressionException(errorMessage);

			// The source wraps at the history size (8191 or 65535 mask). Example: 64k mode,
			// outIndex 100, offset 200 gives 65436.
			int copySource = outIndex - copyOffset & maskLimit;
			int copyEnd = copyLength + copySource;
			if (copyEnd > historyBuffer.length)
				throw new DecompressionException(errorMessage);
			//byte by byte, so overlapping copies repeat the pattern
			while (copySource < copyEnd)
			{
				historyBuffer[outIndex++] = historyBuffer[copySource++];
			}
		}

		// The next packet continues after this output. The returned slice is [cachedIndex,
		// outIndex).
		historyPos = outIndex;
		return returnResult(historyBuffer, cachedIndex, outIndex - cachedIndex);
	}

	/**
	 * Decodes into ncrushState.buffer below ncrushState.limit. Flag 0x40 keeps the last 32k at the
	 * front, 0x80 zeroes the history and the distance cache, and both run before the uncompressed
	 * check below.
	 */
	private byte[] decodeNcrush(byte[] inputBuf, int size, int openBracket) throws DecompressionException
	{
		byte[] historyBuffer2 = ncrushState.buffer;
		int limit = ncrushState.limit;
		if ((openBracket & 0x40) != 0)
		{
			int excess;
			// Sliding with flag 0x40 needs at least 32768 bytes of history.
			if ((excess = ncrushState.position - 32768) < 0)
			{
				logAndThrow("Ncrush_dec: -1002:" + excess);
				return inputBuf;
			}

			if (excess != 0)
			{
				//keep the last 32k of history at the start of the buffer
				System.arraycopy(historyBuffer2, ncrushState.position - 32768, historyBuffer2, 0, 32768);
				ncrushState.position = 32768;
				// The 32k after the kept history are overwritten from dictionary, which configure
				// zero-fills.
				System.arraycopy(dictionary, 0, historyBuffer2, 32768, 32768);
			}
		}

		if ((openBracket & 0x80) != 0)
		{
			ncrushState.position = 0;
			System.arraycopy(savedHistory, 0, historyBuffer2, 0, historyBuffer2.length);
			for (int i = 0; i < ncrushState.recentDistances.length; i++) ncrushState.recentDistances[i] = 0;
		}

		/**Index in historyBuffer2 where the next byte is written */
		int result = ncrushState.position;
		// A compressed packet must have at least 4 bytes. They are loaded little-endian without a
		// length check.
		if ((openBracket & 0x20) == 0) return returnResult(inputBuf, 0, size);

		// bits is an LSB-first buffer holding bitsLeft valid bits. It is refilled when below 16,
		// with two bytes at a time, or one at the end of input.
		int bitsLeft = 32;
		int inPos = 0;
		int bits = inputBuf[inPos++] & 0xff;
		bits |= (inputBuf[inPos++] & 0xff) << 8;
		bits |= (inputBuf[inPos++] & 0xff) << 16;
		bits |= (inputBuf[inPos++] & 0xff) << 24;
		int symbol;
		while (true)
		{
			//literal, end of block or copy symbol
			int literalIndex = bits & (bitMasks[29] & 0xff | (bitMasks[30] & 0xff) << 8);
			symbol = literalLookup[literalIndex] & 0xfff;
			int symbolBits = literalLookup[literalIndex] >>> 12;
			bits >>>= symbolBits;
			if ((bitsLeft -= symbolBits) < 16)
			{
				if (inPos + 1 >= size)
				{
					if (inPos >= size)
					{
						// bitsLeft below zero means the symbol used bits that were never loaded.
						if (bitsLeft < 0)
						{
							logAndThrow("Ncrush_dec: -11");
							return inputBuf;
						}
					}
					else
					{
						bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
						bitsLeft += 8;
					}
				}
				else
				{
					bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
					bitsLeft += 16;
				}
			}

			// Symbols 0-255 are literals, 256 ends the block, 257-288 are offset codes, and
			// 289-292 select a cached offset.
			if (symbol <= 255)
			{
				if (result >= limit)
				{
					logAndThrow("Ncrush_dec: -1003");
					return inputBuf;
				}
				// The low 8 bits of the entry are the literal itself.
				historyBuffer2[result++] = (byte)literalLookup[literalIndex];
				continue;
			}

			if (symbol == 256) break;

			int offsetIndex;
			int copyOffset;
			int copyLength;
			if ((offsetIndex = symbol - 257) > 31)
			{
				//copy offset taken from the cache of recent distances
				int cacheIndex;
				// Only four cached offsets exist, indexes 0 to 3.
				if ((cacheIndex = symbol - 289) > 3)
				{
					logAndThrow("Ncrush_dec: -1004");
					return inputBuf;
				}
				copyOffset = ncrushState.recentDistances[cacheIndex];

				int lengthIndex = bits & (bitMasks[21] & 0xff | (bitMasks[22] & 0xff) << 8);
				int lengthCode = distanceLookup[lengthIndex] & 0xfff;
				int lengthCodeBits = distanceLookup[lengthIndex] >>> 12;
				bits >>>= lengthCodeBits;
				if ((bitsLeft -= lengthCodeBits) < 16)
				{
					if (inPos + 1 >= size)
					{
						if (inPos >= size)
						{
							if (bitsLeft < 0)
							{
								logAndThrow("Ncrush_dec: -12");
								return inputBuf;
							}
						}
						else
						{
							bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
							bitsLeft += 8;
						}
					}
					else
					{
						bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
						bitsLeft += 16;
					}
				}

				copyLength = distanceBase[lengthCode];
				// Only length codes above 7 carry extra bits.
				if (lengthCode > 7)
				{
					int extraBits = distanceExtraBits[lengthCode];
					// The mask for n extra bits is read from bytes 2n+3 and 2n+4. Example: 2 extra
					// bits use bytes 7 and 8.
					int maskIndex = 2 * extraBits + 3;
					int extra = bits & (bitMasks[maskIndex] & 0xff | (bitMasks[maskIndex + 1] & 0xff) << 8);
					bits >>>= extraBits;
					bitsLeft -= extraBits;
					copyLength += extra;
					if (bitsLeft < 16)
					{
						if (inPos + 1 >= size)
						{
							if (inPos >= size)
							{
								if (bitsLeft < 0)
								{
									logAndThrow("Ncrush_dec: -13");
									return inputBuf;
								}
							}
							else
							{
								bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
								bitsLeft += 8;
							}
						}
						else
						{
							bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
							bitsLeft += 16;
						}
					}
				}

				//move the used distance to the front of the cache
				int swap = ncrushState.recentDistances[cacheIndex];
				ncrushState.recentDistances[cacheIndex] = ncrushState.recentDistances[0];
				ncrushState.recentDistances[0] = swap;
			}
			else
			{
				int offsetBase;
				// Offset codes 0-3 carry no extra bits. The offset is base minus 1.
				copyOffset = (offsetBase = lengthBase[offsetIndex]) - 1;
				if (offsetIndex > 3)
				{
					int extraBits = lengthExtraBits[offsetIndex];
					int maskIndex = 2 * extraBits + 3;
					copyOffset = offsetBase + (bits & (bitMasks[maskIndex] & 0xff | (bitMasks[maskIndex + 1] & 0xff) << 8)) - 1;
					bits >>>= extraBits;
					if ((bitsLeft -= extraBits) < 16)
					{
						if (inPos + 1 >= size)
						{
							if (inPos >= size)
							{
								if (bitsLeft < 0)
								{
									logAndThrow("Ncrush_dec: -14");
									return inputBuf;
								}
							}
							else
							{
								bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
								bitsLeft += 8;
							}
						}
						else
						{
							bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
							bitsLeft += 16;
						}
					}
				}

				int lengthIndex = bits & (bitMasks[21] & 0xff | (bitMasks[22] & 0xff) << 8);
				int lengthCode = distanceLookup[lengthIndex] & 0xfff;
				int lengthCodeBits = distanceLookup[lengthIndex] >>> 12;
				bits >>>= lengthCodeBits;
				if ((bitsLeft -= lengthCodeBits) < 16)
				{
					if (inPos + 1 >= size)
					{
						if (inPos >= size)
						{
							if (bitsLeft < 0)
							{
								logAndThrow("Ncrush_dec: -16");
								return inputBuf;
							}
						}
						else
						{
							bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
							bitsLeft += 8;
						}
					}
					else
					{
						bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
						bitsLeft += 16;
					}
				}

				copyLength = distanceBase[lengthCode];
				if (lengthCode > 7)
				{
					int extraBits = distanceExtraBits[lengthCode];
					int maskIndex = 2 * extraBits + 3;
					int extra = bits & (bitMasks[maskIndex] & 0xff | (bitMasks[maskIndex + 1] & 0xff) << 8);
					bits >>>= extraBits;
					bitsLeft -= extraBits;
					copyLength += extra;
					if (bitsLeft < 16)
					{
						if (inPos + 1 >= size)
						{
							if (inPos >= size)
							{
								if (bitsLeft < 0)
								{
									logAndThrow("Ncrush_dec: -16");
									return inputBuf;
								}
							}
							else
							{
								bits += (inputBuf[inPos++] & 0xff) << bitsLeft;
								bitsLeft += 8;
							}
						}
						else
						{
							bits += (inputBuf[inPos++] & 0xff | (inputBuf[inPos++] & 0xff) << 8) << bitsLeft;
							bitsLeft += 16;
						}
					}
				}

				//push the new distance onto the cache of recent distances
				ncrushState.recentDistances[3] = ncrushState.recentDistances[2];
				ncrushState.recentDistances[2] = ncrushState.recentDistances[1];
				ncrushState.recentDistances[1] = ncrushState.recentDistances[0];
				ncrushState.recentDistances[0] = copyOffset;
			}

			// The 16-bit wrapped source is used only for the bounds check. The copy itself uses
			// copyIndex.
			int wrappedSource = result - copyOffset & 0xffff;
			int remaining = copyLength;
			if (copyLength < 2)
			{
				logAndThrow("Ncrush_dec: -1005");
				return inputBuf;
			}

			// Both source and destination must leave room for the whole copy below limit.
			if (wrappedSource >= limit - remaining || result >= limit - remaining)
			{
				logAndThrow("Ncrush_dec: -1006 >>>> " + wrappedSource + ":" + result + " >>>> " + (limit - remaining));
				return inputBuf;
			}

			int copyIndex = result - copyOffset;
			int repeatIndex = 0;
			// First up to copyOffset bytes are copied directly, and the rest repeats them.
			// Example: offset 2, length 5 from "ab" gives "ababa".
			int firstPart = remaining > copyOffset ? copyOffset : remaining;
			if (copyIndex >= 0)
			{
				int firstEnd = firstPart + result;
				while (result < firstEnd)
				{
					historyBuffer2[result++] = historyBuffer2[copyIndex++];
				}
				//a copy longer than its offset repeats the copied pattern
				int copyEnd = remaining + (result - copyOffset);
				while (result < copyEnd)
				{
					repeatIndex = repeatIndex >= copyOffset ? 0 : repeatIndex;
					historyBuffer2[result++] = historyBuffer2[copyIndex + repeatIndex++];
				}
				continue;
			}

			//the source lies before the start of the buffer, so it is read from its end
			int wrapIndex = limit - (copyOffset - result);
			wrapIndex++;
			for (; firstPart > 0 && wrapIndex <= limit; firstPart--)
			{
				historyBuffer2[result++] = historyBuffer2[wrapIndex++];
			}
			for (; remaining > copyOffset; remaining--)
			{
				repeatIndex = repeatIndex >= copyOffset ? 0 : repeatIndex;
				historyBuffer2[result++] = historyBuffer2[repeatIndex++];
			}
		} // end while true

		if (symbol != 256)
		{
			logAndThrow("Ncrush_dec: -17");
		  	return inputBuf;
		}
		
		// The returned slice runs from the old position to the new one, which the next packet
		// continues from.
		int startIndex = ncrushState.position;
		ncrushState.position = result;
		return returnResult(historyBuffer2, startIndex, result - startIndex);
	}

	/**
	 * Rebuilds packet output in the XCRUSH window, starting at writePos. Flag 0x4 restarts at 0,
	 * 0x2 means all literal, 0x1 means a match list, and neither is an error. The result is
	 * [startPos, writePos).
	 */
	private byte[] decodeXcrush(byte[] packetdata, int packetsize, int flags, int start)
		throws DecompressionException
	{
		if (packetsize <= 0)
		{
			logAndThrow("Xcrush_dec: -1001");
			return packetdata;
		}
		// If we should start writing at the beginning of the write windows, do so
		if ((flags & 0x4) != 0) xcrushState.writePos = 0;
		// size is an end index into packetdata, not a length.
		int size = start + packetsize;
		//The Window to write to decompressed data to
		byte[] windowToCopyTo = xcrushState.window;
		// The size of the Window
		int bytesToWriteToWindow = xcrushState.windowSize;
		// Position in the Window where this packet's data starts
		int writePos;
		xcrushState.startPos = writePos = xcrushState.writePos;
		byte[] decompressedData;
		// Position of the literal data in the input
		int inputIndex;
		if ((flags & 0x2) != 0)
		{
			// Packet contains no matches, all of it is literal data
			decompressedData = packetdata;
			inputIndex = start;
		}
		else if ((flags & 0x1) != 0)
		{
			if (packetsize < 2)
			{
				logAndThrow("Xcrush_dec: -1003");
				return packetdata;
			}
			// The packet starts with the number of match entries
			int cacheIndex = (packetdata[start] & 0xff) | ((packetdata[start + 1] & 0xff) << 8);
			start = start + 2;
			// Each match entry has 8 bytes:
			// 0-1: uint16 length of the match
			// 2-3: uint16 output offset at which the match is inserted
			// 4-7: uint32 offset of the match source in the window
			// The literal data follows the match entries
			inputIndex = start + (cacheIndex << 3);

			if (inputIndex > size)
			{
				logAndThrow("Xcrush_dec: -1004");
				return packetdata;
			}
			// Add every compression segment to our buffer
			int nextOffsetToAdd = 0;
			decompressedData = packetdata;
			for (int i = 0; i < cacheIndex; i++)
			{
				int currentBlockSize = packetdata[start++] & 0xff | (packetdata[start++] & 0xff) << 8;
				// The offset controls where in the segment the data is going to be added
				int offsetToWriteTo = packetdata[start++] & 0xff | (packetdata[start++] & 0xff) << 8;
				// Position in the cache input buffer
				int cacheInputBufferPos = packetdata[start++] & 0xff |
				                          (packetdata[start++] & 0xff) << 8 |
				                          (packetdata[start++] & 0xff) << 16 |
				                          (packetdata[start++] & 0xff) << 24;
				// Entries must be in ascending output offset. Offsets are relative to this
				// packet's output, not the window.
				if (offsetToWriteTo < nextOffsetToAdd)
				{
					logAndThrow("Xcrush_dec: -1005");
					return packetdata;
				}
				if (currentBlockSize > bytesToWriteToWindow)
				{
					logAndThrow("Xcrush_dec: -1006");
					return packetdata;
				}
				if (cacheInputBufferPos < 0 || cacheInputBufferPos > bytesToWriteToWindow)
				{
					logAndThrow("Xcrush_dec: -1007");
					return packetdata;
				}

				// How many literal bytes come before the match
				int copySize = offsetToWriteTo - nextOffsetToAdd;

				// The >= comparisons keep writePos strictly below the window size.
				if (offsetToWriteTo - nextOffsetToAdd > bytesToWriteToWindow
				    || inputIndex + copySize > size
				    || writePos + copySize >= bytesToWriteToWindow)
				{
					logAndThrow("Xcrush_dec: -1008");
					return packetdata;
				}
				// First, add the literal bytes from the source buffer
				if (copySize > 0)
				{
					System.arraycopy(decompressedData, inputIndex, windowToCopyTo, writePos, copySize);
					writePos += copySize;
					inputIndex += copySize;
					nextOffsetToAdd += copySize;
				}
				// The match source must also end inside the window.
				if (writePos + currentBlockSize >= bytesToWriteToWindow || cacheInputBufferPos + currentBlockSize >= bytesToWriteToWindow)
				{
					logAndThrow("Xcrush_dec: -1011");
					return packetdata;
				}
				// Add currentBlockSize number of bytes from the window to the new data
				for (int z = 0; z < currentBlockSize; z++)
				{
					// Byte by byte, so a source overlapping the destination repeats bytes written
					// earlier in this packet.
					windowToCopyTo[writePos++] = windowToCopyTo[cacheInputBufferPos + z];
				}
				nextOffsetToAdd += currentBlockSize;
				writePos += 0;
			}
		}
		else
		{
			logAndThrow("Xcrush_dec: -1002");
			return packetdata;
		}

		// If there is still stuff to add in the input buffer (uncompressed segment of input buffer), add it
		if (inputIndex < size)
		{
			int copySize = size - inputIndex;
			// Bail if we're going to overflow the buffer we are writing to
			if (writePos + copySize >= bytesToWriteToWindow)
			{
				logAndThrow("Xcrush_dec: -1012");
				return packetdata;
			}
			System.arraycopy(decompressedData, inputIndex, windowToCopyTo, writePos, copySize);
			writePos += copySize;
		}

	// The next packet appends here unless flag 0x4 or a 0x80 reset restarts at 0.
	xcrushState.writePos = writePos;
	return returnResult(windowToCopyTo, xcrushState.startPos, writePos - xcrushState.startPos);
	}
}
