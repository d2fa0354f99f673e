package app.file.sync;

import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;

import app.imaging.ClientSession;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Once queued, waits for writes to go quiet, checks the written size, copies the alt file to the
 * local path if used, then asks the web client to refresh. cachedKeys also serves as the
 * wait/notify monitor.
 */
public final class FileSyncTask implements Runnable {
    public boolean useAltPath = false;
    protected boolean finished = false;
    private boolean sendEnabled = false;
    public boolean running = false;
    private boolean truncateNeeded = false;
    /**
     * One step of written bytes, 2^30, after which the wait timeout grows.
     */
    private static int TRUNC_STEP = 1073741824;
    private volatile boolean waiting = false;
    private volatile boolean skipSizeCheck = false;
    protected Object fileLock = new Object();
    public int timeout;
    public int index;
    int pending = 0;
    long lastSize;
    String localPath;
    String altPath;
    boolean suppressRefresh = false;
    String remoteName;
    String label;
    volatile boolean cancelled = false;
    FileSizes sizeInfo;
    int retries;
    private Map<String, String> cachedKeys = new HashMap<>();
    long writtenSize = 0L;
    long expectedSize = 0;
    int state = 0;
    int failCount = -1;
    private volatile boolean queued = false;
    private volatile boolean wakeup = false;
    private RdpdrChannel request = null;
    public String serverPath = "";
    public String displayName = "";
    private static int sequence = 111;
    private static final Object idLock = new Object();

    protected static int nextId() {
        int id;
        synchronized (idLock) {
            // Wraps to 1 after Integer.MAX_VALUE so ids stay positive. The first id handed out is
            // 112.
            id = (sequence == Integer.MAX_VALUE) ? (sequence = 1) : ++sequence;
        }
        return id;
    }

    public final void setSendEnabled(boolean value) {
        synchronized (this) {
            this.sendEnabled = value;
        }
    }

    public final void addKey(String key) {
        this.cachedKeys.put(key, key);
    }

    public final boolean hasKey(String key) {
        Object found = cachedKeys.get(key);
        // The map lookup is exact, so a key matches only in the case it was added.
        return found != null && ((String) found).equalsIgnoreCase(key);
    }

    public final void clearKeys() {
        this.cachedKeys.clear();
    }

    final boolean isQueued() {
        synchronized (this) {
            return this.queued;
        }
    }

    public final boolean pollReady(long lastWrite) {
        boolean isQueued;
        int currentState;
        // State is read and reset to 0 together, so each state is seen by one call only.
        synchronized (this) {
            isQueued = this.queued;
            currentState = this.state;
            this.state = 0;
        }
        // While queued, this only wakes the run loop and returns false. Otherwise it returns true
        // only for state 2 with no last write.
        if (isQueued) {
            this.wakeup = true;
            synchronized (this.cachedKeys) {
                this.wakeup = true;
                if (this.waiting) {
                    this.waiting = false;
                    try {
                        this.cachedKeys.notifyAll();
                    } catch (Exception ignore) {}
                }
            }
        } else if (currentState == 2 && lastWrite == 0L) {
            return true;
        }
        return false;
    }

    final boolean queue(RdpdrChannel session, boolean truncate) {
        // Returns true without taking the request when already finished or already queued.
        if (finished) return true;
        synchronized (this) {
            if (queued) return true;
            this.request = session;
            this.queued = true;
        }
        this.skipSizeCheck = false;
        // The truncate flag is set under the same monitor that finishWrite uses to consume it.
        synchronized (this.cachedKeys) {
            this.wakeup = true;
            this.truncateNeeded = truncate;
        }
        return false;
    }

    public final void wakeUp() {
        // Set both outside and inside the monitor so the run loop sees it whether or not it is
        // waiting. Notifies only when a thread waits.
        this.wakeup = true;
        synchronized (this.cachedKeys) {
            this.wakeup = true;
            if (this.waiting) {
                this.waiting = false;
                try {
                    this.cachedKeys.notifyAll();
                } catch (Exception ignore) {}
            }
        }
    }

