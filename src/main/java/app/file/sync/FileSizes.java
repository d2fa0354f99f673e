package app.file.sync;

/**
 * Plain holder of timestamp, offset, length and flags.
 */
public final class FileSizes {
    long timestamp;
    long offset;
    long length;
    int flags;

    public FileSizes() {}
}
