package app.imaging;

/**
 * Pump for native protocol payloads.
 */
public final class NativeFrameProcessor extends FrameProcessor {

	public NativeFrameProcessor(RdpSession2 session, RdpSession2 owner, String name, boolean unused) {
		super(session, owner, name, unused);
	}

	@Override
	public final void run() {
		RdpSession2 s = this.session;
		if (s != null) {
			RdpSession2.pumpNative(this, s);
		}
	}
}
