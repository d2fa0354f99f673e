package app.imaging.auth;

/**
 * A failure of Network Level Authentication (CredSSP) or of a channel's encoding.
 */
public class NlaException extends Exception {
	private static final long serialVersionUID = 1L;

	public NlaException(String message) {
		super(message);
	}
}
