package com.selranex.socketjw;

import com.Logger;
import com.selranex.socketjw.proxy.ProxyRoute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.ssl.KeyStoreData;

/**
 * Static helpers that the whole server shares: files, text and channels.
 */
public final class ChannelUtil {

    /**
     * The end of an HTTP header block.
     */
    public static final byte[] headerEnd = {13, 10, 13, 10};

    /**
     * The end of a header line.
     */
    public static final byte[] lineEnd = {13, 10};

    /**
     * The Host header line with its separator; its value starts right after it.
     */
    public static final byte[] hostTag = ascii("\r\nHost: ");

    /**
     * The Referer header line.
     */
    public static final byte[] refererTag = ascii("\r\nReferer:");

    /**
     * The start of a GET request.
     */
    public static final byte[] getMethod = ascii("GET ");

    /**
     * Header lines that announce a request body: a length, or a transfer encoding.
     */
    public static final byte[] bodyHeader = ascii("\r\nContent-Length:");

    public static final byte[] bodyHeaderAlt = ascii("\r\nTransfer-Encoding:");

    /**
     * The UTF-8 byte order mark as readFile (Cp1252) returns it.
     */
    public static final String utf8Bom = "\u00ef\u00bb\u00bf";

    /**
     * The UTF-16 (little endian) byte order mark as readFile (Cp1252) returns it.
     */
    public static final String utf16Bom = "\u00ff\u00fe";

    /**
     * Pages of the status reply, held as Base64 lines; they are not part of the sources.
     */
    public static final String[][] pages = new String[][] {{}, {}};

    private static final SecureRandom random = new SecureRandom();

