package app.clipboard;

import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import com.Logger;

/**
 * Converts between java.awt.Image and uncompressed bitmap data. encode writes 24-bit rows, and
 * decode reads 4-, 8-, 16-, 24- and 32-bit data. Encoder state is held in fields, so one instance
 * must not encode on two threads at once.
 */
public final class BmpCodec extends java.awt.Component
{
  private int           width        = 0;
  private int           height       = 0;
  private int           fileSize     = 0;
  private int           bitsPerPixel = 24;
  private int           dataOffset   = 54;
  private int           headerSize   = 40;
  private int           planes       = 1;
  private int           compression  = 0;
  private int           imageSize    = 196608;
  private int           reserved1    = 0;
  private int           reserved2    = 0;
  private int           xPixelsPerM  = 0;
  private int           yPixelsPerM  = 0;
  private int           colorsUsed   = 0;
  private int           colorsImp    = 0;
  private int pixels[];
  private java.io.OutputStream  output;

  // Magic part
  private byte magic[] = new byte[] { 66, 77 };


  /**
   * The returned bytes begin with the 40-byte info header, and no 14-byte file header is written.
   * On failure the bytes written so far are still returned.
   */
  public final byte[] encode(java.awt.Image image, int width, int height)
  {
    try
    {
      // Initialize out with ByteArrayOutputStream
      this.output = new java.io.ByteArrayOutputStream();
      // Try some methods
      try
      {
        // Load data pixels
        this.loadPixels(image, width, height);
        // Write BMP header
        this.writeHeader();
        // Write pixels
        this.writePixels();
      }
      catch(Exception ex) {
        // The stream is still closed and its partial contents returned after a failed step.
        Logger.log(ex);
      }
      // Close
      this.output.close();
    }
    catch(Exception ex) {
      Logger.log(ex);
    }

    // Return data
    return ((java.io.ByteArrayOutputStream)this.output).toByteArray();
  }

  /***************************************************************************** 
   * Some preparations
   * 
   * @param img - Image data object
   * @param width - Image width in pixels
   * @param height - Image height in pixels
   * @return True if no error occurs!
   * 
   *************************************************************************** ***/
  private boolean loadPixels(java.awt.Image img, int width, int height)
  {
    // Steup pixels output data
    this.pixels = new int[width*height];

    // Make pixel grabber object
    PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);

    try {
      // Grab pixels
      pg.grabPixels();
    }
   catch (InterruptedException ex) {
     Logger.log(ex);
      return false;
    }

    // Initialize imageSize and fileSize
    this.imageSize = (width*height*3 + (4-(width*3)%4)%4*height);
    // The 14 + 40 covers the file header and the info header. For a 10x2 image: 60 + 2*2 = 64
    // image bytes, giving a fileSize of 118.
    this.fileSize = this.imageSize + 14 + 40;

    // Setup data
    this.width = width;
    this.height = height;

