package com.obdator.engine.common;

import java.util.Date;

import org.json.JSONException;

/**
 * The stored licence state as the licence manager reads and changes it.
 */
public interface LicenseService {
	enum LicenseStatus {Free, Trial, Paid, Complete, Disabled}

	void emptyKeycode() throws JSONException;

	void emptyUserCredentials() throws JSONException;

	String getAccountUserName();

	int getDaysUntilExpire();

	Date getExpiration();

	long getExpirationAsLong(long defaultLong);

	boolean getForcedTrialCancelledPreference();

	String getKeycode();

	LicenseStatus getOriginalLicenseType();

	String getPasswordHash();

	String getVogueKey();

	String getVoguePasswordHash();

	boolean isDesktopKey();

	void keyCodeFromPaidKeycode();

	void keyCodeToPaidKeycode(String keycode);

	void makePaidVersionLocally();

	boolean passwdMgmtAvailable();

	void resetAndSaveLicenseInfo();

	void resetVoguePasswordHash();

	void setForcedTrialCancelledPreference(boolean cancelled);

	void setPasswordHash(String passwordHash);

	void setSyncCredentials(String username, String passwordHash);

	boolean shouldHideDays();

	void stripPaidFunctionalityLocally();

	void updateUserCredentials(String userName, String passWord) throws JSONException;

	void updateUserCredentials() throws JSONException;
}
