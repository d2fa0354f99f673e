package app.file.sync;

/**
 * Holds a short name and a full path; it has no behaviour.
 */
public final class FileNames {
    public String shortName;
    public String fullPath;

    public FileNames() {}
}
