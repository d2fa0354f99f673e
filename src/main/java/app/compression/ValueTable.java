package app.compression;

/**
 * The literal/end-of-block/copy-offset Huffman lookup of the RDP 6.0 bulk compression (NCRUSH,
 * MS-RDPEGDI 3.1.8.1.4.1), built from the code lengths of its 294 symbols: the codes are the
 * canonical Huffman codes of those lengths, read least significant bit first.
 */
public final class ValueTable {
	/** Code lengths of the 294 literal, end-of-block and copy-offset symbols (HuffLengthLEC). */
	static final int[] LEC_CODE_LENGTHS = { 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 8, 9, 9, 9, 9, 8,
			8, 9, 9, 9, 9, 9, 9, 8, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 10, 9, 10, 10, 10, 9, 9, 10, 9, 10, 9, 10, 9, 9, 9,
			10, 10, 9, 10, 9, 9, 8, 9, 9, 9, 9, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10,
			10, 9, 10, 10, 10, 10, 10, 10, 8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10,
			10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 9, 7, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 9,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 13,
			10, 10, 10, 10, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 9,
			10, 10, 10, 10, 10, 9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 8, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 9, 9, 8, 7,
			13, 13, 7, 7, 10, 7, 7, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 5, 6,
			7, 7, 13 };

	/** Lookup on the next 13 bits: symbol | code length << 12. */
	public static final int[] values = build(LEC_CODE_LENGTHS, 13);

	private ValueTable() {
	}

	/**
	 * Builds a lookup table on the next bits input bits (least significant first) from code
	 * lengths: canonical codes in order of length, then symbol, stored bit-reversed and repeated
	 * for every value of the bits after the code.
	 */
	static int[] build(int[] lengths, int bits) {
		int[] table = new int[1 << bits];
		int code = 0;
		int previous = 0;
		for (int length = 1; length <= bits; length++) {
			for (int symbol = 0; symbol < lengths.length; symbol++) {
				if (lengths[symbol] != length) {
					continue;
				}
				if (previous != 0) {
					code <<= length - previous;
				}
				previous = length;
				int reversed = 0;
				for (int i = 0; i < length; i++) {
					reversed = (reversed << 1) | ((code >> i) & 1);
				}
				for (int high = 0; high < (1 << (bits - length)); high++) {
					table[reversed | (high << length)] = symbol | (length << 12);
				}
				code++;
			}
		}
		return table;
	}
}
