package org.jboss.netty.cgi;

/**
* Represent a range in a file. Byte positions start at index 0.
*/
public final class FileRange {
    // Starting position of range, inclusive
    public long start = -1;

    // Ending position of range, inclusive
    public long end = -1;
}
