// Stand-in for the VNC viewer library that the program loads (its RFB protocol client). Own code
// written from the callers in com.evvimex.client.VncSession, with only the members they use.
package com.remote.input.keymap;

import com.evvimex.client.ConnectionConfig;
import com.evvimex.client.EventHandler;
import com.evvimex.client.VncSession;
import com.evvimex.client.core.AuthState;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One RFB connection (RFC 6143) to a VNC server: protocol 3.3, 3.7 or 3.8, security None or VNC
 * authentication, 32-bit true colour, encodings ZRLE, CopyRect and Raw plus the DesktopSize
 * pseudo-encoding. It keeps a copy of the remote screen and hands every update to the viewer's
 * RemoteSession, which draws it in the browser. Runs on its own thread until the server ends the
 * connection or close is called.
 */
public final class ProtocolConnection implements Runnable {
   private static final int ENC_RAW = 0;
   private static final int ENC_COPYRECT = 1;
   private static final int ENC_ZRLE = 16;
   private static final int ENC_DESKTOPSIZE = -223;
   private static final int ENC_COMPRESSLEVEL0 = -256;

   /** Milliseconds the connection waits for the browser between two screen updates at most. */
   private static final long UPDATE_PAUSE = 40L;

   public AuthState authState = new AuthState();

   private final ConnectionParamsModel model;
   private final String password;
   private final ViewerOptions options;
   private final ConnectionConfig config;
   private final EventHandler events;
   private final VncSession owner;
   private final RemoteSession remote;

   private final Object writeLock = new Object();
   private volatile Socket socket = null;
   private DataInputStream in;
   private volatile OutputStream out = null;
   private volatile boolean closed = false;
   private volatile boolean connected = false;
   private volatile boolean fullUpdate = false;

   private BufferedImage frame;
   private int[] pixels;
   private volatile int width;
   private volatile int height;
   private String desktopName = "";

   private final Inflater zlib = new Inflater();
   private byte[] zdata = new byte[65536];
   private int zpos;
   private int zlen;

   ProtocolConnection(ConnectionParamsModel model, String password, ViewerOptions options, ConnectionConfig config, EventHandler events) {
      this.model = model;
      this.password = password;
      this.options = options;
      this.config = config;
      this.events = events;
      this.owner = options.owner;
      RemoteSession r = this.owner.vncClient;
      if (r == null) {
         r = new RemoteSession(this.owner);
         this.owner.vncClient = r;
      }

      this.remote = r;
      r.attach(this);
   }

   @Override
   public void run() {
      Throwable failure = null;
      try {
         connect();
         handshake();
         initialize();
         receive();
      } catch (Throwable t) {
         failure = t;
      } finally {
         closeSocket();
         this.zlib.end();
      }

      boolean wasConnected = this.connected;
      this.connected = false;
      boolean byOwner = this.closed || !this.config.isRunning();
      // releases the handle also when the connection ended by itself
      this.config.stop();
      if (byOwner) {
         event("connection closed");
         return;
      }

      if (wasConnected && failure instanceof EOFException) {
         event("server ended the connection");
         this.remote.queueOrFlush("W.onRdpLogin(false, false);");
      } else {
         event("connection failed: " + failure);
         if (wasConnected) {
            this.owner.reportError(failure, "Connection to the VNC server " + this.model.host + ":" + this.model.port + " lost");
            this.remote.queueOrFlush("W.onRdpLogin(false, false);");
         } else {
            this.owner.reportError(failure, "Connecting to the VNC server " + this.model.host + ":" + this.model.port + " failed");
         }
      }

      this.authState.stopRequested = true;
   }

   /**
    * Ends the connection; its end is not reported to the owner.
    */
   public void close() {
      this.closed = true;
      closeSocket();
   }

   private void closeSocket() {
      Socket s = this.socket;
      if (s != null) {
         try {
            s.close();
         } catch (IOException e) {
         }
      }
   }

   private void event(String text) {
      if (this.events != null) {
         this.events.onEvent(this.owner, text);
      }
   }

