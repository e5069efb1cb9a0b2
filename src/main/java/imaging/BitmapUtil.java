package imaging;

import android.graphics.Bitmap;

/**
 * Bitmap scaling and cropping.
 */
public final class BitmapUtil {

	/**
	 * Scales both sides by the factor, keeping at least one pixel; pixels are not blended.
	 */
	public static Bitmap scale(Bitmap bitmap, float factor) {
		// Example: 100x40 at 0.25 gives 25x10. A zero, negative or tiny factor leaves each side at
		// 1.
		int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
		int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}

	/**
	 * Crops between two corners, both inclusive, clipped to the bitmap.
	 */
	public static Bitmap crop(Bitmap bitmap, int x1, int y1, int x2, int y2) {
		int left = Math.max(0, x1);
		int top = Math.max(0, y1);
		int right = Math.min(bitmap.getWidth() - 1, x2);
		int bottom = Math.min(bitmap.getHeight() - 1, y2);
		// Example: x1 -5 and x2 9 on an 8-wide bitmap give columns 0..7, width 8. Corners that
		// clip to nothing throw IllegalArgumentException.
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}
}
