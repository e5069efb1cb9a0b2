package com.velvovik.export.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.error.ColorException;
import app.error.DisplayUtil;

import com.velvovik.colormeter.R;

import device.DeviceInfo;
import device.ResponseData;

import policy.LicenseManager;
import policy.LicenseObfuscator;
import policy.PreferenceStore;
import policy.ValidationException;

import uitasks.CheckAccessTask;
import app.ui.PermissionResultTask;
import uitasks.RecheckTask;
import uitasks.StartupFollowUpTask;
import uitasks.StartupTask;

/**
 * Activity that runs the license verification.
 */
public class VtpLCIActivity extends Activity
{
	// A handler on the UI thread.
	public Handler handler;

	public TextView statusText;
	public TextView statusLabel;
	/**
	 * Set true only in LicenseCallback.c when the stored checks pass.
	 */
	public boolean licensed = false;
	/**
	 * Its value must have a fixed hashCode for c to allow access; the recheck button shortens it
	 * by one character before each new check.
	 */
	public final ResponseData responseData = new ResponseData();
	public ProgressBar progressBar;
	public LicenseCallback licenseCallback;
	public com.android.vending.licensing.b_2 licenseChecker;
	public LicenseManager licenseManager;
	public LicenseObfuscator obfuscator;
	/**
	 * Empty until checkLicense assigns it; LicenseCallback.c reads the compared value under this
	 * key.
	 */
	public static String storageKey = "";

	// Salt for the license obfuscator.
	public static final byte[] SALT = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public final void checkLicense()
	{
		String sLT = "wRnd";
		StringBuffer strB = new StringBuffer(sLT);
		sLT = strB.reverse().toString();
		storageKey = decode(sLT);
		DeviceInfo di = new DeviceInfo(this.getApplicationContext());
		SharedPreferences preferences = getSharedPreferences(decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuU2VydmVyTWFuYWdlZFBvbGljeQ=="),
                Context.MODE_PRIVATE);
		PreferenceStore prefS = new PreferenceStore(preferences, obfuscator);
		String vv;
		long sII;
		getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		
		// The three stored flags form a binary number: [10][9][8]
		String s8 = prefS.getString(decode(di.names[8]), "1");
		String s9 = prefS.getString(decode(di.names[9]), "1");
		vv = prefS.getString(decode(di.names[10]), "1") + s9 + s8;
		// Missing flags default to "1", giving "111" = 7; "0","1","0" for [10],[9],[8] gives 2. A
		// flag holding anything but 0 or 1 makes parseInt throw uncaught.
		sII = Integer.parseInt(vv, 2);
		if (sII == 1)
		{
			String vAA = prefS.getString(decode(di.names[0]), "0");
			String vII = prefS.getString(decode(di.names[1]), "0");
			String vBB = prefS.getString(decode(di.names[2]), "0");
			long v1, v2, v3;
			v1 = 0;
			v2 = 0;
			v3 = 0;
			try
			{
				v1 = Long.parseLong(vAA);
			} catch (NumberFormatException e)
			{
			}
			try
			{
				v2 = Long.parseLong(vII);
			} catch (NumberFormatException e)
			{
			}
			try
			{
				v3 = Long.parseLong(vBB);
			} catch (NumberFormatException e)
			{
			}
			// Keeps the first value at no less than 10; for example, 4 is stored as 10.
			if (v1 > 10)
				prefS.putString(decode(di.names[0]), Long.toString(v1));
			else
				prefS.putString(decode(di.names[0]), Long.toString(10));
			// Three days in milliseconds
			v3 += 3 * 24 * 60 * 60 * 1000;
			// Stores the larger of v2 and v3 plus three days. 3*24*60*60*1000 = 259,200,000 fits
			// in an int, so no overflow occurs before the addition.
			if (v2 > v3)
				prefS.putString(decode(di.names[1]), Long.toString(v2));
			else
				prefS.putString(decode(di.names[1]), Long.toString(v3));
		} else if (sII == 2)
		{
			// A code of 2 clears all three values.
			prefS.putString(decode(di.names[0]), "0");
			prefS.putString(decode(di.names[1]), "0");
			prefS.putString(decode(di.names[2]), "0");
		} else
		{
			// Codes 0 and 3 to 7, including the default 7, store fresh DeviceInfo values.
			prefS.putString(decode(di.names[0]), di.getFirst());
			prefS.putString(decode(di.names[1]), di.getSecond());
			prefS.putString(decode(di.names[2]), di.getThird());
		}
		// The timestamp goes under the same key as storageKey.
		prefS.putString(decode(sLT), "" + System.currentTimeMillis());
		prefS.apply();

		if (licenseManager == null)
		{
			licenseManager = new LicenseManager(this, obfuscator);
		} else
			licenseManager.update(this, obfuscator);
	}

