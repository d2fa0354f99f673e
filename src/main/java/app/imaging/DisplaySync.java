package app.imaging;

/**
 * Synchronisation with the transport for display changes.
 */
public final class DisplaySync {
	private DisplaySync() {
	}

	/** Waits until no other thread is inside the transport's socket lock. */
	public static void checkLockHeld(ClientSession state) {
		RdpSession.checkLockHeld(state);
	}
}
