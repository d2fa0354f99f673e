package com.selranex.socketjw;

import java.io.File;

/**
 * The program's configuration: static settings that the whole server reads.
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

    public static String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * The folder of the program's own files, ending with a separator.
     */
    public static String getAppDirectory() {
        return baseDirectory.endsWith(File.separator) ? baseDirectory : baseDirectory + File.separator;
    }
}
