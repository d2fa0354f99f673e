package com.codec.format;

import com.codec.error.CodecException;
import com.codec.io.FrameSource;

/**
 * One codec format: its type, a display name, its settings and whether it is enabled. A new entry
 * starts disabled.
 */
public class FormatEntry {
	private final int type;
	private final String displayName;
	private final String settings;
	private boolean enabled = false;

	public FormatEntry(int type, String displayName, String settings) {
		this.type = type;
		this.displayName = displayName;
		this.settings = settings;
	}

	/**
	 * Reads an entry as written in a format list: the 32-bit type, then name and settings.
	 */
	public FormatEntry(FrameSource in) throws CodecException {
		this.type = in.readIntLE();
		this.displayName = in.readString();
		this.settings = in.readString();
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
