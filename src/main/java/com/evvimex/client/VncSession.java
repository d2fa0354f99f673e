/*
 * Parses a getopt-style argument list into display, clipboard, gateway and screen-geometry
 * settings, checks the target VNC host and port against allow lists and intranet address ranges,
 * then builds and runs the connection configuration on the calling thread. start() ends by calling
 * run(), which starts the config and blocks first in a ConnectionWatcher poll. If the auth state
 * became active, run() then blocks in a wait loop until shutdown or a stop request.
 * handleAuthState, disconnect, closeConnection and exitWithReason share the closed, shutdown,
 * reconnecting and authState fields, with guards so the main teardown runs once. Several
 * SocketSettings overrides return stored URLs, tokens or paths, or forward to the RemoteSession.
 */
package com.evvimex.client;

import com.Logger;
import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NoOpSocketHandler;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.Session;
import com.selranex.socketjw.SocketSettings;
import com.evvimex.client.cli.OptionParser;
import com.evvimex.client.core.AuthState;
import com.remote.input.keymap.ClientInitializer;
import com.remote.input.keymap.ConnectionParamsModel;
import com.remote.input.keymap.ProtocolConnection;
import com.remote.input.keymap.ProtocolFactoryImpl;
import com.remote.input.keymap.RemoteSession;
import com.remote.input.keymap.ViewerOptions;
import com.evvimex.core.control.ControlState;

import java.net.InetAddress;

public final class VncSession implements SocketSettings, Runnable {
   public String clipMode = "";
   public boolean referencingTest = false;
   public String defaultName = "";
   public String defaultHostname = "";
   public String defaultName2 = "";
   public Object paramLock = new Object();
   public boolean binaryCompat = false;
   private String paramValue = "";
   private String paramExtra = "";
   private String serverUrl = "";
   private String clientUrl = "";
   private String[] extraArgs = new String[0];
   private NoOpSocketHandler socketHandler = null;
   private int sessionHandle;
   private ConnectionParamsModel state;
   private String password;
   private boolean allowSelection = true;
   private boolean ready = true;
   private ControlState settings;
   private EventHandler eventHandler;
   private volatile boolean closing = false;
   private ConnectionConfig config;
   private String portOverride = "";
   public boolean idleMovements = true;
   public Session connection = null;
   public String m_host = "";
   public AuthState authState = null;
   /**
    * Two random ids exposed through getAliases; the five-argument constructor prefixes the first
    * one.
    */
   public String[] tokens = new String[]{ProxyServer.generateRandomId(), ProxyServer.generateRandomId()};
   private Object connectionLock = new Object();
   public Thread runThread = null;
   private ConnectionWatcher watcher;
   public boolean closed = false;
   public boolean shutdown = false;
   private Object exitLock = new Object();
   private volatile boolean exited = false;
   public String allowedHosts = "";
   private boolean mobileBrowser = false;
   public boolean resizeRemote = false;
   private boolean cursorEnabled = true;
   public boolean numlockSync = false;
   public boolean clipboardSync = false;
   public boolean viewOnly = false;
   public boolean pointerLocal = false;
   public boolean localCursor = false;
   public boolean hostKeys = true;
   public String gatewayType = "";
   public String gatewayTarget = "";
   private String clipText = "";
   public RemoteSession vncClient = null;
   public RemoteSession backSession = null;
   /**
    * Screen size defaults are 800x600; offsets, zoom and margins start at 0 and are set only by
    * option g.
    */
   public int screenWidth = 800;
   public int screenHeight = 600;
   public int fsWidth = 800;
   public int fsHeight = 600;
   public int xOffset = 0;
   public int zoomX = 0;
   public int yOffset = 0;
   public int zoomY = 0;
   public int topMargin = 0;
   public int leftMargin = 0;
   public int bottomMargin = 0;
   public boolean ieMode = false;
   public String serverVersion = "-1";
   public String remoteBuild = "-1";
   public volatile boolean reconnecting = false;
   public volatile String pendingScript = "";
   public long lastActivity = 0L;
   private boolean clipboardTransfer = false;
   private String localUser = "";
   private String remoteUser = "";

