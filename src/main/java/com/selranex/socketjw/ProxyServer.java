package com.selranex.socketjw;

import com.Clock;
import com.IconEncoder;
import com.Logger;
import com.selranex.socketjw.proxy.BackServerProxy;
import com.selranex.socketjw.proxy.ChannelSession;
import com.selranex.socketjw.proxy.ProxyRoute;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.cgi.CgiConnectionCounter;
import org.jboss.netty.ssl.MultiDomainSslContext;

/**
 * The program's start and its configuration: static settings that the whole server reads, and
 * one listener per instance. ClientTicket.startServer parses the command line into these fields.
 */
public class ProxyServer {

    /**
     * The program folder; the start sets it from user.dir.
     */
    public static String baseDirectory = System.getProperty("user.dir");

    /**
     * The web root's folder name under the program folder.
     */
    public static String defaultPrinterName = "webroot";

    public static boolean logToConsole = false;

    /**
     * 0: no limit; above 0 the log starts again empty past it; below 0 writing stops past it.
     */
    public static long maxLogSize = 0;

    /**
     * The server side TLS context made from cert.jks; see initSslLayer.
     */
    public static SSLContext serverContext = null;

    public static int activeConnections = 0;
    public static ConcurrentHashMap<Lifecycle,Lifecycle> allRdgRawClients = new ConcurrentHashMap<>();
    public static boolean allowBalancerCreate = false;
    public static boolean allowCertUpload = false;
    public static boolean allowExtendedMethods = false;
    public static boolean allowFlashHttp = false;
    public static boolean allowUnknownPrintData = false;
    public static String allowedCertList = "";
    public static String allowedTargets = "";
    public static Object allowedTargetsLock = new Object();
    public static byte[] altCgiBinBytes = "cgi-bin/".getBytes();
    public static String altCgiBinPrefix = "/cgi-bin/";
    public static boolean antiBruteEnabled = false;
    public static String[] applicationProtocols = new String[0];
    public static int asymmetricKeyBits = 0;
    public static Object[] asymmetricKeyData = {"", ""};
    public static int authMode = 0;
    public static String auxHost1 = "";
    public static String auxHost2 = "";
    public static int auxPort1 = 0;
    public static int auxPort2 = 0;
    public static ConcurrentHashMap<String,ChannelSession> backConnections = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,BackServerProxy> backServers = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,BalanceChannelClient> balanceChannelClients = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,BalanceClient> balanceClients = new ConcurrentHashMap<>();
    public static boolean balanceEnabled = false;
    public static Object balanceLock = new Object();
    public static int balanceLogLevel = 0;
    public static boolean balanceRoutingEnabled = false;
    public static ConcurrentHashMap<String,Object[]> balanceServerFile = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,Object[]> balanceServerUploadFile = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,Object[]> balanceTable = new ConcurrentHashMap<>();
    public static boolean balancedDomainsOnly = false;
    public static String balancerHostB = "";
    public static boolean balancerOff = false;
    public static String bindAddress = "";
    public static boolean blockChromeCompressionProxy = false;
    public static boolean blockCompressionProxies = false;
    public static MemoryTask cacheCleaner = new MemoryTask();
    public static String cacheControlNoStore = "";
    public static boolean cacheHtml = false;
    public static String[] cgiAllowedRequestedWith = new String[0];
    public static String[] cgiAllowedUserAgents = new String[0];
    public static String cgiAltPrefix = "/cgi-bin/";
    public static String cgiBasicAuth = "";
    public static byte[] cgiBinBytes = "cgi-bin/".getBytes();
    public static String cgiBinPrefix = "/cgi-bin/";
    public static boolean cgiCacheAllowed = false;
    public static boolean cgiCacheEnabled = false;
    public static boolean cgiCacheRestricted = false;
    public static ConcurrentHashMap<String,CgiConnectionCounter> cgiCounters = new ConcurrentHashMap<>();
    public static boolean cgiDisabled = false;
    public static String cgiFilter = "";
    public static String cgiInterpreter = "";
    public static long cgiMaxPostSize = -1;
    public static int cgiMaxWait = 30;
    public static byte[] cgiPathBytes = "cgi-bin/".getBytes();
    public static String cgiPrefix = "/cgi-bin/";
    public static int cgiRefererCheck = 0;
    public static boolean cgiRightsEnabled = false;
    public static String cgiRoot = "/cgi-bin/";
    public static String cgiServerHost = "127.0.0.2";
    public static int cgiServerPort = 0;
    public static boolean checkCookie = false;
    public static boolean checkDownloadReferer = false;
    public static boolean checkIntranet = false;
    public static boolean checkUploadReferer = false;
    public static boolean chunkedTransfer = false;
    public static MemoryTask cleanupTask = cacheCleaner;
    public static Runnable clientCloser = null;
    public static boolean clipboardAllowed = true;
    public static String configDir = getAppDirectory();
    public static Object configLock = new Object();
    public static String configPassword = "";
    public static String connectFilters = "";
    public static ArrayList<ConversionJob> conversionJobs = new ArrayList<>();
    public static boolean ctrlAltDelAllowed = true;
    public static String[] customContentTypes = new String[0];
    public static boolean debugLog = false;
    public static boolean debugLogging = false;
    public static boolean debugMode = false;
    public static String defaultAllowedHosts = "";
    public static String defaultCharset = "";
    public static String defaultContentType = "application/octet-stream";
    public static BufferedImage defaultCursor = null;
    public static int defaultHighWater = 65536;
    public static String defaultHost = "127.0.0.1";
    public static int defaultLowWater = 32768;
    public static int defaultPort = 3389;
    public static String defaultPrintProtocol = "";
    public static Object[] defaultPrinters = new Object[0];
    public static String defaultServer = "";
    public static long defaultTimeoutMillis = 0;
    public static boolean defaultUnicode = false;
    public static boolean directCreate = false;
    public static boolean directDisconnect = false;
    public static long disconnectTimeout = 0;
    public static ConcurrentHashMap<String,MultiDomainSslContext> domainContexts = new ConcurrentHashMap<>();
    public static boolean domainHeader = false;
    /** The named routes of balance.bin and cgi_req.bin ("localhost/~~name"): the balance table. */
    public static ConcurrentHashMap<String,Object[]> domainMap = balanceTable;
    public static boolean domainMapEnabled = false;
    public static String downloadFolderPrefix = "";
    public static int downloadRefererCheck = 0;
    public static String driveName = "";
    public static String emptyString1 = "";
    public static boolean enableHttpRedirect = false;
    public static boolean enforceTicketTimeout = false;
    public static boolean etagEnabled = false;
    /** The folders of balance.bin under their "localhost/~~name". */
    public static ConcurrentHashMap<String,Object[]> extendedDomainMap = balanceServerFile;
    public static boolean extendedDomainMapEnabled = false;
    public static boolean externalWebServer = false;
    public static String[] extraBindAddresses = new String[0];
    public static String extraRightsPaths = "";
    public static int fallbackBalancerPort = 0;
    public static boolean fetchLogging = false;
    public static boolean fileForwardActive = false;
    public static Object fileLock = new Object();
    public static String fileSeparator = File.separator;
    public static char fileSeparatorChar = File.separatorChar;
    public static String fileServerHost = "";
    public static int fileServerPort = 0;
    public static boolean fileTransferDisabled = false;
    public static boolean flashEnabled = false;
    public static String flashHost = "";
    public static int flashPort = 0;
    public static boolean forceNla = false;
    public static boolean forwardedForCheck = false;
    public static String fullCgiRoot = "";
    public static boolean gatewayDisconnect = false;
    public static Runnable gcStarter = null;
    public static String globalUsername = "";
    public static boolean guessContentTypeFromAccept = false;
    public static Object headersLock = new Object();
    public static boolean hideAddresses = false;
    public static boolean hideDisallowedCgi = false;
    public static long hostNotAllowedLogTime = 0;
    public static boolean hs2Enabled = false;
    public static boolean hstsDisabled = false;
    public static String hstsHeader = "";
    public static boolean html5HeadersEnabled = false;
    public static String html5UniqueId = "";
    public static String htmlFolder = "";
    public static String htmlUrlFolder = "";
    public static int[] httpDecoderArgs = {4096, 8192, 8192};
    public static int httpPort = 80;
    public static int httpsPort = 443;
    public static ConcurrentHashMap<Suspendable,Suspendable> idleSuspendables = new ConcurrentHashMap<>();
    public static long idleThresholdMillis = 0;
    public static long idleTimeoutMillis = 0;
    public static boolean ignoreTempFiles = false;
    public static BufferedImage[] imageSlots = new BufferedImage[0];
    public static String instanceId = "";
    public static String instanceId2 = "";
    public static String instanceId3 = "";
    public static boolean internalUploadsOnly = false;
    public static boolean intranetOnly = false;
    public static boolean is64BitJvm = "64".equals(System.getProperty("sun.arch.data.model"));
    public static boolean is64BitWindows = false;
    public static String[] javaPaths = {"", ""};
    public static double javaVersionNumber = Double.parseDouble(System.getProperty("java.specification.version"));
    public static Object jobIndex = null;
    public static boolean keepAliveEnabled = false;
    public static boolean keepRawBody = false;
    public static int keyRotations = 0;
    public static IconEncoder keyStore = null;
    public static String lastCaughtError = "";
    public static int[] listenPorts = new int[2];
    public static BufferedImage loadedImage = null;
    public static String localBindAddress = "";
    public static int localBindMode = 0;
    public static ConcurrentHashMap<String,Object[]> localMessages = new ConcurrentHashMap<>();
    public static String lockConfig = "";
    public static boolean lockFiles = false;
    public static boolean logRequests = false;
    public static ConcurrentHashMap<String,Object[]> logonPasses = new ConcurrentHashMap<>();
    public static char[] magicChars = "socket.io".toCharArray();
    public static int maxCgiInstances = 0;
    public static int maxCgiPerIp = 0;
    public static int maxClipboardLength = -1;
    public static long maxContentLength = -1;
    public static long maxFileSize = 0;
    public static int maxRdgRawSessions = 0;
    public static int maxRdgRawSessionsPerIp = 0;
    public static boolean mountDisabled = false;
    public static boolean mppcDisabled = false;
    public static boolean mppcUnsupported = false;
    public static boolean multiDomainEnabled = false;
    public static String multicertsName = "multicerts";
    public static boolean needClientAuth = false;
    public static String noCacheControl = "";
    public static boolean noDelayRemote = false;
    public static boolean noProxyHeaderParse = false;
    public static boolean openOnClientEnabled = false;
    public static boolean pathPushDisabled = false;
    public static String pathSuffix = "";
    public static String pclConverterArgs = "%source% %target%";
    public static long pclConverterChecksum = 0;
    public static byte[] pclConverterKey = new byte[0];
    public static long pclConverterLength = 0;
    public static long pclConverterModified = 0;
    public static String pclConverterPath = "";
    public static ConcurrentHashMap<String,PerAddressChannels> perAddressChannels = new ConcurrentHashMap<>();
    public static boolean perAddressEnabled = false;
    public static ConcurrentHashMap<CgiPipeline,CgiPipeline> pipelinesToClose = new ConcurrentHashMap<>();
    public static boolean plainRdpAllowed = true;
    public static boolean postponeMonitorChanges = false;
    public static boolean pragmaNoCache = false;
    public static boolean preferCipherOrder = false;
    public static boolean preferSsl = false;
    public static boolean prefixDisabled = false;
    public static ConcurrentHashMap<String,Object[]> primaryBalance = new ConcurrentHashMap<>();
    public static String primaryBalancerHost = "";
    public static int primaryBalancerPort = 0;
    public static String primarySecret = "secret";
    public static boolean printerCacheEnabled = false;
    public static int printerCacheMode = 0;
    public static boolean printingAllowed = true;
    public static boolean privilegedPathsEnabled = false;
    public static boolean prnAsText = false;
    public static String probeForwardHost = "";
    public static int probeForwardPort = 0;
    public static boolean probeHttpProxy = false;
    public static String productName = "socketjw";
    public static HashMap<String,Object> protocolCache = new HashMap<>();
    public static int proxyDetectionLevel = 0;
    public static String psConverterArgs = "%source% %target%";
    public static long psConverterChecksum = 0;
    public static byte[] psConverterKey = new byte[0];
    public static long psConverterLength = 0;
    public static long psConverterModified = 0;
    public static String psConverterPath = "";
    public static boolean quickClipboard = false;
    public static boolean railAllowed = false;
    public static String railLauncher = "";
    public static ConcurrentHashMap<Object,RdpClient> rdgClients = new ConcurrentHashMap<>();
    public static boolean rdgForwarding = false;
    public static String rdgHost = "";
    public static boolean rdgPlainAllowed = false;
    public static boolean rdgPlainAllowedConnect = false;
    public static int rdgPort = 0;
    public static String rdpAllowedList = "";
    public static ConcurrentHashMap<String,Object[]> rdpBalance = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Object,RdpClient> rdpClients = new ConcurrentHashMap<>();
    public static String rdpCookieWhitelist = "";
    public static boolean rdpDefaultEnabled = false;
    public static Object[] rdpDefaultTargetRoute = new Object[0];
    public static boolean rdpForwardEnabled = false;
    public static String rdpHost = "127.0.0.1";
    public static String rdpHostSecond = "127.0.0.1";
    public static boolean rdpOverSslAllowed = false;
    public static int rdpPort = 3389;
    public static int rdpPortSecond = 3389;
    public static boolean rdpRouteRequired = false;
    public static long reconnectTimeout = 0;
    public static ConcurrentHashMap<String,Object> registrations = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String,String> registryCache = new ConcurrentHashMap<>();
    public static boolean rejectHttpOnHttps = false;
    public static String rejectedRdpHashes = "";
    public static boolean renameTempFiles = false;
    public static boolean renegotiationAllowed = false;
    public static ConcurrentHashMap<RequestPipeline,RequestPipeline> requestPipelines = new ConcurrentHashMap<>();
    public static boolean requireHtml5Unique = false;
    public static boolean requireNla = false;
    /** The CGI script routes of cgi_req.bin ("localhost/~~#<..."), in the balance table. */
    public static ConcurrentHashMap<String,Object[]> responseCache = balanceTable;
    public static boolean restrictConnectionType = false;
    public static boolean restrictDownloadTypes = false;
    public static boolean restrictHosts = false;
    public static boolean restrictLocal = false;
    public static String reverseAllowList = "";
    public static String rightsGlobalGroup = "";
    public static String rightsGroup = "";
    public static boolean rpcForwarding = false;
    public static boolean sameHostCheck = false;
    public static ConcurrentHashMap<String,Object[]> secondaryBalance = new ConcurrentHashMap<>();
    public static String secondaryBalancerHost = "";
    public static int secondaryBalancerPort = 0;
    public static String secondaryCgiBinPrefix = "";
    public static String secondarySecret = "secret";
    public static Object selfTestLock = new Object();
    public static String serverDefaultTarget = "";
    public static ConcurrentHashMap<String,Object[]> serverPrinters = new ConcurrentHashMap<>();
    public static String serverUnique = "";
    public static String serviceName = "socketjw";
    public static boolean sharedFolderDisabled = false;
    public static boolean showCgiOutput = false;
    public static boolean showErrorDetails = false;
    public static ServerShutdown shutdownHook = new ServerShutdown();
    public static boolean sjwPrefixDisabled = false;
    public static boolean skipBufferHandling = false;
    public static boolean skipHookActivation = false;
    public static boolean skipPipelineHeaders = false;
    public static boolean skipPrinterUpdate = false;
    public static boolean skipSecureHeaders = false;
    public static boolean sniDefaultHost = false;
    public static boolean sniEnabled = true;
    public static int sniMode = 0;
    public static boolean sniOnlyHost = false;
    public static String socketIoList = "socket_io";
    public static String socketIoName = "socket.io";
    public static String socketIoWord1 = "socket";
    public static boolean sslAllowed = true;
    public static int sslForwarderMode = 0;
    public static int sslForwarderPort = 0;
    public static String sslHostPrefix = "";
    public static int sslMode = 0;
    public static boolean sslOnSamePort = false;
    public static String sslPortSuffix = "";
    public static Clock startClock = null;
    public static String startTime = "";
    public static Object startupLock = new Object();
    public static String staticCacheControl = "";
    public static MemoryTask statsTask = cacheCleaner;
    public static String subfolderUrlPath = "";
    public static long tabReconnectTimeout = 0;
    public static boolean tcpNoDelay = false;
    public static String tempDir = System.getProperty("java.io.tmpdir");
    public static String tempDirectory = System.getProperty("java.io.tmpdir");
    public static boolean throttleReceiveBuffer = false;
    public static ConcurrentHashMap<Channel,ConnectionSession> timeOutChannels = new ConcurrentHashMap<>();
    public static Clock timeSource = Clock.create();
    public static ConcurrentHashMap<ChannelThrottle,ChannelThrottle> timeoutRegistry = new ConcurrentHashMap<>();
    public static byte[] tlsMarker1 = "socket.io".getBytes();
    public static byte[] tlsMarker2 = "socket,io".getBytes();
    public static byte[] tlsMarker3 = "socket_io".getBytes();
    public static long trackingSince = 0;
    public static ConcurrentHashMap<Object,Object> trafficHeaders = new ConcurrentHashMap<>();
    public static boolean trimDefaultCursor = false;
    public static boolean trustRealIpHeader = false;
    public static String trustedCertHashes = "";
    public static String tryForwardHost = "";
    public static int tryForwardPort = 0;
    public static String uniqueServerHash = "";
    public static boolean unmaskAddresses = false;
    public static String uploadAllowedFilter = "";
    public static boolean uploadDisabled = false;
    public static String uploadForbiddenFilter = "";
    public static boolean useCmdShell = false;
    public static boolean useHttp2Lists = false;
    public static boolean useIpv6 = false;
    public static boolean useLoopbackForwarder = false;
    public static boolean useRandomLoopback = false;
    public static boolean useStrictProtocols = false;
    public static boolean userAgentCheck = false;
    public static boolean verboseLogging = false;
    public static int vmConsolePort = 0;
    public static Object[] vmConsoleTarget = new Object[2];
    public static boolean vmDashFlag = false;
    public static String vmHost = "";
    public static int vmPort = 0;
    public static boolean vmPortNegated = false;
    public static Object[] vmTarget = new Object[2];
    public static int waitTimeout = 5000;
    public static IconEncoder webCredsKey = null;
    public static int webCredsKeyBits = 0;
    public static String webCredsKeyText = "";
    public static String webRootDir = "";
    public static String webRootFolder = "";
    public static String webRootFolderPath = "";
    public static String webServerHost = "127.0.0.2";
    public static int webServerPort = 0;
    public static boolean webServerRightsEnabled = false;
    public static WebSocketHandler webSocketHandler = null;
    public static String xpsConverterArgs = "%source% %target%";
    public static long xpsConverterChecksum = 0;
    public static byte[] xpsConverterKey = new byte[0];
    public static long xpsConverterLength = 0;
    public static long xpsConverterModified = 0;
    public static String xpsConverterPath = "";

