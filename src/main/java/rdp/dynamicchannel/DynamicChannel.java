package rdp.dynamicchannel;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.HeapByteBuffer;

/**
 * Base for one dynamic channel. The manager calls attach when the server creates the channel and
 * close when it goes away; subclasses react in onOpen, onData and onClosed.
 */
public abstract class DynamicChannel {
    private HeapByteBuffer buffer = null;

    public boolean open = false; // Is the channel open
    public DynamicChannelManager manager = null; // Manager the channel is attached to
    public String channelName = null; // Name of the attached channel
    public int channelId = -1; // Id of the attached channel
    public int bufferLimit = 0; // Bytes to gather before the buffer is handed to onData

    public abstract void onOpen();

    /**
     * The old gather buffer is dropped and open is set before onOpen, so onOpen already sees the
     * new manager and id.
     */
    public final void attach(DynamicChannelManager manager, int channelId) {
        this.manager = manager; // This is the dynamic c. manager
        this.channelId = channelId; // This is the dynamic c. id
        this.buffer = null;
        this.open = true;
        onOpen(); // Signal that channel is open
    }

    public final HeapByteBuffer getBuffer() {
        return buffer;
    }

    public final void setBuffer(HeapByteBuffer buffer, int fixedLimit) {
        this.buffer = buffer;
        this.bufferLimit = fixedLimit;
    }

    public abstract void onData(ByteCursor data);

    public abstract void onClosed(boolean caused_by_peer);

    /**
     * onClosed runs before manager is cleared, so subclasses can still reach manager.session
     * inside it.
     */
    public final void close(String reason, boolean caused_by_peer) {
        Logger.log("Dynamic channel closed: " + channelName + " " + reason, manager == null || manager.session == null ? null : manager.session.scriptRunner);
        onClosed(caused_by_peer); // Signal that channel is closed
        this.manager = null;
        this.buffer = null;
        this.channelId = -1;
        this.open = false;
    }

    /**
     * v is rewound to 0 because the manager copies from its current position. An l of 0 or less,
     * or a null v, makes the manager send a close request and close this channel.
     */
    public final void sendToManager(int l, ByteCursor v) {
        if (manager == null) { // Manager is closed
            return;
        }
        if (v != null) {
            v.setPosition2(0);
        }
        manager.sendData(this, v, l);
    }

}
