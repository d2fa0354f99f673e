/*
 * Consumes a child process's output so the child does not stall on a full pipe, then waits for it
 * to exit. It runs on its own thread; the caller sets stopped to end it early and reads
 * waitingForExit to decide whether to interrupt it.
 */
package app.file.sync;

import java.io.InputStream;

import com.selranex.socketjw.ChannelUtil;

public final class ProcessDrainer implements Runnable {
	private Process process = null;

	public ProcessDrainer(Process process) {
		this.process = process;
	}

	public volatile boolean stopped = false;
	public volatile boolean waitingForExit = false;

	@Override
	public final void run() {

		Process proc = this.process;
		this.process = null;

		try {

			InputStream is = proc.getInputStream();
			InputStream es = proc.getErrorStream();
			// stderr is read on its own thread, so a child that writes much to it never blocks
			ChannelUtil.drainQuietly(es);

			int len;
			// Each pass blocks for one byte, then skips whatever is already available; stopped is
			// checked only between passes.
			while (!this.stopped && is.read() != -1) {
				len = is.available();
				if (len > 0) {
					is.skip(len);
				}
			}

			if (!this.stopped) {
				try {
					this.waitingForExit = true;
					proc.waitFor();
				} catch (Exception argsEx0) {
				}
				this.waitingForExit = false;
			}

			try {
				is.close();
			} catch (Exception myex) {
			}

			try {
				es.close();
			} catch (Exception myex) {
			}

		} catch (Exception myex) {
		}
	}

}