	/**
	 * Sets up the UI, the obfuscator and the policy, then creates the license
	 * checker and starts the access check.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lca_activity);
		statusLabel = (TextView) findViewById(R.id.LcaStatusText);

		handler = new Handler();
		
		getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		Debug.isDebuggerConnected();
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		obfuscator = new LicenseObfuscator(SALT, getPackageName(), deviceId);
		checkLicense();

		// Start the spinner
		progressBar = (ProgressBar) findViewById(R.id.LcaPB);
		progressBar.setVisibility(View.VISIBLE);
		statusText = (TextView) findViewById(R.id.LcaStatusText);

		// Posts run FIFO, so the checker runnable from createLicenseChecker runs before
		// CheckAccessTask from startVerification.
		handler.post(new StartupTask(this));
		
		handler.post(new StartupFollowUpTask(this));
		
		licenseCallback = new LicenseCallback();
		getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		createLicenseChecker();
		startVerification();
		
		((Button) findViewById(R.id.check_license_button)).setOnClickListener(
            
            new OnClickListener() {

                @Override
                public void onClick(View v) {
        			// RecheckTask is only queued here, so it runs after the synchronous
        			// checkLicense below and after this handler returns, and before the new
        			// CheckAccessTask.
        			handler.post(new RecheckTask(VtpLCIActivity.this));
                	checkLicense();
        			// Drops the last character on every click; an empty value makes substring
        			// throw StringIndexOutOfBoundsException.
        			responseData.value = responseData.value.substring(0, responseData.value.length()-1);
                	startVerification();
                }
        });
	}

	/**
	 * Decodes an encoded string.
	 * 
	 * @param input
	 *            - the encoded string.
	 * @return the decoded string, or an empty string if it can't be decoded.
	 */
	public static String decode(String input)
	{
		try
		{
			// Bytes are turned into a String with the platform default charset; a ColorException
			// gives "".
			return new String(DisplayUtil.unscramble(input));
		} catch (ColorException e)
		{
			return "";
		}
	}

	public final void createLicenseChecker()
	{
		// Deferred so it runs on the UI thread after the tasks queued earlier in onCreate.
		handler.post(new Runnable()
		{
			public void run()
			{
				licenseChecker = new com.android.vending.licensing.b_2(
						VtpLCIActivity.this.getApplicationContext(), licenseManager,
						decode("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUEwQzMvNWFaTGxWeFJxL09tQXBMUFBiejFoNWt2NXlhNHp1bFhEbE9oL3MwL2k3OVRXUEtVRmdFWHBxcGlLdi93VS9sVFNBenVWSHdidjlTUURUbG1jSm5vRzBPaHFZTDVlOXdHTS9CdFZJS0VneTRpM21hbjRkQ01COVRtU0VjL2h5c2NKandDbnV3ZnZSSEwzK2MyQ09PMlQ4M3VCaUMwSEN6TEsxeFU4WTFyY2w3cDZOeXVLTE1veFZlb1Ezd2RjZ3NPMjhKTXN4NjlDckhKemJWaFhUdDNEK2d5MWg3bVptVjVpMWlpZFU3b3pGUTBJclR1bnRORnExSDByN2orM01lOW5sOVVEWUl3cVFjTm9mY3U2SXRab0NnZ1pta0JEQk5uNFJFUHFaMmVMby9yWTlXakxCZldkeEY2bGxKS3A5OVp2ZkM5OExNRVg2c1IzbDV1MHdJREFRQUI="));
			}
		});
	}

	public final void startVerification()
	{
		handler.post(new CheckAccessTask(this));
	}
	
	// ///////////////////////////////////////////////////////////////////
	// Activity LifeCycle Management
	// ///////////////////////////////////////////////////////////////////

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		licenseChecker.c();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Make the text color grey
		statusLabel.getCurrentTextColor();
		statusLabel.setTextColor(Color.LTGRAY);
	}

	// ///////////////////////////////////////////////////////////////////
	// Nested classes
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Receives the results of the license checker.
	 */
	public final class LicenseCallback implements com.android.vending.licensing.a_2
	{
		@Override
		public final void a()
		{
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Every call to a produces a denial through a posted PermissionResultTask.
			handler.post(new PermissionResultTask(VtpLCIActivity.this, R.string.dont_allow));
		}

		@Override
		public final void c()
		{
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			int result;
			// The int hashCode is widened to long; any other value means a denial.
			if ( responseData.value.hashCode() == 1485957248L )
			{
				SharedPreferences preferences = getSharedPreferences(decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuU2VydmVyTWFuYWdlZFBvbGljeQ==")
							, Context.MODE_PRIVATE);
				boolean debug = ( ( 0 != ( ( getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE) ) ) );
				// Both branches reverse the same literal, so the debuggable bit does not change
				// the expected string.
				String s11 = decode((debug ? new StringBuffer("QNkU") : new StringBuffer("QNkU")).reverse().toString());
				// A missing or undecodable stored value becomes "" before the comparison.
				String result0 = preferences.getString(storageKey, null);
				if ( result0 != null )
				{
					try
					{
						result0 = obfuscator.deobfuscate(result0);
					} catch (ValidationException e) {
						// Unable to parse the stored value
						result0 = "";
					}
				}
				else
					result0 = "";
				if ( result0.equals(s11) )
				{
					licensed = true;
					result = R.string.allow;
				}
				else
				{
					result = R.string.dont_allow;
				}
			}
			else
			{
				result = R.string.dont_allow;
			}
			// The decision is applied on the UI thread by PermissionResultTask.
			handler.post(new PermissionResultTask(VtpLCIActivity.this, result));
		}
		
		@Override
		public final void b(com.android.vending.licensing.a_2.a_3 errorCode)
		{
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Shows the formatted error code and stops the spinner; the activity stays open, so
			// the recheck button can be used.
			handler.post(new Runnable() {
				public void run() {
					String result = String.format(getActivity().getString(R.string.application_error), errorCode);
					statusText.setText(result);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}

		final VtpLCIActivity getActivity() {
			return VtpLCIActivity.this;
		}
	}
}