   private void connect() throws IOException {
      Socket s = new Socket();
      this.socket = s;
      if (this.closed) {
         throw new IOException("closed");
      }

      s.connect(new InetSocketAddress(this.model.host, this.model.port), 15000);
      s.setTcpNoDelay(true);
      this.in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
      this.out = s.getOutputStream();
      event("connected to " + this.model.host + ":" + this.model.port);
   }

   private void write(byte[] message) throws IOException {
      OutputStream o = this.out;
      if (o == null) {
         throw new IOException("not connected");
      }

      synchronized (this.writeLock) {
         o.write(message);
         o.flush();
      }
   }

   /**
    * Protocol version and security (RFC 6143 7.1 and 7.2).
    */
   private void handshake() throws IOException {
      byte[] version = new byte[12];
      this.in.readFully(version);
      String text = new String(version, StandardCharsets.ISO_8859_1);
      if (!text.startsWith("RFB ") || text.charAt(7) != '.' || text.charAt(11) != '\n') {
         throw new IOException("Not a VNC server: " + text.trim());
      }

      int major = Integer.parseInt(text.substring(4, 7));
      int minor = Integer.parseInt(text.substring(8, 11));
      // 3.8 where the server offers it or more, 3.7 for 3.7, else 3.3 (which also covers 3.5)
      int use = major > 3 || minor >= 8 ? 8 : minor == 7 ? 7 : 3;
      write(("RFB 003.00" + use + "\n").getBytes(StandardCharsets.ISO_8859_1));
      this.owner.serverVersion = major + "." + minor;

      int security;
      if (use == 3) {
         security = this.in.readInt();
         if (security == 0) {
            throw new IOException(readReason());
         }
      } else {
         int count = this.in.readUnsignedByte();
         if (count == 0) {
            throw new IOException(readReason());
         }

         byte[] types = new byte[count];
         this.in.readFully(types);
         security = 0;
         for (byte t : types) {
            if (t == 1) {
               security = 1;
            }
         }

         if (security == 0) {
            for (byte t : types) {
               if (t == 2) {
                  security = 2;
               }
            }
         }

         if (security == 0) {
            StringBuilder list = new StringBuilder();
            for (byte t : types) {
               list.append(' ').append(t & 0xff);
            }

            throw new IOException("No supported security type offered by the server:" + list);
         }

         write(new byte[]{(byte)security});
      }

      if (security == 2) {
         byte[] challenge = new byte[16];
         this.in.readFully(challenge);
         if (this.password == null) {
            throw new IOException("The VNC server asks for a password, but none is given");
         }

         write(authResponse(this.password, challenge));
      } else if (security != 1) {
         throw new IOException("Unsupported security type " + security);
      }

      if (security == 2 || use == 8) {
         if (this.in.readInt() != 0) {
            throw new IOException("VNC authentication failed" + (use == 8 ? ": " + readReason() : ""));
         }
      }

      event("RFB " + major + "." + minor + ", security " + (security == 2 ? "VNC authentication" : "none"));
   }

   private String readReason() throws IOException {
      byte[] reason = new byte[this.in.readInt()];
      this.in.readFully(reason);
      return new String(reason, StandardCharsets.ISO_8859_1);
   }

   /**
    * The VNC authentication response: the challenge DES-encrypted with the first 8 bytes of the
    * password, zero-padded, each key byte's bits reversed (RFC 6143 7.2.2).
    */
   static byte[] authResponse(String password, byte[] challenge) throws IOException {
      byte[] key = new byte[8];
      byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
      for (int i = 0; i < 8 && i < pw.length; i++) {
         key[i] = (byte)(Integer.reverse(pw[i] & 0xff) >>> 24);
      }

      try {
         Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
         des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
         return des.doFinal(challenge);
      } catch (Exception e) {
         throw new IOException("DES not available: " + e, e);
      }
   }

