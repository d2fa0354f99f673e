package app.imaging;

/**
 * Decoders for RDP bitmap data: the interleaved RLE of 8 to 24 bits per pixel (MS-RDPBCGR
 * 2.2.9.1.1.3.1.2.4), the RDP 6.0 planar codec of 32 bits per pixel (MS-RDPEGDI 2.2.2.5.1), and
 * uncompressed data. Results are RGB pixels with row 0 at the top.
 */
public final class BitmapCodec {

	private BitmapCodec() {
	}

	/** Converts a raw pixel value of the given depth to RGB. */
	public static int toRgb(int value, int bpp, int[] palette) {
		switch (bpp) {
		case 8:
			return palette != null ? palette[value & 0xFF] : ((value & 0xFF) * 0x010101);
		case 15: {
			int r = (value >> 10) & 0x1F, g = (value >> 5) & 0x1F, b = value & 0x1F;
			return ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
		}
		case 16: {
			int r = (value >> 11) & 0x1F, g = (value >> 5) & 0x3F, b = value & 0x1F;
			return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		default:
			return value & 0xFFFFFF;
		}
	}

	/** Converts a colour field of a drawing order to RGB (24/32 bpp fields are red first). */
	public static int orderColor(int value, int bpp, int[] palette) {
		if (bpp >= 24) {
			return ((value & 0xFF) << 16) | (value & 0xFF00) | ((value >> 16) & 0xFF);
		}
		return toRgb(value, bpp, palette);
	}

	private static int bytesPerPixel(int bpp) {
		return (bpp + 7) / 8;
	}

	/** Decodes uncompressed bottom-up pixel data (rows padded to 4 bytes). */
	public static int[] decodeRaw(byte[] data, int offset, int width, int height, int bpp, int[] palette) {
		int bytes = bytesPerPixel(bpp);
		int stride = width * bytes;
		int padded = (stride + 3) & ~3;
		if (data.length - offset < padded * height && data.length - offset >= stride * height) {
			padded = stride;
		}
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			int src = offset + (height - 1 - y) * padded;
			for (int x = 0; x < width; x++) {
				int p = src + x * bytes;
				if (p + bytes > data.length) {
					return out;
				}
				int v;
				switch (bytes) {
				case 1:
					v = data[p] & 0xFF;
					break;
				case 2:
					v = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
					break;
				case 3:
					v = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16;
					break;
				default:
					v = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16;
					break;
				}
				out[y * width + x] = toRgb(v, bpp, palette);
			}
		}
		return out;
	}

