/*
 * Holds the XCRUSH sliding window of 2000000 bytes with its write positions, plus an inner
 * PacketDecompressor reset to 64k MPPC for the inner stage.
 */
package app.compression;

/**Xcrush sliding window state, with an inner MPPC decompressor */
public final class CompressionContext
{
	int startPos = 0;
	int writePos = 0;
	private int unusedFlag = 0;
	int windowSize;
	byte[] window;
	public PacketDecompressor inner = null;

	public CompressionContext(PacketDecompressor parent)
	{
		windowSize = 2000000;
		window = new byte[windowSize];
		for (int i = 0; i < window.length; i++) window[i] = 0;
		try
		{
			inner = new PacketDecompressor(parent);
			inner.reset();
		}
		catch (Exception dec)
		{
		}
	}
}
