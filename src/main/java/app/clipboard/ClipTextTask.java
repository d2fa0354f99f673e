package app.clipboard;

import com.selranex.socketjw.Session;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.ClipInsert;
import com.selranex.socketjw.ProxyServer;

import app.imaging.RdpSession;

public final class ClipTextTask implements Runnable
{
  private Session           socket     = null;
  private TextHandler       textSource;
  private UnicodeHandler    byteSource;
  private boolean           binary     = false;

  private BrowserConnection state;
  private Object            params;

  public ClipTextTask(Session socket, TextHandler source, boolean binary, BrowserConnection state, Object params)
  {
    this.socket = socket;
    this.textSource = source;
    this.byteSource = null;
    this.binary = binary;
    this.state = state;
    this.params = params;
  }

  /**
   * A UTF-16LE byte source always sets binary to true, whatever is passed.
   */
  public ClipTextTask(Session socket, UnicodeHandler source, boolean binary, BrowserConnection state, Object params)
  {
    this.socket = socket;
    this.byteSource = source;
    this.textSource = null;
    this.binary = true;
    this.state = state;
    this.params = params;
  }

  @Override
  public final void run()
  {
    // Stage 1. Get clipboard data and encode it as Base64 of UTF-8
    String text = "";
    try
    {
      // Holding clipLock for the whole run means clipboard tasks sharing one BrowserConnection run
      // one at a time.
      synchronized (state.clipLock) {
        // A browser request is waiting, so the text goes back through state.response rather than
        // through a script.
        if (state.requestPending) {
          if (byteSource != null) {
            byte[] data = byteSource.exchangeData(null);
            if ((data != null) && (data.length > 0)) {
              data = new String(data, "UTF-16LE").getBytes("UTF-8");
              text = com.selranex.socketjw.codec.Base64.encode(data);
            }
          } else {
            String textdata = textSource.exchangeData(null);
            if ((textdata != null) && (textdata.length() > 0)) {
              text = com.selranex.socketjw.codec.Base64.encode(textdata.getBytes("UTF-8"));
            }
            textSource = null;
          }

          // Set when the text equals the last known clipboard text
          boolean stage3 = false;
          if (text.length() > 0) {
            synchronized (state.lastTextLock) {
              if (state.lastText.length() > 0) {
                // The first character of lastText is a marker and the text follows it. Equal text
                // after the marker means the clipboard has not changed since it was last sent.
                if ((state.lastText.length() == text.length() + 1) && (state.lastText.startsWith(text, 1))) {
                  stage3 = true;
                } else {
                  state.lastText = state.lastText.charAt(0) + text;
                }
              } else {
                state.lastText = "2" + text;
              }
            }
            // When the text is unchanged, the source is read again after a wait in case fresher
            // data arrives. Only one task waits on byteSource.waitLock; any other task sleeps 600 ms
            // instead.
            if ((byteSource != null) && (stage3)) {
              boolean run = false;
              if (!byteSource.waiting) {
                synchronized (byteSource.waitLock) {
                  // Checked again under the lock, because another task may have set waiting
                  // between the first check and taking the lock.
                  if (!byteSource.waiting) {
                    byteSource.waiting = true;
                    run = true;
                    try {
                      byteSource.waitLock.wait(500L);
                    } catch (Exception ignored) {
                    }
                    byteSource.waiting = false;
                  }
                }
              }
              if (!run) {
                Object deferred = new Object();
                try {
                  synchronized (deferred) {
                    deferred.wait(600L);
                  }
                } catch (Exception ignored) {
                }
              }
              byte[] data = byteSource.exchangeData(null);
              if ((data != null) && (data.length > 0)) {
                data = new String(data, "UTF-16LE").getBytes("UTF-8");
                String encoded = com.selranex.socketjw.codec.Base64.encode(data);
                if (encoded.length() > 0) {
                  text = encoded;
                  stage3 = false;
                  synchronized (state.lastTextLock) {
                    if (state.lastText.length() > 0) {
                      state.lastText = (state.lastText.charAt(0) + text);
                    } else {
                      state.lastText = ("2" + text);
                    }
                  }
                }
              }
            }
          }
          // The source is dropped after use, so it is not read twice.
          byteSource = null;
          boolean isDelayed = false;
          try {
            synchronized (state.requestLock) {
              if (state.requestPending) {
                // Clearing the flag and notifying under requestLock wakes whoever is waiting for
                // state.response.
                state.requestPending = false;
                if (text.length() > 0) {
                  state.response = ("CLIP_PILCT" + text);
                }
                try {
                  state.requestLock.notifyAll();
                } catch (Exception ignored) {
                }
              } else {
                // The request was cleared while the data was being read, so the text is pushed to
                // the browser by script instead.
                isDelayed = true;
              }
            }
            if ((isDelayed) && (text.length() > 0)) {
              if ((!stage3)) {
                long retryCount = 0L;
                if ((params instanceof long[])) {
                  long[] p = (long[])params;
                  // Any retry value other than 1 is sent as 0.
                  retryCount = p[0];
                  if (retryCount != 1L) {
                    retryCount = 0L;
                  }
                }
                if (text.length() <= 24000) {
                  synchronized (state.textParts)
                  {
                    state.textParts.clear();
                  }
                  ((RdpSession)this.socket.getAttachment()).session.browser.sendScript("W.Gset(\"" + text + "\", false, " + retryCount + ", true);W.GsetPartText(true, \"\", \"\");");
                } else {
                  // Send the text in parts of 24000 characters
                  String partId = ProxyServer.generateRandomId();
                  synchronized (state.textParts)
                  {
                    state.textParts.clear();
                    // Text over 24000 characters is split into parts. The first part is flagged
                    // true, middle parts false, and the last carries the retry count. 50000
                    // characters become 24000 + 24000 + 2000. The parts stay queued in textParts,
                    // and only the empty start call is sent now.
                    state.textParts.add("W.GsetPartText(true, \"" + partId + "\", \"" + text.substring(0, 24000) + "\");");
                    String rest = text.substring(24000);
                    while (!(rest.length() <= 24000)) {
                      state.textParts.add("W.GsetPartText(false, \"" + partId + "\", \"" + rest.substring(0, 24000) + "\");");
                      
                      rest = rest.substring(24000);
                    }
                    state.textParts.add("W.GsetPartText(" + retryCount + ", \"" + partId + "\", \"" + rest + "\");");
                  }
                  
                  ((RdpSession)this.socket.getAttachment()).session.browser.sendScript("W.GsetPartText(true, \"\", \"\");");
                  ((AbstractSession)this.socket).enqueue(new ClipInsert(0));
                }
              }
            }
          } catch (Exception ignored) {
          }
        } else {
          int length = 0;
          byte[] utf16LE = null;
          String txtDI = null;
          if (byteSource != null) {
            byte[] data = byteSource.exchangeData(null);
            if (data != null) {
              length = data.length;
              utf16LE = data;
            }
            byteSource = null;
          } else {
            String textdata = textSource.exchangeData(null);
            if (textdata != null) {
              // Length is counted in UTF-16 bytes, two per char, so it can be compared with the
              // byte-array case.
              length = textdata.length() * 2;
              txtDI = textdata;
            }
            textSource = null;
          }
          boolean allow = false;
          long writeRetryCount = 0L;
          if ((params instanceof long[]))
          {
            long[] p = (long[])params;
            writeRetryCount = p[0];
            // allow bypasses the length limit. A maxClipboardLength of -1 also removes the limit.
            if ((writeRetryCount == 1L) || (writeRetryCount == -1L) || ((ProxyServer.quickClipboard) && (p[1] < 1000L))) {
              allow = true;
            }
            if (writeRetryCount != 1L)
              writeRetryCount = 0L;
          }
          else if ((ProxyServer.quickClipboard) && (state.interval < 1000L))
          {
            allow = true;
          }
          if ((allow) || (ProxyServer.maxClipboardLength == -1) || ((length > 0) && (length < ProxyServer.maxClipboardLength))) {
            if (utf16LE != null) {
              if (utf16LE.length > 0) {
                utf16LE = new String(utf16LE, "UTF-16LE").getBytes("UTF-8");
                text = com.selranex.socketjw.codec.Base64.encode(utf16LE);
              }
            } else if (txtDI.length() > 0) {
              text = com.selranex.socketjw.codec.Base64.encode(txtDI.getBytes("UTF-8"));
            }
            if (text.length() > 0) {
              synchronized (state.lastTextLock) {
                if (state.lastText.length() > 0) {
                  state.lastText = (state.lastText.charAt(0) + text);
                } else {
                  state.lastText = ("2" + text);
                }
              }
              if (text.length() <= 24000) {
                synchronized (state.textParts)
                {
                  state.textParts.clear();
                }
                ((RdpSession)this.socket.getAttachment()).session.browser.sendScript("W.Gset(\"" + text + "\", false, " + writeRetryCount + ", true);W.GsetPartText(true, \"\", \"\");");
              } else {
                // Send the text in parts of 24000 characters
                String partId = ProxyServer.generateRandomId();
                synchronized (state.textParts)
                {
                  state.textParts.clear();
                  state.textParts.add("W.GsetPartText(true, \"" + partId + "\", \"" + text.substring(0, 24000) + "\");");
                  String rest = text.substring(24000);
                  while (!(rest.length() <= 24000)) {
                    state.textParts.add("W.GsetPartText(false, \"" + partId + "\", \"" + rest.substring(0, 24000) + "\");");
                    
                    rest = rest.substring(24000);
                  }
                  state.textParts.add("W.GsetPartText(" + writeRetryCount + ", \"" + partId + "\", \"" + rest + "\");");
                }
                
                ((RdpSession)this.socket.getAttachment()).session.browser.sendScript("W.GsetPartText(true, \"\", \"\");");
                ((AbstractSession)this.socket).enqueue(new ClipInsert(0));
              }
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
    // References are cleared so the finished task holds neither the session nor the sources.
    this.socket = null;
    this.state = null;
    this.textSource = null;
    this.byteSource = null;
    this.params = null;
  }
}
