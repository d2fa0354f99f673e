package app.imaging;

/**
 * Initializing this class runs the superclass's static DataFlavor setup first.
 */
public final class RegexUtils extends ImageFlavorHolder {
	public static String replaceRegex(String string, String original, String replaceWith) {
		// original is a regex, and $ or \ in replaceWith act as group references.
		return string.replaceAll(original, replaceWith);
	}
}
