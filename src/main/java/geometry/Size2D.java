package geometry;

/**
 * A width and a height.
 */
public final class Size2D {
	public float width;
	public float height;

	public void scale(float sx, float sy) {
		// Each side has its own factor: 10 by 4 scaled by 2 and 0.5 gives 20 by 2.
		width *= sx;
		height *= sy;
	}
}
