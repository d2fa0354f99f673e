/*
 * Runs one browser-attached remote desktop client from argument parsing to final teardown.
 * startSession turns a getopt-style argument vector into a ClientSession, checks the target host
 * against configured lists, then loops: connect, serve through an RdpOrderDecoder, and decide from
 * the exit reasons whether to retry. Virtual channels live in a ChannelTable that createChannels
 * builds once and rebinds to the decoder on every reconnect. Browser resizes either send a monitor
 * layout over the display channel or drop the connection so the loop reconnects at the pending
 * size. All shutdown paths end in disconnectOnce, which tears down only once, releases the
 * ClientSession and sets the session field to null, so every method re-reads and null-checks that
 * field.
 */
package app.imaging;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.MessageHandler;
import com.selranex.socketjw.NoOpSocketHandler;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.Session;
import com.selranex.socketjw.WebSocketHandler;
import com.selranex.socketjw.SocketSettings;
import com.selranex.socketjw.ActiveSession;
import com.selranex.socketjw.XhrSession;
import com.selranex.socketjw.codec.Base64;
import gnu.getopt.LongOpt;
import gnu.getopt.Getopt;

import app.stream.Channel2;
import app.stream.ChannelHandler2;
import app.stream.ChannelTable;
import app.stream.RdpOrderDecoder;
import app.stream.TunnelChannel;
import app.clipboard.BrowserConnection;
import rdp.dynamicchannel.DynamicChannelManager;
import rdp.dynamicchannel.display.DisplayChannel;
import rdp.dynamicchannel.display.MonitorLayout;
import app.channel.echo.EchoChannel;
import app.channel.rail.RailChannel;
import app.file.sync.DriveRedirect;
import app.file.sync.FilePrinter;
import app.file.sync.RdpdrChannel;
import rdp.sound.SoundChannel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * The volatile flags and the separate exit and resize locks let the blocking loop in startSession
 * see changes made by the resize and exit methods, which reach the same ClientSession.
 */
public final class RdpSession implements SocketSettings
{
	/**
	 * Supplies the synced millisecond time that is used here only to space resizes at least 2500
	 * ms apart through lastResizeTime.
	 */
	private Clock clock = Clock.create();

	/**
	 * When true, disconnectOnce skips sending the closing "Byes" message to the canvas sender.
	 */
	public volatile boolean disconnecting = false;
	
	public volatile String statusText = "";
	/**
	 * Cleared before every connect attempt in the main loop of startSession.
	 */
	public volatile String connectStatus = "";
	
	public Object dataLock = new Object();
	
	/**
	 * Holds entries written as host:port; or host; for the same-host check in startSession. A host
	 * found only here, and not in the configured allow list, is redirected to the default server
	 * unless it is a loopback or default host on the default port.
	 */
	public String allowedServers = "";

	/**
	 * Human-readable text from getDisconnectReason for the last attempt. It is cleared before each
	 * attempt and shown in the final "e5" error script when it is not empty.
	 */
	private String disconnectReason = "";
	
	/**
	 * Stores the reason text most recently passed to disconnectOnce. It keeps "NO" until the first
	 * teardown.
	 */
	private String exitCode = "NO";

	public String fileFolder = "";
	
	public String domain = "";

	/**
	 * Returned as-is by getName2.
	 */
	public String cookie = "";
	
	/**
	 * configureSession takes this lock so that the folder, server and logon values are written
	 * together.
	 */
	public Object settingsLock = new Object();

	public boolean initialized = false;
	
	/**
	 * The raw option strings from the last time zone and zone-name parse. With the update flag
	 * set, parseOptions compares against them to skip re-parsing when a page refresh repeats the
	 * same values.
	 */
	private String browserTimeZoneCache = "";
	private String regeditZonesCache = "";
	
	/**
	 * A non-empty name is copied into the ClientSession by startSession and forces console mode
	 * and the ctrl+alt+del combo on.
	 */
	public String sessionName = "";

	/**
	 * Set before a channel rebuild after a sound error. disconnectOnce consumes it once: the next
	 * call clears it and returns without tearing down.
	 */
	private boolean reconnecting = false;

	/**
	 * True between recording a new size in pendingWidth and pendingHeight and sending it with
	 * sendResize, which always clears it again.
	 */
	private volatile boolean pendingResize = false;

	/**
	 * Must be longer than ten characters for createChannels to add drive redirection.
	 * refreshDisplay also requires it to be non-empty.
	 */
	protected String rdpFileFolder = "";
	
	/**
	 * Mounted as the "Shared" drive only when it is longer than ten characters and both mount and
	 * file transfer are on.
	 */
	private String sharedFolderPath = "";
	
	/**
	 * Set on every path that ends the session. Nothing in this class reads it.
	 */
	protected boolean closed = false;

	/**
	 * Records the mount option after the server-wide mount switch is applied.
	 * getSharedRemoteFolder gates on it.
	 */
	private boolean mountEnabled = false;

	/**
	 * Records the file transfer option after the server-wide switch is applied. Both folder
	 * getters gate on it.
	 */
	private boolean fileTransferEnabled = true;
	
	/**
	 * Passed to the rdpdr channel and to every file printer created for it.
	 */
	protected String serverAddress = "";

	private String userName = "";

	private String password = "";

	private String[] extraArgs = new String[0];

	/**
	 * A log target keyed by the client id. It stays null when the default constructor is used.
	 */
	private NoOpSocketHandler logSink = null;
	
	protected String logonUser = "";
	protected String logonDomain = "";

	/**
	 * Indexed directly by disconnect codes 0 to 10 in getDisconnectReason, so its eleven entries
	 * must stay in this order.
	 */
	private static String[] DISCONNECT_REASONS = { 
		"No information available",
		"Server initiated disconnect", 
		"Server initiated logoff",
		"Server idle timeout reached",
		"Server logon timeout reached", 
		"Another user connected to the session", 
		"The server is out of memory",
		"The server denied the connection", 
		"The server denied the connection for security reason",
		"Unknown reason", "User must type password" 
	};

	/**
	 * Indexed by the low four bits of codes 256 to 266 in getDisconnectReason. 266 maps to the
	 * eleventh and last entry.
	 */
	private static String[] LICENSE_ERRORS = { 
		"Internal licensing error", 
		"No license server available",
		"No valid license available",
		"Invalid licensing message",
		"Hardware id doesn't match software license",
		"Client license error",
		"Network error during licensing protocol",
		"Licensing protocol was not completed",
		"Incorrect client license enryption",
		"Can't upgrade license",
		"The server is not licensed to accept remote connections" 
	};
	
    /**
     * These, together with 10, 11 and 12, are the reasons[0] values that make the main loop close
     * the session instead of retrying.
     */
    private static int REASON_ONE = 1;
    private static int REASON_TWO = 2;
    private static int REASON_THREE = 3;
    private static int REASON_FOUR = 4;
    private static int REASON_FIVE = 5;
    private static int REASON_SEVEN = 7;

    /**
     * While running is true and exitRequested is false, the connect loop in startSession keeps
     * going. disconnectOnce clears running and sets exitRequested, and only the first call does
     * the full teardown.
     */
    protected volatile boolean running = false;
	private volatile boolean exitRequested = false;
	public volatile boolean loggedOn = false;

	/**
	 * Cleared before each connect attempt and by disconnectOnce. When it is false at a
	 * ChannelException, the session ends instead of retrying.
	 */
	boolean retryAllowed = false;
	private boolean packetTools = false;
	private String extraMessage = "";

	/**
	 * Replaced by null in disconnectOnce after release, so methods copy it to a local and
	 * null-check it before use.
	 */
	public ClientSession session = null;

	/**
	 * Makes the reconnecting check and the exitRequested test-and-set in disconnectOnce atomic
	 * with each other.
	 */
	private Object exitLock = new Object();

	/**
	 * The size last asked for by a resize method. The reconnect paths in startSession send it
	 * through sendResize.
	 */
	private int pendingWidth = 0;
	private int pendingHeight = 0;
	private int pendingScale = 0;

	/**
	 * Initialised at construction, so a throttled resize within 2.5 seconds of creating the object
	 * still waits.
	 */
	private volatile long lastResizeTime = clock.nowMillisSynced();

	/**
	 * Serialises resizeSession calls with each other.
	 */
	private Object resizeLock = new Object();

	/**
	 * Serialises resizeWithKeymap calls with each other. It is a different lock from the one
	 * resizeSession uses.
	 */
	private Object mobileResizeLock = new Object();

	private static void logMessage(String message, AbstractSession target) {
		Logger.log(message, target);
	}

	public static void logMessageTo(String message, Session target) {
		// The cast means the target must be an AbstractSession, otherwise a ClassCastException is
		// thrown.
		Logger.log(message, (AbstractSession) target);
	}

