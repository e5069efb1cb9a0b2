package app.error;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Display and geometry helpers.
 */
public final class DisplayUtil {

	/**
	 * Converts density-independent pixels to pixels by the display density.
	 */
	public static float dpToPx(Context context, float dp) {
		// Example: 8 dp at density 2.0 gives 16.0 px. The result is not rounded.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Marks the end of a draw pass's use of the rect; the rect itself is left as it is, because its
	 * owner goes on using it.
	 */
	public static void release(Rect rect) {
	}

	/**
	 * True when the point lies in the rect.
	 */
	public static boolean intersects(PointF point, RectF rect) {
		// RectF.contains counts the left and top edges but not the right and bottom ones, and an
		// empty rect holds no point.
		return rect.contains(point.x, point.y);
	}

	/**
	 * Returns the text's bytes as they are; decodes nothing.
	 */
	public static byte[] unscramble(String text) throws ColorException {
		if (text == null) {
			throw new ColorException("text is null");
		}
		// Uses the platform's default charset, which is UTF-8 on Android.
		return text.getBytes();
	}
}
