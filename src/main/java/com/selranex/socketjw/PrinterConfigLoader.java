package com.selranex.socketjw;

import com.Logger;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;

/**
 * Rebuilds the printer and converter settings in AppPaths from printer.bin in the application
 * directory.
 */
public final class PrinterConfigLoader
	implements Runnable
{

	// constructor
	protected PrinterConfigLoader()
	{

	}

	@Override
	public final void run()
	{

		// printer.bin
		File printerBin;

		// The whole reload runs under configLock, so code that takes the same lock sees either the
		// old settings or the complete new ones.
		synchronized (ProxyServer.configLock)
		{

			// Reset first, so a missing or empty printer.bin leaves no printers, no server
			// printers and cmd.exe off. The converter paths, sizes and params are not reset here.
			ProxyServer.defaultPrinters = null;
			ProxyServer.useCmdShell = false;
			ProxyServer.serverPrinters.clear();

			if ((printerBin = new File(ProxyServer.getAppDirectory() + "printer.bin")).exists() == true)
			{

				// The text is read once to look for a byte order mark, then read again with the
				// matching decoder.
				String file = ChannelUtil.readFile(ProxyServer.getAppDirectory() + "printer.bin");

				if (file.startsWith(ChannelUtil.utf8Bom) == true)
				{

					file = ChannelUtil.readFileUtf8(ProxyServer.getAppDirectory() + "printer.bin");

					// strip out BOM and Unicode characters
					while (file.startsWith(ChannelUtil.utf8Bom) == true)
					{
						// Each match drops three characters, the length this loop assumes for
						// UTF8_BOM.
						file = file.substring(3);
					}

					// After UTF-8 decoding, a mark can also remain as the single character U+FEFF.
					while (file.length() > 0 && file.charAt(0) == 0xFEFF)
					{
						file = file.substring(1);
					}
				}

				else if (file.startsWith(ChannelUtil.utf16Bom) == true)
				{

					file = ChannelUtil.readFileUtf16(ProxyServer.getAppDirectory() + "printer.bin");

					while (file.startsWith(ChannelUtil.utf16Bom) == true)
					{
						// Each match drops two characters, the length this loop assumes for
						// UTF16_BOM.
						file = file.substring(2);
					}
				}

				else
				{

					char letter;

					// strip out leading non-printable characters
					while (file.length() > 0 && ((letter = file.charAt(0)) < 32 || letter > 126))
					{
						// Without a mark, every leading character outside printable ASCII (32 to
						// 126) is dropped. Characters after the first printable one are kept.
						file = file.substring(1);
					}
				}

				if (file.length() > 0)
				{

					// Lines are split only on CRLF. A file using bare LF ends up as a single line.
					String lines[] = file.split("\r\n");

					// The first pass reads only converter paths and options. Printers are read in
					// a second pass, because whether a printer is accepted depends on the
					// converter paths set here. This holds even when a PRINTERS line comes before
					// a PCL6 line.
					for (int i = 0; i < lines.length; i++)
					{
						// trim spaces from the beginning and the end of each line
						while (lines[i].startsWith(" ") == true)
						{
							lines[i] = lines[i].substring(1);
						}
						while (lines[i].endsWith(" ") == true)
						{
							lines[i] = lines[i].substring(0, lines[i].length() - 1);
						}
						// is there space left to check for instructions?
						if (lines[i].length() > 0 && lines[i].indexOf("=") > 0)
						{
							// is it the pcl6 tag for converting pcl6 files to pdf
							if (lines[i].startsWith("PCL6") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("PCL6".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the location
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the location
								while (lines[i].startsWith(" ") == true)
								{
									// Keys match by prefix and the value is everything after the
									// first '=', so an '=' inside the path is kept.
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									// check if the path is ok
									if (new File(lines[i]).exists() == false)
									{
										String path = "";
										// A drive letter must come before ":\" for the swap to
										// apply. For example, "C:\Program Files (x86)\x\y.exe"
										// becomes "C:\Program Files\x\y.exe", and the reverse also
										// works.
										int index1 = lines[i].indexOf(":\\Program Files (x86)\\");
										// try more variants of the path
										if (index1 == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files\\" + lines[i].substring(1 + ":\\Program Files (x86)\\".length());
										}
										else if (lines[i].indexOf(":\\Program Files\\") == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files (x86)\\" + lines[i].substring(1 + ":\\Program Files\\".length());
										}
										// The swapped path is used only if it exists. Otherwise
										// the original path stays, and the existence check below
										// rejects it.
										if (path.length() > 0 && new File(path).exists() == true)
										{
											lines[i] = path;
											Logger.log("Path fixed to: " + path);
										}
									}
									// from the first entry - check the file
									if (ProxyServer.pclConverterLength < 1 && lines[i].length() > 0 && (new File(lines[i])).exists() == true)
									{
										// store location and size
										ProxyServer.pclConverterPath = lines[i];
										// This is reached only while pcl6Size is below 1, so the
										// first existing PCL6 entry wins. Later ones are skipped
										// unless this entry fails and sets the size back to 0.
										ProxyServer.pclConverterLength = new File(lines[i]).length();
										// remember it
										String PCL6Path = ProxyServer.pclConverterPath;
										// converter larger than 50 kb
										if (ProxyServer.pclConverterLength >= 50 * 1024 && (ProxyServer.pclConverterPath = ChannelUtil.resolveConvertedPath(ProxyServer.pclConverterPath)) != null)
										{
											// The size must be at least 51,200 bytes (50 * 1024).
											// A smaller file, or a null from resolveConvertedPath,
											// goes to the else branch.
											byte PCL6Bytes[] = null;
											// This one-element array is an out parameter;
											// readConvertedBytes fills in the length.
											long PCL6Size[] = new long[1];
											if ((PCL6Bytes = ChannelUtil.readConvertedBytes(ProxyServer.pclConverterPath, PCL6Size)) == null)
											{
												// Clearing the size lets a later PCL6 line be tried.
												// The empty path makes printers of this type count
												// as having no converter.
												ProxyServer.pclConverterPath = "";
												ProxyServer.pclConverterLength = 0;
											}
											else
											{
												// allocate space for data
												ProxyServer.pclConverterChecksum = PCL6Size[0];
												ProxyServer.pclConverterKey = PCL6Bytes;
												// check for lock
												boolean PCL6WithLock = false;
												// PCL6Path holds the configured path, so the lock is
												// attempted only when the resolved path differs from
												// it.
												if (ProxyServer.lockFiles == true && (ProxyServer.pclConverterPath).equals(PCL6Path) == false)
												{
													try
													{
														// the file stays open to keep it locked
														new RandomAccessFile(new File(ProxyServer.pclConverterPath), "r");
														// If the open fails, the only effect is that " with
														// lock" is left out of the log.
														PCL6WithLock = true;
													}
													catch (Exception tr)
													{
													}
												}
												// load modified date
												ProxyServer.pclConverterModified = new File(ProxyServer.pclConverterPath).lastModified();
												// write message
												Logger.log("PCL6 to PDF converter" + (PCL6WithLock == true ? " with lock" : "") + ": " + ProxyServer.pclConverterPath);
											}
										}
										else
										{
											// write message
											Logger.log("PCL6 printer failure executable: " + (ProxyServer.pclConverterLength < 50 * 1024) + " > " + ProxyServer.pclConverterPath);
											// resolveConvertedPath may have left pcl6Path null. An
											// empty string keeps the length() checks in the
											// printer pass working.
											ProxyServer.pclConverterPath = "";
											ProxyServer.pclConverterLength = 0;
										}
									}
								}
							}
							// is it the ps tag for converting ps files to pdf
							else if (lines[i].startsWith("PS") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("PS".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the location
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the location
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									// check if the path is ok
									if (new File(lines[i]).exists() == false)
									{
										// The PS steps match the PCL6 ones and write the ps
										// fields.
										String path = "";
										int index1 = lines[i].indexOf(":\\Program Files (x86)\\");
										// try more variants of the path
										if (index1 == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files\\" + lines[i].substring(1 + ":\\Program Files (x86)\\".length());
										}
										else if (lines[i].indexOf(":\\Program Files\\") == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files (x86)\\" + lines[i].substring(1 + ":\\Program Files\\".length());
										}
										if (path.length() > 0 && new File(path).exists() == true)
										{
											lines[i] = path;
											Logger.log("Path fixed to: " + path);
										}
									}
									// from the first entry - check the file
									if (ProxyServer.psConverterLength < 1 && lines[i].length() > 0 && (new File(lines[i])).exists() == true)
									{
										// store location and size
										ProxyServer.psConverterPath = lines[i];
										// Only the first existing PS entry is used while psSize is
										// below 1. A failed entry resets it to 0.
										ProxyServer.psConverterLength = new File(lines[i]).length();
										// remember it
										String psPath = ProxyServer.psConverterPath;
										// converter larger than 50 kb
										if (ProxyServer.psConverterLength >= 50 * 1024 && (ProxyServer.psConverterPath = ChannelUtil.resolveConvertedPath(ProxyServer.psConverterPath)) != null)
										{
											byte psBytes[] = null;
											long psSize[] = new long[1];
											if ((psBytes = ChannelUtil.readConvertedBytes(ProxyServer.psConverterPath, psSize)) == null)
											{
												ProxyServer.psConverterPath = "";
												ProxyServer.psConverterLength = 0;
											}
											else
											{
												// allocate space for data
												ProxyServer.psConverterChecksum = psSize[0];
												ProxyServer.psConverterKey = psBytes;
												// check for lock
												boolean psWithLock = false;
												if (ProxyServer.lockFiles == true && (ProxyServer.psConverterPath).equals(psPath) == false)
												{
													try
													{
														// the file stays open to keep it locked
														new RandomAccessFile(new File(ProxyServer.psConverterPath), "r");
														psWithLock = true;
													}
													catch (Exception tr)
													{
													}
												}
												// load modified date
												ProxyServer.psConverterModified = new File(ProxyServer.psConverterPath).lastModified();
												// write message
												Logger.log("PS to PDF converter" + (psWithLock == true ? " with lock" : "") + ": " + ProxyServer.psConverterPath);
											}
										}
										else
										{
											// write message
											Logger.log("PS printer failure executable: " + (ProxyServer.psConverterLength < 50 * 1024) + "\r\n" + ProxyServer.psConverterPath);
											ProxyServer.psConverterPath = "";
											ProxyServer.psConverterLength = 0;
										}
									}
								}
							}
							// is it the xps tag for converting xps files to pdf
							else if (lines[i].startsWith("XPS") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("XPS".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the location
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the location
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									// check if the path is ok
									if (new File(lines[i]).exists() == false)
									{
										// The XPS steps match the PCL6 ones and write the xps
										// fields.
										String path = "";
										int index1 = lines[i].indexOf(":\\Program Files (x86)\\");
										// try more variants of the path
										if (index1 == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files\\" + lines[i].substring(1 + ":\\Program Files (x86)\\".length());
										}
										else if (lines[i].indexOf(":\\Program Files\\") == 1)
										{
											path = lines[i].substring(0, 1) + ":\\Program Files (x86)\\" + lines[i].substring(1 + ":\\Program Files\\".length());
										}
										if (path.length() > 0 && new File(path).exists() == true)
										{
											lines[i] = path;
											Logger.log("Path fixed to: " + path);
										}
									}
									// from the first entry - check the file
									if (ProxyServer.xpsConverterLength < 1 && lines[i].length() > 0 && (new File(lines[i])).exists() == true)
									{
										// store location and size
										ProxyServer.xpsConverterPath = lines[i];
										// Only the first existing XPS entry is used while xpsSize
										// is below 1. A failed entry resets it to 0.
										ProxyServer.xpsConverterLength = new File(lines[i]).length();
										// remember it
										String xpsPath = ProxyServer.xpsConverterPath;
										// converter larger than 50 kb
										if (ProxyServer.xpsConverterLength >= 50 * 1024 && (ProxyServer.xpsConverterPath = ChannelUtil.resolveConvertedPath(ProxyServer.xpsConverterPath)) != null)
										{
											byte xpsBytes[] = null;
											long xpsSize[] = new long[1];
											if ((xpsBytes = ChannelUtil.readConvertedBytes(ProxyServer.xpsConverterPath, xpsSize)) == null)
											{
												ProxyServer.xpsConverterPath = "";
												ProxyServer.xpsConverterLength = 0;
											}
											else
											{
												// allocate space for data
												ProxyServer.xpsConverterChecksum = xpsSize[0];
												ProxyServer.xpsConverterKey = xpsBytes;
												// check for lock
												boolean xpsWithLock = false;
												if (ProxyServer.lockFiles == true && (ProxyServer.xpsConverterPath).equals(xpsPath) == false)
												{
													try
													{
														// the file stays open to keep it locked
														new RandomAccessFile(new File(ProxyServer.xpsConverterPath), "r");
														xpsWithLock = true;
													}
													catch (Exception tr)
													{
													}
												}
												// load modified date
												ProxyServer.xpsConverterModified = new File(ProxyServer.xpsConverterPath).lastModified();
												// write message
												Logger.log("XPS to PDF converter" + (xpsWithLock == true ? " with lock" : "") + ": " + ProxyServer.xpsConverterPath);
											}
										}
										else
										{
											// write message
											Logger.log("XPS printer failure executable: " + (ProxyServer.xpsConverterLength < 50 * 1024) + "\r\n" + ProxyServer.xpsConverterPath);
											ProxyServer.xpsConverterPath = "";
											ProxyServer.xpsConverterLength = 0;
										}
									}
								}
							}
							// is it the opt_xps tag for converting files to pdf
							else if (lines[i].startsWith("OPT_XPS") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("OPT_XPS".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the value
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the value
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									// Placeholders are found in any case. Missing ones are added
									// at the end, source first. For example, "-q" becomes "-q
									// %source% %target%", and "-q %TARGET%" becomes "-q %TARGET%
									// %source%".
									int indexSource = lines[i].toLowerCase().indexOf("%source%");
									int indexTarget = lines[i].toLowerCase().indexOf("%target%");
									if (indexSource == -1 && indexTarget == -1)
									{
										lines[i] = lines[i] + " %source% %target%";
									}
									else if (indexSource == -1)
									{
										lines[i] = lines[i] + " %source%";
									}
									else if (indexTarget == -1)
									{
										lines[i] = lines[i] + " %target%";
									}
									// The value is taken only while xpsParams still holds the
									// default, so the first OPT_XPS line wins. This method does
									// not restore the default.
									if (ProxyServer.xpsConverterArgs.equals("%source% %target%") == true)
									{
										ProxyServer.xpsConverterArgs = lines[i];
									}
									// This logs the value in effect, which may differ from this
									// line.
									Logger.log("XPS params: " + ProxyServer.xpsConverterArgs);
								}
							}
							// is it the opt_ps tag for converting files to pdf
							else if (lines[i].startsWith("OPT_PS") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("OPT_PS".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the value
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the value
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									int indexSource = lines[i].toLowerCase().indexOf("%source%");
									int indexTarget = lines[i].toLowerCase().indexOf("%target%");
									if (indexSource == -1 && indexTarget == -1)
									{
										lines[i] = lines[i] + " %source% %target%";
									}
									else if (indexSource == -1)
									{
										lines[i] = lines[i] + " %source%";
									}
									else if (indexTarget == -1)
									{
										lines[i] = lines[i] + " %target%";
									}
									// The first OPT_PS line wins, as with OPT_XPS.
									if (ProxyServer.psConverterArgs.equals("%source% %target%") == true)
									{
										ProxyServer.psConverterArgs = lines[i];
									}
									Logger.log("PS params: " + ProxyServer.psConverterArgs);
								}
							}
							// is it the opt_pcl6 tag for converting files to pdf
							else if (lines[i].startsWith("OPT_PCL6") == true)
							{
								// delete instruction name
								lines[i] = lines[i].substring("OPT_PCL6".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the value
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the value
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									int indexSource = lines[i].toLowerCase().indexOf("%source%");
									int indexTarget = lines[i].toLowerCase().indexOf("%target%");
									if (indexSource == -1 && indexTarget == -1)
									{
										lines[i] = lines[i] + " %source% %target%";
									}
									else if (indexSource == -1)
									{
										lines[i] = lines[i] + " %source%";
									}
									else if (indexTarget == -1)
									{
										lines[i] = lines[i] + " %target%";
									}
									// The first OPT_PCL6 line wins, as with OPT_XPS.
									if (ProxyServer.pclConverterArgs.equals("%source% %target%") == true)
									{
										ProxyServer.pclConverterArgs = lines[i];
									}
									Logger.log("PCL6 params: " + ProxyServer.pclConverterArgs);
								}
							}
						}
					}

					// second cycle for printers
					lines = file.split("\r\n");

					// The lines are split again from the unchanged text, because the first pass
					// rewrote the array entries.
					for (int i = 0; i < lines.length; i++)
					{
						// trim spaces from the beginning and the end of each line
						while (lines[i].startsWith(" ") == true)
						{
							lines[i] = lines[i].substring(1);
						}
						while (lines[i].endsWith(" ") == true)
						{
							lines[i] = lines[i].substring(0, lines[i].length() - 1);
						}
						// is there space left to check for instructions?
						if (lines[i].length() > 0 && lines[i].indexOf("=") > 0)
						{
							// is it the printers tag in printer.bin?
							if (lines[i].startsWith("PRINTERS") == true)
							{
								// count of printers found
								int printerArrayIndex = 0;
								String printerArrayInfo = "";
								// A single line can hold at most 1000 accepted printers.
								Object printerArray[] = new Object[1000];
								// delete instruction name
								lines[i] = lines[i].substring("PRINTERS".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// keep only the printer list
								lines[i] = lines[i].substring(index + 1);
								// trim spaces from the beginning of the list
								while (lines[i].startsWith(" ") == true)
								{
									lines[i] = lines[i].substring(1);
								}
								// it there anything left to check?
								if (lines[i].length() > 0)
								{
									// split all printers
									String printers[] = lines[i].split(";");
									// Entries are separated by ';'. split drops trailing empty
									// entries, and entries of four characters or fewer are
									// skipped.
									for (int j = 0; j < printers.length; j++)
									{
										// check correct length
										if (printers[j].length() > 4)
										{
											String type = "PDF";
											// a type prefix must end within the first five characters
											int colon = printers[j].substring(0, 5).indexOf(":");
											// A colon within the first five characters marks a
											// type prefix. "PS:HP Office" gives type "PS" and name
											// "HP Office". A colon further in stays part of the
											// name.
											if (colon >= 0)
											{
												type = printers[j].substring(0, colon);
												printers[j] = printers[j].substring(colon + 1);

											}
											else if (printers[j].indexOf(" XPS") >= 0)
											{
												// Without a prefix, the type is guessed from the
												// name. XPS is checked first, then PCL6, then PS,
												// and PDF is the default.
												type = "XPS";
											}
											else if (printers[j].indexOf(" PCL 6") >= 0 || printers[j].indexOf(" PCL6") >= 0)
											{
												type = "PCL6";
											}
											else if (printers[j].indexOf(" PS") >= 0)
											{
												type = "PS";
											}
											else if (printers[j].indexOf("MS Publisher ") >= 0)
											{
												type = "PS";
											}
											// check correct length
											if (printers[j].length() > 0)
											{
												// Lowercasing makes prefixes case-insensitive. An
												// unknown or empty prefix matches no type below.
												type = type.toLowerCase();
												// check if a converter exists for the type
												if (printers[j].toLowerCase().indexOf("%noconvert%") >= 0 || (type.equals("xps") == true && ProxyServer.xpsConverterPath.length() > 0) || (type.equals("pcl6") == true && ProxyServer.pclConverterPath.length() > 0) || (type.equals("ps") == true && ProxyServer.psConverterPath.length() > 0) || type.equals("pdf") == true)
												{
													// Each record holds the name and the lowercase type.
													// A printer is kept if its type is pdf, a converter
													// for its type is loaded, or its name contains
													// %noconvert% in any case. That marker stays in the
													// stored name.
													String printerRecord[] = new String[2];
													printerRecord[0] = printers[j];
													printerRecord[1] = type;
													printerArray[printerArrayIndex++] = printerRecord;
													printerArrayInfo += type + ":" + printers[j] + "; ";
												}
											}
										}
									}
								}
								// was something found
								if (printerArrayIndex > 0)
								{
									// allocate only space that was found
									Object printersFinal[] = new Object[printerArrayIndex];
									for (int j = 0; j < printerArrayIndex; j++)
									{
										printersFinal[j] = printerArray[j];
									}
									// Each non-empty PRINTERS line replaces the list, so the last
									// one wins. A line with no accepted printers leaves the
									// earlier list in place.
									ProxyServer.defaultPrinters = printersFinal;
									// write message
									Logger.log("Printers: " + printerArrayInfo);
								}

							}
							// is it the server_printers tag in printer.bin?
							else if (lines[i].startsWith("SERVER_PRINTERS@") == true)
							{
								// count of printers found
								int printerArrayIndex = 0;
								// The machine path is the text between '@' and the first '='. If
								// it is empty after trimming, the line is skipped.
								String printerArrayInfo = "";
								Object printerArray[] = new Object[1000];
								// delete instruction name
								lines[i] = lines[i].substring("SERVER_PRINTERS@".length());
								// find equals sign
								int index = lines[i].indexOf("=");
								// get machine path
								String machinePath = lines[i].substring(0, index);
								// trim spaces from the beginning and the end of the machine path
								while (machinePath.startsWith(" ") == true)
								{
									machinePath = machinePath.substring(1);
								}
								while (machinePath.endsWith(" ") == true)
								{
									machinePath = machinePath.substring(0, machinePath.length() - 1);
								}
								// make sure data is ok
								if (machinePath.length() != 0)
								{
									// replace localhost with 127.0.0.1
									if (machinePath.equals("localhost"))
									{
										// resolve localhost
										String ipURL = "";
										// Only lowercase "localhost" is replaced, and only when it
										// resolves to exactly 127.0.0.1. A failed lookup or any
										// other address keeps the name.
										try
										{
											ipURL = InetAddress.getByName("localhost").getHostAddress();
										}
										catch (Exception tr)
										{
										}
										// test if it is ok
										if (ipURL.equals("127.0.0.1") == true)
										{
											machinePath = "127.0.0.1";
										}

									}
									// keep only the printer list
									lines[i] = lines[i].substring(index + 1);
									// trim spaces from the beginning of the list
									while (lines[i].startsWith(" ") == true)
									{
										lines[i] = lines[i].substring(1);
									}
									// it there anything left to check?
									if (lines[i].length() > 0)
									{
										// split all printers
										String printers[] = lines[i].split(";");
										for (int j = 0; j < printers.length; j++)
										{
											// check correct length
											if (printers[j].length() > 4)
											{
												String type = "PDF";
												// a type prefix must end within the first five characters
												int colon = printers[j].substring(0, 5).indexOf(":");
												if (colon >= 0)
												{
													type = printers[j].substring(0, colon);
													printers[j] = printers[j].substring(colon + 1);

												}
												else if (printers[j].indexOf(" XPS") >= 0)
												{
													type = "XPS";
												}
												else if (printers[j].indexOf(" PCL 6") >= 0 || printers[j].indexOf(" PCL6") >= 0)
												{
													type = "PCL6";
												}
												else if (printers[j].indexOf(" PS") >= 0)
												{
													type = "PS";
												}
												else if (printers[j].indexOf("MS Publisher ") >= 0)
												{
													type = "PS";
												}
												// check correct length
												if (printers[j].length() > 0)
												{
													// Unlike PRINTERS, %noconvert% does not admit a
													// printer here.
													type = type.toLowerCase();
													// check if a converter exists for the type
													if ((type.equals("xps") == true && ProxyServer.xpsConverterPath.length() > 0) || (type.equals("pcl6") == true && ProxyServer.pclConverterPath.length() > 0) || (type.equals("ps") == true && ProxyServer.psConverterPath.length() > 0) || type.equals("pdf") == true)
													{
														String printerRecord[] = new String[2];
														printerRecord[0] = printers[j];
														printerRecord[1] = type;
														printerArray[printerArrayIndex++] = printerRecord;
														printerArrayInfo += type + ":" + printers[j] + "; ";
													}
												}
											}
										}
									}
									// was something found
									if (printerArrayIndex > 0)
									{
										// allocate only space that was found
										Object printersFinal[] = new Object[printerArrayIndex];
										for (int j = 0; j < printerArrayIndex; j++)
										{
											printersFinal[j] = printerArray[j];
										}
										// A later line for the same machine replaces its entry. A
										// line with no accepted printers leaves the earlier entry
										// in place.
										ProxyServer.serverPrinters.put(machinePath, printersFinal);
										// write message
										Logger.log("Printers " + machinePath + ": " + printerArrayInfo);
									}
								}
							}
							// is it the use commandline conversion tag for converting files to pdf
							else
							{
								// check instruction
								if (lines[i].toLowerCase().startsWith("USE_CMD.EXE=yes".toLowerCase()) == true || lines[i].toLowerCase().startsWith("USE_CMD.EXE = yes".toLowerCase()) == true)
								{
									// write message
									ProxyServer.useCmdShell = true;
									// This is reached when the line begins with "USE_CMD.EXE=yes"
									// or "USE_CMD.EXE = yes" in any case. Other spacing is not
									// recognized, and text after "yes" is ignored.
									Logger.log("Virtual printer with cmd.exe for conversion.");
								}
							}
						}
					}
				}
			}

		}

	}

}
