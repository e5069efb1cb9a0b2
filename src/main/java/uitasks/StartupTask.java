/*
 * Runnable that puts the checking-licence message into the activity's status text; the view is
 * looked up only when it runs.
 */
package uitasks;

import com.velvovik.colormeter.R;

import com.velvovik.export.ui.VtpLCIActivity;

/**
 * Shows that the licence check has started.
 */
public final class StartupTask implements Runnable {
	public final VtpLCIActivity activity;

	public StartupTask(VtpLCIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.statusText.setText(R.string.checking_license);
	}
}
