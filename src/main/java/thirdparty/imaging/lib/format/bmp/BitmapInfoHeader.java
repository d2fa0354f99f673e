package thirdparty.imaging.lib.format.bmp;

/**
 * The 40-byte BITMAPINFOHEADER of a device independent bitmap. colorCount is not part of the
 * header on disk; it holds the number of colours the bit depth can show.
 */
public class BitmapInfoHeader {

    public int headerSize = 40;
    public int width;
    public int height;
    public short planes = 1;
    public short bitCount;
    public int compression;
    public int imageSize;
    public int xPixelsPerMeter;
    public int yPixelsPerMeter;
    public int colorsUsed;
    public int colorsImportant;
    public int colorCount;

    public BitmapInfoHeader() {
    }
}
