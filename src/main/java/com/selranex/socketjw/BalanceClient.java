/*
 * Holds two separate jobs. The first is a per-key FIFO queue of ExpiringPayload entries, which are
 * valid for 15 seconds and which unregister this client from ProxyServer.balanceClients once
 * drained. The second is a set of static helpers for reflective method lookup and for writing
 * BufferedImages as an ICO stream. The ICO writer makes two passes: the first converts each image,
 * builds its headers and writes the directory entries with their running data offsets, and the
 * second writes each image's bitmap or PNG data in the same order, so the offsets line up.
 */
package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.IconEncoder;
import com.Logger;

import thirdparty.imaging.lib.format.bmp.BitmapInfoHeader;
import thirdparty.imaging.lib.format.ico.IconDirEntry;
import thirdparty.imaging.lib.io.LittleEndianStream;

public class BalanceClient {

  private String key;
  private ConcurrentLinkedQueue<ExpiringPayload> payloads = new ConcurrentLinkedQueue<ExpiringPayload>();


  public BalanceClient(String key, Object[] payload) {
    this.key = key;
    addPayload(payload);
  }

  /**
   * Polls the oldest entry, and if that empties the queue it unregisters before returning. An
   * expired head yields null even when newer fresh entries are still waiting.
   */
  public final Object[] takePayload() {
    if (!payloads.isEmpty()) {
      synchronized (this) {
        ExpiringPayload f1;
        if ((f1 = payloads.poll()) == null) {
          return null;
        }
        if (payloads.isEmpty()) {
          if (!ProxyServer.balanceClients.remove(key, this)) {
            Logger.log(new StringBuilder("Balance client removing failed 0: ")
                                    .append(this).toString());
          }
        }
        return f1.takeIfFresh();
      }
    }
    return null;
  }

  /**
   * When the queue is empty this only unregisters; otherwise it first drops stale entries from the
   * head and unregisters if nothing is left.
   */
  public final synchronized void release() {
    if (payloads.isEmpty()) {
      if (!ProxyServer.balanceClients.remove(key, this)) {
        Logger.log(new StringBuilder("Balance client removing failed 1: ").append(this)
                                .toString());
      }
    } else {
      synchronized (this) {
        Iterator iterator;
        ExpiringPayload f1;
        while ((iterator = payloads.iterator()).hasNext()
                   && (f1 = (ExpiringPayload) iterator.next()) != null && !f1.isFresh()) {
          f1.clear();
          payloads.poll();
        }
      }
      if (payloads.isEmpty()) {
        if (!ProxyServer.balanceClients.remove(key, this)) {
          Logger.log(new StringBuilder("Balance client removing failed 2: ").append(this)
                                  .toString());
        }
      }
    }
  }

  public final synchronized void addPayload(Object[] payload) {
    payloads.add(new ExpiringPayload(payload));
  }

  /**
   * Class.getMethod finds only public methods, including inherited ones, and throws
   * NoSuchMethodException when there is no match.
   */
  protected static Method findSingleArgMethod(Class<?> cls, String method, Class arg) throws NoSuchMethodException {
    return cls.getMethod(method, new Class[]{arg});
  }

  public static Method findMethod(Class<?> cls, String method, Class[] args) throws NoSuchMethodException {
    return cls.getMethod(method, args);
  }

  /**
   * Unlike getMethod, getDeclaredMethod finds a no-argument method of any access, but only one
   * declared on cls itself.
   */
  public static Method findDeclaredMethod(Class<?> cls, String method) throws NoSuchMethodException {
    return cls.getDeclaredMethod(method);
  }

  /**
   * Writes a single image: -1 keeps its pixel depth as is, and false selects bitmap data rather
   * than PNG.
   */
  public static void writeIcon(BufferedImage image, OutputStream output) throws IOException {
    writeIconImages(new ArrayList<BufferedImage>(1) {
      {
        this.add(image);
      }
    }, new int[]{-1}, new boolean[]{false}, output);
  }

