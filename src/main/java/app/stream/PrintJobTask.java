package app.stream;

import com.Logger;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.PrintJob;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.codec.Base64;

import app.imaging.ClientSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class PrintJobTask implements Runnable {
	private ChannelHandler2 pendingOwner;
	private ClientSession pendingSession;
	private String pendingFile;
	
	PrintJobTask(String file, ClientSession ses, ChannelHandler2 owner) {
		pendingOwner = owner;
		pendingFile = file;
		pendingSession = ses;
	}
	
	@Override
	public final void run() {
		String file = pendingFile;
		ClientSession ses = pendingSession;
		ChannelHandler2 owner = pendingOwner;
		
		pendingSession = null;
		pendingFile = null;
		pendingOwner = null;
		
		boolean base64UTF8Encoded = false, 
			showDialog = false, bShowPrintInFrame = false, bHideMainFrame = false;
		String printerName = "";
		
		// leading |option| markers are stripped one at a time; a base64 payload is decoded and scanned again
		String checkTestStr = file.toLowerCase();
		while(true) {
			if (checkTestStr.startsWith("|base64utf|")) {
				file = file.substring("|base64utf|".length());
				checkTestStr = checkTestStr.substring("|base64utf|".length());
				base64UTF8Encoded = true;
			} else if (checkTestStr.startsWith("|printmenu|")) {
				file = file.substring("|printmenu|".length());
				checkTestStr = checkTestStr.substring("|printmenu|".length());
				showDialog = true;
			} else if (checkTestStr.startsWith("|printframe|")) {
				file = file.substring("|printframe|".length());
				checkTestStr = checkTestStr.substring("|printframe|".length());
				bShowPrintInFrame = true;
			} else if (checkTestStr.startsWith("|printhide|")) {
				file = file.substring("|printhide|".length());
				checkTestStr = checkTestStr.substring("|printhide|".length());
				showDialog = true;
				bShowPrintInFrame = true;
				bHideMainFrame = true;
			} else if (checkTestStr.startsWith("|printername(")) {
				file = file.substring("|printername(".length());
				checkTestStr = checkTestStr.substring("|printername(".length());
				int namePrinterEndIdx = 0;
				if ((namePrinterEndIdx = file.indexOf(")|")) > 0) {
					printerName = file.substring(0, namePrinterEndIdx);
					if (printerName.length() > 0) {
						printerName = printerName + " ";
					}
					
					file = file.substring(namePrinterEndIdx  + 2);
					checkTestStr = checkTestStr.substring(namePrinterEndIdx  + 2);
				}
				
			} else if (base64UTF8Encoded) {
				base64UTF8Encoded = false;
				try {
					file = new String(Base64.decode(file), "UTF-8");
					checkTestStr = file.toLowerCase();
				} catch (Exception e) {
					Logger.log(printerName + "Failed to decode base64-utf8 encoded file print: " + file, ses == null ? null : ses.logSink);
					return;
				}
			} else {
				break;
			}
		}
		
		boolean fDownload = false;
		String printPSPDF = "";
		
		String newFileName = ProxyServer.fileSeparator;
		
		if (ses.printSettings[6].equals("1")) {
			
			String localFile = PrintJob.replaceAll(file, "/", newFileName);
			
			try {
				
				String prefix = ""; {
					if (!ses.printSettings[5].endsWith(newFileName) && 
							!localFile.startsWith(newFileName)) {
						prefix = newFileName;
					}
				}
				
				File f = new File(ses.printSettings[5] + prefix + localFile);
				if (!f.exists()) {
					// the name may have lost its non-ASCII characters; look for an entry that matches with '?' in their place
					String baseFolder = ses.printSettings[5] + prefix;
					String folder = "";
					String pdfFileName = "";
					int slash1 = localFile.lastIndexOf(newFileName);
					if (slash1 >= 0) {
						folder = localFile.substring(0, slash1);
						pdfFileName = localFile.substring(slash1 + 1); 
					} else {
						pdfFileName = localFile;
					}
					
					File dir = new File(baseFolder + folder + (((folder.length() > 0) && !folder.endsWith(newFileName)) ? newFileName : ""));
					if (dir.exists() && dir.isDirectory()) {
						String[] fs = dir.list();
						if (fs != null) {
							for (int i = 0; i < fs.length; ++i) {
								String entry = fs[i];
								if (pdfFileName.length() == entry.length()) {
									String testName = "";
									boolean nonASCII = false;
									for (int q = 0; q < entry.length(); ++q) {
										char ch = entry.charAt(q);
										if (ch > 0x7f) {
											testName = testName + "?";
											nonASCII = true;
										} else {
											testName = testName + ch;
										}
									}
									
									if (nonASCII) {
										if (pdfFileName.equals(testName)) {
											String attempFile = folder + ((((folder.length() > 0) && !folder.endsWith(newFileName)) ? newFileName : "")) + entry;
											File candidate = new File(baseFolder + attempFile);
											if (candidate.exists()) {
												f = candidate;
												Logger.log(printerName + "Fix non latin print: " + attempFile, ses == null ? null : ses.logSink);
												localFile = attempFile;
											}
										}
									}
								}
							}
						}
					}
				}
				
				String rootFolder = ses.printSettings[5] + prefix;
				if (f.exists() && isInsideFolder(new File(rootFolder.length() > 0 ? rootFolder : newFileName), f)) {
					String dfl = ses.printSettings[3];
					while (dfl.endsWith("\\") || dfl.endsWith("/")) {
						dfl = dfl.substring(0, dfl.length() - 1);
					}
					
					dfl += newFileName;
					
					File dflf = new File(dfl); {
						if (!dflf.exists()) {
							ProxyServer.ensureDirectory(dfl);
						}
					}
					
					String title = localFile;

					int b = -1;
					if ((b = title.lastIndexOf("\\")) >= 0) {
						title = title.substring(b  + 1);
					}
					if ((b = title.lastIndexOf("/")) >= 0) {
						title = title.substring(b  + 1);
					}
					
					dflf = new File(dfl + title);
					if (dflf.exists()) {
						long pdfFileName = 0;
						
						synchronized (owner.pdfLock) {
							pdfFileName = owner.timeoutMs;
						}
						
						while ((new File(dfl + pdfFileName + title)).exists()) {
							
							synchronized (owner.pdfLock) {
								pdfFileName = ++owner.timeoutMs;
							}
							
						}
						
						title = pdfFileName + title;
					}
					
					ChannelUtil.copyFile(f, new File(dfl + title));
					
					Logger.log(printerName + "Fetching local print" + 
							(showDialog ? " with mark" : "")  + ": " + title, ses == null ? null : ses.logSink);
					f = new File(dfl + title);
					if (!f.exists()) {
						printPSPDF = "";
					} else {
						printPSPDF = title;
						if (showDialog && !(showDialog = ChannelHandler2.injectPdf(dfl + title, ses, owner))) {
							bHideMainFrame = false;
							showDialog = true;
						}
					}
				} else {
					fDownload = true;
				}
			} catch (Exception e1) {
				
				fDownload = true;
				
				Logger.logException(e1);
			}
		} else {
			fDownload = true;
		} 

		//
		// fallback is to attempt to download the file
		//
		if (fDownload) {
			file = PrintJob.replaceAll(file, "\\", "/");
			
			String title = "";
			int n = file.lastIndexOf("/");
			if (n >= 0) {
				title = newFileName + file.substring(n + 1);
			}
			

			if (owner.tag.length() <= 0) {
				owner.tag = ses.printSettings[0];
			}
			
			ByteArrayOutputStream baos = PrintJob.downloadToStream(
					owner.tag + file, false, false);
			
			if (baos == null) {
				if (owner.tag.startsWith("http://")) {
					owner.tag = "https" + owner.tag.substring("http".length());
					baos = PrintJob.downloadToStream(
							owner.tag + file, false, false);
				} else if (owner.tag.startsWith("https://")) {
					baos = PrintJob.downloadToStream(
							owner.tag + file, false, false);
				}
			}
			
			if (baos != null) {
				Logger.log(printerName + "Download print" + 
						(showDialog ? " with mark" : "")  + ": " + file, ses == null ? null : ses.logSink);

				String dfl = ses.printSettings[3];
				while (dfl.endsWith("\\") || dfl.endsWith("/")) {
					dfl = dfl.substring(0, dfl.length() - 1);
				}
				
				dfl += newFileName;
				
				File dflf = new File(dfl); {
					if (!dflf.exists()) {
						ProxyServer.ensureDirectory(dfl);
					}
				}
				
				int b = -1;
				if ((b = title.lastIndexOf("\\")) >= 0) {
					title = title.substring(b  + 1);
				}
				
				if ((b = title.lastIndexOf("/")) >= 0) {
					title = title.substring(b  + 1);
				}
				
				dflf = new File(dfl + title);
				if (dflf.exists()) {
					long pdfFileName = 0;
					synchronized (owner.pdfLock) {
						pdfFileName = owner.timeoutMs;
					}
					
					while ((new File(dfl + pdfFileName + title)).exists()) {
						
						synchronized (owner.pdfLock) {
							pdfFileName = ++owner.timeoutMs;
						}
					}
					
					title = pdfFileName + title;
				}
				
				PrintJob.writeStreamToFile(dfl + title, baos, true);
				File f = new File(dfl + title);
				if (!f.exists()) {
					printPSPDF = "";
				} else {
					printPSPDF = title;
					if (showDialog && !ChannelHandler2.injectPdf(dfl + title, ses, owner)) {
						bHideMainFrame = false;
					}
				}
				
			} else {
				Logger.log(printerName + "Failed to download remote print: " + 
						(ses == null ? ("nullpath " + file) : ses.printSettings[0] + file), 
						ses == null ? null : ses.logSink);
			}
		}
		
		if (printPSPDF.length() > 0 && !printPSPDF.equals("\\") && !printPSPDF.equals("/")) {
			if (ses.logSink != null) {
				try {
					
					String filePath = Base64.encode(printPSPDF.getBytes("UTF-8"));
					if (ses.sender != null) {
						if (bShowPrintInFrame) {
							
							ses.sender.sendScript("W.downloadprintPSPDF(\"" + ((bHideMainFrame ? 2 : 1)) + "\", \"" + filePath + "\");");
							
						} else {
							
							ses.sender.sendScript("W.downloadprintB64(\"" + filePath + "\", 1);");
							
						}
					}
				} catch (Exception e1) {
					Logger.log(printerName + "Error: " + e1.getMessage(), ses == null ? null : ses.logSink);
				}
			}
		}
		
	}

	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

}
