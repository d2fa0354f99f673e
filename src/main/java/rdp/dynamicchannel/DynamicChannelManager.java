/*
 * Multiplexes dynamic channels over one static channel. receive splits the header byte of each
 * incoming packet into a command (high four bits), a length-field size (bits 2-3) and a channel-id
 * size (low two bits), then answers caps and create requests, reassembles data and closes
 * channels. Channel objects are first registered by name through addPendingChannel; a create
 * request from the server moves the matching object into the channels table, attaches it and
 * leaves a fresh instance pending for the next request. Outgoing channel data comes back through
 * sendData, which splits it into packets of at most 1600 bytes and emits them. reset closes every
 * attached channel, and dispose also drops the table so later lookups and creates fail.
 */
package rdp.dynamicchannel;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.stream.Channel2;
import app.stream.Emitter;

import java.util.HashMap;

public final class DynamicChannelManager extends Channel2 implements Emitter {

    private String channelName;
    private volatile boolean closing; // Set once disposal starts

    /**
     * Capability version confirmed to the server: taken from the caps request, or forced to 3 when
     * a create request arrives before any caps request.
     */
    private int capsLevel;
    private int capsState;
    /**
     * Channel objects waiting for a server create request, keyed by channel name, with at most one
     * object per name.
     */
    private HashMap<String, Object> pendingChannels = new HashMap<String, Object>();
    /**
     * Attached channels indexed by id minus channelStart, so only 32 consecutive ids can be held
     * at once.
     */
    private DynamicChannel[] channels = new DynamicChannel[32];
    /**
     * Id that sits in slot 0 of channels; -1 until the first create request, and again after
     * reset.
     */
    private volatile int channelStart;
    /** Monitor layout sends in progress on this manager (set by the display channel). */
    public volatile int activeCount = 0;

    public DynamicChannelManager(String name, ClientSession cs) {
        super(cs);
        closing = false;
        capsLevel = 0;
        capsState = 0;
        this.session = cs;
        channelName = name;

        channelStart = -1;
        capsState = 1; // 1=not ready 2=ready
        for (int i = 0; i < channels.length; i++) {
            channels[i] = null;
        }
    }

    @Override
    public final String getKey() {
        return channelName;
    }

    @Override
    public final int getType() {
        return -1073741824;
    }

    @Override
    public final void forwardPacket(ByteCursor v) {
        if (session != null && session.channelHub != null) {
            session.channelHub.listener.onPacket(this, v);
        }
    }

    /**
     * Errors from the listener's onReset are ignored so the channels are still closed. Each
     * channel is closed as not caused by the peer under the table's lock, and channelStart goes
     * back to -1 so the next create request re-bases the table.
     */
    @Override
    public final void reset() {
        ClientSession cs = null;
        int i = 0;
        if ((cs = session) != null) {
            try {
                cs.channelHub.listener.onReset();
            } catch (Exception exception) {
            }
        }
        if (pendingData != null) {
            pendingData.recycle();
            pendingData = null;
        }
        DynamicChannel[] chans = channels;
        if (chans != null) {
            synchronized (chans) {
                for (i = 0; i < chans.length; ++i) {
                    if (chans[i] != null) {
                        chans[i].close("by clear", false);
                        chans[i] = null;
                    }
                }
                this.channelStart = -1;
            }
        }
        reset2();
    }

    /**
     * Runs reset first, while the session and table still exist, then dispose2, notifies the
     * listener a second time and nulls the table, pending map and session. Afterwards getChannel
     * returns null, createChannel returns 1 and addPendingChannel does nothing.
     */
    @Override
    public final void dispose() {
        closing = true;
        ClientSession cs = session;
        reset();
        dispose2();
        if (cs != null) {
            try {
                cs.channelHub.listener.onReset();
            } catch (Exception exception) {
            }
        }
        if (pendingChannels != null) {
            pendingChannels.clear();
        }
        pendingChannels = null;
        channels = null;
        buffer = null;
        session = null;
    }

