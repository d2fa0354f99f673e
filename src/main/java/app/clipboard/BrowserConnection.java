package app.clipboard;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.stream.Channel2;

import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard virtual channel (cliprdr) between the RDP server and the browser.
 *
 * <p>Remote to browser: every format list of the server is answered, and the data of the best
 * format (Unicode text, then ANSI text, then DIB) is requested at once. The data response goes to
 * the format's handler, whose task pushes it to the browser or answers a waiting browser request
 * (requestPending, requestLock, response). The cursor handed to the handler carries
 * {@code long[] {retry, interval}}: retry is 1 when a browser request was waiting as the data
 * came, interval the milliseconds from the data request to the response.</p>
 *
 * <p>Browser to remote: the browser clipboard is stored as a marker character followed by Base64
 * of UTF-8 text (exchange) or by a PNG data URL (exchangeImage). Storing a value whose marker is
 * not "2" announces the formats to the server; "2" marks data already handed to the server. The
 * server then asks for a format and the handler answers through writeData.</p>
 *
 * <p>With the clipboard option off, nothing is fetched or announced and data requests fail.</p>
 */
public final class BrowserConnection extends Channel2 implements ClipChannel {
	private static final int CB_MONITOR_READY = 1;
	private static final int CB_FORMAT_LIST = 2;
	private static final int CB_FORMAT_LIST_RESPONSE = 3;
	private static final int CB_FORMAT_DATA_REQUEST = 4;
	private static final int CB_FORMAT_DATA_RESPONSE = 5;
	private static final int CB_CLIP_CAPS = 7;
	private static final int CB_FILECONTENTS_REQUEST = 8;
	private static final int CB_FILECONTENTS_RESPONSE = 9;

	private static final int CB_RESPONSE_OK = 1;
	private static final int CB_RESPONSE_FAIL = 2;
	private static final int CB_USE_LONG_FORMAT_NAMES = 2;

	/** The handlers of Unicode text, ANSI text and DIB. */
	public HandlerRegistry registry = new HandlerRegistry();

	/** Set by a browser request waiting for the remote clipboard; cleared with the answer. */
	public volatile boolean requestPending = false;
	public final Object requestLock = new Object();
	/** The answer of a browser request: "CLIP_PILCT" and Base64 text, or "". */
	public String response = "";

	/** Scripts of a long text or image still to be sent to the browser in parts. */
	public final List<String> textParts = new ArrayList<String>();
	public final List<String> imageParts = new ArrayList<String>();

	/** Held by the clipboard tasks, so they run one at a time. */
	public final Object clipLock = new Object();
	public final Object lastTextLock = new Object();
	/** The last text sent to the browser, behind a marker character; "" when none. */
	public String lastText = "";
	/** Milliseconds from the last data request to its response. */
	public volatile long interval = 0L;

	/** The clip command given with the session options; empty with avoidclipcmd. */
	public final String command;

	private final Object storeLock = new Object();
	private String browserText = "";
	private String browserImage = "";

	private volatile boolean ready = false;
	private boolean longNames = false;
	/** The best format of the last server format list, 0 when none. */
	private volatile int serverFormat = 0;
	/** The format of the outstanding data request to the server. */
	private volatile int requestedFormat = 0;
	private volatile long requestTime = 0L;
	/** The format the server asked for last; its data goes out through writeData. */
	private volatile int servedFormat = 0;

	public BrowserConnection(ClientSession state, String channelArgument) {
		super(state);
		this.session = state;
		this.command = channelArgument == null ? "" : channelArgument;
		registry.addDefaults();
		if (state != null) {
			state.clipboard = this;
		}
	}

	@Override
	public final String getKey() {
		return "cliprdr";
	}

	@Override
	public final int getType() {
		return -1063256064;
	}

	private boolean enabled() {
		ClientSession s = this.session;
		return s != null && s.options.clipboard;
	}

	private Object logTarget() {
		ClientSession s = this.session;
		return s == null ? null : s.logTarget;
	}

	@Override
	public final void reset() {
		this.ready = false;
		this.longNames = false;
		this.serverFormat = 0;
		this.requestedFormat = 0;
		this.servedFormat = 0;
		if (this.pendingData != null) {
			this.pendingData.recycle();
			this.pendingData = null;
		}
		reset2();
	}

