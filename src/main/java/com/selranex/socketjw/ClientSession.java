package com.selranex.socketjw;

/**
 * A browser session as the log sees it: its entries are headed by the unique id.
 */
public interface ClientSession {

    String getUniqueId();
}
