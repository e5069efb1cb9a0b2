package com.velvovik.colormeter.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.error.ColorException;
import app.error.DisplayUtil;

import com.velvovik.colormeter.CameraActivity;
import com.velvovik.colormeter.R;

import device.DeviceInfo;
import device.ResponseData;

import guitasks.CheckAccessTask;
import guitasks.StartupFollowUpTask;
import guitasks.StartupTask;

import policy.LicenseManager;
import policy.LicenseObfuscator;
import policy.PreferenceStore;
import policy.ValidationException;

/**
 * Activity that runs the license verification.
 */
public class VtpLCIActivity extends Activity
{
	// A handler on the UI thread.
	public Handler handler;

	/**
	 * statusText and statusLabel are both looked up from R.id.LcaStatusText, so they point at the
	 * same TextView.
	 */
	public TextView statusText;
	public TextView statusLabel;
	/**
	 * Holds the label's color as it was before onStart set it to light grey.
	 */
	public int savedTextColor = 0;
	/**
	 * Set true only in LicenseCallback.c when both of its checks pass; onLicenseResult needs it
	 * true together with an allow outcome.
	 */
	public boolean licensed = false;
	/**
	 * LicenseCallback.c can grant access only when this object's value has a hashCode equal to a
	 * fixed constant.
	 */
	public final ResponseData responseData = new ResponseData();
	public ProgressBar progressBar;
	public LicenseCallback licenseCallback;
	public com.android.vending.licensing.b_2 licenseChecker;
	public LicenseManager licenseManager;
	public LicenseObfuscator obfuscator;
	/**
	 * Static and empty until checkLicense assigns it; LicenseCallback.c uses it as the preference
	 * key holding the value it compares.
	 */
	public static String storageKey = "";

