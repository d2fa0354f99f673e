package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

import app.clipboard.BrowserConnection;
import app.imaging.ChannelHandler;
import app.imaging.ClientSession;
import app.imaging.RdpSession;
import app.imaging.RdpSession2;
import com.Logger;
import com.evvimex.client.VncSession;

/**
 * Carries out the commands a browser sends over its session. A command is one frame of the form
 * ".name.argument". Commands with several values take as argument a query string of URL-encoded
 * "key=value" pairs joined by "&amp;"; a key may repeat, as "arg" does for each option of a desktop
 * session, in order.
 * <ul>
 * <li>.rdp.user=&amp;pass=&amp;domain=&amp;arg=...&amp;arg=host[:port][&amp;login=][&amp;userfolder=]
 * [&amp;cookiename=&amp;cookievalue=][&amp;shared=1][&amp;session=][&amp;allowed=]: starts an RdpSession; the
 * args are rdesktop-style options ending with the server, and user, pass and domain are added as
 * -u, -p and -d in front of the server. A "-n" client name of 10 or more characters (a leading "."
 * dropped) names the session's download folder
 * &lt;base&gt;/&lt;prefix&gt;download5/&lt;login&gt;&lt;name&gt;[/&lt;userfolder&gt;], which becomes its file folder.</li>
 * <li>.vnc.host=&amp;surl=&amp;curl=&amp;arg=...&amp;arg=host[:port][@gateway][&amp;ruser=&amp;method=&amp;path=]
 * [&amp;luser=]: starts a VncSession with those args.</li>
 * <li>.active.1 or .active.0: SocketSettings.setActive; .refresh.[n]: setPort(n), which wakes the
 * desktop's output; .script.text: setHost(text), which queues text for the browser;
 * .exit.reason: exitWithReason(reason).</li>
 * <li>RDP only: .resize.w=&amp;h=[&amp;scale=][&amp;force=1][&amp;throttle=1]: tryResizeSession;
 * .dynresize.w=&amp;h=[&amp;scale=]: resizeDynamic; .mobileresize.w=&amp;h=&amp;kb=&amp;keymap=&amp;extra=[&amp;scale=]:
 * resizeMobile; .keymapresize.w=&amp;h=&amp;kb=&amp;keymap=&amp;extra=[&amp;scale=][&amp;immediate=1][&amp;natural=1]:
 * resizeWithKeymap; .refreshsize.: refreshSize; .redraw.: refreshDisplay; .options.arg=...:
 * parseOptions; .ack.n: the browser took n bytes (acknowledgeBytes(-n)); .ackresize.:
 * acknowledgeResize; .reload.script: refreshSession(script); input, through the session's
 * ChannelHandler: .rdpkey.sc=&amp;down=1|0[&amp;ext=1]: a key by its scan code (ext=1 for an extended key);
 * .rdpkey.name=[&amp;release=1]: a named key pressed and released, or only released (sendKey);
 * .rdpchar.code=&amp;down=1|0: a UTF-16 unit as a Unicode key event; .rdpptr.x=&amp;y=[&amp;button=0|1|2&amp;down=1|0]
 * [&amp;wheel=n]: the pointer moved, a button (left, middle, right) pressed or released there, or
 * the wheel turned by n (120 a notch, positive away from the user); .rdplocks.num=&amp;caps=&amp;scroll=
 * (1 or 0): the lock keys' state.</li>
 * <li>RDP clipboard: .clip.base64: the browser's text, Base64 of UTF-8, offered to the desktop;
 * .clipimg.data:image/png;base64,...: the browser's image as a PNG data URL, offered to the
 * desktop; .clipget.: asks the desktop for its clipboard and waits up to 10 s for the text,
 * which comes back as W.Gset (an image comes as W.newGsetImage); .clipins.0 or .clipins.1: the
 * next part of a long desktop text (0) or image (1), sent as W.GsetPartText or W.GsetPartImage.
 * A part whose first argument is true or false has parts after it; the desktop session asks for
 * the first part itself.</li>
 * <li>.print.url=&amp;id=[&amp;printer=][&amp;sticky=1]: registers the session with the print relay
 * (PrintJob) that polls url/prints/id/printjob.bin, starting it if needed.</li>
 * <li>VNC only: .vnccreds.ruser=&amp;method=&amp;path=: setCredentials, then saveRemoteUser;
 * .vncuser.name: setLocalUser; .disconnect.: disconnect; .vnckey.sym=&amp;down=1|0: an X11 keysym
 * pressed or released; .vncptr.x=&amp;y=&amp;mask=: the pointer and its RFB button mask.</li>
 * </ul>
 * Frames "~h~n" (the heartbeat answer of the browser's socket layer) and ".d." (a frame that
 * could not be split) are ignored, as are frames for a stopped session.
 */
