/*
 * Moves bitmap clipboard data in both directions. receive copies the incoming bytes, decodes them
 * with BmpCodec, re-encodes the picture as PNG, stores it in the lock-guarded data slot and then
 * starts a ClipImageTask. If decoding yields no image, it gives a single space to the registry's
 * text handler instead. sendClipboard takes the browser's image entry from the BrowserConnection,
 * decodes a base64 PNG data URL and writes the result out as BmpCodec bytes. exchangeData is the
 * hand-off point: a non-null array replaces the slot, and null takes the array and empties the
 * slot.
 */
package app.clipboard;

import app.imaging.ByteCursor;
import com.Logger;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class DibHandler extends FormatHandler {

    private Object lock = new Object();

    private byte[] data = null;

    public DibHandler() {
        super();
    }

    @Override
    public final boolean accepts(int format) {
        if (format == FormatHandler.DIB_FORMAT)
            return true;
        return false;
    }

    @Override
    public final int getFormat() {
        return FormatHandler.DIB_FORMAT;
    }

    @Override
    public final void receive(ByteCursor reader, int length, ClipChannel source) {
        try {
            // The int read here is discarded; the saved position goes back through setPosition2
            // before any bytes are copied.
            final int pos2 = reader.getPosition();
            reader.readIntLE();
            reader.setPosition2(pos2);
            // A negative length ends receive with nothing stored, while zero goes on to decode an
            // empty array.
            if (length < 0) return;
            final ByteArrayOutputStream clipBytes = new ByteArrayOutputStream();
            // Copies exactly length unsigned bytes; if readUByte throws, the outer catch ends the
            // call without logging.
            for (int xxx = 0; xxx < length; xxx++) {
                clipBytes.write(reader.readUByte());
            }
            byte[] buff = clipBytes.toByteArray();

            final Image img1 = BmpCodec.decode(new ByteArrayInputStream(buff));
            // Without a decoded image, no PNG is made and this handler stores nothing; a failure
            // finding or using the text handler is logged, and receive returns either way.
            if (img1 == null) {
                try {
                    // fall back on a single space as text
                    final TextHandler hndlr = (TextHandler) source.getState().registry.findForFormat(FormatHandler.TEXT_FORMAT);
                    hndlr.exchangeData(" ");
                    new Thread(new ClipTextTask(source.getHost().logTarget, hndlr, true, source.getState(), reader.attachment), "Unicode clipBoardSend to browser on image fail").start();
                } catch (Throwable e) {
                    Logger.log("Unicode handler error on image fail: " + e.getMessage(), (source.getHost() == null ? null : source.getHost().logTarget));
                }
                return;
            }

            // normalize to png for browser
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Uses the first PNG writer ImageIO offers; next() throws if there is none, and the
            // outer catch absorbs that.
            final ImageWriter wtr = (ImageWriter) ImageIO.getImageWritersByMIMEType("image/png").next();
            final ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
            wtr.setOutput(ios);
            BufferedImage bi = null;
            // PNG writing needs a BufferedImage here, so any other Image is first drawn onto an
            // ARGB BufferedImage of the same size.
            if (img1 instanceof BufferedImage) bi = (BufferedImage) img1;
            else {
                bi = new BufferedImage(img1.getWidth(null), img1.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                final Graphics2D g2d = bi.createGraphics();
                g2d.drawImage(img1, 0, 0, null);
                g2d.dispose();
            }
            // Writes with default parameters and no metadata; ios is flushed and closed before
            // baos is read, so all the PNG bytes are in it.
            wtr.write(null, new IIOImage(bi, null, null), null);
            ios.flush();
            baos.flush();
            ios.close();
            wtr.dispose();
            final byte[] pngDib = baos.toByteArray();
            try {
                // The PNG is stored before the ClipImageTask is built with this handler, so it is
                // already in place when that thread starts.
                exchangeData(pngDib);
                new Thread(new ClipImageTask(source.getHost().logTarget, this, source.getState(), reader.attachment), "Image clipBoardSend to browser").start();
            } catch (Throwable e) {
                Logger.log("Image handler error: " + e.getMessage(), (source.getHost() == null ? null : source.getHost().logTarget));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null returns the stored array and empties the slot, so each stored image is taken once; an
     * array replaces any earlier one and returns null. Example: store A, store B, take gives B,
     * and a second take gives null.
     */
    protected final byte[] exchangeData(byte[] data2) {
        if (data2 == null) {
            byte[] retval;
            synchronized (lock) {
                retval = data;
                data = null;
            }
            return retval;
        }
        synchronized (lock) {
            data = data2;
        }
        return null;
    }

    @Override
    public final void clear() {

    }

    @Override
    public final void sendClipboard(ClipChannel channel) {
        // Starts as one zero byte, which is what gets written when there is no entry, the entry is
        // not a PNG data URL, or decoding fails.
        byte[] dibdata = new byte[1];

        final BrowserConnection host = channel.getState();
        // The entry's first character is dropped, and the rest is handed back through
        // exchangeImage with "2" in front before anyone checks whether it is usable.
        final String clipData = host.exchangeImage(null);
        if (clipData.length() != 0) {
            final String clip = clipData.substring(1);
            host.exchangeImage("2" + clip);
            final String prefix = "data:image/png;base64,";
            if (clip.startsWith(prefix)) {
                final String clip2 = clip.substring(prefix.length());
                try {
                    final byte[] raw = com.selranex.socketjw.codec.Base64.decode(clip2);
                    final BufferedImage image = ImageIO.read(new ByteArrayInputStream(raw));
                    // ImageIO.read returns null when no reader recognises the bytes; throwing
                    // IOException sends that case to the same logging as a broken stream.
                    if (image == null) throw new IOException("Read non Image after Base64");
                    BmpCodec encoder = new BmpCodec();
                    dibdata = encoder.encode(image, image.getWidth(), image.getHeight());
                } catch (final IOException ex) {
                    Logger.log("Failed to decode DIB: IOException", (channel.getHost() == null ? null : channel.getHost().logTarget));
                    Logger.log(ex, (channel.getHost() == null ? null : channel.getHost().logTarget));
                }
            }
        }
        try {
            channel.writeData(dibdata, dibdata.length);
        } catch (final Exception ex) {
            Logger.log("Failed to send DIB: IOException", (channel.getHost() == null ? null : channel.getHost().logTarget));
        }
    }
}
