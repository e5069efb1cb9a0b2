/*
 * Shows a denial screen with two buttons: Buy opens the store page for this package (the
 * R.string.market prefix plus "details?id=" plus the package name), and Exit finishes the
 * activity.
 */
package com.velvovik.colormeter.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.velvovik.colormeter.R;

public class VtpLCRActivity extends Activity {
	public Button buyButton;
    public Button exitButton;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lca_ans);
		buyButton = (Button) findViewById(R.id.buy_button);
	    exitButton = (Button) findViewById(R.id.exit_button);
	    setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	    
	    buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
                		Uri.parse(getString(R.string.market) + "details?id=" + getPackageName()));
                
                startActivity(marketIntent);
            }
        });
        
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
	
}
