/*
 * Watches a job listing (printjob.bin under prints/<id>/ at a base URL), copies each newly listed
 * item into a local print directory and asks a connected session to fetch it through a script call
 * on that session's responder. registerClient and removeClient share the clients map and
 * activeClient with run, and keep a per-job count in WebSocketHandler.clientCounts. run executes
 * once per instance: it waits for the host, takes the listing as a baseline, then polls its HEAD
 * length and, on each change, downloads it, diffs it and fetches the new entries. It stops after a
 * host timeout, repeated failed polls or about ten seconds with no session, then cleans up.
 */
package com.selranex.socketjw;

import com.Logger;
import com.selranex.socketjw.codec.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public final class PrintJob implements Runnable
{
	/**
	 * Together with started, makes run one-shot: the flag is tested and set under this lock, so a
	 * second call, even from another thread, returns at once.
	 */
	private Object runLock = new Object();
	private volatile boolean started = false;
	private String jobUrl = "";
	private boolean timedOut = false;
	/**
	 * Session that receives download notices; set to the newest registered session, re-chosen by
	 * removeClient and by run before each notice, and null once no session remains.
	 */
	private Session activeClient = null;
	private String jobId = "";
	/**
	 * Used as a set of sessions (key and value are the same object); null rather than empty
	 * whenever no session is registered, and run treats null as nobody to notify.
	 */
	private ConcurrentHashMap<Session, Session> clients = null;
	private boolean sticky = false;
	private String baseUrl = "";
	private String separator = ProxyServer.fileSeparator;
	private String printDir = "";
	private String spoolDir = "";
	/**
	 * clientsLock guards creating and emptying clients; countLock serialises the read-modify-write
	 * of the shared per-job count.
	 */
	private Object clientsLock = new Object();
	private Object countLock = new Object();
	private Object waitLock = new Object();

	final public String getSeparator()
	{
		return separator;
	}

	final public String getPrintDir()
	{
		return printDir;
	}

	/**
	 * Adds the session and makes it the active one, then increments the count stored under jobId
	 * in WebSocketHandler.clientCounts, creating it at 1. That count is what run checks before
	 * deleting the job's directories.
	 */
	final public void registerClient(Session client, boolean sticky)
	{
		ConcurrentHashMap<Session, Session> use = clients;

		synchronized (clientsLock) {
			if (use == null) {
				use = new ConcurrentHashMap<Session, Session>();
				clients = use;
			}

			use.put(client, client);
			activeClient = client;
		}

		if (WebSocketHandler.clientCounts == null) {
			return;
		}

		// A get followed by a put on the shared map is not atomic by itself, so the increment runs
		// under countLock.
		synchronized (countLock) {
			if (jobId == null) {
				return;
			}

			Integer count = WebSocketHandler.clientCounts.get(jobId);

			if (count == null) {
				WebSocketHandler.clientCounts.put(jobId, 1);
			} else {
				WebSocketHandler.clientCounts.replace(jobId, new Integer(count.intValue() + 1));
			}
		}
	}

	/**
	 * Drops the session; when it was the last one the map becomes null, otherwise the first key
	 * the map enumerates becomes active. Exceptions while doing this are ignored.
	 */
	final public void removeClient(Session client)
	{
		ConcurrentHashMap<Session, Session> use = clients;

		if (use != null) {
			synchronized (clientsLock) {
				try {
					use.remove(client);
					int num = use.size();

					if (num <= 0) {
						clients = null;
						activeClient = null;
						Logger.log("Printjob updated for unique: " + jobId + " = " + num);
					} else {
						Enumeration<Session> myEnum = use.keys();

						if (myEnum.hasMoreElements()) {
							activeClient = myEnum.nextElement();
							Logger.log("Printjob updated for unique: " + jobId + " = " + num);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		if (WebSocketHandler.clientCounts == null) {
		} else {
			synchronized (countLock) {
				if (jobId == null) {
					return;
				}

				Integer count = WebSocketHandler.clientCounts.get(jobId);

				// The entry is removed instead of being stored as 0, because run's final cleanup
				// tests for a missing entry. Example: a count of 1 minus 1 gives 0, so the key
				// disappears.
				if (count != null) {
					Integer remain = Integer.valueOf(count.intValue() - 1);

					if (remain.intValue() == 0) {
						WebSocketHandler.clientCounts.remove(jobId);
					} else {
						WebSocketHandler.clientCounts.replace(jobId, new Integer(remain.intValue()));
					}
				}
			}
		}
	}

	/**
	 * With storage base P, the print directory is P/print5/<printerName>, or P/print5/<id> when
	 * printerName is empty, and the spool directory is P/prints/<id>. A non-empty
	 * ProxyServer.pathSuffix is appended to the base dir with a separator before it.
	 */
	public PrintJob(String baseUrl, Session idClient, String id, String printerName, boolean sticky, String baseDirForStore)
	{
		this.sticky = sticky;
		this.baseUrl = baseUrl;
		jobId = id;
		String xdir = baseDirForStore + ((ProxyServer.pathSuffix.length() > 0) ? (separator + ProxyServer.pathSuffix) : ProxyServer.pathSuffix);
		String printParent = ChannelUtil.makePath(xdir, separator + separator, separator);
		printDir = printParent + separator + "print5" + separator + ((printerName.length() > 0) ? printerName : id);
		spoolDir = printParent + separator + "prints" + separator + id;
		// jobId is assigned above, before this call, because the registration count is keyed by
		// it.
		registerClient(idClient, sticky);
		ProxyServer.ensureDirectory(printParent + separator + "print5");

		ProxyServer.ensureDirectory(printDir);

		// Only the local parameter gets the trailing slash; the field keeps the value as passed,
		// and the cleanup in run inserts "/" itself.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		jobUrl = baseUrl + "prints/" + id + "/printjob.bin";
		activeClient = idClient;
		Logger.log("Wished print weblink: " + jobUrl);
	}

	@Override
	public final void run()
	{
		synchronized (runLock) {
			if (started == true) {
				return;
			}

			started = true;
		}

		String url = jobUrl;
		int count = 0;
		int max = 150;// 2000 * 150 = 5 minutes
		Object myWaitLock = new Object();

		// Phase one: try a TCP connect to the job URL's host every 2 s; after 150 failed tries the
		// job times out and goes straight to cleanup.
		while (true) {
			if (isHostReachable(url)) {
				break;
			}

			if (count >= max) {
				break;
			}

			count++;

			try {
				synchronized (myWaitLock) {
					myWaitLock.wait(2000);
				}
			} catch (Exception z) {
			}
		}

		if ((count == max) || (count > max)) {
			timedOut = true;
		}

		if (timedOut == false) {
			int contentLength = 0;
			int contentLengthTmp = 0;
			String content = "";
			String contentNew = "";
			boolean downloaded = false;
			// Baseline: when the listing already exists with a positive length, its text becomes
			// content, so only entries added later count as new. Backslashes are turned into
			// slashes so entries can be split on '/' below.
			contentLength = probeContentLength(url);
			contentLengthTmp = contentLength;

			if (contentLength > 0) {
				downloaded = true;
				ByteArrayOutputStream contentStream = downloadToStream(url, false, false);
				contentNew = (contentStream != null) ? contentStream.toString() : "";
				contentNew = replaceAll(contentNew, "\\", "/");
				content = contentNew;
				String[] existing = splitOnChar(contentNew, ';');
			}

			count = 0;
			max = 150;

			try {
				synchronized (myWaitLock) {
					myWaitLock.wait(100);
				}
			} catch (Exception z) {
			}

			String[] spool = new String[1];
			spool[0] = "";

			// Phase two: each pass asks for the listing's length with HEAD and acts only when it
			// differs from the last length handled; count holds consecutive failed polls, and the
			// loop ends when it reaches max.
			mainLoop:
			while (count < max) {
				contentLength = headContentLength(url);

				if (contentLength < 0) {
				} else {
					downloaded = true;
				}

				// A -1 (listing gone, no length sent or unreadable) after the listing has been
				// seen at least once allows only 45 failed polls; -2 (connect failure), or a
				// listing never seen, allows 150. With sessions present a pass takes about 4 s, so
				// 45 misses end the job after roughly three minutes.
				if (contentLength < 0) {
					count++;

					if ((contentLength == -1) && (downloaded == true)) {
						max = 45;
					} else {
						max = 150;
					}
				} else if (contentLength != contentLengthTmp) {
					ByteArrayOutputStream contentStream = downloadToStream(url, false, false);

					// continue skips the pause below, so a failed listing download is retried at
					// once.
					if (contentStream == null) {
						count++;

						continue;// a possible error
					}

					count = 0;// reset timeout timer
					contentNew = contentStream.toString();
					contentNew = replaceAll(contentNew, "\\", "/");

					// replaceFirst cuts the old listing text out of the new one and leaves the
					// appended entries; with an empty baseline nothing is cut and every entry
					// counts as new. Example: old "prints/7/x/a.pdf;" and new
					// "prints/7/x/a.pdf;prints/7/x/b.pdf;" leave "prints/7/x/b.pdf;", which splits
					// into that entry and a trailing "".
					if (contentLength > 0) {
						// find new items
						String[] newItemsArr = splitOnChar(replaceFirst(contentNew, content, ""), ';');
						int l = newItemsArr.length;

						if (l > 0) {
							for (int i = 0; i < l; i++) {
								if (newItemsArr[i].length() > 0) {
									String[] tmpA = splitOnChar(newItemsArr[i], '/');

									if ((tmpA.length > 3) && (tmpA[0].compareTo("prints") == 0)) {
										tmpA[2] = tmpA[2] + "/" + tmpA[3];
										newItemsArr[i] = tmpA[2];
									}

									String itemUrl;

									// Swaps the trailing "printjob.bin" (12 characters) for the
									// entry, so x/b.pdf is fetched from the same folder as the
									// listing.
									if (url.endsWith("printjob.bin")) {
										itemUrl = url.substring(0, url.length() - 12) + newItemsArr[i];
									} else {
										itemUrl = replaceAll(url, "printjob.bin", newItemsArr[i]);
									}

									Logger.log("DOWNLOADING: " + newItemsArr[i]);
									// The second path part names the local file, so for x/b.pdf
									// the file is b.pdf in printDir.
									String[] fileParts = splitOnChar(newItemsArr[i], '/');
									contentStream = downloadToStream(itemUrl, false, false);

									if (contentStream == null) {
										continue;
									}

									File ff = null;

									if (new File(printDir + separator).exists() == false) {
										ProxyServer.ensureDirectory(printDir + separator);
									}

									// Finds a free name by prefixing a counter that starts at 10;
									// the prefixes pile up, so if b.pdf and 10b.pdf both exist the
									// file is saved as 1110b.pdf.
									int cc = 10;

									while (true) {
										ff = new File(printDir + separator + fileParts[1]);

										if (ff.exists() == true) {
											fileParts[1] = String.valueOf(cc) + fileParts[1];
											cc++;
										} else {
											break;
										}
									}

									writeStreamToFile(printDir + separator + fileParts[1], contentStream, true);

									// Picks the session to notify. The current one is kept if it
									// is active and waiting; otherwise the first active, waiting
									// session is taken; failing that, the active session with the
									// largest getLastActivity value. If no session is active the
									// previous choice is restored.
									if (clients != null) {
										Enumeration<Session> myEnum = clients.keys();

										if (activeClient != null) {
											Session client = activeClient;
											boolean found = false;

											if ((activeClient.isActive() == false) || (activeClient.isWaiting() == false)) {
												while (myEnum.hasMoreElements()) {
													activeClient = myEnum.nextElement();

													if ((activeClient.isActive() == true) && (activeClient.isWaiting() == true)) {
														found = true;
														break;
													}
												}

												if (found == false) {
													Enumeration<Session> myEnum2 = clients.keys();
													Session victim = null;
													long lastActivity = -1;
													long activeTime;

													while (myEnum2.hasMoreElements()) {
														activeClient = myEnum2.nextElement();

														if (activeClient.isActive() == false) {
															continue;
														}

														found = true;

														if (victim == null) {
															victim = activeClient;
															lastActivity = activeClient.getLastActivity();
														} else {
															activeTime = activeClient.getLastActivity();

															if (activeTime > lastActivity) {
																lastActivity = activeTime;
																victim = activeClient;
															}
														}
													}

													if (found == true) { // we found at least an alive client
														activeClient = victim;
													}
												}
											}

											if (found == false) { // we did not found an alive client
												activeClient = client;
											}

										}

										// The file name goes out as Base64 of its UTF-8 bytes
										// inside a script call set on the session's responder;
										// continue then moves on to the next new entry.
										if ((activeClient != null) && (activeClient.isActive() == true)) {
											String filename = fileParts[1];

											try {
												filename = Base64.encode(filename.getBytes("UTF-8"));

												if (activeClient.getResponder() != null) {
													activeClient.getResponder().setHost("W.downloadprintB64(\"" + filename + "\", 2);");
												}
											} catch (Exception z) {
												Logger.log("Error: " + z.getMessage());
											}

											continue;
										}

										// No active session is left, so all sessions are dropped;
										// the pause below then ends the job unless one registers
										// again.
										activeClient = null;

										if (clients != null) {
											clients.clear();
											clients = null;
										}
									}

									// no client to notify: skip the remaining items
									break;
								}
							}
						}
					}

					// The next diff is taken against this text, and the length is remembered, so
					// an unchanged length later means no download.
					content = contentNew;
					contentLengthTmp = contentLength;
				} else {// not changed
					count = 0;// reset timeout timer
				}

				// Pause between polls: 4 s while sessions exist; otherwise wait in 1 s steps for
				// one to register, and leave the main loop after ten empty steps.
				int k = 0;

				while (true) {
					if ((clients != null) || (k >= 10)) {
						try {
							synchronized (myWaitLock) {
								myWaitLock.wait(4000);
							}
						} catch (Exception z) {
						}

						break;
					}

					try {
						synchronized (myWaitLock) {
							myWaitLock.wait(1000);
						}
					} catch (Exception z) {
					}

					k++;

					if (k <= 9) {
						continue;
					} else {
						// no client came back within ten seconds: stop the print job
						break mainLoop;
					}
				}
			}
		}

		// Cleanup runs on every exit: host timeout, failed polls or no sessions. The web client
		// key is built from the baseUrl field as passed to the constructor.
		WebSocketHandler.clients.remove(baseUrl + "/prints/" + jobId + "/");// remove from web client list
		// Directories are deleted only when WebSocketHandler.clientCounts holds no entry for
		// jobId, which removeClient arranges when the last session leaves; the recursive delete
		// empties them and ChannelUtil.deleteFile is applied afterwards.
		Integer count2 = WebSocketHandler.clientCounts.get(jobId);

		if (count2 == null) { // just to clean up
			deleteRecursive(new File(printDir), true);

			ChannelUtil.deleteFile(new File(printDir));
			deleteRecursive(new File(spoolDir), true);
			ChannelUtil.deleteFile(new File(spoolDir));
		}

		activeClient = null;

		if (clients != null) {
			clients.clear();
			clients = null;
		}

		Logger.log("Stop print job for: " + jobUrl);
		ProxyServer.cleanupTask.stop();
	}

	// Downloads the URL into a byte stream, following up to 3 redirects
	public static ByteArrayOutputStream downloadToStream(String urlStr, boolean doDynamic, boolean resultString)
	{
		// Spaces and '#' are percent-encoded first so they reach the server as part of the path.
		// Example: "a b#1.pdf" becomes "a%20b%231.pdf".
		urlStr = replaceAll(urlStr, " ", "%20");
		urlStr = replaceAll(urlStr, "#", "%23");
		String mapping = replaceAll(urlStr, "://", "#?&%");
		URL url = null;
		URLConnection conn = null;
		InputStream is = null;
		boolean errorNet = false;
		String cookie = null;
		int redCnt = 3;// maximal 3 redirects allowed

		try {
			// Follows a 301, 302 or 303 Location up to three times, sending the redirect's
			// Set-Cookie value as the Cookie of the next request. A 200, any other code, a missing
			// or unchanged Location, or a used-up budget stops the loop with conn on the last
			// response.
			do {
				url = new URL(urlStr);
				conn = url.openConnection();

				if ((cookie != null) && (cookie.length() > 0)) {
					String lastCookie = cookie;
					cookie = null;

					try {// last session cookie is already available
						conn.setRequestProperty("Cookie", lastCookie);
					} catch (Exception a) {
					}
				}

				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
				conn.connect();

				try {
					int code = ((HttpURLConnection) conn).getResponseCode();

					if (code == 200) {
						break;
					}

					if ((code != 302) && (code != 301) && (code != 303)) {
						break;
					}

					String locUrl = conn.getHeaderField("Location");

					if ((locUrl == null) || (locUrl.length() <= 0) || (locUrl.equals(urlStr) == true) || (redCnt <= 0)) {
						break;
					}

					redCnt--;
					urlStr = locUrl;

					try {
						cookie = conn.getHeaderField("Set-Cookie");
					} catch (Exception d) {
					}
				} catch (Exception e) {
					break;
				}
			} while (true);
		} catch (Exception e) {
			// Any failure while opening or connecting makes the method return null.
			errorNet = true;
		}

		if (errorNet == false) {
			// HttpURLConnection throws here for error statuses such as 404, so those also return
			// null.
			try {
				is = conn.getInputStream();

			} catch (Exception e) {
				return null;
			}
		}

		boolean success = false;
		int count = 0;

		// A null stream is fetched again by reconnecting; when count reaches five the method
		// returns null.
		while (true) {
			if ((errorNet == true) || (success == true) || (count >= 5)) {
				break;
			}

			if (is == null) {
				try {
					conn.connect();
					is = conn.getInputStream();
				} catch (Exception e) {
				}
			} else {
				success = true;
			}

			count++;

			if (count == 5) {// consider as error
				return null;
			}
		}

		ByteArrayOutputStream baos = null;

		// Reads the whole body in 512-byte chunks; a read error is swallowed, and whatever arrived
		// before it is returned.
		if (is != null) {
			DecimalFormat cLen3 = new DecimalFormat("0.00");
			DecimalFormat cLen4 = new DecimalFormat("0");
			baos = new ByteArrayOutputStream();

			try {
				byte[] buffer = new byte[512];
				int i;

				while ((i = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, i);
				}

				baos.close();
			} catch (Exception pp) {
			}

			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return baos;
	}

	/**
	 * Takes the host between "://" and the next "/", with port 443 for https and 80 otherwise, and
	 * an explicit ":port" overrides both; with no "/" after the host it falls back to
	 * localhost:80. Example: https with authority h:8443 connects to h on 8443. Reachable means a
	 * plain TCP connect succeeded; the socket is closed at once.
	 */
	private static boolean isHostReachable(String url)
	{
		String domainName = "localhost";
		int port = 80;
		int count = 0;
		String proto = url.substring(0, (count = url.indexOf("://")));

		if ((count = url.indexOf("/", count + 3)) >= 0) {
			domainName = url.substring(proto.length() + 3, count);

			if (proto.equalsIgnoreCase("https")) {
				port = 443;
			}

			if ((count = domainName.indexOf(":")) >= 0) {
				port = Integer.parseInt(domainName.substring(count + 1));
				domainName = domainName.substring(0, count);
			}
		}

		Socket socket = null;
		boolean reachable = false;

		try {
			socket = new Socket(domainName, port);
			reachable = true;
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}

		if (reachable) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		return reachable;
	}

	/**
	 * HEAD request that returns the advertised length. It returns -1 when the URL cannot be
	 * opened, no length is sent or the response body cannot be opened, and -2 when connecting
	 * fails; run uses the difference to choose its failure limit.
	 */
	private static int headContentLength(String url)
	{
		URL theUrl = null;
		HttpURLConnection httpConn = null;

		try {
			theUrl = new URL(url);

			httpConn = (HttpURLConnection) theUrl.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDefaultUseCaches(false);
		} catch (IOException e) {
			return -1;
		}

		try {
			httpConn.setRequestMethod("HEAD");
		} catch (Exception a) {
			Logger.log(a.getMessage());
		}

		try {
			httpConn.connect();
		} catch (IOException e) {
			return -2;
		}

		int length = -1;

		try {
			length = httpConn.getContentLength();

			if (length < 0) {
				length = -1;
			}

			InputStream is = httpConn.getInputStream();
			is.close();
		} catch (IOException e) {
			return -1;
		}

		return length;
	}

	/**
	 * The same HEAD probe, used for the baseline, but every failure maps to -1.
	 */
	private static int probeContentLength(String url)
	{
		URL theUrl = null;
		HttpURLConnection httpConn = null;

		try {
			theUrl = new URL(url);

			httpConn = (HttpURLConnection) theUrl.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDefaultUseCaches(false);
		} catch (Exception e) {
			return -1;
		}

		try {
			httpConn.setRequestMethod("HEAD");
		} catch (Exception a) {
		}

		int length = -1;

		try {
			httpConn.connect();
			length = httpConn.getContentLength();

			if (length < 0) {
				length = -1;
			}

			InputStream is = httpConn.getInputStream();
			is.close();
		} catch (Exception e) {
			return -1;
		}

		return length;
	}

	/**
	 * Splits on c, dropping leading separators and collapsing runs of them; a trailing separator
	 * leaves one empty last element. Example: "a;;b;" gives ["a","b",""], and "" gives [""]. Slots
	 * are pre-filled with "" so characters can be appended to them.
	 */
	private static String[] splitOnChar(String s, char c)
	{
		while (s.length() > 0 && s.charAt(0) == c) {
			s = s.substring(1);
		}

		// eliminate empty strings before first portion
		int i = 0;
		int len = 0;
		char c1;

		int l = s.length(); // count number of returns
		int x = 0;
		String[] temp;

		for (i = 0; i < l; i++) {
			// Counts separators that follow a non-separator, that is, ones that end a segment;
			// this sizes the array.
			if ((s.charAt(i) == c) && (i != 0) && (s.charAt(i - 1) != c)) {
				x++;
			}
		}

		temp = new String[x + 1]; // allocate a return array.

		for (i = 0; i < x + 1; i++) { // make sure all slots are non-null
			if (temp[i] == null) {
				temp[i] = "";
			}
		}

		len = temp.length;
		int ii = 0;

		for (i = 0; i < l; i++) {
			c1 = s.charAt(i);

			if (c1 != c) {
				temp[ii] = temp[ii] + c1;
			} else {
				if ((i + 1 == l) || (s.charAt(i + 1) == c)) {
					continue;
				} else {
					ii++;

					if (ii == len) {
						break;
					}
				}
			}
		}

		return temp;
	}

	/**
	 * Replaces every occurrence from left to right; the search resumes after the inserted
	 * replacement, so a replacement that contains the search string does not loop. A null or empty
	 * s, or an empty search string, returns s unchanged.
	 */
	public static String replaceAll(String s, String searchString, String replacement)
	{ // what a expensive String office
		if ((s != null) && (s.length() > 0) && (searchString.length() > 0)) {
			int j = 0;
			int searchStringPos = s.indexOf(searchString, j);

			while (searchStringPos != -1) {
				s = s.substring(0, searchStringPos) + replacement + s.substring(searchStringPos + searchString.length());
				j = searchStringPos + replacement.length();
				searchStringPos = s.indexOf(searchString, j);
			}
		}

		return s;
	}

	private static String replaceFirst(String s, String searchString, String replacement)
	{// what a expensive String office
		// ok stops the same scan after the first replacement; an empty searchString returns s
		// unchanged, which run relies on when there was no baseline listing.
		boolean ok = true;

		if ((s != null) && (s.length() > 0) && (searchString.length() > 0)) {
			int j = 0;
			int searchStringPos = s.indexOf(searchString, j);

			while ((searchStringPos != -1) && (ok == true)) {
				s = s.substring(0, searchStringPos) + replacement + s.substring(searchStringPos + searchString.length());
				j = searchStringPos + replacement.length();
				searchStringPos = s.indexOf(searchString, j);
				ok = false;
			}
		}

		return s;

	}

	/**
	 * Creates or truncates fname and writes the whole buffer; it returns false only when opening
	 * or closing fails, since errors in the write itself are ignored.
	 */
	public static boolean writeStreamToFile(String fname, ByteArrayOutputStream stream, boolean append)
	{// return success, overwrite files
		FileOutputStream fileOutputStream = null;

		try {
			File fileObject = new File(fname);
			fileOutputStream = new FileOutputStream(fname);

			try {
				stream.writeTo(fileOutputStream);
				fileOutputStream.flush();
			} catch (Exception e) {
			}

			fileOutputStream.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes a directory's contents, with nested directories handled by deleteRecursive, and,
	 * with and_file, fe itself; a plain file is deleted only when and_file is true. Whatever still
	 * exists when ProxyServer.javaVersionNumber exceeds 1.6 is passed to a delReadHidden method
	 * looked up by reflection, and any failure there is ignored.
	 */
	public static void deleteFiles(File fe, boolean and_file)
	{
		if (fe.exists() == false) {
			return;
		}

		if (fe.isDirectory()) {
			String[] list = fe.list();

			for (int i = 0; i < list.length; i++) {
				File fileOrDir = new File(fe, list[i]);

				if (fileOrDir.isDirectory()) {
					deleteRecursive(fileOrDir, true);
				}

				if (fileOrDir.exists()) {
					try {
						fileOrDir.delete();
					} catch (Exception e) {
					}
				}

				if ((fileOrDir.exists()) && (ProxyServer.javaVersionNumber > 1.6)) {// handle hidden files and files with no read rights
					try {
						Class multi = Class.forName("org.jalnelin.FilePermissions");// runs with java since version 7
						Method m = multi.getMethod("delReadHidden", new Class[] { File.class });
						Object uid = m.invoke(null, new Object[] { fileOrDir });
					} catch (Exception q) {
					}
				}
			}

			if (and_file == false) {
				return;
			}
		}

		if (and_file == false) {
			return;
		}

		if (fe.exists()) {
			try {
				fe.delete();
			} catch (Exception e) {
			}
		}

		if ((fe.exists()) && (ProxyServer.javaVersionNumber > 1.6)) {// handle hidden files and files with no read rights
			try {
				Class multi = Class.forName("org.jalnelin.FilePermissions");// runs with java since version 7
				Method m = multi.getMethod("delReadHidden", new Class[] { File.class });
				Object uid = m.invoke(null, new Object[] { fe });
			} catch (Exception q) {
			}
		}
	}

	/**
	 * Same steps as deleteFiles, but and_file is passed down to nested directories; run calls it
	 * with true on printDir and spoolDir.
	 */
	private static void deleteRecursive(File fe, boolean and_file)
	{
		if (fe.exists() == false) {
			return;
		}

		if (fe.isDirectory()) {
			String[] list = fe.list();

			for (int i = 0; i < list.length; i++) {
				File fileOrDir = new File(fe, list[i]);

				if (fileOrDir.isDirectory()) {
					deleteRecursive(fileOrDir, and_file);
				}

				if (fileOrDir.exists()) {
					try {
						fileOrDir.delete();
					} catch (Exception e) {
					}
				}

				if ((fileOrDir.exists()) && (ProxyServer.javaVersionNumber > 1.6)) {// handle hidden files and files with no read rights
					try {
						Class multi = Class.forName("org.jalnelin.FilePermissions");// runs with java since version 7
						Method m = multi.getMethod("delReadHidden", new Class[] { File.class });
						Object uid = m.invoke(null, new Object[] { fileOrDir });
					} catch (Exception q) {
					}
				}
			}

			if (and_file == false) {
				return;
			}
		}

		if (and_file == false) {
			return;
		}

		if (fe.exists()) {
			try {
				fe.delete();
			} catch (Exception e) {
			}
		}

		if ((fe.exists()) && (ProxyServer.javaVersionNumber > 1.6)) {// handle hidden files and files with no read rights
			try {
				Class multi = Class.forName("org.jalnelin.FilePermissions");// runs with java since version 7
				Method m = multi.getMethod("delReadHidden", new Class[] { File.class });
				Object uid = m.invoke(null, new Object[] { fe });
			} catch (Exception q) {
			}
		}
	}
}