public final class RequestParams {

	private RequestParams() {
	}

	public static void process(Session session, String[] parsed, int i) {
		String frame = parsed[i];
		if (frame == null || frame.length() < 3 || frame.startsWith("~h~") || frame.charAt(0) != '.') {
			return;
		}
		int end = frame.indexOf('.', 1);
		if (end < 0) {
			Logger.log("Unknown browser message: " + (frame.length() > 40 ? frame.substring(0, 40) : frame), session);
			return;
		}
		String command = frame.substring(1, end);
		String arg = frame.substring(end + 1);
		AbstractSession browser = session instanceof AbstractSession ? (AbstractSession) session : null;
		if (browser != null && browser.stopped) {
			return;
		}
		SocketSettings desktop = session.getResponder();
		try {
			switch (command) {
			case "d":
				return;
			case "rdp":
				if (browser != null) {
					startRdp(browser, params(arg));
				}
				return;
			case "vnc":
				if (browser != null) {
					startVnc(browser, params(arg));
				}
				return;
			case "print":
				if (browser != null) {
					startPrint(browser, params(arg));
				}
				return;
			default:
				break;
			}
			if (desktop == null) {
				Logger.log("Browser command without a desktop session: " + command, session);
				return;
			}
			switch (command) {
			case "active":
				desktop.setActive(!arg.equals("0"));
				return;
			case "refresh":
				desktop.setPort(toInt(arg, 0));
				return;
			case "script":
				desktop.setHost(arg);
				return;
			case "exit":
				desktop.exitWithReason(arg.length() > 0 ? arg : "Exit requested by the browser");
				return;
			default:
				break;
			}
			if (desktop instanceof RdpSession) {
				rdpCommand((RdpSession) desktop, command, arg, session);
			} else if (desktop instanceof VncSession) {
				vncCommand((VncSession) desktop, command, arg, session);
			}
		} catch (Exception e) {
			Logger.log("Browser command " + command + " failed: " + e, session);
		}
	}

	private static void rdpCommand(RdpSession rdp, String command, String arg, Session session) throws InterruptedException {
		Map<String, List<String>> p;
		switch (command) {
		case "resize":
			p = params(arg);
			rdp.tryResizeSession(toInt(value(p, "w"), 0), toInt(value(p, "h"), 0), value(p, "force").equals("1"), toInt(value(p, "scale"), 0), value(p, "throttle").equals("1"));
			return;
		case "dynresize":
			p = params(arg);
			rdp.resizeDynamic(toInt(value(p, "w"), 0), toInt(value(p, "h"), 0), toInt(value(p, "scale"), 0));
			return;
		case "mobileresize":
			p = params(arg);
			rdp.resizeMobile(toInt(value(p, "w"), 0), toInt(value(p, "h"), 0), value(p, "kb"), value(p, "keymap"), value(p, "extra"), toInt(value(p, "scale"), 0));
			return;
		case "keymapresize":
			p = params(arg);
			rdp.resizeWithKeymap(toInt(value(p, "w"), 0), toInt(value(p, "h"), 0), value(p, "immediate").equals("1"), value(p, "kb"), value(p, "keymap"), value(p, "extra"), toInt(value(p, "scale"), 0), value(p, "natural").equals("1"));
			return;
		case "refreshsize":
			rdp.refreshSize(true);
			return;
		case "redraw":
			rdp.refreshDisplay();
			return;
		case "options":
			rdp.parseOptions(values(params(arg), "arg"));
			return;
		default:
			break;
		}
		ClientSession state = rdp.session;
		BrowserConnection clip = state == null ? null : state.clipboard;
		if (clip != null && clipCommand(state, clip, command, arg)) {
			return;
		}
		RdpSession2 image = state == null ? null : state.imageSession;
		if (image == null) {
			Logger.log("Browser command before the RDP screen exists: " + command, session);
			return;
		}
		switch (command) {
		case "ack":
			image.acknowledgeBytes(-toInt(arg, 0));
			return;
		case "ackresize":
			image.acknowledgeResize();
			return;
		case "reload":
			image.refreshSession(arg);
			return;
		default:
			break;
		}
		ChannelHandler input = state.handler;
		switch (command) {
		case "rdpkey":
			p = params(arg);
			if (value(p, "name").length() > 0) {
				input.sendKey((value(p, "release").equals("1") ? ":.:" : "") + value(p, "name"));
			} else {
				input.key(toInt(value(p, "sc"), 0), value(p, "down").equals("1"), value(p, "ext").equals("1"));
			}
			return;
		case "rdpchar":
			p = params(arg);
			input.unicode(toInt(value(p, "code"), 0), value(p, "down").equals("1"));
			return;
		case "rdpptr":
			p = params(arg);
			int x = toInt(value(p, "x"), 0);
			int y = toInt(value(p, "y"), 0);
			if (value(p, "wheel").length() > 0) {
				input.mouseWheel(toInt(value(p, "wheel"), 0), x, y);
			} else if (value(p, "button").length() > 0) {
				input.mouseButton(toInt(value(p, "button"), 0), value(p, "down").equals("1"), x, y);
			} else {
				input.mouseMove(x, y);
			}
			return;
		case "rdplocks":
			p = params(arg);
			input.syncLocks(value(p, "num").equals("1"), value(p, "caps").equals("1"), value(p, "scroll").equals("1"));
			return;
		default:
			Logger.log("Unknown browser command for RDP: " + command, session);
		}
	}

