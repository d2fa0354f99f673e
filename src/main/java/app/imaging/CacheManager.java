package app.imaging;

import com.Logger;

import app.imaging.ByteCursor;
import rdp.sound.SoundChannel;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands sound channel PDUs to their handler on a worker thread of its own, in order, so audio work
 * never blocks the RDP reader.
 */
public final class CacheManager {
	private final ClientSession session;
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	private volatile boolean stopped = false;
	private Thread worker = null;

	public CacheManager(ClientSession session) {
		this.session = session;
	}

	public final void dispatch(SoundChannel channel, ByteCursor data) {
		if (this.stopped) {
			return;
		}
		synchronized (this) {
			if (this.worker == null || !this.worker.isAlive()) {
				this.worker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, "RDP sound dispatcher");
				this.worker.setDaemon(true);
				this.worker.start();
			}
		}
		this.queue.add(new Object[] { channel, data });
	}

	private void work() {
		while (!this.stopped) {
			Object[] item;
			try {
				item = this.queue.poll(30, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				return;
			}
			if (item == null) {
				synchronized (this) {
					if (this.queue.isEmpty()) {
						this.worker = null;
						return;
					}
				}
				continue;
			}
			try {
				((SoundChannel) item[0]).emit((ByteCursor) item[1]);
			} catch (Exception ex) {
				Logger.log("Sound dispatch error: " + ex.getMessage(), this.session == null ? null : this.session.logSink);
			}
		}
	}

	/** Drops everything queued. */
	public final void clearAll() {
		this.queue.clear();
	}

	/** Stops the worker for good. */
	public final void shutdown() {
		this.stopped = true;
		this.queue.clear();
		Thread t = this.worker;
		if (t != null) {
			t.interrupt();
		}
	}
}
