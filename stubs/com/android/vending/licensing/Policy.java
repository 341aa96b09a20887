package com.android.vending.licensing;

/**
 * Stand-in for Google Play licensing (LVL): the policy that decides from a server response whether to allow access.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	void processServerResponse(int response);

	boolean allowAccess();
}
