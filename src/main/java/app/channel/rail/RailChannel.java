package app.channel.rail;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.stream.Channel2;
import app.stream.Emitter;

import java.util.LinkedList;

/**
 * Parses incoming RAIL PDUs in emit and answers with PDUs built as a 16-bit type, a 16-bit total
 * length, then the body, all little-endian.
 */
public final class RailChannel extends Channel2 implements Emitter {
    private boolean active2 = false;
    private volatile boolean disposed = false;
    private volatile boolean stopped = false;
    private LinkedList pendingPdus;
    private Object sessionLock;
    private Object exeLock;
    private String[] statusNames;
    
    public RailChannel(ClientSession app) {
        super(app);
        this.pendingPdus = new LinkedList();
        this.sessionLock = new Object();
        this.exeLock = new Object();
        // Indexed by the exec result status, so the order of these names must match the status
        // codes 0 to 7.
        this.statusNames = new String[] { "OK", "NOT_LOADED", "DECODE_FAILED", "NOT_IN_ALLOWLIST", "UNKNOWN", "FILE_NOT_FOUND", "FAIL", "SESSION_LOCKED" };
        this.session = app;
    }
    
    @Override
    public final String getKey() {
        return "rail";
    }
    
    @Override
    public final int getType() {
        return -1063256064;
    }
    
    @Override
    public final void reset() {
        this.active2 = false;
        if (this.session != null) {
            try {
                this.session.webClient.railBridge.reset();
            }
            catch (Exception ex) {}
        }
        if (this.pendingPdus != null) {
            this.pendingPdus.clear();
        }
        if (this.pendingData != null) {
            this.pendingData.recycle();
            this.pendingData = null;
        }
        this.reset2();
    }
    
    @Override
    public final void dispose() {
        // The bridge is reset again through the session captured here, before the session and
        // buffer references are dropped.
        this.disposed = true;
        final ClientSession app = this.session;
        this.reset();
        this.dispose2();
        final boolean b = this.stopped;
        if (app != null) {
            try {
                app.webClient.railBridge.reset();
            }
            catch (Exception ex) {}
        }
        // Once the session is null, forwardPdu sends nothing.
        this.buffer = null;
        this.session = null;
    }
    
    @Override
    public final void forwardPdu(ByteCursor data) {
        if (this.session != null) {
            this.session.webClient.railBridge.deliver(this, data);
        }
    }
    
    @Override
    public final void emit(final ByteCursor data) {
        // Every PDU starts with the order type, followed by a 16-bit length that is skipped.
        final int orderType = data.readShortLE();
        data.readShortLE();
        switch (orderType) {
            case 5: {
                data.readIntLE();
                // Answers in this order: handshake, client status, optional ack, window orders,
                // then client info with the program to start.
                this.sendHandshake();
                this.sendClientStatus();
                if (this.session.sendRailHandshakeAck) {
                    this.sendHandshakeAck();
                }
                final RailInfo railInfo = new RailInfo();
                // Each flag set here makes sendOrders emit one order. 0x40 is not set, so order
                // 61440 is not sent.
                railInfo.flags |= 0x80;
                railInfo.orderType = 126;
                railInfo.flags |= 0x8;
                railInfo.flags |= 0x4;
                railInfo.flags |= 0x1;
                railInfo.flags |= 0x2;
                railInfo.flags |= 0x10;
                railInfo.posX = 0;
                railInfo.posY = 0;
                railInfo.width = this.session.options.desktopWidth;
                railInfo.height = this.session.options.desktopHeight;
                this.sendOrders(railInfo);
                this.sendClientInfo();
                break;
            }
            case 15: {
                this.readRailBlob(data);
                break;
            }
            case 19: {
                // Both 32-bit values are sent back under the same type. 2 + 2 + 4 + 4 gives the
                // 12-byte length.
                final int first = data.readIntLE();
                final int second = data.readIntLE();
                final HeapByteBuffer pdu = new HeapByteBuffer(12);
                pdu.writeShortLE(19);
                pdu.writeShortLE(12);
                pdu.writeIntLE(first);
                pdu.writeIntLE(second);
                pdu.markCurrent();
                try {
                    this.sendPdu(pdu);
                }
                catch (Exception ex) {
                    Logger.logException(ex);
                }
                break;
            }
            case 128: {
                final int execOrder = data.readShortLE();
                final int status = data.readShortLE();
                final int rawResult = data.readIntLE();
                data.readShortLE();
                final String exeFile = this.readUtf16String(data);
                if (status == 0) {
                    Logger.log("Rail executed: " + exeFile, (this.session == null) ? null : this.session.logTarget);
                    break;
                }
                String statusName = "" + status;
                // Only statuses 0 to 7 have names. Higher values are logged as the bare number.
                if (status < 8) {
                    statusName = this.statusNames[status];
                }
                Logger.log("Rail exec failed: " + execOrder + ">>" + statusName + ">>" + rawResult + " exefile: " + exeFile, (this.session == null) ? null : this.session.logTarget);
                break;
            }
            case 3: {
                // Orders 3, 10, 9 and 13 carry nothing used here. Their fields are read only to
                // advance the cursor.
                data.readIntLE();
                data.readUByte();
                break;
            }
            case 10: {
                data.readIntLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                break;
            }
            case 9: {
                data.readIntLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                data.readShortLE();
                break;
            }
            case 13: {
                data.readIntLE();
                break;
            }
            default: {
                Logger.log("Unknown RAIL PDU order received.", (this.session == null) ? null : this.session.logTarget);
                break;
            }
        }
        // The cursor is released only when every byte has been consumed. An unknown order reads no
        // body.
        if (data.getPosition() == data.getSize()) {
            data.release();
        }
    }
    
