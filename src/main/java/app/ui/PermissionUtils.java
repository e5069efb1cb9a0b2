/*
 * Checks runtime permissions and requests them, using snackbars to explain refusals.
 * requestPermissionsWithRationale is the entry point: it uses hasMissingPermissions to decide,
 * uses the rationale check to pick a retry or a settings snackbar, and calls
 * requestMissingPermissions or openAppSettings as the snackbar actions. Every check goes through
 * isPermissionGranted, which asks the activity about this process's pid and uid.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.compat.ActivityPermissions;
import app.content.ContextColors;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.velvovik.colormeter.R;

import java.util.ArrayList;

public final class PermissionUtils {
    public final static String[] storagePermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    };

    public final static String[] cameraPermissions = {
        Manifest.permission.CAMERA
    };

    /**
     * Returns true if at least one of the given permissions is not granted yet.
     */
    public static boolean hasMissingPermissions(Activity ctx, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array returns false.
        boolean missing = false;

        for (String permission : permissions) {
            missing = !isPermissionGranted(ctx, permission);

            if (missing) {
                break;
            }
        }

        return missing;
    }

    public static void requestMissingPermissions(
        int permission_id, Activity ctx, String[] permissions) {
        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {
            boolean hasPermission = isPermissionGranted(ctx, permission);

            if (!hasPermission) {
                missingPermissions.add(permission);
            }
        }

        // When every permission is already granted the array is empty and is still passed on.
        String[] missingPermissionsArray = new String[missingPermissions.size()];
        missingPermissions.toArray(missingPermissionsArray);

        ActivityPermissions.requestPermissions(
            permission_id,
            ctx,
            missingPermissionsArray
        );
    }

	public static void requestPermissionsWithRationale(final Activity activity, final String[] permissions,
			final int requestCode, View view, String rationale, String rationaleSystemSettings) {

		// When something is missing, a retry snackbar is shown if any permission can show a
		// rationale; otherwise a settings snackbar is shown if some permission is denied without
		// one. Nothing missing goes straight to the request at the end.
		if (hasMissingPermissions(activity, permissions)) {
			boolean shouldShowRationale = false;
			for (String permission : permissions) {
				// Below API 23 this is always false, so older devices go to the settings branch.
				shouldShowRationale = shouldShowRequestPermissionRationale(activity, permission) ;
				if (shouldShowRationale) {
					break;
				}
			}
			if (shouldShowRationale) {
				// LENGTH_INDEFINITE keeps the snackbar up until its action is pressed or it is
				// dismissed elsewhere.
				Snackbar snackbar = Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE);
				
				// The color is applied by casting the snackbar view's first child to
				// SnackbarContentLayout; a different snackbar layout would make that cast fail.
				int color = ContextColors.getColor(activity.getApplicationContext(), R.color.permission_dialog_separator);
				// set the action text color
				((SnackbarContentLayout)((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView()
					.setTextColor(color);
				
				
				snackbar.setAction(R.string.permission_utils_snackbar_action_retry,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener captures the snackbar so the retry can close it
								// before asking again.
								snackbar.dismiss();
								requestMissingPermissions(requestCode, activity, permissions);
							}
						});
				snackbar.show();
			} else {
				boolean shouldOpenSettings = false;
				for (String permission : permissions) {
					// denied and no rationale can be shown: only the system settings can grant it
					shouldOpenSettings = !isPermissionGranted(activity, permission)
							&& !(Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission));
					if (shouldOpenSettings) {
						break;
					}
				}
				if (shouldOpenSettings) {
					Snackbar snackbar = Snackbar.make(view, rationaleSystemSettings, Snackbar.LENGTH_INDEFINITE);

					int color = ContextColors.getColor(activity.getApplicationContext(), R.color.permission_dialog_separator);
					// set the action text color
					((SnackbarContentLayout)((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView()
							.setTextColor(color);

					snackbar.setAction(R.string.permission_utils_snackbar_action_settings,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									snackbar.dismiss();
									openAppSettings(activity);
								}
							});
					snackbar.show();
				}
			}
		} else {
			requestMissingPermissions(requestCode, activity, permissions);
		}
	}

	private final static String APP_PACKAGE_URL_SCHEME = "package:";

	public static void openAppSettings(@NonNull Activity activity) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds package: followed by the package name, the URI form that the app details settings
		// screen expects.
		Uri uri = Uri.parse(APP_PACKAGE_URL_SCHEME + activity.getPackageName());
		intent.setData(uri);
		activity.startActivity(intent);
	}

	/**
	 * True only for a denied permission on API 23 or higher that the activity says should be
	 * explained.
	 */
	private static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission) {
		return !isPermissionGranted(activity, permission)
				&& Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	private static boolean isPermissionGranted(Activity activity, String permission) {
		// A null entry in a permissions array throws here instead of reaching checkPermission.
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}
    
}
