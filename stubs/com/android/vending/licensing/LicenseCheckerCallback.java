package com.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (LVL): the answer of a licence check.
 */
public interface LicenseCheckerCallback {
	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION, RETRY
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	void retry(int responseCode);
}
