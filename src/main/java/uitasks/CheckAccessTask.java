package uitasks;

import com.velvovik.export.ui.VtpLCIActivity;

/**
 * Asks the licence checker for access; the answer goes to the activity's callback. Both are read
 * when the task runs, after the checker has been created.
 */
public final class CheckAccessTask implements Runnable {
	/**
	 * Only the activity is kept; the checker and the callback are taken from it on every run.
	 */
	public final VtpLCIActivity activity;

	public CheckAccessTask(VtpLCIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.licenseChecker.a(activity.licenseCallback);
	}
}