   public VncSession() {
      // The log target needs the browser session, which only the five-argument constructor
      // supplies; until then the client id is empty.
      this.socketHandler = new NoOpSocketHandler(this.connection == null ? "" : ((AbstractSession)this.connection).getClientId());
      this.state = new ConnectionParamsModel();
      this.settings = ControlState.getInstance();
      this.eventHandler = new EventHandler();
   }

   public VncSession(Session clApplet, String vnc_Host, String sUrl, String clUrl, String[] args) {
      this();

      // Stays false if the pipeline lookup throws, including a ClassCastException when the
      // pipeline is not a ProxyPipeline.
      boolean v = 0 > 0;
      try {
         v = ((ProxyPipeline)clApplet.getContext().getChannel().getPipeline()).compressionLevel > 0;
      } catch (Exception e) {
      }

      // The first alias gets "y" when compression is on and "j" otherwise, so an id "abc" becomes
      // "yabc" or "jabc".
      this.tokens[0] = (v ? "y" : "j") + this.tokens[0];
      this.connection = clApplet;
      // Replaces the handler built by this() with one tagged with the browser session's client id.
      this.socketHandler = new NoOpSocketHandler(((AbstractSession)clApplet).getClientId());
      this.m_host = vnc_Host;
      this.serverUrl = sUrl;
      this.clientUrl = clUrl;
      this.extraArgs = args;
      // start() may hand the browser an error script before run() builds the connection.
      this.vncClient = new RemoteSession(this);
   }

   public final NoOpSocketHandler getSocketHandler() {
      return this.socketHandler;
   }

   @Override
   public final Session getSession() {
      return this.connection;
   }