	@Override
	public final void dispose() {
		ClientSession s = this.session;
		reset();
		dispose2();
		// A browser request still waiting gets an empty answer.
		synchronized (this.requestLock) {
			if (this.requestPending) {
				this.requestPending = false;
				this.response = "";
			}
			this.requestLock.notifyAll();
		}
		if (this.registry != null) {
			this.registry.destroy();
		}
		synchronized (this.textParts) {
			this.textParts.clear();
		}
		synchronized (this.imageParts) {
			this.imageParts.clear();
		}
		if (s != null && s.clipboard == this) {
			s.clipboard = null;
		}
		this.buffer = null;
		this.session = null;
	}

	// ---- ClipChannel ----

	/**
	 * Sends data as the response to the server's last data request. Text formats get their zero
	 * terminator when it is missing.
	 */
	@Override
	public final void writeData(byte[] data, int length) {
		int terminator = 0;
		if (this.servedFormat == FormatHandler.UNICODE_FORMAT
				&& (length < 2 || data[length - 1] != 0 || data[length - 2] != 0)) {
			terminator = 2;
		} else if (this.servedFormat == FormatHandler.TEXT_FORMAT && (length < 1 || data[length - 1] != 0)) {
			terminator = 1;
		}
		HeapByteBuffer pdu = new HeapByteBuffer(8 + length + terminator);
		pdu.writeShortLE(CB_FORMAT_DATA_RESPONSE);
		pdu.writeShortLE(CB_RESPONSE_OK);
		pdu.writeIntLE(length + terminator);
		for (int i = 0; i < length; i++) {
			pdu.writeByte(data[i]);
		}
		for (int i = 0; i < terminator; i++) {
			pdu.writeByte(0);
		}
		send(pdu, "data response");
	}

	@Override
	public final ClientSession getHost() {
		return this.session;
	}

	@Override
	public final BrowserConnection getState() {
		return this;
	}

	// ---- the browser clipboard ----

	/**
	 * With null returns the stored browser text (marker and Base64), "" when none; otherwise
	 * stores text and returns the previous value.
	 */
	public final String exchange(String text) {
		String previous;
		synchronized (this.storeLock) {
			previous = this.browserText;
			if (text == null) {
				return previous;
			}
			this.browserText = text;
			if (fromBrowser(text)) {
				// what the browser hands over last is its clipboard: a new text replaces an earlier image
				this.browserImage = "";
			}
		}
		if (fromBrowser(text)) {
			sendFormatList();
		}
		return previous;
	}

	/**
	 * True for a stored value that the browser handed over and the server has not had yet: its
	 * marker is not "2".
	 */
	private static boolean fromBrowser(String value) {
		return value.length() > 0 && value.charAt(0) != '2';
	}

	/**
	 * Sets the marker of the stored browser text; the text stays.
	 */
	public final void marker(String mark) {
		synchronized (this.storeLock) {
			if (this.browserText.length() > 0) {
				this.browserText = mark + this.browserText.substring(1);
			}
		}
	}

	/**
	 * As exchange, for the browser image: a marker followed by a PNG data URL.
	 */
	public final String exchangeImage(String image) {
		String previous;
		synchronized (this.storeLock) {
			previous = this.browserImage;
			if (image == null) {
				return previous;
			}
			this.browserImage = image;
			if (fromBrowser(image)) {
				// what the browser hands over last is its clipboard: a new image replaces an earlier text
				this.browserText = "";
			}
		}
		if (fromBrowser(image)) {
			sendFormatList();
		}
		return previous;
	}

	/**
	 * Asks the server again for the data of its last announced format, for a browser request.
	 * Returns false when the server announced nothing usable or the channel is not ready.
	 */
	public final boolean requestClipboard() {
		int format = this.serverFormat;
		if (format == 0 || !this.ready || !enabled()) {
			return false;
		}
		sendDataRequest(format);
		return true;
	}

	// ---- the server side ----

