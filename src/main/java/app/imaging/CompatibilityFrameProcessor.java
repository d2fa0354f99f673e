package app.imaging;

/**
 * Pump for tiles fetched separately by the browser.
 */
public final class CompatibilityFrameProcessor extends FrameProcessor {

	public CompatibilityFrameProcessor(RdpSession2 session, RdpSession2 owner, String name, boolean unused) {
		super(session, owner, name, unused);
	}

	@Override
	public final void run() {
		RdpSession2 s = this.session;
		if (s != null) {
			RdpSession2.pumpCompatibility(this, s);
		}
	}
}
