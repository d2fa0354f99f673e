/*
 * Serves files from a root directory and hands script requests to a CGI runner, as a Netty
 * upstream handler that also implements IdleCheckable. messageReceived takes each HttpRequest
 * through proxy-header checks, prefix rewriting, path resolution under rootPath
 * (resolveRequestPath with isInsideDirectory), fallback pages, CGI filtering, download and Referer
 * rules and conditional-request headers. It then either calls runCgi or builds headers with
 * buildResponse and passes the body to a FileTransferListener attached to the header write.
 * HttpChunk messages that follow a request are queued into the running CgiRunner's ChunkQueue,
 * kept as the channel attachment. Per-handler state changes under stateLock, the global CGI count
 * under cgiLock, and the static header tables under ProxyServer.headersLock.
 */
package org.jboss.netty.a.a.a;

import com.selranex.socketjw.CgiPipeline;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.IdleCheckable;
import com.selranex.socketjw.ProxyPipeline;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.RequestPipeline;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.cgi.CgiConnectionCounter;
import org.jboss.netty.cgi.CgiRunner;
import org.jboss.netty.cgi.ChunkQueue;
import org.jboss.netty.cgi.FileRange;
import org.jboss.netty.cgi.FileReleaseListener;
import org.jboss.netty.cgi.FileTransferListener;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CACHE_CONTROL;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.DATE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.EXPIRES;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.IF_MODIFIED_SINCE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.IF_UNMODIFIED_SINCE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.LAST_MODIFIED;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.LOCATION;
import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpMethod.HEAD;
import static org.jboss.netty.handler.codec.http.HttpMethod.POST;
import static org.jboss.netty.handler.codec.http.HttpMethod.PUT;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.METHOD_NOT_ALLOWED;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_MODIFIED;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.OK;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.PRECONDITION_FAILED;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * Serves static files from a root directory and dispatches CGI requests.
 */