   public final void start(String[] argv) {
      StringBuffer result = new StringBuffer();
      // Each long option has value 0 and no case below handles 0, so long options are accepted and
      // skipped.
      LongOpt[] opts = new LongOpt[]{new LongOpt("debug_key", 0, (StringBuffer)null, 0), new LongOpt("debug_hex", 0, (StringBuffer)null, 0), new LongOpt("no_paste_hack", 0, (StringBuffer)null, 0), new LongOpt("log4j_config", 1, result, 0), new LongOpt("packet_tools", 0, (StringBuffer)null, 0), new LongOpt("quiet_alt", 0, result, 0), new LongOpt("no_remap_hash", 0, (StringBuffer)null, 0), new LongOpt("no_encryption", 0, (StringBuffer)null, 0), new LongOpt("use_rdp4", 0, (StringBuffer)null, 0), new LongOpt("use_ssl", 0, (StringBuffer)null, 0), new LongOpt("enable_menu", 0, (StringBuffer)null, 0), new LongOpt("console", 0, (StringBuffer)null, 0), new LongOpt("load_licence", 0, (StringBuffer)null, 0), new LongOpt("save_licence", 0, (StringBuffer)null, 0), new LongOpt("persistent_caching", 0, (StringBuffer)null, 0)};
      // Every letter except b takes an argument; f's argument is optional (double colon). Letters
      // without a case below are parsed and ignored.
      String hashopts = "bc:d:f::g:k:l:m:n:p:v:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:0:1:2:3:4:5:6:7:8:9:$:";
      Getopt parse = new Getopt("properJavaRDP", argv, hashopts, opts);

      int c;
      while((c = parse.getopt()) != -1) {
         // Cases match option characters by char code: 49 '1', 52 '4', 55 '7', 66 'B', 69 'E', 70
         // 'F', 71 'G', 73 'I', 75 'K', 76 'L', 78 'N', 80 'P', 81 'Q', 82 'R', 86 'V', 103 'g',
         // 104 'h', 109 'm'.
         switch(c) {
         case 49:
            this.clipMode = parse.getOptarg();
            break;
         case 52:
            String t = parse.getOptarg();
            // Only "yes", in any case, enables IE handling; any other value turns it off.
            this.ieMode = t.equalsIgnoreCase("yes");
            if (this.ieMode) {
               Logger.log("IE10+ handling activated", this.socketHandler);
            }
            break;
         case 55:
            t = parse.getOptarg();
            // Substring test, so the flag is found anywhere in the argument; once set it is not
            // cleared here.
            if (t.indexOf("binarycompat=true") >= 0) {
               this.binaryCompat = true;
            }
            break;
         case 66:
            t = parse.getOptarg().toLowerCase();
            // Lower-cased prefix test, so "YES" and "yes1" both enable clipboard sync.
            this.clipboardSync = t.startsWith("yes");
            break;
         case 69:
            t = parse.getOptarg();
            // Exact, case-sensitive "auto" takes the server-wide default charset; any other value is
            // stored as given.
            if (t.equals("auto")) {
               t = ProxyServer.defaultCharset;
            }

            this.clipText = t;
            Logger.log("Clip conversation for ansi text set to: " + this.clipText, this.socketHandler);
            break;
         case 70:
            this.clipboardTransfer = parse.getOptarg().equalsIgnoreCase("yes");
            break;
         case 71:
            this.localCursor = parse.getOptarg().equalsIgnoreCase("yes");
            break;
         case 73:
            // Sets cursorEnabled whatever the argument says.
            this.cursorEnabled = true;
            break;
         case 75:
            this.mobileBrowser = parse.getOptarg().equalsIgnoreCase("yes");
            Logger.log("Mobile browser", this.socketHandler);
            break;
         case 76:
            // The lower-cased argument is split at the first ':' into type and target. For
            // example, "a-b:x" gives type "a-b" and target "x"; without a colon the target keeps
            // its previous value.
            int sepPos = (t = parse.getOptarg().toLowerCase()).indexOf(":");
            if (sepPos >= 0) {
               this.gatewayTarget = t.substring(sepPos + 1);
               t = t.substring(0, sepPos);
            }

            this.gatewayType = t;
            // Except for the three reserved names, hyphens are replaced with underscores when one
            // appears past the first character, and names shorter than four characters are
            // doubled. For example, "a-b" becomes "a_b" and then "a_b_a_b".
            if (t.length() > 0 && !t.equals("as_browser") && !t.equals("as_gateway") && !t.equals("as_portal")) {
               if (t.indexOf("-") > 0) {
                  t = ChannelUtil.replaceAll(t, "-", "_");
               }

               if (t.length() < 4 && t.length() > 0) {
                  t = t + "_" + t;
               }

               this.gatewayType = t;
            }

            t = this.gatewayTarget;
            // The target gets the same normalization as the type, so "x" becomes "x_x".
            if (t.length() > 0 && !t.equals("as_browser") && !t.equals("as_gateway") && !t.equals("as_portal")) {
               if (t.indexOf("-") > 0) {
                  t = ChannelUtil.replaceAll(t, "-", "_");
               }

               if (t.length() < 4 && t.length() > 0) {
                  t = t + "_" + t;
               }

               this.gatewayTarget = t;
            }
            break;
         case 78:
            this.numlockSync = parse.getOptarg().equalsIgnoreCase("yes");
            Logger.log("Handle numlock: " + this.numlockSync, this.socketHandler);
            break;
         case 80:
            this.pointerLocal = parse.getOptarg().equalsIgnoreCase("yes");
            break;
         case 81:
            // Idle movements stay on unless the argument is exactly "no", in any case.
            this.idleMovements = !parse.getOptarg().equalsIgnoreCase("no");
            if (!this.idleMovements) {
               Logger.log("Idle movements disabled!", this.socketHandler);
            }
            break;
         case 82:
            this.resizeRemote = parse.getOptarg().equalsIgnoreCase("yes");
            break;
         case 86:
            this.viewOnly = parse.getOptarg().equalsIgnoreCase("yes");
            break;
         case 103:
            // format: ...;<x>:<y>y<zoomX>:<zoomY>:<top>&<left>:<bottom>
            String extr = parse.getOptarg();
            // Only text after the first ';' is used. For example, "x;10:20y2:3:5&6:7" gives
            // xOffset 10, yOffset 20, zoomX 2, zoomY 3, topMargin 5, leftMargin 6 and bottomMargin
            // 7.
            sepPos = extr.indexOf(";");
            if (sepPos >= 0) {
               extr = extr.substring(sepPos + 1);
               sepPos = extr.indexOf("y");
               if (sepPos >= 0) {
                  try {
                     String offset = extr.substring(0, sepPos);
                     String zoom = extr.substring(sepPos + 1);
                     sepPos = offset.indexOf(":");
                     if (sepPos >= 0) {
                        this.xOffset = Integer.parseInt(offset.substring(0, sepPos));
                        this.yOffset = Integer.parseInt(offset.substring(sepPos + 1));
                     }

                     sepPos = zoom.indexOf(":");
                     if (sepPos >= 0) {
                        this.zoomX = Integer.parseInt(zoom.substring(0, sepPos));
                        zoom = zoom.substring(sepPos + 1);
                        sepPos = zoom.indexOf(":");
                        if (sepPos >= 0) {
                           this.zoomY = Integer.parseInt(zoom.substring(0, sepPos));
                           zoom = zoom.substring(sepPos + 1);
                           sepPos = zoom.indexOf(":");
                           if (sepPos >= 0) {
                              extr = zoom.substring(0, sepPos);
                              String[] parts = new String[]{"0", "0"};
                              int ampPos = extr.indexOf("&");
                              if (ampPos >= 0) {
                                 parts[0] = extr.substring(0, ampPos);
                                 parts[1] = extr.substring(ampPos + 1);
                              } else {
                                 // Without '&' the single value becomes the left margin and the
                                 // top margin is 0.
                                 parts[1] = extr;
                              }

                              this.topMargin = Integer.parseInt(parts[0]);
                              this.leftMargin = Integer.parseInt(parts[1]);
                              this.bottomMargin = Integer.parseInt(zoom.substring(sepPos + 1));
                           }
                        }
                     }
                  } catch (Exception e) {
                  }
               }
            }
            break;
         case 104:
            this.hostKeys = !parse.getOptarg().equalsIgnoreCase("no");
            break;
         case 109:
            extr = parse.getOptarg();
            sepPos = extr.indexOf(":");
            // The port is taken after the first ':' only when it is non-empty, so "h:5901" gives
            // "5901" and "h:" changes nothing.
            if (sepPos >= 0 && sepPos + 1 < extr.length()) {
               this.portOverride = extr.substring(sepPos + 1);
            }
         }
      }

      // The last argument is the target. For example, "srv:5901@gw" sets m_host to "gw", host
      // "srv" and port "5901"; without a colon the port is 5900.
      String vnc = argv[argv.length - 1];
      int posAt = vnc.indexOf("@");
      if (posAt >= 0) {
         this.m_host = vnc.substring(posAt + 1);
         vnc = vnc.substring(0, posAt);
      }

      posAt = vnc.indexOf(":");
      String portStr = "5900";
      if (posAt >= 0) {
         portStr = vnc.substring(posAt + 1);
         vnc = vnc.substring(0, posAt);
      }

      if (vnc.length() > 0) {
         // Non-empty host names are passed through ProxyServer.toPunycode before the list
         // comparisons below.
         vnc = ProxyServer.toPunycode(vnc);
      }

      // The override is applied before the host checks, so the checks below see the final port.
      if (this.portOverride.length() > 0) {
         portStr = this.portOverride;
      }

      // Holds a browser script that reports a refused target; it is queued only after
      // initialization.
      String redir = "";

      try {
         int posx = -1;
         String allowed = ProxyServer.rdpAllowedList;
         // The allow-list branch runs only when rdpAllowedList is longer than one character.
         // Entries are ';'-separated, as host or host:port, and the default host:port is prepended
         // to the list.
         if (allowed.length() > 1) {
            String checkList = ";" + ProxyServer.defaultHost + ":" + ProxyServer.defaultPort + ";" + allowed;
            String hostList = ";" + this.allowedHosts;
            // host is neither in the global allow list nor in this session's allowed hosts
            if (checkList.indexOf(";" + vnc + ":" + portStr + ";") < 0 && checkList.indexOf(";" + vnc + ";") < 0 && (!ProxyServer.restrictHosts || this.allowedHosts.length() <= 0 || (posx = hostList.indexOf(";" + vnc + ":" + portStr + ";")) < 0 && (posx = hostList.indexOf(";" + vnc + ";")) < 0)) {
               // With intranet checking, an unlisted host can still pass by its resolved address.
               // Without it, any unlisted host other than the default is swapped for the default
               // host and port, with the error script's flag set to true.
               if (ProxyServer.checkIntranet) {
                  boolean refuse = false;
                  String pos = "";
                  boolean isResolved = true;

                  try {
                     pos = InetAddress.getByName(vnc).getHostAddress();
                  } catch (Exception e) {
                     // pos stays empty so no prefix test matches, and isResolved being false
                     // suppresses the error script below.
                     refuse = true;
                     isResolved = false;
                     Logger.log("VNC host name not resolvable: " + e.getMessage(), this.socketHandler);
                  }

                  // only private and local address ranges are accepted
                  if (!ChannelUtil.matchesPrefix(pos, "10.", 1) && !ChannelUtil.matchesPrefix(pos, "127.", 1) && !ChannelUtil.matchesPrefix(pos, "192.168.", 2) && !ChannelUtil.matchesPrefix(pos, "169.254.", 2) && !ChannelUtil.isPrivateAddress(pos)) {
                     if (ChannelUtil.matchesPrefix(pos, "172.", 1)) {
                        String pos2x = pos.substring(4);
                        posAt = pos2x.indexOf(".");
                        if (posAt >= 0) {
                           try {
                              int clamp = Integer.parseInt(pos2x.substring(0, posAt));
                              if (clamp <= 15 || clamp >= 32) {
                                 refuse = true;
                              }
                           } catch (Exception e) {
                              refuse = true;
                           }
                        } else {
                           refuse = true;
                        }
                     } else {
                        refuse = true;
                     }
                  }

                  // The default host itself is never redirected, even when refused.
                  if (refuse && !ProxyServer.defaultHost.equals(vnc)) {
                     vnc = ProxyServer.defaultHost;
                     portStr = "" + ProxyServer.defaultPort;
                     if (isResolved) {
                        redir = "W.onRdpServerError(false);";
                        Logger.log("VNC server out of allowed intranet range!", this.socketHandler);
                     }
                  }
               } else if (!ProxyServer.defaultHost.equals(vnc)) {
                  vnc = ProxyServer.defaultHost;
                  portStr = "" + ProxyServer.defaultPort;
                  redir = "W.onRdpServerError(true);";
               }
            } else if (posx >= 0 && (!ChannelUtil.matchesPrefix(vnc, "127.", 1) && !ProxyServer.defaultHost.equals(vnc) || !portStr.equals("" + ProxyServer.defaultPort))) {
               vnc = ProxyServer.defaultHost;
               portStr = "" + ProxyServer.defaultPort;
               Logger.log("VNC server seems to be equal on same host, changed to local to avoid security issue.", this.socketHandler);
            }
         } else if (ProxyServer.checkIntranet) {
            boolean refuse = false;
            String pos = "";
            boolean isResolved = true;

            try {
               pos = InetAddress.getByName(vnc).getHostAddress();
            } catch (Exception e) {
               refuse = true;
               isResolved = false;
               Logger.log("VNC host name not resolvable: " + e.getMessage(), this.socketHandler);
            }

            // only private and local address ranges are accepted
            if (!ChannelUtil.matchesPrefix(pos, "10.", 1) && !ChannelUtil.matchesPrefix(pos, "127.", 1) && !ChannelUtil.matchesPrefix(pos, "192.168.", 2) && !ChannelUtil.matchesPrefix(pos, "169.254.", 2) && !ChannelUtil.isPrivateAddress(pos)) {
               if (ChannelUtil.matchesPrefix(pos, "172.", 1)) {
                  String pos2x = pos.substring(4);
                  posAt = pos2x.indexOf(".");
                  if (posAt >= 0) {
                     try {
                        int clamp = Integer.parseInt(pos2x.substring(0, posAt));
                        if (clamp <= 15 || clamp >= 32) {
                           refuse = true;
                        }
                     } catch (Exception e) {
                        refuse = true;
                     }
                  } else {
                     refuse = true;
                  }
               } else {
                  refuse = true;
               }
            }

            if (refuse && !ProxyServer.defaultHost.equals(vnc)) {
               vnc = ProxyServer.defaultHost;
               portStr = "" + ProxyServer.defaultPort;
               if (isResolved) {
                  redir = "W.onRdpServerError(false);";
                  Logger.log("VNC server out of allowed intranet range!", this.socketHandler);
               }
            }
         }
      } catch (Exception e) {
      }

      // Cleared before run(), which passes !ready (true) to ConnectionConfig and ready (false) to
      // ViewerOptions.
      this.ready = false;
      OptionParser options = new OptionParser();
      options.addOption("help", (String)null, "");
      options.addOption("host", "127.0.0.1", "");
      options.addOption("port", "5900", "");
      options.addOption("password", (String)null, "");
      options.addOption("ShowControls", "No", "");
      options.addOption("ViewOnly", (String)null, "");
      options.addOption("AllowClipboardTransfer", (String)null, "");
      options.addOption("RemoteCharset", (String)null, "");
      options.addOption("ShareDesktop", (String)null, "");
      options.addOption("AllowCopyRect", (String)null, "");
      options.addOption("Encoding", "ZRLE", "");
      options.addOption("CompressionLevel", "2", "");
      options.addOption("JpegImageQuality", "9", "");
      options.addOption("LocalPointer", (String)null, "");
      options.addOption("ConvertToASCII", (String)null, "");
      options.addOption("ColorDepth", (String)null, "");
      options.addOption("ScalingFactor", (String)null, "");
      options.addOption("FullScreen", (String)null, "");
      options.addOption("sshHost", "", "");
      options.addOption("sshPort", "0", "");
      options.addOption("sshUser", "", "");
      options.addOption("AllowAppletInteractiveConnections", (String)null, "");
      options.addOption("v", (String)null, "");
      options.addOption("vv", (String)null, "");
      // Only host and port are supplied; every other option keeps the default registered above.
      String[] args = new String[]{"-host=" + vnc, "-port=" + portStr};
      options.parse(args);
      // The returned handle is kept for run() to pass to config.configure.
      this.sessionHandle = ClientInitializer.initialize(options, this.state, this.settings, this.eventHandler);
      this.password = options.getValue("password");
      if (redir.length() > 0) {
         try {
            this.vncClient.queueOrFlush(redir);
         } catch (Exception e) {
         }
      }

      // start() returns only after run() finishes, so it blocks its caller for the whole session.
      this.run();
   }

