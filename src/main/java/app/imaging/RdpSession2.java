/*
 * Turns screen changes of a remote desktop session into browser script commands and binary frames,
 * and paces how fast they are sent. Callers report changed rectangles through markDirtyRegion,
 * which turns them into a ':n,' list of grid tiles. Four static pump loops, each given a processor
 * and this session, read that list, encode every tile, and choose between a cache reference, a
 * cached set or a plain set before sending the batch under a byte-rate check. The native path
 * instead queues finished buffers through queueBinary and queueBuffer, which block in
 * adjustThroughput while too many bytes are unacknowledged. Cursor images, refresh, resize and
 * close all rebuild or feed the shared pendingScript text. Paired lock objects and waiting flags
 * let producers wake a pump only when it is parked.
 */
package app.imaging;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.BalanceClient;
import com.selranex.socketjw.CgiPipeline;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.WebSocketHandler;
import com.selranex.socketjw.XhrSession;
import com.selranex.socketjw.codec.Base64;

import app.clipboard.BrowserConnection;
import codec.cursor.CompatCursorWriter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Streams the remote screen to the browser as tiles and script commands and keeps
 * the cursor state of the session.
 */
public class RdpSession2 extends RasterSurface {
    /**
     * Time source for every rate window and hold in this class; nowMillisSynced values are
     * compared against lastRateCheck and waitSince.
     */
    private Clock clock = Clock.create();
    /**
     * Gives atomic add and swap on the volatile counter field below without wrapping it in an
     * AtomicInteger. The field is looked up by its name as a string when the class loads, so
     * renaming that field or making it non-volatile makes newUpdater throw.
     */
    private static final AtomicIntegerFieldUpdater<RdpSession2> hUpdater = AtomicIntegerFieldUpdater
            .newUpdater(RdpSession2.class, "h");

    // pending byte count; looked up by name through hUpdater
    protected volatile int h = 0;

    /**
     * Throttle state shared by adjustThroughput and applyThrottle: 0 means no throttle is active,
     * -1 means only the session reader was paused, and a positive value is the socket receive
     * buffer size saved before the buffer was shrunk, which is restored when the throttle lifts.
     */
    private volatile int savedReceiveBuffer = 0;
    /**
     * Serialises setting and lifting the throttle so savedReceiveBuffer is checked and changed as
     * one step; both sides test it once without the lock and again inside it.
     */
    private Object throttleLock = new Object();

    /**
     * Set by the native branch of resizeSession to whether dimension updates were requested;
     * acknowledgeResize clears it and, in native mode, zeroes the pending counter.
     */
    private volatile boolean pendingFlush = false;

    /**
     * True while a thread sleeps on pollLock inside adjustThroughput. acknowledgeBytes and
     * pumpNative notify only when it is set, and clear it before notifying so that only one wake
     * is sent per wait.
     */
    private volatile boolean pollWaiting = false;
    private Object pollLock = new Object();

    /**
     * Scripts added through addScriptOnce. applySessionState appends them to every rebuilt startup
     * script, so they are replayed after each refresh.
     */
    private String extraScripts = "";

    /**
     * Set by requestCacheReset and consumed at the top of each pump iteration, which then runs
     * resetCache on the pump's own thread.
     */
    private volatile boolean cacheResetRequested = false;

    /**
     * True after a rate window exceeded maxBytesPerSecond by more than five percent. While it is
     * set, the pumps stop promoting tiles into the client cache and send every changed tile as a
     * plain set.
     */
    private volatile boolean throttled = false;
    /**
     * Byte-rate ceiling per second for the three send helpers. The constructor replaces this
     * default with the number in maxspeed.bin when that file holds a value above 5000.
     */
    private double maxBytesPerSecond = 130000.0;
    /**
     * Length of one rate window: a send helper measures and resets the byte count only once more
     * than this many milliseconds have passed since lastRateCheck.
     */
    private long throttleIntervalMs = 1000L;

    /**
     * Set by playSound while a sound is being sent. The drain loops in the pumps keep waiting
     * while it is true, and playSound wakes them right after clearing it.
     */
    public volatile boolean rendering = false;
    /**
     * Inserted into the script rebuilt by applySessionState right after the session-specific part.
     */
    public String initScript = "";
    private volatile boolean paused = false;
    /**
     * Worker index from WebSocketHandler.nextWorkerIndex; the pumps use it to pick their encoder
     * from WebSocketHandler.workers.
     */
    private int sessionId = 0;
    /**
     * Final transport choice after the constructor turns binary off for compatibility mode, XHR
     * polling and flashsocket URIs; it is written back to settings.binarySocket.
     */
    private boolean binaryMode = false;
    /**
     * Native protocol flag after the constructor's checks; decides the setNative script, the
     * resize path, refresh handling and which processor kind is created.
     */
    public boolean nativeMode = false;
    /**
     * Only set true when native mode survives inside the binary branch of the constructor;
     * playSound then sends compressed bytes instead of a base64 script.
     */
    private boolean nativeBinary = false;
    /**
     * Supplies the click time and edit flags for clickEdit, the activeInput state for jitter
     * control and the modifier keys replayed by applySessionState. It must be set before
     * setCursor, index, adjustJitter, repaintRegion or applySessionState run, since they use it
     * directly.
     */
    public TimedInputHandler inputHandler = null;
    /**
     * Frame processor created by the constructor according to the transport mode. Its queue holds
     * native buffers, and swapRegions passes the dirty tile list between this session and the
     * pumps.
     */
    public FrameProcessor processor = null;
    /**
     * Created in the constructor from the session options; shut down by close and again by old.
     */
    public CacheManager cacheManager = null;

    /**
     * True while a pump is parked on inputLock waiting for work. Waking code clears it before
     * notifyAll, and the pumps' wait loops end once it is false, so a notify that arrives between
     * two timed waits is not lost.
     */
    private volatile boolean awaitingInput = false;
    /**
     * Monitor for the pumps' idle waits; markDirtyRegion also holds it while handing the dirty
     * list to the processor, so the handoff and the wake happen together.
     */
    private Object inputLock = new Object();

    /**
     * Counter kept between 0 and 11 by adjustJitter. Above 5, the pumps wait 450 ms between
     * batches and the rate check keeps returning true even when it adds a penalty.
     */
    private int jitterLevel = 0;

    /**
     * Guards cursorScripts and cursorStyle. cursorDirty is raised before this lock is taken, so
     * collectCursorScripts can see that a writer is queued behind it.
     */
    private Object cursorLock = new Object();

    /**
     * Raised by setCursor and setCursorStyle whenever a cursor definition changes;
     * collectCursorScripts clears it and retries if it comes back up while collecting.
     */
    private volatile boolean cursorDirty = true;

    /**
     * Script text queued for the browser, kept in a one-element array so the array itself serves
     * as the monitor. takeScript(null) drains it, and the pumps send it before each batch.
     */
    private volatile String[] pendingScript = {""};

    /**
     * Per cursor index, whether that cursor was marked editable; padded with FALSE up to
     * cursorCapacity so that get and set by index work.
     */
    private ArrayList<Boolean> cursorEditable;
    /**
     * Per cursor index, the last definition script built by setCursor; collectCursorScripts
     * concatenates all of them when the client state is rebuilt.
     */
    private ArrayList<String> cursorScripts;

    /**
     * True while playSound waits on flushLock for the host to accept more output; wakeAll notifies
     * it.
     */
    private volatile boolean flushWaiting = false;

    /**
     * True while a pump waits on drainLock for output to drain or for waitSince to clear.
     * setWaitSince, playSound and the wake helpers notify it, and resizeSession treats it, like
     * awaitingInput, as a sign that the pump is parked.
     */
    private volatile boolean drainWaiting = false;

    private volatile boolean resetFlag = false;

    /**
     * Flat rectangle table with four ints per entry (x, y, width, height). Entry 0 covers the
     * whole screen, and entry n, at offset n*4, is grid tile n, numbered from 1 row by row.
     */
    private int[] frameRects;

    /**
     * Cursor index last selected: an index given to setCursor, -1 after setCursor(-1), or -2 for
     * the default cursor; it is replayed through Xset on every refresh.
     */
    private int currentCursor = -2;

    /**
     * Monitor for the pumps' output-drain and hold waits; playSound, setWaitSince, notifyWaiters
     * and wakeAll notify it.
     */
    private Object drainLock = new Object();

    /**
     * Monitor for playSound's wait until the host can send again.
     */
    private Object flushLock = new Object();

    /**
     * Tile keys already promoted into the client cache, each mapped to the sequence number it was
     * given. A present key lets a pump send a short Jset reference instead of the image data.
     */
    private ConcurrentHashMap<String, Integer> tileIndex = new ConcurrentHashMap<String, Integer>();

    /**
     * How many times each not-yet-cached tile key was sent. At a count of 7, the next sighting is
     * sent as a cached Eset and the key moves to tileIndex. sendPendingCursor clears the map once
     * it holds more than 3000 keys.
     */
    private ConcurrentHashMap<String, Integer> tileHits = new ConcurrentHashMap<String, Integer>();

    /**
     * Compatibility mode: queued image bytes of promoted tiles, per '_x_y' key; getTileData polls
     * them when asked for a name that starts with two underscores.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>> tileQueues = new ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>>();

    /**
     * Compatibility mode: the newest encoded bytes for each tile origin under '_x_y', and the full
     * screen under '_1_1'; getTileData falls back to this map.
     */
    private ConcurrentHashMap<String, byte[]> tileImages = new ConcurrentHashMap<String, byte[]>();

    /**
     * Per '_' + index key, a two-slot array holding the compatibility cursor bytes and the icon
     * bytes; each array is also its own lock.
     */
    private ConcurrentHashMap<String, Object[]> cursorImages = new ConcurrentHashMap<String, Object[]>();

    /**
     * Set once by close. Every wait loop in this class tests it so that it can end.
     */
    private volatile boolean closed = false;

    /**
     * Accumulated dirty tile list in ':n,' form, where ':0,' means the whole screen. It is changed
     * only through peekCursorUpdate, setCursorUpdate and tryCursorUpdate under cursorStateLock.
     */
    private volatile String dirtyTiles = "";

    /**
     * Start of the current rate window.
     */
    private volatile long lastRateCheck = clock.nowMillisSynced();

    /**
     * Bytes counted since the last rate window; accumulateBytes adds to it, and the rate check
     * reads it and zeroes it.
     */
    private volatile int sentBytes = 0;

    /**
     * Screen size in pixels that the tile grid is built for; resizeFrames replaces both values.
     */
    public int width = 800;
    public int height = 600;

    /**
     * Edge length of a grid tile in pixels. The constructor searches for it in steps of 2, and
     * resizeFrames reuses it.
     */
    private int frameSize = 100;

    /**
     * Number of grid tiles, which is framesPerRow times the row count, partial edge tiles
     * included.
     */
    private int frameCount = 0;

    /**
     * Tiles per grid row, counting a partial tile at the right edge; used to turn a tile's column
     * and row into its number.
     */
    private int framesPerRow = 0;

    /**
     * Per tile number, the key of the image last sent for it. A pump skips a tile whose new key
     * equals this, and a full-screen send blanks every entry.
     */
    private String[] frameHashes;

    /**
     * While true, queueBinary, queueBuffer and pumpNative discard queued frames. refreshSession
     * sets it in native mode, and resizeSession and resizeSessionOnRetry clear it.
     */
    private volatile boolean resizePending = false;

    /**
     * Number handed to the next tile promoted into tileIndex. It starts at 1 and only grows, so
     * stored values pass the pumps' greater-than-zero test.
     */
    private int sequence = 1;

    /**
     * Penalty milliseconds beyond the 1000 ms cap, carried across rate windows. Each window under
     * the ceiling takes 1000 off, and throttled stays set until the backlog is used up.
     */
    private volatile int throttleBacklog = 0;

    private boolean canvasFlash = false;

    private boolean polling = false;

    /**
     * When true, the pumps wait 120 ms between batches and do not promote tiles into the client
     * cache.
     */
    public volatile boolean slowMode = false;

    /**
     * Set while markDirtyRegion updates the dirty list. While it is true, the pumps and
     * flushCursorIfWaiting do not hand the list over, and the pumps' idle wait ignores pending
     * scripts.
     */
    private volatile boolean busy = false;

    private Thread creatorThread;

    private boolean legacyMode = false;

    /**
     * Editable flag of the selected cursor; decides the Cid state and whether a recent click
     * produces a clickEdit call.
     */
    private boolean cursorEditing = false;

    /**
     * Appended after all cursor scripts by collectCursorScripts.
     */
    private String cursorStyle = "";

    /**
     * Timestamp from markWaiting. While it is above 0, the pumps hold after their next batch for
     * up to 20 s counted from it; -1 means no hold.
     */
    private volatile long waitSince = -1L;

    /**
     * Makes the store of waitSince and the drain wake in setWaitSince one step.
     */
    private Object timeLock = new Object();

    /**
     * Guards sentBytes for accumulateBytes.
     */
    private Object throttleCountLock = new Object();

    /**
     * Guards the increment of sequence.
     */
    private Object sequenceLock = new Object();

    /**
     * Last open channel that received tile data from getTileData; pumpCompatibility keeps waiting
     * while its pipeline has not drained.
     */
    private volatile Channel channel = null;

    /**
     * Guards the store of channel in getTileData.
     */
    private Object channelLock = new Object();

    /**
     * Guards the shared cursorCounter in the session options, which numbers compatibility cursor
     * images.
     */
    private Object counterLock = new Object();

    /**
     * Current length of cursorEditable and cursorScripts; setCursor grows it by 100 when an index
     * reaches it.
     */
    private volatile int cursorCapacity = 100;

    /**
     * Kset/Oset script for the default cursor (index -2). index(-2) builds it once, refreshes
     * replay it, and getCursorImage clears it to force a rebuild.
     */
    private String defaultCursorScript = null;

    /**
     * Guards defaultCursorScript so that only one builder publishes it.
     */
    private Object defaultCursorLock = new Object();

    private int retries = 0;

    /**
     * Last non-empty script given to refreshSession; an empty call reuses it.
     */
    private String sessionName = "";

    /**
     * Serialises whole refreshSession runs.
     */
    private Object refreshLock = new Object();

    /**
     * Serialises flushCursorIfWaiting calls.
     */
    private Object repaintLock = new Object();

    /**
     * Guards dirtyTiles together with cursorLockState.
     */
    private Object cursorStateLock = new Object();

    /**
     * Set to 0 by peekCursorUpdate and to 1 by setCursorUpdate. tryCursorUpdate only writes while
     * it is 0, so markDirtyRegion's read-modify-write fails if the list was taken or replaced in
     * between.
     */
    private volatile int cursorLockState = 0;

    /**
     * Guards the store of cacheResetRequested.
     */
    private Object cursorFlagLock = new Object();

    /**
     * Serialises applySessionState runs.
     */
    private Object settingsLock = new Object();

    /**
     * Guards extraScripts in addScriptOnce.
     */
    private Object scriptLock = new Object();

    /**
     * Guards resizePending and orders the queue clears in refreshSession against resizeSession.
     */
    private Object resizeLock = new Object();

    /**
     * Path prefix of the preloaded entries read by the client script that injectFunctionSet
     * builds.
     */
    private static String imageDir = "html5/imgs/";

    /**
     * Atomically adds delta to the pending counter and returns the new value; negative deltas
     * lower it.
     */
    private int addPending(int delta) {
        return hUpdater.addAndGet(this, delta);
    }

    /**
     * Atomically swaps the pending counter to 0 and returns what it held; every call site uses it
     * to drop the count together with discarded frames.
     */
    private int takePending(int value) {
        return hUpdater.getAndSet(this, 0);
    }

    /**
     * Consumes the flag set by resizeSession's native branch. In native mode it also zeroes the
     * pending counter, so frames counted before the resize no longer hold back adjustThroughput.
     */
    public final void acknowledgeResize() {
        if (this.pendingFlush) {
            this.pendingFlush = false;
            if (this.nativeMode) {
                takePending(0);
            }
        }
    }

    public final boolean isCursorEditing() {
        return this.cursorEditing;
    }

    /**
     * Drops a key from tileIndex, so the next time that tile changes it goes through the hit
     * counting and image data again. Returns the stored sequence number, or null if the key was
     * absent.
     */
    public final Object removeTile(String hash) {
        return this.tileIndex.remove(hash);
    }

    /**
     * Starts a hold: after its next batch, a pump waits up to 20 s from now, until
     * setWaitSince(-1) ends the hold.
     */
    public final void markWaiting() {
        setWaitSince(this.clock.nowMillisSynced());
    }

    /**
     * Stores the timestamp under timeLock. Passing -1 also wakes any pump parked on drainLock, so
     * a held pump can go on at once instead of waiting out its 5 s slice.
     */
    public final void setWaitSince(long waitSince) {
        synchronized (this.timeLock) {
            this.waitSince = waitSince;
            // The flag is checked again inside drainLock, because the pump clears it under that
            // lock when its wait ends.
            if (waitSince == -1L && this.drainWaiting) {
                synchronized (this.drainLock) {
                    if (this.drainWaiting) {
                        this.drainWaiting = false;
                        try {
                            this.drainLock.notifyAll();
                        } catch (Exception ie) {
                        }
                    }
                }
            }
        }
    }

    /**
     * One method with two uses. A positive count adds to sentBytes and returns 0; zero or a
     * negative value returns the total since the last read and resets it. Example: after adds of
     * 300 and 200, accumulateBytes(0) returns 500 and leaves 0.
     */
    private int accumulateBytes(int bytes) {
        synchronized (this.throttleCountLock) {
            if (bytes <= 0) {
                int total = this.sentBytes;
                this.sentBytes = 0;
                return total;
            }
            this.sentBytes += bytes;
            return 0;
        }
    }

    /**
     * Advances the number for the next promoted tile under sequenceLock.
     */
    private void nextSequence() {
        synchronized (this.sequenceLock) {
            this.sequence++;
        }
    }

