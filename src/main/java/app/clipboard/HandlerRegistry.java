/*
 * Keeps an ordered list of format handlers, looked up either by format id or by position.
 * addDefaults fills an empty registry with UnicodeHandler, TextHandler and DibHandler in that
 * order, and getFirst, getSecond and findFromThird rely on that layout. count tracks the non-null
 * handlers registered and gates the positional lookups. destroy and reset both drop the list and
 * zero count; destroy first calls clear on each handler.
 */
package app.clipboard;

import com.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public final class HandlerRegistry {

    private ArrayList<FormatHandler> handlers = new ArrayList<FormatHandler>();

    private volatile int count = 0;

    public final void register(FormatHandler handler) {
        if (handler != null) {
            handlers.add(handler);
            count++;
        }
    }

    /**
     * Linear scan in registration order; the first handler whose accepts matches wins, and null
     * comes back when none does.
     */
    public final FormatHandler findForFormat(int format) {
        FormatHandler handler;
        if (handlers == null) {
            Logger.log("TypeHandler.getHandlerForFormat was null!");
            return null;
        }
        final Iterator<FormatHandler> it = handlers.iterator();
        while (it.hasNext()) {
            handler = it.next();
            if (handler != null && handler.accepts(format)) return handler;
        }
        return null;
    }

    public final FormatHandler getFirst() {
        if (count > 0) {
            if (handlers == null) {
                Logger.log("TypeHandler.getFirst was null!");
                return null;
            }
            return handlers.get(0);
        }
        return null;
    }

    public final FormatHandler getSecond() {
        if (count > 1) {
            if (handlers == null) {
                Logger.log("TypeHandler.getSecond was null!");
                return null;
            }
            return handlers.get(1);
        }
        return null;
    }

    public final FormatHandler findFromThird(int format) {
        if (handlers == null) {
            Logger.log("TypeHandler.getFromThird was null!");
            return null;
        }
        FormatHandler hndlr;
        // Scans only from index 2 up to count, comparing getFormat exactly; a null entry ends the
        // scan with null.
        for (int i = 2; i < count; i++) {
            hndlr = handlers.get(i);
            if (hndlr == null) return null;
            if (hndlr.getFormat() == format) return hndlr;
        }
        return null;
    }

    public final void destroy() {
        ArrayList<FormatHandler> hndlrs;
        // The list is detached and count zeroed before the handlers are cleared, so lookups made
        // meanwhile see a null list or a zero count and return null.
        if ((hndlrs = handlers) == null) return;
        handlers = null;
        count = 0;
        Iterator<FormatHandler> it = hndlrs.iterator();
        while (it.hasNext()) {
            FormatHandler handler = it.next();
            if (handler != null) handler.clear();
        }
        hndlrs.clear();
    }

    public final void reset() {
        ArrayList<FormatHandler> hndlrs;
        if ((hndlrs = handlers) == null) return;
        handlers = null;
        count = 0;
        hndlrs.clear();
    }

    protected final void addDefaults() {
        if (handlers == null) handlers = new ArrayList<FormatHandler>();
        //we have none added to registry yet, so add them all 
        if (count <= 0) {
            try {
                register(new UnicodeHandler());
            } catch (Exception e) {
                Logger.log("Error adding UnicodeHandler");
            }
        }
        if (count < 2) {
            try {
                register(new TextHandler());
            } catch (Exception e) {
                Logger.log("Error adding TextHandler");
            }
        }
        if (count < 3) {
            try {
                register(new DibHandler());
            } catch (Exception e) {
                Logger.log("Error adding DIBHandler");
            }
        }
    }
}
