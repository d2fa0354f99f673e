package com.selranex.socketjw;

/**
 * Receiver of the browser messages of a session. Sessions keep one through setHandler; the desktop
 * sessions clear it with null when they end.
 */
public interface MessageHandler {
}
