/*
 * Converts a print source file with an external converter process, or copies it unchanged, into
 * the owner's output directory, then runs a browser script in the session to download or print the
 * result. The creator builds the job, runs run() on a worker thread, and may call addFile() to
 * append more quoted source paths to the converter's argument list while run() waits for a quiet
 * period. cancel() ends that wait, deletes queued files and interrupts a running conversion.
 * waitLock pairs the waiting flag with notifyAll wake-ups, filesLock guards the added file list,
 * and each return path of run() removes the job from owner.activeJobs under owner.monitor.
 */
package app.file.sync;

import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.Session;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public final class PdfPrintJob implements Runnable {

	/**
	 * Fallback printer used by run() when cancel() has already cleared context.
	 */
	private FilePrinter owner;
	private volatile boolean cancelled = false;
	/**
	 * Preferred printer; its owner string is the output directory. run() and cancel() both clear
	 * it, so only the first reader gets it.
	 */
	private FilePrinter context = null;
	private String sourcePath;
	/**
	 * Output file name joined to the output directory; run() also sends it Base64-encoded to the
	 * browser scripts.
	 */
	private String payload = "";
	private String targetPath;
	/**
	 * True only while a converter process runs; cancel() interrupts the worker only in that
	 * window.
	 */
	private volatile boolean converting = false;
	public Process process = null;

	/**
	 * Each path accepted by addFile(), quoted and with a leading space; run() always places it
	 * right after the quoted source path.
	 */
	private String extraArgs = "";

	// true while run() waits for further files of this job
	private volatile boolean waiting = false;
	private Object waitLock = new Object();

	/**
	 * Paths added by addFile(); they are deleted after conversion, in fail() and in cancel().
	 */
	private String[] sourceFiles = null;
	private Object filesLock = new Object();
	/**
	 * Taken from replyCode; 0 skips the join wait and conversion and selects the download-unknown
	 * script. run() resets it to 0 when the converted output is unusable.
	 */
	private int mode = 0;
	/**
	 * Thread running this job, interrupted by cancel() only during conversion.
	 */
	Thread worker = null;

	/**
	 * Creates the output directory if it is missing and fixes targetPath once, so payload must be
	 * a bare file name.
	 */
	PdfPrintJob(FilePrinter owner, FilePrinter context, String sourcePath,
			String payload, int replyCode)
	{
		this.owner = owner;
		this.context = context;
		this.sourcePath = sourcePath;
		this.payload = payload;
		this.mode = replyCode;

		File dir = new File(context.owner);
		if (!dir.exists()) {
			ProxyServer.ensureDirectory(context.owner);
		}

		// path for convert
		this.targetPath = context.owner + ProxyServer.fileSeparator + payload;
	}

	/**
	 * On a cancelled job this only wakes a waiting run() and returns. Otherwise a path is accepted
	 * only if it exists and holds no double quote, because it is later wrapped in quotes on the
	 * command line.
	 */
	public final void addFile(String path, FilePrinter owner) {
		if (cancelled) {
			synchronized (this.waitLock) {
				if (this.waiting) {
					this.waiting = false;
					try {
						this.waitLock.notifyAll();
					} catch (Exception ex1) {
					}
				}
			}
			return;
		}

		boolean sign = false;
		String warn = null;
		synchronized (this.filesLock) {
			if (this.sourceFiles == null) {
				// (no queue yet)
				if (new File(path).exists() && path.indexOf('"') < 0) {
					this.sourceFiles = new String[] {path};
					sign = true;
					this.extraArgs += " \"" + path + "\"";
				} else {
					warn = "Print add file was not existing: " + path;
				}

			} else {
				if (new File(path).exists() && path.indexOf('"') < 0) {
					// The array grows by one copy per call, so two queued paths become a new array
					// of three.
					String[] en = new String[this.sourceFiles.length + 1];
					int i = 0;
					while (i < this.sourceFiles.length) {
						en[i] = this.sourceFiles[i];
						i++;
					}
					en[this.sourceFiles.length] = path;
					this.sourceFiles = en;
					sign = true;
					this.extraArgs += " \"" + path + "\"";
				} else {
					warn = "Print add file was not existing 2: " + path;
				}
			}
		}

		// Only an accepted path resets lastActivity, so the quiet time that run() measures
		// restarts from this addition.
		if (sign) {
			synchronized (this.waitLock) {
				if (this.waiting) {
					this.waiting = false;
					owner.lastActivity = owner.clock.now();
					try {
						this.waitLock.notifyAll();
					} catch (Exception ex1) {
					}
				}
			}
		}

		// Logged after both locks are released.
		if (warn != null) {
			Logger.log(warn,
					(this.context != null && this.context.session != null)
							? this.context.session.logSession : null);
		}
	}

	/**
	 * The flag is set first so the loops in run() see it once woken. Queued files are taken under
	 * filesLock and deleted outside it.
	 */
	public final void cancel() {
		this.cancelled = true;

		synchronized (this.waitLock) {
			if (this.waiting) {
				this.waiting = false;
				try {
					this.waitLock.notifyAll();
				} catch (Exception ex1) {
				}
			}
		}

		this.context = null;

		String[] srcs = null;
		synchronized (this.filesLock) {
			srcs = this.sourceFiles;
			this.sourceFiles = null;
		}
		if (srcs != null) {
			int i = 0;
			while (i < srcs.length) {
				ChannelUtil.deleteFile(new File(srcs[i]));
				i++;
			}
		}

		Thread w = this.worker;
		this.worker = null;

		// Interrupting makes the worker's join throw, after which run() stops the drainer and
		// destroys the process if it is still alive.
		if (w != null && this.converting) {
			try {
				w.interrupt();
			} catch (Exception ex1) {
			}
		}
	}

	@Override
	public final void run() {

		// Reads one printer into a local and clears the field, so a later cancel() has no effect
		// on the printer used here.
		FilePrinter owner = this.context != null ? this.context : this.owner;
		this.context = null;

		String in = "Print HTML5: " + this.payload;

		Logger.log(in,
				(owner != null && owner.session != null) ? owner.session.logSession
						: null);

		int printMenuMode = owner.printMenuMode;

		// wait until no further files are added to this job
		if (owner.joinDelayMs > 0L && this.mode != 0) {
			boolean firstPass = true;

			long duration = owner.clock.now()
					- owner.lastActivity;
			try {
				while (!this.cancelled && duration < 60000L
						&& (owner.outStream != null
								|| duration < owner.joinDelayMs
								|| firstPass)) {
					firstPass = false;
					synchronized (this.waitLock) {
						this.waiting = true;
						try {
							this.waitLock.wait(owner.joinDelayMs);
						} catch (Exception ex) {
						}
						this.waiting = false;
					}
					duration = owner.clock.now()
							- owner.lastActivity;
				}
			} catch (Exception argsEx0) {
			}

			try {
				synchronized (owner.monitor) {
					FilePrinter.finishJoin(owner, null);
				}
			} catch (Exception argsEx0) {
			}

		}

		if (this.cancelled) {
			try {
				synchronized (owner.monitor) {
					if (owner.activeJobs != null) {
						owner.activeJobs.remove(this);
					}
				}
			} catch (Exception argsEx0) {
			}

			this.worker = null;
			return;
		}

		// An older target is deleted so that later exists() checks reflect only this run's output.
		final File sourceFile = new File(sourcePath);
		final File targetFile = new File(targetPath);
		if (targetFile.exists()) {
			ChannelUtil.deleteFile(targetFile);
		}

		if (!sourceFile.exists()) {
			Logger.log("Print file was not existing: " + this.sourcePath,
					(owner != null && owner.session != null) ? owner.session.logSession
							: null);

		} else {

			boolean addPrintMark = false;
			// set when the converter gets the pdfmarks file and the result has to be checked
			boolean checkPrintMark = false;

			String cmd = "";
			// Conversion needs a nonzero mode and quote-free paths, since both paths are quoted
			// into the command line.
			boolean usePdf = !owner.noConvert && (this.mode != 0)
					&& this.sourcePath.indexOf('"') < 0
					&& this.targetPath.indexOf('"') < 0;

			String exeName = "";
			File tmpExe;
			String format = owner.format;

			if (!usePdf) {
				// no conversion

			} else if (format.equals("pcl6")) {

				exeName = ProxyServer.pclConverterPath;

				tmpExe = new File(ProxyServer.pclConverterPath);
				// The converter must exist and match the stored length, modification time and
				// checksum; otherwise the source is deleted and the job ends in fail() without any
				// browser script.
				if (!tmpExe.exists() || tmpExe.length() != ProxyServer.pclConverterLength
						|| tmpExe.lastModified() != ProxyServer.pclConverterModified
						|| !ChannelUtil.verifyChecksum(ProxyServer.pclConverterPath,
								ProxyServer.pclConverterChecksum,
								ProxyServer.pclConverterKey))
				{
					ChannelUtil.deleteFile(sourceFile);
					this.fail(exeName, owner);
					return;
				}

				cmd = ProxyServer.pclConverterArgs;

			} else if (format.equals("ps") && ProxyServer.psConverterPath.length() > 0) {

				exeName = ProxyServer.psConverterPath;

				tmpExe = new File(ProxyServer.psConverterPath);
				if (!tmpExe.exists() || tmpExe.length() != ProxyServer.psConverterLength
						|| tmpExe.lastModified() != ProxyServer.psConverterModified
						|| !ChannelUtil.verifyChecksum(ProxyServer.psConverterPath,
								ProxyServer.psConverterChecksum,
								ProxyServer.psConverterKey))
				{

					ChannelUtil.deleteFile(sourceFile);
					this.fail(exeName, owner);
					return;
				}

				cmd = ProxyServer.psConverterArgs;

			} else if (format.equals("xps")) {

				exeName = ProxyServer.xpsConverterPath;

				tmpExe = new File(ProxyServer.xpsConverterPath);
				if (!tmpExe.exists() || tmpExe.length() != ProxyServer.xpsConverterLength
						|| tmpExe.lastModified() != ProxyServer.xpsConverterModified
						|| !ChannelUtil.verifyChecksum(ProxyServer.xpsConverterPath,
								ProxyServer.xpsConverterChecksum,
								ProxyServer.xpsConverterKey))
				{
					ChannelUtil.deleteFile(sourceFile);
					this.fail(exeName, owner);
					return;
				}

				cmd = ProxyServer.xpsConverterArgs;

			} else {

				// no converting system
				usePdf = false;
			}

			// Prepends extraOpts to the converter arguments. Example: opts "-q" and cmd "-o x"
			// give "-q -o x"; if opts ends with a space, one leading space of cmd is dropped.
			if (owner.extraOpts != null && owner.extraOpts.length() > 0) {
				if (cmd.length() > 0) {
					if (!owner.extraOpts.endsWith(" ")
							&& !cmd.startsWith(" "))
					{
						cmd = owner.extraOpts + " " + cmd;
					} else if (!owner.extraOpts.endsWith(" ")) {
						cmd = " " + owner.extraOpts + cmd;
					} else {
						cmd = owner.extraOpts + (cmd.startsWith(" ") ? cmd.substring(1) : cmd);
					}
				} else {
					cmd = owner.extraOpts;
				}
			}

			// Without conversion the source is copied, and a print mark is added later by
			// PrintMarkWriter when mode is nonzero and either printMenuMode or printMark asks for
			// it.
			if (!usePdf) {
				// move the preparation copy

				if (this.mode != 0 && (printMenuMode > 0 || owner.printMark)) {
					addPrintMark = true;
				}

				ChannelUtil.copyFile(sourceFile, targetFile);

			} else {

				// Placeholders become quoted paths with extraArgs after the source. Example:
				// "%source% %target%" with a.ps, queued b.ps and out.pdf gives "a.ps" "b.ps"
				// "out.pdf", each quoted.
				if (cmd.indexOf("%target% %source%") >= 0) {
					cmd = ChannelUtil.replaceAll(cmd, "%target% %source%",
							"\"" + targetPath + "\" " + "\""
									+ this.sourcePath + "\"" + this.extraArgs);

				} else if (cmd.indexOf("%source% %target%") >= 0) {
					cmd = ChannelUtil.replaceAll(cmd, "%source% %target%",
							"\"" + this.sourcePath + "\"" + this.extraArgs + " \""
									+ targetPath + "\"");

				} else {

					cmd = ChannelUtil.replaceAll(cmd, "%source%",
							"\"" + this.sourcePath + "\"" + this.extraArgs);
					cmd = ChannelUtil.replaceAll(cmd, "%target%",
							"\"" + targetPath + "\"");

				}

				// %nopdfmarks% or noPdfMark turns marks off and also clears owner.printMark, so
				// later jobs on the same printer are affected too.
				boolean mayPrintMark = false;
				if (cmd.indexOf("%nopdfmarks%") >= 0) {
					mayPrintMark = false;
					owner.printMark = false;
					cmd = ChannelUtil.replaceAll(cmd, "%nopdfmarks%", "");
				} else if (owner.noPdfMark) {
					mayPrintMark = false;
					owner.printMark = false;
				} else {
					mayPrintMark = true;
				}

				int i1 = cmd.indexOf("%pdfmarks%");
				if (!mayPrintMark
						|| !(printMenuMode > 0
								|| owner.printMark))
				{

					if (i1 >= 0) {
						cmd = ChannelUtil.replaceAll(cmd, "%pdfmarks%",
								"");
					}

				} else {

					// Only for ps does the converter get the marks file; checkPrintMark is set
					// only if a non-empty path really landed in the command. For other formats the
					// placeholder is removed and the mark is added after conversion.
					if (format.equals("ps")) {

						if (i1 >= 0) {
							cmd = ChannelUtil.replaceAll(cmd, "%pdfmarks%",
									"\"" + owner.pdfMarksPath + "\"");
						} else {
							cmd += " " + "\"" + owner.pdfMarksPath + "\"";

						}

						if (owner.pdfMarksPath.length() > 0
								&& cmd.indexOf(owner.pdfMarksPath) >= 0)
						{

							checkPrintMark = true;
						}

					} else {
						// after conversion: use java encoder

						addPrintMark = true;
						if (i1 >= 0) {

							cmd = ChannelUtil.replaceAll(cmd, "%pdfmarks%",
									"");
						}

					}
				}

				// quote the executable path
				if (exeName.length() > 0) {
					if (!exeName.startsWith("\"") && !exeName.startsWith("'")) {
						exeName = "\"" + exeName;
					}
					if (!exeName.endsWith("\"") && !exeName.endsWith("'")) {
						exeName = exeName + "\"";
					}
				}

				// split the command line and join again the quoted parts containing blanks
				String[] parts = ChannelUtil.split(exeName + " " + cmd, ' ');
				int count = parts.length;
				for (int p = 0; p < parts.length; p++) {
					if (parts[p].length() <= 0) {
						count--;
					}
				}
				for (int p = 0; p < parts.length; p++) {
					if (parts[p].startsWith("\"") && !parts[p].endsWith("\"")) {
						int next = p + 1;
						while (next < parts.length) {
							if (parts[next].length() <= 0) {
								next++;
								continue;
							}
							parts[p] = parts[p] + " " + parts[next];
							if (parts[next].endsWith("\"")) {
								p = next;
								parts[next] = "";
								count--;
								break;
							}
							parts[next] = "";
							count--;
							next++;
						}
					} else if (parts[p].endsWith("\"")) {
						// look back for a part with a quote inside, like name="value
						int prev = p - 1;
						int start = -2;
						while (prev < parts.length && prev >= 0) {
							if (parts[prev].length() <= 0) {
								prev--;
								continue;
							}
							if (parts[prev].indexOf("\"") < 0) {
								prev--;
								continue;
							}
							if (!parts[prev].startsWith("\"") && !parts[prev].endsWith("\"")) {
								start = prev;
							}
							break;
						}
						int next = start + 1;
						if (start >= 0) {
							while (next < parts.length) {
								if (parts[next].length() <= 0) {
									next++;
									continue;
								}
								parts[start] = parts[start] + " " + parts[next];
								if (parts[next].endsWith("\"")) {
									parts[next] = "";
									count--;
									break;
								}
								parts[next] = "";
								count--;
								next++;
							}
							int quote;
							if ((quote = parts[start].indexOf("\"")) >= 0) {
								parts[start] = parts[start].substring(0, parts[start].length() - 1);
								parts[start] = "\"" + parts[start].substring(0, quote)
										+ parts[start].substring(quote + 1) + "\"";
							}
						}
					}
				}
				// Only non-empty parts are copied, so the array length equals count.
				String[] command = new String[count];
				int n = 0;
				for (int p = 0; p < parts.length; p++) {
					if (parts[p].length() > 0) {
						// Only Windows takes the quotes off the arguments of a program it starts.
						if (File.separatorChar != '\\' && parts[p].length() > 1
								&& parts[p].startsWith("\"") && parts[p].endsWith("\""))
						{
							parts[p] = parts[p].substring(1, parts[p].length() - 1);
						}
						command[n++] = parts[p];
					}
				}

				// Runs at most twice; the second pass happens only for the cmd.exe retry below.
				while (true) {

					if (ProxyServer.useCmdShell) {
						// cmd.exe gets the whole unsplit line inside one pair of quotes rather
						// than the split parts.
						command = new String[] { "cmd.exe", "/C", "\"" + exeName + " " + cmd + "\"" };
					}

					// environment with TEMP and TMP pointing to the own temp folder
					String[] envp = null;
					try {
						// Copies the environment except TEMP and TMP in either case. A key
						// starting with "=" whose value starts with the rest of the key is written
						// as "=" plus the value; for example key "=C:" with value "C:\dir" gives
						// "=C:\dir".
						Map envm = System.getenv();
						envp = new String[envm.size()];
						Object key;
						String lv;
						String cv;
						int x = 0;
						Iterator it = envm.keySet().iterator();
						while (it.hasNext()) {
							key = it.next();
							lv = key.toString();
							if (!lv.equals("TEMP") && !lv.equals("TMP")
									&& !lv.equals("temp") && !lv.equals("tmp"))
							{
								cv = "" + envm.get(key);
								if (lv.startsWith("=")
										&& ("=" + cv).startsWith(lv))
								{
									envp[x++] = "=" + cv;
								} else {
									envp[x++] = lv + "=" + cv;
								}
							}
						}

						// Ensures exactly two free slots after the copied entries. Example: 10
						// variables including TEMP and TMP leave x at 8, so the array is reused;
						// with neither present x is 10 and a new array of 12 is made.
						if (envp.length - x != 2) {
							String[] envs = new String[x + 2];
							for (int i = 0; i < x; i++) {
								envs[i] = envp[i];
							}
							envp = envs;
						}
						envp[x++] = "TEMP=" + ProxyServer.tempDir;
						envp[x] = "TMP=" + ProxyServer.tempDir;

					} catch (Exception execEx) {

						// A null environment makes Runtime.exec pass the current process
						// environment to the child.
						envp = null;
					}

					// Checked again just before starting, so a cancel during the join wait or
					// command building starts no process.
					if (this.cancelled) {
						try {
							synchronized (owner.monitor) {
								if (owner.activeJobs != null) {
									owner.activeJobs.remove(this);
								}
							}
						} catch (Exception argsEx0) {
						}

						this.worker = null;
						return;
					}

					try {
						Session current = owner != null && owner.session != null
								? owner.session.logSession
								: null;

						Process proc = Runtime.getRuntime()
								.exec(command, envp);

						this.process = proc;

						// The drainer reads the child's output on its own thread, and this thread
						// only joins it.
						ProcessDrainer worker0 = new ProcessDrainer(proc);
						Thread th = new Thread(worker0, ProxyServer.productName
								+ " Printer pdf child worker");

						boolean failed = false;

						this.converting = true;

						try {
							th.start();
						} catch (Throwable mt) {
							failed = true;
						}

						// The drainer is joined in 10 s steps, 61 in all, about ten minutes, with
						// cancel checked between steps. A join that throws, as after cancel()
						// interrupts this thread, marks the run failed.
						int loops = 1;
						waitLoop: {
							try {
								th.join(10000L);
								do {
									if (this.cancelled || !th.isAlive()) {
										break waitLoop;
									}
									th.join(10000L);
								} while (loops++ < 60);

								Logger.log("Print exhausted 10 minutes timeout for converting: "
										+ th.isAlive(), current);
							} catch (Throwable mt) {
								worker0.stopped = true;
								failed = true;
							}
						}

						// If the drainer is still alive, it is told to stop, interrupted only
						// while it is in waitFor, and its blocked read is released by closing the
						// streams before the process is destroyed.
						try {
							if (th.isAlive()) {

								worker0.stopped = true;

								if (worker0.waitingForExit) {
									try {
										th.interrupt();
									} catch (Exception ex1) {
									}
								}

								try {
									proc.getInputStream().close();
								} catch (Exception argsEx0) {
								}
								try {
									proc.getErrorStream().close();
								} catch (Exception argsEx0) {
								}
								try {
									proc.getOutputStream().close();
								} catch (Exception argsEx0) {
								}
								proc.destroy();

								Logger.log("PRINT thread was alive: "
										+ worker0.waitingForExit
										+ " > " + th.isAlive(), current);

							} else if (loops < 60) {

								in = "Print converting passed: "
										+ targetFile.exists();

								Logger.log(in, current);
							}
						} catch (Exception execEx) {

							Logger.logDefault("Print executable error: "
									+ execEx.getMessage());
							failed = true;
						}

						// reset on finished
						this.converting = false;
						this.process = null;

						if (this.cancelled) {
							try {
								synchronized (owner.monitor) {
									if (owner.activeJobs != null) {
										owner.activeJobs.remove(this);
									}
								}
							} catch (Exception argsEx0) {
							}

							owner = null;

							this.worker = null;
							return;
						}

						// the cmd.exe retry exists only on Windows
						if (!failed && !targetFile.exists() && !ProxyServer.useCmdShell
								&& File.separatorChar == '\\') {
							ProxyServer.useCmdShell = true;
							Logger.log("Failed to create file, try now second way.",
									(owner != null && owner.session != null) ? owner.session.logSession
											: null);
							continue;
						}

					} catch (Throwable mt) {
						Logger.log(
								"Print exec error: "
										+ mt.getMessage(),
								(owner != null && owner.session != null)
										? owner.session.logSession
										: null);
					}

					this.worker = null;
					// Output below 3000 bytes, when produced with the marks file, is read and
					// searched for the marker string; if it is missing, the source is delivered
					// instead with mode 0. Larger output is accepted without the check.
					if (targetFile.exists() && targetFile.length() >= 1L) {
						if (targetFile.length() < 3000L && checkPrintMark) {
							String content = ChannelUtil.readFile(targetFile);
							if (content != null && content.length() > 0
									&& content.lastIndexOf("/N/Print") < 0)
							{
								// no print mark inside: deliver the unconverted file
								this.mode = 0;
								addPrintMark = false;
								if (targetFile.exists()) {
									ChannelUtil.deleteFile(targetFile);
								}
								ChannelUtil.copyFile(sourceFile, targetFile);
								Logger.log("Printmarked pdf not recognized!",
										(owner != null && owner.session != null)
												? owner.session.logSession
												: null);
							} else {
								ChannelUtil.deleteFile(sourceFile);
							}
						} else {
							ChannelUtil.deleteFile(sourceFile);
						}
					} else {
						// conversion failed: deliver the unconverted file
						this.mode = 0;
						addPrintMark = false;
						if (targetFile.exists()) {
							ChannelUtil.deleteFile(targetFile);
						}
						ChannelUtil.copyFile(sourceFile, targetFile);
					}

					// Queued files are deleted whether the conversion worked or not.
					String[] paths;
					synchronized (this.filesLock) {
						paths = this.sourceFiles;
						this.sourceFiles = null;
					}
					if (paths != null) {
						int i = 0;
						while (i < paths.length) {
							ChannelUtil.deleteFile(new File(paths[i]));
							i++;
						}
					}

					// end single loop
					break;
				}
			}

			if (targetFile.exists()) {

				if (addPrintMark) {
					PrintMarkWriter.addPrintMark(this.targetPath,
							owner.session);
				}

				try {
					// If encoding fails, the plain payload is sent as it is.
					String payload = this.payload;
					try {
						payload = Base64
								.encode(payload.getBytes("UTF-8"));
					} catch (Exception lines) {
						Logger.log("Error: " + lines.getMessage(),
								(owner != null && owner.session != null) ? owner.session.logSession
										: null);
					}

					// fromConfig selects the custom script with the mode. Otherwise a nonzero mode
					// uses, in order, forcedProtocol, printMenuMode, or a plain or direct-print
					// download; mode 0 sends the Base64 default protocol unless forceUnknown is
					// set.
					if (!owner.fromConfig) {
						if (this.mode != 0) {

							if (owner.forcedProtocol.length() > 0) {
								owner.session.browser.execute(
										"W.downloadprintUNKNOWN(\""
												+ owner.forcedProtocol
												+ "\", \"" + payload + "\");");
							} else if (printMenuMode > 0) {
								owner.session.browser.execute(
										"W.downloadprintPSPDF(\""
												+ printMenuMode
												+ "\", \"" + payload + "\");");

							} else {

								if (!owner.directPrint || owner.session.forceDownload) {

									owner.session.browser.execute(
											"W.downloadprintB64(\"" + payload + "\", 0);");

								} else {

									owner.session.browser.execute(
											FilePrinter.forceProtocolScript(payload));
								}
							}

						} else {

							String p64 = "";
							if (!owner.forceUnknown
									&& ProxyServer.defaultPrintProtocol.length() > 0)
							{
								try {
									p64 = Base64.encode(ProxyServer.defaultPrintProtocol.getBytes("UTF-8"));
								} catch (Exception lines) {
									Logger.log("Error: " + lines.getMessage(),
											(owner != null && owner.session != null) ? owner.session.logSession
													: null);
								}
							}

							owner.session.browser.execute(
									"W.downloadprintUNKNOWN(\""
											+ p64 + "\", \"" + payload + "\");");
						}

					} else {
						owner.session.browser.execute(
								"W.downloadprintCUSTOM(\"" + printMenuMode
										+ "\", \""
										+ owner.cacheKey + "\", \"" + payload
										+ "\", \"" + this.mode + "\");");
					}

				} catch (Exception myex) {
				}
			} else {
				in = "Failed to store to file: "
						+ this.targetPath;
				Logger.log(in,
						(owner != null && owner.session != null) ? owner.session.logSession
								: null);
			}
		}

		try {
			synchronized (owner.monitor) {
				if (owner.activeJobs != null) {
					owner.activeJobs.remove(this);
				}
			}
		} catch (Exception argsEx0) {
		}

		// Marking the job cancelled makes any later addFile() only wake a waiter and return.
		this.cancelled = true;
		this.process = null;

		this.worker = null;
	}

	/**
	 * Called after the caller has deleted the source; clears the worker, deletes queued files,
	 * leaves activeJobs and logs the converter path it was given.
	 */
	private void fail(String message, FilePrinter owner) {
		this.worker = null;

		String[] paths;
		synchronized (this.filesLock) {
			paths = this.sourceFiles;
			this.sourceFiles = null;
		}
		if (paths != null) {
			int i = 0;
			while (i < paths.length) {
				ChannelUtil.deleteFile(new File(paths[i]));
				i++;
			}
		}

		try {
			if (owner != null) {
				synchronized (owner.monitor) {
					if (owner.activeJobs != null) {
						owner.activeJobs.remove(this);
					}
				}
			}
		} catch (Exception argsEx0) {
		}

		Logger.log("Failed to get runtime to executable: "
				+ message, (owner != null && owner.session != null) ? owner.session.logSession : null);
	}

}
