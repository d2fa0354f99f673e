package org.evmetix;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Versión Plug-In de PNG Encoder, para imágenes en escala de grises.
 */
public class GrayPngEncoder extends AbstractPngEncoder {

    GrayPngEncoder(int compressionLevel) {
        super(compressionLevel);
        // Colour type 0: grayscale without alpha.
        colorType = 0;
    }

    public void setDimensions(int width, int height) {
        headerChunk.reset();
        DataOutputStream header;
        try {
            header = new DataOutputStream(headerChunk);
            header.write("IHDR".getBytes());
            header.writeInt(width);
            header.writeInt(height);
            // profundidad fija de 16
            header.write(16);
            header.write(colorType);
            header.write(0); // compresión
            header.write(0); // filtro
            header.write(0); // entralazado
        } catch (IOException e) {
        }

    }

    /**
     * Transfiere los píxeles en la variable "scanline", convirtiendo
     * los niveles de rojo, verde y azul a escala de grises.
     *
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                             int[] pixels, int off, int scansize) {

        int k = 0;
        if (model == null || pixels == null) return;
        // One filter byte plus two bytes per pixel: scansize 100 needs 201.
        if (scanline == null || scanline.length < (scansize << 1) + 1) {
            scanline = new byte[(scansize << 1) + 1];
        }
        int height = h; // número de líneas a codificar
        for (int i = 0; i < height; i++) {
            k = off + i * scansize;
            // Filter type 0 writes the bytes unchanged.
            scanline[0] = 0; // filtrado
            int pos = 1;
            for (int col = 0; col < w; col++) {
                int red = (pixels[k] >> 16) & 0xff;
                int green = (pixels[k] >> 8) & 0xff;
                int blue = pixels[k] & 0xff;
                // Equal channels are copied directly and skip the weighted sum.
                if (red == green && red == blue) {
                    scanline[pos] = (byte) (red);
                } else {
                    // The weights add up to 1.0, and the cast drops the fractional part.
                    scanline[pos] = (byte) (0.3 * red + 0.59 * green + 0.11 * blue);
                }
                // Only the first byte of each two-byte sample is written here.
                pos += 2;
                k++;
            }
            try {
                deflaterStream.write(scanline, 0, (w << 1) + 1);
            } catch (IOException e) {
            }
        }

    }

}
