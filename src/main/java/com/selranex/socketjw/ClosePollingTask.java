package com.selranex.socketjw;

/**
 * Lightweight Runnable that closes a timed-out XHR polling connection
 * on a separate thread.
 */
final class ClosePollingTask implements Runnable {
	private XhrSession connection = null;

	/**
	 * Creates the task for the specified XHR session.
	 * @param connection the XHR polling connection to close
	 */
	ClosePollingTask(XhrSession connection) {
		this.connection = connection;
	}

	/**
	 * Closes the XHR polling connection and releases the reference.
	 */
	@Override
	public final void run() {
		// The field is cleared before the close, so the task keeps no hold on the session once run
		// starts.
		XhrSession local = connection;
		connection = null;
		WebSocketHandler.closeClient(local);
	}

}
