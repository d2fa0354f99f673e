package app.channel.rail;

/**
 * Values for the system parameter orders sent after the RAIL handshake: which orders to send
 * (flags), the high-contrast flags and colour scheme (orderType, data), and the work area.
 */
public final class RailInfo {
    int flags;
    int orderType;
    int posX;
    int posY;
    int width;
    int height;
    int dataLength;
    int sentLength;
    byte[] data;

    public RailInfo() {
        this.flags = 0;
        this.dataLength = 0;
        this.data = new byte[0];
    }
}