	@Override
	public final void emit(ByteCursor data) {
		int msgType = data.readShortLE() & 0xFFFF;
		int msgFlags = data.readShortLE() & 0xFFFF;
		int dataLen = data.readIntLE();
		int available = data.getSize() - data.getPosition();
		if (dataLen < 0 || dataLen > available) {
			dataLen = available;
		}
		switch (msgType) {
			case CB_CLIP_CAPS:
				readCapabilities(data, dataLen);
				break;
			case CB_MONITOR_READY:
				this.ready = true;
				sendCapabilities();
				sendFormatList();
				break;
			case CB_FORMAT_LIST:
				handleFormatList(data, dataLen);
				break;
			case CB_FORMAT_LIST_RESPONSE:
				if ((msgFlags & CB_RESPONSE_FAIL) != 0) {
					Logger.log("Clipboard format list refused by server", logTarget());
				}
				break;
			case CB_FORMAT_DATA_REQUEST:
				handleDataRequest(data.readIntLE());
				break;
			case CB_FORMAT_DATA_RESPONSE:
				handleDataResponse(data, dataLen, msgFlags);
				break;
			case CB_FILECONTENTS_REQUEST: {
				// No file lists are announced, so file contents are refused.
				int streamId = dataLen >= 4 ? data.readIntLE() : 0;
				HeapByteBuffer pdu = new HeapByteBuffer(12);
				pdu.writeShortLE(CB_FILECONTENTS_RESPONSE);
				pdu.writeShortLE(CB_RESPONSE_FAIL);
				pdu.writeIntLE(4);
				pdu.writeIntLE(streamId);
				send(pdu, "file contents response");
				break;
			}
			default:
				// temporary directory, lock and unlock carry nothing used here
				break;
		}
		if (data.getPositionOr(0) == data.getSize()) {
			data.release();
		}
	}

	private void readCapabilities(ByteCursor data, int dataLen) {
		if (dataLen < 4) {
			return;
		}
		int count = data.readShortLE() & 0xFFFF;
		data.readShortLE();
		for (int i = 0; i < count && data.getSize() - data.getPosition() >= 4; i++) {
			int type = data.readShortLE() & 0xFFFF;
			int length = data.readShortLE() & 0xFFFF;
			if (type == 1 && length >= 12) {
				data.readIntLE(); // version
				int flags = data.readIntLE();
				this.longNames = (flags & CB_USE_LONG_FORMAT_NAMES) != 0;
				data.advance(length - 12);
			} else if (length >= 4) {
				data.advance(length - 4);
			} else {
				break;
			}
		}
	}

	private void sendCapabilities() {
		HeapByteBuffer pdu = new HeapByteBuffer(24);
		pdu.writeShortLE(CB_CLIP_CAPS);
		pdu.writeShortLE(0);
		pdu.writeIntLE(16);
		pdu.writeShortLE(1); // one capability set
		pdu.writeShortLE(0);
		pdu.writeShortLE(1); // CB_CAPSTYPE_GENERAL
		pdu.writeShortLE(12);
		pdu.writeIntLE(2); // CB_CAPS_VERSION_2
		pdu.writeIntLE(CB_USE_LONG_FORMAT_NAMES);
		send(pdu, "capabilities");
	}

	/**
	 * Announces the formats the browser clipboard holds: Unicode and ANSI text for text, DIB for
	 * an image; an empty list when it holds nothing.
	 */
	private void sendFormatList() {
		if (!this.ready) {
			return;
		}
		boolean text = false;
		boolean image = false;
		if (enabled()) {
			synchronized (this.storeLock) {
				text = this.browserText.length() > 1;
				image = this.browserImage.length() > 1;
			}
		}
		int count = (text ? 2 : 0) + (image ? 1 : 0);
		// an entry is the 32-bit id and the name: an empty wide string, or 32 bytes of short name
		int entry = this.longNames ? 6 : 36;
		HeapByteBuffer pdu = new HeapByteBuffer(8 + count * entry);
		pdu.writeShortLE(CB_FORMAT_LIST);
		pdu.writeShortLE(0);
		pdu.writeIntLE(count * entry);
		if (text) {
			writeFormat(pdu, FormatHandler.UNICODE_FORMAT, entry);
			writeFormat(pdu, FormatHandler.TEXT_FORMAT, entry);
		}
		if (image) {
			writeFormat(pdu, FormatHandler.DIB_FORMAT, entry);
		}
		send(pdu, "format list");
	}

