/*
 * Callback for a new bounding rectangle or for a reset.
 */
package app.ui;

import android.graphics.Rect;

public interface LayoutCallback {
	 public void onBoundsChanged(Rect r);
	 public void onReset();
}
