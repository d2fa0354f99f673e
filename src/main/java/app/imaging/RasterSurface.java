package app.imaging;

import com.selranex.socketjw.AbstractSession;

/**
 * Base of the tile streamer: the screen buffer the decoder draws into, the browser connection the
 * output goes to, and the session state.
 */
public abstract class RasterSurface {
	/** The session state. */
	public ClientSession options;
	/** The browser connection that receives tiles, cursors and scripts. */
	public AbstractSession host;
	/** The server-side copy of the desktop. */
	public ScreenBuffer screen;
	/** The surface currently drawn to. */
	public RasterSurface activeSurface = null;

	public RasterSurface(int width, int height, ClientSession options) {
		this.options = options;
		this.host = options.host;
		this.screen = new ScreenBuffer(width, height);
	}

	/** Follows a change of the desktop size. */
	protected void resized(int width, int height) {
		ScreenBuffer s = this.screen;
		if (s != null) {
			s.resize(width, height);
		}
	}
}
