/*
 * Manages the app's consumer license through one lazily created instance of this class. The static
 * entry points reach that instance through Instance. Most instance methods are one-line
 * pass-throughs to one of two objects. Network operations such as account creation, EULA
 * acceptance, password change and license checks go to the CloudCommunicator for the application
 * context. Locally stored license and credential state goes to the LicenseService that the
 * communicator returns from getLicense. The static hash helpers delegate straight to HashUtil and
 * do not touch the instance.
 */
package com.obdator.engine.common;

import android.content.Context;

import app.device.HashUtil;
import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLicenseCheckAuthFailure;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.scan.AdapiHelper;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager2 extends LicenseManagerBase {
	/**
	 * mapToConsumerLicenseType only yields Trial, Paid, Complete, Disabled or Free, so Expired and
	 * ExpiredShutdown are never produced by this class.
	 */
	public enum LicenseType {Free, Paid, Complete, Expired, ExpiredShutdown, Disabled, Trial}

	/**
	 * Holds the application context, not the caller's context, so the long-lived instance does not
	 * keep an activity or service context alive.
	 */
	private final Context m_appContext;
	/**
	 * Set on the first Instance call and never replaced, so the context passed to any later call
	 * is ignored.
	 */
	private static LicenseManager2 m_singleton;

	protected LicenseManager2(Context pContext) {
		super(pContext, LicenseManagerBase.ProductType.Consumer);
		m_appContext = pContext.getApplicationContext();
	}

	/**
	 * Lazily creates the single instance with no locking, so it relies on the first call finishing
	 * before another thread calls it.
	 */
	private static LicenseManager2 Instance(Context pContext)
	{
		if (m_singleton == null)
		{
			m_singleton = new LicenseManager2(pContext);
		}
		return m_singleton;
	}
	
	/**
	 * Pure delegation to HashUtil; it needs no instance.
	 */
	public static String SHA256Hash(String input)
	{
		return HashUtil.sha256(input);
	}

	/**
	 * Looked up on every call instead of being cached, so each method uses whatever
	 * CloudCommunicator.getInstance returns for the application context at that moment.
	 */
	private CloudCommunicator cloudcomm() {
		return CloudCommunicator.getInstance(m_appContext);
	}

	/**
	 * Static delegation to HashUtil.hashLowerConcat over the user name and password.
	 */
	public static String enckey(String userName, String userPassword)
	{
		return HashUtil.hashLowerConcat(userName, userPassword);
	}	

	public static String hash(String input, String salt)
	{
		return HashUtil.saltedHash(input, salt);
	}

	/**
	 * Shorthand for the three-argument form with null options.
	 */
	protected static void initLicense(Context pContext, String pKeycode) {
		initLicense(pContext, pKeycode, null);
	}

	/**
	 * Creates the instance first if needed, then runs the inherited instance initLicense with the
	 * keycode and options.
	 */
	protected static void initLicense(Context pContext, String pKeycode, EnumSet<LicenseInitOption> options) {
		Instance(pContext).initLicense(pKeycode, options);
	}

 	/**
 	 * The LicenseService comes from the communicator, so local license state and the network calls
 	 * go through the same CloudCommunicator.
 	 */
 	private LicenseService license() {
		return cloudcomm().getLicense();
	}

	/**
	 * Statuses outside the four listed cases fall to the default branch, so any other
	 * LicenseStatus value is reported as Free.
	 */
	private LicenseType mapToConsumerLicenseType(LicenseService.LicenseStatus status) {
		switch (status) {
			case Trial: return LicenseType.Trial;
			case Paid: return LicenseType.Paid;
			case Complete: return LicenseType.Complete;
			case Disabled: return LicenseType.Disabled;
			default: return LicenseType.Free;
		}
	}

	protected EulaResponse EulaAccepted(int pEulaId) throws WRLicenseManagerInvalidKeycode,
			WRLicenseManagerLicenseCheckAuthFailure, WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		return cloudcomm().EulaAccepted(pEulaId);
	}

	protected boolean changePassword(String username, String oldPassword, String newPassword) throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		return cloudcomm().changePassword(username, oldPassword, newPassword);
	}

	protected void checkLicense(String keycode, String userName, String password)
	{
		// Passes 0 as timeSinceLastCheck to the communicator's checkLicense.
		cloudcomm().checkLicense(keycode, userName, password, 0);
		final AdapiHelper wrAppUtility = new AdapiHelper();
		// Runs only after checkLicense returns, and receives the same keycode the caller supplied.
		wrAppUtility.setupAdapi(m_appContext, keycode);
	}

	protected JSONObject createAccount(String email, String userpassword, String password, boolean autorenew, String cardid) throws WRLicenseManagerInvalidKeycode, WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError {
		return cloudcomm().createAccount(email, userpassword, password, autorenew, cardid);
	}

	protected void emptyKeycode() throws JSONException {
		license().emptyKeycode();
	}

	protected void emptyUserCredentials() throws JSONException {
		license().emptyUserCredentials();
	}

	protected String getAccountUserName()
	{
		return license().getAccountUserName();
	}

	protected int getDaysUntilExpire()
	{
		return license().getDaysUntilExpire();
	}

	protected Date getExpiration()
	{
		return license().getExpiration();
	}

	protected long getExpirationAsLong(long defaultLong)
	{
		return license().getExpirationAsLong(defaultLong);
	}

	protected boolean getForcedTrialCancelledPreference()
	{
		return license().getForcedTrialCancelledPreference();
	}

	protected String getKeycode()
	{
		return license().getKeycode();
	}

	protected String getLicenseRenewUrl(boolean forceRenew) throws WRLicenseManagerInvalidKeycode, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		return cloudcomm().getLicenseRenewUrl(forceRenew);
	}

	protected String getLicenseServer()
	{
		return cloudcomm().getLicenseServer();
	}

	protected LicenseType getOriginalLicenseType() {
		// Maps the stored original status through mapToConsumerLicenseType, so statuses without a
		// matching case come back as Free.
		return mapToConsumerLicenseType(license().getOriginalLicenseType());
	}

	protected String getPasswordHash() {
		return license().getPasswordHash();
	}
	
	protected String getUniqueDeviceId()
	{
		// Device id storage is static on CloudCommunicator and keyed by the application context;
		// setUniqueDeviceID writes through the same class.
		return CloudCommunicator.getUniqueDeviceId(m_appContext);
	}

	protected String getVogueKey()
	{
		return license().getVogueKey();
	}
	
	protected String getVoguePasswordHash()
	{
		return license().getVoguePasswordHash();
	}

	protected boolean isDesktopKey()
	{
		return license().isDesktopKey();
	}

	protected void keyCodeFromPaidKeycode()
	{
		license().keyCodeFromPaidKeycode();
	}

	protected void keyCodeToPaidKeycode(String keycode)
	{
		license().keyCodeToPaidKeycode(keycode);
	}

	protected void makePaidVersionLocally()
	{
		license().makePaidVersionLocally();
	}

	protected boolean orderNotification(String keycode, int orderStatus, String cardinfo, long expirationdate) throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError 
	{
		// Returns whatever the communicator reports; the meaning of orderStatus and the success
		// value are decided there.
		return cloudcomm().orderNotification(keycode, orderStatus, cardinfo, expirationdate);
	}

	protected boolean passwdMgmtAvailable()
	{
		return license().passwdMgmtAvailable();
	}

	protected void resetAndSaveLicenseInfo()
	{
		license().resetAndSaveLicenseInfo();
	}

	protected void resetVoguePasswordHash()
	{
		license().resetVoguePasswordHash();
	}

	protected void setForcedTrialCancelledPreference(boolean cancelled)
	{
		license().setForcedTrialCancelledPreference(cancelled);
	}

	protected void setLicenseServer(String licenseServer)
	{
		cloudcomm().setLicenseServer(licenseServer);
	}

	protected void setPasswordHash(String passwordHash)
	{
		license().setPasswordHash(passwordHash);
	}
	
	protected void setSyncCredentials(String username, String passwordHash)
	{
		license().setSyncCredentials(username, passwordHash);
	}
	
	protected void setUniqueDeviceID(String deviceId)
	{
		CloudCommunicator.setUniqueDeviceId(m_appContext, deviceId);
	}

	protected boolean shouldHideDays()
	{
		return license().shouldHideDays();
	}

	protected void stripPaidFunctionalityLocally()
	{
		license().stripPaidFunctionalityLocally();
	}

	protected void updateKeyOnUber(boolean usePoster)
	{
		// The flag goes straight to the communicator, which decides what usePoster controls.
		cloudcomm().updateKeyOnUber(usePoster);
	}

	protected void updateUserCredentials(String userName, String passWord) throws JSONException
	{
		license().updateUserCredentials(userName, passWord);
	}

	protected boolean verifyAccount(String userNameHash, String encodedPasswdEtc, boolean autoRenew) 
	{
		return cloudcomm().verifyAccount(userNameHash, encodedPasswdEtc, autoRenew);
	}

	/**
	 * No-argument overload of updateUserCredentials; the stored LicenseService supplies the
	 * values.
	 */
	protected void updateUserCredentials() throws JSONException {
		license().updateUserCredentials();
	}
}