   public final void disconnect() {
      // The connection is closed under connectionLock on every call. The rest of the teardown runs
      // once: the first call sets shutdown, and later calls return early.
      synchronized(this.connectionLock) {
         if (this.connection != null) {
            this.connection.close();
         }

         if (this.shutdown) {
            return;
         }

         this.shutdown = true;
      }

      this.closed = true;
      Logger.log("APPLICATION CLOSED", this.socketHandler);
      if (this.config != null) {
         this.config.stop();
      }

      this.reconnecting = false;
      if (this.vncClient != null) {
         this.vncClient.close();
         this.vncClient = null;
      }

      this.connection = null;
   }

   public final void handleAuthState() {
      // Called every second by ConnectionWatcher. On the first call where the config's
      // ProtocolConnection has an AuthState, it adopts that AuthState and attaches this session
      // with clipText.
      if (this.authState == null) {
         if (this.config != null && this.config.connection != null && this.config.connection instanceof ProtocolConnection) {
            ProtocolConnection conn = (ProtocolConnection)this.config.connection;
            if (conn.authState != null) {
               this.authState = conn.authState;
               this.authState.attach(this, this.clipText);
               // Once the auth state is active or a stop is requested, closed ends the watcher
               // loop. Only the active case without a stop sets reconnecting and sends any pending
               // script.
               if (conn.authState.active || conn.authState.stopRequested) {
                  this.closed = true;
                  if (conn.authState.stopRequested) {
                     return;
                  }

                  this.reconnecting = true;
                  String js = this.pendingScript;
                  // pendingScript is cleared before sending, so the script is attempted once even
                  // if queueOrFlush throws.
                  this.pendingScript = "";
                  if (js.length() > 0) {
                     try {
                        this.vncClient.queueOrFlush(js);
                     } catch (Exception e) {
                     }
                  }
               }
            }
         }
      } else if (this.authState.active || this.authState.stopRequested) {
         this.closed = true;
         if (this.authState.stopRequested) {
            return;
         }

         this.reconnecting = true;
         // Same handling as the first-attach branch, for an auth state adopted on an earlier call.
         String js = this.pendingScript;
         this.pendingScript = "";
         if (js.length() > 0) {
            try {
               this.vncClient.queueOrFlush(js);
            } catch (Exception e) {
            }
         }
      }

   }