	private static boolean clipCommand(ClientSession state, BrowserConnection clip, String command, String arg) throws InterruptedException {
		switch (command) {
		case "clip":
			clip.exchange("1" + arg);
			return true;
		case "clipimg":
			clip.exchangeImage("1" + arg);
			return true;
		case "clipget":
			String answer;
			synchronized (clip.requestLock) {
				clip.response = "";
				clip.requestPending = true;
				long end = System.currentTimeMillis() + 10000L;
				long left;
				if (clip.requestClipboard()) {
					while (clip.requestPending && (left = end - System.currentTimeMillis()) > 0) {
						clip.requestLock.wait(left);
					}
				}
				clip.requestPending = false;
				answer = clip.response;
			}
			if (answer.startsWith("CLIP_PILCT")) {
				state.browser.sendScript("W.Gset(\"" + answer.substring(10) + "\", false, 1, true);");
			}
			return true;
		case "clipins":
			List<String> parts = arg.equals("1") ? clip.imageParts : clip.textParts;
			synchronized (parts) {
				if (!parts.isEmpty()) {
					state.browser.sendScript(parts.remove(0));
				}
			}
			return true;
		default:
			return false;
		}
	}

	private static void vncCommand(VncSession vnc, String command, String arg, Session session) {
		switch (command) {
		case "vnccreds":
			Map<String, List<String>> p = params(arg);
			vnc.setCredentials(value(p, "ruser"), value(p, "method"), value(p, "path"));
			vnc.saveRemoteUser();
			return;
		case "vncuser":
			vnc.setLocalUser(arg);
			return;
		case "disconnect":
			vnc.disconnect();
			return;
		case "vnckey":
			p = params(arg);
			vnc.vncClient.keyEvent(toInt(value(p, "sym"), 0), value(p, "down").equals("1"));
			return;
		case "vncptr":
			p = params(arg);
			vnc.vncClient.pointerEvent(toInt(value(p, "x"), 0), toInt(value(p, "y"), 0), toInt(value(p, "mask"), 0));
			return;
		default:
			Logger.log("Unknown browser command for VNC: " + command, session);
		}
	}

	/**
	 * Opens the RDP desktop of a browser session that has none yet; configureSession and the
	 * blocking startSession run on a thread of their own.
	 */
	private static void startRdp(final AbstractSession browser, Map<String, List<String>> p) {
		if (browser.getResponder() != null) {
			Logger.log("Desktop session already started", browser);
			return;
		}
		String[] given = values(p, "arg");
		if (given.length == 0) {
			Logger.log("RDP start without server argument", browser);
			return;
		}
		final String user = value(p, "user");
		String password = value(p, "pass");
		final String domain = value(p, "domain");
		List<String> list = new ArrayList<String>();
		for (int k = 0; k < given.length - 1; k++) {
			list.add(given[k]);
		}
		if (user.length() > 0) {
			list.add("-u");
			list.add(user);
		}
		if (password.length() > 0) {
			list.add("-p");
			list.add(password);
		}
		if (domain.length() > 0) {
			list.add("-d");
			list.add(domain);
		}
		list.add(given[given.length - 1]);
		final String[] args = list.toArray(new String[list.size()]);

		String remote = "";
		for (int k = 0; k < given.length - 1; k++) {
			if (given[k].equals("-n") && k + 1 < given.length - 1) {
				remote = given[k + 1];
			} else if (given[k].startsWith("-n") && given[k].length() > 2) {
				remote = given[k].substring(2);
			}
		}
		if (remote.startsWith(".")) {
			remote = remote.substring(1);
		}
		String userFolder = value(p, "userfolder");
		browser.getSettings().setUserFolder(userFolder);
		browser.getSettings().setCookie(value(p, "cookiename"), value(p, "cookievalue"));
		String sep = ProxyServer.fileSeparator;
		String downloads = downloadFolder(browser);
		String folder = "";
		if (remote.length() >= 10 && remote.indexOf("..") < 0 && remote.indexOf('/') < 0 && remote.indexOf('\\') < 0
				&& value(p, "login").indexOf("..") < 0 && userFolder.indexOf("..") < 0) {
			folder = downloads + value(p, "login") + remote + (userFolder.length() > 0 ? sep + userFolder : "");
		}

		final RdpSession rdp = new RdpSession(browser, user, password, args);
		if (value(p, "shared").equals("1") && !ProxyServer.sharedFolderDisabled) {
			rdp.setSharedFolderPath(downloads + "shared");
		}
		rdp.cookie = value(p, "cookievalue");
		rdp.sessionName = value(p, "session");
		rdp.allowedServers = value(p, "allowed");
		browser.attach(rdp);
		final String fileFolder = folder;
		new Thread(new Runnable() {
			@Override
			public void run() {
				rdp.configureSession(fileFolder, browser.getClientId(), user, domain);
				rdp.startSession(args);
			}
		}, ProxyServer.serviceName + " RDP session").start();
	}

