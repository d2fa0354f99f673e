/*
 * Serves the upload and list pages of a remote session's file area over HTTP. handleRequest routes
 * a path ending in "<folder>/upload/?..." or "<folder>/list/?..." under
 * WebSocketHandler.uploadsPath: a POST to upload goes to a new thread built from UploadRunnable, a
 * GET to upload goes to handleUpload, and a GET to list goes to handleList. Both handlers decode
 * path, login and pathadd from the query and find a WebSocket or polling session whose client id
 * equals the folder. They then check that the canonical target directory lies under the save root
 * before answering with an HTML page from loadTemplate, which caches template files in two static
 * maps. For a POST, receiveUpload copies a multipart or raw body into a temp file and moves it to
 * its final name, taking chunks from an HttpChunkBuffer shared through the channel attachment when
 * the request is chunked.
 */
package com.selranex.socketjw;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

import app.imaging.RdpSession;
import com.Clock;
import com.Logger;
import com.selranex.socketjw.codec.Base64;
import com.evvimex.client.VncSession;

public final class UploadListHandler {
    /**
     * Template cache keyed by file name. Each value is a three-element array: the full text, the
     * text up to and including "<head>", and the text after it. The last two are empty when the
     * text has no head tag. loadTemplate also locks on the array while it compares or stores
     * timestamps.
     */
    protected static final ConcurrentHashMap<String, String[]> templateCache = new ConcurrentHashMap();
    /**
     * Modification time of each file when it was cached, or 0 when it was cached in debug mode. A
     * different current time makes loadTemplate read the file again.
     */
    private static ConcurrentHashMap<String, Long> templateTimestamps = new ConcurrentHashMap();

    /**
     * Routes a request under the uploads path to the upload or list handler. The text after
     * WebSocketHandler.uploadsPath must read <folder>/upload/?... or <folder>/list/?..., and the
     * part before "/upload" or "/list" is passed on as ipPortUnique. For example a remainder
     * "abcdefghij/list/?path=..." gives folder "abcdefghij". A POST to upload runs on a new thread
     * and every other accepted case runs on the calling thread. Exceptions thrown by the handlers
     * are dropped without a response.
     */
    public static void handleRequest(final ChannelHandlerContext ctx, final HttpRequest request, String cUri, final Object oSessionId) {
        String url;
        try {
            // The dummy scheme and host let a bare path parse as a URI. getPath and getQuery
            // return percent-decoded text, so url is already decoded when the handlers parse it.
            URI uri = new URI("http://dummy" + cUri);
            // The query is only appended when the raw URI holds a '?', since getQuery gives null
            // without one.
            if (cUri.indexOf("?") >= 0) {
                url = uri.getPath() + "?" + uri.getQuery();
            } else {
                url = uri.getPath();
            }
        } catch (final Exception e) {
            // A URI that java.net.URI refuses, such as one with a raw space, is decoded as a whole
            // string, query included, by ChannelUtil.urlDecode.
            url = ChannelUtil.urlDecode(cUri);
        }
        // path is only used for routing; url keeps any prefix and is what the handlers parse.
        String path = url;
        // A prefix of the form "/~-..." or "/~~..." is cut up to the next slash found from index 4
        // on. For "/~-ab/rest" that slash is at 5 and path becomes "/rest". Without such a slash
        // path stays whole.
        if (url.startsWith("/~") && path.length() > 2 && (path.charAt(2) == '-' || path.charAt(2) == '~')) {
            int pos = path.indexOf("/", 4);
            if (pos >= 0) {
                path = path.substring(pos);
            }
        }
        // isUpload tells the two routes apart; folder stays empty unless one of them matched.
        boolean isUpload = false;
        String folder = "";
        // uploadsPath may appear anywhere in path; only the text after its first occurrence is
        // examined.
        int pos = path.indexOf(WebSocketHandler.uploadsPath);
        if (pos >= 0) {
            String seg = path.substring(pos + WebSocketHandler.uploadsPath.length());
            // The search for "/?" starts at index 1, so the folder part has at least one
            // character. An empty remainder gives -1.
            int pos2 = (seg.length() > 0) ? seg.indexOf("/?", 1) : -1;
            // Without "/?" after the folder neither route matches, folder stays empty and the
            // length check answers 405.
            if (pos2 > 0) {
                String sub = seg.substring(0, pos2);
                // Only the text up to "/?" decides the route. Anything under the uploads path that
                // ends in neither "/upload" nor "/list" falls through with no folder.
                if (sub.endsWith("/upload")) {
                    // A POST carries the file itself and a GET asks for the upload form. Both go
                    // on, and any other method is answered with 405 here.
                    if (request.getMethod() == HttpMethod.POST) {
                        // Reading stops here until the upload thread has attached its HttpChunkBuffer.
                        ChannelUtil.setReadable(ctx.getChannel(), false);
                    } else if (request.getMethod() != HttpMethod.GET) {
                        WebSocketHandler.sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
                        return;
                    }
                    // 7 is the length of "/upload", so "abcdefghij/upload" leaves "abcdefghij".
                    folder = sub.substring(0, sub.length() - 7);
                    isUpload = true;
                } else if (sub.endsWith("/list")) {
                    // The list route accepts GET only.
                    if (request.getMethod() != HttpMethod.GET) {
                        WebSocketHandler.sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
                        return;
                    }
                    // 5 is the length of "/list".
                    folder = sub.substring(0, sub.length() - 5);
                }
            }
        }
        // The same 405 answers a folder shorter than 10 characters. This includes the empty folder
        // left by an unmatched path, so neither handler is reached with such a folder from here.
        if (folder.length() < 10) {
            WebSocketHandler.sendResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
            return;
        }
        if (isUpload) {
            if (request.getMethod() == HttpMethod.POST) {
                try {
                    // The upload POST runs on its own thread built from UploadRunnable with the
                    // same context, request, decoded url, folder and session object, and
                    // handleRequest returns at once. Reads on this channel were paused earlier for
                    // this case.
                    new Thread(new UploadRunnable(ctx, request, url, folder, oSessionId), "UploadStatic.UploadRunner").start();
                    return;
                } catch (final Throwable thr) {
                    // If the thread cannot be started, the failure is only logged and no response
                    // is written here.
                    Logger.log("Thread error13: " + thr.getMessage() + " " + thr.toString());
                    return;
                }
            }
            try {
                // A GET on the upload route runs handleUpload on this thread to render the form.
                // Constants.getHttpData supplies the array whose third element handleUpload reads
                // as the base save directory.
                handleUpload(ctx, request, url, Constants.getHttpData(ctx, request), folder, oSessionId);
            } catch (final Exception e2) {
            }
        } else {
            try {
                // Every request that reaches here without isUpload is a GET on the list route,
                // since all other cases were answered or sent on the upload path.
                handleList(ctx, request, url, Constants.getHttpData(ctx, request), folder, oSessionId);
            } catch (final Exception e3) {
            }
        }
    }

