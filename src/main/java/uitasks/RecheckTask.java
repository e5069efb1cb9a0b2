package uitasks;

import android.view.View;

import com.velvovik.colormeter.R;

import com.velvovik.export.ui.VtpLCIActivity;

/**
 * Shows the check under way again when the user asks for another one.
 */
public final class RecheckTask implements Runnable {
	public final VtpLCIActivity activity;

	public RecheckTask(VtpLCIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Must run on the main thread. Unlike the follow-up, this does not turn on the title-bar
		// spinner.
		activity.statusText.setText(R.string.checking_license);
		activity.progressBar.setVisibility(View.VISIBLE);
	}
}
