package app.compat;

import android.app.Activity;

/**
 * Runtime permission requests made by the activity itself.
 */
public final class ActivityPermissions {

	/**
	 * The answer arrives in the activity's onRequestPermissionsResult with this request code.
	 */
	public static void requestPermissions(int requestCode, Activity activity, String[] permissions) {
		// The platform call takes the permissions first and the request code second.
		activity.requestPermissions(permissions, requestCode);
	}
}
