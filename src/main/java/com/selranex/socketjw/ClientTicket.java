/*
 * Boots a proxy service and keeps the per-request tickets that link HTTP requests to its WebSocket
 * handling. The static startServer runs the whole startup under one lock, in this order: it may
 * hand off to a child JVM, edits the JVM's TLS and JCE settings, repairs the html5 settings and
 * language files, parses positional arguments into ProxyServer's static fields, starts a loopback
 * web server, builds the allowed-target list and keys, and opens the listeners before a self-test.
 * buildCgiRoutes turns a system property and cgi_req.bin into a map of CGI forwarding entries.
 * Each ClientTicket instance is entered under a random key in WebSocketHandler.clientsByCookie by
 * createTicket, and optionally under a second key in clientsByTab by registerTicket. The two
 * removal methods take it out again, using a shared lock and closed flags so that only one caller
 * performs each removal.
 */
package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Security;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import com.Clock;
import com.Hasher;
import com.IconEncoder;
import com.Logger;
import com.selranex.socketjw.proxy.ProxyAuthHandler;
import com.selranex.socketjw.proxy.ProxyRoute;

public class ClientTicket
{
	/**
	 * Each ticket has its own clock, used to stamp holdTime and deleteTime and to measure the
	 * expiry windows against them.
	 */
	private Clock clock = Clock.create();
	/**
	 * Set once in the constructor; the holder-side freshness and expiry checks subtract it from
	 * the current synced milliseconds.
	 */
	private long holdTime = 0;
	/**
	 * Stays 0 until registerTicket stamps it. Every collision retry stamps it again, so it marks
	 * the moment of the successful insert.
	 */
	private long deleteTime = 0;
	/**
	 * Key under which the ticket sits in clientsByCookie: a random id with the sequence number
	 * appended. createTicket replaces it when that key is already taken.
	 */
	private String holderKey;

	private String charset;
	private String sessionId = "";
	private String cgiPath = "";
	private String serverHost = "";
	private String cgiBase = "";
	/**
	 * The two closed flags are set under lock by the removal methods and read without it by
	 * isHolderOpen and isDeleteOpen. A flag goes back to false when its map removal fails.
	 */
	private boolean holderClosed = false;
	private boolean deleteClosed = false;
	/**
	 * Guards only the test-and-set of the two closed flags; the map removals themselves run
	 * outside it.
	 */
	private Object lock = new Object();
	/**
	 * Empty until registerTicket assigns the key used in clientsByTab. Removing an unregistered
	 * ticket from that map fails, which resets the flag.
	 */
	private String deleteKey = "";
	/**
	 * Appended to every random id generated for this ticket, so keys for different sequence
	 * numbers differ in their suffix.
	 */
	private int sequence = 0;
	
	private String requestLine = "";
	private String httpMethod = "";
	private String queryString = "";
	private String referer = "";
	private String userAgent = "";
	private String cookie = "";
	private String acceptHeader = "";
	private String contentType = "";
	private String origin = "";
	private String authorization = "";
	private String pathInfo = "";
	private String remoteIp = "";
	private String relativePath = "";

