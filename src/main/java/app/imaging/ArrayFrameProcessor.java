package app.imaging;

/**
 * Pump for tiles inline in scripts.
 */
public final class ArrayFrameProcessor extends FrameProcessor {

	public ArrayFrameProcessor(RdpSession2 session, RdpSession2 owner, String name, boolean unused) {
		super(session, owner, name, unused);
	}

	@Override
	public final void run() {
		RdpSession2 s = this.session;
		if (s != null) {
			RdpSession2.pumpArray(this, s);
		}
	}
}