    public final void truncateFile(long size, ClientSession app) {
        String msg = null;
        RandomAccessFile raf = null;
        // Negative sizes are ignored.
        if (size < 0L) return;
        File localFile = new File(this.localPath);
        if (localFile.exists() && localFile.length() > size) {
            synchronized (this.fileLock) {
                // Checked again under fileLock because the file may change between the first check
                // and taking the lock.
                if (localFile.exists() && localFile.length() > size) {
                    try {
                        raf = new RandomAccessFile(localFile, "rws");
                        raf.setLength(size);
                        msg = "File truncated to wanted size: " + size + " > " + this.serverPath;
                        raf.close();
                        raf = null;
                    } catch (Exception ex) {
                        msg = "File wished truncation error: " + ex.getMessage() + " > " + this.serverPath;
                    }
                }
            }
            if (msg != null) {
                Logger.log(msg, (app == null) ? null : app.logTarget);
            }
        }
        if (raf != null) {
            try { raf.close(); } catch (Exception ignore) {}
        }
    }

    public final void finishWrite(ClientSession app) {
        String msg = null;
        boolean needTruncate = this.truncateNeeded;
        // Re-checked under the monitor so the truncate request is consumed at most once.
        if (needTruncate) {
            synchronized (this.cachedKeys) {
                if ((needTruncate = this.truncateNeeded)) {
                    this.truncateNeeded = false;
                }
            }
        }
        if (needTruncate) {
            RandomAccessFile raf = null;
            File localFile = new File(this.localPath);
            // With an alt path, the alt file is truncated instead, and nothing is done if it does
            // not exist.
            if (this.useAltPath) {
                File altFile = new File(this.altPath);
                if (!altFile.exists()) {
                    localFile = null;
                } else {
                    localFile = altFile;
                }
            }
            if (localFile != null && localFile.exists()) {
                synchronized (this.fileLock) {
                    long actualSize = this.writtenSize;
                    long expected = this.expectedSize;
                    // Truncates only when the written size equals the expected size, is at least
                    // 1, and the file is longer. Example: 1000 written of 1000 expected, file
                    // 4096, cut to 1000.
                    if (actualSize == expected && actualSize >= 1L && localFile.length() > expected) {
                        try {
                            raf = new RandomAccessFile(localFile, "rws");
                            raf.setLength(expected);
                            raf.close();
                            raf = null;
                            msg = "File truncated to written size: " + actualSize + " > " + this.serverPath;
                        } catch (Exception ex) {
                            msg = "File truncation error: " + ex.getMessage() + " > " + this.serverPath;
                        }
                    }
                }
                if (raf != null) {
                    try { raf.close(); } catch (Exception ignore) {}
                }
                if (msg != null) {
                    Logger.log(msg, (app == null) ? null : app.logTarget);
                }
            }
        }
        // Lets the run loop skip the size mismatch check and wakes it early instead of waiting out
        // the timeout.
        this.skipSizeCheck = true;
        if (this.waiting || this.wakeup) {
            this.wakeup = false;
            synchronized (this.cachedKeys) {
                this.wakeup = false;
                if (this.waiting) {
                    this.waiting = false;
                    try {
                        this.cachedKeys.notifyAll();
                    } catch (Exception ignore) {}
                }
            }
        }
    }

