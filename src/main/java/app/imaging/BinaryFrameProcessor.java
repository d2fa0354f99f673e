package app.imaging;

/**
 * Pump for binary tile batches.
 */
public final class BinaryFrameProcessor extends FrameProcessor {

	public BinaryFrameProcessor(RdpSession2 session, RdpSession2 owner, String name, boolean unused) {
		super(session, owner, name, unused);
	}

	@Override
	public final void run() {
		RdpSession2 s = this.session;
		if (s != null) {
			RdpSession2.pumpBin(this, s);
		}
	}
}
