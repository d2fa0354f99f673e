package org.evmetix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngEncoderTest {

    /** encode writes IHDR and IDAT; the caller adds the signature and IEND, as the README shows. */
    static BufferedImage roundTrip(AbstractPngEncoder encoder, BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        encoder.encode(image, out);
        out.writeInt(0);
        out.writeBytes("IEND");
        CRC32 crc = new CRC32();
        crc.update("IEND".getBytes());
        out.writeInt((int) crc.getValue());
        return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
    }

    @Test
    void rgbImageDecodesToTheSamePixels() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0x123456, 0xffffff, 0x000000};
        image.setRGB(0, 0, 3, 2, colours, 0, 3);

        BufferedImage back = roundTrip(new RgbPngEncoder(9), image);

        for (int i = 0; i < colours.length; i++) {
            assertEquals(colours[i], back.getRGB(i % 3, i / 3) & 0xffffff, "pixel " + i);
        }
    }

    @Test
    void grayKeepsOpaqueBlackAndGrey() throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xff000000);
        image.setRGB(1, 0, 0xff808080);

        int[] gray = new int[2];
        roundTrip(new GrayPngEncoder(6), image).getRaster().getPixels(0, 0, 2, 1, gray);

        assertEquals(0, gray[0] >> 8);
        assertEquals(0x80, gray[1] >> 8);
    }
}
