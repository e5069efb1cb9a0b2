/*
 * A dialog that shows the heading text from its layout followed by the app's version name. The
 * version is looked up once in the constructor, so onCreate only appends the stored string and a
 * newline.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.velvovik.colormeter.R;

public final class AboutDialog extends androidx.appcompat.app.AppCompatDialog{
	public String appVersion = "";
	public AboutDialog(Context context){
		super(context, 0);
		// If the package lookup fails, appVersion keeps its empty default, so the heading shows no
		// version.
		try {
			this.appVersion =  
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		
		final TextView message =  findViewById(R.id.AboutMessageHead);
		CharSequence head = message.getText();
		head += appVersion + "\n";
		message.setText(head);
		
	}
	
	
}
