package app.imaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads string values from the Windows registry with the reg tool; elsewhere every value is
 * missing (null).
 */
public final class WindowsRegistry {
	private WindowsRegistry() {
	}

	/** hive is the predefined key handle, e.g. 0x80000002 (-2147483646) for HKEY_LOCAL_MACHINE. */
	public static String readString(long hive, String key, String value) {
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			return null;
		}
		String root;
		switch ((int) hive) {
		case 0x80000001:
			root = "HKCU";
			break;
		case 0x80000000:
			root = "HKCR";
			break;
		case 0x80000003:
			root = "HKU";
			break;
		default:
			root = "HKLM";
			break;
		}
		try {
			Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", value).redirectErrorStream(true)
					.start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			String result = null;
			while ((line = r.readLine()) != null) {
				int i = line.indexOf("REG_SZ");
				if (i >= 0 && line.trim().startsWith(value)) {
					result = line.substring(i + "REG_SZ".length()).trim();
				}
			}
			r.close();
			p.waitFor();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}
}
