package com;

import com.selranex.socketjw.ClientSession;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The program's log. Before open() a message goes to the console; after it, LogWriter writes it to
 * web_log.txt on its own thread.
 */
public final class Logger {

    static volatile LogWriter writer = null;

    private Logger() {
    }

    public static synchronized void open() {
        if (writer != null) {
            return;
        }
        writer = new LogWriter();
        Thread t = new Thread(writer, "LogWriter");
        t.setDaemon(true);
        t.start();
    }

    public static void log(String message) {
        LogWriter w = writer;
        if (w == null) {
            System.out.println(message);
        } else {
            w.enqueue(message);
        }
    }

    /**
     * target is the session the message belongs to; its unique id heads the message in the log.
     */
    public static void log(String message, Object target) {
        LogWriter w = writer;
        if (w == null || !(target instanceof ClientSession)) {
            log(message);
        } else {
            w.enqueue(message, (ClientSession) target);
        }
    }

    public static void logMessage(String message, Object target) {
        log(message, target);
    }

    public static void logDefault(String message) {
        log(message);
    }

    public static void logException(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }

    public static void logError(Exception e) {
        logException(e);
    }

    /**
     * Same as logException.
     */
    public static void log(Throwable t) {
        logException(t);
    }

    /**
     * The stack trace of t, logged for target as in log(String, Object).
     */
    public static void log(Throwable t, Object target) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString(), target);
    }

    /**
     * Hands the message to ChannelUtil.writeLog with its file number, on the writer's thread.
     */
    public static void logTo(String message, int fileNo) {
        LogWriter w = writer;
        if (w != null) {
            w.enqueue(new LogEntry(message, fileNo));
        }
    }

    public static void flush() {
        LogWriter w = writer;
        if (w != null) {
            w.shutdown();
        }
    }
}
