package app.stream;

import app.imaging.ByteCursor;

/**
 * Handler of one complete PDU received on a virtual channel.
 */
public interface Emitter {
	public void emit(ByteCursor data);
}