	private static String escapeScriptText(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if ((ch < 0x20) || (ch == '\u2028') || (ch == '\u2029')) {
						sb.append(String.format("\\u%04x", (int) ch));
					} else {
						sb.append(ch);
					}
			}
		}
		return sb.toString();
	}

	
	/**
	 * Requires session to be non-null, since the owner of its account is set to the folder. The
	 * log call is made after the lock is released.
	 */
	public final void configureSession(String folder, String server, String user, String userDomain) {
		synchronized (settingsLock) 
		{
			rdpFileFolder = folder;
			session.account.setOwner(folder);
			serverAddress = server;
			logonUser = user;
			logonDomain = userDomain;
		}
		
		Logger.log("Rdp file folder creating " + folder, logSink);
	}

	public final void setSharedFolderPath(String path) {
		sharedFolderPath = path;
	}

	public final String getSharedFolderPath() {
		return sharedFolderPath;
	}

	@Override
	public final String getPath() {
		// Reports the rdp file folder as the path.
		return rdpFileFolder;
	}
	
	/**
	 * Maps a disconnect code to text in fixed ranges. Negative values and 11 to 255 give "Unknown
	 * reason". 0 to 10 index DISCONNECT_REASONS. 256 to 266 index LICENSE_ERRORS by code & 0xF, so
	 * 258 gives "No valid license available". 4097 to 32766 give "Internal protocol error".
	 * Everything else is unknown.
	 */
	private static String getDisconnectReason(int code)
  {
    if (code < 0)
    {
      return "Unknown reason";
    }
    if (code < 11)
    {
      return DISCONNECT_REASONS[code];
    }

    if (code < 256)
    {
      return "Unknown reason";
    }

    if (code < 267)
    {
      return LICENSE_ERRORS[code & 0xF];
    }

    if ((code > 4096) && (code < 32767)) 
    {
      return "Internal protocol error";
    }

    return "Unknown reason";
  }
	
	protected final boolean isExitRequested() {
		return exitRequested;
	}

	/**
	 * Ends the session through exitWithReason. Parsing in startSession goes on, but session is
	 * then null, so startSession returns at its later null check before connecting.
	 */
	private void exitOnUsage() {
		exitWithReason("Exit for usage!");
	}

	/**
	 * Builds a ClientSession with no socket session. logSink stays null, so log calls get a null
	 * target.
	 */
	public RdpSession() {
		session = new ClientSession();
		session.owner = this;
	}

	public RdpSession(Session client, String user, String userPassword, String[] args) {
		// The cast needs an AbstractSession to read the client id for the log target.
		logSink = new NoOpSocketHandler(((AbstractSession) client).getClientId());

		boolean compressed = false;
		// Compression is on only when the channel pipeline is a ProxyPipeline with a positive
		// level. Any failure along that chain leaves it off.
		try {
			ProxyPipeline pipeline = (ProxyPipeline) client.getContext().getChannel().getPipeline();
			compressed = pipeline.compressionLevel > 0;
		} catch (Exception ex) {
		}
		
		session = new ClientSession(compressed);
		session.owner = this;
		session.socketSession = client;
		userName = user;
		password = userPassword;
		extraArgs = args;
	}

	@Override
	public final Session getSession() {
		// Returns null once disconnectOnce has released the session.
		return session != null ? session.socketSession : null;
	}

	// mask that rounds a screen size down to a multiple of four or two
	private static int getTerminalFlags(ClientSession c)
	{
		// The returned value is used as an AND mask that clears the low bits. For example, 1366 &
		// -4 gives 1364, while 1366 & -2 stays 1366 and 1367 & -2 gives 1366.
		if ((c != null) && (c.divisibleByFour)) 
		{
			return -4;
		}

		return -2;
	}

	/**
	 * Re-reads a subset of options after a page refresh: geometry (-g), zone names (-T) and
	 * browser time zone (-3). It updates an existing ClientSession without reconnecting. Unlike
	 * startSession, it passes update = true, so zone data is reset and re-parsed only when the raw
	 * strings differ from the cached ones.
	 */
	public final void parseOptions(String[] args) {
		ClientSession c;
		if ((c = session) == null)
		{
			return;
		}
		
		new StringBuffer();
		// The option string must match the one in startSession so that every option with a ':'
		// consumes its argument in the same way. Otherwise later options would be misread.
		LongOpt[] longOptions = new LongOpt[1];
		longOptions[0] = new LongOpt("debug_key", 0, null, 0);

		Getopt parser = new Getopt("properJavaRDP", args,
				"bc:d:f::g:k:l:m:n:p:v:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:"+
				"0:1:2:3:4:5:6:7:8:9:$:", longOptions);

		String[] zoneArgs = { "", "" };

		int option;
		// Getopt returns each short option as its character code, so 103 is -g, 84 is -T and 51 is
		// -3. All other options are ignored here.
		while ((option = parser.getopt()) != -1)
		{
			switch (option)
			{
				case 103: // geometry
				{
					String geometry = parser.getOptarg();
					int sep; 
					// The part after ';' carries offsets, keymap and scale. Only the keymap and
					// scale are applied here, from the text after 'y' written as
					// offY:limitY:layout:scale. For example, "1024x768;0:1024y0:768:1&1033:100"
					// sets keymapPrefix 1, keymapId 1033 and scaleFactor 100. Any parse failure
					// leaves these values unchanged.
					if ((sep = geometry.indexOf(";")) >= 0)
					{
						String extra = geometry.substring(sep+1);
						geometry = geometry.substring(0, sep);
						if ((sep = extra.indexOf("y")) >= 0)
						{
							try
							{
								String afterY = extra.substring(sep + 1);
								int first;
								if ((first = afterY.indexOf(":")) >= 0)
								{
									String rest1 = afterY.substring(first + 1);
									int second;
									if ((second = rest1.indexOf(":")) >= 0)
									{
										String rest2 = rest1.substring(second + 1);
										int third;
										if ((third = rest2.indexOf(":")) >= 0)
										{
											String layout = rest2.substring(0, third);
											String[] layoutParts = {"0", "0" };
											int amp;
											// A layout without '&' is treated as the id alone with
											// prefix 0, so "1033" gives prefix 0 and id 1033.
											if ((amp = layout.indexOf("&")) >= 0)
											{
												layoutParts[0] = layout.substring(0, amp);
												layoutParts[1] = layout.substring(amp+1);
											}
											else
											{
												layoutParts[1] = layout;
											}
											c.options.keymapPrefix = Integer.parseInt(layoutParts[0]);
											c.options.keymapId = Integer.parseInt(layoutParts[1]);
											c.options.scaleFactor = Integer.parseInt(rest2.substring(third + 1));
										}
									}
								}
							}
							catch (Exception ex) {
							}
						}
					}

					int xIndex;
					// A geometry without 'x' returns at once, so the zone arguments collected so
					// far are not applied.
					if ((xIndex = geometry.indexOf("x", 0)) == -1)
						return;
					// Width and height are rounded down by the terminal mask before they are
					// compared. A browser size that differs only in the low bits therefore counts
					// as unchanged.
					int width = Integer.parseInt(geometry.substring(0, xIndex));
					width &= getTerminalFlags(c);
					int height = Integer.parseInt(geometry.substring(xIndex + 1));
					height &= getTerminalFlags(c);
					if ((width != c.options.width) || (height != c.options.height))
					{
						// On a mobile browser, a size change marks both keyboard values as "-1".
						if (c.mobileBrowser)
						{
							c.options.keyboardExtra = "-1";
							c.options.keyboardName = "-1";
						}

						c.options.width = width;
						c.options.height = height;
						c.options.desktopWidth = width;
						c.options.desktopHeight = height;
						Logger.log("Size was changed after page refresh: " + width + "x" + height, logSink);
					}
					break;
				}
			case 84: // regedit zone names
				zoneArgs[0] = parser.getOptarg();
				break;
			case 51: // browser time zone
				zoneArgs[1] = parser.getOptarg();
				break;
			}

		}
		// Zone names are loaded even when -T was absent. An empty string then only updates the
		// cache.
		loadZoneNames(this, c, zoneArgs[0], true);
		boolean parsed = false;
		// The server's own time zone is used when -3 was missing or its value could not be parsed.
		if (zoneArgs[1].length() > 0)
		{
			parsed = parseTimeZoneInfo(this, c, zoneArgs[1], true);
		}
		if (!parsed)
		{
			applyServerTimeZone(c);
		}
	}

	public final boolean isLoggedOn() {
		return loggedOn;
	}
	
	/**
	 * Fills c.regeditZoneNames from a Base64 list of 39 '%'-separated entries, each holding
	 * '@'-separated names. A name is kept only if it appears in the built-in list of known zone
	 * names. With update set, an unchanged string returns early, and otherwise the array is
	 * replaced by 39 empty slots first. Without update, the existing array is filled in place.
	 */
	private static void loadZoneNames(RdpSession source, ClientSession c, String regeditTimeZones, boolean update) 
	{
		if (update)
		{
			if (regeditTimeZones.equals(source.regeditZonesCache))
			{
				return;
			}
			
			String[] zones = ClientSession.defaultZoneNames;
			c.regeditZoneNames = new String[39];
		}
		
		// The cache is updated before decoding, so a string that fails to decode is not retried
		// with the same value.
		source.regeditZonesCache = regeditTimeZones;
		
		if (regeditTimeZones.length() > 0)
		{
			String regeditZones = "";
			try
			{
				// A decode failure becomes an empty string, which leaves the names untouched.
				regeditZones = new String(Base64.decode(regeditTimeZones), "UTF-8");
			}
			catch (Exception nope)
			{
				regeditZones = "";
			}
			
			if (regeditZones.length() > 0)
			{
				String[] regeditZoneList;
				regeditZoneList = regeditZones.split("%");
				
				int zonesLength = c.regeditZoneNames.length;
				// The entry count must equal the array length, 39 after an update, so that entry i
				// lines up with zone index i in getTimeZoneNames. Any other count is only logged.
				if (regeditZoneList.length == zonesLength)
				{
					for (int i = 0; i < regeditZoneList.length; i++)
					{
						String[] names = regeditZoneList[i].split("@");
						for (int j = 0; j < names.length; j++)
						{
							String name = names[j];
							if (name.length() > 0)
							{
								while (name.startsWith(" ")) name = name.substring(1);
								while (name.endsWith(" ")) name = name.substring(0, name.length() - 1);
								if (name.endsWith(" Standard Time"))
									name = name.substring(0, name.length() - " Standard Time".length());

								// Names of two characters or fewer, and names starting with '-' or
								// a digit, are skipped.
								if ((name.length() > 2) && (!name.startsWith("-")) && ("0123456789".indexOf(name.substring(0, 1)) < 0))
								{
									String const0 = "Afghanistan, Alaskan, Aleutian, Altai, Arab, Arabian, Arabic, Argentina, Astrakhan, " +
											"Atlantic, AUS Central, Aus Central W., AUS Eastern, Azerbaijan, Azores, Bahia, Bangladesh, Belarus, " +
											"Bougainville, Canada Central, Cape Verde, Caucasus, Cen. Australia, Central America, Central Asia, " +
											"Central Brazilian, Central Europe, Central European, Central Pacific, Central, Central Standard Time " +
											"(Mexico), Chatham Islands, China, Cuba, Dateline, E. Africa, E. Australia, E. Europe, E. South America, " +
											"Easter Island, Eastern, Eastern Standard Time (Mexico), Egypt, Ekaterinburg, Fiji, FLE, Georgian, GMT, " +
											"Greenland, Greenwich, GTB, Haiti, Hawaiian, India, Iran, Israel, Jordan, Kaliningrad, Kamchatka, Korea, " +
											"Libya, Line Islands, Lord Howe, Magadan, Magallanes, Marquesas, Mauritius, Mid-Atlantic, Middle East, " +
											"Montevideo, Morocco, Mountain, Mountain Standard Time (Mexico), Myanmar, N. Central Asia, Namibia, Nepal, " +
											"New Zealand, Newfoundland, Norfolk, North Asia East, North Asia, North Korea, Omsk, Pacific SA, Pacific, " +
											"Pacific Standard Time (Mexico), Pakistan, Paraguay, Romance, Russia Time Zone 10, Russia Time Zone 11, " +
											"Russia Time Zone 3, Russian, SA Eastern, SA Pacific, SA Western, Saint Pierre, Sakhalin, Samoa, Saratov, " +
											"SE Asia, Singapore, South Africa, Sri Lanka, Syria, Taipei, Tasmania, Tocantins, Tokyo, Tomsk, Tonga, " +
											"Transbaikal, Turkey, Turks And Caicos, Ulaanbaatar, US Eastern, US Mountain, UTC, UTC+12, UTC+13, "+
											"UTC-02, UTC-08, UTC-09, UTC-11, Venezuela, Vladivostok, W. Australia, W. Central Africa, W. Europe, "+
											"W. Mongolia, West Asia, West Bank, West Pacific, Yakutsk, ";

									// A name passes when the name followed by ", " occurs anywhere
									// in the list. Accepted names for one entry are joined with
									// '@', so "Pacific@Pacific Daylight Time" keeps only
									// "Pacific".
									if (const0.indexOf(name + ", ") >= 0)
									{
										if (c.regeditZoneNames[i] == null)
										{
											c.regeditZoneNames[i] = name + "@";
										}
										else
										{
											c.regeditZoneNames[i] = c.regeditZoneNames[i] + name + "@";
										}
									}
								}
							}
						}

						// Removes the '@' left after the last accepted name.
						if ((c.regeditZoneNames[i] != null) && (c.regeditZoneNames[i].endsWith("@"))) 
						{
							c.regeditZoneNames[i] = c.regeditZoneNames[i].substring(0, c.regeditZoneNames[i].length() - 1);
						}
					}
				}
				else
				{
					String info = "Unrecognized regedit zones amount: " + regeditZoneList.length;
					Logger.log(info, source.logSink);
				}
			}
		}
	}

	/**
	 * Parses the browser time zone string "rules#...#bias[:offset][?base64]". Each segment before
	 * a '#' is a candidate set of eight daylight rule numbers. The tail gives the bias in minutes,
	 * an optional hour offset used to pick zone names, and optional Base64 user-supplied names. It
	 * returns true when the bias parsed, and false on any failure, which makes the callers fall
	 * back to the server time zone.
	 */
	private static boolean parseTimeZoneInfo(RdpSession source, ClientSession c, String timeZoneInfo, boolean update) 
	{
		if (update)
		{
			// An unchanged string counts as already applied. Otherwise every zone field is reset,
			// including zoneBiasInfo[2] = 2, before parsing.
			if (timeZoneInfo.equals(source.browserTimeZoneCache))
			{
				return true;
			}
			
			c.userStandardNames = null;
			c.userDaylightNames = null;
			c.standardZoneLabel = "";
			c.daylightZoneLabel = "";
			c.timeZoneNames = null;
			c.registryZoneKeys = new String[] { "", "" };
			c.daylightRules = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			c.zoneBiasInfo = new int[] { 0, 0, 2 };
		}
		
		// The raw string is cached before parsing, so a failing string is not parsed again when it
		// repeats.
		source.browserTimeZoneCache = timeZoneInfo;
		
		int idx;
		String timeZoneOptions = "";
		// Every '#'-terminated segment is tried, and a later valid segment overwrites an earlier
		// one. Extra '#' and surrounding commas are skipped.
		for (; (idx = timeZoneInfo.indexOf('#')) >= 0;)
		{
			timeZoneOptions = timeZoneInfo.substring(0, idx);
			timeZoneInfo = timeZoneInfo.substring(idx + 1);
			while (timeZoneInfo.startsWith("#"))
			{
				timeZoneInfo = timeZoneInfo.substring(1);
			}
			
			if (timeZoneOptions.length() > 0) 
			{
				boolean nope = true;
				while (timeZoneOptions.startsWith(",")) timeZoneOptions = timeZoneOptions.substring(1);
				while (timeZoneOptions.endsWith(",")) timeZoneOptions = timeZoneOptions.substring(0, timeZoneOptions.length() - 1);
				if (timeZoneOptions.length() > 0) 
				{
					String[] tzone = timeZoneOptions.split(",");
					// Exactly eight integers are needed. A non-number stops the loop before j
					// reaches 7, so nope stays true.
					if (tzone.length == 8) 
					{
						int[] tzoneVal = { 0, 0, 0, 0, 0, 0, 0, 0 };

						for (int j = 0; j < 8; j++) 
						{
							try 
							{
								tzoneVal[j] = Integer.parseInt(tzone[j]);
							} 
							catch (Exception ex) 
							{
								break;
							}
							if (j == 7) {
								nope = false;
							}
						}
						if (!nope) 
						{
							// Allowed ranges by position: 0 and 4 from 1 to 12, 1 and 5 from 0 to
							// 6, 2 and 6 from 1 to 5, and 3 and 7 from 0 to 23. One value out of
							// range rejects the whole segment.
							if ((tzoneVal[0] <= 0) || (tzoneVal[0] > 12))
							{
								nope = true;
							}
							if ((tzoneVal[1] < 0) || (tzoneVal[1] > 6))
							{
								nope = true;
							}
							if ((tzoneVal[2] <= 0) || (tzoneVal[2] > 5))
							{
								nope = true;
							}
							if ((tzoneVal[3] < 0) || (tzoneVal[3] > 23))
							{
								nope = true;
							}
							if ((tzoneVal[4] <= 0) || (tzoneVal[4] > 12))
							{
								nope = true;
							}
							if ((tzoneVal[5] < 0) || (tzoneVal[5] > 6))
							{
								nope = true;
							}
							if ((tzoneVal[6] <= 0) || (tzoneVal[6] > 5))
							{
								nope = true;
							}
							if ((tzoneVal[7] < 0) || (tzoneVal[7] > 23))
							{
								nope = true;
							}
						}
						
						if (!nope) 
						{
							// zoneBiasInfo[2] becomes 1 when the fifth value is greater than the
							// first, and 0 otherwise. getTimeZoneNames uses it to choose which of
							// up to three names to take.
							c.daylightRules = tzoneVal;
							c.zoneBiasInfo[0] = 0;
							c.zoneBiasInfo[1] = -60;
							c.zoneBiasInfo[2] = tzoneVal[4] > tzoneVal[0] ? 1 : 0;
						}
					}
				}
			}
		}
		
		try 
		{
			double offset = 0.0D;
			int idx2;
			
			// When there is no ':', an hour offset is derived by integer division and any '?' part
			// is kept after it. For example, "-120?X" becomes "-120:2?X". Fractional zones
			// truncate, so "330" gives offset -5.
			if ((idx2 = timeZoneInfo.indexOf(":")) < 0) 
			{
				int questionIdx = timeZoneInfo.indexOf("?");
				String dayLightInfoAppendix = "";
				if (questionIdx >= 0) 
				{
					dayLightInfoAppendix = timeZoneInfo.substring(questionIdx);
					timeZoneInfo = timeZoneInfo.substring(0, questionIdx);
				}
				timeZoneInfo += ":" + Integer.parseInt(timeZoneInfo) / -60 + dayLightInfoAppendix;
				idx2 = timeZoneInfo.indexOf(":");
			}
			
			if (idx2 >= 0) 
			{
				String val1 = timeZoneInfo.substring(idx2 + 1);
				timeZoneInfo = timeZoneInfo.substring(0, idx2);
				// The text after '?' is Base64 for comma-separated Base64 pairs of standard and
				// daylight names.
				if ((idx2 = val1.indexOf("?")) >= 0)
				{
					String regZonesInfo = val1.substring(idx2 + 1);
					val1 = val1.substring(0, idx2);
					try 
					{
						regZonesInfo = new String(Base64.decode(regZonesInfo), "UTF-8");
					} 
					catch (Exception ex) 
					{
						regZonesInfo = "";
					}
					if (regZonesInfo.length() > 0) 
					{
						if (regZonesInfo.endsWith(",")) 
						{
							regZonesInfo = regZonesInfo.substring(0, regZonesInfo.length() - 1);
						}
						
						if ((regZonesInfo.length() > 0) && (regZonesInfo.indexOf(",") >= 0))
						{
							String[] regValues = regZonesInfo.split(",");
							// At least 78 values, and an even count, are needed. That gives 39 or
							// more pairs, covering every zone index 0 to 38.
							if ((regValues.length >= 78)
									&& (regValues.length % 2 == 0))
							{
								int startVal = 0;
								int offVal = 0;
								String[] regLabels = new String[regValues.length / 2];
								String[] regInfo = new String[regValues.length / 2];
								for (int i = 0; startVal < regValues.length;)
								{
									regLabels[i] = regValues[(startVal++)];
									regInfo[i] = regValues[(startVal++)];
									// A pair whose part fails to decode keeps its encoded text. A
									// part that decodes to "%" means empty.
									if ((regLabels[i].length() > 0) && (regInfo[i].length() > 0))
									{
										try 
										{
											regLabels[i] = new String(Base64.decode(regLabels[i]), "UTF-8");
										} 
										catch (Exception ex) 
										{
										}
										
										try 
										{
											regInfo[i] = new String(Base64.decode(regInfo[i]), "UTF-8");
										} 
										catch (Exception ex) 
										{
										}
										
										if (regLabels[i].equals("%")) 
										{
											regLabels[i] = "";
										}
										
										if (regInfo[i].equals("%")) 
										{
											regInfo[i] = "";
										}
										
										if ((regLabels[i].length() > 0) && (regInfo[i].length() > 0)) 
										{
											offVal++;
										}
									}
									
									i++;
								}
								
								// The arrays replace the current names only if at least one pair
								// has both names non-empty.
								if (offVal > 0)
								{
									c.userStandardNames = regLabels;
									c.userDaylightNames = regInfo;
								}
							}
						}
					}
				}
				
				try 
				{
					// An offset that does not parse falls back to 0.0 and leaves timeZoneNames as
					// it was.
					offset = Double.parseDouble(val1);
					c.timeZoneNames = getTimeZoneNames(c, offset);
				} 
				catch (Exception ex) {
					offset = 0.0D;
				}
				
			}
			// A bias that does not parse throws to the outer catch and returns false. Exactly
			// -123456789 is accepted but leaves timeZoneBias unchanged.
			int bias = Integer.parseInt(timeZoneInfo);
			
			Logger.log("Browser time zone: " + bias + ":" + offset, source.logSink);
			if (bias != -123456789) 
			{
				c.timeZoneBias = bias;
			}
			return true;
		} 
		catch (Exception ex) 
		{
			return false;
		}
	}
	
	/**
	 * Parses all options into the ClientSession, applies server-wide limits and allow lists, takes
	 * over reconnect data stored for this browser tab, builds channels and the decoder, then loops
	 * connecting until the session ends. The last argument is the server as host or host:port. The
	 * call blocks for the whole session. Every exit path ends with stopChannels and
	 * disconnectOnce.
	 */
	public final void startSession(String[] args)
  {
    ClientSession c = null;
    if ((c = session) == null) 
    {
      logMessage("Common inital object was null, can not start!", logSink);
      return;
    }

    // A named session forces console mode.
    if (sessionName.length() > 0)
    {
      c.sessionName = sessionName;
      c.options.console = true;
    }

    boolean printers = true;
    boolean mount = false;

    // Resets the per-run flags so that a second call on the same object starts from a clean state.
    mountEnabled = false;
    running = true;
    loggedOn = false;
    retryAllowed = false;
    packetTools = false;
    extraMessage = "";
    
    // Base connection flags passed to decoder.connect. Sound mode "remote" ORs 8192 into it.
    int rdpFlags = 51;
    String programName = "WebDeskClient";
    StringBuffer buffer = new StringBuffer();
    // The array index of each long option is what getLongind returns in case 0, so entries must
    // not be reordered.
    LongOpt[] longOptions = new LongOpt[15];
    longOptions[0] = new LongOpt("debug_key", 0, null, 0);
    longOptions[1] = new LongOpt("debug_hex", 0, null, 0);
    longOptions[2] = new LongOpt("no_paste_hack", 0, null, 0);
    longOptions[3] = new LongOpt("log4j_config", 1, buffer, 0);
    longOptions[4] = new LongOpt("packet_tools", 0, null, 0);
    longOptions[5] = new LongOpt("quiet_alt", 0, buffer, 0);
    longOptions[6] = new LongOpt("no_remap_hash", 0, null, 0);
    longOptions[7] = new LongOpt("no_encryption", 0, null, 0);
    longOptions[8] = new LongOpt("use_rdp4", 0, null, 0);
    longOptions[9] = new LongOpt("use_ssl", 0, null, 0);
    longOptions[10] = new LongOpt("enable_menu", 0, null, 0);
    longOptions[11] = new LongOpt("console", 0, null, 0);
    longOptions[12] = new LongOpt("load_licence", 0, null, 0);
    longOptions[13] = new LongOpt("save_licence", 0, null, 0);
    longOptions[14] = new LongOpt("persistent_caching", 0, null, 0);
    Getopt parser = new Getopt("properJavaRDP", args,
            "bc:d:f::g:k:l:m:n:p:v:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:"+
            "0:1:2:3:4:5:6:7:8:9:$:", longOptions);

    boolean fileTransfer = true;
    fileTransferEnabled = true;
    boolean sound = true;
    String channelArgument = "";
    String[] zoneArgs = { "", "" };

    int option;
    // Getopt returns each short option as its character code. For example, 36 is '$', 48 to 57 are
    // '0' to '9', 103 is 'g' and 122 is 'z'. -1 ends the loop.
    while ((option = parser.getopt()) != -1)
    {
      switch (option)
      {
      case 0:
        switch (parser.getLongind())
        {
        case 0:
          c.options.debugKeys = true;
          break;
        case 1:
          c.options.debugHex = true;
          break;
        case 2:
        case 3:
          break;
        case 4:
          packetTools = true;
          break;
        case 5:
          c.options.quietAlt = true;
          break;
        case 6:
          c.options.remapHash = false;
          break;
        case 7:
          c.options.encryption = false;
          break;
        case 8:
          // The RDP4 switch turns off rdp5, which later makes createChannels add no channels, and
          // forces 8-bit colour.
          c.rdp5 = false;
          c.options.setColorDepth(8, c);
          break;
        case 9:
          c.options.useSsl = false;
          break;
        case 10:
          c.options.enableMenu = true;
          break;
        case 11:
          c.options.console = true;
          break;
        case 12:
          c.options.loadLicence = true;
          break;
        case 13:
          c.options.saveLicence = true;
          break;
        case 14:
          c.options.persistentCaching = true;
          break;
        default:
          exitOnUsage();
        }
        break;
      case 36:
        c.html5Env = parser.getOptarg();
        if (c.html5Env.length() > 0)
        {
          logMessage("HTML5_ENV by Webime wished", logSink);
        }
        break;
      case 48:
        c.writeViaTempFile = parser.getOptarg().equalsIgnoreCase("yes");
        if (c.writeViaTempFile)
          logMessage("Write via temp file!", logSink);
        break;
      case 49:
        c.tempFileFolder = parser.getOptarg();
        break;
      case 50:
        // The value "yes" turns sending "Byes" on exit off, and any other value turns it on.
        c.sendByeOnExit = (!parser.getOptarg().equalsIgnoreCase("yes"));
        break;
      case 51:
        zoneArgs[1] = parser.getOptarg();
        break;
      case 52:
        c.ie10Handling = parser.getOptarg().equalsIgnoreCase("yes");
        if (c.ie10Handling)
        {
          logMessage("IE10+ handling activated", logSink);
        }
        break;
      // These options are accepted but have no effect here.
      case 53:
      case 57:
      case 63:
      case 64:
      case 68:
      case 74:
      case 77:
      case 79:
      case 83:
      case 89:
      case 98:
      case 109:
      case 118:
        break;
      case 54:
      {
        String printerList = parser.getOptarg();
        try
        {
          // The argument is Base64 of a printer list. Any decode or parse failure drops all extra
          // printers.
          c.extraPrinters = ProxyServer.parsePrinters(new String(Base64.decode(printerList), "UTF-8"));
        }
        catch (Exception ex)
        {
          c.extraPrinters = null;
        }
        break;
      }
      // Boolean switches are found as "name=value," substrings, so each must end with a comma.
      // Valued options are written as "name=value;,". Names of the switches that were turned off
      // are collected in disabledOrders for one log line.
      case 55: // rdp options
      {
        String rdpOptions = parser.getOptarg();
        String disabledOrders = "";
        if (rdpOptions.indexOf("hypervserverresize=true,") >= 0)
        {
          c.hyperVResize = true;
          if (c.sessionName.length() > 0)
          {
            logMessage("Hyper-V server resizing enabled!", logSink);
          }
        }

        if (rdpOptions.indexOf("binarycompat=true,") >= 0)
        {
          c.binaryCompat = true;
        }

        if (rdpOptions.indexOf("maximizeshell=true,") >= 0)
        {
          c.options.maximizeShell = true;
        }
        if (rdpOptions.indexOf("glyphcache=false,") >= 0)
        {
          c.options.glyphCache = false;
          disabledOrders = "Glyphcache";
        }
        if (rdpOptions.indexOf("fastpath=false,") >= 0)
        {
          c.options.fastPathDisabled = true;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", fastpath" : "Fastpath");
        }
        if (rdpOptions.indexOf("mem3blt=false,") >= 0)
        {
          c.options.mem3Blt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", mem3blt" : "Mem3blt");
        }
        if (rdpOptions.indexOf("patblt=false,") >= 0)
        {
          c.options.patBlt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", patblt" : "Patblt");
        }
        if (rdpOptions.indexOf("polyline=false,") >= 0)
        {
          c.options.polyline = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", polyline" : "Polyline");
        }
        if (rdpOptions.indexOf("multirectangle=false,") >= 0)
        {
          c.options.multiRectangle = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", multirectangle" : "Multirectangle");
        }
        // Turning off rectangle blt also turns off multi-rectangle.
        if (rdpOptions.indexOf("rectangleblt=false,") >= 0)
        {
          c.options.multiRectangle = false;
          c.options.rectangleBlt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", rectangleblt" : "Rectangleblt");
        }
        if (rdpOptions.indexOf("linetoblt=false,") >= 0)
        {
          c.options.lineToBlt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", linetoblt" : "Linetoblt");
        }
        if (rdpOptions.indexOf("ctrlaltdel=false,") >= 0)
        {
          c.options.ctrlAltDelDisabled = true;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", ctrl-alt-del" : "Ctrl-alt-del");
        }
        if (rdpOptions.indexOf("destblt=false,") >= 0)
        {
          c.options.destBlt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", destblt" : "Destblt");
        }
        if (rdpOptions.indexOf("screenblt=false,") >= 0)
        {
          c.options.screenBlt = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", screenblt" : "Screenblt");
        }
        if (rdpOptions.indexOf("offscreen=false,") >= 0)
        {
          c.options.offscreen = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", offscreen" : "Offscreen");
        }
        if (rdpOptions.indexOf("fastindex=false,") >= 0)
        {
          c.options.fastIndex = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", fastindex" : "Fastindex");
        }
        if (rdpOptions.indexOf("fastglyph=false,") >= 0)
        {
          c.options.fastGlyph = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", fastglyph" : "Fastglyph");
        }
        if (rdpOptions.indexOf("multifragment=false,") >= 0)
        {
          c.options.multiFragment = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", multifragment" : "Multifragment");
        }
        if (rdpOptions.indexOf("fontcachev2=false,") >= 0)
        {
          c.options.fontCacheV2 = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", fontcachev2" : "FontcacheV2");
        }
        if (rdpOptions.indexOf("brushcache=false,") >= 0)
        {
          c.options.brushCache = false;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", brushcache" : "Brushcache");
        }

        if (rdpOptions.indexOf("heartbeat=false,") >= 0)
        {
          c.heartbeat = false;

          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", heartbeat" : "Heartbeat");
        }
        // Geometry is rounded with the mask chosen when -g is parsed, so this switch only affects
        // a -g that appears after this option.
        if (rdpOptions.indexOf("dividablebyfour=true,") >= 0)
        {
          c.divisibleByFour = true;
          disabledOrders = disabledOrders + (disabledOrders.length() > 0 ? ", divide_by_four" : "Divide_by_four");
        }
        if (rdpOptions.indexOf("usemonitorpdu=true,") >= 0)
        {
          c.useMonitorPdu = true;
          logMessage("Warning: monitor pdu may be buggy on Win2008/Win7!", logSink);
        }
        if (rdpOptions.indexOf("avoidclipcmd=true,") >= 0)
        {
          c.avoidClipCommand = true;
        }

        // Turning off the extended data block also turns off the emt channel, so the separate emt
        // switch below only logs when it is used alone.
        if (rdpOptions.indexOf("avoidextendeddatablock=true,") >= 0)
        {
          c.extendedDataBlock = false;
          c.avoidEmtChannel = true;
          logMessage("Avoid extended data block and emt channel!", logSink);
        }
        if ((rdpOptions.indexOf("avoidemtchannel=true,") >= 0) && (!c.avoidEmtChannel))
        {
          c.avoidEmtChannel = true;
          logMessage("Avoid emt channel only!", logSink);
        }

        if (rdpOptions.indexOf("disabledynamicchannel=true,") >= 0)
        {
          c.disableDynamicChannel = true;
          logMessage("Disable dynamic channel support!", logSink);
        }

        if (rdpOptions.indexOf("assumenumlockon=true,") >= 0)
        {
          c.assumeNumlockOn = true;
          logMessage("Assume numlock always on!", logSink);
        }

        if (rdpOptions.indexOf("waitingcachelist=false,") >= 0)
        {
          c.waitingCacheList = false;
          logMessage("Waiting cache list disabled!", logSink);
        }

        if (rdpOptions.indexOf("emtautodetect=true,") >= 0)
        {
          c.emtMode = 7;
          logMessage("Emt auto detect!", logSink);
        }

        if (rdpOptions.indexOf("forcelogonscreen=1,") >= 0)
        {
          c.forceLogonScreen = 1;
          logMessage("Force logon screeen level: 1!", logSink);
        }
        else if (rdpOptions.indexOf("forcelogonscreen=2,") >= 0)
        {
          c.forceLogonScreen = 2;
          logMessage("Force logon screeen level: 2!", logSink);
        }

        if (rdpOptions.indexOf("nofilelisting=true,") >= 0)
        {
          c.noFileListing = true;
        }

        if (rdpOptions.indexOf("echodynamicplugin=true,") >= 0)
        {
          c.echoPlugin = true;
          logMessage("Echo dynamic plugin enabled!", logSink);
        }

        c.tableConversion = (!(rdpOptions.indexOf("disableTableConversion=true,") >= 0));

        if (rdpOptions.indexOf("webIMEReadAsync=true,") >= 0)
        {
          c.webImeReadAsync = true;
          logMessage("Webime async reading wished!", logSink);
        }

        int start;
        String tail;
        int end;
        String value;
        // Numeric values must be 1 to 4 characters long and positive. For example,
        // "waitBeforeMouseDown=50;," sets 50, while "0" or "12345" leave the default.
        if ((start = rdpOptions.indexOf("waitBeforeMouseDown=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "waitBeforeMouseDown=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int wait;
                if ((wait = Integer.parseInt(value)) > 0)
                {
                  c.waitBeforeMouseDown = wait;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }

        if ((start = rdpOptions.indexOf("waitBeforeMouseUp=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "waitBeforeMouseUp=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int wait;
                if ((wait = Integer.parseInt(value)) > 0)
                {
                  c.waitBeforeMouseUp = wait;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }

        if ((start = rdpOptions.indexOf("waitBeforeCharUp=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "waitBeforeCharUp=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int wait;
                if ((wait = Integer.parseInt(value)) > 0)
                {
                  c.waitBeforeCharUp = wait;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }

        // The decoded agent is only logged, and only when it differs from the socket session's
        // agent.
        if ((start = rdpOptions.indexOf("userAgent=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "userAgent=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            try
            {
              String realAgent;
              if ((realAgent = new String(Base64.decode(value), "UTF-8")).length() > 0)
              {
                String agent = null;
                if (c.socketSession != null)
                {
                  agent = ((AbstractSession) c.socketSession).getUserAgent();
                }
                if ((agent != null) && (agent.length() > 0) && (!agent.equals(realAgent)))
                {
                  logMessage("Real UserAgent: " + realAgent, logSink);
                }
              }
            }
            catch (Exception ex)
            {
            }

          }

        }

        if ((start = rdpOptions.indexOf("jwtsChanName=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "jwtsChanName=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            // At most the first eight characters are decoded into the IME channel name.
            if (value.length() > 8)
              value = value.substring(0, 8);
            try
            {
              String channelName = new String(Base64.decode(value), "UTF-8");
              c.imeChannelName = channelName;
              logMessage("IME channel name: " + channelName, logSink);
            }
            catch (Exception ex)
            {
            }
          }
        }

        if ((start = rdpOptions.indexOf("rdpCookieSet=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "rdpCookieSet=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            try
            {
              String rdpCookie = new String(Base64.decode(value), "UTF-8");
              c.rdpCookie = rdpCookie;
              logMessage("RDP cookie: " + rdpCookie, logSink);
            }
            catch (Exception ex)
            {
            }
          }
        }

        if ((start = rdpOptions.indexOf("mouseCursorZoomFactor=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "mouseCursorZoomFactor=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int zoom;
                if ((zoom = Integer.parseInt(value)) > 0)
                {
                  c.mouseCursorZoom = zoom;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }

        if ((start = rdpOptions.indexOf("displayDesktopZoomFactor=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "displayDesktopZoomFactor=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int zoom;
                // Zoom factors are accepted from 100 to 500, or as -1. For example, "150" is kept
                // and "50" is ignored.
                if (((zoom = Integer.parseInt(value)) > 99) && (zoom < 501) || (zoom == -1))
                {
                  c.displayZoom = zoom;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }

        if ((start = rdpOptions.indexOf("rdpZoomFactor=")) >= 0)
        {
          if ((end = (tail = rdpOptions.substring(start + "rdpZoomFactor=".length())).indexOf(";,")) >= 0)
          {
            value = tail.substring(0, end);
            if ((value.length() > 0) && (value.length() < 5))
            {
              try
              {
                int zoom;
                if (((zoom = Integer.parseInt(value)) > 99) && (zoom < 501) || (zoom == -1))
                {
                  c.rdpZoom = zoom;
                }
              }
              catch (Exception ex)
              {
              }
            }
          }
        }
        
        if (disabledOrders.length() > 0)
        {
          logMessage("Disabled orders: " + disabledOrders, logSink);
        }
        break;
      }
      case 56:
        c.displayChannelEnabled = (!parser.getOptarg().equalsIgnoreCase("no"));
        break;
      case 66:
      {
        // A value starting "yes" requests native sockets, and "yes1..." also makes them mandatory.
        // The last character picks a level only if none was set before, so "yes12" gives level 2
        // and "yes16" gives -1.
        c.options.nativeSocketRequested = parser.getOptarg().toLowerCase().startsWith("yes");
        String level;
        if ((c.options.nativeSocketRequested) && ((level = parser.getOptarg()).startsWith("yes1")))
        {
          c.options.nativeSocketOnly = true;
          if (level.endsWith("1"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 1;
          }
          else if (level.endsWith("2"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 2;
          }
          else if (level.endsWith("3"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 3;
          }
          else if (level.endsWith("4"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 4;
          }
          else if (level.endsWith("5"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 5;
          }
          else if (level.endsWith("6"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = -1;
          }
          else if (level.endsWith("7"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 7;
          }
          else if (level.endsWith("8"))
          {
            if (c.nativeSocketLevel == 0)
              c.nativeSocketLevel = 8;
          }
          else if ((level.endsWith("9")) && (c.nativeSocketLevel == 0))
          {
            c.nativeSocketLevel = 9;
          }
        }

        break;
      }
      case 67: 
        channelArgument = parser.getOptarg();
        break;
      case 69:
      {
        String charset = parser.getOptarg();
        if (charset.equals("auto"))
        {
          // "auto" is replaced by the proxy's default charset.
          charset = ProxyServer.defaultCharset;
        }
        c.clipAnsiCharset = charset;
        logMessage("Clip conversation for ansi text set to: " + c.clipAnsiCharset, logSink);
        break;
      }
      case 70: 
        // The server-wide mount switch overrides a "yes".
        mount = parser.getOptarg().equalsIgnoreCase("yes");
        if ((mount) && (ProxyServer.mountDisabled))
          mount = false;
        mountEnabled = mount;
        break;
      case 71:
        c.options.accelerated = parser.getOptarg().equalsIgnoreCase("yes");
        break;
      case 72:
        c.browserHash = parser.getOptarg();
        break;
      case 73:
        c.unicodeEnabled = parser.getOptarg().equalsIgnoreCase("yes");
        break;
      case 75:
        c.mobileBrowser = parser.getOptarg().equalsIgnoreCase("yes");
        logMessage("Mobile browser", logSink);
        break;
      case 76:
      {
        String keyMap = parser.getOptarg();
        String fallback = "";
        // "de:fr" gives keymap "de" and fallback "fr". A fallback is kept only if
        // TimeProvider.layouts maps it to a positive value. An unknown name gives null, whose
        // unboxing throws into the empty catch.
        int colon = keyMap.indexOf(":");
        if (colon >= 0)
        {
          fallback = keyMap.substring(colon + 1);
          keyMap = keyMap.substring(0, colon);
          if (fallback.length() > 0)
          {
            try
            {
              Long layout = TimeProvider.layouts.get(fallback);

              if (layout > 0L)
              {
                c.fallbackKeymap = fallback;
                logMessage("Fallback language map: " + fallback, logSink);
              }

            }
            catch (Exception ex)
            {
            }
          }
        }
        c.options.keyMap = keyMap;
        break;
      }
      case 78:
        c.handleNumlock = parser.getOptarg().equalsIgnoreCase("yes");
        logMessage("Handle numlock: " + c.handleNumlock, logSink);
        break;
      case 80:
        c.options.bitmapPersistence = parser.getOptarg().equalsIgnoreCase("yes");
        break;
      case 81:
        c.idleMovements = !parser.getOptarg().equalsIgnoreCase("no");
        if (!c.idleMovements)
        {
          logMessage("Idle movements disabled!", logSink);
        }
        break;
      case 82:
      {
        String keyboard = parser.getOptarg();
        // "scancodes" and "modifiers" both turn off keyboard mapping, and "scancodes" also sends
        // scan codes directly. Any other value sets mapping on only for "yes".
        if (keyboard.equalsIgnoreCase("scancodes"))
        {
          c.keyboardModifiersDirect = true;
          c.keyboardMapping = false;
          c.directScanCodes = true;
          logMessage("Use direct scan code mode!", logSink);
        }
        else if (keyboard.equalsIgnoreCase("modifiers"))
        {
          c.keyboardModifiersDirect = true;
          c.keyboardMapping = false;
          logMessage("Keyboard modifiers direct support!", logSink);
        }
        else
        {
          c.keyboardMapping = keyboard.equalsIgnoreCase("yes");
        }
        break;
      }
      case 84:
        zoneArgs[0] = parser.getOptarg();
        break;
      case 86:
        c.options.visualStyles = parser.getOptarg().equalsIgnoreCase("yes");
        break;
      case 87:
      {
        String theming = parser.getOptarg();

        logMessage("Theming: " + theming, logSink);
        if (theming.startsWith("+"))
          logMessage("No font smoothing", logSink);
        else
        {
          logMessage("Font smoothing enabled", logSink);
        }

        // The first character selects a fixed performance-flags value. A leading '+' selects the
        // second set, since "+0" does not start with "0". Any other value leaves the flags
        // unchanged.
        if (theming.startsWith("0"))
          c.options.performanceFlags = 175;
        else if (theming.startsWith("1"))
          c.options.performanceFlags = 143;
        else if (theming.startsWith("2"))
          c.options.performanceFlags = 135;
        else if (theming.startsWith("3"))
          c.options.performanceFlags = 134;
        else if (theming.startsWith("4"))
          c.options.performanceFlags = 130;
        else if (theming.startsWith("5"))
          c.options.performanceFlags = 128;
        else if (theming.startsWith("+0"))
          c.options.performanceFlags = 47;
        else if (theming.startsWith("+1"))
          c.options.performanceFlags = 15;
        else if (theming.startsWith("+2"))
          c.options.performanceFlags = 7;
        else if (theming.startsWith("+3"))
          c.options.performanceFlags = 6;
        else if (theming.startsWith("+4"))
          c.options.performanceFlags = 2;
        else if (theming.startsWith("+5"))
          c.options.performanceFlags = 0;
        break;
      }
      case 88:
        printers = (!parser.getOptarg().equalsIgnoreCase("no"));
        break;
      case 90:
      {
        String[] railParts;
        // Needs rail allowed on the server and at least four ':'-separated Base64 fields:
        // application, working directory, arguments and max screen. An empty or undecodable
        // application disables rail, and so does a max screen that is not positive.
        if ((ProxyServer.railAllowed) && ((railParts = parser.getOptarg().split(":")).length > 3))
        {
          if (railParts[0].length() > 0)
          {
            try
            {
              railParts[0] = new String(Base64.decode(railParts[0]), "UTF-8");
            }
            catch (Exception ex)
            {
              railParts[0] = "";
            }
            if (railParts[0].length() > 0)
            {
              c.railEnabled = true;
              c.railApplication = railParts[0];
              if (railParts[1].length() > 0)
              {
                try
                {
                  railParts[1] = new String(Base64.decode(railParts[1]), "UTF-8");
                }
                catch (Exception ex)
                {
                  railParts[1] = "";
                }
                if (railParts[1].length() > 0)
                  c.railWorkingDir = railParts[1];
              }
              if (railParts[2].length() > 0)
              {
                try
                {
                  railParts[2] = new String(Base64.decode(railParts[2]), "UTF-8");
                }
                catch (Exception ex)
                {
                  railParts[2] = "";
                }
                if (railParts[2].length() > 0)
                  c.railArguments = railParts[2];
              }
              if (railParts[3].length() > 0)
              {
                try
                {
                  railParts[3] = new String(Base64.decode(railParts[3]), "UTF-8");
                }
                catch (Exception ex)
                {
                  railParts[3] = "";
                }
                if (railParts[3].length() > 0)
                {
                  try
                  {
                    c.maxScreen = Integer.parseInt(railParts[3]);
                  }
                  catch (Exception ex)
                  {
                    c.maxScreen = 0;
                  }
                }
              }
            }
            if (c.maxScreen <= 0)
            {
              c.railEnabled = false;
              c.railApplication = "";
              logMessage("Unrecognized screenMax value!", logSink);
            }
            else
            {
              logMessage("Max screen: " + c.maxScreen, logSink);
              // With a configured launcher, the launcher becomes the application and the original
              // application is put in front of the arguments. For example, "app.exe" with "a.txt"
              // becomes arguments "app.exe a.txt".
              if (ProxyServer.railLauncher.length() > 0)
              {
                if (c.railArguments.length() <= 0)
                {
                  c.railArguments = c.railApplication;
                }
                else
                {
                  if (!c.railArguments.startsWith(" "))
                    c.railArguments = (" " + c.railArguments);
                  c.railArguments = (c.railApplication + c.railArguments);
                }
                c.railApplication = ProxyServer.railLauncher;
              }
            }
          }
        }
        break;
      }
      case 97:
      {
        String soundMode = parser.getOptarg();
        // "no" and "off" drop the local sound channel. "remote" also drops it and sets an extra
        // connection flag.
        if ((soundMode.equalsIgnoreCase("no")) || (soundMode.equalsIgnoreCase("off")))
        {
          sound = false;
        }
        else if (soundMode.equalsIgnoreCase("remote"))
        {
          rdpFlags |= 8192;
          sound = false;
        }
        break;
      }
      case 99:
        c.options.workingDirectory = parser.getOptarg();
        break;
      case 100:
        c.options.domain = parser.getOptarg();
        break;
      case 101:
      {
        String console = parser.getOptarg().toLowerCase();
        c.options.console = console.startsWith("yes");
        // A value ending in "keybsync" selects the old numlock and capslock sync, for example
        // "yes-keybsync".
        c.oldKeyboardSync = console.endsWith("keybsync");
        if (c.options.console)
        {
          logMessage("Console session!", logSink);
        }
        if (c.oldKeyboardSync)
        {
          logMessage("Prefer old keyboard button numlock/capslock sync!", logSink);
        }
        break;
      }
      case 102:
      {
        // Fullscreen takes the size of this machine's screen, not the browser's. An optional
        // argument must start with 'l'.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        c.options.width = (((int) screenSize.getWidth()) & (getTerminalFlags(c)));
        c.options.height = (((int) screenSize.getHeight()) & getTerminalFlags(c));
        c.options.fullscreen = true;

        String fullscreen;
        if ((fullscreen = parser.getOptarg()) != null)
        {
          if (fullscreen.charAt(0) != 'l')
          {
            logMessage(programName + ": Invalid fullscreen option '" + fullscreen + "'", logSink);
            exitOnUsage();
          }
        }
        break;
      }
      case 103: // geometry
      {
        String geometry = parser.getOptarg();
        int sep;
        if ((sep = geometry.indexOf(";")) >= 0)
        {
          // In "WxH;offX:limitXyoffY:limitY:layout:scale", for example
          // "1024x768;0:1024y0:768:1&1033:100", the result is offsetX 0, limitX 1024, offsetY 0,
          // limitY 768, keymapPrefix 1, keymapId 1033 and scaleFactor 100. Parts already parsed
          // stay set if a later part fails.
          String extra = geometry.substring(sep + 1);
          geometry = geometry.substring(0, sep);
          int yIndex;
          if ((yIndex = extra.indexOf("y")) >= 0)
          {
            try
            {
              String xPart = extra.substring(0, yIndex);
              String yPart = extra.substring(yIndex + 1);
              int colon;
              if ((colon = xPart.indexOf(":")) >= 0)
              {
                c.options.offsetX = Integer.parseInt(xPart.substring(0, colon));
                c.options.limitX = Integer.parseInt(xPart.substring(colon + 1));
              }
              if ((colon = yPart.indexOf(":")) >= 0)
              {
                c.options.offsetY = Integer.parseInt(yPart.substring(0, colon));
                String rest1;
                int second;
                if ((second = (rest1 = yPart.substring(colon + 1)).indexOf(":")) >= 0)
                {
                  c.options.limitY = Integer.parseInt(rest1.substring(0, second));
                  String rest2;
                  int third;
                  if ((third = (rest2 = rest1.substring(second + 1)).indexOf(":")) >= 0)
                  {
                    String layout = rest2.substring(0, third);
                    String[] layoutParts = { "0", "0" };
                    int amp;
                    if ((amp = layout.indexOf("&")) >= 0)
                    {
                      layoutParts[0] = layout.substring(0, amp);
                      layoutParts[1] = layout.substring(amp + 1);
                    }
                    else
                    {
                      layoutParts[1] = layout;
                    }
                    c.options.keymapPrefix = Integer.parseInt(layoutParts[0]);
                    c.options.keymapId = Integer.parseInt(layoutParts[1]);
                    c.options.scaleFactor = Integer.parseInt(rest2.substring(third + 1));
                  }
                }
              }
            }
            catch (Exception ex)
            {
            }
          }
        }
        int xIndex;
        // Unlike parseOptions, a geometry without 'x' only logs and keeps parsing.
        if ((xIndex = geometry.indexOf("x", 0)) == -1)
        {
          logMessage(programName + ": Invalid geometry: " + geometry, logSink);
          break;
        }
        // Desktop size starts equal to the rounded window size. resizeDynamic and resizeMobile
        // later change only the desktop values.
        c.options.width = Integer.parseInt(geometry.substring(0, xIndex)) & getTerminalFlags(c);
        c.options.height = Integer.parseInt(geometry.substring(xIndex + 1)) & getTerminalFlags(c);
        c.options.desktopWidth = c.options.width;
        c.options.desktopHeight = c.options.height;
        break;
      }
      case 104:
        fileTransfer = !parser.getOptarg().equalsIgnoreCase("no");

        fileTransferEnabled = fileTransfer;
        c.fileTransfer = fileTransfer;
        break;
      case 107:
      {
        String keyLayout = parser.getOptarg();

        if (c.options.keyLayout == -1L)
        {
          logMessage(programName + ": Invalid key layout: " + keyLayout, logSink);
        }
        break;
      }
      case 108:
      {
        String debugLevel = parser.getOptarg();
        switch (debugLevel.charAt(0))
        {
        case 'D':
        case 'E':
        case 'F':
        case 'I':
        case 'W':
        case 'd':
        case 'e':
        case 'f':
        case 'i':
        case 'w':
          break;
        default:
          logMessage(programName + ": Invalid debug level: " + debugLevel.charAt(0), logSink);
          exitOnUsage();
        }
        break;
      }
      case 110:
        c.options.clientName = parser.getOptarg();
        break;
      case 111:
      {
        // Depths below 15 are raised to 15.
        int depth = Integer.parseInt(parser.getOptarg());
        if (depth < 15)
          depth = 15;
        c.options.setColorDepth(depth, c);
        break;
      }
      case 112:
      {
        String userPassword = parser.getOptarg();
        c.options.password = userPassword;
        break;
      }
      case 114:
        c.options.redirection = parser.getOptarg();
        break;
      case 115:
        c.options.shell = parser.getOptarg();
        break;
      case 116:
      {
        String port = parser.getOptarg();
        try
        {
          c.options.port = Integer.parseInt(port);
        }
        catch (NumberFormatException ex)
        {
          logMessage(programName + ": Invalid port number: " + port, logSink);
          exitOnUsage();
        }
        break;
      }
      case 117:
      {
        String user = parser.getOptarg();
        c.options.username = user;
        break;
      }
      case 120:
        c.ctrlAltDelCombo = (parser.getOptarg().equalsIgnoreCase("yes"));
        if (!c.ctrlAltDelCombo)
        {
          logMessage("Combo ctrl+alt+del disabled!", logSink);
        }
        break;
      case 122:
        c.options.clipboard = !parser.getOptarg().equalsIgnoreCase("no");
        break;
      default:
        exitOnUsage();
      }

    }
    logMessage("Mouse cursor zoom factor: " + c.mouseCursorZoom + "% > dynamic display zoom factor: " + 
    		c.displayZoom + "% > rdp area zoom factor: " + c.rdpZoom + "%", logSink);
    
    // update is false here: no cache comparison, and the existing regeditZoneNames array is filled
    // in place.
    loadZoneNames(this, c, zoneArgs[0], false);
    boolean zoneParsed = false;
    if (zoneArgs[1].length() > 0)
    {
      zoneParsed = parseTimeZoneInfo(this, c, zoneArgs[1], false);
    }
    if (!zoneParsed)
    {
      applyServerTimeZone(c);
    }
    
    // Server-wide switches can only turn SSL and file transfer off, never on.
    if (c.options.useSsl)
    {
      c.options.useSsl = ProxyServer.sslAllowed;
    }
    
    if ((fileTransfer) && (ProxyServer.fileTransferDisabled))
    {
      fileTransfer = false;
      fileTransferEnabled = false;
      c.fileTransfer = false;
    }
    
    if (args.length == 0)
    {
      exitOnUsage();
      return;
    }
    
    String server = null;
    try
    {
      // Any parse failure here leaves server null, which ends the session at the later usage
      // check. For example, "host:3390" sets port 3390 and server "host", converted to punycode.
      server = args[(args.length - 1)];
      c.serverArgument = server;
      int colon;
      if ((colon = server.indexOf(":", 0)) >= 0)
      {
        c.options.port = Integer.parseInt(server.substring(colon + 1));

        server = server.substring(0, colon);
      }
      server = ProxyServer.toPunycode(server);
      c.options.server = server;
    }
    catch (Exception ex)
    {
    }
    
    // A match needs the raw argument followed by ';' in the known server list.
    if ((c.serverArgument != null) && (ClientSession.knownServers.indexOf(c.serverArgument + ";") >= 0))
    {
      c.knownServer = true;
    }
    
    // The stored reconnect entry is looked up by server, tab id and browser hash, and is removed
    // as it is read, so it can be used only once.
    Object[] reconnectInfo = null;
    try
    {
      if ((c.serverArgument != null) && (c.serverArgument.length() > 0) && (c.browserHash.length() > 0) && 
    		  (((AbstractSession) c.socketSession).getClientId().length() > 0))
      {
        if ((reconnectInfo = (Object[]) WebSocketHandler.getRdpBuffers().remove(c.serverArgument + "$#@" + 
        		((AbstractSession) c.socketSession).getClientId() + "@#$" + c.browserHash)) != null)
        {
          Logger.log("Reconnection random found for tab: " + (String) reconnectInfo[2], logSink);
        }
      }
    }
    catch (Exception ex)
    {
    }
    
    // Reconnect data is used only with a reconnect timeout set and a user name already given. The
    // fields are checked in order: server, tab id, hash, user agent and non-empty user, then a
    // 16-byte random, an Integer id and an optional 32-byte client random. The first mismatch
    // drops the entry and records why.
    if ((ProxyServer.reconnectTimeout > 0L) && (reconnectInfo != null) 
    		&& (c.socketSession != null) && (c.options != null) && (c.options.username.length() > 0))
    {
      byte[] random = null;
      byte[] clientRandom = null;
      int reconnectId = 0;
      String failure = "";
      String reconnectUser = "";
      String reconnectDomain = "";
      String reconnectPassword = "";
      try
      {
        String value;
        if (((value = (String) reconnectInfo[1]).length() <= 0) || (!c.serverArgument.equals(value)))
        {
          reconnectInfo = null;
          failure = "random wrong server";
        }
        else
        {
          if (((value = (String) reconnectInfo[2]).length() <= 0) || (!((AbstractSession) c.socketSession).getClientId().equals(value)))
          {
            reconnectInfo = null;
            failure = "random wrong tab";
          }
          else
          {
            if (((value = (String) reconnectInfo[3]).length() <= 0) || (!c.browserHash.equals(value)))
            {
              reconnectInfo = null;
              failure = "random wrong hash";
            }
            else
            {
              value = (String) reconnectInfo[4];
              if (!((AbstractSession) c.socketSession).getUserAgent().equals(value))
              {
                reconnectInfo = null;
                failure = "random wrong user_agent";
              }
              else
              {
                if ((reconnectUser = (String) reconnectInfo[5]).length() <= 0)
                {
                  reconnectInfo = null;
                  failure = "random wrong user";
                }
                else
                {
                  reconnectDomain = (String) reconnectInfo[6];
                  reconnectPassword = (String) reconnectInfo[7];
                  if ((random = (byte[]) reconnectInfo[8]).length != 16)
                  {
                    reconnectInfo = null;
                    failure = "random wrong size";
                  }
                  else
                  {
                    // The random values are copied so that later changes to the stored arrays do
                    // not reach this session.
                    byte[] copy = new byte[random.length];
                    for (int i = 0; i < copy.length; i++)
                    {
                      copy[i] = random[i];
                    }
                    random = copy;
                    reconnectId = ((Integer) reconnectInfo[9]).intValue();
                    if (reconnectInfo[10] != null)
                    {
                      if ((clientRandom = (byte[]) reconnectInfo[10]).length != 32)
                      {
                        reconnectInfo = null;
                        failure = "client random wrong size";
                      }
                      else
                      {
                        byte[] clientCopy = new byte[clientRandom.length];
                        for (int i = 0; i < clientCopy.length; i++)
                        {
                          clientCopy[i] = clientRandom[i];
                        }
                        clientRandom = clientCopy;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        reconnectInfo = null;
        failure = "random on error " + ex.getMessage();
      }
      // The entry is rejected if any live websocket or polling session already holds the same
      // reconnect id or an identical reconnect random, so that two tabs cannot resume the same
      // logon.
      if (reconnectInfo != null)
      {
        if ((WebSocketHandler.webSocketClients != null) && (!WebSocketHandler.webSocketClients.isEmpty()))
        {
          Iterator clients = WebSocketHandler.webSocketClients.values().iterator();
          while (clients.hasNext())
          {
            ActiveSession client;
            ClientSession other;
            if (((client = (ActiveSession) clients.next()).getSession() != null) 
            		&& ((client.getSession() instanceof RdpSession)) && 
                ((other = ((RdpSession)client.getSession()).session) != null) 
                && (other.reconnectRandom != null))
            {
              if (other.reconnectId == reconnectId)
              {
                reconnectInfo = null;
                failure = "random websocket id is equal";
                break;
              }
              try
              {
                for (int i = 0; i < other.reconnectRandom.length; i++) {
                  if (other.reconnectRandom[i] != random[i])
                  {
                    other = null;
                    break;
                  }
                }
              }
              catch (Exception ex)
              {
              }
              if (other != null)
              {
                reconnectInfo = null;
                failure = "random websocket rec. is equal";
                break;
              }
            }
          }
        }
        if ((reconnectInfo != null) && (WebSocketHandler.pollingClients != null) &&
        (!WebSocketHandler.pollingClients.isEmpty()))
        {
          Iterator clients = WebSocketHandler.pollingClients.values().iterator();
          while (clients.hasNext())
          {
            XhrSession client;
            ClientSession other;
            if (((client = (XhrSession)clients.next()).getSession() != null) 
            		&& ((client.getSession() instanceof RdpSession)) && 
                ((other = ((RdpSession)client.getSession()).session) != null) 
                && (other.reconnectRandom != null))
            {
              if (other.reconnectId == reconnectId)
              {
                reconnectInfo = null;
                failure = "random xhr-polling id is equal";
                break;
              }
              try
              {
                for (int i = 0; i < other.reconnectRandom.length; i++) {
                  if (other.reconnectRandom[i] != random[i])
                  {
                    other = null;
                    break;
                  }
                }
              }
              catch (Exception ex)
              {
              }
              if (other != null)
              {
                reconnectInfo = null;
                failure = "random xhr-polling rec. is equal";
                break;
              }
            }
          }
        }
      }
      if ((reconnectInfo == null) || (random == null) || (reconnectUser.length() <= 0))
      {
        logMessage("RDP reconnection random from browser failed: " + reconnectId + " " + failure, logSink);
      }
      else
      {
        c.reconnectId = reconnectId;
        c.reconnectRandom = random;
        if (clientRandom != null)
        {
          c.clientRandom = clientRandom;
        }
        c.reconnectRandomSet = true;
        c.reconnectInfo = reconnectInfo;
        // The browser-supplied password is kept only when it is non-empty and the user is the same
        // as the stored one. Otherwise the stored password is used. User and domain always come
        // from the stored entry.
        if ((c.options.password.length() <= 0) || (!reconnectUser.equals(c.options.username)))
        {
          c.options.password = reconnectPassword;
        }
        c.options.username = reconnectUser;
        
        c.options.domain = reconnectDomain;
        logMessage("RDP reconnection random from browser: " + reconnectId, logSink);
      }
    }
    
    String serverError = "";
    
    try
    {
      int sameHostIndex = -1;
      String allowedList;
      // The list is checked only when it is longer than one character. The default server:port is
      // put in front of it, and a target passes on ";host:port;" or ";host;". For example, with
      // list "hostB:3390;", host hostB on port 3390 passes, while port 3389 fails and is
      // redirected to the default server.
      if ((allowedList = ProxyServer.rdpAllowedList).length() > 1)
      {
        String fullList;
        if (((fullList = ";" + ProxyServer.defaultServer + ":" + ProxyServer.defaultPort + ";" + allowedList).indexOf(";" + server + ":" + c.options.port + ";") < 0) 
        		&& (fullList.indexOf(";" + server + ";") < 0)
        		&& ((!ProxyServer.sameHostCheck) || (allowedServers.length() <= 0) || 
        		  ((sameHostIndex = allowedServers.indexOf(server + ":" + c.options.port + ";")) < 0) && 
        		  ((sameHostIndex = allowedServers.indexOf(server + ";")) < 0)))
        {
          // In intranet mode, the resolved address must be in 10., 127., 192.168. or 169.254., or
          // pass isPrivateAddress. A name that cannot be resolved counts as outside.
          if (ProxyServer.intranetOnly)
          {
            String address = "";
            boolean outside = false;
            boolean resolved = true;
            try
            {
              address = InetAddress.getByName(server).getHostAddress();
            }
            catch (Exception ex)
            {
              outside = true;
              resolved = false;
              logMessage("RDP host name not resolvable: " + ex.getMessage(), logSink);
            }
            if (!ChannelUtil.matchesPrefix(address, "10.", 1) && !ChannelUtil.matchesPrefix(address, "127.", 1)
                && !ChannelUtil.matchesPrefix(address, "192.168.", 2) && !ChannelUtil.matchesPrefix(address, "169.254.", 2)
                && !ChannelUtil.isPrivateAddress(address))
            {
              if (ChannelUtil.matchesPrefix(address, "172.", 1))
              {
                String rest;
                int dot;
                if ((dot = (rest = address.substring("172.".length())).indexOf(".")) >= 0)
                {
                  try
                  {
                    int second;
                    if (((second = Integer.parseInt(rest.substring(0, dot))) <= 15) || (second >= 32))
                    {
                      outside = true;
                    }
                  }
                  catch (Exception ex)
                  {
                    outside = true;
                  }
                }
                else
                {
                  outside = true;
                }
              }
              else
              {
                outside = true;
              }
            }
            // An outside target is switched to the default server and port. The browser error
            // script is queued only when the name resolved.
            if ((outside) && (!ProxyServer.defaultServer.equals(server)))
            {
              server = ProxyServer.defaultServer;
              c.options.server = server;
              c.options.port = ProxyServer.defaultPort;
              if (resolved)
              {
                serverError = "W.onRdpServerError(false);";
                logMessage("RDP server out of allowed intranet range!", logSink);
              }
            }
          }
          else
          {
            if (!ProxyServer.defaultServer.equals(server))
            {
              server = ProxyServer.defaultServer;
              c.options.server = server;
              c.options.port = ProxyServer.defaultPort;
              serverError = "W.onRdpServerError(true);";
              logMessage("RDP server not in list!", logSink);
            }
          }
        }
        else if ((sameHostIndex >= 0) && ((!ChannelUtil.matchesPrefix(server, "127.", 1)) && 
        		(!ProxyServer.defaultServer.equals(server)) || (c.options.port != ProxyServer.defaultPort)))
        {
          server = ProxyServer.defaultServer;
          c.options.server = server;
          c.options.port = ProxyServer.defaultPort;
          logMessage("RDP server seems to be equal on same host, changed to local to avoid security issue.", logSink);
        }
      }
      else if (ProxyServer.intranetOnly)
      {
        String address = "";
        boolean outside = false;
        boolean resolved = true;
        try
        {
          address = InetAddress.getByName(server).getHostAddress();
        }
        catch (Exception ex)
        {
          outside = true;
          resolved = false;
          logMessage("RDP host name not resolvable: " + ex.getMessage(), logSink);
        }
        if (!ChannelUtil.matchesPrefix(address, "10.", 1) && !ChannelUtil.matchesPrefix(address, "127.", 1)
            && !ChannelUtil.matchesPrefix(address, "192.168.", 2) && !ChannelUtil.matchesPrefix(address, "169.254.", 2)
            && !ChannelUtil.isPrivateAddress(address))
        {
          if (ChannelUtil.matchesPrefix(address, "172.", 1))
          {
            String rest;
            int dot;
            if ((dot = (rest = address.substring("172.".length())).indexOf(".")) >= 0)
            {
              try
              {
                int second;
                if (((second = Integer.parseInt(rest.substring(0, dot))) <= 15) || (second >= 32))
                {
                  outside = true;
                }
              }
              catch (Exception ex)
              {
                outside = true;
              }
            }
            else
            {
              outside = true;
            }
          }
          else
          {
            outside = true;
          }
        }
        if ((outside) && (!ProxyServer.defaultServer.equals(server)))
        {
          server = ProxyServer.defaultServer;
          c.options.server = server;
          c.options.port = ProxyServer.defaultPort;
          if (resolved)
          {
            serverError = "W.onRdpServerError(false);";
            logMessage("RDP server out of allowed intranet range!", logSink);
          }
        }
      }
    }
    catch (Exception ex)
    {
    }
    
    if ((args.length == 0) || (server == null))
    {
      exitOnUsage();
      return;
    }
    
    if (!ProxyServer.clipboardAllowed)
      c.options.clipboard = false;
    String osName;
    // Two older OS names turn on legacy handling.
    if (((osName = System.getProperty("os.name")).equals("Windows 2000") || 
    		(osName.equals("Windows XP"))))
    {
      c.options.legacyWindows = true;
    }
    if ((printers) && (!ProxyServer.printingAllowed))
    {
      printers = false;
    }
    c.printersEnabled = printers;
    // A disallowed combo is always turned off. Otherwise a named session forces it on.
    if ((c.ctrlAltDelCombo) && (!ProxyServer.ctrlAltDelAllowed)) 
    {
      c.ctrlAltDelCombo = false;
    } 
    else if (c.sessionName.length() > 0) 
    {
      c.ctrlAltDelCombo = true;
    }
    SessionSetup setup;
    (setup = new SessionSetup(c)).apply(c);
    ChannelHandler handler = new ChannelHandler(c);
    
    // The first build passes no existing table and no decoder. The decoder is created after this
    // and receives the table through its constructor.
    ChannelTable channels = createChannels(null, c, channelArgument, mount, fileTransfer, sound, handler, null, printers);
    
    if (c.options.autoKeyLayout > 0L)
    {
      c.options.keyLayout = c.options.autoKeyLayout;
      logMessage("Use auto keyboard " + c.options.autoKeyboardName + " settings and direct scancodes for layout: " + 
    		  Long.toHexString(c.options.keyLayout), logSink);
    }
    
    boolean[] deactivated = new boolean[1];
    int[] reasons = { 0, 0 };

    // exitOnUsage during parsing sets session to null, so the session stops here without
    // connecting.
    if (session == null) 
    {
      logMessage("Common second inital object was null, can not start! Exitcode: " + 
    exitCode, logSink);
      return;
    }
    
    c.hostName = ((AbstractSession) c.socketSession).hostHeader;
    // Falls back to the server name when the socket session has no host header.
    if ((c.hostName == null) || (c.hostName.length() <= 0))
    {
      c.hostName = "";
      if ((server != null) && (server.length() > 0))
        c.hostName = server;
    }
    RdpOrderDecoder decoder = new RdpOrderDecoder(channels, c);
    c.connection = decoder;
    
    // Decoder and handler hold references to each other, so both setters are needed before
    // connecting.
    decoder.setHandler(handler);
    handler.setConnection(decoder);
    if (c.unicodeEnabled)
      logMessage("Unicode enabled", logSink);
    else {
      logMessage("Unicode disabled", logSink);
    }
        
    c.retryCount = 0;
    if (c.noFileListing)
      logMessage("No file listing in " + ProxyServer.driveName, logSink);
    // With encryption off, both the configured and active levels are set to zero. Each attempt
    // copies configured to active again.
    if (!c.options.encryption)
    {
      c.options.configuredEncryption = false;
      c.options.encryptionActive = false;
      c.configuredEncryptionLevel = 0;
      c.encryptionLevel = 0;
    }
    // When connection types are restricted, only native-socket-only sessions continue. Polling
    // sessions, and sessions whose request URI contains flashsocketPath, are closed and the method
    // returns.
    if (ProxyServer.restrictConnectionType)
    {
      int rejected = 0;
      if (c.options.nativeSocketOnly)
      {
        if ((c.socketSession != null) && ((c.socketSession instanceof XhrSession)))
        {
          rejected = 1;
        }
        if (rejected == 0)
        {
          if ((c.socketSession != null) && ((c.socketSession instanceof ActiveSession)) && 
        		  (c.socketSession.getContext() != null) && (c.socketSession.getContext().getChannel() != null))
          {
            Object attachment = c.socketSession.getContext().getChannel().getAttachment();
            if ((((ActiveSession)c.socketSession).isFlashSocket()) || 
            		(((attachment != null) && ((attachment instanceof HttpRequest)))))
            {
              String uri;
              if (((uri = ((HttpRequest)attachment).getUri()) != null) && 
            		  (uri.contains(WebSocketHandler.flashsocketPath)))
              {
                rejected = 1;
              }
            }
          }
        }
      }
      if ((!c.options.nativeSocketOnly) || (rejected != 0))
      {
        running = false;
        if (c.socketSession != null)
        {
          exitRequested = true;
          closed = true;
          try
          {
            c.socketSession.stop();
            c.socketSession.setHandler((MessageHandler) null);
            c.socketSession.close();
          }
          catch (Exception ex)
          {
          }
          Logger.log("Exited non allowed type of connection", logSink);
        }
        return;
      }
    }

    // A rejected target sends its error script and clears running, so the loop below never runs.
    if (serverError.length() > 0)
    {
      try
      {
        c.browser.sendScript(serverError);
      }
      catch (Exception ex)
      {
      }
      running = false;
    }

    if (server.equalsIgnoreCase("localhost"))
      server = "127.0.0.1";
    String exitInfo = "";
    int resizeRetries = 0;

    // Each pass makes one connect attempt and serves it until mainLoop returns. Branches that
    // retry call continue, and the other branches fall through to the break at the end. Outcomes
    // that retry pause the channels, wait, resend the pending or current size, and rebind the
    // channels before the next pass.
    while ((running) && (!exitRequested))
    {
      if ((session != null) && (session.socketSession != null)) 
      {
        try
        {
          Session client = c.socketSession;
          boolean removed = false;
          if ((client instanceof ActiveSession))
          {
            removed = ((ActiveSession)client).removed;
          }
          else if ((client instanceof XhrSession))
          {
            removed = ((XhrSession)client).removed;
          }
          // A client marked removed is waited on, one second at a time for up to four seconds
          // while running; a session still running then is ended. No connect attempt is made.
          if (removed)
          {
            Object waiter = new Object();
            int seconds = 0;
            while ((running) && (++seconds <= 4))
            {
              synchronized (waiter)
              {
                try
                {
                  waiter.wait(1000L);
                }
                catch (Exception ex)
                {
                }
              }
            }
            if (running)
            {
              running = false;
              Logger.log("Rdesktop client was removed while still keeping running!", logSink);
            }
            continue;
          }
        }
        catch (Exception ex)
        {
        }
      }
      // Statistics are reset for each attempt. Any failure, such as a missing browser, is ignored.
      try
      {
    	c.browser.stats.count = 0;
        c.browser.stats.lastTime = 0L;
      }
      catch (Exception ex)
      {
      }
      
      loggedOn = false;
     
      c.loginStage = 0;
      retryAllowed = false;
      ClientSession.syncProtocol(c);
      exitInfo = "";
      try
      {
        c.options.encryptionActive = c.options.configuredEncryption;
        c.encryptionLevel = c.configuredEncryptionLevel;
        c.inputState.pending = false;
        c.inputState.active = false;
      }
      catch (Exception ex)
      {
        logMessage("Setting error in main: " + ex.getMessage(), logSink);
      }
      
      if (c == null)
      {
        exitInfo = "Common null";
        break;
      }
      // retryCount goes up by one per attempt, so six attempts are made before the loop stops with
      // "Max tries > 5". Resizes reset it to zero, so reconnects caused by resizing do not use up
      // this budget.
      if (c.retryCount > 5)
      {
        exitInfo = "Max tries > 5";
        break;
      }
      c.retryCount += 1;
      logMessage("Connecting to " + server + ":" + c.options.port, logSink);
      
      disconnectReason = "";
      connectStatus = "";
      
      // Clears any state the sender kept from the previous attempt.
      if (handler.sender != null) 
      {
        try 
        {
          handler.sender.reset();
        } catch (Exception ex) {
        }
      }
      
      try
      {
        // Name resolution and connect block here. Failures are sorted by the catch clauses below.
        InetAddress address = InetAddress.getByName(server);
        decoder.connect(c.options.username, address, rdpFlags, c.options.domain, c.options.password, c.options.shell, c.options.workingDirectory);
        if (running)
        {
          logMessage("Connection successful", logSink);
          try
          {
            c.browser.onConnected();
          }
          catch (Exception ex)
          {
          }
          c.connected = true;
          // A script queued while not connected is sent once after the connection is made and then
          // cleared.
          String script = c.pendingScript;
          c.pendingScript = "";
          if (script.length() > 0)
          {
            try
            {
              c.browser.sendScript(script);
            }
            catch (Exception ex)
            {
            }
          }
          // Serves the session until it ends. deactivated[0] and reasons[0] and reasons[1] are
          // filled in as out-parameters for the branches below.
          decoder.mainLoop(deactivated, reasons);
          try
          {
            c.browser.sendScript("W.onRdpLogin(false, false);");
          }
          catch (Exception ex)
          {
          }
          
          // A sound error rebuilds the channels and reconnects. reconnecting is set first, so the
          // next disconnectOnce call is consumed instead of ending the session.
          if (c.soundError)
          {
            c.soundError = false;
            logMessage("Sound error, reconnect!", logSink);
            reconnecting = true;
            pauseChannels(channels);
            Object waiter = new Object();
            try
            {
              synchronized (waiter)
              {
                waiter.wait(500L);
              }
            }
            catch (Exception ex)
            {
            }
            retryResize(c);
            pauseChannels(channels);
            channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
            continue;
          }
          
          // Deactivation always ends the session. reasons[1] holds a code compared with the
          // Protocol constants, and -1 means the stream ended.
          if (deactivated[0])
          {
            closed = true;
            
            c.closeType = 1;
            stopChannels(channels);

            if (reasons[1] != 0)
            {
              String reason = "unknown reason";
              if (Protocol.initiatedDisconnect == reasons[1]) {
                reason = "Initiated disconnect";
              } else if (Protocol.loggedOffWin12 == reasons[1]) {
                reason = "User logged off win12";
                c.loggedOff = true;
              } else if (Protocol.loggedOffWin2008 == reasons[1]) {
                reason = "User logged off win2008";
                c.loggedOff = true;
              } else if (reasons[1] == -1)
              {
                reason = "End of transmission - unknown reason";
              }
              logMessage("Connection closing RPC: " + reason + " (code: " + reasons[1] + ")", logSink);
            }
            exitInfo = "DEACTIVATED EXIT: " + reasons[1];
            
            disconnectOnce(decoder, exitInfo);
          }
          else if ((reasons[0] == REASON_THREE) ||
        		  (reasons[0] == REASON_FOUR) ||
        		  (reasons[0] == REASON_FIVE) ||
        		  (reasons[0] == REASON_ONE) ||
        		  (reasons[0] == REASON_TWO) ||
        		  (reasons[0] == REASON_SEVEN) ||
        		  (reasons[0] == 10) ||
        		  (reasons[0] == 11) ||
        		  (reasons[0] == 12) ||
        		  (reasons[1] != 0))
          {
            if (reasons[0] < 0)
              reasons[0] = 0;
            closed = true;
            
            c.closeType = 2;
            if (reasons[0] == 11)
            {
              String closing = "Connection closing: win7-win10 disconnect";
              
              logMessage("Connection closing: win7-win10 disconnect", logSink);
            }
            else if (reasons[0] == 12)
            {
              String closing = "Connection closing: win10-win12 logoff";
              
              logMessage("Connection closing: win10-win12 logoff", logSink);
              c.loggedOff = true;
            }
            else if (reasons[1] != 0)
            {
              String reason = "unknown reason";
              if (Protocol.initiatedDisconnect == reasons[1]) 
              {
                reason = "Initiated disconnect";
              }
              else if (Protocol.loggedOffWin12 == reasons[1]) 
              {
                reason = "User logged off win12";
                c.loggedOff = true;
              } 
              else if (Protocol.loggedOffWin2008 == reasons[1]) 
              {
                reason = "User logged off win2008";
                c.loggedOff = true;
              } 
              else if (reasons[1] == -1) 
              {
                reason = "End of transmission - unknown reason";
              }
              logMessage("Connection closing RPC: " + reason + " (code: " + reasons[1] + ")", logSink);
            } 
            else
            {
              String reason = getDisconnectReason(reasons[0]);
              disconnectReason = reason;
              logMessage("Connection closing: " + reason + " (code: " + reasons[0] + ")", logSink);
            }
            stopChannels(channels);
            exitInfo = "DEACTIVATED ON REASON: " + reasons[0];
            
            disconnectOnce(decoder, exitInfo);
          }
          else
          {
            exitInfo = "reason unknown"; 
            // Remaining codes of 2 or more (for example 6, 8, 9 or licensing codes) are retried
            // after a full disconnect. If disconnect throws, the code waits 2 seconds unless a
            // resize is pending.
            if (reasons[0] >= 2)
            {
              ClientSession.syncProtocol(c);
              
              String reason = getDisconnectReason(reasons[0]);
              disconnectReason = reason;
              
              c.connected = false;
              logMessage("Connection terminated: " + reason + " > " + reasons[0], logSink);
              // Licensing codes 256 to 265 against a loopback address set retryCount to 6, so the
              // next pass stops and the final error is reported.
              if ((reasons[0] >= 256) && (reasons[0] < 267) && ((reasons[0] & 0xF) < 10))
              {
                String hostAddress = "";
                try
                {
                  if (address != null)
                  {
                    hostAddress = address.getHostAddress();
                  }
                }
                catch (Exception ex)
                {
                }
                if (ChannelUtil.matchesPrefix(hostAddress, "127.", 1))
                {
                  c.retryCount = 6;
                }
              }
              try
              {
                decoder.disconnect(true);
              }
              catch (Exception ex)
              {
                pauseChannels(channels);
                if (session == null)
                {
                  exitInfo = "Common null 2";
                  break;
                }
              
                if (!c.resizing)
                {
                  Object waiter = new Object();
                  try
                  {
                    synchronized (waiter)
                    {
                      waiter.wait(2000L);
                    }
                  }
                  catch (Exception ex2)
                  {
                  }
                }
              }
              pauseChannels(channels);
              if (!exitRequested)
              {
                if (session == null)
                {
                  stopChannels(channels);
                  exitInfo = "Common null 3";
                  break;
                }
              
                logMessage("\r\nRetrying connection 1", logSink);

                // Without a resize, the current size is resent after 2 seconds. With a resize, the
                // pending size is resent after 0.5 seconds.
                if (!c.resizing)
                {
                  Object waiter = new Object();
                  try
                  {
                    synchronized (waiter)
                    {
                      waiter.wait(2000L);
                    }
                  }
                  catch (Exception ex)
                  {
                  }
                  retryResize(c);
                }
                else
                {
                  Object waiter = new Object();
                  try 
                  {
                    synchronized (waiter) 
                    {
                      waiter.wait(500L);
                    }
                  } 
                  catch (Exception ex) 
                  {}
                  if (pendingResize) 
                  {
                    sendResize(pendingWidth, pendingHeight, c);
                  }
                }
                
                running = true;
                if (session == null)
                {
                  stopChannels(channels);
                  exitInfo = "Common null 4";
                  break;
                }
              
                c.resizing = false;
                
                try
                {
                  pauseChannels(channels);
                }
                catch (Exception ex)
                {
                }
                channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
                continue;
              }
              exitInfo = "reason unknown 1";
            }
            else if ((session != null) && (c.resizing))
            {
              pauseChannels(channels);
              
              Object waiter = new Object();
              try
              {
                synchronized (waiter)
                {
                  waiter.wait(500L);
                }
              }
              catch (Exception ex)
              {
              }
              if (pendingResize)
              {
                sendResize(pendingWidth, pendingHeight, c);
                
                logMessage("\r\nRetrying connection 2 > " + ++resizeRetries, logSink);
                
                running = true;
                if (session == null)
                {
                  stopChannels(channels);
                  exitInfo = "Common null 5";
                  break;
                }
                
                c.resizing = false;
                try
                {
                  pauseChannels(channels);
                }
                catch (Exception ex)
                {
                }
                channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
                continue;
              }
              exitInfo = "reason unknown 2";
            }
            else
            {
              exitInfo = "reason unknown 3 " + reasons[0] + ":" + exitRequested;
              // An ended stream (-1) with dynamic resize after an authentication attempt gets one
              // retry. A second failure (retryCount above 1) ends the session.
              if ((session != null) && (!exitRequested) && (c.authAttempts > 0) && 
              		(reasons[0] == -1) && (c.dynamicResize))
              {
                reasons[0] = 0;
                exitInfo = "";
                c.connected = false;
                try
                {
                  decoder.disconnect(true);
                }
                catch (Exception ex)
                {
                  if (session == null)
                  {
                    stopChannels(channels);
                    exitInfo = "Common null 6";
                    break;
                  }
                  if (!c.resizing)
                  {
                    pauseChannels(channels);
                    
                    Object waiter = new Object();
                    try
                    {
                      synchronized (waiter)
                      {
                        waiter.wait(2000L);
                      }
                    }
                    catch (Exception ex2)
                    {
                    }
                  }
                }
                pauseChannels(channels);
                if (!exitRequested)
                {
                  if (c.retryCount > 1)
                  {
                    running = false;
                    exitInfo = "Connection exception 8.2";
                    break;
                  }
                  if (session == null)
                  {
                    stopChannels(channels);
                    exitInfo = "Common null 7";
                    break;
                  }
                  
                  Object waiter = new Object();
                  try
                  {
                    synchronized (waiter)
                    {
                      waiter.wait(100L);
                    }
                  }
                  catch (Exception ex)
                  {
                  }
                  
                  if ((c.resizing) && (pendingResize))
                  {
                    sendResize(pendingWidth, pendingHeight, c);
                  }
                  else
                  {
                    retryResize(c);
                  }
                  logMessage("\r\nRetrying connection 1.2", logSink);
                  running = true;
                  
                  if (session == null)
                  {
                    stopChannels(channels);
                    exitInfo = "Common null 8";
                    break;
                  }
                  
                  c.resizing = false;
                  try
                  {
                    pauseChannels(channels);
                  }
                  catch (Exception ex)
                  {
                  }
                  channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
                  continue;
                }
              }
            }
          }
          // Only reached when no retry branch called continue, so the loop ends.
          running = false;
        }
        continue;
      } 
      catch (ConnectionException2 ce) 
      {
        c.connected = false;
        
        try 
        {
          decoder.disconnect(true);
        }
        catch (Exception ex) 
        {
          if (session == null) 
          {
            stopChannels(channels);
            exitInfo = "Common null 6";
            break;
          }
          
          if (!c.resizing)
          {
            pauseChannels(channels);
            
            Object waiter = new Object();
            try
            {
              synchronized (waiter)
              {
                waiter.wait(2000L);
              }
            }
            catch (Exception ex2)
            {
            }
          }
        }
        
        pauseChannels(channels);
        if (exitRequested)
        {
          continue;
        }
        
        if ((c.retryCount > 1) && (c.authAttempts > 0))
        {
          c.retryCount = 8;
          running = false;
  
          exitInfo = "Connection exception 8";
        }
        else if (session == null)
        {
          stopChannels(channels);
          exitInfo = "Common null 7";
        }
        else
        {
          Object waiter = new Object();
          try
          {
            synchronized (waiter)
            {
              waiter.wait(100L);
            }
          }
          catch (Exception ex)
          {
          }
          
          if ((c.resizing) && (pendingResize))
          {
            sendResize(pendingWidth, pendingHeight, c);
          }
          else
          {
            retryResize(c);
          }
          logMessage("\r\nRetrying connection 3", logSink);
          
          running = true;
          if (session != null) 
          {
            c.resizing = false;
            
            try
            {
              pauseChannels(channels);
            }
            catch (Exception ex)
            {
            }
            channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
            continue;
          }
          stopChannels(channels);
          exitInfo = "Common null 8";
        }

      } 
      catch (UnknownHostException ex) 
      {
        
        running = false;
        
        c.connected = false;
        logAndDisconnect(ex, decoder, handler, true, "Exit UnknownHostException " + ex.getMessage());
        continue;
      } 
      catch (SocketException ex) 
      {
        // Socket errors are retried only during a resize or after logon. Before logon they end the
        // session.
        if ((pendingResize) || (c.resizing) || (loggedOn))
        {
          
          c.connected = false;
          if (decoder.isConnected())
          {
            logMessage("RDP_FATAL: " + ex.getClass().getName() + " " + ex.getMessage(), logSink);
            c.connected = false;
            try
            {
              decoder.disconnect(true);
            }
            catch (Exception ex2)
            {
              pauseChannels(channels);
              if (session == null)
              {
                stopChannels(channels);
                exitInfo = "Common null 9";
                break;
              }
            
              if (!c.resizing)
              {
                Object waiter = new Object();
                try
                {
                  synchronized (waiter)
                  {
                    waiter.wait(2000L);
                  }
                }
                catch (Exception ex3)
                {
                }
              }
            }
          }
          pauseChannels(channels);
          if (exitRequested)
          {
            continue;
          }
          
          if (session == null)
          {
            stopChannels(channels);
            exitInfo = "Common null 10";
          }
          else
          {
            Object waiter = new Object();
            if (!c.resizing)
            {
              try
              {
                synchronized (waiter)
                {
                  waiter.wait(2000L);
                }
              }
              catch (Exception ex2)
              {
              }
              retryResize(c);
            }
            else
            {
              try
              {
                synchronized (waiter)
                {
                  waiter.wait(500L);
                }
              }
              catch (Exception ex2)
              {
              }
              if (pendingResize)
              {
                sendResize(pendingWidth, pendingHeight, c);
              }
            }
            logMessage("\r\nRetrying connection 4", logSink);
            
            running = true;
            if (session != null)
            {
              c.resizing = false;
              
              try
              {
                pauseChannels(channels);
              }
              catch (Exception ex2)
              {
              }
              channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
              continue;
            }
            stopChannels(channels);
            exitInfo = "Common null 11";
          }
          
        }
        else
        {
          exitInfo = "Socket exception while not loggedon";
        }

      }
      catch (ChannelException ex)
      {
        c.connected = false;
        
        String name = ex.getClass().getName();
        String message = ex.getMessage();
        logMessage(name + ": " + message, logSink);
        // Without retryAllowed, a channel error ends the session at once. Otherwise it is retried
        // like a socket error.
        if (!retryAllowed)
        {
          stopChannels(channels);
          disconnectOnce(decoder, "Exit on RdesktopException exception1 : " + message);
          continue;
        }
        else
        {
          try 
          {
            decoder.disconnect(true);
          }
          catch (Exception ex2) 
          {
            if (session == null)
            {
              stopChannels(channels);
              exitInfo = "Common null 15";
              break;
            }
          
            if (!c.resizing) 
            {
              pauseChannels(channels);
              
              Object waiter = new Object();
              try 
              {
                synchronized (waiter) 
                {
                  waiter.wait(2000L);
                }
                } 
                catch (Exception ex3) 
                {
                }
            }
          }

          pauseChannels(channels);
          if (exitRequested) 
          {
        	  continue;
          }
          
          if (session == null)
          {
            stopChannels(channels);
            exitInfo = "Common null 16";
          } 
          else 
          {
            Object waiter = new Object();
            if (!c.resizing) 
            {
              try 
              {
                synchronized (waiter) 
                {
                  waiter.wait(2000L);
                }
              }
              catch (Exception ex2) 
              {
              }
              retryResize(c);
            } 
            else 
            {
              try 
              {
                synchronized (waiter) 
                {
                  waiter.wait(500L);
                }
              } 
              catch (Exception ex2) 
              {
              }
              if (pendingResize)
              {
                sendResize(pendingWidth, pendingHeight, c);
              }
            }
            logMessage("\r\nRetrying connection 6", logSink);
            
            running = true;
            if (session != null)
            {
              c.resizing = false;
              
              try
              {
                pauseChannels(channels);
              }
              catch (Exception ex2) 
              {
              }
              channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
              continue;
            }
            stopChannels(channels);
            exitInfo = "Common null 17";
          }
        }
      }
      catch (Exception ex)
      {
        // Any other error is retried with longer waits of 4 or 1.5 seconds, unless the CredSSP
        // flag failed, which ends the session.
        if ((session != null) && (!c.credSspFailed))
        {
          c.connected = false;
          logMessage("RDP_WARN: " + ex.getClass().getName() + " " + ex.getMessage(), logSink);
          try 
          {
            decoder.disconnect(true);
          }
          catch (Exception ex2) 
          {
            if (session == null)
            {
              stopChannels(channels);
              exitInfo = "Common null 18";
              break;
            }
          
            if (!c.resizing)
            {
              pauseChannels(channels);
              
              Object waiter = new Object();
              try
              {
                synchronized (waiter)
                {
                  waiter.wait(2000L);
                }
              }
              catch (Exception ex3) 
              {
              }
            }
          }
          pauseChannels(channels);
          if (exitRequested)
          {
            continue;
          }
          if (session == null)
          {
            stopChannels(channels);
            exitInfo = "Common null 19";
          }
          else
          {
            Object waiter = new Object();
            if (!c.resizing) 
            {
              try 
              {
                synchronized (waiter) 
                {
                  waiter.wait(4000L);
                }
              }
              catch (Exception ex2)
              {
              }
              retryResize(c);
            } 
            else 
            {
              try 
              {
                synchronized (waiter)
                {
                  waiter.wait(1500L);
                }
              } 
              catch (Exception ex2) 
              {
              }
              if (pendingResize) 
              {
                sendResize(pendingWidth, pendingHeight, c);
              }
            }
            
            logMessage("\r\nRetrying connection 7", logSink);
            
            running = true;
            if (session != null)
            {
              c.resizing = false;
              
              try
              {
                pauseChannels(channels);
              }
              catch (Exception ex2) 
              {
              }
              channels = createChannels(channels, c, channelArgument, mount, fileTransfer, sound, handler, decoder, printers);
              continue;
            }
            stopChannels(channels);
            exitInfo = "Common null 20";
          }
        }
        else
        {
          exitInfo = "Exception common null or hybrid error";
        }
      }
      // Catch branches that did not continue, and the loop-body paths that reach here, end the
      // loop.
      break;
    }
    // Reports only the failures that used up retries or failed CredSSP. The user, domain and
    // server are escaped before they go into the script. Each message is followed by a 0.5 second
    // wait, presumably so it can be delivered before the socket closes.
    if ((session != null) && ((c.retryCount > 5) || (c.credSspFailed))) 
    {
      if (c.credSspFailed) 
      {
        logMessage("Ext. CredSSP failure code 5", logSink);
        if (c.socketSession != null) 
        {
          try 
          {
            c.socketSession.sendScript("W.internConnectError(\"e8\", \"<br />" + 
            "Ext-CredSSP User \\\"" + 
            ((c.options.domain.length() > 0) ? escapeScriptText(c.options.domain) + "\\\\" : "") + escapeScriptText(c.options.username) + 
            "\\\" on " + escapeScriptText(c.options.server) + ":" + c.options.port + "\");", false);
            Object waiter = new Object();
            synchronized (waiter)
            {
              waiter.wait(500L);
            }
          } 
          catch (Exception ex) 
          {
          }
        }
      } 
      else 
      {
        logMessage("Error retries exceeded!", logSink);
        if (c.socketSession != null) 
        {
          try 
          {
            // retryCount 8 comes only from the connection-failure branch. "e8" is sent after two
            // authentication attempts, or after one attempt with failures, and "e9" otherwise.
            if (c.retryCount == 8) 
            {
              String number = "9";
              if ((c.authAttempts > 1) || 
                  ((c.authAttempts > 0) && (c.authFailures > 0)))
              {
                number = "8";
              }
              c.socketSession.sendScript("W.internConnectError(\"e" + number + "\", \"<br />" + 
              "User \\\"" + 
              ((c.options.domain.length() > 0) ? escapeScriptText(c.options.domain) + "\\\\" : "") + escapeScriptText(c.options.username) + 
              "\\\" on " + escapeScriptText(c.options.server) + ":" + c.options.port + "\");", false);
            } 
            else 
            {
              // "e5" shows the last disconnect reason, or server:port when there is none.
              c.socketSession.sendScript("W.internConnectError(\"e5\", \"<br />" + 
            escapeScriptText(disconnectReason.length() > 0 ? disconnectReason : c.options.server + ":" + c.options.port) + "\");", false);
            }
            Object waiter = new Object();
            synchronized (waiter)
            {
              waiter.wait(500L);
            }
          } 
          catch (Exception ex) 
          {
          }
        }
      }
    }
    // Teardown runs on every path out of the loop, including the breaks for a null session.
    stopChannels(channels);
    if (c != null)
    {
      if ((c.registrationKey != null) && (c.registrationKey.length() > 0))
      {
        try
        {
          // Removes this session's registration entry, if there is one.
          ProxyServer.registrations.remove(c.registrationKey);
        }
        catch (Exception ex)
        {
        }
      }
    }
    disconnectOnce(decoder, "EXIT ON FINISH " + running + ((exitInfo.length() > 0) ? " > " + exitInfo : ""));
  }

  // waits until no other thread holds the connector lock
  protected static void checkLockHeld(ClientSession state)
  {
    // Returns at once if the state, protocol or connector is missing. Entering and leaving the
    // lock when this thread does not already hold it blocks until the current holder releases it.
    if (state == null) 
    {
      return;
    }
    Protocol protocol;
    
    if ((protocol = state.protocol) == null)
    {
      return;
    }
    
    RdpConnector connector;
    
    if ((connector = protocol.connector) == null)
    {
      return;
    }
    
    
    if (!Thread.holdsLock(connector.socketLock))
    {
      synchronized (connector.socketLock)
      {
      }
    }
  }
	
  /**
   * Without a session, only the flags are changed, because there is no connection to close.
   */
  @Override
	public final void exitWithReason(String reason) 
  {
    ClientSession state;
    
    if ((state = session) == null)
    {
      disconnectWithRetries(0, null, null, false, reason);
      return;
    }
    
    disconnectWithRetries(0, state.connection, state.handler, true, reason);
  }

  /**
   * Repeats disconnectOnce while exitRequested stays false. That happens only when reconnecting is
   * set again between calls. The retries stop after five more calls, and the count is logged.
   */
  private void disconnectWithRetries(int trials, ChannelSession channelSession, ChannelHandler handler, boolean retry, String reason)
  {
    reconnecting = false;

    disconnectOnce(channelSession, reason);
    
    int failsafe = 0;
    while (!exitRequested)
    {
      if (failsafe < 5)
        failsafe++;
      else {
        break;
      }
      
      reconnecting = false;

      disconnectOnce(channelSession, reason);
    }

    if (failsafe > 0)
    {
      Logger.log("Exit permanently failed: " + failsafe, logSink);
    }
  }

  /**
   * Only the first caller does the teardown: the exitLock block sets exitRequested once, and later
   * calls only update running, exitCode and closed. A pending reconnecting flag is cleared and the
   * call does nothing else. The teardown closes the socket, optionally sends "Byes", disconnects
   * the channel session, closes the browser, and then releases the state and sets session to null.
   */
  private void disconnectOnce(ChannelSession channelSession, String reason)
  {

    // Copied before the lock because session can be set to null by another call while this one
    // runs.
    ClientSession state = session;
    synchronized (exitLock)
    {
      if (reconnecting)
      {
        reconnecting = false;
        return;
      }
      running = false;
      
      exitCode = reason;
      closed = true;
      
      if (exitRequested)
      {
        return;
      }
      exitRequested = true;
    }
    
    if ((state != null) && (state.socketSession != null))
    {
      try
      {
        state.socketSession.close();
      }
      catch (Exception ex)
      {
      }
    }
    
    // "Byes" is sent only when the bye option is on, the canvas is enabled and disconnecting is
    // false.
    if ((state != null) && (state.sendByeOnExit) && (state.canvasSender != null) && 
    		(state.canvasEnabled) && 
    		(!disconnecting))
    {
      try
      {
        state.canvasSender.send("Byes", null);
      } 
      catch (Exception ex) 
      {
      }
    }
    
    retryAllowed = false;

    ClientSession.syncProtocol(state);
    if (channelSession != null)
    {
      try
      {
        channelSession.disconnect(false);
      }
      catch (Exception ex)
      {
      }
    }
    if (state != null)
    {
      state.connected = false;
      try
      {
        if (state.browser != null)
        {
          state.browser.close();
        }
      }
      catch (Exception ex)
      {
      }
      
      if (state.socketSession != null)
      {
        try
        {
          // The handler is removed before stopping so that no further messages are delivered to
          // this session.
          state.socketSession.setHandler((MessageHandler) null);
          state.socketSession.stop();
          state.socketSession.close();
        }
        catch (Exception ex)
        {
        }
      }
      state.release();
      
      session = null;
    }
    
    Logger.log("Disconnected exit: " + reason, logSink);
  }

  public final void logAndDisconnect(Exception error, ChannelSession channelSession, ChannelHandler handler, boolean retry, String reason)
  {
    // A null error makes the first log throw a NullPointerException, so the fallback line still
    // records the reason before teardown.
    try
    {
      String name = error.getClass().getName();
      String message = error.getMessage();
      Logger.log(name + ": " + message + " -- " + reason, logSink);
    }
    catch (Exception ex)
    {
      Logger.log("Exception in Rdesktop.error: " + ex.getClass().getName() + ": " + 
    		  ex.getMessage() + " -- " + reason, logSink);
    }
    disconnectOnce(channelSession, reason);
  }

  /**
   * Each channel is stopped in its own try so that one failure does not skip the rest. The input
   * worker is found through the table's session once session has been set to null.
   */
  private void stopChannels(ChannelTable table)
  {
    if (table == null)
      return;
    try
    {
      int count = table.count();
      for (int i = 0; i < count; i++)
      {
        try
        {
          table.channels[i].stop();
        }
        catch (Exception ex)
        {
        }
      }
    }
    catch (Exception ex)
    {
    }
    try
    {
      ClientSession state = null;
      if ((state = session) == null)
      {
        state = table.session;
      }
      if ((state != null) && (state.inputState != null) && (state.inputState.worker != null))
      {
        state.inputState.worker.stop();
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Same traversal as stopChannels but pauses, so the table can be rebound and reused on the next
   * connect.
   */
  private void pauseChannels(ChannelTable table)
  {
    if (table == null)
      return;
    try
    {
      int count = table.count();
      for (int i = 0; i < count; i++)
      {
        try
        {
          table.channels[i].pause();
        }
        catch (Exception ex)
        {
        }
      }
    }
    catch (Exception ex)
    {
    }
    try
    {
      ClientSession state = null;
      if ((state = session) == null)
      {
        state = table.session;
      }
      if ((state != null) && (state.inputState != null) && (state.inputState.worker != null))
      {
        state.inputState.worker.pause();
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * The force and throttle arguments are not passed on. The call always runs unforced and
   * throttled.
   */
  public final boolean tryResizeSession(int width, int height, boolean force, int scale, boolean throttle)
  {
    ClientSession state;
    if ((state = session) == null)
    {
      return false;
    }
    
    return resizeSession(width, height, false, scale, true);
  }
  
  /**
   * Changes size by dropping the connection: it records the pending size, sets resizing, and
   * disconnects. The main loop in startSession then resends the size and reconnects. It returns
   * false when blocked by resizeBlocked with a different size, when dynamic resize is active, or
   * when not connected and ready, unless force is set.
   */
  private boolean resizeSession(int width, int height, boolean force, int scale, boolean throttle)
  {
    ClientSession state;
    
    if (((state = session) == null) || (state.connection == null) || (state.options == null))
    {
      return false;
    }
    
    synchronized (resizeLock)
    {
      if ((state.resizeBlocked > 0) && ((state.options.width != width) || (state.options.height != height)) && 
    		  (!force))
      {
        return false;
      }
      if ((state.dynamicResize) && (!force))
      {
        return false;
      }
      try
      {
        if ((force) || ((state.connection.isConnected()) && (state.ready)))
        {
          long elapsed;
          
          // At least 2500 ms must pass between resizes. Each wait is 2500 - elapsed + 100, limited
          // to 1500 to 2500 ms, and at most four waits are made. For example, elapsed 400 waits
          // 2200 ms, and elapsed 2000 waits 1500 ms.
          if ((throttle) && ((elapsed = clock.nowMillisSynced() - lastResizeTime) < 2500L))
          {
            byte tries = 0;
            Object waiter = new Object();
            
            while ((elapsed < 2500L) && (tries < 4))
            {
              tries++;
              
              if ((elapsed = (int)(2500L - elapsed + 100L)) < 1500)
              {
                elapsed = 1500L;
              }
              else if (elapsed > 2500)
              {
                elapsed = 2500L;
              }
              
              try
              {
                synchronized (waiter)
                {
                  waiter.wait((int)elapsed);
                }
              }
              catch (Exception ex)
              {
              }
              
              elapsed = clock.nowMillisSynced() - lastResizeTime;
            }
          }
          
          lastResizeTime = clock.nowMillisSynced();
          
          state.browser.prepareResize(true);
        } else {
          return false;
        }
        
      }
      catch (Exception ex)
      {
        Logger.log("Resize error: " + ex.getMessage(), logSink);
        return false;
      }

      if ((state.canvasSender != null) && (state.canvasEnabled)) 
      {
        try 
        {
          // Tells the canvas client that a resize is coming.
          state.canvasSender.send("Ryes", null);
        } 
        catch (Exception ex) 
        {
        }
      }
      // Setting retryCount to zero keeps the reconnect caused by the resize from using up the
      // error retry budget.
      state.retryCount = 0;
      pendingWidth = width;
      pendingHeight = height;
      pendingScale = scale;
      state.options.scaleFactor = scale;
      state.resizing = true;
      pendingResize = true;
      
      ClientSession.syncProtocol(state);
      try
      {
        // The disconnect is done while holding the state's monitor so it does not overlap other
        // code that synchronises on the same state.
        synchronized (state)
        {
          state.connection.disconnect(false);
        }
      }
      catch (Exception ex)
      {
      }
      
      return true;
    }
  }
	
	/**
	 * Does the same as an unforced, throttled resizeSession, and also applies the keymap, keyboard
	 * name and extra values before dropping the connection. It uses mobileResizeLock, so it is not
	 * serialised with resizeSession. A non-numeric keymap part throws NumberFormatException to the
	 * caller after the throttle wait.
	 */
	public final boolean resizeWithKeymap(int size_WIDTH, int size_HEIGHT, boolean immediate, 
        String keyboards, String keymap_id, String extra_ID, int size_SCALE, 
        boolean do_natural_resize)
	{
	  ClientSession state;
	  
	  if (((state = session) == null) || (state.connection == null) || 
			  (state.options == null))
	  {
		  return false;
	  }
	  
	  Object waiter;

	  synchronized (mobileResizeLock) 
	  {
		  if ((state.resizeBlocked > 0) && ((state.options.width != size_WIDTH) || 
				  (state.options.height != size_HEIGHT)))
		  {
			  return false;
          }
		  if (state.dynamicResize)
		  {
			  return false;
		  }
		  try 
		  {
		      if (state.connection.isConnected() && state.ready)
		      {
		    	  long elapsed;
		    	  if ((elapsed = clock.nowMillisSynced() - lastResizeTime) < 2500L)
		    	  {
		    		  byte tries = 0;
		              waiter = new Object();
		    		  
		              while ((elapsed < 2500L) && (tries < 4))
		              {
		            	  tries++;
		            	  
		            	  if ((elapsed = (int)(2500L - elapsed + 100L)) < 1500)
		            	  {
		            		  elapsed = 1500L;
		            	  }
		            	  else if (elapsed > 2500)
		            	  {
		            		  elapsed = 2500L;
		            	  }
		            	  
		            	  try
		            	  {
		            		  synchronized (waiter)
		            		  {
		            			  waiter.wait((int)elapsed);
		            		  }
		            	  }
		            	  catch (Exception nope)
		            	  {
		            		  
		            	  }
		            	  
		            	  elapsed = clock.nowMillisSynced() - lastResizeTime;
		    		  }
		    	  }
		    	  
		            lastResizeTime = clock.nowMillisSynced();
		            
		              state.browser.prepareResize(true);
		      } 
		      else 
		      {
		    	  return false;
		      }
		  }
		  catch (Exception nope) 
		  {
			  return false;
		  }
		  
		  String[] keyboardLayoutArray = { "0", "0" };
		  String kBoardLayoutNumbers = keymap_id;
		  int indexSep;
		  // "1&1033" gives prefix 1 and id 1033, and "1033" alone gives prefix 0.
		  if ((indexSep = kBoardLayoutNumbers.indexOf("&")) >= 0) 
		  {
			  keyboardLayoutArray[0] = kBoardLayoutNumbers.substring(0, indexSep);
			  keyboardLayoutArray[1] = kBoardLayoutNumbers.substring(indexSep + 1);
		  } 
		  else 
		  {
			  keyboardLayoutArray[1] = kBoardLayoutNumbers;
		  }
		  state.options.keymapPrefix = Integer.parseInt(keyboardLayoutArray[0]);
		  state.options.keymapId = Integer.parseInt(keyboardLayoutArray[1]);
		  
		  state.options.scaleFactor = size_SCALE;
		  
		  state.options.keyboardName = keyboards;
		  state.options.keyboardExtra = extra_ID;
		  state.retryCount = 0;
		  
		  pendingWidth = size_WIDTH;
		  pendingHeight = size_HEIGHT;
		  pendingScale = size_SCALE;
		  
		  state.resizing = true;
		  pendingResize = true;
		  
		  ClientSession.syncProtocol(state);
		  try 
		  {
			  synchronized (state) 
			  {
				  state.connection.disconnect(false);
			  }
		  }
		  catch (Exception ex) 
		  {
		  }
		  return true;
	  }
	}
	
	/**
	 * Resizes without reconnecting by sending a single-monitor layout through the display channel.
	 * It needs dynamic resize on, an open display channel, a ready connection and no resize block.
	 * Any exception returns false.
	 */
	public final boolean resizeDynamic(int newWidth, int newHeight, int scale) 
	{
		ClientSession c;
		
		if ((c = session) == null || c.connection == null || !c.connection.isConnected()
				|| !c.ready || c.resizeBlocked > 0 || !c.dynamicResize || c.displayChannel == null)
			return false;

		try {
			synchronized (c.displayLock) 
			{
				DisplayChannel display = (DisplayChannel) c.displayChannel;
				
				// Both flags get the same value, so a request with an open channel and positive
				// size always returns true after sending.
				boolean requestedMonitors, monitorsChanged = requestedMonitors = display.open && 
						newWidth > 0 && newHeight > 0 && c != null;
				
				if (requestedMonitors) 
				{
					// The browser size is scaled by rdpZoom. For example, 1920x1080 at 150 gives
					// 2880x1620 as the desktop size sent to the server.
					int newWidthScaled = newWidth * c.rdpZoom / 100;
					int newHeightScaled = newHeight * c.rdpZoom / 100;
					
					DisplayChannel.defaultMonitors[0] = new MonitorLayout(1, 0, 0, newWidthScaled,
							newHeightScaled, 0, 0, 0, c.displayZoom, 100);
					
					c.displayResized = true;
					
					c.options.scaleFactor = scale;
					c.options.desktopWidth = newWidthScaled;
					c.options.desktopHeight = newHeightScaled;
					
					display.sendMonitorLayout(1, DisplayChannel.defaultMonitors, c);
				}
				
				if (monitorsChanged) 
				{
					c.displayResized = true;
					pendingWidth = newWidth;
					pendingHeight = newHeight;
					pendingScale = scale;
					return true;
				}
				Logger.log("Failed setting dynamic size PC!", logSink);
			}
			return false;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Works like resizeDynamic but also applies the keymap and keyboard values. When the scaled
	 * size equals the current size (result 2), no layout is sent and applySize is called outside
	 * the lock instead. For example, a 1280x720 request at zoom 100 on a 1280x720 session only
	 * calls applySize.
	 */
	public final boolean resizeMobile(int width, int height, String keyboardName, 
			String keymap, String keyboardExtra, int scale)
	{
	  ClientSession c;
	  
	  if (((c = session) == null) || (c.connection == null) || (!c.connection.isConnected()) || (!c.ready) || (c.resizeBlocked > 0) || (!c.dynamicResize) || (c.displayChannel == null))
	  {
	    return false;
	  }

	  int result = 0;
	  try
	  {
	    boolean requested;
	    
	    synchronized (c.displayLock)
	    {
	      DisplayChannel display = (DisplayChannel)c.displayChannel;

	      requested = (display.open) && (width > 0) && (height > 0) && (c != null);
	      if (requested)
	      {
	        int scaledWidth = width * c.rdpZoom / 100;
	        int scaledHeight = height * c.rdpZoom / 100;
	        DisplayChannel.defaultMonitors[0] = new MonitorLayout(1, 0, 0, scaledWidth, scaledHeight, 0, 0, 0, c.displayZoom, 100);
	        c.displayResized = true;
	        
	        result = 1;
	        if ((scaledWidth == c.options.width) && (scaledHeight == c.options.height))
	        {
	          result = 2;
	        }
	        
	        String[] layoutParts = { "0", "0" };
	        String layout = keymap;
	        int amp;
	        if ((amp = layout.indexOf("&")) >= 0)
	        {
	          layoutParts[0] = layout.substring(0, amp);
	          layoutParts[1] = layout.substring(amp + 1);
	        }
	        else
	        {
	          layoutParts[1] = layout;
	        }
	        c.options.keymapPrefix = Integer.parseInt(layoutParts[0]);
	        c.options.keymapId = Integer.parseInt(layoutParts[1]);
	        c.options.scaleFactor = scale;
	        c.options.keyboardName = keyboardName;
	        c.options.keyboardExtra = keyboardExtra;
	        
	        c.options.desktopWidth = scaledWidth;
	        c.options.desktopHeight = scaledHeight;
	        
	        if (result == 1)
	        {
	          display.sendMonitorLayout(1, DisplayChannel.defaultMonitors, c);
	        }
	      }
	      if (result <= 0)
	      {
	        Logger.log("Failed setting dynamic size Mobile!", logSink);
	        return false;
	      }
	      
	      c.displayResized = true;
	      pendingWidth = width;
	      pendingHeight = height;
	      pendingScale = scale;
	    }
	    // applySize receives the unscaled browser size, not the zoomed one.
	    if (result == 2)
	    {
	      ChannelSession.applySize(width, height, c, true);
	    }
	    
	  }
	  catch (Exception ex)
	  {
	    return false;
	  }
	  
	  return true;
	}

	/**
	 * Forces a reconnect at the current size, without throttling and with scale 0. session must be
	 * non-null.
	 */
	public final void refreshSize(boolean force)
	{
		resizeSession(session.options.width, session.options.height, true, 0, false);
	}

	/**
	 * Resends the current option size. The pending flag is cleared by sendResize, or here if that
	 * throws.
	 */
	private void retryResize(ClientSession c) {
		if ((c != null) && (c.options != null)) 
		{
			pendingWidth = c.options.width;
			pendingHeight = c.options.height;
			pendingResize = true;

			try 
			{
				sendResize(pendingWidth, pendingHeight, c);
			} 
			catch (Exception ex) 
			{
				pendingResize = false;
			}
		}
	}

	/**
	 * The pending flag is cleared whether or not the request succeeds, so each pending size is
	 * sent at most once.
	 */
	private void sendResize(int width, int height, ClientSession c) 
	{
		try	
		{
			ChannelSession.requestSize(width, height, c, true);
		} catch (Exception ex) {
		}
		pendingResize = false;
	}

	@Override
	public final boolean isActive() 
	{
		// True only while a ClientSession exists and is marked connected.
		if (session == null)
		{
			return false;
		}
		
		return session.connected;
	}

	@Override
	public final void setActive(boolean active)
	{
		session.browser.setActive(active);
	}

	@Override
	public final void setPort(int port)
	{
		// Refreshes the browser. The port argument is not used.
		session.browser.refresh();
	}

        @Override
        public final void setHost(String script)
        {
                // Sends the given text to the browser as a script.
                session.browser.sendScript(script);
        }
  
        @Override
        public final String getUser()
        {
                return userName;
        }
  
        @Override
        public final String getPassword()
        {
                return password;
        }

  /**
   * Matches by channel name. A new name is registered, and errors there are ignored. An existing
   * name is replaced in its slot, keeps the old channel id, and the old channel is stopped.
   */
  private void replaceChannel(ChannelTable rt, Channel2 channel, ClientSession state)
  {
    if (rt == null)
      return;
    String name = channel.getName();
        
    ChannelTable table = rt;
    
    int found = -1;
    if (rt != null)
    {
      int count = table.count();
      for (int i = 0; i < count; i++)
      {
        if (table.channels[i].getName().equals(name))
        {
            found = i;
            break;
        }
      }
    }
    if (found < 0)
    {
      try
      {
        rt.register(channel, state);
      }
      catch (Exception ex)
      {
      }
    }
    else if ((rt != null) && (channel != null))
    {
      channel.setId(rt.channels[found].getId());
      Channel2 previous = rt.channels[found];
      rt.channels[found] = channel;
      
      if (previous != null)
        try
        {
          previous.stop();
        }
        catch (Exception ex)
        {
          Logger.log("Stop channel failed!", logSink);
        }
    }
  }

	/**
	 * Builds the table once: when existing is null it adds the rdpdr or tunnel, clipboard, sound,
	 * dynamic, IME and rail channels, and only under rdp5. On a reconnect, existing is paused and
	 * reused unchanged. Every call hands the table to the decoder when one is given.
	 */
	private ChannelTable createChannels(ChannelTable existing, ClientSession state, String channelArgument,
			boolean mount, boolean fileTransfer, boolean sound, ChannelHandler handler,
			RdpOrderDecoder decoder, boolean printers) {
		ChannelTable table = null;
		if (existing != null) 
		{
			pauseChannels(existing);
			table = existing;
		} else 
		{
			table = new ChannelTable(state);
		}
		if (state.rdp5) 
		{
			// Drive and printer redirection need a folder longer than ten characters and file
			// transfer on. Without them, printers or sound still need an rdpdr entry.
			if (rdpFileFolder.length() > 10 && fileTransfer)
			{
				RdpdrChannel rdpdr;
				if ((existing == null))
				{
					rdpdr = new RdpdrChannel(state, serverAddress);
					if (printers)
					{
						addServerChannels(state, rdpdr, this);
					}
					if ((sharedFolderPath.length() > 10) && (mount) && (fileTransfer))
					{
						rdpdr.addDevice(new DriveRedirect(rdpdr, sharedFolderPath, "Shared", true));
					}
					if (ProxyServer.driveName.length() > 0)
					{
						rdpdr.addDevice(new DriveRedirect(rdpdr, rdpFileFolder, ProxyServer.driveName, false));
					}
					replaceChannel(table, rdpdr, state);
					if (fileTransfer)
					{
						Logger.log("File transfer used!", logSink);
					}
				}
			} else if (((sound) || (printers)) && (existing == null)) 
			{
				if (!printers) 
				{
					if (sound)
					{
						replaceChannel(table, new TunnelChannel("rdpdr", -2139095040, state), state);
					}
				}
				else
				{
					boolean hasDevices;
					RdpdrChannel rdpdr = new RdpdrChannel(state, serverAddress);
					if ((hasDevices = addServerChannels(state, rdpdr, this) > 0))
					{
						replaceChannel(table, rdpdr, state);
					}
					else if (sound)
					{
						replaceChannel(table, 
								new TunnelChannel("rdpdr", -2139095040, state), state);
					}
					
				}
				
			}
			
			if (existing == null)
			{
				Logger.log("ClipBoard channel used: " + state.options.clipboard, logSink);
				replaceChannel(table, new BrowserConnection(state, state.avoidClipCommand ? "" : channelArgument), state);
			}
			if (sound)
			{
				if (existing == null)
				{
					Logger.log("Sound channel used!", logSink);
					replaceChannel(table, new SoundChannel(state), state);
				}
			}
			else if (existing == null)
			{
				// Even with sound off, a sound channel is registered, created with the extra true
				// argument.
				replaceChannel(table, new SoundChannel(state, true), state);
			}
			if (existing == null) 
			{
				// The dynamic channel hosts echo and display only when those options are on.
				// resizeDynamic and resizeMobile rely on the display channel added here.
				if (!state.disableDynamicChannel) 
				{
					DynamicChannelManager dynamicChannels = new DynamicChannelManager("drdynvc", state);
					
					if (state.echoPlugin)
					{
						dynamicChannels.addPendingChannel(new EchoChannel());
					}
					if (state.displayChannelEnabled)
					{
						dynamicChannels.addPendingChannel(new DisplayChannel());
					}
					replaceChannel(table, dynamicChannels, state);
				}
			}
			if (existing == null) 
			{
				if (state.imeChannelName.length() > 0)
				{
					replaceChannel(table, new ChannelHandler2(state.imeChannelName, state, state.avoidClipCommand ? "" : channelArgument), state);
				}
				if ((state.railEnabled) && (state.railApplication.length() > 0))
				{
					replaceChannel(table, new RailChannel(state), state);
				}
			}
		}
		
		if (decoder != null) 
		{
			decoder.setChannels(table);
		}
		return table;
	}

	/**
	 * Looks up printers by "server:port", then by server, then uses the defaults. Extra browser
	 * printers are added after them. Ids are numbered on from 1, so 2 configured printers and 1
	 * extra get "1", "2" and "3". A bad extra entry is skipped, but its number is still used.
	 */
	private static int addServerChannels(ClientSession state, RdpdrChannel rdpdr, RdpSession owner)
	{
		int count = 0;
		
		Object[] printerList;
		if ((printerList = ProxyServer.serverPrinters.get(state.options.server + ":" + state.options.port)) == null)
		{
			printerList = ProxyServer.serverPrinters.get(state.options.server);
		}
		if (printerList == null)
		{
			printerList = ProxyServer.defaultPrinters;
		}
		if (printerList != null)
		{
			for (int i = 0; i < printerList.length; i++)
			{
				String[] printer = (String[])printerList[i];
				count++;
				rdpdr.addDevice(new FilePrinter(state, printer[0], false, count + "", printer[1], owner.serverAddress));
			}
		}
		
		Object[] extraPrinters;
		if ((extraPrinters = state.extraPrinters) != null)
		{
			for (int i = 0; i < extraPrinters.length; i++)
			{
				try
				{
					String[] printer = (String[])extraPrinters[i];
					count++;
					rdpdr.addDevice(new FilePrinter(state, printer[0], false, count + "", printer[1], true, owner.serverAddress));
				}
				catch (Exception ex) {
				}
			}
		}
		return count;
	}

	public final void refreshDisplay()
	{
	  // Redraws only after logon, with a folder set and a live connection.
	  if ((loggedOn) && (rdpFileFolder.length() > 0) && 
			  (session != null) && (session.connection != null)) 
	  {
		  session.connection.redraw();
	  }
	}

	@Override
	public final String[] getAliases()
	{
		if (session != null)
		{
			return session.aliases;
		}
		return null;
	}

	public final String getRemoteFolder()
	{
		// Returns the client name with one leading '.' removed. For example, ".PC01" gives "PC01"
		// and "." gives "". Returns "" unless file transfer is on, the user is logged on and a
		// connection exists.
		if ((!fileTransferEnabled) || (!loggedOn) || (rdpFileFolder.length() <= 0) || 
				(session == null) || (session.connection == null))
		{
			return "";
		}
		try
		{
			String folder;
			if ((folder = session.options.clientName).startsWith(".")) 
			{
				folder = folder.substring(1);
			}
			if (folder.length() <= 0) 
			{
				return "";
			}
			return folder;
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	@Override
	public final String getName2()
	{
		return cookie;
	}

	public final String getSharedRemoteFolder() 
	{
		// Same result as getRemoteFolder, but it also needs mount on and a shared folder path set.
		if ((!mountEnabled) || (sharedFolderPath.length() <= 0) || (!fileTransferEnabled) || (!loggedOn) || 
				(rdpFileFolder.length() <= 0) || (session == null) || (session.connection == null))
		{
			return "";
		}
		try
		{
			String folder;
			if ((folder = session.options.clientName).startsWith(".")) 
			{
				folder = folder.substring(1);
			}
			if (folder.length() <= 0) 
			{
				return "";
			}
			return folder;
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * Calendar field 16 is DST_OFFSET and 15 is ZONE_OFFSET. Bias is minutes west of UTC. For
	 * UTC+1 in summer: zone 3600000 and dst 3600000 give bias -120, and the daylight correction
	 * gives offset (-120 + 60) / -60 = 1.0, the standard offset. In winter the bias is -60 and the
	 * offset is again 1.0.
	 */
	private static void applyServerTimeZone(ClientSession c)
	{
		Calendar calendar;
		long dstOffset = (calendar = Calendar.getInstance()).get(16);
		long bias = -(calendar.get(15) + dstOffset) / 60000L;
		double offset;
		
		if (dstOffset / 60000L != 0L)
		{
			offset = (bias + 60L) / -60.0D;
		} 
		else
		{
			offset = bias / -60.0D;
		}
		
		c.timeZoneBias = ((int) bias);
		c.timeZoneNames = getTimeZoneNames(c, offset);
		logMessageTo("Server time zone: " + bias + ":" + offset, c.socketSession);
	}

	/**
	 * Returns a standard and a daylight zone name for an hour offset. The offset picks one of 39
	 * indexes into the default and regedit names. If user names for that index exist, they are
	 * used, otherwise the registry can supply the names. zoneBiasInfo[2] (0, 1 or 2) chooses among
	 * '@'-separated variants.
	 */
	private static String[] getTimeZoneNames(ClientSession c, double offset)
	{
		String const0 = " Standard Time";
		String const1 = " Daylight Time";
		String const2 = const0;
		String const3 = const1;
		
		// Offsets not listed, such as 7.5, fall back to index 14, the same as 0.0. For example,
		// 5.5 gives 22 and 2.0 gives 16.
		int index = 14;
		if (offset == -12.0D)
			index = 0;
		else if (offset == -11.0D)
			index = 1;
		else if (offset == -10.0D)
			index = 2;
		else if (offset == -9.5D)
			index = 3;
		else if (offset == -9.0D)
			index = 4;
		else if (offset == -8.0D)
			index = 5;
		else if (offset == -7.0D)
			index = 6;
		else if (offset == -6.0D)
			index = 7;
		else if (offset == -5.0D)
			index = 8;
		else if (offset == -4.0D)
			index = 9;
		else if (offset == -3.5D)
			index = 10;
		else if (offset == -3.0D)
			index = 11;
		else if (offset == -2.0D)
			index = 12;
		else if (offset == -1.0D)
			index = 13;
		else if (offset == 0.0D)
			index = 14;
		else if (offset == 1.0D)
			index = 15;
		else if (offset == 2.0D)
			index = 16;
		else if (offset == 3.0D)
			index = 17;
		else if (offset == 3.5D)
			index = 18;
		else if (offset == 4.0D)
			index = 19;
		else if (offset == 4.5D)
			index = 20;
		else if (offset == 5.0D)
			index = 21;
		else if (offset == 5.5D)
			index = 22;
		else if (offset == 5.75D)
			index = 23;
		else if (offset == 6.0D)
			index = 24;
		else if (offset == 6.5D)
			index = 25;
		else if (offset == 7.0D)
			index = 26;
		else if (offset == 8.0D)
			index = 27;
		else if (offset == 8.5D)
			index = 28;
		else if (offset == 8.75D)
			index = 29;
		else if (offset == 9.0D)
			index = 30;
		else if (offset == 9.5D)
			index = 31;
		else if (offset == 10.0D)
			index = 32;
		else if (offset == 10.5D)
			index = 33;
		else if (offset == 11.0D)
			index = 34;
		else if (offset == 12.0D)
			index = 35;
		else if (offset == 12.75D)
			index = 36;
		else if (offset == 13.0D)
			index = 37;
		else if (offset == 14.0D)
			index = 38;
		
		String text;
		String[] names;
		// Up to three '@'-separated variants are filled so that none is empty. For example, "A@B"
		// gives {A, B, B}, and "@B@C" gives {C, B, C}. A single name is used as-is.
		if ((names = (text = ClientSession.defaultZoneNames[index]).split("@")).length > 1)
		{
			String[] names2 = {names[0], names[1], names[1] };
			if (names.length > 2)
			{
				names2[2] = names[2];
			}
			if (names2[0].length() == 0)
			{
				if (names2[2].length() > 0)
				{
					names2[0] = names2[2];
				}
				else
				{
					names2[0] = names2[1];
				}
			}
			if (names2[1].length() == 0)
			{
				names2[1] = (names2[2].length() > 0 ? names2[2] : names2[0]);
			}
			if (names2[2].length() == 0)
			{
				names2[2] = names2[0];
			}
			text = names2[c.zoneBiasInfo[2]];
		}
		
		String zoneName;
		// A missing regedit name becomes "". This empties the registry key below and makes the
		// lookup fall back to the default name.
		if ((zoneName = c.regeditZoneNames[index]) == null)
		{
			zoneName = "";
		}
		else
		{
			String[] parts;
			if ((parts = zoneName.split("@")).length > 1)
			{
				String[] parts2 = {parts[0], parts[1], parts[1]};
				if (parts.length > 2)
				{
					parts2[2] = parts[2];
				}
				if (parts2[0].length() == 0)
				{
					if (parts2[2].length() > 0)
					{
						parts2[0] = parts2[2];
					}
					else
					{
						parts2[0] = parts2[1];
					}
				}
				if (parts2[1].length() == 0)
				{
					parts2[1] = (parts2[2].length() > 0 ? parts2[2] : parts2[0]);
				}
				if (parts2[2].length() == 0)
				{
					parts2[2] = parts2[0];
				}
				zoneName = parts2[c.zoneBiasInfo[2]];
			}
			if (zoneName == null)
			{
				zoneName = "";
			}
		}
		
		// Names starting with "utc-" or containing " Time Zone " get no " Standard Time" or "
		// Daylight Time" suffix. For example, "Pacific" becomes "Pacific Standard Time", but
		// "Russia Time Zone 3" stays as it is.
		if ((text.toLowerCase().startsWith("utc-")) || (text.indexOf(" Time Zone ") > 0))
		{
			const2 = "";
			const3 = "";
		}
		if ((zoneName.toLowerCase().startsWith("utc-")) || (zoneName.indexOf(" Standard Time") > 0) || (zoneName.indexOf(" Time Zone ") > 0))
		{
			const0 = "";
			const1 = "";
		}
		
		String[] defaultNames = { text + const2, text + const3 };
		String[] regeditNames = { zoneName + const0, zoneName + const1 };
		
		boolean userProvided = false;
		
		// User names for this index are used when both the standard and daylight names are
		// non-empty. The registry is then skipped.
		if ((c.userStandardNames != null) && (c.userDaylightNames != null) && (index < c.userStandardNames.length) && 
				(index < c.userDaylightNames.length))
		{
			if ((c.userStandardNames[index] != null) && (c.userStandardNames[index].length() > 0) && 
					(c.userDaylightNames[index] != null) && (c.userDaylightNames[index].length() > 0))
			{
				defaultNames = new String[]{ c.userStandardNames[index], c.userDaylightNames[index] };
				userProvided = true;
				logMessageTo("User provided time zone name: " + defaultNames[0]+ " and " + defaultNames[1], c.socketSession);
			}
		}
		
		try 
		{
			String standardName = null;
			String daylightName = null;
			if (!userProvided)
			{
				if (zoneName.length() > 0)
				{
					String key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\" + regeditNames[0];
					// Registry reads are cached under the key plus "_std" or "_dlt". A missing
					// value is cached as "", so it is not read again and counts as absent.
					if ((standardName = ProxyServer.registryCache.get(key + "_std")) == null)
					{
						standardName = WindowsRegistry.readString(-2147483646L, key, "Std");
						ProxyServer.registryCache.put(key + "_std", standardName != null ? standardName : "");
					}
				}
				// A registry hit for the regedit name replaces the default names and records the
				// key in registryZoneKeys[1]. Otherwise the default name is looked up instead.
				if ((standardName != null) && (standardName.length() > 0))
				{
					if (!defaultNames[0].equals(regeditNames[0]))
					{
						logMessageTo("Prefer provided registry entry \"" + regeditNames[0] + "\" instead default \"" + defaultNames[0] + "\"", c.socketSession);
					}
					
					defaultNames[0] = regeditNames[0];
					defaultNames[1] = regeditNames[1];
					
					c.registryZoneKeys[1] = defaultNames[0];
				}
				else
				{
					String key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\" + defaultNames[0];
					if ((standardName = ProxyServer.registryCache.get(key + "_std")) == null) 
					{
						standardName = WindowsRegistry.readString(-2147483646L, key, "Std");
						ProxyServer.registryCache.put(key + "_std", standardName != null ? standardName : "");
					}
				}
				if ((standardName != null) && (standardName.length() > 0))
				{
					c.registryZoneKeys[0] = defaultNames[0];
					String key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\" + defaultNames[0];
					if ((daylightName = ProxyServer.registryCache.get(key + "_dlt")) == null)
					{
						daylightName = WindowsRegistry.readString(-2147483646L, key, "Dlt");
						ProxyServer.registryCache.put(key + "_dlt", daylightName != null ? daylightName : "");
					}
				}
			}
			// Both registry values must be found before they replace the names. Otherwise the
			// suffixed default or user names are returned.
			if ((daylightName != null) && (daylightName.length() > 0))
			{
				defaultNames = new String[] { standardName, daylightName };
			}
		}
		catch (Exception nope)
		{
			
		}
		return defaultNames;
	}

	@Override
	public final String getLogonDomain()
	{
		// Returns the domain set by configureSession.
		return logonDomain;
	}
}
