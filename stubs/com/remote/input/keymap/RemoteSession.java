// Stand-in for the VNC viewer library that the program loads (its browser-side viewer). Own code
// written from the callers in com.evvimex.client.VncSession and RequestParams, with only the
// members they use.
package com.remote.input.keymap;

import com.Logger;
import com.evvimex.client.VncSession;
import com.selranex.socketjw.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The viewer as the browser sees it. Scripts for the browser go out through the owner's browser
 * session, in order; the screen is drawn with the same tile call as the RDP path, W.Cset(x, y, w,
 * h, 'base64 PNG', ''), in tiles of at most 256 by 256 pixels. Key and pointer input from the
 * browser is handed to the RFB connection.
 */
public final class RemoteSession {
   private static final int TILE = 256;

   private final VncSession owner;
   private final StringBuilder queued = new StringBuilder();
   private final Object waitLock = new Object();
   private boolean woken = false;
   private volatile boolean closed = false;
   private volatile ProtocolConnection protocol = null;

   public RemoteSession(VncSession owner) {
      this.owner = owner;
   }

   void attach(ProtocolConnection protocol) {
      this.protocol = protocol;
   }

   /**
    * Sends script to the browser, after any scripts held back; while the owner has no browser
    * session, the script is held back instead.
    */
   public void queueOrFlush(String script) {
      synchronized (this.queued) {
         if (this.closed) {
            return;
         }

         Session browser = this.owner.connection;
         if (browser == null) {
            this.queued.append(script);
            return;
         }

         if (this.queued.length() > 0) {
            script = this.queued.append(script).toString();
            this.queued.setLength(0);
         }

         browser.sendScript(script, false);
      }
   }

   /**
    * Stops output to the browser and closes the connection to the VNC server.
    */
   public void close() {
      this.closed = true;
      ProtocolConnection p = this.protocol;
      if (p != null) {
         p.close();
      }

      wakeWaiters();
   }

   /**
    * Sends the screen layout again and has the server send the whole screen.
    */
   public void resendState() {
      ProtocolConnection p = this.protocol;
      if (p != null) {
         p.resendState();
      }
   }

   /**
    * The browser can take more output: the wait between screen updates ends now.
    */
   public void wakeWaiters() {
      synchronized (this.waitLock) {
         this.woken = true;
         this.waitLock.notifyAll();
      }
   }

   /**
    * Waits up to millis for wakeWaiters, unless it was called since the last wait.
    */
   void awaitBrowser(long millis) {
      synchronized (this.waitLock) {
         if (!this.woken && !this.closed) {
            try {
               this.waitLock.wait(millis);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }

         this.woken = false;
      }
   }

   /**
    * A key pressed (down) or released in the browser, as an X11 keysym.
    */
   public void keyEvent(int keysym, boolean down) {
      ProtocolConnection p = this.protocol;
      if (p != null) {
         try {
            p.keyEvent(keysym, down);
         } catch (IOException e) {
            Logger.log("VNC key event failed: " + e.getMessage(), this.owner.getSocketHandler());
         }
      }
   }

   /**
    * The pointer at x, y of the remote screen with the buttons in buttonMask (bit 0 left, 1 middle,
    * 2 right, 3 and 4 wheel up and down).
    */
   public void pointerEvent(int x, int y, int buttonMask) {
      ProtocolConnection p = this.protocol;
      if (p != null) {
         try {
            p.pointerEvent(x, y, buttonMask);
         } catch (IOException e) {
            Logger.log("VNC pointer event failed: " + e.getMessage(), this.owner.getSocketHandler());
         }
      }
   }

   /**
    * The script that sets up the browser's screen of width by height for tile output.
    */
   static String screenScript(int width, int height) {
      return "W.setNative(false, 24);W.resizeScreen(0,0," + width + "," + height + ",0," + width + "," + height + ",0,0," + width + "," + height + ",100,100,100,0);";
   }

   /**
    * Sends the given regions {x, y, w, h} of frame to the browser as PNG tiles, all in one script.
    */
   void drawRegions(BufferedImage frame, List<int[]> regions) throws IOException {
      StringBuilder script = new StringBuilder();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      for (int[] r : regions) {
         for (int ty = r[1]; ty < r[1] + r[3]; ty += TILE) {
            int th = Math.min(TILE, r[1] + r[3] - ty);
            for (int tx = r[0]; tx < r[0] + r[2]; tx += TILE) {
               int tw = Math.min(TILE, r[0] + r[2] - tx);
               png.reset();
               ImageIO.write(frame.getSubimage(tx, ty, tw, th), "png", png);
               script.append("W.Cset(").append(tx).append(",").append(ty).append(",").append(tw).append(",").append(th);
               script.append(",'").append(Base64.getEncoder().encodeToString(png.toByteArray())).append("','');");
            }
         }
      }

      if (script.length() > 0) {
         queueOrFlush(script.toString());
      }
   }

   /**
    * Hands clipboard text from the server to the browser, as the RDP clipboard does: Base64 of
    * its UTF-8 bytes in W.Gset. Text longer than one part (24000 characters) is not sent.
    */
   void clipboardText(String text) {
      String encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
      if (encoded.length() <= 24000) {
         queueOrFlush("W.Gset(\"" + encoded + "\", false, 0, true);W.GsetPartText(true, \"\", \"\");");
      } else {
         Logger.log("VNC clipboard text too long for the browser: " + text.length(), this.owner.getSocketHandler());
      }
   }
}