    /**
     * Example: header byte 0x31 gives command 3 (data), length-size bits 0 and id-size mode 1, so
     * a two-byte channel id follows. The cursor is released only when the handler left it at its
     * end.
     */
    @Override
    public final void receive(ByteCursor v) {
        int i = 0, j = 0;
        int type = v.readUByte();
        int i3 = (type & 240) >>> 4;
        int j3 = (type & 12) >>> 2;
        int k3 = type & 3;
        switch (i3) {
            // Create request PDU
            case 0x1:
                handleCreateRequest(k3, v);
                break;
            // Data first PDU
            case 2:
                // Data-first: the second field is the total message size, and a buffer of exactly
                // that size is installed so later data packets fill it. A negative size (a
                // four-byte field with its top bit set) or an unknown channel skips the packet.
                i = readSized(v, k3);
                j = readSized(v, j3);
                DynamicChannel dc1 = null;
                if (j >= 0 && (dc1 = getChannel(i)) != null) {
                    dc1.setBuffer(new HeapByteBuffer(j), j);
                    routeToChannel(i, v);
                }
                break;
            // Data PDU
            case 3:
                i = readSized(v, k3);
                routeToChannel(i, v);
                break;
            // Close request PDU
            case 0x4:
                // Closes locally first, then answers with a close packet (command 4) carrying the
                // same id. The id is written at offset 1 before the header byte so its size mode
                // is known when the header is filled in.
                i = readSized(v, k3);
                closeChannel(i, "by request");
                HeapByteBuffer u = null;
                u = new HeapByteBuffer(4);
                u.setPosition2(1); // This will be overwritten with message type
                int im = writeSized(u, i);
                int uEnd = u.getPosition();
                u.setPosition2(0);
                u.writeByte(0x40 | im);
                u.setPosition2(uEnd);
                u.markCurrent();
                try {
                    emit(u);
                } catch (Exception exception1) {
                    Logger.log(exception1);
                }
                break;

            // Caps request PDU
            case 0x5:
                // Skip 1 byte pad, then read the version
                v.advance(1);
                capsLevel = v.readShortLE();
                if (capsLevel == 2 || capsLevel == 3) {
                    // Four further values follow; they are read and ignored
                    v.readShortLE();
                    v.readShortLE();
                    v.readShortLE();
                    v.readShortLE();
                }
                // The confirm echoes whatever version was read, so an unexpected version is
                // confirmed as it came.
                sendCapsConfirm();
                capsState = 2;
                break;
            default:
                // Unknown commands are logged together with the rest of the packet, one character
                // per byte.
                String str = "";
                for (int i2 = 0, iSize = v.getSize() - v.getPosition(); i2 < iSize; i2++) {
                    str += (char) v.readUByte();
                }
                Logger.log("ERROR_INTERNAL_ERROR: " + type + ":" + str, session == null ? null : session.scriptRunner);
        }
        if (v.getPosition() == v.getSize()) {
            v.release();
        }
    }

    /**
     * Mode 0 reads one byte, mode 1 two little-endian bytes, and modes 2 and 3 both read four
     * bytes.
     */
    private static final int readSized(ByteCursor v, int mode) {
        switch (mode) {
            case 0x0:
                return v.readUByte(); // Read byte
            case 0x1:
                return v.readShortLE(); // Read short
            default:
                return v.readIntLE(); // Read int
        }
    }

    // Returns mode
    private static final int writeSized(ByteCursor v, int value) {
        // Picks the smallest size that holds the value, with modes matching readSized: 300 is over
        // 0xFF, so it is written as two bytes and mode 1 is returned. A negative value passes the
        // first test and is written as one byte.
        int mode = 0;
        if (value <= 0xFF) {
            mode = 0x0;
            v.writeByte(value);
        } else if (value <= 0xFFFF) {
            mode = 0x1;
            v.writeShortLE(value);
        } else {
            mode = 0x2;
            v.writeIntLE(value);
        }
        return mode;
    }

    /**
     * Builds a create response of header byte, the id bytes copied as received and a four-byte
     * status. The buffer length 4 + cp - ci is exactly that: one header byte, cp - ci - 1 id bytes
     * and four status bytes.
     */
    private void handleCreateRequest(int mode, ByteCursor v) {
        // The server should send a caps request first; if it did not, confirm version 3 now
        if (capsState == 1) {
            capsLevel = 3;
            sendCapsConfirm();
            capsState = 2;
            Logger.log("SERVER DID NOT ASK FOR CAPS, SET 3", session == null ? null : session.scriptRunner);
        }
        // ci is the offset of the header byte that receive already read, and cp the offset just
        // past the id, so the id bytes run from ci + 1 up to cp.
        int ci = v.getPosition() - 1;
        int id = readSized(v, mode); // Read channel ID
        int cp = v.getPosition();
        String name = "";
        // The name is the rest of the packet with every zero byte dropped, so a terminating zero
        // does not become part of the lookup key.
        for (int i = 0, iSize = v.getSize() - cp; i < iSize; ++i) {
            int c = v.readUByte() & 0xFF; // Read the requested channel name
            if (c != 0) {
                name += (char) c;
            }
        }
        int res = createChannel(id, name); // Returns 0 if success, 1 if error
        HeapByteBuffer b = new HeapByteBuffer(4 + cp - ci);
        b.writeByte(0x10 | mode); // Create response with the same id size as the request
        // Rewinds the request cursor to the id bytes to copy them; after the copy it rests at cp.
        v.setPosition2(ci + 1);
        int len = cp - ci - 1;
        v.transferTo(b, v.getPosition(), b.getPosition(), len); // Copy the channel id into the response
        b.advance(len); // Set new position
        v.advance(len); // Set new position
        // Any failure reason from createChannel gets the same failure status.
        if (res == 0) {
            b.writeIntLE(0);
        } else {
            b.writeIntLE(0xC0000001);
        } // Success or general failure
        b.markCurrent();
        try { // Send create response to the server
            emit(b);
        } catch (Exception exception) {
            Logger.log(exception);
        }
    }

