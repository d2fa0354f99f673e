package app.imaging;

/**
 * A protocol error on the RDP connection or one of its virtual channels.
 */
public class ChannelException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChannelException(String message) {
		super(message);
	}
}
