package app.imaging;

import com.Logger;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.Session;

import app.channel.rail.RailChannel;
import app.clipboard.BrowserConnection;
import app.compression.PacketDecompressor;
import app.file.sync.RdpdrChannel;
import app.stream.RdpOrderDecoder;
import rdp.dynamicchannel.DynamicChannelManager;
import rdp.sound.SoundChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.Deflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Per-connection state of one RDP session ("Common" object): the options, the link objects to the
 * browser and to the protocol engine, the transport and session flags and the time zone data. It
 * is created by RdpSession and handed to the decoder, the transport, the channels and the tile
 * streamer.
 */
public final class ClientSession {

	/** The 39 time zone slots, offset -12 to +14 hours, as "standard@daylight[@alternative]". */
	public static String[] defaultZoneNames = {
		"Dateline", "UTC-11", "Hawaiian@Aleutian", "Marquesas", "Alaskan", "Pacific@Pacific Standard Time (Mexico)",
		"Mountain@US Mountain@Mountain Standard Time (Mexico)", "Central@Central America@Central Standard Time (Mexico)",
		"Eastern@SA Pacific@US Eastern", "Atlantic@SA Western@Pacific SA", "Newfoundland", "E. South America@SA Eastern@Argentina",
		"UTC-02@Mid-Atlantic", "Azores@Cape Verde", "GMT@Greenwich@UTC", "W. Europe@W. Central Africa@Central Europe",
		"GTB@South Africa@E. Europe", "Russian@Arabic@E. Africa", "Iran", "Arabian@Azerbaijan@Caucasus", "Afghanistan",
		"West Asia@Pakistan@Ekaterinburg", "India@Sri Lanka", "Nepal", "Central Asia@Bangladesh@Omsk", "Myanmar",
		"SE Asia@North Asia@N. Central Asia", "China@Singapore@W. Australia", "North Korea", "Aus Central W.",
		"Tokyo@Korea@Yakutsk", "Cen. Australia@AUS Central", "AUS Eastern@E. Australia@West Pacific", "Lord Howe",
		"Central Pacific@Magadan@Vladivostok", "New Zealand@Fiji@UTC+12", "Chatham Islands", "Tonga@UTC+13@Samoa", "Line Islands" };

	/** Servers known to this gateway, each entry followed by ";". */
	public static String knownServers = "";

	/** Hosts for which dynamic display resizing worked, each followed by ";". */
	public static String dynDimHosts = "";
	public static Object dynDimHostsLock = new Object();

	// ---- links ----
	public RdpSession owner = null;
	public Session socketSession = null;
	public AbstractSession session = null;
	public AbstractSession host = null;
	public AbstractSession logSink = null;
	public Session logTarget = null;
	public Session logSession = null;
	public Object context = null;
	public RdpOrderDecoder connection = null;
	public ChannelHandler handler = null;
	public Protocol protocol = null;
	public RdpSession2 imageSession = null;
	public RdpSession2 rdpSession = null;
	public BrowserConnection clipboard = null;
	public Browser browser = null;
	public Browser webClient = null;
	public Browser scriptHost = null;
	public Browser jsChannel = null;
	public Browser scriptRunner = null;
	public Browser channelHub = null;
	public Sender sender = null;
	public EventSink canvasSender = null;
	public boolean canvasEnabled = false;
	public EventSink eventSink = null;
	public boolean eventsEnabled = false;
	public InputState inputState = new InputState();
	public Throttle throttle = new Throttle();
	public Reader reader = new Reader();
	public Inbound inbound = new Inbound();
	public KeyState keyState = new KeyState();
	public Monitor monitor = new Monitor();
	public Negotiation negotiation = new Negotiation();
	public RenderOptions renderOptions = new RenderOptions();
	public ResizeHandler resizeHandler = new ResizeHandler();
	public PauseControl pauseControl = new PauseControl();
	public PacketDecompressor packetDecompressor = null;
	public Deflater deflater = new Deflater();
	public Options options = new Options();
	public DisplaySettings settings = new DisplaySettings();
	public Object displayChannel = null;
	public Object displayLock = new Object();
	public Object resizeLock = new Object();
	public ConcurrentLinkedQueue<Object> pendingQueue = new ConcurrentLinkedQueue<Object>();

