/*
 * Frames HTTP traffic on one Netty channel, holding back further inbound request bytes while a
 * response is still outstanding and tracking that response on its way down. Inbound events go
 * through handleUpstream into parseInbound, which detects a request method and waits for a
 * complete header. When enabled, it also checks that X-Forwarded-For and User-Agent stay the same
 * across requests, and it parks bytes of a following request in pendingBytes. Outbound writes go
 * through handleDownstream into writeRequest, which reads the status line and then Content-Length
 * or chunked framing to learn when the response body ends; at that point scheduleUpstream queues
 * an empty upstream event that replays the parked bytes. State shared by both directions is
 * guarded by stateLock, and pendingBytes by bufferLock. Handlers waiting for a header or a body
 * are kept in the static headerWaiters and bodyWaiters maps, and checkHeaderTimeout and
 * checkBodyTimeout enforce the time limits for them.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.UpstreamMessageEvent;

import com.Clock;
import com.Logger;

public class RequestFramingHandler
  implements LogSink, ChannelDownstreamHandler, ChannelUpstreamHandler
{
  private Clock clock = Clock.create();
  /**
   * Static map used as a concurrent set of handlers waiting for more header bytes; key and value
   * are the same handler, and since equals is not overridden, membership is by identity.
   */
  protected static final ConcurrentHashMap<RequestFramingHandler, RequestFramingHandler> headerWaiters = new ConcurrentHashMap();

  /**
   * The same kind of set for handlers waiting on more response body bytes, filled by
   * registerBodyWait.
   */
  protected static final ConcurrentHashMap<RequestFramingHandler, RequestFramingHandler> bodyWaiters = new ConcurrentHashMap();

  private volatile boolean aborted = false;
  /**
   * Request headers passed upstream whose response has not yet been matched in writeRequest;
   * parseInbound adds one only when its snapshot was zero or less, and writeRequest subtracts one
   * per matched status line.
   */
  private volatile int pendingRequests = 0;
  /**
   * Content-Length bytes of the current response still to be written; zero when there are none or
   * when the body uses chunked framing.
   */
  private volatile long remainingBodyBytes = 0L;
  /**
   * In chunked mode, either the number of bytes before the next chunk-size line begins in a later
   * write, or the length of partialChunk when that holds a saved fragment; zero once the
   * terminating chunk has been seen.
   */
  private volatile int remainingChunkBytes = 0;
  /**
   * Fragment of a chunk-size line, or the last three bytes of an unfinished response header, that
   * is put in front of the next downstream write before chunk parsing resumes.
   */
  private volatile byte[] partialChunk = (byte[])null;
  /**
   * Set when the request carried an Expect: 100-continue header, so that the next response write
   * may be an interim 100 or 417 that must not consume the request.
   */
  private volatile boolean expectingContinue = false;
  /**
   * Inbound bytes held back until the outstanding response completes or more bytes arrive; guarded
   * by bufferLock and capped at maxBufferSize by appendPending.
   */
  volatile byte[] pendingBytes = (byte[])null;
  /**
   * method receives whatever string write is given; previousMethod keeps the method of the last
   * request whose header completed, and is what writeRequest checks for HEAD and the body rules
   * check for POST and PUT. context is the upstream context saved by handleUpstream for
   * scheduleUpstream, appendPending and the timeout checks.
   */
  private volatile String method = ""; private volatile String previousMethod = ""; private volatile ChannelHandlerContext context = null;
  /**
   * Last inbound event whose bytes were parked; scheduleUpstream reuses its channel and remote
   * address when it builds the replay event.
   */
  private volatile MessageEvent pendingEvent = null;
  Object bufferLock = new Object();

  /**
   * Times of the last header or body wait registration or unregistration, compared against the
   * clock by the timeout checks.
   */
  private volatile long headerStartTime = 0L;
  private volatile long bodyStartTime = 0L;

  /**
   * headerLock and bodyLock make each registered flag change together with exactly one map insert
   * or removal per transition.
   */
  private Object headerLock = new Object();
  private volatile boolean headerRegistered = false;
  private Object bodyLock = new Object();
  private volatile boolean bodyRegistered = false;

  private volatile boolean closed = false;
  /**
   * Set by parseInbound under stateLock when a request header completes. status gets the offset
   * returned by method detection and headerLength the extended-method result, zero for a standard
   * method. lengthHeaderOffset gets the path offset when a cached replacement was applied, chunked
   * whether the path started with a cgi prefix, and cachedResponse the copied cache entry.
   */
  protected int status = 0;
  protected int headerLength = 0;
  protected int lengthHeaderOffset = 0;
  byte[][] cachedResponse = (byte[][])null;
  protected boolean chunked = false;
  /**
   * Events wait in these queues; the counters track calls not yet accounted for and the draining
   * flags let one caller at a time drain each queue.
   */
  private ConcurrentLinkedQueue<ChannelEvent> downstreamQueue = new ConcurrentLinkedQueue();
  ConcurrentLinkedQueue<ChannelEvent> upstreamQueue = new ConcurrentLinkedQueue();
  private volatile int downstreamCount = 0; private volatile boolean downstreamDraining = false;
  volatile int upstreamCount = 0; volatile boolean upstreamDraining = false;
  /**
   * Upper bound on pendingBytes: 2097152 bytes, that is 2 × 1024 × 1024; going over it drops the
   * parked bytes and closes the channel.
   */
  protected static int maxBufferSize = 2097152;

  /**
   * Byte patterns searched in raw headers; each begins with CRLF, so it matches only at the start
   * of a header line, and the search is case-sensitive except for the two names that have an
   * upper- and a lower-case form.
   */
  private static final byte[] contentLengthHeader = toCp1252("\r\nContent-Length: ");
  /**
   * Interim status lines writeRequest recognizes at the start of a write while a 100-continue
   * request is outstanding.
   */
  private static final byte[] continueResponse = toCp1252("HTTP/1.1 100 Continue\r\n\r\n");
  private static final byte[] expectationFailedResponse = toCp1252("HTTP/1.1 417 Expectation Failed\r\n\r\n");
  private static final byte[] expectHeader = toCp1252("\r\nExpect: 100-continue");

  private static final byte[] transferEncodingHeader = toCp1252("\r\nTransfer-Encoding: ");
  private static final byte[] chunkedHeader = toCp1252("\r\nTransfer-Encoding: chunked");
  /**
   * The upper and lower forms have the same length, so either length serves as the offset past the
   * header name.
   */
  private static final byte[] xForwardedForUpper = toCp1252("\r\nX-Forwarded-For: ".toUpperCase());
  private static final byte[] xForwardedForLower = toCp1252("\r\nX-Forwarded-For: ".toLowerCase());
  private static final byte[] userAgentUpper = toCp1252("\r\nUser-Agent: ".toUpperCase());
  private static final byte[] userAgentLower = toCp1252("\r\nUser-Agent: ".toLowerCase());

  protected Object stateLock = new Object();
  private volatile boolean removed = false; private volatile String forwardedFor = null; private volatile long requestCount = 0L;
  private volatile boolean exceptionSeen = false;
  private volatile String userAgent = null;

  /**
   * Copied from ProxyServer when the handler is built, so later changes to the server flags do not
   * reach handlers already created.
   */
  private boolean checkUserAgent = ProxyServer.userAgentCheck;
  private boolean checkForwardedFor = ProxyServer.forwardedForCheck;

  /**
   * Encodes with Cp1252 and falls back to the platform default charset if that encoding is
   * unavailable.
   */
  private static byte[] toCp1252(String text)
  {
    try {
      return text.getBytes("Cp1252");
    } catch (Exception ex) {
      return text.getBytes();
    }
  }

  /**
   * Both constructors leave all setup to the field initializers; the byte argument is not used.
   */
  protected RequestFramingHandler()
  {
  }

  protected RequestFramingHandler(byte none)
  {
  }

  /**
   * Marks the handler as taken out of the pipeline and clears its buffers and waits; later traffic
   * is still processed but logged as fatal.
   */
  public final void markRemoved()
  {
    this.removed = true;
    reset();
  }

  /**
   * Non-message events pass straight on. Message events are queued, and the caller that sets
   * downstreamDraining drains the queue, running writeRequest on each event and, when it reports a
   * finished response (a result above zero), scheduling the replay of parked request bytes before
   * the event is sent down. Other callers only enqueue and raise downstreamCount, and the drainer
   * keeps looping until the count falls to zero.
   */
  @Override
  public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
    if (!(e instanceof MessageEvent)) {
      ctx.sendDownstream(e);
      return;
    }
    this.downstreamQueue.add(e);
    // The last exception from any drained event is kept and rethrown once draining stops, so one
    // failing write does not stop later queued writes.
    Exception exc = null;
    synchronized (this.downstreamQueue) {
      this.downstreamCount += 1;
      if (this.downstreamDraining) return;
      this.downstreamDraining = true;
    }
    while (true) {
      ChannelEvent next = this.downstreamQueue.poll();
      // An empty poll still takes one off the count; draining stops only when the count reaches
      // zero, and the count is then reset to zero.
      if (next == null) {
        synchronized (this.downstreamQueue) {
          this.downstreamCount -= 1;
          if (this.downstreamCount > 0) continue;
          this.downstreamDraining = false;
          this.downstreamCount = 0;
          if (exc != null) throw exc;
        }
        return;
      }
      try
      {
        // scheduleUpstream runs before the response is sent on, so the parked request is queued as
        // soon as the end of this response is known.
        if (writeRequest(ctx, (MessageEvent)next) > 0) {
          scheduleUpstream(ctx, (MessageEvent)next);
        }
        ctx.sendDownstream(next);
      } catch (Exception ex) {
        exc = ex;
      }
      synchronized (this.downstreamQueue) {
        this.downstreamCount -= 1;
        if (this.downstreamCount > 0) continue;
        this.downstreamDraining = false;
      }
      if (exc != null) throw exc;
      return;
    }
  }

  /**
   * For message events, the same single-drainer scheme as handleDownstream runs parseInbound on
   * each event; a non-null result is forwarded, and null means the bytes were parked, dropped, or
   * the channel was closed. A channel-closed state event triggers markClosed, and the first
   * exception event closes the channel when this handler is last in the pipeline; every
   * non-message event is then forwarded.
   */
  @Override
  public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
    if ((e instanceof MessageEvent)) {
      this.upstreamQueue.add(e);
      synchronized (this.upstreamQueue) {
        this.upstreamCount += 1;
        if (this.upstreamDraining) return;
        this.upstreamDraining = true;
      }
      // Saved for scheduleUpstream and the timeout checks, which act outside a handler call.
      this.context = ctx;
      Exception exc = null;
      while (true) {
        ChannelEvent polled = this.upstreamQueue.poll();
        if (polled == null) {
          synchronized (this.upstreamQueue) {
            this.upstreamCount -= 1;
            if (this.upstreamCount > 0) continue;
            this.upstreamDraining = false;
            this.upstreamCount = 0;
            if (exc != null) throw exc;
          }
          return;
        }
        try
        {
          MessageEvent ch = parseInbound(ctx, (MessageEvent)polled);
          // A held-back message ends draining at once: every message still counted is folded into
          // pendingBytes instead of being parsed, so bytes keep their arrival order and are parsed
          // together when the parked data is next replayed.
          if (ch == null) {
            synchronized (this.upstreamQueue) {
              // newCount excludes the current message; e.g. an upstreamCount of 3 means two
              // further messages are polled and merged.
              int newCount = this.upstreamCount;
              this.upstreamCount = 0;
              this.upstreamDraining = false;
              newCount--;
              if (newCount <= 0) {
                break;
              }

              // merge the still queued messages into the pending bytes
              synchronized (this.bufferLock) {
                for (int i = 0; i < newCount; i++) {
                  ChannelEvent event = this.upstreamQueue.poll();
                  MessageEvent queued = event != null ? (MessageEvent)event : null;
                  // Only buffers with a backing array of nonzero length are merged; anything else
                  // is logged and skipped.
                  if ((event != null) && (queued.getMessage() != null) && (((ChannelBuffer)queued.getMessage()).array() != null) && (((ChannelBuffer)queued.getMessage()).array().length > 0))
                  {
                    ChannelBuffer buf = PortUnificationHandler.compactBuffer((ChannelBuffer)queued.getMessage());
                    int len = buf.readableBytes();
                    byte[] bytes = this.pendingBytes;
                    // New bytes go after the bytes already parked, and the combined array becomes
                    // the new pendingBytes.
                    if (bytes != null) {
                      if (len > 0) {
                        byte[] data = new byte[bytes.length + len];
                        System.arraycopy(bytes, 0, data, 0, bytes.length);
                        System.arraycopy(buf.array(), buf.readerIndex(), data, bytes.length, len);
                        bytes = data;
                      }
                      buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
                      len = buf.readableBytes();
                    }
                    if (len > 0)
                      this.pendingBytes = buf.array();
                  }
                  else
                  {
                    Logger.log(i + ":" + newCount + " null message in heh loop: " + event);
                  }
                }
              }
              break;
            }
          }
          // A zero-length result, such as a replay event with nothing parked, is logged and not
          // forwarded.
          if (((ChannelBuffer)ch.getMessage()).array().length <= 0) {
            Logger.log("Unexpected packet with zero size in message");
            continue;
          }
          ctx.sendUpstream(ch);
        }
        catch (Exception ex)
        {
          exc = ex;
        }
        synchronized (this.upstreamQueue) {
          this.upstreamCount -= 1;
          if (this.upstreamCount > 0) continue;
          this.upstreamDraining = false;
        }
        break;
      }

      if (exc != null) throw exc;
      return;
    }

    if ((e instanceof ChannelStateEvent)) {
      ChannelStateEvent event1 = (ChannelStateEvent)e;
      switch (event1.getState())
      {
      // Only an OPEN state whose value is not TRUE, meaning the channel is closing, is acted on;
      // markClosed does its work at most once, and any exception from it is ignored.
      case OPEN:
        if (!Boolean.TRUE.equals(event1.getValue())) {
          try { markClosed(); } catch (Exception ex) {
          }
        }
        break;
      default:
        break;
      }
    } else if ((e instanceof ExceptionEvent))
    {
      ExceptionEvent event1 = (ExceptionEvent)e;
      boolean wasSeen;
      boolean isClosed;
      // Reading and setting exceptionSeen under stateLock lets only the first exception event
      // close the channel, and none after markClosed.
      synchronized (this.stateLock) {
        wasSeen = this.exceptionSeen;
        this.exceptionSeen = true;
        isClosed = this.closed;
      }

      // The close happens only when this handler is the last one in the pipeline and the channel
      // is still open or connected.
      if ((!wasSeen) && (!isClosed) &&
        ((ctx.getChannel().getPipeline().getLast() instanceof RequestFramingHandler)) && ((
        (event1.getChannel().isOpen()) || (event1.getChannel().isConnected())))) {
        ChannelUtil.closeChannel(event1.getChannel());
      }
    }

    ctx.sendUpstream(e);
  }

  /**
   * Builds the replay of parked request bytes after a response finished. It prefers the event and
   * context saved when the bytes were parked, falls back to the arguments, and does nothing when
   * it cannot get both or when pendingBytes is empty. The empty-buffer event it queues makes
   * parseInbound work on the parked bytes alone. If no upstream drain is running, this call takes
   * the drainer role and hands the work to UpstreamFlushTask through the pipeline's execute;
   * otherwise the running drainer picks the event up.
   */
  private void scheduleUpstream(ChannelHandlerContext context, MessageEvent then) {
    MessageEvent mCtx = this.pendingEvent;
    ChannelHandlerContext ch = this.context;
    if ((ch == null) || (mCtx == null)) {
      if (mCtx == null) mCtx = then;
      if (ch == null)
        ch = context;
      if ((mCtx == null) || (ch == null)) return;
    }

    synchronized (this.bufferLock) {
      if (this.pendingBytes == null) {
        return;
      }
    }
    UpstreamMessageEvent evt;
    try { evt = new UpstreamMessageEvent(mCtx.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[0]), mCtx.getRemoteAddress()); } catch (Exception ex) {
      Logger.log("Creating UpstreamMessageEvent error!");
      return; }
    this.upstreamQueue.add(evt);
    synchronized (this.upstreamQueue) {
      this.upstreamCount += 1;
      if (this.upstreamDraining) return;
      this.upstreamDraining = true;
    }

    ch.getChannel().getPipeline().execute(new UpstreamFlushTask(this, ch));
  }

  /**
   * Turns one inbound event into what should go upstream, or returns null when nothing should go
   * now. Parked bytes are taken first and placed before the new bytes. With nothing outstanding,
   * the start must be a known method and the header must be complete before it passes, bytes after
   * a bodiless request are parked, and the request is counted in pendingRequests. While a
   * non-POST/PUT request is outstanding, new bytes are parked.
   */
  final MessageEvent parseInbound(ChannelHandlerContext ctx, MessageEvent message) {
    byte[] bytes;
    // Taking and clearing pendingBytes in one locked step keeps a concurrent appendPending from
    // adding to an array that is already being consumed.
    synchronized (this.bufferLock) {
      bytes = this.pendingBytes;
      if (bytes != null) {
        this.pendingBytes = null;
      }
    }

    ChannelBuffer bufWO;
    // An empty message is the replay event from scheduleUpstream: with nothing parked it is
    // returned as is, otherwise the parked bytes become the whole input.
    if (((ChannelBuffer)message.getMessage()).array().length <= 0) {
      if (bytes == null) return message;
      bufWO = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
      message = new UpstreamMessageEvent(message.getChannel(), bufWO, message.getRemoteAddress());
      bytes = null;

      // Bytes that were waiting for a header are being parsed now, so the header wait ends and its
      // timestamp is refreshed.
      unregisterHeaderWait();
    } else {
      bufWO = PortUnificationHandler.compactBuffer((ChannelBuffer)message.getMessage());
    }
    int end = bufWO.readableBytes();

    // Parked bytes go first; e.g. 10 parked bytes and a 20-byte message give a 30-byte buffer with
    // the new bytes starting at offset 10.
    if (bytes != null) {
      if (end > 0) {
        byte[] data = new byte[bytes.length + end];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        System.arraycopy(bufWO.array(), bufWO.readerIndex(), data, bytes.length, end);
        bytes = data;
      }
      bufWO = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
      end = bufWO.readableBytes();

      unregisterHeaderWait();
    }

    // No bytes at all yields an empty upstream event, which handleUpstream logs and does not
    // forward.
    if (end <= 0) {
      Logger.log("Fatal error, to small data!");
      return new UpstreamMessageEvent(message.getChannel(), ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[0]), message.getRemoteAddress());
    }
    // Removal is only logged; parsing continues.
    if (this.removed)
    {
      Logger.log("HEH fatal: message received after removed: " + end);
    }

    long bodyLength;
    int chunkLength; int requests;
    // Snapshot of the shared framing state taken once under stateLock; the rest of the method
    // decides on these copies.
    synchronized (this.stateLock) {
      bodyLength = this.remainingBodyBytes;
      chunkLength = this.remainingChunkBytes;
      requests = this.pendingRequests;
    }

    short B1 = bufWO.getUnsignedByte(bufWO.readerIndex());
    // B2 is -1 for a one-byte buffer, so detection sees no second byte.
    short B2 = end > 1 ? bufWO.getUnsignedByte(bufWO.readerIndex() + 1) : -1;

    int headerEndOffset = 0;
    int headerBoundaryOffsetX = end;
    int statusStart = 0;
    int responseHeaders = 0;

    // Method detection runs only when nothing is outstanding: no request awaiting its response and
    // no body or chunk bytes remaining. The handler is passed as the LogSink, whose write stores
    // its string in method. Otherwise headerEndOffset stays zero and the else branch below handles
    // the bytes.
    if ((requests <= 0) && (bodyLength < 1L) && (chunkLength <= 0) && ((headerEndOffset = PortUnificationHandler.detectHttpMethod(B1, B2, bufWO, this)) == 0)) {
      // With three bytes or fewer the method cannot be decided yet, so the bytes are parked, a
      // header wait starts and reading is switched on to fetch more.
      if (end <= 3) {
        synchronized (this.stateLock) {
          this.aborted = true;
        }
        this.pendingEvent = message;
        appendPending(bufWO.array(), end);

        registerHeaderWait();

        Channel ch = ctx.getChannel();
        ChannelUtil.setReadable(ch, true);

        return null;
      }

      // With at least four bytes the extended detector gets the first four; zero from it means no
      // known method, and the channel is closed without forwarding anything.
      int tempMethod = PortUnificationHandler.detectExtendedMethod(B1, B2, bufWO.getUnsignedByte(bufWO.readerIndex() + 2), bufWO.getUnsignedByte(bufWO.readerIndex() + 3), bufWO, end, this);
      headerEndOffset = tempMethod;
      responseHeaders = tempMethod;
      if (tempMethod == 0)
      {
        Channel ch = ctx.getChannel();
        if ((ch != null) && (ch.isOpen())) {
          ChannelUtil.setReadable(ch, false);
          ChannelUtil.closeChannel(ch);
        }
        return null;
      }
    }

    synchronized (this.stateLock) {
      this.status = headerEndOffset;
      this.headerLength = responseHeaders;
    }

    // The first line end marks the end of the request line (statusStart), and the header end is
    // searched from there; if either is not found, the header is incomplete.
    if (headerEndOffset > 0) {
      int endOffset = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.lineEnd, 0, end);
      if (endOffset >= 0)
      {
        statusStart = endOffset;

        endOffset = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.headerEnd, endOffset, end);
      }
      // Incomplete header: the bytes are parked, the method names are cleared so a half-read
      // request cannot drive the body rules, a header wait starts and reading is enabled.
      if (endOffset < 0)
      {
        synchronized (this.stateLock) {
          this.aborted = true;
        }
        this.pendingEvent = message;
        appendPending(bufWO.array(), end);

        this.previousMethod = ""; this.method = "";

        registerHeaderWait();

        Channel ch = ctx.getChannel();
        ChannelUtil.setReadable(ch, true);

        return null;
      }
      // Counts complete request headers on this connection; a value below 2 marks the first one,
      // whose X-Forwarded-For and User-Agent become the reference values.
      this.requestCount += 1L;
      // endOffset and headerBoundaryOffsetX now both point 4 bytes past the start of the header
      // terminator; the header searches below accept matches only before this boundary.
      headerBoundaryOffsetX = endOffset += 4;
      int headerIndex;
      if (this.checkForwardedFor)
      {
        // The name is matched in either case from the end of the request line to the end of the
        // buffer; a hit at or past headerBoundaryOffsetX lies outside this header and counts as
        // absent.
        headerIndex = ChannelUtil.indexOfAnyCase(bufWO.array(), xForwardedForUpper, xForwardedForLower, statusStart, end);

        if ((headerIndex >= 0) && (headerIndex < headerBoundaryOffsetX))
        {
          // The value runs to the next line end; if none is found the length comes out negative
          // and the value stays empty.
          int end2 = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.lineEnd, headerIndex + xForwardedForUpper.length, end);
          end2 -= (headerIndex + xForwardedForUpper.length);

          String ip = "";
          if (end2 > 0)
          {
            byte[] tempBytes = new byte[end2];
            System.arraycopy(bufWO.array(), headerIndex + xForwardedForUpper.length, tempBytes, 0, tempBytes.length);
            try
            {
              ip = new String(tempBytes, "Cp1252");
            }
            catch (Exception ex) {
              ip = new String(tempBytes);
            }
            while (ip.startsWith(" ")) {
              ip = ip.substring(1);
            }
            while (ip.endsWith(" ")) {
              ip = ip.substring(0, ip.length() - 1);
            }
            // A present but blank value becomes a single space, so it never equals the empty
            // string recorded for an absent header; e.g. a blank header on the first request
            // stores " ", and a later request without the header then closes the connection.
            if (ip.length() <= 0) ip = " ";
          }
          if (this.requestCount < 2L)
          {
            this.forwardedFor = ip;
          }
          else if ((this.forwardedFor != null) && (!this.forwardedFor.equals(ip)))
          {
            Logger.log("X_FORWARDED_FOR not equal to previous: " + this.forwardedFor + " > " + ip);

            Channel ch = ctx.getChannel();
            if ((ch.isOpen()) || (ch.isConnected())) {
              ChannelUtil.closeChannel(ch);
            }
            return null;
          }
        } else if (this.requestCount < 2L)
        {
          this.forwardedFor = "";
        } else if ((this.forwardedFor != null) && (this.forwardedFor.length() > 0))
        {
          Logger.log("X_FORWARDED_FOR empty and not equal to previous: " + this.forwardedFor);

          Channel ch = ctx.getChannel();
          if ((ch.isOpen()) || (ch.isConnected())) ChannelUtil.closeChannel(ch);
          return null;
        }
      }

      if (this.checkUserAgent)
      {
        // Same rules as for X-Forwarded-For: the first request's User-Agent is the reference,
        // blank values become a single space, and any later difference closes the connection.
        headerIndex = ChannelUtil.indexOfAnyCase(bufWO.array(), userAgentUpper, userAgentLower, statusStart, end);

        if ((headerIndex >= 0) && (headerIndex < headerBoundaryOffsetX))
        {
          int end2 = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.lineEnd, headerIndex + userAgentUpper.length, end);
          end2 -= (headerIndex + userAgentUpper.length);

          String agent = "";
          if (end2 > 0)
          {
            byte[] tempBytes = new byte[end2];
            System.arraycopy(bufWO.array(), headerIndex + userAgentUpper.length, tempBytes, 0, tempBytes.length);
            try
            {
              agent = new String(tempBytes, "Cp1252");
            }
            catch (Exception ex) {
              agent = new String(tempBytes);
            }
            while (agent.startsWith(" ")) {
              agent = agent.substring(1);
            }
            while (agent.endsWith(" ")) {
              agent = agent.substring(0, agent.length() - 1);
            }
            if (agent.length() <= 0) agent = " ";
          }
          if (this.requestCount < 2L)
          {
            this.userAgent = agent;
          }
          else if ((this.userAgent != null) && (!this.userAgent.equals(agent)))
          {
            Logger.log("USER_AGENT not equal to previous: " + this.userAgent + " > " + agent);

            Channel ch = ctx.getChannel();
            if ((ch.isOpen()) || (ch.isConnected())) {
              ChannelUtil.closeChannel(ch);
            }
            return null;
          }
        } else if (this.requestCount < 2L)
        {
          this.userAgent = "";
        } else if ((this.userAgent != null) && (this.userAgent.length() > 0))
        {
          Logger.log("USER_AGENT not equal to previous: " + this.userAgent);

          Channel ch = ctx.getChannel();
          if ((ch.isOpen()) || (ch.isConnected())) ChannelUtil.closeChannel(ch);
          return null;
        }
      }

      // data behind the header of a request without body belongs to the next request
      int bodyHeaderIndex;
      int altHeaderIndex;
      // The split happens only when bytes follow the header, the method is not one starting with
      // "P" followed by "OST" or "UT" (so POST and PUT keep their trailing bytes), and neither
      // body header pattern occurs inside the header.
      if ((endOffset < end)
        && ((!this.method.startsWith("P")) || ((!this.method.startsWith("OST", 1)) && (!this.method.startsWith("UT", 1))))
        && (((bodyHeaderIndex = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.bodyHeader, statusStart, end)) < 0) || (bodyHeaderIndex >= headerBoundaryOffsetX))
        && (((altHeaderIndex = ChannelUtil.indexOfInRange(bufWO.array(), ChannelUtil.bodyHeaderAlt, statusStart, end)) < 0) || (altHeaderIndex >= headerBoundaryOffsetX)))
      {
        // The tail is parked for replay after this request's response, and only the header bytes
        // go upstream now.
        byte[] data = bufWO.array();
        byte[] rest = new byte[end - endOffset];
        this.pendingEvent = message;
        if (rest.length > 0)
        {
          System.arraycopy(data, endOffset, rest, 0, rest.length);
          appendPending(rest, rest.length);
        }

        byte[] head = new byte[endOffset];
        System.arraycopy(data, 0, head, 0, endOffset);
        bufWO = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, head);
        bufWO.readableBytes();

        ChannelBuffer nextBufferWO = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, rest);

        int nextLength = nextBufferWO.readableBytes();
        short NEXT_B1 = nextLength > 0 ? nextBufferWO.getUnsignedByte(nextBufferWO.readerIndex()) : -1;
        short NEXT_B2 = nextLength > 1 ? nextBufferWO.getUnsignedByte(nextBufferWO.readerIndex() + 1) : -1;

        // The tail is checked for a complete next request header; the first detector gets a null
        // sink here instead of this handler.
        int nextMethod = PortUnificationHandler.detectHttpMethod(NEXT_B1, NEXT_B2, nextBufferWO, null);

        if ((nextLength > 3) && (nextMethod == 0))
        {
          nextMethod = PortUnificationHandler.detectExtendedMethod(NEXT_B1, NEXT_B2, nextBufferWO.getUnsignedByte(nextBufferWO.readerIndex() + 2), nextBufferWO.getUnsignedByte(nextBufferWO.readerIndex() + 3), nextBufferWO, nextLength, this);
        }

        int nextHeaderEnd;
        if (nextMethod > 0) nextHeaderEnd = ChannelUtil.indexOfInRange(nextBufferWO.array(), ChannelUtil.headerEnd, 0, nextLength);
        else nextHeaderEnd = -1;

        // If the tail holds no complete request header yet, a header wait starts and reading stays
        // enabled, so the rest can arrive while the current request is served.
        if (nextHeaderEnd < 0)
        {
          synchronized (this.stateLock) {
            this.aborted = true;
          }
          registerHeaderWait();
          Channel ch = ctx.getChannel();
          ChannelUtil.setReadable(ch, true);
        }
      }
      // The method of this completed request becomes previousMethod, which decides HEAD handling
      // in writeRequest and whether later inbound bytes are held back.
      this.previousMethod = this.method;
    } else {
      // An earlier request that was not POST or PUT is still outstanding, or its body is, so these
      // bytes belong to a later request: they are parked whole and null is returned. A header wait
      // starts only when the bytes do not yet form a known method followed by a complete header.
      if (((requests == 1) || (bodyLength > 0L) || (chunkLength > 0)) && (
        (!this.previousMethod.startsWith("POST")) && (!this.previousMethod.startsWith("PUT"))))
      {
        ChannelBuffer bufferWO2 = bufWO;
        int endOfBuffer2 = bufWO.readableBytes();
        this.pendingEvent = message;
        appendPending(bufferWO2.array(), endOfBuffer2);

        short B1_2 = bufferWO2.getUnsignedByte(bufferWO2.readerIndex());
        short B2_2 = endOfBuffer2 > 1 ? bufferWO2.getUnsignedByte(bufferWO2.readerIndex() + 1) : -1;

        int errorCheck = PortUnificationHandler.detectHttpMethod(B1_2, B2_2, bufferWO2, null);
        if ((errorCheck == 0) && (endOfBuffer2 > 3))
        {
          errorCheck = PortUnificationHandler.detectExtendedMethod(B1_2, B2_2, bufferWO2.getUnsignedByte(bufferWO2.readerIndex() + 2), bufferWO2.getUnsignedByte(bufferWO2.readerIndex() + 3), bufferWO2, endOfBuffer2, this);
        }

        if (errorCheck > 0) errorCheck = ChannelUtil.indexOfInRange(bufferWO2.array(), ChannelUtil.headerEnd, 0, endOfBuffer2);
        else errorCheck = -1;

        if (errorCheck < 0)
        {
          synchronized (this.stateLock) {
            this.aborted = true;
          }
          registerHeaderWait();
          Channel ch = ctx.getChannel();
          ChannelUtil.setReadable(ch, true);
        }

        return null;
      }

      // After a POST or PUT with no request outstanding, leftover body or chunk counts are
      // cleared, and the bytes are forwarded as they are.
      if (((bodyLength > 0L) || (chunkLength > 0)) && (requests <= 0) &&
        ((this.previousMethod.startsWith("POST")) || (this.previousMethod.startsWith("PUT"))))
      {
        synchronized (this.stateLock) {
          this.remainingBodyBytes = 0L;
          this.remainingChunkBytes = 0;
          this.partialChunk = null;
        }
      }
    }

    // For a completed header, the path is checked against the configured cgi prefix, then against
    // the alternate prefix unless both are the same array; the result is kept in the local chunked
    // and stored in the field of that name.
    if (headerEndOffset > 0) {
      int trailerBoundary = 0;
      // The path is taken to start two bytes past the offset returned by method detection.
      int trailingOffset = headerEndOffset + 2;

      byte[] cgiBytes = ProxyServer.cgiBinBytes;
      String cgiBin = ProxyServer.cgiBinPrefix;
      boolean chunked;
      if ((!(chunked = ChannelUtil.startsWithBytes(bufWO.array(), cgiBytes, trailingOffset))) && (cgiBytes != ProxyServer.altCgiBinBytes))
      {
        cgiBytes = ProxyServer.altCgiBinBytes;
        cgiBin = ProxyServer.altCgiBinPrefix;

        chunked = ChannelUtil.startsWithBytes(bufWO.array(), ProxyServer.altCgiBinBytes, trailingOffset);
      }

      ProxyPipeline pipeline = null;
      if ((ctx.getChannel().getPipeline() instanceof ProxyPipeline))
      {
        pipeline = (ProxyPipeline)ctx.getChannel().getPipeline();
        // The pipeline's cacheKey is cleared for every new request and set only on a cache hit
        // below.
        pipeline.cacheKey = "";
      }
      byte[][] response = (byte[][])null;
      // The cache lookup runs only for a cgi path with caching enabled and, when caching is
      // restricted, only if it is also allowed.
      if (chunked && (ProxyServer.cgiCacheEnabled) && ((!ProxyServer.cgiCacheRestricted) || (ProxyServer.cgiCacheAllowed)))
      {
        // suffix is the path after the prefix, up to a space, a '?' or the end of the request
        // line; readerIndex is added because the scan indexes the backing array.
        int endOfPart = trailingOffset + bufWO.readerIndex() + cgiBytes.length;
        int endOfFullHeader = statusStart + bufWO.readerIndex();
        byte[] headerBytes = bufWO.array();

        String suffix = "";
        while ((endOfPart < endOfFullHeader) && (headerBytes[endOfPart] != 32) && (headerBytes[endOfPart] != 63)) {
          suffix = suffix + (char)headerBytes[endOfPart];
          endOfPart++;
        }
        // The prefix is trimmed of quotes and slashes, and its separators become underscores; e.g.
        // "/abc/def/" gives "abc_def", substring(4) leaves "def", and the key becomes
        // "localhost/~~#<def" followed by the suffix when that has more than one character.
        while ((cgiBin.startsWith("\"")) || (cgiBin.startsWith("/"))) {
          cgiBin = cgiBin.substring(1);
        }
        while ((cgiBin.endsWith("\"")) || (cgiBin.endsWith("/"))) {
          cgiBin = cgiBin.substring(0, cgiBin.length() - 1);
        }
        if (cgiBin.length() > 3)
        {
          cgiBin = ChannelUtil.replaceAll(cgiBin, "/", "_");
          cgiBin = ChannelUtil.replaceAll(cgiBin, "\\", "_");

          String urlPath;
          if (suffix.length() > 1)
            urlPath = "#<" + cgiBin.substring(4) + suffix;
          else {
            urlPath = "#<" + cgiBin.substring(4);
          }

          Object[] tempResponse;

          // A usable entry has at least three elements, the third holding two byte arrays.
          if (((tempResponse = ProxyServer.responseCache.get("localhost/~~" + urlPath)) != null) && (tempResponse.length > 2))
          {
            if (pipeline != null) {
              pipeline.cacheKey = ("localhost/~~" + urlPath);
            }

            // Copies of both arrays go into cachedResponse. The second array also overwrites the
            // request path in the buffer starting at the path offset, and lengthHeaderOffset then
            // records that offset.
            byte[] bytes1_p = ((byte[][])tempResponse[2])[0];
            byte[] bytes2_p = ((byte[][])tempResponse[2])[1];
            trailerBoundary = trailingOffset;

            byte[] secondBytes = new byte[bytes2_p.length];
            System.arraycopy(bytes2_p, 0, secondBytes, 0, bytes2_p.length);

            byte[] firstBytes = new byte[bytes1_p.length];
            System.arraycopy(bytes1_p, 0, firstBytes, 0, bytes1_p.length);

            // overwrite the request path in place with the cached replacement
            int idx = trailingOffset + bufWO.readerIndex();
            for (int i = 0; i < secondBytes.length; i++) {
              bufWO.array()[(idx++)] = secondBytes[i];
            }
            response = new byte[2][];
            response[0] = firstBytes;
            response[1] = secondBytes;
          }
        }
      }

      // The Expect header is looked for only when no cached replacement was applied, and only
      // inside the header.
      boolean expectingContinue = (trailerBoundary == 0) && (ChannelUtil.indexOfInRange(bufWO.array(), expectHeader, statusStart, headerBoundaryOffsetX) >= 0);

      // All per-request state is committed together; the request counts as outstanding until
      // writeRequest matches its response.
      synchronized (this.stateLock) {
        this.aborted = false;
        this.expectingContinue = expectingContinue;
        this.pendingRequests += 1;
        this.lengthHeaderOffset = trailerBoundary;
        this.chunked = chunked;
        this.cachedResponse = response;
      }
    }

    // A new event is built only when the buffer object differs from the event's original message.
    if (message.getMessage() != bufWO) {
      message = new UpstreamMessageEvent(message.getChannel(), bufWO, message.getRemoteAddress());
    }
    return message;
  }

  /**
   * Tracks one outbound write against the outstanding request. It returns 2 when a Content-Length
   * body finishes in a later write, and 1 when the response is otherwise known to be complete: no
   * body, a chunked end, or a write that does not start with "HTTP/". It returns 0 otherwise, and
   * also when the connection was closed for bad framing. A write carrying a status line for an
   * outstanding request has its header parsed; any other write is counted against
   * remainingBodyBytes or walked through chunk-size lines. A write with no readable bytes returns
   * 0.
   */
  private int writeRequest(ChannelHandlerContext ctx, MessageEvent m)
  {
    int ret = 0;
    boolean decreased = false;

    ChannelBuffer trackRemainingUnwritten = (ChannelBuffer)m.getMessage();
    if (trackRemainingUnwritten.readableBytes() > 0)
    {
      if (trackRemainingUnwritten.readerIndex() > 0) {
        Logger.log("Unexpected reader index in writeRequest: " + trackRemainingUnwritten.readerIndex());
      }
      if (this.removed) Logger.log("HEH fatal writeRequested: message sending after removed: " + trackRemainingUnwritten.readableBytes());
      boolean continuePending = false;
      // With a 100-continue pending, the first response write does not yet consume the request;
      // the flag is cleared, so only one interim reply is looked for.
      synchronized (this.stateLock)
      {
        if (this.pendingRequests > 0) {
          continuePending = this.expectingContinue;
          if (continuePending) {
            this.expectingContinue = false;
          } else {
            this.pendingRequests -= 1;
            decreased = true;
          }
        }
      }

      if (continuePending)
      {
        // A composite buffer is copied flat so the interim status line can be compared against one
        // array.
        if ((trackRemainingUnwritten instanceof CompositeChannelBuffer)) {
          trackRemainingUnwritten = trackRemainingUnwritten.copy(0, trackRemainingUnwritten.readableBytes());
        }
        byte[] bytes1 = continueResponse;

        boolean continueWorked = ChannelUtil.startsWithBytes(trackRemainingUnwritten.array(), bytes1, 0);
        if (!continueWorked) {
          bytes1 = expectationFailedResponse;
          continueWorked = ChannelUtil.startsWithBytes(trackRemainingUnwritten.array(), bytes1, 0);
        }

        // Neither interim line matched, so this write is the real response and the request is
        // consumed.
        if (!continueWorked) {
          synchronized (this.stateLock) {
            if (this.pendingRequests > 0) {
              this.pendingRequests -= 1;
              decreased = true;
            }
          }
        } else {
          // A write holding only the interim line leaves the request outstanding; e.g. exactly the
          // 25 bytes of "HTTP/1.1 100 Continue\r\n\r\n" return 0, while a longer write has those
          // 25 bytes cut off and the rest parsed as the final response.
          if (trackRemainingUnwritten.readableBytes() <= bytes1.length) {
            return 0;
          }
          byte[] bytes2 = new byte[trackRemainingUnwritten.readableBytes() - bytes1.length];
          System.arraycopy(trackRemainingUnwritten.array(), bytes1.length, bytes2, 0, bytes2.length);
          trackRemainingUnwritten = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes2);

          synchronized (this.stateLock) {
            if (this.pendingRequests > 0) {
              this.pendingRequests -= 1;
              decreased = true;
            }
          }
        }
      }

      if (decreased)
      {
        boolean composite = false;
        int trackLength = trackRemainingUnwritten.readableBytes();
        byte[] bytes;

        // For a composite buffer only the first component's array is read, and its readable length
        // minus 4 is taken as the header end, so that component is expected to end with the
        // header.
        if ((trackRemainingUnwritten instanceof CompositeChannelBuffer)) {
          composite = true;
          bytes = ((CompositeChannelBuffer)trackRemainingUnwritten).decompose(0, trackRemainingUnwritten.capacity()).get(0).array();
        } else {
          bytes = trackRemainingUnwritten.array();
        }

        // The bytes 72, 84, 84, 80 and 47 spell "HTTP/", so only writes that begin with a status
        // line are parsed here.
        if ((trackLength > 4) && (bytes[0] == 72) && (bytes[1] == 84) && (bytes[2] == 84) && (bytes[3] == 80) && (bytes[4] == 47))
        {
          int endHeader = !composite ? ChannelUtil.indexOfInRange(bytes, ChannelUtil.headerEnd, 0, trackLength) : ((CompositeChannelBuffer)trackRemainingUnwritten).decompose(0, trackRemainingUnwritten.capacity()).get(0).readableBytes() - 4;
          int checkChunk = endHeader;

          // a 30x response carries no body; if more data follows it, inspect that instead
          boolean transform = false;
          // Bytes 9 to 11 hold the status code in "HTTP/1.x NNN"; the test matches "304", or "30"
          // followed by a byte value under 10, and such responses are treated as having no body.
          if ((trackLength > 11) && (bytes[9] == 51) && (bytes[10] == 48) && ((bytes[11] == 52) || ((bytes[11] & 0xFF) < 10)))
          {
            // If bytes follow this header, they are parsed as the next response instead; e.g. in a
            // 150-byte write whose header end is at offset 96, the 50 bytes from offset 100 become
            // the buffer, and their own header end is searched.
            transform = true;
            if (endHeader >= 0) {
              int index = endHeader + 4;
              if (trackLength > index) {
                if (composite) {
                  bytes = trackRemainingUnwritten.copy(0, trackLength).array();
                  composite = false;
                }

                byte[] bytes2 = new byte[trackLength - index];
                System.arraycopy(bytes, index, bytes2, 0, bytes2.length);
                bytes = bytes2;
                trackLength = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes).readableBytes();
                checkChunk = endHeader = ChannelUtil.indexOfInRange(bytes, ChannelUtil.headerEnd, 0, trackLength);
                transform = false;
              }
            }
          }

          int incomingHeaderStart;
          int incomingContentLengthBeginCheck;

          // incomingContentLengthBeginCheck is the number of body bytes already in this write,
          // later subtracted from Content-Length; the search limit endHeader + 2 keeps the CRLF
          // ending the last header line in range, so its value can be delimited.
          if (endHeader >= 0) {
            incomingContentLengthBeginCheck = trackLength - (endHeader + 4);
            incomingHeaderStart = endHeader + 2;
          } else {
            incomingContentLengthBeginCheck = 0;
            incomingHeaderStart = trackLength;
          }

          long incomingLength = -1L;

          int chunkedIndex = -1;

          // Writes of 11 bytes or fewer are not searched for framing headers and end up treated as
          // having no body.
          if (trackLength > 11)
          {
            // Transfer-Encoding is searched only in a flat header that is not a bodiless 30x; when
            // it is found, Content-Length is not consulted.
            if ((!transform) && (!composite)) {
              chunkedIndex = ChannelUtil.indexOfInRange(bytes, transferEncodingHeader, 0, incomingHeaderStart);
            }

            if (chunkedIndex >= 0) {
              // An exact "Transfer-Encoding: chunked" line is taken directly; otherwise the value
              // is trimmed and decoded, and any occurrence of "chunked" in it counts.
              int chunkTransferOffset = ChannelUtil.indexOfInRange(bytes, chunkedHeader, chunkedIndex, incomingHeaderStart);
              if (chunkTransferOffset >= 0) {
                chunkedIndex = chunkTransferOffset;
              }
              else {
                int index = chunkedIndex + transferEncodingHeader.length;
                while ((index < incomingHeaderStart) && (bytes[index] == 32)) index++;
                int hvStart = index;
                index = ChannelUtil.indexOfInRange(bytes, ChannelUtil.lineEnd, index, incomingHeaderStart);
                while ((index > 0) && (bytes[(index - 1)] == 32)) index--;

                String transferEncodingValue;
                if ((hvStart < index) && (index >= 0) && (hvStart >= 0) && ((transferEncodingValue = ChannelUtil.decodeString(bytes, hvStart, index, "Cp1252")).length() > 0))
                  chunkedIndex = transferEncodingValue.indexOf("chunked");
                else chunkedIndex = -1;
              }
            } else if ((!transform) && ((incomingLength = ChannelUtil.indexOfInRange(bytes, contentLengthHeader, 0, incomingHeaderStart)) > -1L))
            {
              // The Content-Length value is trimmed of spaces on both sides; an empty or
              // unparsable value becomes -1 and so means no body.
              long contentLengthOffset = incomingLength + contentLengthHeader.length;
              while ((contentLengthOffset < incomingHeaderStart) && (bytes[((int)contentLengthOffset)] == 32)) contentLengthOffset += 1L;
              int cloStart = (int)contentLengthOffset;
              int cloEnd = ChannelUtil.indexOfInRange(bytes, ChannelUtil.lineEnd, cloStart, incomingHeaderStart);
              while ((cloEnd > 0) && (bytes[cloEnd - 1] == 32)) cloEnd--;
              if ((cloStart < cloEnd) && (cloEnd >= 0) && (cloStart >= 0)) {
                String cloValue;
                if ((cloValue = ChannelUtil.decodeString(bytes, cloStart, cloEnd, "Cp1252")).length() <= 0) {
                  incomingLength = -1L;
                } else {
                  try
                  {
                    incomingLength = Long.parseLong(cloValue);
                  } catch (Exception ex) {
                    incomingLength = -1L;
                    Logger.log("Failed parsing integer in heh2: " + cloValue);
                  }
                }
              } else {
                incomingLength = -1L;
              }
            }
          }

          // The chunked body is walked only if the request was not HEAD, whose response carries no
          // body.
          if ((chunkedIndex >= 0) && (!this.previousMethod.equals("HEAD")))
          {
            byte[] partialLengthInfo = null;

            int addChunkLength;
            // checkChunk starts 4 bytes past the header end, at the first chunk-size line. Each
            // pass reads hex digits up to CR LF, parses the size, and jumps the size plus the
            // digit count plus 4 (the two CRLFs); e.g. "5\r\nhello\r\n" advances 5 + 1 + 4 = 10
            // bytes. The loop stops when the zero-size chunk ends exactly at the buffer end, when
            // the jump passes the end, or when a size line is cut off.
            if (checkChunk != -1)
            {
              checkChunk += 4;
              String chunkLengthAsHex;
              char c;
              if (checkChunk < trackLength) {
                c = (char)bytes[checkChunk];
                chunkLengthAsHex = "" + c;
              } else {
                chunkLengthAsHex = "";
                c = ' ';
              }
              // A first character that is not a hex digit closes the connection; an empty string,
              // meaning the size line starts in a later write, skips the test.
              if ((chunkLengthAsHex.length() > 0) && ("1023456789abcdefABCDEF".indexOf(c) < 0))
              {
                Logger.log("Fatal error by checking chunk length, close connection: " + chunkLengthAsHex);
                ChannelUtil.closeChannel(ctx.getChannel());
                return 0;
              }
              while (true) {
                boolean loopBreak = false;
                int missingChars = 0;
                int chunkIndex = checkChunk + 1;
                while (chunkIndex < trackLength)
                {
                  if (bytes[chunkIndex] != 13) {
                    char tempChar = (char)bytes[chunkIndex];
                    if ("1023456789abcdefABCDEF".indexOf(tempChar) >= 0) {
                      chunkLengthAsHex = chunkLengthAsHex + tempChar;
                      missingChars++;
                      // More than ten hex digits counts as malformed and closes the connection.
                      if (chunkLengthAsHex.length() > 10) {
                        Logger.log("Fatal error, to long expected chunk_1: " + chunkLengthAsHex);
                        ChannelUtil.closeChannel(ctx.getChannel());
                        return 0;
                      }
                      chunkIndex++;
                      continue;
                    }
                    Logger.log("Fatal error by checking chunk length, malformed chars, close connection: " + chunkLengthAsHex);
                    ChannelUtil.closeChannel(ctx.getChannel());
                    return 0;
                  }
                  missingChars++;
                  chunkIndex++;
                  if (chunkIndex < trackLength) {
                    if (bytes[chunkIndex] != 10) {
                      Logger.log("Fatal error by checking chunk length, \\n, close connection: " + chunkLengthAsHex + " >> " + bytes[chunkIndex]);
                      ChannelUtil.closeChannel(ctx.getChannel());
                      return 0;
                    }
                    missingChars = 0;
                    loopBreak = true;
                  } else {
                    missingChars++;
                  }
                  break;
                }
                // The size line is cut off, so its bytes are saved in partialChunk behind a
                // 13,10,13,10 marker; the continuation path finds the fragment by searching for
                // ChannelUtil.headerEnd and skipping 4 bytes. E.g. a write ending in "1a\r" saves
                // 3 bytes, because the extra count for a lone CR makes up for the first digit,
                // which the loop does not count.
                if (!loopBreak)
                {
                  // Hex digits with no CR yet count one short, so the count is raised to the digit
                  // count.
                  if (missingChars < chunkLengthAsHex.length()) {
                    missingChars = chunkLengthAsHex.length();
                  }
                  partialLengthInfo = new byte[missingChars + 4];
                  partialLengthInfo[0] = 13;
                  partialLengthInfo[1] = 10;
                  partialLengthInfo[2] = 13;
                  partialLengthInfo[3] = 10;
                  int partialLengthInfoIndex = 4;
                  for (int i = 0; i < missingChars; i++) {
                    partialLengthInfo[(partialLengthInfoIndex++)] = bytes[(checkChunk + i)];
                  }
                  addChunkLength = partialLengthInfo.length;
                  break;
                }
                int lineLength = chunkLengthAsHex.length() + 4;
                long chunkLengthi;
                try
                {
                  chunkLengthi = Long.parseLong(chunkLengthAsHex, 16);
                } catch (Exception ex) {
                  Logger.log("Fatal error by parsing chunk length, close connection: " + chunkLengthAsHex);
                  ChannelUtil.closeChannel(ctx.getChannel());
                  return 0;
                }
                // E.g. a size of 0 read from "0\r\n\r\n" gives a lineLength of 5, so a write that
                // ends right after these bytes reaches the end test below with addChunkLength 0.
                checkChunk += (int)chunkLengthi + lineLength;

                if ((chunkLengthi == 0L) && (checkChunk == trackLength))
                {
                  addChunkLength = 0;
                  break;
                }
                // The jump passes the end, so addChunkLength is the number of bytes of the next
                // write that come before the next size line. For the zero-size chunk with fewer
                // than 3 bytes missing, its partly written line is saved with the marker instead,
                // so the next write can finish checking it.
                if (checkChunk > trackLength)
                {
                  addChunkLength = checkChunk - trackLength;

                  if ((chunkLengthi == 0L) && (addChunkLength < 3))
                  {
                    int splitIndex = checkChunk - ((int)chunkLengthi + lineLength);

                    partialLengthInfo = new byte[4 + (trackLength - splitIndex)];
                    partialLengthInfo[0] = 13;
                    partialLengthInfo[1] = 10;
                    partialLengthInfo[2] = 13;
                    partialLengthInfo[3] = 10;
                    int partialLengthInfoIndex = 4;
                    for (int i = 0; i < partialLengthInfo.length - 4; i++) {
                      partialLengthInfo[(partialLengthInfoIndex++)] = bytes[(splitIndex + i)];
                    }
                    addChunkLength = partialLengthInfo.length;
                  }
                  break;
                }
                // The buffer ends exactly where the next size line should begin; the bare marker
                // is saved, so the next write is parsed from its first byte.
                if (checkChunk == trackLength)
                {
                  partialLengthInfo = new byte[4];
                  partialLengthInfo[0] = 13;
                  partialLengthInfo[1] = 10;
                  partialLengthInfo[2] = 13;
                  partialLengthInfo[3] = 10;
                  addChunkLength = 4;
                  break;
                }
                // Otherwise the next size line starts right here and must begin with a hex digit.
                c = (char)bytes[checkChunk];
                chunkLengthAsHex = "" + c;
                if ((chunkLengthAsHex.length() > 0) && ("1023456789abcdefABCDEF".indexOf(c) < 0))
                {
                  Logger.log("Fatal error by checking chunk length, close connection: " + chunkLengthAsHex);
                  ChannelUtil.closeChannel(ctx.getChannel());
                  return 0;
                }
              }
            }
            else
            {
              // No header end was found, so the last three bytes are kept; put in front of the
              // next write, they let a header terminator split across two writes still be found.
              partialLengthInfo = new byte[3];
              partialLengthInfo[0] = bytes[(trackLength - 3)];
              partialLengthInfo[1] = bytes[(trackLength - 2)];
              partialLengthInfo[2] = bytes[(trackLength - 1)];
              addChunkLength = 3;
            }

            // The chunk state replaces any Content-Length state; zero remaining means the body
            // already ended in this write.
            synchronized (this.stateLock) {
              this.remainingChunkBytes = addChunkLength;
              this.partialChunk = partialLengthInfo;

              this.remainingBodyBytes = 0L;
            }

            if (addChunkLength <= 0) ret = 1;
            else registerBodyWait();
          }
          else
          {
            // Body bytes already in this write are subtracted; e.g. a Content-Length of 1000 with
            // 200 body bytes after the header leaves 800.
            if (incomingLength > 0L) incomingLength -= incomingContentLengthBeginCheck;
            // A missing length and any HEAD response both count as no body.
            if ((incomingLength < 0L) || (this.previousMethod.equals("HEAD"))) incomingLength = 0L;
            synchronized (this.stateLock) {
              this.remainingBodyBytes = incomingLength;
              this.remainingChunkBytes = 0;
            }

            if (incomingLength < 1L) {
              ret = 1;
            } else {
              registerBodyWait();
            }
          }
        }
        else {
          // A write that does not start with "HTTP/" but consumed a request is taken as complete,
          // and all body tracking is cleared.
          synchronized (this.stateLock) {
            this.remainingBodyBytes = 0L;
            this.remainingChunkBytes = 0;
            this.partialChunk = null;
            ret = 1;
          }
        }
      }
      else {
        // Continuation write: no status line for a pending request, so it carries body bytes of
        // the current response.
        long addBodyLength;
        int addChunkLength;
        byte[] partialLengthInfo;
        synchronized (this.stateLock) {
          addBodyLength = this.remainingBodyBytes;
          addChunkLength = this.remainingChunkBytes;
          partialLengthInfo = this.partialChunk;
        }

        if (addBodyLength > 0L)
        {
          unregisterBodyWait();
          // Each Content-Length write subtracts its readable bytes; zero or less returns 2,
          // otherwise the body wait is renewed.
          int contentLengthi = ((ChannelBuffer)m.getMessage()).readableBytes();
          synchronized (this.stateLock) {
            this.remainingBodyBytes -= contentLengthi;
            addBodyLength = this.remainingBodyBytes;
          }
          if (addBodyLength <= 0L) {
            ret = 2;
          } else {
            registerBodyWait();
          }
        }
        else if (addChunkLength > 0)
        {
          unregisterBodyWait();

          ChannelBuffer checkFirstBuffer = (ChannelBuffer)m.getMessage();
          int incomingContentLengthx = checkFirstBuffer.readableBytes();
          if ((checkFirstBuffer instanceof CompositeChannelBuffer)) {
            checkFirstBuffer = checkFirstBuffer.copy(0, incomingContentLengthx);
          }

          int index;
          byte[] body = checkFirstBuffer.array();
          // A saved fragment is placed in front of the new bytes, and parsing restarts just after
          // its marker; a missing marker, or one that ends the data, closes the connection.
          if (partialLengthInfo != null) {
            byte[] newBody = new byte[addChunkLength + incomingContentLengthx];
            System.arraycopy(partialLengthInfo, 0, newBody, 0, addChunkLength);
            System.arraycopy(body, 0, newBody, addChunkLength, incomingContentLengthx);
            partialLengthInfo = null;
            body = newBody;
            incomingContentLengthx = newBody.length;
            addChunkLength = 0;
            index = ChannelUtil.indexOfInRange(body, ChannelUtil.headerEnd, 0, incomingContentLengthx);

            if ((index < 0) || (index + 4 == incomingContentLengthx)) {
              Logger.log("Fatal error by recatching chunk from server, close connection!");
              ChannelUtil.closeChannel(ctx.getChannel());
              return 0;
            }
            index += 4;
          } else {
            // Without a fragment, addChunkLength is the distance to the next size line; e.g. with
            // 30 bytes still owed, a 20-byte write leaves 10 owed and skips parsing, while a
            // 50-byte write puts the next size line at offset 30.
            int leftOver = incomingContentLengthx - addChunkLength;
            if (leftOver < 0) {
              addChunkLength = -leftOver;
              index = 0;
            } else {
              index = addChunkLength;
              addChunkLength = 0;
            }
          }
          // The same chunk-size walk as for the first write runs from index, with the same
          // outcomes for a cut-off size line, a jump past the end and an exact end.
          if (addChunkLength <= 0)
          {
            String chunkLengthAsHex;
            char c;
            if (index < incomingContentLengthx) {
              c = (char)body[index];
              chunkLengthAsHex = "" + c;
            } else {
              chunkLengthAsHex = "";
              c = ' ';
            }

            if ((chunkLengthAsHex.length() > 0) && ("1023456789abcdefABCDEF".indexOf(c) < 0))
            {
              Logger.log("Fatal error2 by checking chunk length, close connection: " + chunkLengthAsHex);
              ChannelUtil.closeChannel(ctx.getChannel());
              return 0;
            }
            while (true) {
              boolean loopBreak = false;
              int missingChars = 0;
              int chunkIndex = index + 1;
              while (chunkIndex < incomingContentLengthx)
              {
                if (body[chunkIndex] != 13) {
                  char tempChar = (char)body[chunkIndex];
                  if ("1023456789abcdefABCDEF".indexOf(tempChar) >= 0) {
                    chunkLengthAsHex = chunkLengthAsHex + tempChar;
                    missingChars++;
                    if (chunkLengthAsHex.length() > 10) {
                      Logger.log("Fatal error, to long expected chunk: " + chunkLengthAsHex);
                      ChannelUtil.closeChannel(ctx.getChannel());
                      return 0;
                    }
                    chunkIndex++;
                    continue;
                  }
                  Logger.log("Fatal error by checking chunk length, malformed chars, close connection: " + chunkLengthAsHex);
                  ChannelUtil.closeChannel(ctx.getChannel());
                  return 0;
                }
                missingChars++;
                chunkIndex++;
                if (chunkIndex < incomingContentLengthx) {
                  if (body[chunkIndex] != 10) {
                    Logger.log("Fatal error by checking chunk length, \\n, close connection: " + chunkLengthAsHex + " >> " + body[chunkIndex]);
                    ChannelUtil.closeChannel(ctx.getChannel());
                    return 0;
                  }
                  missingChars = 0;
                  loopBreak = true;
                } else {
                  missingChars++;
                }
                break;
              }

              if (!loopBreak)
              {
                if (missingChars < chunkLengthAsHex.length()) {
                  missingChars = chunkLengthAsHex.length();
                }
                partialLengthInfo = new byte[missingChars + 4];
                partialLengthInfo[0] = 13;
                partialLengthInfo[1] = 10;
                partialLengthInfo[2] = 13;
                partialLengthInfo[3] = 10;
                int partialLengthInfoIndex = 4;
                for (int i = 0; i < missingChars; i++) {
                  partialLengthInfo[(partialLengthInfoIndex++)] = body[(index + i)];
                }
                addChunkLength = partialLengthInfo.length;
                break;
              }
              int lineLength = chunkLengthAsHex.length() + 4;
              long chunkLengthi;
              try
              {
                chunkLengthi = Long.parseLong(chunkLengthAsHex, 16);
              } catch (Exception ex) {
                Logger.log("Fatal error by parsing chunk length, close connection: " + chunkLengthAsHex);
                ChannelUtil.closeChannel(ctx.getChannel());
                return 0;
              }
              index += (int)chunkLengthi + lineLength;
              if ((chunkLengthi == 0L) && (index == incomingContentLengthx))
              {
                addChunkLength = 0;
                break;
              }
              if (index > incomingContentLengthx)
              {
                addChunkLength = index - incomingContentLengthx;

                if ((chunkLengthi == 0L) && (addChunkLength < 3))
                {
                  int splitIndex = index - ((int)chunkLengthi + lineLength);

                  partialLengthInfo = new byte[4 + (incomingContentLengthx - splitIndex)];
                  partialLengthInfo[0] = 13;
                  partialLengthInfo[1] = 10;
                  partialLengthInfo[2] = 13;
                  partialLengthInfo[3] = 10;
                  int partialLengthInfoIndex = 4;
                  for (int i = 0; i < partialLengthInfo.length - 4; i++) {
                    partialLengthInfo[(partialLengthInfoIndex++)] = body[(splitIndex + i)];
                  }
                  addChunkLength = partialLengthInfo.length;
                }
                break;
              }
              if (index == incomingContentLengthx) {
                partialLengthInfo = new byte[4];
                partialLengthInfo[0] = 13;
                partialLengthInfo[1] = 10;
                partialLengthInfo[2] = 13;
                partialLengthInfo[3] = 10;
                addChunkLength = 4;
                break;
              }
              c = (char)body[index];
              chunkLengthAsHex = "" + c;
              if ((chunkLengthAsHex.length() > 0) && ("1023456789abcdefABCDEF".indexOf(c) < 0))
              {
                Logger.log("Fatal error by checking chunk length, close connection: " + chunkLengthAsHex);
                ChannelUtil.closeChannel(ctx.getChannel());
                return 0;
              }
            }
          }

          // Chunk state is stored for the next write; zero remaining means the terminating chunk
          // ended in this write.
          synchronized (this.stateLock) {
            this.remainingChunkBytes = addChunkLength;
            this.partialChunk = partialLengthInfo;
            this.remainingBodyBytes = 0L;
          }
          if (addChunkLength <= 0) ret = 1;
          else
            registerBodyWait();
        }
      }
      return ret;
    }
    return 0;
  }

  /**
   * Calls reset only the first time; later calls find closed already set under stateLock.
   */
  private void markClosed()
  {
    boolean alreadyClosed;
    synchronized (this.stateLock) {
      alreadyClosed = this.closed;
      this.closed = true;
    }
    if (alreadyClosed) return;
    reset();
  }

  /**
   * Leaves both wait maps and drops the parked bytes, saved context, saved event and chunk
   * fragment; the counters guarded by stateLock are not changed.
   */
  public final void reset()
  {
    unregisterHeaderWait();
    unregisterBodyWait();
    this.pendingBytes = ((byte[])null);
    this.context = null;
    this.pendingEvent = null;
    this.partialChunk = ((byte[])null);
  }

  /**
   * Appends bytesLength bytes of the array to pendingBytes under bufferLock and returns the new
   * parked array. When nothing is parked and the length is shorter than the array, a trimmed copy
   * is made. If the result exceeds maxBufferSize, everything parked is dropped, the channel is
   * closed if open or connected, the size is logged in whole MiB, and null is returned. A length
   * of zero or less changes nothing and returns the given array.
   */
  private byte[] appendPending(byte[] pendingBytes, int bytesLength) {
    if (bytesLength > 0) {
      synchronized (this.bufferLock) {
        byte[] bytes = this.pendingBytes;
        if (bytes != null) {
          byte[] data = new byte[bytes.length + bytesLength];
          System.arraycopy(bytes, 0, data, 0, bytes.length);
          System.arraycopy(pendingBytes, 0, data, bytes.length, bytesLength);
          pendingBytes = data;
        } else if (pendingBytes.length != bytesLength) {
          byte[] data = new byte[bytesLength];
          System.arraycopy(pendingBytes, 0, data, 0, bytesLength);
          pendingBytes = data;
        }

        if (pendingBytes.length <= maxBufferSize) {
          this.pendingBytes = pendingBytes;
          return pendingBytes;
        }
        this.pendingBytes = ((byte[])null);
        Channel ch;
        if ((this.context != null) && (
          ((ch = this.context.getChannel()).isOpen()) || (ch.isConnected()))) {
          ChannelUtil.closeChannel(ch);
        }
        Logger.log("Fatal error, maximal error size handling exceeded: " + pendingBytes.length / 1024 / 1024 + "mb");
      }
      return null;
    }

    return pendingBytes;
  }

  /**
   * LogSink callback: the string it receives becomes the current request method.
   */
  @Override
  public final void write(String m)
  {
    this.method = m;
  }

  /**
   * When more than 120000 ms (two minutes) have passed since the last header wait change, removes
   * the handler from headerWaiters and closes the channel; exceptions while closing are ignored.
   */
  public final void checkHeaderTimeout() {
    long now = this.clock.nowMillisSynced();
    if (now - this.headerStartTime > 120000L) {
      ChannelHandlerContext ctx = this.context;
      Logger.log("HTTP up worker waited to long for header request data: " + this + " >> " + (ctx != null ? new StringBuilder().append("").append(ctx.getChannel().isOpen()).toString() : "null"));
      boolean registered;
      synchronized (this.headerLock) {
        registered = this.headerRegistered;
      }
      if (registered) {
        headerWaiters.remove(this);
      }
      try {
        if ((ctx != null) && (ctx.getChannel().isOpen())) {
          ChannelUtil.closeChannel(ctx.getChannel());
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  /**
   * Past 40000 ms since the last body wait change, the channel is closed once 120000 ms have
   * passed, and between the two only if the pipeline's writer is not writable. Exceptions,
   * including a pipeline that is not a CgiPipeline, are ignored.
   */
  public final void checkBodyTimeout() {
    long now = this.clock.nowMillisSynced();
    if (now - this.bodyStartTime > 40000L)
      if (now - this.bodyStartTime > 120000L) {
        ChannelHandlerContext ctx = this.context;
        Logger.log("HTTP down worker waited to long for header response: " + this + " >> " + (ctx != null ? new StringBuilder().append("").append(ctx.getChannel().isOpen()).toString() : "null"));
        boolean registered;
        synchronized (this.bodyLock) {
          registered = this.bodyRegistered;
        }
        if (registered) {
          bodyWaiters.remove(this);
        }
        try {
          if ((ctx != null) && (ctx.getChannel().isOpen()))
            ChannelUtil.closeChannel(ctx.getChannel());
        }
        catch (Exception ex)
        {
        }
      }
      else {
        ChannelHandlerContext ctx = this.context;
        try {
          if ((ctx != null) && (ctx.getChannel().isOpen())) {
            boolean writable = ((CgiPipeline)ctx.getChannel().getPipeline()).getWriter().isWritable();

            if (!writable) {
              boolean registered;
              synchronized (this.bodyLock) {
                registered = this.bodyRegistered;
              }
              if (registered) {
                bodyWaiters.remove(this);
              }
              ChannelUtil.closeChannel(ctx.getChannel());
              Logger.log("HTTP down worker to long unwritable for header response: " + ctx.getChannel().isOpen());
            }
          }
        }
        catch (Exception ex)
        {
        }
      }
  }

  /**
   * The start time is refreshed on every call, so each call restarts the header timeout, while the
   * map insert happens once per registration.
   */
  private void registerHeaderWait()
  {
    this.headerStartTime = this.clock.nowMillisSynced();
    synchronized (this.headerLock) {
      if (this.headerRegistered) return;
      this.headerRegistered = true;
    }
    headerWaiters.putIfAbsent(this, this);
  }

  private void registerBodyWait() {
    this.bodyStartTime = this.clock.nowMillisSynced();
    synchronized (this.bodyLock) {
      if (this.bodyRegistered) return;
      this.bodyRegistered = true;
    }
    bodyWaiters.putIfAbsent(this, this);
  }

  /**
   * Also refreshes the start time; the map removal happens only if the handler was registered.
   */
  private void unregisterHeaderWait() {
    this.headerStartTime = this.clock.nowMillisSynced();
    synchronized (this.headerLock) {
      if (!this.headerRegistered) return;
      this.headerRegistered = false;
    }
    headerWaiters.remove(this);
  }

  private void unregisterBodyWait() {
    this.bodyStartTime = this.clock.nowMillisSynced();
    synchronized (this.bodyLock) {
      if (!this.bodyRegistered) return;
      this.bodyRegistered = false;
    }
    bodyWaiters.remove(this);
  }
}
