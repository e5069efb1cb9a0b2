/*
 * Shows toasts one at a time: each call cancels the previous toast, so a new message replaces the
 * old one instead of queuing behind it.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

public final class ToastHelper {
    public Toast toast;
    public final Integer sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	public final Context context;
	
	public ToastHelper(final Context context) {
        toast = Toast.makeText(context, "VtpToaster", Toast.LENGTH_SHORT);
        this.context = context;
	}
	
    public final void show(String msg){
    	  toast.cancel(); 
    	  // Build.VERSION.SDK is the API level as text; above 11 a fresh toast is created for each
    	  // message, and on 11 or lower the cancelled one is reused.
    	  if(sdkVersion > 11  )
    		  toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    	toast.setText(msg);
    	toast.show();
    }
}