	// ---- print job settings: [0] URL base, [3] output folder, [5] local root, [6] "1" = local copy ----
	public String[] printSettings = { "", "", "", "", "", "", "0" };

	// ---- transport ----
	public String preconnectPassword = "";
	public String cookieOverride = "";
	public String ident = "";
	public String generatedAddress = "";
	public int connectedMode = 0;
	public int encryptionLevel = 8;
	public int configuredEncryptionLevel = 8;
	public int securityMode = 0;
	public int lastSucceedWithPassword = -1000;
	public int lastSucceedPassless = -1000;
	public int lastProtocol = 0;
	public int retryCount = 0;
	public int queueThreshold = 20;
	public int forcedDisconnect = 0;
	public boolean extendedData = false;
	public boolean emtChannel = false;
	public boolean emtDisabled = false;
	public boolean extendedDataAllowed = true;
	public boolean extendedNegotiation = true;
	public volatile boolean abortRequested = false;
	public boolean delayEnabled = false;
	public boolean gatewayMode = false;
	public boolean useGeneratedAddress = false;
	public long pendingTimeout = 0L;
	public volatile boolean recovering = false;

	// ---- session ----
	public volatile boolean connected = false;
	public boolean loggedOff = false;
	public boolean credSspFailed = false;
	public volatile boolean soundError = false;
	public volatile boolean resizing = false;
	public volatile boolean ready = false;
	public volatile boolean dynamicResize = false;
	public boolean displayResized = false;
	public boolean knownServer = false;
	public boolean reconnectRandomSet = false;
	public int closeType = 0;
	public int loginStage = 0;
	public int authAttempts = 0;
	public int authFailures = 0;
	public int resizeBlocked = 0;
	public int reconnectId = 0;
	public String pendingScript = "";
	public String registrationKey = "";
	public String hostName = "";
	public String serverArgument = "";
	public String sessionName = "";
	public String[] aliases = null;
	public byte[] reconnectRandom = null;
	public byte[] clientRandom = new byte[32];
	public Object[] reconnectInfo = null;
	public Object[] reconnectArgs = null;
	public boolean errored = false;

	// ---- options set from the command line ----
	public boolean rdp5 = true;
	public String html5Env = "";
	public String tempFileFolder = "";
	public String clipAnsiCharset = "";
	public String charset = "";
	public String browserHash = "";
	public String fallbackKeymap = "";
	public String imeChannelName = "";
	public String rdpCookie = "";
	public String railApplication = "";
	public String railWorkingDir = "";
	public String railArguments = "";
	public boolean writeViaTempFile = false;
	public boolean sendByeOnExit = true;
	public boolean ie10Handling = false;
	public boolean hyperVResize = false;
	public boolean binaryCompat = false;
	public boolean heartbeat = true;
	public boolean divisibleByFour = false;
	public boolean useMonitorPdu = false;
	public boolean avoidClipCommand = false;
	public boolean extendedDataBlock = true;
	public boolean avoidEmtChannel = false;
	public boolean disableDynamicChannel = false;
	public boolean assumeNumlockOn = false;
	public boolean waitingCacheList = true;
	public boolean noFileListing = false;
	public boolean echoPlugin = false;
	public boolean tableConversion = true;
	public boolean webImeReadAsync = false;
	public boolean displayChannelEnabled = true;
	public boolean unicodeEnabled = false;
	public boolean mobileBrowser = false;
	public boolean handleNumlock = false;
	public boolean idleMovements = true;
	public boolean keyboardModifiersDirect = false;
	public boolean keyboardMapping = false;
	public boolean directScanCodes = false;
	public boolean oldKeyboardSync = false;
	public boolean railEnabled = false;
	public boolean fileTransfer = true;
	public boolean printersEnabled = true;
	public boolean ctrlAltDelCombo = true;
	public int emtMode = 0;
	public int forceLogonScreen = 0;
	public int waitBeforeMouseDown = 0;
	public int waitBeforeMouseUp = 0;
	public int waitBeforeCharUp = 0;
	public int mouseCursorZoom = 100;
	public int displayZoom = 100;
	public int rdpZoom = 100;
	public int nativeSocketLevel = 0;
	public int maxScreen = 0;
	public Object[] extraPrinters = null;