  /**
   * imageBPPs and imageEncodings are read by the same index as images, so each must be at least
   * images.size() long.
   */
  private static void writeIconImages(List<BufferedImage> images, int[] imageBPPs, boolean[] imageEncodings,
                                      OutputStream output) throws IOException {
    LittleEndianStream iconStream = new LittleEndianStream(output);
    int imageCount = images.size();
    // icon directory header: reserved, type (1 = icon), image count
    iconStream.writeShortLE((short) 0);
    iconStream.writeShortLE((short) 1);
    iconStream.writeShortLE((short) imageCount);
    // image data starts after the 6-byte header and the 16-byte directory entries
    int nextOffset = 6 + (imageCount << 4);
    // With one image the first data offset is 6 + 16 = 22, and with three it is 54. These lists
    // are filled in the first pass and read by index in the second.
    List imageDirectories = new ArrayList(imageCount);
    List convertedImages = new ArrayList(imageCount);
    BufferedImage image = null;
    List pngData = new ArrayList(imageCount);
    ImageWriter pngWriter = null;

    int i;
    for (i = 0; i < imageCount; ++i) {
      image = (BufferedImage) images.get(i);
      int destBPP = imageBPPs[i];
      BufferedImage slice;
      // -1 keeps the source image; 1, 4, 8, 24 and 32 convert it with ColorConvertOp. Any other
      // value leaves slice null, so entryImage.getColorModel() below throws NullPointerException.
      if (destBPP == -1) {
        slice = image;
      } else {
        switch (destBPP) {
          case 1: {
            BufferedImage source = image;
            IndexColorModel cm = new IndexColorModel(1, 2, new byte[]{0, -1}, new byte[]{0, -1}, new byte[]{0, -1});
            // Type 12 is BufferedImage.TYPE_BYTE_BINARY, which here carries a two-entry palette.
            BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), 12, cm);
            ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(), dest
                .getColorModel().getColorSpace(), null);
            op.filter(source, dest);
            slice = dest;
            break;
          }
          case 4: {
            BufferedImage source = image;
            int[] palette = new int[]{0, 8388608, 32768, 8421376, 128, 8388736, 32896, 8421504, 12632256, 16711680, 65280, 16776960, 255, 16711935, 65535, 16777215};
            // A fixed 16-entry palette, with no alpha and no transparent index.
            IndexColorModel cm = new IndexColorModel(4, 16, palette, 0, false, 1, 0);
            BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), 12, cm);
            ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(), dest
                .getColorModel().getColorSpace(), null);
            op.filter(source, dest);
            slice = dest;
            break;
          }
          case 8: {
            BufferedImage source = image;
            // Type 13 is TYPE_BYTE_INDEXED, whose default palette is supplied by BufferedImage.
            BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), 13);
            ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(), dest
                .getColorModel().getColorSpace(), null);
            op.filter(source, dest);
            slice = dest;
            break;
          }
          case 24: {
            // A source that already has 24 or 32 bits per pixel is kept, so asking for 24 on a
            // 32-bit image still yields a 32-bit entry, because the headers read the actual pixel
            // size. Other sources go to type 1, TYPE_INT_RGB.
            int bpp = image.getColorModel().getPixelSize();
            if (bpp != 24 && bpp != 32) {
              BufferedImage source = image;
              BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), 1);
              ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(), dest
                  .getColorModel().getColorSpace(), null);
              op.filter(source, dest);
              slice = dest;
            } else {
              slice = image;
            }
            break;
          }
          case 32: {
            int bpp = image.getColorModel().getPixelSize();
            if (bpp != 24 && bpp != 32) {
              BufferedImage source = image;
              // Type 2 is TYPE_INT_ARGB, so the converted image keeps an alpha channel.
              BufferedImage dest = new BufferedImage(source.getWidth(), source.getHeight(), 2);
              ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(), dest
                  .getColorModel().getColorSpace(), null);
              op.filter(source, dest);
              slice = dest;
            } else {
              slice = image;
            }
            break;
          }
          default:
            slice = null;
        }
      }

      BufferedImage entryImage = slice;
      convertedImages.add(slice);
      ColorModel colorModel = entryImage.getColorModel();
      BitmapInfoHeader id = new BitmapInfoHeader();
      id.colorsImportant = 0;
      id.colorsUsed = 0;
      id.compression = 0;
      id.height = entryImage.getHeight();
      id.width = entryImage.getWidth();
      id.bitCount = (short) colorModel.getPixelSize();
      // 32 bits is capped at a shift of 24 because in Java 1 << 32 wraps to 1. For example, 4 bits
      // gives 16 and 8 bits gives 256.
      id.colorCount = 1 << (id.bitCount == 32 ? 24 : id.bitCount);
      id.imageSize = 0;
      IconDirEntry ie = new IconDirEntry();
      // Directory width and height are single bytes, so 256 is stored as 0.
      ie.width = id.width == 256 ? 0 : id.width;
      ie.height = id.height == 256 ? 0 : id.height;
      // For example, 16 colours are stored as 16, while 256 or more are stored as 0.
      ie.colorCount = id.colorCount >= 256 ? 0 : id.colorCount;
      ie.reserved = 0;
      ie.planes = 1;
      ie.bitCount = id.bitCount;
      // Palette size in bytes, at four bytes per entry: 8 bits gives 256 << 2 = 1024, and depths
      // above 8 have no palette.
      int colorCount = id.bitCount <= 8 ? 1 << id.bitCount << 2 : 0;
      int iconDIBSize = IconEncoder.iconDIBSize(id.width, id.height, id.bitCount);
      int andMaskSize = IconEncoder.iconDIBSize(id.width, id.height, 1);
      // Bitmap entry size is the palette, the pixel rows, the 1-bit AND mask and the info header;
      // the PNG branch replaces it with the encoded length.
      ie.dataSize = colorCount + iconDIBSize + andMaskSize + id.headerSize;
      ie.dataOffset = 0;
      if (imageEncodings[i]) {
        // The first PNG writer found is looked up once and reused for every later PNG entry.
        if (pngWriter == null) {
          ImageWriter found = null;
          Iterator writers = ImageIO.getImageWritersByFormatName("png");
          if (writers.hasNext()) {
            found = (ImageWriter) writers.next();
          }
          pngWriter = found;
        }

        ImageWriter writer = pngWriter;
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(imageStream);
        writer.setOutput(ios);
        writer.write(entryImage);
        imageStream.flush();
        byte[] pngStream = imageStream.toByteArray();
        pngData.add(pngStream);
        ie.dataSize = pngStream.length;
      } else {
        // The null placeholder keeps pngData aligned by index with images for the second pass.
        pngData.add(null);
      }

      // bitmap height covers both the colour data and the AND mask
      id.height <<= 1;
      // Offsets accumulate: if the first entry sits at 22 with 1000 bytes, the second starts at
      // 1022.
      ie.dataOffset = nextOffset;
      nextOffset += ie.dataSize;
      // Four bytes, two shorts and two ints make the 16-byte entry assumed when nextOffset was
      // first computed.
      iconStream.writeByte(ie.width);
      iconStream.writeByte(ie.height);
      iconStream.writeByte(ie.colorCount);
      iconStream.writeByte(ie.reserved);
      iconStream.writeShortLE(ie.planes);
      iconStream.writeShortLE(ie.bitCount);
      iconStream.writeIntLE(ie.dataSize);
      iconStream.writeIntLE(ie.dataOffset);
      // The info header is stored after its height was doubled, so the second pass writes the
      // doubled value.
      imageDirectories.add(id);
    }

    for (i = 0; i < imageCount; ++i) {
      image = (BufferedImage) images.get(i);
      BufferedImage converted = (BufferedImage) convertedImages.get(i);
      if (!imageEncodings[i]) {
        ColorModel colorModel = converted.getColorModel();
        // The BITMAPINFOHEADER fields are written in their fixed order, followed by the palette
        // and the pixel rows.
        BitmapInfoHeader id = (BitmapInfoHeader) imageDirectories.get(i);
        iconStream.writeIntLE(id.headerSize);
        iconStream.writeIntLE(id.width);
        iconStream.writeIntLE(id.height);
        iconStream.writeShortLE(id.planes);
        iconStream.writeShortLE(id.bitCount);
        iconStream.writeIntLE(id.compression);
        iconStream.writeIntLE(id.imageSize);
        iconStream.writeIntLE(id.xPixelsPerMeter);
        iconStream.writeIntLE(id.yPixelsPerMeter);
        iconStream.writeIntLE(id.colorsUsed);
        iconStream.writeIntLE(id.colorsImportant);
        // The cast relies on images of 8 bits or fewer having an IndexColorModel, which the 1, 4
        // and 8 conversions produce.
        if (id.bitCount <= 8) {
          IconEncoder.writeColorMap((IndexColorModel) colorModel, iconStream);
        }

        // Other pixel sizes, such as a kept 16-bit image, write no pixel data here.
        switch (id.bitCount) {
          case 1:
            IconEncoder.writePixels1(converted.getRaster(), iconStream);
            break;
          case 4:
            IconEncoder.writePixels4(converted.getRaster(), iconStream);
            break;
          case 8:
            IconEncoder.writePixels8(converted.getRaster(), iconStream);
            break;
          case 24:
            IconEncoder.writePixels24(converted.getRaster(), iconStream);
            break;
          case 32:
            IconEncoder.writePixels32(converted.getRaster(), converted.getAlphaRaster(), iconStream);
        }

        // The mask comes from the original image, not the converted one, so it keeps the source's
        // transparency.
        writeAndMask(image, iconStream);
      } else {
        // PNG entries are stored as the encoded bytes verbatim, with no info header and no mask.
        iconStream.write((byte[]) pngData.get(i));
      }
    }
  }

  // AND mask rows are written bottom-up, one bit per pixel
  private static void writeAndMask(BufferedImage image, LittleEndianStream imageStream) throws IOException {
    // There are three cases: an indexed image with alpha takes its mask bit from the palette
    // alpha, an image without an alpha raster gets all-zero rows, and any other image uses its
    // alpha samples.
    WritableRaster alpha = image.getAlphaRaster();
    if (image.getColorModel() instanceof IndexColorModel && image.getColorModel().hasAlpha()) {
      int width = image.getWidth();
      int height = image.getHeight();
      int scanWidth = IconEncoder.bytesPerMaskLine(width);
      // The buffer is reused for every row; each pixel's bit is overwritten by setBit, and padding
      // bits past the width are never set, so they stay zero.
      byte[] lineBuffer = new byte[scanWidth];
      IndexColorModel icm = (IndexColorModel) image.getColorModel();
      Raster raster = image.getRaster();

      for (int y = height - 1; y >= 0; --y) {
        for (int x = 0; x < width; ++x) {
          int idx = x / 8;
          int bit = x % 8;
          // Only the lowest alpha bit is inverted: alpha 255 gives ~255 & 1 = 0, which keeps the
          // pixel, while alpha 0 gives 1, which masks it.
          int value = ~icm.getAlpha(raster.getSample(x, y, 0)) & 1;
          lineBuffer[idx] = setBit(lineBuffer[idx], bit, value);
        }

        imageStream.write(lineBuffer);
      }
    } else {
      if (alpha == null) {
        int height = image.getHeight();
        int width = image.getWidth();
        int scanWidth = IconEncoder.bytesPerMaskLine(width);
        byte[] lineBuffer = new byte[scanWidth];

        for (int i = 0; i < scanWidth; ++i) {
          lineBuffer[i] = 0;
        }

        for (int y = height - 1; y >= 0; --y) {
          imageStream.write(lineBuffer);
        }
      } else {
        int width = image.getWidth();
        int height = image.getHeight();
        int scanWidth = IconEncoder.bytesPerMaskLine(width);
        byte[] lineBuffer = new byte[scanWidth];

        for (int y = height - 1; y >= 0; --y) {
          for (int x = 0; x < width; ++x) {
            int idx = x / 8;
            int bit = x % 8;
            // The same lowest-bit rule applies to raster alpha samples, so alpha 254 also masks
            // the pixel.
            int value = ~alpha.getSample(x, y, 0) & 1;
            lineBuffer[idx] = setBit(lineBuffer[idx], bit, value);
          }

          imageStream.write(lineBuffer);
        }
      }
    }

  }

  private static byte setBit(byte val, int bit, int b) {
    // Bits are numbered from the most significant bit: bit 0 uses mask 0x80, and bit 2 with b = 1
    // on zero gives 32. b must be 0 or 1.
    int mask = 1 << 7 - bit;
    return (byte) ((val & ~mask) | b << 7 - bit);
  }
}
