/*
 * Handles the channel keyed "rdpdr" for one ClientSession. Packets given to queuePacket go onto a
 * concurrent queue; the first call starts a worker thread whose run loop drains the queue through
 * emit, and emit dispatches on each packet's first four bytes. emit answers the server's announce
 * and capability messages and sends the list of registered PrintDriver devices with their printer
 * blobs. It also turns device I/O requests into calls on the addressed PrintDriver or
 * DriveRedirect and replies with a completion packet. Printer cache messages keep
 * session.printerBlobs, the FilePrinter pdfData copies and Base64-named files under the
 * application's printer directory in step. The queue, the busy, waiting and closing flags, the
 * device array and the session are shared by the sending thread, the worker and dispose, which
 * stops the worker by setting closing and waking it.
 */
package app.file.sync;

import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.codec.Base64;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;
import app.imaging.HeapByteBuffer;
import app.stream.Channel2;
import app.stream.Emitter;
import rdp.dynamicchannel.display.DisplayChannel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Gets packet sending and the inherited buffers from Channel2, implements Emitter through emit and
 * Runnable through run. run is the body of the single worker thread that queuePacket starts, and
 * the instance stays tied to its ClientSession until dispose sets session to null.
 */
public final class RdpdrChannel extends Channel2 implements Emitter, Runnable
  {
    /** The unicode flag. */
    private boolean unicodeFlag = ProxyServer.defaultUnicode;

    /** The client id. */
    public volatile String clientId = "";

    /** The printer dir. */
    private String printerDir = null;

    /** The device count. */
    public volatile int deviceCount = 0;

    /** The devices. */
    public PrintDriver devices[] = new PrintDriver[16];

    /** The closing. */
    private volatile boolean closing = false;

    /** The waiting. */
    private volatile boolean waiting = false;

    /** The thread started. */
    private volatile boolean threadStarted = false;

    /** The busy. */
    public volatile boolean busy = false;

    /** Set once the client id confirm is sent for the server announce; cleared by reset. */
    public volatile boolean confirmed = false;

    /** The packet queue. */
    private ConcurrentLinkedQueue<ByteCursor> packetQueue = new ConcurrentLinkedQueue<ByteCursor>();

    /** The channel thread. */
    private Thread channelThread = null;

    /** The wait lock. */
    private Object waitLock = new Object();

    /** The session id. */
    private int sessionId = 0;

    /** The device count box. */
    private int deviceCountBox[] = new int[1];

    /** The scratch ints. */
    private int scratchInts[] = new int[1];

    /** The read buffer. */
    private byte readBuffer[] = new byte[4096];

    /** The write buffer. */
    private byte writeBuffer[] = new byte[4116];

    /** The packet buffer. */
    private byte packetBuffer[] = new byte[1024];

    /**
     * Instantiates a new rdpdr channel.
     *
     * @param sh the sh
     * @param clientId the client id
     */
    public RdpdrChannel(ClientSession sh, String clientId)
      {
        // session is also assigned directly here; dispose later sets it to null, and every null
        // check on session in this class treats that as the end of the channel's life.
        super(sh);
        session = sh;
        this.clientId = clientId;
        // The display channel postpones monitor changes while this channel has queued requests.
        if (sh != null)
          {
            // Registers this channel on the session's rdpdr state and exposes packetQueue itself
            // (the same reference, cast to a raw Collection) as pendingRequests, so what the
            // session sees there shrinks as run drains the queue.
            sh.rdpdrState.rdpdr = this;
            sh.pendingRequests = (Collection) packetQueue;
          }
      }

    /**
     * Gets the type.
     *
     * @return the type
     */
    @Override
    public final int getType()
      {
        return -1065353216;
      }

    /**
     * Gets the key.
     *
     * @return the key
     */
    @Override
    public final String getKey()
      {
        return "rdpdr";
      }

    /**
     * Reset.
     *
     * {@inheritDoc}
     */
    @Override
    public final void reset()
      {
        // session is copied to a local so a concurrent dispose that nulls the field between the
        // checks below cannot change the object used.
        ClientSession cc = session;

        if (cc != null)
          {
            try
              {
                // Any failure while disposing the script listener is swallowed, so a missing
                // scriptHost or listener does not stop the rest of the reset.
                cc.scriptHost.listener.dispose();
              }
            catch (Exception e)
              {
              }
            // Once the open handles are forgotten, a later select request finds no key to remove,
            // so busy is not cleared on that path; it is cleared at the end of this method
            // instead.
            if (cc.openHandles != null)
              cc.openHandles.clear();
          }

        // Packets that run has not polled yet are dropped without being emitted.
        if (packetQueue != null)
          packetQueue.clear();

        // pendingData belongs to Channel2; it is recycled and then set to null so a second reset
        // does not recycle it again.
        if (pendingData != null)
          {
            pendingData.recycle();
            pendingData = null;
          }

        // Each registered device is flushed; an exception from one device is swallowed so the
        // remaining devices are still flushed.
        for (int i = 0; i < deviceCount; i++)
          if (devices[i] != null)
            try
              {
                devices[i].flush();
              }
            catch (Exception e)
              {
              }

        // busy and confirmed return to false so the next announce starts over; reset2 then runs
        // the Channel2 part of the reset.
        busy = false;
        confirmed = false;
        reset2();
      }

    /**
     * Dispose.
     *
     * {@inheritDoc}
     */
    @Override
    public final void dispose()
      {
        // closing is set first so a worker that wakes from its wait sees it, skips the sender
        // check and takes the shutdown path. run calls dispose itself on the way out, so dispose
        // runs a second time; by then session is null and the device count is zero, so the loops
        // do nothing.
        closing = true;
        // The session is captured before reset and before the field is cleared, so the listener
        // can still be reached below.
        ClientSession cc = session;
        reset();
        dispose2();

        // The unsynchronized read avoids taking waitLock when no worker is waiting; the second
        // read inside the lock lets only one caller reset waiting and notify.
        if (waiting)
          synchronized (waitLock)
            {
              if (waiting)
                {
                  waiting = false;

                  try
                    {
                      waitLock.notifyAll();
                    }
                  catch (Exception e)
                    {
                    }
                }
            }

        // Devices are reset and their slots nulled; a reset that throws leaves that slot in place
        // and the loop goes on.
        if (devices != null)
          for (int i = 0; i < deviceCount; i++)
            if (devices[i] != null)
              try
                {
                  devices[i].reset();
                  devices[i] = null;
                }
              catch (Exception e)
                {
                }
        if (cc != null)
          try
            {
              // The listener is disposed again with errors ignored, as reset already did, since
              // reset may have failed before reaching it.
              cc.scriptHost.listener.dispose();
            }
          catch (Exception e)
            {
            }
        // buffer is an inherited Channel2 field; clearing it drops this channel's reference to it.
        buffer = null;

        // The array is replaced under the monitor of the old array, the same object addDevice and
        // sendDeviceList lock, so they see either the old array with its count or the one-slot
        // array with count zero.
        if (devices != null)
          synchronized (devices)
            {
              deviceCount = 0;
              devices = new PrintDriver[1];
            }
        // With session null, queuePacket refuses new packets and the log calls fall back to a null
        // sink.
        session = null;
      }

    /**
     * Run.
     *
     * {@inheritDoc}
     */
    @Override
    public final void run()
      {
        Thread thr;

        // channelThread holds the thread that made the first queuePacket call. It is read once
        // into thr and the field is cleared, so a second entry into run finds null and returns at
        // once.
        if (closing || ((thr = channelThread) == null))
          {
            Logger.log(
                new StringBuilder("rdpdrChannel Thread already stopped: ").append(this)
                    .toString(), session == null ? null : session.logSink);
            channelThread = null;

            return;
          }

        channelThread = null;
        // intermediateDone counts finished packets polled so far. While it is not zero, polling an
        // unfinished packet never clears busy.
        int intermediateDone = 0;

        while (true)
          {
            // Only an empty queue leads to waiting or shutdown; while packets remain, the loop
            // polls them without blocking.
            if (packetQueue.isEmpty())
              {
                // shutDown starts true and is cleared only when the queue has refilled, so every
                // path that finds no new work ends in dispose.
                boolean shutDown = true;

                // a monitor layout held back while requests were queued goes out now
                if ((session != null) && session.monitorChangePending && (session.displayChannel != null))
                  ((DisplayChannel) session.displayChannel).flushPending(1);

                // When closing is already set, both waits are skipped and the loop goes straight
                // to dispose.
                if (!closing)
                  {
                    boolean senderGone = false;

                    // the thread that queued the packets is gone: give it a last chance
                    if (!thr.isAlive())
                      {
                        // The wait is capped at 4000 ms so a dead sender cannot keep the worker
                        // alive indefinitely; queuePacket or dispose may wake it early through
                        // notifyAll.
                        synchronized (waitLock)
                          {
                            waiting = true;

                            try
                              {
                                waitLock.wait(4000L);
                              }
                            catch (Exception e)
                              {
                              }

                            waiting = false;
                          }

                        // If dispose did not run during the wait, the sender counts as gone and
                        // shutDown stays true. If dispose did run, the ten-second wait below still
                        // happens once before the next pass sees closing.
                        if (!closing)
                          {
                            Logger.log(
                                new StringBuilder("rdpdrChannel Thread stopped unexpectively: ")
                                    .append(this).toString(),
                                session == null ? null : session.logSink);
                            senderGone = true;
                          }
                      }

                    // The queue is rechecked while holding waitLock, which queuePacket also takes
                    // before notifying. The wait is capped at 10000 ms, after which the loop
                    // rechecks everything.
                    if (!senderGone)
                      synchronized (waitLock)
                        {
                          if (packetQueue.isEmpty())
                            {
                              waiting = true;

                              try
                                {
                                  waitLock.wait(10000L);
                                }
                              catch (Exception e)
                                {
                                }

                              waiting = false;
                              // continue goes back to the top, so the queue, closing and the
                              // sender's liveness are all checked again after every wake or
                              // timeout.
                              continue;
                            }

                          // Packets arrived between the empty check and taking the lock; the
                          // worker keeps going and this is the only place the finished-packet
                          // count is reset.
                          waiting = false;
                          intermediateDone = 0;
                          shutDown = false;
                        }
                  }

                // Reached when closing is set or the sender is gone; an exception from dispose is
                // swallowed so the thread still returns.
                if (shutDown)
                  {
                    try
                      {
                        dispose();
                      }
                    catch (Exception e)
                      {
                      }

                    return;
                  }
              }

            ByteCursor pack = null;

            // poll can return null if reset cleared the queue in between; that pass simply loops
            // again.
            if ((pack = packetQueue.poll()) != null)
              {
                // Example: the queue holds a finished packet F and then an unfinished one U.
                // Polling F sets busy and makes intermediateDone 1. Polling U as the last entry
                // leaves busy true, because busy is cleared here only when an unfinished packet is
                // last and no finished packet has been counted.
                if (pack.isFinished())
                  {
                    intermediateDone ++;
                    busy = true;
                  }
                else if ((packetQueue.isEmpty()) &&
                    (intermediateDone == 0))
                  busy = false;

                try
                  {
                    // Within this class emit is called only from this worker, which is why it can
                    // reuse scratchInts, readBuffer, writeBuffer and packetBuffer without locking.
                    // An exception is logged twice (message, then stack) and the loop moves on to
                    // the next packet.
                    emit(pack);
                  }
                catch (Exception e)
                  {
                    Logger.log(new StringBuilder("Error in rdpdr: ")
                        .append(e.getMessage())
                        .append(" ").append(e.toString()).toString(),
                        session == null ? null : session.logSink);
                    Logger.log(e,
                        session == null ? null : session.logSink);
                  }
              }
          }
      }

    /**
     * Queue packet.
     *
     * @param packetcursor the packetcursor
     * {@inheritDoc}
     */
    @Override
    public final void queuePacket(ByteCursor packetcursor)
      {
        // A null session means dispose has run, so the packet is dropped without starting or
        // waking the worker.
        if ((packetQueue == null) || (session == null))
          return;

        // The packet is added before any wake-up, so a woken worker finds it when it rechecks the
        // queue.
        packetQueue.add(packetcursor);

        // Only a worker that has marked itself as waiting is notified; otherwise, if no worker was
        // started yet, this first packet starts one.
        if (waiting)
          synchronized (waitLock)
            {
              if (waiting)
                {
                  waiting = false;

                  try
                    {
                      waitLock.notifyAll();
                    }
                  catch (Exception e)
                    {
                    }
                }
            }
        else if (!threadStarted)
          synchronized (this)
            {
              // threadStarted is checked again inside synchronized(this) so two callers racing on
              // the first packet start only one thread.
              if (threadStarted)
                return;

              threadStarted = true;

              try
                {
                  Thread xc = new Thread(this,
                      new StringBuilder(ProxyServer.serviceName)
                          .append(" rdpdr channel thread").toString());
                  // channelThread is set before start so run can read it. It records the calling
                  // thread, and run treats that thread's death as the end of input.
                  channelThread = Thread.currentThread();
                  xc.start();
                }
              catch (Throwable e)
                {
                  // If creating or starting the thread throws, threadStarted stays true, so later
                  // calls neither retry the start nor find a worker to wake.
                  Logger.log(new StringBuilder("Thread error29: ")
                      .append(e.getMessage()).append(" ")
                      .append(e.toString()).toString(),
                      session == null ? null : session.logSink);
                }
            }
      }

    /**
     * Emit.
     *
     * @param bb the bb
     * {@inheritDoc}
     */
    @Override
    public final void emit(ByteCursor bb)
      {
        // The four leading bytes are read as unsigned values; the first pair chooses between the
        // two message groups below and the second pair picks the message within a group.
        int rdpr[] = new int[4];
        rdpr[0] = bb.readUByte();
        rdpr[1] = bb.readUByte();
        rdpr[2] = bb.readUByte();
        rdpr[3] = bb.readUByte();

        if ((rdpr[0] == 114) && (rdpr[1] == 68))
          {
            if ((rdpr[2] == 82) && (rdpr[3] == 73))
              {
                // device I/O request
                int ioStatus[] = scratchInts;
                // ioStatus is the shared scratch slot that open and read fill with a count. It is
                // zeroed for every request because several branches send ioStatus[0] without
                // setting it.
                ioStatus[0] = 0;
                String path = "";
                // status starts at a fixed failure code, so a request no case handles is still
                // answered with that code.
                int status = -1073741808;
                // out writes into the reused 1024-byte packetBuffer by default; the read and
                // device-control branches release it and put their own buffer in its place.
                HeapByteBuffer out = new HeapByteBuffer(packetBuffer, 0, 1024);
                // Five little-endian ints follow the header in this order: device id, file id,
                // completion id, major function, minor function.
                int deviceId = bb.readIntLE();
                int fileId = bb.readIntLE();
                int completionId = bb.readIntLE();
                int majorFunction = bb.readIntLE();
                int minorFunction = bb.readIntLE();
                PrintDriver dev = null;

                // deviceId must lie within both the array length and deviceCount and name a
                // non-null slot; anything else goes to the else branch below, which replies with a
                // fixed error status.
                if ((devices != null) && (deviceId >= 0) &&
                    (deviceId < devices.length) && (deviceId < deviceCount) &&
                    ((dev = devices[deviceId]) != null))
                  {
                    int sendLen = 0;

                    // Only device widths 1, 2, 4 and 8 are served; other widths are logged and get
                    // no completion reply.
                    switch (dev.getWidth())
                      {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                          switch (majorFunction)
                            {
                              case 0:
                                {
                                  // Fields are read in this order: access (big-endian), 8 skipped
                                  // bytes, one ignored int, share access, disposition, options,
                                  // then the path length in bytes.
                                  int desiredAccess = bb.readIntBE();
                                  bb.advance(8);
                                  bb.readIntLE();
                                  int sharedAccess = bb.readIntLE();
                                  int createDisposition = bb.readIntLE();
                                  int createOptions = bb.readIntLE();
                                  int pathLen;

                                  // An odd byte count is reduced by one so the path holds whole
                                  // UTF-16 units; for example 11 becomes 10, which gives 5
                                  // characters.
                                  if (((pathLen = bb.readIntLE()) > 0) && ((pathLen % 2) != 0))
                                    pathLen--;

                                  // Paths of up to 510 bytes (255 characters) are read as
                                  // declared.
                                  if ((pathLen > 0) && ((pathLen / 2) < 256))
                                    {
                                      char chars[] = new char[pathLen / 2];
                                      // readUnicodeString returns the raw bytes and fills chars
                                      // with the first byte of each pair. Decoding the raw bytes
                                      // as UTF-16LE is preferred, and the char copy is used only
                                      // if that decoding throws.
                                      byte raw[] = readUnicodeString(bb, chars, pathLen);

                                      try
                                        {
                                          path = new String(raw, "UTF-16LE").trim();
                                        }
                                      catch (Exception e)
                                        {
                                          path = new String(chars).trim();
                                        }
                                    }
                                  else if (pathLen > 0)
                                    {
                                      // clamp the length to what is left in the packet
                                      if (pathLen > (bb.getSize() - bb.getPosition()))
                                        {
                                          // Example: a declared 600 bytes with 300 left gives 300;
                                          // with 301 left it gives 300 after the odd byte is
                                          // dropped; with 580 left it gives 510. A declared length
                                          // that fits in what is left is read in full.
                                          pathLen = 510;

                                          if ((510 > (bb.getSize() - bb.getPosition())) &&
                                              ((pathLen = bb.getSize() - bb.getPosition()) > 1) &&
                                              ((pathLen % 2) != 0))
                                            pathLen--;
                                        }

                                      char chars[] = new char[pathLen / 2];
                                      byte raw[] = readUnicodeString(bb, chars, pathLen);

                                      try
                                        {
                                          path = new String(raw, "UTF-16LE").trim();
                                        }
                                      catch (Exception e)
                                        {
                                          path = new String(chars).trim();
                                        }
                                    }

                                  // open receives the device id rather than the file id. It
                                  // returns the status and may set ioStatus[0], and the reply
                                  // always carries one zero byte.
                                  status = dev.open(deviceId, desiredAccess, sharedAccess,
                                      createDisposition, createOptions, path, ioStatus);
                                  sendLen = 1;
                                  out.writeByte(0);
                                  break;
                                }
                              case 2:
                                {
                                  // select is given the file id, and its status goes back with a
                                  // one-byte payload.
                                  status = dev.select(fileId);
                                  sendLen = 1;
                                  out.writeByte(0);
                                  ClientSession cc;

                                  // The key has the form "deviceId_fileId", the same form write
                                  // stores on success, so only handles that received data are
                                  // tracked. When the last tracked handle is removed, busy is
                                  // cleared and a pending closeWhenPrinted request is acted on.
                                  if (((cc = session) != null) && (cc.openHandles != null) &&
                                      (cc.openHandles.remove(deviceId + "_" + String.valueOf(fileId)) != null) &&
                                      cc.openHandles.isEmpty())
                                    {
                                      busy = false;

                                      if (cc.closeWhenPrinted)
                                        {
                                          // With no display channel there is nothing to close, so
                                          // the request and its time are dropped. This break
                                          // leaves the major-function switch, and the completion
                                          // is still sent.
                                          if (cc.displayChannel == null)
                                            {
                                              cc.closeWhenPrinted = false;
                                              cc.closeRequestTime = 0L;
                                              break;
                                            }

                                          // Only a non-interactive session gets action 3 sent to
                                          // its display channel and the flag cleared; an
                                          // interactive session keeps closeWhenPrinted set.
                                          if (!cc.isInteractive())
                                            {
                                              try
                                                {
                                                  ((DisplayChannel) cc.displayChannel).sendAction(3);
                                                }
                                              catch (Exception e)
                                                {
                                                }
                                              cc.closeWhenPrinted = false;
                                            }
                                        }
                                    }
                                  break;
                                }
                              case 3:
                                {
                                  // Width-4 devices refuse reads with a fixed status. sendLen
                                  // stays 0 here, so the byte written to out is not included in
                                  // the reply.
                                  if (dev.width == 4)
                                    {
                                      status = -1073741637;
                                      out.writeByte(0);
                                      break;
                                    }

                                  int readLen = bb.readIntLE();
                                  long offset;

                                  // The offset is 8 bytes when at least 8 remain, otherwise a
                                  // 4-byte value read as unsigned; bytes FF FF FF FF give
                                  // 4294967295 rather than -1.
                                  if ((bb.getSize() - bb.getPosition()) > 7)
                                    offset = bb.readLongLE();
                                  else
                                    offset = bb.readIntLE() & 0xffffffffL;

                                  // A failed handle check is answered with a fixed status and zero
                                  // length.
                                  if (!validateHandle(dev, fileId, deviceId, "read", session))
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  // Reads are capped at 1048576 bytes; a larger request is logged
                                  // and served only up to that size.
                                  if (readLen > 1048576)
                                    {
                                      Logger.log(new StringBuilder("IRP_MJ_READ read len to big: ")
                                          .append(readLen).toString(),
                                          session == null ? null : session.logSink);
                                      readLen = 1048576;
                                    }

                                  byte data[];

                                  // readBuffer grows to the largest length requested so far and is
                                  // kept. The reply wraps it directly, so its contents must stay
                                  // untouched until sendIoCompletion has copied them.
                                  if ((data = readBuffer).length < readLen)
                                    {
                                      data = new byte[readLen];
                                      readBuffer = data;
                                    }

                                  // read reports in ioStatus[0] how many bytes it produced, and
                                  // exactly that many are sent.
                                  status = dev.read(fileId, data, readLen, offset, ioStatus);
                                  sendLen = ioStatus[0];
                                  out.release();
                                  // The default out is released before it is replaced;
                                  // sendIoCompletion releases the new wrapper after copying from
                                  // it.
                                  out = new HeapByteBuffer(data, 0, sendLen);
                                  break;
                                }
                              case 4:
                                {
                                  // Write replies always carry one zero byte, whatever the status.
                                  sendLen = 1;
                                  out.writeByte(0);
                                  // The write length and a 64-bit offset are followed by 20
                                  // skipped bytes, after which the data starts.
                                  int writeLen = bb.readIntLE();
                                  long offset = bb.readLongLE();
                                  bb.advance(20);

                                  if (!validateHandle(dev, fileId, deviceId, "write", session))
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  // A declared length beyond what is left is logged and cut down;
                                  // for example, 8192 declared with 4000 left writes 4000 bytes.
                                  if ((bb.getSize() - bb.getPosition()) < writeLen)
                                    {
                                      Logger.log(new StringBuilder("Unexpected len in packet writing: wished len> ")
                                          .append(writeLen).append(" available> ")
                                          .append(bb.getSize() - bb.getPosition()).toString(),
                                          session == null ? null : session.logSink);
                                      writeLen = bb.getSize() - bb.getPosition();
                                    }

                                  // With nothing to write, status keeps its initial failure code.
                                  if (writeLen <= 0)
                                    break;

                                  byte data[];

                                  if ((data = readBuffer).length < writeLen)
                                    {
                                      data = new byte[writeLen];
                                      readBuffer = data;
                                    }

                                  try
                                    {
                                      // Bytes are copied from the cursor's current position, and
                                      // the cursor is then moved past them.
                                      bb.readBytes(data, 0, bb.getPosition(), writeLen);
                                      bb.advance(writeLen);
                                      status = dev.write2(fileId, data, writeLen, offset, ioStatus);
                                      ClientSession cc = session;

                                      // A successful write records the handle key. putIfAbsent
                                      // keeps a single entry however many writes hit the same
                                      // handle, and select removes it later.
                                      if ((status == 0) && (cc != null))
                                        {
                                          String handleKey = deviceId + "_" + String.valueOf(fileId);

                                          if (cc.openHandles != null)
                                            cc.openHandles.putIfAbsent(handleKey, handleKey);
                                        }
                                      break;
                                    }
                                  catch (Exception e)
                                    {
                                      // Any exception while copying or writing is answered with a
                                      // fixed failure status and logged with the requested and
                                      // remaining lengths.
                                      status = -1073741816;
                                      Logger.log(new StringBuilder("Unexpected error in packet writing: wished len> ")
                                          .append(writeLen).append(" available> ")
                                          .append(bb.getSize() - bb.getPosition()).toString(),
                                          session == null ? null : session.logSink);
                                      break;
                                    }
                                }
                              case 5:
                                {
                                  // Query, set and volume requests are served only for width-8
                                  // devices; other devices get a fixed status.
                                  if (dev.getWidth() != 8)
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  int infoClass = bb.readIntLE();
                                  // start marks where DriveRedirect begins writing, so the reply
                                  // length is the number of bytes it appended. If it throws,
                                  // status keeps its initial value and whatever it wrote is still
                                  // sent.
                                  int start = out.getPosition();

                                  try
                                    {
                                      status = DriveRedirect.queryInformation(fileId, infoClass, out, this, dev);
                                    }
                                  catch (Exception e)
                                    {
                                      Logger.log(new StringBuilder("Unexpected error in IRP_MJ_QUERY_INFORMATION: ")
                                          .append(e.getMessage()).toString(),
                                          session == null ? null : session.logSink);
                                    }

                                  ioStatus[0] = sendLen = out.getPosition() - start;
                                  break;
                                }
                              case 6:
                                {
                                  if (dev.getWidth() != 8)
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  int infoClass = bb.readIntLE();
                                  int start = out.getPosition();

                                  try
                                    {
                                      // setInformation reads its input from the request cursor and
                                      // is not given out, so the reply length computed below comes
                                      // out zero.
                                      status = DriveRedirect.setInformation(fileId, infoClass, bb, this, dev);
                                    }
                                  catch (Exception e)
                                    {
                                      Logger.log(new StringBuilder("Unexpected error in IRP_MJ_SET_INFORMATION: ")
                                          .append(e.getMessage()).toString(),
                                          session == null ? null : session.logSink);
                                    }

                                  ioStatus[0] = sendLen = out.getPosition() - start;
                                  break;
                                }
                              case 10:
                                {
                                  if (dev.getWidth() != 8)
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  int infoClass = bb.readIntLE();
                                  int start = out.getPosition();

                                  try
                                    {
                                      status = DriveRedirect.queryVolumeInformation(fileId, infoClass, out, this, dev);
                                    }
                                  catch (Exception e)
                                    {
                                      Logger.log(new StringBuilder("Unexpected error in IRP_MJ_QUERY_VOLUME_INFORMATION: ")
                                          .append(e.getMessage()).toString(),
                                          session == null ? null : session.logSink);
                                    }

                                  ioStatus[0] = sendLen = out.getPosition() - start;
                                  break;
                                }
                              case 12:
                                if (dev.getWidth() != 8)
                                  {
                                    status = -1073741816;
                                    break;
                                  }

                                // Minor function 1 lists a directory and minor function 2
                                // registers for change notification; any other minor is rejected
                                // with a fixed status and logged.
                                switch (minorFunction)
                                  {
                                    case 1:
                                      {
                                        // The fields are an info class, one skipped byte, the
                                        // pattern length, 23 skipped bytes, and then the pattern,
                                        // read with the same length rules as the open path.
                                        int infoClass = bb.readIntLE();
                                        bb.advance(1);
                                        int pathLen = bb.readIntLE();
                                        bb.advance(23);

                                        if ((pathLen > 0) && ((pathLen % 2) != 0))
                                          pathLen--;

                                        String pattern;

                                        if ((pathLen > 0) && ((pathLen / 2) < 256))
                                          {
                                            char chars[] = new char[pathLen / 2];
                                            byte raw[] = readUnicodeString(bb, chars, pathLen);

                                            try
                                              {
                                                pattern = new String(raw, "UTF-16LE").trim();
                                              }
                                            catch (Exception e)
                                              {
                                                pattern = new String(chars).trim();
                                              }
                                          }
                                        else if (pathLen > 0)
                                          {
                                            // clamp the length to what is left in the packet
                                            if (pathLen > (bb.getSize() - bb.getPosition()))
                                              {
                                                pathLen = 510;

                                                if ((510 > (bb.getSize() - bb.getPosition())) &&
                                                    ((pathLen = bb.getSize() - bb.getPosition()) > 1) &&
                                                    ((pathLen % 2) != 0))
                                                  pathLen--;
                                              }

                                            char chars[] = new char[pathLen / 2];
                                            byte raw[] = readUnicodeString(bb, chars, pathLen);

                                            try
                                              {
                                                pattern = new String(raw, "UTF-16LE").trim();
                                              }
                                            catch (Exception e)
                                              {
                                                pattern = new String(chars).trim();
                                              }
                                          }
                                        else
                                          pattern = "";

                                        // A missing pattern is passed to queryDirectory as an
                                        // empty string.
                                        int start = out.getPosition();

                                        try
                                          {
                                            status = DriveRedirect.queryDirectory(fileId, infoClass, pattern, out, this, dev);
                                          }
                                        catch (Exception e)
                                          {
                                            Logger.log(new StringBuilder("Unexpected error in IRP_MN_QUERY_DIRECTORY: ")
                                                .append(e.getMessage()).toString(),
                                                session == null ? null : session.logSink);
                                          }

                                        ioStatus[0] = sendLen = out.getPosition() - start;

                                        // An empty listing still sends one zero byte, while
                                        // ioStatus[0] stays 0 to report no data.
                                        if (sendLen == 0)
                                          {
                                            sendLen++;
                                            out.writeByte(0);
                                          }
                                        break;
                                      }
                                    case 2:
                                      {
                                        int completionFilter = bb.readIntLE();

                                        try
                                          {
                                            // setFileFlags receives the completion filter. The
                                            // reply carries no payload, and if the call returns
                                            // 259 no completion is sent now.
                                            status = DriveRedirect.setFileFlags(fileId, completionFilter, this, dev);
                                          }
                                        catch (Exception e)
                                          {
                                            Logger.log(new StringBuilder("Unexpected error in IRP_MN_NOTIFY_CHANGE_DIRECTORY: ")
                                                .append(e.getMessage()).toString(),
                                                session == null ? null : session.logSink);
                                          }

                                        ioStatus[0] = 0;
                                        break;
                                      }
                                    default:
                                      status = -1073741811;
                                      Logger.log(new StringBuilder("Invalid Parameter: IRP major=").append(majorFunction)
                                          .append(" minor=").append(minorFunction).toString(),
                                          session == null ? null : session.logSink);
                                      break;
                                  }
                                break;
                              case 14:
                                {
                                  // Device control reads the output length, an ignored int and the
                                  // control code, then skips 20 bytes; the new output buffer holds
                                  // outputLen + 20 bytes.
                                  int outputLen = bb.readIntLE();
                                  bb.readIntLE();
                                  int ioControlCode = bb.readIntLE();
                                  bb.advance(20);
                                  out.release();
                                  out = new HeapByteBuffer(outputLen + 20);
                                  int start = out.getPosition();

                                  try
                                    {
                                      int result;

                                      // The control code is split with shifts: the part above bit
                                      // 16 must be 20 or 9, and bits 2 to 13 give the function.
                                      // For example, 589924 >> 16 is 9 and (589924 >> 2) & 4095 is
                                      // 25, so it succeeds with status 0. Nothing is written to
                                      // out, so the reply length is 0.
                                      if (((ioControlCode >> 16) == 20) || ((ioControlCode >> 16) == 9))
                                        {
                                          int function = (ioControlCode >> 2) & 0xfff;

                                          switch (function)
                                            {
                                              case 25:
                                              case 42:
                                                Logger.log(new StringBuilder("Disk device control: ").append(function)
                                                    .toString(), session == null ? null : session.logSink);
                                                result = 0;
                                                break;
                                              default:
                                                result = -1073741811;
                                                break;
                                            }
                                        }
                                      else
                                        result = -1073741811;

                                      status = result;
                                    }
                                  catch (Exception e)
                                    {
                                    }

                                  ioStatus[0] = sendLen = out.getPosition() - start;
                                  break;
                                }
                              case 17:
                                {
                                  if (dev.getWidth() != 8)
                                    {
                                      status = -1073741816;
                                      break;
                                    }

                                  // One int is consumed, and the request succeeds with a single
                                  // zero byte.
                                  bb.readIntLE();
                                  status = 0;
                                  out.writeByte(0);
                                  sendLen = 1;
                                  break;
                                }
                              default:
                                // An unrecognised major function is logged; status keeps its
                                // initial failure code, and a reply without payload is still sent.
                                Logger.log(new StringBuilder("Unknown protocol:\n IRP major=").append(majorFunction)
                                    .append(" minor=").append(minorFunction).toString(),
                                    session == null ? null : session.logSink);
                                break;
                            }

                          // 259 = STATUS_PENDING, completed later
                          if (status != 259)
                            sendIoCompletion(deviceId, completionId, status, ioStatus[0], out, sendLen);
                          break;
                        default:
                          // Devices of any other width get no completion reply.
                          Logger.log(new StringBuilder("IRP for bad device ").append(deviceId).append("\n").toString(),
                              session == null ? null : session.logSink);
                          break;
                      }
                  }
                else
                  {
                    // An unknown device gets a completion with a fixed status and zero length
                    // before the request is logged; sendIoCompletion also releases out.
                    ioStatus[0] = 0;
                    sendIoCompletion(deviceId, completionId, -1073741810, ioStatus[0], out, 0);
                    Logger.log(new StringBuilder("Main IRP for bad device not detectable > ").append(deviceId)
                        .append("(of ").append(deviceCount).append(") id:").append(completionId)
                        .append(" file:").append(fileId).append(" major:").append(majorFunction)
                        .append(" minor:").append(minorFunction).append(" fns:").append(dev)
                        .append("\n").toString(),
                        session == null ? null : session.logSink);
                  }

                // bb is released only when its position has reached its size; every branch of emit
                // repeats this check before returning.
                if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                return;
              }

            if ((rdpr[2] == 110) && (rdpr[3] == 73))
              {
                int iLen = 0;
                // Two bytes are skipped, then a 16-bit length and the server's 32-bit id are read.
                bb.advance(2);

                iLen = bb.readShortLE();
                sessionId = bb.readIntLE();

                String ff = new StringBuilder("RDPDR IP ID: ").append(sessionId)
                    .append(" = ").append(iLen).toString();

                // A length under 12 replaces the id with a fixed value. A mismatch with the
                // reconnect id only changes the log text, and the received id is kept.
                if (iLen < 12)
                  {
                    ff += " > 127.0.0.1";
                    sessionId = -2124491875;
                  }
                else if ((session.reconnectRandomSet) &&
                    (session.reconnectId != sessionId))
                  {
                    ff =
                        new StringBuilder(
                            "RDPDR IP ID mismatching with random reconnect: ")
                            .append(sessionId).append(" <> ")
                            .append(session.reconnectId).toString();
                  }

                Logger.log(ff, session == null ? null : session.logSink);

                RdpdrChannel rr = null;
                // The confirm is 12 bytes: the 4-byte tag, two 16-bit fields (1 and 5) and the id
                // echoed big-endian. confirmed becomes true only if sendPacket does not throw.
                HeapByteBuffer rp = new HeapByteBuffer(12);
                rr = this;
                rp.writeString("rDCC", 4);
                rp.writeShortLE(1);
                rp.writeShortLE(5);
                rp.writeIntBE(rr.sessionId);
                rp.markCurrent();
                try
                  {
                    rr.sendPacket(rp);
                    confirmed = true;
                  }
                catch (Exception e)
                  {
                    Logger.log(e);
                  }
                rp.release();

                if (session != null)
                  {
                    rr = this;
                    // The client name loses one leading dot and is cut to at most 14 characters.
                    // For example, a 16-character name keeps its first 14, which gives ciLen (14 +
                    // 1) * 2 = 30 and a 46-byte packet.
                    String cName = rr.session.options.clientName;

                    if (cName.startsWith("."))
                      cName = cName.substring(1);

                    int cutLen = 14;

                    if (cName.length() > cutLen)
                      cName = cName.substring(0, cName.length() -
                          (cName.length() - cutLen));

                    // ciLen counts the name in UTF-16 plus a 2-byte terminator; writeWideStringZ
                    // is given ciLen - 2 as the text length.
                    int ciLen = (cName.length() + 1) << 1;
                    rp = new HeapByteBuffer(16 + ciLen);
                    // The 16-byte header is two 16-bit values, a 32-bit 1, a zero written
                    // big-endian and the name length.
                    rp.writeShortLE(17522);
                    rp.writeShortLE(17230);
                    rp.writeIntLE(1);
                    rp.writeIntBE(0);
                    rp.writeIntLE(ciLen);
                    rp.writeWideStringZ(cName, ciLen - 2);
                    rp.markCurrent();
                    try
                      {
                        rr.sendPacket(rp);
                      }
                    catch (Exception e)
                      {
                        Logger.log(e);
                      }

                    rp.release();
                  }

                // The cursor is released before the script call, so it is freed whatever the
                // script does.
                if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                try
                  {
                    // In connect phase 2 of a session that was not connected before, the script
                    // host runs W.onRdpPreviousConnect(3); any error is ignored.
                    if ((session != null) && (session.connectPhase == 2) &&
                        (!session.previousConnected))
                      session.scriptHost.executeScript(
                          "W.onRdpPreviousConnect(3);");
                  }
                catch (Exception e)
                  {
                  }

                return;
              }

            if ((rdpr[2] == 67) && (rdpr[3] == 67))
              {
                // This message is answered with the device list built from the devices registered
                // now.
                sendDeviceList();
                if (bb.getPositionOr(0) == bb.getSize()) bb.release();

                return;
              }

            if ((rdpr[2] == 114) && (rdpr[3] == 100))
              {
                // Only one int is consumed, and nothing is sent in reply.
                bb.readIntBE();

                if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                return;
              }

            if ((rdpr[2] == 80) && (rdpr[3] == 83))
              {
                // RDPDR PS response

                HeapByteBuffer rp = null;
                RdpdrChannel rr = this;
                // The reply is exactly 80 bytes: the tag, an int, two shorts, two ints, six shorts
                // and four ints (one of them the 7-or-3 value). Four 8-byte entries follow for
                // types 2 to 5, each written as type, length 8 and value 1.
                rp = new HeapByteBuffer(80);
                rp.writeString("rDPC", 4);
                rp.writeIntLE(5);
                rp.writeShortLE(1);
                rp.writeShortLE(40);
                rp.writeIntLE(1);
                rp.writeIntLE(2);
                rp.writeShortLE(2);
                rp.writeShortLE(5);
                rp.writeShortLE(1);
                rp.writeShortLE(5);
                rp.writeShortLE(65535);
                rp.writeShortLE(0);

                rp.writeIntLE(0);
                // unicodeFlag, taken from ProxyServer.defaultUnicode when the object is built,
                // selects 7 instead of 3 for this field.
                rp.writeIntLE(rr.unicodeFlag ? 7 : 3);

                rp.writeIntLE(0);
                rp.writeIntLE(0);
                rp.writeShortLE(2);
                rp.writeShortLE(8);
                rp.writeIntLE(1);
                rp.writeShortLE(3);
                rp.writeShortLE(8);
                rp.writeIntLE(1);
                rp.writeShortLE(4);
                rp.writeShortLE(8);
                rp.writeIntLE(1);
                rp.writeShortLE(5);
                rp.writeShortLE(8);
                rp.writeIntLE(1);
                rp.markCurrent();
                try
                  {
                    rr.sendPacket(rp);
                  }
                catch (Exception e)
                  {
                    Logger.log(e);
                  }
                rp.release();

                if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                return;
              }

            if ((rdpr[2] == 76) && (rdpr[3] == 85))
              {
                sendDeviceList(); // rdpdr user logged notification
                // the server's word that the user has logged on, where no logon info PDU comes
                if ((session != null) && (session.owner != null))
                  session.owner.loggedOn = true;
                Logger.log("Rdpdr user logon",
                    session == null ? null : session.logSink);

                return;
              }
          }
        else if ((rdpr[0] == 82) && (rdpr[1] == 80))
          {
            try
              {
                if ((rdpr[2] == 67) && (rdpr[3] == 80))
                  {
                    // handlePrinterCache reads its own sub-type; its exceptions, including an
                    // unsupported encoding, are caught below and logged.
                    handlePrinterCache(bb);
                    if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                    return;
                  }
                if ((rdpr[2] == 67) && (rdpr[3] == 85))
                  {
                    RdpdrChannel qq = this;
                    ByteCursor req = bb;
                    // The device id is followed by 4 skipped bytes. The id must index a registered
                    // device that has a drivers map, and that device must have width 4.
                    int deviceId = req.readIntLE();
                    req.advance(4);

                    if ((qq.devices == null) || (deviceId < 0) ||
                        (deviceId >= qq.devices.length) ||
                        (deviceId >= qq.deviceCount) ||
                        (qq.devices[deviceId] == null) ||
                        (qq.devices[deviceId].drivers == null))
                      {
                        Logger.log(
                            new StringBuilder("XPS device failed: ")
                                .append(deviceId).append(" > ")
                                .append(qq.deviceCount).toString(),
                            qq.session == null ? null : qq.session.logSink);
                        if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                        return;
                      }
                    else if (qq.devices[deviceId].width != 4)
                      {
                        Logger.log(
                            new StringBuilder("Device not of printer type: ")
                                .append(qq.devices[deviceId].width)
                                .toString(), qq.session == null ? null : qq.session.logSink);
                        if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                        return;
                      }

                    FilePrinter trg;

                    // The PRINTER entry in the device's drivers is marked pending; a device
                    // without that entry is passed over without a log line.
                    if ((
                        trg = ((FilePrinter) qq.devices[deviceId].drivers
                            .get("PRINTER"))) != null)
                      {
                        trg.pending = true;
                        Logger.log(new StringBuilder("Printer accepted as XPS device: ").append(trg.jobKey).toString(),
                            trg.session == null ? null : trg.session.logSink);
                      }

                    if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                    return;
                  }
              }
            catch (Exception e)
              {
                Logger.log(new StringBuilder(
                            "Printer processing error: ").append(
                            e.getMessage()).toString(),
                    session == null ? null : session.logSink);
                if (bb.getPositionOr(0) == bb.getSize()) bb.release();
                return;
              }
          }

        // Everything not returned above is logged with its four byte values: unknown tags in
        // either group, and a first pair that matches neither group.
        if (bb.getPositionOr(0) == bb.getSize()) bb.release();
        Logger.log(
            new StringBuilder("Unknown protocol\n: RDPDR packet type ")
                .append(rdpr[0]).append(":")
                .append(rdpr[1]).append(":").append(rdpr[2]).append(":")
                .append(rdpr[3]).append("\n").toString(),
            session == null ? null : session.logSink);
      }

    /**
     * Computes the size of the device list announce packet.
     *
     * @return the packet size
     */
    private int getPrinterBlobSize()
      {
        // Uses the count snapshot that sendDeviceList stores in deviceCountBox just before
        // calling, so the computed size and the written entries cover the same devices.
        final int dc = deviceCountBox[0];
        // 8 bytes of tag and count, plus 20 per device (type, id, 8-byte title, data length). Each
        // printer adds 24 header bytes, both names in UTF-16 with terminators, and its blob.
        // Example: one printer named "PDF" with job key "A1" and no blob gives 8 + 20 + 24 + 8 + 6
        // = 66.
        int totalLen = 8 + (dc * 20);

        for (int i = 0, len = 0; i < dc; i++)
          if (devices[i].width == 4)
            {
              FilePrinter fp = ((FilePrinter) devices[i].drivers.get("PRINTER"));
              len = (fp.pdfData != null) ? fp.pdfData.length : 0;
              totalLen += 24;
              totalLen += (2 * fp.printerName.length()) + 2;
              totalLen += (2 * fp.jobKey.length()) + 2;
              totalLen += len;
            }

        return totalLen;
      }

    /**
     * Adds the device.
     *
     * @param pd the pd
     * @return true, if successful
     */
    public final boolean addDevice(PrintDriver pd)
      {
        // Stores into the next slot and raises deviceCount under the array's monitor, the same
        // lock sendDeviceList and dispose take; the method always returns true.
        synchronized (devices)
          {
            devices[deviceCount++] = pd;
          }

        return true;
      }

    /**
     * Send device list.
     */
    private void sendDeviceList()
      {
        RdpdrChannel qq = this;
        String buff = "rDAD";
        int dc;

        // The count is read under the array's lock and copied into deviceCountBox, where
        // getPrinterBlobSize reads it; the entries are then written without holding the lock.
        synchronized (qq.devices)
          {
            dc = qq.deviceCount;
          }
        qq.deviceCountBox[0] = dc;

        HeapByteBuffer bb = new HeapByteBuffer(qq.getPrinterBlobSize());
        bb.writeString(buff, 4);
        bb.writeIntLE(dc);
        boolean defaultPrinterSet = false;

        for (int i = 0; i < dc; i++)
          {
            // Each entry starts with the device width as its type, the loop index as its id, and
            // an 8-byte title.
            bb.writeIntLE(qq.devices[i].width); // driver type
            bb.writeIntLE(i);

            bb.writeString(qq.devices[i].title, 8);

            // Width-4 devices get the printer data block; every other width writes a 4-byte zero
            // length.
            switch (qq.devices[i].width)
              {
                case 4:
                  {
                    FilePrinter fp = null;

                    // If looking up PRINTER throws, a zero length is written as for other devices
                    // and the error is logged.
                    try
                      {
                        fp = ((FilePrinter) qq.devices[i].drivers.get("PRINTER"));
                      }
                    catch (Exception e)
                      {
                        bb.writeIntBE(0);
                        Logger.log(
                            new StringBuilder("Rdpr device error: ").append(
                                qq.devices[i].title).append(" > ").append(i)
                                .toString(),
                            qq.session == null ? null : qq.session.logSink);

                        break;
                      }

                    int pnLen = (2 * (fp.printerName.length())) + 2;
                    int jobLen = (2 * (fp.jobKey.length())) + 2;
                    int pdfLen = (fp.pdfData != null) ? fp.pdfData.length : 0;

                    String logLine = "Printer";
                    int flags = 0;

                    // Only the first printer with defaultFlag gets flag 2; flags 4, 8 and 16
                    // follow networkFlag, tsFlag and xpsFlag. Example: a default network printer
                    // gets 2 | 4 = 6.
                    if ((fp.defaultFlag) && (!defaultPrinterSet))
                      {
                        logLine = "Default printer";
                        defaultPrinterSet = true;
                        flags |= 2;
                      }

                    if (fp.networkFlag)
                      flags |= 4;

                    if (fp.tsFlag)
                      flags |= 8;

                    if (fp.xpsFlag)
                      flags |= 16;

                    // The length counts the 24 bytes after it (flags, 8 skipped bytes, three
                    // lengths) plus both names and the blob, the same amount getPrinterBlobSize
                    // reserved.
                    bb.writeIntLE(pnLen + 24 + jobLen + pdfLen);
                    bb.writeIntLE(flags);

                    bb.advance(8);
                    bb.writeIntLE(pnLen);
                    bb.writeIntLE(jobLen);
                    bb.writeIntLE(pdfLen);

                    bb.writeWideStringZ(fp.printerName, pnLen - 2);
                    bb.writeWideStringZ(fp.jobKey, jobLen - 2);

                    // The blob goes out raw after the names, and the log line notes whether
                    // fromCache was set.
                    if ((fp.pdfData != null) && (pdfLen > 0))
                      {
                        byte pb[] = fp.pdfData;
                        bb.writeBytes(pb, 0, bb.getPosition(), pb.length);
                        bb.advance(pb.length);

                        if (qq.session != null)
                          if (!fp.fromCache)
                            logLine += " blob-unique";
                          else
                            logLine += " blob-default";
                      }
                    Logger.log(logLine + ": " + fp.cacheKey,
                        qq.session == null ? null : qq.session.logSink);
                  }
                break;
                default:
                  {
                    bb.writeIntBE(0);
                  }
                break;
              }
          }

        // markCurrent is called before sending, as for every packet this class builds, and the
        // buffer is released after the attempt whether or not sendPacket threw.
        bb.markCurrent();
        try
          {
            qq.sendPacket(bb);
          }
        catch (Exception e)
          {
            Logger.log(e);
          }
        bb.release();
      }

    /**
     * Read unicode string.
     *
     * @param bb the bb
     * @param source receives the low bytes as characters
     * @param maxLen the max len
     * @return the raw bytes
     */
    public static byte[] readUnicodeString(
        ByteCursor bb, char source[], int maxLen)
      {
        // Reads maxLen / 2 byte pairs. ret keeps both bytes of each pair for UTF-16LE decoding,
        // while source gets only the first byte of each pair as a char, so source needs at least
        // maxLen / 2 slots. If the cursor throws before the end, the remaining entries stay zero
        // and what was read is returned.
        int dest = 0;
        byte ret[] = new byte[maxLen];
        int charCount = maxLen / 2;
        int offset = 0;
        try
          {
            while (dest < charCount)
              {
                ret[offset] = (byte) bb.readUByte();
                source[dest++] = (char) ret[offset];
                ret[offset + 1] = (byte) bb.readUByte();
                offset += 2;
              }
          }
        catch (Exception e)
          {
          }

        return ret;
      }

    /**
     * Send io completion.
     *
     * @param devId the dev id
     * @param ioId the io id
     * @param statusCode the status code
     * @param lenHavePrinted the len have printed
     * @param data the data
     * @param sendLen the send len
     */
    private void sendIoCompletion(int devId, int ioId, int statusCode,
        int lenHavePrinted, HeapByteBuffer data, int sendLen)
    {
        String buff = "rDCI";
        // The completion is a 20-byte header (tag, device id, completion id, status, length) plus
        // sendLen payload bytes. writeBuffer starts at 4116 = 4096 + 20 and is replaced by a
        // larger array when a reply needs more.
        int totalLen = sendLen + 20;
        if(writeBuffer.length < totalLen) writeBuffer = new byte[totalLen];
        HeapByteBuffer rpack = new HeapByteBuffer(writeBuffer, 0, totalLen);
        rpack.writeString(buff, 4);
        rpack.writeIntLE(devId);
        rpack.writeIntLE(ioId);
        rpack.writeIntLE(statusCode);
        // lenHavePrinted is reported separately from sendLen; an empty directory listing, for
        // example, reports 0 here while sending one byte.
        rpack.writeIntLE(lenHavePrinted);
        if(sendLen > 0) rpack.transferFrom(data, 0, rpack.getPosition(), sendLen);
        rpack.advance(sendLen);

        rpack.markCurrent();
        try
          {
            sendPacket(rpack);
          }
        catch (Exception e)
          {
            Logger.log(e);
          }
        rpack.release();
        // data is released here as well, so callers must not touch out after this call.
        data.release();
      }

    /**
     * Validate handle.
     *
     * @param dev the dev
     * @param handleId the handle id
     * @param deviceId the device id
     * @param tag the tag
     * @param session the session
     * @return true, if successful
     */
    private static boolean validateHandle(PrintDriver dev, int handleId, int deviceId, final String tag, ClientSession session)
      {
        if (dev == null)
          return false;

        // Widths 1, 2, 4 and 32 accept only handle 0. Width 8 needs the handle in the device's
        // entry map under its decimal string (handle 7 is looked up as "7"), with that entry's
        // timeout equal to the device id. Any other width passes.
        switch (dev.width)
          {
            case 1:
            case 2:
            case 4:
            case 32:
              if (handleId != 0)
                return false;
              break;
            case 8:
              {
                Map handles;

                if ((handles = dev.getEntries()) == null)
                  return false;

                FileSyncTask handle;

                if ((handle = (FileSyncTask) handles.get(String.valueOf(handleId))) == null)
                  return false;

                if (handle.timeout != deviceId)
                  {
                    Logger.log(new StringBuilder("rdpdr_handle: ").append(handleId).append(" not matching: ")
                        .append(handle.timeout).append(":").append(deviceId).append(" by >").append(tag)
                        .toString(), session == null ? null : session.logSink);
                    return false;
                  }
                break;
              }
            default:
              break;
          }

        return true;
      }

    /**
     * Checks whether the given length is available in the packet.
     *
     * @param bb the bb
     * @param len the len
     * @return true, if the packet holds len more bytes
     */
    private static boolean fitsInPacket(ByteCursor bb, int len)
      {
        // Rejects negative lengths, which also catches a sum of two lengths that overflowed int;
        // 400 + 2147483600 wraps to a negative value.
        return (len >= 0) && (len <= (bb.getSize() - bb.getPosition()));
      }

    /**
     * Handle printer cache.
     *
     * @param bb the bb
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    private void handlePrinterCache(ByteCursor bb)
        throws UnsupportedEncodingException
      {
        // The first int selects the operation: 1 and 2 store a blob, 3 deletes one, and 4 moves
        // one to a new name.
        final int persistentType = bb.readIntLE();

        switch (persistentType)
          {
            case 1:
                {
                    // Type 1 skips 8 bytes, read into a local array that shadows the field, then
                    // reads four lengths and skips the first two sections before the name and
                    // blob.
                    byte packetBuffer[] = new byte[8];
                    bb.readBytes(packetBuffer, 0, bb.getPosition(), packetBuffer.length);
                    bb.advance(packetBuffer.length);

                    int secDataLen = bb.readIntLE();
                    int secLen2 = bb.readIntLE();
                    int explen = bb.readIntLE();
                    int pdflen = bb.readIntLE();

                    bb.advance(secDataLen);
                    bb.advance(secLen2);

                    // The name length includes a 2-byte terminator and must be 2 to 509, and name
                    // plus blob must fit in what is left. The name is read without its terminator;
                    // explen 10, for example, reads 8 bytes (4 characters) and then moves 10.
                    if ((explen >= 2) && (explen < 510) && (pdflen >= 0) &&
                        fitsInPacket(bb, explen + pdflen))
                      {
                        packetBuffer = new byte[explen - 2];

                        bb.readBytes(packetBuffer, 0, bb.getPosition(), packetBuffer.length);
                        bb.advance(explen);

                        byte pdf[] = new byte[pdflen];

                        bb.readBytes(pdf, 0, bb.getPosition(), pdf.length);
                        bb.advance(pdflen);

                        savePrinterBlob(new String(packetBuffer, "UTF-16LE"), pdf);
                      }
                    break;
                }
            case 2:
                {
                    // Type 2 carries only the name and blob lengths, with the same bounds as type
                    // 1.
                    int explen = bb.readIntLE();
                    int pdflen = bb.readIntLE();

                    if ((explen >= 2) && (explen < 510) && (pdflen >= 0) &&
                        fitsInPacket(bb, explen + pdflen))
                      {
                          byte packetBuffer[] = new byte[explen - 2];

                          bb.readBytes(packetBuffer, 0, bb.getPosition(), packetBuffer.length);
                          bb.advance(explen);

                          byte pdf[] = new byte[pdflen];

                          bb.readBytes(pdf, 0, bb.getPosition(), pdf.length);
                          bb.advance(pdflen);
                          savePrinterBlob(new String(packetBuffer, "UTF-16LE"), pdf);
                      }
                    break;
                }
            case 3:
                {
                    int explen = bb.readIntLE();

                    // Type 3 needs at least the 2-byte terminator within the packet; it then
                    // removes the name from session.printerBlobs, clears the matching printer's
                    // pdfData and deletes the cached file.
                    if ((explen < 2) || !fitsInPacket(bb, explen))
                      break;

                    byte packetBuffer[] = new byte[explen - 2];

                    bb.readBytes(packetBuffer, 0, bb.getPosition(), packetBuffer.length);
                    bb.advance(explen);

                    String fileName = new String(packetBuffer, "UTF-16LE");

                    if ((session != null) && (session.printerBlobs != null)) session.printerBlobs.remove(
                    fileName);

                    FilePrinter ff;

                    if ((ff = findPrinter(fileName)) != null) ff.pdfData = null;

                    deletePrinterCache(fileName);

                    break;
                }
            case 4:
                {
                    // Type 4 reads the old name and then the new one, each followed by a 2-byte
                    // terminator that is not kept.
                    int keyLen1 = bb.readIntLE();
                    int keyLen2 = bb.readIntLE();

                    if ((keyLen1 < 2) || (keyLen2 < 2) || !fitsInPacket(bb, keyLen1 + keyLen2))
                      break;

                    byte dataBuffer1[] = new byte[keyLen1 - 2];

                    bb.readBytes(dataBuffer1, 0, bb.getPosition(), dataBuffer1.length);
                    bb.advance(keyLen1);
                    byte dataBuffer2[] = new byte[keyLen2 - 2];

                    bb.readBytes(dataBuffer2, 0, bb.getPosition(), dataBuffer2.length);
                    bb.advance(keyLen2);

                    String ps = new String(dataBuffer1, "UTF-16LE");
                    String pk = new String(dataBuffer2, "UTF-16LE");

                    byte mhs[] = null;

                    // The blob moves from the old key to the new one; any blob already under the
                    // new key is dropped, even when the old key had none.
                    if ((session != null) && (session.printerBlobs != null))
                      {
                        mhs = session.printerBlobs.remove(ps);
                        session.printerBlobs.remove(pk);

                        if (mhs != null) session.printerBlobs.put(pk, mhs);
                      }

                    FilePrinter so = findPrinter(ps);
                    FilePrinter st = findPrinter(pk);

                    // The old printer loses its data, and the new one gets its own copy of the
                    // moved blob, or null when nothing moved.
                    if (so != null) so.pdfData = null;

                    if ((st != null) && (mhs != null))
                      {
                        byte copy[] = new byte[mhs.length];

                        final int misz = copy.length;
                        int y = 0;

                        while (y < misz)
                          {
                            copy[y] = mhs[y];
                            y++;
                          }
                        st.pdfData = copy;
                      }
                    else if (st != null) st.pdfData = null;

                    // The cached file is renamed after the in-memory state, with the same name
                    // scheme storePrinterBlob uses.
                    renamePrinterCache(ps, pk);

                    break;
                }
            default:
                {
                    Logger.log(new StringBuilder(
                            "Unknown rinter cache type: ").append(
                            persistentType).toString(),
                    session == null ? null : session.logSink);
                    break;
                }
          }
      }

    /**
     * Find printer.
     *
     * @param fileName the file name
     * @return the file printer
     */
    private FilePrinter findPrinter(
        String fileName)
      {
        // Returns the first width-4 device whose PRINTER entry has a non-empty cacheKey equal to
        // the name, or null when none matches.
        for (int i = 0; i < deviceCount; i++)
          {
            FilePrinter ff;

            if ((devices[i].width == 4) &&
                ((ff = ((FilePrinter) devices[i].drivers.get("PRINTER"))) !=
                    null) &&
                (ff.cacheKey.length() > 0) && ff.cacheKey.equals(fileName))
              return ff;
          }

        return null;
      }

    /**
     * Save printer blob.
     *
     * @param fileName the file name
     * @param dataBuffer the data buffer
     */
    private void savePrinterBlob(String fileName,
        byte dataBuffer[])
      {
        // Nothing happens without a session and its blob map, not even the file write.
        if ((session == null) || (session.printerBlobs == null)) return;

        // cfound ends true when no blob is stored under the name, the lengths differ or any byte
        // differs, and false only for an identical blob. Example: stored 1,2,3 with new 1,2,4
        // gives true; new 1,2,3 gives false.
        byte mhs[] = session.printerBlobs.get(fileName);
        boolean cfound = true;
        int i = 0;

        if (mhs != null) if (mhs.length == dataBuffer.length)
          {
            cfound = false;

            for (i = 0; i < dataBuffer.length; i++)
              if (mhs[i] != dataBuffer[i])
                {
                  cfound = true;

                  break;
                }
          }
        else cfound = true;

        if (cfound)
          {
            // A changed blob replaces the map entry with the array passed in, and the script host
            // is told the name, Base64-encoded from its UTF-8 bytes.
            session.printerBlobs.put(fileName, dataBuffer);

            if (session != null)
              {
                try
                  {
                    String pin = Base64.encode(fileName.getBytes("UTF-8"));
                    session.scriptHost.executeScript(new StringBuilder(
                            "W.printerBlob(\"").append(pin).append("\");")
                            .toString());
                  }
                catch (Exception e)
                  {
                    Logger.log(new StringBuilder("Error prsaveblob: ").append(e.getMessage())
                        .toString(), session == null ? null : session.logSink);
                  }
              }
          }

        // storePrinterBlob runs for identical blobs too, because it refreshes files older than 10
        // days.
        storePrinterBlob(fileName, dataBuffer, cfound);

        FilePrinter st = findPrinter(fileName);

        // The printer gets a private copy when the blob changed or it had none yet, so later
        // changes to dataBuffer do not reach its pdfData.
        if ((st != null) && (cfound || (st.pdfData == null)))
          {
            mhs = new byte[dataBuffer.length];

            final int misz = mhs.length;

            i = 0;

            while (i < misz)
              {
                mhs[i] = dataBuffer[i];
                i++;
              }
            st.pdfData = mhs;
          }
      }

    /**
     * To utf8 bytes.
     *
     * @param st the st
     * @return the byte[]
     */
    public static byte[] toUtf8Bytes(final String st)
      {
        try
          {
            // If the UTF-8 lookup throws, the platform default charset is used instead.
            return st.getBytes("UTF-8");
          }
        catch (Exception e)
          {
            return st.getBytes();
          }
      }

    /**
     * Store printer blob.
     *
     * @param fileName the file name
     * @param dataBuffer the data buffer
     * @param cfound the cfound
     */
    private void storePrinterBlob(
        String fileName, byte dataBuffer[], boolean cfound)
      {
        // printerDir is built lazily from the application directory, "printer" and a separator;
        // storeAdminBlob relies on it having been set here.
        if (printerDir == null)
          printerDir = new StringBuilder(ProxyServer.getAppDirectory())
              .append("printer").append(ProxyServer.fileSeparator).toString();

        // Nothing is written when the printer cache is disabled or clientId is empty.
        if (!ProxyServer.printerCacheEnabled || (clientId.length() <= 0)) return;

        File xf = new File(printerDir);

        try
          {
            // A plain file in the directory's place is deleted and the directory created; errors
            // are ignored, and a later failed write only means no log line.
            if (!xf.exists()) xf.mkdirs();
            else if (!xf.isDirectory())
              {
                ChannelUtil.deletePath(xf);
                xf.mkdirs();
              }
          }
        catch (Throwable e)
          {
          }

        // The file name is the Base64 of the UTF-8 bytes of "clientId=>name*userTag:sessionTag",
        // with trailing "=" padding removed. renamePrinterCache and deletePrinterCache rebuild the
        // same name, so a change to the scheme must be made in all three.
        String ffn = clientId + "=>" + fileName;

        if (session != null)
          ffn += ("*" + session.config.userTag + ":" + session.config.sessionTag);

        try
          {
            ffn = Base64.encode(toUtf8Bytes(ffn));
          }
        catch (Exception e)
          {
            Logger.log(new StringBuilder("Error storeprblob: ").append(e.getMessage())
                .toString(), session == null ? null : session.logSink);

            return;
          }

        String x = printerDir + ffn;

        while (x.endsWith("="))
          x = x.substring(0, x.length() - 1);

        if (x.length() <= 0) return;
        xf = new File(x);

        // A changed blob or a missing file is written afresh. An unchanged blob rewrites its file
        // only when the modification time is more than 864000 seconds old, which also resets that
        // time.
        if (cfound || (!xf.exists()))
          {
            if (xf.exists() || xf.isDirectory()) ChannelUtil.deletePath(xf);

            if (ChannelUtil.writeFileBytes(x, dataBuffer))
              {
                try
                  {
                    xf.setLastModified(System.currentTimeMillis());
                  }
                catch (Exception e)
                  {
                  }
                Logger.log(
                    new StringBuilder("Printer blob updated: ").append(
                        fileName).toString(),
                    session == null ? null : session.logSink);
              }
          }
        else
          {
            long tdif = (System.currentTimeMillis() - xf.lastModified()) / 1000;

            if (tdif > 10 * 24 * 3600) // 10 days old
              {
                if (xf.exists() || xf.isDirectory()) ChannelUtil.deletePath(xf);

                if (ChannelUtil.writeFileBytes(x, dataBuffer))
                  {
                    try
                      {
                        xf.setLastModified(System.currentTimeMillis());
                      }
                    catch (Exception e)
                      {
                      }
                    Logger.log(new StringBuilder(
                            "Printer blob updated, to old: ").append(fileName)
                            .toString(), session == null ? null
                                : session.logSink);
                  }
              }
          }

        // In admin mode a second copy is written under a name without the clientId prefix.
        if ((session != null) && (session.adminMode)) storeAdminBlob(fileName, dataBuffer, cfound);
      }

    /**
     * Store admin blob.
     *
     * @param fileName the file name
     * @param dataBuffer the data buffer
     * @param cfound the cfound
     */
    private void storeAdminBlob(String fileName, byte dataBuffer[],
        boolean cfound)
      {
        // The name is the blob name plus the user and session tags when config is present, with no
        // clientId; the write and refresh rules match storePrinterBlob.
        String ffn = fileName;

        if (session.config != null)
          ffn += ("*" + session.config.userTag + ":" + session.config.sessionTag);

        try
          {
            ffn = Base64.encode(toUtf8Bytes(ffn));
          }
        catch (Exception e)
          {
            Logger.log(new StringBuilder("Error storeapblob: ").append(e.getMessage())
                .toString(), session == null ? null : session.logSink);

            return;
          }

        // printerDir was set by storePrinterBlob, which is the only caller and runs before this.
        String x = printerDir + ffn;

        while (x.endsWith("="))
          x = x.substring(0, x.length() - 1);

        if (x.length() <= 0) return;

        File xf = new File(x);

        if (cfound || (!xf.exists()))
          {
            if (xf.exists() || xf.isDirectory()) ChannelUtil.deletePath(xf);

            if (ChannelUtil.writeFileBytes(x, dataBuffer))
              {
                try
                  {
                    xf.setLastModified(System.currentTimeMillis());
                  }
                catch (Exception e)
                  {
                  }
                Logger.log(
                    new StringBuilder("Admin mode printer settings updated: ")
                        .append(fileName).toString(),
                    session == null ? null : session.logSink);
              }
          }
        else
          {
            long tdif = (System.currentTimeMillis() - xf.lastModified()) / 1000;

            if (tdif > 10 * 24 * 3600) // 10 days old
              {
                if (xf.exists() || xf.isDirectory()) ChannelUtil.deletePath(xf);

                if (ChannelUtil.writeFileBytes(x, dataBuffer))
                  {
                    try
                      {
                        xf.setLastModified(System.currentTimeMillis());
                      }
                    catch (Exception e)
                      {
                      }
                    Logger.log(new StringBuilder(
                            "Admin mode printer settings updated, to old: ")
                            .append(fileName).toString(),
                    session == null ? null : session.logSink);
                  }
              }
          }
      }

    /**
     * Rename printer cache.
     *
     * @param psf the psf
     * @param pdf the pdf
     */
    private void renamePrinterCache(String psf, String pdf)
      {
        // Builds the same directory path lazily, since a rename can arrive before any store.
        if (printerDir == null)
          printerDir = new StringBuilder(
                  ProxyServer.getAppDirectory())
              .append("printer").append(ProxyServer.fileSeparator).toString();

        if (!ProxyServer.printerCacheEnabled || (clientId.length() <= 0)) 
        	return;

        // Old and new names are built as in storePrinterBlob, so the file moved is the one that
        // method wrote for the old name.
        String ffn = 
        	clientId + "=>" + psf;
        String newFile = 
        	clientId + "=>" + pdf;

        if ((session != null) && (session.config != null))
          {
            ffn += ("*" + session.config.userTag + ":" + session.config.sessionTag);
            newFile += ("*" + session.config.userTag + ":" +
                session.config.sessionTag);
          }
        try
          {
            ffn = Base64.encode(toUtf8Bytes(ffn));
            newFile = Base64.encode(toUtf8Bytes(newFile));
          }
        catch (Exception e)
          {
            Logger.log(new StringBuilder("Error printcacheren: ").append(e.getMessage())
                .toString(), session == null ? null : session.logSink);

            return;
          }

        String x = printerDir + ffn;
        String nx = printerDir + newFile;

        while (x.endsWith("="))
          x = x.substring(0, x.length() - 1);

        while (nx.endsWith("="))
          nx = nx.substring(0, nx.length() - 1);

        if ((x.length() <= 0) || (nx.length() <= 0)) return;

        File xf = new File(x);
        File nxf = new File(nx);

        // Any existing target is deleted first and a directory at the source path is removed. Only
        // an existing source file is moved, so a missing source leaves nothing under the new name.
        if (nxf.exists() || nxf.isDirectory()) ChannelUtil.deletePath(nxf);

        if (xf.isDirectory()) ChannelUtil.deletePath(xf);

        if (xf.exists()) ChannelUtil.moveFile(xf, nxf);
      }

    /**
     * Delete printer cache.
     *
     * @param fileName the file name
     */
    private void deletePrinterCache(String fileName)
      {
        if (printerDir == null)
          printerDir = new StringBuilder(
                  ProxyServer.getAppDirectory())
              .append("printer").append(ProxyServer.fileSeparator).toString();

        if (!ProxyServer.printerCacheEnabled || (clientId.length() <= 0)) 
        	return;

        // Builds the same name as storePrinterBlob and deletes whatever sits at that path, file or
        // directory.
        String ffn = clientId + "=>" + fileName;

        if ((session != null) && (session.config != null))
          ffn += ("*" + session.config.userTag + ":" + session.config.sessionTag);

        File xf;

        try
          {
            ffn = Base64.encode(toUtf8Bytes(ffn));
          }
        catch (Exception e)
          {
            Logger.log(new StringBuilder("Error prndelblob: ").append(e.getMessage())
                .toString(), session == null ? null : session.logSink);

            return;
          }

        String x = printerDir + ffn;

        while (x.endsWith("="))
          x = x.substring(0, x.length() - 1);

        if (x.length() <= 0) return;
        xf = new File(x);

        if (xf.exists() || xf.isDirectory()) ChannelUtil.deletePath(xf);
      }
  }