    // Return active!
    return true;
  }

  /**************************************************************************** 
   * Write encoded data to buffer 
   * 
   ************************************************************************** ***/
  private void writePixels()
  {
    // Create new data
    byte data[] = new byte[3];

    // Get pixels and convert from int [] to byte[]
    int counter = this.width * this.height;

    // Add null bytes...
    int nulls = 0;
    int b = 0;
    // b is the pad byte count per row, kept at 0 when a row is already a multiple of 4 bytes.
    // Width 10 gives 4 - 30 % 4 = 2.
    if((b = 4 - (width * 3) % 4) == 4)
      b = 0;

    int i = 1;
    int in = counter - this.width;
    int out = in - 1;

    try {
      for(int index = 0; index < counter; index++) {
        // From the bottom row upwards...
        int color = this.pixels[in];

        // Write image pixels...
        data[0] = (byte)color;
        // Each pixel is written low byte first as blue, green, red, and the alpha byte is dropped.
        data[1] = (byte)(color >> 8);
        data[2] = (byte)(color >> 16);
        this.output.write(data);

        // When the last pixel of a row has been written, the pad bytes are emitted and reading
        // moves up one row, because bitmap rows are stored bottom-up.
        if(i == this.width) {
          // Max size achieved...
          nulls += b;

          // Flush nulls
          for(int a = 1; a <= b; a ++)
            this.output.write(0);

          // Reset counter
          i = 1;

          // Switch row
          in = out - this.width;
          out = in;
        }
        else
          i++;

        // Increase counter
        in++;
      }

      // Correct file size
      this.fileSize = this.fileSize + (nulls - b);
      this.imageSize = this.imageSize + (nulls - b);
    }
    catch(Exception ex) {
      Logger.log(ex);
    }
  }

  /**************************************************************************** 
   * 
   * Write the BITMAPINFOHEADER
   * 
   ************************************************************************** ***/
  private void writeHeader()
  {
    // Fields are little-endian and must keep this order and these widths (4,4,4,2,2,4,4,4,4,4,4),
    // 40 bytes in all.
    try
    {
      // Write BMP header...
      this.output.write(intToBytes(this.headerSize));
      this.output.write(intToBytes(this.width));
      this.output.write(intToBytes(this.height));
      this.output.write(shortToBytes(this.planes));
      this.output.write(shortToBytes(this.bitsPerPixel));
      // Compression 0 means uncompressed RGB.
      this.output.write(intToBytes(0));
      this.output.write(intToBytes(this.imageSize));
      this.output.write(intToBytes(0));
      this.output.write(intToBytes(0));
      // The resolution, colors-used and important-colors fields are all written as 0.
      this.output.write(intToBytes(0));
      this.output.write(intToBytes(0));
    }
    catch(Exception ex) {
      Logger.log(ex);
    }
  }

  /**************************************************************************** 
   * Convert short to byte array
   * 
   * @param value short value
   * @return byte[2] data
   *
   *************************************************************************** ***/
  private static byte[] shortToBytes(int value)
  {
    byte data[] = new byte[2];

    // Convert short to array
    data[0] = (byte)value;
    data[1] = (byte)(value >> 8);

    // Return array
    return data;
  }

  /**************************************************************************** 
   * Convert int value to byte array
   * 
   * @param value int value
   * @return byte[4] data array
   *
   *************************************************************************** ***/
  private static byte[] intToBytes(int value)
  {
    // Little-endian order, low byte first. After the byte cast, the choice of >> or >>> makes no
    // difference.
    byte data[] = new byte[4];

    // Convert int to array
    data[0] = (byte)value;
    data[1] = (byte)(value >> 8);
    data[2] = (byte)(value >> 16);
    data[3] = (byte)(value >>> 24);

    // Return array
    return data;
  }

  /**
   * Sizes are computed as long so overflow shows up here. An IOException is thrown for negative
   * values or values above Integer.MAX_VALUE, and decode turns it into a null result.
   */
  private static int checkedSize(long size) throws java.io.IOException
  {
    if(size < 0 || size > Integer.MAX_VALUE)
      throw new java.io.IOException("Invalid bitmap size");
    return (int)size;
  }

  /**************************************************************************** 
   * Load a BMP image
   * 
   * @param input InputStream to load
   * @return java.awt.Image instance
   *
   *************************************************************************** ***/
  public static java.awt.Image decode(java.io.InputStream input)
  {
    // Null is returned on any exception. An unsupported bit depth leaves this null as well.
    java.awt.Image loaded = null;

    try
    {
      // Create header data and read from the input stream
      byte aHeader[] = new byte[40];

      // The stream must be positioned at the 40-byte info header, with no file header in front of
      // it.
      input.read(aHeader, 0, 40);

      // Define variables
      int cnt = 0;
      // All header fields are little-endian: width at byte 4, height at 8, bit count at 14, image
      // size at 20, colors used at 32.
      int width = (((int)aHeader[7] & 0xff) << 24 | ((int)aHeader[6] & 0xff) << 16 | ((int)aHeader[5] & 0xff) << 8 | (int)aHeader[4] & 0xff);
      int height = (((int)aHeader[11] & 0xff) << 24 | ((int)aHeader[10] & 0xff) << 16 | ((int)aHeader[9] & 0xff) << 8 | (int)aHeader[8] & 0xff);
      int bits = ((int)aHeader[15] & 0xff) << 8 | (int)aHeader[14] & 0xff;
      int cSize = ((int)aHeader[23] & 0xff) << 24 | ((int)aHeader[22] & 0xff) << 16 | ((int)aHeader[21] & 0xff) << 8 | (int)aHeader[20] & 0xff;
      int used = ((int)aHeader[35] & 0xff) << 24 | ((int)aHeader[34] & 0xff) << 16 | ((int)aHeader[33] & 0xff) << 8 | (int)aHeader[32] & 0xff;

      // A negative height, which marks a top-down bitmap, is rejected along with any zero or
      // negative size.
      if(width <= 0 || height <= 0 || cSize < 0 || used < 0)
        throw new java.io.IOException("Invalid bitmap header");

      // 24 or 32 bits per pixel
      if(bits == 24 || bits == 32) {
        // Define variables
        byte cDatas[];
        int bytes = 3;
        int offset = 0;
        int pElement = 0;
        int pixels[];

        // 32 bit images use four bytes per pixel
        if(bits == 32)
          bytes = 4;

        if(cSize == 0) {
          cSize = checkedSize(((long)width * bits + 0x1f & 0xffffffe0) >> 3);
          cSize = checkedSize((long)cSize * height);
        }

        // Calculate offset
        offset = (cSize / height) - checkedSize((long)width * bytes);

        // Make pixels array
        pixels = new int[checkedSize((long)height * width)];

        // Create buffer for the pixel rows
        cDatas = new byte[checkedSize(((long)width + offset) * bytes * height)];

        // Read bytes to buffer
        input.read(cDatas, 0, cDatas.length);

        // Reset pElement
        pElement = 0;

        // Get all pixels
        for(int y = 0; y < height; y++) {
          for(int x = 0; x < width; x++) {
            // Calculate the pixel rgba value
            pixels[(width * (height - y - 1) + x)] = 0xFF000000 | ((int)(cDatas[pElement+2] & 0xff) << 16) | ((int)(cDatas[pElement+1] & 0xff) << 8) | (int)(cDatas[pElement] & 0xff);

            // Seek for RGB / RGBA
            pElement = pElement + bytes;
          }
          // Skips the row padding before the next row.
          pElement = pElement + offset;
        }

        // Make image from pixels
        Toolkit tk = Toolkit.getDefaultToolkit();
        loaded = tk.createImage(new MemoryImageSource(width, height, pixels, 0, width));
      }
      else if(bits == 16) {
        // Define variables
        cnt = (used > 0) ? used : 0;

        if(cSize == 0) {
          // With no image size in the header, the row length is rounded up to 32 bits. Width 10 at
          // 8 bits gives (80 + 31) & ~31 = 96 bits, which is 12 bytes.
          cSize = checkedSize(((long)width * bits + 0x1f & 0xffffffe0) >> 3);
          cSize = checkedSize((long)cSize * height);
        }

        // Create raw palette buffer
        byte pal[] = new byte[checkedSize((long)cnt << 2)];

        // Create palette
        int pPal[] = new int[cnt];

        // Read all data
        input.read(pal, 0, pal.length);

        // Get all palette colors
        for(int i = 0, a = 0; i < cnt; i++, a += 4)
          pPal[i] = 0xff000000 | (int)(pal[a+2] & 0xff) << 16 | (int)(pal[a+1] & 0xff) << 8 | (int)pal[a] & 0xff;

        // Calculate offset
        int offset = (cSize / height) - checkedSize((long)width * 2);

        // Create new pixels !!!
        int pixels[] = new int[checkedSize((long)width * height)];

        // Create new memory pad
        byte pData[] = new byte[checkedSize(((long)width * 2 + offset) * height)];

        // Read to pad
        input.read(pData, 0, pData.length);

        // Determine the datas
        cnt = 0;
        // Get the pixels
        for(int y = 0; y < height; y++) {
          for(int x = 0; x < width; x++) {
            // Calculate pixel position and put in array
            int rgb = (pData[cnt] & 0xff) | (pData[cnt+1] & 0xff) << 8;
            pixels[(width * (height - y - 1) + x)] = 0xff000000 | (((rgb >> 10) & 0x1f) * 255 / 31) << 16 | (((rgb >> 5) & 0x1f) * 255 / 31) << 8 | (rgb & 0x1f) * 255 / 31;

            // Seek trough the pixels...
            cnt = cnt + 2;
          }
          cnt = cnt + offset;
        }

        // Make image from pixels
        Toolkit tk = Toolkit.getDefaultToolkit();
        loaded = tk.createImage(new MemoryImageSource(width, height, pixels, 0, width));
      }
      else if(bits == 8) {
        // Define variables
        cnt = (used > 0) ? used : 1 << bits;

        if(cSize == 0) {
          cSize = checkedSize(((long)width * bits + 0x1f & 0xffffffe0) >> 3);
          cSize = checkedSize((long)cSize * height);
        }

        // Create raw palette buffer
        byte pal[] = new byte[checkedSize((long)cnt << 2)];

        // Create palette
        int pPal[] = new int[cnt];

        // Read all data
        input.read(pal, 0, pal.length);

        // Get all palette colors
        for(int i = 0, a = 0; i < cnt; i++, a += 4)
          pPal[i] = 0xff000000 | (int)(pal[a+2] & 0xff) << 16 | (int)(pal[a+1] & 0xff) << 8 | (int)pal[a] & 0xff;

        // Calculate offset
        int offset = (cSize / height) - width;

        // Create new pixels !!!
        int pixels[] = new int[checkedSize((long)width * height)];

        // Create new memory pad
        byte pData[] = new byte[checkedSize(((long)width + offset) * height)];

        // Read to pad
        input.read(pData, 0, pData.length);

        // Determine the datas
        cnt = 0;
        // Get the pixels
        for(int y = 0; y < height; y++) {
          // One byte per pixel, used as a palette index.
          for(int x = 0; x < width; x++, cnt++) {
            // Calculate pixel position and put in array
            pixels[(width * (height - y - 1) + x)] = pPal[pData[cnt] & 0xff];
          }
          // Skips the row padding before the next row.
          cnt = cnt + offset;
        }

        // Make image from pixels
        Toolkit tk = Toolkit.getDefaultToolkit();
        loaded = tk.createImage(new MemoryImageSource(width, height, pixels, 0, width));
      }
      else if(bits == 4) {
        // Define variables
        cnt = (used > 0) ? used : 1 << bits;

        if(cSize == 0) {
          cSize = checkedSize(((long)width * bits + 0x1f & 0xffffffe0) >> 3);
          cSize = checkedSize((long)cSize * height);
        }

        // Create raw palette buffer
        byte pal[] = new byte[checkedSize((long)cnt << 2)];

        // Create palette
        int pPal[] = new int[cnt+1];

        // Read all data
        input.read(pal, 0, pal.length);

        // Get all palette colors
        for(int i = 0, a = 0; i < cnt; i++, a += 4)
          pPal[i] = 0xff000000 | (int)(pal[a+2] & 0xff) << 16 | (int)(pal[a+1] & 0xff) << 8 | (int)pal[a] & 0xff;

        // Calculate offset
        int offset = (cSize / height) - checkedSize(((long)width + 1) / 2);

        if(offset == 4)
          offset = 0;

        // Create new pixels !!!
        int pixels[] = new int[checkedSize((long)width * height)];

        // Create new memory pad
        byte pData[] = new byte[checkedSize((((long)width + 1) / 2 + offset) * height)];

        // Read to pad
        input.read(pData, 0, pData.length);

        // Determine the datas
        cnt = 0;
        // Get the pixels
        for(int y = 0; y < height; y++) {
          for(int x = 0; x < width; x += 2, cnt++) {
            // Calculate pixel position and put in array
            pixels[(width * (height - y - 1) + x)] = pPal[(pData[cnt] & 0xf0) >> 4];
            if(x + 1 < width)
              pixels[(width * (height - y - 1) + x + 1)] = pPal[pData[cnt] & 0x0f];
          }
          cnt = cnt + offset;
        }

        // Make image from pixels
        Toolkit tk = Toolkit.getDefaultToolkit();
        loaded = tk.createImage(new MemoryImageSource(width, height, pixels, 0, width));
      }

      // The caller's stream is closed only when decoding gets this far without an exception.
      input.close();
    }
    catch(Exception lException) {
      return null;
    }

    // Return the result
    return loaded;
  }
}
