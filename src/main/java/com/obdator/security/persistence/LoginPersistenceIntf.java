/*
 * Declares the storage contract for login state: encoded credentials and protection method,
 * authentication timestamps, failed-attempt counters with their maximums, password-composition
 * minimums, a quality string and a stealth flag. Each value has a getter and a setter of the same
 * type, with times held as long, counts and minimums as int, and text as String. An implementation
 * is installed through PersistenceManager.init and read back by callers through
 * PersistenceManager.getPersistence.
 */
package com.obdator.security.persistence;

/**
 * The interface fixes no units, ranges or defaults for any value; those come entirely from
 * whichever implementation is installed.
 */
public interface LoginPersistenceIntf {

	long getCredentialsCreationTime();

	String getCurrentProtectionMethod();

	String getEncodedCredentials();

	int getFailedLoginCountBeforeWipeDevice();

	long getLastFailedAuthenticationAttemptTime();

	long getLastSuccessfulAuthenticationTime();

	boolean getMasterPasswordAuthenticationIsPrimary();

	int getMasterPasswordLoginFailureCount();

	int getMaximumFailedPasswords();

	int getMaximumMasterPasswordFailures();

	int getMinimumLength();

	int getMinimumLetters();

	int getMinimumLowerCase();

	int getMinimumNonLetter();

	int getMinimumNumeric();

	int getMinimumSymbols();

	int getMinimumUpperCase();

	long getNextAllowedLoginTime();

	int getNumFailedLoginAttempts();

	String getQuality();

	boolean getStealth();

	void setCredentialsCreationTime(long l_credentialsCreationTime);

	void setCurrentProtectionMethod(String s_currentProtectionMethod);

	void setEncodedCredentials(String s_encodedCredentials);

	void setFailedLoginCountBeforeWipeDevice(int i_failedLoginCountBeforeWipeDevice);

	void setLastFailedAuthenticationAttemptTime(long l_lastFailedAuthenticationAttemptTime);

	void setLastSuccessfulAuthenticationTime(long l_lastSuccessfulAuthenticationTime);

	void setMasterPasswordAuthenticationIsPrimary(boolean b_masterPasswordAuthenticationIsPrimary);

	void setMasterPasswordLoginFailureCount(int i_masterPasswordLoginFailureCount);

	void setMaximumFailedPasswords(int i_maximumFailedPasswords);

	void setMaximumMasterPasswordFailures(int i_maximumMasterPasswordFailures);

	void setMinimumLength(int i_minimumLength);

	void setMinimumLetters(int i_minimumLetters);

	void setMinimumLowerCase(int i_minimumLowerCase);

	void setMinimumNonLetter(int i_minimumNonLetter);

	void setMinimumNumeric(int i_minimumNumeric);

	void setMinimumSymbols(int i_minimumSymbols);

	void setMinimumUpperCase(int i_minimumUpperCase);

	void setNextAllowedLoginTime(long l_nextAllowedLoginTime);

	void setNumFailedLoginAttempts(int i_numFailedLoginAttempts);

	void setQuality(String s_quality);

	void setStealth(boolean b_stealth);

}
