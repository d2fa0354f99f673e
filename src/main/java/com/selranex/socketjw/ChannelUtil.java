package com.selranex.socketjw;

import com.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Static helpers that the whole server shares: files, text and channels.
 */
public final class ChannelUtil {

    private ChannelUtil() {
    }

    /**
     * Reads a file as Cp1252 text, the charset the log and the settings files are written in.
     * Returns "" when the file can't be read.
     */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), "Cp1252");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes text as Cp1252. With replace the file is written anew, otherwise the text is
     * appended.
     */
    public static void writeFile(String path, String text, boolean replace) {
        try (FileOutputStream out = new FileOutputStream(path, !replace)) {
            out.write(text.getBytes("Cp1252"));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Appends a log entry to the extra log file of that number, log&lt;n&gt;.txt in the app folder.
     */
    public static void writeLog(String text, int fileNo) {
        writeFile(ProxyServer.getAppDirectory() + "log" + fileNo + ".txt", text, false);
    }

    /**
     * Replaces every occurrence of what by with.
     */
    public static String replace(String text, String what, String with) {
        return text.replace(what, with);
    }

    /**
     * A resource of the program's class path, or null when there is none.
     */
    public static ByteArrayOutputStream readResource(String name) {
        try (InputStream in = ChannelUtil.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
