package com.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (LVL): allows access only after a LICENSED answer.
 */
public class StrictPolicy implements Policy {
	private int mLastResponse = RETRY;

	@Override
	public void processServerResponse(int response) {
		mLastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}
}
