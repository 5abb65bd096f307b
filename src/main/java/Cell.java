final class Cell {
	int start, count, size, mode, extra;
	int index, length, limit, position;
	Cell next;
	int screenX, screenY, worldX, worldY;

	// The arguments are not used; this form always starts empty.
	Cell(int start, int count, int size) {
		this.start = 0;
		this.count = 0;
		mode = -1;
	}

	/**
	 * Stores distance, angle and radius in start, count and size, with mode 512.
	 */
	Cell(int distance, int angle, int radius, int extra) {
		mode   = 512;
		start  = distance;
		count = angle;
		size   = radius;
		this.extra = extra;
	}

	Cell() {
	}
}
