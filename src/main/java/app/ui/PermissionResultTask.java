/*
 * Runnable that acts on a permission outcome given as a string resource id. For allow it updates
 * the status text, hides the progress bar, opens CameraActivity and finishes. For dont_allow it
 * opens VtpLCRActivity and finishes. Any other id does nothing.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.velvovik.colormeter.CameraActivity;
import com.velvovik.colormeter.R;
import com.velvovik.export.ui.VtpLCIActivity;
import com.velvovik.export.ui.VtpLCRActivity;

public final class PermissionResultTask implements Runnable {
	public final int messageResId;
	public final VtpLCIActivity activity;

	public PermissionResultTask(VtpLCIActivity activity, int messageResId) {
		this.messageResId = messageResId;
		this.activity = activity;
	}

	@Override
	public void run() {
		if (messageResId == R.string.allow) {
			activity.statusText.setText("Access allowed");
			activity.progressBar.setVisibility(View.INVISIBLE);
			activity.startActivity(new Intent(activity
					.getApplicationContext(), CameraActivity.class));
			// Finishing takes this screen off the back stack, so back does not return to it.
			activity.finish();
		}

		if (messageResId == R.string.dont_allow) {
			activity.startActivity(new Intent(activity
					.getApplicationContext(), VtpLCRActivity.class));
			activity.finish();
		}
	}
}
