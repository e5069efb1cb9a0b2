package app.content;

import android.content.Context;

/**
 * Colour resources resolved against the context's theme.
 */
public final class ContextColors {

	public static int getColor(Context context, int colorResId) {
		// Context.getColor exists from API level 23 on; it resolves against this context's theme.
		return context.getColor(colorResId);
	}
}
