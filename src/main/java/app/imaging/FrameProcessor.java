package app.imaging;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The output pump of a tile streamer: holds the queued binary frames and the list of dirty tiles,
 * and runs one of RdpSession2's pump loops on its own thread.
 */
public abstract class FrameProcessor implements Runnable {
	public final ConcurrentLinkedQueue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
	/** The thread the pump watches; it stops once that thread has ended. */
	public volatile Thread ownerThread = null;
	public volatile RdpSession2 session;
	protected final String name;
	private String regions = "";

	protected FrameProcessor(RdpSession2 session, RdpSession2 owner, String name, boolean unused) {
		this.session = session != null ? session : owner;
		this.name = name;
	}

	public final void enqueue(ChannelBuffer buffer) {
		this.queue.add(buffer);
	}

	/**
	 * With add set, merges the ":n," tiles of list into the held list (":0," stands for the whole
	 * screen) and returns it; otherwise replaces the held list with list and returns the old one.
	 */
	public final synchronized String swapRegions(String list, boolean add) {
		if (list == null) {
			list = "";
		}
		if (!add) {
			String old = this.regions;
			this.regions = list;
			return old;
		}
		if (this.regions.equals(":0,")) {
			return this.regions;
		}
		if (list.indexOf(":0,") >= 0) {
			this.regions = ":0,";
			return this.regions;
		}
		String merged = this.regions;
		int start = 0;
		while (start < list.length()) {
			int end = list.indexOf(',', start);
			if (end < 0) {
				break;
			}
			String tile = list.substring(start, end + 1);
			if (merged.indexOf(tile) < 0) {
				merged += tile;
			}
			start = end + 1;
		}
		this.regions = merged;
		return merged;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (this.name.length() > 0 ? " " + this.name : "");
	}
}
