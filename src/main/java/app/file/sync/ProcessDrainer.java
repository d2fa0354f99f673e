package app.file.sync;

import java.io.InputStream;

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
			final InputStream es = proc.getErrorStream();

			Thread errDrainer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!stopped && es.read() != -1) {
							int n = es.available();
							if (n > 0) {
								es.skip(n);
							}
						}
					} catch (Exception errEx) {
					}
				}
			});
			errDrainer.setDaemon(true);
			errDrainer.start();

			int len;
			while (!this.stopped && is.read() != -1) {
				len = is.available();
				if (len > 0) {
					is.skip(len);
				}

				len = es.available();
				if (len > 0) {
					es.skip(len);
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
