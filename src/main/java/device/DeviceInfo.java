package device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Opaque preference keys for the licence values, and the package's own figures that seed them.
 */
public final class DeviceInfo {
	public final String[] names = new String[101];
	public final PackageInfo packageInfo;

	public DeviceInfo(Context context) {
		for (int i = 0; i < names.length; i++) {
			// The multiplier is odd, so the wrapped int product differs for every i and the 101
			// keys are distinct. %08x always prints 8 hex digits; i = 0 gives k00000000.
			names[i] = String.format("k%08x", i * 0x9E3779B1);
		}
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not found, the PackageInfo is empty and each getter returns "0".
			info = new PackageInfo();
		}
		packageInfo = info;
	}

	/**
	 * The package's version code, a count.
	 */
	public String getFirst() {
		return Integer.toString(packageInfo.versionCode);
	}

	/**
	 * When the package was installed, in milliseconds.
	 */
	public String getSecond() {
		return Long.toString(packageInfo.firstInstallTime);
	}

	/**
	 * When the package was last updated, in milliseconds.
	 */
	public String getThird() {
		return Long.toString(packageInfo.lastUpdateTime);
	}
}
