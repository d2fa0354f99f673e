package app.imaging;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;

/**
 * Builds and discards a Java-image DataFlavor once, when the class is initialized.
 */
public class ImageFlavorHolder {
	static {
		new DataFlavor(Image.class, "image/x-java-image");
	}
}
