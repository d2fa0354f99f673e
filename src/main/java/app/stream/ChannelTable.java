package app.stream;

import app.imaging.ClientSession;

/**
 * The static virtual channels of one session, in the order they are announced to the server.
 */
public final class ChannelTable {
	/** At most 31 static channels fit in the client network data. */
	public static final int MAX_CHANNELS = 31;

	public final Channel2[] channels = new Channel2[MAX_CHANNELS];
	public ClientSession session;
	private int count = 0;

	public ChannelTable(ClientSession session) {
		this.session = session;
	}

	public final int count() {
		return this.count;
	}

	public final synchronized void register(Channel2 channel, ClientSession session) throws IllegalStateException {
		if (this.count >= MAX_CHANNELS) {
			throw new IllegalStateException("Too many channels: " + channel.getName());
		}
		channel.session = session;
		this.channels[this.count++] = channel;
	}

	/** The channel with the given MCS id, or null. */
	public final Channel2 find(int mcsId) {
		for (int i = 0; i < this.count; i++) {
			if (this.channels[i] != null && this.channels[i].getId() == mcsId) {
				return this.channels[i];
			}
		}
		return null;
	}

	/** The channel with the given name, or null. */
	public final Channel2 find(String name) {
		for (int i = 0; i < this.count; i++) {
			if (this.channels[i] != null && this.channels[i].getName().equals(name)) {
				return this.channels[i];
			}
		}
		return null;
	}
}
