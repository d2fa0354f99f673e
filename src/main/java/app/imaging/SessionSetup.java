package app.imaging;

import com.Logger;
import com.selranex.socketjw.ProxyServer;

/**
 * Prepares the session state before the first connect: binds the browser connection, picks the
 * keyboard layout and the client name, and fills the display settings from the options.
 */
public final class SessionSetup {
	private final ClientSession state;

	public SessionSetup(ClientSession state) {
		this.state = state;
	}

	public final void apply(ClientSession c) {
		if (c == null) {
			c = this.state;
		}
		if (c.socketSession != null) {
			c.attach(c.socketSession);
		}
		ClientSession.Options o = c.options;
		if (o.keymapId > 0) {
			o.keyLayout = o.keymapId;
		}
		String map = o.keyMap == null ? "" : o.keyMap.trim().toLowerCase();
		if (map.length() > 0) {
			Long layout = TimeProvider.layouts.get(map);
			if (layout == null && c.fallbackKeymap.length() > 0) {
				layout = TimeProvider.layouts.get(c.fallbackKeymap.toLowerCase());
				map = c.fallbackKeymap.toLowerCase();
			}
			if (layout != null && layout.longValue() > 0L && o.keymapId <= 0) {
				o.autoKeyLayout = layout.longValue();
				o.autoKeyboardName = map;
			}
		}
		if (o.clientName == null || o.clientName.length() == 0) {
			o.clientName = ProxyServer.productName != null && ProxyServer.productName.length() > 0
					? ProxyServer.productName : "webclient";
		}
		if (o.clientName.length() > 15) {
			o.clientName = o.clientName.substring(0, 15);
		}
		c.settings.colorDepth = o.colorDepth;
		c.settings.screenWidth = o.width;
		c.settings.screenHeight = o.height;
		c.settings.desktopWidth = o.desktopWidth;
		c.settings.desktopHeight = o.desktopHeight;
		c.settings.scaleWidth = o.width;
		c.settings.scaleHeight = o.height;
		c.settings.zoom = o.scaleFactor > 0 ? o.scaleFactor : 100;
		c.configuredEncryptionLevel = o.encryption ? 8 : 0;
		c.dynamicResize = c.displayChannelEnabled && !c.disableDynamicChannel
				&& ClientSession.dynDimHosts.indexOf(o.server + ";") >= 0;
		c.endpoint.host = o.server;
		c.endpoint.port = o.port;
		c.config.computerName = o.clientName;
		Logger.log("Session setup: " + o.width + "x" + o.height + "x" + o.colorDepth + " layout "
				+ Long.toHexString(o.keyLayout), c.logSink);
	}
}
