/*
 * Dialog button listener that opens this app's store page through a market: URI and, once the
 * store has opened, dismisses the dialog and sets the dontshowagain flag.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public final class RateClickListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final SharedPreferences.Editor editor;
	
	public RateClickListener(Context context,SharedPreferences.Editor editor) {
		this.context = context;
		this.editor = editor; 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i) {
		Uri uri = Uri.parse("market://details?id="  
				+ "com.velvovik.colormeter");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				context.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				// When no app handles market: links, a toast is shown and the dialog stays open
				// with nothing saved.
				Toast.makeText(context, "Can't open the store.", Toast.LENGTH_LONG).show();
				return;
			}
			dialog.dismiss();
			// The flag is written after startActivity, so it is only saved if the store opened.
			editor.putBoolean("dontshowagain", true);
			// commit writes the preference synchronously on the calling thread.
			editor.commit();
	}
	
}
