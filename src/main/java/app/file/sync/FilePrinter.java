/*
 * Acts as a print-target driver: print data arrives through open, write2 and select, and each
 * written file goes to a PdfPrintJob worker. The constructor reads %marker% prefixes in the
 * printer name into option fields, prepares the spool directory and loads any cached PDF for the
 * printer key. A job runs open (new job id and output path), then write2 calls (the first one
 * sniffs the data type and picks a file name), then select (closes the file and starts or joins a
 * worker). Workers share parentWorker and activeJobs under monitor, and flush or reset cancel
 * running jobs. Two static helpers build browser scripts that pass file names through the page
 * title.
 */
package app.file.sync;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.codec.Base64;

import app.imaging.ClientSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FilePrinter extends PrintDriver {
	Clock clock = Clock.create();
	/**
	 * Characters that make a candidate output name unusable; containsInvalidChar checks names
	 * taken from the print data against this list.
	 */
	private static String[] invalidChars = new String[] {"<", ">", "*", "\"", "'", "#", "+", "~", ":", "?", "|", "/", "\\"};
	/** for making folders */
	public static final Object LOCK = new Object();
	/**
	 * Counts open calls not yet matched by select: open increments it and select decrements it, so
	 * a value above 1 inside open means a second open came before the last select.
	 */
	private volatile int createCount = 0;
	/** set by %noconvert%: no conversion to another format */
	public boolean noConvert = false;
	/** checked options from %extra_opts([...])% */
	String extraOpts = null;
	/** owner */
	public String owner = "";
	/**
	 * Download name chosen by the first write2 of a job and handed to the worker in select, which
	 * then clears it.
	 */
	private String outputName = "";
	/**
	 * Full spool file path for the current job, built by open as jobBase + jobId + extension.
	 */
	private String outputPath = "";
	private volatile int jobCounter = 1;
	/**
	 * Replaced in every open by a random id plus "_" and the incremented jobCounter, so each job
	 * gets its own spool file.
	 */
	private String jobId = ProxyServer.generateRandomId() + "1";
	public String format = "pdf";
	private String fileExt = "";
	public String printerName;
	/** join multiple prints at same time together */
	long joinDelayMs = 1000L;
	/** -1: not supported, 0: unknow, 1: ps, 2: pcl, 3: pdf, 4: xps */
	private int dataType = 0;
	/** default printer, given or set by %default% */
	public boolean defaultFlag = false;
	/** set by %network_flag% */ 
	public boolean networkFlag = false;
	/** set by %ts_flag% */ 
	public boolean tsFlag = false;
	/** set by %xps_flag% */ 
	public boolean xpsFlag = false;
	/**
	 * Flags and keys that the shown code only sets: jobKey is the alias or printer name, and
	 * cacheKey copies it.
	 */
	public boolean pending = false;
	public String jobKey, cacheKey;
	/** pdf data after cache load */
	public byte[] pdfData = null;
	/** set by %direct% */
	public boolean directPrint = false;
	/**
	 * Set only by the constructor that takes an explicit directPrint argument.
	 */
	public boolean fromConfig = false;
	/** set by %printmark%: writes the pdfmarks file */
	public boolean printMark = false;
	/** set by %nopdfmark% */
	public boolean noPdfMark = false;
	/**
	 * spoolDir ends up as a file-name prefix, not a folder: spool root + jobPrefix + a server id +
	 * "uprinter".
	 */
	private String jobPrefix = "0", spoolDir = null;
	/** 0: none, 1: %printmenu%, 2: %printhide% */
	public int printMenuMode = 0;
	/**
	 * directPrefix stays empty unless the %direct% marker gave it a random id, which is then put
	 * before every output name.
	 */
	private String jobBase, directPrefix = "", cacheDir;
	private File pdfMarksFile;
	public String pdfMarksPath;
	/** last activity */
	volatile long lastActivity = clock.nowMillisSynced();
	/** job synchronization */
	Object monitor = new Object();
	/** result file */
	volatile BufferedOutputStream outStream = null;
	/**
	 * Running parent job that later files are added to while joining is on; it is read and written
	 * only under monitor, and finishJoin replaces it.
	 */
	volatile PdfPrintJob parentWorker = null;
	/** true when the override cache file was used */
	public boolean fromCache = false;
	/**
	 * Results of content sniffing in write2; they are set only when that sniffing step reaches
	 * them, so a value can carry over from an earlier job.
	 */
	private volatile boolean isPostScript = false, isZip = false, isPcl = false, isPdf = false;
	/** force "unknown" data type */
	boolean forceUnknown = false;
	/** force URL protocol */
	String forcedProtocol = "";
	private int unusedCount = 0;
	/** running print jobs */
	public ConcurrentHashMap<PdfPrintJob, PdfPrintJob> activeJobs = new ConcurrentHashMap<>();
	public ClientSession session;
	
	/**
	 * Plain substring scan: returns true as soon as any entry of invalidChars occurs in data, for
	 * example "a:b" because of ":".
	 */
	private static boolean containsInvalidChar(String data) {
		for(int a = 0; a < invalidChars.length; a++) {
			if(data.indexOf(invalidChars[a]) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends joining into the running parent job: the next file starts its own job, or is added to
	 * next when one is given. Called under monitor.
	 */
	static void finishJoin(FilePrinter printer, PdfPrintJob next) {
		// Setting null makes the next select create a fresh parent job, while a non-null next
		// makes later files join that job.
		printer.parentWorker = next;
	}

	@Override
	public final Map<String, FileSyncTask> getEntries() {
		// Gives no entry map for this driver.
		return null;
	}
	
	@Override
	public final void flush() {
		// Resets open/select pairing so the next open is not reported as unexpected.
		createCount = 0;
		// Drops any half-written spool file; close errors are ignored because the stream is
		// discarded anyway.
		if(outStream != null) {
			try {
				outStream.close();
			} catch(Exception e) {}
			outStream = null;
		}
		// Local copy because reset sets activeJobs to null after this method returns.
		ConcurrentHashMap<PdfPrintJob, PdfPrintJob> hm;
		if((hm = activeJobs) != null) {
			synchronized(monitor) {
				// Each pass cancels every job, but only a job with a live process is destroyed and
				// removed before the scan restarts, since removing from the map while iterating it
				// is avoided. When a full pass finds no process, the loop ends and clear() drops
				// the rest.
				TRYKILLA: while(! hm.isEmpty()) {
					for(PdfPrintJob nJ : hm.values()) {
						nJ.cancel();
						if(nJ.process != null) {
							try {
								nJ.process.destroy();
							} catch(Exception e) {}
							nJ.process = null;
							try {
								hm.remove(nJ);
							} catch(Exception e) {}
							continue TRYKILLA;
						}
					}
					break;
				}
				hm.clear();
			}
		}
	}
	
	@Override
	public final void reset() {
		// Must run first, while activeJobs is still set, so running jobs are cancelled before the
		// map is dropped.
		flush();
		session = null;
		outStream = null;
		pdfData = null;
		// Null here makes select skip job tracking from now on, because it checks activeJobs
		// before each put.
		activeJobs = null;
	}
	
	public FilePrinter(ClientSession s, String pName, boolean defaultFlag, String jobPrefix, String format, boolean directPrint, String cacheKey) {
		// Same setup as the other constructor, but the caller's directPrint value wins over any
		// %direct% marker, and the printer counts as coming from configuration.
		this(s, pName, defaultFlag, jobPrefix, format, cacheKey);
		this.directPrint = directPrint;
		fromConfig = true;
	}

	public FilePrinter(ClientSession s, String pName, boolean defaultFlag, String jobPrefix, String format, String cacheKey) {
		// Owner and session are taken only when an account exists; an exception from getOwner
		// leaves owner empty and session unset.
		if(s != null && s.account != null) {
			try {
				owner = s.account.getOwner();
				this.session = s;
			} catch(Exception e) {}
		}
		String serverId = ProxyServer.generateRandomId();
		this.format = format.toLowerCase();
		// title and width are fields of PrintDriver; title also becomes part of the fallback
		// output name in write2, for example "prn0" for jobPrefix "0".
		title = "PRN" + jobPrefix;
		width = 4;
		boolean specialPrintDelay = false;
		String usePrinterName = "";
		// leading %marker% parts of the name set options
		TESTPRINTER: while(true) {
			if(pName.length() <= 0) {
				printerName = "MS Publisher Imagesetter";
				this.format = "ps";
				break;
			}
			while(pName.endsWith(" ")) {
				pName = pName.substring(0, pName.length() - 1);
			}
			while(pName.startsWith(" ")) {
				pName = pName.substring(1);
			}
			String pNameL = pName.toLowerCase();
			
			// The %default% and %direct% markers are only consumed when that flag is not already
			// true.
			if(! defaultFlag && pNameL.startsWith("%default%")) {
				defaultFlag = true;
				pName = pName.substring(9);
			} else if(! directPrint && pNameL.startsWith("%direct%")) {
				directPrint = true;
				pName = pName.substring(8);
				directPrefix = ProxyServer.generateRandomId();
			} else if(pNameL.startsWith("%printmenu%")) {
				printMenuMode = 1;
				pName = pName.substring(11);
			} else if(pNameL.startsWith("%printhide%")) {
				printMenuMode = 2;
				pName = pName.substring(11);
			} else if(pNameL.startsWith("%printmark%")) {
				printMark = true;
				pName = pName.substring(11);
			} else if(pNameL.startsWith("%noconvert%")) {
				noConvert = true;
				pName = pName.substring(11);
			} else if(pNameL.startsWith("%nopdfmark%")) {
				noPdfMark = true;
				pName = pName.substring(11);
			} else if(pNameL.startsWith("%forceunknown%")) {
				forceUnknown = true;
				pName = pName.substring(14);
			} else if(pNameL.startsWith("%network_flag%")) {
				networkFlag = true;
				pName = pName.substring(14);
			} else if(pNameL.startsWith("%ts_flag%")) {
				tsFlag = true;
				pName = pName.substring(9);
			} else if(pNameL.startsWith("%xps_flag%")) {
				xpsFlag = true;
				pName = pName.substring(10);
			} else if(pNameL.startsWith("%forceprotocol(")) {
				int aH;
				if((aH = (pName = pName.substring(15)).indexOf("://)%")) < 0) {
					pName = "";
					continue TESTPRINTER;
				}
				String val = pName.substring(0, aH + 3);
				pName = pName.substring(aH + 5);
				// Only values longer than "://" itself are stored, Base64-encoded from their UTF-8
				// bytes.
				if(val.length() > 3) {
					try {
						forcedProtocol = Base64.encode(val.getBytes("UTF-8"));
					} catch(Exception e) {
						Logger.log("Error: " + e.getMessage(), (s == null ? null : s.account));
					}
				}
			} else if(pNameL.startsWith("%joindelay(")) {
				int aH;
				if((aH = (pName = pName.substring(11)).indexOf("ms)%")) < 0) {
					pName = "";
					continue TESTPRINTER;
				}
				String val = pName.substring(0, aH);
				pName = pName.substring(aH + 4);
				try {
					joinDelayMs = Long.parseLong(val);
					specialPrintDelay = true;
				} catch(Exception e) {}
			} else if(pNameL.startsWith("%extra_opts([")) {
				int aH;
				if((aH = (pName = pName.substring(13)).lastIndexOf("])%")) < 0) {
					pName = "";
					continue TESTPRINTER;
				}
				String val = pName.substring(0, aH);
				pName = pName.substring(aH + 3);
				extraOpts = parseExtraOpts(val);
			} else {
				// trailing %name% gives the name to use
				String stripped;
				int lastPipe;
				// Example: "%Alias%" gives usePrinterName "Alias" and an empty name, so the loop
				// runs again and sets the default imagesetter name.
				if(pName.endsWith("%") && (lastPipe = (stripped = pName.substring(0, pName.length() - 1)).lastIndexOf("%")) >= 0) {
					usePrinterName = stripped.substring(lastPipe + 1);
					pName = stripped.substring(0, lastPipe);
				}
				if(pName.length() > 0) {
					printerName = pName;
					break;
				}
			}
		}
		// The alias, when given, becomes the key for cache lookups and session blobs; otherwise
		// the printer name is used.
		jobKey = usePrinterName.length() > 0 ? usePrinterName : printerName;
		this.cacheKey = jobKey;
		byte[] PDFCACHE;
		// Copies the session's cached PDF bytes for this key, so later changes to the session
		// entry do not reach pdfData.
		if(s.printerBlobs != null && (PDFCACHE = s.printerBlobs.get(this.cacheKey)) != null && PDFCACHE.length > 0) {
			pdfData = new byte[PDFCACHE.length];
			for(int a = 0; a < PDFCACHE.length; a++) {
				pdfData[a] = PDFCACHE[a];
			}
		}
		this.defaultFlag = defaultFlag;
		drivers.put("PRINTER", this);
		File spoolFile;
		spoolDir = ProxyServer.tempDirectory;
		// Checked twice, once outside and once under LOCK, so that only one printer replaces a
		// plain file at the spool path with a directory. Errors are ignored, and the code goes on
		// to build paths either way.
		if(! (spoolFile = new File(spoolDir)).exists() || spoolFile.isFile()) {
			synchronized(LOCK) {
				try {
					if(! spoolFile.exists() || spoolFile.isFile()) {
						if(spoolFile.isFile()) {
							ChannelUtil.deleteFile(spoolFile);
						}
						ProxyServer.ensureDirectory(spoolFile.getAbsolutePath());
					}
				} catch(Exception e) {}
			}
		}
		if(! spoolDir.endsWith(ProxyServer.fileSeparator)) {
			spoolDir += ProxyServer.fileSeparator;
		}
		// One pdfmarks file in the spool root is shared by all printers; select writes it when
		// needed.
		pdfMarksPath = spoolDir + "pdfmarks";
		pdfMarksFile = new File(pdfMarksPath);
		spoolDir = spoolDir + jobPrefix + serverId + "uprinter";
		jobBase = spoolDir;
		this.jobPrefix = jobPrefix;
		// Passes the constructor argument, not the field just set from jobKey. It may replace
		// pdfData loaded above.
		fromCache = loadCachedPdf(cacheKey);
		// A join delay of 0 turns joining off in select, so negative values and %noconvert%
		// printers start one job per file.
		if(joinDelayMs < 0L || noConvert) {
			joinDelayMs = 0L;
		} else if(specialPrintDelay) {
			Logger.log(jobKey + " join delay: " + joinDelayMs, (s == null ? null : s.account));
		}
	}

	@Override
	public final int open(int jID, int mode, int c, int p, int h, String pf, int[] result) {
		// Reports an open that came before the last select; the count is then forced back to 1 to
		// keep the pairing going.
		if(++createCount > 1) {
			Logger.log("Printer unexpected new create request while not closed: " + createCount, (session == null ? null : session.account));
			createCount = 1;
		}
		if(outStream != null) {
			try {
				outStream.close();
			} catch(Exception e) {
				Logger.log("Error closing2: " + e.getMessage(), (session == null ? null : session.account));
			}
		}
		outStream = null;
		// A new job id for every open; jobCounter starts at 1, so the first job ends in "_2".
		jobId = ProxyServer.generateRandomId() + "_" + (++jobCounter);
		String ext2 = format;
		if(ext2.equals("pcl6")) {
			ext2 = "pcl";
		}
		this.fileExt = ext2;
		// Example: format "pcl6" gives jobBase + jobId + ".pcl"; an empty format gives ".ps".
		outputPath = jobBase + jobId + (ext2.length() > 0 ? ("." + ext2) : ".ps");
		return 0;
	}

	@Override
	public final int read(int jID, byte[] buffer, int len, long offset, int[] result) {
		// Returns 0 without reading; result is left as it is.
		return 0;
	}

	@Override
	public final int write2(int jID, byte[] buffer, int len, long offset, int[] result) {
		lastActivity = clock.nowMillisSynced();
		// Print data must come in order from offset 0. A later offset drops the spool file, and
		// len is still reported as written.
		if(offset > 0) {
			Logger.log("Offset can not be > 0 by prints!", (session == null ? null : session.account));
			if(outStream != null) {
				try {
					outStream.close();
				} catch(Exception e2) {
					Logger.log("Error closing: " + e2.getMessage(), (session == null ? null : session.account));
				}
			}
			outStream = null;
			result[0] = len;
			return 0;
		}
		// Only the first chunk of a job opens the spool file, so sniffing and naming see just that
		// first buffer.
		if(outStream == null) {
			String ext = ".pdf";
			String content;
			try {
				content = new String(buffer, 0, len, "UTF-8");
			} catch(Exception e) {
				content = new String(buffer, 0, len);
			}
			isPostScript = content.startsWith("%!PS");
			if((! isPostScript)) {
				// PCL data is checked from index 1, skipping the leading byte before "%-12345".
				isPcl = content.startsWith("%-12345", 1);
				if((! isPcl)) {
					isPdf = content.startsWith("%PDF");
					if((! isPdf)) {
						isZip = content.startsWith("PK");
						if((! isZip)) {
							// Each detected type is kept only when it fits the configured format:
							// PostScript needs "ps", PCL a format starting with "pcl", PDF "pdf"
							// or "ps", and a ZIP ("PK") "xps". Anything else is 0.
							dataType = 0;
						} else {
							dataType = 4;
							if(! format.equals("xps")) {
								// does not match the configured format
								dataType = 0;
							}
						}
					} else {
						dataType = 3;
						if((! format.equals("pdf") && ! format.equals("ps"))) {
							dataType = 0;
						}
					}
				} else {
					dataType = 2;
					if((! format.startsWith("pcl"))) {
						// does not match the configured format
						dataType = 0;
					}
				}
			} else {
				dataType = 1;
				if((! format.equals("ps"))) {
					// does not match the configured format
					dataType = 0;
				}
			}
			// Unless unknown data is allowed by the server, 0 becomes -1; %forceunknown% then
			// forces 0 either way.
			if(! ProxyServer.allowUnknownPrintData && dataType == 0) {
				dataType = -1;
			}
			if(forceUnknown) {
				dataType = 0;
			}
			// Unknown data gets ".prn", while -1 keeps the ".pdf" default.
			if(dataType == 0) {
				ext = ".prn";
			}
			// With %noconvert%, recognized PCL keeps its own extension, for example ".pcl" for
			// format "pcl6".
			if(noConvert && dataType != 0 && isPcl) {
				String ext2 = format;
				if(ext2.equals("pcl6")) {
					ext2 = "pcl";
				}
				ext = "." + ext2.toLowerCase();
			}
			outputName = "";
			// An old file at the job path is deleted first. If creating the stream fails, only a
			// log line is written and the write below fails as well.
			File file = new File(outputPath);
			if(file.exists()) {
				ChannelUtil.deleteFile(file);
			}
			try {
				outStream = new BufferedOutputStream(new FileOutputStream(file));
			} catch(Exception e) {
				Logger.log("Error creating file: " + e.getMessage(), (session == null ? null : session.account));
			}
			// The PostScript title comment is used only when it is in the first chunk and
			// %forceunknown% is off.
			int posTitle = isPostScript ? content.indexOf("%%Title: ") : -1;
			if(posTitle >= 0 && ! forceUnknown) {
				// %%Title: (Word - Document1)
				int posNewline;
				// Example: title line "\"C:\\docs\\my report.doc\"\r\n" loses its quotes and line
				// end, then its folder part, and with ext ".pdf" becomes "my_report.doc.pdf".
				// Names with a character from invalidChars are dropped, so the fallback below
				// applies.
				if((posNewline = (content = content.substring(posTitle + 9)).indexOf("\n")) >= 0) {
					String content2 = content.substring(0, posNewline);
					while(content2.startsWith("\"")) {
						// remove single or multiple '\"'
						content2 = content2.substring(1);
					}
					while(content2.endsWith("\r") || content2.endsWith("\n") || content2.endsWith("\"")) {
						// remove single or multiple '\r', '\n', '\"'
						content2 = content2.substring(0, content2.length() - 1);
					}
					if((posNewline = content2.lastIndexOf("\\")) >= 0) {
						// get document name without folder name
						content2 = content2.substring(posNewline + 1);
					}
					if((posNewline = content2.lastIndexOf("/")) >= 0) {
						// get document name without folder name
						content2 = content2.substring(posNewline + 1);
					}
					if(content2.length() > 30) {
						// limit the name to 30 chars before the extension is added
						content2 = content2.substring(0, 30);
					}
					content2 = ChannelUtil.replaceAll(content2 + ext, " ", "_");
					if(! containsInvalidChar(content2)) {
						outputName = jobPrefix + jobId + content2;
					}
				}
			} else {
				int posJob;
				// PJL job names are used only for PCL data and only when quoted; a missing opening
				// or closing quote leaves no name.
				if(isPcl && ! forceUnknown && (posJob = content.indexOf("PJL JOB NAME=")) >= 0) {
					content = content.substring(posJob + 13);
					boolean versuchte = false;
					if(content.startsWith("\"")) {
						versuchte = true;
						while(content.startsWith("\"")) {
							// remove single or multiple '\"'
							content = content.substring(1);
						}
					}
					if((posJob = content.indexOf("\"")) >= 0 && versuchte) {
						String content2 = content.substring(0, posJob);
						while(content2.endsWith("\r") || content2.endsWith("\n") || content2.endsWith("\"")) {
							// remove single or multiple '\r', '\n', '\"'
							content2 = content2.substring(0, content2.length() - 1);
						}
						if((posJob = content2.lastIndexOf("\\")) >= 0) {
							// get document name without folder name
							content2 = content2.substring(posJob + 1);
						}
						if((posJob = content2.lastIndexOf("/")) >= 0) {
							// get document name without folder name
							content2 = content2.substring(posJob + 1);
						}
						if(content2.length() > 30) {
							// limit the name to 30 chars before the extension is added
							content2 = content2.substring(0, 30);
						}
						content2 = ChannelUtil.replaceAll(content2 + ext, " ", "_");
						if(! containsInvalidChar(content2)) {
							outputName = jobPrefix + jobId + content2;
						}
					}
				}
			}
			// A one-shot name queued on the session wins over the detected one. It is read and
			// cleared under printNameLock so that only one job takes it, and it forces data type
			// 0.
			if(session != null && session.nextPrintName.length() > 0) {
				String sZ;
				synchronized(session.printNameLock) {
					sZ = session.nextPrintName;
					session.nextPrintName = "";
				}
				if(sZ.length() > 0) {
					outputName = sZ;
					dataType = 0;
				}
			}
			// Example fallback: jobPrefix "0", jobId "ab_2", title "PRN0" and ext ".prn" give
			// "document_0ab_2prn0.prn".
			if(outputName.length() <= 0) {
				outputName = ("document_" + jobPrefix + jobId + title.toLowerCase() + ext);
			}
			outputName = directPrefix + outputName;
		}
		try {
			// Write errors are only logged, and result still reports the whole buffer as written.
			outStream.write(buffer, 0, len);
		} catch(Exception e) {
			Logger.log("Error writing: " + e.getMessage(), (session == null ? null : session.account));
		}
		// Reports the full length even after a write error.
		result[0] = len;
		return 0;
	}

	@Override
	public final int select(int jID) {
		// Ends the open/select pair counted in open.
		--createCount;
		this.lastActivity = clock.nowMillisSynced();
		if(outStream == null) {
			Logger.log("Closing before data written: " + outputName, (session == null ? null : session.account));
		} else {
			try {
				// pdfmark that opens the print action when the document is opened
				String header = "%AUTOPRINT\r\n[ /_objdef {PrintAction} /type /dict /OBJ pdfmark\r\n[ {PrintAction} << /Type /Action /S /Named /N /Print >> /PUT pdfmark\r\n[ {Catalog} << /OpenAction {PrintAction} >> /PUT pdfmark\r\n";
				// The auto-print pdfmark file is written once, when it is missing or shorter than
				// 2 bytes, and only for printers with %printmenu%, %printhide% or %printmark%. It
				// is deleted when the JVM exits.
				if((this.printMenuMode > 0 || this.printMark) && (! pdfMarksFile.exists() || pdfMarksFile.length() < 2)) {
					if(pdfMarksFile.exists()) {
						ChannelUtil.deleteFile(pdfMarksFile);
					}
					try {
						final BufferedOutputStream o2;
						(o2 = new BufferedOutputStream(new FileOutputStream(pdfMarksFile)))
							.write(header.getBytes("ISO-8859-1"));
						o2.close();
						pdfMarksFile.deleteOnExit();
					} catch(Exception e) {
						Logger.log("Error creating file: " + e.getMessage(), (session == null ? null : session.account));
					}
				}
				// The spool file must be complete before a worker reads outputPath.
				outStream.close();
			} catch(Exception e) {
				Logger.log("Error closing2: " + e.getMessage(), (session == null ? null : session.account));
			}
			outStream = null;
			
			String usePath = outputName;
			PdfPrintJob nJ = null;
			Thread worker = null;
			// Cleared so that the name chosen for this job is not carried into the next one.
			outputName = "";
			int useProcess = dataType;
			// Joining applies only with a positive delay and data of a known or rejected type.
			// Under monitor, the first file creates the parent job and its thread, and later files
			// are added to that parent until finishJoin replaces it.
			if(joinDelayMs > 0 && useProcess != 0) {
				synchronized(monitor) {
					if(parentWorker == null) {
						parentWorker = nJ = new PdfPrintJob(this, this, outputPath, usePath, useProcess);
						if(activeJobs != null) {
							activeJobs.put(nJ, nJ);
						}
						worker = new Thread(nJ, ProxyServer.serviceName + " Printer pdf parent worker");
						nJ.worker = worker;
					} else {
						lastActivity = clock.nowMillisSynced();
						// parent job exists: ADD only
						parentWorker.addFile(outputPath, this);
					}
				}
			} else {
				// Without joining, every file gets its own job and thread; the job is tracked in
				// activeJobs so that flush can cancel it.
				worker = new Thread(nJ = new PdfPrintJob(this, this, outputPath, usePath, useProcess), ProxyServer.serviceName + " Printer pdf parent worker2");
				nJ.worker = worker;
				synchronized(monitor) {
					if(activeJobs != null) {
						activeJobs.put(nJ, nJ);
					}
				}
			}
			// worker stays null when the file was only added to an existing parent. Start failures
			// are swallowed.
			if(worker != null) {
				lastActivity = clock.nowMillisSynced();
				try {
					worker.start();
				} catch(Throwable t) {}
			}
		}
		return 0;
	}
	
	/**
	 * Builds a self-running script that turns the file name into a print URL and keeps such URLs
	 * for 15000 ms, keyed by "1_" plus a timestamp. It joins the live ones with ";" and adds them
	 * to the document title after a marker of 501 no-break spaces and "JWPRINT". After 15 s the
	 * old title comes back if it is unchanged. Errors in the browser are swallowed.
	 */
	public static String forceProtocolScript(String protocolurl) {
		String script = "";
		script += "(function() { ";
		script += " \"use strict\"; ";
		script += " try { ";
		// The name goes inside a single-quoted script literal, so it must pass through
		// escapeJsString.
		script += "   var file = W.fileUnbaseClean('" + escapeJsString(protocolurl) + "'); ";
		script += "   var DP = W.getSomeDocument(); ";
		script += "   if(W.runTimeoutTitle) { clearTimeout(W.runTimeoutTitle); } ";
		script += "   file = W.jwGdown + W.subfolderstart + '/print5/' + W.uniqueAdd + W.uniquehash + (Xs_sX.fileHash ? '/' + Xs_sX.fileHash : '') + '/' + file; ";
		script += "   file = W.downloadAfter(file); ";
		script += "   if(!W.directPrintsBefore) { W.directPrintsBefore = { }; } ";
		script += "   var WTI = W.ti(); ";
		script += "   W.directPrintsBefore['1_' + WTI] = file; ";
		script += "   file = ''; ";
		script += "   for(var EL in W.directPrintsBefore) { ";
		script += "     var sEL = W.directPrintsBefore[EL]; ";
		script += "     if(W.ti() - EL.substring(2) > 15000) { ";
		script += "       try { sEL = false; delete W.directPrintsBefore[EL]; } catch(a) { W.directPrintsBefore[EL] = false; }  ";
		script += "     }   ";
		script += "     if(sEL && sEL.length > 7) { file += sEL + ';'; } ";
		script += "   } ";
		script += "   var EMPTY = '\\u00A0'; ";
		script += "   for(var i = 0; i < 500; i++) { EMPTY += '\\u00A0'; } EMPTY += 'JWPRINT'; W.EMPTYPRINT = EMPTY; ";
		script += "   var TIT = DP.title; ";
		script += "   if(TIT == '') { TIT = DP.location.href; if(!TIT) { TIT = window.location.href; } } ";
		script += "   var lA = TIT.lastIndexOf(EMPTY); ";
		script += "   if(lA > -1) { TIT = TIT.substring(0, lA); } ";
		script += "   var Texpect = TIT + EMPTY + file;  ";
		script += "   DP.title = Texpect; ";
		script += "   W.runTimeoutTitle = setTimeout(function() {  ";
		script += "     W.EMPTYPRINT = false;  ";
		script += "     if(DP.title == Texpect) { DP.title = TIT; }  ";
		script += "     W.directPrintsBefore = { }; ";
		script += " }, 15000); ";
		script += " } catch(es) { } ";
		script += "})(); ";
		return script;
	}
	
	/**
	 * Same title mechanism as forceProtocolScript, but it builds a "/download5/" URL. The user
	 * name goes before it when attachloginonfolder contains "yes".
	 */
	public static String downloadPrintScript(String jobfilename) {
		String script = "";
		script += "(function() { ";
		script += " \"use strict\"; ";
		script += " try { ";
		script += "   var file = W.fileUnbaseClean('" + escapeJsString(jobfilename) + "'); ";
		script += "   var DP = W.getSomeDocument(); ";
		script += "   if(W.runTimeoutTitle) { clearTimeout(W.runTimeoutTitle); } ";
		script += "   file = W.jwndown + W.subfolderstart + '/download5/' + (W.attachloginonfolder.indexOf('yes') > -1 ? W.user : '') + '_' + W.uniqueAdd + W.uniquehash + (Xs_sX.fileHash ? '/' + Xs_sX.fileHash : '') + '/' + file; ";
		script += "   file = W.downloadAfter(file); ";
		script += "   if(!W.directPrintsBefore) { W.directPrintsBefore = { }; } ";
		script += "   var WTI = W.ti(); ";
		script += "   W.directPrintsBefore['1_' + WTI] = file; ";
		script += "   file = ''; ";
		script += "   for(var EL in W.directPrintsBefore) { ";
		script += "     var sEL = W.directPrintsBefore[EL]; ";
		script += "     if(W.ti() - EL.substring(2) > 15000) { ";
		script += "       try { sEL = false; delete W.directPrintsBefore[EL]; } catch(a) { W.directPrintsBefore[EL] = false; }  ";
		script += "     }   ";
		script += "     if(sEL && sEL.length > 7) { file += sEL + ';'; } ";
		script += "   } ";
		script += "   var EMPTY = '\\u00A0'; ";
		script += "   for(var i = 0; i < 500; i++) { EMPTY += '\\u00A0'; } EMPTY += 'JWPRINT'; W.EMPTYPRINT = EMPTY; ";
		script += "   var TIT = DP.title; ";
		script += "   if(TIT == '') { TIT = DP.location.href; if(!TIT) { TIT = window.location.href; } } ";
		script += "   var lA = TIT.lastIndexOf(EMPTY); ";
		script += "   if(lA > -1) { TIT = TIT.substring(0, lA); } ";
		script += "   var Texpect = TIT + EMPTY + file;  ";
		script += "   DP.title = Texpect; ";
		script += "   W.runTimeoutTitle = setTimeout(function() {  ";
		script += "     W.EMPTYPRINT = false;  ";
		script += "     if(DP.title == Texpect) { DP.title = TIT; }  ";
		script += "     W.directPrintsBefore = { }; ";
		script += " }, 15000); ";
		script += " } catch(es) { } ";
		script += "})(); ";
		return script;
	}
	
	private static String escapeJsString(String value) {
		// String.valueOf turns null into the text "null" instead of failing.
		String v = String.valueOf(value);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for(int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	private boolean loadCachedPdf(String key) {
		boolean usedOverride = false;
		File access;
		// The cache folder is set once, under the app directory.
		if(cacheDir == null) {
			cacheDir = ProxyServer.getAppDirectory() + "printer" + ProxyServer.fileSeparator;
		}
		// An empty key or a disabled printer cache leaves pdfData unchanged and returns false.
		if(key.length() > 0 && ProxyServer.printerCacheEnabled) {
			// The cache file name depends on key, jobKey and, when a session exists, the server
			// and port, hashed and Base64-encoded without trailing "=".
			String hashKey = key + "=>" + jobKey;
			if(session != null) {
				hashKey += "*" + session.options.server + ":" + session.options.port;
			}
			String filename;
			try {
				// cache file is named after the hashed key
				filename = (Base64.encode(HashUtil.hash(hashKey)));
			} catch(Exception e) {
				Logger.log("Error: " + e.getMessage(), (session == null ? null : session.account));
				return false;
			}
			while(filename.endsWith("=")) {
				filename = filename.substring(0, filename.length() - 1);
			}
			if(filename.length() <= 0) {
				return false;
			}
			String pathAccess = cacheDir + filename, pathOverride;
			// The override file is keyed by jobKey and server:port only. With mode 1 an existing
			// default file is preferred over it; with other positive modes the override wins
			// whenever it exists.
			if(ProxyServer.printerCacheMode > 0) {
				String overrideKey = jobKey + "*" + session.options.server + ":" + session.options.port;
				try {
					String overrideName;
					for(overrideName = Base64.encode(HashUtil.hash(overrideKey)); overrideName.endsWith("="); overrideName = overrideName.substring(0, overrideName.length() - 1)) {}
					pathOverride = cacheDir + overrideName;
					if((access = new File(pathOverride)).exists() && ! access.isDirectory()) {
						File defaultAccess = new File(pathAccess);
						if(ProxyServer.printerCacheMode == 1 && defaultAccess.exists() && ! defaultAccess.isDirectory()) {
							access = defaultAccess;
						} else {
							usedOverride = true;
							pathAccess = pathOverride;
						}
					} else {
						access = new File(pathAccess);
					}
				} catch(Exception e) {
					access = new File(pathAccess);
				}
			} else {
				access = new File(pathAccess);
			}
			if(! access.exists() || access.isDirectory()) {
				return false;
			}
			
			// load cached pdf data
			byte[] data;
			// A successful read replaces pdfData and the session blob under jobKey. The file's
			// modified time is set to now, under fileLock for the override file.
			if((data = ProxyServer.readFileBytes(pathAccess)) != null) {
				pdfData = data;
				if(session != null && session.printerBlobs != null) {
					session.printerBlobs.remove(jobKey);
					session.printerBlobs.put(jobKey, data);
				}
				if(usedOverride) {
					try {
						synchronized(ProxyServer.fileLock) {
							access.setLastModified(System.currentTimeMillis());
						}
					} catch(Exception e) {}
				} else {
					try {
						access.setLastModified(System.currentTimeMillis());
					} catch(Exception e) {}
				}
			}
		}
		// True only when the override file was read; loading the default file still returns false.
		return usedOverride;
	}
	
	private static String parseExtraOpts(String data) {
		String[] pieces;
		// entries has one slot per space-separated piece, so regrouping quoted pieces can never
		// overflow it. Unused slots stay null.
		String[] entries = new String[(pieces = ChannelUtil.split(data, ' ')).length];
		int z = 0;
		boolean multi = false;
		String part = "";
		for(int a = 0; a < pieces.length; a++) {
			if(! multi) {
				// A quoted piece with no space inside stands alone. A piece that opens a quote
				// starts a group that keeps taking pieces until one ends with the same quote.
				// Example: -a "x y" b gives entries -a, "x y", b.
				if(pieces[a].length() > 1 && ((pieces[a].startsWith("\"") && pieces[a].endsWith("\"")) || (pieces[a].startsWith("'") && pieces[a].endsWith("'")))) {
					entries[z++] = pieces[a];
				} else if(pieces[a].startsWith("\"")) {
					multi = true;
					part = "\"";
					entries[z] = pieces[a];
				} else if(pieces[a].startsWith("'")) {
					multi = true;
					part = "'";
					entries[z] = pieces[a];
				} else if(pieces[a].length() > 0) {
					entries[z++] = pieces[a];
				}
			} else if(pieces[a].endsWith(part)) {
				entries[z++] += (" " + pieces[a]);
				multi = false;
				part = "";
			} else if(pieces[a].length() > 0) {
				entries[z] += (" " + pieces[a]);
			}
		}
		// unquoted entries must not contain '&' or ';'
		for(int a = 0; a < entries.length; a++) {
			// Stops at the first unused slot.
			if(entries[a] == null || entries[a].length() <= 0) {
				break;
			}
			// Any entry holding "&" or ";" that is not fully wrapped in matching quotes rejects
			// the whole text. Example: "a&b" c;d fails on c;d.
			if((entries[a].indexOf("&") >= 0 || entries[a].indexOf(";") >= 0) && ((! entries[a].startsWith("\"") || ! entries[a].endsWith("\"")) && (! entries[a].startsWith("'") || ! entries[a].endsWith("'")))) {
				return null;
			}
		}
		// On success the raw text is returned unchanged, not the regrouped entries.
		return data;
	}
}
