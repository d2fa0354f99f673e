package app.clipboard;

import com.selranex.socketjw.Session;
import com.selranex.socketjw.AbstractSession;
import com.selranex.socketjw.ClipInsert;
import com.selranex.socketjw.ProxyServer;

import app.imaging.RdpSession;

public final class ClipImageTask implements Runnable
{
  private Session       socket     = null;
  private DibHandler    source;

  private BrowserConnection state;
  private Object        params;

  public ClipImageTask(Session socket, DibHandler source, BrowserConnection state, Object params)
  {
    this.socket = socket;
    this.source = source;
    this.state = state;
    this.params = params;
  }

  @Override
  public final void run()
  {
    // The data is read before any lock is taken.
    byte[] dibData = this.source.exchangeData(null);
    try {
      if (this.state.requestPending) {
        try {
          synchronized (this.state.requestLock) {
            if (this.state.requestPending) {
              this.state.requestPending = false;
              // A waiting request is answered with an empty response, because the image is sent by
              // script, not through state.response.
              this.state.response = ("");
              try {
                this.state.requestLock.notifyAll();
              } catch (Exception ignored) {
              }
            }
          }
        }
        catch (Exception ignored) {
        }
      }
      if ((dibData != null)) {
        String encoded = com.selranex.socketjw.codec.Base64.encode(dibData);
        if (encoded.length() > 0) {
          if (encoded.length() <= 24000) {
            synchronized (this.state.imageParts)
            {
              this.state.imageParts.clear();
            }
            ((RdpSession)this.socket.getAttachment()).session.browser.runScript("W.newGsetImage(\"data:image/png;base64," + encoded + "\");W.GsetPartImage(true, \"\", \"\");", false);
          } else {
            // Send the image in parts of 24000 characters
            String partId = ProxyServer.generateRandomId();
            synchronized (this.state.imageParts)
            {
              this.state.imageParts.clear();
              // Over 24000 characters the image is queued in parts: the first is flagged true with
              // the data URL prefix, middle parts false, and the last 0. Only the empty start call
              // is posted now.
              this.state.imageParts.add("W.GsetPartImage(true, \"" + partId + "\", \"data:image/png;base64," + encoded.substring(0, 24000) + "\");");
              String rest = encoded.substring(24000);
              while (!(rest.length() <= 24000)) {
                this.state.imageParts.add("W.GsetPartImage(false, \"" + partId + "\", \"" + rest.substring(0, 24000) + "\");");
                
                rest = rest.substring(24000);
              }
              this.state.imageParts.add("W.GsetPartImage(0, \"" + partId + "\", \"" + rest + "\");");
            }
            
            ((RdpSession)this.socket.getAttachment()).session.browser.runScript("W.GsetPartImage(true, \"\", \"\");", false);
            ((AbstractSession)this.socket).enqueue(new ClipInsert(1));
          }
        }
      }
    } catch (Exception ignored) {
    }
    // References are cleared so the finished task keeps nothing alive.
    this.socket = null;
    this.source = null;
    this.state = null;
    this.params = null;
  }
}
