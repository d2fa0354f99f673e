package app.imaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Windows keyboard layout identifiers and the locale names of the keyboard layout files.
 */
public final class ScanCodeTable {
	/** Layout identifier and locale name pairs. */
	static final Object[][] LAYOUTS = {
		{ 0x409L, "en-us" }, { 0x809L, "en-gb" }, { 0x1009L, "en-ca" }, { 0xC09L, "en-au" }, { 0x407L, "de-de" },
		{ 0x807L, "de-ch" }, { 0xC07L, "de-at" }, { 0x40CL, "fr-fr" }, { 0x80CL, "fr-be" }, { 0x100CL, "fr-ch" },
		{ 0xC0CL, "fr-ca" }, { 0x40AL, "es-es" }, { 0x80AL, "es-mx" }, { 0x410L, "it-it" }, { 0x413L, "nl-nl" },
		{ 0x813L, "nl-be" }, { 0x416L, "pt-br" }, { 0x816L, "pt-pt" }, { 0x41DL, "sv-se" }, { 0x406L, "da-dk" },
		{ 0x414L, "nb-no" }, { 0x40BL, "fi-fi" }, { 0x415L, "pl-pl" }, { 0x405L, "cs-cz" }, { 0x41BL, "sk-sk" },
		{ 0x40EL, "hu-hu" }, { 0x419L, "ru-ru" }, { 0x422L, "uk-ua" }, { 0x408L, "el-gr" }, { 0x41FL, "tr-tr" },
		{ 0x40DL, "he-il" }, { 0x401L, "ar-sa" }, { 0x411L, "ja-jp" }, { 0x412L, "ko-kr" }, { 0x804L, "zh-cn" },
		{ 0x404L, "zh-tw" }, { 0x424L, "sl-si" }, { 0x41AL, "hr-hr" }, { 0x418L, "ro-ro" }, { 0x402L, "bg-bg" },
		{ 0x40FL, "is-is" }, { 0x425L, "et-ee" }, { 0x426L, "lv-lv" }, { 0x427L, "lt-lt" } };

	/** Locale name by layout identifier. */
	public static final Map<Long, String> localeByCode;

	static {
		Map<Long, String> m = new HashMap<Long, String>();
		for (Object[] l : LAYOUTS) {
			m.put((Long) l[0], (String) l[1]);
		}
		localeByCode = Collections.unmodifiableMap(m);
	}

	private ScanCodeTable() {
	}
}
