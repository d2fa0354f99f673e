/*
 * Holds one monitor entry of a display layout packet as ten ints, in the order DisplayChannel
 * writes them.
 */
package rdp.dynamicchannel.display;

public final class MonitorLayout {
	int active = 1;
	int originX = 0;
	int originY = 0;
	int width = 0;
	int height = 0;
	int physicalWidth = 0;
	int physicalHeight = 0;
	int orientation = 0;
	int scaleFactor = 100;
	int desktopScaleFactor = 100;

	/**
	 * Only width, height and the two scale factors come from the arguments. Scale 0..100 ends as 0
	 * with desktop scale 0, values above 500 become 500, negatives become 100 with desktop scale
	 * kept, and 150 stays 150.
	 */
	public MonitorLayout(int active, int originX, int originY, int width, int height, int physicalWidth,
			int physicalHeight, int orientation, int scaleFactor, int desktopScaleFactor) {
		this.active = 1;
		this.originX = 0;
		this.originY = 0;
		this.width = width;
		this.height = height;
		this.physicalWidth = 0;
		this.physicalHeight = 0;
		this.orientation = 0;
		if (scaleFactor < 100) {
			if (scaleFactor >= 0) {
				scaleFactor = 100;
			}
		} else if (scaleFactor > 500) {
			scaleFactor = 500;
		}
		if (scaleFactor == 100) {
			desktopScaleFactor = scaleFactor = 0;
		}
		if (scaleFactor < 0) {
			scaleFactor = 100;
		}
		this.scaleFactor = scaleFactor;
		this.desktopScaleFactor = desktopScaleFactor;
	}

}