    @Override
    public final void run() {
        RdpdrChannel app;
        String srvPath;
        String altPath;
        String locPath;
        int sizeRetries = 0;
        // Snapshot under lock. Clearing request lets the next queue call store a new one.
        synchronized (this) {
            app = this.request;
            this.request = null;
            srvPath = this.serverPath;
            altPath = this.altPath;
            locPath = this.localPath;
        }
        File altFile = new File(altPath);
        File locFile = new File(locPath);
        int timeout = ProxyServer.waitTimeout;
        long truncThreshold = TRUNC_STEP;
        int timeoutStep = 500;
        for (;;) {
            // Keeps waiting while new wakeups arrive, so work starts only after a quiet period of
            // timeout.
            if (this.wakeup) {
                // Every further TRUNC_STEP bytes written lengthen the wait a little more
                if (this.writtenSize > truncThreshold) {
                    truncThreshold += TRUNC_STEP;
                    timeout = ProxyServer.waitTimeout + 9500 + timeoutStep;
                    timeoutStep += 500;
                }
                synchronized (this.cachedKeys) {
                    this.wakeup = false;
                    this.waiting = true;
                    try {
                        // finishWrite may have come before this lock was taken
                        if (!this.skipSizeCheck) this.cachedKeys.wait(timeout);
                    } catch (Exception ignore) {}
                    this.waiting = false;
                }
                continue;
            }
            try {
                if (app.session != null && app.session.webClient != null) {
                    if (!altFile.exists()) {
                        Logger.log("File was not created!", (app.session == null) ? null : app.session.logTarget);
                        break;
                    }
                    // Up to 3 mismatches trigger another wait. On the third, the file is reported
                    // as not fully written.
                    if (this.expectedSize != this.writtenSize && sizeRetries < 3 && !this.skipSizeCheck) {
                        Logger.log("File size offset and length missmatch! " + this.expectedSize + " != " + this.writtenSize, (app.session == null) ? null : app.session.logTarget);
                        sizeRetries++;
                        synchronized (this.cachedKeys) {
                            this.wakeup = true;
                            continue;
                        }
                    }
                    this.skipSizeCheck = false;
                    long trunkSize = 0L;
                    synchronized (this) {
                        trunkSize = this.writtenSize;
                        this.writtenSize = 0L;
                        this.expectedSize = 0L;
                        // With sending disabled, the task ends as not fully written.
                        if (!this.sendEnabled) trunkSize = 0L;
                    }
                    if (trunkSize == 0L || sizeRetries == 3) {
                        Logger.log("File was not fully written!", (app.session == null) ? null : app.session.logTarget);
                        break;
                    }
                    String newName = srvPath;
                    boolean newNotify = srvPath.indexOf("/desktopdirectstore/") >= 0;
                    // Without legacyRefresh, a direct-store path gets a unique "{id}" suffix.
                    if (newNotify && app.session != null && !app.session.legacyRefresh) {
                        newName = newName + "{" + nextId() + "}";
                    }
                    // Opening on the client needs an /openonclient/ path and the global switch.
                    // Direct-store paths also need legacyRefresh.
                    boolean openOnClient = (!newNotify || app.session != null && app.session.legacyRefresh) &&
                            srvPath.indexOf("/openonclient/") >= 0;
                    if (!ProxyServer.openOnClientEnabled) openOnClient = false;
                    // Leading slashes are stripped before Base64 encoding. If encoding fails, no
                    // new-file refresh is issued.
                    while (newName.startsWith("/")) {
                        newName = newName.substring(1);
                    }
                    String encodedName = null;
                    try {
                        encodedName = Base64.encode(newName.getBytes("UTF-8"));
                    } catch (Exception ex) {
                        Logger.log("Error fname: " + newName, (app.session == null) ? null : app.session.logTarget);
                    }
                    if (this.useAltPath) {
                        if (!altFile.exists()) {
                            Logger.log("File was not created!", (app.session == null) ? null : app.session.logTarget);
                            break;
                        }
                        synchronized (this.fileLock) {
                            // Under fileLock, a different existing local file is deleted and then
                            // replaced by the alt file.
                            if (locFile.exists() && locFile.compareTo(altFile) != 0) {
                                ChannelUtil.deleteFile(locFile);
                            }
                            ChannelUtil.copyFile(altFile, locFile);
                        }
                    }
                    // Prior failures, a missing, empty, hidden or unreadable file, or ignored temp
                    // names ("~$" prefix or ".tmp") trigger a delete refresh instead.
                    if (this.failCount > 0 || !altFile.exists() || altFile.length() < 1L ||
                            altFile.isHidden() || !altFile.canRead() ||
                            (ProxyServer.ignoreTempFiles && (srvPath.lastIndexOf("/~$") >= 0 && !srvPath.endsWith("/~$") ||
                            srvPath.toLowerCase().endsWith(".tmp")))) {
                        if (this.failCount > 0) this.failCount = -1;
                        if (app.session != null && app.session.webClient != null) {
                            app.session.webClient.runScript("W.FileDeleteRefresh();");
                        }
                    } else if (encodedName != null && !this.suppressRefresh &&
                            app.session != null && app.session.webClient != null) {
                        if (app.session.legacyRefresh || !newNotify) {
                            app.session.webClient.runScript("W.NewFileRefresh(\"" + encodedName + "\", " + openOnClient + ");");
                        } else {
                            app.session.webClient.runScript(FilePrinter.downloadPrintScript(encodedName));
                        }
                    }
                    break;
                }
                // Without a session or web client, the loop ends with no refresh.
                break;
            } catch (Exception e) {
                Logger.logException(e);
                Logger.log("Error finf end: " + e.getMessage(), (app.session == null) ? null : app.session.logTarget);
                break;
            }
        }
        // The alt file is removed whatever the outcome, unless it is the local file itself.
        if (this.useAltPath && altFile.exists() && altFile.compareTo(locFile) != 0) {
            synchronized (this.fileLock) {
                ChannelUtil.deleteFile(altFile);
            }
        }
        synchronized (this) {
            this.running = false;
        }
        this.setSendEnabled(false);
        FileSyncTask self = this;
        // queued is cleared last, so queue accepts a new request only after teardown.
        synchronized (self) {
            this.request = null;
            this.queued = false;
        }
    }
}