	private static void writeFormat(HeapByteBuffer pdu, int format, int entry) {
		pdu.writeIntLE(format);
		for (int i = 4; i < entry; i++) {
			pdu.writeByte(0);
		}
	}

	private void handleFormatList(ByteCursor data, int dataLen) {
		int end = data.getPosition() + dataLen;
		boolean unicode = false;
		boolean ansi = false;
		boolean dib = false;
		while (end - data.getPosition() >= 4) {
			int format = data.readIntLE();
			if (this.longNames) {
				// a zero-terminated wide name
				while (end - data.getPosition() >= 2 && data.readShortLE() != 0) {
				}
			} else {
				data.advance(Math.min(32, end - data.getPosition()));
			}
			if (format == FormatHandler.UNICODE_FORMAT) {
				unicode = true;
			} else if (format == FormatHandler.TEXT_FORMAT) {
				ansi = true;
			} else if (format == FormatHandler.DIB_FORMAT) {
				dib = true;
			}
		}
		HeapByteBuffer pdu = new HeapByteBuffer(8);
		pdu.writeShortLE(CB_FORMAT_LIST_RESPONSE);
		pdu.writeShortLE(CB_RESPONSE_OK);
		pdu.writeIntLE(0);
		send(pdu, "format list response");

		this.serverFormat = unicode ? FormatHandler.UNICODE_FORMAT
				: ansi ? FormatHandler.TEXT_FORMAT : dib ? FormatHandler.DIB_FORMAT : 0;
		if (this.serverFormat != 0 && enabled()) {
			sendDataRequest(this.serverFormat);
		}
	}

	private void sendDataRequest(int format) {
		this.requestedFormat = format;
		this.requestTime = System.currentTimeMillis();
		HeapByteBuffer pdu = new HeapByteBuffer(12);
		pdu.writeShortLE(CB_FORMAT_DATA_REQUEST);
		pdu.writeShortLE(0);
		pdu.writeIntLE(4);
		pdu.writeIntLE(format);
		send(pdu, "data request");
	}

	private void handleDataRequest(int format) {
		FormatHandler handler = null;
		if (enabled() && this.registry != null) {
			handler = this.registry.findForFormat(format);
		}
		if (handler == null) {
			HeapByteBuffer pdu = new HeapByteBuffer(8);
			pdu.writeShortLE(CB_FORMAT_DATA_RESPONSE);
			pdu.writeShortLE(CB_RESPONSE_FAIL);
			pdu.writeIntLE(0);
			send(pdu, "data response");
			return;
		}
		this.servedFormat = format;
		handler.sendClipboard(this);
	}

	private void handleDataResponse(ByteCursor data, int dataLen, int msgFlags) {
		int format = this.requestedFormat;
		this.requestedFormat = 0;
		if ((msgFlags & CB_RESPONSE_OK) == 0 || format == 0) {
			Logger.log("Clipboard data request failed: " + format, logTarget());
			return;
		}
		this.interval = System.currentTimeMillis() - this.requestTime;
		FormatHandler handler;
		if (this.registry == null || (handler = this.registry.findForFormat(format)) == null) {
			return;
		}
		int length = dataLen;
		if (format == FormatHandler.UNICODE_FORMAT && dataLen > 0) {
			// Unicode text is handed on without its terminator: it ends at the first zero character.
			byte[] raw = new byte[dataLen];
			data.readBytes(raw, 0, data.getPosition(), dataLen);
			length = 0;
			while (length + 1 < dataLen && (raw[length] != 0 || raw[length + 1] != 0)) {
				length += 2;
			}
		}
		if (length <= 0) {
			return;
		}
		data.attachment = new long[] { this.requestPending ? 1L : 0L, this.interval };
		handler.receive(data, length, this);
	}

	private void send(HeapByteBuffer pdu, String what) {
		pdu.markCurrent();
		try {
			sendPacket(pdu);
		} catch (Exception ex) {
			Logger.log("Clipboard " + what + " not sent: " + ex.getMessage(), logTarget());
		}
	}
}