	/**
	 * Opens the VNC desktop of a browser session that has none yet; start blocks, so it runs on a
	 * thread of its own.
	 */
	private static void startVnc(AbstractSession browser, Map<String, List<String>> p) {
		if (browser.getResponder() != null) {
			Logger.log("Desktop session already started", browser);
			return;
		}
		final String[] args = values(p, "arg");
		if (args.length == 0) {
			Logger.log("VNC start without server argument", browser);
			return;
		}
		final VncSession vnc = new VncSession(browser, value(p, "host"), value(p, "surl"), value(p, "curl"), args);
		if (value(p, "ruser").length() > 0) {
			vnc.setCredentials(value(p, "ruser"), value(p, "method"), value(p, "path"));
			vnc.saveRemoteUser();
		}
		if (value(p, "luser").length() > 0) {
			vnc.setLocalUser(value(p, "luser"));
		}
		browser.attach(vnc);
		new Thread(new Runnable() {
			@Override
			public void run() {
				vnc.start(args);
			}
		}, ProxyServer.serviceName + " VNC session").start();
	}

	/**
	 * Registers the session with the print relay of url and id, starting the relay on a thread of
	 * its own when none runs yet. The relay stores the jobs below the program data folder's print5
	 * and tells the browser to download each one.
	 */
	private static void startPrint(AbstractSession browser, Map<String, List<String>> p) {
		String url = value(p, "url");
		String id = value(p, "id");
		String printer = value(p, "printer");
		if (!(url.startsWith("http://") || url.startsWith("https://")) || !isName(id) || (printer.length() > 0 && !isName(printer))) {
			Logger.log("Print relay refused: " + url + " > " + id, browser);
			return;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		boolean sticky = value(p, "sticky").equals("1");
		// the key the relay removes itself under when it ends
		String key = url + "/prints/" + id + "/";
		PrintJob job = WebSocketHandler.clients.get(key);
		if (job == null) {
			PrintJob created = new PrintJob(url, browser, id, printer, sticky, ProxyServer.getProgramDataDir());
			if ((job = WebSocketHandler.clients.putIfAbsent(key, created)) == null) {
				browser.printJobs.add(created);
				new Thread(created, ProxyServer.serviceName + " print relay").start();
				return;
			}
			// another session started the same relay meanwhile; the count added by this one's
			// constructor is taken back
			created.removeClient(browser);
		}
		if (!browser.printJobs.contains(job)) {
			job.registerClient(browser, sticky);
			browser.printJobs.add(job);
		}
	}

	/**
	 * A single folder name: not empty, no separator, no "..".
	 */
	private static boolean isName(String name) {
		return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf("..") < 0;
	}

	/**
	 * "&lt;base&gt;/&lt;prefix&gt;download5/", where base is the file-forward folder of the session's
	 * host when one is configured, else the program data folder; the same place
	 * UploadListHandler stores uploads.
	 */
	private static String downloadFolder(AbstractSession browser) {
		String sep = ProxyServer.fileSeparator;
		String base = ProxyServer.getProgramDataDir();
		if (browser.openRequest != null && browser.ctx != null) {
			Object[] data = Constants.getHttpData(browser.ctx, browser.openRequest);
			if (data != null && data[2] instanceof String) {
				String forward = (String) data[2];
				if (forward.startsWith(":\\", 1) || forward.startsWith("/")) {
					base = forward;
				}
			}
		}
		while (base.endsWith(sep)) {
			base = base.substring(0, base.length() - 1);
		}
		return base + sep + ProxyServer.downloadFolderPrefix + "download5" + sep;
	}

	private static Map<String, List<String>> params(String query) {
		return new QueryStringDecoder("?" + query, CharsetUtil.UTF_8).getParameters();
	}

	/**
	 * The first value of key, or "".
	 */
	private static String value(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
	}

	private static String[] values(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null ? new String[0] : v.toArray(new String[v.size()]);
	}

	private static int toInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}
}