   @Override
   public final void run() {
      // After start(), !ready is true, because start() clears ready before calling run().
      this.config = new ConnectionConfig(false, !this.ready, this);
      this.config.addModel("ConnectionParamsModel", this.state);
      ViewerOptions vo = new ViewerOptions(this.allowSelection, this.ready, this);
      this.config.setProtocolFactory(new ProtocolFactoryImpl(this.password, this.config, vo));
      this.config.configure(this.settings, this.eventHandler, this.sessionHandle);
      // The session is both parent and owner of its watcher, so the watcher polls this session.
      this.watcher = new ConnectionWatcher(this, this);
      this.runThread = Thread.currentThread();
      this.config.start();
      // Runs the watcher on this thread, blocking for up to about a minute until handleAuthState
      // sets closed.
      this.watcher.run();
      // reconnecting is set only when the auth state became active without a stop request;
      // otherwise run() cleans up and returns straight after the watcher.
      if (this.reconnecting) {
         // keep running until the session is shut down or a stop is requested
         ConnectionWatcher watcher = this.watcher;
         Object lock = new Object();
         // Checks every four seconds; shutdown set by disconnect() or the auth state's stop
         // request ends the wait.
         while (!watcher.owner.shutdown && !watcher.owner.authState.stopRequested) {
            try {
               synchronized(lock) {
                  lock.wait(4000L);
               }
            } catch (Exception e) {
            }
         }

         if (watcher.owner.authState.stopRequested) {
            // Only a stop request triggers closeConnection here.
            watcher.owner.closeConnection();
         }

         watcher.owner.authState = null;
         watcher.owner = null;
      }

      // Reset so that a later run starts with no watcher or auth state and with reconnecting
      // false.
      this.runThread = null;
      this.watcher = null;
      this.backSession = null;
      this.authState = null;
      this.reconnecting = false;
   }

