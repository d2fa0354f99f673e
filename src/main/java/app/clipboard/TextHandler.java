/*
 * Moves single-byte clipboard text between the channel and the browser connection. receive reads
 * up to a null byte, decodes with the host's clipAnsiCharset when one is set, stores the string in
 * a lock-guarded slot and starts a ClipTextTask. sendClipboard takes the browser's text entry,
 * base64-decodes it as UTF-8, rewrites every line end as CRLF and encodes it with clipAnsiCharset
 * or the platform default. A charset that fails in either direction is blanked on the host, so
 * later calls use the default.
 */
package app.clipboard;

import app.imaging.ByteCursor;
import app.imaging.RegexUtils;
import com.Logger;

import java.io.ByteArrayOutputStream;

public final class TextHandler extends FormatHandler {

    private Object lock = new Object();

    private String data = null;

    public TextHandler() {
        super();
    }

    @Override
    public final boolean accepts(int format) {
        if (format == FormatHandler.TEXT_FORMAT)
            return true;
        return false;
    }

    @Override
    public final int getFormat() {
        return FormatHandler.TEXT_FORMAT;
    }

    @Override
    public final void receive(ByteCursor reader, int length, ClipChannel source) {
        // s collects each non-zero byte as a Latin-1 char as it is read, so text with no null byte
        // within length ends up as that direct byte-to-char mapping.
        String s = "";
        if (length <= 0) {
            Logger.log("Clip length is unexpected: " + length, (source.getHost() == null ? null : source.getHost().logTarget));
        } else {
            int read = 0;
            final ByteArrayOutputStream clipBytes = new ByteArrayOutputStream();
            try {
                while (read < length) {
                    final int cur = reader.readUByte();
                    read++;
                    if (cur != 0) {
                        clipBytes.write(cur);
                        s = s + (char) (int) (cur & 0xFF);
                        continue;
                    }
                    // null char found: the buffer holds what was read before it
                    final byte[] baTmp = clipBytes.toByteArray();
                    String ansiconv = "";
                    if ((source.getHost() != null && source.getHost().clipAnsiCharset != null && source.getHost().clipAnsiCharset.length() > 0)) ansiconv = source.getHost().clipAnsiCharset;
                    try {
                        String converted;
                        if (ansiconv.length() > 0) try {
                            converted = new String(baTmp, ansiconv);
                        } catch (Exception e) {
                            source.getHost().clipAnsiCharset = "";
                            converted = new String(baTmp);
                            Logger.log("Failed1 to use conversion table for ansi clipboard: " + ansiconv, (source.getHost() == null ? null : source.getHost().logTarget));
                        }
                        else converted = new String(baTmp);
                        // An empty conversion keeps the byte-wise s built so far.
                        if (converted.length() > 0) s = converted;
                    } catch (Exception e) {
                    }
                    break;
                }
                // discard bytes beyond null char
                while (read < length) {
                    read++;
                    reader.readUByte();
                }
            } catch (Exception e) {
            }
        }
        // Nothing is stored and no task starts when the text is empty, including a clip whose
        // first byte is null.
        if (s.length() <= 0) {
            Logger.log("Clip2 length is unexpected: " + length, (source.getHost() == null ? null : source.getHost().logTarget));
            return;
        }
        try {
            exchangeData(s);
            new Thread(new ClipTextTask(source.getHost().logTarget, this, false, source.getState(), reader.attachment), "ClipBoardSend to browser").start();
        } catch (Throwable e) {
            Logger.log("Thread error25: " + e.getMessage() + " " + e.toString(), (source.getHost() == null ? null : source.getHost().logTarget));
        }

    }

    /**
     * Null takes and empties the stored string; any other value replaces it and returns null, so
     * only the latest received text is kept.
     */
    protected final String exchangeData(String text) {
        if (text == null) {
            String retval;
            synchronized (lock) {
                retval = data;
                data = null;
            }
            return retval;
        }
        synchronized (lock) {
            data = text;
        }
        return null;
    }

    @Override
    public final void clear() {
        synchronized (lock) {
            data = null;
        }
    }

    @Override
    public final void sendClipboard(ClipChannel channel) {
        byte[] buffer = null;
        final BrowserConnection host = channel.getState();
        // The entry from exchange(null) has its first character dropped before base64 decoding,
        // and host.marker("2") is called once there is an entry.
        final String clipData = host.exchange(null);
        String ansiconv = "";
        if ((channel.getHost() != null && channel.getHost().clipAnsiCharset != null && channel.getHost().clipAnsiCharset.length() > 0)) ansiconv = channel.getHost().clipAnsiCharset;
        // An absent or empty entry gives an empty buffer, which falls through to sending a single
        // line end.
        if (clipData == null || clipData.length() == 0) buffer = new byte[0];
        else {
            final String clip = clipData.substring(1);
            host.marker("2");
            try {
                buffer = com.selranex.socketjw.codec.Base64.decode(clip);
            } catch (Exception ee) {
                try {
                    buffer = "Error base64 Ansi RDP Text".getBytes("UTF-8");
                } catch (Exception e) {
                }
            }
            try {
                String outClip = new String(buffer, "UTF-8");

                // Order matters: "\n\r" and "\r\n" collapse before a lone "\r" is handled, so a
                // pair never becomes two breaks; the last pass turns every "\n" into CRLF.
                // Example: "a\r\nb\rc\n" becomes "a\nb\nc\n" and then "a\r\nb\r\nc\r\n".
                outClip = RegexUtils.replaceRegex(outClip, "\n\r", "\n");
                outClip = RegexUtils.replaceRegex(outClip, "\r\n", "\n");
                outClip = RegexUtils.replaceRegex(outClip, "\r", "\n");
                outClip = RegexUtils.replaceRegex(outClip, "\n", "\r\n");

                // An encoding failure blanks both the host charset and ansiconv, so the
                // empty-buffer branch below also uses the platform default.
                if (ansiconv.length() > 0) try {
                    buffer = outClip.getBytes(ansiconv);
                } catch (Exception e) {
                    channel.getHost().clipAnsiCharset = "";
                    buffer = outClip.getBytes();
                    Logger.log("Failed2 to use conversion table for ansi clipboard: " + ansiconv, (channel.getHost() == null ? null : channel.getHost().logTarget));
                    ansiconv = "";
                }
                else buffer = outClip.getBytes();
            } catch (Exception ee) {
                try {
                    buffer = "Error base64 Ansi Text2".getBytes();
                } catch (Exception e) {
                }
            }
        }
        // An empty result still writes something: a "\n" encoded in the active charset.
        if (buffer.length > 0) {
            channel.writeData(buffer, buffer.length);
        }
        else {
            String crLf = "\n";
            try {
                if (ansiconv.length() > 0) buffer = crLf.getBytes(ansiconv);
                else buffer = crLf.getBytes();
            } catch (Exception ee) {
                try {
                    if (channel.getHost() != null) channel.getHost().clipAnsiCharset = "";
                    buffer = crLf.getBytes();
                } catch (Exception x) {
                }
            }
            channel.writeData(buffer, buffer.length);
        }
    }
}
