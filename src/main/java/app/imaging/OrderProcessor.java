package app.imaging;

import com.Logger;

/**
 * Decodes drawing orders (MS-RDPEGDI 2.2.2) and draws them into the screen buffer: the primary
 * orders DstBlt, PatBlt, ScrBlt, MemBlt, LineTo, OpaqueRect, MultiOpaqueRect and Polyline, the
 * secondary orders that fill the bitmap and colour table caches, and the frame marker. The
 * capabilities sent to the server announce exactly these orders.
 */
public final class OrderProcessor {
	public static final int DSTBLT = 0x00;
	public static final int PATBLT = 0x01;
	public static final int SCRBLT = 0x02;
	public static final int LINETO = 0x09;
	public static final int OPAQUERECT = 0x0A;
	public static final int MEMBLT = 0x0D;
	public static final int MULTIOPAQUERECT = 0x12;
	public static final int POLYLINE = 0x16;
	public static final int GLYPH_INDEX = 0x1B;

	private static final int TS_STANDARD = 0x01;
	private static final int TS_SECONDARY = 0x02;
	private static final int TS_BOUNDS = 0x04;
	private static final int TS_TYPE_CHANGE = 0x08;
	private static final int TS_DELTA_COORDINATES = 0x10;
	private static final int TS_ZERO_BOUNDS_DELTAS = 0x20;
	private static final int TS_ZERO_FIELD_BYTE_BIT0 = 0x40;
	private static final int TS_ZERO_FIELD_BYTE_BIT1 = 0x80;

	/** Standard hatch patterns HS_HORIZONTAL to HS_DIAGCROSS. */
	private static final byte[][] HATCHES = {
		{ 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0 },
		{ 8, 8, 8, 8, 8, 8, 8, 8 },
		{ (byte) 0x80, 0x40, 0x20, 0x10, 8, 4, 2, 1 },
		{ 1, 2, 4, 8, 0x10, 0x20, 0x40, (byte) 0x80 },
		{ 8, 8, 8, (byte) 0xFF, 8, 8, 8, 8 },
		{ (byte) 0x81, 0x42, 0x24, 0x18, 0x18, 0x24, 0x42, (byte) 0x81 } };

	private final RdpSession3 engine;

	private int orderType = PATBLT;
	private int boundLeft, boundTop, boundRight, boundBottom;
	/** Field values kept per order type, index = field number. */
	private final int[][] fields = new int[32][24];
	private final byte[] brushExtra = new byte[7];
	private byte[] polylineData = new byte[0];
	private byte[] rectData = new byte[0];

	/** A cached bitmap in RGB, row 0 at the top. */
	private static final class Cached {
		final int width;
		final int height;
		final int[] pixels;

