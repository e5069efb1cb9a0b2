/*
 * Stand-in for the licence server's client, which can't be had here. Its checker (b_2) always
 * refuses.
 */
package com.android.vending.licensing;

/**
 * Callback of the licence check: a() refused, b(a_3) error, c() allowed.
 */
public interface a_2 {
	public void a();

	public void b(a_3 errorCode);

	public void c();

	/**
	 * Why a check could not be made.
	 */
	public enum a_3 {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
