package app.compression;

/**
 * Tables of the RDP 6.0 bulk compression (NCRUSH, MS-RDPEGDI 3.1.8.1.4.1) besides the
 * literal/copy-offset lookup in ValueTable: the length-of-match Huffman lookup, bit masks and the
 * extra-bits and base tables. As PacketDecompressor reads them, the "length" tables hold the copy
 * offset values and the "distance" tables the length-of-match values.
 */
public final class CrushTables {
	/** Code lengths of the 32 length-of-match symbols (HuffLengthLOM). */
	static final int[] LOM_CODE_LENGTHS = { 4, 2, 3, 4, 3, 4, 4, 5, 4, 5, 5, 6, 6, 7, 7, 8, 7, 8, 8, 9, 9, 8, 9, 9,
			9, 9, 9, 9, 9, 9, 9, 9 };

	/** Length-of-match lookup on the next 9 bits: symbol | code length << 12. */
	public static final int[] distanceLookup = ValueTable.build(LOM_CODE_LENGTHS, 9);

	/**
	 * Masks of n low bits as little-endian 16-bit pairs at 2n+3 and 2n+4, for n = 0 to 16 (the
	 * first three bytes are not used).
	 */
	public static final int[] bitMasks = new int[39];

	/** Extra bits of the 32 copy-offset codes (CopyOffsetBitsLUT). */
	public static final int[] lengthExtraBits = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
			10, 11, 11, 12, 12, 13, 13, 14, 14 };

	/** Base values of the 32 copy-offset codes (CopyOffsetBaseLUT). */
	public static final int[] lengthBase = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
			769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577, 32769, 49153 };

	/** Extra bits of the 30 length-of-match codes (LOMBitsLUT). */
	public static final int[] distanceExtraBits = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
			4, 4, 6, 6, 8, 8, 14, 14 };

	/** Base values of the 30 length-of-match codes (LOMBaseLUT). */
	public static final int[] distanceBase = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 22, 26, 30, 34, 42, 50,
			58, 66, 82, 98, 114, 130, 194, 258, 514, 2, 2 };

	static {
		for (int n = 0; n <= 16; n++) {
			int mask = (1 << n) - 1;
			bitMasks[2 * n + 3] = mask & 0xFF;
			bitMasks[2 * n + 4] = (mask >> 8) & 0xFF;
		}
		bitMasks[37] = 0xFF;
		bitMasks[38] = 0xFF;
	}

	private CrushTables() {
	}
}
