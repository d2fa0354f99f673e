package app.imaging;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The server-side copy of the remote desktop in tile modes: an RGB image the decoder draws bitmaps
 * and orders into, with a clip rectangle and the raster operations of the drawing orders. The tile
 * pumps read copies of regions from it.
 */
public final class ScreenBuffer {
	public volatile BufferedImage image = null;
	private int[] pixels = null;
	private int width;
	private int height;
	private int clipLeft = 0;
	private int clipTop = 0;
	private int clipRight;
	private int clipBottom;

	public ScreenBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		this.clipRight = width;
		this.clipBottom = height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final boolean isPrepared() {
		return this.pixels != null;
	}

	/** Allocates the image; drawing before this is ignored. */
	public final synchronized void prepare() {
		if (this.pixels != null && this.image != null && this.image.getWidth() == this.width
				&& this.image.getHeight() == this.height) {
			return;
		}
		BufferedImage img = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
		this.pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		this.image = img;
		resetClip();
	}

	/** Changes the size, keeping the overlapping content. */
	public final synchronized void resize(int width, int height) {
		int[] old = this.pixels;
		int oldWidth = this.width;
		int oldHeight = this.height;
		this.width = width;
		this.height = height;
		if (old == null) {
			resetClip();
			return;
		}
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] np = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		int w = Math.min(width, oldWidth);
		int h = Math.min(height, oldHeight);
		for (int y = 0; y < h; y++) {
			System.arraycopy(old, y * oldWidth, np, y * width, w);
		}
		this.pixels = np;
		this.image = img;
		resetClip();
	}

	/** A copy of the given region, clipped to the screen. */
	public final synchronized Image getRegion(int x, int y, int w, int h) {
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (x + w > this.width) {
			w = this.width - x;
		}
		if (y + h > this.height) {
			h = this.height - y;
		}
		if (w <= 0 || h <= 0) {
			w = 1;
			h = 1;
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		int[] src = this.pixels;
		if (src != null && x < this.width && y < this.height) {
			for (int row = 0; row < h; row++) {
				System.arraycopy(src, (y + row) * this.width + x, dst, row * w, w);
			}
		}
		return out;
	}

	public final synchronized void setClip(int left, int top, int right, int bottom) {
		this.clipLeft = Math.max(0, left);
		this.clipTop = Math.max(0, top);
		this.clipRight = Math.min(this.width, right + 1);
		this.clipBottom = Math.min(this.height, bottom + 1);
	}

	public final synchronized void resetClip() {
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = this.width;
		this.clipBottom = this.height;
	}

	/** Applies a ROP3 to pattern p, source s and destination d (all RGB). */
	public static int rop3(int rop, int p, int s, int d) {
		switch (rop) {
		case 0x00:
			return 0;
		case 0xFF:
			return 0xFFFFFF;
		case 0xCC:
			return s;
		case 0xF0:
			return p;
		case 0xAA:
			return d;
		case 0x55:
			return ~d & 0xFFFFFF;
		case 0x5A:
			return (p ^ d) & 0xFFFFFF;
		case 0x66:
			return (s ^ d) & 0xFFFFFF;
		case 0x88:
			return s & d;
		case 0xEE:
			return (s | d) & 0xFFFFFF;
		case 0x33:
			return ~s & 0xFFFFFF;
		default:
			break;
		}
		int r = 0;
		for (int i = 0; i < 8; i++) {
			if (((rop >> i) & 1) != 0) {
				r |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
			}
		}
		return r & 0xFFFFFF;
	}

	/** Fills a rectangle with one colour using a ROP3 on pattern = colour. */
	public final synchronized void fill(int x, int y, int w, int h, int rgb, int rop) {
		int[] px = this.pixels;
		if (px == null) {
			return;
		}
		int x0 = Math.max(x, this.clipLeft), y0 = Math.max(y, this.clipTop);
		int x1 = Math.min(x + w, this.clipRight), y1 = Math.min(y + h, this.clipBottom);
		for (int row = y0; row < y1; row++) {
			int base = row * this.width;
			if (rop == 0xF0 || rop == 0xCC) {
				java.util.Arrays.fill(px, base + x0, base + Math.max(x0, x1), rgb);
			} else {
				for (int col = x0; col < x1; col++) {
					px[base + col] = rop3(rop, rgb, rgb, px[base + col]);
				}
			}
		}
	}

	/**
	 * Fills with an 8x8 monochrome pattern (row 0 first, most significant bit leftmost): set bits
	 * take fore, clear bits back.
	 */
	public final synchronized void pattern(int x, int y, int w, int h, byte[] pattern, int originX, int originY,
			int fore, int back, int rop) {
		int[] px = this.pixels;
		if (px == null) {
			return;
		}
		int x0 = Math.max(x, this.clipLeft), y0 = Math.max(y, this.clipTop);
		int x1 = Math.min(x + w, this.clipRight), y1 = Math.min(y + h, this.clipBottom);
		for (int row = y0; row < y1; row++) {
			int bits = pattern[((row - originY) % 8 + 8) % 8] & 0xFF;
			int base = row * this.width;
			for (int col = x0; col < x1; col++) {
				int bit = (bits >> (7 - ((col - originX) % 8 + 8) % 8)) & 1;
				int p = bit != 0 ? fore : back;
				px[base + col] = rop == 0xF0 ? p : rop3(rop, p, p, px[base + col]);
			}
		}
	}

	/** Applies a ROP3 without source to a rectangle, with a solid pattern. */
	public final void destination(int x, int y, int w, int h, int rop) {
		fill(x, y, w, h, 0, rop);
	}

	/** Copies a screen rectangle (overlap safe) with a ROP3. */
	public final synchronized void copy(int sx, int sy, int dx, int dy, int w, int h, int rop) {
		int[] px = this.pixels;
		if (px == null) {
			return;
		}
		int x0 = Math.max(dx, this.clipLeft), y0 = Math.max(dy, this.clipTop);
		int x1 = Math.min(dx + w, this.clipRight), y1 = Math.min(dy + h, this.clipBottom);
		sx += x0 - dx;
		sy += y0 - dy;
		int cw = x1 - x0, ch = y1 - y0;
		if (cw <= 0 || ch <= 0) {
			return;
		}
		if (sx < 0 || sy < 0 || sx + cw > this.width || sy + ch > this.height) {
			return;
		}
		int[] tmp = new int[cw * ch];
		for (int row = 0; row < ch; row++) {
			System.arraycopy(px, (sy + row) * this.width + sx, tmp, row * cw, cw);
		}
		blit(tmp, cw, 0, 0, x0, y0, cw, ch, rop, false);
	}

	/**
	 * Draws pixels (RGB, row 0 first unless bottomUp) from a source of the given width: the part
	 * starting at srcX, srcY, of size w by h, at dx, dy with a ROP3.
	 */
	public final synchronized void blit(int[] src, int srcWidth, int srcX, int srcY, int dx, int dy, int w, int h,
			int rop, boolean bottomUp) {
		int[] px = this.pixels;
		if (px == null || src == null) {
			return;
		}
		int srcHeight = src.length / Math.max(1, srcWidth);
		for (int row = 0; row < h; row++) {
			int ty = dy + row;
			if (ty < this.clipTop || ty >= this.clipBottom) {
				continue;
			}
			int sr = srcY + row;
			if (bottomUp) {
				sr = srcHeight - 1 - sr;
			}
			if (sr < 0 || sr >= srcHeight) {
				continue;
			}
			int x0 = Math.max(dx, this.clipLeft), x1 = Math.min(dx + w, this.clipRight);
			int sOff = sr * srcWidth + srcX + (x0 - dx);
			int dOff = ty * this.width;
			if (rop == 0xCC) {
				int n = x1 - x0;
				if (n > 0) {
					System.arraycopy(src, sOff, px, dOff + x0, n);
				}
			} else {
				for (int col = x0; col < x1; col++, sOff++) {
					px[dOff + col] = rop3(rop, 0, src[sOff], px[dOff + col]);
				}
			}
		}
	}

	/** Draws a one-pixel line with a ROP2-like mode: 13 (copy pen) or others through ROP3. */
	public final synchronized void line(int x0, int y0, int x1, int y1, int rgb, int rop2) {
		int[] px = this.pixels;
		if (px == null) {
			return;
		}
		int rop = rop2ToRop3(rop2);
		int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		int guard = 0;
		while (guard++ < 100000) {
			if (x0 >= this.clipLeft && x0 < this.clipRight && y0 >= this.clipTop && y0 < this.clipBottom) {
				int i = y0 * this.width + x0;
				px[i] = rop == 0xF0 ? rgb : rop3(rop, rgb, rgb, px[i]);
			}
			if (x0 == x1 && y0 == y1) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x0 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y0 += sy;
			}
		}
	}

	/** Maps a binary raster operation (R2_*, 1 to 16) to the equivalent ROP3 on the pattern. */
	public static int rop2ToRop3(int rop2) {
		int[] map = { 0x00, 0x00, 0x05, 0x0A, 0x0F, 0x50, 0x55, 0x5A, 0x5F, 0xA0, 0xA5, 0xAA, 0xAF, 0xF0, 0xF5,
				0xFA, 0xFF };
		if (rop2 < 1 || rop2 > 16) {
			return 0xF0;
		}
		return map[rop2];
	}

	/** Reads a rectangle into an RGB array. */
	public final synchronized int[] read(int x, int y, int w, int h) {
		int[] out = new int[Math.max(0, w * h)];
		int[] px = this.pixels;
		if (px == null) {
			return out;
		}
		for (int row = 0; row < h; row++) {
			int ty = y + row;
			if (ty < 0 || ty >= this.height) {
				continue;
			}
			for (int col = 0; col < w; col++) {
				int tx = x + col;
				if (tx >= 0 && tx < this.width) {
					out[row * w + col] = px[ty * this.width + tx];
				}
			}
		}
		return out;
	}
}
