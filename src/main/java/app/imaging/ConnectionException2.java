package app.imaging;

/**
 * The server ended the connection during the connection sequence, before the session was up;
 * RdpSession retries it, or reports a credentials problem after an authentication attempt.
 */
public class ConnectionException2 extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public ConnectionException2(String message) {
		super(message);
	}
}
