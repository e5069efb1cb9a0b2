package guitasks;

import android.view.View;

import com.velvovik.colormeter.R;

import com.velvovik.colormeter.gui.VtpLCIActivity;

/**
 * Shows that the check waits for the licence server, with the spinners running.
 */
public final class StartupFollowUpTask implements Runnable {
	public final VtpLCIActivity activity;

	public StartupFollowUpTask(VtpLCIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Touches views, so it must run on the main thread. It also turns on the title-bar
		// spinner.
		activity.statusText.setText(R.string.waiting_for_license);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.setProgressBarIndeterminateVisibility(true);
	}
}