	/**
	 * Runs the complete startup under ProxyServer.startupLock, so a second caller waits until the
	 * first has finished. The order matters: the child-process decision comes before logging, TLS
	 * properties are edited before the SSL layer is set up, and all arguments are parsed before
	 * the target list and listeners are built. A non-numeric port argument makes Integer.parseInt
	 * throw out of this method, because those calls are not wrapped.
	 */
	protected static void startServer(String[] args)
	{
		synchronized (ProxyServer.startupLock)
		{
			// The normalized form is written back into user.dir only when normalizing changed it.
			// Any failure while setting the property is ignored.
			ProxyServer.baseDirectory = normalizeSlashes(System.getProperty("user.dir"));
			try
			{
				if (ProxyServer.baseDirectory != null && ProxyServer.baseDirectory.length() > 0 && !ProxyServer.baseDirectory.equals(System.getProperty("user.dir")))
				{
					System.setProperty("user.dir", ProxyServer.baseDirectory);
				}
			}
			catch (Exception er1) { }

			try
			{
				// Any os.arch that lacks "86" (such as "amd64") sets both 64-bit flags. "x86" or
				// "i386" leaves them false for the probe below.
				String procArch = System.getProperty("os.arch");
				if (procArch != null && procArch.length() > 0 && procArch.indexOf("86") < 0)
				{
					ProxyServer.is64BitJvm = true;
					ProxyServer.is64BitWindows = true;
				}
				// A 32-bit JVM may still run on 64-bit Windows. That is taken as true when the
				// ProgramFiles(x86) variable exists, or when a folder named after ProgramFiles
				// plus " (x86)" exists.
				if (!ProxyServer.is64BitJvm)
				{
					String pstr = System.getenv("ProgramFiles");
					if (!(pstr != null && pstr.length() > 0))
					{
						pstr = "C:\\Program Files";
					}
					if (pstr != null && pstr.length() > 0)
					{
						String a9 = " (x86)";
						// A 32-bit process can see ProgramFiles already pointing at the "(x86)"
						// folder. The suffix is then dropped, and the existence test checks that
						// path itself.
						if (pstr.indexOf(a9) >= 0) a9 = "";
						if (System.getenv("ProgramFiles(x86)") != null || new File(pstr + a9).exists())
						{
							ProxyServer.is64BitWindows = true;
						}
					}
				}
			}
			catch (Exception e) { }
			
			// A one-element array serves as an out parameter: launchChildProcess puts the child's
			// captured output there when the launch is judged to have failed.
			String[] runError = new String[1];
			runError[0] = "";
			
			try
			{
				// When a child JVM was started and looks healthy, this process exits and the child
				// runs the startup itself. Any Throwable from the launch is swallowed, so startup
				// continues in-process.
				if (launchChildProcess(args, runError))
				{
					System.exit(0);
					return;
				}
			}
			catch (Throwable er) { }

			// Reached only by a process that did not hand off to a child, so a parent that exits
			// never opens the log.
			Logger.open();
			if (runError[0].length() > 0)
			{
				Logger.log("Error starting child process: \r\n" + runError[0] + "\r\n\r\n");
			}
			
			// javaPaths stay empty when launchChildProcess returned before probing, for example
			// with avoid_jwts_child set to true, or when it threw early.
			if (!(ProxyServer.javaPaths[0].length() <= 0 && ProxyServer.javaPaths[1].length() <= 0))
			{
				Logger.log("Java path detected > " + ProxyServer.javaPaths[0] + " > " + ProxyServer.javaPaths[1]);
			}
			else
			{
				Logger.log("Java path not detected by unknown reason");
			}
		
			System.gc();
			System.runFinalization();

			try
			{
				String allowed = "";
				String dis = Security.getProperty("jdk.tls.disabledAlgorithms");
				
				try
				{
					allowed = Security.getProperty("jdk.tls.legacyAlgorithms");
					if (allowed != null && allowed.length() > 0)
					{
						allowed = "\r\njdk.tls.legacyAlgorithms: " + allowed;
					}
					else
					{
						allowed = "";
					}
				}
				catch (Exception e) { allowed = ""; }
				
				Logger.log("jdk.tls.disabledAlgorithms: " + dis + allowed);

				// Removes SSLv3 from the disabled-algorithm list in either of its two comma
				// positions. The edit is recorded in emptyString1, and activeConnections is set to
				// 1 as the marker that the list must be rewritten.
				if (!(dis.indexOf("SSLv3, ") < 0))
				{
					dis = dis.replace("SSLv3, ", "");
					ProxyServer.emptyString1 = "SSLv3, ";
					ProxyServer.activeConnections = 1;
				}
				else if (!(dis.indexOf(", SSLv3") < 0))
				{
					dis = dis.replace(", SSLv3", "");
					ProxyServer.emptyString1 = "SSLv3, ";
					ProxyServer.activeConnections = 1;
				}
				// Strips a fixed set of further entries from the list. Example: "SSLv3, TLSv1,
				// RC4" becomes "TLSv1, RC4", then "TLSv1, RC4 " with the padding space, then
				// "DES40_CBC, TLSv1, RC4 ", then "DES40_CBC, RC4 ", and finally "DES40_CBC, RC4".
				// emptyString1 ends as "SSLv3, TLSv1, ".
				if (ProxyServer.activeConnections == 1)
				{
					String[] invalids = new String[] { "EC keySize < 224", "DH keySize < 1024", "3DES_EDE_CBC", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3", "TLSv1.4", "TLSv1.5", "TLSv1.6", "TLSv1.7", "DTLSv1.0", "DES", "anon", "NULL", "ECDH" };
					// The trailing space lets the last entry match the pattern ", X " just like
					// inner entries match "X, ". It is trimmed again after the loop.
					if (!dis.endsWith(" ")) dis = dis + " ";
					if (dis.indexOf("DES40_CBC") < 0) dis = "DES40_CBC, " + dis;
					
					for (int i = 0; i < invalids.length; i++)
					{
						// Matches are plain substrings tried in three forms: an entry followed by
						// a comma, a last entry preceded by a comma, or the whole list equal to
						// the entry. Each removed name is appended to emptyString1.
						if (!(dis.indexOf(invalids[i] + ", ") < 0))
						{
							dis = dis.replace(invalids[i] + ", ", "");
							ProxyServer.emptyString1 = ProxyServer.emptyString1 + invalids[i] + ", ";
						}
						else if (!(dis.indexOf(", " + invalids[i] + " ") < 0))
						{
							dis = dis.replace(", " + invalids[i] + " ", "");
							ProxyServer.emptyString1 = ProxyServer.emptyString1 + invalids[i] + ", ";
						}
						else if (dis.equals(invalids[i]))
						{
							dis = "";
							ProxyServer.emptyString1 = ProxyServer.emptyString1 + invalids[i] + ", ";
						}
					}
					if (dis.endsWith(" "))
					{
						dis = dis.substring(0, dis.length() - 1);
					}
				}
				// The security property is written back only when SSLv3 had been found. Otherwise
				// the JVM's list is left as it was, including the DES40_CBC entry, which is never
				// added in that case.
				if (ProxyServer.activeConnections == 1)
				{
					Security.setProperty("jdk.tls.disabledAlgorithms", dis);
					Logger.log("jdk.tls.disabledAlgorithms updated: " + dis);
				}
			}
			catch (Exception e)
			{
				Logger.log("jdk.tls.disabledAlgorithms failure: " + e.getMessage());
			}
			
			// Each TLS option is set both as a system property and as a security property, so the
			// value is present in both places the JVM may read.
			System.setProperty("jdk.tls.acknowledgeCloseNotify", "true");
			Security.setProperty("jdk.tls.acknowledgeCloseNotify", "true");
			System.setProperty("jdk.tls.ephemeralDHKeySize", "matched");
			Security.setProperty("jdk.tls.ephemeralDHKeySize", "matched");
			System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
			Security.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
			System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
			Security.setProperty("org.jboss.netty.epollBugWorkaround", "true");
	
			// Runs before the SSL layer is set up, so any lifted key-length limit applies to the
			// ciphers configured there.
			removeCryptoRestriction();
	
			// Three independent random ids; the first also appears in the startup log line below.
			ProxyServer.instanceId = ProxyServer.generateRandomId();
			ProxyServer.instanceId2 = ProxyServer.generateRandomId();
			ProxyServer.instanceId3 = ProxyServer.generateRandomId();

			Logger.log("Version: v8.232" + " >>> " + ProxyServer.instanceId + " >>> Java: " + System.getProperty("java.version") + " (" + ProxyServer.javaVersionNumber + ")=" + (ProxyServer.is64BitJvm ? "64bit" : "32bit") + " on " + (ProxyServer.is64BitWindows ? "Windows64 bit" : "Windows32 bit") + " (" + System.getProperty("os.name") + ")" + (NSIOServerSecond.instanceMode == 2 ? " - child instance" : "") );
		
			System.gc();
			System.runFinalization();
			
			// Called after the disabled-algorithm and other TLS properties are set, so SSL setup
			// sees the edited values.
			ProxyServer.initSslLayer();
		
			ProxyServer.defaultCharset = Charset.defaultCharset().name();
			Logger.log("Default charset: " + ProxyServer.defaultCharset);
			
			String tdir = ProxyServer.getAppDirectory();
			String sep = ProxyServer.fileSeparator;
			
			// When the application directory has no path segment with that name, serviceName is
			// replaced. serviceName prefixes the names of the threads started below.
			if (tdir.toLowerCase().indexOf(sep + "tsplus" + sep) < 0)
			{
				ProxyServer.serviceName = "webservice@mail.example";
			}
			
			CredentialCache.initialize(true);
			ChannelUtil.initialize();
			ProxyServer.startClock = Clock.create();
			
			if (!ProxyServer.skipPrinterUpdate)
			{
				try
				{
					new Thread(new PrinterDriverPatcher(), ProxyServer.serviceName + " Printer update thread").start();
				}
				catch (Throwable er)
				{
					Logger.log("Thread error10: " + er.getMessage() + " " + er.toString());
				}
			}
			
			// Unless skipHookActivation is set, requestStop(true) is called on the hook before it
			// is wrapped in a thread and registered with the runtime.
			if (ProxyServer.shutdownHook != null)
			{
				if (!ProxyServer.skipHookActivation)
				{
					ProxyServer.shutdownHook.requestStop(true);
				}
				ProxyServer.shutdownHook.thread = new Thread(ProxyServer.shutdownHook, "Shutdown-hook");
				Runtime.getRuntime().addShutdownHook(ProxyServer.shutdownHook.thread);
			}
			
			if (ProxyServer.gcStarter != null)
			{
				try
				{
					new Thread(ProxyServer.gcStarter, ProxyServer.serviceName + " GC start Thread").start();
				}
				catch (Exception e) { }
			}
	
			if (ProxyServer.clientCloser != null)
			{
				// The client-closing thread gets maximum priority. A failure to start it is
				// ignored.
				Thread t = new Thread(ProxyServer.clientCloser, ProxyServer.serviceName + " clientClose Thread");
				t.setPriority(Thread.MAX_PRIORITY);
				try
				{
					t.start();
				}
				catch (Exception e) { }
			}
	
			// Sets up the temp folder and java.io.tmpdir before ImageIO and later file work rely
			// on them.
			setupTempDir();
		
			try
			{
				String bag = System.getProperty("allowImageIOCache");
				// ImageIO's disk cache stays on only when the allowImageIOCache property is
				// exactly "yes".
				if (!(bag != null && bag.length() > 0 && bag.equals("yes")))
				{
					ImageIO.setUseCache(false);
				}
			}
			catch (Exception er) { }
			
			try
			{
				// The default cursor image is read from the classpath. On any failure, loadedImage
				// is null and only a log line records it.
				ProxyServer.loadedImage = ImageIO.read(ProxyServer.class.getResourceAsStream("/keymaps/default.png"));
			}
			catch (Exception e)
			{
				ProxyServer.loadedImage = null;
				Logger.log("Failed to load default cursor!");
			}
			
			// dirpath.bin can force the web subfolder. A UTF-8 file has its BOM bytes and any
			// U+FEFF stripped, and a UTF-16 file has its BOM stripped. Any other content loses
			// leading characters outside printable ASCII 32..126, so stray bytes before the path
			// are dropped.
			File mfile = new File(ProxyServer.getAppDirectory() + "dirpath.bin");
			if (mfile.exists())
			{
				String tag = ChannelUtil.readFile(ProxyServer.getAppDirectory() + "dirpath.bin");
				if (tag.startsWith(ChannelUtil.utf8Bom))
				{
					tag = ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory() + "dirpath.bin");
					while(tag.startsWith(ChannelUtil.utf8Bom))
					{
						tag = tag.substring(3);
					}
					while(tag.length() > 0 && (tag.charAt(0) == '\ufeff'))
					{
						tag = tag.substring(1);
					}
				}
				else if (tag.startsWith(ChannelUtil.utf16Bom))
				{
					tag = ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory() + "dirpath.bin");
					while(tag.startsWith(ChannelUtil.utf16Bom))
					{
						tag = tag.substring(2);
					}
				}
				else
				{
					while(tag.length() > 0 && !((int)tag.charAt(0) > 31 && (int)tag.charAt(0) < 127))
					{
						tag = tag.substring(1);
					}
				}
				if (tag.length() > 0)
				{
					new File(tag);
					// The subfolder is kept twice: normalized as a file path in
					// defaultPrinterName, and with backslashes turned into forward slashes for URL
					// use in subfolderUrlPath.
					ProxyServer.defaultPrinterName = ProxyServer.normalizePath(tag);
					ProxyServer.subfolderUrlPath = ChannelUtil.replaceAll(ProxyServer.defaultPrinterName, "\\", "/");
					Logger.log("Forced subfolder by file: " + ProxyServer.defaultPrinterName);
				}
			}
			try
			{
				// A -Ddirpath system property is applied after the file, so it wins over
				// dirpath.bin.
				String mpath = System.getProperty("dirpath");
				if (mpath != null && mpath.length() > 0)
				{
					new File(mpath);
					ProxyServer.defaultPrinterName = ProxyServer.normalizePath(mpath);
					ProxyServer.subfolderUrlPath = ChannelUtil.replaceAll(ProxyServer.defaultPrinterName, "\\", "/");
					Logger.log("Forced subfolder by -Ddirpath: " + ProxyServer.defaultPrinterName);
				}
			}
			catch (Exception er) { }
			// Collapses doubled separators once and removes every trailing separator, so later
			// code can join with sep + name without producing "\\".
			ProxyServer.baseDirectory = ProxyServer.baseDirectory.replace("\\\\", "\\");
			ProxyServer.baseDirectory = ProxyServer.baseDirectory.replace("//", "/");
			while (ProxyServer.baseDirectory.endsWith(sep))
			{
				ProxyServer.baseDirectory = ProxyServer.baseDirectory.substring(0, ProxyServer.baseDirectory.length() - 1);
			}
			try
			{
				String t = System.getProperty("java.io.tmpdir");
				if (t != null && t.length() > 0)
				{
					Logger.log("TEMP folder: " + t);
				}
			}
			catch (Exception e) { }
			try
			{
				// The three optional system properties lockconfig, cginame and multicerts replace
				// their defaults only when non-empty.
				String trdt = System.getProperty("lockconfig");
				if (trdt != null && trdt.length() > 0)
				{
					ProxyServer.lockConfig = trdt;
				}
			}
			catch (Exception e) { }
			try
			{
				String trdt = System.getProperty("cginame");
				if (trdt != null && trdt.length() > 0)
				{
					ProxyServer.cgiRoot = trdt;
				}
			}
			catch (Exception e) { }
			try
			{
				String trdt = System.getProperty("multicerts");
				if (trdt != null && trdt.length() > 0)
				{
					ProxyServer.multicertsName = trdt;
				}
			}
			catch (Exception e) { }
			// Forces cgiRoot into the form "/name/"; for example "cgi-bin" becomes "/cgi-bin/".
			if (!ProxyServer.cgiRoot.startsWith("/"))
			{
				ProxyServer.cgiRoot = "/" + ProxyServer.cgiRoot;
			}
			if (!ProxyServer.cgiRoot.endsWith("/"))
			{
				ProxyServer.cgiRoot = ProxyServer.cgiRoot + "/";
			}
			try
			{
				// The byte form drops the leading slash and is encoded as Cp1252, falling back to
				// the default charset. It is built only when cgiRoot is longer than two
				// characters, so a bare "/" or "//" leaves the byte fields untouched.
				if (ProxyServer.cgiRoot.length() > 2)
				{
					ProxyServer.cgiBinBytes = ProxyServer.cgiRoot.substring(1).getBytes("Cp1252");
					ProxyServer.cgiPathBytes = ProxyServer.cgiBinBytes;
				}
			}
			catch (Exception e)
			{
				if (ProxyServer.cgiRoot.length() > 2)
				{
					ProxyServer.cgiBinBytes = ProxyServer.cgiRoot.substring(1).getBytes();
					ProxyServer.cgiPathBytes = ProxyServer.cgiBinBytes;
				}
			}
			
			try
			{
				// wwwroot gives how many trailing directory levels of the base directory form the
				// web root. Example with base "C:\a\b\c\d" and wwwroot 2: five tokens minus two
				// leaves three, which is more than one. baseDirectory becomes "C:\a\b", p1 becomes
				// "c\d", fullCgiRoot gains "c/d/", and the subfolder becomes "c\d" joined with the
				// old subfolder. A non-numeric value throws inside the try and is ignored.
				String wroot = System.getProperty("wwwroot");
				if (wroot != null && wroot.length() > 0)
				{
					String baseDirectory = ProxyServer.getBaseDirectory();
					int p = Integer.parseInt(wroot);
					String[] toks;
					if (p > 0 && (toks = ChannelUtil.split(baseDirectory, sep.charAt(0))).length - p > 1)
					{
						int i = 0;
						String p0 = "";
						for (; i < toks.length - p; i++)
						{
							p0 = p0 + toks[i] + sep;
						}
						while (p0.endsWith(sep)) p0 = p0.substring(0, p0.length() - 1);
						ProxyServer.baseDirectory = p0;
						String p1 = "";
						for (; i < toks.length; i++)
						{
							p1 = p1 + toks[i] + sep;
							ProxyServer.fullCgiRoot = ProxyServer.fullCgiRoot + toks[i] + "/";
						}
						while (p1.endsWith(sep)) p1 = p1.substring(0, p1.length() - 1);
						ProxyServer.defaultPrinterName = ProxyServer.normalizePath(p1 + "/" + ProxyServer.defaultPrinterName);
						ProxyServer.subfolderUrlPath = ChannelUtil.replaceAll(ProxyServer.defaultPrinterName, "\\", "/");
						ProxyServer.webRootFolder = ProxyServer.normalizePath(p1);
						ProxyServer.webRootFolderPath = ProxyServer.webRootFolder + sep;
						Logger.log("Forced subfolder on path: " + ProxyServer.defaultPrinterName);
					}
				}
			}
			catch (Exception e) { }
			// Builds the full CGI root from the web-root prefix and cgiRoot. For example "c/d/"
			// plus "/cgi-bin/" gives "/c/d/cgi-bin/". When no prefix was set, it equals cgiRoot.
			if (ProxyServer.fullCgiRoot.length() > 0 && ProxyServer.fullCgiRoot.endsWith("/"))
			{
				ProxyServer.fullCgiRoot = ProxyServer.fullCgiRoot.substring(0, ProxyServer.fullCgiRoot.length() - 1);
			}
			ProxyServer.fullCgiRoot = ProxyServer.fullCgiRoot + ProxyServer.cgiRoot;
			if (!ProxyServer.fullCgiRoot.startsWith("/"))
			{
				ProxyServer.fullCgiRoot = "/" + ProxyServer.fullCgiRoot;
			}
			// When a prefix exists, only cgiPathBytes switches to the long form. cgiBinBytes keeps
			// the short "cgi-bin/" form encoded above.
			if (!ProxyServer.fullCgiRoot.equals(ProxyServer.cgiRoot))
			{
				Logger.log("CGI root 1: " + ProxyServer.cgiRoot + " and CGI root 2: " + ProxyServer.fullCgiRoot);
				try
				{
					if (ProxyServer.fullCgiRoot.length() > 2)
					{
						ProxyServer.cgiPathBytes = ProxyServer.fullCgiRoot.substring(1).getBytes("Cp1252");
					}
				}
				catch (Exception e)
				{
					if (ProxyServer.fullCgiRoot.length() > 2)
					{
						ProxyServer.cgiPathBytes = ProxyServer.fullCgiRoot.substring(1).getBytes();
					}
				}
			}
			else
			{
				Logger.log("CGI root: " + ProxyServer.cgiRoot);
			}
			// Both folders are created up front because the settings rewrite and port.bin below
			// write into them.
			ProxyServer.ensureDirectory(ProxyServer.getBaseDirectory() + sep + ProxyServer.defaultPrinterName + sep + "html5" + sep);
			ProxyServer.ensureDirectory(ProxyServer.getBaseDirectory() + sep + ProxyServer.defaultPrinterName + sep + "java" + sep + "img" + sep);
			try
			{
				new Thread(new PrinterConfigLoader(), ProxyServer.serviceName + " Printer check thread").start();
			}
			catch (Throwable er)
			{
				Logger.log("Thread error11: " + er.getMessage() + " " + er.toString());
			}
			if (ProxyServer.rejectedRdpHashes.length() > 0)
			{
				Logger.log("Reject spoofed RDP hashes vertical bar separated: " + ProxyServer.rejectedRdpHashes);
			}
			
			// settings.js is repaired in place, and port.bin later records the web-server port for
			// other components.
			String pathname = ProxyServer.getBaseDirectory() + sep + ProxyServer.defaultPrinterName + sep + "html5" + sep + "settings.js";
			String runfile = ProxyServer.getBaseDirectory() + sep + ProxyServer.defaultPrinterName + sep + "java" + sep + "img" + sep + "port.bin";
			
			String buf2 = ChannelUtil.readFile(pathname);
			boolean changed = false;
			String nl = "\r\n";
		
			String stringYewBom = ChannelUtil.utf8Bom;
			byte[] yewBom = new byte[3];
			yewBom[0] = (byte)0xef;
			yewBom[1] = (byte)0xbb;
			yewBom[2] = (byte)0xbf;
	
			// Leading NUL characters are stripped, and their presence marks the file for
			// rewriting.
			while (buf2.startsWith("\0"))
			{
				buf2 = buf2.substring(1);
				changed = true;
			}
			// Files with a BOM are re-read in the matching encoding, and the BOM is removed from
			// the text. Every rewrite goes through writeFileWithBom with the UTF-8 BOM bytes, so a
			// file without a BOM is brought to that form.
			boolean hasBom;
			if (buf2.startsWith(stringYewBom))
			{
				buf2 = ChannelUtil.readFileUtf8(pathname);
				while(buf2.startsWith(stringYewBom))
				{
					buf2 = buf2.substring(3);
				}
				while(buf2.length() > 0 && (buf2.charAt(0) == '\ufeff'))
				{
					buf2 = buf2.substring(1);
				}
				hasBom = true;
			}
			else if (buf2.startsWith(ChannelUtil.utf16Bom))
			{
				buf2 = ChannelUtil.readFileUtf16(pathname);
				while(buf2.startsWith(ChannelUtil.utf16Bom))
				{
					buf2 = buf2.substring(2);
				}
				hasBom = true;
			}
			else
			{
				hasBom = false;
			}
			// content read without a byte order mark is marked for rewriting
			if (!hasBom)
			{
				changed = true;
			}
			while (buf2.startsWith("\0"))
			{
				buf2 = buf2.substring(1);
				changed = true;
			}
			{
				// Repairs a first line with junk before its first setting. When the line does not
				// start with "W." but has "W." before its "=", everything before the last such
				// "W." is cut. For example "xyzW.port = ..." becomes "W.port = ...".
				int nlPos = buf2.indexOf("\r\n");
				if (nlPos >= 0)
				{
					String firstLine = buf2.substring(0, nlPos);
					int eqPos;
					if (!firstLine.startsWith("W.") && (eqPos = firstLine.indexOf("=")) >= 0)
					{
						int wPos = firstLine.substring(0, eqPos).lastIndexOf("W.");
						if (wPos >= 0)
						{
							buf2 = buf2.substring(wPos);
							changed = true;
						}
					}
				}
			}
	
			// The first pass checks settings.js against the default settings list. The second pass
			// swaps in language.js and the language string list.
			String[] lang = HtmlClientDefaults.defaultSettings;
			
			// h is 0 for settings.js and 1 for language.js. Only the first pass handles the
			// startfolder entry and then switches files.
			for (int h = 0; h < 2; h++)
			{
				String[] lines = null;
				boolean doContinue = false;
				int chunkCount = 0;
				
				// Each repair below rewrites the file and restarts this loop on the edited text.
				// The loop ends only when a full scan finds no triple blank line, no prefix or
				// spacing fix, no unquoted port and no duplicate change, or when splitting fails.
				settingsLoop:
				while(true)
				{
					// Runs of three CRLFs are collapsed to two, repeatedly, until none remain, and
					// the file is written before rescanning.
					if (buf2.indexOf("\r\n\r\n\r\n") >= 0)
					{
						while(buf2.indexOf("\r\n\r\n\r\n") >= 0)
						{
							buf2 = ChannelUtil.replaceAll(buf2, "\r\n\r\n\r\n", "\r\n\r\n");
						}
						ChannelUtil.writeFileWithBom(pathname, buf2, yewBom, true);
						doContinue = false;
						chunkCount = 0;
						continue;
					}
					try
					{
						// CRs become LFs and doubled LFs are collapsed once before splitting.
						// Blank lines mostly disappear, but a long run of them can leave one empty
						// entry.
						lines = ChannelUtil.split(ChannelUtil.replaceAll(ChannelUtil.replaceAll(buf2, "\r", "\n"), "\n\n", "\n"), '\n');
					}
					catch (Exception e) { }
					
					String[] chunk = null;
					String[] chunk2 = null;
					if (lines != null)
					{
						// chunk and chunk2 are parallel arrays of search text and replacement,
						// sized twice the line count. Each line can schedule at most two entries.
						chunk = new String[lines.length << 1];
						chunk2 = new String[lines.length << 1];
						
						for (int i = 0; i < lines.length; i++)
						{
							String original = lines[i];
							boolean fixed = false;
							int a = lines[i].indexOf("=");
							int b = lines[i].indexOf(";");
							int c2 = lines[i].indexOf("//");
							// A line counts as an assignment when it has an "=" before a ";" and
							// any "//" comment comes after both. Only such lines get their leading
							// spaces trimmed.
							if (a >= 0 && b >= 0 && a < b && (c2 == -1 || c2 > a && c2 > b))
							{
								fixed = true;
								while (lines[i].startsWith(" "))
								{
									lines[i] = lines[i].substring(1);
								}
							}
							while (lines[i].startsWith("var "))
							{
								lines[i] = lines[i].substring(4);
							}
							if (lines[i].length() > 0)
							{
								// An assignment without the "W." prefix is scheduled for rewriting
								// with it. Example: "var lang = \"en\";" trims to "lang =
								// \"en\";", and the replacement becomes "var W.lang = \"en\";". A
								// line already contained in an earlier search text is not
								// scheduled twice.
								if (fixed && !lines[i].startsWith("W."))
								{
									String sc = ChannelUtil.replaceAll(original, lines[i], "W." + lines[i]);
									doContinue = true;
									boolean known = false;
									for (int z = 0; z < chunkCount; z++)
									{
										if (chunk[z].indexOf(original) >= 0)
										{
											known = true;
											break;
										}
									}
									if (!known)
									{
										chunk[chunkCount] = original;
										chunk2[chunkCount] = sc;
										chunkCount++;
									}
								}
								
								String tline = lines[i];
								int cut = tline.indexOf("//");
								if (cut >= 0)
								{
									tline = tline.substring(0, cut);
								}
								if (fixed)
								{
									while (tline.endsWith(" "))
									{
										tline = tline.substring(0, tline.length() - 1);
									}
								}
								// An assignment with irregular spacing is scheduled for deletion:
								// two spaces on either side of "=", no " = " at all, or a leading
								// or trailing "=". For example "W.lang=\"en\";" has no " = " and
								// is removed, together with its CRLF when the buffer holds one
								// after it.
								if (fixed && (tline.indexOf(" =  ") >= 0 || tline.indexOf("  = ") >= 0 || tline.indexOf(" = ") == -1 || tline.startsWith("=") || tline.endsWith("=")))
								{
									doContinue = true;
									String oltstr = original;
									if (buf2.indexOf(oltstr + "\r\n") >= 0)
									{
										oltstr = oltstr + "\r\n";
									}
									boolean known = false;
									for (int z = 0; z < chunkCount; z++)
									{
										if (chunk[z].indexOf(oltstr) >= 0)
										{
											known = true;
											break;
										}
									}
									if (!known)
									{
										chunk[chunkCount] = oltstr;
										chunk2[chunkCount] = "";
										chunkCount++;
									}
								}
							}
							lines[i] = original;
							int portSemi;
							// A port entry is checked from its first ";" at index 5 or later back
							// down to index 5 for a double quote. With none, as in "W.port =
							// 8080;", every copy of the line is deleted, the file is written and
							// the scan restarts. "W.port = \"8080\";" is kept.
							if ((lines[i].startsWith("port") || lines[i].startsWith("W.port")) && (portSemi = lines[i].indexOf(";", 5)) >= 0)
							{
								for (; portSemi > 4; portSemi--)
								{
									if (lines[i].charAt(portSemi) == '\"')
									{
										portSemi = -2;
										break;
									}
								}
								if (portSemi != -2)
								{
									while(buf2.indexOf(lines[i] + nl) >= 0)
									{
										buf2 = ChannelUtil.replaceAll(buf2, lines[i] + nl, "");
									}
									while(buf2.indexOf(lines[i]) >= 0)
									{
										buf2 = ChannelUtil.replaceAll(buf2, lines[i], "");
									}
									ChannelUtil.writeFileWithBom(pathname, buf2, yewBom, true);
									Logger.log("Wrong port entry found without enclosed quotations");
									doContinue = false;
									chunkCount = 0;
									continue settingsLoop;
								}
							}
						}
					}
					// Applies all scheduled replacements, then re-splits the buffer. Each
					// non-blank assignment line, prefixed by a newline, is handed to
					// ChannelUtil.replaceDuplicates.
					if (doContinue)
					{
						for (int i = 0; i < chunkCount; i++)
						{
							if (chunk[i].length() > 0)
							{
								buf2 = ChannelUtil.replaceAll(buf2, chunk[i], chunk2[i]);
							}
						}
						try
						{
							lines = ChannelUtil.split(ChannelUtil.replaceAll(ChannelUtil.replaceAll(buf2, "\r", "\n"), "\n\n", "\n"), '\n');
						}
						catch (Exception e) { }
						if (lines != null)
						{
							String sc = buf2;
							for (int i = 0; i < lines.length; i++)
							{
								int a = lines[i].indexOf("=");
								int b = lines[i].indexOf(";");
								int c2 = lines[i].indexOf("//");
								boolean fixed = false;
								if (a >= 0 && b >= 0 && a < b && (c2 == -1 || c2 > a && c2 > b))
								{
									fixed = true;
								}
								if (fixed && lines[i].length() > 1)
								{
									boolean blank = true;
									for (int z = 0; z < lines[i].length(); z++)
									{
										if (lines[i].charAt(z) != ' ')
										{
											blank = false;
											break;
										}
									}
									if (!blank)
									{
										buf2 = ChannelUtil.replaceDuplicates(buf2, "\n" + lines[i], "\n", 1);
									}
								}
							}
							// Collapses doubled "W." prefixes that the rewrites can produce and
							// deletes bare "W." lines. The file is written and the loop restarts
							// whether or not the duplicate step changed anything.
							while (buf2.indexOf("W.W.") >= 0)
							{
								buf2 = ChannelUtil.replaceAll(buf2, "W.W.", "W.");
							}
							buf2 = ChannelUtil.replaceAll(buf2, "W.\r\n", "");
							if (!sc.equals(buf2))
							{
								Logger.log("Settings second double entries found, fix it!");
							}
						}
						ChannelUtil.writeFileWithBom(pathname, buf2, yewBom, true);
						doContinue = false;
						chunkCount = 0;
						continue;
					}
					// Reached only when splitting failed on the first attempt; the pass is then
					// left without further checks.
					if (lines == null)
					{
						break;
					}
					// The duplicate step runs here even when no fixes were scheduled. An unchanged
					// buffer ends the loop; otherwise the result is logged, written, and scanned
					// again.
					String sc = buf2;
					for (int i = 0; i < lines.length; i++)
					{
						int a = lines[i].indexOf("=");
						int b = lines[i].indexOf(";");
						int c2 = lines[i].indexOf("//");
						boolean fixed = false;
						if (a >= 0 && b >= 0 && a < b && (c2 == -1 || c2 > a && c2 > b))
						{
							fixed = true;
						}
						if (fixed && lines[i].length() > 1)
						{
							boolean blank = true;
							for (int z = 0; z < lines[i].length(); z++)
							{
								if (lines[i].charAt(z) != ' ')
								{
									blank = false;
									break;
								}
							}
							if (!blank)
							{
								buf2 = ChannelUtil.replaceDuplicates(buf2, "\n" + lines[i], "\n", 1);
							}
						}
					}
					while (buf2.indexOf("W.W.") >= 0)
					{
						buf2 = ChannelUtil.replaceAll(buf2, "W.W.", "W.");
					}
					buf2 = ChannelUtil.replaceAll(buf2, "W.\r\n", "");
					if (sc.equals(buf2))
					{
						break;
					}
					Logger.log("Settings double entries found, fix it!");
					ChannelUtil.writeFileWithBom(pathname, buf2, yewBom, true);
					doContinue = false;
					chunkCount = 0;
				}
				// lineBuf is a normalized copy used only for key lookups. Comments are removed,
				// "var " prefixes and edge spaces are trimmed, and non-empty lines are joined with
				// CRLF.
				String lineBuf = "";
				if (lines != null)
				{
					for (int i = 0; i < lines.length; i++)
					{
						int a = lines[i].indexOf("//");
						if (a >= 0)
						{
							lines[i] = lines[i].substring(0, a);
							while(lines[i].startsWith("var "))
							{
								lines[i] = lines[i].substring(4);
							}
							while(lines[i].startsWith(" "))
							{
								lines[i] = lines[i].substring(1);
							}
							while(lines[i].endsWith(" "))
							{
								lines[i] = lines[i].substring(0, lines[i].length() - 1);
							}
							if (lines[i].length() > 0)
							{
								lineBuf = lineBuf + lines[i] + nl;
							}
						}
						else
						{
							while(lines[i].startsWith("var "))
							{
								lines[i] = lines[i].substring(4);
							}
							while(lines[i].startsWith(" "))
							{
								lines[i] = lines[i].substring(1);
							}
							while(lines[i].endsWith(" "))
							{
								lines[i] = lines[i].substring(0, lines[i].length() - 1);
							}
							if (lines[i].length() > 0)
							{
								lineBuf = lineBuf + lines[i] + nl;
							}
						}
					}
				}
				// Appends every default entry whose key is missing. The key is the text before the
				// entry's first space, so each default string must contain a space. A found key is
				// still treated as missing when the character before it is not CR, LF, space or
				// ";" (for "W.port", a match inside "W.xport " counts as missing), or when the
				// text before its "=" is not the bare key.
				for (int i = 0; i < lang.length; i++)
				{
					String line = lang[i].substring(0, lang[i].indexOf(" "));
					int a = lineBuf.indexOf(line + " ");
					if (a < 0)
					{
						changed = true;
						buf2 = buf2 + nl + lang[i];
					}
					else
					{
						String prev;
						if (a > 0 && !(prev = lineBuf.substring(a - 1, a)).equals("\r") && !prev.equals("\n") && !prev.equals(" ") && !prev.equals(";"))
						{
							changed = true;
							buf2 = buf2 + nl + lang[i];
						}
						else
						{
							String tline = lineBuf.substring(a);
							int eq = tline.indexOf("=");
							if (eq >= 0)
							{
								tline = tline.substring(0, eq);
								while(tline.endsWith(" "))
								{
									tline = tline.substring(0, tline.length() - 1);
								}
								if (!line.equals(tline))
								{
									changed = true;
									buf2 = buf2 + nl + lang[i];
								}
							}
						}
					}
				}
				int a;
				// Only in the settings pass, the startfolder value is made to equal
				// subfolderUrlPath. Example: "W.startfolder = \"old\";" yields the raw value "=
				// \"old\"". After trimming spaces, "=" and plain or escaped quotes it becomes
				// "old". With subfolderUrlPath "web", the text before ";" is rewritten to
				// "W.startfolder = \"web\"".
				if (h == 0 && (a = buf2.indexOf(".startfolder")) >= 0)
				{
					a++;
					// a now points at the "s" of "startfolder", so a + 12 skips the eleven letters
					// plus one more character, normally the space before "=". oltstr is the text
					// from the dot up to, but not including, the first ";".
					String line = buf2.substring(a + 12);
					int b = line.indexOf(";");
					if (b >= 0)
					{
						String oltstr = "";
						try
						{
							oltstr = buf2.substring(a - 1, b + a + 12);
						}
						catch (Exception e) { Logger.log(e.getMessage() + " " + e.toString()); }
						String sc = oltstr;
						line = line.substring(0, b);
						while(line.startsWith(" "))
						{
							line = line.substring(1);
						}
						while(line.startsWith("="))
						{
							line = line.substring(1);
						}
						while(line.startsWith(" "))
						{
							line = line.substring(1);
						}
						while(line.endsWith(" "))
						{
							line = line.substring(0, line.length() - 1);
						}
						while(line.startsWith("\\\""))
						{
							line = line.substring(2);
						}
						while(line.startsWith("\""))
						{
							line = line.substring(1);
						}
						while(line.endsWith("\\\""))
						{
							line = line.substring(0, line.length() - 2);
						}
						while(line.endsWith("\""))
						{
							line = line.substring(0, line.length() - 1);
						}
						if (line.length() > 0 && !ProxyServer.subfolderUrlPath.equals(line))
						{
							buf2 = ChannelUtil.replaceAll(buf2, oltstr, ChannelUtil.replaceAll(sc, line, ProxyServer.subfolderUrlPath));
							changed = true;
							Logger.log("Auto changed html5/settings.js: " + line + " >>> " + ProxyServer.subfolderUrlPath);
						}
					}
				}
				// Before writing, a leading CRLF is dropped and a trailing one is ensured. changed
				// is reset so the language pass starts clean.
				if (changed)
				{
					if (buf2.startsWith(nl))
					{
						buf2 = buf2.substring(nl.length());
					}
					if (!buf2.endsWith(nl))
					{
						buf2 = buf2 + nl;
					}
					ChannelUtil.writeFileWithBom(pathname, buf2, yewBom, true);
					changed = false;
				}
		
				// The settings pass ends by loading language.js with the same NUL, BOM and
				// first-line repairs. The loop's second iteration then checks it against
				// langStrings.
				if (h <= 0)
				{
					pathname = ProxyServer.getBaseDirectory() + sep + ProxyServer.defaultPrinterName + sep + "html5" + sep + "language.js";
					buf2 = ChannelUtil.readFile(pathname);
					while (buf2.startsWith("\0"))
					{
						buf2 = buf2.substring(1);
						changed = true;
					}
					if (buf2.startsWith(stringYewBom))
					{
						buf2 = ChannelUtil.readFileUtf8(pathname);
						while(buf2.startsWith(stringYewBom))
						{
							buf2 = buf2.substring(3);
						}
						while(buf2.length() > 0 && (buf2.charAt(0) == '\ufeff'))
						{
							buf2 = buf2.substring(1);
						}
						hasBom = true;
					}
					else if (buf2.startsWith(ChannelUtil.utf16Bom))
					{
						buf2 = ChannelUtil.readFileUtf16(pathname);
						while(buf2.startsWith(ChannelUtil.utf16Bom))
						{
							buf2 = buf2.substring(2);
						}
						hasBom = true;
					}
					else
					{
						hasBom = false;
					}
					if (!hasBom)
					{
						changed = true;
					}
					while (buf2.startsWith("\0"))
					{
						buf2 = buf2.substring(1);
						changed = true;
					}
					int nlPos = buf2.indexOf("\r\n");
					if (nlPos >= 0)
					{
						String firstLine = buf2.substring(0, nlPos);
						int eqPos;
						if (!firstLine.startsWith("W.") && (eqPos = firstLine.indexOf("=")) >= 0)
						{
							int wPos = firstLine.substring(0, eqPos).lastIndexOf("W.");
							if (wPos >= 0)
							{
								buf2 = buf2.substring(wPos);
								changed = true;
							}
						}
					}
					lang = HtmlClientDefaults.langStrings;
				}
			}
			
			ProxyServer.ensureDirectory(ProxyServer.getAppDirectory() + "multicerts");

			ProxyServer.cleanPrintFolders(sep, ProxyServer.getBaseDirectory());
			
			// Two image slots are allocated here; other code fills them.
			ProxyServer.imageSlots = new BufferedImage[2];
			int j = 0;
			int port = 80;
			
			// An optional first argument "direct" shifts all positional arguments by one; j is
			// that offset.
			if (args.length > 0 && args[0].equalsIgnoreCase("direct"))
			{
				j++;
			}
			
			// The first positional argument is "[host:]httpPort". A host given there is placed in
			// front of any bind addresses already configured, and the argument array is edited to
			// keep only the port.
			if (args.length > j)
			{
				int a = args[j].indexOf(":");
				if (a >= 0)
				{
					String bindHost = args[j].substring(0, a);
					if (ProxyServer.bindAddress.length() > 0)
					{
						ProxyServer.bindAddress = bindHost + "," + ProxyServer.bindAddress;
					}
					else
					{
						ProxyServer.bindAddress = bindHost;
					}
					args[j] = args[j].substring(a + 1);
				}
				port = Integer.parseInt(args[j]);
				if (ProxyServer.bindAddress.length() > 0)
				{
					// A single bind address is kept only when it resolves; otherwise binding falls
					// back to all interfaces with an empty string.
					if (ProxyServer.bindAddress.indexOf(",") == -1)
					{
						InetSocketAddress tstsocket;
						try
						{
							tstsocket = new InetSocketAddress(ProxyServer.bindAddress, port);
						}
						catch (Exception er)
						{
							tstsocket = null;
						}
						if (tstsocket == null || tstsocket.isUnresolved())
						{
							ProxyServer.bindAddress = "";
						}
					}
					else
					{
						// A comma list keeps its first resolvable entry as bindAddress and the
						// rest, deduplicated, as extra addresses. Example "a,b,a,c" with all names
						// resolvable gives bindAddress "a" and extras ["b","c"]. If "a" does not
						// resolve, "b" becomes bindAddress and "c" the only extra.
						String[] t1 = ProxyServer.bindAddress.split(",");
						ProxyServer.bindAddress = "";
						
						// This loop runs at most once, for the first element only; the loop below
						// starts at index 1.
						for (int i = 0; i < t1.length && i <= 0; i++)
						{
							InetSocketAddress tstsocket;
							try
							{
								tstsocket = new InetSocketAddress(t1[i], port);
							}
							catch (Exception er)
							{
								tstsocket = null;
							}
							if (tstsocket != null && !tstsocket.isUnresolved())
							{
								ProxyServer.bindAddress = t1[0];
							}
							else
							{
								ProxyServer.bindAddress = "";
							}
						}
						
						String tstr1 = "";
						for (int i = 1; i < t1.length; i++)
						{
							InetSocketAddress tstsocket;
							try
							{
								tstsocket = new InetSocketAddress(t1[i], port);
							}
							catch (Exception er)
							{
								tstsocket = null;
							}
							if (tstsocket != null && !tstsocket.isUnresolved())
							{	
								if (ProxyServer.bindAddress.length() == 0)
								{
									ProxyServer.bindAddress = t1[i];
								}
								else if (!t1[i].equals(ProxyServer.bindAddress))
								{
									if (tstr1.length() == 0)
									{
										tstr1 = "," + t1[i] + ",";
									}
									else if (tstr1.indexOf("," + t1[i] + ",") == -1)
									{
										tstr1 = tstr1 + t1[i] + ",";
									}
								}
							}
						}
						if (tstr1.startsWith(","))
						{
							tstr1 = tstr1.substring(1);
						}
						if (tstr1.endsWith(","))
						{
							tstr1 = tstr1.substring(0, tstr1.length() - 1);
						}
						if (tstr1.length() > 0)
						{
							ProxyServer.extraBindAddresses = tstr1.split(",");
						}
					}
				}
			}
			else
			{
				ProxyServer.bindAddress = "";
			}
			if (ProxyServer.extraBindAddresses == null)
			{
				ProxyServer.extraBindAddresses = new String[0];
			}
			ProxyServer.httpPort = port;
			
			// The second argument is the HTTPS port, default 443. Any "host:" part is discarded.
			int port2 = 443;
			if (args.length > j + 1)
			{
				int a = args[j + 1].indexOf(":");
				if (a >= 0)
				{
					args[j + 1] = args[j + 1].substring(a + 1);
				}
				port2 = Integer.parseInt(args[j + 1]);
			}
			ProxyServer.httpsPort = port2;
			
			// The third and fourth arguments are the two secrets, each defaulting to the literal
			// shown. Both are also passed to the HTTPS listener below.
			String secret = "secret";
			if (args.length > j + 2)
			{
				secret = args[j + 2];
			}
			ProxyServer.primarySecret = secret;
			String secret2 = "secret";
			if (args.length > j + 3)
			{
				secret2 = args[j + 3];
			}
			ProxyServer.secondarySecret = secret2;
			
			// The fifth argument names an external web server. Its host is converted with
			// toPunycode and also used as the CGI host.
			if (args.length > j + 4)
			{
				ProxyServer.webServerHost = ProxyServer.toPunycode(args[j + 4]);
				ProxyServer.cgiServerHost = ProxyServer.webServerHost;
			}
			// The sixth argument is "webPort[:sslPort[=SSL...]]". Example "8080:8443=SSL_STRICT"
			// sets webServerPort 8080, sslForwarderPort 8443 and sslForwarderMode 3. Among several
			// suffixes the highest mode wins. A bare "=SSL" keeps mode 1.
			if (args.length > j + 5)
			{
				int a = args[j + 5].indexOf(":");
				if (a >= 0)
				{
					String tline = args[j + 5].substring(a + 1);
					args[j + 5] = args[j + 5].substring(0, a);
					
					int override = 1;
					
					// An sslForwarderPort of 65536 or more marks a preset value, so the argument's
					// SSL part is then ignored.
					if (tline.length() > 0 && ProxyServer.sslForwarderPort < 65536)
					{
						while (tline.endsWith("=") || tline.endsWith("=SSL") || tline.endsWith("=SSL_JVM_TM") || tline.endsWith("=SSL_STRICT") || tline.endsWith("=SSL_JVM_TM_STRICT"))
						{
							if (tline.endsWith("=SSL"))
							{
								tline = tline.substring(0, tline.length() - 4);
								continue;
							}
							if (tline.endsWith("=SSL_JVM_TM"))
							{
								tline = tline.substring(0, tline.length() - 11);
								if (override < 2)
								{
									override = 2;
								}
								continue;
							}
							if (tline.endsWith("=SSL_STRICT"))
							{
								tline = tline.substring(0, tline.length() - 11);
								if (override < 3)
								{
									override = 3;
								}
								continue;
							}
							if (tline.endsWith("=SSL_JVM_TM_STRICT"))
							{
								tline = tline.substring(0, tline.length() - 18);
								if (override < 4)
								{
									override = 4;
								}
								continue;
							}
							if (tline.endsWith("="))
							{
								tline = tline.substring(0, tline.length() - 1);
							}
						}
						if (tline.length() > 0)
						{
							ProxyServer.sslForwarderMode = override;
							try
							{
								ProxyServer.sslForwarderPort = Integer.parseInt(tline);
							}
							catch (Exception e) { }
						}
					}
				}
				ProxyServer.webServerPort = Integer.parseInt(args[j + 5]);
				ProxyServer.cgiServerPort = ProxyServer.webServerPort;
			}
			// A preset port above 65535 is decoded by subtracting 65535, so 66978 becomes 1443. A
			// forwarder on the same port as the plain web server is switched off.
			if (ProxyServer.sslForwarderPort < 65536)
			{
				if (ProxyServer.webServerPort > 0 && ProxyServer.webServerPort == ProxyServer.sslForwarderPort)
				{
					Logger.log("HTTP forwarder port equals to SSL, reset to http only: " + ProxyServer.webServerPort);
					ProxyServer.sslForwarderPort = 0;
				}
			}
			else
			{
				ProxyServer.sslForwarderPort = ProxyServer.sslForwarderPort - 65535;
			}
			// With no external web server, a local one is started on loopback. Its host comes from
			// the jwts_webserver property ("host[:port]", rejected when it contains a slash or
			// backslash), else "[::1]" when IPv6 is in use and resolves, else a random 127.x
			// address when enabled, else the fixed default shown.
			if (ProxyServer.webServerPort <= 0)
			{
				ProxyServer.externalWebServer = false;
				if (ProxyServer.sslForwarderPort > 0)
				{
					Logger.log("SSL forwarder port on local instance, reset to http only: " + (-ProxyServer.webServerPort));
				}
				ProxyServer.sslForwarderPort = 0;
				
				String buf9 = "";
				int port6 = -1;
				try
				{
					buf9 = System.getProperty("jwts_webserver");
					if (buf9 == null || buf9.indexOf("\\") >= 0 || buf9.indexOf("/") >= 0)
					{
						buf9 = "";
					}
					int a;
					if (buf9.length() > 0 && (a = buf9.indexOf(":")) > 0)
					{
						try
						{
							port6 = Integer.parseInt(buf9.substring(a + 1));
						}
						catch (Exception e) { port6 = -1; }
						buf9 = buf9.substring(0, a);
					}
				}
				catch (Exception e) { }
				
				ProxyServer.webServerHost = buf9.length() > 0 ? buf9 : "127.0.0.2";

				if (buf9.length() <= 0 && ProxyServer.useIpv6)
				{
					try
					{
						InetAddress.getByName("::1");
						ProxyServer.webServerHost = "[::1]";
					}
					catch (Exception e) { ProxyServer.useIpv6 = false; }
				}
				String sc;
				if (buf9.length() <= 0 && ProxyServer.useRandomLoopback && !ProxyServer.useIpv6 && (sc = ChannelUtil.randomLoopbackAddress()).startsWith("127."))
				{
					ProxyServer.webServerHost = sc;
				}

				// The port search starts at the property port, at 15360, or at a random port, and
				// steps downward past ports already in use. For example, with 15360 busy and 15359
				// free it picks 15359. If the search reaches 0, it retries once from the default
				// port with a new random loopback address.
				int port4 = port6 > 0 ? port6 : 15360;
				if (ProxyServer.useRandomLoopback)
				{
					port4 = ChannelUtil.randomLocalPort();
				}
				
				for (int h = 0; h < 2; h++)
				{
					while (port4 > 0 && ProxyServer.isPortInUse(ProxyServer.webServerHost, port4))
					{
						port4--;
					}
					if (port4 > 0)
					{
						break;
					}
					
					port4 = port6 > 0 ? port6 : 15360;
					sc = ChannelUtil.randomLoopbackAddress();
					if (sc.startsWith("127."))
					{
						ProxyServer.webServerHost = sc;
					}
				}
				
				ProxyServer.webServerPort = port4;
				ProxyServer.cgiServerHost = ProxyServer.webServerHost;
				ProxyServer.cgiServerPort = ProxyServer.webServerPort;
				
				String[] lines4 = new String[2];
				lines4[0] = ProxyServer.getBaseDirectory();
				lines4[1] = ProxyServer.webServerHost + ":" + ProxyServer.webServerPort;
				
				// run() is called on this thread. The loop then polls isPortInUse up to 1000 times
				// with 5 ms waits, about five seconds, before logging that the server did not come
				// up.
				LocalWebServer hw = new LocalWebServer(lines4);
				hw.run();
				
				int waits = 0;
				while(!ProxyServer.isPortInUse(ProxyServer.webServerHost, ProxyServer.webServerPort) && waits < 1000)
				{
					waits++;
					try
					{
						synchronized (hw)
						{
							hw.wait(5);
						}
					}
					catch (Exception e) { }
				}
				if (waits == 1000)
				{
					Logger.log("Failed to wait for starting server at: " + ProxyServer.webServerHost + ":" + ProxyServer.webServerPort);
				}
			}
			else
			{
				// With an external web server, IPv6 listening is turned off, and the local server
				// is started as the CGI server on a loopback host and port chosen the same way.
				if (ProxyServer.useIpv6)
				{
					ProxyServer.useIpv6 = false;
					Logger.log("IPv6 listening server changed to IPv4");
				}

				String buf9 = "";
				int port6 = -1;
				try
				{
					buf9 = System.getProperty("jwts_webserver");
					if (buf9 == null || buf9.indexOf("\\") >= 0 || buf9.indexOf("/") >= 0)
					{
						buf9 = "";
					}
					int a;
					if (buf9.length() > 0 && (a = buf9.indexOf(":")) > 0)
					{
						try
						{
							port6 = Integer.parseInt(buf9.substring(a + 1));
						}
						catch (Exception e) { port6 = -1; }
						buf9 = buf9.substring(0, a);
					}
				}
				catch (Exception e) { }
				
				ProxyServer.cgiServerHost = buf9.length() > 0 ? buf9 : "127.0.0.2";
				
				String sc;
				if (buf9.length() <= 0 && ProxyServer.useRandomLoopback && (sc = ChannelUtil.randomLoopbackAddress()).startsWith("127."))
				{
					ProxyServer.cgiServerHost = sc;
				}
				
				int port4 = port6 > 0 ? port6 : 15360;
				if (ProxyServer.useRandomLoopback)
				{
					port4 = ChannelUtil.randomLocalPort();
				}
				for (int h = 0; h < 2; h++)
				{
					while (port4 > 0 && ProxyServer.isPortInUse(ProxyServer.cgiServerHost, port4))
					{
						port4--;
					}
					if (port4 > 0)
					{
						break;
					}
					
					port4 = port6 > 0 ? port6 : 15360;
					sc = ChannelUtil.randomLoopbackAddress();
					if (sc.startsWith("127."))
					{
						ProxyServer.cgiServerHost = sc;
					}
				}
				
				ProxyServer.cgiServerPort = port4;
				
				String[] lines4 = new String[2];
				lines4[0] = ProxyServer.getBaseDirectory();
				lines4[1] = ProxyServer.cgiServerHost + ":" + ProxyServer.cgiServerPort;
				
				LocalWebServer hw = new LocalWebServer(lines4);
				hw.run();
				
				int waits = 0;
				while(!ProxyServer.isPortInUse(ProxyServer.cgiServerHost, ProxyServer.cgiServerPort) && waits < 1000)
				{
					waits++;
					try
					{
						synchronized (hw)
						{
							hw.wait(5);
						}
					}
					catch (Exception e) { }
				}	
				if (waits == 1000)
				{
					Logger.log("Failed to wait for starting server at: " + ProxyServer.cgiServerHost + ":" + ProxyServer.cgiServerPort);
				}
			}
			
			// port.bin records the web-server port as "<port>:http". With an external server this
			// is the port from the arguments, not the local CGI port.
			ChannelUtil.writeFile(runfile, ProxyServer.webServerPort + ":" + "http", true);
			// The seventh argument is "host[:secondHost]" for RDP, and the eighth is
			// "port[:secondPort]". A single value is used for both, and a port that fails to parse
			// keeps its previous value.
			if (args.length > j + 6)
			{
				ProxyServer.rdpHost = ProxyServer.toPunycode(args[j + 6]);
				int a = ProxyServer.rdpHost.indexOf(":");
				if (a >= 0)
				{
					ProxyServer.rdpHostSecond = ProxyServer.rdpHost.substring(a + 1);
					ProxyServer.rdpHost = ProxyServer.rdpHost.substring(0, a);
				}
				else
				{
					ProxyServer.rdpHostSecond = ProxyServer.rdpHost;
				}
			}
			if (args.length > j + 7)
			{
				String tline = args[j + 7];
				int a = tline.indexOf(":");
				if (a >= 0)
				{
					try
					{
						ProxyServer.rdpPort = Integer.parseInt(tline.substring(0, a));
					}
					catch (Exception e) { }
					try
					{
						ProxyServer.rdpPortSecond = Integer.parseInt(tline.substring(a + 1));
					}
					catch (Exception e) { }
				}
				else
				{
					try
					{
						ProxyServer.rdpPort = Integer.parseInt(tline);
						ProxyServer.rdpPortSecond = ProxyServer.rdpPort;
					}
					catch (Exception e) { }
				}
			}
			if (args.length > j + 8)
			{
				ProxyServer.vmHost = ProxyServer.toPunycode(args[j + 8]);
			}
			// The tenth argument is "vmPort[-][:consolePort]". A trailing "-" sets vmDashFlag when
			// digits remain. A negative console port becomes 2179. For example "2201-:2179" gives
			// vmPort 2201, the dash flag and console port 2179.
			if (args.length > j + 9)
			{
				String tline = args[j + 9];
				int b = tline.indexOf(":");
				if (b == -1)
				{
					if (tline.endsWith("-"))
					{
						tline = tline.substring(0, tline.length() - 1);
						if (tline.length() > 0)
						{
							ProxyServer.vmDashFlag = true;
						}
					}
					if (tline.length() > 0)
					{
						try
						{
							ProxyServer.vmPort = Integer.parseInt(tline);
						}
						catch (Exception e) { }
					}
				}
				else
				{
					String tline2 = tline.substring(b + 1);
					tline = tline.substring(0, b);
					if (tline.endsWith("-"))
					{
						tline = tline.substring(0, tline.length() - 1);
						if (tline.length() > 0)
						{
							ProxyServer.vmDashFlag = true;
						}
					}
					if (tline.length() > 0)
					{
						try
						{
							ProxyServer.vmPort = Integer.parseInt(tline);
						}
						catch (Exception e) { }
					}
					if (tline2.length() > 0)
					{
						try
						{
							ProxyServer.vmConsolePort = Integer.parseInt(tline2);
						}
						catch (Exception e) { }
						if (ProxyServer.vmConsolePort < 0) ProxyServer.vmConsolePort = 2179;
					}
				}
			}
			// A negative VM port is stored as its absolute value, with vmPortNegated recording the
			// sign.
			if (ProxyServer.vmPort < 0)
			{
				ProxyServer.vmPort = -ProxyServer.vmPort;
				ProxyServer.vmPortNegated = true;
			}
			// The eleventh argument replaces the subfolder chosen earlier by dirpath.bin,
			// -Ddirpath or wwwroot.
			if (args.length > j + 10)
			{
				ProxyServer.defaultPrinterName = args[j + 10];
			}
			// The flash, aux1, aux2 and rdg ports follow one rule: a value of 65536 or more marks
			// a preset port, which is decoded by subtracting 65535 while the matching arguments
			// are ignored.
			if (ProxyServer.flashPort < 65536)
			{
				if (args.length > j + 11)
				{
					ProxyServer.flashHost = ProxyServer.toPunycode(args[j + 11]);
					if (args.length > j + 12)
					{
						ProxyServer.flashPort = Integer.parseInt(args[j + 12]);
					}
				}
			}
			else
			{
				ProxyServer.flashPort = ProxyServer.flashPort - 65535;
			}
			if (ProxyServer.auxPort1 < 65536)
			{
				if (args.length > j + 13)
				{
					ProxyServer.auxHost1 = ProxyServer.toPunycode(args[j + 13]);
					if (args.length > j + 14)
					{
						ProxyServer.auxPort1 = Integer.parseInt(args[j + 14]);
					}
				}
			}
			else
			{
				ProxyServer.auxPort1 = ProxyServer.auxPort1 - 65535;
			}
			if (ProxyServer.auxPort2 < 65536)
			{
				if (args.length > j + 15)
				{
					ProxyServer.auxHost2 = ProxyServer.toPunycode(args[j + 15]);
					if (args.length > j + 16)
					{
						ProxyServer.auxPort2 = Integer.parseInt(args[j + 16]);
					}
				}
			}
			else
			{
				ProxyServer.auxPort2 = ProxyServer.auxPort2 - 65535;
			}
			if (ProxyServer.rdgPort < 65536)
			{
				boolean dup = false;
				if (args.length > j + 17)
				{
					ProxyServer.rdgHost = ProxyServer.toPunycode(args[j + 17]);
					if (args.length > j + 18)
					{
						ProxyServer.rdgPort = Integer.parseInt(args[j + 18]);
						dup = true;
					}
				}
				// Without an rdg port argument, rdg traffic is pointed at the external web server
				// when it runs on the same host, or when both hosts match the "127." prefix.
				// Otherwise rdg and rpc forwarding are switched off with port -1.
				if (!dup && ProxyServer.externalWebServer && (ProxyServer.rdgHost.equals(ProxyServer.webServerHost) || ChannelUtil.matchesPrefix(ProxyServer.rdgHost, "127.", 1) && ChannelUtil.matchesPrefix(ProxyServer.webServerHost, "127.", 1)))
				{
					ProxyServer.rdgHost = ProxyServer.webServerHost;
					ProxyServer.rdgPort = ProxyServer.webServerPort;
					dup = true;
					Logger.log("Rdg/rpc host and port now set equal to third webserver");
				}
				if (!dup && (ProxyServer.rdgForwarding || ProxyServer.rpcForwarding))
				{
					ProxyServer.rdgForwarding = false;
					ProxyServer.rpcForwarding = false;
					ProxyServer.rdgPort = -1;
					Logger.log("Rdg/rpc forwarding host and port disabled");
				}
			}
			else
			{
				ProxyServer.rdgPort = ProxyServer.rdgPort - 65535;
			}
			
			// Both loads run after every argument-derived field is set, so they see the final
			// hosts and ports.
			ProxyServer.loadRdpList();
			ProxyServer.loadSettings();
			
			String localAddress;
			try
			{
				localAddress = InetAddress.getByName("localhost").getHostAddress();
			}
			catch (Exception erf) { localAddress = ""; }
			if (ProxyServer.webServerHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.webServerHost = "127.0.0.1";
			}
			if (ProxyServer.cgiServerHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.cgiServerHost = "127.0.0.1";
			}
			if (ProxyServer.rdpHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.rdpHost = "127.0.0.1";
			}
			if (ProxyServer.vmHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.vmHost = "127.0.0.1";
			}
			if (ProxyServer.rdgHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.rdgHost = "127.0.0.1";
			}
			if (ProxyServer.flashHost.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.flashHost = "127.0.0.1";
			}
			if (ProxyServer.auxHost1.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.auxHost1 = "127.0.0.1";
			}
			if (ProxyServer.auxHost2.equals("localhost") && (localAddress.equals("127.0.0.1") || localAddress.equals("::1") || localAddress.equals("0:0:0:0:0:0:0:1")))
			{
				ProxyServer.auxHost2 = "127.0.0.1";
			}
			ProxyServer.listenPorts = new int[2];
			ProxyServer.listenPorts[0] = port;
			ProxyServer.listenPorts[1] = port2;
			synchronized (ProxyServer.allowedTargetsLock)
			{
				ProxyServer.allowedTargets = ProxyServer.webServerHost + ":" + ProxyServer.webServerPort + ";";
				
				if (ProxyServer.sslForwarderPort > 0)
				{
					ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.webServerHost + ":" + ProxyServer.sslForwarderPort + ";";
				}
				if (ProxyServer.cgiServerPort > 0)
				{
					if (!(ProxyServer.webServerHost == ProxyServer.cgiServerHost && ProxyServer.webServerPort == ProxyServer.cgiServerPort))
					{
						ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.cgiServerHost + ":" + ProxyServer.cgiServerPort + ";";
					}
				}
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.rdpHost + ":" + ProxyServer.rdpPort + ";";
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.vmHost + ":" + ProxyServer.vmPort + ";";
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.vmHost + ":" + ProxyServer.vmConsolePort + ";";
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.rdgHost + ":" + ProxyServer.rdgPort + ";";
				
				if (ProxyServer.flashEnabled)
				{
					ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.flashHost + ":" + ProxyServer.flashPort + ";";
				}
			
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.auxHost1 + ":" + ProxyServer.auxPort1 + ";";
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.auxHost2 + ":" + ProxyServer.auxPort2 + ";";
				if (ProxyServer.bindAddress.length() > 0)
				{
					ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.bindAddress + ":" + ProxyServer.listenPorts[0] + ";";
					ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.bindAddress + ":" + ProxyServer.listenPorts[1] + ";";
					if (ProxyServer.extraBindAddresses != null && ProxyServer.extraBindAddresses.length > 0)
					{
						for (int i = 0; i < ProxyServer.extraBindAddresses.length; i++)
						{
							ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.extraBindAddresses[i] + ":" + ProxyServer.listenPorts[0] + ";";
							ProxyServer.allowedTargets = ProxyServer.allowedTargets + ProxyServer.extraBindAddresses[i] + ":" + ProxyServer.listenPorts[1] + ";";
						}
					}
				}

				ProxyServer.allowedTargets = ProxyServer.allowedTargets + "127.0.0.1:" + ProxyServer.listenPorts[0] + ";";
				ProxyServer.allowedTargets = ProxyServer.allowedTargets + "127.0.0.1:" + ProxyServer.listenPorts[1];
			}
			// The VM targets, when the arrays exist, hold the host at index 0 and a one-element
			// int array with the port at index 1.
			if (ProxyServer.vmTarget != null)
			{
				ProxyServer.vmTarget[0] = ProxyServer.vmHost;
				int[] x = new int[1];
				x[0] = ProxyServer.vmPort;
				ProxyServer.vmTarget[1] = x;
			}
			if (ProxyServer.vmConsoleTarget != null)
			{
				ProxyServer.vmConsoleTarget[0] = ProxyServer.vmHost;
				int[] x = new int[1];
				x[0] = ProxyServer.vmConsolePort;
				ProxyServer.vmConsoleTarget[1] = x;
			}

			// With asymmetricKeyBits set, a stored pair (private key text at index 0, public at 1)
			// is parsed, and a separate 2048-bit pair is generated for keyStore. Without stored
			// data, one pair of the configured size serves both roles. A parse failure falls back
			// to a fresh 2048-bit pair.
			IconEncoder encryptionDecrypt = null;
			if (ProxyServer.asymmetricKeyBits > 0)
			{	
				try
				{ 
					IconEncoder parsedKey;
					try
					{			
						if (ProxyServer.asymmetricKeyData.length > 1)
						{
							parsedKey = new IconEncoder(Hasher.decodePublicKey((String)ProxyServer.asymmetricKeyData[1]), Hasher.decodePrivateKey((String)ProxyServer.asymmetricKeyData[0]));
							encryptionDecrypt = Hasher.generateKeyPair(2048);
						}
						else
						{
							parsedKey = Hasher.generateKeyPair(ProxyServer.asymmetricKeyBits);
							encryptionDecrypt = parsedKey;
						}
					}
					catch (Exception e)
					{ 
						ProxyServer.asymmetricKeyBits = 2048;
						parsedKey = Hasher.generateKeyPair(2048);
						encryptionDecrypt = parsedKey;
					}
					
					// asymmetricKeyData is replaced by a two-slot array holding the key object in
					// slot 0. The logged size is hex length / 2 * 8, so 512 hex digits report 2048
					// bits.
					ProxyServer.asymmetricKeyData = new Object[2];
					if (parsedKey != null && parsedKey.getPrivateKey() != null && parsedKey.getModulusHex() != null && parsedKey.getModulusHex().length() > 0)
					{
						ProxyServer.asymmetricKeyData[0] = parsedKey;
						Logger.log("Asymmetric public key modulus bit: " + ((parsedKey.getModulusHex().length() / 2) << 3) + ":0x" + parsedKey.getFingerprint());
					}	
					else
					{
						ProxyServer.asymmetricKeyBits = 0;
						Logger.log("Asymmetric parsing failure!");
					}
				}
				catch (Exception e) { ProxyServer.asymmetricKeyBits = 0; Logger.log("Asymmetric parsing exception!"); Logger.logException(e); } 
			}
			else
			{
				try
				{ 
					encryptionDecrypt = Hasher.generateKeyPair(2048);
					if (encryptionDecrypt.getPrivateKey() == null || encryptionDecrypt.getModulusHex() == null || encryptionDecrypt.getModulusHex().length() <= 0)
					{ 
						encryptionDecrypt = null;
					}
				}
				catch(Exception e) { encryptionDecrypt = null; Logger.log("Asymmetric state creation exception!"); Logger.logException(e); }
			}
			// keyStore is overwritten only when a usable pair was produced; otherwise it keeps its
			// prior value.
			if (encryptionDecrypt != null)
			{
				ProxyServer.keyStore = encryptionDecrypt;
			}

			// creds.key holds "encryptedPrivateKey:publicKey". The private key is decrypted with
			// the application directory path's UTF-8 bytes as key material, so moving the
			// directory makes the file unreadable. An unreadable or missing file is replaced by a
			// newly generated pair written with a BOM.
			if (ProxyServer.webCredsKeyBits > 0)
			{	
				IconEncoder ke1 = null;
				byte[] sbytes;
				try
				{
					sbytes = ProxyServer.getAppDirectory().getBytes("UTF-8");
				}
				catch (Exception e)
				{
					sbytes = ProxyServer.getAppDirectory().getBytes();
				}
				
				File te = new File(ProxyServer.getAppDirectory() + "creds.key");
				if (te.exists())
				{
					String ndd = ChannelUtil.readFile(ProxyServer.getAppDirectory() + "creds.key");
					if (ndd.startsWith(ChannelUtil.utf8Bom))
					{
						ndd = ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory() + "creds.key");
						while(ndd.startsWith(ChannelUtil.utf8Bom))
						{
							ndd = ndd.substring(3);
						}
						while(ndd.length() > 0 && (ndd.charAt(0) == '\ufeff'))
						{
							ndd = ndd.substring(1);
						}
					}
					else if (ndd.startsWith(ChannelUtil.utf16Bom))
					{
						ndd = ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory() + "creds.key");
						while(ndd.startsWith(ChannelUtil.utf16Bom))
						{
							ndd = ndd.substring(2);
						}
					}
					else
					{
						while(ndd.length() > 0 && !((int)ndd.charAt(0) > 31 && (int)ndd.charAt(0) < 127))
						{
							ndd = ndd.substring(1);
						}
					}
					if (!(ndd.length() <= 0 || !(ndd.indexOf(":") > 0)))
					{
						String[] parts = ndd.split(":");
						for (int i = 0; i < parts.length; i++)
						{
							while (parts[i].startsWith(" "))
							{
								parts[i] = parts[i].substring(1);
							}
							while(parts[i].endsWith(" "))
							{
								parts[i] = parts[i].substring(0, parts[i].length() - 1);
							}
						}
						try
						{
							ke1 = new IconEncoder(Hasher.decodePublicKey(parts[1]), Hasher.decryptPrivateKey(parts[0], sbytes));
							ProxyServer.webCredsKeyText = parts[0];
						}
						catch (Exception e)
						{
							ke1 = null;
							Logger.log("\r\nWebCreds asymmetric key not parsable, will be recreated!");
						}
					}
					else
					{
						Logger.log("\r\nWebCreds asymmetric key not recognized, will be recreated!");
					}
				}
				else
				{
					Logger.log("\r\nWebCreds asymmetric key not found, will be created!");
				}
				if (ke1 == null)
				{
					try
					{ 
						ke1 = Hasher.generateKeyPair(ProxyServer.webCredsKeyBits);
						if (ke1.getPrivateKey() == null || ke1.getModulusHex() == null || ke1.getModulusHex().length() <= 0)
						{
							ke1 = null;
						}
						if (ke1 != null)
						{
							if (te.exists())
							{	
								te.delete();
							}
							ProxyServer.webCredsKeyText = Hasher.encryptPrivateKey(ke1.getPrivateKey(), sbytes);
							ChannelUtil.writeFileWithBom(ProxyServer.getAppDirectory() + "creds.key", ProxyServer.webCredsKeyText + ":" + ke1.exportPublicKey(), yewBom, true);
						}
					}
					catch (Exception e) { ke1 = null; }
				}
				// A null webCredsKey is the state that disables credential encryption; the log
				// line below records which case applies.
				ProxyServer.webCredsKey = ke1;
				if (ke1 != null)
				{
					Logger.log("WebCreds asymmetric public key modulus bit: " + ((ke1.getModulusHex().length() / 2) << 3) + ":0x" + ke1.getFingerprint());
				}
				else
				{
					Logger.log("Failed to create webcreds asymmetric key, webcreds encryption disabled!");
				}
			}
			
			if (ProxyServer.javaVersionNumber > 1.6)
			{
				try
				{
					new Thread(new FileRightsProcessor(ProxyServer.externalWebServer), ProxyServer.serviceName + " Set Admin Rights thread").start();
				}
				catch (Throwable er)
				{
					Logger.log("Thread error12: " + er.getMessage() + " " + er.toString());
				}
			}
			
			// the folders of balance.bin are served by the internal web server
			ProxyServer.fileServerHost = ProxyServer.cgiServerHost;
			ProxyServer.fileServerPort = ProxyServer.cgiServerPort;
			try
			{
				// Both balance loaders run on this thread before the listeners are created. Their
				// exceptions are ignored.
				new BalanceRulesLoader().run();
			}
			catch (Exception erb45) { }
			try
			{
				new BackBalanceLoader().run();
			}
			catch (Exception erbb454) { }
			// The HTTPS listener is created first, with the secrets in its argument array. A
			// separate plain listener is added only when the two ports differ.
			ProxyServer proxy = new ProxyServer(port2, true, new String[] { port2 + "", "1", secret, secret2 }, ProxyServer.bindAddress);
			
			if (!(port2 == port))
			{
				proxy = new ProxyServer(port, false, new String[] { port + "" }, ProxyServer.bindAddress);
			}
			
			String boundIp = "";
			if (ProxyServer.bindAddress.length() > 0)
			{
				String seenIps = "";
				try
				{
					boundIp = InetAddress.getByName(ProxyServer.bindAddress).getHostAddress();
					Logger.log("Bind services on IP: " + boundIp);
					seenIps = seenIps + "," + boundIp + ",";
				}
				catch (Exception erf) { boundIp = ""; ProxyServer.bindAddress = ""; }
				
				if (ProxyServer.extraBindAddresses.length > 0)
				{
					String boundList = "";
					for (int i = 0; i < ProxyServer.extraBindAddresses.length; i++)
					{
						try
						{
							String address = InetAddress.getByName(ProxyServer.extraBindAddresses[i]).getHostAddress();
							if (seenIps.indexOf("," + address + ",") == -1)
							{
								seenIps = seenIps + "," + address + ",";
								Logger.log("Bind services on IP: " + address);
								if (address.equals("127.0.0.1"))
								{
									boundIp = address;
								}
								boundList = boundList + address + ",";
								proxy = new ProxyServer(port2, false, new String[] { port2 + "" }, address);
								if (!(port2 == port))
								{
									proxy = new ProxyServer(port, false, new String[] { port + "" }, address);
								}
							}
						}
						catch (Exception e) { }
					}
					if (boundList.endsWith(","))
					{
						boundList = boundList.substring(0, boundList.length() - 1);
					}
					if (boundList.length() > 0)
					{
						ProxyServer.extraBindAddresses = boundList.split(",");
						// When the primary bind address failed to resolve, the first extra address
						// that resolved is promoted to bindAddress and removed from the extra
						// list.
						if (ProxyServer.bindAddress.length() == 0 && ProxyServer.extraBindAddresses.length > 0)
						{
							ProxyServer.bindAddress = ProxyServer.extraBindAddresses[0];
							if (ProxyServer.extraBindAddresses.length == 1)
							{
								ProxyServer.extraBindAddresses = new String[0];
							}
							else
							{
								String[] x = new String[ProxyServer.extraBindAddresses.length - 1];
								int p = 0;
								for (int i = 1; i < ProxyServer.extraBindAddresses.length; i++)
								{
									x[p++] = ProxyServer.extraBindAddresses[i];
								}
								ProxyServer.extraBindAddresses = x;
							}
						}
					}
					else
					{
						ProxyServer.extraBindAddresses = new String[0];
					}
				}
			}
		
			// Bound servers also get loopback listeners, unless loopback is already one of the
			// bound addresses.
			if (ProxyServer.bindAddress.length() > 0)
			{
				if (!(ProxyServer.bindAddress.equals("127.0.0.1") || boundIp.equals("127.0.0.1")))
				{
					proxy = new ProxyServer(port2, false, new String[] { port2 + "" }, "127.0.0.1");
				
					if (!(port2 == port))
					{
						proxy = new ProxyServer(port, false, new String[] { port + "" }, "127.0.0.1");
					}
				}
			}
			ProxyServer.updateTlsFlags();
			// The flash listener is opened only when enabled and on a port different from both
			// HTTP and HTTPS.
			if (!(ProxyServer.flashPort == port2 || ProxyServer.flashPort == port) && ProxyServer.flashEnabled)
			{
				proxy = new ProxyServer(ProxyServer.flashPort, false, new String[] { ProxyServer.flashPort + "" }, ProxyServer.bindAddress);
				if (ProxyServer.bindAddress.length() > 0)
				{
					if (!(ProxyServer.bindAddress.equals("127.0.0.1") || boundIp.equals("127.0.0.1")))
					{
						proxy = new ProxyServer(ProxyServer.flashPort, false, new String[] { ProxyServer.flashPort + "" }, "127.0.0.1");
					}
				}
			}
			else if (!ProxyServer.flashEnabled)
			{
				Logger.log("Flash listener not used!");
			}
			else
			{
				Logger.log("Flash port " + ProxyServer.flashPort + " already in use for http/https instance!");
			}
			
			// Pass-through listeners come from two properties. pass_through is ";"-separated
			// "srcHost:srcPort->dstHost:dstPort". pass_through_proxy is split on real CRLFs or on
			// the literal four characters backslash-r backslash-n, and each line may end with " ->
			// route". Entries need a positive source port and a non-zero target port.
			for (int i = 0; i < 2; i++)
			{
				try
				{
					String tline = System.getProperty(i == 0 ? "pass_through" : "pass_through_proxy");
					if (tline != null && tline.length() > 0)
					{
						while(tline.startsWith(" ")) { tline = tline.substring(1); }
						while(tline.endsWith(" ") || tline.endsWith(";")) { tline = tline.substring(0, tline.length() - 1); }
						if (!(i == 0)) { while(tline.endsWith("\\r\\n")) { tline = tline.substring(0, tline.length() - 4); } }
						String[] lines = tline.split(i == 0 ? ";" : "\\r\\n|\\\\r\\\\n");
						for (int k = 0; k < lines.length; k++)
						{
							while (lines[k].startsWith(" ")) { lines[k] = lines[k].substring(1); }
							while(lines[k].endsWith(" ") || lines[k].endsWith(";")) { lines[k] = lines[k].substring(0, lines[k].length() - 1); }
							ProxyRoute[] route = null;
							String route_ = null;
							int b;
							// Only proxy lines carry a route: the text after the first " -> " is
							// parsed into hops. Its display text comes from describeHops, or is
							// prefixed "ERR>" when that throws. The source-to-target arrow must
							// therefore be written without surrounding spaces.
							if (!(lines[k].length() <= 0 || i == 0) && (b = lines[k].indexOf(" -> ")) > 0)
							{
								route_ = lines[k].substring(b + 4);
								route = ChannelUtil.parseRoutes(route_);
								lines[k] = lines[k].substring(0, b);
								while(lines[k].endsWith(" ")) { lines[k] = lines[k].substring(0, lines[k].length() - 1); }
								try
								{
									if (!(route == null))
									{
										route_ = ProxyAuthHandler.describeHops(route);
									}
								}
								catch (Exception e)
								{
									route_ = "ERR>" + route_;
								}
							}
							if (lines[k].length() > 0 && (b = lines[k].indexOf("->")) >= 0)
							{
								String buf9 = lines[k].substring(0, b);
								while(buf9.startsWith(" ")) { buf9 = buf9.substring(1); }
								while(buf9.endsWith(" ")) { buf9 = buf9.substring(0, buf9.length() - 1); }
								String line = lines[k].substring(b + 2);
								while(line.startsWith(" ")) { line = line.substring(1); }
								while(line.endsWith(" ")) { line = line.substring(0, line.length() - 1); }
								int a;
								if (!(buf9.length() <= 0 || line.length() <= 0) && (a = buf9.indexOf(":")) >= 0)
								{
									String sourceHost = buf9.substring(0, a);
									try
									{
										int sourcePort = Integer.parseInt(buf9.substring(a + 1));
										if ((b = line.indexOf(":")) >= 0)
										{
											String line2 = line.substring(0, b);
											int targetPort = Integer.parseInt(line.substring(b + 1));
											if (!(line2.length() <= 0 || targetPort == 0) && sourcePort > 0)
											{
												proxy = new ProxyServer(sourceHost, sourcePort, line2, targetPort, route, route_);
											}
										}
									}
									catch (Exception e) { }
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Logger.log("System.getProperty > " + (i == 0 ? "pass_through" : "pass_through_proxy") + " failed: " + e.getMessage());
				}
			}
			
			String testUrl = "https://127.0.0.1:" + ProxyServer.listenPorts[1] + "/";
			
			if (ProxyServer.bindAddress.length() > 0)
			{
				testUrl = "https://" + ProxyServer.bindAddress + ":" + ProxyServer.listenPorts[1] + "/";
			}
			// The self-test fetches the HTTPS listener's root on loopback, or on the bind address,
			// with fetch logging switched off and restored under selfTestLock. Any non-empty
			// response counts as success.
			synchronized (ProxyServer.selfTestLock)
			{
				boolean f2 = ProxyServer.fetchLogging;
				ProxyServer.fetchLogging = false;
				ByteArrayOutputStream err = ChannelUtil.fetchUrl(testUrl);
				ProxyServer.fetchLogging = f2;
				
				if (!(err == null || err.toString().length() <= 0))
				{
					Logger.log("SSL instance started successfully!");
				}	
				else
				{
					Logger.log("SSL instance did not deliver any data!");
				}
			}
			
			ProxyServer.loadHeaders();
			ProxyServer.cleanOldPrinterFiles();
		}
	}
	
	/**
	 * Returns entries keyed "localhost/~~name", each an Object[] of {String[] host data, int[]
	 * {port, mode code[, SSL mode]}, optionally the byte[][] paths}. The first entry for a key
	 * wins. The cgi_balance property maps to the internal CGI server with code -1. cgi_req.bin
	 * lines ending " CGI_BALANCE" use -5, or -20 with a trailing "@". Other lines use -30, or -10
	 * with "@".
	 */
	protected static ConcurrentHashMap<String, Object[]> buildCgiRoutes()
	{
		ConcurrentHashMap<String, Object[]> ct = new ConcurrentHashMap<String, Object[]>();
		
		String port9 = ProxyServer.cgiServerHost;
		int port8 = ProxyServer.cgiServerPort;
		String internalName = "";
		try
		{
			String tline = System.getProperty("cgi_balance");
			if (tline != null && tline.length() > 0)
			{
				int sslSelect = 0;
				String sslSelect2 = "";

				while(tline.startsWith("/") || tline.startsWith("\\") || tline.startsWith(" "))
				{
					tline = tline.substring(1);
				}
				// Leading SSL keywords set the SSL mode: SSL=1, SSL_JVM_TM=2, SSL_STRICT=3,
				// SSL_JVM_TM_STRICT=4. When several appear, the highest wins. The chosen mode is
				// stored as a third int only when non-zero.
				while (tline.startsWith("SSL ") || tline.startsWith("SSL_STRICT ") || tline.startsWith("SSL_JVM_TM ") || tline.startsWith("SSL_JVM_TM_STRICT "))
				{
					if (tline.startsWith("SSL "))
					{
						tline = tline.substring(4);
						if (!(sslSelect > 0))
						{
							sslSelect = 1;
							sslSelect2 = "SSL";
						}
					}
					else if (tline.startsWith("SSL_JVM_TM "))
					{
						tline = tline.substring(11);
						if (!(sslSelect >= 2))
						{
							sslSelect = 2;
							sslSelect2 = "SSL_JVM_TM";
						}
					}
					else if (tline.startsWith("SSL_STRICT "))
					{
						tline = tline.substring(11);
						if (!(sslSelect >= 3))
						{
							sslSelect = 3;
							sslSelect2 = "SSL_STRICT";
						}
					}
					else if (tline.startsWith("SSL_JVM_TM_STRICT "))
					{
						tline = tline.substring(18);
						if (!(sslSelect >= 4))
						{
							sslSelect = 4;
							sslSelect2 = "SSL_JVM_TM_STRICT";
						}
					}
					while(tline.startsWith("/") || tline.startsWith("\\") || tline.startsWith(" "))
					{
						tline = tline.substring(1);
					}
				}
				while(tline.endsWith("/") || tline.endsWith("\\") || tline.endsWith(" "))
				{
					tline = tline.substring(0, tline.length() - 1);
				}
				while(tline.startsWith("~~"))
				{
					tline = tline.substring(2);
				}
				// internalName remembers this route so a file entry with the same name cannot
				// replace it.
				if (tline.length() > 0)
				{
					Object[] adder = new Object[2];
					adder[0] = new String[] { port9 };
					int[] adder2 = new int[2];
					if (sslSelect > 0)
					{
						adder2 = new int[3];
						adder2[2] = sslSelect;
					}
					adder2[0] = port8;
					adder2[1] = -1;
					adder[1] = adder2;
					internalName = tline;
					if (ct.putIfAbsent("localhost" + "/~~" + tline, adder) == null)
					{
						Logger.log("Internal cgi webserver direct balanced via: /~~" + tline + " >> " + port9 + ":" + port8 + (sslSelect > 0 ? " >>> " + sslSelect2 : ""));
					}
				}
			}
		}
		catch (Exception erb) { }
		
		// cgi_req.bin is read with the same BOM and leading-junk handling as the other startup
		// files. A missing or empty file yields no file routes.
		String buf9 = ChannelUtil.readFile(ProxyServer.getAppDirectory() + "cgi_req.bin");
		if (buf9.startsWith(ChannelUtil.utf8Bom))
		{
			buf9 = ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory() + "cgi_req.bin");
			while(buf9.startsWith(ChannelUtil.utf8Bom))
			{
				buf9 = buf9.substring(3);
			}
			while(buf9.length() > 0 && (buf9.charAt(0) == '\ufeff'))
			{
				buf9 = buf9.substring(1);
			}
		}
		else if (buf9.startsWith(ChannelUtil.utf16Bom))
		{
			buf9 = ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory() + "cgi_req.bin");
			while(buf9.startsWith(ChannelUtil.utf16Bom))
			{
				buf9 = buf9.substring(2);
			}
		}
		else
		{
			while(buf9.length() > 0 && !((int)buf9.charAt(0) > 31 && (int)buf9.charAt(0) < 127))
			{
				buf9 = buf9.substring(1);
			}
		}
		
		if (buf9.length() > 0)
		{
			try
			{
				String[] chunk2 = ChannelUtil.split(ChannelUtil.replaceAll(ChannelUtil.replaceAll(buf9, "\r", "\n"), "\n\n", "\n"), '\n');
				for (int i = 0; i < chunk2.length; i++)
				{
					String tline = chunk2[i];
			
					if (tline != null && tline.length() > 0)
					{
						int port7 = 0;
						int sslSelect = 0;
						String sslSelect2 = "";
						String pap = "";
						while (tline.endsWith("\"") || tline.endsWith("\'") || tline.endsWith("/") || tline.endsWith("\\") || tline.endsWith(" "))
						{
							tline = tline.substring(0, tline.length() - 1);
						}
						// Example balance line: "\"/~~app=backend:8080\" CGI_BALANCE". The text
						// between "/~~" and the keyword is stripped of quotes, slashes and "~~" to
						// "app=backend:8080". This yields key "localhost/~~app" and value
						// {["backend",""], [8080,-5]}.
						int a = tline.indexOf("/~~");
						if (a >= 0 && tline.endsWith(" " + "CGI_BALANCE"))
						{
							String line = tline.substring(a, tline.length() - (1 + "CGI_BALANCE".length()));
							
							while (line.endsWith("\"") || line.endsWith("\'") || line.endsWith("/") || line.endsWith("\\") || line.endsWith(" "))
							{
								line = line.substring(0, line.length() - 1);
							}
							while(line.startsWith(" ") || line.startsWith("\"") || line.startsWith("\'") || line.startsWith("/") || line.startsWith("\\"))
							{
								line = line.substring(1);
							}
							while (line.startsWith("SSL ") || line.startsWith("SSL_STRICT ") || line.startsWith("SSL_JVM_TM ") || line.startsWith("SSL_JVM_TM_STRICT "))
							{
								if (line.startsWith("SSL "))
								{
									line = line.substring(4);
									if (!(sslSelect > 0))
									{
										sslSelect = 1;
										sslSelect2 = "SSL";
									}
								}
								else if (line.startsWith("SSL_JVM_TM "))
								{
									line = line.substring(11);
									if (!(sslSelect >= 2))
									{
										sslSelect = 2;
										sslSelect2 = "SSL_JVM_TM";
									}
								}
								else if (line.startsWith("SSL_STRICT "))
								{
									line = line.substring(11);
									if (!(sslSelect >= 3))
									{
										sslSelect = 3;
										sslSelect2 = "SSL_STRICT";
									}
								}
								else if (line.startsWith("SSL_JVM_TM_STRICT "))
								{
									line = line.substring(18);
									if (!(sslSelect >= 4))
									{
										sslSelect = 4;
										sslSelect2 = "SSL_JVM_TM_STRICT";
									}
								}
								while(line.startsWith(" ") || line.startsWith("\"") || line.startsWith("\'") || line.startsWith("/") || line.startsWith("\\"))
								{
									line = line.substring(1);
								}
							}
							while(line.startsWith("~~"))
							{
								line = line.substring(2);
							}
							int b = -5;
							if (line.endsWith("@"))
							{
								b = -20;
								line = line.substring(0, line.length() - 1);
							}
							if (line.length() > 0)
							{
								int eq = line.lastIndexOf("=");
								// A value without a name, or with "=" at its start, is given the
								// name "cgi-bin".
								if (eq <= 0)
								{
									line = "cgi-bin=" + line;
									eq = line.indexOf("=");
								}
								if (eq > 0)
								{
									port9 = line.substring(eq + 1);
									line = line.substring(0, eq);
									if (port9.length() > 0 && line.length() > 0)
									{
										String portText;
										// The port is split at the last ":". When "#:*" occurs
										// earlier, the split is made at that colon instead, so
										// "h#:*x:y" keeps host "h#" and port text "*x:y". A
										// missing host becomes 127.0.0.1.
										int colon = port9.lastIndexOf(":");
										if (colon >= 0)
										{
											int hashColon;
											if ((hashColon = port9.lastIndexOf("#:*")) >= 0 && hashColon + 1 < colon)
											{
												colon = hashColon + 1;
											}
											portText = port9.substring(colon + 1);
											port9 = port9.substring(0, colon);
											if (!(port9.length() > 0))
											{
												port9 = "127.0.0.1";
											}
										}
										else
										{
											portText = port9;
											port9 = "127.0.0.1";
										}
										if (portText.length() > 0)
										{
											try
											{
												// Port text starting with "*" is stored whole in pap
												// with port 1. A numeric port outside 1..65535, or
												// unparsable text, sets the port to 0, which rejects
												// the entry.
												if (portText.startsWith("*"))
												{
													port7 = 1;
													pap = portText;
												}
												else if (!((port7 = Integer.parseInt(portText)) > 0 && port7 <= 65535))
												{
													try
													{
														Logger.log("Failed_1 to import server property for: " + port9 + ":" + port7);
													}
													catch (Exception err1) { }
													port7 = 0;
												}
											}
											catch (Exception erf2)
											{
												try { Logger.log("Failed_2 to import server property for: " + port9 + ":" + port7); } catch (Exception erf) { }
												port7 = 0;
											}
										}
									}
								}
							}
							// Entries are also skipped when they target the internal CGI port or
							// reuse the name of the cgi_balance route. Hosts ending in "#" are
							// logged without host and port.
							if (line.length() > 0 && port9.length() > 0 && port7 > 0 && !(ProxyServer.cgiServerPort == port7) && !line.equals(internalName))
							{
								Object[] adder = new Object[2];
								adder[0] = new String[] { port9, pap };
								int[] adder2 = new int[2];
								if (sslSelect > 0)
								{
									adder2 = new int[3];
									adder2[2] = sslSelect;
								}
								adder2[0] = port7;
								adder2[1] = b;
								adder[1] = adder2;
								if (ct.putIfAbsent("localhost" + "/~~" + line, adder) == null)
								{
									Logger.log("External cgi webserver on localhost/~~" + line + " to: " + (port9.endsWith("#") ? "*pass_is_hidden*" : port9 + ":" + port7) + (sslSelect > 0 ? " >>> " + sslSelect2 : "") + (port9.endsWith("#") ? " - BACKBALANCE " + pap : ""));
								}
							}
						}
						else
						{
							while(tline.startsWith("\"") || tline.startsWith("\'") || tline.startsWith("/") || tline.startsWith("\\"))
							{
								tline = tline.substring(1);
							}
							while (tline.startsWith("SSL ") || tline.startsWith("SSL_STRICT ") || tline.startsWith("SSL_JVM_TM ") || tline.startsWith("SSL_JVM_TM_STRICT "))
							{
								if (tline.startsWith("SSL "))
								{
									tline = tline.substring(4);
									if (!(sslSelect > 0))
									{
										sslSelect = 1;
										sslSelect2 = "SSL";
									}
								}
								else if (tline.startsWith("SSL_JVM_TM "))
								{
									tline = tline.substring(11);
									if (!(sslSelect >= 2))
									{
										sslSelect = 2;
										sslSelect2 = "SSL_JVM_TM";
									}
								}
								else if (tline.startsWith("SSL_STRICT "))
								{
									tline = tline.substring(11);
									if (!(sslSelect >= 3))
									{
										sslSelect = 3;
										sslSelect2 = "SSL_STRICT";
									}
								}
								else if (tline.startsWith("SSL_JVM_TM_STRICT "))
								{
									tline = tline.substring(18);
									if (!(sslSelect >= 4))
									{
										sslSelect = 4;
										sslSelect2 = "SSL_JVM_TM_STRICT";
									}
								}
								while(tline.startsWith("\"") || tline.startsWith("\'") || tline.startsWith("/") || tline.startsWith("\\"))
								{
									tline = tline.substring(1);
								}
							}
							// Any other line is "name=host:port" for forwarding an executable
							// under cgiRoot. Example with cgiRoot "/cgi-bin/" and
							// "tool.exe=backend:9000": paths[0] is "cgi-bin/tool.exe" and the name
							// becomes "#<bintool.exe". The key is "localhost/~~#<bintool.exe", and
							// paths[1] is "~~#<bintool.exe/".
							int b = -30;
							if (tline.endsWith("@"))
							{
								b = -10;
								tline = tline.substring(0, tline.length() - 1);
							}
							String[] paths = null;
							int eq;
							if (tline.length() > 0 && (eq = tline.lastIndexOf("=")) >= 0)
							{
								port9 = tline.substring(eq + 1);
								tline = tline.substring(0, eq);
								if (port9.length() > 0)
								{
									String sc2 = ProxyServer.cgiRoot;
									while (sc2.startsWith("\"") || sc2.startsWith("/"))
									{
										sc2 = sc2.substring(1);
									}
									while(sc2.endsWith("\"") || sc2.endsWith("/"))
									{
										sc2 = sc2.substring(0, sc2.length() - 1);
									}
									paths = new String[2];
									paths[0] = sc2 + "/" + tline;
									// The "#<" prefix uses the trimmed cgiRoot with slashes turned
									// into underscores and its first four characters dropped. A
									// root of three characters or fewer after trimming gives no
									// paths, so the line is skipped.
									if (sc2.length() > 3)
									{
										String sc = ChannelUtil.replaceAll(ChannelUtil.replaceAll(sc2, "/", "_"), "\\", "_");
										if (tline.length() > 0)
										{
											tline = "#<" + sc.substring(4) + tline;
										}
										else
										{
											tline = "#<" + sc.substring(4);
										}
										paths[1] = "~~" + tline + "/";
									}
									else
									{
										paths = null;
									}
									String portText;
									int colon = port9.lastIndexOf(":");
									if (colon >= 0)
									{
										int hashColon;
										if ((hashColon = port9.lastIndexOf("#:*")) >= 0 && hashColon + 1 < colon)
										{
											colon = hashColon + 1;
										}
										portText = port9.substring(colon + 1);
										port9 = port9.substring(0, colon);
										if (!(port9.length() > 0))
										{
											port9 = "127.0.0.1";
										}
									}
									else
									{
										portText = port9;
										port9 = "127.0.0.1";
									}
									if (portText.length() > 0 && paths != null)
									{
										try
										{
											if (portText.startsWith("*"))
											{
												port7 = 1;
												pap = portText;
											}
											else if (!((port7 = Integer.parseInt(portText)) > 0 && port7 <= 65535))
											{
												try
												{
													Logger.log("Failed_10 to import cgi forward property for: " + port9 + ":" + port7);
												}
												catch (Exception err1) { }
												port7 = 0;
											}
										}
										catch (Exception erf2)
										{
											try { Logger.log("Failed_20 to import cgi forward property for: " + port9 + ":" + port7); } catch (Exception erf) { }
											port7 = 0;
										}
									}
								}
							}
							if (!(paths == null || tline.length() <= 0 || port9.length() <= 0 || port7 <= 0 || ProxyServer.cgiServerPort == port7))
							{
								// Both paths are stored as Cp1252 bytes as the third element, and
								// forwarding entries are added only when both encodings are
								// non-empty.
								byte[][] pathBytes = new byte[2][];
								pathBytes[0] = paths[0].getBytes("Cp1252");
								pathBytes[1] = paths[1].getBytes("Cp1252");
								if (pathBytes[0] != null && pathBytes[1] != null && pathBytes[0].length > 0 && pathBytes[1].length > 0)
								{
									Object[] adder = new Object[3];
									adder[0] = new String[] { port9, pap };
									int[] adder2 = new int[2];
									if (sslSelect > 0)
									{
										adder2 = new int[3];
										adder2[2] = sslSelect;
									}
									adder2[0] = port7;
									adder2[1] = b;
									adder[1] = adder2;
									adder[2] = pathBytes;
									if (ct.putIfAbsent("localhost" + "/~~" + tline, adder) == null)
									{
										Logger.log("Cgi exe forwarding: " + paths[0] + " > " + "localhost/" + paths[1].substring(0, paths[1].length() - 1) + " >> " + (port9.endsWith("#") ? "*pass_is_hidden*" : port9 + ":" + port7) + (sslSelect > 0 ? " >>> " + sslSelect2 : "") + (port9.endsWith("#") ? " - BACKBALANCE " + pap : ""));
									}
								}
							}
						}
					}
				}
			}
			catch (Exception erf) { }
		}
		
		return ct;
	}
	
	/**
	 * In the first process (instanceMode 0 or less), the method decides whether to relaunch under
	 * a child JVM with extra options. It returns true only when that child was started and its
	 * first output looks healthy, after which the caller exits. In the child (instanceMode above
	 * 0), it only records the Java paths and returns false so startup continues.
	 */
	private static boolean launchChildProcess(String[] args, String[] sy) throws IOException
	{
		if (NSIOServerSecond.instanceMode <= 0)
		{
			NSIOServerSecond.instanceMode = 1;
			
			String f = System.getProperty("avoid_jwts_child");
			if (f != null && f.toLowerCase().equals("true"))
			{
				return false;
			}

			String sep = ProxyServer.fileSeparator;
			if (!(sep != null))
			{
				sep = "\\";
			}
			String sc = System.getProperty("java.home");
			if (!(sc != null))
			{
				sc = "";
			}
			// The Java binary is looked up in java.home's bin folder, or in the boot library path
			// when java.home is empty. Three executable names are tried in order. When none
			// exists, no child can be launched.
			if (sc.length() > 0)
			{
				if (new File(sc + sep + "bin").exists())
				{
					sc = sc + sep + "bin";
				}
			}
			else
			{
				sc = System.getProperty("sun.boot.library.path");
				if (!(sc != null))
				{
					sc = "";
				}
			}
			ProxyServer.javaPaths[0] = sc;
			if (sc.length() <= 0)
			{
				sc = "java";
				ProxyServer.javaPaths[1] = sc;
			}
			else if (new File(sc + sep + "HTML5service.exe").exists())
			{
				sc = sc + sep + "HTML5service.exe";
				ProxyServer.javaPaths[1] = sc;
			}
			else if (new File(sc + sep + "java.exe").exists())
			{
				sc = sc + sep + "java.exe";
				ProxyServer.javaPaths[1] = sc;
			}
			else if (new File(sc + sep + "java").exists())
			{
				sc = sc + sep + "java";
				ProxyServer.javaPaths[1] = sc;
			}
			else
			{
				return false;
			}
			String tline = "\"" + normalizeSlashes(sc) + "\"";
			ArrayList<String> procArr = new ArrayList<String>(2000);
			procArr.add(tline);
			
			String buf3;
			if (!ProxyServer.is64BitJvm)
			{
				buf3 = System.getProperty("java.vm.name");
			}
			else
			{
				buf3 = null;
			}
			// "-server" is passed only from a 32-bit JVM whose VM name ends in " server vm"; a
			// 64-bit JVM never sets it here.
			if (buf3 != null && buf3.length() > 0)
			{
				if (buf3.toLowerCase().endsWith(" server vm"))
				{
					buf3 = "-server";
				}
				else
				{
					buf3 = "";
				}
			}
			else
			{
				buf3 = "";
			}
			if (buf3.length() > 0)
			{
				procArr.add(buf3);
			}
			// f collects a flat copy of the child's options so later checks can test whether an
			// option is already present. useChild turns true only when something new has to be
			// added.
			boolean useChild = false;
			f = "";
			// The current JVM's input arguments are copied. -Duser.dir is skipped because it is
			// re-added below. "--add-opens=X" and "--add-exports=X" become two tokens. Arguments
			// with spaces are quoted, and -XX:+AggressiveOpts is dropped above Java 10.
			for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
			{
				String a = arg;
				if (a.startsWith("-Duser.dir="))
				{
					continue;
				}
				if (a.startsWith("--add-opens="))
				{
					f = f + " " + "--add-opens" + " " + a.substring("--add-opens=".length());
					procArr.add("--add-opens");
					procArr.add(a.substring("--add-opens=".length()));
					continue;
				}
				if (a.startsWith("--add-exports="))
				{
					f = f + " " + "--add-exports" + " " + a.substring("--add-exports=".length());
					procArr.add("--add-exports");
					procArr.add(a.substring("--add-exports=".length()));
					continue;
				}
				if (a.indexOf(" ") >= 0)
				{
					a = "\"" + a + "\"";
					f += " " + a;
					procArr.add(a);
				}
				else if (ProxyServer.javaVersionNumber > 10 && a.indexOf("-XX:+AggressiveOpts") >= 0)
				{
					continue;
				}
				else
				{
					f += " " + a;
					procArr.add(a);
				}
			}
			sc = ProxyServer.getAppDirectory() + "runparams.bin";
			File rfo1 = new File(sc);
			if (rfo1.exists())
			{
				tline = ChannelUtil.readFile(sc);
				if (tline.startsWith(ChannelUtil.utf8Bom))
				{
					tline = ChannelUtil.readFileUtf8(sc);
					while(tline.startsWith(ChannelUtil.utf8Bom))
					{
						tline = tline.substring(3);
					}
					while(tline.length() > 0 && (tline.charAt(0) == '\ufeff'))
					{
						tline = tline.substring(1);
					}
				}
				else if (tline.startsWith(ChannelUtil.utf16Bom))
				{
					tline = ChannelUtil.readFileUtf16(sc);
					while(tline.startsWith(ChannelUtil.utf16Bom))
					{
						tline = tline.substring(2);
					}
				}
				else
				{
					while (tline.length() > 0 && !((int)tline.charAt(0) > 31 && (int)tline.charAt(0) < 127))
					{
						tline = tline.substring(1);
					}
				}
				while (tline.startsWith(" "))
				{
					tline = tline.substring(1);
				}
				while (tline.endsWith(" "))
				{
					tline = tline.substring(0, tline.length() - 1);
				}
				// runparams.bin adds extra options and always forces a child. The split on spaces
				// is repaired for quoted values: "-Xmx1g \"-Dx=a b\" -Dy" gives "-Xmx1g", "\"-Dx=a
				// b\"" and "-Dy". An unterminated quote joins everything up to the end.
				if (tline.length() > 0)
				{
					f += " " + tline;
					useChild = true;
					String[] tl = tline.split(" ");
					tokenLoop:
					for (int z = 0; z < tl.length; z++)
					{
						if (tl[z].indexOf("\"") >= 0)
						{
							// tokens from one quote to the next are passed as a single argument
							String dst = tl[z++];
							if (z >= tl.length)
							{
								procArr.add(dst);
								break;
							}
							for (; z < tl.length; z++)
							{
								if (tl[z].indexOf("\"") >= 0)
								{
									procArr.add(dst + " " + tl[z]);
									continue tokenLoop;
								}
								dst += " " + tl[z];
								if (z + 1 == tl.length)
								{
									procArr.add(dst);
									continue tokenLoop;
								}
							}
						}
						procArr.add(tl[z]);
					}
				}
			}
			String jarName;
			String jarPath;
			try
			{
				String path = ProxyServer.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				jarPath = path;
				jarName = path;
				if (path != null)
				{
					int a = jarName.lastIndexOf("\\");
					int b = jarName.lastIndexOf("/");
					if (a >= 0 && b >= 0)
					{
						jarName = jarName.substring(b > a ? b + 1 : a + 1);
					}
					else if (a >= 0)
					{
						jarName = jarName.substring(a + 1);
					}
					else if (b >= 0)
					{
						jarName = jarName.substring(b + 1);
					}
				}
			}
			catch (Exception e) { jarName = null; jarPath = null; }
			if (jarName == null)
			{
				jarName = "httpwebs.jar";
			}
			// Unless a -javaagent option is already present, the own jar is added as a Java agent,
			// which forces a child. The agent path is stripped of leading slashes and quoted.
			if (ProxyServer.javaVersionNumber > 1.5)
			{
				String buf9 = "";
				if (f.indexOf("-javaagent:") < 0)
				{
					buf3 = normalizeSlashes(jarPath);
					while(buf3.startsWith("\\") || buf3.startsWith("/"))
					{
						buf3 = buf3.substring(1);
					}
					tline = "\"-javaagent:" + buf3 + "\"";
					buf9 = buf9 + " " + tline;
					useChild = true;
					procArr.add(tline);
				}
				if (useChild)
				{
					f = f + buf9;
				}
			}
			String jigsaw;
			// Above Java 1.8, and unless no_auto_jigsaw is "true", each listed module open or
			// export that is not already present is added and forces a child. The check is a
			// substring search in f, so the option must appear in exactly this two-token spelling.
			if (ProxyServer.javaVersionNumber > 1.8 && ((jigsaw = System.getProperty("no_auto_jigsaw")) == null || !"true".equals(jigsaw)))
			{
				if (f.indexOf("--add-opens java.prefs/java.util.prefs=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-opens");
					procArr.add("java.prefs/java.util.prefs=ALL-UNNAMED");
				}
				if (f.indexOf("--add-opens java.base/java.lang.reflect=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-opens");
					procArr.add("java.base/java.lang.reflect=ALL-UNNAMED");
				}
				if (f.indexOf("--add-opens java.base/sun.security.ssl=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-opens");
					procArr.add("java.base/sun.security.ssl=ALL-UNNAMED");
				}
				if (f.indexOf("--add-opens java.base/java.nio=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-opens");
					procArr.add("java.base/java.nio=ALL-UNNAMED");
				}
				if (f.indexOf("--add-opens java.base/jdk.internal.ref=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-opens");
					procArr.add("java.base/jdk.internal.ref=ALL-UNNAMED");
				}
				if (f.indexOf("--add-exports java.prefs/java.util.prefs=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-exports");
					procArr.add("java.prefs/java.util.prefs=ALL-UNNAMED");
				}
				if (f.indexOf("--add-exports java.base/java.lang.reflect=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-exports");
					procArr.add("java.base/java.lang.reflect=ALL-UNNAMED");
				}
				if (f.indexOf("--add-exports java.base/sun.security.ssl=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-exports");
					procArr.add("java.base/sun.security.ssl=ALL-UNNAMED");
				}
				if (f.indexOf("--add-exports java.base/java.nio=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-exports");
					procArr.add("java.base/java.nio=ALL-UNNAMED");
				}
				if (f.indexOf("--add-exports java.base/jdk.internal.ref=ALL-UNNAMED") < 0)
				{
					useChild = true;
					procArr.add("--add-exports");
					procArr.add("java.base/jdk.internal.ref=ALL-UNNAMED");
				}
			}
			// force_as_child=true relaunches even when nothing had to be added.
			if (!useChild)
			{
				buf3 = System.getProperty("force_as_child");
				if (buf3 != null && buf3.toLowerCase().equals("true"))
				{
					useChild = true;
				}
			}
			if (!useChild)
			{
				return false;
			}
			// The classpath is the current one, quoted. Without one, the jar name behind a
			// batch-style directory placeholder is used.
			tline = System.getProperty("java.class.path");
			if (tline != null)
			{
				tline = "\"" + normalizeSlashes(tline) + "\"";
			}
			else
			{
				tline = "\"" + "%~dp0" + jarName + "\"";
			}
			procArr.add("-cp");
			procArr.add(tline);
			sc = System.getProperty("user.dir");
			tline = "";
			if (sc != null)
			{
				tline = "\"-Duser.dir=" + normalizeSlashes(sc) + "\"";
			}
			if (tline.length() > 0)
			{
				procArr.add(tline);
			}
			procArr.add("com.selranex.socketjw.NSIOServerSecond");
			// The child's main class comes after the JVM options, followed by the original
			// arguments. Every argument is quoted when the first one contains a space.
			for (int k = 0; k < args.length; k++)
			{
				String arg = args[0].indexOf(" ") >= 0 ? "\"" + args[k] + "\"" : args[k];
				procArr.add(arg);
			}
			procArr.trimToSize();
			String[] procArr2 = procArr.toArray(new String[procArr.size()]);
			Process pro = Runtime.getRuntime().exec(procArr2);
			String buf = "";
			String buf2 = "";
			try
			{
				InputStream pis = pro.getInputStream();
				InputStream pes = pro.getErrorStream();
				// After a 500 ms wait on a private lock, only what is already available on stderr
				// is read. stdout is read only when stderr had output.
				Object lock = new Object();
				try
				{
					synchronized (lock)
					{
						lock.wait(500);
					}
				}
				catch (Exception e) { }
				while (pes.available() > 0)
				{
					try
					{
						buf2 += (char) pes.read();
					}
					catch (Exception e) { }
				}
				if (buf2.length() > 0)
				{
					while (pis.available() > 0)
					{
						try
						{
							buf += (char) pis.read();
						}
						catch (Exception e) { }
					}
				}
				pis.close();
				pes.close();
			}
			catch (Exception e) { }
			// The launch counts as failed only when stderr had output and either mentions "fatal
			// exception" or stdout was empty. Both outputs then go to sy[0] for logging, and the
			// child is destroyed.
			if (buf2.length() > 0 && (buf2.indexOf("fatal exception") >= 0 || buf.length() <= 0))
			{
				sy[0] = (buf.length() > 0 ? buf + "\r\n" : "") + buf2;
				try
				{
					pro.destroy();
				}
				catch (Exception e) { }
				return false;
			}
			return true;
		}
		// Child side: the same binary lookup is done only to fill javaPaths for the startup log.
		// The "child > " prefix marks entry 0, and false keeps this process running the startup.
		String f = ProxyServer.fileSeparator;
		if (!(f != null))
		{
			f = "\\";
		}
		String sc = System.getProperty("java.home");
		if (!(sc != null))
		{
			sc = "";
		}
		if (sc.length() > 0)
		{
			if (new File(sc + f + "bin").exists())
			{
				sc = sc + f + "bin";
			}
		}
		else
		{
			sc = System.getProperty("sun.boot.library.path");
			if (!(sc != null))
			{
				sc = "";
			}
		}
		ProxyServer.javaPaths[0] = "child > " + sc;
		if (sc.length() <= 0)
		{
			ProxyServer.javaPaths[1] = "java";
		}
		else if (new File(sc + f + "HTML5service.exe").exists())
		{
			sc = sc + f + "HTML5service.exe";
			ProxyServer.javaPaths[1] = sc;
		}
		else if (new File(sc + f + "java.exe").exists())
		{
			sc = sc + f + "java.exe";
			ProxyServer.javaPaths[1] = sc;
		}
		else if (new File(sc + f + "java").exists())
		{
			sc = sc + f + "java";
			ProxyServer.javaPaths[1] = sc;
		}
		return false;
	}
	
	private static String normalizeSlashes(String s)
	{
		String tdir = ProxyServer.fileSeparator;
		if (tdir.length() <= 0)
		{
			tdir = "\\";
		}
		while(s.indexOf("//") >= 0)
		{
			s = ChannelUtil.replaceAll(s, "//", "/");
		}
		while(s.indexOf("\\\\") >= 0)
		{
			s = ChannelUtil.replaceAll(s, "\\\\", "\\");
		}
		if (tdir.equals("\\"))
		{
			while(s.indexOf("/") >= 0)
			{
				s = ChannelUtil.replaceAll(s, "/", tdir);
			}
		}
		else if (tdir.equals("/"))
		{
			while(s.indexOf("\\") >= 0)
			{
				s = ChannelUtil.replaceAll(s, "\\", tdir);
			}
		}
		return s;
	}
	
	/**
	 * Does nothing when noJce256 is "yes" or when AES already allows keys longer than 128 bits.
	 * Otherwise it clears the JCE restriction flag through reflection, including removing its
	 * final modifier, empties the default policy's permission map and adds the all-permission
	 * instance. Any reflective failure is logged and startup continues.
	 */
	private static void removeCryptoRestriction()
	{
		try
		{
			String trdt = null;
			try
			{
				trdt = System.getProperty("noJce256");
				if (trdt != null && trdt.toLowerCase().equals("yes"))
				{
					return;
				}
			}
			catch (Exception e) { }
			if (Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") > 128)
			{
				return;
			}
			String str = "javax.crypto.";
			Class jceSecurity = Class.forName(str + "JceSec" + "urity");
			Class cryptoPermissions = Class.forName(str + "Crypt" + "oPermis" + "sions");
			Class cryptoAllPermission = Class.forName(str + "CryptoA" + "llPermi" + "ssion");

			Field isRestricted = jceSecurity.getDeclaredField("isRestricted");
			isRestricted.setAccessible(true);
			Field modifiersField = Field.class.getDeclaredField("modifiers");
			modifiersField.setAccessible(true);
			modifiersField.setInt(isRestricted, isRestricted.getModifiers() & ~Modifier.FINAL);
			isRestricted.set(null, false);

			Field defaultPolicy = jceSecurity.getDeclaredField("defaultPolicy");
			defaultPolicy.setAccessible(true);
			PermissionCollection defPolicy = (PermissionCollection) defaultPolicy.get(null);

			Field perms = cryptoPermissions.getDeclaredField("perms");
			perms.setAccessible(true);
			((Map<?, ?>) perms.get(defPolicy)).clear();

			Field instance = cryptoAllPermission.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			defPolicy.add((Permission) instance.get(null));
		}
		catch (Exception er3)
		{
			Logger.log("No remove cr: " + er3.getMessage() + " " + er3.toString());
		}
	}

	/**
	 * Chooses the temp directory and points java.io.tmpdir at it. The application's own "temp"
	 * folder is recreated if a file occupies its name, and its contents are cleared at each start.
	 * With avoidTmpDirSet=yes, the JVM's tmpdir is only read and trimmed.
	 */
	private static void setupTempDir()
	{
		File folder3 = new File(ProxyServer.getAppDirectory() + "temp");
		try
		{
			if (!folder3.exists() || folder3.isFile())
			{
				if (folder3.isFile())
				{
					ChannelUtil.deleteFile(folder3);
				}
				if (!ProxyServer.ensureDirectory(folder3.getAbsolutePath()))
				{
					folder3 = null;
				}
			}
		}
		catch (Exception er) { folder3 = null; }
		try
		{
			if (folder3 != null)
			{
				PrintJob.deleteFiles(folder3, false);
			}
		}
		catch (Exception e) { }
		try
		{
			String trdt = System.getProperty("avoidTmpDirSet");
			if (trdt != null && trdt.length() > 0 && trdt.equals("yes"))
			{
				ProxyServer.tempDirectory = System.getProperty("java.io.tmpdir");
				while (ProxyServer.tempDirectory.endsWith(ProxyServer.fileSeparator) || ProxyServer.tempDirectory.endsWith("\\") || ProxyServer.tempDirectory.endsWith("/"))
				{
					ProxyServer.tempDirectory = ProxyServer.tempDirectory.substring(0, ProxyServer.tempDirectory.length() - 1);
				}
				return;
			}
		}
		catch (Exception e) { }
		try
		{
			String t;
			// The application folder is preferred unless it is a network path starting with "\\".
			// The JVM's tmpdir is the next choice, then the Windows folder's Temp from windir or
			// SystemRoot, then a fixed default.
			if (folder3 != null && !folder3.getAbsolutePath().startsWith("\\\\"))
			{
				t = folder3.getAbsolutePath();
			}
			else if ((t = System.getProperty("java.io.tmpdir")) == null || t.length() <= 0)
			{
				t = null;
			}
			ProxyServer.tempDirectory = t;
		}
		catch (Exception e) { ProxyServer.tempDirectory = null; }
		if (ProxyServer.tempDirectory == null || !(ProxyServer.tempDirectory.length() > 0) || ProxyServer.tempDirectory.startsWith("\\\\"))
		{
			String winTemp;
			try
			{
				winTemp = System.getenv("windir");
				if (!(winTemp != null && winTemp.length() > 0))
				{
					winTemp = System.getenv("SystemRoot");
				}
				if (winTemp != null && winTemp.length() > 0)
				{
					winTemp = winTemp + ProxyServer.fileSeparator + "Temp";
				}
				else
				{
					winTemp = "";
				}
			}
			catch (Exception e) { winTemp = ""; }
			if (winTemp == null || !(winTemp.length() > 0))
			{
				winTemp = "C:\\Windows\\Temp";
			}
			ProxyServer.tempDirectory = winTemp;
		}
		// Trailing separators are removed, and the property is set only once the folder exists as
		// a directory.
		while(ProxyServer.tempDirectory.endsWith(ProxyServer.fileSeparator) || ProxyServer.tempDirectory.endsWith("\\") || ProxyServer.tempDirectory.endsWith("/"))
		{
			ProxyServer.tempDirectory = ProxyServer.tempDirectory.substring(0, ProxyServer.tempDirectory.length() - 1);
		}
		File folder66 = new File(ProxyServer.tempDirectory);
		try
		{
			if (!folder66.exists() || folder66.isFile())
			{
				if (folder66.isFile())
				{
					ChannelUtil.deleteFile(folder66);
				}
				ProxyServer.ensureDirectory(folder66.getAbsolutePath());
			}
		}
		catch (Exception e) { }
		try
		{
			if (folder66.exists() && !folder66.isFile())
			{
				System.setProperty("java.io.tmpdir", ProxyServer.tempDirectory);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Creates a ticket and enters it in clientsByCookie under a random id plus the sequence
	 * number. On a key collision, a new id is drawn and stored in the ticket before putIfAbsent is
	 * tried again, so the returned ticket's holderKey always matches its map key.
	 */
	protected static ClientTicket createTicket(String cgiPath, String remoteIp, int sequence, String charset, String serverHost, String cgiBase, String sessionId)
	{
		String holderKey = ProxyServer.generateRandomId() + sequence;
		ClientTicket ticket = new ClientTicket(holderKey, cgiPath, sequence, remoteIp, charset, serverHost, cgiBase, sessionId);

		boolean success = (WebSocketHandler.clientsByCookie.putIfAbsent(holderKey, ticket) == null);
		while (!success)
		{
			holderKey = ProxyServer.generateRandomId() + sequence;
			ticket.holderKey = holderKey;
			success = (WebSocketHandler.clientsByCookie.putIfAbsent(holderKey, ticket) == null);
		}
		return ticket;
	}
				
	/**
	 * Enters the ticket in clientsByTab under a second random key, the delete key, and returns
	 * that key. deleteTime is restamped on each attempt, so the window starts at the successful
	 * insert. Calling it again adds another entry and overwrites the stored key.
	 */
	protected static String registerTicket(ClientTicket ticket)
	{
		String deleteKey = ProxyServer.generateRandomId() + ticket.sequence;
		
		ticket.deleteKey = deleteKey;
		ticket.deleteTime = ticket.clock.nowMillisSynced();
		boolean success = (WebSocketHandler.clientsByTab.putIfAbsent(deleteKey, ticket) == null);
		while (!success)
		{
			deleteKey = ProxyServer.generateRandomId() + ticket.sequence;
			ticket.deleteKey = deleteKey;
			ticket.deleteTime = ticket.clock.nowMillisSynced();
			success = (WebSocketHandler.clientsByTab.putIfAbsent(deleteKey, ticket) == null);
		}
		return deleteKey;
	}
	
	/**
	 * Private, so tickets are created only through createTicket; holdTime starts the holder-side
	 * window at construction.
	 */
	private ClientTicket(String holderKey, String cgiPath, int sequence, String remoteIp, String charset, String serverHost, String cgiBase, String sessionId)
	{
		this.holdTime = clock.nowMillisSynced();
		this.holderKey = holderKey;
		
		this.cgiPath = cgiPath;
		this.sequence = sequence;
		this.remoteIp = remoteIp;
		
		this.charset = charset;
		this.serverHost = serverHost;
		this.cgiBase = cgiBase;
		this.sessionId = sessionId;
	}

	/**
	 * The parameter order differs from the field order: acceptHeader comes fourth and referer
	 * fifth, so callers must follow the signature. Leading slashes are removed from relativePath,
	 * so "//a/b" is stored as "a/b".
	 */
	protected void setDetails(String requestLine, String httpMethod, String queryString, String acceptHeader, String referer, String contentType, String userAgent, String origin, String cookie, String authorization, String relativePath, String pathInfo)
	{
		this.requestLine = requestLine;
		this.httpMethod = httpMethod;
		this.queryString = queryString;
		this.referer = referer;
		this.userAgent = userAgent;
		this.cookie = cookie;
		this.acceptHeader = acceptHeader;
		this.contentType = contentType;
		this.origin = origin;
		this.authorization = authorization;
		this.pathInfo = pathInfo;
		
		while (relativePath.startsWith("/"))
		{
			relativePath = relativePath.substring(1);
		}
		this.relativePath = relativePath;
	}	
	
	protected String getSessionId()
	{
		return this.sessionId;
	}


	protected String getPathInfo()
	{
		return this.pathInfo;
	}


	protected String getRelativePath()
	{
		return this.relativePath;
	}


	protected String getCharset()
	{
		return this.charset;
	}


	protected String getRemoteIp()
	{
		return this.remoteIp;
	}


	protected String getQueryString()
	{
		return this.queryString;
	}


	protected String getAcceptHeader()
	{
		return this.acceptHeader;
	}


	protected String getReferer()
	{
		return this.referer;
	}


	protected String getContentType()
	{
		return this.contentType;
	}
	
	
	protected String getUserAgent()
	{
		return this.userAgent;
	}
	
	
	protected String getOrigin()
	{
		return this.origin;
	}
	
	
	protected String getCookie()
	{
		return this.cookie;
	}
	
	
	protected String getAuthorization()
	{
		return this.authorization;
	}
	
	
	protected String getRequestLine()
	{
		return this.requestLine;
	}
	
	
	protected String getHttpMethod()
	{
		return this.httpMethod;
	}


	protected String getHolderKey()
	{
		return this.holderKey;
	}


	protected String getCgiPath()
	{
		return this.cgiPath;
	}


	protected String getServerHost()
	{
		return this.serverHost;
	}


	protected String getCgiBase()
	{
		return this.cgiBase;
	}
	

	/**
	 * Reads the flag without the lock, so it can briefly report closed while a failed removal is
	 * resetting it.
	 */
	protected boolean isHolderOpen()
	{
		if (this.holderClosed)
		{
			return false;
		}
		return true;
	}


	/**
	 * The two-minute limit (120000 ms) applies only when ProxyServer.enforceTicketTimeout is set;
	 * otherwise a ticket always counts as fresh.
	 */
	protected boolean isHoldFresh()
	{
		if (ProxyServer.enforceTicketTimeout)
		{
			if (clock.nowMillisSynced() - holdTime > 120000L)
			{
				return false;
			}
		}
		return true;
	}


	protected boolean isDeleteOpen()
	{
		if (this.deleteClosed)
		{
			return false;
		}
		return true;
	}


	/**
	 * Same two-minute rule as the holder side, measured from deleteTime. For a ticket never passed
	 * to registerTicket, deleteTime is 0, so with enforcement on it is never fresh.
	 */
	protected boolean isDeleteFresh()
	{
		if (ProxyServer.enforceTicketTimeout)
		{	
			if (clock.nowMillisSynced() - deleteTime > 120000L)
			{
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Unlike isHoldFresh, this always enforces 120 seconds. An expired ticket is removed from the
	 * holder map and false is returned; true means still valid.
	 */
	protected boolean checkHoldExpired()
	{
		if (clock.nowMillisSynced() - holdTime > 120000L)
		{
			removeFromHolderMap();
			return false;
		}
		return true;
	}
	
	
	/**
	 * The delete window is shorter, 60 seconds from deleteTime. On expiry the ticket is removed
	 * from clientsByTab and false is returned.
	 */
	protected boolean checkDeleteExpired()
	{
		if (clock.nowMillisSynced() - deleteTime > 60000L)
		{
			removeFromDeleteMap();
			return false;
		}
		return true;
	}
	
	
	/**
	 * The flag is checked without the lock and then set under it, so only the first caller sees it
	 * open and performs the removal. remove(key, this) succeeds only if this ticket is still the
	 * value, returning the ticket. On failure the flag is reset, allowing a later retry, and null
	 * is returned.
	 */
	protected ClientTicket removeFromDeleteMap()
	{
		boolean isClosed = this.deleteClosed;
		if (!isClosed)
		{
			synchronized (this.lock)
			{
				isClosed = this.deleteClosed;
				this.deleteClosed = true;
			}
			if (!isClosed)
			{
				if (WebSocketHandler.clientsByTab.remove(deleteKey, this))
				{
					return this;
				}
				else
				{
					synchronized (this.lock)
					{
						this.deleteClosed = false;
					}
					Logger.log("Failed to remove client ticket from ticketDelete: " + this);
				}
			}
		}
		return null;
	}


	/**
	 * Same one-winner removal for clientsByCookie under holderKey: it returns this ticket when the
	 * removal succeeded, and null when already closed or when the map no longer held this ticket
	 * under the key.
	 */
	protected ClientTicket removeFromHolderMap()
	{
		boolean isClosed = this.holderClosed;
		if (!isClosed)
		{
			synchronized (this.lock)
			{
				isClosed = this.holderClosed;
				this.holderClosed = true;
			}
			if (!isClosed)
			{
				if (WebSocketHandler.clientsByCookie.remove(this.holderKey, this))
				{
					return this;
				}
				else
				{
					synchronized (this.lock)
					{
						this.holderClosed = false;
					}
					Logger.log("Failed to remove client ticket from ticketHolder: " + this);
				}
			}
		}
		return null;
	}

}