    private ChannelUtil() {
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Seeds the random source of tokens, loopback addresses and ports at start, so the first
     * connection does not wait for it.
     */
    public static void initialize() {
        random.nextInt();
    }

    /**
     * Reads a file as Cp1252 text, the charset the log and the settings files are written in.
     * Returns "" when the file can't be read.
     */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), "Cp1252");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes text as Cp1252. With replace the file is written anew, otherwise the text is
     * appended.
     */
    public static void writeFile(String path, String text, boolean replace) {
        try (FileOutputStream out = new FileOutputStream(path, !replace)) {
            out.write(text.getBytes("Cp1252"));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Appends a log entry to the extra log file of that number, log&lt;n&gt;.txt in the app folder.
     */
    public static void writeLog(String text, int fileNo) {
        writeFile(ProxyServer.getAppDirectory() + "log" + fileNo + ".txt", text, false);
    }

    /**
     * Replaces every occurrence of what by with.
     */
    public static String replace(String text, String what, String with) {
        return text.replace(what, with);
    }

    /**
     * A resource of the program's class path, or null when there is none.
     */
    public static ByteArrayOutputStream readResource(String name) {
        try (InputStream in = ChannelUtil.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- channels

    /**
     * Closes the channel.
     */
    public static ChannelFuture closeChannel(Channel channel) {
        return channel.close();
    }

    /**
     * Closes the channel once everything written to it so far has been sent. A server pipeline
     * does it itself, so that the heartbeat closes the channel should the flush never complete.
     */
    public static void closeAfterFlush(Channel channel) {
        ChannelPipeline pipeline = channel.getPipeline();
        if (pipeline instanceof CgiPipeline) {
            ((CgiPipeline) pipeline).closeOnFlush();
        } else if (channel.isConnected()) {
            channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        } else {
            channel.close();
        }
    }

    /**
     * A listener that closes the channel of the future once it completes.
     */
    public static ChannelFutureListener closeListener() {
        return ChannelFutureListener.CLOSE;
    }

    /**
     * Writes a message (a buffer, an HTTP message or chunk, a frame) to the channel.
     */
    public static ChannelFuture writeMessage(Channel channel, Object message) {
        return channel.write(message);
    }

    /**
     * Pauses (false) or resumes (true) reading from the channel. Netty 3 has no auto-read, this
     * is the channel's read interest.
     */
    public static ChannelFuture setReadable(Channel channel, boolean readable) {
        return channel.setReadable(readable);
    }

    /**
     * Pauses or resumes reading from a channel of a server pipeline through the read interest
     * that the pipeline keeps for its throttling, so the two agree.
     */
    public static void setCgiReadable(Channel channel, boolean readable) {
        CgiPipeline pipeline = (CgiPipeline) channel.getPipeline();
        if (pipeline.toggleInterest(readable, channel) != null) {
            pipeline.flushInterest(channel);
        }
    }

    /**
     * Detaches whatever the channel carries (a polling session) and closes it, so the browser
     * polls again on a new connection.
     */
    public static void resetChannel(Channel channel) {
        channel.setAttachment(null);
        channel.close();
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * True when the request asks to keep the connection open.
     */
    public static boolean isKeepAlive(HttpRequest request) {
        return HttpHeaders.isKeepAlive(request);
    }

    /**
     * True when the client takes a chunked reply, which needs HTTP/1.1.
     */
    public static boolean supportsChunked(HttpRequest request) {
        HttpVersion version = request.getProtocolVersion();
        return version.getMajorVersion() > 1 || version.getMinorVersion() >= 1;
    }

    /**
     * True when the client knows 307 Temporary Redirect, which came with HTTP/1.1.
     */
    public static boolean supportsTemporaryRedirect(HttpRequest request) {
        HttpVersion version = request.getProtocolVersion();
        return version.getMajorVersion() > 1 || version.getMinorVersion() >= 1;
    }

    /**
     * Fits a new reply to its request: an HTTP/1.0 request gets an HTTP/1.0 reply, and the
     * Connection header follows the request's keep-alive. Callers that decide otherwise set
     * keep-alive again afterwards.
     */
    public static void prepareHttpResponse(HttpRequest request, ChannelHandlerContext ctx, HttpResponse response) {
        if (request.getProtocolVersion().equals(HttpVersion.HTTP_1_0)) {
            response.setProtocolVersion(HttpVersion.HTTP_1_0);
        }
        HttpHeaders.setKeepAlive(response, HttpHeaders.isKeepAlive(request));
    }

    /**
     * The address of the browser that sent the request: X-Real-IP when that header is trusted,
     * else the client a forwarding instance reported, else the remote end of the connection.
     */
    public static String getClientAddress(HttpRequest request, ChannelHandlerContext ctx) {
        if (ProxyServer.trustRealIpHeader) {
            String real = request.headers().get("X-Real-IP");
            if (real != null && (real = real.trim()).length() > 0) {
                return real;
            }
        }
        Channel channel = ctx.getChannel();
        ChannelPipeline pipeline = channel.getPipeline();
        if (pipeline instanceof ProxyPipeline) {
            String host = ((ProxyPipeline) pipeline).clientHost;
            if (host != null && host.length() > 0) {
                return host;
            }
        }
        SocketAddress remote = channel.getRemoteAddress();
        if (remote instanceof InetSocketAddress && ((InetSocketAddress) remote).getAddress() != null) {
            return ((InetSocketAddress) remote).getAddress().getHostAddress();
        }
        return "";
    }

    /**
     * Decodes %-escapes (as UTF-8) and '+'. Text that is not validly escaped comes back as it
     * was.
     */
    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * The bytes from start up to end decoded in the named charset.
     */
    public static String decodeString(byte[] data, int start, int end, String charset) {
        return new String(data, start, end - start, Charset.forName(charset));
    }

    /**
     * Null when the server name the request came for is the one the session was opened under,
     * else the reason it is not. A session without one takes any.
     */
    public static String checkServerName(String requested, String expected) {
        if (expected == null || expected.length() == 0 || expected.equals(requested)) {
            return null;
        }
        return "server name " + requested + " is not " + expected;
    }

    /**
     * Null when the request comes from the client address the session was opened from, else the
     * reason it does not.
     */
    public static String checkClientAddress(String requested, String expected) {
        if (expected == null || expected.length() == 0 || expected.equals(requested)) {
            return null;
        }
        return "client address " + requested + " is not " + expected;
    }

    /**
     * Null when the request's User-Agent is the one the session was opened with, else the
     * reason it is not.
     */
    public static String checkUserAgent(String requested, String expected) {
        if (expected == null || expected.length() == 0 || expected.equals(requested)) {
            return null;
        }
        return "user agent " + requested + " is not " + expected;
    }

    private static String connectionLine(ChannelPipeline pipeline) {
        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        if (pipeline instanceof ProxyPipeline) {
            ProxyPipeline pp = (ProxyPipeline) pipeline;
            return pp.clientHost + " > " + (pp.clientPort > 0 ? pp.clientPort + ":" + pp.localPort : pp.localPort)
                    + " > (" + date + ") > " + (pp.sslFlag > 0 ? "SSL" : "RAW") + (pp.forwarded ? "_FORWARDED" : "");
        }
        Channel channel = pipeline.getChannel();
        return (channel != null ? String.valueOf(channel.getRemoteAddress()) : "") + " > (" + date + ")";
    }

    /**
     * Writes a refused request, after the connection's client and local addresses, to the log
     * of refused requests (log3.txt), the one "Host not allowed" goes to.
     */
    public static void reportRejected(ChannelPipeline pipeline, String text) {
        Logger.logTo(connectionLine(pipeline) + "\r\n" + text + "\r\n\r\n", 3);
    }

    /**
     * Logs a decision about the connection together with the data it was made on.
     */
    public static void logDetail(ProxyPipeline pipeline, ChannelBuffer buffer, String text) {
        String data = buffer.toString(buffer.readerIndex(), Math.min(buffer.readableBytes(), 2048),
                Charset.forName("Cp1252"));
        Logger.log(text + ": " + connectionLine(pipeline) + "\r\n" + data);
    }

    /**
     * Writes an upload entry, after the date, to the upload log (log1.txt).
     */
    public static void logUpload(String text) {
        Logger.logTo("(" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + ") > " + text, 1);
    }

    /**
     * Data no protocol claimed, on a port that probes for HTTP proxies: it is logged; nothing
     * answers it, so the caller closes the connection.
     */
    public static boolean probe(ProxyPipeline pipeline, ChannelBuffer buffer, Channel channel) {
        int n = Math.min(buffer.readableBytes(), 32);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            hex.append(Character.forDigit(buffer.getUnsignedByte(buffer.readerIndex() + i) >> 4, 16))
                    .append(Character.forDigit(buffer.getUnsignedByte(buffer.readerIndex() + i) & 15, 16));
        }
        Logger.log("Unknown protocol probe: " + connectionLine(pipeline) + " > " + channel.getLocalAddress() + " > "
                + buffer.readableBytes() + " bytes: " + hex);
        return false;
    }

    /**
     * Describes the link of a browser connection to the connection opened for it (an RD gateway
     * tunnel, a Channel, or an RDP connection, a Socket) as "client > local port > target (type)",
     * and logs it when tracking is on.
     */
    public static String createTag(ProxyPipeline pipeline, int type, Channel channel, Socket socket, boolean track) {
        Object target = channel != null ? channel.getRemoteAddress()
                : socket != null ? socket.getRemoteSocketAddress() : null;
        String tag = pipeline.clientAddress + " > " + pipeline.localPort + " > " + target + " (" + type + ")";
        if (track) {
            Logger.log("Connection link: " + tag);
        }
        return tag;
    }

    /**
     * Counts the registered raw RD gateway sessions: [0] those past their grace time, [1] those
     * of the given client address, [2] those of the address past their grace time.
     */
    public static int[] countSessions(String name) {
        int[] counts = new int[3];
        for (Lifecycle session : ProxyServer.allRdgRawClients.keySet()) {
            boolean running = session.isRunning();
            boolean same = name.equals(session.getName());
            if (running) {
                counts[0]++;
            }
            if (same) {
                counts[1]++;
                if (running) {
                    counts[2]++;
                }
            }
        }
        return counts;
    }

    // ---------------------------------------------------------------- bytes

    /**
     * Index of the first pattern found at or after from, -1 when there is none.
     */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        return indexOfInRange(data, pattern, from, data.length);
    }

    /**
     * Index of the first pattern lying wholly between from and to, -1 when there is none.
     */
    public static int indexOfInRange(byte[] data, byte[] pattern, int from, int to) {
        int last = Math.min(to, data.length) - pattern.length;
        next:
        for (int i = from; i <= last; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue next;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Like indexOfInRange, each byte matching either the upper or the lower case pattern.
     */
    public static int indexOfAnyCase(byte[] data, byte[] upper, byte[] lower, int from, int to) {
        int last = Math.min(to, data.length) - upper.length;
        next:
        for (int i = from; i <= last; i++) {
            for (int j = 0; j < upper.length; j++) {
                if (data[i + j] != upper[j] && data[i + j] != lower[j]) {
                    continue next;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Index of the last pattern that starts at or before from, -1 when there is none.
     */
    public static int lastIndexOf(byte[] data, byte[] pattern, int from) {
        next:
        for (int i = Math.min(from, data.length - pattern.length); i >= 0; i--) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue next;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * True when the pattern stands in data at offset.
     */
    public static boolean startsWithBytes(byte[] data, byte[] pattern, int offset) {
        if (offset < 0 || offset + pattern.length > data.length) {
            return false;
        }
        for (int j = 0; j < pattern.length; j++) {
            if (data[offset + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the pattern occurs anywhere in data.
     */
    public static boolean containsBytes(byte[] data, byte[] pattern) {
        return indexOf(data, pattern, 0) >= 0;
    }

    // ---------------------------------------------------------------- text

    /**
     * True when the address begins with the leading octets given in prefix, such as "192.168."
     * for octets 2.
     */
    public static boolean matchesPrefix(String address, String prefix, int octets) {
        int end = -1;
        for (int i = 0; i < octets; i++) {
            if ((end = address.indexOf('.', end + 1)) < 0) {
                return false;
            }
        }
        return end + 1 == prefix.length() && address.startsWith(prefix);
    }

    /**
     * The parts of text between the separators, empty parts included.
     */
    public static String[] split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i;
        while ((i = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Replaces every occurrence of what by with.
     */
    public static String replaceAll(String text, String what, String with) {
        return text.replace(what, with);
    }

    /**
     * Replaces the first occurrence of what by with.
     */
    public static String replaceFirst(String text, String what, String with) {
        int i = text.indexOf(what);
        return i < 0 ? text : text.substring(0, i) + with + text.substring(i + what.length());
    }

    /**
     * Replaces the last occurrence of what by with.
     */
    public static String replaceLast(String text, String what, String with) {
        int i = text.lastIndexOf(what);
        return i < 0 ? text : text.substring(0, i) + with + text.substring(i + what.length());
    }

    /**
     * Keeps the first keep occurrences of what and replaces every later one by with.
     */
    public static String replaceDuplicates(String text, String what, String with, int keep) {
        StringBuilder out = new StringBuilder(text.length());
        int start = 0;
        int count = 0;
        int i;
        while ((i = text.indexOf(what, start)) >= 0) {
            out.append(text, start, i).append(++count <= keep ? what : with);
            start = i + what.length();
        }
        return out.append(text, start, text.length()).toString();
    }

    /**
     * The path with every doubled separator (doubled) made single (single).
     */
    public static String makePath(String path, String doubled, String single) {
        while (path.indexOf(doubled) >= 0) {
            path = path.replace(doubled, single);
        }
        return path;
    }

    /**
     * The stack trace as the console would print it.
     */
    public static String stackTraceOf(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The exception with its message, followed by its causes.
     */
    public static String describe(Throwable t) {
        StringBuilder s = new StringBuilder(t.toString());
        for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause()) {
            s.append(" < ").append(c);
            if (c.getCause() == c) {
                break;
            }
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- addresses

    /**
     * The address of an IP literal ("10.0.0.1", "::1", "[fe80::1]"), null for anything else, so
     * that no name is looked up.
     */
    private static InetAddress literalAddress(String text) {
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        boolean literal;
        if (text.indexOf(':') >= 0) {
            literal = text.matches("[0-9A-Fa-f:.%]+");
        } else {
            literal = text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        }
        if (!literal) {
            return null;
        }
        try {
            return InetAddress.getByName(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for "localhost" and for addresses of private, loopback and link-local ranges, IPv6
     * unique local addresses included.
     */
    public static boolean isPrivateAddress(String address) {
        if (address.equalsIgnoreCase("localhost")) {
            return true;
        }
        InetAddress a = literalAddress(address);
        if (a == null) {
            return false;
        }
        return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                || a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
    }

    /**
     * True for "localhost", loopback addresses and the any-address.
     */
    public static boolean isLocalAddress(String address) {
        if (address.equalsIgnoreCase("localhost")) {
            return true;
        }
        InetAddress a = literalAddress(address);
        return a != null && (a.isLoopbackAddress() || a.isAnyLocalAddress());
    }

    /**
     * True when the text starts with a digit, that is when the marker after it is written
     * straight after a port number ("host:3389RDPPORT").
     */
    public static boolean isPortMarker(String text) {
        return text.length() > 0 && text.charAt(0) >= '0' && text.charAt(0) <= '9';
    }

    /**
     * A random loopback address 127.x.y.z, not one of 127.0.0.0 to 127.0.0.9.
     */
    public static String randomLoopbackAddress() {
        int a = random.nextInt(253);
        int b = random.nextInt(253);
        int c = random.nextInt(253);
        if (a == 0 && b == 0 && c < 10) {
            c = 10 + random.nextInt(243);
        }
        return "127." + a + "." + b + "." + c;
    }

    /**
     * A random port between 20000 and 59999 for a server of its own on a loopback address.
     */
    public static int randomLocalPort() {
        return 20000 + random.nextInt(40000);
    }

    // ---------------------------------------------------------------- files

    /**
     * readFile(String) for a File.
     */
    public static String readFile(File file) {
        return readFile(file.getPath());
    }

    /**
     * Reads a file as UTF-8 text; a byte order mark comes back as U+FEFF. Returns "" when the
     * file can't be read.
     */
    public static String readFileUtf8(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a file as UTF-16 text, in the byte order its byte order mark gives. Returns "" when
     * the file can't be read.
     */
    public static String readFileUtf16(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_16);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes text as UTF-8 after the given byte order mark. With replace the file is written
     * anew, otherwise the text is appended, with the mark only when the file was empty.
     */
    public static void writeFileWithBom(String path, String text, byte[] bom, boolean replace) {
        boolean empty = replace || new File(path).length() == 0;
        try (FileOutputStream out = new FileOutputStream(path, !replace)) {
            if (empty) {
                out.write(bom);
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Writes the bytes as the whole file; false when that failed.
     */
    public static boolean writeFileBytes(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            Logger.log("Write failed: " + path + " > " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads and discards a stream on a daemon thread until it ends or is closed.
     */
    public static void drainQuietly(final InputStream stream) {
        final Thread drainer = new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[4096];
                try {
                    while (stream.read(buffer) != -1) {}
                }
                catch (Exception ex) {}
            }
        });
        drainer.setDaemon(true);
        drainer.start();
    }

    /**
     * Deletes a file or an empty folder; false when it is still there.
     */
    public static boolean deleteFile(File file) {
        return file.delete() || !file.exists();
    }

    /**
     * Deletes a file, or a folder with everything in it. Links are deleted, not followed.
     */
    public static boolean deletePath(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deletePath(f);
                }
            }
        }
        return deleteFile(file);
    }

    /**
     * Copies a file, replacing the target; false when that failed.
     */
    public static boolean copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Logger.log("Copy failed: " + from + " > " + to + " > " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves a file or folder, replacing a target file. Returns null when done, else the error.
     */
    public static Exception moveFile(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * The path by which a converter program is run: its canonical path, null when it is no
     * readable file.
     */
    public static String resolveConvertedPath(String path) {
        try {
            File file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                return null;
            }
            return file.getCanonicalPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole content of a converter program, its length in size[0]. These are kept to check
     * the program before each run (verifyChecksum). Null when it can't be read or is empty.
     */
    public static byte[] readConvertedBytes(String path, long[] size) {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] data = in.readAllBytes();
            if (data.length == 0) {
                return null;
            }
            size[0] = data.length;
            return data;
        } catch (Exception e) {
            Logger.log("Converter not readable: " + path + " > " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the converter program at path still has the length and the content that
     * readConvertedBytes gave when it was configured.
     */
    public static boolean verifyChecksum(String path, long length, byte[] content) {
        long[] size = new long[1];
        byte[] now = readConvertedBytes(path, size);
        return now != null && size[0] == length && Arrays.equals(now, content);
    }

    // ---------------------------------------------------------------- TLS

    /**
     * Makes the server TLS context from cert.jks in the app folder, null when that fails.
     */
    private static SSLContext createServerContext() {
        try (InputStream in = new FileInputStream(ProxyServer.getAppDirectory() + "cert.jks")) {
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(in, KeyStoreData.getStorePassword());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KeyStoreData.getKeyPassword());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, new SecureRandom());
            Logger.log("SSL server context made from cert.jks");
            return context;
        } catch (Exception e) {
            Logger.log("SSL server context error (cert.jks): " + e.getMessage());
            return null;
        }
    }

    private static boolean isModernProtocol(String protocol) {
        return protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3");
    }

    /**
     * The supported protocols that are on by default or that the start re-allowed
     * (ProxyServer.emptyString1 lists what it took off jdk.tls.disabledAlgorithms).
     */
    private static String[] widenedProtocols(SSLEngine engine) {
        List<String> enabled = Arrays.asList(engine.getEnabledProtocols());
        String removed = ", " + ProxyServer.emptyString1;
        List<String> list = new ArrayList<>();
        for (String p : engine.getSupportedProtocols()) {
            if (enabled.contains(p) || removed.indexOf(", " + p + ",") >= 0) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    private static String[] modernProtocols(SSLEngine engine) {
        List<String> list = new ArrayList<>();
        for (String p : engine.getEnabledProtocols()) {
            if (isModernProtocol(p)) {
                list.add(p);
            }
        }
        return list.isEmpty() ? engine.getEnabledProtocols() : list.toArray(new String[0]);
    }

    /**
     * Fills PortUnificationHandler's server lists from an engine of the server context: secure
     * protocols for clients in general, the re-allowed old ones for old client hellos, and the
     * HTTP/2 set (TLS 1.2 and later with AEAD forward-secret suites).
     */
    private static void initServerLists(SSLEngine engine) {
        String[] modern = modernProtocols(engine);
        String[] ciphers = engine.getEnabledCipherSuites();
        List<String> h2 = new ArrayList<>();
        for (String c : ciphers) {
            if (c.startsWith("TLS_AES_") || c.startsWith("TLS_CHACHA20_")
                    || (c.startsWith("TLS_ECDHE_") || c.startsWith("TLS_DHE_"))
                    && (c.indexOf("_GCM_") >= 0 || c.indexOf("_CHACHA20_") >= 0)) {
                h2.add(c);
            }
        }
        String[] legacySuites = null;
        if (ProxyServer.emptyString1.indexOf("3DES_EDE_CBC") >= 0) {
            List<String> list = new ArrayList<>(Arrays.asList(ciphers));
            for (String c : engine.getSupportedCipherSuites()) {
                if (c.indexOf("_3DES_EDE_CBC_") >= 0 && c.indexOf("_anon_") < 0 && !list.contains(c)) {
                    list.add(c);
                }
            }
            legacySuites = list.toArray(new String[0]);
        }
        PortUnificationHandler.fallbackProtocols = modern;
        PortUnificationHandler.legacyProtocols = widenedProtocols(engine);
        PortUnificationHandler.legacyCiphers = ciphers;
        PortUnificationHandler.legacyCipherSuites = legacySuites;
        PortUnificationHandler.http2Protocols = modern;
        PortUnificationHandler.http2Ciphers = h2.isEmpty() ? ciphers : h2.toArray(new String[0]);
        PortUnificationHandler.defaultProtocols = modern;
        Logger.log("SSL server protocols: " + Arrays.toString(modern) + ", for old clients: "
                + Arrays.toString(PortUnificationHandler.legacyProtocols));
    }

    /**
     * A server TLS engine for the connection of sender, from the server context, which is made
     * from cert.jks when first needed. The first call also fills PortUnificationHandler's protocol
     * and cipher lists. Null when there is no server context.
     */
    public static SSLEngine createEngine(PortUnificationHandler sender) {
        SSLContext context;
        synchronized (org.jboss.netty.a.b.b_2.e()) {
            if ((context = ProxyServer.serverContext) == null) {
                context = ProxyServer.serverContext = createServerContext();
            }
            if (context == null) {
                return null;
            }
            if (PortUnificationHandler.defaultProtocols == null) {
                initServerLists(context.createSSLEngine());
            }
        }
        try {
            return context.createSSLEngine(sender.remoteHost, sender.localPort);
        } catch (Exception e) {
            Logger.log("SSL engine error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fills PortUnificationHandler's lists for the TLS connections the server opens itself, once:
     * the strict list (TLS 1.2 and later), the general list (also the re-allowed old protocols)
     * and the cipher suites.
     */
    public static void initTls() {
        synchronized (org.jboss.netty.a.b.b_2.e()) {
            if (PortUnificationHandler.clientProtocols != null) {
                return;
            }
            try {
                SSLContext context = org.jboss.netty.a.b.b_2.b();
                SSLEngine engine = (context != null ? context : SSLContext.getDefault()).createSSLEngine();
                engine.setUseClientMode(true);
                // Netty 3's SslHandler does not carry a client's TLS 1.3 session: the server's own
                // connections agree on TLS 1.2 or older
                List<String> enabled = new ArrayList<>(Arrays.asList(engine.getEnabledProtocols()));
                enabled.remove("TLSv1.3");
                engine.setEnabledProtocols(enabled.toArray(new String[0]));
                PortUnificationHandler.strictProtocols = modernProtocols(engine);
                PortUnificationHandler.cipherSuites = engine.getEnabledCipherSuites();
                PortUnificationHandler.clientProtocols = widenedProtocols(engine);
            } catch (Exception e) {
                Logger.log("SSL client lists error: " + e.getMessage());
            }
        }
    }

    /**
     * The body of the reply to a GET of url, also of an error reply; null when nothing came.
     * HTTPS is accepted with any certificate, as the self test of the server's own TLS port
     * needs.
     */
    public static ByteArrayOutputStream fetchUrl(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c instanceof HttpsURLConnection) {
                SSLContext context = org.jboss.netty.a.b.b_2.c();
                if (context != null) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(context.getSocketFactory());
                }
                ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
            }
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setUseCaches(false);
            int code = c.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in != null) {
                    in.transferTo(out);
                }
            }
            c.disconnect();
            if (ProxyServer.fetchLogging) {
                Logger.log("Fetched " + url + ": " + code + ", " + out.size() + " bytes");
            }
            return out;
        } catch (Exception e) {
            if (ProxyServer.fetchLogging) {
                Logger.log("Fetch failed " + url + ": " + e);
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- routes

    /**
     * Parses proxy hops "[user:password@]host:port -> [user:password@]host:port -> ..." into
     * routes (strings host, user, password; numbers port). Null when a hop has no host or no
     * valid port.
     */
    public static ProxyRoute[] parseRoutes(String text) {
        String[] hops = text.split(" -> ");
        ProxyRoute[] routes = new ProxyRoute[hops.length];
        for (int i = 0; i < hops.length; i++) {
            String hop = hops[i].trim();
            String user = "";
            String password = "";
            int at = hop.lastIndexOf('@');
            if (at >= 0) {
                String login = hop.substring(0, at);
                hop = hop.substring(at + 1);
                int colon = login.indexOf(':');
                if (colon >= 0) {
                    user = login.substring(0, colon);
                    password = login.substring(colon + 1);
                } else {
                    user = login;
                }
            }
            int colon = hop.lastIndexOf(':');
            if (colon <= 0) {
                return null;
            }
            String host = hop.substring(0, colon);
            int port;
            try {
                port = Integer.parseInt(hop.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            if (host.length() == 0 || port <= 0 || port > 65535) {
                return null;
            }
            routes[i] = new ProxyRoute(new String[] {host, user, password}, new int[] {port});
        }
        return routes;
    }

    // ---------------------------------------------------------------- status

    private static String describeTarget(Object[] entry) {
        StringBuilder s = new StringBuilder();
        if (entry != null && entry.length > 0 && entry[0] instanceof String[]) {
            s.append(String.join(",", (String[]) entry[0]));
        }
        if (entry != null && entry.length > 1 && entry[1] instanceof int[] && ((int[]) entry[1]).length > 0) {
            s.append(':').append(((int[]) entry[1])[0]);
        }
        return s.toString();
    }

    private static String balanceSummary(Map<String, Object[]> table) {
        StringBuilder s = new StringBuilder().append(table.size());
        for (Map.Entry<String, Object[]> e : table.entrySet()) {
            s.append("\r\n").append(e.getKey()).append(" > ").append(describeTarget(e.getValue()));
        }
        return s.toString();
    }

    private static int[] balanceCounts(Map<String, Object[]> table) {
        int[] counts = new int[2];
        for (Object[] entry : table.values()) {
            counts[1]++;
            if (entry != null && entry.length > 1 && entry[0] instanceof String[] && ((String[]) entry[0]).length > 0
                    && entry[1] instanceof int[] && ((int[]) entry[1]).length > 0 && ((int[]) entry[1])[0] > 0) {
                counts[0]++;
            }
        }
        return counts;
    }

    /**
     * The primary balance table: its size, then one "key > targets:port" line per entry.
     */
    public static String primaryBalanceSummary() {
        return balanceSummary(ProxyServer.primaryBalance);
    }

    public static String secondaryBalanceSummary() {
        return balanceSummary(ProxyServer.secondaryBalance);
    }

    public static String rdpBalanceSummary() {
        return balanceSummary(ProxyServer.rdpBalance);
    }

    /**
     * Of the primary balance table: [0] the entries with a target and a port, [1] all entries.
     */
    public static int[] primaryBalanceCounts() {
        return balanceCounts(ProxyServer.primaryBalance);
    }

    public static int[] secondaryBalanceCounts() {
        return balanceCounts(ProxyServer.secondaryBalance);
    }

    public static int[] rdpBalanceCounts() {
        return balanceCounts(ProxyServer.rdpBalance);
    }

    /**
     * More memory lines of the status page, from the used and presumably free megabytes.
     */
    public static String memoryLine(long used, long free) {
        long max = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        long total = used + free;
        return "<br />MaxMemory: " + max + "mb"
                + "<br />UsedMemory: " + (total > 0 ? used * 100 / total : 0) + "%"
                + "<br />Threads: " + Thread.activeCount()
                + "<br />Processors: " + Runtime.getRuntime().availableProcessors();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Every thread of the program with its state and stack, for the status page.
     */
    public static String threadReport() {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        StringBuilder s = new StringBuilder("<pre>Threads: ").append(traces.size()).append("\r\n");
        for (Map.Entry<Thread, StackTraceElement[]> e : traces.entrySet()) {
            Thread t = e.getKey();
            s.append("\r\n").append(escapeHtml(t.getName())).append(" (").append(t.getState())
                    .append(t.isDaemon() ? ", daemon" : "").append(")\r\n");
            for (StackTraceElement element : e.getValue()) {
                s.append("    at ").append(escapeHtml(element.toString())).append("\r\n");
            }
        }
        return s.append("</pre>").toString();
    }
}
