/*
 * Builds a list of path patterns from ProxyServer settings, the "setpathsprivileged" system
 * property and ProxyServer.extraRightsPaths. It converts them to the platform separator and passes
 * each existing path under the base or application directory to an external permissions routine
 * loaded by reflection. run reads shared static configuration from ProxyServer and does nothing
 * unless the recorded Java version is above 1.6. An entry is resolved against the application
 * directory when it starts with "%webserver%", against baseDir otherwise, or used unchanged after
 * a leading '>'. A trailing asterisk adds the EXEC mode, and the first failure reported by
 * metaCallerLick ends the loop.
 */
package com.selranex.socketjw;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class FileRightsProcessor implements Runnable {
	
	/**
	 * When true and ProxyServer.privilegedPathsEnabled is false, cgi paths are left out, the short
	 * web server list is used, and plain baseDir-relative entries are skipped later.
	 */
	private boolean privileged = true;
    
    private boolean started = false;
    private boolean finished = false;
    
    /**
     * Empty until run fills it from ProxyServer.getBaseDirectory; a non-empty value is kept on
     * later runs.
     */
    private String baseDir = "";
	
	public FileRightsProcessor(boolean privileged) {
		super();
		this.privileged = privileged;
	}
	
	@Override
	public final void run() {
		// check java version
		if (ProxyServer.javaVersionNumber > 1.6) {
			if (baseDir.length() <= 0) baseDir = ProxyServer.getBaseDirectory();
			String fromCertSeparator = ProxyServer.fileSeparator;
			
			// Starts empty so each later step can grow it with Arrays.copyOf.
			String[] pathsToProcess = new String[] {};
			
			// cgi pathes
			if (!(privileged && !ProxyServer.privilegedPathsEnabled) && ProxyServer.cgiRightsEnabled) {
				// The secondary cgi prefix is added only when it is non-empty and differs from the
				// primary one, so the same prefix is not listed twice.
				if (ProxyServer.secondaryCgiBinPrefix != null && ProxyServer.secondaryCgiBinPrefix.length() > 0 
						&& !ProxyServer.secondaryCgiBinPrefix.equals(ProxyServer.cgiBinPrefix)) {
					pathsToProcess = new String[] {
							ProxyServer.cgiBinPrefix, 
							ProxyServer.secondaryCgiBinPrefix,
					};
				} else {
					pathsToProcess = new String[] {
							ProxyServer.cgiBinPrefix, 
					};
				}
			}
			
			// Taken when a privileged run has privileged paths disabled, or when web server rights
			// are off; in the latter case the inner check adds nothing, leaving only cgi and
			// configured entries.
			if (privileged && !ProxyServer.privilegedPathsEnabled || !ProxyServer.webServerRightsEnabled) {
				// web server      
				if (ProxyServer.webServerRightsEnabled) {
					// Grows the array by six and fills the new tail: index length - (6 - k), with
					// k going 0 to 5, walks from the first new slot to the last, e.g. after two
					// cgi entries the length is 8 and slots 2 to 7 are filled.
					pathsToProcess = Arrays.copyOf(pathsToProcess, pathsToProcess.length + 6);
					int processedElementsCount = 0;
					
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%";
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%/multicerts";
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%/cert.jks";
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%/creds.key";
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%/settings.bin";
					pathsToProcess[pathsToProcess.length - (6 - processedElementsCount++)] = "%webserver%/backbalance.bin";
				}
			} else {
				// web server      
				pathsToProcess = Arrays.copyOf(pathsToProcess, pathsToProcess.length + 14);
				int processedElementsCount = 0;
				
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%/multicerts";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%/cert.jks";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%/creds.key";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%/settings.bin";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "%webserver%/backbalance.bin";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "download5";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = "print5";
				// html 5
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5*";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5.html*";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5/own*";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5/imgs*";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5/imgs/des*";
				pathsToProcess[pathsToProcess.length - (14 - processedElementsCount++)] = ProxyServer.webRootDir + "/html5/imgs/key*";
			}
			
			// own pathes from the "setpathsprivileged" system property
			try {
				// Semicolon-separated extra entries; empty pieces are dropped, so "a;;b" adds "a"
				// and "b". Any exception here leaves the list as it was.
				String ownPathesAddonDefaultRootPriviliged = System.getProperty("setpathsprivileged");
				if (ownPathesAddonDefaultRootPriviliged != null && ownPathesAddonDefaultRootPriviliged.length() > 0) {
					String[] arrayToStore = null;
					String[] split = ownPathesAddonDefaultRootPriviliged.split(";");
					
					// Counting non-empty pieces first lets the array grow exactly once to its
					// final size.
					int countBuf = 0;
					for(int il = 0; il < split.length; il++) {
						if (split[il].length() > 0) {
							countBuf++;
						}
					}
					
					if (countBuf > 0) {
						arrayToStore = Arrays.copyOf(pathsToProcess, pathsToProcess.length + countBuf);
						int indexToAdd = 0;
						
						// Existing entries keep their indices; each new slot takes the next
						// non-empty piece after the one last used, so pieces keep their order.
						for(int il = 0; il < arrayToStore.length; il++) {
							if (il < pathsToProcess.length) {
								arrayToStore[il] = pathsToProcess[il];
							} else {
								// adding next non-empty entry
								for (int is = indexToAdd; is < split.length; is++) {
									if (split[is].length() > 0) {
										arrayToStore[il] = split[is];
										// ++is moves indexToAdd past the piece just taken, so the
										// next slot starts its search there.
										indexToAdd = ++is;
										
										break;
									}
								}
							}
						}
						
						pathsToProcess = arrayToStore;
					}
				}
			} catch (Exception ex) {
			}
			
			// own pathes addon
			if (ProxyServer.extraRightsPaths.length() > 0) {
				try {
					// Same merge as for the system property, appended after those entries.
					String ownPathesAddonDefaultRoot = ProxyServer.extraRightsPaths;
					if (ownPathesAddonDefaultRoot != null && ownPathesAddonDefaultRoot.length() > 0) {
						String[] arrayToStore = null;
						String[] split = ownPathesAddonDefaultRoot.split(";");
						
						int countBuf = 0;
						for(int il = 0; il < split.length; il++) {
							if (split[il].length() > 0) {
								countBuf++;
							}
						}
						
						if (countBuf > 0) {
							arrayToStore = Arrays.copyOf(pathsToProcess, pathsToProcess.length + countBuf);
							int indexToAdd = 0;
							
							for(int il = 0; il < arrayToStore.length; il++) {
								if (il < pathsToProcess.length) {
									arrayToStore[il] = pathsToProcess[il];
								} else {
									// adding next non-empty entry
									for (int is = indexToAdd; is < split.length; is++) {
										if (split[is].length() > 0) {
											arrayToStore[il] = split[is];
											indexToAdd = ++is;
											
											break;
										}
									}
								}
							}
							
							pathsToProcess = arrayToStore;
						}
					}
				} catch (Exception ex) {
				}
			}
			
			// normalize pathes
			for (int i = 0; i < pathsToProcess.length; i++) {
				// After separator replacement, the loops strip every leading and trailing
				// separator, e.g. with "/" as separator "/cgi-bin/" becomes "cgi-bin"; an entry
				// starting with '>' keeps its leading separator because '>' is checked first.
				pathsToProcess[i] = ChannelUtil.replaceAll(pathsToProcess[i], "\\\\", "\\");
				pathsToProcess[i] = ChannelUtil.replaceAll(pathsToProcess[i], "//", "/");
    			pathsToProcess[i] = ChannelUtil.replaceAll(pathsToProcess[i], "\\", fromCertSeparator);
    			pathsToProcess[i] = ChannelUtil.replaceAll(pathsToProcess[i], "/", fromCertSeparator);
    			if (fromCertSeparator.length() > 0) {
    				while (pathsToProcess[i].startsWith(fromCertSeparator)) {
    					pathsToProcess[i] = pathsToProcess[i].substring(1);
    				}
    				while (pathsToProcess[i].endsWith(fromCertSeparator)) {
    					pathsToProcess[i] = pathsToProcess[i].substring(0, pathsToProcess[i].length() - 1);
    				}
    			}
			}
			
			// processing
			int processedCount = 0;
			for (int i = 0; i < pathsToProcess.length; i++) {
				// check for duplicated path among the already processed ones
				for (int in = 0; in < pathsToProcess.length; in++) {
					if (in < i) {
						if (pathsToProcess[in].equals(pathsToProcess[i])) {
							pathsToProcess[i] = "";
							
							break;
						}
					}
				}
				
				// Counted before the empty and duplicate checks, so the logged total includes
				// skipped entries reached before any early stop.
				processedCount++;
				boolean isBaseContolled = false;
				
				// a leading '>' marks a path taken as it is
				while (pathsToProcess[i].startsWith(">")) {
					isBaseContolled = true;
					pathsToProcess[i] = pathsToProcess[i].substring(1);
				}
				
				if (pathsToProcess[i].length() <= 0) continue;
				
				if (isBaseContolled)
					pathsToProcess[i] = ChannelUtil.replaceAll(ChannelUtil.replaceAll(pathsToProcess[i], "\\", fromCertSeparator), "/", fromCertSeparator);
				
				String processPath = "";
				if (!isBaseContolled) {
					// A bare "%webserver%" becomes the application directory plus a separator;
					// "%webserver%/cert.jks" becomes that directory, a separator and "cert.jks".
					if (pathsToProcess[i].startsWith("%webserver%")) {
        				while (pathsToProcess[i].startsWith("%webserver%")) {
        					pathsToProcess[i] = pathsToProcess[i].substring("%webserver%".length());
        				}
        				
        				if (pathsToProcess[i].length() > 0) {
        					pathsToProcess[i] = ChannelUtil.replaceAll(ChannelUtil.replaceAll(pathsToProcess[i], "\\", fromCertSeparator), "/", fromCertSeparator);
        					if (fromCertSeparator.length() > 0) {
	        					while (pathsToProcess[i].startsWith(fromCertSeparator)) {
		        					pathsToProcess[i] = pathsToProcess[i].substring(1);
	        					}
	        				}
        				}
        				
        				processPath = ProxyServer.getAppDirectory() + fromCertSeparator + pathsToProcess[i];
        			} else {
        				// Entries without the placeholder are skipped in a privileged run with
        				// privileged paths disabled; otherwise they are joined to baseDir.
        				if (privileged && !ProxyServer.privilegedPathsEnabled) 
        					continue;
        				
        				processPath = baseDir + fromCertSeparator + pathsToProcess[i];
        			}
				} else {
					processPath = pathsToProcess[i];
				}
				
				// a trailing asterisk requests EXEC mode
				String modeAdd = "";
				// All trailing asterisks are removed; one or more sets modeAdd to "EXEC".
				while (processPath.endsWith("*")) {
					processPath = processPath.substring(0, processPath.length() - 1);
					modeAdd = "EXEC";
				}
				
				File fileToProcess = new File(processPath);
				
				String fullPathName = null;
				try {
					try {
						// If the canonical path throws, the absolute path is used only when it has
						// no "::" and no parent-directory step in either slash style.
						fullPathName = fileToProcess.getCanonicalPath(); 
					} catch (Exception exCannonical) {
						fullPathName = fileToProcess.getAbsolutePath();
						
						if (fullPathName == null || fullPathName.lastIndexOf("::") >= 0 
							|| fullPathName.indexOf("..\\") >= 0
							|| fullPathName.indexOf("../") >= 0
							|| fullPathName.indexOf("\\..") >= 0
							|| fullPathName.indexOf("/..") >= 0) 
							continue;
					}
				} catch (Exception ex) {
					continue;
				}
				
				// check on null path
				if (fullPathName == null) continue;
				
				try {
					// strip a trailing separator
					if (fullPathName.endsWith(fromCertSeparator)) {
						fullPathName = fullPathName.substring(0, fullPathName.length() - 1);
					}
					
					String baseDirCompare = baseDir;
					while (baseDirCompare.endsWith(fromCertSeparator)) {
						baseDirCompare = baseDirCompare.substring(0, baseDirCompare.length() - 1);
					}
					
					// accept paths inside the base directory
					boolean isControlled = (fullPathName + fromCertSeparator).startsWith(baseDirCompare + fromCertSeparator);
					
					if (!isControlled) {
						String appDirectoryCompare = ProxyServer.getAppDirectory();
						while (appDirectoryCompare.endsWith(fromCertSeparator)) {
							appDirectoryCompare = appDirectoryCompare.substring(0, appDirectoryCompare.length() - 1);
						}
						
						// or inside the web server directory
						isControlled = (fullPathName + fromCertSeparator).startsWith(appDirectoryCompare + fromCertSeparator);
					}
					
					if (isControlled) {
						// Missing files are skipped; for an existing one, a true result from
						// metaCallerLick stops all remaining entries.
						if (!fileToProcess.exists()) continue;
						else {
							if (metaCallerLick(fullPathName, ProxyServer.rightsGroup, ProxyServer.rightsGlobalGroup, modeAdd)) {
								break;
							}
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
			
			com.Logger.log("File rights successfully processed: " + processedCount);
		}
	}
	
	// returns true when a failure was reported and processing of further paths should stop
	protected static final boolean metaCallerLick(final String fullPathName, 
				final String groupProcess, final String groupProcessGlobal, 
				final String modeAdd) {
		// Loads org.jalnelin.FilePermissions by name and calls its static mainDirect(String[])
		// with path, group, global group and mode; casting the array to Object passes it as the
		// single argument instead of spreading it as varargs.
		try {
    		String[] arguments = {fullPathName, groupProcess, groupProcessGlobal, modeAdd,};
			Class[] parameterTypes = new Class[] { java.lang.String[].class };
			Method method = null;
			
			Class obj = Class.forName("org.jalnelin.FilePermissions");
			method = obj.getMethod("mainDirect", parameterTypes);
			
			// A null result becomes an empty array, which then fails the length check below.
			Object[] outVals = (Object[]) method.invoke(null, (Object)arguments);
			if (outVals == null) {
				outVals = new Object[] {};
			}
			
			// Fewer than two values counts as failure; a status other than 2 with a non-empty
			// message also fails, while status 2, or a status other than 2 with an empty message,
			// returns false.
			if (!(outVals.length > 1)) {
				com.Logger.log("Failure rights on length");
				return true;
			} else {
				// a status other than 2 with a message is a failure
				if ((Integer) outVals[0] != 2) {
					if (((String) outVals[1]).length() > 0) {
						com.Logger.log("Failure rights: " + ((Integer) outVals[0]) 
								+ " >> " + ((String) outVals[1]));
						return true;
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable, such as a missing class, missing method or a result of the wrong
			// type, is only logged and returns false, so the caller continues with the next path.
			com.Logger.log("Failure rights on exec: " + e.getMessage() + " " + e.toString());
		}
		return false;
	}
}