    /**
     * Sends a sound clip and then blocks the caller until the host can send again. Without native
     * binary, the first length bytes go out base64-encoded in a soundPlay script. With native
     * binary, they are copied, compressed by the session options and sent as a buffer tagged with
     * the id. rendering stays true for the whole call, which holds the pumps' drain loops.
     */
    public final void playSound(byte[] data, int length, int id) {
        this.rendering = true;
        // Nothing is sent once the host connection is gone or the session is closed, but the wait
        // below still runs.
        if (this.host.isRealAlive() && !this.closed) {
            if (!this.nativeBinary) {
                String base64 = Base64.encode(data, length);
                this.sendCommands("W.soundPlay('" + base64 + "', '" + id + "');", false);
            } else {
                // Only the first length bytes of data are used, so the caller's array may be
                // larger than the clip.
                byte[] sound = new byte[length];
                System.arraycopy(data, 0, sound, 0, length);
                byte[] compressed = this.options.compress(sound);
                ChannelBuffer chanBuf = this.host.sendBytes(compressed, "W.N_RdpS('" + id + "');");
                this.host.sendBuffer(chanBuf);
            }
        }
        // Waits in 500 ms slices on flushLock until the host reports it can send or the session
        // closes; wakeAll can cut a slice short.
        while (!this.host.canSend() && !this.closed) {
            synchronized (this.flushLock) {
                this.flushWaiting = true;
                try {
                    this.flushLock.wait(500L);
                } catch (Exception e) {
                }
                this.flushWaiting = false;
            }
        }
        // Clearing rendering and then waking drainLock lets a pump that stopped in its drain loop
        // because of this sound continue at once.
        this.rendering = false;
        if (this.drainWaiting) {
            synchronized (this.drainLock) {
                if (this.drainWaiting) {
                    this.drainWaiting = false;
                    try {
                        this.drainLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }
    }

    /**
     * Wraps data and command into a host buffer, queues it on the processor, adds bytes to the
     * pending counter and may then block in adjustThroughput. While a resize is pending, the whole
     * processor queue is cleared and the counter zeroed instead, so frames made for the old size
     * are dropped along with the new one.
     */
    public final void queueBinary(byte[] data, String command, int bytes) {
        if (isResizePending()) {
            this.processor.queue.clear();
            takePending(0);
            return;
        }
        if (this.host.isRealAlive()) {
            ChannelBuffer cb = this.host.sendBytes(data, command);
            this.processor.enqueue(cb);
            addPending(bytes);
            // The threshold is derived from the size just added, so the call blocks only when
            // noticeably more than this frame is outstanding. Example: queuing 4000 bytes onto 100
            // pending gives 4100, the limit is 3999 + 50 = 4049, so the caller waits until
            // acknowledgements bring the counter to 4049 or below.
            adjustThroughput(bytes - 1);
        }
    }

    /**
     * Same as queueBinary for a buffer the caller already built; bytes is the size counted against
     * the pending total.
     */
    public final void queueBuffer(ChannelBuffer data, int bytes) {
        if (isResizePending()) {
            this.processor.queue.clear();
            takePending(0);
            return;
        }
        if (this.host.isRealAlive()) {
            this.processor.enqueue(data);
            addPending(bytes);
            adjustThroughput(bytes - 1);
        }
    }

    /**
     * Adds delta to the pending counter, then reacts when the result is low. Below 51 it wakes a
     * thread polling in adjustThroughput. Below 15 it lifts an active throttle. A negative result
     * is added back, so the counter ends at 0.
     */
    public final void acknowledgeBytes(int delta) {
        int bytes = addPending(delta);

        if (bytes < 51) {
            if (this.pollWaiting) {
                synchronized (this.pollLock) {
                    if (this.pollWaiting) {
                        this.pollWaiting = false;
                        try {
                            this.pollLock.notifyAll();
                        } catch (Exception ie) {
                        }
                    }
                }
            }
            // The 15-byte limit matches the one adjustThroughput uses after its loop, so a
            // throttle lifts only when the backlog is nearly gone.
            if (this.savedReceiveBuffer != 0 && bytes < 15) {
                applyThrottle(this.options, 0);
            }
            // Example: a counter of 30 and a delta of -50 gives -20, and adding 20 back leaves 0
            // rather than a credit for later frames.
            if (bytes < 0) {
                addPending(-bytes);
            }
        }
    }

    /**
     * Lifts a throttle set by adjustThroughput and logs the phase number given by the caller. A
     * value of -1 only resumes the session reader. A positive value restores the saved receive
     * buffer size and, for pausable sessions, resumes the reader as well. savedReceiveBuffer is
     * reset to 0 before any of this, so a failed restore is logged and not retried.
     */
    public final void applyThrottle(ClientSession session, int phase) {
        if (this.savedReceiveBuffer == 0) {
            return;
        }
        boolean activated = false;
        synchronized (this.throttleLock) {
            if (this.savedReceiveBuffer == 0) {
                return;
            }
            activated = true;
            // Reader-only throttle: no socket size was changed, so resuming reading is the whole
            // undo.
            if (this.savedReceiveBuffer < 0) {
                this.savedReceiveBuffer = 0;
                if (session != null) {
                    try {
                        session.reader.setReadable(session, true);
                    } catch (Exception ie) {
                    }
                }
            } else {
                int savedSize = this.savedReceiveBuffer;
                this.savedReceiveBuffer = 0;
                if (savedSize > 0) {
                    try {
                        // With a null session this throws and is handled like any other failed
                        // restore: logged, and activated set false.
                        session.connection.socket.setReceiveBufferSize(savedSize);
                    } catch (Exception se) {
                        activated = false;
                        Logger.log("Socket reset throtteling failed: " + savedSize, session == null ? null : session.host);
                    }
                }
                // A pausable session also had its reader paused, so it is resumed here, and a
                // successful resume counts as lifting the throttle even if the buffer restore
                // failed.
                if (session != null && session.pausable) {
                    try {
                        session.reader.setReadable(session, true);
                    } catch (Exception ie) {
                    }
                    activated = true;
                }
            }
        }
        if (activated) {
            Logger.log("Unsuppress graphic output: " + phase, session == null ? null : session.host);
        }
    }

    /**
     * Back-pressure for the native queue, called after each enqueue with the size just added minus
     * one. It first wakes a pump waiting for input. It returns at once while the counter stays
     * within 25 bytes (throttling active) or 50 bytes above that size. When the session is
     * throttling, it installs or lifts the socket throttle and returns without blocking. Before
     * login it sleeps 1 ms and returns. Otherwise it polls in 50 ms steps until the counter falls
     * back to the limit.
     */
    private void adjustThroughput(int flushIfBelow) {
        if (!this.closed && this.awaitingInput) {
            synchronized (this.inputLock) {
                if (this.awaitingInput) {
                    this.awaitingInput = false;
                    try {
                        this.inputLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }

        ClientSession session = this.options;
        int minimum;

        // throttleSince above 0 marks a throttling session, which gets the tighter 25-byte margin.
        if (session != null && session.throttleSince > 0L) {
            minimum = flushIfBelow + 25;
        } else {
            minimum = flushIfBelow + 50;
        }

        if (this.h <= minimum) {
            return;
        }

        int idleRounds = 0;

        if (session != null) {
            // Throttling sessions never block here; they get a socket-level throttle and return.
            if (session.throttleSince > 0L) {
                // A throttle period older than 20 s, or a session without a connection, ends
                // throttling and lifts any saved throttle (phase 1).
                if (session.connection == null || session.connection.timer().now() - session.throttleSince > 20000L) {
                    session.throttleSince = 0L;
                    applyThrottle(session, 1);
                }
                if (this.savedReceiveBuffer == 0 && session.throttleSince > 0L) {
                    boolean activated = false;
                    String extra = "";
                    synchronized (this.throttleLock) {
                        // The conditions are checked again under the lock because another producer
                        // may have installed the throttle meanwhile. minimum is overwritten with
                        // the current counter only for the log line.
                        if (this.savedReceiveBuffer == 0 && session.throttleSince > 0L && this.h > minimum) {
                            minimum = this.h;
                            activated = true;
                            try {
                                // When ProxyServer.throttleReceiveBuffer is off the size reads as
                                // 0, so the branch below falls through to pausing the reader.
                                int currentSize = ProxyServer.throttleReceiveBuffer
                                        ? session.connection.socket.getReceiveBufferSize()
                                        : 0;
                                if (currentSize > 0) {
                                    // Shrinks the receive buffer to at most 8192 bytes and keeps
                                    // the old size so applyThrottle can restore it. Example: 65536
                                    // becomes 8192 and 65536 is saved; 4096 stays 4096.
                                    session.connection.socket.setReceiveBufferSize(currentSize < 8192 ? currentSize : 8192);
                                    this.savedReceiveBuffer = currentSize;
                                    if (session.pausable) {
                                        try {
                                            session.reader.setReadable(session, false);
                                        } catch (Exception ie) {
                                        }
                                    }

                                    extra = " > " + currentSize + ":"
                                            + (currentSize < 4096 ? currentSize : 4096);
                                } else if (session.pausable) {
                                    // -1 marks a throttle that consists only of the paused reader.
                                    this.savedReceiveBuffer = -1;
                                    try {
                                        session.reader.setReadable(session, false);
                                    } catch (Exception ie) {
                                    }
                                } else {
                                    // A session that has no buffer to shrink and cannot be paused
                                    // gets no throttle, and nothing is logged.
                                    activated = false;
                                }
                            } catch (Exception ie) {
                                // When the socket calls throw, a pausable session still falls back
                                // to pausing the reader.
                                if (session.pausable) {
                                    this.savedReceiveBuffer = -1;
                                    try {
                                        session.reader.setReadable(session, false);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    activated = false;
                                    Logger.log("Socket throtteling failed.",
                                            session == null ? null : session.host);
                                }
                            }
                        }
                    }
                    if (activated) {
                        Logger.log("Suppress graphic output: " + minimum + extra,
                                session == null ? null : session.host);
                    }
                }
                return;
            }
            // Before the session is ready and while loginState is below 2, frames are not held
            // back: the caller sleeps 1 ms on pollLock and continues.
            if (!session.sessionReady && session.loginState < 2) {
                synchronized (this.pollLock) {
                    this.pollWaiting = true;
                    try {
                        this.pollLock.wait(1L);
                    } catch (Exception ie) {
                    }
                    this.pollWaiting = false;
                }
                return;
            }
        }

        // The clipboard connection is checked on every round, because a pending clipboard request
        // ends the wait.
        BrowserConnection conn = session != null ? session.clipboard : null;

        do {
            // A pending clipboard request lowers the host credit by 10 and ends the wait. If more
            // than 200 bytes are still outstanding, the request is also answered with an empty
            // response under its lock, so its waiter is released.
            if (conn != null && conn.requestPending) {
                if (this.host != null) {
                    this.host.adjustCredit(-10);
                }
                boolean activated = false;

                if (this.h > 200) {
                    try {
                        synchronized (conn.requestLock) {
                            if (conn.requestPending) {
                                conn.requestPending = false;
                                conn.response = "";
                                activated = true;
                                conn.requestLock.notifyAll();
                            }
                        }
                    } catch (Exception ie) {
                    }
                    if (activated) {
                        Logger.log("Exhausted clipchannel retrieving data: " + this.h,
                                session == null ? null : session.host);
                    }
                }
                return;
            }

            // Each round sleeps up to 50 ms on pollLock; acknowledgeBytes wakes it early once the
            // counter falls below 51.
            synchronized (this.pollLock) {
                this.pollWaiting = true;
                try {
                    this.pollLock.wait(50L);
                } catch (Exception ie) {
                }
                this.pollWaiting = false;
            }

            if (this.closed || !this.host.isRealAlive()) {
                return;
            }

            FrameProcessor proc = this.processor;

            // Rounds are counted only while the processor queue is empty, which means nothing new
            // is waiting to be sent.
            if (proc.queue.isEmpty()) {
                ++idleRounds;
            }
            // After more than 110 idle rounds (about 5.5 s when every wait runs its full 50 ms),
            // the outstanding count is written off if the host can send. A negative host backlog
            // restarts the count instead.
            if (idleRounds > 110) {
                if (this.host != null && this.host.backlog() < 0) {
                    idleRounds = 0;
                }
                if (idleRounds > 110 && this.host.canSend()) {
                    addPending(-this.h);
                }
            }
        } while (this.h > minimum);

        // If the wait ended with a throttle still saved and fewer than 15 bytes outstanding, the
        // throttle is lifted here (phase 2).
        if (this.savedReceiveBuffer != 0 && this.h < 15) {
            applyThrottle(session, 2);
        }
    }

    /**
     * Builds a Jset call with the rectangle and the key prefixed by 'a'. It carries no image data
     * and is used when the key is already in tileIndex.
     */
    private static String buildSetCursorScript(String hash, int rx, int ry, int rw, int rh) {
        StringBuilder sb = new StringBuilder();
        sb.append("W.Jset(").append(rx).append(",").append(ry).append(",").append(rw).append(",").append(rh).append(",'a").append(hash).append("');");
        return sb.toString();
    }

    /**
     * Records the key in tileIndex under the current sequence number, then builds an Eset call
     * with the rectangle, priority, 'a'-prefixed key and base64 image. The sequence number
     * advances afterwards, so each promoted key gets its own number.
     */
    private String buildEncodedSet(String hash, byte[] encoded, String priority, int rx, int ry, int rw, int rh) {
        this.tileIndex.put(hash, this.sequence);
        String b64 = Base64.encode(encoded);
        StringBuilder sb = new StringBuilder();
        sb.append("W.Eset(").append(rx).append(",").append(ry).append(",").append(rw).append(",").append(rh);
        sb.append(",'").append(priority).append("','a").append(hash).append("','").append(b64).append("');");
        nextSequence();
        return sb.toString();
    }

    /**
     * Builds a keyless Cset call with the rectangle, base64 image and priority; the tile is not
     * registered in any cache map.
     */
    private static String buildCursorSet(byte[] encoded, int rx, int ry, int rw, int rh, String priority) {
        String b64 = Base64.encode(encoded);
        StringBuilder sb = new StringBuilder();
        sb.append("W.Cset(").append(rx).append(",").append(ry).append(",").append(rw).append(",").append(rh);
        sb.append(",'").append(b64).append("','").append(priority).append("');");
        return sb.toString();
    }

    /**
     * Registers the key like buildEncodedSet but leaves the image slot empty; the pumps that use
     * it send the image bytes separately.
     */
    private String buildEmptyEncodedSet(String hash, String priority, int rx, int ry, int rw, int rh) {
        this.tileIndex.put(hash, this.sequence);
        StringBuilder sb = new StringBuilder();
        sb.append("W.Eset(").append(rx).append(",").append(ry).append(",").append(rw).append(",").append(rh);
        sb.append(",'").append(priority).append("','a").append(hash).append("','');");
        nextSequence();
        return sb.toString();
    }

    /**
     * Keyless Cset with an empty image slot, for tiles whose bytes travel separately from the
     * script.
     */
    private static String buildEmptyCursorSet(int rx, int ry, int rw, int rh, String priority) {
        StringBuilder sb = new StringBuilder();
        sb.append("W.Cset(").append(rx).append(",").append(ry).append(",").append(rw).append(",").append(rh);
        sb.append(",'','").append(priority).append("');");
        return sb.toString();
    }

    /**
     * Sends one batch through the host, then runs the rate check shared with sendBinaryBatch and
     * sendThrottled. With queued tiles, the frame data, tile indices, per-tile scripts and count
     * go to host.sendBatch together with the leading payload; otherwise only the payload is sent.
     * The return value decides whether the caller uses its normal inter-batch delay. The penalty
     * in milliseconds is added to sizeOut[0], and the caller then waits at least that long.
     */
    private boolean sendBatchThrottled(int[] sizeOut, String payload, boolean asBytes, Object[] frameData,
                                       int[] regionStart, String[] compressed, int count) {
        if (this.host != null) {
            if (count > 0) {
                this.host.sendBatch(frameData, regionStart, compressed, count, payload, false);
            } else {
                this.host.sendScript(payload, false);
            }
            long now;
            long elapsed;
            // The check runs only once a rate window of more than throttleIntervalMs has passed;
            // it then reads and resets the byte count for that window.
            if ((elapsed = (now = this.clock.nowMillisSynced()) - this.lastRateCheck) > this.throttleIntervalMs) {
                this.lastRateCheck = now;
                int pending = accumulateBytes(0);
                // Example: 260000 bytes counted over 2000 ms gives 130000 bytes per second.
                double bps = (double) pending / elapsed * 1000.0;

                if (bps > this.maxBytesPerSecond) {
                    // Penalty in ms is the relative overshoot times 1000. Example: 195000 B/s
                    // against 130000 gives 500 ms. A penalty of 50 ms or less, meaning up to five
                    // percent over the ceiling, changes nothing.
                    double penalty = (bps - this.maxBytesPerSecond) / this.maxBytesPerSecond * 1000.0;

                    if (penalty > 50.0) {
                        this.throttled = true;
                        try {
                            // A penalty above 1000 ms is capped at 1000 and the excess goes to
                            // throttleBacklog. Example: a 1800 ms penalty adds 800 to the backlog
                            // and delays 1000 ms.
                            if (penalty > 1000.0) {
                                this.throttleBacklog = (int) (this.throttleBacklog + (penalty - 1000.0));
                                penalty = 1000.0;
                            }
                            sizeOut[0] += (int) penalty;
                        } catch (Exception ie) {
                        }
                        // With jitterLevel above 5 the caller still sets its 450 ms delay;
                        // otherwise false leaves delay at 0, so the penalty alone sets the pause.
                        if (this.jitterLevel > 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (this.throttled && this.throttleBacklog > 0) {
                    this.throttleBacklog -= 1000;
                    if (this.throttleBacklog > 5000) {
                        this.throttleBacklog = 5000;
                    }
                } else {
                    this.throttled = false;
                    this.throttleBacklog = 0;
                }
            }
        }
        return true;
    }

    /**
     * Returns stored tile bytes for a browser request. A name that starts with two underscores is
     * reduced by one underscore, then the matching queue in tileQueues is polled, falling back to
     * the last image in tileImages. Example: '__98_0' looks up '_98_0'. Any other name is looked
     * up directly in tileImages. When bytes are found on an open channel, that channel is
     * remembered for pumpCompatibility's drain check.
     */
    public final byte[] getTileData(String hash, Channel ch) {
        byte[] data = null;
        if (hash.startsWith("__")) {
            String name = hash.substring(1);
            ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>> queues;
            // The maps are read into locals because old sets the fields to null on close; the
            // NullPointerException catch covers the same race.
            if ((queues = this.tileQueues) != null) {
                try {
                    ConcurrentLinkedQueue<byte[]> queue;
                    if ((queue = queues.get(name)) != null && !queue.isEmpty()) {
                        data = queue.poll();
                    }
                } catch (NullPointerException npe) {
                    data = null;
                }
            }
            ConcurrentHashMap<String, byte[]> images;
            if (data == null && (images = this.tileImages) != null) {
                data = images.get(name);
            }
        } else {
            ConcurrentHashMap<String, byte[]> images;
            if ((images = this.tileImages) != null) {
                data = images.get(hash);
            }
        }
        if (data != null && ch.isOpen()) {
            synchronized (this.channelLock) {
                this.channel = ch;
            }
        }
        return data;
    }

    /**
     * Returns the stored compatibility cursor bytes (slot 0) or icon bytes (slot 1) for a
     * '_'+index key, or null after close or when nothing is stored. The read is done under the
     * pair's own lock, so both slots come from the same store.
     */
    public final byte[] getCursorImageData(String hash, boolean thumbnails) {
        ConcurrentHashMap<String, Object[]> images;
        if ((images = this.cursorImages) == null) {
            return null;
        }
        Object[] pair;
        try {
            pair = images.get(hash);
        } catch (NullPointerException npe) {
            return null;
        }
        if (pair == null) {
            return null;
        }
        byte[] data;
        synchronized (pair) {
            data = !thumbnails ? (byte[]) pair[0] : (byte[]) pair[1];
        }
        return data;
    }

    /**
     * Increments the shared cursor counter in the session options under counterLock and returns
     * the new value, which names a compatibility cursor image.
     */
    private long nextCounter() {
        long counter;
        synchronized (this.counterLock) {
            counter = ++this.options.cursorCounter;
        }
        return counter;
    }

    /**
     * Stores the compatibility cursor bytes and icon bytes for an index under key '_'+index. An
     * existing pair is overwritten in place under its lock; a new pair is put into the map while
     * its lock is held.
     */
    private void storeImageBytes(int index, byte[] imageData, byte[] iconData) {
        ConcurrentHashMap<String, Object[]> images;
        if ((images = this.cursorImages) == null) {
            return;
        }
        String key = "_" + index;
        Object[] pair;
        try {
            pair = images.get(key);
        } catch (NullPointerException npe) {
            pair = null;
        }
        if (pair == null) {
            pair = new Object[2];
            synchronized (pair) {
                images.put(key, pair);
                pair[0] = imageData;
                pair[1] = iconData;
            }
            return;
        }
        synchronized (pair) {
            pair[0] = imageData;
            pair[1] = iconData;
        }
    }

    /**
     * Sends the script payload for pumpCompatibility and queues the image bytes of promoted tiles.
     * A frame wrapped as byte[][] is pushed onto the tileQueues entry for its '_x_y' key, so the
     * browser fetches it through getTileData; plain byte[] frames are only kept in tileImages. The
     * rate check afterwards is the same as in sendBatchThrottled.
     */
    private boolean sendBinaryBatch(int[] sizeOut, String payload, boolean asBytes, Object[] frameData,
                                    int[] regionStart, String[] compressed, int count) {
        if (this.host != null) {
            if (count > 0) {
                ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>> queueMap = this.tileQueues;
                for (int idx = 0; idx < count; ++idx) {
                    int frameIdx = regionStart[idx];
                    String key = compressed[frameIdx];
                    Object frame = frameData[frameIdx];
                    // Only tiles promoted in this batch were wrapped as byte[][] by
                    // pumpCompatibility.
                    if (frame instanceof byte[][]) {
                        byte[] imageBytes = ((byte[][]) frame)[0];
                        ConcurrentLinkedQueue<byte[]> queue = null;
                        if (queueMap != null) {
                            try {
                                queue = queueMap.get(key);
                            } catch (NullPointerException npe) {
                                queue = null;
                            }
                        }
                        // The first queued frame for a key creates the queue; it is skipped once
                        // the map has been nulled by close.
                        if (queue == null) {
                            ConcurrentLinkedQueue<byte[]> newQueue = new ConcurrentLinkedQueue<byte[]>();
                            if (queueMap != null) {
                                queueMap.put(key, newQueue);
                                newQueue.add(imageBytes);
                            }
                        } else {
                            queue.add(imageBytes);
                        }
                    }
                }
                this.host.sendScript(payload, false);
            } else {
                this.host.sendScript(payload, false);
            }
            long now;
            long elapsed;
            if ((elapsed = (now = this.clock.nowMillisSynced()) - this.lastRateCheck) > this.throttleIntervalMs) {
                this.lastRateCheck = now;
                int pending = accumulateBytes(0);
                double bps = (double) pending / elapsed * 1000.0;

                if (bps > this.maxBytesPerSecond) {
                    double penalty = (bps - this.maxBytesPerSecond) / this.maxBytesPerSecond * 1000.0;

                    if (penalty > 50.0) {
                        this.throttled = true;
                        try {
                            if (penalty > 1000.0) {
                                this.throttleBacklog = (int) (this.throttleBacklog + (penalty - 1000.0));
                                penalty = 1000.0;
                            }
                            sizeOut[0] += (int) penalty;
                        } catch (Exception ie) {
                        }
                        if (this.jitterLevel > 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (this.throttled && this.throttleBacklog > 0) {
                    this.throttleBacklog -= 1000;
                    if (this.throttleBacklog > 5000) {
                        this.throttleBacklog = 5000;
                    }
                } else {
                    this.throttled = false;
                    this.throttleBacklog = 0;
                }
            }
        }
        return true;
    }

    /**
     * Sends one script batch for pumpArray, whose tile images travel inside the script, and then
     * applies the same rate check and penalty rules as sendBatchThrottled.
     */
    private boolean sendThrottled(int[] sizeOut, String payload, boolean asBytes) {
        if (this.host != null) {
            this.host.sendScript(payload, false);
            long now;
            long elapsed;
            if ((elapsed = (now = this.clock.nowMillisSynced()) - this.lastRateCheck) > this.throttleIntervalMs) {
                this.lastRateCheck = now;
                int pending = accumulateBytes(0);
                double bps = (double) pending / elapsed * 1000.0;

                if (bps > this.maxBytesPerSecond) {
                    double penalty = (bps - this.maxBytesPerSecond) / this.maxBytesPerSecond * 1000.0;

                    if (penalty > 50.0) {
                        this.throttled = true;
                        try {
                            if (penalty > 1000.0) {
                                this.throttleBacklog = (int) (this.throttleBacklog + (penalty - 1000.0));
                                penalty = 1000.0;
                            }
                            sizeOut[0] += (int) penalty;
                        } catch (Exception ie) {
                        }
                        if (this.jitterLevel > 5) {
                            return true;
                        }
                        return false;
                    }
                } else if (this.throttled && this.throttleBacklog > 0) {
                    this.throttleBacklog -= 1000;
                    if (this.throttleBacklog > 5000) {
                        this.throttleBacklog = 5000;
                    }
                } else {
                    this.throttled = false;
                    this.throttleBacklog = 0;
                }
            }
        }
        return true;
    }

    /**
     * Sends command straight through host.sendScript without queueing it in pendingScript; nothing
     * is sent while host is null.
     */
    public final void sendCommands(String command, boolean streaming) {
        if (this.host != null) {
            this.host.sendScript(command, false);
        }
    }

    /**
     * Defines or selects a cursor and queues the matching scripts. For index 0 and up, it draws
     * image into an ARGB image at the given size, optionally scaled, encodes it as PNG, icon or
     * compatibility bytes, and stores a Kset/Oset script under that index for later replays. Index
     * -1 selects cursor -1. Every call then queues a Cid state and, for an editable cursor, a
     * clickEdit when a click came within the last second.
     */
    public final void setCursor(boolean skipMarker, Image image, int index, int width,
                                int height, int editable, int hotspotX, int hotspotY) {
        String script = "";

        if (index >= 0) {
            boolean scaled = false;
            int scale;
            // cursorScale is a percentage; 0 or 100 leaves the size alone. Example: 150 turns a
            // 32x32 cursor with hotspot (10, 5) into 48x48 with hotspot (15, 8), since
            // Math.round(7.5) is 8.
            if (this.options != null && (scale = this.options.cursorScale) > 0 && scale != 100) {
                double targetWidth = (double) width * scale / 100.0;
                double targetHeight = (double) height * scale / 100.0;
                width = (int) Math.round(targetWidth);
                height = (int) Math.round(targetHeight);
                scaled = true;

                if (hotspotX != 0) {
                    hotspotX = (int) Math.round((double) hotspotX * scale / 100.0);
                }

                if (hotspotY != 0) {
                    hotspotY = (int) Math.round((double) hotspotY * scale / 100.0);
                }
            }

            // Type 2 is BufferedImage.TYPE_INT_ARGB, so transparency in the source is kept.
            BufferedImage buffered = new BufferedImage(width, height, 2);
            Graphics2D g2d = buffered.createGraphics();

            if (scaled) {
                g2d.drawImage(image, 0, 0, width, height, null);
            } else {
                g2d.drawImage(image, 0, 0, null);
            }

            g2d.dispose();

            // Unless skipMarker is set, a fixed value is written into the fourth-to-last pixel of
            // the image before encoding.
            if (!skipMarker) {
                int[] pixels = buffered.getRGB(0, 0, width, height, null, 0, width);
                pixels[pixels.length - 4] = 16843009;
                buffered.setRGB(0, 0, width, height, pixels, 0, width);
            }

            boolean changed = true;

            this.cursorEditing = editable == 1;

            try {
                // The lists are grown by a single step of 100 per call. An index 100 or more
                // beyond the current capacity therefore makes the list access below throw, and the
                // catch blocks log it.
                synchronized (this.cursorScripts) {
                    if (index >= this.cursorCapacity) {
                        this.cursorCapacity += 100;
                        this.cursorEditable.ensureCapacity(this.cursorCapacity);
                        this.cursorScripts.ensureCapacity(this.cursorCapacity);

                        while (this.cursorEditable.size() != this.cursorCapacity) {
                            this.cursorEditable.add(Boolean.FALSE);
                        }

                        while (this.cursorScripts.size() != this.cursorCapacity) {
                            this.cursorScripts.add(new String(""));
                        }
                    }
                }
                Object cachedEditable = this.cursorEditable.get(index);

                // The stored editable flag is written back only when it differs from the new one.
                if (cachedEditable != null && (((Boolean) cachedEditable).booleanValue() ? 1 : 0) == editable) {
                    changed = false;
                }
            } catch (Exception ie) {
                Logger.log("Error in cursor editable info: " + ie.getMessage(),
                        this.options == null ? null : this.options.host);
            }

            if (changed) {
                try {
                    this.cursorEditable.set(index, this.cursorEditing);
                } catch (Exception ie) {
                    Logger.log("Error2 in cursor editable info: " + ie.getMessage(),
                            this.options == null ? null : this.options.host);
                }
            }

            try {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                boolean compatUsed = false;

                // Compatibility mode tries CompatCursorWriter first; if it throws, the PNG or icon
                // path below is used instead.
                if (this.options != null && this.options.compatibilityMode) {
                    try {
                        CompatCursorWriter.write(buffered, bas);
                        compatUsed = true;
                    } catch (Exception ie) {
                    }
                }

                // A counter value is drawn on every call, but only the compatibility path uses it,
                // as the 'C' name.
                long sequence = this.nextCounter();
                if (!compatUsed) {
                    // Without iconCursors the cursor travels as a base64 PNG; when options is null
                    // the icon path is taken.
                    if (this.options != null && !this.options.iconCursors) {
                        ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
                        ImageOutputStream ios = ImageIO.createImageOutputStream(bas);
                        writer.setOutput(ios);
                        writer.write(null, new IIOImage(buffered, null, null), null);
                        ios.flush();
                        bas.flush();
                        ios.close();
                        writer.dispose();
                        script = Base64.encode(bas.toByteArray());
                    } else {
                        try {
                            BalanceClient.writeIcon(buffered, bas);
                            byte[] icon = bas.toByteArray();
                            // Patches the header written by writeIcon: byte 2 is set to 2, and
                            // bytes 10 and 12 get the low byte of the scaled hotspot, so hotspots
                            // above 255 wrap.
                            icon[2] = 2;
                            icon[10] = (byte) hotspotX;
                            icon[12] = (byte) hotspotY;
                            // biSizeImage: 32 bpp colour plus the 1 bpp mask, rows padded to 4 bytes
                            int imageSize = width * height * 4 + ((width + 31) / 32) * 4 * height;
                            // Example for a 32x32 cursor: 4096 + 128 = 4224, written low byte
                            // first as 0x80, 0x10, 0x00 into bytes 42 to 44.
                            icon[42] = (byte) imageSize;
                            icon[43] = (byte) (imageSize >> 8);
                            icon[44] = (byte) (imageSize >> 16);

                            script = "X=" + Base64.encode(icon);
                        } catch (Exception ie) {
                            Logger.log("Error icon cursor converting",
                                    this.options == null ? null : this.options.host);
                        }
                    }
                } else {
                    // Compatibility path: the raw bytes and a patched icon are kept in
                    // cursorImages, and the script only carries the name 'C' plus the counter for
                    // the browser to request them.
                    bas.flush();
                    byte[] imageData = bas.toByteArray();
                    script = "C" + sequence;

                    byte[] icon = null;
                    try {
                        ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
                        BalanceClient.writeIcon(buffered, iconStream);
                        icon = iconStream.toByteArray();
                        icon[2] = 2;
                        icon[10] = (byte) hotspotX;
                        icon[12] = (byte) hotspotY;
                        // biSizeImage: 32 bpp colour plus the 1 bpp mask, rows padded to 4 bytes
                        int imageSize = width * height * 4 + ((width + 31) / 32) * 4 * height;
                        icon[42] = (byte) imageSize;
                        icon[43] = (byte) (imageSize >> 8);
                        icon[44] = (byte) (imageSize >> 16);
                    } catch (Exception ie) {
                        Logger.log("Error icon cursor converting",
                                this.options == null ? null : this.options.host);
                    }
                    storeImageBytes(index, imageData, icon);
                }
                // The stored script binds the image string and hotspot to the index with Kset and
                // sets its editable flag with Oset; collectCursorScripts replays it on refresh.
                script = "W.Kset(" + index + ",'" + script + "', '" + hotspotX + "', '"
                        + hotspotY + "');W.Oset(" + index + "," + editable + ");";
                // cursorDirty is raised before the lock as well, so a collectCursorScripts run
                // that holds the lock sees the pending change and retries.
                this.cursorDirty = true;
                synchronized (this.cursorLock) {
                    this.cursorDirty = true;
                    try {
                        this.cursorScripts.set(index, new String(script));
                    } catch (Exception ie) {
                        Logger.log("Error3 in cursor editable info: " + ie.getMessage(),
                                this.options == null ? null : this.options.host);
                    }
                }
            } catch (Exception ie) {
                Logger.log("Cursor image error: " + ie.getMessage(),
                        this.options == null ? null : this.options.host);
            }

            // The selection is updated even when encoding failed and was only logged.
            this.currentCursor = index;
        } else if (index == -1) {
            this.currentCursor = -1;
            script = "W.Xset(-1);";
        }

        int state;

        // An editable cursor turns a click less than 1000 ms old into one clickEdit call;
        // clickEditSent stops repeats until a later click is too old, and the click time is
        // consumed either way.
        if (this.cursorEditing) {
            state = 1;
            if (this.inputHandler.lastClickTime > 0L) {
                if (this.inputHandler.clock.nowMillisSynced() - this.inputHandler.lastClickTime < 1000L) {
                    if (this.inputHandler.clickEditSent == 0) {
                        script += "W.clickEdit(0);";
                        this.inputHandler.clickEditSent = 1;
                    }
                } else {
                    this.inputHandler.clickEditSent = 0;
                }
                this.inputHandler.lastClickTime = 0L;
            }
        } else {
            state = 0;
            this.inputHandler.lastClickTime = 0L;
            this.inputHandler.clickEditSent = 0;
        }

        // Cid goes first, so the editable state is set before any cursor definition in the same
        // script.
        takeScript("W.Cid(" + state + ");" + script);
    }

    /**
     * Forgets the default cursor script, so the next index(-2) rebuilds and resends it.
     */
    public final void getCursorImage() {
        synchronized (this.defaultCursorLock) {
            this.defaultCursorScript = null;
        }
    }

    /**
     * Builds the default cursor from ProxyServer.defaultCursor and returns the image string plus
     * hotspot x and y, or null when there is no default cursor or encoding failed. The hotspot
     * starts at (10, 10). With trimDefaultCursor, the image is cut to the bounding box of non-zero
     * pixels, padded to at least 32x32 and then scaled like setCursor. It is encoded the same
     * three ways, with compatibility bytes stored under index -2.
     */
    private String[] buildCursorImage() {
        BufferedImage buffered = ProxyServer.defaultCursor;

        if (buffered != null) {
            int hotspotX = 10;
            int hotspotY = 10;
            try {
                if (ProxyServer.trimDefaultCursor) {
                    int srcWidth = buffered.getWidth();
                    int srcHeight = buffered.getHeight();
                    int[] rgb = buffered.getRGB(0, 0, srcWidth, srcHeight, null, 0, srcWidth);

                    int left = srcWidth + 1000;
                    int top = -1000;
                    int bottom = -1;
                    int right = -1;

                    // Scans for the bounding box of non-zero pixels. top keeps the first row found
                    // because rows are scanned in order; left and right are the extreme columns;
                    // bottom is the last row.
                    for (int y = 0; y < srcHeight; ++y) {
                        for (int x = 0; x < srcWidth; ++x) {
                            if (rgb[y * srcWidth + x] != 0) {
                                if (bottom < y) {
                                    bottom = y;
                                }
                                if (top == -1000) {
                                    top = y;
                                }
                                if (x < left) {
                                    left = x;
                                }
                                if (right < x) {
                                    right = x;
                                }
                            }
                        }
                    }

                    // Cuts no further than column and row 10, so the hotspot at (10, 10) stays
                    // inside the trimmed image. Example: a box starting at column 14 starts at
                    // column 10, giving hotspot x 0.
                    if (10 - left < 0) {
                        left -= -(10 - left);
                    }
                    if (10 - top < 0) {
                        top -= -(10 - top);
                    }
                    // A fully transparent image leaves top at -1000, so no trimming happens and
                    // the source image is encoded as it is.
                    if (left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
                        // right and bottom become exclusive bounds. Example: a box from (2, 3) to
                        // (20, 25) gives a 19x23 copy with hotspot (8, 7).
                        right++;
                        bottom++;
                        int trimWidth = right - left;
                        int trimHeight = bottom - top;
                        // Compatibility mode caps the trimmed size at 32x32.
                        if (this.options != null && this.options.compatibilityMode) {
                            if (trimWidth > 32) {
                                trimWidth = 32;
                            }
                            if (trimHeight > 32) {
                                trimHeight = 32;
                            }
                        }
                        if (trimWidth > 0 && trimHeight > 0) {
                            int copyWidth = trimWidth;
                            int copyHeight = trimHeight;
                            // The copy keeps its trimmed size, but the canvas is padded to at
                            // least 32x32, so the padding stays transparent on the right and
                            // bottom.
                            if (trimWidth < 32) {
                                trimWidth = 32;
                            }
                            if (trimHeight < 32) {
                                trimHeight = 32;
                            }
                            int[] pixels = new int[trimWidth * trimHeight];
                            // Copies row by row: srcSkip jumps to the next source row and dstSkip
                            // skips the padding at the end of each destination row.
                            int src = top * srcWidth + left;
                            int srcSkip = srcWidth - copyWidth;
                            int dstSkip = trimWidth - copyWidth;
                            int dst = 0;
                            for (int row = 0; row < copyHeight; ++row) {
                                for (int col = 0; col < copyWidth; ++col) {
                                    pixels[dst++] = rgb[src++];
                                }
                                src += srcSkip;
                                dst += dstSkip;
                            }
                            hotspotX = 10 - left;
                            hotspotY = 10 - top;
                            Image img = Toolkit.getDefaultToolkit().createImage(
                                    new MemoryImageSource(trimWidth, trimHeight, pixels, 0, trimWidth));
                            int targetWidth = trimWidth;
                            int targetHeight = trimHeight;
                            boolean scaled = false;
                            int scale;
                            if (this.options != null && (scale = this.options.cursorScale) > 0 && scale != 100) {
                                double scaledWidth = (double) targetWidth * scale / 100.0;
                                double scaledHeight = (double) targetHeight * scale / 100.0;
                                targetWidth = (int) Math.round(scaledWidth);
                                targetHeight = (int) Math.round(scaledHeight);
                                scaled = true;

                                if (hotspotX != 0) {
                                    hotspotX = (int) Math.round((double) hotspotX * scale / 100.0);
                                }
                                if (hotspotY != 0) {
                                    hotspotY = (int) Math.round((double) hotspotY * scale / 100.0);
                                }
                            }
                            buffered = new BufferedImage(targetWidth, targetHeight, 2);
                            Graphics2D g2d = buffered.createGraphics();

                            if (scaled) {
                                g2d.drawImage(img, 0, 0, targetWidth, targetHeight, null);
                            } else {
                                g2d.drawImage(img, 0, 0, null);
                            }

                            g2d.dispose();
                        }
                    }
                }

                ByteArrayOutputStream bas = new ByteArrayOutputStream();

                String b64 = "";
                boolean compatUsed = false;

                if (this.options != null && this.options.compatibilityMode) {
                    try {
                        CompatCursorWriter.write(buffered, bas);
                        compatUsed = true;
                    } catch (Exception ie) {
                    }
                }

                long sequence = this.nextCounter();
                if (!compatUsed) {
                    if (this.options != null && !this.options.iconCursors) {
                        ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
                        ImageOutputStream ios = ImageIO.createImageOutputStream(bas);
                        writer.setOutput(ios);
                        writer.write(null, new IIOImage(buffered, null, null), null);
                        ios.flush();
                        bas.flush();
                        ios.close();
                        writer.dispose();
                        b64 = Base64.encode(bas.toByteArray());
                    } else {
                        try {
                            BalanceClient.writeIcon(buffered, bas);
                            byte[] buf = bas.toByteArray();
                            buf[2] = 2;
                            buf[10] = (byte) hotspotX;
                            buf[12] = (byte) hotspotY;
                            // biSizeImage: 32 bpp colour plus the 1 bpp mask, rows padded to 4 bytes
                            int imageSize = buffered.getWidth() * buffered.getHeight() * 4 + ((buffered.getWidth() + 31) / 32) * 4 * buffered.getHeight();
                            buf[42] = (byte) imageSize;
                            buf[43] = (byte) (imageSize >> 8);
                            buf[44] = (byte) (imageSize >> 16);

                            b64 = "X=" + Base64.encode(buf);
                        } catch (Exception ie) {
                            Logger.log("Error icon cursor converting",
                                    this.options == null ? null : this.options.host);
                        }
                    }
                } else {
                    bas.flush();
                    byte[] buf = bas.toByteArray();
                    b64 = "C" + sequence;

                    byte[] buf2 = null;
                    try {
                        ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
                        BalanceClient.writeIcon(buffered, iconStream);
                        buf2 = iconStream.toByteArray();
                        buf2[2] = 2;
                        buf2[10] = (byte) hotspotX;
                        buf2[12] = (byte) hotspotY;
                        // biSizeImage: 32 bpp colour plus the 1 bpp mask, rows padded to 4 bytes
                        int imageSize = buffered.getWidth() * buffered.getHeight() * 4 + ((buffered.getWidth() + 31) / 32) * 4 * buffered.getHeight();
                        buf2[42] = (byte) imageSize;
                        buf2[43] = (byte) (imageSize >> 8);
                        buf2[44] = (byte) (imageSize >> 16);
                    } catch (Exception ie) {
                        Logger.log("Error icon cursor converting",
                                this.options == null ? null : this.options.host);
                    }
                    // Compatibility bytes of the default cursor go under key '_-2'.
                    storeImageBytes(-2, buf, buf2);
                }

                // Hotspots are returned as text for direct use in the Kset script built by index
                // and refreshCursor.
                return new String[] { b64, "" + hotspotX, "" + hotspotY };
            } catch (Exception ie) {
                Logger.log("Error: " + ie.getMessage(),
                        this.options == null ? null : this.options.host);
                return null;
            }
        }
        return null;
    }

    /**
     * Selects cursor i and queues Cid, Xset and possibly clickEdit. For -2, the default cursor
     * script is first built and queued once. The editable state comes from cursorEditable for 0
     * and up, falling back to false when the index is out of range; -2 forces it false, and other
     * negatives keep the previous state.
     */
    public final void index(int i) {
        if (i == -2) {
            defaultCursor: {
                synchronized (this.defaultCursorLock) {
                    if (this.defaultCursorScript != null) {
                        break defaultCursor;
                    }
                }
                // The image is built outside the lock because encoding is slow; the check is
                // repeated under the lock, so only the first builder stores and queues the script.
                String[] cache = buildCursorImage();
                if (cache != null) {
                    try {
                        String command = "W.Kset(-2, '" + cache[0] + "', " + cache[1] + ", " + cache[2] + ");W.Oset(-2, 0);";
                        synchronized (this.defaultCursorLock) {
                            if (this.defaultCursorScript != null) {
                                break defaultCursor;
                            }
                            this.defaultCursorScript = command;
                        }
                        takeScript(command);
                    } catch (Exception ie) {
                        Logger.log("Error: " + ie.getMessage(),
                                this.options == null ? null : this.options.host);
                    }
                }
            }
        }
        this.currentCursor = i;
        if (i >= 0) {
            try {
                this.cursorEditing = this.cursorEditable.get(i).booleanValue();
            } catch (Exception ie) {
                this.cursorEditing = false;
            }
        } else if (i == -2) {
            this.cursorEditing = false;
        }

        int state = this.cursorEditing ? 1 : 0;
        String command = "W.Cid(" + state + ");";

        command += "W.Xset(" + i + ");";
        if (this.cursorEditing) {
            if (this.inputHandler.lastClickTime > 0L) {
                if (this.inputHandler.clock.nowMillisSynced() - this.inputHandler.lastClickTime < 1000L) {
                    if (this.inputHandler.clickEditSent == 0) {
                        command += "W.clickEdit(0);";
                        this.inputHandler.clickEditSent = 1;
                    }
                } else {
                    this.inputHandler.clickEditSent = 0;
                }
                this.inputHandler.lastClickTime = 0L;
            }
        } else {
            this.inputHandler.lastClickTime = 0L;
            this.inputHandler.clickEditSent = 0;
        }
        takeScript(command);
    }

    /**
     * Appends script unless pendingScript already contains it as a substring, then lets a parked
     * pump pick it up when the host can send. Returns an empty string.
     */
    public final String appendScript(String script) {
        synchronized (this.pendingScript) {
            if (this.pendingScript[0].indexOf(script) < 0) {
                this.pendingScript[0] = this.pendingScript[0] + script;
            }
        }
        if (this.host.canSend()) {
            flushCursorIfWaiting();
        }
        return "";
    }

    /**
     * With a non-null argument it appends without checking for duplicates, wakes a parked pump
     * when the host can send, and returns an empty string. With null it returns everything queued
     * and empties the queue atomically.
     */
    public final String takeScript(String append) {
        if (append != null) {
            synchronized (this.pendingScript) {
                this.pendingScript[0] = this.pendingScript[0] + append;
            }
            if (this.host.canSend()) {
                flushCursorIfWaiting();
            }
            return "";
        }
        String returnData;
        synchronized (this.pendingScript) {
            returnData = this.pendingScript[0];
            this.pendingScript[0] = "";
        }
        return returnData;
    }

    /**
     * Called when the owner thread t has died. It waits up to 4000 ms on inputLock, which a notify
     * can shorten, and then reports true (stop) unless the session closed during the wait, in
     * which case it returns false without logging.
     */
    private static boolean checkThreadAlive(RdpSession2 session, Object key, Thread t) {
        if (!t.isAlive()) {
            synchronized (session.inputLock) {
                session.awaitingInput = true;
                try {
                    session.inputLock.wait(4000L);
                } catch (Exception ie) {
                }
                session.awaitingInput = false;
            }
            if (!session.closed) {
                Logger.log("Thread stopped unexpectively: " + key,
                        session.options == null ? null : session.options.host);
                return true;
            }
        }
        return false;
    }

    /**
     * Pump for native buffers. On each round it sends pending script, joins every queued buffer
     * into one wrapped buffer, sends it, and waits until the host can send and no sound is
     * rendering. It then parks in 100 ms steps until new buffers or script arrive. It runs while
     * the session is open and the thread in proc.ownerThread is alive; the constructor stores the
     * creating thread there.
     */
    public static void pumpNative(FrameProcessor proc, RdpSession2 session) {
        Thread t;
        // ownerThread is taken and cleared at once, so a second pump started for the same
        // processor logs and returns.
        if (!session.closed && (t = proc.ownerThread) != null) {
            proc.ownerThread = null;
            pump: while (true) {
                if (session.pendingScript[0].length() > 0) {
                    session.sendCommands(session.takeScript(null), false);
                }

                ChannelBuffer lastWrite = null;
                // Joins the queued buffers in order into one composite buffer without copying, so
                // a burst goes out in a single send.
                while (!proc.queue.isEmpty()) {
                    ChannelBuffer buffer;
                    if ((buffer = proc.queue.poll()) != null) {
                        if (lastWrite == null) {
                            lastWrite = buffer;
                            continue;
                        }
                        lastWrite = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] { lastWrite, buffer });
                        continue;
                    }
                    if (proc.queue.isEmpty()) {
                        break;
                    }
                }

                // Buffers queued before a resize are dropped, together with the pending count.
                if (session.isResizePending()) {
                    proc.queue.clear();
                    session.takePending(0);
                    lastWrite = null;
                }

                if (lastWrite != null) {
                    ChannelBuffer frames = lastWrite;
                    if (session.host != null) {
                        session.host.sendBuffer(frames);
                    }
                    // Waits for the host to take the send and for any sound to finish; playSound
                    // and the wake helpers can shorten each 100 ms slice.
                    while (!session.closed && t.isAlive() && (!session.host.canSend() || session.rendering)) {
                        synchronized (session.drainLock) {
                            session.drainWaiting = true;
                            try {
                                session.drainLock.wait(100L);
                            } catch (Exception ie) {
                            }
                            session.drainWaiting = false;
                        }
                    }
                }

                if (!session.closed && t.isAlive()) {
                    if (session.host.isRealAlive()) {
                        // With nothing queued, a producer polling in adjustThroughput is woken,
                        // since the queue it waits on has just been flushed.
                        if (proc.queue.isEmpty() && session.pendingScript[0].length() <= 0) {
                            if (session.pollWaiting) {
                                synchronized (session.pollLock) {
                                    if (session.pollWaiting) {
                                        session.pollWaiting = false;
                                        try {
                                            session.pollLock.notifyAll();
                                        } catch (Exception ie) {
                                        }
                                    }
                                }
                            }
                            // Waits in 100 ms slices until a buffer or script arrives; the check
                            // under inputLock keeps a notify from being missed between the test
                            // and the wait.
                            while (true) {
                                synchronized (session.inputLock) {
                                    if (!proc.queue.isEmpty() || session.pendingScript[0].length() > 0) {
                                        break;
                                    }
                                    session.awaitingInput = true;
                                    try {
                                        session.inputLock.wait(100L);
                                    } catch (Exception ie) {
                                    }
                                    session.awaitingInput = false;
                                }
                                if (!proc.queue.isEmpty() || session.pendingScript[0].length() > 0) {
                                    break;
                                }
                                if (session.closed || !t.isAlive() && checkThreadAlive(session, proc, t)) {
                                    return;
                                }
                            }
                        }
                        continue;
                    }
                    // With the host connection not alive, the pump keeps idling in 100 ms steps
                    // and goes back to the top as soon as work appears, until the session closes
                    // or the owner thread dies.
                    do {
                        synchronized (session.inputLock) {
                            session.awaitingInput = true;
                            try {
                                session.inputLock.wait(100L);
                            } catch (Exception ie) {
                            }
                            session.awaitingInput = false;
                        }
                        if (!proc.queue.isEmpty() || session.pendingScript[0].length() > 0) {
                            continue pump;
                        }
                    } while (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t)));
                    return;
                }
                // Reached when the session closed or the owner thread died: whatever is still
                // queued is dropped.
                try {
                    proc.queue.clear();
                    session.takePending(0);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
        Logger.log("getImagesArrayNative Thread already stopped: " + proc,
                session.options == null ? null : session.options.host);
        proc.ownerThread = null;
    }

    /**
     * Pump for binary sockets. Each round takes the dirty tile list from the processor and encodes
     * every tile. It then sends cache references in a leading script and ships the image bytes of
     * every other changed tile as separate frames with empty Eset/Cset calls through
     * sendBatchThrottled. After a batch it honours a waitSince hold, waits for output to drain and
     * sleeps out the delay; with no tiles it parks on inputLock until woken.
     */
    public static void pumpBin(FrameProcessor proc, RdpSession2 session) {
        Thread t;
        if (!session.closed && (t = proc.ownerThread) != null) {
            proc.ownerThread = null;
            // sizeOut[0] carries the throttle penalty in ms from the send helper; sizeOut[1] is
            // above 0 when this round sent anything.
            int[] sizeOut = new int[2];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int cpuId = session.sessionId;
            while (true) {
                sizeOut[0] = 0;

                // The cache reset runs here on the pump thread, ahead of the first batch that
                // could still refer to cleared keys.
                if (session.cacheResetRequested) {
                    session.cacheResetRequested = false;
                    session.resetCache();
                }
                if (session.pendingScript[0].length() > 0) {
                    session.sendCommands(session.takeScript(null), false);
                }

                String repaint = proc.swapRegions("", false);
                int length = repaint.length();

                // An empty list means idle: a dirty list collected while the pump was busy is
                // taken over first; otherwise the pump parks until notified, closed or given
                // pending script.
                if (length == 0) {
                    if (!session.closed) {
                        if (!session.busy && session.host.canSend()) {
                            // sendPendingCursor moves dirtyTiles into the processor, so the next
                            // swapRegions returns them.
                            if (session.dirtyTiles.length() > 0) {
                                session.sendPendingCursor();
                                continue;
                            }
                            synchronized (session.inputLock) {
                                session.awaitingInput = true;
                                while (session.awaitingInput && !session.closed && t.isAlive()
                                        && session.pendingScript[0].length() <= 0) {
                                    try {
                                        session.inputLock.wait(1000L);
                                    } catch (Exception ie) {
                                        break;
                                    }
                                }
                                session.awaitingInput = false;
                            }
                            if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                                continue;
                            }
                            return;
                        }
                        // When busy or unable to send, the park ignores pending script and waits
                        // only for a notify, close or the owner thread's death.
                        synchronized (session.inputLock) {
                            session.awaitingInput = true;
                            while (session.awaitingInput && !session.closed && t.isAlive()) {
                                try {
                                    session.inputLock.wait(1000L);
                                } catch (Exception ie) {
                                    break;
                                }
                            }
                            session.awaitingInput = false;
                        }
                        if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                            continue;
                        }
                        return;
                    }
                    return;
                }
                String[] coords = null;
                try {
                    // Turns the ':n,' list into tile numbers. Example: ':2,:11,' loses its last
                    // comma, its colons are removed and it splits into '2' and '11'. ':0,' yields
                    // 0, the full screen.
                    coords = repaint.substring(0, length - 1).replaceAll(":", "").split(",");
                } catch (Exception ie) {
                }

                String priority = "";
                int delay = -1;
                int coordCount = coords.length;
                String script = "";
                int count = 0;
                // Per list entry: frames holds the encoder's hash, regionStart the frameRects
                // offset, frameData the bytes and compressedRefs the script for a queued tile;
                // queuedFrames lists the entries that carry bytes, in order.
                String[] frames = new String[coordCount];
                int[] regionStart = new int[coordCount];
                Object[] frameData = new Object[coordCount];
                String[] compressedRefs = new String[coordCount];
                int[] queuedFrames = new int[coordCount];

                sizeOut[1] = 0;

                try {
                    for (int k = 0; k < coordCount; ++k) {
                        int rx;
                        try {
                            rx = Integer.parseInt(coords[k]);
                        } catch (Exception ie) {
                            rx = 0;
                        }
                        String hash;
                        byte[] bytes;
                        // Shifting by 2 turns tile number n into its frameRects offset n*4. Zero,
                        // or text that did not parse, encodes the whole screen instead.
                        if (rx > 0) {
                            rx <<= 2;
                            hash = WebSocketHandler.workers[cpuId]
                                    .encode(session.screen.getRegion(session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]), os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        } else {
                            hash = "";
                            WebSocketHandler.workers[cpuId].encode(
                                    session.screen.getRegion(0, 0, session.frameRects[2],
                                            session.frameRects[3]),
                                    os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        }

                        frames[k] = hash;
                        regionStart[k] = rx;
                        frameData[k] = bytes;
                    }

                    // Index of the last entry queued with bytes; later cache references are
                    // attached to its script.
                    int lastInline = -1;
                    for (int k = 0; k < coordCount; ++k) {
                        int rx = regionStart[k];
                        delay = -1;

                        if (rx > 0) {
                            int frame = rx / 4;
                            String hash = frames[k];
                            byte[] bytes = (byte[]) frameData[k];
                            // The cache key is the encoder hash followed by four sampled bytes
                            // written as signed decimals. Example: 400 bytes gives offset 98 and
                            // samples at 98, 196, 294 and 343.
                            int offset = bytes.length / 4 - 2;
                            String key = hash + (long) bytes[offset] + (long) bytes[offset << 1]
                                    + (long) bytes[offset * 3]
                                    + (long) bytes[offset * 3 + offset / 2];

                            // A tile whose key matches what was last sent for it is skipped.
                            if (!session.frameHashes[frame].equals(key)) {
                                try {
                                    delay = session.tileIndex.get(key).intValue();
                                } catch (NullPointerException npe) {
                                    delay = -1;
                                }
                                // A key already in tileIndex is sent as a Jset reference only,
                                // with its length counted toward the rate.
                                if (delay > 0) {
                                    String tmp = buildSetCursorScript(key,
                                            session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]);
                                    // The reference is attached to the script of the last queued
                                    // tile instead of the leading script once a queued tile
                                    // exists.
                                    if (lastInline >= 0) {
                                        compressedRefs[lastInline] = compressedRefs[lastInline] + tmp;
                                    } else {
                                        script = script + tmp;
                                    }
                                    session.accumulateBytes(tmp.length());
                                } else {
                                    // Caching is allowed only when neither slow mode nor the
                                    // throttle is on; otherwise the tile goes out uncached.
                                    if (!session.slowMode && !session.throttled) {
                                        Object test;
                                        if ((test = session.tileHits.get(key)) != null) {
                                            int addPosition;
                                            // The eighth sighting of a key promotes it: the Eset
                                            // registers it in tileIndex and it leaves tileHits, so
                                            // later changes back to this image need only a Jset.
                                            if ((addPosition = ((Integer) test).intValue()) == 7) {
                                                queuedFrames[count] = k;
                                                count++;
                                                String tmp = session.buildEmptyEncodedSet(key, priority,
                                                        session.frameRects[rx],
                                                        session.frameRects[rx + 1],
                                                        session.frameRects[rx + 2],
                                                        session.frameRects[rx + 3]);
                                                compressedRefs[k] = tmp;
                                                session.accumulateBytes(bytes.length + tmp.length());
                                                session.tileHits.remove(key);
                                            } else {
                                                // Sightings two to seven only raise the count and
                                                // send the tile uncached.
                                                addPosition++;
                                                queuedFrames[count] = k;
                                                count++;
                                                String tmp = buildEmptyCursorSet(
                                                        session.frameRects[rx],
                                                        session.frameRects[rx + 1],
                                                        session.frameRects[rx + 2],
                                                        session.frameRects[rx + 3],
                                                        priority);
                                                session.tileHits.put(key, addPosition);
                                                compressedRefs[k] = tmp;
                                                session.accumulateBytes(bytes.length + tmp.length());
                                            }
                                        } else {
                                            queuedFrames[count] = k;
                                            count++;
                                            String tmp = buildEmptyCursorSet(
                                                    session.frameRects[rx],
                                                    session.frameRects[rx + 1],
                                                    session.frameRects[rx + 2],
                                                    session.frameRects[rx + 3],
                                                    priority);
                                            // First sighting starts the count at 1.
                                            session.tileHits.put(key, 1);
                                            compressedRefs[k] = tmp;
                                            session.accumulateBytes(bytes.length + tmp.length());
                                        }
                                    } else {
                                        queuedFrames[count] = k;
                                        count++;
                                        String tmp = buildEmptyCursorSet(
                                                session.frameRects[rx],
                                                session.frameRects[rx + 1],
                                                session.frameRects[rx + 2],
                                                session.frameRects[rx + 3],
                                                priority);
                                        compressedRefs[k] = tmp;
                                        session.accumulateBytes(bytes.length + tmp.length());
                                    }
                                    // Records this entry as the newest queued tile for attaching
                                    // later references.
                                    lastInline = k;
                                }
                                // Remembers what this tile now shows, so an unchanged repaint is
                                // skipped next time.
                                session.frameHashes[frame] = key;
                            }
                        } else {
                            // Full-screen entry: sent as one uncached frame, and every tile's last
                            // key is cleared because the whole picture was replaced.
                            byte[] bytes = (byte[]) frameData[k];
                            queuedFrames[count] = k;
                            count++;

                            String tmp = buildEmptyCursorSet(0, 0, session.frameRects[2],
                                    session.frameRects[3], priority);
                            compressedRefs[k] = tmp;
                            session.accumulateBytes(bytes.length + tmp.length());
                            lastInline = k;

                            for (int j = 0; j < session.frameHashes.length; ++j) {
                                session.frameHashes[j] = "";
                            }
                        }
                    }
                    delay = 0;
                    // The extra count for a queued tile makes sure a batch with frames but no
                    // leading script is still sent.
                    sizeOut[1] = script.length();
                    if (lastInline >= 0) {
                        sizeOut[1]++;
                    }
                    // Pending script is put in front of the batch, so earlier commands reach the
                    // browser before these tiles.
                    if (sizeOut[1] > 0) {
                        if (session.pendingScript[0].length() > 0) {
                            script = session.takeScript(null) + script;
                        }

                        // Normal delay between batches: 450 ms under heavy jitter, 120 ms in slow
                        // mode, 70 ms when fewer than 50 characters of dirty list are waiting, and
                        // 40 ms when more are.
                        if (session.sendBatchThrottled(sizeOut, script, false, frameData,
                                queuedFrames, compressedRefs, count)) {
                            if (session.jitterLevel > 5) {
                                delay = 450;
                            } else if (session.slowMode) {
                                delay = 120;
                            } else if (session.dirtyTiles.length() < 50) {
                                delay = 70;
                            } else {
                                delay = 40;
                            }
                        }
                        // A throttle penalty longer than the normal delay replaces it.
                        if (sizeOut[0] > delay) {
                            delay = sizeOut[0];
                        }
                    } else if (session.pendingScript[0].length() > 0) {
                        session.sendCommands(session.takeScript(null), false);
                    }
                } catch (Throwable p4) {
                }

                // Pacing runs only after something was sent.
                if (sizeOut[1] > 0) {
                    long start = session.clock.nowMillisSynced();

                    // A markWaiting hold keeps the pump here in 5 s slices until setWaitSince(-1)
                    // or 20 s after the hold started; the hold is then cleared.
                    if (session.waitSince > 0L) {
                        for (long waited = start - session.waitSince; waited < 20000L
                                && !session.closed && t.isAlive(); waited = session.clock.nowMillisSynced()
                                - session.waitSince) {
                            synchronized (session.drainLock) {
                                session.drainWaiting = true;
                                try {
                                    session.drainLock.wait(5000L);
                                } catch (Exception ie) {
                                }
                                session.drainWaiting = false;
                            }
                            if (session.waitSince < 1L) {
                                break;
                            }
                        }
                        session.waitSince = -1L;
                    }

                    // Waits until the host can send and no sound is rendering.
                    while (!session.closed && t.isAlive() && (!session.host.canSend() || session.rendering)) {
                        synchronized (session.drainLock) {
                            session.drainWaiting = true;
                            try {
                                session.drainLock.wait(100L);
                            } catch (Exception ie) {
                            }
                            session.drainWaiting = false;
                        }
                    }
                    // Sleeps only what is left of the delay after the drain wait. Example: a 70 ms
                    // delay with 25 ms spent draining sleeps 45 ms; 10 ms or less is not slept.
                    int restSleep = delay - (int) (session.clock.nowMillisSynced() - start);
                    if (restSleep > 10 && !session.closed && t.isAlive()) {
                        Object waitObj = new Object();
                        synchronized (waitObj) {
                            try {
                                waitObj.wait(restSleep);
                            } catch (Exception ie) {
                            }
                        }
                    }
                }

                // After a batch the pump does not wait for new tiles if the dirty list already
                // holds more; it takes it over and loops.
                if (session.closed || !t.isAlive()) {
                    return;
                }
                if (!session.busy && session.host.isRealAlive()) {
                    if (session.dirtyTiles.length() > 0) {
                        session.sendPendingCursor();
                        continue;
                    }
                    synchronized (session.inputLock) {
                        session.awaitingInput = true;
                        while (session.awaitingInput && !session.closed && t.isAlive()
                                && session.pendingScript[0].length() <= 0) {
                            try {
                                session.inputLock.wait(1000L);
                            } catch (Exception ie) {
                                break;
                            }
                        }
                        session.awaitingInput = false;
                    }
                    if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                        continue;
                    }
                    return;
                }
                // When busy or the host connection is not alive, the pump parks until notified,
                // then stops if the session closed or checkThreadAlive confirms the owner thread
                // died.
                synchronized (session.inputLock) {
                    session.awaitingInput = true;
                    while (session.awaitingInput && !session.closed && t.isAlive()) {
                        try {
                            session.inputLock.wait(1000L);
                        } catch (Exception ie) {
                            break;
                        }
                    }
                    session.awaitingInput = false;
                }
                if (session.closed || !t.isAlive() && checkThreadAlive(session, proc, t)) {
                    break;
                }
            }
            return;
        }
        Logger.log("getImagesArrayBin Thread already stopped: " + proc,
                session.options == null ? null : session.options.host);
        proc.ownerThread = null;
    }

    /**
     * Pump for sockets without binary frames. It shares the loop, parsing, keying, caching and
     * pacing of pumpBin, but every image travels base64-encoded inside the script: Jset for cached
     * keys, Eset with data when a key is promoted, and Cset with data otherwise. The batch goes
     * out through sendThrottled as one script.
     */
    public static void pumpArray(FrameProcessor proc, RdpSession2 session) {
        Thread t;
        if (!session.closed && (t = proc.ownerThread) != null) {
            proc.ownerThread = null;
            int[] sizeOut = new int[2];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int cpuId = session.sessionId;
            while (true) {
                sizeOut[0] = 0;

                if (session.cacheResetRequested) {
                    session.cacheResetRequested = false;
                    session.resetCache();
                }
                if (session.pendingScript[0].length() > 0) {
                    session.sendCommands(session.takeScript(null), false);
                }

                String repaint = proc.swapRegions("", false);
                int length = repaint.length();

                if (length == 0) {
                    if (!session.closed) {
                        if (!session.busy && session.host.canSend()) {
                            if (session.dirtyTiles.length() > 0) {
                                session.sendPendingCursor();
                                continue;
                            }
                            synchronized (session.inputLock) {
                                session.awaitingInput = true;
                                while (session.awaitingInput && !session.closed && t.isAlive()
                                        && session.pendingScript[0].length() <= 0) {
                                    try {
                                        session.inputLock.wait(1000L);
                                    } catch (Exception ie) {
                                        break;
                                    }
                                }
                                session.awaitingInput = false;
                            }
                            if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                                continue;
                            }
                            return;
                        }
                        synchronized (session.inputLock) {
                            session.awaitingInput = true;
                            while (session.awaitingInput && !session.closed && t.isAlive()) {
                                try {
                                    session.inputLock.wait(1000L);
                                } catch (Exception ie) {
                                    break;
                                }
                            }
                            session.awaitingInput = false;
                        }
                        if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                            continue;
                        }
                        return;
                    }
                    return;
                }
                String[] coords = null;
                try {
                    coords = repaint.substring(0, length - 1).replaceAll(":", "").split(",");
                } catch (Exception ie) {
                }

                String priority = "";
                int delay = -1;
                int coordCount = coords.length;
                String script = "";
                String[] frames = new String[coordCount];
                int[] regionStart = new int[coordCount];
                Object[] frameData = new Object[coordCount];

                sizeOut[1] = 0;

                try {
                    for (int k = 0; k < coordCount; ++k) {
                        int rx;
                        try {
                            rx = Integer.parseInt(coords[k]);
                        } catch (Exception ie) {
                            rx = 0;
                        }
                        String hash;
                        byte[] bytes;
                        if (rx > 0) {
                            rx <<= 2;
                            hash = WebSocketHandler.workers[cpuId]
                                    .encode(session.screen.getRegion(session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]), os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        } else {
                            hash = "";
                            WebSocketHandler.workers[cpuId].encode(
                                    session.screen.getRegion(0, 0, session.frameRects[2],
                                            session.frameRects[3]),
                                    os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        }

                        frames[k] = hash;
                        regionStart[k] = rx;
                        frameData[k] = bytes;
                    }

                    for (int k = 0; k < coordCount; ++k) {
                        int rx = regionStart[k];
                        delay = -1;

                        if (rx > 0) {
                            int frame = rx / 4;
                            String hash = frames[k];
                            byte[] bytes = (byte[]) frameData[k];
                            // Same sampled-byte key as pumpBin, so the cache rules stay identical
                            // across the pumps.
                            int offset = bytes.length / 4 - 2;
                            String key = hash + (long) bytes[offset] + (long) bytes[offset << 1]
                                    + (long) bytes[offset * 3]
                                    + (long) bytes[offset * 3 + offset / 2];

                            if (!session.frameHashes[frame].equals(key)) {
                                try {
                                    delay = session.tileIndex.get(key).intValue();
                                } catch (NullPointerException npe) {
                                    delay = -1;
                                }
                                // Cached keys cost only the length of the Jset call in the byte
                                // count.
                                if (delay > 0) {
                                    String tmp = buildSetCursorScript(key,
                                            session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]);
                                    script = script + tmp;
                                    session.accumulateBytes(tmp.length());
                                } else if (!session.slowMode && !session.throttled) {
                                    Object test;
                                    if ((test = session.tileHits.get(key)) != null) {
                                        int addPosition;
                                        if ((addPosition = ((Integer) test).intValue()) == 7) {
                                            // On promotion the image travels inline with its key,
                                            // so the browser can store it for later Jset
                                            // references.
                                            String tmp = session.buildEncodedSet(key,
                                                    bytes, priority, session.frameRects[rx],
                                                    session.frameRects[rx + 1],
                                                    session.frameRects[rx + 2],
                                                    session.frameRects[rx + 3]);
                                            script = script + tmp;
                                            session.accumulateBytes(tmp.length());
                                            session.tileHits.remove(key);
                                        } else {
                                            addPosition++;
                                            String tmp = buildCursorSet(bytes,
                                                    session.frameRects[rx],
                                                    session.frameRects[rx + 1],
                                                    session.frameRects[rx + 2],
                                                    session.frameRects[rx + 3],
                                                    priority);
                                            session.tileHits.put(key, addPosition);
                                            script = script + tmp;
                                            session.accumulateBytes(tmp.length());
                                        }
                                    } else {
                                        String tmp = buildCursorSet(bytes,
                                                session.frameRects[rx],
                                                session.frameRects[rx + 1],
                                                session.frameRects[rx + 2],
                                                session.frameRects[rx + 3],
                                                priority);
                                        session.tileHits.put(key, 1);
                                        script = script + tmp;
                                        session.accumulateBytes(tmp.length());
                                    }
                                } else {
                                    String tmp = buildCursorSet(bytes,
                                            session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3],
                                            priority);
                                    script = script + tmp;
                                    session.accumulateBytes(tmp.length());
                                }
                                session.frameHashes[frame] = key;
                            }
                        } else {
                            // Full-screen entry: one Cset with the image inline, and every tile's
                            // last key is cleared.
                            byte[] bytes = (byte[]) frameData[k];
                            String tmp = buildCursorSet(bytes, 0, 0,
                                    session.frameRects[2], session.frameRects[3],
                                    priority);
                            script = script + tmp;
                            session.accumulateBytes(tmp.length());

                            for (int j = 0; j < session.frameHashes.length; ++j) {
                                session.frameHashes[j] = "";
                            }
                        }
                    }
                    delay = 0;
                    sizeOut[1] = script.length();
                    if (sizeOut[1] > 0) {
                        if (session.pendingScript[0].length() > 0) {
                            script = session.takeScript(null) + script;
                        }

                        // The rate check decides between the normal delay and the penalty, as in
                        // pumpBin.
                        if (session.sendThrottled(sizeOut, script, false)) {
                            if (session.jitterLevel > 5) {
                                delay = 450;
                            } else if (session.slowMode) {
                                delay = 120;
                            } else if (session.dirtyTiles.length() < 50) {
                                delay = 70;
                            } else {
                                delay = 40;
                            }
                        }
                        if (sizeOut[0] > delay) {
                            delay = sizeOut[0];
                        }
                    } else if (session.pendingScript[0].length() > 0) {
                        session.sendCommands(session.takeScript(null), false);
                    }
                } catch (Throwable p4) {
                }

                if (sizeOut[1] > 0) {
                    long start = session.clock.nowMillisSynced();

                    if (session.waitSince > 0L) {
                        for (long waited = start - session.waitSince; waited < 20000L
                                && !session.closed && t.isAlive(); waited = session.clock.nowMillisSynced()
                                - session.waitSince) {
                            synchronized (session.drainLock) {
                                session.drainWaiting = true;
                                try {
                                    session.drainLock.wait(5000L);
                                } catch (Exception ie) {
                                }
                                session.drainWaiting = false;
                            }
                            if (session.waitSince < 1L) {
                                break;
                            }
                        }
                        session.waitSince = -1L;
                    }

                    while (!session.closed && t.isAlive() && (!session.host.canSend() || session.rendering)) {
                        synchronized (session.drainLock) {
                            session.drainWaiting = true;
                            try {
                                session.drainLock.wait(100L);
                            } catch (Exception ie) {
                            }
                            session.drainWaiting = false;
                        }
                    }
                    int restSleep = delay - (int) (session.clock.nowMillisSynced() - start);
                    if (restSleep > 10 && !session.closed && t.isAlive()) {
                        Object waitObj = new Object();
                        synchronized (waitObj) {
                            try {
                                waitObj.wait(restSleep);
                            } catch (Exception ie) {
                            }
                        }
                    }
                }

                if (session.closed || !t.isAlive()) {
                    return;
                }
                if (!session.busy && session.host.isRealAlive()) {
                    if (session.dirtyTiles.length() > 0) {
                        session.sendPendingCursor();
                        continue;
                    }
                    synchronized (session.inputLock) {
                        session.awaitingInput = true;
                        while (session.awaitingInput && !session.closed && t.isAlive()
                                && session.pendingScript[0].length() <= 0) {
                            try {
                                session.inputLock.wait(1000L);
                            } catch (Exception ie) {
                                break;
                            }
                        }
                        session.awaitingInput = false;
                    }
                    if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                        continue;
                    }
                    return;
                }
                synchronized (session.inputLock) {
                    session.awaitingInput = true;
                    while (session.awaitingInput && !session.closed && t.isAlive()) {
                        try {
                            session.inputLock.wait(1000L);
                        } catch (Exception ie) {
                            break;
                        }
                    }
                    session.awaitingInput = false;
                }
                if (session.closed || !t.isAlive() && checkThreadAlive(session, proc, t)) {
                    break;
                }
            }
            return;
        }
        Logger.log("getImagesArray Thread already stopped: " + proc,
                session.options == null ? null : session.options.host);
        proc.ownerThread = null;
    }

    /**
     * Pump for compatibility mode. It shares the loop, keying and caching of pumpBin, but every
     * Eset/Cset goes into the script with an empty image slot. The newest bytes of each tile are
     * stored in tileImages under '_x_y', or '_1_1' for the full screen, and promoted tiles are
     * also queued in tileQueues for getTileData. Its drain wait also waits for the last tile
     * request channel to empty.
     */
    public static void pumpCompatibility(FrameProcessor proc, RdpSession2 session) {
        Thread t;
        if (!session.closed && (t = proc.ownerThread) != null) {
            proc.ownerThread = null;
            int[] sizeOut = new int[2];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int cpuId = session.sessionId;
            while (true) {
                sizeOut[0] = 0;

                if (session.cacheResetRequested) {
                    session.cacheResetRequested = false;
                    session.resetCache();
                }
                if (session.pendingScript[0].length() > 0) {
                    session.sendCommands(session.takeScript(null), false);
                }

                String repaint = proc.swapRegions("", false);
                int length = repaint.length();

                if (length == 0) {
                    if (!session.closed) {
                        if (!session.busy && session.host.canSend()) {
                            if (session.dirtyTiles.length() > 0) {
                                session.sendPendingCursor();
                                continue;
                            }
                            synchronized (session.inputLock) {
                                session.awaitingInput = true;
                                while (session.awaitingInput && !session.closed && t.isAlive()
                                        && session.pendingScript[0].length() <= 0) {
                                    try {
                                        session.inputLock.wait(1000L);
                                    } catch (Exception ie) {
                                        break;
                                    }
                                }
                                session.awaitingInput = false;
                            }
                            if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                                continue;
                            }
                            return;
                        }
                        synchronized (session.inputLock) {
                            session.awaitingInput = true;
                            while (session.awaitingInput && !session.closed && t.isAlive()) {
                                try {
                                    session.inputLock.wait(1000L);
                                } catch (Exception ie) {
                                    break;
                                }
                            }
                            session.awaitingInput = false;
                        }
                        if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                            continue;
                        }
                        return;
                    }
                    return;
                }
                String[] coords = null;
                try {
                    coords = repaint.substring(0, length - 1).replaceAll(":", "").split(",");
                } catch (Exception ie) {
                }

                String priority = "";
                int delay = -1;
                int coordCount = coords.length;
                String script = "";
                int count = 0;
                String[] frames = new String[coordCount];
                int[] regionStart = new int[coordCount];
                Object[] frameData = new Object[coordCount];
                String[] compressedRefs = new String[coordCount];
                int[] queuedFrames = new int[coordCount];

                sizeOut[1] = 0;

                try {
                    for (int k = 0; k < coordCount; ++k) {
                        int rx;
                        try {
                            rx = Integer.parseInt(coords[k]);
                        } catch (Exception ie) {
                            rx = 0;
                        }
                        String hash;
                        byte[] bytes;
                        if (rx > 0) {
                            rx <<= 2;
                            hash = WebSocketHandler.workers[cpuId]
                                    .encode(session.screen.getRegion(session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]), os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        } else {
                            hash = "";
                            WebSocketHandler.workers[cpuId].encode(
                                    session.screen.getRegion(0, 0, session.frameRects[2],
                                            session.frameRects[3]),
                                    os);
                            os.flush();
                            bytes = os.toByteArray();
                            os.reset();
                        }

                        frames[k] = hash;
                        regionStart[k] = rx;
                        frameData[k] = bytes;
                    }

                    for (int k = 0; k < coordCount; ++k) {
                        int rx = regionStart[k];
                        delay = -1;

                        if (rx > 0) {
                            int frame = rx / 4;
                            String hash = frames[k];
                            byte[] bytes = (byte[]) frameData[k];
                            int offset = bytes.length / 4 - 2;
                            String key = hash + (long) bytes[offset] + (long) bytes[offset << 1]
                                    + (long) bytes[offset * 3]
                                    + (long) bytes[offset * 3 + offset / 2];

                            if (!session.frameHashes[frame].equals(key)) {
                                try {
                                    delay = session.tileIndex.get(key).intValue();
                                } catch (NullPointerException npe) {
                                    delay = -1;
                                }
                                if (delay > 0) {
                                    String tmp = buildSetCursorScript(key,
                                            session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3]);
                                    script = script + tmp;
                                    session.accumulateBytes(tmp.length());
                                } else if (!session.slowMode && !session.throttled) {
                                    Object test;
                                    if ((test = session.tileHits.get(key)) != null) {
                                        int addPosition;
                                        if ((addPosition = ((Integer) test).intValue()) == 7) {
                                            queuedFrames[count] = k;
                                            count++;

                                            String tmp = session.buildEmptyEncodedSet(key, priority,
                                                    session.frameRects[rx],
                                                    session.frameRects[rx + 1],
                                                    session.frameRects[rx + 2],
                                                    session.frameRects[rx + 3]);
                                            script = script + tmp;
                                            // The key names the tile by its pixel origin. Example:
                                            // the tile at (98, 0) is '_98_0'.
                                            compressedRefs[k] = "_" + session.frameRects[rx] + "_" + session.frameRects[rx + 1];
                                            session.accumulateBytes(bytes.length + tmp.length());
                                            session.tileHits.remove(key);
                                            // Wrapping as byte[][] marks this frame for
                                            // sendBinaryBatch, which pushes it onto the queue for
                                            // its key.
                                            frameData[k] = new byte[][] { bytes };
                                        } else {
                                            addPosition++;
                                            queuedFrames[count] = k;
                                            count++;

                                            String tmp = buildEmptyCursorSet(
                                                    session.frameRects[rx],
                                                    session.frameRects[rx + 1],
                                                    session.frameRects[rx + 2],
                                                    session.frameRects[rx + 3],
                                                    priority);
                                            session.tileHits.put(key, addPosition);
                                            script = script + tmp;
                                            compressedRefs[k] = "_" + session.frameRects[rx] + "_"
                                                    + session.frameRects[rx + 1];
                                            session.accumulateBytes(bytes.length + tmp.length());
                                        }
                                    } else {
                                        queuedFrames[count] = k;
                                        count++;
                                        String tmp = buildEmptyCursorSet(
                                                session.frameRects[rx],
                                                session.frameRects[rx + 1],
                                                session.frameRects[rx + 2],
                                                session.frameRects[rx + 3],
                                                priority);
                                        session.tileHits.put(key, 1);
                                        script = script + tmp;
                                        compressedRefs[k] = "_" + session.frameRects[rx] + "_" + session.frameRects[rx + 1];
                                        session.accumulateBytes(bytes.length + tmp.length());
                                    }
                                } else {
                                    queuedFrames[count] = k;
                                    count++;
                                    String tmp = buildEmptyCursorSet(
                                            session.frameRects[rx],
                                            session.frameRects[rx + 1],
                                            session.frameRects[rx + 2],
                                            session.frameRects[rx + 3],
                                            priority);
                                    script = script + tmp;
                                    compressedRefs[k] = "_" + session.frameRects[rx] + "_" + session.frameRects[rx + 1];
                                    session.accumulateBytes(bytes.length + tmp.length());
                                }
                                session.frameHashes[frame] = key;

                                // Every changed tile overwrites its stored bytes, so a later
                                // request for that position gets the newest image.
                                if (session.tileImages != null) {
                                    try {
                                        session.tileImages.put(
                                                "_" + session.frameRects[rx] + "_" + session.frameRects[rx + 1],
                                                bytes);
                                    } catch (Exception ie) {
                                    }
                                }
                            }
                        } else {
                            byte[] bytes = (byte[]) frameData[k];
                            queuedFrames[count] = k;
                            count++;

                            // The full screen uses origin (1, 1) and key '_1_1' here, so it cannot
                            // collide with the '_0_0' key of the first tile.
                            String tmp = buildEmptyCursorSet(1, 1, session.frameRects[2],
                                    session.frameRects[3], priority);
                            script = script + tmp;
                            compressedRefs[k] = "_1_1";
                            session.accumulateBytes(bytes.length + tmp.length());

                            for (int j = 0; j < session.frameHashes.length; ++j) {
                                session.frameHashes[j] = "";
                            }

                            if (session.tileImages != null) {
                                try {
                                    session.tileImages.put("_1_1", bytes);
                                } catch (Exception ie) {
                                }
                            }
                        }
                    }
                    delay = 0;
                    sizeOut[1] = script.length();
                    if (sizeOut[1] > 0) {
                        if (session.pendingScript[0].length() > 0) {
                            script = session.takeScript(null) + script;
                        }

                        // Passes the script together with the wrapped frames so promoted tiles are
                        // queued before the browser sees the Eset that refers to them.
                        if (session.sendBinaryBatch(sizeOut, script, false, frameData,
                                queuedFrames, compressedRefs, count)) {
                            if (session.jitterLevel > 5) {
                                delay = 450;
                            } else if (session.slowMode) {
                                delay = 120;
                            } else if (session.dirtyTiles.length() < 50) {
                                delay = 70;
                            } else {
                                delay = 40;
                            }
                        }
                        if (sizeOut[0] > delay) {
                            delay = sizeOut[0];
                        }
                    } else if (session.pendingScript[0].length() > 0) {
                        session.sendCommands(session.takeScript(null), false);
                    }
                } catch (Throwable p4) {
                    // Unlike the other pumps, a failure in a batch is logged here.
                    Logger.log(p4);
                }

                if (sizeOut[1] > 0) {
                    long start = session.clock.nowMillisSynced();

                    if (session.waitSince > 0L) {
                        for (long waited = start - session.waitSince; waited < 20000L
                                && !session.closed && t.isAlive(); waited = session.clock.nowMillisSynced()
                                - session.waitSince) {
                            synchronized (session.drainLock) {
                                session.drainWaiting = true;
                                try {
                                    session.drainLock.wait(5000L);
                                } catch (Exception ie) {
                                }
                                session.drainWaiting = false;
                            }
                            if (session.waitSince < 1L) {
                                break;
                            }
                        }
                        session.waitSince = -1L;
                    }

                    // Leaves the loop only when the host can send, no sound is rendering and no
                    // open, undrained tile channel remains. A closed channel is forgotten on the
                    // spot, so it stops holding the loop.
                    while (!session.closed && t.isAlive()) {
                        if (session.host.canSend() && !session.rendering) {
                            // keep waiting while the last tile request channel still has output pending
                            Channel miniChannel;
                            boolean keepWaiting;
                            if ((miniChannel = session.channel) != null) {
                                if (!miniChannel.isOpen()) {
                                    session.channel = null;
                                    keepWaiting = false;
                                } else if (!((CgiPipeline) miniChannel.getPipeline()).isDrained()) {
                                    keepWaiting = true;
                                } else {
                                    keepWaiting = false;
                                }
                            } else {
                                keepWaiting = false;
                            }
                            if (!keepWaiting) {
                                break;
                            }
                        }
                        synchronized (session.drainLock) {
                            session.drainWaiting = true;
                            try {
                                session.drainLock.wait(100L);
                            } catch (Exception ie) {
                            }
                            session.drainWaiting = false;
                        }
                    }
                    int restSleep = delay - (int) (session.clock.nowMillisSynced() - start);
                    if (restSleep > 10 && !session.closed && t.isAlive()) {
                        Object waitObj = new Object();
                        synchronized (waitObj) {
                            try {
                                waitObj.wait(restSleep);
                            } catch (Exception ie) {
                            }
                        }
                    }
                }

                if (session.closed || !t.isAlive()) {
                    return;
                }
                if (!session.busy && session.host.isRealAlive()) {
                    if (session.dirtyTiles.length() > 0) {
                        session.sendPendingCursor();
                        continue;
                    }
                    synchronized (session.inputLock) {
                        session.awaitingInput = true;
                        while (session.awaitingInput && !session.closed && t.isAlive()
                                && session.pendingScript[0].length() <= 0) {
                            try {
                                session.inputLock.wait(1000L);
                            } catch (Exception ie) {
                                break;
                            }
                        }
                        session.awaitingInput = false;
                    }
                    if (!session.closed && (t.isAlive() || !checkThreadAlive(session, proc, t))) {
                        continue;
                    }
                    return;
                }
                synchronized (session.inputLock) {
                    session.awaitingInput = true;
                    while (session.awaitingInput && !session.closed && t.isAlive()) {
                        try {
                            session.inputLock.wait(1000L);
                        } catch (Exception ie) {
                            break;
                        }
                    }
                    session.awaitingInput = false;
                }
                if (session.closed || !t.isAlive() && checkThreadAlive(session, proc, t)) {
                    break;
                }
            }
            return;
        }
        Logger.log("getImagesArrayCompatibility Thread already stopped: " + proc,
                session.options == null ? null : session.options.host);
        proc.ownerThread = null;
    }

    /**
     * Sets up the tile grid, the transport mode, the processor and its thread, the initial browser
     * script and the byte-rate ceiling for a session of the given size. The order matters: the
     * mode checks must finish before the processor kind is picked, and pendingScript must be
     * filled before the processor thread starts and drains it.
     */
    public RdpSession2(int width, int height, ClientSession options) {
        super(width, height, options);

        if (this.cacheManager != null) {
            this.cacheManager.shutdown();
        }

        this.cacheManager = new CacheManager(options);

        int minFrames = 55;
        int maxFrames = 75;

        // frameRange 'low:high' overrides the tile count range of 55 to 75 only when both parse
        // and high is above low; for example '40:60'. A range that is empty, lacks a colon, starts
        // or ends with one is cleared, so the browser's setFrames receives an empty string.
        if (options.frameRange.length() > 0 && !options.frameRange.endsWith(":") && options.frameRange.indexOf(":") > 0) {
            int index = options.frameRange.indexOf(":");
            try {
                int low = Integer.parseInt(options.frameRange.substring(0, index));
                int high = Integer.parseInt(options.frameRange.substring(index + 1));
                if (high > low) {
                    minFrames = low;
                    maxFrames = high;
                }
            } catch (Exception e_2) {
            }
        } else {
            options.frameRange = "";
        }

        // Registers this object as the active surface and as the session's image session before
        // the grid is built.
        this.activeSurface = this;
        options.imageSession = this;

        this.legacyMode = options.settings.legacyMode;
        this.width = width;
        this.height = height;

        if (options.host != null) {
            this.host = options.host;
        }

        // Grid size rounds partial edge tiles up. Example: 800x600 at size 100 gives 8 by 6, so 48
        // tiles, which is below 55.
        int rl = this.width % this.frameSize;
        int tb = this.height % this.frameSize;

        this.framesPerRow = (this.width - rl + (rl != 0 ? this.frameSize : 0)) / this.frameSize;

        int rows = (this.height - tb + (tb != 0 ? this.frameSize : 0)) / this.frameSize;

        this.frameCount = this.framesPerRow * rows;
        Logger.log("Current depth: " + options.settings.colorDepth + ">" + this.width
                + ":" + this.height, options == null ? null : options.host);

        // grow or shrink the tile size until the tile count fits the range; stop after overshooting once
        boolean overshot = false;

        while (this.frameCount < minFrames || this.frameCount > maxFrames) {
            // Continuing the example: size 98 gives 9 by 7, so 63 tiles, inside the range, and the
            // loop ends. When a single step jumps across the whole range, one step back is taken
            // and the loop stops, so the result may lie outside the range.
            if (this.frameCount < minFrames) {
                this.frameSize -= 2;

                rl = this.width % this.frameSize;
                tb = this.height % this.frameSize;

                this.framesPerRow = (this.width - rl + (rl != 0 ? this.frameSize : 0)) / this.frameSize;

                rows = (this.height - tb + (tb != 0 ? this.frameSize : 0)) / this.frameSize;

                this.frameCount = this.framesPerRow * rows;
                if (!overshot) {
                    if (this.frameCount > maxFrames) {
                        overshot = true;
                    }
                    continue;
                }
            } else {
                if (this.frameCount <= maxFrames) {
                    continue;
                }

                this.frameSize += 2;

                rl = this.width % this.frameSize;
                tb = this.height % this.frameSize;

                this.framesPerRow = (this.width - rl + (rl != 0 ? this.frameSize : 0)) / this.frameSize;

                rows = (this.height - tb + (tb != 0 ? this.frameSize : 0)) / this.frameSize;

                this.frameCount = this.framesPerRow * rows;
                if (!overshot) {
                    if (this.frameCount < minFrames) {
                        overshot = true;
                    }
                    continue;
                }
            }

            break;
        }

        Logger.log("Frames: " + this.frameCount + " by size: "
                + this.frameSize, options == null ? null : options.host);
        // One slot more than the tile count, because tile numbers start at 1 and slot 0 stays
        // unused.
        this.frameHashes = new String[this.frameCount + 1];

        for (int a = 0; a < this.frameHashes.length; ++a) {
            this.frameHashes[a] = "";
        }

        // Entry 0 is the whole screen, used for full-screen sends.
        this.frameRects = new int[(this.frameCount + 1) << 2];
        this.frameRects[0] = 0;
        this.frameRects[1] = 0;
        this.frameRects[2] = this.width;
        this.frameRects[3] = this.height;

        int wa = this.width;
        int hb = this.height;
        int la = wa % this.frameSize;
        int lb = hb % this.frameSize;

        int frameWidth = (wa - la + (la != 0 ? this.frameSize : 0)) / this.frameSize;
        int frameHeight = (hb - lb + (lb != 0 ? this.frameSize : 0)) / this.frameSize;

        for (int a = 0; a < frameHeight; ++a) {
            for (int k = 0; k < frameWidth; ++k) {
                // Tile (column k, row a) gets number a*framesPerRow + k + 1, and its rectangle
                // starts at four times that.
                int q = (((a * this.framesPerRow + k) + 1) << 2);

                this.frameRects[q] = k * this.frameSize;
                this.frameRects[q + 1] = a * this.frameSize;
                // Edge tiles are cut to the leftover width or height. Example: 800 wide at size
                // 98, column 8 starts at 784 and is 16 pixels wide.
                this.frameRects[q + 2] = k * this.frameSize
                        + this.frameSize > this.width
                        ? la
                        : this.frameSize;
                this.frameRects[q + 3] = a * this.frameSize
                        + this.frameSize > this.height
                        ? lb
                        : this.frameSize;
            }
        }

        this.polling = options.settings.polling;
        if (this.polling) {
            Logger.log("Polling used!", options == null ? null : options.host);
        }

        this.canvasFlash = options.settings.canvasFlash;
        if (this.canvasFlash) {
            Logger.log("Canvas flash used!", options == null ? null : options.host);
        }

        this.creatorThread = Thread.currentThread();

        // Both cursor lists are padded to cursorCapacity, so setCursor and index can address
        // cursors 0 to 99 at once.
        this.cursorEditable = new ArrayList<Boolean>(100);
        this.cursorScripts = new ArrayList<String>(100);

        this.cursorEditable.ensureCapacity(this.cursorCapacity);
        this.cursorScripts.ensureCapacity(this.cursorCapacity);

        while (this.cursorEditable.size() != this.cursorCapacity) {
            this.cursorEditable.add(Boolean.FALSE);
        }

        while (this.cursorScripts.size() != this.cursorCapacity) {
            this.cursorScripts.add(new String(""));
        }

        // Starts from the configured transport, which the checks below can only switch off.
        this.binaryMode = options.settings.binarySocket;
        this.nativeMode = options.settings.nativeProtocol;

        options.deflater = new Deflater();

        // Compatibility mode forces plain script transport.
        if (options.compatibilityMode) {
            this.binaryMode = false;
            this.nativeMode = false;
            this.nativeBinary = false;

            Logger.log("Warning: binary compatibility mode activated!",
                    options == null ? null : options.host);
        }

        // XHR polling and flashsocket connections cannot carry binary frames, so binary and native
        // mode are dropped for them.
        if (this.binaryMode) {
            if (this.host != null && this.host instanceof XhrSession) {
                this.binaryMode = false;
                this.nativeMode = false;
                this.nativeBinary = false;

                Logger.log("Polling does not allow binary!",
                        options == null ? null : options.host);
            }

            Object attachment;
            String uri;
            // A flashsocket connection is recognised by the flashsocketPath in the URI of the HTTP
            // request attached to the host's channel.
            if (this.binaryMode && this.host != null && this.host.getContext() != null
                    && this.host.getContext().getChannel() != null
                    && (attachment = this.host.getContext().getChannel().getAttachment()) != null
                    && attachment instanceof HttpRequest
                    && (uri = ((HttpRequest) attachment).getUri()) != null
                    && uri.contains(WebSocketHandler.flashsocketPath)) {
                this.binaryMode = false;
                this.nativeMode = false;
                this.nativeBinary = false;

                Logger.log("Flashsocket does not allow binary!",
                        options == null ? null : options.host);
            }

            if (this.binaryMode) {
                Logger.log("Use binary web socket!",
                        options == null ? null : options.host);
            }

            // Native mode selects one compressor. MPPC is dropped when the server does not support
            // it or has it disabled. A non-zero zipLevel without MPPC gets a Deflater (-1 means
            // the default level); MPPC zeroes zipLevel.
            if (this.nativeMode) {
                if (ProxyServer.mppcUnsupported || ProxyServer.mppcDisabled) {
                    options.mppcCompression = false;
                }

                if (options.zipLevel != 0 && !options.mppcCompression) {
                    if (options.zipLevel == -1) {
                        options.deflater = new Deflater();
                    } else {
                        options.deflater = new Deflater(options.zipLevel);
                    }

                    Logger.log("Use native RDP JavaScript protocol with ZIP compression: "
                            + options.zipLevel,
                            options == null ? null : options.host);
                } else if (this.options.mppcCompression) {
                    options.zipLevel = 0;
                    Logger.log("Use native RDP JavaScript protocol with Ncrush/MPPC compression!",
                            options == null ? null : options.host);
                } else {
                    Logger.log("Use native RDP JavaScript protocol without compression!",
                            options == null ? null : options.host);
                }

                this.nativeBinary = true;
            } else {
                // Binary without native uses a Deflater at level 4.
                options.deflater = new Deflater(4);
            }
        }

        // The final choices are written back to the settings so other code sees what is really in
        // use.
        options.settings.binarySocket = this.binaryMode;
        options.settings.nativeProtocol = this.nativeMode;

        // The screen is prepared only outside native mode; any failure is ignored.
        if (!this.nativeMode) {
            try {
                this.screen.prepare();
            } catch (Throwable th) {
            }
        }
        this.sessionId = WebSocketHandler.nextWorkerIndex();

        String tabs = "1";
        String honors = "1";

        if (!this.options.tabsEnabled) {
            tabs = "0";
        }
        if (!this.options.settings.honorActKey) {
            honors = "0";
        }

        // First script the browser receives: native flag and colour depth, the frame range, tab
        // and key options, object names, modifier query, an optional initCursorPos and the startup
        // script, which is consumed here.
        this.pendingScript[0] = (this.nativeMode ? "W.setNative(true,"
                + options.settings.colorDepth + ");" : "W.setNative(false, "
                + options.settings.colorDepth + ");")
                + "W.setFrames('" + options.frameRange + "');W.setObjects("
                + tabs + ", " + honors
                + ", '" + options.objects[0]
                + "', '" + options.objects[1] + "');W.getModifierSettings(0);"
                + (options.initCursorPos ? "W.initCursorPos();" : "") + options.startupScript;

        options.startupScript = "";

        // Without initCursorPos in the startup script, it is added once to the deferred script
        // instead.
        if (!options.initCursorPos) {
            String xScript = "W.initCursorPos();";

            if (options.deferredScript.indexOf(xScript) == -1) {
                options.deferredScript = options.deferredScript + xScript;
            }
        }

        // Processor kind follows the transport: native or binary for binary sockets, and the array
        // or compatibility kind otherwise. Native also gets the client function set injected right
        // away.
        if (this.binaryMode) {
            if (this.nativeMode) {
                this.processor = new NativeFrameProcessor(this, this, "", false);
                this.injectFunctionSet();
            } else {
                options.channelMode = -1;
                this.processor = new BinaryFrameProcessor(this, this, "", false);
            }
        } else {
            options.channelMode = -1;
            if (!options.compatibilityMode) {
                this.processor = new ArrayFrameProcessor(this, this, "", false);
            } else {
                this.processor = new CompatibilityFrameProcessor(this, this, "", false);
            }
        }

        try {
            Thread p = new Thread(this.processor, ProxyServer.productName
                    + " RDP image/commands processor");
            // Native binary runs at Thread.MAX_PRIORITY (10), all others at normal priority (5).
            p.setPriority((this.binaryMode && this.nativeMode) ? 10 : 5);
            // The creating thread is stored as owner, and the pumps run only while it is alive.
            this.processor.ownerThread = Thread.currentThread();
            p.start();
        } catch (Throwable th) {
            Logger.log(
                    "Thread error23: "
                            + th.getMessage() + " " + th.toString(),
                    options == null ? null : options.host);
        }

        // maxspeed.bin holds the byte-rate ceiling as text. A number above 5000 with more than
        // three characters is used, for example 90000. Anything else makes the current value,
        // 130000 by default, be written back to the file.
        String speed = ChannelUtil.readFile(ProxyServer.configDir + "maxspeed.bin");
        boolean write = false;

        if (speed.length() > 3) {
            try {
                int vb = Integer.parseInt(speed);

                if (vb > 5000) {
                    this.maxBytesPerSecond = vb;
                    Logger.log(
                            "Max speed set: " + this.maxBytesPerSecond,
                            options == null ? null : options.host);
                } else {
                    write = true;
                }
            } catch (Exception e_3) {
                write = true;
            }
        } else {
            write = true;
        }
        if (write) {
            ChannelUtil.writeFile(
                    ProxyServer.configDir + "maxspeed.bin",
                    "" + (int) this.maxBytesPerSecond, true);
        }
    }

    /**
     * Moves jitterLevel by one step within 0 to 11, using two readings given by the caller and
     * whether input is active. If peopleCount lies between 5 and 14, the level rises when bytes
     * exceed 13 times it and input is active. Otherwise, if bytes lies between 5 and 14, the roles
     * swap. In every other case it falls while input is idle. Example: peopleCount 10 and bytes
     * 200 rise, since 130 is below 200.
     */
    public final void adjustJitter(int peopleCount, int bytes) {
        if (peopleCount < 15 && peopleCount > 4) {
            if (peopleCount * 13 < bytes) {
                if (this.inputHandler.activeInput == 1 && this.jitterLevel < 11) {
                    ++this.jitterLevel;
                }
            } else if (this.inputHandler.activeInput == 0 && this.jitterLevel > 0) {
                --this.jitterLevel;
            }
        } else if (bytes < 15 && bytes > 4) {
            if (bytes * 13 < peopleCount) {
                if (this.inputHandler.activeInput == 1 && this.jitterLevel < 11) {
                    ++this.jitterLevel;
                }
            } else if (this.inputHandler.activeInput == 0 && this.jitterLevel > 0) {
                --this.jitterLevel;
            }
        } else if (this.inputHandler.activeInput == 0 && this.jitterLevel > 0) {
            --this.jitterLevel;
        }
    }

    /**
     * Adds the tiles covered by a rectangle to dirtyTiles and, when a pump is parked and the host
     * can send, hands the list to the processor and wakes the pump at once. busy is held true
     * during the update, so the pumps do not take the list half-written.
     */
    public final void markDirtyRegion(int rx, int ry, int rw, int rh) {
        this.busy = true;

        int fs = this.frameSize;
        int regionRight = rx + rw;
        int regionBottom = ry + rh;
        int restLeft = rx % fs;
        int restTop = ry % fs;
        int restRight = regionRight % fs;
        int restBottom = regionBottom % fs;

        // Start tiles round down and end tiles round up, as exclusive bounds. Example at size 98
        // with 9 tiles per row: rectangle (100, 50, 50, 100) covers columns 1 to 1 and rows 0 to
        // 1, so tiles 2 and 11.
        int startTileX = (rx - restLeft) / fs;
        int startTileY = (ry - restTop) / fs;
        int endTileX = (regionRight - restRight + (restRight != 0 ? fs : 0)) / fs;
        int endTileY = (regionBottom - restBottom + (restBottom != 0 ? fs : 0)) / fs;

        String script;

        // The list is read with cursorLockState reset to 0, so the write below fails if the list
        // is taken in between.
        String myCursorUpdate = script = peekCursorUpdate(0);

        for (int y = startTileY; y < endTileY; ++y) {
            for (int x = startTileX; x < endTileX; ++x) {
                // The leading colon makes the duplicate check exact: ':2,' is not found inside
                // ':12,'.
                String attachScript = ":" + (y * this.framesPerRow + x + 1) + ",";
                if (script.indexOf(attachScript) < 0) {
                    script += attachScript;
                }
            }
        }

        // A full-screen marker ':0,' is kept as it is, because it already covers every tile.
        if (!this.dirtyTiles.equals(":0,") && !tryCursorUpdate(script, 0)) {
            int length = this.dirtyTiles.length();
            int previousLength = myCursorUpdate.length();
            // If the list was taken by a pump meanwhile and is now empty, only the tiles added by
            // this call are stored, since the older part has already been handed over.
            if (length == 0 && script.length() > previousLength) {
                setCursorUpdate(script.substring(previousLength));
            }
        }

        // The handoff and the wake happen under inputLock, so the parked pump finds the tiles in
        // the processor when it wakes.
        done: {
            if (this.host.canSend() && !this.closed && this.awaitingInput) {
                synchronized (this.inputLock) {
                    String tiles = setCursorUpdate(null);
                    this.processor.swapRegions(tiles, true);

                    if (!this.awaitingInput) {
                        break done;
                    }
                    this.awaitingInput = false;
                    this.busy = false;
                    try {
                        this.inputLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
                return;
            }
        }
        this.busy = false;
    }

    /**
     * Treats a repaint as a sign of calm: with no active input the jitter level drops one step
     * before the region is marked.
     */
    public final void repaintRegion(int rx, int ry, int rw, int rh) {
        if (this.jitterLevel > 0 && this.inputHandler.activeInput == 0) {
            --this.jitterLevel;
        }

        markDirtyRegion(rx, ry, rw, rh);
    }

    /**
     * Clears any hold. In native mode the given scripts are applied through the resize handler,
     * and then the session is refreshed with userInput as its session script.
     */
    public final void resetWithScripts(String userInput, String[] evaluate) {
        this.waitSince = -1L;
        if (this.nativeMode && this.processor != null) {
            try {
                this.options.resizeHandler.applyScripts(evaluate);
            } catch (Exception e_2) {
            }
        }
        refreshSession(userInput);
    }

    /**
     * Rebuilds the client state after a page refresh. In native mode it first blocks native frames
     * by setting resizePending, re-injects the function set and drops queued buffers. It then
     * rebuilds pendingScript and wakes everything. Native mode ends by clearing the queue again
     * and asking for a resize, whose completion clears resizePending.
     */
    public final void refreshSession(String script) {
        synchronized (this.refreshLock) {
            boolean xFunction = false;

            if (this.nativeMode && this.processor != null) {
                synchronized (this.resizeLock) {
                    this.resizePending = true;
                    this.injectFunctionSet();
                    this.processor.queue.clear();
                    takePending(0);
                    xFunction = true;
                }
            }

            // An empty script reuses the last session script; a non-empty one becomes the new last
            // one.
            if (script.length() == 0) {
                script = this.sessionName;
            } else {
                this.sessionName = script;
            }

            applySessionState(script);
            wakeAll();

            // Buffers queued while the state was rebuilt are dropped before the resize request.
            if (xFunction) {
                synchronized (this.resizeLock) {
                    this.processor.queue.clear();
                    takePending(0);
                }

                synchronized (this.resizeLock) {
                    this.processor.queue.clear();
                    takePending(0);
                }

                this.options.resizeHandler.requestResize(true);
                Logger.log("Request own resize after page refresh!",
                        this.options == null ? null : this.options.host);
            }
        }
    }

    /**
     * Frees cache state when tileHits passes 3000 keys, then moves dirtyTiles into the processor
     * for the pump to take on its next round.
     */
    private void sendPendingCursor() {
        try {
            if (this.tileHits.size() > 3000) {
                this.tileHits.clear();

                this.screen.image.flush();
                ProxyServer.cacheCleaner.clean();
            }
        } catch (Exception e) {
        }

        if (!this.closed) {
            try {
                String cursorUpdateScript = setCursorUpdate(null);
                this.processor.swapRegions(cursorUpdateScript, true);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Like sendPendingCursor, but acts only while a pump is parked, doing the handoff under
     * inputLock and waking that pump.
     */
    private void sendPendingCursorLocked() {
        try {
            if (this.tileHits.size() > 3000) {
                this.tileHits.clear();

                this.screen.image.flush();
                ProxyServer.cacheCleaner.clean();
            }
        } catch (Exception e) {
        }

        if (!this.closed && this.awaitingInput) {
            synchronized (this.inputLock) {
                String cursorUpdateScript = setCursorUpdate(null);
                this.processor.swapRegions(cursorUpdateScript, true);
                if (this.awaitingInput) {
                    this.awaitingInput = false;
                    try {
                        this.inputLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }
    }

    /**
     * Called after scripts are queued, so a parked pump is woken with the current dirty tiles; it
     * does nothing while markDirtyRegion is busy.
     */
    private void flushCursorIfWaiting() {
        synchronized (this.repaintLock) {
            if (this.awaitingInput && !this.busy) {
                sendPendingCursorLocked();
            }
        }
    }

    /**
     * Ends the session. It marks it closed so every wait loop stops, drops queued buffers, shuts
     * down the cache manager, wakes all waiters and discards the dirty list, and old then tears
     * down the rest.
     */
    public final void close() {
        this.closed = true;
        this.waitSince = -1L;
        if (this.processor != null && this.processor.queue != null) {
            try {
                this.processor.queue.clear();
            } catch (Exception e) {
            }
        }
        if (this.cacheManager != null) {
            this.cacheManager.shutdown();
        }
        wakeAll();

        setCursorUpdate(null);

        old(this);
    }

    /**
     * Sends PrepareClose, waits 1.5 s, then clears and nulls every cache map, the screen, the
     * processor and the cache manager, and finally nulls host. tileIndex is nulled here, so a
     * second call finds it null and does nothing. Failures during the teardown are ignored, but
     * waiters are still woken.
     */
    private static void old(RdpSession2 session) {
        if (session.tileIndex != null) {

            session.setResizePending(false);

            session.host.sendScript("W.PrepareClose();", false);

            Object obj = new Object();

            try {
                synchronized (obj) {
                    obj.wait(1500L);
                }
            } catch (Exception e) {
            }

            try {
                session.frameHashes = null;
                session.tileImages.clear();
                session.tileImages = null;

                session.tileHits.clear();
                session.tileIndex.clear();
                session.tileQueues.clear();
                session.cursorImages.clear();

                session.channel = null;
                session.tileIndex = null;
                session.tileHits = null;
                session.tileQueues = null;
                session.cursorImages = null;

                session.cursorEditable = null;

                session.screen.image.flush();
                session.screen = null;

                if (session.processor != null && session.processor.queue != null) {
                    try {
                        session.processor.queue.clear();
                    } catch (Exception e) {
                    }
                }
                session.processor.session = null;
                session.processor = null;

                if (session.cacheManager != null) {
                    session.cacheManager.shutdown();
                }
                session.cacheManager = null;
            } catch (Exception e) {
            }

            session.wakeAll();
            session.host = null;
        }
    }

    /**
     * Returns the dirty list and sets cursorLockState to 0, so a following tryCursorUpdate
     * succeeds only if no setCursorUpdate ran in between.
     */
    private String peekCursorUpdate(int reserved) {
        String tiles;
        synchronized (this.cursorStateLock) {
            this.cursorLockState = 0;
            tiles = this.dirtyTiles;
        }
        return tiles;
    }

    /**
     * With null it takes the list and leaves it empty; otherwise it replaces the list. Either way
     * cursorLockState becomes 1, which makes a concurrent tryCursorUpdate fail.
     */
    private String setCursorUpdate(String newUpdate) {
        synchronized (this.cursorStateLock) {
            this.cursorLockState = 1;
            if (newUpdate == null) {
                String old = this.dirtyTiles;
                this.dirtyTiles = "";
                return old;
            }
            this.dirtyTiles = newUpdate;
            return newUpdate;
        }
    }

    /**
     * Writes the list only while no setCursorUpdate has run since the last peek.
     */
    private boolean tryCursorUpdate(String newUpdate, int reserved) {
        synchronized (this.cursorStateLock) {
            if (this.cursorLockState != 0) {
                return false;
            }
            this.dirtyTiles = newUpdate;
            return true;
        }
    }

    /**
     * Asks the pumps to clear the client cache on their next round.
     */
    public final void requestCacheReset() {
        synchronized (this.cursorFlagLock) {
            this.cacheResetRequested = true;
        }
    }

    /**
     * Clears tileIndex and puts clearCache in front of the pending script, so the browser drops
     * its cache before it sees any new references.
     */
    private void resetCache() {
        this.tileIndex.clear();
        synchronized (this.pendingScript) {
            this.pendingScript[0] = "W.clearCache();" + this.pendingScript[0];
        }
    }

    /**
     * Rebuilds the full client setup into pendingScript, replacing whatever was queued. It
     * releases one held modifier key, clears the tile caches, builds the dimension and lock-key
     * scripts, copies the lock keys into the options, and concatenates login state, default
     * cursor, native flag, session script, all cursor definitions, current cursor, keys, extra
     * scripts and initCursorPos. Outside native mode the whole screen is then marked dirty.
     */
    private void applySessionState(String sessionSpecificScript) {
        synchronized (this.settingsLock) {
            // Only one modifier is released, with Shift taking precedence over Ctrl and Ctrl over
            // Alt.
            if (this.inputHandler.shiftDown) {
                this.inputHandler.sendKey(":.:Shift");
            } else if (this.inputHandler.ctrlDown) {
                this.inputHandler.sendKey(":.:Ctrl");
            } else if (this.inputHandler.altDown) {
                this.inputHandler.sendKey(":.:Alt");
            }

            // The browser is being rebuilt, so cached keys and queued tiles no longer match it.
            this.tileHits.clear();
            this.tileIndex.clear();
            this.tileQueues.clear();

            // dynDim is sent only outside native mode; it is true when dynamic size is on or
            // forced.
            String correctScript = (!this.nativeMode ? "W.dynDim("
                    + (!this.options.dynamicSize && !this.options.forceDynamicSize ? "false" : "true") + ",false);" : "")
                    + "W.shD(" + this.options.shadowState + ");"
                    + "W.resizeScreen(" + this.options.settings.screenLeft + ","
                    + this.options.settings.screenTop + ","
                    + this.options.settings.screenWidth + ","
                    + this.options.settings.screenHeight
                    + ",0," + this.options.settings.desktopWidth + ","
                    + this.options.settings.desktopHeight + ","
                    + this.options.settings.viewLeft + ","
                    + this.options.settings.viewTop + ","
                    + this.options.settings.scaleWidth + ","
                    + this.options.settings.scaleHeight + ","
                    + this.options.settings.zoom + ","
                    + this.options.settings.zoomX + ","
                    + this.options.settings.zoomY + ",0);";

            String tabsText = "1";
            String honoractKey = "1";
            String serverNumlockKey = "0";
            String serverCapslockKey = "0";

            if (!this.options.tabsEnabled) {
                tabsText = "0";
            }
            if (!this.options.settings.honorActKey) {
                honoractKey = "0";
            }
            if (this.options.keyState.numLock) {
                serverNumlockKey = "1";
            }
            if (this.options.keyState.capsLock) {
                serverCapslockKey = "1";
            }

            // The options' lock-key flags are synced to the current key state, so both sides start
            // from the same values.
            this.options.numLock = this.options.keyState.numLock;
            this.options.capsLock = this.options.keyState.capsLock;
            this.options.scrollLock = this.options.keyState.scrollLock;

            String lockScript = "W.numlInp(" + serverNumlockKey + ");W.capsInp("
                    + serverCapslockKey + ");";

            synchronized (this.pendingScript) {

                if (!this.options.initCursorPos) {
                    String xScript = "W.initCursorPos();";

                    if (this.options.deferredScript.indexOf(xScript) == -1) {
                        this.options.deferredScript = this.options.deferredScript + xScript;
                    }
                }

                // collectCursorScripts runs here while the pendingScript lock is held, so the
                // cursor definitions cannot be drained half-built.
                this.pendingScript[0] = (this.options.loginState > 0 ? "W.onRdpLogin(true, true);"
                        : "W.onRdpLogin(false, true);")
                        + (this.defaultCursorScript != null ? this.defaultCursorScript : "")
                        + (this.nativeMode ? "W.setNative(true,"
                                + this.options.settings.colorDepth + ");" : "W.setNative(false, "
                                + this.options.settings.colorDepth + ");")
                        + sessionSpecificScript
                        + this.initScript + correctScript
                        + "W.setFrames('"
                        + this.options.frameRange + "');W.setObjects(" + tabsText + ", "
                        + honoractKey + ", '"
                        + this.options.objects[0] + "', '"
                        + this.options.objects[1]
                        + "');W.recreatecursor();W.dummy();W.getModifierSettings(0);"
                        + collectCursorScripts(this) + "W.Cid(" + (this.cursorEditing ? 1 : 0) + ");W.Xset("
                        + this.currentCursor + ");" + lockScript
                        + this.options.keyScript + "W.actKeySet(\""
                        + this.options.actKey + "\");"
                        + this.extraScripts + "W.evalChDis();"
                        + (this.options.initCursorPos ? "W.initCursorPos();" : "");
            }

            // ':0,' makes the next pump round repaint the full screen.
            if (!this.nativeMode) {
                setCursorUpdate(":0,");
            }

            notifyWaiters();
        }
    }

    /**
     * Adds script to extraScripts unless it is already contained as a substring; returns whether
     * it was added. Added scripts are replayed on every applySessionState.
     */
    public final boolean addScriptOnce(String script) {
        synchronized (this.scriptLock) {
            if (this.extraScripts.indexOf(script) < 0) {
                this.extraScripts = this.extraScripts + script;
                return true;
            }
            return false;
        }
    }

    /**
     * Concatenates all stored cursor scripts plus the cursor style. cursorDirty is cleared under
     * the lock and checked again after release and under the lock. If a setCursor or
     * setCursorStyle raised it meanwhile, the collection starts over, so a change cannot slip
     * between two reads.
     */
    private static String collectCursorScripts(RdpSession2 session) {
        while (true) {
            String command = "";
            String style;
            synchronized (session.cursorLock) {
                session.cursorDirty = false;
                for (String cursorScript : session.cursorScripts) {
                    if (cursorScript != null) {
                        command += cursorScript;
                    }
                }

                style = session.cursorStyle;
            }

            if (session.cursorDirty) {
                Logger.log(
                        "Mouse cursor updated while refreshing 1",
                        session.options == null ? null : session.options.host);
                continue;
            }
            synchronized (session.cursorLock) {
                if (session.cursorDirty) {
                    Logger.log(
                            "Mouse cursor updated while refreshing 2",
                            session.options == null ? null : session.options.host);
                    continue;
                }
            }
            return command + style;
        }
    }

    /**
     * With includeCursor, queues a fresh default cursor definition and a repaint of it, then
     * returns. Otherwise, or if building failed, it puts the default cursor, all cursor
     * definitions and the current selection in front of the pending script and wakes the pump.
     */
    public final void refreshCursor(boolean includeCursor) {
        try {
            String[] cache;
            if (includeCursor && (cache = buildCursorImage()) != null) {
                takeScript("W.Kset_2(-2, '"
                        + cache[0] + "', " + cache[1] + ", " + cache[2]
                        + ");W.Oset_2(-2, 0);W.checkRepaintLastCursor(-2);");
                return;
            }
        } catch (Exception e_2) {
            Logger.log("Error: " + e_2.getMessage(),
                    this.options == null ? null : this.options.host);
        }

        synchronized (this.pendingScript) {
            if (!this.options.initCursorPos) {
                String xScript = "W.initCursorPos();";

                if (this.options.deferredScript.indexOf(xScript) == -1) {
                    this.options.deferredScript = this.options.deferredScript + xScript;
                }
            }

            // The cursor setup goes in front of the existing script, so later commands run against
            // the restored cursors.
            this.pendingScript[0] = (this.defaultCursorScript != null ? this.defaultCursorScript : "") + "W.recreatecursor();W.dummy();"
                    + collectCursorScripts(this) + "W.Cid(" + (this.cursorEditing ? 1 : 0) + ");W.Xset("
                    + this.currentCursor + ");" + this.pendingScript[0]
                    + (this.options.initCursorPos ? "W.initCursorPos();" : "");
        }

        notifyWaiters();
    }

    /**
     * Wakes a pump parked on drainLock and one parked on inputLock; each flag is checked again
     * under its lock and cleared before the notify.
     */
    private void notifyWaiters() {
        if (this.drainWaiting) {
            synchronized (this.drainLock) {
                if (this.drainWaiting) {
                    this.drainWaiting = false;
                    try {
                        this.drainLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }

        if (this.awaitingInput) {
            synchronized (this.inputLock) {
                if (this.awaitingInput) {
                    this.awaitingInput = false;
                    try {
                        this.inputLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }
    }

    /**
     * Wakes every kind of waiter: pumps parked for input, playSound waiting to send, and pumps
     * waiting for output to drain.
     */
    public final void wakeAll() {
        if (this.awaitingInput) {
            synchronized (this.inputLock) {
                if (this.awaitingInput) {
                    this.awaitingInput = false;
                    try {
                        this.inputLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }

        if (this.flushWaiting) {
            synchronized (this.flushLock) {
                if (this.flushWaiting) {
                    this.flushWaiting = false;
                    try {
                        this.flushLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }

        if (this.drainWaiting) {
            synchronized (this.drainLock) {
                if (this.drainWaiting) {
                    this.drainWaiting = false;
                    try {
                        this.drainLock.notifyAll();
                    } catch (Exception ie) {
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the tile grid for a new screen size with the current tile size, without searching
     * again. All last keys are cleared, so every tile counts as changed, and the inherited resized
     * hook is called last.
     */
    private void resizeFrames(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;

        int fs = this.frameSize;
        int rl = this.width % fs;
        int tb = this.height % fs;

        this.framesPerRow = (this.width - rl + (rl != 0 ? fs : 0)) / fs;

        int rows = (this.height - tb + (tb != 0 ? fs : 0)) / fs;

        this.frameCount = this.framesPerRow * rows;
        this.frameHashes = new String[this.frameCount + 1];

        for (int a = 0; a < this.frameHashes.length; ++a) {
            this.frameHashes[a] = "";
        }

        this.frameRects = new int[((this.frameCount + 1) << 2)];
        this.frameRects[0] = 0;
        this.frameRects[1] = 0;
        this.frameRects[2] = this.width;
        this.frameRects[3] = this.height;

        int wa = this.width;
        int hb = this.height;
        int la = wa % fs;
        int lb = hb % fs;

        int frameWidth = (wa - la + (la != 0 ? fs : 0)) / fs;
        int frameHeight = (hb - lb + (lb != 0 ? fs : 0)) / fs;

        for (int a = 0; a < frameHeight; ++a) {
            for (int k = 0; k < frameWidth; ++k) {
                int q = (((a * this.framesPerRow + k) + 1) << 2);

                this.frameRects[q] = k * fs;
                this.frameRects[q + 1] = a * fs;
                this.frameRects[q + 2] = k * fs + fs > wa ? la : fs;
                this.frameRects[q + 3] = a * fs + fs > hb ? lb : fs;
            }
        }

        resized(newWidth, newHeight);
    }

    /**
     * Applies a new desktop size. It waits up to 300 × 100 ms (30 s) for a pump to park, then
     * rebuilds the grid and sends or queues a resizeScreen script. Under the options' resize lock
     * it decides whether dimensions must be updated and may toggle shadowing. Returns false when
     * closed or on timeout; resizePending is cleared in both outcomes.
     */
    public final boolean resizeSession(int newWidth, int newHeight) {
        int sleeps = 0;

        DisplaySync.checkLockHeld(this.options);

        Object obj = new Object();

        int sleeps2 = 10;

        // awaitingInput or drainWaiting show that a pump is between batches, so the grid can
        // change without a batch using the old rectangles. A log line is written every 10 waits
        // after the tenth.
        for (; !this.awaitingInput && !this.drainWaiting && !this.closed && sleeps < 300; ++sleeps) {
            if (sleeps > sleeps2) {
                sleeps2 += 10;

                Logger.log("Wait for process to stop: " + sleeps,
                        this.options == null ? null : this.options.host);
            }

            try {
                synchronized (obj) {
                    obj.wait(100L);
                }
            } catch (Exception ie) {
            }
        }

        if (this.closed) {
            return false;
        }

        int shadowChange = 0;

        synchronized (this.resizeLock) {
            if (sleeps < 300) {

                // Dirty tiles of the old grid are dropped because their numbers no longer match.
                setCursorUpdate(null);

                resizeFrames(newWidth, newHeight);

                synchronized (this.pendingScript) {
                    // The resize script goes in front of the pending script.
                    String resizeTempScript = "W.resizeScreen("
                            + this.options.settings.screenLeft + ","
                            + this.options.settings.screenTop + ","
                            + this.options.settings.screenWidth + ","
                            + this.options.settings.screenHeight
                            + ",0," + newWidth + "," + newHeight + ","
                            + this.options.settings.viewLeft + ","
                            + this.options.settings.viewTop + ","
                            + this.options.settings.scaleWidth + ","
                            + this.options.settings.scaleHeight + ","
                            + this.options.settings.zoom + ","
                            + this.options.settings.zoomX + ","
                            + this.options.settings.zoomY
                            + ",0);" + this.pendingScript[0];

                    boolean updateDims = true;

                    synchronized (this.options.resizeLock) {

                        // Dimensions need no update when the screen itself changed, or when this
                        // resize count was already handled and acknowledged. In the second case, a
                        // repeat on the same connection may toggle shadowing.
                        if (this.options.screenChanged
                                || this.options.resizeCount == this.options.handledResizeCount && this.options.resizeAcknowledged) {
                            updateDims = false;
                            if (!this.options.screenChanged) {
                                if (this.options.shadowState != -1) {
                                    // A toggle needs a logged-in session with no shadow target and
                                    // no dynamic size, or shadowing already on. Starting saves the
                                    // lock keys and sets shadowChange 10; stopping restores them
                                    // and sets 11.
                                    if (this.options.loginState > 0 && this.options.shadowTarget.length() <= 0 && !this.options.dynamicSize
                                            || this.options.shadowState == 1) {
                                        if (this.options.shadowState == 0) {

                                            Logger.log("WARNING: same connection, shadowing by client: start shadowing?",
                                                    this.options == null ? null
                                                            : this.options.host);

                                            this.options.shadowState = 1;

                                            this.options.keyState.savedCapsLock = this.options.keyState.capsLock;
                                            this.options.keyState.savedNumLock = this.options.keyState.numLock;
                                            this.options.keyState.savedScrollLock = this.options.keyState.scrollLock;

                                            shadowChange = 10;
                                        } else if (this.options.shadowState == 1) {
                                            Logger.log("WARNING: same connection, shadowing by client: stop shadowing?",
                                                    this.options == null ? null
                                                            : this.options.host);

                                            this.options.shadowState = 0;

                                            this.options.keyState.capsLock = this.options.keyState.savedCapsLock;
                                            this.options.keyState.numLock = this.options.keyState.savedNumLock;
                                            this.options.keyState.scrollLock = this.options.keyState.savedScrollLock;

                                            shadowChange = 11;
                                        }
                                    }
                                } else {
                                    Logger.log("WARNING: same connection, shadowing by client, logged on? "
                                            + this.options.loginState,
                                            this.options == null ? null : this.options.host);
                                }
                            } else {
                                // A real screen change is reported to the event sink when events
                                // are enabled.
                                try {
                                    if (this.options != null
                                            && this.options.eventSink != null
                                            && this.options.eventsEnabled) {
                                        this.options.eventSink.send("Sscreenchanged", null);
                                    }
                                } catch (Exception e_2) {
                                }
                            }
                        }

                        // The resize is marked as handled, so a repeat with the same count is
                        // recognised.
                        this.options.screenChanged = false;
                        this.options.handledResizeCount = this.options.resizeCount;
                    }

                    // The shadow state goes first, so the browser knows it before it applies the
                    // new size.
                    resizeTempScript = "W.shD(" + this.options.shadowState + ");" + resizeTempScript;

                    // Native mode sends at once and asks the browser to refresh its dimensions,
                    // with the extra update only when needed. pendingFlush records that choice for
                    // acknowledgeResize.
                    if (this.nativeMode) {
                        this.sendCommands(resizeTempScript + "if(W.JWupdateAllDims) { "
                                + (updateDims ? "W.JWupdateAllDims(3);" : "")
                                + "W.JWupdateAllDims(1); }", false);

                        synchronized (this.options.resizeLock) {
                            this.pendingFlush = updateDims;
                        }
                    } else {
                        // Script mode leaves the script for the pump, which sends it before its
                        // next batch.
                        this.pendingScript[0] = resizeTempScript;
                    }
                }
            }
            this.resizePending = false;
        }

        // Script mode, or a shadow toggle, wakes the pump so the change goes out without waiting.
        if (sleeps < 300) {
            if (shadowChange > 0 || !this.nativeMode) {
                wakeAll();
            }
            return true;
        }
        return false;
    }

    /**
     * Resends the resizeScreen script for a size after a retry, with 1 as its last argument, and
     * clears screenChanged. Unlike resizeSession it keeps the tile grid and the dirty list. It
     * uses the same 30 s wait for a parked pump and the same return values.
     */
    protected final boolean resizeSessionOnRetry(int newWidth, int newHeight) {
        int sleeps = 0;

        DisplaySync.checkLockHeld(this.options);

        Object obj = new Object();

        for (; !this.awaitingInput && !this.drainWaiting && !this.closed && sleeps < 300; ++sleeps) {
            if (sleeps > 10) {
                Logger.log("Wait for process to stop OnRet: " + sleeps,
                        this.options == null ? null : this.options.host);
            }

            try {
                synchronized (obj) {
                    obj.wait(100L);
                }
            } catch (Exception ie) {
            }
        }

        if (this.closed) {
            return false;
        }

        synchronized (this.resizeLock) {
            if (sleeps < 300) {

                synchronized (this.pendingScript) {
                    String tempScript = "W.resizeScreen("
                            + this.options.settings.screenLeft + ","
                            + this.options.settings.screenTop + ","
                            + this.options.settings.screenWidth + ","
                            + this.options.settings.screenHeight
                            + ",0," + newWidth + "," + newHeight + ","
                            + this.options.settings.viewLeft + ","
                            + this.options.settings.viewTop + ","
                            + this.options.settings.scaleWidth + ","
                            + this.options.settings.scaleHeight + ","
                            + this.options.settings.zoom + ","
                            + this.options.settings.zoomX + ","
                            + this.options.settings.zoomY
                            + ",1);" + this.pendingScript[0];

                    synchronized (this.options.resizeLock) {

                        if (this.options.screenChanged) {
                            this.options.screenChanged = false;
                        }
                    }

                    if (this.nativeMode) {
                        this.sendCommands(tempScript, false);
                    } else {
                        this.pendingScript[0] = tempScript;
                    }
                }
            }
            this.resizePending = false;
        }

        if (sleeps < 300) {
            if (!this.nativeMode) {
                wakeAll();
            }
            return true;
        }
        return false;
    }

    /**
     * Sets resizePending under resizeLock; old uses it to release the native drop state on close.
     */
    public final void setResizePending(boolean ev) {
        synchronized (this.resizeLock) {
            this.resizePending = ev;
        }
    }

    /**
     * Reads resizePending under resizeLock, so it is ordered with the queue clears in
     * refreshSession and the resize methods.
     */
    private boolean isResizePending() {
        boolean pending;
        synchronized (this.resizeLock) {
            pending = this.resizePending;
        }
        return pending;
    }

    /**
     * Stores the style appended after all cursor definitions. cursorDirty is raised before and
     * inside the lock, so a running collectCursorScripts starts over.
     */
    public final void setCursorStyle(String cursor) {
        this.cursorDirty = true;
        synchronized (this.cursorLock) {
            this.cursorDirty = true;
            this.cursorStyle = cursor;
        }
    }

    /**
     * Native mode only: sends, at once and ahead of any queued script, a self-running client
     * script that sets up the native function set. If neither functionSetJW nor JWupdateAllDims
     * exists, it decodes and inflates code stored in the preloaded menu entries, runs it, creates
     * functionSetJW with the zip level and keyboard layout, and deletes it. If JWupdateAllDims
     * exists, it refreshes the dimensions instead.
     */
    private void injectFunctionSet() {
        if (this.host != null && this.nativeMode) {
            String command = "";

            command += "(function() { ";

            command += " \"use strict\"; ";
            command += " try { ";

            command += "  if(!W.functionSetJW && !W.JWupdateAllDims) { ";
            command += "    var deme = W.base64_decode_dec(W.preloadMenu[\""
                    + imageDir + "stop\"].substring(22)); ";
            command += "    var blank = W.base64_decode_dec(W.preloadMenu[\""
                    + imageDir + "bl" + "ank\"].substring(22)).length; ";
            command += "    deme = deme.substring(blank); ";
            command += "    deme = (W.ZipPako()).inflate(deme, {to:\"string\"}); ";

            // The layout is KeyboardLayout.code unless the layout is fixed, in which case 512 is
            // sent.
            command += "    new Function(\"W\", deme)(W); if(W.functionSetJW) { new W.functionSetJW("
                    + this.options.zipLevel + ", \""
                    + (!this.options.fixedLayout ? KeyboardLayout.code : 512)
                    + "\", W); try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } } ";

            command += "  } else if(W.JWupdateAllDims) { ";
            command += "    W.JWupdateAllDims(3); W.JWupdateAllDims(1); W.JWupdateAllDims(2); ";

            command += "  } else if(W.functionSetJW && !W.JWupdateAllDims) { new W.functionSetJW("
                    + this.options.zipLevel + ", \""
                    + (!this.options.fixedLayout ? KeyboardLayout.code : 512)
                    + "\", W); try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } }";

            command += " } catch(es) { } ";

            command += "})(); ";

            // The script is sent base64-encoded in UTF-8 and decoded by the browser before
            // running; if encoding throws, the plain text is sent.
            try {
                command = Base64.encode(command.getBytes("UTF-8"));
                command = "eval('function F(){'+W.base64_decode('"
                        + command + "')+'};F;')();";
            } catch (Exception e) {
            }

            // Sending while holding the pendingScript lock keeps takeScript and appends from
            // running during this send.
            synchronized (this.pendingScript) {
                this.host.sendScript(command, false);
            }
        }
    }

    /**
     * Wraps image bytes and a command into a host buffer without queueing it.
     */
    public final ChannelBuffer encodeBinary(byte[] image, String command) {
        return this.host.sendBytes(image, command);
    }

    /**
     * Like encodeBinary for several frames, built by host.sendChunks.
     */
    public final ChannelBuffer encodeBinaryList(byte[][] frames, String command) {
        return this.host.sendChunks(frames, command);
    }

    /**
     * Native mode only: queues a one-byte payload of value 1, compressed when compressFor returns
     * a result, with the N_RdpRESET command. It counts one byte and goes through queueBinary, so
     * it is dropped during a pending resize.
     */
    public final void resetRdp() {
        if (this.host != null && this.nativeMode) {
            byte[] bd = {1};

            try {
                byte[] z = ClientSession.compressFor(bd, this.options);
                if (z != null) {
                    bd = z;
                }
            } catch (Exception ie) {
            }

            this.queueBinary(bd, "W.N_RdpRESET();", 1);
        }
    }
}