	/** Decodes compressed data of the given depth: planar for 32 bpp, interleaved RLE otherwise. */
	public static int[] decompress(byte[] data, int offset, int length, int width, int height, int bpp,
			int[] palette) {
		if (bpp == 32) {
			return decodePlanar(data, offset, length, width, height);
		}
		int[] raw = decodeInterleaved(data, offset, length, width, height, bytesPerPixel(bpp));
		if (raw == null) {
			return null;
		}
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			int src = (height - 1 - y) * width;
			int dst = y * width;
			for (int x = 0; x < width; x++) {
				out[dst + x] = toRgb(raw[src + x], bpp, palette);
			}
		}
		return out;
	}

	/**
	 * Interleaved RLE into raw pixel values, bottom-up as sent (index 0 is the bottom row); null
	 * when the data is corrupt.
	 */
	public static int[] decodeInterleaved(byte[] in, int offset, int length, int width, int height, int bytes) {
		int[] out = new int[width * height];
		int end = Math.min(in.length, offset + length);
		int p = offset;
		int white = bytes == 1 ? 0xFF : (bytes == 2 ? 0xFFFF : 0xFFFFFF);
		int mix = white;
		int x = width;
		int row = -1;
		int line = -1;
		int prevLine = -1;
		int lastOpcode = -1;
		boolean insertMix = false;
		boolean bicolour = false;
		int colour1 = 0, colour2 = 0;
		int mask = 0, mixMask;
		try {
			while (p < end) {
				int fomMask = 0;
				int code = in[p++] & 0xFF;
				int opcode = code >> 4;
				int count;
				int offsetAdd;
				switch (opcode) {
				case 0xC:
				case 0xD:
				case 0xE:
					opcode -= 6;
					count = code & 0xF;
					offsetAdd = 16;
					break;
				case 0xF:
					opcode = code & 0xF;
					if (opcode < 9) {
						count = (in[p] & 0xFF) | (in[p + 1] & 0xFF) << 8;
						p += 2;
					} else {
						count = opcode < 0xB ? 8 : 1;
					}
					offsetAdd = 0;
					break;
				default:
					opcode >>= 1;
					count = code & 0x1F;
					offsetAdd = 32;
					break;
				}
				if (offsetAdd != 0) {
					boolean isFillOrMix = opcode == 2 || opcode == 7;
					if (count == 0) {
						count = isFillOrMix ? (in[p++] & 0xFF) + 1 : (in[p++] & 0xFF) + offsetAdd;
					} else if (isFillOrMix) {
						count <<= 3;
					}
				}
				switch (opcode) {
				case 0:
					if (lastOpcode == opcode && !(x == width && prevLine < 0)) {
						insertMix = true;
					}
					break;
				case 8:
					colour1 = readPixel(in, p, bytes);
					p += bytes;
					colour2 = readPixel(in, p, bytes);
					p += bytes;
					break;
				case 3:
					colour2 = readPixel(in, p, bytes);
					p += bytes;
					break;
				case 6:
				case 7:
					mix = readPixel(in, p, bytes);
					p += bytes;
					opcode -= 5;
					break;
				case 9:
					mask = 0x03;
					opcode = 0x02;
					fomMask = 3;
					break;
				case 0x0A:
					mask = 0x05;
					opcode = 0x02;
					fomMask = 5;
					break;
				default:
					break;
				}
				lastOpcode = opcode;
				mixMask = 0;
				while (count > 0) {
					if (x >= width) {
						if (row + 1 >= height) {
							return out;
						}
						x = 0;
						row++;
						prevLine = line;
						line = row * width;
					}
					switch (opcode) {
					case 0:
						if (insertMix) {
							out[line + x] = prevLine < 0 ? mix : (out[prevLine + x] ^ mix);
							insertMix = false;
							count--;
							x++;
							if (count <= 0 || x >= width) {
								break;
							}
						}
						while (count > 0 && x < width) {
							out[line + x] = prevLine < 0 ? 0 : out[prevLine + x];
							count--;
							x++;
						}
						break;
					case 1:
						while (count > 0 && x < width) {
							out[line + x] = prevLine < 0 ? mix : (out[prevLine + x] ^ mix);
							count--;
							x++;
						}
						break;
					case 2:
						while (count > 0 && x < width) {
							mixMask = (mixMask << 1) & 0xFF;
							if (mixMask == 0) {
								mask = fomMask != 0 ? fomMask : (in[p++] & 0xFF);
								mixMask = 1;
							}
							if ((mask & mixMask) != 0) {
								out[line + x] = prevLine < 0 ? mix : (out[prevLine + x] ^ mix);
							} else {
								out[line + x] = prevLine < 0 ? 0 : out[prevLine + x];
							}
							count--;
							x++;
						}
						break;
					case 3:
						while (count > 0 && x < width) {
							out[line + x] = colour2;
							count--;
							x++;
						}
						break;
					case 4:
						while (count > 0 && x < width) {
							out[line + x] = readPixel(in, p, bytes);
							p += bytes;
							count--;
							x++;
						}
						break;
					case 8:
						while (count > 0 && x < width) {
							if (bicolour) {
								out[line + x] = colour2;
								bicolour = false;
							} else {
								out[line + x] = colour1;
								bicolour = true;
								count++;
							}
							count--;
							x++;
						}
						break;
					case 0xD:
						while (count > 0 && x < width) {
							out[line + x] = white;
							count--;
							x++;
						}
						break;
					case 0xE:
						while (count > 0 && x < width) {
							out[line + x] = 0;
							count--;
							x++;
						}
						break;
					default:
						return null;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
		return out;
	}

	private static int readPixel(byte[] in, int p, int bytes) {
		switch (bytes) {
		case 1:
			return in[p] & 0xFF;
		case 2:
			return (in[p] & 0xFF) | (in[p + 1] & 0xFF) << 8;
		default:
			return (in[p] & 0xFF) | (in[p + 1] & 0xFF) << 8 | (in[p + 2] & 0xFF) << 16;
		}
	}

	/** RDP 6.0 planar codec (lossless, no chroma subsampling); rows come bottom-up. */
	public static int[] decodePlanar(byte[] in, int offset, int length, int width, int height) {
		int p = offset;
		int header = in[p++] & 0xFF;
		int colorLoss = header & 0x07;
		boolean subsampling = (header & 0x08) != 0;
		boolean rle = (header & 0x10) != 0;
		boolean noAlpha = (header & 0x20) != 0;
		int planeSize = width * height;
		int[][] planes = new int[4][];
		int[] pos = { p };
		try {
			for (int plane = noAlpha ? 1 : 0; plane < 4; plane++) {
				planes[plane] = rle ? rlePlane(in, pos, width, height) : rawPlane(in, pos, planeSize);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
		if (colorLoss != 0 || subsampling) {
			// YCoCg with colour loss: planes are luma, orange chroma and green chroma
			int shift = colorLoss - 1;
			int[] out = new int[planeSize];
			for (int i = 0; i < planeSize; i++) {
				int y = planes[1][i];
				int co = (byte) (planes[2][i] << shift);
				int cg = (byte) (planes[3][i] << shift);
				int t = y - cg / 2;
				int g = clamp(t + cg);
				int b = clamp(t - co / 2);
				int r = clamp(b + co);
				int row = i / width, col = i % width;
				out[(height - 1 - row) * width + col] = (r << 16) | (g << 8) | b;
			}
			return out;
		}
		int[] out = new int[planeSize];
		for (int row = 0; row < height; row++) {
			int src = row * width;
			int dst = (height - 1 - row) * width;
			for (int col = 0; col < width; col++) {
				out[dst + col] = (planes[1][src + col] & 0xFF) << 16 | (planes[2][src + col] & 0xFF) << 8
						| (planes[3][src + col] & 0xFF);
			}
		}
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int[] rawPlane(byte[] in, int[] pos, int size) {
		int[] plane = new int[size];
		for (int i = 0; i < size; i++) {
			plane[i] = in[pos[0]++] & 0xFF;
		}
		return plane;
	}

	private static int[] rlePlane(byte[] in, int[] pos, int width, int height) {
		int[] plane = new int[width * height];
		int p = pos[0];
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int prev = y == 0 ? -1 : (y - 1) * width;
			int pixel = 0;
			int x = 0;
			while (x < width) {
				int control = in[p++] & 0xFF;
				int run = control & 0x0F;
				int raw = control >> 4;
				if (run == 1) {
					run = raw + 16;
					raw = 0;
				} else if (run == 2) {
					run = raw + 32;
					raw = 0;
				}
				if (prev < 0) {
					while (raw > 0 && x < width) {
						pixel = in[p++] & 0xFF;
						plane[row + x++] = pixel;
						raw--;
					}
					while (run > 0 && x < width) {
						plane[row + x++] = pixel;
						run--;
					}
				} else {
					while (raw > 0 && x < width) {
						int delta = in[p++] & 0xFF;
						pixel = (delta & 1) != 0 ? -((delta >> 1) + 1) : (delta >> 1);
						plane[row + x] = (plane[prev + x] + pixel) & 0xFF;
						x++;
						raw--;
					}
					while (run > 0 && x < width) {
						plane[row + x] = (plane[prev + x] + pixel) & 0xFF;
						x++;
						run--;
					}
				}
			}
		}
		pos[0] = p;
		return plane;
	}
}
