package org.evmetix;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Versión Plug-In de PNG Encoder, para imágenes en escala de grises con canal alfa.
 */
public class GrayAlphaPngEncoder extends GrayPngEncoder {

    /**
     * Inherits the 16-bit header from GrayPngEncoder; colour type 4 adds an alpha sample to each
     * gray sample.
     */
    GrayAlphaPngEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 4;
    }

    /**
     * Transfiere los píxeles en la variable "scanline", convirtiendo
     * los niveles de rojo, verde y azul a escala de grises y añadiendo el alfa.
     *
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                             int[] pixels, int off, int scansize) {
        int k = 0;
        if (model == null || pixels == null) return;
        // One filter byte plus four bytes per pixel (two 16-bit samples): width 100 needs 401.
        if (scanline == null || scanline.length < (w << 2) + 1) {
            scanline = new byte[(w << 2) + 1];
        }
        int height = h; // número de líneas en pixels[]
        for (int i = 0; i < height; i++) {
            k = off + i * scansize;
            // Filter type 0 writes the bytes unchanged.
            scanline[0] = 0; // filtrado
            int pos = 1;
            for (int col = 0; col < w; col++) {
                int alpha = (pixels[k] >> 24); // alpha
                int red = (pixels[k] >> 16) & 0xff; // rojo
                int green = (pixels[k] >> 8) & 0xff; // verde
                int blue = pixels[k] & 0xff; // azul
                // Same gray conversion as in GrayPngEncoder.
                if (red == green && red == blue) {
                    scanline[pos] = (byte) (red);
                } else {
                    scanline[pos] = (byte) (0.3 * red + 0.59 * green + 0.11 * blue);
                }
                scanline[pos + 2] = (byte) (alpha % 256);
                scanline[pos + 3] = (byte) (alpha / 256);
                // Each pixel takes four bytes, gray first and alpha after.
                pos += 4;
                k++;
            }
            try {
                deflaterStream.write(scanline, 0, (w << 2) + 1);
            } catch (IOException e) {
            }
        }

    }

}
