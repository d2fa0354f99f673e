package app.imaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyboard layout identifiers by locale name ("de-de", "de_de" and the language alone, "de"), the
 * reverse of ScanCodeTable.localeByCode.
 */
public final class TimeProvider {
	public static final Map<String, Long> layouts;

	static {
		Map<String, Long> m = new HashMap<String, Long>();
		for (Object[] l : ScanCodeTable.LAYOUTS) {
			String name = (String) l[1];
			Long code = (Long) l[0];
			m.put(name, code);
			m.put(name.replace('-', '_'), code);
			String language = name.substring(0, name.indexOf('-'));
			if (!m.containsKey(language)) {
				m.put(language, code);
			}
		}
		layouts = Collections.unmodifiableMap(m);
	}

	private TimeProvider() {
	}
}
