package app.compression;

/**
 * History of the RDP 6.0 bulk decompressor (NCRUSH): the 64 KB sliding window, the write
 * position and the four most recently used copy offsets.
 */
public final class NcrushHistory {
	/** The window. */
	public byte[] buffer = new byte[65536];
	/** The copy-offset cache (most recent first). */
	public int[] recentDistances = new int[4];
	/** Where the next decompressed byte goes. */
	public int position = 0;
	/** The last valid index of the window. */
	public int limit = 65535;
}
