package policy;

import android.content.SharedPreferences;

/**
 * Preferences whose values are stored obfuscated; writes are kept until apply().
 */
public final class PreferenceStore {
	public final SharedPreferences preferences;
	public final LicenseObfuscator obfuscator;
	public SharedPreferences.Editor editor;

	public PreferenceStore(SharedPreferences preferences, LicenseObfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	/**
	 * The stored value, or the default when it is missing or can't be read back.
	 */
	public String getString(String key, String defaultValue) {
		// Reads committed preferences only: values put since the last apply() are not seen.
		String stored = preferences.getString(key, null);
		if (stored == null) {
			return defaultValue;
		}
		try {
			return obfuscator.deobfuscate(stored);
		} catch (ValidationException e) {
			return defaultValue;
		}
	}

	public void putString(String key, String value) {
		if (editor == null) {
			// One editor gathers every put until apply().
			editor = preferences.edit();
		}
		editor.putString(key, obfuscator.obfuscate(value));
	}

	public void apply() {
		if (editor != null) {
			editor.apply();
			// Cleared so the next put starts a new editor; apply() with no puts does nothing.
			editor = null;
		}
	}
}
