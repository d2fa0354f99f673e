package app.imaging;

/**
 * A failure of the RDP connection itself (transport framing or connection sequence).
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