   public final void reportError(Throwable ex, String addMsg) {
      if (ex != null) {
         Logger.log("VNC error: " + ex.getMessage(), this.socketHandler);
      }

      // The browser script is sent only when ex has a non-null message and a connection exists.
      if (ex != null && this.connection != null && ex.getMessage() != null) {
         String infoMsg = ex.getMessage();
         // Quotes in both messages become spaces, so they cannot end the JavaScript string
         // literal; for example, it's "x" becomes it s  x .
         infoMsg = ChannelUtil.replaceAll(infoMsg, "\"", " ");
         infoMsg = ChannelUtil.replaceAll(infoMsg, "'", " ");
         if (addMsg != null) {
            addMsg = ChannelUtil.replaceAll(addMsg, "\"", " ");
            addMsg = ChannelUtil.replaceAll(addMsg, "'", " ");
         }

         try {
            // The escaped \r\n in the Java source puts a literal backslash sequence into the
            // script, so the browser string gets a line break between the two messages.
            String js = "W.failedNLA(\"VNC ERROR\", \"" + (addMsg != null ? addMsg : "") + "\\r\\n" + infoMsg + "\", 5, 1);";
            this.connection.sendScript(js, false);
         } catch (Exception e) {
         }
      }
   }

   @Override
   public final void exitWithReason(String message) {
      // exitLock and exited let only the first call log and close; later calls return at once.
      synchronized(this.exitLock) {
         if (this.exited) {
            return;
         }

         this.exited = true;
      }

      Logger.log("Exit vnc client by reason: " + message, this.socketHandler);
      this.closeConnection();
   }