	// ---- time zone ----
	public String[] regeditZoneNames = new String[39];
	public String[] userStandardNames = null;
	public String[] userDaylightNames = null;
	public String standardZoneLabel = "";
	public String daylightZoneLabel = "";
	public String[] timeZoneNames = null;
	public String[] registryZoneKeys = { "", "" };
	public int[] daylightRules = new int[8];
	public int[] zoneBiasInfo = { 0, 0, 2 };
	public int timeZoneBias = 0;

	// ---- decoder ----
	public boolean rdp5Mode = false;
	public boolean bulkMode = false;
	public boolean flagsSet = false;
	public int compression = 0;
	public int clientFlags = 0;

	// ---- tile streamer (RdpSession2) ----
	public String frameRange = "";
	public String startupScript = "";
	public String deferredScript = "";
	public String shadowTarget = "";
	public String keyScript = "";
	public String actKey = "";
	public String[] objects = { "", "" };
	public boolean compatibilityMode = false;
	public boolean mppcCompression = false;
	public boolean tabsEnabled = true;
	public boolean initCursorPos = false;
	public boolean iconCursors = false;
	public boolean pausable = false;
	public volatile boolean sessionReady = false;
	public boolean dynamicSize = false;
	public boolean forceDynamicSize = false;
	public volatile boolean screenChanged = false;
	public boolean resizeAcknowledged = false;
	public boolean numLock = false;
	public boolean capsLock = false;
	public boolean scrollLock = false;
	public boolean fixedLayout = false;
	public int zipLevel = 0;
	public int channelMode = 0;
	public int cursorScale = 0;
	public volatile int loginState = 0;
	public int shadowState = 0;
	public int resizeCount = 0;
	public int handledResizeCount = 0;
	public long cursorCounter = 0L;
	public volatile long throttleSince = 0L;

	// ---- channels ----
	public boolean dynDimEnabled = false;
	public volatile boolean dynDimPending = false;
	public Object dynDimChannel = null;
	public Object dynDimLock = new Object();
	public int dynDimState = 0;
	public volatile boolean monitorChangePending = false;
	public long monitorChangeTime = 0L;
	public Collection<Object> pendingRequests = new ConcurrentLinkedQueue<Object>();
	public RdpdrState rdpdrState = new RdpdrState();
	public ConcurrentMap<String, String> openHandles = new ConcurrentHashMap<String, String>();
	public boolean closeWhenPrinted = false;
	public long closeRequestTime = 0L;
	public boolean randomReconnect = false;
	public int reconnectTag = 0;
	public Config config = new Config();
	public int connectPhase = 0;
	public boolean previousConnected = false;
	public Map<String, byte[]> printerBlobs = new ConcurrentHashMap<String, byte[]>();
	public boolean adminMode = false;
	public ClientInfo clientInfo = new ClientInfo();
	public Object scriptLock = new Object();
	public String currentLocale = "";
	public boolean driveEnabled = true;
	public boolean keepNames = false;
	public boolean legacyRefresh = false;
	public boolean denyWildcard = false;
	public boolean directStoreEnabled = false;
	public Map<String, byte[]> pdfCache = new ConcurrentHashMap<String, byte[]>();
	public String nextPrintName = "";
	public Object printNameLock = new Object();
	public Endpoint endpoint = new Endpoint();
	public boolean forceDownload = false;
	public Account account = new Account();
	public boolean sendRailHandshakeAck = false;
	public boolean railExecPending = false;
	public ScreenSize screen = new ScreenSize();
	/** The sound channel; the auto-detect handler stops it and counts its queued audio. */
	public SoundChannel channel = null;
	/** Sends the auto-detect responses through the security layer. */
	public Encoder encoder = new Encoder(this);

	public ClientSession() {
		this(false);
	}

	public ClientSession(boolean compressed) {
		this.compression = compressed ? 1 : 0;
		this.browser = new Browser(this);
		this.webClient = this.browser;
		this.scriptHost = this.browser;
		this.jsChannel = this.browser;
		this.scriptRunner = this.browser;
		this.channelHub = this.browser;
		this.sender = new Sender(this);
		this.canvasSender = new EventSink(this);
		this.eventSink = this.canvasSender;
		this.packetDecompressor = new PacketDecompressor(this);
	}

