package org.evmetix;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Colour type 2: 8-bit RGB, three bytes per pixel.
 */
public class RgbPngEncoder extends AbstractPngEncoder {

    RgbPngEncoder(int compressionLevel) {
        super(compressionLevel);
        colorType = 2;
    }

    /**
     * Transfiere los píxeles en la variable "scanline", procesando
     * sólo los niveles de rojo, verde y azul.
     *
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          int[] pixels, int off, int scansize) {
        int k = 0;
        if (model == null || pixels == null) return;
        // One filter byte plus three bytes per pixel: a width of 100 needs 301. The buffer is reused
        // while big enough.
        if (scanline == null || scanline.length < (w * 3) + 1)
            this.scanline = new byte[(w * 3) + 1];
        // número de líneas en pixels[]
        int height = h;
        for (int row = 0; row < height; row++) {
            k = off + row * scansize;
            // Filter type 0 writes the bytes unchanged.
            scanline[0] = 0; // filtrado
            int pos = 1;
            for (int col = 0; col < w; col++) {
                // The byte cast keeps the low 8 bits of each shift, so alpha is dropped.
                scanline[pos] = (byte) (pixels[k] >> 16); // rojo
                scanline[pos + 1] = (byte) (pixels[k] >> 8); // verde
                scanline[pos + 2] = (byte) (pixels[k]); // azul
                pos += 3;
                k++;
            }
            try {
                deflaterStream.write(scanline, 0, (w * 3) + 1);
            } catch (IOException e) {
            }
        }
    }
}
