/*
 * Base for clipboard handlers: each reports one format id, tests ids with accepts, takes incoming
 * bytes through receive, and writes outgoing data through sendClipboard.
 */
package app.clipboard;

import app.imaging.ByteCursor;

public abstract class FormatHandler {

    // Windows clipboard format ids: CF_TEXT, CF_DIB, CF_UNICODETEXT
    public static int TEXT_FORMAT = 1;

    public static int DIB_FORMAT = 8;

    public static int UNICODE_FORMAT = 13;

    public abstract void clear();

    public abstract void receive(ByteCursor reader, int length, ClipChannel source);

    public abstract int getFormat();

    public abstract boolean accepts(int format);

    public abstract void sendClipboard(ClipChannel channel);

}
