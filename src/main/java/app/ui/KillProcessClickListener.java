/*
 * Dialog button listener that ends the app by killing its own process.
 */
package app.ui;

import android.content.DialogInterface;

public final class KillProcessClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);	
	}

}
