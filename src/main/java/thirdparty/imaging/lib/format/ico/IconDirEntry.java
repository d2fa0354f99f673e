package thirdparty.imaging.lib.format.ico;

/**
 * One 16-byte entry of an ICO file's image directory. width, height, colorCount and reserved are
 * stored as single bytes, where 0 stands for 256.
 */
public class IconDirEntry {

    public int width;
    public int height;
    public int colorCount;
    public int reserved;
    public short planes;
    public short bitCount;
    public int dataSize;
    public int dataOffset;

    public IconDirEntry() {
    }
}
