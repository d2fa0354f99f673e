/*
 * Runs one CGI script for one HTTP request and streams its output back over a Netty channel. The
 * constructor registers the runner on the handler and, for a chunked POST with a declared length,
 * attaches a ChunkQueue to the channel to receive body chunks. run() calls runCgi, which gathers
 * the body in memory or in a temporary file, builds the environment, starts the process, feeds
 * stdin, turns the script's header block into the response and copies the rest of stdout out.
 * finish() sets stopped under stopLock, wakes a paused output loop and cleans up only on the call
 * that found stopped unset.
 */
package org.jboss.netty.cgi;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.CgiPipeline;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;

import app.file.sync.FilePrinter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.jboss.netty.a.a.a.e;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class CgiRunner implements Runnable
{
    /**
     * Timestamps the start of each wait for upload chunks, so a wait that returns without data can
     * be measured against the 5-second limit.
     */
    private Clock clock;
    /**
     * Consumed by run(), which copies it and nulls the field, so a second run() finds it null and
     * only releases.
     */
    private ChannelHandlerContext ctx;
    /**
     * Like ctx, run() takes and clears it; the constructor also stores this runner in its
     * cgiScript field.
     */
    private e handler;
    private HttpRequest request;
    private File scriptFile;
    private boolean isPost;
    /**
     * Declared Content-Length of a POST; runCgi lowers it to the bytes actually received when the
     * upload comes up short, and it is passed as CONTENT_LENGTH.
     */
    private long contentLength;
    /**
     * Queue of chunked POST body parts, also set as the channel attachment; it stays null for GET,
     * unchunked or empty-bodied requests, and then the body is taken from the request alone.
     */
    public ChunkQueue upload;
    /**
     * The script's stdout, stderr and stdin are volatile so the values runCgi sets are visible to
     * whichever thread calls finish() and closeStreams.
     */
    private volatile InputStream processInput;
    private volatile InputStream processError;
    private volatile OutputStream processOutput;
    /**
     * Set once exec succeeds; finish() reads it and nulls it.
     */
    private Process process;
    /**
     * Monitor for the output loop's pause; readerWaiting is true only while that loop waits on it,
     * and signalReader clears it, which is how the loop tells a signal from a 1-second timeout.
     */
    private Object readLock;
    private volatile boolean readerWaiting;
    /**
     * Written under stopLock by finish and releaseHandler but read without it in runCgi's loops as
     * a stop request; a finish() call that finds it true returns without cleanup.
     */
    public boolean stopped;
    /**
     * Replaced by the script file's canonical path in runCgi and passed as SCRIPT_FILENAME; if
     * canonicalisation fails it keeps the constructor's value.
     */
    private String scriptPath;
    /**
     * Temporary file holding a chunked POST body; deleted after it has been copied to stdin, or by
     * finish().
     */
    private File tempFile;
    private Object stopLock;
    /**
     * True while runCgi writes or reads the temp file, during which finish() leaves the file in
     * place.
     */
    private volatile boolean writingTempFile;
    /**
     * Key into ProxyServer.cgiCounters; removePerCgi nulls it before releasing, so the counter is
     * released at most once per runner.
     */
    private String perCgiKey;
    /**
     * Set after exec succeeds; finish() logs when a runner ends without it.
     */
    private boolean processStarted;
    
    {
        // The instance initializer runs before the constructor body, so upload is still null when
        // the constructor tests it.
        this.clock = Clock.create();
        this.isPost = false;
        this.contentLength = 0L;
        this.upload = null;
        this.processInput = null;
        this.processError = null;
        this.processOutput = null;
        this.process = null;
        this.readLock = new Object();
        this.readerWaiting = false;
        this.stopped = false;
        this.scriptPath = "";
        this.tempFile = null;
        this.stopLock = new Object();
        this.writingTempFile = false;
        this.processStarted = false;
    }
    
    /**
     * For a POST with a positive Content-Length and a chunked request, makes the channel
     * attachment a ChunkQueue shared with this runner. An attachment that is still the HttpRequest
     * is replaced by a new queue, any other attachment is cast and reused, and with no attachment
     * a new queue is attached; replacements happen under handler.stateLock.
     */
    public CgiRunner(final ChannelHandlerContext ctx, final HttpRequest request, final e handler, final File scriptFile, final String scriptPath, final String perCgiKey) {
        this.ctx = ctx;
        this.request = request;
        this.handler = handler;
        this.perCgiKey = perCgiKey;
        this.handler.cgiScript = this;
        this.scriptFile = scriptFile;
        this.isPost = (request.getMethod() == HttpMethod.POST);
        this.scriptPath = scriptPath;
        if (this.isPost) {
            // A POST without a positive length gets no queue, and runCgi then skips reading a
            // body.
            this.contentLength = HttpHeaders.getContentLength(request);
            if (this.contentLength > 0L && request.isChunked()) {
                final Channel channel = ctx.getChannel();
                Object o = channel.getAttachment();
                if (o != null) {
                	if (o instanceof HttpRequest) {
                        synchronized (handler.stateLock) {
                            // The attachment is read again under the lock because it may have
                            // changed since the unlocked read; only if it is still the request is
                            // it swapped for the new queue.
                            o = channel.getAttachment();
                            if (o instanceof HttpRequest) {
                                if (this.upload == null) {
                                    this.upload = new ChunkQueue();
                                }
                                channel.setAttachment(this.upload);
                            }
                            else {
                                // The attachment changed to something else in the meantime; it is
                                // taken as the queue, and a failed cast is only logged, leaving
                                // upload null.
                                try {
                                    this.upload = (ChunkQueue)o;
                                }
                                catch (Exception ex) {
                                    Logger.log("Catching to fileupload error1!");
                                }
                            }
                        }
                    }
                    else {
                        // The attachment is not the request, so it is taken as the queue already
                        // installed; any other type fails the cast and is logged, upload stays
                        // null, and runCgi takes the in-memory path.
                        try {
                            this.upload = (ChunkQueue)o;
                        }
                        catch (Exception ex) {
                            Logger.log("Catching to fileupload error2!");
                        }
                    }
                }
                else if (this.upload == null) {
                    // With no attachment yet, a new queue is created and attached under the lock.
                    synchronized (handler.stateLock) {
                        this.upload = new ChunkQueue();
                        channel.setAttachment(this.upload);
                    }
                }
            }
        }
    }
    
    /**
     * Wakes the output loop in runCgi if it is waiting on readLock. The unlocked read skips the
     * monitor when nobody waits; the second read under the lock avoids notifying a loop that has
     * already timed out and cleared the flag itself. Clearing the flag before notifyAll tells the
     * loop the wake was a signal, so it does not count a timeout.
     */
    public final void signalReader() {
        if (this.readerWaiting) {
            synchronized (this.readLock) {
                if (this.readerWaiting) {
                    this.readerWaiting = false;
                    try {
                        this.readLock.notifyAll();
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }
    
    /**
     * Teardown used on the exits of runCgi and safe to call more than once in the sense that only
     * the first call, the one that swaps stopped from false to true, deletes the temp file and
     * closes streams; later calls, and any call after releaseHandler, only wake the reader, null
     * process and return.
     */
    public final void finish(final ChannelHandlerContext channelHandlerContext, final e staticFileHandler) {
        // The process is captured before the field is nulled, so the cleanup below still has it.
        final Process process = this.process;
        boolean stopped;
        synchronized (this.stopLock) {
            stopped = this.stopped;
            this.stopped = true;
        }
        // Done before the early return so a paused output loop wakes and sees stopped even on
        // repeat calls.
        this.signalReader();
        this.process = null;
        if (stopped) {
            return;
        }
        if (staticFileHandler != null) {
            staticFileHandler.resetChannel(channelHandlerContext);
        }
        if (this.isPost) {
            try {
                // The temp file is skipped while runCgi is writing or reading it; runCgi deletes
                // it itself after feeding stdin.
                if (!this.writingTempFile && this.tempFile != null && this.tempFile.exists()) {
                    ChannelUtil.deleteFile(this.tempFile);
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Temp file deleted: ");
                    sb.append(this.tempFile.getAbsolutePath());
                    String requestInfo;
                    if (this.request != null) {
                        requestInfo = "\r\n" + this.request.getMethod() + " " + this.request.getUri();
                    }
                    else {
                        requestInfo = "";
                    }
                    sb.append(requestInfo);
                    Logger.log(sb.toString());
                    this.tempFile = null;
                }
            }
            catch (Exception ex) {}
            // For a POST the process is registered with ProcessCloseChecker while its streams
            // close and removed afterwards; when addProcess returns false it is not removed.
            Process tracked = process;
            if (process != null) {
                if (!ProcessCloseChecker.addProcess(process)) {
                    tracked = null;
                }
            }
            this.closeStreams();
            if (tracked != null) {
                ProcessCloseChecker.removeProcess(tracked);
            }
        }
        else {
            this.closeStreams();
        }
        // Logs runners torn down before exec succeeded, together with whether the channel is still
        // open.
        if (!this.processStarted) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Cgi closed before process creation: ");
            sb.append(channelHandlerContext.getChannel().isOpen());
            sb.append(" > ");
            sb.append(this);
            Logger.log(sb.toString());
        }
    }
    
    /**
     * Copies each stream to a local and nulls the field first, so a repeated call closes nothing
     * twice; each close has its own try so a failure on one does not skip the rest.
     */
    private void closeStreams() {
        final InputStream processInput = this.processInput;
        final OutputStream processOutput = this.processOutput;
        final InputStream processError = this.processError;
        this.processInput = null;
        this.processOutput = null;
        this.processError = null;
        try {
            if (processInput != null) {
                processInput.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (processOutput != null) {
                processOutput.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (processError != null) {
                processError.close();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the request and script file and marks the runner stopped, so any later finish()
     * returns early without closing streams or deleting files; used on paths where the script is
     * never started.
     */
    private void releaseHandler(final e staticFileHandler, final ChannelHandlerContext channelHandlerContext) {
        if (staticFileHandler != null) {
            staticFileHandler.resetChannel(channelHandlerContext);
        }
        this.request = null;
        this.scriptFile = null;
        synchronized (this.stopLock) {
            this.stopped = true;
        }
    }
    
    /**
     * For a runner whose thread never ran: releases the handler as releaseHandler does and gives
     * back the per-CGI counter that run() would have released.
     */
    public final void abort(final ChannelHandlerContext channelHandlerContext, final e staticFileHandler) {
        this.releaseHandler(staticFileHandler, channelHandlerContext);
        this.removePerCgi(channelHandlerContext);
    }
    
    /**
     * Gives back this runner's slot in the counter named by perCgiKey. The key is nulled before
     * use, so only the first call releases; a key with no counter in ProxyServer.cgiCounters is
     * logged with the channel, or with "ctx null".
     */
    private void removePerCgi(final ChannelHandlerContext channelHandlerContext) {
        final String perCgiKey = this.perCgiKey;
        this.perCgiKey = null;
        if (perCgiKey != null) {
            final CgiConnectionCounter cgiConnectionCounter = ProxyServer.cgiCounters.get(perCgiKey);
            if (cgiConnectionCounter != null) {
                cgiConnectionCounter.release();
            }
            else {
                final StringBuilder sb = new StringBuilder();
                sb.append("perCGI already removed unexpectively: ");
                Object target;
                if (channelHandlerContext != null) {
                    target = channelHandlerContext.getChannel();
                }
                else {
                    target = "ctx null";
                }
                sb.append(target);
                Logger.log(sb.toString());
            }
        }
    }
    
    /**
     * Thread entry. Decrements e.cgiCount under e.cgiLock without going below zero, then takes ctx
     * and handler and clears the fields so a repeated run() reaches only the release branch. The
     * handler's closed and cgiPending flags are read together under stateLock; when closed the
     * script is not started. The per-CGI counter is released only when cgiPending was true, and
     * exceptions from runCgi are swallowed so that release still runs.
     */
    @Override
    public final void run() {
        synchronized (e.cgiLock) {
            if (e.cgiCount > 0) {
                e.cgiCount--;
            }
        }
        final e handler = this.handler;
        final ChannelHandlerContext ctx = this.ctx;
        this.handler = null;
        this.ctx = null;
        if (handler != null && ctx != null) {
            boolean closed;
            boolean cgiPending;
            synchronized (handler.stateLock) {
                closed = handler.closed;
                cgiPending = handler.cgiPending;
            }
            if (closed) {
                this.releaseHandler(handler, ctx);
                if (cgiPending) {
                    this.removePerCgi(ctx);
                }
                return;
            }
            try {
                runCgi(handler, ctx, this);
            }
            catch (Exception ex) {}
            if (cgiPending) {
                this.removePerCgi(ctx);
            }
        }
        else {
            // releaseHandler accepts a null handler; removePerCgi is reached only with a handler,
            // since cgiPending is read from it.
            this.releaseHandler(handler, ctx);
            if (handler != null) {
                boolean cgiPending;
                synchronized (handler.stateLock) {
                    cgiPending = handler.cgiPending;
                }
                if (cgiPending) {
                    this.removePerCgi(ctx);
                }
            }
        }
    }
    
    /**
     * Throws once the running total of body bytes exceeds the declared length, and every caller
     * turns that into a 500. Example: contentLength 1000, a first chunk brings uploaded to 600 and
     * passes, a second of 500 brings it to 1100 and throws.
     */
    private void checkUploadLength(final long lng) throws Exception {
        if (lng > this.contentLength) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Size of cgi upload higher than reported: ");
            sb.append(lng);
            sb.append(" > ");
            sb.append(this.contentLength);
            Logger.log(sb.toString());
            throw new Exception(sb.toString());
        }
    }
    
    /**
     * Index of the first blank line, ended either by CRLF CRLF or by LF LF; -1 if none.
     */
    private static int findHeaderEnd(final String text) {
        // Example: in "a\n\nb\r\n\r\n" the CRLF pair is at 4 and the LF pair at 1, so 1 is
        // returned; a block using only CRLF never contains "\n\n", so its CRLF index comes back.
        final int crlf = text.indexOf("\r\n\r\n");
        final int lf = text.indexOf("\n\n");
        if (crlf < 0) {
            return lf;
        }
        return (lf < 0 || crlf < lf) ? crlf : lf;
    }
    
    /**
     * Handles the whole request on the runner's thread, in order: body, environment, exec, stdin,
     * header parsing, body streaming. Most failures before the response headers go out end with
     * e.sendError and a short code unique to that exit, usually after finish().
     */
    private static void runCgi(final e staticFileHandler, final ChannelHandlerContext channelHandlerContext, final CgiRunner cgiRunner) {
        long uploaded = 0L;
        final Channel channel = channelHandlerContext.getChannel();
        byte[] postBody = null;
        // For anything other than a POST with a positive length no body is read, nothing goes to
        // stdin and CONTENT_LENGTH is the field's value, 0 for non-POST requests.
        if (cgiRunner.isPost && cgiRunner.contentLength > 0L) {
            RandomAccessFile randomAccessFile = null;
            try {
                byte[] body;
                // When the content's backing array is longer than its readable bytes, only the
                // first readableBytes bytes from index 0 are kept; an 8192-byte array holding 300
                // readable bytes becomes a 300-byte body.
                if ((body = cgiRunner.request.getContent().array()) != null && body.length != cgiRunner.request.getContent().readableBytes()) {
                    final byte[] trimmed;
                    System.arraycopy(body, 0, trimmed = new byte[cgiRunner.request.getContent().readableBytes()], 0, trimmed.length);
                    body = trimmed;
                }
                // The body is used from memory when no chunk queue exists or the request already
                // carries exactly contentLength bytes; otherwise chunks are spooled to a temp
                // file.
                if (cgiRunner.upload == null || (body != null && body.length == cgiRunner.contentLength)) {
                    // A positive declared length with no bytes at all is refused with "17".
                    if (body == null || body.length <= 0) {
                        cgiRunner.finish(channelHandlerContext, staticFileHandler);
                        staticFileHandler.resetChannel(channelHandlerContext);
                        e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "17");
                        return;
                    }
                    try {
                        // postBody is later written straight to stdin; a body longer than declared
                        // throws in checkUploadLength and ends with "18".
                        uploaded += body.length;
                        cgiRunner.checkUploadLength(uploaded);
                        postBody = body;
                    }
                    catch (Exception ex) {
                        cgiRunner.finish(channelHandlerContext, staticFileHandler);
                        staticFileHandler.resetChannel(channelHandlerContext);
                        e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "18");
                        return;
                    }
                }
                else {
                    final File tempDir;
                    // The temp directory is created, replacing a plain file of that name, with the
                    // check repeated under FilePrinter.LOCK so only one runner at a time does the
                    // replacement.
                    if (!(tempDir = new File(ProxyServer.tempDirectory)).exists() || tempDir.isFile()) {
                        synchronized (FilePrinter.LOCK) {
                            try {
                                if (!tempDir.exists() || tempDir.isFile()) {
                                    if (tempDir.isFile()) {
                                        ChannelUtil.deleteFile(tempDir);
                                    }
                                    ProxyServer.ensureDirectory(tempDir.getAbsolutePath());
                                }
                            }
                            catch (Exception ex) {}
                        }
                    }
                    // Set before the file exists so finish() never deletes it mid-write; each exit
                    // from the spooling below clears it again.
                    cgiRunner.writingTempFile = true;
                    int firstWritten = 0;
                    try {
                        // On failure to create or open the file, the request ends with "12".
                        cgiRunner.tempFile = File.createTempFile("jwts", "." + e.nextId(), tempDir);
                        (randomAccessFile = new RandomAccessFile(cgiRunner.tempFile, "rw")).seek(0L);
                    }
                    catch (Exception ex) {
                        cgiRunner.writingTempFile = false;
                        e.closeQuietly(randomAccessFile);
                        cgiRunner.finish(channelHandlerContext, staticFileHandler);
                        staticFileHandler.resetChannel(channelHandlerContext);
                        e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "12");
                        return;
                    }
                // Reads chunks until the last one, a null chunk, a stop, or the queue being marked
                // complete. An idle wait lasts up to 5 s on waitLock; if it ends with the upload
                // still incomplete and more than 5000 ms gone, the request fails with "13", while
                // an earlier wake just loops and starts a fresh wait.
                uploadLoop:
                    while (true) {
                        waitForChunk: {
                            if (cgiRunner.upload.isEmpty()) {
                                if (cgiRunner.stopped) {
                                    break uploadLoop;
                                }
                                final long nowMillis = cgiRunner.clock.nowMillis();
                                synchronized (cgiRunner.upload.waitLock) {
                                    try {
                                        // a chunk arrived meanwhile: read it without waiting
                                        if (!cgiRunner.upload.isEmpty()) {
                                            break waitForChunk;
                                        }
                                        if (cgiRunner.upload.complete == 1) {
                                            break uploadLoop;
                                        }
                                        // waiting is set only around the wait and cleared after
                                        // it, also when the wait throws.
                                        cgiRunner.upload.waiting = true;
                                        cgiRunner.upload.waitLock.wait(5000L);
                                    }
                                    catch (Exception ex) {}
                                    cgiRunner.upload.waiting = false;
                                }
                                if (cgiRunner.upload.complete == 0 && cgiRunner.clock.nowMillis() - nowMillis > 5000L) {
                                    cgiRunner.writingTempFile = false;
                                    e.closeQuietly(randomAccessFile);
                                    cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                    staticFileHandler.resetChannel(channelHandlerContext);
                                    e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "13");
                                    return;
                                }
                                continue uploadLoop;
                            }
                        }
                        final HttpChunk nextChunk;
                        // A null from nextChunk ends the upload as if complete; any shortfall is
                        // handled after the loop.
                        if ((nextChunk = cgiRunner.upload.nextChunk(channel)) == null) {
                            break uploadLoop;
                        }
                        byte[] chunkBytes;
                        // Same trimming to readableBytes as for the request body.
                        if ((chunkBytes = nextChunk.getContent().array()) != null && chunkBytes.length != nextChunk.getContent().readableBytes()) {
                            final byte[] trimmed;
                            System.arraycopy(chunkBytes, 0, trimmed = new byte[nextChunk.getContent().readableBytes()], 0, trimmed.length);
                            chunkBytes = trimmed;
                        }
                        if (chunkBytes != null && chunkBytes.length > 0) {
                            // The request's own content, if any, is written together with the
                            // first non-empty chunk. Example: 100 bytes in the request and a
                            // 400-byte first chunk give one 500-byte write and uploaded = 500.
                            if (firstWritten == 0) {
                                firstWritten = 1;
                                if (body != null && body.length > 0) {
                                    final byte[] merged = new byte[body.length + chunkBytes.length];
                                    System.arraycopy(body, 0, merged, 0, body.length);
                                    System.arraycopy(chunkBytes, 0, merged, body.length, chunkBytes.length);
                                    body = merged;
                                }
                                else {
                                    body = chunkBytes;
                                }
                                try {
                                    randomAccessFile.write(body, 0, body.length);
                                    uploaded += body.length;
                                    cgiRunner.checkUploadLength(uploaded);
                                }
                                catch (Exception ex) {
                                    cgiRunner.writingTempFile = false;
                                    e.closeQuietly(randomAccessFile);
                                    cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                    staticFileHandler.resetChannel(channelHandlerContext);
                                    e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "14");
                                    return;
                                }
                            }
                            else {
                                try {
                                    randomAccessFile.write(chunkBytes, 0, chunkBytes.length);
                                    uploaded += chunkBytes.length;
                                    cgiRunner.checkUploadLength(uploaded);
                                }
                                catch (Exception ex) {
                                    cgiRunner.writingTempFile = false;
                                    e.closeQuietly(randomAccessFile);
                                    cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                    staticFileHandler.resetChannel(channelHandlerContext);
                                    e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "15");
                                    Logger.log(ChannelUtil.stackTraceOf(ex));
                                    return;
                                }
                            }
                        }
                        else if (firstWritten == 0) {
                            firstWritten = 1;
                            if (body != null && body.length > 0) {
                                try {
                                    randomAccessFile.write(body, 0, body.length);
                                    uploaded += body.length;
                                    cgiRunner.checkUploadLength(uploaded);
                                }
                                catch (Exception ex) {
                                    cgiRunner.writingTempFile = false;
                                    e.closeQuietly(randomAccessFile);
                                    cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                    staticFileHandler.resetChannel(channelHandlerContext);
                                    e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "16");
                                    return;
                                }
                            }
                        }
                        // complete = 1 is the same flag the wait branch treats as the end of the
                        // upload.
                        if (nextChunk.isLast()) {
                            cgiRunner.upload.complete = 1;
                            break uploadLoop;
                        }
                        // A stop mid-upload keeps what was written; the shortfall lowers
                        // contentLength below.
                        if (cgiRunner.stopped) {
                            Logger.log("Not full cgi upload due full stop: " + cgiRunner);
                            break uploadLoop;
                        }
                    }
                    cgiRunner.writingTempFile = false;
                }
            }
            catch (Exception ex) {
                cgiRunner.writingTempFile = false;
                e.closeQuietly(randomAccessFile);
                cgiRunner.finish(channelHandlerContext, staticFileHandler);
                staticFileHandler.resetChannel(channelHandlerContext);
                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "182");
                Logger.log("Error in hsfs cgi first upload failure: " + ex.getMessage());
                return;
            }
            e.closeQuietly(randomAccessFile);
            // A short upload lowers contentLength to the bytes received so CONTENT_LENGTH matches
            // what stdin gets. Example: declared 1000 with 600 written gives CONTENT_LENGTH=600
            // and the file is fed; 0 written gives 0 and stdin gets nothing.
            if (cgiRunner.contentLength > 0L && uploaded < cgiRunner.contentLength) {
                Logger.log("Hsfsh length of written data lesser than expected: " + cgiRunner.contentLength + " > " + uploaded);
                cgiRunner.contentLength = uploaded;
            }
        }
        String contentTypeEnv = "";
        final HttpHeaders headers = cgiRunner.request.headers();
        // Eight slots after the header entries hold the fixed entries from SCRIPT_NAME to
        // SCRIPT_FILENAME.
        String[] env = new String[8];
        // REMOTE_ADDR and REMOTE_PORT name the client as the front's forwarding prefix reports it,
        // and are left out without one; an X-Forwarded-For header only reaches the script as
        // HTTP_X_FORWARDED_FOR.
        final ProxyPipeline pipeline = (ProxyPipeline) channelHandlerContext.getChannel().getPipeline();
        String forwardedFor = pipeline.clientHost.length() > 0 ? pipeline.clientHost + ":" + pipeline.clientPort : "";
        int envCount = 0;
        final int size = headers.entries().size();
        if (!headers.isEmpty()) {
            env = new String[size + 8];
            final Iterator<Map.Entry<String, String>> iterator = headers.iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, String> entry;
                String key;
                // Header names are upper-cased with every dash turned into an underscore, so
                // X-Forwarded-For becomes HTTP_X_FORWARDED_FOR; repeated headers each get their
                // own entry.
                for (key = (entry = iterator.next()).getKey().toUpperCase(); key.indexOf("-") >= 0; key = key.replace("-", "_")) {}
                if (key.trim().equals("PROXY")) {
                    // HTTP_PROXY is read by scripts as their outgoing proxy setting
                    continue;
                }
                final String value = entry.getValue();
                env[envCount] = "HTTP_" + key + "=" + value;
                envCount++;
                // A name containing CONTENT_TYPE is also kept without the prefix, the last such
                // header winning.
                if (key.indexOf("CONTENT_TYPE") >= 0) {
                    contentTypeEnv = key + "=" + value;
                }
            }
            // Skipped Proxy headers leave unused slots, so the array is cut to the kept entries
            // plus eight. Example: five headers including Proxy give four entries and an array of
            // twelve.
            if (envCount < size) {
                final String[] trimmedEnv = new String[envCount + 8];
                System.arraycopy(env, 0, trimmedEnv, 0, envCount);
                env = trimmedEnv;
            }
        }
        final String[] uriParts;
        // The URI is split by e.splitUriQuery; a non-empty second part loses its first character
        // before it becomes QUERY_STRING.
        final String scriptName = (uriParts = e.splitUriQuery(cgiRunner.request.getUri(), null))[0];
        String queryString;
        if ((queryString = uriParts[1]).length() > 0) {
            queryString = queryString.substring(1);
        }
        env[envCount] = "SCRIPT_NAME=" + scriptName;
        env[envCount + 1] = "CONTENT_LENGTH=" + cgiRunner.contentLength;
        env[envCount + 2] = "QUERY_STRING=" + queryString;
        env[envCount + 3] = "DOCUMENT_ROOT=" + staticFileHandler.rootPath;
        env[envCount + 4] = "REQUEST_METHOD=" + cgiRunner.request.getMethod();
        env[envCount + 5] = "REQUEST_URI=" + cgiRunner.request.getUri();
        try {
            // A request whose version text cannot be read reports HTTP/1.1.
            env[envCount + 6] = "SERVER_PROTOCOL=" + cgiRunner.request.getProtocolVersion().getText();
        }
        catch (Exception ex) {
            env[envCount + 6] = "SERVER_PROTOCOL=HTTP/1.1";
        }
        try {
            // SCRIPT_FILENAME uses the canonical path. If that fails, a path that is null or
            // contains "::" or a ".." segment in either slash style is refused with "704";
            // otherwise the constructor's scriptPath is kept.
            cgiRunner.scriptPath = cgiRunner.scriptFile.getCanonicalFile().getPath();
        }
        catch (Exception ex) {
            String path;
            if ((path = cgiRunner.scriptFile.getPath()) == null || path.lastIndexOf("::") >= 0 || path.indexOf("..\\") >= 0 || path.indexOf("../") >= 0 || path.indexOf("\\..") >= 0 || path.indexOf("/..") >= 0) {
                staticFileHandler.resetChannel(channelHandlerContext);
                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "704");
                return;
            }
        }
        env[envCount + 7] = "SCRIPT_FILENAME=" + cgiRunner.scriptPath;
        final String scriptFileName = cgiRunner.scriptFile.toString();
        // when set, a failed start with the interpreter is retried by running the script itself
        boolean hasFallback = false;
        String cgiInterpreter = ProxyServer.cgiInterpreter;
        String[] interpreterCommand = null;
        // ProxyServer.cgiInterpreter is either a program or program|args with space-separated
        // args; the array gets slot 0 for the program and a last slot for the script. Example:
        // "run|-a -b" gives ["run","-a","-b",script] and "run" alone gives ["run",script].
        if (cgiInterpreter.length() > 0) {
            String interpreterArgs = "";
            final int separator;
            if ((separator = cgiInterpreter.indexOf("|")) >= 0) {
                interpreterArgs = cgiInterpreter.substring(separator + 1);
                cgiInterpreter = cgiInterpreter.substring(0, separator);
            }
            if (interpreterArgs.length() > 0) {
                final String[] args;
                interpreterCommand = new String[(args = interpreterArgs.split(" ")).length + 2];
                int pos = 1;
                for (int i = 0; i < args.length; ++i) {
                    interpreterCommand[pos] = args[i];
                    ++pos;
                }
            }
            else {
                interpreterCommand = new String[2];
            }
            interpreterCommand[0] = cgiInterpreter;
        }
        final String[] fallbackCommand;
        final String[] command;
        // For .pl with an interpreter, the command is the interpreter, its args, "perl" and the
        // script, e.g. ["run","-a","perl",script], and fallbackCommand is the same without "perl".
        // Without an interpreter, "perl script" is tried first and the script alone is the retry.
        if (scriptFileName.toLowerCase().endsWith(".pl")) {
            if (cgiInterpreter.length() > 0 && interpreterCommand != null) {
                interpreterCommand[interpreterCommand.length - 1] = scriptFileName;
                fallbackCommand = interpreterCommand;
                final String[] withPerl = new String[interpreterCommand.length + 1];
                for (int i = 0; i < fallbackCommand.length; ++i) {
                    withPerl[i] = fallbackCommand[i];
                }
                withPerl[withPerl.length - 2] = "perl";
                withPerl[withPerl.length - 1] = scriptFileName;
                command = withPerl;
            }
            else {
                command = new String[] { "perl", scriptFileName };
                hasFallback = true;
                fallbackCommand = new String[] { scriptFileName };
            }
        }
        else if (scriptFileName.toLowerCase().endsWith(".php")) {
            if (cgiInterpreter.length() > 0 && interpreterCommand != null) {
                interpreterCommand[interpreterCommand.length - 1] = scriptFileName;
                fallbackCommand = interpreterCommand;
                final String[] withPhp = new String[interpreterCommand.length + 1];
                for (int i = 0; i < fallbackCommand.length; ++i) {
                    withPhp[i] = fallbackCommand[i];
                }
                withPhp[withPhp.length - 2] = "php";
                withPhp[withPhp.length - 1] = scriptFileName;
                command = withPhp;
            }
            else {
                command = new String[] { "php", scriptFileName };
                hasFallback = true;
                fallbackCommand = new String[] { scriptFileName };
            }
        }
        else if (cgiInterpreter.length() > 0 && interpreterCommand != null) {
            interpreterCommand[interpreterCommand.length - 1] = scriptFileName;
            command = interpreterCommand;
            fallbackCommand = interpreterCommand;
        }
        else {
            command = new String[] { scriptFileName };
            fallbackCommand = new String[] { scriptFileName };
        }
        if (contentTypeEnv.length() > 0) {
            final String[] withContentType = new String[env.length + 1];
            for (int i = 0; i < env.length; ++i) {
                withContentType[i] = env[i];
            }
            withContentType[env.length] = contentTypeEnv;
            env = withContentType;
        }
        // The client address is trimmed of spaces and its port split off: '[h]:81' gives
        // REMOTE_ADDR=[h] and REMOTE_PORT=81, and 'b:81' gives b and 81.
        if (forwardedFor.length() > 0) {
            // Only the text after the last comma is used.
            final int comma;
            if ((comma = forwardedFor.lastIndexOf(",")) >= 0) {
                forwardedFor = forwardedFor.substring(comma + 1);
            }
            while (forwardedFor.startsWith(" ")) {
                forwardedFor = forwardedFor.substring(1);
            }
            while (forwardedFor.endsWith(" ")) {
                forwardedFor = forwardedFor.substring(0, forwardedFor.length() - 1);
            }
            String remotePort = "";
            final int bracket;
            if ((bracket = forwardedFor.lastIndexOf("]")) >= 0) {
                remotePort = forwardedFor.substring(bracket + 1);
                forwardedFor = forwardedFor.substring(0, bracket + 1);
                final int colon;
                if ((colon = remotePort.lastIndexOf(":")) >= 0) {
                    remotePort = remotePort.substring(colon + 1);
                }
            }
            else {
                final int colon;
                if ((colon = forwardedFor.lastIndexOf(":")) >= 0) {
                    remotePort = forwardedFor.substring(colon + 1);
                    forwardedFor = forwardedFor.substring(0, colon);
                }
            }
            // REMOTE_PORT is appended only when a port was found; REMOTE_ADDR is appended in both
            // cases.
            final String[] withPort = new String[env.length + 1];
            if (remotePort.length() > 0) {
                for (int i = 0; i < env.length; ++i) {
                    withPort[i] = env[i];
                }
                withPort[env.length] = "REMOTE_PORT=" + remotePort;
                env = withPort;
            }
            final String[] withAddr = new String[env.length + 1];
            for (int i = 0; i < env.length; ++i) {
                withAddr[i] = env[i];
            }
            withAddr[env.length] = "REMOTE_ADDR=" + forwardedFor;
            env = withAddr;
        }
        try {
            final Map<String, String> environment = System.getenv();
            // The child's environment is the server's own environment without TEMP, TMP, temp and
            // tmp, then the request entries, then TEMP and TMP both set to
            // ProxyServer.tempDirectory. If building it throws, env stays the request entries
            // alone.
            String[] fullEnv = new String[env.length + environment.size()];
            int filled = 0;
            for (final String key : environment.keySet()) {
                if (key.equals("TEMP") || key.equals("TMP") || key.equals("temp") || key.equals("tmp")) {
                    continue;
                }
                final String value = new StringBuilder().append(environment.get(key)).toString();
                // A key starting with "=" whose value repeats it after the "=" is written as "="
                // plus the value rather than key=value; key "=A:" with value "A:\w" gives "=A:\w"
                // instead of "=A:=A:\w".
                if (key.startsWith("=") && ("=" + value).startsWith(key)) {
                    fullEnv[filled++] = "=" + value;
                }
                else {
                    fullEnv[filled++] = key + "=" + value;
                }
            }
            for (int i = 0; i < env.length; ++i) {
                fullEnv[filled++] = env[i];
            }
            // leave exactly two free slots for TEMP and TMP
            if (fullEnv.length - filled != 2) {
                final String[] resized = new String[filled + 2];
                for (int i = 0; i < filled; ++i) {
                    resized[i] = fullEnv[i];
                }
                fullEnv = resized;
            }
            fullEnv[filled++] = "TEMP=" + ProxyServer.tempDirectory;
            fullEnv[filled] = "TMP=" + ProxyServer.tempDirectory;
            env = fullEnv;
        }
        catch (Exception ex) {}
        Process process;
        try {
            // The script starts with the assembled environment and its own directory as working
            // directory.
            process = (cgiRunner.process = Runtime.getRuntime().exec(command, env, cgiRunner.scriptFile.getParentFile()));
            cgiRunner.processStarted = true;
        }
        catch (Exception ex) {
            // The retry is tried only for .pl or .php scripts without a configured interpreter;
            // otherwise a failed start answers "7", and a failed retry answers "6".
            if (!hasFallback) {
                staticFileHandler.resetChannel(channelHandlerContext);
                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "7");
                return;
            }
            try {
                process = (cgiRunner.process = Runtime.getRuntime().exec(fallbackCommand, env, cgiRunner.scriptFile.getParentFile()));
                cgiRunner.processStarted = true;
            }
            catch (Exception retryEx) {
                staticFileHandler.resetChannel(channelHandlerContext);
                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "6");
                return;
            }
        }
        try {
            if (process != null) {
                // stdout becomes processInput for the header and body loops; stderr is handed to
                // ChannelUtil.drainQuietly.
                cgiRunner.processInput = process.getInputStream();
                cgiRunner.processError = process.getErrorStream();
                ChannelUtil.drainQuietly(cgiRunner.processError);
            }
        }
        catch (Exception ex) {}
        boolean stopped;
        synchronized (cgiRunner.stopLock) {
            stopped = cgiRunner.stopped;
        }
        // A stop that arrived during startup: stopped is reset so finish() does the full cleanup
        // instead of returning early, and then the channel is closed.
        if (stopped) {
            cgiRunner.writingTempFile = false;
            cgiRunner.process = process;
            cgiRunner.stopped = false;
            cgiRunner.finish(channelHandlerContext, staticFileHandler);
            staticFileHandler.resetChannel(channelHandlerContext);
            if (channel.isOpen()) {
                ChannelUtil.closeChannel(channel);
            }
            Logger.log("Cgi script channel was closed before process run: " + cgiRunner);
            return;
        }
        // The body goes to stdin before the script's output is read, so a script may read its
        // input before it writes its headers.
        if (cgiRunner.isPost && cgiRunner.contentLength > 0L) {
            if (uploaded == cgiRunner.contentLength) {
                // Without an in-memory body the temp file is copied to stdin in pieces of at most
                // 100000 bytes; 250000 bytes go as 100000, 100000 and 50000, while 300 bytes use a
                // 300-byte buffer.
                if (postBody == null) {
                    final int bufferSize;
                    final byte[] copyBuffer = new byte[bufferSize = (uploaded > 100000L) ? 100000 : ((int)uploaded)];
                    long copied = 0L;
                    RandomAccessFile readFile = null;
                    // Marked again so finish() does not delete the file while it is being read.
                    cgiRunner.writingTempFile = true;
                    try {
                        if (cgiRunner.tempFile == null || !cgiRunner.tempFile.exists() || cgiRunner.stopped) {
                            throw new Exception("HSFS tempFile not existing when reading: " + cgiRunner.stopped);
                        }
                        (readFile = new RandomAccessFile(cgiRunner.tempFile, "r")).seek(0L);
                        if (readFile.length() < 1L) {
                            throw new Exception("HSFS tempFile file size zero");
                        }
                        if (cgiRunner.stopped) {
                            throw new Exception("HSFS stopped 2 when reading: " + cgiRunner.stopped);
                        }
                        cgiRunner.processOutput = process.getOutputStream();
                        int read;
                        while ((read = readFile.read(copyBuffer, 0, bufferSize)) != -1) {
                            copied += read;
                            cgiRunner.processOutput.write(copyBuffer, 0, read);
                            // Copying stops once contentLength bytes have been passed, even if the
                            // file holds more.
                            if (copied >= cgiRunner.contentLength) {
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A failure here is only logged; the script then sees a short or empty
                        // stdin and its output is still read.
                        Logger.log(readFile + " Unexpected error in hsfsh cgi in post: " + ex.getMessage());
                    }
                    cgiRunner.writingTempFile = false;
                    e.closeQuietly(readFile);
                }
                else {
                    try {
                        if (cgiRunner.stopped) {
                            throw new Exception("HSFS stopped when reading: " + cgiRunner.stopped);
                        }
                        cgiRunner.processOutput = process.getOutputStream();
                        cgiRunner.processOutput.write(postBody, 0, postBody.length);
                    }
                    catch (Exception ex) {
                        Logger.log("Unexpected 2 error in hsfsh cgi in post: " + ex.getMessage());
                    }
                }
            }
            // The temp file is no longer needed once stdin has received it.
            try {
                if (cgiRunner.tempFile != null && cgiRunner.tempFile.exists()) {
                    ChannelUtil.deleteFile(cgiRunner.tempFile);
                    cgiRunner.tempFile = null;
                }
            }
            catch (Exception ex) {}
            try {
                // A flush failure, including processOutput still being null because an earlier
                // step threw before opening it, ends with "181".
                cgiRunner.processOutput.flush();
            }
            catch (Exception ex) {
                cgiRunner.finish(channelHandlerContext, staticFileHandler);
                staticFileHandler.resetChannel(channelHandlerContext);
                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "181");
                return;
            }
        }
        final HttpResponse response;
        // The status starts at 200 and may be changed by the script's Status or Location headers.
        ChannelUtil.prepareHttpResponse(cgiRunner.request, channelHandlerContext, response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK));
        e.setCacheHeaders(response, 0, ProxyServer.cacheControlNoStore);
        // Chunked transfer is used only when enabled in ProxyServer, the request is not HTTP/1.0,
        // ChannelUtil.supportsChunked accepts it and the method is GET, so POST responses are
        // never chunked.
        final boolean chunked = ProxyServer.chunkedTransfer && cgiRunner.request.getProtocolVersion() != HttpVersion.HTTP_1_0 && ChannelUtil.supportsChunked(cgiRunner.request) && cgiRunner.request.getMethod() == HttpMethod.GET;
        if (chunked) {
            e.setHeaderIfAbsent(response, "Transfer-Encoding", "chunked");
        }
        // Keep-alive is off because the channel is closed once the script's output has been sent.
        HttpHeaders.setKeepAlive(response, false);
        // pending holds every byte read during the header phase, and pendingLength mirrors its
        // length.
        byte[] pending = new byte[0];
        int pendingLength = 0;
        int contentTypeFound = 0;
        byte[] readBuffer = new byte[4096];
        // Each idle pass waits 100 ms, so cgiMaxWait counts roughly seconds; 30 allows about 300
        // passes, some 30 s, without output before giving up with "9". waited restarts on every
        // read.
        final int maxWait = ProxyServer.cgiMaxWait * 10;
        int waited = 0;
        String output = "";
        try {
            if (cgiRunner.processInput == null) {
                throw new Exception("Error in hsfs - input stream null");
            }
            // Header phase: polls available() so it never blocks, appending new bytes to pending
            // until the text holds "content-type" and a blank line. It also ends when stopped is
            // set; no Content-Type has then been seen and "11" follows.
            while (!cgiRunner.stopped) {
                final int available;
                if ((available = cgiRunner.processInput.available()) > 0) {
                    // The read buffer grows to what is available so one read takes it all, and
                    // keeps that size for the body phase.
                    if (available > readBuffer.length) {
                        readBuffer = new byte[available];
                    }
                    final int read;
                    if ((read = cgiRunner.processInput.read(readBuffer, 0, available)) > 0) {
                        waited = 0;
                        final byte[] joined = new byte[pendingLength + read];
                        if (pendingLength > 0) {
                            System.arraycopy(pending, 0, joined, 0, pendingLength);
                        }
                        System.arraycopy(readBuffer, 0, joined, pendingLength, read);
                        pending = joined;
                        pendingLength = joined.length;
                        String text;
                        try {
                            // Cp1252 is a single-byte charset, so each character index equals a
                            // byte offset into pending, which the body split below relies on.
                            text = new String(pending, "Cp1252");
                        }
                        catch (UnsupportedEncodingException ex) {
                            text = new String(pending);
                        }
                        output = text;
                        final int headerEnd = findHeaderEnd(text);
                        // Parsing waits until "content-type" appears anywhere in the text and a
                        // blank line has been seen; until then more bytes are gathered.
                        if (text.toLowerCase().indexOf("content-type") >= 0 && headerEnd >= 0) {
                            // CRLF and a bare LF are reduced to CR and lines are split on CR.
                            String normalized = text.substring(0, headerEnd).replace("\r\n", "\r").replace("\n", "\r");
                            while (normalized.indexOf("\r\n") >= 0) {
                                normalized = normalized.replace("\r\n", "\r");
                            }
                            final String[] lines = normalized.split("\r");
                            for (int i = 0; i < lines.length; ++i) {
                                if (lines[i].length() > 0) {
                                    String value = "";
                                    final int colon;
                                    if ((colon = lines[i].indexOf(":")) >= 0) {
                                        String name;
                                        // Each line is split at its first colon with spaces
                                        // trimmed around name and value; lines with no colon or an
                                        // empty name or value add nothing. Example: "Status: 404
                                        // Not Found" sets status 404, and "Location: /x" adds the
                                        // header and turns a 200 into 302 Found.
                                        for (name = lines[i].substring(0, colon), value = lines[i].substring(colon + 1); name.startsWith(" "); name = name.substring(1)) {}
                                        while (name.endsWith(" ")) {
                                            name = name.substring(0, name.length() - 1);
                                        }
                                        while (value.startsWith(" ")) {
                                            value = value.substring(1);
                                        }
                                        while (value.endsWith(" ")) {
                                            value = value.substring(0, value.length() - 1);
                                        }
                                        if (name.length() > 0 && value.length() > 0) {
                                            if (name.equalsIgnoreCase("Status")) {
                                                try {
                                                    final int space = value.indexOf(" ");
                                                    response.setStatus(HttpResponseStatus.valueOf(Integer.parseInt(space >= 0 ? value.substring(0, space) : value)));
                                                }
                                                catch (Exception ex) {}
                                            }
                                            else {
                                                response.headers().add(name, value);
                                                if (name.equalsIgnoreCase("Location") && response.getStatus().getCode() == 200) {
                                                    response.setStatus(HttpResponseStatus.FOUND);
                                                }
                                            }
                                        }
                                    }
                                    // The first line mentioning content-type with a non-empty
                                    // value marks the type as found and its value goes to
                                    // e.setTextContentType; when that returns true,
                                    // e.addHstsHeader is applied as well.
                                    if (contentTypeFound == 0 && lines[i].toLowerCase().indexOf("content-type") >= 0 && value.length() > 0) {
                                        final String typeValue = value;
                                        contentTypeFound = 1;
                                        if (e.setTextContentType(response, typeValue)) {
                                            e.addHstsHeader(staticFileHandler, response);
                                        }
                                    }
                                }
                            }
                            // A header block without any Content-Type line is refused with "8".
                            if (contentTypeFound == 0) {
                                cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                staticFileHandler.resetChannel(channelHandlerContext);
                                String shown;
                                // The error page shows at most 2048 characters of the script's
                                // output, and only when ProxyServer.showCgiOutput is on and the
                                // text has no angle brackets; otherwise a placeholder or nothing.
                                // The later error exits use the same rule.
                                if ((shown = output).length() > 2048) {
                                    shown = output.substring(0, 2048);
                                }
                                if (ProxyServer.showCgiOutput && (shown.indexOf(">") >= 0 || shown.indexOf("<") >= 0)) {
                                    shown = "SUSPECTIOUS 1 OUTPUT";
                                }
                                else if (!ProxyServer.showCgiOutput) {
                                    shown = "";
                                }
                                e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "8 <br /><pre><code>" + shown + "</code></pre>");
                                return;
                            }
                            String bodyText;
                            try {
                                bodyText = new String(pending, "Cp1252");
                            }
                            catch (UnsupportedEncodingException ex) {
                                bodyText = new String(pending);
                            }
                            final int headerEndIndex = findHeaderEnd(bodyText);
                            // The body starts after the blank line, four characters on for CRLF
                            // CRLF and two for LF LF. Example: "Content-Type:
                            // text/plain\r\n\r\nhi" has headerEnd 24, bodyStart 28 and rest "hi".
                            int bodyStart = headerEndIndex + (bodyText.startsWith("\r\n\r\n", headerEndIndex) ? 4 : 2);
                            String rest;
                            try {
                                rest = bodyText.substring(bodyStart);
                            }
                            catch (Exception ex) {
                                rest = "";
                            }
                            // With nothing after the headers, pending is emptied and the body
                            // phase reads everything from the stream.
                            if (rest.length() <= 0) {
                                pending = new byte[0];
                                pendingLength = 0;
                                break;
                            }
                            final int remainderLength;
                            // The bytes after the header block stay in pending and are sent before
                            // anything else is read.
                            final byte[] remainder = new byte[remainderLength = pending.length - bodyStart];
                            for (int i = 0; i < remainderLength; ++i) {
                                remainder[i] = pending[i + bodyStart];
                            }
                            try {
                                new String(remainder, "Cp1252");
                            }
                            catch (UnsupportedEncodingException ex) {
                                new String(remainder);
                            }
                            pending = remainder;
                            pendingLength = remainder.length;
                            break;
                        }
                    }
                }
                // Checked on every pass, including after a read, so only passes since the last
                // read add up.
                if (waited > maxWait) {
                    Logger.log("MAXWAIT REACHED FOR GETTING CONTENT TYPE");
                    cgiRunner.finish(channelHandlerContext, staticFileHandler);
                    staticFileHandler.resetChannel(channelHandlerContext);
                    String shown;
                    if ((shown = output).length() > 2048) {
                        shown = output.substring(0, 2048);
                    }
                    if (ProxyServer.showCgiOutput && (shown.indexOf(">") >= 0 || shown.indexOf("<") >= 0)) {
                        shown = "SUSPECTIOUS 2 OUTPUT";
                    }
                    else if (!ProxyServer.showCgiOutput) {
                        shown = "";
                    }
                    e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "9 <br /><pre><code>" + shown + "</code></pre>");
                    return;
                }
                if (!cgiRunner.stopped) {
                    // A 100 ms pause on a private monitor that nothing notifies.
                    final Object o = new Object();
                    try {
                        synchronized (o) {
                            o.wait(100L);
                        }
                    }
                    catch (Exception ex) {}
                }
                ++waited;
            }
        }
        catch (Exception ex) {
            cgiRunner.finish(channelHandlerContext, staticFileHandler);
            staticFileHandler.resetChannel(channelHandlerContext);
            String shown;
            if ((shown = output).length() > 2048) {
                shown = output.substring(0, 2048);
            }
            if (ProxyServer.showCgiOutput && (shown.indexOf(">") >= 0 || shown.indexOf("<") >= 0)) {
                shown = "SUSPECTIOUS 3 OUTPUT";
            }
            else if (!ProxyServer.showCgiOutput) {
                shown = "";
            }
            e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "10 <br /><pre><code>" + shown + "</code></pre>");
            Logger.log("1 hsfsh " + ex.getMessage());
            Logger.log(ex);
            return;
        }
        // The header phase ended without a Content-Type, for instance by a stop, so "11" is sent.
        if (contentTypeFound == 0) {
            cgiRunner.finish(channelHandlerContext, staticFileHandler);
            staticFileHandler.resetChannel(channelHandlerContext);
            String shown;
            if ((shown = output).length() > 2048) {
                shown = output.substring(0, 2048);
            }
            if (ProxyServer.showCgiOutput && (shown.indexOf(">") >= 0 || shown.indexOf("<") >= 0)) {
                shown = "SUSPECTIOUS 4 OUTPUT";
            }
            else if (!ProxyServer.showCgiOutput) {
                shown = "";
            }
            e.sendError(channelHandlerContext, HttpResponseStatus.INTERNAL_SERVER_ERROR, "11 <br /><pre><code>" + shown + "</code></pre>");
            return;
        }
        try {
            // A stop after the headers were parsed aborts before anything is written and closes
            // the channel.
            if (cgiRunner.stopped) {
                throw new Exception("hsfsh already stopped while sending response");
            }
            // The response headers go first, then any body bytes read together with the headers.
            ChannelUtil.writeMessage(channel, response);
            long sent = 0L;
            if (pendingLength > 0 && pending.length > 0) {
                ChannelUtil.writeMessage(channel, e.toChunkBuffer(ChannelBuffers.wrappedBuffer(pending), chunked));
                sent += pending.length;
            }
            // The pipeline is cast to CgiPipeline for its isBusy() check in the pause below.
            final CgiPipeline cgiPipeline = (CgiPipeline)channel.getPipeline();
            int read;
        readLoop:
            while (channel.isOpen() && (read = cgiRunner.processInput.read(readBuffer, 0, readBuffer.length)) != -1 && !cgiRunner.stopped) {
                if (channel.isOpen()) {
                    final byte[] piece = new byte[read];
                    System.arraycopy(readBuffer, 0, piece, 0, read);
                    ChannelUtil.writeMessage(channel, e.toChunkBuffer(ChannelBuffers.wrappedBuffer(piece), chunked));
                    sent += piece.length;
                    // The next read happens only once cgiPipeline.isBusy() is true, stopped is set
                    // or the channel is closed; a signalled wake just rechecks these, while a wait
                    // that times out is counted.
                    int timeouts = 0;
                    // wait for signalReader before reading more; give up after 15 unanswered waits
                    while (true) {
                        if (cgiPipeline.isBusy() || cgiRunner.stopped) {
                            continue readLoop;
                        }
                        try {
                            synchronized (cgiRunner.readLock) {
                                if (cgiPipeline.isBusy() || cgiRunner.stopped || !channel.isOpen()) {
                                    continue readLoop;
                                }
                                cgiRunner.readerWaiting = true;
                                try {
                                    cgiRunner.readLock.wait(1000L);
                                }
                                catch (Exception ex) {}
                                // Still true means no signalReader call cleared it during the
                                // wait, so this wake was a timeout.
                                if (cgiRunner.readerWaiting) {
                                    cgiRunner.readerWaiting = false;
                                    timeouts++;
                                }
                            }
                            if (timeouts > 14) {
                                cgiRunner.finish(channelHandlerContext, staticFileHandler);
                                staticFileHandler.resetChannel(channelHandlerContext);
                                ChannelUtil.closeChannel(channel);
                                return;
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
                // Reached only when the channel closed between the read and the open check; the
                // runner is finished and the channel closed.
                cgiRunner.finish(channelHandlerContext, staticFileHandler);
                ChannelUtil.closeChannel(channel);
                break;
            }
            // If no body bytes were sent at all, a small HTML page follows the headers already
            // sent, for a POST stating the bytes written and expected.
            if (sent < 1L) {
                String page = "<!DOCTYPE html><html><head></head><body>";
                if (cgiRunner.isPost) {
                    page = page + "ERROR BY CGI CONTENT AFTER UPLOAD<br>" + "WRITTEN BYTES TO FILE " + uploaded + " <br>" + "AND EXPECTED " + cgiRunner.contentLength + " <br>";
                }
                else {
                    page = page + "ERROR BY GETTING CGI CONTENT<br>";
                }
                final String html = page + "</body></html>";
                try {
                    if (channel.isOpen()) {
                        ChannelUtil.writeMessage(channel, ChannelBuffers.copiedBuffer(e.toChunkString(html, chunked), CharsetUtil.UTF_8));
                    }
                }
                catch (Exception ex) {}
            }
            else {
                try {
                    // A chunked response ends with e.lastChunkBuffer.
                    if (chunked && channel.isOpen()) {
                        ChannelUtil.writeMessage(channel, e.lastChunkBuffer);
                    }
                }
                catch (Exception ex) {}
            }
        }
        catch (Exception ex) {
            // Any failure while writing finishes the runner and closes the channel without an
            // error page, since the headers may already be out.
            cgiRunner.finish(channelHandlerContext, staticFileHandler);
            staticFileHandler.resetChannel(channelHandlerContext);
            ChannelUtil.closeChannel(channel);
            return;
        }
        // Normal end: teardown runs before the close is scheduled.
        cgiRunner.finish(channelHandlerContext, staticFileHandler);
        staticFileHandler.resetChannel(channelHandlerContext);
        // The response was written from this thread; the channel closes once it has been sent.
        ChannelUtil.closeAfterFlush(channel);
    }
}
