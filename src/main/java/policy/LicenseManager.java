package policy;

import android.content.Context;

/**
 * The licence policy that the gate hands to the checker: its context and obfuscator.
 */
public final class LicenseManager {
	public Context context;
	public LicenseObfuscator obfuscator;
	public boolean debug = false;

	public LicenseManager(Context context, LicenseObfuscator obfuscator) {
		// The constructor and update set the same two fields, so an updated manager matches a new
		// one.
		update(context, obfuscator);
	}

	public void update(Context context, LicenseObfuscator obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