   /**
    * ClientInit, ServerInit, SetPixelFormat and SetEncodings (RFC 6143 7.3, 7.5.1, 7.5.2); then the
    * browser gets the screen layout and the first full update is asked for.
    */
   private void initialize() throws IOException {
      write(new byte[]{(byte)(this.model.shareDesktop ? 1 : 0)});
      int w = this.in.readUnsignedShort();
      int h = this.in.readUnsignedShort();
      byte[] serverFormat = new byte[16];
      this.in.readFully(serverFormat);
      byte[] name = new byte[this.in.readInt()];
      this.in.readFully(name);
      this.desktopName = new String(name, StandardCharsets.UTF_8);

      // 32 bits per pixel, depth 24, little-endian, true colour, 8 bits each: red at 16, green at 8,
      // blue at 0, so a pixel read little-endian is 0xRRGGBB
      write(new byte[]{0, 0, 0, 0, 32, 24, 0, 1, 0, (byte)255, 0, (byte)255, 0, (byte)255, 16, 8, 0, 0, 0, 0});

      List<Integer> encodings = new ArrayList<Integer>();
      if ("Raw".equalsIgnoreCase(this.model.encoding)) {
         encodings.add(ENC_RAW);
      }

      if (this.model.allowCopyRect) {
         encodings.add(ENC_COPYRECT);
      }

      if (!"Raw".equalsIgnoreCase(this.model.encoding)) {
         encodings.add(ENC_ZRLE);
         encodings.add(ENC_RAW);
      } else {
         encodings.add(ENC_ZRLE);
      }

      encodings.add(ENC_DESKTOPSIZE);
      if (this.model.compressionLevel >= 0 && this.model.compressionLevel <= 9) {
         encodings.add(ENC_COMPRESSLEVEL0 + this.model.compressionLevel);
      }

      byte[] message = new byte[4 + 4 * encodings.size()];
      message[0] = 2;
      message[2] = (byte)(encodings.size() >> 8);
      message[3] = (byte)encodings.size();
      for (int i = 0; i < encodings.size(); i++) {
         putInt(message, 4 + 4 * i, encodings.get(i));
      }

      write(message);
      resize(w, h);
      this.connected = true;
      event("desktop '" + this.desktopName + "' " + w + "x" + h);
      this.remote.queueOrFlush("W.onRdpConnected();W.onRdpLogin(true, false);" + RemoteSession.screenScript(w, h));
      this.authState.active = true;
      requestUpdate(false);
   }

   private void resize(int w, int h) {
      this.width = w;
      this.height = h;
      this.frame = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
      this.pixels = ((DataBufferInt)this.frame.getRaster().getDataBuffer()).getData();
      this.owner.screenWidth = w;
      this.owner.screenHeight = h;
   }

   private static void putInt(byte[] b, int at, int value) {
      b[at] = (byte)(value >> 24);
      b[at + 1] = (byte)(value >> 16);
      b[at + 2] = (byte)(value >> 8);
      b[at + 3] = (byte)value;
   }

   private void requestUpdate(boolean incremental) throws IOException {
      byte[] m = new byte[10];
      m[0] = 3;
      m[1] = (byte)(incremental ? 1 : 0);
      m[6] = (byte)(this.width >> 8);
      m[7] = (byte)this.width;
      m[8] = (byte)(this.height >> 8);
      m[9] = (byte)this.height;
      write(m);
   }

   /**
    * Sends the browser the screen layout again and asks the server for the whole screen.
    */
   void resendState() {
      if (this.connected) {
         this.remote.queueOrFlush("W.onRdpLogin(true, true);" + RemoteSession.screenScript(this.width, this.height));
         try {
            requestUpdate(false);
         } catch (IOException e) {
            event("update request failed: " + e.getMessage());
         }
      }
   }

   void keyEvent(int keysym, boolean down) throws IOException {
      if (!this.connected || this.options.viewOnly || this.model.viewOnly) {
         return;
      }

      byte[] m = new byte[8];
      m[0] = 4;
      m[1] = (byte)(down ? 1 : 0);
      putInt(m, 4, keysym);
      write(m);
   }

   void pointerEvent(int x, int y, int buttonMask) throws IOException {
      if (!this.connected || this.options.viewOnly || this.model.viewOnly) {
         return;
      }

      x = Math.max(0, Math.min(x, this.width - 1));
      y = Math.max(0, Math.min(y, this.height - 1));
      write(new byte[]{5, (byte)buttonMask, (byte)(x >> 8), (byte)x, (byte)(y >> 8), (byte)y});
   }

