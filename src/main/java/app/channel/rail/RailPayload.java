package app.channel.rail;

/**
 * Flags and UTF-16LE bytes of program, parameters and directory for sendClientInfo.
 */
public final class RailPayload {
    int flags;
    byte[] titleBytes;
    byte[] paramBytes;
    byte[] dirBytes;
    
    public RailPayload() {
        this.flags = 0;
    }
}
