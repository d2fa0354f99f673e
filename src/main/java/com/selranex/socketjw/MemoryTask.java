package com.selranex.socketjw;

/**
 * Frees memory after the program let go of much of it: a large image cache, a finished print job
 * or a memory report. Each call asks for a collection on a thread of its own.
 */
public final class MemoryTask {

    public void clean() {
        new Thread(System::gc, ProxyServer.serviceName + " GC").start();
    }

    public void flush() {
        clean();
    }

    public void stop() {
        clean();
    }
}
