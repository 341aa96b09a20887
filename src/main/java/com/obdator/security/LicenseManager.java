/*
 * Wraps one shared LicenseManager2 instance in static helpers that work out the effective license
 * type, run license checks and manage account credentials and expiration notices. Every helper
 * goes through Instance, which builds a single LicenseManager from the first Context it receives.
 * A license check picks a keycode: the stored one, a 20-character file in the download folder, or
 * a build option. It may start an asynchronous Android licensing check, runs the instance check
 * and portal updates, and then blocks until the licensing callback has filled the shared static
 * result fields. getLicenseType maps the raw type to Trial, Expired or ExpiredShutdown by date and
 * build options. It also raises one tray notice per countdown period and saves or restores feature
 * settings whenever the shutdown state flips.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;
import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.LicenseInitOption;
import com.obdator.engine.common.LicenseManager2;
import com.obdator.engine.common.LicenseManager2.LicenseType;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.scan.AdapiHelper;
import com.obdator.engine.scan.ProtectionSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseManager extends LicenseManager2 {
	/**
	 * Keycode that processGoogleLicenseCheckResponse switches to when a Paid or Complete install
	 * fails the licensing check; it goes through keyCodeToPaidKeycode and is then checked like any
	 * new keycode.
	 */
	public static final String OEM_FREE_PRODUCT_KEY = "ADBAWRTLAADJWDLKQQJS";
	static final String FREE_PACKAGE_NAME = "com.obdator.security";
	static final String FREE_PACKAGE_NAME_PREHISTORIC = "com.obdator.security.free";
	static final String COMPLETE_PACKAGE_NAME = "com.obdator.security.complete";
	static final String PAID_ANDROID_MARKET_PACKAGE_NAME = "com.obdator.security.full";
	static final String PAID_AMAZON_PACKAGE_NAME = "com.obdator.security.amazon";
	static final String PAID_3RD_PARTY_PACKAGE_NAME = "com.obdator.security.full.thirdparty";
	static final String PAID_TRIAL30_PACKAGE_NAME = "com.obdator.security.trial30";
	private static final String GAMER_PACKAGE_NAME = "com.obdator.security.gamer";
	static final String PAID_PIT_PACKAGE_NAME = "com.obdator.security.pit";
	static final String NEC_CONSUMER_PACKAGE_NAME = "com.nec.android.necmobilesecurity.co";
	static final String NEC_CONSUMER_TRIAL30_PACKAGE_NAME = "com.nec.android.necmobilesecurity.co.trial30";
	static final String NTT_CONSUMER_PACKAGE_NAME = "com.obdator.security.branded.nttmobilesecurity";

	/**
	 * The two lists share six entries. Only this package list holds the three branded consumer
	 * constants, and only the app list holds PAID_AMAZON_PACKAGE_NAME and PAID_PIT_PACKAGE_NAME,
	 * so isWebrootPackageName and isWebrootAppBrandName disagree on those names.
	 */
	private static final List<String> m_wrPackageList = (List<String>) Arrays.asList(FREE_PACKAGE_NAME_PREHISTORIC, PAID_TRIAL30_PACKAGE_NAME,
			FREE_PACKAGE_NAME, PAID_ANDROID_MARKET_PACKAGE_NAME, PAID_3RD_PARTY_PACKAGE_NAME, COMPLETE_PACKAGE_NAME, NEC_CONSUMER_PACKAGE_NAME,
			NEC_CONSUMER_TRIAL30_PACKAGE_NAME, NTT_CONSUMER_PACKAGE_NAME);

	private static final List<String> m_wrAppList = (List<String>) Arrays.asList(FREE_PACKAGE_NAME_PREHISTORIC, PAID_TRIAL30_PACKAGE_NAME, FREE_PACKAGE_NAME,
			PAID_ANDROID_MARKET_PACKAGE_NAME, PAID_3RD_PARTY_PACKAGE_NAME, COMPLETE_PACKAGE_NAME, PAID_AMAZON_PACKAGE_NAME, PAID_PIT_PACKAGE_NAME);

	/**
	 * Written by WRLicenseCheckerCallback.setResult and read by processGoogleLicenseCheckResponse
	 * once m_googleLicenseChecker is null; together with the two boolean fields below it describes
	 * one check's outcome.
	 */
	private static LicenseCheckerCallback.ApplicationErrorCode m_googleLicenseCheckErrorCode;
	/**
	 * Last type getLicenseType produced; logLicenseChange uses it only to log changes rather than
	 * every evaluation.
	 */
	private static LicenseType m_storedLicenseType = LicenseType.Free;
	private static LicenseManager m_instance = null;
	/**
	 * Non-null only while a licensing check is pending: the four-argument licenseCheck sets it,
	 * and setResult clears it, which is the transition the polling loop waits for.
	 */
	private static LicenseChecker m_googleLicenseChecker;
	private static boolean m_googleLicenseCheckError;
	private static boolean m_googleLicenseCheckResponse;
	/**
	 * Filled from a successful EulaAccepted response and stays empty until then.
	 */
	private static String m_eulaUrl = "";

	/**
	 * Holds the pipe-separated snapshot that pushShutdownSettings writes and popShutdownSettings
	 * consumes and removes.
	 */
	private static final String PREF_LICENSE_EXPIRED_SHUTDOWN_SETTINGS = "PLES_SETTINGS";
	/**
	 * Smallest countdown period, in days, already notified for the current expiration; when absent
	 * it reads as 31, so every period up to 30 can still fire.
	 */
	private static final String PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD = "PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD";
	private static final String ACTION_LICENSE_CHECK_DONE = "com.obdator.security.LicenseManager.ACTION_LICENSE_CHECK_DONE";
	private static final String PREF_SECONDARY_NAME = "PREF_SECONDARY_NAME";

	private static final int PRODUCT_ORDER_TYPE_PURCHASE = 1;
	private static final int PRODUCT_ORDER_TYPE_RENEWAL = 1;
	private static final String UPGRADE_SKU = "managed.paid.1.year";
	private static final String RENEWAL_SKU = "managed.paid.1.year.renewal";

	public static final int PRODUCT_ORDER_TYPE_REFUND = 3;
	/**
	 * 86,400,000 ms, the day length used by the per-period notification check.
	 */
	private static final long periodInMs_1_DAY = 1000L * 60 * 60 * 24;

	/**
	 * Private so the only instance comes from Instance.
	 */
	private LicenseManager(Context context) {
		super(context);
	}

	/**
	 * Returns the instance's error code, 0 meaning accepted; on success the response's
	 * errorMessage carries the EULA URL and is kept for getEulaUrl, and any license manager
	 * exception is reported as 999.
	 */
	public static int EulaAccepted(Context context, int version) {
		try {
			EulaResponse eulaResponse = Instance(context).EulaAccepted(version);
			if (eulaResponse.errorCode == 0) {
				setEulaUrl(eulaResponse.errorMessage);
			}
			return eulaResponse.errorCode;
		}
		catch (WRLicenseManagerException e) {
			return 999; //Unexpected error
		}
	}

	/**
	 * Lazily creates the shared instance with the first Context passed in; later calls return that
	 * instance and ignore their own Context.
	 */
	private static LicenseManager Instance(Context context) {
		if (m_instance == null)
			m_instance = new LicenseManager(context);

		return m_instance;
	}

	/**
	 * Set up only when a keycode exists and the eula.accepted.2 flag is true; a missing flag
	 * counts as not accepted.
	 */
	public static boolean accountSetupComplete(Context context) {
		return getKeycode(context) != null && AppPreferences.getBooleanPreference(context, "eula.accepted.2", false);
	}

	/**
	 * Activated means a keycode is present and differs from the OEM keycode, so running on the
	 * shipped file or build-option keycode is not activated; when no OEM keycode exists, any
	 * stored keycode counts.
	 */
	static boolean activated(Context context) {
		String keycode = getKeycode(context);
		return keycode != null && !keycode.equals(getOEMKeycode(context));
	}

	static boolean allowAndroidMarketInAppPurchasing(Context context) {
		return BuildOptions.getBooleanBuildOption(context, "allowInAppPurchase");
	}

	/**
	 * Sent from processLicenseCheckResponse right after each instance check, so listeners hear
	 * about every completed check.
	 */
	private static void broadcastLicenseCheckDone(Context context) {
		Intent intent = new Intent(ACTION_LICENSE_CHECK_DONE);
		context.sendBroadcast(intent);
	}

	/**
	 * Network and unexpected errors are logged and rethrown. On success it saves credentials, ends
	 * the portal session and stores user data; credential-save and session errors are only logged,
	 * so they never turn a successful change into a failure.
	 */
	static boolean changePassword(Context context, final String currentPassword, final String newPassword) throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		boolean retValue;
		String username = getAccountUserName(context);

		Log.d("Starting password change operation");
		try {
			retValue = Instance(context).changePassword(username, currentPassword, newPassword);
		} catch (WRLicenseManagerUnexpectedError e) {
			Log.e("WRLicenseManagerUnexpectedError trying to change password: " + e.getMessage(), e);
			throw e;
		}catch (WRLicenseManagerNetworkError e) {
			Log.e("WRLicenseManagerNetworkError trying to change password: " + e.getMessage(), e);
			throw e;
		}

		if (retValue) {
			Log.d("Password change successful");

			try {
				updateUserCredentials(context, username, currentPassword);
			} catch (JSONException e) {
				Log.e("Exception saving user name and password", e);
			}

			try {
				MobilePortal.killSession(context);
			} catch(MobilePortal.MobilePortalException e) {
				Log.w("changePassword: " + e.getMessage());
			}

			AppPreferences.setUserData(context, newPassword);
		}
		else {
			Log.d("Password change failure ");
		}

		return retValue;
	}

	/**
	 * True only when a saved hash and a user name both exist and hashing the user name with the
	 * given password reproduces the saved hash; a missing value yields false rather than an
	 * exception.
	 */
	static boolean checkPasswordAgainstHashedVersion(Context context, String password) {
		String savedHash = getPasswordHash(context);
		String username = getAccountUserName(context);

		return savedHash != null && username != null && LicenseManager2.hash(username, password).equals(savedHash);
	}

	/**
	 * Reads one byte at a time until -1. With truncateToBlock, the result is cut to a multiple of
	 * 16: 37 bytes become 32, while 32 stay 32. Returns null after logging when reading fails.
	 */
	private static byte[] convertStreamToByteArray(InputStream is, boolean truncateToBlock) {
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int Byte = is.read();
			while ( Byte > -1 ){
				bos.write(Byte);
				Byte = is.read();
			}

			bos.flush();
			byte[] byteArr = bos.toByteArray();
			bos.close();

			if (truncateToBlock && byteArr.length % 16 != 0) {
				byte[] tempArr = new byte[byteArr.length - byteArr.length % 16];
				System.arraycopy(byteArr, 0, tempArr, 0, byteArr.length - byteArr.length % 16);
				return tempArr;
			}

			return byteArr;
		} catch (IOException e) {
			Log.e("IOException performing server call", e);
		}

		return null;
	}

	/**
	 * Call in thread - makes blocking Network Call
	 */
	synchronized static boolean createAccount(Context context, final String username, final String password, final boolean sendNewsAndSpecialOffers, final String brandId)
			throws WRLicenseManagerInvalidKeycode,
			WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError  {
		// Asks the instance to create the account and treats reply status 0 as success; a reply
		// without a readable status becomes WRLicenseManagerUnexpectedError. After success,
		// credential-save failures are only logged.
		boolean retValue = false;
		String phoneNumber = "";

		// Try to get the phone number from a cell phone device
		try {
			// The number gets a leading + before normalizing; if normalizing returns an empty
			// string, the raw device number is used again. A SecurityException leaves it empty.
			phoneNumber = PhoneUtils.getDevicePhoneNumber(context);
			if (phoneNumber != null && !phoneNumber.equals("")) {
				phoneNumber = "+" + phoneNumber;
				phoneNumber = PhoneUtils.normalizePhoneNumber(context, phoneNumber);
				if (phoneNumber.equals("")) {
					phoneNumber = PhoneUtils.getDevicePhoneNumber(context);
				}
			}
		} catch(SecurityException e) {
			Log.w("cant get phone number: " + e);
		}

		// Get secondary authentication name
		final String secondName = TextUtils.isEmpty(AppPreferences.getStringPreference(context, PREF_SECONDARY_NAME)) ? null :
				phoneNumber.replaceAll("[+-]", "").replaceAll("\\s+", "");

		// secondName above is null when PREF_SECONDARY_NAME is empty; otherwise it is the phone
		// number with +, - and whitespace removed, e.g. "+1 234-567" becomes "1234567".
		Log.d("Starting account create");
		JSONObject jsonResponse = Instance(context).createAccount(username, password, secondName, sendNewsAndSpecialOffers, brandId);
		try {
			final int status = jsonResponse.getInt("status");
			if (status == 0) {
				retValue = true;
				Log.d("Create account success");
			}
		}
		catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError(e.getMessage());
		}

		// Logged for every status, successful or not.
		Log.d("createAccount response: " + jsonResponse.optString("message"));

		if(retValue) {
			try {
				updateUserCredentials(context, username, password);

				// Only this brand id also stores the credentials for sync.
				if (brandId != null && brandId.equals("1001")) {
					Instance(context).setSyncCredentials(username, password);
				}
			} catch (JSONException e) {
				Log.e("Exception saving user name and password", e);
			}
			AppPreferences.setUserData(context, password);
		}

		return retValue;
	}

	/**
	 * Returns false when there is no keycode file or deletion fails.
	 */
	static boolean deleteSavedKeycodeFile() {
		boolean retValue = false;

		File f = getSavedKeycodeFile();
		if (f != null) {
			retValue = f.delete();
		}

		return retValue;
	}

	/**
	 * Skipped while PREF_CHANGING_ACCOUNT is set, so the instance credentials are kept during an
	 * account change.
	 */
	static void emptyUserCredentials(Context context) throws JSONException {
		boolean changing = AppPreferences.getBooleanPreference(context, "PREF_CHANGING_ACCOUNT");
		if(!changing) {
			Instance(context).emptyUserCredentials();
		}
	}

	/**
	 * Deletes the keycode file before assigning a random UUID, so later OEM keycode lookups no
	 * longer find that file and fall back to the build option.
	 */
	public static void generateNewUniqueDeviceID(Context context) {
		deleteSavedKeycodeFile();
		setUniqueDeviceID(context, UUID.randomUUID().toString());
	}

	/**
	 * Falls back to the secondary name preference when the instance has no user name; an empty
	 * preference becomes null, so callers get either a non-empty name or null.
	 */
	public static String getAccountUserName(Context context) {
		String userName = Instance(context).getAccountUserName();
		if (userName == null) {
			userName = AppPreferences.getStringPreference(context, PREF_SECONDARY_NAME, "");
			if (userName.length() < 1)
				userName = null;
		}

		return userName;
	}

	/**
	 * Free licenses always report 1 day; other types use the instance's count. The call re-enters
	 * getLicenseType with all its side effects.
	 */
	static Integer getDaysUntilExpire(Context context) {
		if (getLicenseType(context) == LicenseType.Free) {
			return 1;
		}
		return Instance(context).getDaysUntilExpire();
	}

	/**
	 * Uses the public Downloads directory unless its path has at most one character. In that case
	 * it uses Download under external storage when that folder exists, and download otherwise. The
	 * result always ends with a separator, so a file name can be appended directly.
	 */
	private static String getDownloadDirectory() {
		String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		if (downloadDirectory.length() <= 1)
			downloadDirectory = null;

		if (downloadDirectory == null) {
			// Fall back to a "Download" or "download" folder under the external storage root
			downloadDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!downloadDirectory.endsWith(File.separator))
				downloadDirectory += File.separator;
			if (new File(downloadDirectory + "Download").exists()) {
				downloadDirectory += "Download" + File.separator;
			}
			else {
				downloadDirectory += "download" + File.separator;
			}

		}
		else {
			if (!downloadDirectory.endsWith(File.separator))
				downloadDirectory += File.separator;
		}

		return downloadDirectory;
	}

	public static String getEulaUrl() {
		return m_eulaUrl;
	}

	public static String getKeycode(Context context) {
		return Instance(context).getKeycode();
	}

	/**
	 * Returns an empty string, not null, when nothing usable is found, and skips the file entirely
	 * for one branded consumer package.
	 */
	private static String getKeycodeFromDownloadDirectoryKeycodeFile(Context context) {
		String keycode = "";

		if (!isNTTConsumerBinary(context)) {
			File keycodeFile = getSavedKeycodeFile();
			if (keycodeFile != null) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(keycodeFile);
					// Dashes and spaces are stripped and exactly 20 remaining characters are
					// required: a 24-character file with four dashes passes, while one ending in a
					// newline has 21 characters and is ignored.
					String tempKeycode = new String(LicenseManager.convertStreamToByteArray(fis, false)).replace("-", "").replace(" ", "");
					if (tempKeycode.length() == 20) {
						keycode = tempKeycode;
						Log.d("Keycode file found");
					}
				}
				catch (FileNotFoundException e) {
					//No big deal, this is not really an error
				}

			}
		}

		return keycode;
	}

	static String getLicenseServer(Context context) {
		return Instance(context).getLicenseServer();
	}

	/**
	 * Recomputes the type on every call and so also drives side effects: expiration notices, the
	 * change log and saving or restoring shutdown settings. Types other than Disabled, Paid,
	 * Complete and Trial pass through unchanged.
	 */
	public static LicenseType getLicenseType(Context context) {
		LicenseType ret;

		ret = Instance(context).getOriginalLicenseType();
		//Treat 'disabled' license as expired_shutdown
		if (ret == LicenseType.Disabled) {
			Log.e("License is in 'Disabled' state, will treat as 'ExpiredShutdown'");
			ret = LicenseType.ExpiredShutdown;
		}
		else if (ret == LicenseType.Paid || ret == LicenseType.Complete || ret == LicenseType.Trial) {
			long nowInMilliseconds = new Date().getTime();
			long dayInMilliseconds = 1000L * 60 * 60 * 24;
			long expirationInMilliseconds = Instance(context).getExpirationAsLong(0);
			// Integer division truncates toward zero and the current day adds one: expiry in 36
			// hours gives 1 + 1 = 2, and 45 days ahead gives 46, the value isForcedTrial compares
			// with 31.
			long daysLeft = ((expirationInMilliseconds - nowInMilliseconds) / dayInMilliseconds) + 1; //Current day counts as a day

			// A forced trial relabels Paid or Complete as Trial, which also selects the trial
			// notice texts and skips the 30-day notice.
			if (isForcedTrial(context, daysLeft))
				ret = LicenseType.Trial;

			//Now determine what to tell user
			if (expirationInMilliseconds > nowInMilliseconds) {
				// Only a future expiration reaches the notifier, so the notifier's branch that
				// clears the stored period runs here only when expiry is more than 30 days away.
				sendExpirationNotification(context, expirationInMilliseconds, ret);
			}
			else {
				//We are past expiration date
				if (BuildOptions.getBooleanBuildOption(context, "shutdownOnExpiration")) {
					// A past expiry becomes ExpiredShutdown only with the shutdownOnExpiration
					// build option; otherwise it becomes plain Expired.
					ret = LicenseType.ExpiredShutdown;
				}
				else {
					ret = LicenseType.Expired;
				}
			}
		}

		logLicenseChange(ret);

		// Runs on every evaluation, but setShutdownExpired acts only when the stored flag changes,
		// so settings are saved once on entering shutdown and restored once on leaving it.
		if (ret == LicenseType.ExpiredShutdown)
			setShutdownExpired(context, true);
		else
			setShutdownExpired(context, false);

		return ret;
	}

	/**
	 * The download-folder file wins over the keycode build option; the result is null when both
	 * are empty.
	 */
	private static String getOEMKeycode(Context context) {
		String keycode = getKeycodeFromDownloadDirectoryKeycodeFile(context);
		if (!keycode.equals(""))
			return keycode;

		keycode = BuildOptions.getStringBuildOption(context, "keycode");
		if (!keycode.equals(""))
			return keycode;

		return null;
	}

	static String getPasswordHash(Context context) {
		return Instance(context).getPasswordHash();
	}

	/**
	 * Paid and both expired types count as renewable and get the renewal SKU; every other type
	 * gets the upgrade SKU.
	 */
	static String getProductPurchaseSku(Context context) {
		if (isRenewableType(context)) {
			return RENEWAL_SKU;
		}
		return UPGRADE_SKU;
	}

	/**
	 * Returns null rather than a File when wrkeycode is absent from the download directory.
	 */
	static File getSavedKeycodeFile() {
		File f = new File(getDownloadDirectory(), "wrkeycode");
		if (f.exists())
			return f;
		else
			return null;
	}

	public static String getUniqueDeviceId(Context context) {
		return Instance(context).getUniqueDeviceId();
	}

	public static String getVogueKey(Context context) {
		return Instance(context).getVogueKey();
	}

	public static String getVoguePasswordHash(Context context) {
		return Instance(context).getVoguePasswordHash();
	}

	/**
	 * Instance exceptions are only printed, and the token update is then skipped because it sits
	 * inside the same try; the two-argument overload passes null options.
	 */
	public static void initLicense(Context context, String keycode, EnumSet<LicenseInitOption> options) {
		try {
			Instance(context).initLicense(keycode, options);
			// A stored push registration id is re-sent after each successful initialization; a
			// missing or empty id skips this step.
			String registrationId = AppPreferences.getStringPreference(context, "PREF_GCM_REGISTRATION_ID");

			if (registrationId != null && registrationId.length() > 0) {
				AdapiHelper ahelper = new AdapiHelper();
				ahelper.updateToken(registrationId);
			}
		}
		catch (WRLicenseManagerException e) {
			e.printStackTrace();
		}
	}

	public static void initLicense(Context context, String keycode) {
		initLicense(context, keycode, null);
	}

	/**
	 * Returns immediately and gives the caller no completion signal.
	 */
	public static void initLicenseInBackground(final Context context, final String keycode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				initLicense(context, keycode, LicenseInitOption.BACKGROUND_OPTIONS);
			}
		}).start();
	}

	static boolean isCompleteBinary(Context context) {
		// Exact match after lowercasing, whereas the gamer and branded-consumer checks below match
		// by prefix.
		return context.getPackageName().toLowerCase().equals(COMPLETE_PACKAGE_NAME);
	}

	static boolean isDesktopKey(Context context) {
		return Instance(context).isDesktopKey();
	}

	static boolean isExpired(Context context) {
		// Both expired states count.
		final LicenseType licenseType = getLicenseType(context);
		return licenseType == LicenseType.Expired || licenseType == LicenseType.ExpiredShutdown;
	}

	public static boolean isExpiredShutdown(Context context) {
		return getLicenseType(context) == LicenseType.ExpiredShutdown;
	}

	/**
	 * Forces a trial while the forceTrialVersion option holds and the cancel flag is unset, as
	 * long as daysLeft is at most 31. The first time daysLeft exceeds 31, it sets the cancel flag,
	 * so the trial is never forced again even if fewer days remain later.
	 */
	private static boolean isForcedTrial(Context context, final long daysLeft) {
		if (BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") && !Instance(context).getForcedTrialCancelledPreference()) {
			if (daysLeft > 30 + 1) {
				Log.i("Cancelling FORCE TRIAL -- daysleft exceeds trial period.");
				Instance(context).setForcedTrialCancelledPreference(true);
			}
			else {
				return true;
			}
		}

		return false;
	}

	static boolean isGamerEditionBinary(Context context) {
		return context.getPackageName().toLowerCase().startsWith(GAMER_PACKAGE_NAME);
	}

	static boolean isLicensePaidOrGreater(Context context) {
		LicenseType licenseType = getLicenseType(context);
		// Trial counts as paid-or-greater here.
		return licenseType == LicenseType.Paid || licenseType == LicenseType.Complete || licenseType == LicenseType.Trial;
	}

	static boolean isNECConsumerBinary(Context context) {
		return context.getPackageName().toLowerCase().startsWith(NEC_CONSUMER_PACKAGE_NAME);
	}

	public static boolean isNTTConsumerBinary(Context context) {
		return context.getPackageName().toLowerCase().startsWith(NTT_CONSUMER_PACKAGE_NAME);
	}

	static boolean isPaidOrGreaterBinary(Context context) {
		// The forceTrialVersion build option alone makes any package count as paid-or-greater.
		return isCompleteBinary(context) || isNECConsumerBinary(context) || isPremiereBinary(context) || isNTTConsumerBinary(context) || BuildOptions
				.getBooleanBuildOption(context, "forceTrialVersion");
	}

	private static boolean isPremiereBinary(Context context) {
		return context.getPackageName().toLowerCase().equals(PAID_ANDROID_MARKET_PACKAGE_NAME) || context.getPackageName().toLowerCase()
				.equals(PAID_3RD_PARTY_PACKAGE_NAME) || context.getPackageName().toLowerCase().equals(PAID_AMAZON_PACKAGE_NAME);
	}

	private static boolean isRenewableType(Context context) {
		LicenseType licenseType = getLicenseType(context);
		return licenseType == LicenseType.Paid || licenseType == LicenseType.Expired || licenseType == LicenseType.ExpiredShutdown;
	}

	static boolean isTrialBinary(Context context) {
		return context.getPackageName().toLowerCase().equals(PAID_TRIAL30_PACKAGE_NAME);
	}

	static boolean isUserAccountSetup(Context context) {
		// Because getAccountUserName falls back to the secondary name, a stored phone number alone
		// counts as a set-up account.
		return !TextUtils.isEmpty(getAccountUserName(context));
	}

	static boolean isWebrootAppBrandName(String packageName) {
		// Both checks return false for null and use exact, case-sensitive list membership.
		return packageName != null && m_wrAppList.indexOf(packageName) >= 0;
	}

	static boolean isWebrootPackageName(String packageName) {
		return packageName != null && m_wrPackageList.indexOf(packageName) >= 0;
	}

	/**
	 * Call in thread - Makes blocking network calls to check license
	 */
	static void licenseCheck(Context context) throws WRLicenseManagerCredentialsInvalid, WRLicenseManagerMarketFailure {
		// Uses the stored keycode and falls back to the OEM keycode when none is stored.
		String keycode = Instance(context).getKeycode();

		if (keycode == null) {
			keycode = getOEMKeycode(context);
		}

		licenseCheck(context, keycode);

		// When the check ran on the OEM keycode, a second check runs with whatever keycode the
		// instance holds after the first.
		if (keycode != null && keycode.equals(getOEMKeycode(context))) {
			licenseCheck(context, getKeycode(context));
		}
	}

	/**
	 * Make blocking network call to check the provided new keycode
	 */
	static void licenseCheck(Context context, String newKeycode) throws WRLicenseManagerCredentialsInvalid, WRLicenseManagerMarketFailure {
		// Passes no credentials, so the full check stores no user-data hash.
		licenseCheck(context, newKeycode, null, null);
	}

	private static void licenseCheck(final Context context, final String newKeycode, final String username, final String password)
			throws WRLicenseManagerCredentialsInvalid, WRLicenseManagerMarketFailure {
		// The licensing library answers asynchronously, so its callback is collected only at the
		// end by processGoogleLicenseCheckResponse, after the instance check and portal updates
		// have run.
		if (BuildOptions.getBooleanBuildOption(context, "useGoogleLicenseChecker")) {
			Log.d("Starting Google license check");
			WRLicenseCheckerCallback callback = new WRLicenseCheckerCallback();
			m_googleLicenseChecker = new LicenseChecker(context, new StrictPolicy(), BillingSecurity.generatePublicKey(BillingSecurity.getPubKey(context)));
			m_googleLicenseChecker.checkAccess(callback);
		}

		boolean originalKeycodeDiffers = false;
		String originalKeycode = getKeycode(context);
		// A null new keycode compares as an empty string, so it never matches a non-empty stored
		// keycode.
		final String newKeycodeNoDashes = newKeycode == null ? "" : newKeycode.replace("-", "");
		Log.d((newKeycode == null? "<null>" : newKeycodeNoDashes) + " " + (originalKeycode != null ? originalKeycode : "<null>"));

		//A completely new keycode requires the account password on Uber to be verified again
		if (originalKeycode != null && newKeycode != null && !newKeycodeNoDashes.equals(getOEMKeycode(context)) && !newKeycodeNoDashes.equals(originalKeycode)) {
			//We are checking a completely new keycode (different from OEM and original keycode)
			if (isUserAccountSetup(context) && BuildOptions.getBooleanBuildOption(context, "useWebrootPortal")) {
				// For a keycode that is neither the OEM keycode nor the current one, an existing
				// account must be re-verified with the stored password hash when the portal option
				// is on. A false result or login failure aborts with
				// WRLicenseManagerCredentialsInvalid before the instance check runs.
				try {
					if (!verifyAccount(context, getAccountUserName(context), getPasswordHash(context), true)) {
						throw new WRLicenseManagerCredentialsInvalid("License key update on Uber failed due to invalid password");
					}
				} catch (WRLicenseManagerLoginFailed e) {
					throw new WRLicenseManagerCredentialsInvalid("License key update on Uber failed due to invalid password");
				}
			}

			// Set even when no re-verification happened; later it adds a 5-second pause before the
			// portal key update.
			originalKeycodeDiffers = true;
		}

		// Computed before checkLicense, which may change the stored keycode, so it reflects the
		// keycode held before this check.
		boolean callUpdateUber = !newKeycodeNoDashes.equals(getKeycode(context));

		Log.d("Starting License Check...");
		// Blocking instance check; it and the broadcast in processLicenseCheckResponse both run
		// before any portal update.
		Instance(context).checkLicense(newKeycode, username, password);
		processLicenseCheckResponse(context);

		// The user-data hash is stored only when both credentials are given; the overloads shown
		// pass null for both.
		if (username != null && password != null) {
			AppPreferences.setUserData(context, LicenseManager2.hash(username, password));
		}

		Log.d("License Check successful");

		try {
			// The portal keycode update needs a non-empty stored password hash and a changed
			// keycode; its unexpected-error exception is only logged.
			if (!getPasswordHash(context).equals("") && callUpdateUber) {
				MobilePortal.updateKeycode(context);
			}
		} catch(MobilePortal.MobilePortalUnexpectedErrorException e) {
			Log.w("updateLicenseValues: " + e.getMessage());
		}

		if (isUserAccountSetup(context) && BuildOptions.getBooleanBuildOption(context, "useWebrootPortal")) {
			if(originalKeycodeDiffers) {
				// An interrupt only ends the 5-second wait early.
				try { Thread.sleep(5000); } catch(InterruptedException e) {}
			}
			Instance(context).updateKeyOnUber(originalKeycodeDiffers);
		}

		if (BuildOptions.getBooleanBuildOption(context, "useGoogleLicenseChecker")) {
			Log.d("Processing Google license check response");
			// Blocks until the callback has answered and may downgrade, upgrade or throw based on
			// the answer.
			processGoogleLicenseCheckResponse(context);
		}

		String registrationId = AppPreferences.getStringPreference(context, "PREF_GCM_REGISTRATION_ID");
		// As in initLicense, a stored registration id is re-sent after the check.
		if (registrationId != null && registrationId.length() > 0) {
			AdapiHelper ahelper = new AdapiHelper();
			ahelper.updateToken(registrationId);
		}
	}

	private static void logLicenseChange(LicenseType ret) {
		if (m_storedLicenseType != ret) {
			m_storedLicenseType = ret;
			Log.d("License type - final: " + ret.toString());
		}
	}

	public static void makePaidVersionLocally(Context context) {
		Instance(context).makePaidVersionLocally();
	}

	/**
	 * Call in thread - makes blocking Network Call
	 */
	public static boolean orderNotification(Context context, String orderID, int orderType, String sku, long purchaseTime)
			throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError {
		// On success it clears the pending order-notification preference; on failure it leaves
		// that preference as it was.
		boolean retValue;

		Log.d("Starting order notification");
		int evaluatedOrderType = orderType;
		// A renewal order carrying RENEWAL_SKU is reported with PRODUCT_ORDER_TYPE_PURCHASE; any
		// other type or SKU passes through unchanged.
		if (orderType == PRODUCT_ORDER_TYPE_RENEWAL) {
			if (RENEWAL_SKU.equalsIgnoreCase(sku)) {
				evaluatedOrderType = PRODUCT_ORDER_TYPE_PURCHASE;
			}
		}

		retValue = Instance(context).orderNotification(orderID, evaluatedOrderType, sku, purchaseTime);
		if (retValue) {
			Log.d("Order notification successful");
			AppPreferences.setBooleanPreference(context, "PREF_ORDER_NOTIFICATION_PENDING\u00df", false);
		}
		else {
			Log.d("Order notification failure");
		}

		return retValue;
	}


	static boolean passwdMgmtAvailable(Context context) {
		return Instance(context).passwdMgmtAvailable();
	}

	private static void popShutdownSettings(Context context) {
		// Field positions follow pushShutdownSettings: 3 USB debugging audit, 4 unknown sources
		// audit, 5 lost phone, 6 secure browsing, 7 call blocking, 8 malicious SMS links, 9 scan
		// schedule and 10 password protection; fields 0 to 2 and 11 are not read. An absent
		// snapshot splits into one empty field, which turns both audits and secure browsing on,
		// the rest off, and removes the schedule.
		String[] settings = AppPreferences.getStringPreference(context, PREF_LICENSE_EXPIRED_SHUTDOWN_SETTINGS, "").split("\\|");

		boolean settingsAuditsUsbDbgOn = settings.length <= 3 ? true : !settings[3].equals("0");
		boolean settingsAuditsUnknownSourcesOn = settings.length <= 4 ? true : !settings[4].equals("0");
		boolean shieldsLostPhoneOn = settings.length <= 5 ? false : settings[5].equals("1");
		boolean secureBrowsingOn = settings.length <= 6 ? true : !settings[6].equals("0");
		boolean callBlockingOn = settings.length <= 7 ? false : settings[7].equals("1");
		boolean callBlockingBlockMaliciousUrlOn = settings.length <= 8 ? false : settings[8].equals("1");
		String schedule = settings.length <= 9 ? "" : settings[9];
		boolean pwProtectOn = settings.length <= 10 ? false : settings[10].equals("1");

		// The snapshot is removed before the values are applied, so a second pop without a new
		// push applies the defaults.
		AppPreferences.removePreference(context, PREF_LICENSE_EXPIRED_SHUTDOWN_SETTINGS);

		ProtectionSettings.setSecureBrowsing(context, secureBrowsingOn);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", settingsAuditsUsbDbgOn);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", settingsAuditsUnknownSourcesOn);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", shieldsLostPhoneOn);
		AppPreferences.setBooleanPreference(context, "PREF_CALL_BLOCKING_ENABLED", callBlockingOn);
		AppPreferences.setBooleanPreference(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", callBlockingBlockMaliciousUrlOn);
		if (schedule.length() > 0)
			AppPreferences.setStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", schedule);
		else
			AppPreferences.removePreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
		AppPreferences.setBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT", pwProtectOn);
	}

	private static void processGoogleLicenseCheckResponse(Context context) throws WRLicenseManagerCredentialsInvalid,
			WRLicenseManagerMarketFailure {
		// Polls every 500 ms until setResult clears m_googleLicenseChecker; the loop has no time
		// limit, and an interrupt surfaces as WRLicenseManagerMarketFailure.
		while (m_googleLicenseChecker != null) {
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				throw new WRLicenseManagerMarketFailure("Android Market is not responding");
			}
		}

		// A definite not-licensed answer or NOT_MARKET_MANAGED counts as unlicensed. Other errors
		// such as RETRY (response false, error true) match neither branch and change nothing.
		// Unlicensed Paid or Complete installs switch to OEM_FREE_PRODUCT_KEY and are rechecked,
		// and every unlicensed result throws.
		if (!m_googleLicenseCheckResponse && !m_googleLicenseCheckError || m_googleLicenseCheckError &&
				m_googleLicenseCheckErrorCode == LicenseCheckerCallback.ApplicationErrorCode.NOT_MARKET_MANAGED) {
			if (getLicenseType(context) == LicenseType.Paid || getLicenseType(context) == LicenseType.Complete) {
				Instance(context).keyCodeToPaidKeycode(OEM_FREE_PRODUCT_KEY);
				licenseCheck(context, OEM_FREE_PRODUCT_KEY);
			}
			throw new WRLicenseManagerMarketFailure("Paid version is not properly licensed to this user via the Android Market");
		}

		// A licensed answer on a Free or Trial install restores the paid keycode and reruns the
		// full check, which starts a fresh licensing request when the option is on.
		if (m_googleLicenseCheckResponse && !m_googleLicenseCheckError) {
			if (getLicenseType(context) == LicenseType.Free || getLicenseType(context) == LicenseType.Trial) {
				Instance(context).keyCodeFromPaidKeycode();
				licenseCheck(context);
			}
		}
	}

	private static void processLicenseCheckResponse(Context context) {
		// Broadcasts first and then only logs; the getDaysUntilExpire call in the log line
		// re-evaluates the license type.
		broadcastLicenseCheckDone(context);
		Date expiration = Instance(context).getExpiration();
		if (expiration == null) {
			Log.d("Expiration is set to null");
		}
		else {
			Log.d(String.format("Expiration is set to: %1$tD %1$tr", expiration) + " days left: " + LicenseManager.getDaysUntilExpire(context));
		}
	}

	private static void pushShutdownSettings(Context context) {
		// Saves the current values as 12 pipe-separated fields, then turns off the audits, lost
		// phone, secure browsing, call blocking, the malicious link option and password
		// protection, and sets the scan schedule to 0. The execution, file system, install and
		// dialer flags are saved but left unchanged.
		String shutDownSettings = (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_EXECUTION", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_INSTALL", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE") ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING", true) ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_CALL_BLOCKING_ENABLED") ? "1" : "0") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS") ? "1" : "0") + "|"
				+ AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY") + "|"
				+ (AppPreferences.getBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT") ? "1" : "0") + "|"
		        + (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_DIALER", true) ? "1" : "0")
		;

		AppPreferences.setStringPreference(context, PREF_LICENSE_EXPIRED_SHUTDOWN_SETTINGS, shutDownSettings);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", false);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", false);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false);
		ProtectionSettings.setSecureBrowsing(context, false);
		AppPreferences.setBooleanPreference(context, "PREF_CALL_BLOCKING_ENABLED", false);
		AppPreferences.setBooleanPreference(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", false);
		AppPreferences.setStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "0");
		AppPreferences.setBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT", false);
	}

	static void renewCompleteLicense(final Context context, final AfterGetUrlIntf callback, final boolean useHarcodedUsLocale) {
		// Reports through the callback from a new thread: a non-empty URL is passed as is, a
		// network error as NetworkError and any other exception as Exception; a null or empty URL
		// or a null callback produces no call.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String url = Instance(context).getLicenseRenewUrl(useHarcodedUsLocale);
					if (url != null && url.length() > 0) {
						if (callback != null)
							callback.handleRetrievedUrl(url);
					}
				}
				catch (WRLicenseManagerNetworkError e) {
					if (callback != null)
						callback.handleRetrievedUrl("NetworkError");
				}
				catch (Exception e) {
					if (callback != null)
						callback.handleRetrievedUrl("Exception");
				}
			}
		};

		t.start();
	}

	static void resetAndSaveLicenseInfo(final Context context) {
		Instance(context).resetAndSaveLicenseInfo();
	}

	static void resetLicenseInfo(Context context) {
		// In order, it clears the server, points the portal at the default host, resets and saves
		// instance info, drops the stored device id and resets the configurator.
		setLicenseServer(context, null);
		MobilePortal.setMobilePortal(context, "mobile.portal.example");

		resetAndSaveLicenseInfo(context);
		AppPreferences.removePreference(context, "PREF_LICENSE_DEVICE_ID");
		Configurator.resetConfigurator(context);
		Log.d("License info reset");
	}

	public static void resetVoguePasswordHash(Context context) {
		Instance(context).resetVoguePasswordHash();
	}

	private static void sendExpirationNotification(Context context, long expirationInMilliseconds, LicenseType licenseType) {
		// For specialJapaneseDisti installs, only trials get notices. Otherwise periods are tried
		// shortest first (1, 2, 3, 7, 14, then 30 for non-trials) and the first one that fires
		// ends the cascade.
		if (specialJapaneseDisti(context) && licenseType != LicenseType.Trial) {
			return;
		}

		long now = new Date().getTime();
		long maxSearch30days = 1000L * 60 * 60 * 24 * 30;
		boolean isTrial = licenseType == LicenseType.Trial;

		// Example with nothing stored (31) and expiry 10 days away: periods 1, 2, 3 and 7 miss the
		// window, so 14 fires and is stored. Later calls send nothing until fewer than 7 days
		// remain, when 7 fires and is stored.
		if (expirationInMilliseconds >= now && expirationInMilliseconds <= now + maxSearch30days) {
			if (sendExpirationNotification(context, now, expirationInMilliseconds, 1, isTrial)) {
			}
			else {
				if (sendExpirationNotification(context, now, expirationInMilliseconds, 2, isTrial)) {
				}
				else {
					if (sendExpirationNotification(context, now, expirationInMilliseconds, 3, isTrial)) {
					}
					else {
						if (sendExpirationNotification(context, now, expirationInMilliseconds, 7, isTrial)) {
						}
						else {
							if (sendExpirationNotification(context, now, expirationInMilliseconds, 14, isTrial)) {
							}
							else {
								if (!isTrial)
									sendExpirationNotification(context, now, expirationInMilliseconds, 30, false);
							}
						}
					}
				}
			}
		}
		else {
			//expiration is either longer than 30 days, or in the past, so delete the expiration notification pref
			AppPreferences.removePreference(context, PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD);
		}
	}

	private static boolean sendExpirationNotification(Context context, long now, long expirationInMilliseconds, long days, boolean isTrial) {
		// Fires when expiry lies within days of now and the stored period is larger than days,
		// then stores days. The getDaysUntilExpire call in the message re-enters getLicenseType
		// and this cascade, but with the stored period now equal to days, no period can fire
		// twice.
		long lastPeriod = AppPreferences.getLongPreference(context, PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD, 31L);

		// Notify once per period: only when expiring within 'days' and no notification for this or a shorter period was sent yet
		if (expirationInMilliseconds < periodInMs_1_DAY * days + now && lastPeriod > days) {
			AppPreferences.setLongPreference(context, PREF_LAST_LICENSE_EXPIRATION_NOTIFICATION_PERIOD, days);
			Log.i((isTrial ? "Trial" : "Product") + " license is about to expire within " + days + " days. Sending one time notification to tray...");

			int titleId;
			int messageId;
			if (isTrial) {
				titleId = R.string.trial_expiration_notification_title;
				messageId = R.string.trial_expiration_notification_message;
			}
			else {
				titleId = R.string.paid_expiration_notification_title;
				messageId = R.string.paid_expiration_notification_message;
			}

			Intent intent;
			// The notice opens MainActivity when in-app purchasing is allowed, and otherwise the
			// registration screen, which is asked to show the keycode dialog for one branded
			// binary.
			if (allowAndroidMarketInAppPurchasing(context)) {
				intent = new Intent(context, MainActivity.class);
			}
			else if (isNTTConsumerBinary(context)) {
				intent = new Intent(context, NewRegistrationActivity.class).putExtra("ShowKeycodeDialog", true);
			}
			else {
				intent = new Intent(context, NewRegistrationActivity.class);
			}

			WebrootNotificationManager.setNotification(context, R.drawable.icon_info, context.getString(titleId),
					context.getString(messageId, getDaysUntilExpire(context)), intent, true);
			return true;
		}

		return false;
	}

	/**
	 * A null message keeps the previous URL.
	 */
	private static void setEulaUrl(String eulaJsonResponse) {
		if (eulaJsonResponse != null)
			m_eulaUrl = eulaJsonResponse;
	}

	static void setLicenseServer(final Context context, final String server) {
		Instance(context).setLicenseServer(server);
	}

	static void setPasswordHash(Context context, String hash) {
		Instance(context).setPasswordHash(hash);
	}

	/**
	 * This value serves as the fallback user name and makes createAccount send a secondary name.
	 */
	static void setSecondaryAuth(Context context, String phoneNumber) {
		AppPreferences.setStringPreference(context, PREF_SECONDARY_NAME, phoneNumber);
	}

	private static void setShutdownExpired(Context context, boolean shutdownExpired) {
		// The flag is written before the settings are moved, so the stored flag and the snapshot
		// state change together.
		if (shutdownExpired != AppPreferences.getBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN")) {
			AppPreferences.setBooleanPreference(context, "PREF_LICENSE_EXPIRED_SHUTDOWN", shutdownExpired);
			if (shutdownExpired)
				pushShutdownSettings(context);
			else
				popShutdownSettings(context);
		}
	}

	static void setUniqueDeviceID(Context context, String uniqueId) {
		Instance(context).setUniqueDeviceID(uniqueId);
	}

	static boolean specialJapaneseDisti(Context context) {
		boolean specialDisti = false;
		boolean oemTwo;

		try {
			// Compares characters 4 to 7 of the keycode, case-insensitively, with a fixed list. A
			// null keycode or one shorter than 8 characters throws inside the try and yields
			// false. Otherwise the instance's shouldHideDays can also make the result true.
			String oemCode = getKeycode(context).substring(4, 8);
			oemTwo = oemCode.equalsIgnoreCase("YDMR") || oemCode.equalsIgnoreCase("PNCL") || oemCode.equalsIgnoreCase("NBMT") || oemCode
					.equalsIgnoreCase("NBSI") || oemCode.equalsIgnoreCase("NSMT") || oemCode.equalsIgnoreCase("NSSI") || oemCode.equalsIgnoreCase("NDSI") || oemCode
					.equalsIgnoreCase("NDMT");
		} catch(Exception e) {
			return specialDisti;
		}

		if (oemTwo || Instance(context).shouldHideDays()) {
			specialDisti = true;
		}

		return specialDisti;
	}

	public static void stripPaidFunctionalityLocally(Context context) {
		Instance(context).stripPaidFunctionalityLocally();
	}


	private static void updateUserCredentials(Context context, String user, String password) throws JSONException {
		Instance(context).updateUserCredentials(user, password);
	}

	/**
	 * Requires 1 to 30 characters, at least 6 letters in any script, at least 3 digits, and no <,
	 * > or lowercase password substring; e.g. abcdef123 passes, while abc12345 fails with only 3
	 * letters.
	 */
	static boolean validatePasswordComplexity(String password) {
		return !TextUtils.isEmpty(password)
				&& password.length() <= 30
				&& password.replaceAll("\\P{L}+", "").length() >= 6
				&& password.replaceAll("[^\\d]", "").length() >= 3
				&& !password.contains("password")
				&& !password.contains("<")
				&& !password.contains(">");
	}

	/**
	 * Plain-password verification that also stores sync credentials when it succeeds.
	 */
	static boolean verifyAccount(Context context, final String user, final String pass) {
		if (verifyAccount(context, user, pass, false)) {
			Instance(context).setSyncCredentials(user, pass);
			return true;
		}

		return false;
	}

	static boolean verifyAccountWithSaltedHash(Context context, String username, String hashedPassword) {
		return verifyAccount(context, username, hashedPassword, true);
	}

	static void updateUserCredentials(Context context) throws JSONException {
		Instance(context).updateUserCredentials();
	}

	/**
	 * Synchronized on the class, like createAccount. Credentials and user data are saved only
	 * after a successful plain-password verification, not after a hashed one.
	 */
	private synchronized static boolean verifyAccount(Context context, String username, String passwordOrSaltedHash, boolean verifyUsingHashedPassword) {
		boolean retValue;

		Log.d("Starting account verify");
		retValue = Instance(context).verifyAccount(username, passwordOrSaltedHash, verifyUsingHashedPassword);

		if (retValue) {
			Log.d("Account verification successful");

			if (!verifyUsingHashedPassword) {
				try {
					updateUserCredentials(context, username, passwordOrSaltedHash);
				} catch (JSONException e) {
					Log.e("Exception saving user name and password", e);
				}

				AppPreferences.setUserData(context, passwordOrSaltedHash);
			}
		}

		return retValue;
	}

	/**
	 * Receives either the renewal URL or one of the literal strings NetworkError or Exception.
	 */
	public interface AfterGetUrlIntf {
		public void handleRetrievedUrl(String url);
	}

	static class WRLicenseManagerCredentialsInvalid extends Exception {
		WRLicenseManagerCredentialsInvalid(String message) {
			super(message);
		}
	}

	static class WRLicenseManagerMarketFailure extends Exception {
		WRLicenseManagerMarketFailure(String message) {
			super(message);
		}
	}

	/**
	 * Each outcome is passed to setResult, which records it and then ends the pending check.
	 */
	private static class WRLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow() {
			Log.d("LicenseChecker response: licensed");
			setResult(true, false, null);
		}

		@Override
		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			Log.w("License checker not working: " + errorCode);
			setResult(false, true, errorCode);
		}

		@Override
		public void dontAllow() {
			Log.d("LicenseChecker response: NOT licensed");
			setResult(false, false, null);
		}

		@Override
		public void retry(int responseCode) {
			// A retry is recorded as an error with RETRY, which processGoogleLicenseCheckResponse
			// passes over without acting.
			Log.d("LicenseChecker received retry response: " + responseCode);
			setResult(false, true, LicenseCheckerCallback.ApplicationErrorCode.RETRY);
		}

		/**
		 * The three statics are written before m_googleLicenseChecker is nulled, because the
		 * polling loop reads them as soon as it sees null; onDestroy releases the checker before
		 * the reference is dropped.
		 */
		private void setResult(boolean licenseCheckResponse, boolean licenseCheckError, LicenseCheckerCallback.ApplicationErrorCode licenseCheckErrorCode) {
			m_googleLicenseCheckResponse = licenseCheckResponse;
			m_googleLicenseCheckError = licenseCheckError;
			m_googleLicenseCheckErrorCode = licenseCheckErrorCode;
			if (m_googleLicenseChecker != null) {
				m_googleLicenseChecker.onDestroy();
				m_googleLicenseChecker = null;
			}
		}
	}

}