   /**
    * Server messages until the connection ends (RFC 6143 7.6).
    */
   private void receive() throws IOException {
      while (!this.closed) {
         int type = this.in.readUnsignedByte();
         switch (type) {
         case 0:
            frameUpdate();
            this.remote.awaitBrowser(UPDATE_PAUSE);
            boolean full = this.fullUpdate;
            this.fullUpdate = false;
            requestUpdate(!full);
            break;
         case 1:
            // SetColourMapEntries; unused with a true-colour pixel format
            this.in.readUnsignedByte();
            this.in.readUnsignedShort();
            this.in.readFully(new byte[this.in.readUnsignedShort() * 6]);
            break;
         case 2:
            // Bell
            break;
         case 3:
            this.in.readFully(new byte[3]);
            byte[] text = new byte[this.in.readInt()];
            this.in.readFully(text);
            if (this.options.clipboardSync) {
               this.remote.clipboardText(new String(text, clipCharset()));
            }
            break;
         default:
            throw new IOException("Unknown VNC server message type " + type);
         }
      }
   }

   private Charset clipCharset() {
      String name = this.authState.clipCharset;
      try {
         if (name != null && name.length() > 0) {
            return Charset.forName(name);
         }
      } catch (Exception e) {
      }

      return StandardCharsets.ISO_8859_1;
   }

   /**
    * One FramebufferUpdate: every rectangle is put into the copy of the screen, then the changed
    * regions are drawn in the browser.
    */
   private void frameUpdate() throws IOException {
      this.in.readUnsignedByte();
      int count = this.in.readUnsignedShort();
      List<int[]> regions = new ArrayList<int[]>();
      boolean resized = false;
      for (int i = 0; i < count; i++) {
         int x = this.in.readUnsignedShort();
         int y = this.in.readUnsignedShort();
         int w = this.in.readUnsignedShort();
         int h = this.in.readUnsignedShort();
         int encoding = this.in.readInt();
         switch (encoding) {
         case ENC_RAW:
            raw(x, y, w, h);
            break;
         case ENC_COPYRECT:
            copyRect(x, y, w, h, this.in.readUnsignedShort(), this.in.readUnsignedShort());
            break;
         case ENC_ZRLE:
            zrle(x, y, w, h);
            break;
         case ENC_DESKTOPSIZE:
            resize(w, h);
            resized = true;
            regions.clear();
            event("desktop resized to " + w + "x" + h);
            continue;
         default:
            throw new IOException("Unsupported VNC encoding " + encoding);
         }

         if (w > 0 && h > 0) {
            regions.add(new int[]{x, y, w, h});
         }
      }

      if (resized) {
         this.remote.queueOrFlush(RemoteSession.screenScript(this.width, this.height));
         this.fullUpdate = true;
      }

      this.remote.drawRegions(this.frame, regions);
   }

   private void raw(int x, int y, int w, int h) throws IOException {
      byte[] row = new byte[w * 4];
      for (int j = 0; j < h; j++) {
         this.in.readFully(row);
         int at = (y + j) * this.width + x;
         for (int i = 0, k = 0; i < w; i++, k += 4) {
            this.pixels[at + i] = (row[k] & 0xff) | (row[k + 1] & 0xff) << 8 | (row[k + 2] & 0xff) << 16;
         }
      }
   }

   private void copyRect(int x, int y, int w, int h, int sx, int sy) {
      if (sy < y) {
         for (int j = h - 1; j >= 0; j--) {
            System.arraycopy(this.pixels, (sy + j) * this.width + sx, this.pixels, (y + j) * this.width + x, w);
         }
      } else {
         for (int j = 0; j < h; j++) {
            System.arraycopy(this.pixels, (sy + j) * this.width + sx, this.pixels, (y + j) * this.width + x, w);
         }
      }
   }

