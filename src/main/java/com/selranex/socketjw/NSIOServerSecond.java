package com.selranex.socketjw;

/**
 * The main of the child instance that startServer relaunches the program as: it marks itself as
 * the child, so that it does not relaunch again, and starts the server with the same arguments.
 */
public class NSIOServerSecond {

    /**
     * 0: not decided yet; 1: the first instance; 2: the child instance.
     */
    public static int instanceMode = 0;

    public static void main(String[] args) {
        instanceMode = 2;
        ProxyServer.main(args);
    }
}
