package app.imaging;

import com.Logger;

/**
 * Base of the RDP protocol engine as RdpSession sees it: a connection that can be dropped, plus
 * the size changes applied to a session's state.
 */
public abstract class ChannelSession {

	/** Drops the connection; clean also forgets the security state of the connection. */
	public abstract void disconnect(boolean clean);

	/**
	 * Applies a new desktop size at once, without a reconnect: the state takes the size and the
	 * tile streamer re-tiles to it.
	 */
	public static void applySize(int width, int height, ClientSession state, boolean notify) {
		if (state == null || width <= 0 || height <= 0) {
			return;
		}
		int w = width * state.rdpZoom / 100;
		int h = height * state.rdpZoom / 100;
		state.options.desktopWidth = w;
		state.options.desktopHeight = h;
		state.settings.desktopWidth = w;
		state.settings.desktopHeight = h;
		RdpSession2 image = state.imageSession;
		if (image != null && (image.width != w || image.height != h)) {
			synchronized (state.resizeLock) {
				state.resizeCount++;
			}
			image.resizeSession(w, h);
		} else if (image != null && notify) {
			image.repaintRegion(0, 0, image.width, image.height);
		}
	}

	/**
	 * Sets the size the next connection asks for (rounded down as the geometry option does); used
	 * before a reconnect that resizes the desktop.
	 */
	public static void requestSize(int width, int height, ClientSession state, boolean log) {
		if (state == null || width <= 0 || height <= 0) {
			return;
		}
		int mask = state.divisibleByFour ? -4 : -2;
		width &= mask;
		height &= mask;
		state.options.width = width;
		state.options.height = height;
		state.options.desktopWidth = width;
		state.options.desktopHeight = height;
		synchronized (state.resizeLock) {
			state.resizeCount++;
		}
		if (log) {
			Logger.log("Requested size: " + width + "x" + height, state.logSink);
		}
	}
}
