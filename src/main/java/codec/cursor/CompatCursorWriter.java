package codec.cursor;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes a cursor image as a GIF with one transparent colour, for browsers of the compatibility
 * mode that cannot show PNG cursors. Colours are mapped to a 6x6x6 colour cube; pixels under half
 * opacity become transparent.
 */
public final class CompatCursorWriter {
	private static final int TRANSPARENT = 216;

	private CompatCursorWriter() {
	}

	public static void write(BufferedImage image, OutputStream out) throws IOException {
		byte[] r = new byte[217];
		byte[] g = new byte[217];
		byte[] b = new byte[217];
		for (int i = 0; i < 216; i++) {
			r[i] = (byte) ((i / 36) * 51);
			g[i] = (byte) (((i / 6) % 6) * 51);
			b[i] = (byte) ((i % 6) * 51);
		}
		IndexColorModel model = new IndexColorModel(8, 217, r, g, b, TRANSPARENT);
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
		byte[] pixels = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				if ((argb >>> 24) < 128) {
					pixels[y * w + x] = (byte) TRANSPARENT;
				} else {
					int ri = (((argb >> 16) & 0xFF) + 25) / 51;
					int gi = (((argb >> 8) & 0xFF) + 25) / 51;
					int bi = ((argb & 0xFF) + 25) / 51;
					pixels[y * w + x] = (byte) (ri * 36 + gi * 6 + bi);
				}
			}
		}
		indexed.getRaster().setDataElements(0, 0, w, h, pixels);
		if (!ImageIO.write(indexed, "gif", out)) {
			throw new IOException("No GIF writer");
		}
	}
}
