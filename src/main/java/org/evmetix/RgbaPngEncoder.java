package org.evmetix;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Colour type 6: 8-bit RGBA, four bytes per pixel, using the 8-bit header from the base class.
 */
public class RgbaPngEncoder extends RgbPngEncoder {

    RgbaPngEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 6;
    }

    /**
     * Transfiere los píxeles en la variable "scanline", procesando
     * los niveles de rojo, verde, azul y alfa.
     *
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          int[] pixels, int off, int scansize) {
        int k = 0;
        if (model == null || pixels == null) return;
        // One filter byte plus four bytes per pixel: scansize 100 needs 401.
        if (scanline == null || scanline.length < (scansize << 2) + 1) {
            this.scanline = new byte[(scansize << 2) + 1];
        }
        int height = h; // número de líneas de la región
        for (int row = 0; row < height; row++) {
            k = off + row * scansize;
            // Filter type 0 writes the bytes unchanged.
            scanline[0] = 0; // filtrado
            int pos = 1;
            for (int col = 0; col < w; col++) {
                scanline[pos] = (byte) (pixels[k] >> 16); // rojo
                scanline[pos + 1] = (byte) (pixels[k] >> 8); // verde
                scanline[pos + 2] = (byte) (pixels[k]); // azul
                // PNG puts alpha last, although it is the top byte of the packed int.
                scanline[pos + 3] = (byte) (pixels[k] >> 24); // alpha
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