   /**
    * ZRLE (RFC 6143 7.7.6): zlib data of one stream that lasts the whole connection, holding
    * 64x64 tiles left to right, top to bottom, with 3-byte pixels.
    */
   private void zrle(int x, int y, int w, int h) throws IOException {
      byte[] compressed = new byte[this.in.readInt()];
      this.in.readFully(compressed);
      this.zlib.setInput(compressed);
      this.zlen = 0;
      this.zpos = 0;
      try {
         while (true) {
            if (this.zlen == this.zdata.length) {
               byte[] bigger = new byte[this.zdata.length * 2];
               System.arraycopy(this.zdata, 0, bigger, 0, this.zlen);
               this.zdata = bigger;
            }

            int n = this.zlib.inflate(this.zdata, this.zlen, this.zdata.length - this.zlen);
            this.zlen += n;
            if (n == 0 && this.zlen < this.zdata.length && (this.zlib.needsInput() || this.zlib.finished() || this.zlib.needsDictionary())) {
               break;
            }
         }
      } catch (DataFormatException e) {
         throw new IOException("Bad ZRLE data: " + e.getMessage(), e);
      }

      int[] palette = new int[128];
      for (int ty = y; ty < y + h; ty += 64) {
         int th = Math.min(64, y + h - ty);
         for (int tx = x; tx < x + w; tx += 64) {
            int tw = Math.min(64, x + w - tx);
            int sub = zbyte();
            if (sub == 0) {
               for (int j = 0; j < th; j++) {
                  int at = (ty + j) * this.width + tx;
                  for (int i = 0; i < tw; i++) {
                     this.pixels[at + i] = cpixel();
                  }
               }
            } else if (sub == 1) {
               fill(tx, ty, tw, th, 0, tw * th, cpixel());
            } else if (sub <= 16) {
               for (int p = 0; p < sub; p++) {
                  palette[p] = cpixel();
               }

               int bits = sub == 2 ? 1 : sub <= 4 ? 2 : 4;
               int mask = (1 << bits) - 1;
               for (int j = 0; j < th; j++) {
                  int at = (ty + j) * this.width + tx;
                  int left = 0;
                  int b = 0;
                  for (int i = 0; i < tw; i++) {
                     if (left == 0) {
                        b = zbyte();
                        left = 8;
                     }

                     left -= bits;
                     this.pixels[at + i] = palette[b >> left & mask];
                  }
               }
            } else if (sub == 128) {
               int done = 0;
               while (done < tw * th) {
                  int colour = cpixel();
                  int run = runLength();
                  fill(tx, ty, tw, th, done, run, colour);
                  done += run;
               }
            } else if (sub >= 130) {
               for (int p = 0; p < sub - 128; p++) {
                  palette[p] = cpixel();
               }

               int done = 0;
               while (done < tw * th) {
                  int index = zbyte();
                  int run = 1;
                  if ((index & 128) != 0) {
                     index &= 127;
                     run = runLength();
                  }

                  fill(tx, ty, tw, th, done, run, palette[index]);
                  done += run;
               }
            } else {
               throw new IOException("Unsupported ZRLE tile type " + sub);
            }
         }
      }
   }

   /**
    * Sets count pixels of the tile at tx, ty (tw wide) to colour, from the pixel numbered first
    * in reading order; a run past the tile's end is an error.
    */
   private void fill(int tx, int ty, int tw, int th, int first, int count, int colour) throws IOException {
      if (first + count > tw * th) {
         throw new IOException("ZRLE run past the tile");
      }

      for (int p = first; p < first + count; p++) {
         this.pixels[(ty + p / tw) * this.width + tx + p % tw] = colour;
      }
   }

   private int zbyte() throws IOException {
      if (this.zpos >= this.zlen) {
         throw new IOException("ZRLE data ended early");
      }

      return this.zdata[this.zpos++] & 0xff;
   }

   private int cpixel() throws IOException {
      return zbyte() | zbyte() << 8 | zbyte() << 16;
   }

   private int runLength() throws IOException {
      int run = 1;
      int b;
      do {
         b = zbyte();
         run += b;
      } while (b == 255);

      return run;
   }
}