	/** Binds the browser connection: it becomes the output host and the log target. */
	public final void attach(Session client) {
		this.socketSession = client;
		if (client instanceof AbstractSession) {
			this.session = (AbstractSession) client;
			this.host = this.session;
			this.logSink = this.session;
		}
		this.logTarget = client;
		this.logSession = client;
		this.context = client;
		try {
			this.clientInfo.clientId = ((AbstractSession) client).getClientId();
		} catch (Exception ex) {
		}
		this.packetDecompressor = new PacketDecompressor(this);
	}

	/** Drops the references to the browser, the engine and the tile streamer at the end. */
	public final void release() {
		RdpSession2 image = this.imageSession;
		this.imageSession = null;
		this.rdpSession = null;
		if (image != null) {
			try {
				image.close();
			} catch (Exception ex) {
			}
		}
		this.pendingQueue.clear();
		this.pendingRequests.clear();
		this.openHandles.clear();
		this.pdfCache.clear();
		this.connection = null;
		this.protocol = null;
		this.clipboard = null;
		this.displayChannel = null;
		try {
			this.deflater.end();
		} catch (Exception ex) {
		}
	}

	/** Deflates data with the session's deflater, or returns it as it is when zip is off. */
	public final byte[] compress(byte[] data) {
		if (this.zipLevel == 0 || this.deflater == null) {
			return data;
		}
		synchronized (this.deflater) {
			this.deflater.reset();
			this.deflater.setInput(data);
			this.deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
			byte[] chunk = new byte[8192];
			while (!this.deflater.finished()) {
				int n = this.deflater.deflate(chunk);
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** The payload compressed for the browser, or null when the session sends it uncompressed. */
	public static byte[] compressFor(byte[] data, ClientSession session) {
		if (session == null || session.zipLevel == 0) {
			return null;
		}
		return session.compress(data);
	}

	/** Compresses the collected native-mode payload for the browser when compression is on. */
	public static byte[] decompressData(byte[] data, ClientSession session) {
		if (session == null || session.compression == 0) {
			return data;
		}
		return session.compress(data);
	}

	/** Clears the per-connection protocol state before a new connect attempt or after a drop. */
	public static void resetSession(ClientSession session) {
		if (session == null) {
			return;
		}
		session.ready = false;
		session.rdp5Mode = false;
		session.flagsSet = false;
		session.clientFlags = 0;
		session.throttle.queueDepth = 0;
		session.recovering = false;
	}

	/** Waits until no other thread is inside the transport's socket lock. */
	public static void syncProtocol(ClientSession session) {
		RdpSession.checkLockHeld(session);
	}

	// ---- native-mode packers: copy raw update bytes into the order arrays ----

	private static byte[] copyOut(HeapByteBuffer data, int size) {
		int available = data.getSize() - data.getPosition();
		if (size > available) {
			size = available;
		}
		if (size <= 0) {
			return null;
		}
		byte[] out = new byte[size];
		data.readBytes(out, 0, data.getPosition(), size);
		return out;
	}

	/**
	 * Stores the raw primary/secondary orders of one update at idx; returns the payload size.
	 */
	public static int appendOrder(boolean decompressed, int size, HeapByteBuffer data, int numOrders, Object[] state,
			Object[] orders, String[] bodies, String[] scripts, int idx) {
		byte[] raw = copyOut(data, size);
		if (raw == null) {
			return 0;
		}
		orders[idx] = raw;
		bodies[idx] = "W.N_RdpO(J," + numOrders + "," + raw.length + ");";
		scripts[idx] = "W.N_RdpO(null," + numOrders + "," + raw.length + ");";
		state[0] = raw;
		return raw.length;
	}

	/** Stores the raw bitmap update at idx; returns the payload size. */
	public static int appendBitmap(boolean decompressed, int size, HeapByteBuffer data, Object[] state, Object[] orders,
			String[] bodies, String[] scripts, int idx) {
		byte[] raw = copyOut(data, size);
		if (raw == null) {
			return 0;
		}
		orders[idx] = raw;
		bodies[idx] = "W.N_RdpB(J," + raw.length + ");";
		scripts[idx] = "W.N_RdpB(null," + raw.length + ");";
		state[0] = raw;
		return raw.length;
	}

	/** RDP5 form of appendOrder for an unfragmented update; returns the number of entries added. */
	public static int appendRaw(boolean decompressed, int size, HeapByteBuffer data, Object[] state, Object[] orders,
			String[] scripts, int idx) {
		byte[] raw = copyOut(data, size);
		if (raw == null) {
			return 0;
		}
		orders[idx] = raw;
		scripts[idx] = "W.N_RNCO(" + raw.length + ");";
		state[0] = raw;
		return 1;
	}

	/** RDP5 form of appendBitmap for an unfragmented update; returns the number of entries added. */
	public static int appendAlt(boolean decompressed, int size, HeapByteBuffer data, Object[] state, Object[] orders,
			String[] scripts, int idx) {
		byte[] raw = copyOut(data, size);
		if (raw == null) {
			return 0;
		}
		orders[idx] = raw;
		scripts[idx] = "W.N_RNCU(" + raw.length + ");";
		state[0] = raw;
		return 1;
	}

	/** Collects one fragment of an order update; returns the number of fragments added. */
	public static int appendPacked(boolean decompressed, int size, HeapByteBuffer data, Object[] state, byte[][] packed,
			String[] scripts, int idx) {
		byte[] raw = copyOut(data, size);
		if (raw == null) {
			return 0;
		}
		packed[idx] = raw;
		scripts[idx] = "" + raw.length;
		return 1;
	}

	/** Collects one fragment of a bitmap update; returns the number of fragments added. */
	public static int appendPackedAlt(boolean decompressed, int size, HeapByteBuffer data, Object[] state,
			byte[][] packed, String[] scripts, int idx) {
		return appendPacked(decompressed, size, data, state, packed, scripts, idx);
	}

	/**
	 * Turns the last collected raw payload (state[0]) into an entry at idx; returns 1 when one was
	 * built.
	 */
	public static int buildOrderPacket(Object[] state, Object[] orders, String[] scripts, int idx) {
		Object last = state[0];
		if (!(last instanceof byte[])) {
			return 0;
		}
		state[0] = null;
		if (orders[idx] == null) {
			orders[idx] = last;
			scripts[idx] = "W.N_RNCO(" + ((byte[]) last).length + ");";
		}
		return 1;
	}

	// ---- helpers ----

	public final boolean isMultifragmentBusy() {
		return this.connection != null && this.connection.isConnected() && !this.ready;
	}

	public final boolean isInteractive() {
		return this.loginState > 0;
	}

	public final void updateDisplayState(boolean active) {
		if (active) {
			this.dynamicResize = true;
			synchronized (dynDimHostsLock) {
				if (this.options.server.length() > 0 && dynDimHosts.indexOf(this.options.server + ";") < 0) {
					dynDimHosts = dynDimHosts + this.options.server + ";";
				}
			}
		}
	}

	// ---- nested types ----

	/** Connection options: screen, keyboard, credentials, server and drawing-order switches. */
	public static final class Options {
		public int width = 1024;
		public int height = 768;
		public int desktopWidth = 1024;
		public int desktopHeight = 768;
		public int offsetX = 0;
		public int offsetY = 0;
		public int limitX = 0;
		public int limitY = 0;
		public int keymapPrefix = 0;
		public int keymapId = 0;
		public int scaleFactor = 100;
		public int port = 3389;
		public int performanceFlags = 0;
		public int colorDepth = 16;
		public int bytesPerPixel = 2;
		public long keyLayout = 0x409L;
		public long autoKeyLayout = 0L;
		public String keyboardName = "";
		public String keyboardExtra = "";
		public String keyMap = "";
		public String autoKeyboardName = "";
		public String username = "";
		public String password = "";
		public String domain = "";
		public String server = "";
		public String shell = "";
		public String workingDirectory = "";
		public String clientName = "";
		public String redirection = "";
		public boolean debugKeys = false;
		public boolean debugHex = false;
		public boolean quietAlt = false;
		public boolean remapHash = true;
		public boolean encryption = true;
		public boolean useSsl = true;
		public boolean enableMenu = false;
		public boolean console = false;
		public boolean loadLicence = false;
		public boolean saveLicence = false;
		public boolean persistentCaching = false;
		public boolean maximizeShell = false;
		public boolean glyphCache = true;
		public boolean fastPathDisabled = false;
		public boolean mem3Blt = true;
		public boolean patBlt = true;
		public boolean polyline = true;
		public boolean multiRectangle = true;
		public boolean rectangleBlt = true;
		public boolean lineToBlt = true;
		public boolean ctrlAltDelDisabled = false;
		public boolean destBlt = true;
		public boolean screenBlt = true;
		public boolean offscreen = true;
		public boolean fastIndex = true;
		public boolean fastGlyph = true;
		public boolean multiFragment = true;
		public boolean fontCacheV2 = true;
		public boolean brushCache = true;
		public boolean nativeSocketRequested = false;
		public boolean nativeSocketOnly = false;
		public boolean accelerated = false;
		public boolean bitmapPersistence = false;
		public boolean visualStyles = false;
		public boolean fullscreen = false;
		public boolean clipboard = true;
		public boolean legacyWindows = false;
		public boolean configuredEncryption = true;
		public boolean encryptionActive = true;

		/** Sets the colour depth (8, 15, 16, 24 or 32) and the matching bytes per pixel. */
		public final void setColorDepth(int depth, ClientSession session) {
			if (depth != 8 && depth != 15 && depth != 16 && depth != 24 && depth != 32) {
				depth = 16;
			}
			this.colorDepth = depth;
			this.bytesPerPixel = (depth + 7) / 8;
			if (session != null) {
				session.settings.colorDepth = depth;
			}
		}
	}

	/** Screen layout and output mode as reported to the browser. */
	public static final class DisplaySettings {
		public boolean legacyMode = false;
		public boolean polling = false;
		public boolean canvasFlash = false;
		public boolean binarySocket = false;
		public boolean nativeProtocol = false;
		public boolean honorActKey = true;
		public int colorDepth = 16;
		public int screenLeft = 0;
		public int screenTop = 0;
		public int screenWidth = 1024;
		public int screenHeight = 768;
		public int desktopWidth = 1024;
		public int desktopHeight = 768;
		public int viewLeft = 0;
		public int viewTop = 0;
		public int scaleWidth = 1024;
		public int scaleHeight = 768;
		public int zoom = 100;
		public int zoomX = 100;
		public int zoomY = 100;
	}

	/** Counters of the browser link. */
	public static final class Stats {
		public volatile int count = 0;
		public volatile long lastTime = 0L;
	}

	/**
	 * Script side of the browser connection: runs commands in the page and relays channel events.
	 */
	public static final class Browser {
		private final ClientSession owner;
		public final Stats stats = new Stats();
		public final Listener listener;
		public final RailBridge railBridge;
		private volatile boolean active = true;

		Browser(ClientSession owner) {
			this.owner = owner;
			this.listener = new Listener(owner);
			this.railBridge = new RailBridge();
		}

		public final void sendScript(String script) {
			Session s = this.owner.socketSession;
			if (s != null && script != null && script.length() > 0) {
				s.send(script);
				this.stats.count++;
				this.stats.lastTime = System.currentTimeMillis();
			}
		}

		public final void runScript(String script, boolean wait) {
			RdpSession2 image = this.owner.imageSession;
			if (image != null && !wait) {
				image.takeScript(script);
			} else {
				sendScript(script);
			}
		}

		public final void runScript(String script) {
			runScript(script, false);
		}

		public final void execute(String script) {
			runScript(script, false);
		}

		public final void execute(String script, boolean wait) {
			runScript(script, wait);
		}

		public final void executeScript(String script) {
			runScript(script, false);
		}

		/** Marks the start of a connection: the counters start again. */
		public final void onConnected() {
			this.stats.count = 0;
			this.stats.lastTime = System.currentTimeMillis();
		}

		public final void close() {
			this.active = false;
		}

		public final void prepareResize(boolean resizing) {
			RdpSession2 image = this.owner.imageSession;
			if (image != null) {
				image.setResizePending(resizing);
			}
		}

		public final void setActive(boolean active) {
			this.active = active;
			RdpSession2 image = this.owner.imageSession;
			if (image != null && active) {
				image.wakeAll();
			}
		}

		public final boolean isActive() {
			return this.active;
		}

		/**
		 * The browser can take output again (a poll arrived): the screen streamer's waits end.
		 */
		public final void refresh() {
			RdpSession2 image = this.owner.imageSession;
			if (image != null) {
				image.wakeAll();
			}
		}
	}

	/** Hands dynamic-channel data and resets on to the channel manager. */
	public static final class Listener {
		private final ClientSession owner;

		Listener(ClientSession owner) {
			this.owner = owner;
		}

		public final void onPacket(DynamicChannelManager manager, ByteCursor data) {
			manager.receive(data);
		}

		public final void onReset() {
		}

		public final void dispose() {
		}
	}

	/** Hands RemoteApp data on to the rail channel. */
	public static final class RailBridge {
		public final void deliver(RailChannel channel, ByteCursor data) {
			channel.emit(data);
		}

		public final void reset() {
		}
	}

	/**
	 * Output of native-mode payloads: wraps bytes with their command for the browser and queues
	 * them on the tile streamer.
	 */
	public static final class Sender {
		private final ClientSession owner;

		Sender(ClientSession owner) {
			this.owner = owner;
		}

		public final ChannelBuffer wrapPayload(byte[] data, String script) {
			AbstractSession h = this.owner.host;
			if (h == null) {
				return ChannelBuffers.wrappedBuffer(data);
			}
			return h.sendBytes(data, script);
		}

		public final ChannelBuffer wrapPayloads(byte[][] data, String script) {
			AbstractSession h = this.owner.host;
			if (h == null) {
				return ChannelBuffers.wrappedBuffer(data);
			}
			return h.sendChunks(data, script);
		}

		public final void sendBuffer(ChannelBuffer buffer, int count) {
			RdpSession2 image = this.owner.imageSession;
			if (image != null) {
				image.queueBuffer(buffer, buffer.readableBytes());
			}
		}

		public final void sendPayload(byte[] data, String script, int count) {
			RdpSession2 image = this.owner.imageSession;
			if (image != null) {
				image.queueBinary(data, script, data.length);
			}
		}

		public final void sendScript(String script) {
			this.owner.browser.sendScript(script);
		}

		public final void reset() {
			RdpSession2 image = this.owner.imageSession;
			if (image != null) {
				image.resetRdp();
			}
		}
	}

	/** Event messages for an attached canvas client. */
	public static final class EventSink {
		private final ClientSession owner;

		EventSink(ClientSession owner) {
			this.owner = owner;
		}

		public final void send(String event, Object data) {
			Session s = this.owner.socketSession;
			if (s != null) {
				s.send(event);
			}
		}
	}

	/** Input pacing state. */
	public static final class InputState {
		public volatile boolean pending = false;
		public volatile boolean active = false;
		public final InputWorker worker = new InputWorker();
	}

	/** Worker that paces queued input; stopped or paused with the channels. */
	public static final class InputWorker {
		public volatile boolean stopped = false;
		public volatile boolean paused = false;

		public final void stop() {
			this.stopped = true;
		}

		public final void pause() {
			this.paused = true;
		}
	}

	/** Queue depth of received fast-path packets and its adjustment. */
	public static final class Throttle {
		public volatile int queueDepth = 0;

		public final void adjust(ClientSession session, int level) {
			session.throttleSince = 0L;
			RdpSession2 image = session.imageSession;
			if (image != null) {
				image.applyThrottle(session, level);
			}
		}
	}

	/** Pauses and resumes reading from the RDP socket. */
	public static final class Reader {
		private volatile boolean readable = true;
		private final Object lock = new Object();

		public final void setReadable(ClientSession session, boolean readable) {
			synchronized (this.lock) {
				this.readable = readable;
				this.lock.notifyAll();
			}
		}

		/** Blocks the reading thread while reading is paused, for at most 20 s. */
		public final void awaitReadable() {
			synchronized (this.lock) {
				long end = System.currentTimeMillis() + 20000L;
				while (!this.readable) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						this.readable = true;
						break;
					}
					try {
						this.lock.wait(left);
					} catch (InterruptedException ex) {
						break;
					}
				}
			}
		}
	}

	/** Fast-path PDUs from the transport go straight to the update decoder. */
	public static final class Inbound {
		private ClientSession owner;

		public final void dispatch(HeapByteBuffer packet, boolean encrypted) {
			ClientSession s = this.owner;
			RdpOrderDecoder decoder;
			if (s == null || (decoder = s.connection) == null) {
				return;
			}
			try {
				decoder.decodeOrders(packet, encrypted);
			} catch (Exception ex) {
				Logger.log("Fast-path error: " + ex.getMessage(), s.logSink);
			}
		}
	}

	/** Lock key states of the remote session. */
	public static final class KeyState {
		public volatile boolean numLock = false;
		public volatile boolean capsLock = false;
		public volatile boolean scrollLock = false;
		public boolean savedNumLock = false;
		public boolean savedCapsLock = false;
		public boolean savedScrollLock = false;
	}

	/** Decides whether a bad buffer position is survivable. */
	public static final class Monitor {
		private int errors = 0;

		/** Counts errors; returns -10 (give up) after 20 of them, else the count. */
		public final synchronized int check(boolean error) {
			if (!error) {
				this.errors = 0;
				return 0;
			}
			if (++this.errors > 20) {
				return -10;
			}
			return this.errors;
		}
	}

	/** CredSSP working state handed to the credential encoder. */
	public static final class Negotiation {
		public int protocol = 0;
		public byte[] encryptedKey = null;
		public byte[] decryptedKey = null;
		public byte[] nonce = null;
		public byte[] challenge = null;
	}

	/** Native rendering (orders drawn by the browser). */
	public static final class RenderOptions {
		public volatile boolean enabled = false;
	}

	/** Scripts replayed after a native-mode refresh and resize requests. */
	public static final class ResizeHandler {
		private ClientSession owner;

		public final void applyScripts(String[] scripts) {
			if (scripts == null || this.owner == null) {
				return;
			}
			for (String s : scripts) {
				if (s != null && s.length() > 0) {
					this.owner.browser.sendScript(s);
				}
			}
		}

		public final void requestResize(boolean force) {
			ClientSession s = this.owner;
			if (s != null && s.owner != null) {
				s.owner.refreshSize(force);
			}
		}
	}

	/** Pauses the graphic output after a channel error. */
	public static final class PauseControl {
		public volatile boolean paused = false;

		public final void setPaused(boolean paused) {
			this.paused = paused;
		}
	}

	public static final class RdpdrState {
		public RdpdrChannel rdpdr = null;
	}

	public static final class Config {
		public String computerName = "";
		public String userTag = "";
		public String sessionTag = "";
	}

	public static final class ClientInfo {
		public String clientId = "";
	}

	public static final class Endpoint {
		public String host = "";
		public int port = 0;
	}

	public static final class Account {
		private String owner = "";

		public final String getOwner() {
			return this.owner;
		}

		public final void setOwner(String owner) {
			this.owner = owner;
		}
	}

	public static final class ScreenSize {
		public int width = 0;
		public int height = 0;
	}

	/**
	 * Builds a PDU body and sends it on a channel with the given security flags. The encryption
	 * flag is left to the protocol, which sets it when Standard RDP Security is on.
	 */
	public static final class Encoder {
		private final ClientSession owner;
		/** The body being built, until it is sent. */
		public HeapByteBuffer pending = null;

		Encoder(ClientSession owner) {
			this.owner = owner;
		}

		/** A buffer for a body of size bytes, positioned at its start. */
		public final HeapByteBuffer allocate(int secFlags, int size) {
			HeapByteBuffer body = new HeapByteBuffer(size);
			this.pending = body;
			return body;
		}

		/** Sends the body up to its mark; keep leaves it as the pending body. */
		public final void encode(HeapByteBuffer body, int secFlags, int channelId, boolean keep) throws IOException {
			Protocol protocol = this.owner.protocol;
			if (protocol == null) {
				throw new IOException("Not connected");
			}
			int length = body.getMark() >= 0 ? body.getMark() : body.getPosition();
			byte[] data = new byte[length];
			if (length > 0) {
				body.readBytes(data, 0, 0, length);
			}
			protocol.send(data, 0, length, secFlags & ~Protocol.SEC_ENCRYPT, channelId);
			if (!keep) {
				this.pending = null;
			}
		}
	}

	{
		this.inbound.owner = this;
		this.resizeHandler.owner = this;
	}
}
