/*
 * Holds a message and code that LogWriter forwards to ChannelUtil.writeLog.
 */
package com;

final class LogEntry {
    String message;
    int code;

    LogEntry(String message, int type) {
        this.message = message;
        this.code = type;
    }
}