    private void sendCapsConfirm() {
        // Four bytes: the first short, 0x50, puts command 5 in the header byte with a zero pad
        // byte after it, followed by the version from capsLevel.
        HeapByteBuffer b = new HeapByteBuffer(4);
        b.writeShortLE(0x50);
        b.writeShortLE(capsLevel);
        b.markCurrent();
        try { // Send caps response to the server
            emit(b);
        } catch (Exception exception) {
            Logger.log(exception);
        }
    }

    /**
     * Keeps the first object registered under a name and ignores later ones with the same name.
     * After dispose the map is null, the lookup throws and the exception is swallowed, so the call
     * has no effect.
     */
    public final void addPendingChannel(DynamicChannel channel) {
        try {
            if (pendingChannels.get(channel.channelName) == null) {
                pendingChannels.put(channel.channelName, channel);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Unknown ids are ignored. The channel is closed with caused_by_peer true whether the server
     * asked for the close or sendData started it.
     */
    private void closeChannel(int id, String reason) {
        DynamicChannel dc = getChannel(id);
        if (dc == null) {
            return;
        }
        dc.close(reason, true);
        channels[id - channelStart] = null;
    }

    /**
     * Example: with channelStart 5, id 7 maps to slot 2, and ids below 5 or above 36 return null.
     * The field is read once into a local so a dispose that nulls it cannot strike between the
     * check and the index.
     */
    private DynamicChannel getChannel(int id) {
        DynamicChannel[] chans = channels;
        if (chans == null) {
            return null;
        }
        int off = id - channelStart;
        if (off < 0 || off >= chans.length) {
            return null;
        }
        return chans[off];

    }

    /**
     * Returns 0 on success and 1 on any failure: no table, no pending object for the name, a slot
     * past the end, a slot already taken, or an exception.
     */
    private int createChannel(int id, String name) {
        if (channels == null) {
            return 1;
        }
        try {
            synchronized (channels) {
                // The first id ever seen becomes slot 0.
                if (channelStart == -1) {
                    channelStart = id;
                }
                // A lower id shifts every entry up by the difference and becomes the new slot 0.
                // Example: start 5, new id 3, 32 slots: rim starts at 29 and wim at 31, slots
                // 29..0 move to 31..2, slots 1 and 0 are cleared, and the channel with id 5 now
                // sits in slot 2.
                if ((id - channelStart) < 0) {
                    int rim = 0, wim = 0;
                    wim = channels.length - 1;
                    rim = wim - -(id - channelStart);
                    for (;;) {
                        if (rim < 0) {
                            break;
                        }
                        channels[wim--] = channels[rim--];
                    }
                    // Clear the slots freed at the front
                    while (wim >= 0) {
                        channels[wim--] = null;
                    }
                    Logger.log("Dynamic channel start changed: new=" + id + " old=" + channelStart, session == null ? null : session.scriptRunner);
                    channelStart = id;
                }
            }
            DynamicChannel dc = null;
            // The pending object itself becomes the live channel.
            if ((dc = (DynamicChannel) pendingChannels.get(name)) == null) {
                return 1;
            }
            if ((id - this.channelStart) >= channels.length) {
                Logger.log("Dynamic channel exhausts maximal array length!", session == null ? null : session.scriptRunner);
                return 1;
            }

            if (channels[id - this.channelStart] != null) {
                Logger.log("Previous dynamic channel still attached!", session == null ? null : session.scriptRunner);
                return 1;
            }

            channels[id - this.channelStart] = dc;
            dc.attach(this, id);
            try {
                pendingChannels.remove(name);
            } catch (Exception exception) {
            }
            // A fresh instance of the same class, built by its no-argument constructor, is left
            // pending for the next create request with this name. If construction fails the name
            // has no pending object, and later requests for it get status 1.
            try {
                pendingChannels.put(name, dc.getClass().newInstance());
            } catch (Exception exception) {
            }
            Logger.log("Registered dynamic channel: " + id + " = " + name, session == null ? null : session.scriptRunner);
            return 0;
        } catch (Exception exception) {
            Logger.log("Drdynchannel error dvcman_create_channel!", session == null ? null : session.scriptRunner);
            Logger.log(exception, session == null ? null : session.scriptRunner);
            return 1;
        }
    }

    /**
     * Every emitted packet is at most 1600 bytes, and data is taken from the cursor's current
     * position. If l is zero or less, or the cursor is null, no data is sent: a close request goes
     * out and the channel is closed locally.
     */
    public final void sendData(DynamicChannel chan, ByteCursor v, int l) {
        int id = 0, i = 0;
        if ((id = chan.channelId) == -1) {
            return;
        }
        HeapByteBuffer b = null;
        b = new HeapByteBuffer(1600);
        b.setPosition2(1); // This will be overwritten with message type
        i = writeSized(b, id);
        int hln = b.getPosition();
        if (l <= 0 || v == null) { // Close channel request
            b.setPosition2(0);
            b.writeByte(0x40 | i);
            b.setPosition2(hln);
            b.markCurrent();
            try { // Send close request to the server
                emit(b);
            } catch (Exception exception) {
                Logger.log(exception);
            }
            closeChannel(id, "by error: " + l + ":" + (v != null));
            return;
        }
        // A single data packet (command 3) is enough when l is at most 1600 minus the header
        // length.
        if (l <= (1600 - hln)) {
            b.setPosition2(0);
            b.writeByte(0x30 | i);
            b.setPosition2(hln);
            v.transferTo(b, v.getPosition(), b.getPosition(), l); // Copy the payload after the header
            b.advance(l); // Set new position
            b.markCurrent();
            try {
                emit(b);
            } catch (Exception exception) {
                Logger.log(exception);
            }
        } else { // Fragmented message
            // Example with id 3 and l 4000: the first packet holds the header byte, one id byte
            // and a two-byte length (4000 is over 0xFF), leaving 1596 payload bytes. Data packets
            // with a two-byte header then carry 1598 bytes and finally 806. The length size goes
            // into bits 2-3 of the header byte, as receive reads it.
            int llen = writeSized(b, l);
            int hlen = b.getPosition();
            b.setPosition2(0);
            b.writeByte(0x20 | i | (llen << 0x2));
            b.setPosition2(hlen);
            int cb1 = 1600 - hlen;
            v.transferTo(b, v.getPosition(), b.getPosition(), cb1);
            b.advance(cb1); // Set new position
            b.markCurrent();
            v.advance(cb1);
            int rem = l - cb1;
            try {
                emit(b);
            } catch (Exception exception) {
                Logger.log(exception);
            }
            for (;;) {
                if (rem <= 0) {
                    break;
                }
                b = new HeapByteBuffer(1600);
                b.setPosition2(1);
                i = writeSized(b, id);
                hln = b.getPosition();
                b.setPosition2(0);
                b.writeByte(0x30 | i);
                b.setPosition2(hln);
                int cb2 = rem;
                if (rem > (1600 - hln)) {
                    cb2 = 1600 - hln;
                }
                v.transferTo(b, v.getPosition(), b.getPosition(), cb2);
                b.advance(cb2); // Set new position
                b.markCurrent();
                v.advance(cb2);
                rem -= cb2;
                try {
                    emit(b);
                } catch (Exception exception) {
                    Logger.log(exception);
                }
            }
        }
    }

    /**
     * The payload runs from the position to the mark if one is set, otherwise to the size. Without
     * a reassembly buffer the cursor goes straight to onData; with one, bytes are appended and the
     * buffer is delivered once it reaches bufferLimit.
     */
    private void routeToChannel(int id, ByteCursor v) {
        int i = 0, j = 0;
        j = v.getSize();
        if (v.getMark() > 0) {
            j = v.getMark();
        }
        i = j - v.getPosition();

        DynamicChannel dc = getChannel(id);
        if (dc == null) {
            return;
        }
        HeapByteBuffer b = dc.getBuffer();
        // We have to gather all data before handing them to the channel
        if (dc.getBuffer() != null) {
            // Data that would overflow the buffer discards both the buffer and this packet, and
            // the channel goes back to direct delivery.
            if (b.getPosition() + i > b.getSize()) {
                dc.setBuffer(null, 0);
                Logger.log("Channel drdync process first: " + dc.channelName + " exhaust available size of packet! " + b.getSize() + ":" + (b.getPosition() + i), session == null ? null : session.scriptRunner);
                return;
            }
            v.transferTo(b, v.getPosition(), b.getPosition(), i);
            b.advance(i);
            // The buffer is marked at its end and rewound for reading, and it is detached before
            // onData so later packets are routed directly.
            if (b.getPosition() >= dc.bufferLimit) {
                b.markCurrent();
                b.setPosition2(0);
                dc.setBuffer(null, 0);
                dc.onData(b);
            }
        } else { // We can route the data on immediately
            dc.onData(v);
        }
    }

}
