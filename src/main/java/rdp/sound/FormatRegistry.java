package rdp.sound;

import com.codec.error.CodecException;
import com.codec.format.FormatEntry;
import com.codec.io.FrameSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookup table for Sound format
 * 
 */
public class FormatRegistry {
    /**
     * Keyed by format type. Adding an existing type replaces the entry, including its enabled
     * state.
     */
    private Map<Integer, FormatEntry> formats = new HashMap<Integer, FormatEntry>();

    /**
     * Adds new format into registry
     * 
     * @param formatType
     * @param displayName
     * @param settings
     */
    public void addFormat(int formatType, String displayName, String settings) {
        formats.put(formatType, new FormatEntry(formatType, displayName, settings));
    }

    public void addEnabledFormat(int formatType, String displayName, String settings) {
        FormatEntry f = new FormatEntry(formatType, displayName, settings);
        f.setEnabled(true);

        formats.put(formatType, f);
    }

    /**
     * Enables all formats; the flag is not used.
     */
    public void enableAll(boolean flag) {
        for (FormatEntry f : formats.values()) {
            f.setEnabled(true);
        }
    }

    /**
     * Reads format entries from stream and enables the known ones
     * 
     * @param in
     * @param count
     * @throws CodecException
     */
    public void enableFromStream(FrameSource in, int count) throws CodecException {
        // Every entry is read from the stream, even unknown ones, so the stream stays aligned.
        // Only types already registered are enabled, and unknown types are not added.
        while (count-- > 0) {
            FormatEntry format = new FormatEntry(in);
            format = formats.get(format.getType());

            if (format != null) {
                format.setEnabled(true);
            }
        }
    }

    /**
     * Checks whether the specified format is enabled
     * 
     * @param formatType
     * @return
     */
    public boolean isEnabled(int formatType) {
        // Unregistered types count as disabled.
        FormatEntry f = formats.get(formatType);
        
        if (f != null) {
            return f.isEnabled();
        } 
        
        return false;
    }
}
