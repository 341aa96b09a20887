package com.android.vending.licensing;

import android.content.Context;

import java.security.PublicKey;

/**
 * Stand-in for Google Play licensing (LVL). There is no Play licence server here: the server's answer is
 * always NOT_LICENSED, which the policy turns into dontAllow().
 */
public class LicenseChecker {
	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, PublicKey publicKey) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		mPolicy.processServerResponse(Policy.NOT_LICENSED);
		if (mPolicy.allowAccess())
			callback.allow();
		else
			callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