   public final void closeConnection() {
      // The config is stopped and nulled before disconnect(), so disconnect's own config.stop is
      // skipped.
      if (this.config != null) {
         this.config.setRunning(false);
         this.config.stop();
         this.config = null;
      }

      this.disconnect();
   }

   @Override
   public final boolean isActive() {
      // Reports reconnecting, which handleAuthState sets once the auth state is active.
      return this.reconnecting;
   }

   @Override
   public final void setActive(boolean active) {
      // Forwards to resendState regardless of the flag.
      this.vncClient.resendState();
   }

   @Override
   public final void setPort(int port) {
      // Forwards to wakeWaiters regardless of the port value.
      this.vncClient.wakeWaiters();
   }

   @Override
   public final void setHost(String host) {
      // The host string goes to queueOrFlush, the same call used to send browser scripts.
      this.vncClient.queueOrFlush(host);
   }

   @Override
   public final String getUser() {
      // getUser returns the server URL given to the constructor, and getPassword returns the
      // client URL.
      return this.serverUrl;
   }

   @Override
   public final String getPassword() {
      return this.clientUrl;
   }

   public final void setLocalUser(String newName) {
      this.localUser = newName;
   }

   public final void setCredentials(String rempw, String method, String path) {
      // paramLock makes the three assignments appear together: rempw is stored as remoteUser,
      // method as paramValue and path as paramExtra.
      synchronized(this.paramLock) {
         this.remoteUser = rempw;
         this.paramValue = method;
         this.paramExtra = path;
      }
   }

   public final String getLocalUser() {
      return this.localUser;
   }

   public final String getRemoteUser() {
      return this.remoteUser;
   }

   @Override
   public final String[] getAliases() {
      return this.tokens;
   }

   public final String getRemoteCredential() {
      // Returns the stored path only when both it and the remote user are non-empty; otherwise it
      // returns an empty string.
      return this.remoteUser.length() > 0 && this.paramExtra.length() > 0 ? this.paramExtra : "";
   }

   public final String getLocalCredential() {
      // Same rule as getRemoteCredential, keyed on the local user instead.
      return this.localUser.length() > 0 && this.paramExtra.length() > 0 ? this.paramExtra : "";
   }

   @Override
   public final String getName2() {
      return this.defaultName2;
   }

   @Override
   public final String getPath() {
      return this.paramExtra;
   }

   /**
    * VNC logs on without a Windows domain.
    */
   @Override
   public final String getLogonDomain() {
      return "";
   }

   public final void saveRemoteUser() {
      // remoteUser is passed to ProxyServer.ensureDirectory only when both it and the path are
      // non-empty.
      if (this.remoteUser.length() > 0 && this.paramExtra.length() > 0) {
         ProxyServer.ensureDirectory(this.remoteUser);
      }

   }
}