    private static final SecureRandom random = new SecureRandom();

    private static ClientSocketChannelFactory clientChannelFactory = null;

    /**
     * A listener on bindAddress:port (all addresses when bindAddress is empty). Every connection
     * gets a fresh pipeline that starts with PortUnificationHandler, which finds the protocol.
     */
    public ProxyServer(int port, boolean primary, String[] args, String bindAddress) {
        if (primary) {
            startPrimary();
        }
        bind(bindAddress, port, new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return new ProxyPipeline(new PortUnificationHandler());
            }
        });
    }

    /**
     * A pass-through listener: connections to sourceHost:sourcePort are relayed to
     * targetHost:targetPort, through the proxy chain hops when it is given, whatever protocol the
     * client speaks: PortUnificationHandler takes a negative port as the sign to relay at once.
     */
    public ProxyServer(String sourceHost, int sourcePort, final String targetHost, final int targetPort,
            final ProxyRoute[] hops, String hopsText) {
        Logger.log("Pass through " + sourceHost + ":" + sourcePort + " > " + targetHost + ":" + targetPort
                + (hopsText == null || hopsText.length() == 0 ? "" : " via " + hopsText));
        bind(sourceHost, sourcePort, new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return new ProxyPipeline(new PortUnificationHandler(targetHost, -targetPort, hops));
            }
        });
    }

    private void bind(String host, int port, ChannelPipelineFactory factory) {
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(factory);
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        InetSocketAddress address = host == null || host.length() == 0 ? new InetSocketAddress(port)
                : new InetSocketAddress(host, port);
        bootstrap.bind(address);
        Logger.log("Listening on " + address);
    }

    /**
     * What the first listener starts once for the whole program: the shared WebSocket handler,
     * the sweepers and the domain certificates.
     */
    private static void startPrimary() {
        webSocketHandler = new WebSocketHandler();
        MultiDomainSslContext.loadDomainCerts();
        for (MultiDomainSslContext context : domainContexts.values()) {
            context.initContext(null);
        }
        new Thread(new HeartbeatTask2(), serviceName + " heartbeat").start();
        new Thread(new HeartbeatTask3(), serviceName + " polling heartbeat").start();
    }

    public static void main(String[] args) {
        Clock.startSyncThread();
        ClientTicket.startServer(args);
    }

    /**
     * 24 random hexadecimal digits.
     */
    public static String generateRandomId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(24);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }

    public static String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * The folder of the program's own files, ending with a separator.
     */
    public static String getAppDirectory() {
        return baseDirectory.endsWith(File.separator) ? baseDirectory : baseDirectory + File.separator;
    }

    /**
     * The folder of data that the program keeps for its users: the web root, which serves their
     * download5/ folders and holds html5/own/.
     */
    public static String getProgramDataDir() {
        return getAppDirectory() + defaultPrinterName;
    }

    public static boolean ensureDirectory(String path) {
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Folder separators as this system writes them, without doubled or trailing ones.
     */
    public static String normalizePath(String path) {
        String p = path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        String twice = File.separator + File.separator;
        while (p.indexOf(twice) >= 0) {
            p = p.replace(twice, File.separator);
        }
        while (p.length() > 1 && p.endsWith(File.separator)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * The ASCII form of an international host name, or the name itself when it has none.
     */
    public static String toPunycode(String host) {
        try {
            return IDN.toASCII(host, IDN.ALLOW_UNASSIGNED);
        } catch (Exception e) {
            return host;
        }
    }

    public static boolean isPortInUse(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] readFileBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The NIO client factory that every outgoing connection shares.
     */
    public static synchronized ClientSocketChannelFactory getClientChannelFactory() {
        if (clientChannelFactory == null) {
            clientChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
                    Executors.newCachedThreadPool());
        }
        return clientChannelFactory;
    }

    /**
     * Readies TLS before the command line is read: the server context itself is made from
     * cert.jks (with primarySecret and secondarySecret) when the first TLS connection needs it.
     */
    public static void initSslLayer() {
        try {
            SSLContext.getDefault();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Drops the server TLS context, so that the next TLS connection makes it again from the
     * current settings.
     */
    public static void updateTlsFlags() {
        serverContext = null;
    }

    /**
     * headers.bin holds the static headers that the web server adds to its replies.
     */
    public static void loadHeaders() {
        org.jboss.netty.a.a.a.e.setStaticHeaders(ChannelUtil.readFile(configDir + "headers.bin"));
    }

    /**
     * rdplist.bin holds the RDP hosts that the browser may reach, as "host:port;" or "host;".
     */
    public static void loadRdpList() {
        String list = ChannelUtil.readFile(configDir + "rdplist.bin").trim();
        if (list.length() > 0) {
            rdpAllowedList = list.replace("\r", "").replace("\n", ";");
            restrictHosts = true;
            Logger.log("RDP hosts allowed: " + rdpAllowedList);
        }
    }

    /**
     * settings.bin in the program folder holds the switches that no argument or other file sets,
     * as key=value lines.
     */
    public static void loadSettings() {
        for (String line : ChannelUtil.readFile(configDir + "settings.bin").replace("\r", "").split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                try {
                    applySetting(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                } catch (RuntimeException e) {
                    Logger.log("settings.bin: value not taken: " + line);
                }
            }
        }
    }

    private static void applySetting(String key, String value) {
        switch (key) {
            case "allow_remote_app":
                railAllowed = Boolean.parseBoolean(value);
                break;
            case "rdp_forward":
                rdpForwardEnabled = Boolean.parseBoolean(value);
                break;
            case "ssh_forward":
                hs2Enabled = Boolean.parseBoolean(value);
                break;
            case "allow_balancer_create":
                allowBalancerCreate = Boolean.parseBoolean(value);
                break;
            case "primary_balancer_host":
                primaryBalancerHost = value;
                break;
            case "primary_balancer_port":
                primaryBalancerPort = Integer.parseInt(value);
                break;
            case "secondary_balancer_host":
                secondaryBalancerHost = value;
                break;
            case "secondary_balancer_port":
                secondaryBalancerPort = Integer.parseInt(value);
                break;
            case "balancer_host_b":
                balancerHostB = value;
                break;
            case "fallback_balancer_port":
                fallbackBalancerPort = Integer.parseInt(value);
                break;
            case "probe_forward":
                probeForwardHost = value.substring(0, value.lastIndexOf(':'));
                probeForwardPort = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
                break;
            case "try_forward":
                tryForwardHost = value.substring(0, value.lastIndexOf(':'));
                tryForwardPort = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
                break;
            case "rdg_try_forward":
                rdgPlainAllowed = Boolean.parseBoolean(value);
                break;
            case "rpc_try_forward":
                rdgPlainAllowedConnect = Boolean.parseBoolean(value);
                break;
            case "flash":
                flashEnabled = Boolean.parseBoolean(value);
                break;
            case "drive_name":
                driveName = value;
                break;
            case "postpone_monitor_changes":
                postponeMonitorChanges = Boolean.parseBoolean(value);
                break;
            case "prefix_disabled":
                prefixDisabled = Boolean.parseBoolean(value);
                break;
            case "balance_routing":
                balanceRoutingEnabled = Boolean.parseBoolean(value);
                break;
            default:
                Logger.log("settings.bin: unknown key " + key);
        }
    }

    /**
     * Printers given as "name,driver" lines; returns String[]{name, driver} entries.
     */
    public static Object[] parsePrinters(String text) {
        ArrayList<String[]> list = new ArrayList<>();
        for (String line : text.replace("\r", "").split("\n")) {
            if (line.trim().length() > 0) {
                int c = line.indexOf(',');
                list.add(c < 0 ? new String[] {line.trim(), ""}
                        : new String[] {line.substring(0, c).trim(), line.substring(c + 1).trim()});
            }
        }
        return list.toArray();
    }

    /**
     * Empties the print spool folders that an earlier run left behind.
     */
    public static void cleanPrintFolders(String sep, String base) {
        File spool = new File(base + sep + "print");
        File[] files = spool.listFiles();
        if (files != null) {
            for (File f : files) {
                ChannelUtil.deletePath(f);
            }
        }
    }

    /**
     * Deletes print files in the temp folder that are older than a day.
     */
    public static void cleanOldPrinterFiles() {
        File[] files = new File(tempDirectory).listFiles();
        long old = System.currentTimeMillis() - 24L * 3600000L;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".pdf") && f.lastModified() < old) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Makes the folder that uploads for a forwarded file server go to.
     */
    public static void registerUploadDirectory(String sep, String path) {
        ensureDirectory(path.endsWith(sep) ? path : path + sep);
    }

    /**
     * Applies a configuration sent over HTTP: reloads each file that files lists, for cert.jks
     * with the new key-store passwords.
     */
    public static void startReconfigurator(String files, String certPass, String storePass, String oldCertPass,
            String oldStorePass) {
        new Thread(() -> {
            synchronized (configLock) {
                if (files.indexOf("cert.jks") >= 0) {
                    if (certPass != null && certPass.length() > 0) {
                        primarySecret = certPass;
                    }
                    if (storePass != null && storePass.length() > 0) {
                        secondarySecret = storePass;
                    }
                    updateTlsFlags();
                }
                if (files.indexOf("headers.bin") >= 0) {
                    loadHeaders();
                }
                if (files.indexOf("balance.bin") >= 0) {
                    new BalanceRulesLoader().run();
                }
                if (files.indexOf("rdplist.bin") >= 0) {
                    loadRdpList();
                }
                if (files.indexOf("settings.bin") >= 0) {
                    loadSettings();
                }
                if (files.indexOf("printer.bin") >= 0) {
                    new PrinterConfigLoader().run();
                }
                Logger.log("Reconfigured: " + files);
            }
        }, serviceName + " reconfigure").start();
    }
}