public final class e extends SimpleChannelUpstreamHandler implements
    IdleCheckable {
  
  /**
   * Raw interim response bytes, written straight to the channel when a request expects
   * 100-continue. Each write passes duplicate(), which shares the content but has its own reader
   * index, so the shared static buffer is not drained by one write.
   */
  private static final ChannelBuffer continueBuffer = ChannelBuffers.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n", CharsetUtil.US_ASCII);

  /**
   * Accepts exactly one range of the form "bytes=start-end" or "bytes=start-". Suffix ranges such
   * as "bytes=-500" and lists such as "bytes=0-1,5-9" do not match, and the whole file is then
   * sent with status 200.
   */
  private static final Pattern rangePattern = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");
  
  /**
   * Array of String[2] name/value pairs built by setStaticHeaders and added to text responses by
   * addBrowserHeaders. It is volatile because the whole array is swapped on reconfiguration while
   * request threads read it without a lock.
   */
  private static volatile Object[] browserHeaders = null;
  
  /**
   * Appended to every ETag this class builds, so replacing the browser header table changes the
   * tags and clients revalidate. It is reset to empty whenever the browser table is removed.
   */
  private static volatile String headersHash = "";
  
  /**
   * Pairs that addHtml5Headers copies onto responses when ProxyServer.html5HeadersEnabled is set.
   * setStaticHeaders fills it from unprefixed or "HTML5_ONLY " lines.
   */
  private static volatile Object[] html5Headers = null;
  
  /**
   * Holds the string form of the latest HttpRequest this handler received, replaced on each new
   * request.
   */
  private String lastRequest = "";
  
  /**
   * Set from the isSSL constructor argument.
   */
  public boolean secure = false;
  
  /**
   * Directory that request paths are resolved against. The constructor sets it, and
   * setRootDirectory may replace it with a mapped directory's canonical path.
   */
  public String rootPath = "";
  
  /**
   * When true, addHstsHeader puts a Strict-Transport-Security header on text responses built by
   * buildResponse.
   */
  private boolean hstsEnabled = false;
  
  /**
   * Written by enableHsts (always true) and setActive (the given value).
   */
  private boolean active = false;
  
  /**
   * Monitor guarding cgiCount for every handler instance, since the count is static.
   */
  public static Object cgiLock = new Object();
  
  /**
   * Number of counted CGI threads. runCgi raises it under cgiLock just before starting a thread,
   * lowers it again if starting fails, and compares it with ProxyServer.maxCgiInstances.
   */
  public static int cgiCount = 0;
  
  /**
   * Cleared once setRootDirectory has installed a directory taken from the domain map.
   */
  private boolean useDefaultRoot = true;
  
  /**
   * Per-handler monitor for closed, errorSeen, cgiScript, cgiSession, cgiPending and the swap of
   * the channel attachment while chunks arrive.
   */
  public Object stateLock = new Object();
  
  /**
   * Flipped to true once by channelClosed. runCgi reads it again under stateLock and gives up
   * without launching a script when the channel is already closed.
   */
  public volatile boolean closed = false;
  
  /**
   * Set under stateLock in runCgi once the handler is known to be open and a CGI run is being
   * prepared.
   */
  public volatile boolean cgiPending = false;
  
  /**
   * Lifetime in seconds used by setStaticCacheHeaders for both Expires and max-age; 86400 gives
   * Expires one day after Date and "max-age=86400".
   */
  public static int cacheMaxAge = 86400;
  
  private Object headerLock = new Object();
      
  /**
   * Listener released when a HEAD response for a file is sent or the channel closes. Each release
   * site first swaps the field to null under stateLock, so the listener is released by only one of
   * them.
   */
  public FileReleaseListener cgiSession = null;
  
  /**
   * CgiRunner for the current script on this channel. Its upload queue receives request-body
   * chunks, channelClosed finishes it, and offerIdleChannel signals its reader.
   */
  public CgiRunner cgiScript = null;
  
  /**
   * Full path of the page served when a directory has no index file, resolved under the root by
   * the constructor or setRootDirectory; empty when it resolves outside the root.
   */
  private String indexNotFoundPath = "";
  
  /**
   * Full path of the page served in place of a missing file. messageReceived falls back to a plain
   * 404 when this path does not exist.
   */
  private String fileNotFoundPath = "";
  
  /**
   * Line ending that closes each chunk produced by toChunkBuffer.
   */
  static ChannelBuffer crlfBuffer = ChannelBuffers.copiedBuffer("\r\n", CharsetUtil.UTF_8);
  
  /**
   * Zero-size chunk plus blank line that terminates a chunked body.
   */
  public static ChannelBuffer lastChunkBuffer = ChannelBuffers.copiedBuffer("0\r\n\r\n", CharsetUtil.UTF_8);
  
  /**
   * Next value handed out by nextId. It starts at 1111 and goes back to 1111 instead of
   * overflowing past Long.MAX_VALUE.
   */
  private static long requestCounter = 1111L;

  private static final Object counterLock = new Object();
  
  /**
   * Lets exceptionCaught act only on the first exception reported to this handler; later ones
   * return at once.
   */
  private volatile boolean errorSeen = false;

  /**
   * With "/" as the separator this is "/./". resolveRequestPath and resolveFilePath replace every
   * occurrence with a single separator.
   */
  private static final String currentDirSegment = ProxyServer.fileSeparator + "." + ProxyServer.fileSeparator;

  /**
   * With "/" as the separator this is "/../". It is collapsed to one separator before the root is
   * prefixed, so "a/../b" becomes "a/b", not "b".
   */
  private static final String parentDirSegment = ProxyServer.fileSeparator + ".." + ProxyServer.fileSeparator;
  
  /**
   * Modification time of the script file behind cachedContent. The start value of -1 makes
   * loadInjectedScript read the file on the first call.
   */
  private static volatile long cachedModified = -1L;

  /**
   * Last script text read by loadInjectedScript, reused while the file's modification time stays
   * the same.
   */
  private static volatile String cachedContent = "";

  /**
   * Serialises updates of cachedModified and cachedContent so the pair is stored together.
   */
  private static Object contentLock = new Object();

  
  
/**
 * Resolves both fallback pages against the given root once, so later requests only test whether
 * the files exist. resolveRequestPath returns an empty string when a page would lie outside the
 * root, and the field then stays empty.
 */
public e(String pathToUse, boolean isSSL) {
  secure = isSSL;
  rootPath = pathToUse;
  
  String resultPath = "";
  resultPath = resolveRequestPath("/indexnotfound.html", pathToUse, null);
  // The Java literal is two backslashes. String.replace makes one pass over non-overlapping
  // matches, so the loop is needed: three backslashes become two after the first pass and one
  // after the second.
  while (resultPath.indexOf("\\\\") >= 0) {
    resultPath = resultPath.replace("\\\\", "\\");
  }
  while (resultPath.indexOf("//") >= 0) {
    resultPath = resultPath.replace("//", "/");
  }         
  indexNotFoundPath = resultPath;
  
  resultPath = resolveRequestPath("/filenotfound.html", pathToUse, null);
  while (resultPath.indexOf("\\\\") >= 0) {
    resultPath = resultPath.replace("\\\\", "\\");
  }
  while (resultPath.indexOf("//") >= 0) {
    resultPath = resultPath.replace("//", "/");
  }         
  fileNotFoundPath = resultPath;          
}

/**
 * Leaves rootPath and both fallback paths empty. resolveRequestPath then joins request paths to an
 * empty root and isInsideDirectory accepts any result.
 */
public e() {
  
}

/**
 * The argument is not read. The call turns on HSTS for this handler and marks it active.
 */
protected final void enableHsts(boolean multi) {
  hstsEnabled = true;
  active = true;
}

protected final void setActive(boolean multi) {
  active = multi;
}

/**
 * Decodes the Base64 argument to a domain key and looks it up in the given map. Keys starting with
 * "/~~" get the "localhost" prefix, which matches the "localhost/~~name" keys messageReceived
 * builds. Element 2 of the entry names the directory. Only absolute paths are used, and the
 * directory is created if missing. On success its canonical path becomes rootPath and both
 * fallback pages are resolved again under it. Any failure is logged and the previous root stays.
 */
protected final void setRootDirectory(String path, ConcurrentHashMap<String, Object[]> ma) {
  try {
    String input = path;
    String domain = new String(Base64.decode(input), "UTF-8");
    Object[] map = null;
    if (domain.startsWith("/~~")) {
      String mapDomain = "localhost" + domain;
      map = ma.get(mapDomain);
    } else {
      map = ma.get(domain);
    }
    if (map != null) {
      String dlPath = (String)map[2];
      // True only when the character at index 1 is ':' followed by a backslash, as in "D:\data";
      // the first character is not checked.
      boolean isDriveRoot = dlPath.startsWith(":\\", 1);
      boolean isRoot = dlPath.startsWith("/");
      if (isDriveRoot || isRoot) {
        File dir = new File(dlPath);
        if (!dir.exists()) {
          try {
            // mkdirs failures are not reported by the catch. The exists() test that follows
            // decides whether the directory is usable.
            dir.mkdirs();
          } catch (Exception e) {
          }
          if (!dir.exists()) {
            com.Logger.log("Directory can't be created: " + dlPath);
            return;
          }
        } else if (!dir.isDirectory()) {
          com.Logger.log("setThirdFilePath > Directory is a file: " + dlPath + " can't be used, delete it before!");
          return;
        }
        String p = "";
        try {
          p = dir.getCanonicalPath();
        } catch (Exception e) {
          // If the canonical form cannot be computed, the server base directory becomes the root
          // instead, and the error is logged.
          p = ProxyServer.getBaseDirectory();
          com.Logger.log("setThirdFilePath > Directory error: " + e);
        }
        useDefaultRoot = false;
        rootPath = p;
        
        String resultPath = "";
        resultPath = resolveRequestPath("/indexnotfound.html", p, null);
        while (resultPath.indexOf("\\\\") >= 0) {
          resultPath = resultPath.replace("\\\\", "\\");
        }
        while (resultPath.indexOf("//") >= 0) {
          resultPath = resultPath.replace("//", "/");
        }         
        indexNotFoundPath = resultPath;
        resultPath = resolveRequestPath("/filenotfound.html", p, null);
        while (resultPath.indexOf("\\\\") >= 0) {
          resultPath = resultPath.replace("\\\\", "\\");
        }
        while (resultPath.indexOf("//") >= 0) {
          resultPath = resultPath.replace("//", "/");
        } 
        fileNotFoundPath = resultPath;
      }
    }
  } catch (Exception ep) {
    com.Logger.log("Unspecified file error by setThirdFilePath: " + ep.getMessage());
  }
}

/**
 * Returns the current counter and then increments it, all under counterLock. The first call
 * returns 1111 and the next 1112. When the counter reaches Long.MAX_VALUE it is reset first, so
 * that value is not returned.
 */
public static long nextId() {
  synchronized(counterLock) {
    if (Long.MAX_VALUE == requestCounter) {
      requestCounter = 1111L;
    }
    return requestCounter++;
  }
}

/**
 * Uses ProxyServer.hstsHeader when it is non-empty, otherwise a default one-year policy covering
 * subdomains. Nothing is added unless enableHsts was called on this handler.
 */
public static void addHstsHeader(e handler, HttpResponse response) {
  if (handler.hstsEnabled) {
    response.headers().set(
        "Strict-Transport-Security", (ProxyServer.hstsHeader.length() > 0) ?
          ProxyServer.hstsHeader : "max-age=31536000; includeSubDomains; preload");
  }
}

  /**
   * Main entry point for each decoded upstream message. HttpRequest values go through the checks
   * below and end in a file response, a redirect, an error page or runCgi. HttpChunk values are
   * fed to the CGI upload queue, and any other message type gets 403. Every branch returns after
   * one reply or hand-off, so a request never produces two responses here.
   */
  @Override
  public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws ParseException {
    e that = this;
    MessageEvent event = e;
    ChannelHandlerContext cname = ctx;
    long start = 0L;
    Object cobj = event.getMessage();
      
    if (cobj instanceof HttpRequest) {
      RequestPipeline rpipe = (RequestPipeline)cname.getChannel().getPipeline();
      // The value returned by beginRequest is kept as start and later passed to completeRequest or
      // to the FileTransferListener for this request.
      start = rpipe.beginRequest();
      that.lastRequest = ((HttpRequest)cobj).toString();
      
    } else {
      // Chunks and other non-request messages only refresh the pipeline's activity through
      // touch().
      RequestPipeline rpipe = (RequestPipeline)cname.getChannel().getPipeline();
      rpipe.touch();
    }
      
    if (cobj instanceof HttpMessage) {
      HttpMessage request = (HttpMessage) cobj;
      // The 100 Continue bytes are written directly, ahead of any response, and the expectation is
      // then removed from the message so nothing later answers it a second time.
      if (HttpHeaders.is100ContinueExpected(request)) {
        if (cname.getChannel().isOpen()) {
          Channels.write(cname, Channels.succeededFuture(cname.getChannel()), continueBuffer.duplicate());
        }
        HttpHeaders.set100ContinueExpected(request, false);
        com.Logger.log("Continue http expected: " + cobj);
      }
    }
      
    if (cobj instanceof HttpRequest) {
      
      HttpRequest request = (HttpRequest) cobj;
      
      // Compression proxy check
      if (ProxyServer.blockCompressionProxies || ProxyServer.blockChromeCompressionProxy) {
        // Only one rule applies. With blockCompressionProxies set, any Via value containing
        // "-compression-proxy" closes the channel; otherwise only "chrome-compression-proxy" does.
        // Matching is case-insensitive because the value is lower-cased first.
        String via = request.headers().get("Via");
        if (via != null) {
          String value = via.toLowerCase();
          if (ProxyServer.blockCompressionProxies) {
            if (value.indexOf("-compression-proxy") >= 0) {
              com.Logger.log("Compression proxy uri forbidden: " + value);
              ChannelUtil.closeChannel(cname.getChannel());
              return;
            }
          } else {
            if (value.indexOf("chrome-compression-proxy") >= 0) {
              com.Logger.log("Compression proxy chrome uri forbidden: " + value);
              ChannelUtil.closeChannel(cname.getChannel());
              return;
            }
          }
        }
      }
      
      // Proxy packets check
      int proxyLevel = ProxyServer.proxyDetectionLevel;
      if (proxyLevel > 0) {
        String tmp = request.headers().get("Via");
        if (tmp == null && proxyLevel > 1) {
          if (request.headers().get("X-Forwarded-Yes") == null) {
            tmp = request.headers().get("X-Forwarded-For");
          } else {
            tmp = null;
          }
        }
        if (tmp != null) {
          com.Logger.log("Third http proxy detected: " + tmp);
          ChannelUtil.closeChannel(cname.getChannel());
          return;
        }
      }
      
      String uri = request.getUri();
      String[] pair = splitUriQuery(uri, request);
      // Handles "/~-" and "/~~" prefixes by cutting the first path segment. indexOf starts at
      // index 4, so the name after the prefix has at least one character. Example:
      // "/~~site/a.html?x=1" gives real "/~~site" and uri "/a.html?x=1". Without a further slash,
      // the URI becomes "/" plus the query from pair. "/~-" segments are always removed. For "/~~"
      // the original URI is restored when the domain maps are off or have no "localhost/~~site"
      // entry.
      if (uri.startsWith("/~") && uri.length() > 2) {
        if (uri.charAt(2) == '-' || uri.charAt(2) == '~') {
          int i = uri.indexOf("/", 4);
          String real = uri;
          String uriNow = uri;
          if (i >= 0) {
            real = uri.substring(0, i);
            uri = uri.substring(i);
            request.setUri(uri);
          } else {
            uri = "/";
            request.setUri(uri + pair[1]);
          }
          if (real.charAt(2) == '~') {
            String original = real.substring(3);
            if (ProxyServer.domainMapEnabled || ProxyServer.extendedDomainMapEnabled) {
              Object[] array = ProxyServer.domainMap.get("localhost/~~" + original);
              if (array == null && ProxyServer.extendedDomainMapEnabled) {
                array = ProxyServer.extendedDomainMap.get("localhost/~~" + original);
              }
              if (array == null) {
                uri = uriNow;
                request.setUri(uri);
              }
            } else {
              uri = uriNow;
              request.setUri(uri);
            }
          }
        }
      }
      
      // Only the path part is resolved. resolveRequestPath also clears the request URI when the
      // result would fall outside rootPath, and returns an empty string.
      String path = splitUriQuery(uri, null)[0];
      String finalPath = resolveRequestPath(path, that.rootPath, request);
      while (finalPath.indexOf("\\\\") >= 0) {
        finalPath = finalPath.replace("\\\\", "\\");
      }
      while (finalPath.indexOf("//") >= 0) {
        finalPath = finalPath.replace("//", "/");
      }
      
      // An empty result means the path was rejected by resolveRequestPath, which is answered with
      // 403 instead of 404.
      if (finalPath.length() <= 0) {
        sendError(cname, FORBIDDEN, "FORBIDDEN");
        return;
      }
      File file = new File(finalPath);
      // 1 marks "/download5/" and 2 marks "/print5/". The value later selects the Html5-Unique and
      // Referer rules, and applyContentHeaders reads the same prefixes for content types.
      int downloads = 0;
      if (request.getUri().startsWith("/download5/")) {
        downloads = 1;
      } else if (request.getUri().startsWith("/print5/")) {
        downloads = 2;
      }
      // Missing download or print targets are reported through reportRejected before normal
      // not-found handling. Failures in reporting are ignored so the request still gets its 404.
      if (downloads > 0 && !file.exists()) {
        try {
          String bm = "File not found" + "\r\n" + request.toString();
          ChannelPipeline pipeline = cname.getChannel().getPipeline();
          ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
        } catch (Exception de) {}
      }
      if (file.isHidden() || !file.exists()) {
        String rd = request.getUri();
        // Java binds && tighter than ||, so this matches "/w0j" on its own, or the socketIoWord1
        // prefix together with either the socketIoName or socketIoList prefix. Such URIs get a
        // redirect to themselves with Connection close, and nothing else is tried.
        if (rd.startsWith("/w0j")
            || rd.startsWith("/" + ProxyServer.socketIoWord1)
            && (rd.startsWith("/" + ProxyServer.socketIoName + "/")
            || rd.startsWith("/" + ProxyServer.socketIoList + "/"))) {
          Channel channel = cname.getChannel();
          if (channel.isOpen() || channel.isConnected()) {
            HttpResponseStatus mstatus = HttpResponseStatus.FOUND;
            // 307 keeps the method and body on POST or PUT when the client is judged to support
            // it; every other case uses 302.
            if (ChannelUtil.supportsTemporaryRedirect(request)
                && (request.getMethod() == POST
                || request.getMethod() == PUT)) {
              mstatus = HttpResponseStatus.TEMPORARY_REDIRECT;
            }
            HttpResponse response = new DefaultHttpResponse(HTTP_1_1, mstatus);
            ChannelUtil.prepareHttpResponse(request, cname, response);
            response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
            response.headers().set("Location", rd);
            setKeepAlive(response, false);
            response.headers().set("Refresh", "0; URL=" + rd);
            response.setContent(ChannelBuffers.copiedBuffer(
                String.format(
                  "<!DOCTYPE html>"
                  + "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=%s\">"
                  + "<title>Moved</title>"
                  + "</head>"
                  + "<body><h1>Moved</h1></body></html>",
                  escapeHtml(rd)), CharsetUtil.UTF_8));
            setContentLength(response, response.getContent().readableBytes());
            try {
              if (channel.isOpen()) {
                ChannelUtil.writeMessage(channel, response);
                ChannelUtil.closeAfterFlush(channel);
              } else {
                ChannelUtil.closeChannel(channel);
              }
            } catch (Exception ex) {
              ChannelUtil.closeChannel(channel);
            }
          }
          return;
        } else {
          // The not-found page replaces the missing file. The URI and pair[0] are rewritten to
          // "/filenotfound.html" so content-type selection and the directory branch treat the page
          // as a plain file. When the page is missing too, the reply is 404 with the detail "1 "
          // plus the URI.
          file = new File(that.fileNotFoundPath);
          if (file.exists()) {
            finalPath = that.fileNotFoundPath;
            request.setUri("/filenotfound.html" + pair[1]);
            pair[0] = "/filenotfound.html";
          } else {
            sendNotFound(cname, "1 " + rd, request, start);
            return;
          }
        }
      }
      
      // Builds a normalised copy of the path only for CGI prefix and filter matching: decoded,
      // query dropped, backslashes turned into '/', and "//", "/./" and "/../" each reduced to
      // "/". For example "/a\..\b" becomes "/a/b".
      path = splitUriQuery(ChannelUtil.urlDecode(path), null)[0].replace('\\', '/');
      while (path.indexOf("//") >= 0) {
        path = path.replace("//", "/");
      }
      while (path.indexOf("/./") >= 0) {
        path = path.replace("/./", "/");
      }
      while (path.indexOf("/../") >= 0) {
        path = path.replace("/../", "/");
      }
      boolean isCgiScript = false;
      boolean allowRunCgi = false;
      if (path.startsWith(ProxyServer.cgiPrefix) || path.startsWith(ProxyServer.cgiAltPrefix)) {
        isCgiScript = true;
      }
      // A CGI path can run only when CGI is not disabled globally; the filter below can still
      // withdraw permission.
      allowRunCgi = (isCgiScript && !ProxyServer.cgiDisabled);
      
      // Builds a "|name|" token from the path after the CGI prefix and looks it up in
      // ProxyServer.cgiFilter, a '|'-separated list. Example: a path ending in "tool.cgi" becomes
      // "|tool.cgi|", found in "|tool.cgi|other.cgi|". An empty remainder stays "|" because the
      // leading bar is added only when the token is longer than one character.
      if (allowRunCgi && ProxyServer.cgiFilter.length() > 0) {
        String url = path;
        if (path.startsWith(ProxyServer.cgiPrefix)) {
          url = url.substring(ProxyServer.cgiPrefix.length());
        } else if (url.startsWith(ProxyServer.cgiAltPrefix)) {
          url = url.substring(ProxyServer.cgiAltPrefix.length());
        }
        while (url.startsWith("\\") || url.startsWith("/")) {
          url = url.substring(1);
        }
        if (!url.endsWith("|")) {
          url = url + "|";
        }
        if (url.length() > 1) {
          if (!url.startsWith("|")) {
            url = "|" + url;
          }
        }
        if (ProxyServer.cgiFilter.indexOf(url) < 0) {
          allowRunCgi = false;
          if (ProxyServer.cgiFilter.indexOf("*") < 0) {
            com.Logger.log("CGI filter rule failed: " + url);
          } else {
            // Wildcard rules: a leading or trailing '*' drops the '|' boundary on that side
            String[] ms = ChannelUtil.split(ProxyServer.cgiFilter, "|".charAt(0));
            boolean e_match = false;
            for (int i = 0; i < ms.length; i++) {
              if (ms[i].length() > 0) {
                if (ms[i].indexOf("*") >= 0) {
                  boolean begin = false;
                  while (ms[i].startsWith("*")) {
                    ms[i] = ms[i].substring(1);
                    begin = true;
                  }
                  if (!begin) {
                    ms[i] = "|" + ms[i];
                  }
                  boolean end = false;
                  while (ms[i].endsWith("*")) {
                    ms[i] = ms[i].substring(0, ms[i].length() - 1);
                    end = true;
                  }
                  if (!end) {
                    ms[i] = ms[i] + "|";
                  }
                  if (url.indexOf(ms[i]) >= 0) {
                    allowRunCgi = true;
                    e_match = true;
                    break;
                  }
                }
              }
            }
            if (!e_match) {
              com.Logger.log("CGI extended filter rule failed: " + url);
            }
          }
        }
      }
      
      // With hideDisallowedCgi set, a CGI path gets 404 unless a non-empty filter admitted it.
      // With an empty filter this answers 404 for every CGI path, even when CGI is enabled.
      if (isCgiScript && ProxyServer.hideDisallowedCgi && !(allowRunCgi && ProxyServer.cgiFilter.length() > 0)) {
        sendNotFound(cname, "-2 " + request.getUri(), request, start);
        return;
      }
      
      // Methods other than GET and HEAD, and any allowed CGI request, go to runCgi when the target
      // is a regular file. runCgi answers 405 when CGI is not allowed, so a POST to a static file
      // gets 405.
      if ((request.getMethod() != GET
          && request.getMethod() != HEAD) || allowRunCgi) {
        
        if (file.isFile()) {
          runCgi(cname, request, allowRunCgi, file, finalPath, that, path);
        } else {
          sendNotFound(cname, "2 " + request.getUri(), request, start);
        }
        return;

      } else if (!file.isFile()) {
        // pair[0] is the path of the URI as received, before any "/~" prefix was cut. A directory
        // named without a trailing slash is redirected to itself with the slash, relative to the
        // current location. Example: "/docs?x=1" gives "./docs/?x=1".
        if (!pair[0].endsWith("/")) {
          HttpResponseStatus mstatus = HttpResponseStatus.FOUND;
          if (ChannelUtil.supportsTemporaryRedirect(request)
              && (request.getMethod() == POST
              || request.getMethod() == PUT)) {
            mstatus = HttpResponseStatus.TEMPORARY_REDIRECT;
          }
          HttpResponse response = new DefaultHttpResponse(HTTP_1_1, mstatus);
          ChannelUtil.prepareHttpResponse(request, cname, response);
          response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
          String rd;
          int lastSep = pair[0].lastIndexOf("/");
          if (lastSep >= 0) {
            rd = "." + pair[0].substring(lastSep) + "/" + pair[1];
          } else {
            rd = "./" + pair[1];
          }
          response.headers().set(LOCATION, rd);
          setKeepAlive(response, false);
          response.headers().set("Refresh", "0; URL=" + rd);
          response.setContent(ChannelBuffers.copiedBuffer(
              String
              .format(
                "<!DOCTYPE html>"
                + "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=%s\">"
                + "<title>Moved</title>"
                + "</head>"
                + "<body><h1>Moved</h1></body></html>", escapeHtml(rd)),
              CharsetUtil.UTF_8));
          setContentLength(response, response.getContent().readableBytes());
          Channel channel = event.getChannel();
          try {
            if (channel.isOpen()) {
              ChannelUtil.writeMessage(channel, response);
              ChannelUtil.closeAfterFlush(channel);
            } else {
              ChannelUtil.closeChannel(channel);
            }
          } catch (Exception ex) {
            // ignore this stack trace
          }
          return;
        } else {
          String indexPath = null;
          // Index files are tried in order: default.htm, index.html, index.htm, then the shared
          // index-not-found page, else 404. finalPath is joined to the file name directly, relying
          // on the separator kept from the request path's trailing slash.
          File fn = new File(finalPath + "default.htm");
          if (fn.exists()) {
            indexPath = finalPath + "default.htm";
            request.setUri(pair[0] + "default.htm" + pair[1]);
          } else {
            fn = new File(finalPath + "index.html");
            if (fn.exists()) {
              indexPath = finalPath + "index.html";
              request.setUri(pair[0] + "index.html" + pair[1]);
            } else {
              fn = new File(finalPath + "index.htm");
              if (fn.exists()) {
                indexPath = finalPath + "index.htm";
                request.setUri(pair[0] + "index.htm" + pair[1]);
              } else {
                fn = new File(that.indexNotFoundPath);
                if (fn.exists()) {
                  pair[0] = "/indexnotfound.html";
                  indexPath = that.indexNotFoundPath;
                  request.setUri("/indexnotfound.html" + pair[1]);
                } else {
                  sendNotFound(cname, "3 " + request.getUri(), request, start);
                  return;
                }
              }
            }
          }
          file = new File(indexPath);
        }
      }
      
      // Checked again because an index or fallback page may have replaced the original target.
      if (!file.exists() || !file.isFile()) {
        sendNotFound(cname, "50 " + request.getUri(), request, start);
        return;
      }
 
      // With requireHtml5Unique set, download and print requests need a trimmed Html5-Unique
      // value. Downloads accept "JWN" plus the id, or "JWG" plus the id for "/openonclient/" URIs
      // when openOnClientEnabled is set, since && binds tighter than || in that test. Prints
      // accept either prefix. A missing or wrong value gives 403 and a rejection report.
      if (ProxyServer.requireHtml5Unique && downloads > 0) {
        String ifValue = request.headers().get("Html5-Unique");
        if (ifValue != null) {
          while (ifValue.startsWith(" ")) {
            ifValue = ifValue.substring(1);
          }
          while (ifValue.endsWith(" ")) {
            ifValue = ifValue.substring(0, ifValue.length() - 1);
          }
        }
        boolean absentKey = false;
        if (ifValue == null) {
          absentKey = true;
        } else if (downloads == 1) {
          if (ifValue.equals("JWN" + ProxyServer.html5UniqueId)
              || ProxyServer.openOnClientEnabled && ifValue.equals("JWG" + ProxyServer.html5UniqueId)
                  && request.getUri().indexOf("/openonclient/") >= 0) {
            absentKey = false;
          } else {
            absentKey = true;
          }
        } else if (downloads == 2&& !ifValue.equals("JWG" + ProxyServer.html5UniqueId)
            && !ifValue.equals("JWN" + ProxyServer.html5UniqueId)) {
          absentKey = true;
        }
        if (absentKey) {
          sendError(cname, FORBIDDEN, "NO " + ((downloads == 1) ? "JWN" : "JWN_JWG")
              + " HEADER");
          String bm = "JWGNrequired" + " " + "NO " + ((downloads == 1) ? "JWN" : "JWN_JWG")
              + " HEADER" + "\r\n" + request.toString();
          ChannelPipeline pipeline = cname.getChannel().getPipeline();
          ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
          return;
        }
      }

      if (ProxyServer.downloadRefererCheck > 0) {
        if (downloads == 1) {
          if (ProxyServer.downloadRefererCheck == 3) {

          } else {
            String ref = request.headers().get("Referer");
            if (ref == null || ref.length() < 8) {
              sendError(cname, FORBIDDEN, "DOWNLOADS - NO REFERER TAG");
              String bm = "download5/ - NO REFERER TAG" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
            while (ref.startsWith(" ")) {
              ref = ref.substring(1);
            }
            while (ref.endsWith(" ")) {
              ref = ref.substring(0, ref.length() - 1);
            }
            if (!ref.endsWith("/")) {
              ref = ref + "/";
            }
            String host = request.headers().get("Host");
            if (host == null || host.length() <= 0) {
              sendError(cname, FORBIDDEN, "DOWNLOADS - NO HOST TAG");
              String bm = "download5/ - NO HOST TAG" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
            while (host.startsWith(" ")) {
              host = host.substring(1);
            }
            while (host.endsWith(" ")) {
              host = host.substring(0, host.length() - 1);
            }
            if (!(ref.startsWith("https://" + host + "/")
                || ref.startsWith("http://" + host + "/"))) {
              sendError(cname, FORBIDDEN, "DOWNLOADS - NO HOST REFERER EQUALITY");
              String bm = "download5/ - NO HOST REFERER EQUALITY" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
          }
        } else if (downloads == 2) {
          if (ProxyServer.downloadRefererCheck == 1) {
          } else {
            String ref = request.headers().get("Referer");
            if (ref == null || ref.length() < 8) {
              sendError(cname, FORBIDDEN, "PRINTS - NO REFERER TAG");
              String bm = "print5/ - NO REFERER TAG" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
            while (ref.startsWith(" ")) {
              ref = ref.substring(1);
            }
            while (ref.endsWith(" ")) {
              ref = ref.substring(0, ref.length() - 1);
            }
            if (!ref.endsWith("/")) {
              ref = ref + "/";
            }
            String host = request.headers().get("Host");
            if (host == null || host.length() <= 0) {
              sendError(cname, FORBIDDEN, "PRINTS - NO HOST TAG");
              String bm = "print5/ - NO HOST TAG" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
            while (host.startsWith(" ")) {
              host = host.substring(1);
            }
            while (host.endsWith(" ")) {
              host = host.substring(0, host.length() - 1);
            }
            if (!(ref.startsWith("https://" + host + "/")
                || ref.startsWith("http://" + host + "/"))) {
              sendError(cname, FORBIDDEN, "PRINTS - NO HOST REFERER EQUALITY");
              String bm = "print5/ - NO HOST REFERER EQUALITY" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
          }
        }
      }

      // A failure reading the length, or a negative value, is answered as not found with its own
      // detail code.
      long fileLength = -1L;
      try {
        fileLength = file.length();
      } catch (Exception fex) {
        sendNotFound(cname, "51 " + request.getUri(), request, start);
        return;
      }
      if (fileLength < 0L) {
        sendNotFound(cname, "52 " + request.getUri(), request, start);
        return;
      }

      String ifUnModified = request.headers().get(IF_UNMODIFIED_SINCE);
      // The header date is compared to the file time in whole seconds, and any difference gives
      // 412. A value SimpleDateFormat cannot parse throws ParseException, which this method
      // declares.
      if (ifUnModified != null && ifUnModified.length() != 0) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
            Locale.US);
        Date ifUnModifiedDate = dateFormatter.parse(ifUnModified);
        long ifUnModifiedSec = ifUnModifiedDate.getTime() / 1000;
        long fileLastModified = file.lastModified() / 1000;
        if (ifUnModifiedSec != fileLastModified) {
          sendError(cname, PRECONDITION_FAILED, "Precondition failed");
          return;
        }
      }

      String ifModifiedSince = request.headers().get(IF_MODIFIED_SINCE);
      boolean fileModified = true;
      // Only exact equality at second precision marks the file unmodified. An earlier or later
      // client date still sends the full file.
      if (ifModifiedSince != null && ifModifiedSince.length() != 0) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
            Locale.US);
        Date ifModifiedDate = dateFormatter.parse(ifModifiedSince);
        long ifModifiedSec = ifModifiedDate.getTime() / 1000;
        long fileLastModified = file.lastModified() / 1000;
        if (ifModifiedSec == fileLastModified) {
          fileModified = false;
        }
      }

      String ifMatchTag = request.headers().get("If-None-Match");
      String etag = null;
      // The tag is the hex hash of absolute path, modification time and length, followed by
      // headersHash. With If-None-Match present, 304 needs both an equal second and an equal tag;
      // without it the date alone decides. HEAD requests are not answered with 304 here and go on
      // to receive headers.
      if (ifMatchTag != null) {
        etag = Integer.toHexString((file.getAbsolutePath() + 
            file.lastModified() + file.length()).hashCode()) + headersHash;
        if (!fileModified
            && etag.equals(ifMatchTag)
            && request.getMethod() != HEAD) {
          sendNotModified(cname, request, start);
          return;
        }
      } else if (!fileModified
          && request.getMethod() != HEAD) {
        sendNotModified(cname, request, start);
        return;
      }

      Channel ch = event.getChannel();

      // Files with content may be served as a range. An empty file goes to the else branch, which
      // sends 200 with Content-Length 0 and no Accept-Ranges header.
      if (fileLength >= 1L) {
          FileRange validRange = null;
          long fl = fileLength;
          String rangeStr = request.headers().get(HttpHeaders.Names.RANGE);
          // A range is kept only when end is at least start and inside the file. For a 1000-byte
          // file, "bytes=100-" gives 100 to 999, while "bytes=100-2000" and "bytes=500-100" are
          // dropped and the full file is sent.
          if (rangeStr != null && rangeStr.length() > 0) {
            Matcher m = rangePattern.matcher(rangeStr);
            if (m.matches()) {
              FileRange fr = new FileRange();
              fr.start = Long.parseLong(m.group(1));
              if (m.group(2) != null
                  && m.group(2).length() > 0) {
                fr.end = Long.parseLong(m.group(2));
              } else {
                fr.end = fl - 1;
              }
              if (fr.end >= fr.start
                  && fr.end < fl) {
                validRange = fr;
              }
            }
          }

          if (ch.isOpen()) {
            boolean keepAlive = ChannelUtil.isKeepAlive(request);
            // Reaching this point, the method is GET or HEAD, since every other method returned at
            // the runCgi branch; GET streams the body and the else branch handles HEAD.
            if (request.getMethod() == GET) {
              RandomAccessFile raf;
              try {
                raf = new RandomAccessFile(file, "r");
              } catch (FileNotFoundException fnfe) {
                closeQuietly(null);
                sendNotFound(cname, "4 " + request.getUri(), request, start);
                com.Logger.log("4 - error while file reading: " + request.getUri());
                return;
              }
              // Connections are not kept alive for files over 512 KiB (524288 bytes) or for any
              // range request.
              if (fileLength > 512 * 1024 || validRange != null) {
                keepAlive = false;
              }
              HttpResponse response = buildResponse(
                  true, validRange, fl, request, file, that, keepAlive, cname, etag);
              // The listener receives this handler, the channel, the open file and the range, and
              // is added to the future of the header write, so it runs once that write completes.
              // The file handle is passed to it here.
              FileTransferListener ftl = new FileTransferListener(
                  new Object[]{that, ch, raf, validRange}, start, fl, keepAlive);
              ChannelFuture z = ChannelUtil.writeMessage(ch, response);
              z.addListener(ftl);
            } else {
              // On HEAD, a pending session listener is taken under stateLock and released outside
              // the lock; exceptions from the release are ignored.
              FileReleaseListener s = null;
              synchronized (that.stateLock) {
                s = that.cgiSession;
                that.cgiSession = null;
              }
              try {
                if (s != null) {
                  s.release();
                }
              } catch (Exception ignore) {
              }
              if (!keepAlive) {
                if (ch.isOpen()) {
                  HttpResponse response = buildResponse(
                      true, validRange, fl, request, file, that, keepAlive, cname, etag);
                  ChannelUtil.writeMessage(ch, response);
                  ChannelUtil.closeAfterFlush(ch);
                } else {
                  ChannelUtil.closeChannel(ch);
                }
              } else {
                if (ch.isOpen()) {
                  HttpResponse response = buildResponse(
                      true, validRange, fl, request, file, that, keepAlive, cname, etag);
                  // For keep-alive the request is completed on the pipeline before the headers are
                  // written, as in the other keep-alive replies in this class.
                  RequestPipeline rpipe = (RequestPipeline)cname.getChannel().getPipeline();
                  rpipe.completeRequest(cname.getChannel(), start);
                  ChannelUtil.writeMessage(ch, response);
                } else {
                  ChannelUtil.closeChannel(ch);
                }
              }
            }
          } else if (ch.isConnected() || ch.isOpen()) {
            ChannelUtil.closeChannel(ch);
          }
        return;
      } else {
        boolean keepAlive = ChannelUtil.isKeepAlive(request);
        if (!keepAlive) {
          if (ch.isOpen()) {
            HttpResponse response = buildResponse(
                false, null, 0, request, file, that, keepAlive, cname, etag);
            ChannelUtil.writeMessage(ch, response);
            ChannelUtil.closeAfterFlush(ch);
          } else {
            ChannelUtil.closeChannel(ch);
          }
        } else {
          if (ch.isOpen()) {
            HttpResponse response = buildResponse(
                false, null, 0, request, file, that, keepAlive, cname, etag);
              RequestPipeline rpipe = (RequestPipeline)cname.getChannel().getPipeline();
              rpipe.completeRequest(cname.getChannel(), start);
              ChannelUtil.writeMessage(ch, response);
          } else {
            ChannelUtil.closeChannel(ch);
          }
        }
        return;
      }
    } else if (cobj instanceof HttpChunk) {
      // Request-body chunks go to the CGI upload queue, which becomes the channel attachment. When
      // there is no attachment and no cgiScript, the chunk is dropped; a channel that is connected
      // but no longer open is closed.
      Channel channel = cname.getChannel();
      Object st = channel.getAttachment();
      if (st == null) {
        boolean release = false;
        synchronized (that.stateLock) {
          if (st == null) {
            if (channel.isOpen()) {
              if (that.cgiScript == null) {
                return;
              }
              ChunkQueue uc = that.cgiScript.upload;
              if (uc == null) {
                uc = new ChunkQueue();
                that.cgiScript.upload = uc;
              }
              st = uc;
              channel.setAttachment(st);
            } else if (channel.isConnected()) {
              release = true;
            }
          }
        }
        if (release) {
          ChannelUtil.closeChannel(channel);
        }
      }
      if (st != null) {
        // Once a ChunkQueue is attached, each chunk is appended to it directly without taking
        // stateLock.
        if (st instanceof ChunkQueue) {
          ((ChunkQueue)st).addChunk(cobj, channel);
          return;
        } else if (st instanceof HttpRequest) {
          // An HttpRequest attachment is replaced by a queue under stateLock. The CgiRunner's
          // queue is reused or created, and a detached queue is used when no runner exists. The
          // attachment is read again under the lock in case another thread already swapped it.
          synchronized (that.stateLock) {
            Object ncobj = channel.getAttachment();
            if (ncobj instanceof HttpRequest) {
              ChunkQueue uc = null;
              if (that.cgiScript != null && that.cgiScript.upload != null) {
                uc = that.cgiScript.upload;
              } else if (that.cgiScript != null) {
                uc = new ChunkQueue();
                that.cgiScript.upload = uc;
              } else {
                uc = new ChunkQueue();
              }
              uc.addChunk(cobj, channel);
              channel.setAttachment(uc);
            } else if (ncobj instanceof ChunkQueue) {
              ChunkQueue uc = (ChunkQueue)ncobj;
              uc.addChunk(cobj, channel);
            }
          }
          return;
        } else {
          return;
        }
      } else {
        return;
      }
      
    } else {
      // Any message that is neither a request nor a chunk is refused with 403.
      sendError(cname, FORBIDDEN, "FORBIDDEN UNKNOWN");
      return;
    }
}
  
  private static HttpResponse buildResponse(boolean content, FileRange validRange, long fl, HttpRequest request, File file, e that,
      boolean keepAlive, ChannelHandlerContext cname, String etag) {
    HttpResponse response;
    if (validRange != null && content) {
      response = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
      HttpHeaders.setContentLength(response, validRange.end - validRange.start + 1);
      response.headers().set(HttpHeaders.Names.CONTENT_RANGE, "bytes "
          + validRange.start + "-" + validRange.end + "/" + fl);
    } else {
      response = new DefaultHttpResponse(HTTP_1_1, OK);
      HttpHeaders.setContentLength(response, fl);
    }
    ChannelUtil.prepareHttpResponse(request, cname, response);
    if (content) {
      response.headers().set(HttpHeaders.Names.ACCEPT_RANGES, "bytes");
    }
    boolean[] checks = applyContentHeaders(response, file, request);
    if (checks[0]) {
      addBrowserHeaders(response);
      addHstsHeader(that, response);
    }
    if (validRange == null && checks[1]) {
      if (ProxyServer.etagEnabled) {
        if (etag == null) {
          etag = Integer.toHexString((file.getAbsolutePath() + 
              file.lastModified() + file.length()).hashCode()) + headersHash;
        }
        response.headers().set("ETag", etag);
      }
      setStaticCacheHeaders(response, ProxyServer.staticCacheControl, file);
    } else {
      setNoCacheHeaders(response, 0, ProxyServer.noCacheControl, file);
      if (ProxyServer.pragmaNoCache) {
        response.headers().set(HttpHeaders.Names.PRAGMA, HttpHeaders.Values.NO_CACHE);
      }
    }
    setKeepAlive(response, keepAlive);
    return response;
  }

  @Override
  public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
    // do nothing
  }

  /**
   * The closed flag is read without the lock first, then set under stateLock, so only the first
   * call finishes the CgiRunner and releases the session. Both are taken out of the fields under
   * the lock and handled outside it. resetChannel runs on every call.
   */
  @Override
  public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
     
    boolean process = closed;
    if (!process) {
      synchronized (stateLock) {
        process = closed;
        closed = true;
      }
    }
    if (!process) {
      CgiRunner t = null;
      FileReleaseListener s = null;
      synchronized (stateLock) {
        t = cgiScript;
        s = cgiSession;
        cgiScript = null;
        cgiSession = null;
      }
      if (t != null) {
        try {
          t.finish(ctx, this);
        } catch (Exception ignore) {
        }
      }
      if (s != null) {
        try {
          s.release();
        } catch (Exception ignore) {
        }
      }
    }
    resetChannel(ctx);
  }

  @Override
  public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
    // do nothing
  }

  /**
   * Sets the header only if it has not been set yet.
   *
   * @param h
   *          - potential response.
   * @param name
   *          - of the header we wish to issue.
   * @param val
   *          - to issue only IF it has not been set yet.
   */
  public static void setHeaderIfAbsent(HttpResponse h, String name, String val) {
    if (h.headers().get(name) == null) {
      try {
        h.headers().set(name, val);
      } catch (Exception ex) {
        com.Logger.log("Header set err 3: " + ex.getMessage());
      }
    }
  }

  @Override
  public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
    // do nothing
  }

  /**
   * The first exception reported to this handler is handled; later ones return at once.
   * IOExceptions only close the channel. On an open channel, TooLongFrameException gets 400 and
   * any other cause gets 500 with "5 " plus the message.
   */
  @Override
  public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e){
    
    boolean process = errorSeen;
    if (!process) {
      synchronized (stateLock) {
        process = errorSeen;
        errorSeen = true;
      }
    }
    if (process) {
      return;
    }

    Channel channel = e.getChannel();
    Throwable cause = e.getCause();
    if (cause instanceof IOException) {
      if (channel.isOpen()) {
        ChannelUtil.closeChannel(channel);
      }
      return;
    }
    if (channel.isOpen()) {
      if (cause instanceof TooLongFrameException) {
        sendError(ctx, HttpResponseStatus.BAD_REQUEST, "BAD_REQUEST TooLongFrameException");
        return;
      } else {
        sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "5 "
            + cause.getMessage());
      }
    }
  }

  /**
   * Returns {path, query}, where the query keeps its leading '?' or is empty. Leading "/%20" runs
   * are removed from the value and from the request URI. An encoded "%3F" or "%3f" counts as the
   * query start when it comes before any literal '?'. Examples: "/a.html?x=1" gives {"/a.html",
   * "?x=1"}, "/a%3Fb=2" gives {"/a", "?b=2"}, and "/a%3Ab?c" gives {"/a%3Ab", "?c"}.
   */
  public static String[] splitUriQuery(String val, HttpRequest request) {
    if (val.startsWith("/%20")) {
      val = "/" + val.substring(4);
      while (val.startsWith("/%20")) {
        val = "/" + val.substring(4);
      }
      if (request != null) {
        String query = request.getUri();
        while (query.startsWith("/%20")) {
          query = "/" + query.substring(4);
        }
        request.setUri(query);
      }
    }

    String cut = "";
    String path = val;
    int idx = path.indexOf("?");
    int idx_enc = val.indexOf("%3");
    if (idx >= 0) {
      if (!(idx_enc >= 0 && idx_enc < idx)) {
        cut = path.substring(idx);
        path = path.substring(0, idx);
      } else if (path.startsWith("%3F", idx_enc) || path.startsWith("%3f", idx_enc)) {
        cut = "?" + path.substring(idx_enc + 3);
        path = path.substring(0, idx_enc);
        // When the encoded form was used, the request URI is rewritten with a literal '?' so later
        // getUri calls see the split form.
        if (request != null) {
          request.setUri(path + cut);
        }
      } else {
        cut = path.substring(idx);
        path = path.substring(0, idx);
      }
    } else {
      if (idx_enc >= 0 && (path.startsWith("%3F", idx_enc) || path.startsWith("%3f", idx_enc))) {
        cut = "?" + path.substring(idx_enc + 3);
        path = path.substring(0, idx_enc);
        if (request != null) {
          request.setUri(path + cut);
        }
      }
    }
    return new String[] { path, cut };
  }

  /**
   * Decodes the path, drops any query, switches to the platform separator and rejects paths ending
   * in "/.." or "/.". It collapses "/./" and "/../" segments and joins the result to rootPath. The
   * canonical form of the joined path must lie inside rootPath; otherwise the method returns an
   * empty string and clears the request URI. On success it returns the joined path, not the
   * canonical one, so callers still collapse doubled separators.
   */
  private static String resolveRequestPath(String uri, String rootPath, HttpRequest request) {
    uri = ChannelUtil.urlDecode(uri);
    uri = splitUriQuery(uri, null)[0];

    // Convert file separators.
    uri = uri.replace('/', ProxyServer.fileSeparatorChar);

    if (uri.endsWith(ProxyServer.fileSeparator + "..")
        || uri.endsWith(ProxyServer.fileSeparator + ".")) {
      return "";
    }

    // Convert to absolute path.
    String output;
    if (uri.contains(currentDirSegment)) {
      uri = ChannelUtil.replaceAll(uri,
          currentDirSegment, ProxyServer.fileSeparator);
    }
    if (uri.contains(parentDirSegment)) {
      uri = ChannelUtil.replaceAll(uri,
          parentDirSegment, ProxyServer.fileSeparator);
    }
    if (!uri.startsWith(ProxyServer.fileSeparator))
      output = rootPath + ProxyServer.fileSeparator + uri;
    else
      output = rootPath + uri;

    // If getCanonicalPath fails, the joined path is checked as text instead, and is refused when
    // it still holds "::" or a ".." next to a slash or backslash.
    String canonicalResultPath = output;
    try {
      canonicalResultPath = new File(output).getCanonicalPath();
    } catch (Exception fep) {
      if (canonicalResultPath == null 
          || (canonicalResultPath.lastIndexOf("::") >= 0)
          || (canonicalResultPath.indexOf("..\\") >= 0)
          || (canonicalResultPath.indexOf("../") >= 0)
          || (canonicalResultPath.indexOf("\\..") >= 0)
          || (canonicalResultPath.indexOf("/..") >= 0)) {
        return "";
      }
    }
    if (!isInsideDirectory(canonicalResultPath, rootPath)) {
      if (request != null) {
        uri = "";
        request.setUri(uri);
      }
      return "";
    }

    return output;

  }
  
  
  /**
   * Works like resolveRequestPath against the base directory raw, using the server base directory
   * when raw is empty. An empty path is refused. The separator is added only when the path does
   * not already start with one. The request URI is left unchanged, and an empty string marks
   * refusal.
   */
  public static String resolveFilePath(String val, String path, String raw) {
    
    val = ChannelUtil.urlDecode(val);
    val = splitUriQuery(val, null)[0];

    // Convert file separators.
    val = val.replace('/', ProxyServer.fileSeparatorChar);

    if (val.endsWith(ProxyServer.fileSeparator + "..")
        || val.endsWith(ProxyServer.fileSeparator + ".")) {
      return "";
    }

    // Convert to absolute path.
    if (val.contains(currentDirSegment)) {
      val = ChannelUtil.replaceAll(val, currentDirSegment,
          ProxyServer.fileSeparator);
    }
    if (val.contains(parentDirSegment)) {
      val = ChannelUtil.replaceAll(val, parentDirSegment,
          ProxyServer.fileSeparator);
    }

    if (val.length() <= 0) {
      return "";
    }
    if (raw.length() <= 0) {
      raw = ProxyServer.getBaseDirectory();
    }
    String output = raw + (!val.startsWith("/") && !val.startsWith("\\") ? ProxyServer.fileSeparator : "") + val;
    String canonicalResultPath = output;
    try {
      canonicalResultPath = new File(output).getCanonicalPath();
    } catch (Exception fep) {
      if (canonicalResultPath == null 
          || (canonicalResultPath.lastIndexOf("::") >= 0)
          || (canonicalResultPath.indexOf("..\\") >= 0)
          || (canonicalResultPath.indexOf("../") >= 0)
          || (canonicalResultPath.indexOf("\\..") >= 0)
          || (canonicalResultPath.indexOf("/..") >= 0)) {
        return "";
      }
    }
    if (!isInsideDirectory(canonicalResultPath, raw)) {
      return "";
    }
    
    return output;
  }

  /**
   * An empty or null base accepts every path. The base is canonicalised, keeping its text if that
   * fails. A separator is appended before the prefix test, so "/srv/www2/x" is not inside
   * "/srv/www", while "/srv/www" itself and "/srv/www/x" are.
   */
  private static boolean isInsideDirectory(String canonicalPath, String base) {
    if (base == null || base.length() <= 0) {
      return true;
    }
    String root = base;
    try {
      root = new File(base).getCanonicalPath();
    } catch (Exception ex) {
    }
    if (canonicalPath.equals(root)) {
      return true;
    }
    String prefix = root.endsWith(File.separator) ? root : root + File.separator;
    return canonicalPath.startsWith(prefix);
  }

  /**
   * Sends 304 with a Date header and no body. Keep-alive requests are completed on the pipeline
   * before the write; others close after flush. Any write failure closes the channel.
   */
  private static void sendNotModified(ChannelHandlerContext ctx, HttpRequest request,
      long start) {
    HttpResponse response = new DefaultHttpResponse(HTTP_1_1, NOT_MODIFIED);
    if (request != null) {
      ChannelUtil.prepareHttpResponse(request, ctx, response);
    }
    setDateHeader(response);

    if (!ChannelUtil.isKeepAlive(request)) {
      try {
        if (ctx.getChannel().isOpen()) {
          setKeepAlive(response, false);
          ChannelUtil.writeMessage(ctx.getChannel(), response);
          ChannelUtil.closeAfterFlush(ctx.getChannel());
        } else {
          ChannelUtil.closeChannel(ctx.getChannel());
        }
      } catch (Exception ctxex) {
        ChannelUtil.closeChannel(ctx.getChannel());
      }
    } else {
      try {
        if (ctx.getChannel().isOpen()) {
          setKeepAlive(response, true);
          RequestPipeline rpipe = (RequestPipeline)ctx.getChannel().getPipeline();
          rpipe.completeRequest(ctx.getChannel(), start);
          ChannelUtil.writeMessage(ctx.getChannel(), response);
        } else {
          ChannelUtil.closeChannel(ctx.getChannel());
        }
      } catch (Exception ctxex) {
        ChannelUtil.closeChannel(ctx.getChannel());
      }
    }
  }
  
  /**
   * Formats the current time in GMT with the US-locale HTTP date pattern, as all date headers in
   * this class do.
   */
  private static void setDateHeader(HttpResponse response) {
    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
        Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    Calendar time = new GregorianCalendar();
    response.headers().set(DATE, dateFormatter.format(time.getTime()));
  }

  /**
   * Sets Date to now, Expires to now plus cacheMaxAge, Last-Modified from the file and
   * Cache-Control to str followed by max-age. str is prepended as is, so it needs its own
   * separator: "public, " gives "public, max-age=86400".
   */
  private static void setStaticCacheHeaders(HttpResponse response,
                                  String str, File fileToCache) {

    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
        Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    // Date header
    Calendar time = new GregorianCalendar();
    response.headers().set(DATE, dateFormatter.format(time.getTime()));

    // Add cache headers
    time.add(Calendar.SECOND, cacheMaxAge);
    response.headers().set(EXPIRES, dateFormatter.format(time.getTime()));
    response.headers().set(CACHE_CONTROL, str + "max-age=" + cacheMaxAge);
    response.headers().set(LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
  }

  /**
   * Sets the Date, Expires, Cache-Control (max-age=0) and Last-Modified headers
   * so that the response is not cached.
   *
   * @param response
   *            HTTP response
   * @param fileToCache
   *            file whose modification time is sent
   */
  private static void setNoCacheHeaders(HttpResponse response,
      int cAge, String str, File fileToCache) {

    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
        Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    // Date header
    Calendar time = new GregorianCalendar();
    // Expires is set here and then replaced by "0" a few steps later, so the response ends up with
    // Expires 0.
    response.headers().set(DATE, dateFormatter.format(time.getTime()));
    response.headers().set(EXPIRES, dateFormatter.format(time.getTime()));

    // Add cache headers
    response.headers().set(EXPIRES, "0");
    response.headers().set(CACHE_CONTROL, str + "max-age=0");
    response.headers().set(LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
  }
  
  public static void setCacheHeaders(HttpResponse response, int cAge, String str) {
    applyCacheHeaders(response, cAge, str);
    if (ProxyServer.pragmaNoCache) {
      setHeaderIfAbsent(response, 
          HttpHeaders.Names.PRAGMA, HttpHeaders.Values.NO_CACHE);
    }
  }
  
  /**
   * Applies a fixed 60-second lifetime with no Cache-Control prefix, giving "max-age=60".
   */
  public static void setDefaultCacheHeaders(HttpResponse response, int cAge) {
    applyCacheHeaders(response, 60, "");
  }
  
  /**
   * For a positive maxAge, Expires is now plus maxAge, for example 60 gives a time one minute
   * after Date. For zero or less, an Expires value is computed and then replaced with "0".
   * Last-Modified is set to the same time as Date.
   */
  private static void applyCacheHeaders(HttpResponse response, int maxAge, String str) {
  
    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
        Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    String data = null;
    String expire = null;
    Calendar time = new GregorianCalendar();
    data = dateFormatter.format(time.getTime());
    response.headers().set(DATE, data);
    if (maxAge <= 0) {
      if (maxAge == 0) {
        expire = data;
        response.headers().set(EXPIRES, expire);
      } else {
        time.add(Calendar.SECOND, maxAge);
        expire = dateFormatter.format(time.getTime());
        response.headers().set(EXPIRES, expire);
      }
      response.headers().set(EXPIRES, "0");
    } else {
      time.add(Calendar.SECOND, maxAge);
      expire = dateFormatter.format(time.getTime());
      response.headers().set(EXPIRES, expire);
    }
    response.headers().set(CACHE_CONTROL, str + "max-age=" + maxAge);
    // last modified is current date
    response.headers().set(LAST_MODIFIED, data);
  }
  
  /**
   * Starts from the type chosen by setContentType and, with restrictDownloadTypes set, overrides
   * it for download and print URIs; such responses are not marked cacheable. Downloads become
   * octet-stream and lose the text flag, except "/openonclient/" downloads when enabled. Turning
   * HTML into plain text keeps the suffix: "text/html; charset=UTF-8".substring(9) is ";
   * charset=UTF-8", giving "text/plain; charset=UTF-8".
   */
  private static boolean[] applyContentHeaders(HttpResponse response, File file, HttpRequest request) {
    boolean[] output = setContentType(response, file, request);
    if (ProxyServer.restrictDownloadTypes) {
      String setContentType = null;
      if (request.getUri().startsWith("/download5/")) {
        if (ProxyServer.openOnClientEnabled
            && request.getUri().indexOf("/openonclient/") >= 0) {
          setContentType = response.headers().get(HttpHeaders.Names.CONTENT_TYPE);
          if (setContentType != null
              && setContentType.startsWith("text/html")) {
            setContentType = "text/plain" + setContentType.substring(9);
            response.headers().set(HttpHeaders.Names.CONTENT_TYPE, setContentType);
          }
        } else {
          response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
          output[0] = false;
        }
        output[1] = false;
      } else if (request.getUri().startsWith("/print5/")) {
        // Print responses keep their type unless it is missing, which becomes octet-stream, or
        // HTML, which is switched to plain text.
        setContentType = response.headers().get(HttpHeaders.Names.CONTENT_TYPE);
        if (setContentType == null) {
          response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
        } else if (setContentType.startsWith("text/html")) {
          setContentType = "text/plain" + setContentType.substring(9);
          response.headers().set(HttpHeaders.Names.CONTENT_TYPE, setContentType);
        }
        output[1] = false;
      }
    }
    return output;
  }

  /**
   * Sets the Content-Type header from the file name.
   *
   * @return {is text content, may be cached as static content}
   */
  private static boolean[] setContentType(HttpResponse response, File file, HttpRequest request) {
    
    boolean forTextFile = false, forStaticFile = false;
    
    String contentType = "";
    
    // Matching uses the whole lower-cased path, so only the suffix matters and upper-case
    // extensions match too.
    String name = file.getPath();
    name = name.toLowerCase();
    // Custom pairs are tried first: even indexes hold suffixes and the next index holds the type.
    // The first matching suffix wins. With an odd length the final suffix has no type and is
    // skipped. A matching entry with an empty type returns {false, false} without setting any
    // header.
    String[] contentTypes = ProxyServer.customContentTypes;
    if (contentTypes != null) {
      for (int i = 0; i < contentTypes.length; i += 2) {
        if (name.endsWith(contentTypes[i]) && (i + 1) < contentTypes.length) {
          contentType = contentTypes[i + 1];
          if (contentType != null && contentType.length() > 0) {
            response.headers().set(CONTENT_TYPE, contentType);
            String value = contentType.toLowerCase();
            // The startsWith offset 5 skips "text/", so "text/html" is HTML and "text/css" or
            // "text/javascript" counts as static. HTML is static only when ProxyServer.cacheHtml
            // is set.
            if (value.startsWith("text/")) {
              forTextFile = true;
              if (value.startsWith("html", 5)) {
                if (ProxyServer.cacheHtml) {
                  forStaticFile = true;
                }
              } else if (value.startsWith("css", 5)
                  || value.startsWith("javascript", 5)) {
                forStaticFile = true;
              }
            } else if (value.startsWith("image/")
                || value.startsWith("font/")) {
              forStaticFile = true;
            }
            return new boolean[]{forTextFile, forStaticFile};
          } else {
            return new boolean[]{false, false};
          }
        }
      }
    }
    // Fixed extensions come next, checked in this order; the first match decides. Types not listed
    // as static are later sent with no-cache headers.
    if (name.endsWith(".js")) {
      contentType = "text/javascript";
      forTextFile = true;
      forStaticFile = true;
    } else if (name.endsWith(".html") 
        || name.endsWith(".htm")) {
      forTextFile = true;
      contentType = "text/html; charset=UTF-8";
      if (ProxyServer.cacheHtml) {
        forStaticFile = true;
      }
    } else if (name.endsWith(".pdf")) {
      contentType = "application/pdf";
    } else if (name.endsWith(".css")) {
      forTextFile = true;
      forStaticFile = true;
      contentType = "text/css";
    } else if (name.endsWith(".exe")
        || name.endsWith(".bat")
        || name.endsWith(".cmd")
        || name.endsWith(".php")
        || name.endsWith(".perl")
        || name.endsWith(".bin")
        || name.endsWith(".iso")
        || name.endsWith(".apk")) {
      contentType = "application/octet-stream";
    } else if (name.endsWith(".jar")) {
      contentType = "application/java-archive";
    } else if (name.endsWith(".png")) {
      forStaticFile = true;
      contentType = "image/png";
    } else if (name.endsWith(".jpg")
        || name.endsWith(".jpeg")) {
      forStaticFile = true;
      contentType = "image/jpeg";
    } else if (name.endsWith(".ico")) {
      forStaticFile = true;
      contentType = "image/x-icon";
    } else if (name.endsWith(".swf")) {
      forStaticFile = true;
      contentType = "application/x-shockwave-flash";
    } else if (name.endsWith(".jnlp")) {
      forStaticFile = true;
      contentType = "application/x-java-jnlp-file";
    } else if (name.endsWith(".doc")) {
      contentType = "application/msword";
    } else if (name.endsWith(".zip")
        || name.endsWith(".zipx")) {
      contentType = "application/zip";
    } else if (name.endsWith(".rar")
        || name.endsWith(".7z")
        || name.endsWith(".arj")
        || name.endsWith(".cab")
        || name.endsWith(".tar")
        || name.endsWith(".gz")
        || name.endsWith(".lz")
        || name.endsWith(".pak")
        || name.endsWith(".sfx")
        || name.endsWith(".s7z")) {
      contentType = "application/x-archive";
    } else if (name.endsWith(".aiff")) {
      contentType = "audio/aiff";
    } else if (name.endsWith(".midi")) {
      contentType = "audio/midi";
    } else if (name.endsWith(".mp3")) {
      contentType = "audio/mpeg3";
    } else if (name.endsWith(".wav")) {
      contentType = "audio/x-wav";
    } else if (name.endsWith(".gif")) {
      forStaticFile = true;
      contentType = "image/gif";
    } else if (name.endsWith(".tiff")) {
      forStaticFile = true;
      contentType = "image/tiff";
    } else if (name.endsWith(".otf")) {
      forStaticFile = true;
      contentType = "font/opentype";
    } else if (name.endsWith(".ttf")) {
      forStaticFile = true;
      contentType = "font/truetype";
    } else if (name.endsWith(".eot")) {
      forStaticFile = true;
      contentType = "application/vnd.ms-fontobject";
    } else if (name.endsWith(".woff")) {
      forStaticFile = true;
      contentType = "font/woff";
    } else if (name.endsWith(".woff2")) {
      forStaticFile = true;
      contentType = "font/woff2";
    } else if (name.endsWith(".txt")) {
      forTextFile = true;
      contentType = "text/plain; charset=UTF-8";
    } else if (name.endsWith(".asc")) {
      forTextFile = true;
      contentType = "text/plain";
    } else if (name.endsWith(".prn")) {
      // With prnAsText off, .prn files take the default type and count as text only if that type
      // starts with "text/".
      if (ProxyServer.prnAsText) {
        forTextFile = true;
        contentType = "text/plain";
      } else {
        contentType = ProxyServer.defaultContentType;
        if (contentType.startsWith("text/")) {
          forTextFile = true;
        }
      } 
    } else if (name.endsWith(".xml")) {
      forTextFile = true;
      contentType = "text/xml";
    } else if (name.endsWith(".avi")) {
      contentType = "video/avi";
    } else if (name.endsWith(".ovpn")) {
      contentType = "application/octet-stream";
    } else if (name.endsWith(".mov")) {
      contentType = "video/quicktime";
    } else if (name.endsWith(".mpeg")) {
      contentType = "video/mpeg";
    } else if (name.endsWith(".mp4")) {
      contentType = "video/mp4";
    } else if (name.endsWith(".m3u")) {
      contentType = "audio/mpeg-url";
    } else if (name.endsWith(".ogv")) {
      contentType = "video/ogg";
    } else if (name.endsWith(".ogg")) {
      contentType = "application/x-ogg";
    } else if (name.endsWith(".flv")) {
      contentType = "video/x-flv";
    } else if (name.endsWith(".xls")
        || name.endsWith(".xlsx")) {
      contentType = "application/vnd.ms-excel";
    } else if (name.endsWith(".ppt")
        || name.endsWith(".pptx")) {
      contentType = "application/vnd.ms-powerpoint";
    } else if (name.endsWith(".rtf")) {
      contentType = "application/rtf";
    } else {
      // Unknown extension: guess from the Accept header when a Referer is present
      String referer = null;
      // The Referer is read only when guessing is enabled, so with guessing off the default type
      // is always used here.
      if (ProxyServer.guessContentTypeFromAccept) {
        referer = request.headers().get("Referer");
      }
      if (referer == null || referer.length() <= 0) {
        contentType = ProxyServer.defaultContentType;
      } else {
        String accept = request.headers().get("Accept");
        if (accept == null || accept.length() <= 0) {
          contentType = ProxyServer.defaultContentType;
        } else {
          if (accept.startsWith("text/html")) {
            forTextFile = true;
            contentType = "text/html; charset=UTF-8";
            if (ProxyServer.cacheHtml) {
              forStaticFile = true;
            }
          } else if (accept.startsWith("text/css")) {
            forTextFile = true;
            forStaticFile = true;
            contentType = "text/css";
          } else if (accept.startsWith("text/")) {
            forTextFile = true;
            contentType = "text/plain";
          } else if (accept.startsWith("image/")) {
            forStaticFile = true;
            contentType = "image/avif";
          } else {
            contentType = ProxyServer.defaultContentType;
          }
        }
      }
    }
    
    // An empty default type leaves Content-Type unset while still returning the flags.
    if (contentType.length() <= 0) {
      return new boolean[]{forTextFile, forStaticFile};
    } else {
      response.headers().set(CONTENT_TYPE, contentType);
      return new boolean[]{forTextFile, forStaticFile};
    }
  }
  
  /**
   * Sets the type only when the response has none. The return value depends on the argument, not
   * on the header already present: "text/css" gives true, and "text/plain; charset=UTF-8" or
   * "image/png" gives false.
   */
  public static boolean setTextContentType(HttpResponse response, String contentType) {
    if (response.headers().get(CONTENT_TYPE) == null) {
      try {
        response.headers().set(CONTENT_TYPE, contentType);
      } catch (Exception ex) {
        com.Logger.log("Header set err 4: " + ex.getMessage());
      }
    }
    if (contentType.startsWith("text/")
        && !contentType.startsWith("text/plain")) {
      return true;
    }
    return false;
  }

  private static void addBrowserHeaders(HttpResponse response) {
    addCustomHeaders(browserHeaders, response);
  }
  
  public static void addHtml5Headers(HttpResponse response) {
    if (ProxyServer.html5HeadersEnabled) {
      addCustomHeaders(html5Headers, response);
    }
  }
  
  /**
   * Each element is a String[2] pair. A name not yet present is set; a name already present gets
   * an extra value through add instead of being replaced. Failures are logged per header and the
   * loop goes on.
   */
  private static void addCustomHeaders(Object[] headers, HttpResponse response) {
    if (headers != null && headers.length > 0) {
      for (int i = 0; i < headers.length; i++) {
        String[] array = (String[])headers[i];
        if (response.headers().get(array[0]) == null) {
          try {
            response.headers().set(array[0], array[1]);
          } catch (Exception ex) {
            com.Logger.log("Header set err 5: " + ex.getMessage());
          }
        } else {
          try {
            response.headers().add(array[0], array[1]);
          } catch (Exception ex) {
            com.Logger.log("Header set err 54: " + ex.getMessage());
          }
        }
      }
    }
  }
  
  /**
   * Parses "name: value" or "name=value" lines; names prefixed with
   * "BROWSER_ONLY " or "HTML5_ONLY " apply to one target only.
   */
  public static void setStaticHeaders(String value) {
    // Input null or shorter than 3 characters clears both tables and the header hash first.
    if (value == null || (value.length() < 3)) {
      synchronized(ProxyServer.headersLock) {
        if (browserHeaders != null) {
          headersHash = "";
          browserHeaders = null;
          com.Logger.log("Static browser headers deleted.");
        }
        if (html5Headers != null) {
          html5Headers = null;
          com.Logger.log("Static html5 headers deleted.");
        }
      }
    }
    // Lines are split on newlines and trimmed of carriage returns and spaces. Lines longer than 2
    // characters with '=' or ':' after the first character are counted to size the collect array.
    String[] arr = ChannelUtil.split(value, '\n');
    int find = 0;
    synchronized(ProxyServer.headersLock) {
      for (int i = 0; i < arr.length; i++) {
        while (arr[i].startsWith("\r")) arr[i] = arr[i].substring(1);
        while (arr[i].endsWith("\r")) arr[i] = arr[i].substring(0, arr[i].length() - 1);
        while (arr[i].startsWith(" ")) arr[i] = arr[i].substring(1);
        while (arr[i].endsWith(" ")) arr[i] = arr[i].substring(0, arr[i].length() - 1);
        if (arr[i].length() > 2) {
          if (arr[i].indexOf("=") > 0 || arr[i].indexOf(":") > 0) {
            find++;
           }
        }
      }
      // No usable line means both tables and the header hash are cleared.
      if (find <= 0) {
        if (browserHeaders != null) {
          headersHash = "";
          browserHeaders = null;
          com.Logger.log("Static browser headers deleted.");
        }
        if (html5Headers != null) {
          html5Headers = null;
          com.Logger.log("Static html5 headers deleted.");
        }
      } else {
        Object[] collect = new Object[find];
        int index = 0;
        for (int i = 0; i < arr.length; i++) {
          if (arr[i].length() > 2) {
            // The separator is whichever of '=' and ':' comes first. Example: "X-A: 1=2" gives
            // name "X-A" and value "1=2", with spaces trimmed on both sides of the separator.
            int start = arr[i].indexOf("=");
            int mid = arr[i].indexOf(":");
            if (start > 0 && mid > 0) {
              if (mid < start) start = mid;
            } else if (start <= 0) {
              start = mid;
            }
            if (start > 0) {
              String[] pair = new String[2];
              String key = arr[i].substring(0, start);
              while (key.endsWith(" ")) key = key.substring(0, key.length() - 1);
              String param = arr[i].substring(start + 1);
              while (param.startsWith(" ")) param = param.substring(1);
              pair[0] = key;
              pair[1] = param;
              if (pair[0].length() > 0) {
                collect[index] = pair;
                index++;
              }
            } 
          }
        }
        // The array is trimmed to the number of pairs actually stored before the tables are built.
        if (index > 0) {
          if (collect.length > index) {
            Object[] tmp = new Object[index];
            for (int i = 0; i < index; i++) {
              tmp[i] = collect[i];
            }
            collect = tmp;
          }
          if (collect.length > 0) {
            // bF counts lines that apply to the browser table (unprefixed or "BROWSER_ONLY ") and
            // hF those for the HTML5 table. When the counts match, one array serves both tables;
            // otherwise each table is built from its prefixed lines alone.
            int bF = 0, hF = 0;
            for (int i = 0; i < collect.length; i++) {
              String[] pair = (String[])collect[i];
              if (pair[0].startsWith("BROWSER_ONLY ")) {
                bF++;
              } else if (pair[0].startsWith("HTML5_ONLY ")) {
                hF++;
              } else {
                bF++;
                hF++;
              }
            }
            if (bF == hF) {
              try {
                String sum = "";
                for (int i = 0; i < collect.length; i++) {
                  String[] pair = (String[])collect[i];
                  sum += pair[0] + pair[1];
                }
                // headersHash becomes the decimal hashCode of the byte array returned by getBytes
                // on the concatenated names and values, and is then appended to every ETag built
                // by this class.
                if (sum.length() > 0) {
                  sum = sum.getBytes().hashCode() + "";
                  if (sum.length() > 0) {
                    headersHash = sum;
                  }
                }
              } catch (Exception ea) {}
              browserHeaders = collect;
              html5Headers = collect;
              String result = "";
              for (int i = 0; i < collect.length; i++) {
                String[] arrPart;
                if ((arrPart = (String[])collect[i]) != null) {
                  result += arrPart[0] + ": " + arrPart[1] + "\r\n";
                }
              }
              com.Logger.log("Static headers browser and html5 were set. \r\n" + result + "\r\n");
            } else {
              if (bF <= 0) {
                if (browserHeaders != null) {
                  headersHash = "";
                  browserHeaders = null;
                  com.Logger.log("Static headers deleted.");
                }
              } else {
                Object[] tmpp = new Object[bF];
                int indx = 0;
                for (int i = 0; i < collect.length; i++) {
                  String[] pair = (String[])collect[i];
                  // The prefix is stripped in place, so the pair stored in the table has the plain
                  // header name. Names of 2 characters or fewer after stripping are skipped.
                  if (pair[0].startsWith("BROWSER_ONLY ")) {
                    pair[0] = pair[0].substring("BROWSER_ONLY ".length());
                    if (pair[0].length() > 2) {
                      tmpp[indx] = collect[i];
                      indx++;
                    }
                  }
                }
                if (indx == 0) {
                  if (browserHeaders != null) {
                    headersHash = "";
                    browserHeaders = null;
                    com.Logger.log("Static browser headers deleted.");
                  }
                } else {
                  if (tmpp.length > indx) {
                    Object[] tmp = new Object[indx];
                    for (int i = 0; i < indx; i++) {
                      tmp[i] = tmpp[i];
                    }
                    tmpp = tmp;
                  }
                  try {
                    String sum = "";
                    for (int i = 0; i < tmpp.length; i++) {
                      String[] pair = (String[])tmpp[i];
                      sum += pair[0] + pair[1];
                    }
                    if (sum.length() > 0) {
                      sum = sum.getBytes().hashCode() + "";
                      if (sum.length() > 0) {
                        headersHash = sum;
                      }
                    }
                  } catch (Exception ea) {}
                  browserHeaders = tmpp;
                  String result = "";
                  for (int i = 0; i < tmpp.length; i++) {
                    String[] arrPart;
                    if ((arrPart = (String[])tmpp[i]) != null) {
                      result += arrPart[0] + ": " + arrPart[1] + "\r\n";
                    }
                  }
                  com.Logger.log("Static headers for browser were set. \r\n" + result + "\r\n");
                }
              }
              if (hF <= 0) {
                if (html5Headers != null) {
                  html5Headers = null;
                  com.Logger.log("Static html5 headers deleted.");
                }
              } else {
                Object[] tmpp = new Object[hF];
                int indx = 0;
                for (int i = 0; i < collect.length; i++) {
                  String[] pair = (String[])collect[i];
                  if (pair[0].startsWith("HTML5_ONLY ")) {
                    pair[0] = pair[0].substring("HTML5_ONLY ".length());
                    if (pair[0].length() > 2) {
                      tmpp[indx] = collect[i];
                      indx++;
                    }
                  }
                }
                if (indx == 0) {
                  if (html5Headers != null) {
                    html5Headers = null;
                    com.Logger.log("Static html5 headers deleted.");
                  }
                } else {
                  if (tmpp.length > indx) {
                    Object[] tmp = new Object[indx];
                    for (int i = 0; i < indx; i++) {
                      tmp[i] = tmpp[i];
                    }
                    tmpp = tmp;
                  }
                  html5Headers = tmpp;
                  String result = "";
                  for (int i = 0; i < tmpp.length; i++) {
                    String[] arrPart;
                    if ((arrPart = (String[])tmpp[i]) != null) {
                      result += arrPart[0] + ": " + arrPart[1] + "\r\n";
                    }
                  }
                  com.Logger.log("Static headers for html5 were set. \r\n" + result + "\r\n");
                }
              }
            }
          } else {
            if (browserHeaders != null) {
              headersHash = "";
              browserHeaders = null;
              com.Logger.log("Static headers deleted.");
            }
            if (html5Headers != null) {
              html5Headers = null;
              com.Logger.log("Static html5 headers deleted.");
            }
          }
        } else {
          if (browserHeaders != null) {
            headersHash = "";
            browserHeaders = null;
            com.Logger.log("Static headers deleted.");
          }
          if (html5Headers != null) {
            html5Headers = null;
            com.Logger.log("Static html5 headers deleted.");
          }
        }
      }
    }
  }
  
  /**
   * Reads the shared count without taking cgiLock.
   */
  public static int getCgiCount() {
    return cgiCount;
  }
  
  /**
   * Runs the CGI gate in order: allowed at all, GET or POST only, Basic authorization, Referer and
   * origin rules, POST size, per-IP counter and global instance cap. Each failure sends its own
   * error page and returns. Only when every step passes is the CgiRunner started on its own thread
   * at minimum priority.
   */
  private static void runCgi(ChannelHandlerContext cname, HttpRequest request,
      boolean allowRunCgi, File file, String finalPath, e that, String path) {
    
    if (!allowRunCgi) {
      sendStatusPage(cname.getChannel(), METHOD_NOT_ALLOWED, request.getMethod().toString());
      return;
    }
    if (request.getMethod() == GET
        || request.getMethod() == POST) {
          
        // Authorization tokens lose trailing '=' and spaces and must then appear as "|token|" in
        // ProxyServer.cgiBasicAuth. Example: "Basic abc==" becomes "abc", which needs "|abc|". A
        // missing or unknown token gets 401 with a realm built from the path.
        String pwdInfo = ProxyServer.cgiBasicAuth;
        if (pwdInfo.length() > 0) {
          String auth = request.headers().get("Authorization");
          String sub = null;
          if (auth != null && auth.startsWith("Basic ")) {
            sub = auth.substring("Basic ".length());
          }
          if (sub != null) {
            while (sub.endsWith("=") || sub.endsWith(" ")) {
              sub = sub.substring(0, sub.length() - 1);
            }
            if (sub.length() > 0) {
              if (pwdInfo.indexOf("|" + sub + "|") < 0) {
                sub = null;
              }
            }
          }
          if (sub == null || sub.length() <= 0) {
            HttpResponse response = new DefaultHttpResponse(
                HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
            response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
            response.headers().add(HttpHeaders.Names.WWW_AUTHENTICATE, "Basic realm=\"" + path + "\"");
            setKeepAlive(response, false);
            response.setContent(ChannelBuffers.copiedBuffer(
                String.format("<!DOCTYPE html>"
                    + "<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" /></head>"
                    + "<body><h1>Authorization Required</h1></body></html>"), CharsetUtil.UTF_8));
            setContentLength(response, response.getContent().readableBytes());
            response.headers().set(EXPIRES, "0");
            try {
              if (cname.getChannel().isOpen()) {
                ChannelUtil.writeMessage(cname.getChannel(), response);
                ChannelUtil.closeAfterFlush(cname.getChannel());
              } else {
                ChannelUtil.closeChannel(cname.getChannel());
              }
            } catch (Exception ex) {
              ChannelUtil.closeChannel(cname.getChannel());
            }
            return;
          }
        }
        
        // With a Referer of at least 8 characters, levels other than 3 require it to start with
        // the http or https URL of the Host. Levels above 1 also require a POST's Origin, with a
        // slash added, to prefix the Referer. Without such a Referer, the request passes only when
        // X-Requested-With or User-Agent contains one of the allowed fragments.
        if (ProxyServer.cgiRefererCheck > 0) {
          String xRequestWith = null;
          String[] arr = null;
          xRequestWith = request.headers().get("Referer");
          if (xRequestWith != null && xRequestWith.length() >= 8) {
            while (xRequestWith.startsWith(" ")) {
              xRequestWith = xRequestWith.substring(1);
            }
            while (xRequestWith.endsWith(" ")) {
              xRequestWith = xRequestWith.substring(0, xRequestWith.length() - 1);
            }
            if (!xRequestWith.endsWith("/")) {
              xRequestWith = xRequestWith + "/";
            }
            if (ProxyServer.cgiRefererCheck != 3) {
              String host = request.headers().get("Host");
              if (host == null || host.length() <= 0) {
                sendStatusPage(cname.getChannel(), FORBIDDEN, "NO CGI HOST");
                String bm = "cgi-bin/ - NO HOST" + "\r\n" + request.toString();
                ChannelPipeline pipeline = cname.getChannel().getPipeline();
                ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
                return;
              }
              while (host.startsWith(" ")) {
                host = host.substring(1);
              }
              while (host.endsWith(" ")) {
                host = host.substring(0, host.length() - 1);
              }
              if (!(xRequestWith.startsWith("https://" + host + "/")
                  || xRequestWith.startsWith("http://" + host + "/"))) {
                sendStatusPage(cname.getChannel(), FORBIDDEN, "NO CGI HOST EQUALITY");
                String bm = "cgi-bin/ - NO HOST EQUALITY" + "\r\n" + request.toString();
                ChannelPipeline pipeline = cname.getChannel().getPipeline();
                ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
                return;
              }
            }
            if (ProxyServer.cgiRefererCheck > 1) {
              if (request.getMethod() == HttpMethod.POST) {
                String xOrigin = request.headers().get("Origin");
                if (xOrigin != null) {
                  if (xOrigin.length() > 0 && !xOrigin.endsWith("/")) {
                    xOrigin = xOrigin + "/";
                  }
                  if (xOrigin.length() > 1) {
                    if (!xRequestWith.startsWith(xOrigin)) {
                      sendStatusPage(cname.getChannel(), FORBIDDEN, "CGI NOT ON SAME ORIGIN");
                      String bm = "cgi-bin/ - NOT ON SAME ORIGIN" + "\r\n" + request.toString();
                      ChannelPipeline pipeline = cname.getChannel().getPipeline();
                      ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
                      return;
                    }
                  }
                }
              }
            }
          } else {
            // Without a Referer, accept only known X-Requested-With or User-Agent values
            arr = ProxyServer.cgiAllowedRequestedWith;
            if (arr != null && (xRequestWith = request.headers().get("X-Requested-With")) != null) {
              int i = 0;
              for (i = 0; i < arr.length; i++) {
                if (xRequestWith.indexOf(arr[i]) >= 0) {
                  break;
                }
              }
              if (i == arr.length) arr = null;
            } else {
              arr = null;
            }
            if (arr == null) {
              arr = ProxyServer.cgiAllowedUserAgents;
              if (arr != null && (xRequestWith = request.headers().get("User-Agent")) != null) {
                int i = 0;
                for (i = 0; i < arr.length; i++) {
                  if (xRequestWith.indexOf(arr[i]) >= 0) {
                    break;
                  }
                }
                if (i == arr.length) arr = null;
              } else {
                arr = null;
              }
            }
            
            if (arr == null) {
              sendError(cname, FORBIDDEN, "NO CGI REFERENCE");
              String bm = "cgi-bin/ - NO REFERENCE" + "\r\n" + request.toString();
              ChannelPipeline pipeline = cname.getChannel().getPipeline();
              ChannelUtil.reportRejected((ProxyPipeline)pipeline, bm);
              return;
            }
          }
        }
        
        // A cgiMaxPostSize of -1 or less turns the limit off. Otherwise a POST whose trimmed
        // Content-Length exceeds it gets 405: with limit 1000 and header 1500 the page shows
        // "(1500:1000)". An unparsable length also gets 405, and a missing header passes.
        long upSize = ProxyServer.cgiMaxPostSize;
        if (request.getMethod() == POST && upSize > -1) {
          String size = null;
          String len = request.headers().get("Content-Length");
          if (len != null) {
            while (len.startsWith(" ")) {
              len = len.substring(1);
            }
            while (len.endsWith(" ")) {
              len = len.substring(0, len.length() - 1);
            }
          }
          if (len != null && len.length() > 0) {
            size = len;
          }
          if (size != null && size.length() > 0) {
            long val = 0;
            try {
              val = Long.parseLong(size);
            } catch (Exception ex) {
              com.Logger.log("Readable CGI size exception");
              sendStatusPage(cname.getChannel(), METHOD_NOT_ALLOWED, request.getMethod().toString());
              return;
            }
            if (val > 0 && val > upSize) {
              com.Logger.log("POST CGI size limit: by header > " + val + " but allowed > " + upSize);
              sendStatusPage(cname.getChannel(), METHOD_NOT_ALLOWED, request.getMethod().toString()
                  + "(" + val + ":" + upSize + ")");
              return;
            }
          }
        }
        
        // A runner from an earlier request that has not stopped is finished before the new one is
        // created, and this is logged.
        if (that.cgiScript != null
            && !that.cgiScript.stopped) {
          try {
            that.cgiScript.finish(null, null);
          } catch (Exception ignore) {}
          com.Logger.log("Previous CGI script was unexpectively open");
        }
        
        String remote = null;
        // The client address for per-IP limits comes only from X-Real-IP, and only when
        // trustRealIpHeader is set; blank values count as absent and skip the per-IP counter.
        if (ProxyServer.trustRealIpHeader) {
          try {
            remote = request.headers().get("X-Real-IP");
            if (remote != null) {
              while (remote.startsWith(" ")) {
                remote = remote.substring(1);
              }
              while (remote.endsWith(" ")) {
                remote = remote.substring(0, remote.length() - 1);
              }
              if (remote.length() <= 0) {
                remote = null;
              }
            }
          } catch (Exception ig) {
            remote = null;
          }
        }
        
        // The closed flag is read again under stateLock, so a script is not launched for a channel
        // that channelClosed has already handled.
        boolean ok_stop = that.closed;
        if (!ok_stop) {
          synchronized(that.stateLock) {
            ok_stop = that.closed;
            if (ok_stop) return;
            that.cgiPending = true;
          }
          if (remote != null && remote.length() > 0) {
            CgiConnectionCounter withoutPool = new CgiConnectionCounter(remote);
            // putIfAbsent makes one counter per address. When acquire returns 0 the map is checked
            // again: an empty slot installs the fresh counter and takes it with acquireFirst, a
            // different counter is retried, and the same counter ends the loop. A result of 2
            // gives 403.
            CgiConnectionCounter alreadyPooled = ProxyServer.cgiCounters.putIfAbsent(remote, withoutPool);
            int checkCode = 0;
            if (alreadyPooled != null) {
              checkCode = alreadyPooled.acquire(cname.getChannel());
              while (checkCode == 0) {
                CgiConnectionCounter anotherReceivedCounter = ProxyServer.cgiCounters.putIfAbsent(remote, withoutPool);
                if (anotherReceivedCounter == null) {
                  checkCode = withoutPool.acquireFirst();
                  break;
                } else if (anotherReceivedCounter == alreadyPooled) {
                  com.Logger.log("Unexpected cgiChannels adding, still equal objects: " + alreadyPooled);
                  break;
                } else {
                  alreadyPooled = anotherReceivedCounter;
                }
                checkCode = alreadyPooled.acquire(cname.getChannel());
              }
            } else {
              checkCode = withoutPool.acquireFirst();
            }
            if (checkCode == 2) {
              sendError(cname, FORBIDDEN, "CGI amount exhausted for IP: " + remote);
              return;
            }
          } else {
            remote = null;
          }
          CgiRunner subThread = new CgiRunner(cname, request, that, file, finalPath, remote);
          boolean countCgi = false;
          try {
            Thread thread = new Thread(subThread, "Handle CGI thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            int max_cgi_instances = ProxyServer.maxCgiInstances;
            // With a positive cap, the count is read once without the lock and checked again under
            // cgiLock before increasing, so two threads cannot both take the last slot. Reaching
            // the cap sends 403 and aborts the runner without starting the thread.
            if (max_cgi_instances > 0) {
              try {
                if (cgiCount >= max_cgi_instances) {
                  boolean ok = false;
                  synchronized(cgiLock) {
                    if (cgiCount >= max_cgi_instances) {
                      ok = true;
                    } else {
                      cgiCount++;
                      countCgi = true;
                    }
                  }
                  if (ok) {
                    try {
                      sendError(cname, FORBIDDEN, "CGI pending amount exhausted: "
                          + max_cgi_instances + " > " + cgiCount);
                    } catch (Exception ex_send) {}
                    subThread.abort(cname, that);
                    com.Logger.log("CGI pending amount exhausted: " + cgiCount);
                    return;
                  }
                } else {
                  synchronized(cgiLock) {
                    cgiCount++;
                    countCgi = true;
                  }
                }
                thread.start();
              } catch (Exception ex) {
                // If starting the thread fails, the slot taken above is given back before the
                // error page is sent and the runner is aborted.
                if (countCgi) {
                  synchronized(cgiLock) {
                    cgiCount--;
                    countCgi = false;
                  }
                }
                try {
                  sendError(cname, FORBIDDEN, "CGI thread exception 20_2");
                } catch (Exception ex_send) {}
                subThread.abort(cname, that);
                com.Logger.log("Thread error20_2: " + ex.getMessage() + " " + ex.toString());
              }
            } else {
              // Without a cap the count is still kept, so getCgiCount reports running scripts.
              synchronized(cgiLock) {
                cgiCount++;
                countCgi = true;
              }
              try {
                thread.start();
              } catch (Exception ex) {
                synchronized(cgiLock) {
                  cgiCount--;
                  countCgi = false;
                }
                try {
                  sendError(cname, FORBIDDEN, "CGI thread exception 20_3");
                } catch (Exception ex_send) {}
                subThread.abort(cname, that);
                com.Logger.log("Thread error20_3: " + ex.getMessage() + " " + ex.toString());
              }
            }
          } catch (Throwable ec) {
            if (countCgi) {
              synchronized(cgiLock) {
                cgiCount--;
              }
            }
            try {
              sendError(cname, FORBIDDEN, "CGI thread exception 20_0");
            } catch (Exception ex_send) {}
            subThread.abort(cname, that);
            com.Logger.log("Thread error20: " + ec.getMessage() + " " + ec.toString());
          }
        }
    } else {
      sendStatusPage(cname.getChannel(), METHOD_NOT_ALLOWED, request.getMethod().toString());
    }
  }
  
  /**
   * Drops the runner reference without taking stateLock and clears the channel attachment, so the
   * next chunk starts from an empty attachment.
   */
  public final void resetChannel(ChannelHandlerContext ctx) {
    cgiScript = null;
    if (ctx != null) {
      try {
        ctx.getChannel().setAttachment(null);
      } catch (Exception ex) {}
    }
  }
  
  public static void sendRedirect(String method, ChannelHandlerContext ctx, String location, String fs) {
    
    HttpResponseStatus mstatus = HttpResponseStatus.FOUND;
    if (method.startsWith("P")) {
      if (method.equals("POST") || method.equals("PUT")) {
        mstatus = HttpResponseStatus.TEMPORARY_REDIRECT;
      }
    }
    HttpResponse response = new DefaultHttpResponse(HTTP_1_1, mstatus);
    response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
    
    if (location == null) {
      location = "./";
    }
    
    if (!location.startsWith("https://")
        && !location.startsWith("http://")
        && fs != null) {
      int cnt = 0;
      String[] arr = location.split("/");
      cnt = arr.length - 2;
      String refBack = "";
      for (int i = 0; i < cnt; i++) {
        refBack += "../";
      }
      if (refBack.length() > 0) {
        location = refBack + location;
      }
    }
    
    try {
      response.headers().set(LOCATION, location);
    } catch (Exception head_ep) {
      location = "https://";
      response.headers().set(LOCATION, location);
    }
    setKeepAlive(response, false);
    response.headers().set("Refresh", "0; URL=" + location);

    response.setContent(ChannelBuffers.copiedBuffer(
        String.format(
          "<!DOCTYPE html>"
          + "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=%s\">"
          + "<title>Moved</title>"
          + "</head>"
          + "<body><h1>Moved</h1></body></html>", escapeHtml(location)),
        CharsetUtil.UTF_8));
    setContentLength(response, response.getContent().readableBytes());
    
    // Serialize the status line and headers (toString starts with a class name line, and uses the
    // platform line separator, so lines are set to CRLF) and append the body
    String result = "";
    int inSep = 0;
    // The body is taken from the buffer's backing array and appended after the blank line ending
    // the headers; the result is written as raw bytes and the channel closes after flush.
    result = response.toString().replaceAll("\r?\n", "\r\n");
    inSep = result.indexOf("\r\n");
    if (inSep >= 0) {
      result = result.substring(inSep + "\r\n".length());
    }
    
    if (!result.endsWith("\r\n"))
      result = result + "\r\n";
    if (!result.endsWith("\r\n\r\n"))
      result = result + "\r\n";
    byte[] forRead = null;
    try {
      forRead = result.getBytes("UTF-8");
    } catch (Exception ec) {}
    try {
      byte[] content = response.getContent().array();
      int cl = response.getContent().readableBytes();
      if (cl > 0) {
        byte[] tt = new byte[forRead.length + cl];
        System.arraycopy(forRead, 0, tt, 0, forRead.length);
        System.arraycopy(content, 0, tt, forRead.length, cl);
        forRead = tt;
      }
    } catch (Exception exc) {}
    ChannelBuffer beforeBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, forRead);
    
    Channel channel = ctx.getChannel();
    if (channel.isOpen()) {
      ChannelUtil.writeMessage(channel, beforeBuffer);
      ChannelUtil.closeAfterFlush(channel);
    } else {
      ChannelUtil.closeChannel(channel);
    }
  }

  /**
   * Sends the status page on the context's channel; sendStatusPage writes it and closes after
   * flush.
   */
  public static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status, String errorPage) {
    sendStatusPage(ctx.getChannel(), status, errorPage);
  }
  
  /**
   * Does nothing for a null channel.
   */
  public static void sendForbidden(Channel channel, String errorPage) {
    if (channel != null) {
      sendStatusPage(channel, HttpResponseStatus.FORBIDDEN, errorPage);
    }
  }

  /**
   * Messages containing "1 /w0" only close the channel after flush, with no page. 500s (other than
   * the bare message "5") and 412s are logged. For 405 the detail is hidden unless
   * showErrorDetails is set; other statuses always show it. Angle brackets and their %3C/%3E forms
   * are rewritten to placeholder text so the echoed message in the pre block holds none of them.
   */
  private static void sendStatusPage(Channel channel, HttpResponseStatus status, String errorPage) {
    if (errorPage.indexOf("1 /w0") >= 0) {
      if (channel.isOpen() || channel.isConnected()) {
        ChannelUtil.closeAfterFlush(channel);
      }
      return;
    }
          
    if ((INTERNAL_SERVER_ERROR == status && !errorPage.equals("5"))
        || PRECONDITION_FAILED == status) {
      com.Logger.log(status + " " + errorPage);
    }
    
    String errorMessage = "";
    if (status == METHOD_NOT_ALLOWED && !ProxyServer.showErrorDetails) {
      errorMessage = "";
    } else {
      errorMessage = errorPage;
      if (errorMessage.indexOf("<") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "<", "%_3_C");
      if (errorMessage.indexOf("%3C") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3C", "%-3-C");
      if (errorMessage.indexOf("%3c") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3c", "%-3-c");
      if (errorMessage.indexOf(">") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, ">", "%_3_E");
      if (errorMessage.indexOf("%3E") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3E", "%-3-E");
      if (errorMessage.indexOf("%3e") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3e", "%-3-e");
    }
    HttpResponse response = new DefaultHttpResponse(HTTP_1_1, status);
    response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
    // The page sets a status variable and runs the text from loadInjectedScript inside forLoad
    // when the body loads; an empty script gives an empty function.
    final String cs = 
      "<!DOCTYPE html>"
        + "<html><head>"
        + "\r\n<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />"
        + "\r\n<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />"
        + "\r\n<meta http-equiv=\"pragma\" content=\"no-cache\" />"
        + "\r\n<script type=\"text/javascript\">"
        + "\r\nvar status = \"" + status.getCode() + "\";"
        + "\r\nvar forLoad = function() {"
        + "\r\n" + loadInjectedScript()
        + "\r\n" + "};" + "\r\n"
        + "</script>"
        + "</head>"
        + "<body onload=\"window.forLoad();\">Failure HSF: " + status + "\r\n<pre>" + errorMessage + "</pre></body></html>";
    response.setContent(ChannelBuffers.copiedBuffer(cs, CharsetUtil.UTF_8));
    setKeepAlive(response, false);
    setContentLength(response, response.getContent().readableBytes());
    response.headers().set(EXPIRES, "0");
    
    try {
      if (channel.isOpen()) {
        ChannelUtil.writeMessage(channel, response);
        ChannelUtil.closeAfterFlush(channel);
      } else {
        ChannelUtil.closeChannel(channel);
      }
    } catch (Exception ex) {
      ChannelUtil.closeChannel(channel);
    }
  }

  /**
   * Details are shown only when showErrorDetails is set, with the same bracket rewriting as
   * sendStatusPage. Unlike that page, this 404 honours keep-alive, completing the request on the
   * pipeline before writing instead of closing.
   */
  private static void sendNotFound(ChannelHandlerContext ctx, String errorMessage, HttpRequest request, long start) {
    if (ProxyServer.showErrorDetails) {
      if (errorMessage.indexOf("<") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "<", "%_3_C");
      if (errorMessage.indexOf("%3C") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3C", "%-3-C");
      if (errorMessage.indexOf("%3c") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3c", "%-3-c");
      if (errorMessage.indexOf(">") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, ">", "%_3_E");
      if (errorMessage.indexOf("%3E") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3E", "%-3-E");
      if (errorMessage.indexOf("%3e") >= 0)
        errorMessage = ChannelUtil.replaceAll(
            errorMessage, "%3e", "%-3-e");
    } else {
      errorMessage = "";
    }
    
    boolean keepAlive = ChannelUtil.isKeepAlive(request);
    HttpResponse response = new DefaultHttpResponse(
        HTTP_1_1, NOT_FOUND);
    ChannelUtil.prepareHttpResponse(request, ctx, response);
    response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
    setKeepAlive(response, keepAlive);
    final String fcs =
        "<!DOCTYPE html>"
          + "<html><head>"
          + "\r\n<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />"
          + "\r\n<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />"
          + "\r\n<meta http-equiv=\"pragma\" content=\"no-cache\" />"
          + "\r\n<script type=\"text/javascript\">"
          + "\r\nvar status = \"" + NOT_FOUND.getCode() + "\";"
          + "\r\nvar forLoad = function() {"
          + "\r\n" + loadInjectedScript()
          + "\r\n" + "};" + "\r\n"
          + "</script>"
          + "</head>"
          + "<body onload=\"window.forLoad();\">Failure: 404" + "\r\n<pre>" + errorMessage + "</pre></body></html>";
    response.setContent(ChannelBuffers.copiedBuffer(fcs, CharsetUtil.UTF_8));
    setContentLength(response, response.getContent().readableBytes());
    response.headers().set(EXPIRES, "0");

    try {
      if (ctx.getChannel().isOpen()) {
        if (!keepAlive) {
          ChannelUtil.writeMessage(ctx.getChannel(), response);
          ChannelUtil.closeAfterFlush(ctx.getChannel());
        } else {
          RequestPipeline rpipe = (RequestPipeline)ctx.getChannel().getPipeline();
          rpipe.completeRequest(ctx.getChannel(), start);
          ChannelUtil.writeMessage(ctx.getChannel(), response);
        }
      } else {
        ChannelUtil.closeChannel(ctx.getChannel());
      }
    } catch (Exception ctxe) {
      ChannelUtil.closeChannel(ctx.getChannel());
    }
  }
  
  /**
   * Builds a 500 page naming the target host and port, preceded by partial, and writes it as raw
   * bytes in the same way as sendRedirect, closing after flush.
   */
  public static void sendServerUnavailable(Channel channel, String targetHostname, int targetPort, String partial) {
    
    HttpResponse response = new DefaultHttpResponse(
        HTTP_1_1, INTERNAL_SERVER_ERROR);
    response.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
    
    setKeepAlive(response, false);
    final String fcs =
        "<!DOCTYPE html>"
          + "<html><head>"
          + "\r\n<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />"
          + "\r\n<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />"
          + "\r\n<meta http-equiv=\"pragma\" content=\"no-cache\" />"
          + "\r\n<title>SERVER NOT AVAILABLE</title><script type=\"text/javascript\">"
          + "\r\nvar status = \"" + INTERNAL_SERVER_ERROR.getCode() + "\";"
          + "\r\nvar forLoad = function() {"
          + "\r\n" + loadInjectedScript()
          + "\r\n" + "};" + "\r\n"
          + "</script>"
          + "</head>"
          + "<body onload=\"window.forLoad();\"><h1>" + partial + "TARGET SERVER NOT AVAILABLE" + "<br />&nbsp;&nbsp;&nbsp;"
          + targetHostname + ":" + targetPort + "</h1></body></html>";
    response.setContent(ChannelBuffers.copiedBuffer(fcs, CharsetUtil.UTF_8));
    setContentLength(response, response.getContent().readableBytes());
    
    String result = "";
    int inSep = 0;
    result = response.toString().replaceAll("\r?\n", "\r\n");
    inSep = result.indexOf("\r\n");
    if (inSep >= 0) {
      result = result.substring(inSep + "\r\n".length());
    }
    if (!result.endsWith("\r\n"))
      result = result + "\r\n";
    if (!result.endsWith("\r\n\r\n"))
      result = result + "\r\n";
    byte[] forRead = null;
    try {
      forRead = result.getBytes("UTF-8");
    } catch (Exception ec) {}
    try {
      byte[] content = response.getContent().array();
      int cl = response.getContent().readableBytes();
      if (cl > 0) {
        byte[] tt = new byte[forRead.length + cl];
        System.arraycopy(forRead, 0, tt, 0, forRead.length);
        System.arraycopy(content, 0, tt, forRead.length, cl);
        forRead = tt;
      }
    } catch (Exception exc) {}
    ChannelBuffer beforeBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, forRead);
    
    try {
      if (channel.isOpen()) {
        ChannelUtil.writeMessage(channel, beforeBuffer);
        ChannelUtil.closeAfterFlush(channel);
      } else {
        ChannelUtil.closeChannel(channel);
      }
    } catch (Exception ctxe) {
      ChannelUtil.closeChannel(channel);
    }
  }
  
  /**
   * Returns the script inserted into error pages, reloading it when the file changes.
   */
  private static String loadInjectedScript() {
    File file = new File(c_2.scriptPath);
    if (file.exists() && file.length() >= 1L) {
      long modifiedTime = file.lastModified();
      if (modifiedTime != cachedModified) {
        String tmp = ChannelUtil.readFile(c_2.scriptPath);
        if (tmp.startsWith(ChannelUtil.utf8Bom)) {
          tmp = ChannelUtil.readFileUtf8(c_2.scriptPath);
          while (tmp.startsWith(ChannelUtil.utf8Bom)) {
            tmp = tmp.substring(3);
          }
          // After decoding as UTF-8, a leading U+FEFF character may remain and is removed as well.
          while (tmp.length() > 0 && (char)tmp.charAt(0) == (char)0xFEFF) {
            tmp = tmp.substring(1);
          }
        } else if (tmp.startsWith(ChannelUtil.utf16Bom)) {
          tmp = ChannelUtil.readFileUtf16(c_2.scriptPath);
          while (tmp.startsWith(ChannelUtil.utf16Bom)) {
            tmp = tmp.substring(2);
          }
        } else {
          char chr = 0;
          while (tmp.length() > 0 && ((chr = tmp.charAt(0)) < (char)0x20 || chr > (char)0x7e)) {
            tmp = tmp.substring(1);
          }
        }
        // The time is compared again under the lock, so when two threads read the file together
        // only one result is stored and both return the stored text.
        synchronized(contentLock) {
          if (modifiedTime != cachedModified) {
            cachedModified = modifiedTime;
            cachedContent = tmp;
          }
          tmp = cachedContent;
        }
        return tmp;
      }
      return cachedContent;
    }
    return "";
  }
  
  /**
   * Takes the channel from ctx when none is given and defaults the type to UTF-8 HTML. It adds
   * no-cache headers and writes headers and body as raw bytes before closing after flush. The
   * header block is trimmed of trailing line breaks and then gets exactly one blank line.
   */
  public static void sendHtml(Channel channel, String html, ChannelHandlerContext ctx, String contentType) {
    
    if (channel == null) {
      if (ctx != null) {
        channel = ctx.getChannel();
      }
    }
    if (contentType == null || contentType.length() <= 0) {
      contentType = "text/html; charset=UTF-8";
    }
    HttpResponse response = new DefaultHttpResponse(
        HTTP_1_1, HttpResponseStatus.OK);
    response.headers()
        .set(HttpHeaders.Names.CONTENT_TYPE, contentType);
    setCacheHeaders(response, 0, ProxyServer.noCacheControl);
    setKeepAlive(response, false);
    // HSTS is added only when a header value is configured, not disabled, and the channel shows
    // SSL through sslMode, sslFlag or an SslHandler. The pipeline is cast to CgiPipeline
    // unconditionally, so this path needs a channel whose pipeline is one.
    if (ProxyServer.hstsHeader.length() > 0 && !ProxyServer.hstsDisabled) {
      CgiPipeline cgiPipe = (CgiPipeline)channel.getPipeline();
      boolean addHsts = false;
      if (cgiPipe.sslMode > 0) {
        addHsts = true;
      } else if (channel.getPipeline() instanceof ProxyPipeline
          && ((ProxyPipeline)channel.getPipeline()).sslFlag > 0) {
        addHsts = true;
      } else {
        if (channel.getPipeline().get(SslHandler.class) != null) {
          addHsts = true;
        }
      }
      if (addHsts) {
        response.headers().set("Strict-Transport-Security", ProxyServer.hstsHeader);
      }
    }
    response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
    setContentLength(response, response.getContent().readableBytes());
    String result = "";
    int inSep = 0;
    result = response.toString().replaceAll("\r?\n", "\r\n");
    inSep = result.indexOf("\r\n");
    if (inSep >= 0) {
      result = result.substring(inSep + "\r\n".length());
      while (result.startsWith("\r") || result.startsWith("\n")) {
        result = result.substring(1);
      }
    }
    while (result.endsWith("\r") || result.endsWith("\n")) {
      result = result.substring(0, result.length() - 1);
    }
    result = result + "\r\n\r\n";
    byte[] forRead = null;
    try {
      forRead = result.getBytes("UTF-8");
    } catch (Exception ec) {
      forRead = result.getBytes();
    }
    try {
      byte[] content = response.getContent().array();
      int cl = response.getContent().readableBytes();
      if (cl > 0) {
        byte[] tt = new byte[forRead.length + cl];
        System.arraycopy(forRead, 0, tt, 0, forRead.length);
        System.arraycopy(content, 0, tt, forRead.length, cl);
        forRead = tt;
      }
    } catch (Exception exc) {}
    ChannelBuffer beforeBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, forRead);
    if (channel.isOpen()) {
      ChannelUtil.writeMessage(channel, beforeBuffer);
      ChannelUtil.closeAfterFlush(channel);
    } else {
      ChannelUtil.closeChannel(channel);
    }
  }

  @Override
  public final Channel offerIdleChannel(ChannelHandlerContext ctx, int impact, boolean vector) {
    if (cgiScript != null) {
      try {
        cgiScript.signalReader();
      } catch (Exception ex) {}
    }
    return null;
  }

  @Override
  public final Channel takeIdleChannel(ChannelHandlerContext ctx, int impact, boolean vector) {
    return null;
  }
  
  /**
   * Replaces the listed characters with entities; a null input gives an empty string. Each loop
   * finishes after one pass because the replacements contain none of the characters searched for.
   */
  private static String escapeHtml(String str) {
    
    if (str == null) {
      return "";
    }
    
    while (str.indexOf("<") >= 0) {
      str = str.replace("<", "&lt;");
    }
    while (str.indexOf(">") >= 0) {
      str = str.replaceAll(">", "&gt;");
    }
    while (str.indexOf("\"") >= 0) {
      str = str.replaceAll("\"", "&quot;");
    }
    while (str.indexOf("'") >= 0) {
      str = str.replaceAll("'", "&apos;");
    }
    while (str.indexOf("\u00c2\u00b4") >= 0) {
      str = str.replaceAll("\u00c2\u00b4", "&#769;");
    }
    while (str.indexOf("`") >= 0) {
      str = str.replaceAll("`", "&#768;");
    }
    return str;
  }
      
  /**
   * Closes the file when it is not null and ignores any exception from close.
   */
  public static void closeQuietly(RandomAccessFile raf) {
    if (raf != null) {
      try {
        raf.close();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Wraps the buffer as one HTTP chunk (hex size line, data, CRLF) when chunked.
   */
  public static ChannelBuffer toChunkBuffer(ChannelBuffer buffer, boolean chunked) {
    // Example: 26 readable bytes become "1a\r\n", the data, then "\r\n". The size line and buffers
    // are wrapped, not copied.
    if (chunked) {
      ChannelBuffer sized = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{ChannelBuffers.copiedBuffer(
          Integer.toHexString(buffer.readableBytes()) + "\r\n", CharsetUtil.UTF_8), buffer});
      return ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{sized, crlfBuffer});
    }
    return buffer;
  }

  /**
   * Wraps the text as one HTTP chunk (hex size line, data, CRLF) when chunked.
   */
  public static String toChunkString(String text, boolean chunked) {
    // The size is the character count of text in hex: "hello" becomes "5\r\nhello\r\n".
    if (chunked) {
      return Integer.toHexString(text.length()) + "\r\n" + text + "\r\n";
    }
    return text;
  }
  
}
