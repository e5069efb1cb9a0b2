/*
 * Stand-in for the licence server's client, which can't be had here. It always refuses: every
 * access check answers a_2.a(), and nothing makes it answer otherwise.
 */
package com.android.vending.licensing;

import android.content.Context;

import policy.LicenseManager;

/**
 * Licence checker.
 */
public class b_2 {

	public b_2(Context context, LicenseManager manager, String publicKey) {
	}

	/**
	 * Checks access; the answer is always a refusal.
	 */
	public void a(a_2 callback) {
		callback.a();
	}

	/**
	 * Called when the activity is destroyed; there is no connection to close.
	 */
	public void c() {
	}
}
