/*
 * Dialog button listener that saves the dontshowagain flag, the same key RateClickListener sets,
 * and then dismisses.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DontShowAgainListener implements DialogInterface.OnClickListener {
	public final SharedPreferences.Editor editor;

	public DontShowAgainListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		// With a null editor the dialog still closes, but nothing is saved.
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}
}