    /**
     * Encodes to UTF-16LE, low byte first, two bytes per char. Example: "AB" gives 41 00 42 00. An
     * empty string gives an empty array.
     */
    private static byte[] toUtf16Bytes(final String s) {
        final int length;
        if ((length = s.length()) <= 0) {
            return new byte[0];
        }
        final byte[] array = new byte[length << 1];
        int n = 0;
        int n2 = 0;
        final char[] charArray = s.toCharArray();
        while (n < length) {
            final char c = charArray[n++];
            array[n2++] = (byte)c;
            array[n2++] = (byte)(c >> 8);
        }
        return array;
    }
    
    private void sendClientInfo() {
        // Clears the pending flag before the PDU is built, even if sending fails.
        this.session.railExecPending = false;
        final String program = this.session.railApplication;
        final RailPayload payload = new RailPayload();
        // Flag 0x8 expands the arguments and 0x1 the working directory; empty strings leave the
        // flag unset.
        if (this.session.railArguments.length() > 0) {
            payload.flags |= 0x8;
        }
        if (this.session.railWorkingDir.length() > 0) {
            payload.flags |= 0x1;
        }
        payload.titleBytes = toUtf16Bytes(program);
        payload.paramBytes = toUtf16Bytes(this.session.railArguments);
        payload.dirBytes = toUtf16Bytes(this.session.railWorkingDir);
        // 12 counts the six 16-bit header fields. Example: program "calc" with no params or
        // directory gives 12 + 8 = 20.
        final int n = 12 + payload.titleBytes.length + payload.paramBytes.length + payload.dirBytes.length;
        final HeapByteBuffer pdu = new HeapByteBuffer(n);
        pdu.writeShortLE(1);
        pdu.writeShortLE(n);
        pdu.writeShortLE(payload.flags);
        pdu.writeShortLE(payload.titleBytes.length);
        pdu.writeShortLE(payload.dirBytes.length);
        pdu.writeShortLE(payload.paramBytes.length);
        for (int i = 0; i < payload.titleBytes.length; ++i) {
            pdu.writeByte(payload.titleBytes[i]);
        }
        for (int k = 0; k < payload.dirBytes.length; ++k) {
            pdu.writeByte(payload.dirBytes[k]);
        }
        for (int j = 0; j < payload.paramBytes.length; ++j) {
            pdu.writeByte(payload.paramBytes[j]);
        }
        pdu.markCurrent();
        try {
            this.sendPdu(pdu);
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    
    /**
     * Orders go out one per set flag, always in this fixed sequence regardless of the bit values.
     */
    private void sendOrders(final RailInfo railInfo) {
        if ((railInfo.flags & 0x80) != 0x0) {
            this.sendOrder(railInfo, 67);
        }
        if ((railInfo.flags & 0x40) != 0x0) {
            this.sendOrder(railInfo, 61440);
        }
        if ((railInfo.flags & 0x8) != 0x0) {
            this.sendOrder(railInfo, 33);
        }
        if ((railInfo.flags & 0x4) != 0x0) {
            this.sendOrder(railInfo, 69);
        }
        if ((railInfo.flags & 0x1) != 0x0) {
            this.sendOrder(railInfo, 37);
        }
        if ((railInfo.flags & 0x2) != 0x0) {
            this.sendOrder(railInfo, 4107);
        }
        if ((railInfo.flags & 0x10) != 0x0) {
            this.sendOrder(railInfo, 47);
        }
    }
    
    private void sendOrder(final RailInfo railInfo, final int n) {
        // 16 bytes is the base size: 2 type + 2 length + 4 order + body. Order 67 adds a 2-byte
        // length and its data; the orders with a one-byte body take 9.
        int n2 = 16;
        if (n == 33 || n == 69 || n == 37 || n == 4107) {
            n2 = 9;
        }
        if (n == 67) {
            // Clamped so the copy loop never reads past the end of the data array.
            if (railInfo.dataLength > railInfo.data.length) {
                railInfo.dataLength = railInfo.data.length;
            }
            n2 += 2 + railInfo.dataLength;
        }
        final HeapByteBuffer pdu = new HeapByteBuffer(n2);
        pdu.writeShortLE(3);
        pdu.writeShortLE(n2);
        pdu.writeIntLE(n);
        switch (n) {
            case 69: {
                pdu.writeByte(0);
                break;
            }
            case 4107: {
                pdu.writeByte(0);
                break;
            }
            case 37: {
                pdu.writeByte(0);
                break;
            }
            case 61440: {
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                break;
            }
            case 61441: {
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                break;
            }
            case 33: {
                pdu.writeByte(0);
                break;
            }
            case 47: {
                pdu.writeShortLE(0);
                pdu.writeShortLE(0);
                pdu.writeShortLE(railInfo.width);
                pdu.writeShortLE(railInfo.height);
                break;
            }
            case 67: {
                // The sent length counts the data plus its own 2-byte length prefix.
                railInfo.sentLength = railInfo.dataLength + 2;
                pdu.writeIntLE(railInfo.orderType);
                pdu.writeIntLE(railInfo.sentLength);
                pdu.writeShortLE(railInfo.dataLength);
                for (int i = 0; i < railInfo.dataLength; ++i) {
                    pdu.writeByte(railInfo.data[i]);
                }
                break;
            }
        }
        pdu.markCurrent();
        try {
            this.sendPdu(pdu);
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    
    private static String readUtf16String(final ByteCursor data) {
        final int length;
        // The 16-bit prefix is a byte count, not a char count.
        final byte[] array = new byte[length = data.readShortLE()];
        for (int i = 0; i < length; ++i) {
            array[i] = (byte)data.readUByte();
        }
        String s;
        try {
            s = new String(array, "UTF-16LE");
        }
        catch (Exception ex) {
            // If UTF-16LE decoding throws, it falls back to the platform default charset.
            s = new String(array);
        }
        return s;
    }
    
    // Consumes a fixed 512-byte block that is not used further.
    private static void readRailBlob(final ByteCursor data) {
        // A 32-bit field is skipped before the block.
        data.readIntLE();
        final byte[] array = new byte[512];
        for (int i = 0; i < 512; ++i) {
            array[i] = (byte)data.readUByte();
        }
    }
    
    private void sendHandshakeAck() {
        // Handshake ack, client status and handshake are all 8 bytes: type, length 8, and one
        // 32-bit value.
        final HeapByteBuffer pdu = new HeapByteBuffer(8);
        pdu.writeShortLE(13);
        pdu.writeShortLE(8);
        pdu.writeIntLE(8);
        pdu.markCurrent();
        try {
            this.sendPdu(pdu);
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    
    private void sendClientStatus() {
        final HeapByteBuffer pdu = new HeapByteBuffer(8);
        pdu.writeShortLE(11);
        pdu.writeShortLE(8);
        pdu.writeIntLE(1);
        pdu.markCurrent();
        try {
            this.sendPdu(pdu);
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    
    private void sendHandshake() {
        final HeapByteBuffer pdu = new HeapByteBuffer(8);
        pdu.writeShortLE(5);
        pdu.writeShortLE(8);
        pdu.writeIntLE(7600);
        pdu.markCurrent();
        try {
            this.sendPdu(pdu);
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
    }
}
