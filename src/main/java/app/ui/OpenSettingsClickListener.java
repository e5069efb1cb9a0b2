/*
 * Dialog button listener that opens this app's details screen in system settings.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.velvovik.colormeter.CameraState;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
	public final CameraState cameraPreview;
	
	public OpenSettingsClickListener(CameraState cameraPreview) {
		this.cameraPreview = cameraPreview;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {		
		// The camera state's context must be an Activity, or this cast throws ClassCastException.
		PermissionUtils.openAppSettings((Activity)cameraPreview.context);
	}

}
