package unnamed;

/**
 * A mutable width and height, the output of a layout run.
 */
public final class Size {
	public int width;
	public int height;

	public final void set(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setSize(int width, int height) {
		set(width, height);
	}

	public final boolean isEmpty() {
		// Either dimension being zero means empty; negative sizes do not count as empty.
		return width == 0 || height == 0;
	}
}
