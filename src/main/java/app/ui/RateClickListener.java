package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Opens the store page and sets the flag so the rating prompt is not shown again.
 */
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
			context.startActivity(goToMarket);
			dialog.dismiss();
			// The flag is written after startActivity, so it is only saved if the launch does not
			// throw.
			editor.putBoolean("dontshowagain", true);
			editor.commit();
	}
	
}
