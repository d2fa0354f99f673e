/*
 * Abstract contract that PacketDecompressor implements to turn a compressed packet buffer into
 * decompressed data.
 */
package app.compression;

import app.imaging.HeapByteBuffer;

public abstract class Decompressor
{
	public abstract HeapByteBuffer decompress(HeapByteBuffer decoded, int size,
	    int operationType, Object[] output) throws DecompressionException;;
}
