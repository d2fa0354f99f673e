package app.channel.echo;

import com.Logger;

import app.imaging.ByteCursor;
import rdp.dynamicchannel.DynamicChannel;

/**
 * Dynamic channel that sends every received payload straight back through its manager.
 */
public final class EchoChannel extends DynamicChannel {

    public EchoChannel() {
        this.channelName = "ECHO";
    }

    @Override
    public final void onOpen() {}

    @Override
    public final void onClosed(boolean closed) {}

    @Override
    public final void onData(ByteCursor data) {
        try {
            // Echoes from the current position up to the mark if one is set, else up to the end.
            // Example: mark 40, position 8 gives 32 bytes.
            int len = (data.getMark() > 0 ? data.getMark() : data.getSize()) - data.getPosition();
            if (this.manager != null) {
                this.manager.sendData(this, data, len);
            }
        } catch(Exception ex) {
            // The log target is null when there is no manager or no session.
            Logger.log("Error in echo channel: " + ex.getMessage(),
                    this.manager != null && this.manager.session != null ? this.manager.session.logTarget : null);
        }
    }
}