		Cached(int width, int height, int[] pixels) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}
	}

	/** Bitmap caches: [cacheId][index]. */
	private final Cached[][] bitmaps = new Cached[3][4096];
	private final int[][] colorTables = new int[256][];

	/** A cached glyph: origin offset, size and 1 bpp bits (rows padded to bytes). */
	private static final class Glyph {
		final int x;
		final int y;
		final int width;
		final int height;
		final byte[] bits;

		Glyph(int x, int y, int width, int height, byte[] bits) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.bits = bits;
		}
	}

	private final Glyph[][] glyphs = new Glyph[10][256];
	private final byte[][] fragments = new byte[256][];
	private byte[] glyphData = new byte[0];

	public OrderProcessor(RdpSession3 engine) {
		this.engine = engine;
	}

	/** Clears the caches and order state for a new connection. */
	public final void reset() {
		this.orderType = PATBLT;
		for (int[] f : this.fields) {
			java.util.Arrays.fill(f, 0);
		}
		for (Cached[] cache : this.bitmaps) {
			java.util.Arrays.fill(cache, null);
		}
		java.util.Arrays.fill(this.colorTables, null);
		for (Glyph[] cache : this.glyphs) {
			java.util.Arrays.fill(cache, null);
		}
		java.util.Arrays.fill(this.fragments, null);
	}

	private static int fieldBytes(int type) {
		switch (type) {
		case PATBLT:
		case MEMBLT:
		case LINETO:
		case MULTIOPAQUERECT:
			return 2;
		case GLYPH_INDEX:
			return 3;
		default:
			return 1;
		}
	}

	/** Processes count orders starting at the buffer's position. */
	public final void processOrders(HeapByteBuffer data, int count) {
		try {
			for (int i = 0; i < count; i++) {
				int control = data.readUByte();
				if ((control & TS_STANDARD) == 0) {
					if (!alternateSecondary(data, control >> 2)) {
						return;
					}
				} else if ((control & TS_SECONDARY) != 0) {
					secondary(data);
				} else if (!primary(data, control)) {
					return;
				}
			}
		} catch (RuntimeException ex) {
			Logger.log("Order error: " + ex, this.engine.session.logSink);
		} finally {
			this.engine.flushDirty();
		}
	}

	private boolean alternateSecondary(HeapByteBuffer data, int type) {
		switch (type) {
		case 0x00: // switch surface
			data.readShortLE();
			return true;
		case 0x0D: // frame marker
			data.readIntLE();
			return true;
		default:
			Logger.log("Unsupported alternate secondary order " + type, this.engine.session.logSink);
			return false;
		}
	}

	private boolean primary(HeapByteBuffer data, int control) {
		if ((control & TS_TYPE_CHANGE) != 0) {
			this.orderType = data.readUByte();
		}
		int size = fieldBytes(this.orderType);
		if ((control & TS_ZERO_FIELD_BYTE_BIT0) != 0) {
			size--;
		}
		if ((control & TS_ZERO_FIELD_BYTE_BIT1) != 0) {
			size = size < 2 ? 0 : size - 2;
		}
		int present = 0;
		for (int i = 0; i < size; i++) {
			present |= data.readUByte() << (i * 8);
		}
		ScreenBuffer screen = this.engine.target();
		if ((control & TS_BOUNDS) != 0) {
			if ((control & TS_ZERO_BOUNDS_DELTAS) == 0) {
				readBounds(data);
			}
			if (screen != null) {
				screen.setClip(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
			}
		} else if (screen != null) {
			screen.resetClip();
		}
		boolean delta = (control & TS_DELTA_COORDINATES) != 0;
		int[] f = this.fields[this.orderType & 31];
		int bpp = this.engine.serverBpp;
		int[] palette = this.engine.palette;
		switch (this.orderType) {
		case DSTBLT: {
			coords(data, f, present, 1, 4, delta);
			if ((present & 0x10) != 0) {
				f[5] = data.readUByte();
			}
			if (screen != null) {
				screen.destination(f[1], f[2], f[3], f[4], f[5]);
				this.engine.invalidate(f[1], f[2], f[3], f[4]);
			}
			break;
		}
		case PATBLT: {
			coords(data, f, present, 1, 4, delta);
			if ((present & 0x10) != 0) {
				f[5] = data.readUByte();
			}
			if ((present & 0x20) != 0) {
				f[6] = color(data);
			}
			if ((present & 0x40) != 0) {
				f[7] = color(data);
			}
			readBrush(data, f, present, 8);
			if (screen != null) {
				int back = BitmapCodec.orderColor(f[6], bpp, palette);
				int fore = BitmapCodec.orderColor(f[7], bpp, palette);
				brush(screen, f[1], f[2], f[3], f[4], f[5], f[8], f[9], f[10], f[11], fore, back);
				this.engine.invalidate(f[1], f[2], f[3], f[4]);
			}
			break;
		}
		case SCRBLT: {
			coords(data, f, present, 1, 4, delta);
			if ((present & 0x10) != 0) {
				f[5] = data.readUByte();
			}
			coords(data, f, present, 6, 7, delta);
			if (screen != null) {
				screen.copy(f[6], f[7], f[1], f[2], f[3], f[4], f[5]);
				this.engine.invalidate(f[1], f[2], f[3], f[4]);
			}
			break;
		}
		case LINETO: {
			if ((present & 0x01) != 0) {
				f[1] = data.readShortLE();
			}
			coords(data, f, present, 2, 5, delta);
			if ((present & 0x20) != 0) {
				f[6] = color(data);
			}
			if ((present & 0x40) != 0) {
				f[7] = data.readUByte();
			}
			if ((present & 0x80) != 0) {
				f[8] = data.readUByte();
			}
			if ((present & 0x100) != 0) {
				f[9] = data.readUByte();
			}
			if ((present & 0x200) != 0) {
				f[10] = color(data);
			}
			if (screen != null) {
				screen.line(f[2], f[3], f[4], f[5], BitmapCodec.orderColor(f[10], bpp, palette), f[7]);
				invalidateLine(f[2], f[3], f[4], f[5]);
			}
			break;
		}
		case OPAQUERECT: {
			coords(data, f, present, 1, 4, delta);
			rectColor(data, f, present);
			if (screen != null) {
				screen.fill(f[1], f[2], f[3], f[4], BitmapCodec.orderColor(f[5], bpp, palette), 0xF0);
				this.engine.invalidate(f[1], f[2], f[3], f[4]);
			}
			break;
		}
		case MULTIOPAQUERECT: {
			coords(data, f, present, 1, 4, delta);
			rectColor(data, f, present);
			if ((present & 0x80) != 0) {
				f[8] = data.readUByte();
			}
			if ((present & 0x100) != 0) {
				int n = data.readShortLE() & 0xFFFF;
				this.rectData = new byte[n];
				data.readBytes(this.rectData, 0, data.getPosition(), n);
				data.advance(n);
			}
			int rgb = BitmapCodec.orderColor(f[5], bpp, palette);
			int[] pos = { 0 };
			byte[] d = this.rectData;
			int zeroBytes = (f[8] + 1) / 2;
			pos[0] = zeroBytes;
			int left = 0, top = 0, width = 0, height = 0, flags = 0;
			for (int r = 0; r < f[8] && pos[0] <= d.length; r++) {
				if (r % 2 == 0) {
					flags = r / 2 < d.length ? d[r / 2] & 0xFF : 0;
				}
				if ((flags & 0x80) == 0) {
					left += delta(d, pos);
				}
				if ((flags & 0x40) == 0) {
					top += delta(d, pos);
				}
				if ((flags & 0x20) == 0) {
					width = delta(d, pos);
				}
				if ((flags & 0x10) == 0) {
					height = delta(d, pos);
				}
				flags <<= 4;
				if (screen != null) {
					screen.fill(left, top, width, height, rgb, 0xF0);
					this.engine.invalidate(left, top, width, height);
				}
			}
			break;
		}
		case POLYLINE: {
			coords(data, f, present, 1, 2, delta);
			if ((present & 0x04) != 0) {
				f[3] = data.readUByte();
			}
			if ((present & 0x08) != 0) {
				f[4] = data.readShortLE();
			}
			if ((present & 0x10) != 0) {
				f[5] = color(data);
			}
			if ((present & 0x20) != 0) {
				f[6] = data.readUByte();
			}
			if ((present & 0x40) != 0) {
				int n = data.readUByte();
				this.polylineData = new byte[n];
				data.readBytes(this.polylineData, 0, data.getPosition(), n);
				data.advance(n);
			}
			int rgb = BitmapCodec.orderColor(f[5], bpp, palette);
			byte[] d = this.polylineData;
			int[] pos = { (f[6] + 3) / 4 };
			int x = f[1], y = f[2], flags = 0;
			for (int i = 0; i < f[6] && pos[0] <= d.length; i++) {
				if (i % 4 == 0) {
					flags = i / 4 < d.length ? d[i / 4] & 0xFF : 0;
				}
				int nx = x, ny = y;
				if ((flags & 0x80) == 0) {
					nx += delta(d, pos);
				}
				if ((flags & 0x40) == 0) {
					ny += delta(d, pos);
				}
				flags <<= 2;
				if (screen != null) {
					screen.line(x, y, nx, ny, rgb, f[3]);
					invalidateLine(x, y, nx, ny);
				}
				x = nx;
				y = ny;
			}
			break;
		}
		case MEMBLT: {
			if ((present & 0x01) != 0) {
				f[1] = data.readShortLE() & 0xFFFF;
			}
			coords(data, f, present, 2, 5, delta);
			if ((present & 0x20) != 0) {
				f[6] = data.readUByte();
			}
			coords(data, f, present, 7, 8, delta);
			if ((present & 0x100) != 0) {
				f[9] = data.readShortLE() & 0xFFFF;
			}
			int cacheId = f[1] & 0xFF;
			Cached entry = cacheId < 3 && f[9] < 4096 ? this.bitmaps[cacheId][f[9]] : null;
			if (entry != null && screen != null) {
				int w = Math.min(f[4], entry.width - f[7]);
				int h = Math.min(f[5], entry.height - f[8]);
				if (w > 0 && h > 0) {
					screen.blit(entry.pixels, entry.width, f[7], f[8], f[2], f[3], w, h, f[6], false);
					this.engine.invalidate(f[2], f[3], w, h);
				}
			}
			break;
		}
		case GLYPH_INDEX: {
			for (int n = 1; n <= 4; n++) {
				if ((present & (1 << (n - 1))) != 0) {
					f[n] = data.readUByte();
				}
			}
			if ((present & 0x10) != 0) {
				f[5] = color(data);
			}
			if ((present & 0x20) != 0) {
				f[6] = color(data);
			}
			coords(data, f, present, 7, 14, delta);
			readBrush(data, f, present, 15);
			coords(data, f, present, 20, 21, delta);
			if ((present & 0x200000) != 0) {
				int n = data.readUByte();
				this.glyphData = new byte[n];
				data.readBytes(this.glyphData, 0, data.getPosition(), n);
				data.advance(n);
			}
			if (screen != null) {
				drawText(screen, f, BitmapCodec.orderColor(f[5], bpp, palette),
						BitmapCodec.orderColor(f[6], bpp, palette));
			}
			break;
		}
		default:
			Logger.log("Unsupported primary order " + this.orderType, this.engine.session.logSink);
			return false;
		}
		return true;
	}

	/**
	 * Draws a glyph index order: the opaque rectangle in the fore colour, then the glyphs in the
	 * back colour (the colour fields of this order are used the other way round).
	 */
	private void drawText(ScreenBuffer screen, int[] f, int textColor, int fillColor) {
		int cacheId = f[1];
		int flags = f[2];
		int charInc = f[3];
		boolean opaque = f[4] != 0;
		if (f[13] - f[11] > 1) {
			screen.fill(f[11], f[12], f[13] - f[11], f[14] - f[12], fillColor, 0xF0);
			this.engine.invalidate(f[11], f[12], f[13] - f[11], f[14] - f[12]);
		} else if (opaque) {
			screen.fill(f[7], f[8], f[9] - f[7], f[10] - f[8], fillColor, 0xF0);
		}
		if (f[9] > f[7]) {
			this.engine.invalidate(f[7], f[8], f[9] - f[7], f[10] - f[8]);
		}
		int[] pos = { f[20], f[21] };
		byte[] text = this.glyphData;
		int start = 0;
		int i = 0;
		int length = text.length;
		while (i < length) {
			int b = text[i] & 0xFF;
			if (b == 0xFF) {
				if (i + 3 > length) {
					break;
				}
				int size = text[i + 2] & 0xFF;
				this.fragments[text[i + 1] & 0xFF] = java.util.Arrays.copyOfRange(text, start,
						Math.min(length, start + size));
				i += 3;
				start = i;
			} else if (b == 0xFE) {
				if (i + 2 > length) {
					break;
				}
				byte[] fragment = this.fragments[text[i + 1] & 0xFF];
				if (fragment != null) {
					if (fragment.length > 1 && fragment[1] == 0 && (flags & 0x20) == 0 && i + 2 < length) {
						if ((flags & 0x04) != 0) {
							pos[1] += text[i + 2] & 0xFF;
						} else {
							pos[0] += text[i + 2] & 0xFF;
						}
					}
					for (int j = 0; j < fragment.length;) {
						j = drawGlyph(screen, fragment, j, cacheId, flags, charInc, pos, textColor);
					}
				}
				i += i + 2 < length ? 3 : 2;
				start = i;
			} else {
				i = drawGlyph(screen, text, i, cacheId, flags, charInc, pos, textColor);
			}
		}
	}

	/** Draws the glyph at text[i] and moves the pen; returns the index after its bytes. */
	private int drawGlyph(ScreenBuffer screen, byte[] text, int i, int cacheId, int flags, int charInc, int[] pos,
			int color) {
		Glyph g = cacheId < 10 ? this.glyphs[cacheId][text[i] & 0xFF] : null;
		if ((flags & 0x20) == 0 && charInc == 0 && i + 1 < text.length) {
			int offset = text[++i] & 0xFF;
			int step;
			if ((offset & 0x80) != 0 && i + 2 < text.length) {
				step = (short) ((text[i + 1] & 0xFF) | (text[i + 2] & 0xFF) << 8);
				i += 2;
			} else {
				step = offset;
			}
			if ((flags & 0x04) != 0) {
				pos[1] += step;
			} else {
				pos[0] += step;
			}
		}
		if (g != null) {
			int x0 = pos[0] + g.x;
			int y0 = pos[1] + g.y;
			int stride = (g.width + 7) / 8;
			int[] px = screen.read(x0, y0, g.width, g.height);
			boolean any = false;
			for (int y = 0; y < g.height; y++) {
				for (int x = 0; x < g.width; x++) {
					int bi = y * stride + x / 8;
					if (bi < g.bits.length && (g.bits[bi] & (0x80 >> (x % 8))) != 0) {
						px[y * g.width + x] = color;
						any = true;
					}
				}
			}
			if (any) {
				screen.blit(px, g.width, 0, 0, x0, y0, g.width, g.height, 0xCC, false);
				this.engine.invalidate(x0, y0, g.width, g.height);
			}
			if ((flags & 0x20) != 0) {
				pos[0] += g.width;
			}
		}
		if (charInc != 0) {
			if ((flags & 0x04) != 0) {
				pos[1] += charInc;
			} else {
				pos[0] += charInc;
			}
		}
		return i + 1;
	}

	private void invalidateLine(int x0, int y0, int x1, int y1) {
		int l = Math.min(x0, x1), t = Math.min(y0, y1);
		this.engine.invalidate(l, t, Math.abs(x1 - x0) + 1, Math.abs(y1 - y0) + 1);
	}

	private void brush(ScreenBuffer screen, int x, int y, int w, int h, int rop, int orgX, int orgY, int style,
			int hatch, int fore, int back) {
		switch (style) {
		case 0: // solid
			screen.fill(x, y, w, h, fore, rop);
			break;
		case 1: // null brush
			break;
		case 2: // hatched
			screen.pattern(x, y, w, h, HATCHES[Math.min(5, Math.max(0, hatch))], orgX, orgY, fore, back, rop);
			break;
		case 3: { // 8x8 pattern, last row first
			byte[] pattern = new byte[8];
			pattern[7] = (byte) hatch;
			for (int i = 0; i < 7; i++) {
				pattern[6 - i] = this.brushExtra[i];
			}
			screen.pattern(x, y, w, h, pattern, orgX, orgY, back, fore, rop);
			break;
		}
		default:
			screen.fill(x, y, w, h, fore, rop);
			break;
		}
	}

	private void readBrush(HeapByteBuffer data, int[] f, int present, int first) {
		int bit = 1 << (first - 1);
		if ((present & bit) != 0) {
			f[first] = data.readUByte();
		}
		if ((present & (bit << 1)) != 0) {
			f[first + 1] = data.readUByte();
		}
		if ((present & (bit << 2)) != 0) {
			f[first + 2] = data.readUByte();
		}
		if ((present & (bit << 3)) != 0) {
			f[first + 3] = data.readUByte();
		}
		if ((present & (bit << 4)) != 0) {
			data.readBytes(this.brushExtra, 0, data.getPosition(), 7);
			data.advance(7);
		}
	}

	private static int color(HeapByteBuffer data) {
		int v = data.readUByte();
		v |= data.readUByte() << 8;
		v |= data.readUByte() << 16;
		return v;
	}

	/**
	 * Reads the colour of OpaqueRect and MultiOpaqueRect into f[5]: its red, green and blue bytes
	 * are fields of their own (presence bits 0x10, 0x20, 0x40).
	 */
	private static void rectColor(HeapByteBuffer data, int[] f, int present) {
		if ((present & 0x10) != 0) {
			f[5] = (f[5] & 0xFFFF00) | data.readUByte();
		}
		if ((present & 0x20) != 0) {
			f[5] = (f[5] & 0xFF00FF) | (data.readUByte() << 8);
		}
		if ((present & 0x40) != 0) {
			f[5] = (f[5] & 0x00FFFF) | (data.readUByte() << 16);
		}
	}

	/** Reads coordinate fields first..last (field n has presence bit 1 << (n - 1)). */
	private static void coords(HeapByteBuffer data, int[] f, int present, int first, int last, boolean delta) {
		for (int n = first; n <= last; n++) {
			if ((present & (1 << (n - 1))) != 0) {
				if (delta) {
					f[n] += (byte) data.readUByte();
				} else {
					f[n] = (short) data.readShortLE();
				}
			}
		}
	}

	private static int delta(byte[] d, int[] pos) {
		if (pos[0] >= d.length) {
			return 0;
		}
		int value = d[pos[0]++] & 0xFF;
		boolean twoByte = (value & 0x80) != 0;
		if ((value & 0x40) != 0) {
			value |= ~0x3F;
		} else {
			value &= 0x3F;
		}
		if (twoByte && pos[0] < d.length) {
			value = (value << 8) | (d[pos[0]++] & 0xFF);
		}
		return value;
	}

	private void readBounds(HeapByteBuffer data) {
		int flags = data.readUByte();
		if ((flags & 0x01) != 0) {
			this.boundLeft = data.readShortLE();
		} else if ((flags & 0x10) != 0) {
			this.boundLeft += (byte) data.readUByte();
		}
		if ((flags & 0x02) != 0) {
			this.boundTop = data.readShortLE();
		} else if ((flags & 0x20) != 0) {
			this.boundTop += (byte) data.readUByte();
		}
		if ((flags & 0x04) != 0) {
			this.boundRight = data.readShortLE();
		} else if ((flags & 0x40) != 0) {
			this.boundRight += (byte) data.readUByte();
		}
		if ((flags & 0x08) != 0) {
			this.boundBottom = data.readShortLE();
		} else if ((flags & 0x80) != 0) {
			this.boundBottom += (byte) data.readUByte();
		}
	}

	// ---- secondary orders ----

	private void secondary(HeapByteBuffer data) {
		int length = data.readShortLE();
		int extraFlags = data.readShortLE() & 0xFFFF;
		int type = data.readUByte();
		int next = data.getPosition() + length + 7;
		try {
			switch (type) {
			case 0x00:
			case 0x02:
				cacheBitmapV1(data, extraFlags, type == 0x02);
				break;
			case 0x01:
				cacheColorTable(data);
				break;
			case 0x03:
				cacheGlyph(data);
				break;
			case 0x04:
			case 0x05:
				cacheBitmapV2(data, extraFlags, type == 0x05);
				break;
			default:
				break;
			}
		} catch (RuntimeException ex) {
			Logger.log("Secondary order " + type + " error: " + ex, this.engine.session.logSink);
		}
		data.setPosition2(next);
	}

	/** Cache glyph order, revision 1. */
	private void cacheGlyph(HeapByteBuffer data) {
		int cacheId = data.readUByte();
		int count = data.readUByte();
		for (int i = 0; i < count; i++) {
			int index = data.readShortLE() & 0xFFFF;
			int x = data.readShortLE();
			int y = data.readShortLE();
			int width = data.readShortLE() & 0xFFFF;
			int height = data.readShortLE() & 0xFFFF;
			int size = (((width + 7) / 8) * height + 3) & ~3;
			byte[] bits = new byte[size];
			data.readBytes(bits, 0, data.getPosition(), size);
			data.advance(size);
			if (cacheId < 10 && index < 256) {
				this.glyphs[cacheId][index] = new Glyph(x, y, width, height, bits);
			}
		}
	}

	private void cacheColorTable(HeapByteBuffer data) {
		int index = data.readUByte();
		int count = data.readShortLE() & 0xFFFF;
		int[] table = new int[256];
		for (int i = 0; i < count && i < 256; i++) {
			int b = data.readUByte();
			int g = data.readUByte();
			int r = data.readUByte();
			data.readUByte();
			table[i] = (r << 16) | (g << 8) | b;
		}
		this.colorTables[index] = table;
	}

	private void cacheBitmapV1(HeapByteBuffer data, int extraFlags, boolean compressed) {
		int cacheId = data.readUByte();
		data.readUByte();
		int width = data.readUByte();
		int height = data.readUByte();
		int bpp = data.readUByte();
		int length = data.readShortLE() & 0xFFFF;
		int index = data.readShortLE() & 0xFFFF;
		if (compressed && (extraFlags & 0x0400) == 0) {
			data.advance(8);
			length -= 8;
		}
		store(data, cacheId, index, width, height, bpp, length, compressed);
	}

	private static int twoByte(HeapByteBuffer data) {
		int b = data.readUByte();
		if ((b & 0x80) != 0) {
			return ((b & 0x7F) << 8) | data.readUByte();
		}
		return b;
	}

	private static int fourByte(HeapByteBuffer data) {
		int b = data.readUByte();
		int extra = b >> 6;
		int v = b & 0x3F;
		for (int i = 0; i < extra; i++) {
			v = (v << 8) | data.readUByte();
		}
		return v;
	}

	private void cacheBitmapV2(HeapByteBuffer data, int extraFlags, boolean compressed) {
		int cacheId = extraFlags & 0x03;
		int bppId = (extraFlags >> 3) & 0x0F;
		int flags = extraFlags >> 7;
		int bpp = bppId == 3 ? 8 : bppId == 4 ? 16 : bppId == 5 ? 24 : bppId == 6 ? 32 : this.engine.serverBpp;
		if (bpp == 16 && this.engine.serverBpp == 15) {
			bpp = 15;
		}
		if ((flags & 0x02) != 0) {
			data.advance(8);
		}
		int width = twoByte(data);
		int height = (flags & 0x01) != 0 ? width : twoByte(data);
		int length = fourByte(data);
		int index = twoByte(data);
		if (compressed && (flags & 0x08) == 0) {
			data.advance(8);
			length -= 8;
		}
		if ((flags & 0x10) != 0) {
			return;
		}
		store(data, cacheId, index, width, height, bpp, length, compressed);
	}

	private void store(HeapByteBuffer data, int cacheId, int index, int width, int height, int bpp, int length,
			boolean compressed) {
		if (length <= 0 || width <= 0 || height <= 0) {
			return;
		}
		byte[] raw = new byte[length];
		data.readBytes(raw, 0, data.getPosition(), length);
		int[] rgb = compressed ? BitmapCodec.decompress(raw, 0, length, width, height, bpp, this.engine.palette)
				: BitmapCodec.decodeRaw(raw, 0, width, height, bpp, this.engine.palette);
		if (rgb == null || cacheId >= 3 || index >= 4096) {
			return;
		}
		this.bitmaps[cacheId][index] = new Cached(width, height, rgb);
	}
}
