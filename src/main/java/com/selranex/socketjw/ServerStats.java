package com.selranex.socketjw;

/**
 * Connection counts of the running server, shown by the status request "GET /w0j84". The text is
 * built each time the status is printed.
 */
public final class ServerStats {

	/**
	 * Prints as the current counts.
	 */
	public static final ServerStats status = new ServerStats();

	private ServerStats() {
	}

	/**
	 * @return accepted connections whose protocol is not decided yet, open TCP connections of the
	 *         server and its clients, and closed relays still watched for leftover channels
	 */
	@Override
	public String toString() {
		return "undecided: " + ProxyServer.timeOutChannels.size()
				+ " tcp: " + ProxyServer.timeoutRegistry.size()
				+ " closing: " + ProxyServer.idleSuspendables.size();
	}
}