    /**
     * Generic refusal page. Clearing the attachment stops a later request on this connection from
     * seeing a stale HttpChunkBuffer or session id.
     */
    private static void sendExitUpload(final ChannelHandlerContext ctx, final HttpRequest request, final String sRealPath) {
        // An empty script argument makes loadTemplate return the template text unchanged. The
        // inline page is used when exitupload.html can't be read.
        final String sData = loadTemplate(sRealPath, "exitupload.html", "<!DOCTYPE html>\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 4</body></html>\r\n", "");
        final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        ChannelUtil.prepareHttpResponse(request, ctx, response);
        response.headers().add("Content-Type", "text/html; charset=UTF-8");
        org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
        org.jboss.netty.a.a.a.e.addHtml5Headers(response);
        // Reading was turned off in handleRequest for an upload POST whose body stays unread, so
        // that connection is closed instead of kept alive.
        boolean isKeepAlive = ChannelUtil.isKeepAlive(request) && request.getMethod() != HttpMethod.POST;
        HttpHeaders.setKeepAlive(response, isKeepAlive);
        response.setContent(ChannelBuffers.copiedBuffer(sData, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        Channel channel = ctx.getChannel();
        channel.setAttachment(null);
        // A closed channel still goes through closeChannel, so it is released even though nothing
        // is written.
        if (channel.isOpen()) {
            if (!isKeepAlive) {
                // Without keep-alive the channel is closed only after the write is flushed, so the
                // client still receives the page.
                ChannelUtil.writeMessage(channel, response);
                ChannelUtil.closeAfterFlush(channel);
            } else {
                ChannelUtil.writeMessage(channel, response);
            }
        } else {
            ChannelUtil.closeChannel(channel);
        }
    }

    /**
     * Answers the upload route: a GET renders the upload form, and a POST stores the body through
     * receiveUpload and renders a result page. It first fixes the save root, then decodes and
     * validates the path, login and pathadd query values. Next it finds the client's session and
     * checks that the target directory exists and that its canonical form lies under the save
     * root. ipPortUnique is the folder string from the URL. webhttpdata may be null, and a missing
     * or unusable base falls back to the program data directory. Every refusal goes through
     * sendExitUpload.
     */
    static void handleUpload(final ChannelHandlerContext ctx, final HttpRequest request, final String url, final Object[] webhttpdata, String ipPortUnique, final Object oSessionId) {
        // p is the platform file separator used to rebuild every path in this method.
        final String p = ProxyServer.fileSeparator;
        String programDataDir = ProxyServer.getProgramDataDir();
        String baseSavePath = null;
        // Doubled separators are collapsed, so "/srv/app//" becomes "/srv/app/".
        String programDataDirPlusP = ChannelUtil.replaceAll(programDataDir, p + p, p);
        String savePath = null;
        if (webhttpdata != null) {
            try {
                // Element 2 of webhttpdata is the configured base directory. A non-String value or
                // a shorter array throws and is caught, leaving the default root.
                String sBase = (String) webhttpdata[2];
                // Only absolute bases are used: a drive form such as "D:\data" (":\" at index 1)
                // or a path starting with "/". Anything else keeps the program data directory.
                if (sBase.startsWith(":\\", 1) || sBase.startsWith("/")) {
                    // A missing base is created. Failures are only logged, so a base that could
                    // not be created is still used as the root.
                    File dep = new File(sBase);
                    if (!dep.exists()) {
                        try {
                            dep.mkdirs();
                        }
                        catch (Exception e4) {}
                        if (!dep.exists()) {
                            Logger.log("2 Directory can't be created: " + sBase);
                        }
                    }
                    else if (!dep.isDirectory()) {
                        Logger.log("2 HandleUpload > Directory is a file: " + sBase + " can't be used, delete it before!");
                    }
                    try {
                        // The canonical path resolves "." and ".." steps, so the root used later
                        // has none.
                        baseSavePath = dep.getCanonicalPath();
                    }
                    catch (Exception e5) {
                        // When canonicalisation fails, the raw base is kept unless it holds "::"
                        // or a ".." step next to a separator; in that case the program data
                        // directory replaces it. Either way savePath is then rebuilt from
                        // baseSavePath.
                        baseSavePath = sBase;
                        if (sBase.lastIndexOf("::") >= 0 || baseSavePath.indexOf("..\\") >= 0 || baseSavePath.indexOf("../") >= 0 || baseSavePath.indexOf("\\..") >= 0 || baseSavePath.indexOf("/..") >= 0) {
                            baseSavePath = programDataDir;
                            savePath = programDataDirPlusP;
                        }
                    }
                    savePath = ChannelUtil.replaceAll(baseSavePath, p + p, p);
                }
            }
            catch (Exception e) {
                Logger.log("Unspecified file error by HandleUpload > FilePath: " + e.getMessage());
            }
        }
        // Both values stay null when no usable base was given, so the default root applies.
        if (baseSavePath == null || savePath == null) {
            savePath = programDataDirPlusP;
        }
        // The save root ends with a separator; for example base "/srv/data", prefix "pre" and p
        // "/" give "/srv/data/predownload5/". Every target path must start with this string.
        savePath = savePath + p + ProxyServer.downloadFolderPrefix + "download5" + p;
        try {
            // The root directory is created if missing. A failure, or a plain file in its place,
            // is only logged.
            File dep = new File(savePath);
            if (!dep.exists()) {
                dep.mkdirs();
                if (!dep.exists()) {
                    Logger.log("3 Directory can't be created: " + savePath);
                }
            } else if (!dep.isDirectory()) {
                Logger.log("3 HandleUpload > Directory is a file: " + savePath + " can't be used, delete it before!");
            }
        }
        catch (Exception ex) {}
        // Template folder <program data>/<htmlFolder>/html5/own/ with a trailing separator, passed
        // to loadTemplate for every page.
        final String sRealPath = programDataDir + p + ProxyServer.htmlFolder + p + "html5" + p + "own" + p;
        String url2 = url;
        boolean specialReplace = false;
        // Characters that would break the query parsing are masked and restored per value later
        if (url2.indexOf("%") >= 0) {
            // url is already percent-decoded, so a literal '%' is hidden from the decoder, which
            // would otherwise decode it a second time.
            url2 = ChannelUtil.replaceAll(url2, "%", ">*>");
            specialReplace = true;
        }
        // Netty's QueryStringDecoder splits pairs on ';' as well as '&', so ';' is masked to stay
        // inside a value.
        if (url2.indexOf(";") >= 0) {
            url2 = ChannelUtil.replaceAll(url2, ";", "<*<");
            specialReplace = true;
        }
        // Only the first "&login=" and the last "&pathadd=" and "&no=" remain separators; every
        // other '&' becomes part of a value. For "?path=a&b&login=u" the decoder sees
        // "?path=a<*>b&login=u", and the parameter loop turns path back into "a&b".
        url2 = ChannelUtil.replaceFirst(url2, "&login=", ">*<login=");
        url2 = ChannelUtil.replaceLast(url2, "&pathadd=", ">*<pathadd=");
        url2 = ChannelUtil.replaceLast(url2, "&no=", ">*<no=");
        if (url2.indexOf("&") >= 0) {
            url2 = ChannelUtil.replaceAll(url2, "&", "<*>");
            specialReplace = true;
        }
        // The kept separators are restored also when no other '&' was masked.
        url2 = ChannelUtil.replaceFirst(url2, ">*<login=", "&login=");
        url2 = ChannelUtil.replaceLast(url2, ">*<pathadd=", "&pathadd=");
        url2 = ChannelUtil.replaceLast(url2, ">*<no=", "&no=");
        // map stays null if the decoder throws.
        Map<String, List<String>> map = null;
        try {
            // US-ASCII is the decoding charset. With '%' masked, no percent sequence remains for
            // it to decode.
            final QueryStringDecoder unique = new QueryStringDecoder(url2, CharsetUtil.US_ASCII);
            map = unique.getParameters();
        }
        catch (Exception e6) {}
        // A URL without any query parameter gets the refusal page.
        if (map == null || map.isEmpty()) {
            sendExitUpload(ctx, request, sRealPath);
            return;
        }
        String filePath = "";
        String loginName = "";
        String addName = "";
        // Only the first value of "path", "login" and "pathadd" is read. Other keys, "no"
        // included, are ignored here, and masked characters are restored in each value before use.
        for (final Map.Entry<String, List<String>> param : map.entrySet()) {
            String val = param.getValue().get(0);
            if (specialReplace) {
                val = ChannelUtil.replaceAll(val, ">*>", "%");
                val = ChannelUtil.replaceAll(val, "<*<", ";");
                val = ChannelUtil.replaceAll(val, "<*>", "&");
            }
            if (param.getKey().equals("path")) {
                if (filePath.length() > 0) {
                    continue;
                }
                filePath = val;
            }
            else if (param.getKey().equals("login")) {
                if (loginName.length() > 0) {
                    continue;
                }
                loginName = val;
            }
            else {
                if (!param.getKey().equals("pathadd")) {
                    continue;
                }
                if (addName.length() > 0) {
                    continue;
                }
                addName = val;
                // A non-empty pathadd value always ends up with a leading "/", so "shared/x"
                // becomes "/shared/x".
                if (val.length() <= 0 || addName.startsWith("/")) {
                    continue;
                }
                addName = "/" + addName;
            }
        }
        // This refuses an empty folder string as well as any request while uploads are switched
        // off globally.
        if (ipPortUnique.length() <= 0 || ProxyServer.uploadDisabled) {
            sendExitUpload(ctx, request, sRealPath);
            return;
        }
        // path must have at least 14 characters and login must be given. A pathadd value, when
        // present, needs shared folders enabled and must be exactly "/shared" or start with
        // "/shared/".
        if (filePath.length() < 14 || loginName.length() <= 0 || (addName.length() > 0 && (ProxyServer.sharedFolderDisabled || addName.length() < 6 || (!addName.startsWith("/shared/") && !addName.equals("/shared"))))) {
            sendExitUpload(ctx, request, sRealPath);
            return;
        }
        // trimmedPath is the path shown to the page: the first 15 characters of path are dropped
        // and backslashes become slashes. A 14-character head followed by "\docs" gives "docs",
        // which later becomes "/docs".
        String trimmedPath = "";
        if (filePath.length() > 14) {
            trimmedPath = ChannelUtil.replaceAll(filePath.substring(15), "\\", "/");
        }
        String filePathAddTrimmed = "";
        // For a shared path the shown path is built from pathadd instead: "/shared/a\b" gives
        // "../shared/a/b", and "/shared" alone gives "../shared/", which is then trimmed to
        // "../shared".
        if (addName.length() > 7) {
            filePathAddTrimmed = ChannelUtil.replaceAll(addName.substring(7), "\\", "/");
        }
        if (addName.length() > 0 && !filePathAddTrimmed.startsWith("/")) {
            trimmedPath = "../shared/" + filePathAddTrimmed;
        }
        else if (addName.length() > 0) {
            trimmedPath = "../shared" + filePathAddTrimmed;
        }
        // Paths starting with "." are the shared forms and keep their "../" start.
        if (!trimmedPath.startsWith("/") && !trimmedPath.startsWith(".")) {
            trimmedPath = "/" + trimmedPath;
        }
        // A trailing slash is removed from every path except the root "/".
        if (trimmedPath.endsWith("/") && trimmedPath.length() > 1) {
            trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        }
        // The path splits at its first '/', or at its first '\' when it has no '/'. With head
        // "box7", "box7\docs" gives rdpCheckFolder "box7" and rdpCheckSub "docs"; without a
        // separator the whole path is the folder. findSession compares this folder with the
        // session's folder or credential.
        String rdpCheckFolder = "";
        String rdpCheckSub = "";
        int rdpCheckPos = filePath.indexOf("/");
        if (rdpCheckPos < 0) {
            rdpCheckPos = filePath.indexOf("\\");
        }
        if (rdpCheckPos < 0) {
            rdpCheckFolder = filePath;
        }
        else {
            rdpCheckFolder = filePath.substring(0, rdpCheckPos);
            rdpCheckSub = filePath.substring(rdpCheckPos + 1);
        }
        boolean rdpUsage = false;
        // A pathadd value makes findSession use the shared folder or local credential, and makes
        // the target the shared directory.
        if (addName.length() > 0) {
            rdpUsage = true;
        }
        // Server name, client address and User-Agent are compared by findSession with the values
        // recorded in each session.
        String urlPath = ((ProxyPipeline) ctx.getChannel().getPipeline()).getSession2Name();
        String portUnique = ChannelUtil.getClientAddress(request, ctx);
        ChannelSession ss = null;
        String userAgent = "";
        try {
            userAgent = request.headers().get("User-Agent");
        }
        catch (Exception ex2) {}
        if (userAgent == null) {
            userAgent = "";
        }
        // WebSocket sessions are tried first: the one named by a String session id from the
        // connection, then any in webSocketClients. A match counts only while its state is below
        // 12 and its own channel is open.
        if (WebSocketHandler.webSocketClients != null && !WebSocketHandler.webSocketClients.isEmpty()) {
            if (oSessionId != null && oSessionId instanceof String) {
                final String sessionId = (String) oSessionId;
                if (sessionId.length() > 0) {
                    final ChannelSession sc = WebSocketHandler.clientsBySession.get(sessionId);
                    // The map entry must be an ActiveSession whose id equals the lookup key.
                    if (sc != null && sc instanceof ActiveSession && sc.getSessionId().equals(sessionId)) {
                        ss = findSession((AbstractSession) sc, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                        if (ss != null) {
                            if (sc.getState() < 12 && sc.getContext() != null && sc.getContext().getChannel() != null && sc.getContext().getChannel().isOpen()) {
                                ctx.setAttachment(sessionId);
                            }
                            else {
                                ss = null;
                            }
                        }
                    }
                }
            }
            if (ss == null) {
                // The scan stops at the first session that findSession accepts. If that one fails
                // the state or channel test, ss is left null and no other session is tried. Its id
                // is attached to this channel only on keep-alive connections.
                Iterator iterator = WebSocketHandler.webSocketClients.values().iterator();
                while (iterator.hasNext()) {
                    ActiveSession s = (ActiveSession) iterator.next();
                    ss = findSession(s, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                    if (ss != null) {
                        if (s.getState() < 12 && s.getContext() != null && s.getContext().getChannel() != null && s.getContext().getChannel().isOpen()) {
                            if (ChannelUtil.isKeepAlive(request)) {
                                ctx.setAttachment(s.getSessionId());
                            }
                        } else {
                            ss = null;
                        }
                        break;
                    }
                }
            }
        }
        // Polling sessions are tried only when no WebSocket session matched. The session object
        // itself may arrive as oSessionId; otherwise pollingClients is scanned. A state of 12 or
        // more rejects the match, and neither the channel nor its attachment is touched.
        if (ss == null && WebSocketHandler.pollingClients != null && !WebSocketHandler.pollingClients.isEmpty()) {
            if (oSessionId != null && oSessionId instanceof XhrSession) {
                final XhrSession s2 = (XhrSession) oSessionId;
                ss = findSession(s2, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                if (ss != null && s2.getState() >= 12) {
                    ss = null;
                }
            }
            if (ss == null) {
                Iterator iterator = WebSocketHandler.pollingClients.values().iterator();
                while (iterator.hasNext()) {
                    final XhrSession x = (XhrSession) iterator.next();
                    ss = findSession(x, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                    if (ss != null) {
                        if (x.getState() >= 12) {
                            ss = null;
                        }
                        break;
                    }
                }
            }
        }
        // The user's directory is login + path under the save root, and a session user folder is
        // inserted after the first path segment. For login "u_", path "box7\docs" and user folder
        // "home" with p "/", fullPath becomes "u_box7/home/docs".
        String fullPath = loginName + filePath;
        String fullSave = savePath + fullPath;
        String userFolder = "";
        // ss may still be null here. A POST then fails inside receiveUpload, and a GET is refused
        // further on.
        if (ss != null && ss.getSettings() != null) {
            userFolder = ss.getSettings().getUserFolder();
        }
        if (userFolder.length() > 0) {
            fullPath = loginName + rdpCheckFolder + p + userFolder + ((rdpCheckSub.length() > 0) ? (p + rdpCheckSub) : "");
            fullSave = savePath + fullPath;
        }
        // The directory must already exist; this method never creates it.
        if (!new File(fullSave).exists()) {
            sendExitUpload(ctx, request, sRealPath);
            return;
        }
        String realPath = filePath;
        // In shared mode the target is pathadd itself under the save root, with leading separators
        // removed: "/shared/a" becomes "shared/a" for p "/". realPath carries pathadd to the
        // pages.
        if (rdpUsage) {
            String addTrimmed = ChannelUtil.replaceAll(ChannelUtil.replaceAll(addName, "\\", p), "/", p);
            while (addTrimmed.startsWith(p)) {
                addTrimmed = addTrimmed.substring(1);
            }
            fullSave = savePath + addTrimmed;
            fullPath = addName;
            realPath = addName;
            if (!new File(fullSave).exists()) {
                sendExitUpload(ctx, request, sRealPath);
                return;
            }
        }
        // fullPathTrimmed is the parent of fullPath without leading separators: "u_box7/home/docs"
        // gives "u_box7/home", and "/shared/a" gives "shared". The canonical target must start
        // with the root plus this parent.
        String fullPathTrimmed = ChannelUtil.replaceAll(ChannelUtil.replaceAll(fullPath, "\\", p), "/", p);
        // When the last separator is at index 0, the string is kept whole and only loses its
        // leading separator.
        int fullPathPos = fullPathTrimmed.lastIndexOf(p);
        if (fullPathPos > 0) {
            fullPathTrimmed = fullPathTrimmed.substring(0, fullPathPos);
        }
        while (fullPathTrimmed.startsWith(p)) {
            fullPathTrimmed = fullPathTrimmed.substring(1);
        }
        // saveTrimmed is the target directory with unified separators and a trailing separator.
        // receiveUpload uses it as the directory for the final file names.
        String saveTrimmed = fullSave;
        saveTrimmed = ChannelUtil.replaceAll(saveTrimmed, "\\", p);
        saveTrimmed = ChannelUtil.replaceAll(saveTrimmed, "/", p);
        if (!saveTrimmed.endsWith(p)) {
            saveTrimmed += p;
        }
        String temp;
        try {
            // getCanonicalPath resolves ".." steps. A failure gives an empty string, which the
            // containment test refuses.
            final File dep2 = new File(saveTrimmed);
            temp = ChannelUtil.replaceAll(ChannelUtil.replaceAll(dep2.getCanonicalPath(), "\\", p), "/", p);
        }
        catch (Exception ex3) {
            temp = "";
        }
        // Both prefix tests must hold on the resolved path. A path that climbs out of the root, or
        // out of the user's parent directory, is therefore refused before any file is touched.
        if (temp == null || !temp.startsWith(savePath) || !temp.startsWith(savePath + fullPathTrimmed) || temp.length() <= 0) {
            sendExitUpload(ctx, request, sRealPath);
            return;
        }
        // A GET with a ".." step in the raw path is refused. A POST is let through because
        // receiveUpload applies the same test and reports it in the result page.
        if (request.getMethod() == HttpMethod.POST || (filePath.indexOf("\\..\\") < 0 && filePath.indexOf("/../") < 0 && !filePath.startsWith("..\\") && !filePath.startsWith("../") && !filePath.endsWith("\\..") && !filePath.endsWith("/.."))) {
            if (request.getMethod() == HttpMethod.POST) {
                // receiveUpload fills this array. Index 0 is the received file name. Index 1 is
                // the number n when the name was taken and "(n)" was added, otherwise "0". Index 2
                // is the Content-Length as text.
                final String[] data = { "", "0", "" };
                boolean isErrorPost = false;
                // Every error text returned starts with "ERROR", while success returns "OK".
                String isPostHeader = receiveUpload(request, saveTrimmed, ctx, savePath, filePath, data, ipPortUnique, rdpCheckFolder, ss);
                // This inline page is only the fallback for a missing postupload.html.
                String sData = "<!DOCTYPE html>\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 1</body></html>\r\n";
                // Every value placed in the page goes through escapeJs before it goes into a
                // double-quoted script string.
                String shared_folder = "var trimmed = \"" + escapeJs(trimmedPath) + "\";";
                if (isPostHeader.length() > 0 && isPostHeader.startsWith("ERROR")) {
                    isErrorPost = true;
                    // The error page gets the error text as the script variable post_raw.
                    sData = loadTemplate(sRealPath, "uploaderr.html", "<!DOCTYPE html>\r\n<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 2</body></html>\r\n", "\r\nvar post_raw = \"" + escapeJs(isPostHeader) + "\";");
                }
                else {
                    final String uploadAction;
                    // action is the same upload route with path, login and any pathadd, written
                    // relative to the page as "../../../uploads/<folder>/upload/?...".
                    if (addName.length() <= 0) {
                        uploadAction = ipPortUnique + "/upload/?path=" + filePath + "&login=" + loginName;
                    }
                    else {
                        uploadAction = ipPortUnique + "/upload/?path=" + filePath + "&pathadd=" + addName + "&login=" + loginName;
                    }
                    shared_folder = shared_folder + "\r\nvar action = \"../../../uploads/" + escapeJs(uploadAction) + "\";";
                    shared_folder = shared_folder + "\r\nvar filename = \"" + escapeJs(data[0]) + "\";";
                    shared_folder = shared_folder + "\r\nvar realpathmain = \"" + escapeJs(realPath) + "\";";
                    shared_folder = shared_folder + "\r\nvar filenamereal = \"" + escapeJs(data[1]) + "\";";
                    sData = loadTemplate(sRealPath, "postupload.html", sData, shared_folder + "\r\nvar uniquetab = \"" + escapeJs(ipPortUnique) + "\";");
                }
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                ChannelUtil.prepareHttpResponse(request, ctx, response);
                response.headers().add("Content-Type", "text/html; charset=UTF-8");
                org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
                org.jboss.netty.a.a.a.e.addHtml5Headers(response);
                // Spec-Filename carries data[1], which is "0" or the suffix number of a renamed
                // file, not the name itself.
                response.headers().add("Spec-Filename", data[1]);
                boolean isKeepAlive = ChannelUtil.isKeepAlive(request);
                // An error closes the connection, is logged, and its text is sent in the
                // Spec-Error header.
                if (isErrorPost) {
                    isKeepAlive = false;
                    Logger.log(isPostHeader);
                    response.headers().add("Spec-Error", isPostHeader);
                }
                HttpHeaders.setKeepAlive(response, isKeepAlive);
                response.setContent(ChannelBuffers.copiedBuffer(sData, CharsetUtil.UTF_8));
                HttpHeaders.setContentLength(response, response.getContent().readableBytes());
                final Channel channel = ctx.getChannel();
                // Cleared under the channel lock that receiveUpload also takes when it installs
                // the HttpChunkBuffer.
                synchronized (channel) {
                    channel.setAttachment(null);
                }
                if (channel.isOpen()) {
                    if (!isKeepAlive) {
                        ChannelUtil.writeMessage(channel, response);
                        ChannelUtil.closeAfterFlush(channel);
                    } else {
                        // On keep-alive, reads are enabled again before writing, so the next
                        // request on this connection is read.
                        ChannelUtil.setReadable(ctx.getChannel(), true);
                        ChannelUtil.writeMessage(channel, response);
                    }
                } else {
                    ChannelUtil.closeChannel(channel);
                }
                // The log names the account as login with one trailing '_' dropped when it is
                // longer than one character, so "u_" logs as "u". A line reads like "u > box7\docs
                // > a.txt > 1234", with file name, length and any error appended.
                String acc = loginName;
                if (acc.length() > 1 && acc.endsWith("_")) {
                    acc = acc.substring(0, acc.length() - 1);
                }
                String logTrim = "";
                if (data[0].length() > 0) {
                    logTrim = " > " + data[0];
                }
                if (data[2].length() > 0) {
                    logTrim += " > " + data[2];
                }
                if (isErrorPost) {
                    logTrim += " > ERROR: " + isPostHeader;
                }
                ChannelUtil.logUpload(acc + " > " + filePath + logTrim + "\r\n");
            } else if (request.getMethod() == HttpMethod.GET) {
                // The upload form is only given to a client with a matching session.
                if (ss == null) {
                    sendExitUpload(ctx, request, sRealPath);
                    return;
                }
                // With cookie checking on, the Cookie header must contain "name=value" from the
                // session settings. Missing settings, a missing header or a lookup failure refuse
                // the request.
                if (ProxyServer.checkCookie) {
                    boolean isCookieError = false;
                    try {
                        final String cookieString = request.headers().get("Cookie");
                        final String[] cookieData = ss.getSettings().getCookie();
                        if (cookieData != null && cookieString != null && cookieString.length() > 0) {
                            if (cookieString.lastIndexOf(cookieData[0] + "=" + cookieData[1]) < 0) {
                                isCookieError = true;
                            }
                        } else {
                            isCookieError = true;
                        }
                    }
                    catch (Exception e6) {
                        isCookieError = true;
                    }
                    if (isCookieError) {
                        sendExitUpload(ctx, request, sRealPath);
                        return;
                    }
                }
                // Fallback page for a missing getupload.html.
                String sData = "<!DOCTYPE html>\r\n<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 3</body></html>\r\n";
                final String uploadAction2;
                if (addName.length() <= 0) {
                    uploadAction2 = ipPortUnique + "/upload/?path=" + filePath + "&login=" + loginName;
                }
                else {
                    uploadAction2 = ipPortUnique + "/upload/?path=" + filePath + "&pathadd=" + addName + "&login=" + loginName;
                }
                // The form page gets the shown path, pathadd, raw path, login, action URL, real
                // path and folder string as script variables.
                String replaceString2 = "var trimmed = \"" + escapeJs(trimmedPath) + "\";";
                replaceString2 = replaceString2 + "\r\nvar path_shared = \"" + escapeJs(addName) + "\";";
                replaceString2 = replaceString2 + "\r\nvar path_main = \"" + escapeJs(filePath) + "\";";
                replaceString2 = replaceString2 + "\r\nvar login = \"" + escapeJs(loginName) + "\";";
                replaceString2 = replaceString2 + "\r\nvar action = \"../../../uploads/" + escapeJs(uploadAction2) + "\";";
                replaceString2 = replaceString2 + "\r\nvar realpathmain = \"" + escapeJs(realPath) + "\";";
                sData = loadTemplate(sRealPath, "getupload.html", sData, replaceString2 + "\r\nvar uniquetab = \"" + escapeJs(ipPortUnique) + "\";");
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                ChannelUtil.prepareHttpResponse(request, ctx, response);
                response.headers().add("Content-Type", "text/html; charset=UTF-8");
                org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
                org.jboss.netty.a.a.a.e.addHtml5Headers(response);
                boolean isKeepAlive = ChannelUtil.isKeepAlive(request);
                HttpHeaders.setKeepAlive(response, isKeepAlive);
                response.setContent(ChannelBuffers.copiedBuffer(sData, CharsetUtil.UTF_8));
                HttpHeaders.setContentLength(response, response.getContent().readableBytes());
                final Channel channel = ctx.getChannel();
                // The session id attached during the lookup is cleared again before the reply is
                // written.
                channel.setAttachment(null);
                if (channel.isOpen()) {
                    if (!isKeepAlive) {
                        ChannelUtil.writeMessage(channel, response);
                        ChannelUtil.closeAfterFlush(channel);
                    } else {
                        ChannelUtil.writeMessage(channel, response);
                    }
                } else {
                    ChannelUtil.closeChannel(channel);
                }
            } else {
                sendExitUpload(ctx, request, sRealPath);
            }
        } else {
            // This is the refusal for a GET with a ".." step in its path.
            sendExitUpload(ctx, request, sRealPath);
        }
    }

    /**
     * Receives the request body into files under savePathPlusUnique and returns "OK" or an
     * "ERROR..." text. After the session, cookie, Referer and ".." checks it handles two body
     * forms. In multipart form each part's header gives a file name and the boundary ends each
     * file; in raw form a file-name header names the single file. Data goes to a temp file, which
     * is moved to its final name once complete, with "(n)" added when that name is taken. A
     * chunked request is read through the HttpChunkBuffer in the channel attachment, with the
     * upload aborted after 10 s without a chunk.
     */
    private static String receiveUpload(final HttpRequest request, final String savePathPlusUnique, final ChannelHandlerContext ctx, final String savePathMain, final String pathCut, final String[] dataCl, final String ipPortUnique, final String rdpFolder, final ChannelSession ss) {
        // Without a matching session there is no upload.
        if (ss == null) {
            return "ERROR 1: CLIENT ERROR 2!";
        }
        // The error codes tell the causes apart: 29 for missing cookie data, a missing header or a
        // lookup failure, and 32 for a header without the session's "name=value".
        if (ProxyServer.checkCookie) {
            boolean isCookieError = false;
            try {
                String cookieString = request.headers().get("Cookie");
                String[] cookieData = ss.getSettings().getCookie();
                if (cookieData == null || cookieString == null || cookieString.length() <= 0) {
                    isCookieError = true;
                }
                else if (cookieString.lastIndexOf(cookieData[0] + "=" + cookieData[1]) < 0) {
                    return "ERROR 1: CLIENT ERROR 32!";
                }
            }
            catch (Exception e) {
                isCookieError = true;
            }
            if (isCookieError) {
                return "ERROR 1: CLIENT ERROR 29!";
            }
        }
        if (ProxyServer.checkUploadReferer) {
            // isRefError starts true, so an exception while checking also refuses the upload.
            boolean isRefError = true;
            try {
                String refUrl = request.headers().get("Referer");
                if (refUrl != null) {
                    // Spaces around the Referer are trimmed, and a blank one counts as absent.
                    while (refUrl.startsWith(" ")) {
                        refUrl = refUrl.substring(1);
                    }
                    while (refUrl.endsWith(" ")) {
                        refUrl = refUrl.substring(0, refUrl.length() - 1);
                    }
                    if (refUrl.length() <= 0) {
                        refUrl = null;
                    }
                }
                // The session's scheme field is the expected Referer start. Without it, or without
                // a Referer, the check passes.
                String fScheme = ((AbstractSession) ss).scheme;
                if (fScheme != null && fScheme.length() <= 0) {
                    fScheme = null;
                }
                if (fScheme == null || refUrl == null) {
                    isRefError = false;
                }
                else if (refUrl.startsWith(fScheme)) {
                    // A Referer with the right start must also contain the uploads path followed
                    // by this folder and "/".
                    if (refUrl.indexOf(WebSocketHandler.uploadsPath + ipPortUnique + "/") >= 0) {
                        isRefError = false;
                    }
                    else {
                        Logger.log("Upload ref2 error: " + refUrl + " >> " + WebSocketHandler.uploadsPath + ipPortUnique);
                    }
                }
                else {
                    Logger.log("Upload ref1 error: " + refUrl + " >> " + ((AbstractSession) ss).scheme);
                }
            }
            catch (Exception ex) {}
            if (isRefError) {
                return "ERROR 1: CLIENT ERROR 35!";
            }
        }
        // A ".." step in the raw path, with either separator, refuses the upload.
        if (pathCut.indexOf("\\..\\") >= 0 || pathCut.indexOf("/../") >= 0 || pathCut.startsWith("..\\") || pathCut.startsWith("../") || pathCut.endsWith("\\..") || pathCut.endsWith("/..")) {
            return "ERROR: PATH CONTAINS .. NOT ALLOWED!";
        }
        // savePlusFile becomes the final file path once a name is known; savePathReal keeps the
        // target directory.
        String savePlusFile = savePathPlusUnique;
        final String savePathReal = savePathPlusUnique;
        // Temp files sit beside the user's first path segment: root + path is cut right after the
        // first occurrence of rdpFolder past index 0. Root "/srv/d/download5/" with path
        // "box7/docs" gives "/srv/d/download5/box7". The temp file is that string with the tab id
        // appended, with no separator added.
        String fullUpToDownloadFolder = savePathMain + pathCut;
        if (!fullUpToDownloadFolder.endsWith(rdpFolder)) {
            int posi = fullUpToDownloadFolder.indexOf(rdpFolder);
            if (posi > 0) {
                try {
                    fullUpToDownloadFolder = fullUpToDownloadFolder.substring(0, posi + rdpFolder.length());
                }
                catch (Exception ex2) {}
            }
        }
        int tryCount = 0;
        // Content-Length, or 0 when the header is missing, as it is for a chunked body.
        final long iLengthMax = HttpHeaders.getContentLength(request, 0L);
        String sContentBoundry = "";
        RandomAccessFile rnd = null;
        File f = null;
        long seekPosInTmpFile = 0L;
        String savedAsFile = "";
        final String nextTmp = WebSocketHandler.nextTabId();
        // iReadFlag is how many bytes are gathered before a part header is parsed: 100000, or the
        // whole Content-Length when smaller, such as 5000 for a 5000-byte body.
        long iReadFlag = 100000L;
        if (iLengthMax < 100000L && iLengthMax > 0L) {
            iReadFlag = iLengthMax;
        }
        // The length is reported back for the log line.
        dataCl[2] = iLengthMax + "";
        // isHeaderRight marks a raw upload: the body is not scanned for a boundary and is all file
        // data.
        boolean isHeaderRight = false;
        boolean isSuccess = false;
        String contType = request.headers().get("Content-Type");
        String oContType = "";
        if (contType != null && contType.length() > 0) {
            oContType = contType.toLowerCase();
        }
        // The boundary is found in the lowercased copy but cut from the original header, so its
        // case is kept. 8 is the length of "boundary". Spaces and '=' are stripped, and the two
        // leading dashes of its occurrences in the body are put in front, as the first body line
        // gives them when Content-Type names no boundary; the cuts before a boundary then drop the
        // line break that belongs to it.
        int posBound = oContType.indexOf("boundary");
        if (posBound >= 0) {
            // For the header "multipart/form-data; boundary=abc123" the cut gives "=abc123". The
            // '=' is dropped and the boundary becomes "--abc123".
            String oContBoundry = contType.substring(posBound + 8);
            while (oContBoundry.startsWith(" ")) {
                oContBoundry = oContBoundry.substring(1);
            }
            while (oContBoundry.startsWith("=")) {
                oContBoundry = oContBoundry.substring(1);
            }
            while (oContBoundry.startsWith(" ")) {
                oContBoundry = oContBoundry.substring(1);
            }
            while (oContBoundry.endsWith(" ")) {
                oContBoundry = oContBoundry.substring(0, oContBoundry.length() - 1);
            }
            sContentBoundry = "--" + oContBoundry;
        }
        else {
            // Raw body upload: the file name comes in a header
            String fileHeader = request.headers().get("X-File-Name");
            // The name is taken from the first of these headers that is present.
            if (fileHeader == null) {
                fileHeader = request.headers().get("X_FILENAME");
            }
            if (fileHeader == null) {
                fileHeader = request.headers().get("X-Filename");
            }
            if (fileHeader == null) {
                fileHeader = request.headers().get("X_Filename");
            }
            if (fileHeader == null) {
                fileHeader = request.headers().get("X_FILE_NAME");
            }
            if (fileHeader == null) {
                fileHeader = request.headers().get("X_File_Name");
            }
            // With no name header, the body is parsed as multipart and its boundary is taken from
            // its first line.
            if (fileHeader != null && fileHeader.length() > 0) {
                while (fileHeader.startsWith(" ")) {
                    fileHeader = fileHeader.substring(1);
                }
                while (fileHeader.endsWith(" ")) {
                    fileHeader = fileHeader.substring(0, fileHeader.length() - 1);
                }
                // A name starting with "base64", in any case, is base64-decoded as Cp1252 (or the
                // platform charset if Cp1252 is missing), URL-decoded, and has '/' turned into the
                // platform separator. If decoding throws, the undecoded text after the prefix is
                // kept.
                if (fileHeader.toLowerCase().startsWith("base64")) {
                    fileHeader = fileHeader.substring(6);
                    try {
                        String toDecode;
                        try {
                            toDecode = new String(Base64.decode(fileHeader), "Cp1252");
                        }
                        catch (UnsupportedEncodingException e) {
                            toDecode = new String(Base64.decode(fileHeader));
                        }
                        fileHeader = ChannelUtil.urlDecode(toDecode);
                        fileHeader = fileHeader.replace('/', ProxyServer.fileSeparator.charAt(0));
                    }
                    catch (Exception e2) {}
                }
                // isHeaderRight is set before the checks, and a refused name returns at once.
                isHeaderRight = true;
                savePlusFile = savePathReal + fileHeader;
                final String p = ProxyServer.fileSeparator;
                String temp;
                try {
                    final File dep = new File(savePlusFile);
                    temp = ChannelUtil.replaceAll(ChannelUtil.replaceAll(dep.getCanonicalPath(), "\\", p), "/", p);
                }
                catch (Exception ex3) {
                    temp = "";
                }
                // The name is joined to the target directory, and its canonical form must stay
                // inside that directory. "/../" and "\..\" in the name are refused as well.
                if (temp == null || !temp.startsWith(savePathReal) || temp.length() <= 0 || fileHeader.indexOf("/../") >= 0 || fileHeader.indexOf("\\..\\") >= 0) {
                    return "ERROR -1: FILE WAS NOT ALLOWED!";
                }
                // A non-empty allow list decides alone; the deny list applies only when there is
                // no allow list.
                if (ProxyServer.uploadAllowedFilter.length() > 0) {
                    if (!matchesUploadFilter(fileHeader, ProxyServer.uploadAllowedFilter)) {
                        return "ERROR 1: FILE EXT FORBIDDEN!";
                    }
                }
                else if (ProxyServer.uploadForbiddenFilter.length() > 0 && matchesUploadFilter(fileHeader, ProxyServer.uploadForbiddenFilter)) {
                    return "ERROR 1: FILE FILTER FORBIDDEN!";
                }
                // The temp file is created before any body data is read, so the loop can write the
                // raw body straight away.
                dataCl[0] = fileHeader;
                savedAsFile = fullUpToDownloadFolder + nextTmp;
                try {
                    f = new File(savedAsFile);
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            return "ERROR 1: FILE WAS DIRECTORY!";
                        }
                        ChannelUtil.deleteFile(f);
                    }
                    // Mode "rw" creates the file. Setting isSuccess here makes the loop skip
                    // part-header parsing.
                    rnd = new RandomAccessFile(f, "rw");
                    isSuccess = true;
                }
                catch (Exception e3) {
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILE CREATING ERROR 1!";
                }
            }
        }
        boolean bBuffIsLast = false;
        HttpChunkBuffer aBuff = null;
        // array() returns the whole backing array, which can be longer than the content, so a copy
        // of the readable length is taken from its start.
        byte[] currentBodyBuf = request.getContent().array();
        if (currentBodyBuf.length != request.getContent().readableBytes()) {
            final byte[] bbTmp = new byte[request.getContent().readableBytes()];
            System.arraycopy(currentBodyBuf, 0, bbTmp, 0, bbTmp.length);
            currentBodyBuf = bbTmp;
        }
        // Loop state: currentBodyBuf gathers bytes until a part header is parsed, nextReadBuf
        // holds the bytes to write, and carryBuf holds a tail kept back from the previous chunk.
        // useRest marks currentBodyBuf as the leftover after a finished part.
        boolean isFileFinished = false;
        // tryCount2 counts passes without new data, and tryCount counts chunks waited for while a
        // part header is incomplete.
        int tryCount2 = 0;
        final byte[] emptyBuf = new byte[0];
        byte[] nextReadBuf = emptyBuf;
        byte[] carryBuf = emptyBuf;
        boolean useRest = false;
        // In chunked mode the channel attachment starts as the HttpRequest. The first caller to
        // see it replaces it with an HttpChunkBuffer under the channel lock, so the chunk receiver and
        // this thread share one buffer. Any other attachment type leaves aBuff null and fails
        // below.
        if (request.isChunked()) {
            final Channel channel = ctx.getChannel();
            final Object oChunkBuffer = channel.getAttachment();
            // A null attachment ends the upload, and the raw-mode temp file, if any, is closed and
            // deleted.
            if (oChunkBuffer == null) {
                if (rnd != null) {
                    try {
                        rnd.close();
                    }
                    catch (Exception ex5) {}
                }
                if (f != null) {
                    ChannelUtil.deleteFile(f);
                }
                return "ERROR 1: Channel attachment when uploading was empty, something wrong!";
            }
            if (oChunkBuffer instanceof HttpRequest) {
                // The attachment is checked again under the lock, so only one thread turns the
                // request into a buffer and any other thread takes that same buffer.
                synchronized (channel) {
                    final Object oChBuffer = channel.getAttachment();
                    if (oChBuffer instanceof HttpRequest) {
                        aBuff = new HttpChunkBuffer(channel);
                        channel.setAttachment(aBuff);
                    }
                    else {
                        try {
                            aBuff = (HttpChunkBuffer) oChBuffer;
                        }
                        catch (Exception e4) {
                            Logger.log("Catching to fileupload error1!");
                        }
                    }
                }
            }
            else {
                try {
                    aBuff = (HttpChunkBuffer) oChunkBuffer;
                }
                catch (Exception e5) {
                    Logger.log("Catching to fileupload error2!");
                }
            }
            // An attachment that is neither a request nor a buffer leaves aBuff null and ends the
            // upload here.
            if (aBuff == null && request.isChunked()) {
                if (rnd != null) {
                    try {
                        rnd.close();
                    }
                    catch (Exception ex6) {}
                }
                if (f != null) {
                    ChannelUtil.deleteFile(f);
                }
                return "ERROR 1: UPLOAD WAS ABORTED - NO CACHED PARTS!";
            }
        }
        else {
            // A non-chunked request already carries its whole body. It becomes the single, last
            // piece of data, and no buffer is waited for.
            bBuffIsLast = true;
            nextReadBuf = currentBodyBuf;
            currentBodyBuf = emptyBuf;
        }
        // Reads were paused in handleRequest before this thread started. They resume only here,
        // after the HttpChunkBuffer is attached.
        ChannelUtil.setReadable(ctx.getChannel(), true);
        // clock times each chunk wait for the 10 s timeout.
        final Clock clock = Clock.create();
        // Each pass handles at most one chunk. It waits if the buffer is empty, takes the chunk,
        // and parses a part header while no part is open. It then writes data to the open temp
        // file, and finishes the file once the last chunk is written.
        while (true) {
            // Breaking out of this labeled block skips the rest of the wait and goes on to take
            // the chunk.
            waitForChunk: {
                // Wait until the channel handler queued the next chunk
                if (!bBuffIsLast && aBuff.isEmpty()) {
                    if (isFileFinished) {
                        return "OK";
                    }
                    final long iQueueStart = clock.nowMillis();
                    // The queue is checked again under waitLock, so a chunk queued between the
                    // first check and taking the lock is used instead of waited for.
                    synchronized (aBuff.waitLock) {
                        try {
                            if (!aBuff.isEmpty()) {
                                break waitForChunk;
                            }
                            // A set finished flag on the buffer means the transfer was cancelled,
                            // and the temp file is deleted.
                            if (aBuff.finished) {
                                isFileFinished = true;
                                if (rnd != null) {
                                    try {
                                        rnd.close();
                                    }
                                    catch (Exception ex7) {}
                                }
                                if (f != null) {
                                    ChannelUtil.deleteFile(f);
                                }
                                return "ERROR 1: File upload canceled!";
                            }
                            // lastReceived is set to 1 by this method once the last chunk is
                            // handled, and here it counts as success.
                            if (aBuff.lastReceived == 1) {
                                return "OK";
                            }
                            // waiting is true only for the duration of the wait, which returns on
                            // notify or after 10 s.
                            aBuff.waiting = true;
                            aBuff.waitLock.wait(10000L);
                        }
                        catch (Exception e6) {}
                        aBuff.waiting = false;
                    }
                    // 10 s without a new chunk, counted from the start of this wait, aborts the
                    // upload. The HttpChunkBuffer is closed and the temp file deleted.
                    if (!isFileFinished && aBuff.lastReceived == 0 && clock.nowMillis() - iQueueStart > 10000L) {
                        aBuff.close();
                        if (rnd != null) {
                            try {
                                rnd.close();
                            }
                            catch (Exception ex8) {}
                        }
                        if (f != null) {
                            ChannelUtil.deleteFile(f);
                        }
                        return "ERROR 1: UPLOAD WAS ABORTED DUE TIMEOUT!";
                    }
                    // After a wait the loop starts over and looks at the queue again.
                    continue;
                }
            }
            if (isFileFinished) {
                return "OK";
            }
            if (!bBuffIsLast) {
                // A null poll result is treated as the end of the data.
                final HttpChunk hc2 = aBuff.pollChunk();
                if (hc2 == null) {
                    return "OK";
                }
                // The chunk is copied to an array of exactly its readable size, as the request
                // body was.
                nextReadBuf = hc2.getContent().array();
                if (nextReadBuf.length != hc2.getContent().readableBytes()) {
                    final byte[] bbTmp2 = new byte[hc2.getContent().readableBytes()];
                    System.arraycopy(nextReadBuf, 0, bbTmp2, 0, bbTmp2.length);
                    nextReadBuf = bbTmp2;
                }
                // The last-chunk flag switches the loop to finishing the file.
                bBuffIsLast = hc2.isLast();
                // The tail kept back from the previous chunk is put in front, so 10 carried bytes
                // and a 100-byte chunk give 110 bytes, and a boundary split across chunks is found
                // whole.
                if (carryBuf.length > 0) {
                    final byte[] joined = new byte[carryBuf.length + nextReadBuf.length];
                    System.arraycopy(carryBuf, 0, joined, 0, carryBuf.length);
                    System.arraycopy(nextReadBuf, 0, joined, carryBuf.length, nextReadBuf.length);
                    nextReadBuf = joined;
                    carryBuf = emptyBuf;
                }
            }
            // No part is open, so bytes are gathered until a complete header can be parsed.
            if (!isSuccess) {
                // Collect data until the multipart header of the next file can be parsed
                if (currentBodyBuf.length < iReadFlag) {
                    // New data is appended until iReadFlag bytes are gathered. With that many
                    // bytes, the header is parsed from what is there.
                    if (currentBodyBuf.length > 0 && nextReadBuf.length > 0) {
                        final byte[] rBytes = new byte[currentBodyBuf.length + nextReadBuf.length];
                        System.arraycopy(currentBodyBuf, 0, rBytes, 0, currentBodyBuf.length);
                        System.arraycopy(nextReadBuf, 0, rBytes, currentBodyBuf.length, nextReadBuf.length);
                        currentBodyBuf = rBytes;
                        nextReadBuf = emptyBuf;
                    }
                    else if (nextReadBuf.length > 0) {
                        currentBodyBuf = nextReadBuf;
                        nextReadBuf = emptyBuf;
                    }
                    else if (!useRest || currentBodyBuf.length <= 0) {
                        // Before the last chunk, up to 10 passes without new data are allowed.
                        // Leftover data from a finished part is parsed without being counted.
                        if (++tryCount2 <= 10 && !bBuffIsLast) {
                            continue;
                        }
                        if (rnd != null) {
                            try {
                                rnd.close();
                            }
                            catch (Exception ex9) {}
                        }
                        if (f != null) {
                            ChannelUtil.deleteFile(f);
                        }
                        return "ERROR 1: Maxcount ERROR";
                    }
                }
                useRest = false;
                String sHeader = "";
                try {
                    // Cp1252 maps every byte to exactly one char, so positions in sHeader equal
                    // byte offsets in currentBodyBuf. The copies of the name bytes and of the
                    // first data bytes rely on this.
                    sHeader = new String(currentBodyBuf, "Cp1252");
                }
                catch (Exception ex10) {}
                // Each header check that fails waits for up to 5 more chunks while fewer than
                // iReadFlag bytes are gathered and more data can come. tryCount is shared by all
                // these checks, and after that the upload ends with the failing check's error.
                final int posLineEnd = sHeader.indexOf("\r\n");
                if (posLineEnd == -1) {
                    if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                        tryCount++;
                        continue;
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex11) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: BOUNDARY ERROR";
                }
                // With no boundary from Content-Type, the first line of the body is the boundary;
                // "--abc123\r\nContent-Disposition: ..." gives "--abc123". It is taken once and
                // kept for later parts.
                if (sContentBoundry.length() <= 0) {
                    try {
                        final int headerLength = sHeader.length();
                        sContentBoundry = posLineEnd >= headerLength ? sHeader : headerLength <= 0 ? "" : sHeader.substring(0, posLineEnd);
                    }
                    catch (Exception e7) {
                        sContentBoundry = "";
                        if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                            tryCount++;
                            continue;
                        }
                        if (rnd != null) {
                            try {
                                rnd.close();
                            }
                            catch (Exception ex12) {}
                        }
                        if (f != null) {
                            ChannelUtil.deleteFile(f);
                        }
                        return "ERROR 1: BOUNDARY GET ERROR";
                    }
                }
                final String sHeaderLower = sHeader.toLowerCase();
                // The part header is searched without regard to case. Its Content-Type line limits
                // where the file name is looked for.
                final int posContentType = sHeaderLower.indexOf("Content-Type:".toLowerCase());
                if (posContentType == -1) {
                    if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                        tryCount++;
                        continue;
                    }
                    // On the last chunk, leftover data without a part header, such as the closing
                    // "--abc123--\r\n" after the previous file, ends the upload as success.
                    if (bBuffIsLast && sContentBoundry.length() > 0) {
                        return "OK";
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex13) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILENAME ERROR";
                }
                final String sHeaderBeforeType = sHeaderLower.substring(0, posContentType);
                // "filename=" must lie after the first line and before Content-Type; because the
                // header was lowercased, "FILENAME=" is found too.
                final int posFileName = sHeaderBeforeType.indexOf("filename=", posLineEnd);
                if (posFileName == -1) {
                    if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                        tryCount++;
                        continue;
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex14) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILENAME NOT RECOGNIZED 2";
                }
                // The name runs from just after "filename=" (9 characters) to the end of that
                // line, so filename="a.txt" followed by CRLF gives "a.txt" with its quotes. A
                // missing line end makes nameEnd fall before nameStart.
                final int posFileNameEnd = sHeaderLower.indexOf("\r\n", posFileName);
                final int nameStart = posFileName + 9;
                final int nameEnd = nameStart + (posFileNameEnd - posFileName - 9);
                if (nameEnd <= nameStart) {
                    if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                        tryCount++;
                        continue;
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex15) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILENAME NOT RECOGNIZED by header";
                }
                savedAsFile = sHeader.substring(nameStart, nameEnd);
                if (savedAsFile.length() <= 0) {
                    return "ERROR 1: FILENAME WAS EMPTY";
                }
                // An empty quoted name means the part carries no file.
                if (savedAsFile.equals("\"\"")) {
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex16) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILENAME EMPTY, NOT SENT?";
                }
                // The same bytes are decoded again as UTF-8 so that non-ASCII names are read
                // correctly. The Cp1252 form stays if this gives nothing or fails.
                if (nameEnd <= currentBodyBuf.length) {
                    final byte[] nameBytes = new byte[nameEnd - nameStart];
                    try {
                        System.arraycopy(currentBodyBuf, nameStart, nameBytes, 0, nameBytes.length);
                        final String sNameUtf8 = new String(nameBytes, "UTF-8");
                        if (sNameUtf8.length() > 0) {
                            savedAsFile = sNameUtf8;
                        }
                    }
                    catch (Exception ex17) {}
                }
                // One pair of surrounding quotes is removed.
                if (savedAsFile.startsWith("\"")) {
                    savedAsFile = savedAsFile.substring(1);
                }
                if (savedAsFile.endsWith("\"")) {
                    savedAsFile = savedAsFile.substring(0, savedAsFile.length() - 1);
                }
                // The name is cut at its last '\' and then at its last '/', keeping that
                // separator, so "C:\dir\a.txt" becomes "\a.txt".
                final int posBackslash = savedAsFile.lastIndexOf("\\");
                if (posBackslash >= 0) {
                    savedAsFile = savedAsFile.substring(posBackslash);
                }
                final int posSlash = savedAsFile.lastIndexOf("/");
                if (posSlash >= 0) {
                    savedAsFile = savedAsFile.substring(posSlash);
                }
                final String sHeaderStart;
                // The header end is looked for only in the first 1024 characters, starting at the
                // end of the file-name line.
                if (sHeader.length() > 1024) {
                    sHeaderStart = sHeader.substring(0, 1024);
                }
                else {
                    sHeaderStart = sHeader;
                }
                // Body data starts 4 bytes after the blank line. With the blank line at 150 in a
                // 4000-byte buffer, firstChunk holds the 3846 bytes from offset 154.
                final int posBody = sHeaderStart.indexOf("\r\n\r\n", posFileNameEnd);
                byte[] firstChunk = null;
                if (posBody > 0 && sHeader.length() >= posBody + 4) {
                    firstChunk = new byte[sHeader.length() - (posBody + 4)];
                    System.arraycopy(currentBodyBuf, posBody + 4, firstChunk, 0, firstChunk.length);
                }
                if (firstChunk == null) {
                    if (tryCount < 5 && currentBodyBuf.length < iReadFlag && !bBuffIsLast) {
                        tryCount++;
                        continue;
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex18) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FIRST CHUNK NOT RECOGNIZED!";
                }
                // The part is now open. The gathered header is dropped, its trailing data becomes
                // the first bytes to write, and the write position and counters start at 0.
                isSuccess = true;
                tryCount2 = 0;
                currentBodyBuf = emptyBuf;
                nextReadBuf = firstChunk;
                seekPosInTmpFile = 0L;
                tryCount = 0;
                final String allowedFilter = ProxyServer.uploadAllowedFilter;
                final String forbiddenFilter = ProxyServer.uploadForbiddenFilter;
                // Filters are '|' separated patterns, '*' at either end acts as a wildcard
                final boolean refused;
                // A set allow list overrides the deny list, and the refusal message names the list
                // that applied.
                if (allowedFilter.length() > 0) {
                    refused = !matchesUploadFilter(savedAsFile, allowedFilter);
                }
                else {
                    refused = forbiddenFilter.length() > 0 && matchesUploadFilter(savedAsFile, forbiddenFilter);
                }
                if (refused) {
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex19) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return allowedFilter.length() > 0 ? "ERROR 1: FILE EXT FORBIDDEN!" : "ERROR 1: FILE FILTER FORBIDDEN!";
                }
                // The final name is the target directory plus the received name. The temp path is
                // reused for every part of this request, since each finished part is moved away
                // before the next one is opened.
                savePlusFile = savePathReal + savedAsFile;
                dataCl[0] = savedAsFile;
                savedAsFile = fullUpToDownloadFolder + nextTmp;
                try {
                    f = new File(savedAsFile);
                    // A directory at the temp path ends the upload, and a leftover file there is
                    // deleted first.
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            if (rnd != null) {
                                try {
                                    rnd.close();
                                    return "ERROR 1: FILE WAS DIRECTORY!";
                                }
                                catch (Exception et6) {
                                    return "ERROR 1: FILE WAS DIRECTORY!";
                                }
                            }
                            return "ERROR 1: FILE WAS DIRECTORY!";
                        }
                        ChannelUtil.deleteFile(f);
                    }
                    rnd = new RandomAccessFile(f, "rw");
                }
                catch (Exception e8) {
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex21) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILE CREATING ERROR 1!";
                }
            }
            if (!isSuccess) {
                if (currentBodyBuf.length <= 100000 && !bBuffIsLast) {
                    continue;
                }
                if (rnd != null) {
                    try {
                        rnd.close();
                    }
                    catch (Exception ex22) {}
                }
                if (f != null) {
                    ChannelUtil.deleteFile(f);
                }
                return "ERROR 1: FILE NOT RECOGNIZED!";
            }
            if (rnd == null) {
                break;
            }
            if (nextReadBuf.length > 0) {
                int istartpos = -1;
                String newStrNoClear = "";
                // Only multipart data is scanned for the boundary; a raw body is written as it
                // comes.
                if (!isHeaderRight) {
                    try {
                        newStrNoClear = new String(nextReadBuf, "Cp1252");
                    }
                    catch (Exception ex23) {
                        newStrNoClear = null;
                    }
                    if (newStrNoClear != null) {
                        istartpos = newStrNoClear.indexOf(sContentBoundry);
                    }
                }
                // A boundary inside the data ends the current file, the rest starts the next part
                if (istartpos >= 0 && (!bBuffIsLast || newStrNoClear.lastIndexOf(sContentBoundry) != istartpos)) {
                    // For a boundary at byte 500, bytes 0 to 497 are written, which drops the CRLF
                    // in front of the boundary. The bytes from the boundary on become the rest.
                    final byte[] currentWriteBuf = new byte[istartpos];
                    final byte[] restBuf = new byte[nextReadBuf.length - istartpos];
                    if (currentWriteBuf.length > 0) {
                        System.arraycopy(nextReadBuf, 0, currentWriteBuf, 0, currentWriteBuf.length);
                    }
                    if (restBuf.length > 0) {
                        System.arraycopy(nextReadBuf, currentWriteBuf.length, restBuf, 0, restBuf.length);
                    }
                    // With two bytes or fewer before the boundary, nothing is written.
                    if (currentWriteBuf.length - 2 > 0) {
                        try {
                            rnd.seek(seekPosInTmpFile);
                            rnd.write(currentWriteBuf, 0, currentWriteBuf.length - 2);
                        }
                        catch (Exception e9) {
                            if (rnd != null) {
                                try {
                                    rnd.close();
                                }
                                catch (Exception ex24) {}
                            }
                            if (f != null) {
                                ChannelUtil.deleteFile(f);
                            }
                            return "ERROR 1: FILE WRITING ERROR 2!";
                        }
                    }
                    // The temp file is closed before it is moved.
                    try {
                        rnd.close();
                    }
                    catch (Exception e10) {
                        return "ERROR 1: FILE WRITING ERROR 3!";
                    }
                    if (savedAsFile.length() > 0 && f != null && f.exists()) {
                        try {
                            File fFinal = new File(savePlusFile);
                            // Choosing a free name and moving the file both run under the
                            // session's lock, so two uploads of the same session cannot pick the
                            // same name.
                            synchronized (ss) {
                                // A taken name gets the lowest free "(n)" before its extension.
                                // With "a.txt" and "a(1).txt" present, the file becomes "a(2).txt"
                                // and dataCl[1] is "2"; a name without '.' gets "(n)" at its end.
                                if (fFinal.exists()) {
                                    String dirStr = "";
                                    int posFinal = savePlusFile.lastIndexOf("\\");
                                    final int posFinal2 = savePlusFile.lastIndexOf("/");
                                    if (posFinal2 > posFinal) {
                                        posFinal = posFinal2;
                                    }
                                    String fileStr;
                                    if (posFinal >= 0) {
                                        fileStr = savePlusFile.substring(posFinal + 1);
                                        dirStr = savePlusFile.substring(0, posFinal + 1);
                                    }
                                    else {
                                        fileStr = savePlusFile;
                                    }
                                    // An empty file-name part becomes "dummy.raw".
                                    if (fileStr.length() <= 0) {
                                        fileStr = "dummy.raw";
                                    }
                                    String fileNameStr = fileStr;
                                    String extStr = "";
                                    final int posExt = fileNameStr.lastIndexOf(".");
                                    if (posExt >= 0) {
                                        extStr = fileNameStr.substring(posExt);
                                        fileNameStr = fileNameStr.substring(0, posExt);
                                    }
                                    int testInt = 1;
                                    String newName;
                                    while (true) {
                                        newName = fileNameStr + "(" + testInt + ")" + extStr;
                                        fFinal = new File(dirStr + newName);
                                        if (!fFinal.exists()) {
                                            break;
                                        }
                                        testInt++;
                                    }
                                    savePlusFile = dirStr + newName;
                                    dataCl[1] = testInt + "";
                                }
                                // After ChannelUtil.moveFile the target is polled up to 10 times
                                // at 500 ms; if it still does not exist, the upload fails.
                                ChannelUtil.moveFile(f, fFinal);
                                int iCount = 0;
                                final Object waitLock = new Object();
                                while (iCount < 10 && !fFinal.exists()) {
                                    ++iCount;
                                    try {
                                        synchronized (waitLock) {
                                            waitLock.wait(500L);
                                        }
                                    }
                                    catch (Exception e14) {}
                                }
                                if (!fFinal.exists()) {
                                    if (rnd != null) {
                                        try {
                                            rnd.close();
                                        }
                                        catch (Exception ex25) {}
                                    }
                                    if (f != null) {
                                        ChannelUtil.deleteFile(f);
                                    }
                                    return "ERROR 1: MOVING FILE ERROR2!";
                                }
                            }
                        }
                        catch (Exception ee) {
                            if (rnd != null) {
                                try {
                                    rnd.close();
                                }
                                catch (Exception ex26) {}
                            }
                            if (f != null) {
                                ChannelUtil.deleteFile(f);
                            }
                            return "ERROR 1: MOVING FILE ERROR!";
                        }
                        // State is reset for the next part, and the rest starting at the boundary
                        // is parsed as that part's header. useRest lets that parse run without new
                        // data.
                        f = null;
                        rnd = null;
                        isSuccess = false;
                        tryCount2 = 0;
                        nextReadBuf = emptyBuf;
                        seekPosInTmpFile = 0L;
                        tryCount = 0;
                        if (restBuf.length > 0) {
                            currentBodyBuf = restBuf;
                            useRest = true;
                            continue;
                        }
                        return "ERROR 1: SIZE OF REST ZERO!";
                    }
                    // A missing temp file or an unset name fails the upload.
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex27) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: SAVING FILE ERROR!";
                }
                try {
                    int writeLen = nextReadBuf.length;
                    // Before the last chunk, the tail that may hold a boundary start and its line
                    // break is kept back and joined to the next chunk.
                    if (!isHeaderRight && !bBuffIsLast) {
                        // With boundary "--abc123" (8 characters), a 1000-byte chunk writes 990
                        // bytes and carries 10.
                        writeLen = Math.max(0, writeLen - sContentBoundry.length() - 2);
                        carryBuf = new byte[nextReadBuf.length - writeLen];
                        System.arraycopy(nextReadBuf, writeLen, carryBuf, 0, carryBuf.length);
                    }
                    // Each write goes at seekPosInTmpFile, which then advances by the bytes
                    // written, so the file grows in order.
                    rnd.seek(seekPosInTmpFile);
                    rnd.write(nextReadBuf, 0, writeLen);
                    seekPosInTmpFile += writeLen;
                    nextReadBuf = emptyBuf;
                    tryCount2 = 0;
                }
                catch (Exception e11) {
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex28) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILE WRITING ERROR 2!";
                }
            }
            else {
                // This is a pass without data. Before the last chunk, up to 10 such passes are
                // allowed. An empty last chunk ends a multipart upload with Maxcount ERROR2, while
                // in raw mode it goes on to finish with the counter left unchanged.
                tryCount2++;
                if (!isHeaderRight || !bBuffIsLast) {
                    if (tryCount2 <= 10 && (!bBuffIsLast || isHeaderRight)) {
                        continue;
                    }
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex29) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: Maxcount ERROR2";
                }
                tryCount2--;
            }
            // After the last chunk the closing boundary is trimmed in multipart mode, the file is
            // closed, and it is moved to its final name.
            if (bBuffIsLast) {
                long iFlen;
                try {
                    iFlen = rnd.length();
                }
                catch (Exception e12) {
                    if (rnd != null) {
                        try {
                            rnd.close();
                        }
                        catch (Exception ex30) {}
                    }
                    if (f != null) {
                        ChannelUtil.deleteFile(f);
                    }
                    return "ERROR 1: FILE SIZE ERROR 1!";
                }
                long iEndPos = 0L;
                // Only the last 1024 bytes, or the whole file when it is shorter, are read to find
                // the closing boundary.
                if (iFlen > 1024L) {
                    iEndPos = iFlen - 1024L;
                }
                if (!isHeaderRight) {
                    // Cut the closing boundary from the end of the file
                    final byte[] bListEnd = new byte[(int) (iFlen - iEndPos)];
                    try {
                        rnd.seek(iEndPos);
                        rnd.readFully(bListEnd);
                        String sListEnd = "";
                        try {
                            sListEnd = new String(bListEnd, "Cp1252");
                        }
                        catch (Exception ee2) {}
                        // The file is cut before the last boundary and the CRLF in front of it. A
                        // 5000-byte file ending in "\r\n--abc123--\r\n" has a 12-character tail
                        // from the boundary, so its length becomes 4986. A tail without the
                        // boundary makes substring throw, which ends in the seek error.
                        final long cLen2 = sListEnd.substring(sListEnd.lastIndexOf(sContentBoundry)).length();
                        rnd.setLength(iFlen - cLen2 - 2L);
                    }
                    catch (Exception e13) {
                        if (rnd != null) {
                            try {
                                rnd.close();
                            }
                            catch (Exception ex31) {}
                        }
                        if (f != null) {
                            ChannelUtil.deleteFile(f);
                        }
                        return "ERROR 1: FILE SEEK ERROR! <br>" + e13.getMessage();
                    }
                }
                if (request.isChunked()) {
                    // This marks the shared buffer as fully received, a value the wait step treats
                    // as success.
                    aBuff.lastReceived = 1;
                }
                try {
                    rnd.close();
                }
                catch (Exception e15) {
                    return "ERROR 1: FILE WRITING ERROR 3!";
                }
                // The free-name choice and move are the same as for a part ended by a boundary,
                // and success here returns OK.
                if (savedAsFile.length() > 0 && f != null && f.exists()) {
                    try {
                        File fFinal = new File(savePlusFile);
                        synchronized (ss) {
                            if (fFinal.exists()) {
                                String dirStr = "";
                                int posFinal = savePlusFile.lastIndexOf("\\");
                                final int posFinal2 = savePlusFile.lastIndexOf("/");
                                if (posFinal2 > posFinal) {
                                    posFinal = posFinal2;
                                }
                                String fileStr;
                                if (posFinal >= 0) {
                                    fileStr = savePlusFile.substring(posFinal + 1);
                                    dirStr = savePlusFile.substring(0, posFinal + 1);
                                }
                                else {
                                    fileStr = savePlusFile;
                                }
                                if (fileStr.length() <= 0) {
                                    fileStr = "dummy.raw";
                                }
                                String fileNameStr = fileStr;
                                String extStr = "";
                                final int posExt = fileNameStr.lastIndexOf(".");
                                if (posExt >= 0) {
                                    extStr = fileNameStr.substring(posExt);
                                    fileNameStr = fileNameStr.substring(0, posExt);
                                }
                                int testInt = 1;
                                String newName;
                                while (true) {
                                    newName = fileNameStr + "(" + testInt + ")" + extStr;
                                    fFinal = new File(dirStr + newName);
                                    if (!fFinal.exists()) {
                                        break;
                                    }
                                    testInt++;
                                }
                                savePlusFile = dirStr + newName;
                                dataCl[1] = testInt + "";
                            }
                            ChannelUtil.moveFile(f, fFinal);
                            int iCount = 0;
                            final Object waitLock = new Object();
                            while (iCount < 10 && !fFinal.exists()) {
                                ++iCount;
                                try {
                                    synchronized (waitLock) {
                                        waitLock.wait(500L);
                                    }
                                }
                                catch (Exception e16) {}
                            }
                            if (fFinal.exists()) {
                                return "OK";
                            }
                            if (rnd != null) {
                                try {
                                    rnd.close();
                                }
                                catch (Exception ex32) {}
                            }
                            if (f != null) {
                                ChannelUtil.deleteFile(f);
                            }
                        }
                        return "ERROR 1: MOVING FILE ERROR2!";
                    }
                    catch (Exception ee) {
                        if (rnd != null) {
                            try {
                                rnd.close();
                            }
                            catch (Exception ex33) {}
                        }
                        if (f != null) {
                            ChannelUtil.deleteFile(f);
                        }
                        return "ERROR 1: MOVING FILE ERROR!";
                    }
                }
                if (rnd != null) {
                    try {
                        rnd.close();
                    }
                    catch (Exception ex34) {}
                }
                if (f != null) {
                    ChannelUtil.deleteFile(f);
                }
                return "ERROR 1: SAVING FILE ERROR!";
            }
        }
        // This is reached only when the loop ends with no temp file open.
        if (rnd != null) {
            try {
                rnd.close();
            }
            catch (Exception ex35) {}
        }
        if (f != null) {
            ChannelUtil.deleteFile(f);
        }
        return "ERROR 1: FILE NOT CREATED!";
    }

    /**
     * Refusal page for the list route, which gets the server hash as a script variable. Unlike
     * sendExitUpload, keep-alive follows the request, since only GET reaches the list route.
     */
    private static void sendExitList(final ChannelHandlerContext ctx, final HttpRequest request, final String sRealPath) {
        String sData = "<!DOCTYPE html>\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 5</body></html>\r\n";
        final String hashNoEmpty = "window.uniqueserverhash = \"" + ProxyServer.uniqueServerHash + "\"";
        sData = loadTemplate(sRealPath, "exitlist.html", sData, hashNoEmpty);
        final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        ChannelUtil.prepareHttpResponse(request, ctx, response);
        response.headers().add("Content-Type", "text/html; charset=UTF-8");
        org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
        org.jboss.netty.a.a.a.e.addHtml5Headers(response);
        boolean isKeepAlive = ChannelUtil.isKeepAlive(request);
        HttpHeaders.setKeepAlive(response, isKeepAlive);
        response.setContent(ChannelBuffers.copiedBuffer(sData, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        final Channel channel = ctx.getChannel();
        // The attachment is cleared so that a later request on the connection does not see this
        // one's session id.
        channel.setAttachment(null);
        if (channel.isOpen()) {
            if (!isKeepAlive) {
                ChannelUtil.writeMessage(channel, response);
                ChannelUtil.closeAfterFlush(channel);
            } else {
                ChannelUtil.writeMessage(channel, response);
            }
        } else {
            ChannelUtil.closeChannel(channel);
        }
    }

    /**
     * Returns the file folder + fileName with js placed in a script element right after its first
     * "<head>", matched in any case. Files are cached by name along with their modification time
     * and read again when that time changes; in debug mode a cached copy is used without checking
     * the file. An empty read result gives backup instead. When the text has no "<head>", js is
     * dropped and the text is returned as it is.
     */
    protected static String loadTemplate(final String folder, final String fileName, final String backup, final String js) {
        String beginHead = "";
        String afterHead = "";
        long lastModified = 0L;
        final boolean debug = ProxyServer.debugMode;
        // The cached array is also the lock for the timestamp recheck and for the map update.
        String[] cache2 = templateCache.get(fileName);
        Long tmplTime = null;
        // A cached template is reused until the file on disk changes
        if (!debug) {
            // A missing file leaves lastModified at 0.
            tmplTime = templateTimestamps.get(fileName);
            final File file = new File(folder + fileName);
            try {
                if (file.exists()) {
                    lastModified = file.lastModified();
                }
            }
            catch (final Exception e2) {}
            // A changed timestamp is confirmed again under the array's lock. A confirmed change
            // clears tmplTime, which forces the file to be read again.
            if (tmplTime != null && tmplTime.longValue() != lastModified && cache2 != null) {
                synchronized (cache2) {
                    tmplTime = templateTimestamps.get(fileName);
                    try {
                        if (file.exists()) {
                            lastModified = file.lastModified();
                        }
                    }
                    catch (final Exception e2) {}
                    if (tmplTime.longValue() != lastModified) {
                        tmplTime = null;
                    }
                }
            }
        }
        String sRealPath;
        // The cache is used when its timestamp still matches, or in debug mode.
        if (cache2 != null && (tmplTime != null || debug)) {
            sRealPath = cache2[0];
            if (cache2[1].length() > 0 || cache2[2].length() > 0) {
                beginHead = cache2[1];
                afterHead = cache2[2];
            }
        }
        else {
            sRealPath = ChannelUtil.readFile(folder + fileName);
            if (sRealPath.length() > 0) {
                // These two pages get "/software/html5/" rewritten to the configured folder, so
                // htmlUrlFolder "web" gives "/web/html5/". The cached copy holds the rewritten
                // text.
                if (fileName.equals("getlist.html") || fileName.equals("getupload.html")) {
                    sRealPath = ChannelUtil.replaceAll(sRealPath, "/software/html5/", "/" + ProxyServer.htmlUrlFolder + "/html5/");
                }
                if (cache2 == null) {
                    cache2 = new String[] { "", "", "" };
                }
                final String tmp = sRealPath.toLowerCase();
                // 6 is the length of "<head>", so "<html><head><title>" splits into "<html><head>"
                // and "<title>".
                final int pos = tmp.indexOf("<head>");
                if (pos >= 0) {
                    cache2[1] = sRealPath.substring(0, pos + 6);
                    beginHead = cache2[1];
                    cache2[2] = sRealPath.substring(pos + 6);
                    afterHead = cache2[2];
                }
                else {
                    cache2[1] = "";
                    cache2[2] = "";
                }
                cache2[0] = sRealPath;
                // Text and timestamp are stored together; in debug mode the stored time is 0.
                synchronized (cache2) {
                    templateCache.put(fileName, cache2);
                    templateTimestamps.put(fileName, new Long(lastModified));
                }
            }
        }
        if (sRealPath.length() <= 0) {
            sRealPath = backup;
            // The backup gets the same rewrite. It is split at its head tag only when there is a
            // script to inject.
            if (backup.length() > 0 && (fileName.equals("getlist.html") || fileName.equals("getupload.html"))) {
                sRealPath = ChannelUtil.replaceAll(sRealPath, "/software/html5/", "/" + ProxyServer.htmlUrlFolder + "/html5/");
            }
            if (sRealPath.length() > 0 && js.length() > 0) {
                final String tmp2 = sRealPath.toLowerCase();
                final int pos2 = tmp2.indexOf("<head>");
                if (pos2 >= 0) {
                    beginHead = sRealPath.substring(0, pos2 + 6);
                    afterHead = sRealPath.substring(pos2 + 6);
                }
            }
        }
        // The script element follows the head tag directly. js "var a = 1;" gives "<html><head>",
        // a CRLF, the script element holding that line, and then the rest of the page.
        if (js.length() > 0 && (beginHead.length() > 0 || afterHead.length() > 0)) {
            beginHead = beginHead + "\r\n<script type=\"text/javascript\">\r\n" + js + "\r\n</script>\r\n" + afterHead;
            return beginHead;
        }
        return sRealPath;
    }

    /**
     * Answers the list route, GET only. It returns either a page for the user's folder listing
     * subfolders and files with sizes, or, when a hold parameter is given, a download page without
     * a listing. Base directory, query decoding, checks, session lookup and the containment test
     * work as in handleUpload, with hold and no as extra parameters. Here a session is always
     * required, and the cookie check applies to both pages. Every refusal goes through
     * sendExitList.
     */
    private static void handleList(final ChannelHandlerContext ctx, final HttpRequest request, final String cUri, final Object[] webhttpdata, String ipPortUnique, final Object oSessionId) {
        final String p = ProxyServer.fileSeparator;
        String programDataDir = ProxyServer.getProgramDataDir();
        String baseSavePath = null;
        String programDataDirPlusP = ChannelUtil.replaceAll(programDataDir, p + p, p);
        String savePathMain = null;
        if (webhttpdata != null) {
            try {
                String sBase = (String) webhttpdata[2];
                // Same base selection as in handleUpload: only absolute bases are used, created if
                // missing and made canonical when possible.
                if (sBase.startsWith(":\\", 1) || sBase.startsWith("/")) {
                    File dep = new File(sBase);
                    if (!dep.exists()) {
                        try {
                            dep.mkdirs();
                        }
                        catch (Exception e3) {}
                        if (!dep.exists()) {
                            Logger.log("4 Directory can't be created: " + sBase);
                        }
                    }
                    else if (!dep.isDirectory()) {
                        Logger.log("4 HandleList > Directory is a file: " + sBase + " can't be used, delete it before!");
                    }
                    try {
                        baseSavePath = dep.getCanonicalPath();
                    }
                    catch (Exception e4) {
                        baseSavePath = sBase;
                        if (sBase.lastIndexOf("::") >= 0 || baseSavePath.indexOf("..\\") >= 0 || baseSavePath.indexOf("../") >= 0 || baseSavePath.indexOf("\\..") >= 0 || baseSavePath.indexOf("/..") >= 0) {
                            baseSavePath = programDataDir;
                            savePathMain = programDataDirPlusP;
                        }
                    }
                    savePathMain = ChannelUtil.replaceAll(baseSavePath, p + p, p);
                }
            }
            catch (Exception e) {
                Logger.log("Unspecified file error by HandleUpload > FilePath: " + e.getMessage());
            }
        }
        if (baseSavePath == null || savePathMain == null) {
            savePathMain = programDataDirPlusP;
        }
        // The list root is built the same way as the upload root, so both routes see the same
        // directories.
        savePathMain = savePathMain + p + ProxyServer.downloadFolderPrefix + "download5" + p;
        try {
            File dep = new File(savePathMain);
            if (!dep.exists()) {
                dep.mkdirs();
                if (!dep.exists()) {
                    Logger.log("5 Directory can't be created: " + savePathMain);
                }
            }
            else if (!dep.isDirectory()) {
                Logger.log("5 HandleList > Directory is a file: " + savePathMain + " can't be used, delete it before!");
            }
        }
        catch (Exception ex) {}
        final String sRealPath = programDataDir + p + ProxyServer.htmlFolder + p + "html5" + p + "own" + p;
        boolean specialReplace = false;
        String replaced = cUri;
        // Characters that would break the query parsing are masked and restored per value later
        if (replaced.indexOf("%") >= 0) {
            replaced = ChannelUtil.replaceAll(replaced, "%", ">*>");
            specialReplace = true;
        }
        if (replaced.indexOf(";") >= 0) {
            replaced = ChannelUtil.replaceAll(replaced, ";", "<*<");
            specialReplace = true;
        }
        replaced = ChannelUtil.replaceFirst(replaced, "&login=", ">*<login=");
        replaced = ChannelUtil.replaceLast(replaced, "&pathadd=", ">*<pathadd=");
        // hold joins login, pathadd and no as a kept separator.
        replaced = ChannelUtil.replaceLast(replaced, "&hold=", ">*<hold=");
        replaced = ChannelUtil.replaceLast(replaced, "&no=", ">*<no=");
        if (replaced.indexOf("&") >= 0) {
            replaced = ChannelUtil.replaceAll(replaced, "&", "<*>");
            specialReplace = true;
        }
        replaced = ChannelUtil.replaceFirst(replaced, ">*<login=", "&login=");
        replaced = ChannelUtil.replaceLast(replaced, ">*<pathadd=", "&pathadd=");
        replaced = ChannelUtil.replaceLast(replaced, ">*<hold=", "&hold=");
        replaced = ChannelUtil.replaceLast(replaced, ">*<no=", "&no=");
        Map<String, List<String>> map = null;
        try {
            final QueryStringDecoder unique = new QueryStringDecoder(replaced, CharsetUtil.US_ASCII);
            map = unique.getParameters();
        }
        catch (Exception e5) {
            Logger.log(e5.getMessage());
        }
        // A URL without any query parameter gets the refusal page.
        if (map == null || map.isEmpty()) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        String filePath = "";
        String loginName = "";
        String addName = "";
        String noValue = "";
        String holdValue = "";
        // oldPath turns false when no is given, and it is sent to the page as showshared.
        boolean oldPath = true;
        boolean isHoldPath = false;
        for (final Map.Entry<String, List<String>> param : map.entrySet()) {
            String val = param.getValue().get(0);
            if (specialReplace) {
                val = ChannelUtil.replaceAll(val, ">*>", "%");
                val = ChannelUtil.replaceAll(val, "<*<", ";");
                val = ChannelUtil.replaceAll(val, "<*>", "&");
            }
            if (param.getKey().equals("path")) {
                if (filePath.length() > 0) {
                    continue;
                }
                filePath = val;
            }
            else if (param.getKey().equals("login")) {
                if (loginName.length() > 0) {
                    continue;
                }
                loginName = val;
            }
            else if (param.getKey().equals("pathadd")) {
                if (addName.length() > 0) {
                    continue;
                }
                addName = val;
            }
            else if (param.getKey().equals("no")) {
                if (noValue.length() > 0) {
                    continue;
                }
                noValue = val;
                oldPath = false;
            }
            else {
                if (!param.getKey().equals("hold")) {
                    continue;
                }
                if (holdValue.length() > 0) {
                    continue;
                }
                holdValue = val;
                // hold counts only on a GET, and only the presence of the key matters.
                if (request.getMethod() != HttpMethod.GET) {
                    continue;
                }
                isHoldPath = true;
            }
        }
        if (ipPortUnique.length() <= 0 || ProxyServer.uploadDisabled) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // Same value rules as for uploads: a path of at least 14 characters, a login, and an
        // optional pathadd of the form "/shared" or "/shared/...".
        if (filePath.length() < 14 || loginName.length() <= 0 || (addName.length() > 0 && (ProxyServer.sharedFolderDisabled || addName.length() < 6 || (!addName.startsWith("/shared/") && !addName.equals("/shared"))))) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // fPathNow is built like trimmedPath in handleUpload: the first 15 path characters are
        // dropped, or the "../shared" form is used for a pathadd.
        String fPathNow = "";
        if (filePath.length() > 14) {
            fPathNow = ChannelUtil.replaceAll(filePath.substring(15), "\\", "/");
        }
        if (addName.length() > 0 && !addName.startsWith("/")) {
            addName = "/" + addName;
        }
        String filePathAddTrimmed = "";
        if (addName.length() > 7) {
            filePathAddTrimmed = ChannelUtil.replaceAll(addName.substring(7), "\\", "/");
        }
        if (addName.length() > 0 && !filePathAddTrimmed.startsWith("/")) {
            fPathNow = "../shared/" + filePathAddTrimmed;
        }
        else if (addName.length() > 0) {
            fPathNow = "../shared" + filePathAddTrimmed;
        }
        if (!fPathNow.startsWith("/") && !fPathNow.startsWith(".")) {
            fPathNow = "/" + fPathNow;
        }
        if (fPathNow.endsWith("/") && fPathNow.length() > 1) {
            fPathNow = fPathNow.substring(0, fPathNow.length() - 1);
        }
        String rdpCheckFolder = "";
        String rdpCheckSub = "";
        int rdpCheckPos = filePath.indexOf("/");
        if (rdpCheckPos < 0) {
            rdpCheckPos = filePath.indexOf("\\");
        }
        if (rdpCheckPos < 0) {
            rdpCheckFolder = filePath;
        }
        else {
            rdpCheckFolder = filePath.substring(0, rdpCheckPos);
            rdpCheckSub = filePath.substring(rdpCheckPos + 1);
        }
        boolean rdpUsage = false;
        if (addName.length() > 0) {
            rdpUsage = true;
        }
        String urlPath = ((ProxyPipeline) ctx.getChannel().getPipeline()).getSession2Name();
        String portUnique = ChannelUtil.getClientAddress(request, ctx);
        ChannelSession ss = null;
        String userAgent = "";
        try {
            userAgent = request.headers().get("User-Agent");
        }
        catch (Exception ex2) {}
        if (userAgent == null) {
            userAgent = "";
        }
        // The same two-step session lookup as in handleUpload, with WebSocket sessions first and
        // polling sessions after.
        if (WebSocketHandler.webSocketClients != null && !WebSocketHandler.webSocketClients.isEmpty()) {
            if (oSessionId != null && oSessionId instanceof String) {
                final String sessionId = (String) oSessionId;
                if (sessionId.length() > 0) {
                    final ChannelSession sc = WebSocketHandler.clientsBySession.get(sessionId);
                    if (sc != null && sc instanceof ActiveSession && sc.getSessionId().equals(sessionId)) {
                        ss = findSession((AbstractSession) sc, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                        if (ss != null) {
                            if (sc.getState() < 12 && sc.getContext() != null && sc.getContext().getChannel() != null && sc.getContext().getChannel().isOpen()) {
                                ctx.setAttachment(sessionId);
                            }
                            else {
                                ss = null;
                            }
                        }
                    }
                }
            }
            if (ss == null) {
                Iterator iterator = WebSocketHandler.webSocketClients.values().iterator();
                while (iterator.hasNext()) {
                    ActiveSession s = (ActiveSession) iterator.next();
                    ss = findSession(s, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                    if (ss != null) {
                        if (s.getState() < 12 && s.getContext() != null && s.getContext().getChannel() != null && s.getContext().getChannel().isOpen()) {
                            if (ChannelUtil.isKeepAlive(request)) {
                                ctx.setAttachment(s.getSessionId());
                            }
                        } else {
                            ss = null;
                        }
                        break;
                    }
                }
            }
        }
        if (ss == null && WebSocketHandler.pollingClients != null && !WebSocketHandler.pollingClients.isEmpty()) {
            if (oSessionId != null && oSessionId instanceof XhrSession) {
                final XhrSession s2 = (XhrSession) oSessionId;
                ss = findSession(s2, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                if (ss != null && s2.getState() >= 12) {
                    ss = null;
                }
            }
            if (ss == null) {
                Iterator iterator = WebSocketHandler.pollingClients.values().iterator();
                while (iterator.hasNext()) {
                    final XhrSession x = (XhrSession) iterator.next();
                    ss = findSession(x, ipPortUnique, rdpUsage, rdpCheckFolder, urlPath, portUnique, userAgent);
                    if (ss != null) {
                        if (x.getState() >= 12) {
                            ss = null;
                        }
                        break;
                    }
                }
            }
        }
        // Unlike the upload route, the list needs a matching session before the cookie and
        // directory checks.
        if (ss == null) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // Cookie test as for the upload form; any failure gives the refusal page.
        if (ProxyServer.checkCookie) {
            boolean isCookieError = false;
            try {
                final String cookieString = request.headers().get("Cookie");
                final String[] cookieData = ss.getSettings().getCookie();
                if (cookieData != null && cookieString != null && cookieString.length() > 0) {
                    if (cookieString.lastIndexOf(cookieData[0] + "=" + cookieData[1]) < 0) {
                        isCookieError = true;
                    }
                }
                else {
                    isCookieError = true;
                }
            }
            catch (Exception e6) {
                isCookieError = true;
            }
            if (isCookieError) {
                sendExitList(ctx, request, sRealPath);
                return;
            }
        }
        // The user directory, and in shared mode the shared target, are resolved as for uploads
        // and must exist.
        String fullPath = loginName + filePath;
        String fullSave = savePathMain + fullPath;
        String userFolder = "";
        if (ss.getSettings() != null) {
            userFolder = ss.getSettings().getUserFolder();
        }
        if (userFolder.length() > 0) {
            fullPath = loginName + rdpCheckFolder + p + userFolder + ((rdpCheckSub.length() > 0) ? (p + rdpCheckSub) : "");
            fullSave = savePathMain + fullPath;
        }
        if (!new File(fullSave).exists()) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // pathBefore goes to the page as realpathmain: the raw path, or pathadd in shared mode.
        String pathBefore = filePath;
        if (rdpUsage) {
            String addTrimmed = ChannelUtil.replaceAll(ChannelUtil.replaceAll(addName, "\\", p), "/", p);
            while (addTrimmed.startsWith(p)) {
                addTrimmed = addTrimmed.substring(1);
            }
            fullSave = savePathMain + addTrimmed;
            pathBefore = addName;
            fullPath = addName;
            if (!new File(fullSave).exists()) {
                sendExitList(ctx, request, sRealPath);
                return;
            }
        }
        String fullPathTrimmed = ChannelUtil.replaceAll(ChannelUtil.replaceAll(fullPath, "\\", p), "/", p);
        int posNew = fullPathTrimmed.lastIndexOf(p);
        if (posNew > 0) {
            fullPathTrimmed = fullPathTrimmed.substring(0, posNew);
        }
        while (fullPathTrimmed.startsWith(p)) {
            fullPathTrimmed = fullPathTrimmed.substring(1);
        }
        // saveTrimmed, with its trailing separator, is also the directory listed for the page.
        String saveTrimmed = fullSave;
        saveTrimmed = ChannelUtil.replaceAll(saveTrimmed, "\\", p);
        saveTrimmed = ChannelUtil.replaceAll(saveTrimmed, "/", p);
        if (!saveTrimmed.endsWith(p)) {
            saveTrimmed += p;
        }
        String temp;
        try {
            final File dep2 = new File(saveTrimmed);
            temp = ChannelUtil.replaceAll(ChannelUtil.replaceAll(dep2.getCanonicalPath(), "\\", p), "/", p);
        }
        catch (Exception ex3) {
            temp = "";
        }
        // The canonical target must lie under the root and under the user's parent directory.
        if (temp == null || !temp.startsWith(savePathMain) || !temp.startsWith(savePathMain + fullPathTrimmed) || temp.length() <= 0) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        if (request.getMethod() != HttpMethod.GET) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // A ".." step in the raw path is refused even when the canonical test passed.
        if (filePath.indexOf("\\..\\") >= 0 || filePath.indexOf("/../") >= 0 || filePath.startsWith("..\\") || filePath.startsWith("../") || filePath.endsWith("\\..") || filePath.endsWith("/..")) {
            sendExitList(ctx, request, sRealPath);
            return;
        }
        // A hold request gets the download page instead of a listing.
        if (isHoldPath) {
            if (ProxyServer.checkDownloadReferer) {
                // The download page may only be opened from a page of the same host
                String refUrl = request.headers().get("Referer");
                if (refUrl != null && refUrl.length() > 7) {
                    String fHost = request.headers().get("Host");
                    if (fHost != null && fHost.length() > 0) {
                        while (refUrl.startsWith(" ")) {
                            refUrl = refUrl.substring(1);
                        }
                        while (refUrl.endsWith(" ")) {
                            refUrl = refUrl.substring(0, refUrl.length() - 1);
                        }
                        if (!refUrl.endsWith("/")) {
                            refUrl += "/";
                        }
                        while (fHost.startsWith(" ")) {
                            fHost = fHost.substring(1);
                        }
                        while (fHost.endsWith(" ")) {
                            fHost = fHost.substring(0, fHost.length() - 1);
                        }
                        if (!refUrl.startsWith("https://" + fHost + "/") && !refUrl.startsWith("http://" + fHost + "/")) {
                            refUrl = null;
                        }
                    }
                    else {
                        refUrl = null;
                    }
                }
                else {
                    refUrl = null;
                }
                if (refUrl == null) {
                    sendExitList(ctx, request, sRealPath);
                    // A refusal is also reported along with the full request text.
                    ChannelUtil.reportRejected(ctx.getChannel().getPipeline(), "upload/ - no referer found by download in iframe\r\n" + request.toString());
                    return;
                }
            }
            String sData2 = "<!DOCTYPE html>\r\n<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 7</body></html>\r\n";
            // The download page gets only one fixed script variable.
            sData2 = loadTemplate(sRealPath, "getdownload.html", sData2, "\r\nvar myver = \"v8.232\";");
            final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            ChannelUtil.prepareHttpResponse(request, ctx, response);
            response.headers().add("Content-Type", "text/html; charset=UTF-8");
            org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
            org.jboss.netty.a.a.a.e.addHtml5Headers(response);
            boolean isKeepAlive2 = ChannelUtil.isKeepAlive(request);
            HttpHeaders.setKeepAlive(response, isKeepAlive2);
            response.setContent(ChannelBuffers.copiedBuffer(sData2, CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            final Channel channel = ctx.getChannel();
            channel.setAttachment(null);
            if (channel.isOpen()) {
                // A write that throws closes the channel.
                try {
                    if (!isKeepAlive2) {
                        ChannelUtil.writeMessage(channel, response);
                        ChannelUtil.closeAfterFlush(channel);
                    } else {
                        ChannelUtil.writeMessage(channel, response);
                    }
                }
                catch (Exception ex6) {
                    ChannelUtil.closeChannel(channel);
                }
            } else {
                ChannelUtil.closeChannel(channel);
            }
            return;
        }
        String sData = "<!DOCTYPE html>\r\n<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 6</body></html>\r\n";
        String fNames = "";
        String fileNamesLimited = "";
        String fileSizesLimited = "";
        final List<String> listFolders = new ArrayList<String>();
        final List<String> listFiles = new ArrayList<String>();
        final List<Long> listSizes = new ArrayList<Long>();
        final File allFiles = new File(saveTrimmed);
        // A target that is not a directory gives empty lists.
        if (allFiles.isDirectory()) {
            // listFiles gives null on an I/O error, which leaves the lists empty.
            final File[] listOfFiles = allFiles.listFiles();
            for (int cIndex = 0; listOfFiles != null && cIndex < listOfFiles.length; ++cIndex) {
                final File f = listOfFiles[cIndex];
                // Files must be readable and not hidden, while every subdirectory is listed. The
                // order is the one File.listFiles returns, which it does not define.
                if (f.isFile()) {
                    if (!f.isHidden() && f.canRead()) {
                        listFiles.add(f.getName());
                        listSizes.add(Long.valueOf(f.length()));
                    }
                }
                else if (f.isDirectory()) {
                    listFolders.add(f.getName());
                }
            }
            // Names are joined with a "|" after each: folders a and b give "a|b|", and a 12-byte
            // x.txt gives files "x.txt|" and sizes "12|". Sizes follow the file order index by
            // index.
            if (!listFolders.isEmpty()) {
                final Object[] array = listFolders.toArray();
                final String[] sarr = new String[array.length];
                for (int i = 0; i < sarr.length; ++i) {
                    sarr[i] = (String) array[i];
                }
                for (int i = 0; i < sarr.length; ++i) {
                    fNames = fNames + sarr[i] + "|";
                }
            }
            if (!listFiles.isEmpty()) {
                final Object[] array = listFiles.toArray();
                final Object[] array2 = listSizes.toArray();
                for (int j = 0; j < array.length; ++j) {
                    fileNamesLimited = fileNamesLimited + (String) array[j] + "|";
                    fileSizesLimited = fileSizesLimited + ((Long) array2[j]).toString() + "|";
                }
            }
        }
        // forupload is the query tail for uploads from this page. Backslashes in path and pathadd
        // are doubled, then pathadd, login and no are appended, so "box7\docs" with login u gives
        // "box7\\docs&login=u".
        String forupload = ChannelUtil.replaceAll(filePath, "\\", "\\\\");
        if (addName.length() > 0) {
            forupload = forupload + "&pathadd=" + ChannelUtil.replaceAll(addName, "\\", "\\\\");
        }
        if (loginName.length() > 0) {
            forupload = forupload + "&login=" + loginName;
        }
        if (noValue.length() > 0) {
            forupload = forupload + "&no=" + noValue;
        }
        String replaceString = "\r\nvar trimmed = \"" + escapeJs(fPathNow) + "\";";
        replaceString = replaceString + "\r\nvar path_shared = \"" + escapeJs(addName) + "\";";
        replaceString = replaceString + "\r\nvar path_main = \"" + escapeJs(filePath) + "\";";
        replaceString = replaceString + "\r\nvar login = \"" + escapeJs(loginName) + "\";";
        replaceString = replaceString + "\r\nvar folders = \"" + escapeJs(fNames) + "\";";
        replaceString = replaceString + "\r\nvar files = \"" + escapeJs(fileNamesLimited) + "\";";
        replaceString = replaceString + "\r\nvar filesizes = \"" + escapeJs(fileSizesLimited) + "\";";
        replaceString = replaceString + "\r\nvar forupload = \"" + escapeJs(forupload) + "\";";
        // showshared is false whenever a no parameter was given.
        replaceString = replaceString + "\r\nvar showshared = " + (oldPath ? "true" : "false") + ";";
        replaceString = replaceString + "\r\nvar realpathmain = \"" + escapeJs(pathBefore) + "\";";
        // getlist.html gets the shown path, the raw values, the three lists, the upload query and
        // the folder string as script variables.
        sData = loadTemplate(sRealPath, "getlist.html", sData, replaceString + "\r\nvar uniquetab = \"" + escapeJs(ipPortUnique) + "\";");
        final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        ChannelUtil.prepareHttpResponse(request, ctx, response);
        response.headers().add("Content-Type", "text/html; charset=UTF-8");
        org.jboss.netty.a.a.a.e.setCacheHeaders(response, 0, ProxyServer.startTime);
        org.jboss.netty.a.a.a.e.addHtml5Headers(response);
        boolean isKeepAlive3 = ChannelUtil.isKeepAlive(request);
        HttpHeaders.setKeepAlive(response, isKeepAlive3);
        response.setContent(ChannelBuffers.copiedBuffer(sData, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        final Channel channel = ctx.getChannel();
        channel.setAttachment(null);
        if (channel.isOpen()) {
            try {
                if (!isKeepAlive3) {
                    ChannelUtil.writeMessage(channel, response);
                    ChannelUtil.closeAfterFlush(channel);
                } else {
                    ChannelUtil.writeMessage(channel, response);
                }
            }
            catch (Exception ex7) {
                ChannelUtil.closeChannel(channel);
            }
        } else {
            ChannelUtil.closeChannel(channel);
        }
    }

    /**
     * Tests a file name against a filter of '|'-separated patterns. The name is lowercased, cut to
     * its last path component and wrapped in '|', so "dir/A.EXE" becomes "|a.exe|", and a filter
     * entry equal to the whole name matches first. Otherwise each pattern is anchored with '|' at
     * each end that has no '*'. "*.exe" becomes ".exe|" and matches names ending in ".exe", "a*"
     * becomes "|a" and matches names starting with "a", and "exe" matches only the name "exe". The
     * filter itself is not lowercased.
     */
    private static boolean matchesUploadFilter(final String name, final String filter) {
        String extCheck = name.toLowerCase();
        final int posSep = Math.max(extCheck.lastIndexOf('\\'), extCheck.lastIndexOf('/'));
        if (posSep >= 0) {
            extCheck = extCheck.substring(posSep + 1);
        }
        if (!extCheck.endsWith("|")) {
            extCheck = extCheck + "|";
        }
        if (extCheck.length() > 1 && !extCheck.startsWith("|")) {
            extCheck = "|" + extCheck;
        }
        if (filter.indexOf(extCheck) >= 0) {
            return true;
        }
        final String[] patterns = ChannelUtil.split(filter, '|');
        for (int i = 0; i < patterns.length; i++) {
            String pat = patterns[i];
            // Empty entries from doubled '|' are skipped.
            if (pat.length() <= 0) {
                continue;
            }
            boolean hasLeadingStar = false;
            // Several leading or trailing stars count as one.
            while (pat.startsWith("*")) {
                pat = pat.substring(1);
                hasLeadingStar = true;
            }
            if (!hasLeadingStar) {
                pat = "|" + pat;
            }
            boolean hasTrailingStar = false;
            while (pat.endsWith("*")) {
                pat = pat.substring(0, pat.length() - 1);
                hasTrailingStar = true;
            }
            if (!hasTrailingStar) {
                pat = pat + "|";
            }
            if (extCheck.indexOf(pat) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static String escapeJs(final String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                default:
                    // U+2028 and U+2029 end a line in JavaScript source, so they are escaped like
                    // control characters.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Returns s when it belongs to this request, otherwise null. s needs a responder, a client id
     * equal to the URL folder, its hasSocket flag set, and null from each of the three ChannelUtil
     * checks of server name, client address and User-Agent. An RdpSession responder must report a
     * non-empty remote folder equal to rdpFolder, or a non-empty shared remote folder in shared
     * mode. A VncSession responder must match its remote credential, or its local credential in
     * shared mode. Any other responder type gives null.
     */
    private static ChannelSession findSession(final AbstractSession s, final String ipPortUnique, final boolean rdpUsage, final String rdpFolder, final String urlPath, final String portUnique, final String userAgent) {
        if (s.responder != null && s.clientId.equals(ipPortUnique)) {
            if (s.hasSocket && ChannelUtil.checkServerName(urlPath, s.serverName) == null && ChannelUtil.checkClientAddress(portUnique, s.rootPath) == null && ChannelUtil.checkUserAgent(userAgent, s.userAgent) == null) {
                try {
                    if (s.responder instanceof RdpSession) {
                        String sSet;
                        if (!rdpUsage) {
                            sSet = ((RdpSession) s.responder).getRemoteFolder();
                        }
                        else {
                            sSet = ((RdpSession) s.responder).getSharedRemoteFolder();
                        }
                        // An empty value never matches, even when rdpFolder is empty too.
                        if (sSet.length() > 0 && sSet.equals(rdpFolder)) {
                            return s;
                        }
                        return null;
                    }
                    if (!(s.responder instanceof VncSession)) {
                        return null;
                    }
                    String sSet;
                    if (!rdpUsage) {
                        sSet = ((VncSession) s.responder).getRemoteCredential();
                    }
                    else {
                        sSet = ((VncSession) s.responder).getLocalCredential();
                    }
                    if (sSet.length() <= 0 || !sSet.equals(rdpFolder)) {
                        return null;
                    }
                    return s;
                }
                catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
