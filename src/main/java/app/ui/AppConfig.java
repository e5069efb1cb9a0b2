package app.ui;

import android.content.Context;

/**
 * Holds the default sample size and threshold values, plus a shared static context.
 */
public final class AppConfig {
	
	public static AppConfig instance;
	public int sampleSize;
	public int threshold;
	public boolean initialized = false;

	public static Context context;

	public AppConfig(Context ctx) {
		this.sampleSize = 1;
		this.threshold = 9;
		// The static field is overwritten by every new instance.
		context = ctx;
	}

}
