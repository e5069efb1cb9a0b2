/*
 * Dialog button listener that dismisses the dialog and resets the stored launch_count to zero.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ResetCountListener implements DialogInterface.OnClickListener {
	public final SharedPreferences.Editor editor;

	public ResetCountListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
		// The value is stored as a long, so readers must use getLong for this key.
		editor.putLong("launch_count", 0);
		editor.commit();
	}

}