	// Salt for the license obfuscator.
	public static final byte[] SALT = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public final void checkLicense()
	{
		String sLT = "wRnd";
		StringBuffer strB = new StringBuffer(sLT);
		// The literal is reversed before decoding, and the same reversed string later names the
		// timestamp entry.
		sLT = strB.reverse().toString();
		storageKey = decode(sLT);
		DeviceInfo di = new DeviceInfo(this.getApplicationContext());
		SharedPreferences preferences = getSharedPreferences(decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuU2VydmVyTWFuYWdlZFBvbGljeQ=="),
                Context.MODE_PRIVATE);
		PreferenceStore prefS = new PreferenceStore(preferences, obfuscator);
		String vv;
		long sII;
		// The compound assignment writes back into the ApplicationInfo flags, leaving only the
		// debuggable bit, so the test is true only for a debuggable build.
		boolean debug = (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)));
		
		if (debug)
			prefS.getString(decode(di.names[100]), "");
		// The three stored flags form a binary number: [10][9][8]
		String s8 = prefS.getString(decode(di.names[8]), "1");
		String s9 = prefS.getString(decode(di.names[9]), "1");
		vv = prefS.getString(decode(di.names[10]), "1") + s9 + s8;
		// Each missing flag defaults to "1", so an empty store gives "111" = 7; stored "0","0","1"
		// for [10],[9],[8] gives "001" = 1. A flag holding anything but 0 or 1 makes parseInt
		// throw, and nothing here catches it.
		sII = Integer.parseInt(vv, 2);
		if (sII == 1)
		{
			// These three counters default to "0" when absent.
			String vAA = prefS.getString(decode(di.names[0]), "0");
			String vII = prefS.getString(decode(di.names[1]), "0");
			String vBB = prefS.getString(decode(di.names[2]), "0");
			long v1, v2, v3;
			v1 = 0;
			v2 = 0;
			v3 = 0;
			// A value that is not a valid long stays 0.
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
			// Keeps the first value at no less than 10: a stored 3 or 0 is saved as 10, and 25 is
			// kept.
			if (v1 > 10)
				prefS.putString(decode(di.names[0]), Long.toString(v1));
			else
				prefS.putString(decode(di.names[0]), Long.toString(10));
			// One day in milliseconds
			v3 += 24 * 60 * 60 * 1000;
			// Stores the larger of v2 and v3 plus one day. For example, v3 = 0 gives 86,400,000,
			// so a v2 of 1,000 is replaced by 86,400,000.
			if (v2 > v3)
				prefS.putString(decode(di.names[1]), Long.toString(v2));
			else
				prefS.putString(decode(di.names[1]), Long.toString(v3));
		} else if (sII == 2)
		{
			// A code of 2 resets all three values to "0".
			prefS.putString(decode(di.names[0]), "0");
			prefS.putString(decode(di.names[1]), "0");
			prefS.putString(decode(di.names[2]), "0");
		} else
		{
			// Every other code (0 and 3 to 7, including the default 7) stores fresh values from
			// DeviceInfo.
			prefS.putString(decode(di.names[0]), di.getFirst());
			prefS.putString(decode(di.names[1]), di.getSecond());
			prefS.putString(decode(di.names[2]), di.getThird());
		}
		// Writes the current time under the same key that storageKey holds.
		prefS.putString(decode(sLT), "" + System.currentTimeMillis());
		prefS.apply();

		if (licenseManager == null)
		{
			licenseManager = new LicenseManager(this, obfuscator);
			licenseManager.debug = (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)));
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

		// Window features must be requested before setContentView; Android throws if the order is
		// reversed.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lca_used);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		statusLabel = (TextView) findViewById(R.id.LcaStatusText);

		handler = new Handler();
		
		if (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)))
			checkLicense();
		
		// Debuggable builds and attached debuggers end the process
		if (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)))
			Process.killProcess(Process.myPid());
		// An attached debugger also ends the process right away.
		if (Debug.isDebuggerConnected())
		{
			licenseManager.debug = (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)));
			Process.killProcess(Process.myPid());
		}
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		obfuscator = new LicenseObfuscator(SALT, getPackageName(), deviceId);
		checkLicense();

		// Start the spinner
		progressBar = (ProgressBar) findViewById(R.id.LcaPB);
		progressBar.setVisibility(View.VISIBLE);
		statusText = (TextView) findViewById(R.id.LcaStatusText);

		// Handler posts run in FIFO order on the UI thread: StartupTask, StartupFollowUpTask,
		// checker creation, then CheckAccessTask.
		handler.post(new StartupTask(this));
		
		handler.post(new StartupFollowUpTask(this));
		
		licenseCallback = new LicenseCallback();
		getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		// createLicenseChecker queues its runnable before startVerification queues
		// CheckAccessTask, so licenseChecker is assigned by the time that task runs.
		createLicenseChecker();
		startVerification();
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
			// The unscrambled bytes become a String in the platform default charset.
			return new String(DisplayUtil.unscramble(input));
		} catch (ColorException e)
		{
			// A ColorException yields an empty string, so callers then use an empty key or value
			// rather than fail.
			return "";
		}
	}

	public final void createLicenseChecker()
	{
		// Construction is deferred to the handler and runs after every task queued before it.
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

	/**
	 * Starts the next activity depending on the license check result.
	 * 
	 * @param outcome
	 *            the result of the license check run.
	 */
	public final void onLicenseResult(int outcome)
	{
    	// In a debuggable build this clears the status text and hides the spinner before any
    	// navigation.
    	if (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)))
    	{
    		statusText.setText("");
    		progressBar.setVisibility(View.INVISIBLE);
    	}
		handler.post(new Runnable()
		{
			public void run()
			{
				// The two tests are independent. If licensed and outcome is allow, only the first
				// branch runs. If licensed is false or outcome is dont_allow, only the second
				// runs. If licensed is true with any other outcome, neither runs.
				if ( licensed && (outcome == R.string.allow) )
				{
					Intent i = new Intent(getApplicationContext(),
							CameraActivity.class);
					i.putExtra("rtcX", "lcwdars");
					i.setAction(getIntent().getAction());
					i.setData(getIntent().getData());
					// Copies every extra of the incoming intent after rtcX was set, so an incoming
					// rtcX extra replaces it.
					i.putExtras(getIntent());
					// CameraActivity's result goes to whichever activity started this one.
					i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(i);
					finish();
				}
				if (!licensed || (outcome == R.string.dont_allow))
				{
					Intent i = new Intent(getApplicationContext(),
							VtpLCRActivity.class);
					startActivity(i);
					finish();
				}
			}

		});
	}

	// ///////////////////////////////////////////////////////////////////
	// Activity LifeCycle Management
	// ///////////////////////////////////////////////////////////////////

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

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
		savedTextColor = statusLabel.getCurrentTextColor();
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
			// Returns early so no navigation starts while the activity is already closing.
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// In a debuggable build the process ends here; otherwise the result is always a
			// denial.
			if (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)))
			{
				Process.killProcess(Process.myPid());
				finish();
			}
			onLicenseResult(R.string.dont_allow);
		}

		@Override
		public final void c()
		{
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			if (0 != ((getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE)))
			{
				Process.killProcess(Process.myPid());
				finish();
			}
			int outcome;
			// The int hashCode is widened to long for the comparison; any other value leads
			// straight to a denial.
			if ( responseData.value.hashCode() == 1485957248L )
			{
				SharedPreferences preferences = getSharedPreferences(decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuU2VydmVyTWFuYWdlZFBvbGljeQ==")
							, Context.MODE_PRIVATE);
				boolean debug = ( ( 0 != ( ( getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE) ) ) );
				// The expected string is the decoded reverse of one of two literals, chosen by the
				// debuggable bit.
				String s11 = decode((debug ? new StringBuffer("QkNU") : new StringBuffer("QNkU")).reverse().toString());
				String result = preferences.getString(storageKey, null);
				if (result != null)
				{
					try
					{
						result = obfuscator.deobfuscate(result);
					} catch (ValidationException e) {
						// Unable to parse the stored value
						result = "";
					}
				}
				else
					result = "";
				if ( result.equals(s11) )
				{
					licensed = true;
					outcome = R.string.allow;
				}
				else
					outcome = R.string.dont_allow;
			}
			else
				outcome = R.string.dont_allow;
			// Called on the callback's thread; onLicenseResult itself posts the navigation to the
			// UI handler.
			onLicenseResult(outcome);
		}
		
		@Override
		public final void b(com.android.vending.licensing.a_2.a_3 errorCode)
		{
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Posted so the view updates run on the UI thread; the spinner is hidden and the
			// activity stays open.
			handler.post(new Runnable() {
				public void run() {
					// Formats the application_error string with the error code.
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
