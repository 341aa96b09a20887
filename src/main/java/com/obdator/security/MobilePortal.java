/*
 * A static client for a remote mobile portal. It builds JSON bodies shaped as {"params": {...}}
 * from the stored account name, password hash, device identifiers and version details.
 * createAccount and killSession post synchronously through constructMobilePortalUrl, postToPortal,
 * processPortalResponse and getResultCode, in that order. acknowledgeCommand, deviceCheckIn,
 * locateResponse, removeAllAlerts, retrieveCommandQueue and updateKeycode only build the body and
 * hand it to the background message queue worker under a message kind. Two pieces of static state
 * are shared: the cached portal host, and a credential-validity flag guarded by its own monitor.
 */
package com.obdator.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.obdator.engine.common.LicenseManager2;
import com.obdator.engine.httplib.HttpClient;
import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the private constructor below stops instances being made.
 */
public class MobilePortal {
	private static final String TAG = "WebrootSecurity";
	/**
	 * These match the numeric resultCode field in portal replies, plus -1 for a local connectivity
	 * failure; getResultCode parses them and logs a name for each known value.
	 */
	public static final int ERROR_NETWORK_CONNECTIVITY = -1;
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FAILURE = 1;
	public static final int ERROR_INVALID_LOGON = 2;
	public static final int ERROR_INVALID_DEVICE = 3;
	public static final int ERROR_INVALID_INSTALLED_PRODUCT = 4;
	public static final int ERROR_INVALID_INPUT_PARAMS = 5;
	public static final int ERROR_INVALID_JSON = 6;
	public static final int ERROR_API_NOT_SUPPORTED = 7;
	public static final int ERROR_EXCEPTIONS = 8;
	public static final int ERROR_UNKNOWN_SMS_COMMAND_ID = 9;
	public static final int ERROR_INCORRECT_SMS_COMMAND_ID = 10;
	public static final int ERROR_INVALID_SMS_COMMAND_SPECIFIER = 11;
	/**
	 * Null until the first getMobilePortal call loads it from preferences; setMobilePortal
	 * replaces it for the rest of the process.
	 */
	private static String m_portalHost;
	public static final String MOBILE_PORTAL_HOST = "mobile.obdator.com";
	public static final String ANDROID_PRODUCT_CODE = "30000000";
	public static final String MOBILE_PORTAL_URL_NON_SSL = "http://%s/api/%s";
	public static final String MOBILE_PORTAL_URL_SSL = "https://%s/api/%s";
	/**
	 * These are the path segments placed after /api/. In this class only create-account and
	 * kill-session are posted directly; queued requests are identified by message kind instead.
	 */
	public static final String MOBILE_PORTAL_CREATE_ACCOUNT = "create-account";
	public static final String MOBILE_PORTAL_UPDATE_KEYCODE = "update-keycode";
	public static final String MOBILE_PORTAL_LOCATE_RESPONSE = "locate-response";
	public static final String MOBILE_PORTAL_ACKNOWLEDGE_COMMAND = "acknowledge-command";
	public static final String MOBILE_PORTAL_REMOVE_ALERT = "remove-alert";
	public static final String MOBILE_PORTAL_VERIFY_ACCOUNT = "verify-password";
	public static final String MOBILE_PORTAL_REMOVE_ALL_ALERTS = "remove-all-alert";
	public static final String MOBILE_PORTAL_KILL_SESSION = "kill-session";
	public static final String MOBILE_PORTAL_RESET_PASSWORD = "reset-password";
	public static final String MOBILE_PORTAL_ADD_ALERT = "add-alert";
	public static final String MOBILE_PORTAL_CHANGE_PASSWORD = "change-password";
	public static final String MOBILE_PORTAL_SETTING_CHANGED = "setting-changed";
	/**
	 * Both reads and writes of m_validCredentials lock this object, so a flag change and its
	 * notification refresh happen as one step. The flag starts as true.
	 */
	private static final Object m_credentialMonitor = new Object();
	private static boolean m_validCredentials = true;
	public static final String MOBILE_PORTAL_UPDATE_GCM_REGISTRATION = "update-gcm-registration";
	public static final String MOBILE_PORTAL_DEVICE_CHECKIN = "device-check-in";
	public static final String MOBILE_PORTAL_ADD_ACTIVITY = "add-activity";
	public static final String MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE = "retrieve-command-queue";
	public static final String MOBILE_PORTAL_SEND_BATCH = "send-batch";

	/**
	 * The shared base type lets callers catch login, network and unexpected failures with one
	 * clause.
	 */
	public static class MobilePortalException extends Exception {
		public MobilePortalException(final String message) {
			super(message);
		}
	}

	/**
	 * createAccount throws this when the portal returns any result code other than success.
	 */
	public static class MobilePortalLoginFailedException extends MobilePortalException {
		public MobilePortalLoginFailedException(final String message) {
			super(message);
		}
	}

	/**
	 * postToPortal wraps each HTTP client failure in this exception.
	 */
	public static class MobilePortalNetworkException extends MobilePortalException {
		public MobilePortalNetworkException(final String message) {
			super(message);
		}
	}

	/**
	 * Used for JSON building failures, unparsable or incomplete replies, and failures in local
	 * setup after the account is created.
	 */
	public static class MobilePortalUnexpectedErrorException extends MobilePortalException {
		public MobilePortalUnexpectedErrorException(final String message) {
			super(message);
		}
	}

	private MobilePortal() {
	}

	/**
	 * Setup counts as complete when the saved flag is set, or when the useWebrootPortal build
	 * option is off, so builds without the portal never wait on it.
	 */
	public static boolean accountSetupComplete(final Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE")
				|| !BuildOptions.getBooleanBuildOption(context, "useWebrootPortal");
	}

	/**
	 * The body pairs the command ID with the account credentials and unique device ID. A JSON
	 * failure is thrown before anything is queued, so a half-built message is never sent.
	 */
	public static void acknowledgeCommand(final Context context, final String commandId)
			throws MobilePortalUnexpectedErrorException {
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("commandId", commandId);
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "acknowledgeCommand - JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("acknowledgeCommand: " + e.getLocalizedMessage());
		}
		BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_ACKNOWLEDGE_COMMAND_MSG, postData);
	}

	/**
	 * The scheme is chosen on every call from the preference read by getUseSSL, and the host is
	 * trimmed, so a host saved with spaces still gives a usable URL.
	 */
	public static String constructMobilePortalUrl(final Context context, final String method) {
		return getUseSSL() ? String.format(MOBILE_PORTAL_URL_SSL, getMobilePortal(context).trim(), method)
				: String.format(MOBILE_PORTAL_URL_NON_SSL, getMobilePortal(context).trim(), method);
	}

	/**
	 * When emailAddress is null, generateCreateAccountParams falls back to the stored account name
	 * and hash. The network call is synchronous and blocks the caller until the reply arrives.
	 */
	public static void createAccount(final Context context, final String emailAddress, final String password)
			throws MobilePortalLoginFailedException, MobilePortalNetworkException,
					MobilePortalUnexpectedErrorException {
		final JSONObject postData = generateCreateAccountParams(context, emailAddress, password);
		if (postData == null) {
			throw new MobilePortalUnexpectedErrorException("createAccount: unable to generate JSON parameters");
		}
		final String url = constructMobilePortalUrl(context, MOBILE_PORTAL_CREATE_ACCOUNT);
		final String responseData = postToPortal(url, postData.toString());
		// processPortalResponse returns null for a reply that is not valid JSON. getResultCode
		// then fails when reading the field and throws MobilePortalUnexpectedErrorException.
		final JSONObject response = processPortalResponse(responseData);
		final int resultCode = getResultCode(context, response);
		// On success, the stored credentials are refreshed and portal settings are initialised,
		// and any failure there is rethrown as unexpected. Any other code throws a login failure;
		// for example, 2 (invalid logon) gives the message "createAccount Error: 2".
		if (resultCode == MobilePortal.ERROR_SUCCESS) {
			try {
				LicenseManager.updateUserCredentials(context);
				MobilePortalSettings.initializeSettings(context);
			} catch (final Exception e) {
				Log.e(TAG, "createAccount - Exception: " + e.getMessage(), e);
				throw new MobilePortalUnexpectedErrorException("createAccount: " + e.getLocalizedMessage());
			}
		} else if (resultCode != MobilePortal.ERROR_SUCCESS) {
			Log.e(TAG, "createAccount - Error Code: " + resultCode);
			throw new MobilePortalLoginFailedException("createAccount Error: " + resultCode);
		}
	}

	/**
	 * The text is formatted in UTC whatever the device zone. A new SimpleDateFormat is made per
	 * call because instances of that class are not thread-safe.
	 */
	public static String dateToUtcString(final Date date) {
		final DateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcSdf.format(date);
	}

	/**
	 * Returns silently, queueing nothing, when the portal build option is off or when the account
	 * name or password hash is still empty.
	 */
	public static void deviceCheckIn(final Context context) throws MobilePortalUnexpectedErrorException {
		if (!BuildOptions.getBooleanBuildOption(context, "useWebrootPortal")) {
			return;
		}
		final String accountname = LicenseManager.getAccountUserName(context);
		final String passwordHash = LicenseManager.getPasswordHash(context);
		if ((accountname == null) || accountname.equals("") || TextUtils.isEmpty(passwordHash)) {
			Log.d(TAG, "Not ready for device checkin");
			return;
		}
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", accountname);
			params.put("passwordHash", passwordHash);
			// An empty value is put first so the key is present even when reading the number
			// throws SecurityException for lack of permission.
			params.put("phoneNumber", "");
			try {
				params.put("phoneNumber", PhoneUtils.getDevicePhoneNumber(context));
			} catch (final SecurityException e) {
				Log.w("cant get phone number: " + e);
			}
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("installedProductCode", ANDROID_PRODUCT_CODE);
			String[] packageVersion;
			try {
				final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packageVersion = pi.versionName.split("\\.");
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Could not retrieve package version", e);
				packageVersion = new String[]{"0", "0", "0", "0"};
			}
			params.put("majorVersion", Integer.parseInt(packageVersion[0]));
			params.put("minorVersion", Integer.parseInt(packageVersion[1]));
			params.put("releaseVersion", Integer.parseInt(packageVersion[2]));
			params.put("buildVersion", Integer.parseInt(packageVersion[3]));
			// The OS release is split the same way: "8.1.0" gives major "8" and minor "1", a
			// single part such as "9" gives minor "0", and an empty major falls back to "0".
			final String[] osPlatformVersion = Build.VERSION.RELEASE.split("\\.");
			params.put("osPlatform", Build.VERSION.SDK_INT);
			String majorVersion = osPlatformVersion.length > 0 ? osPlatformVersion[0] : "0";
			final String minorVersion = osPlatformVersion.length > 1 ? osPlatformVersion[1] : "0";
			// A release string of just N or O is mapped to 7 or 8, so the major version sent is
			// numeric.
			if (majorVersion.equals("N")) {
				majorVersion = "7";
			}
			if (majorVersion.equals("O")) {
				majorVersion = "8";
			}
			params.put("osMajorVersion", majorVersion);
			params.put("osMinorVersion", minorVersion);
			// This is a persistent per-install token from getDeviceData, so repeated check-ins
			// send the same value.
			params.put("deviceData", getDeviceData(context));
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("deviceCheckin: " + e.getLocalizedMessage());
		}
		BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_DEVICE_CHECKIN_MSG, postData);
	}

	/**
	 * Given an email, the hash is computed from the email and password with LicenseManager2.hash,
	 * and it is left out when password is null. With a null email, both the stored account name
	 * and the stored hash are used. Returns null if building the JSON fails, which createAccount
	 * turns into an exception.
	 */
	public static JSONObject generateCreateAccountParams(final Context context, String emailAddress,
			final String password) {
		String burnedInAddress = "";
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			if (emailAddress != null) {
				if (password != null) {
					params.put("passwordHash", LicenseManager2.hash(emailAddress, password));
				}
			} else {
				emailAddress = LicenseManager.getAccountUserName(context);
				params.put("passwordHash", LicenseManager.getPasswordHash(context));
			}
			params.put("email", emailAddress);
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("keyCode", LicenseManager.getKeycode(context));
			String strLeasedLine;
			try {
				strLeasedLine = PhoneUtils.getDevicePhoneNumber(context);
			} catch (final SecurityException e) {
				strLeasedLine = "";
				Log.w("cant get phone number: " + e);
			}
			params.put("phoneNumber", strLeasedLine);
			params.put("installedProductCode", ANDROID_PRODUCT_CODE);
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Below API 23 the permission is treated as granted, since it is granted at install
			// time. From API 23 on it is checked at runtime, and without it deviceBurnedInAddress
			// is sent as an empty string.
			final int hasReadPhoneState = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PackageManager.PERMISSION_GRANTED : context.checkSelfPermission(
					Manifest.permission.READ_PHONE_STATE);
			burnedInAddress = telephonyManager != null && hasReadPhoneState == PackageManager.PERMISSION_GRANTED
					? telephonyManager.getDeviceId() : "";
			params.put("deviceBurnedInAddress", burnedInAddress);
			params.put("deviceMake", android.os.Build.MANUFACTURER);
			params.put("deviceModel", android.os.Build.MODEL);
			// versionCode is the integer build number, sent alongside the four dotted versionName
			// parts read below. Both fall back to 0 if the package lookup fails.
			int packageVersionCode = 0;
			try {
				final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packageVersionCode = pi.versionCode;
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Could not retrieve package code", e);
				packageVersionCode = 0;
			}
			params.put("versionCode", packageVersionCode);
			String[] packageVersion;
			try {
				final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				packageVersion = pi.versionName.split("\\.");
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Could not retrieve package version", e);
				packageVersion = new String[]{"0", "0", "0", "0"};
			}
			params.put("majorVersion", Integer.parseInt(packageVersion[0]));
			params.put("minorVersion", Integer.parseInt(packageVersion[1]));
			params.put("releaseVersion", Integer.parseInt(packageVersion[2]));
			params.put("buildVersion", Integer.parseInt(packageVersion[3]));
			final String[] osPlatformVersion = Build.VERSION.RELEASE.split("\\.");
			params.put("osPlatform", Build.VERSION.SDK_INT);
			String majorVersion = osPlatformVersion.length > 0 ? osPlatformVersion[0] : "0";
			final String minorVersion = osPlatformVersion.length > 1 ? osPlatformVersion[1] : "0";
			if (majorVersion.equals("N")) {
				majorVersion = "7";
			}
			if (majorVersion.equals("O")) {
				majorVersion = "8";
			}
			params.put("osMajorVersion", majorVersion);
			params.put("osMinorVersion", minorVersion);
			params.put("lang", Locale.getDefault().getLanguage());
			// "USA" stays as the value when the default locale has no three-letter country code
			// and getISO3Country throws MissingResourceException.
			String strLoc = "USA";
			try {
				strLoc = Locale.getDefault().getISO3Country();
			} catch (final MissingResourceException e) {
			}
			params.put("loc", strLoc);
			params.put("deviceData", getDeviceData(context));
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "generateCreateAccountParams - JSONException: " + e.getMessage(), e);
			return null;
		}
		return postData;
	}

	/**
	 * Same format and zone as dateToUtcString, applied to the current moment.
	 */
	public static String getCurrentUtcDateString() {
		final DateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utcSdf.format(new Date());
	}

	/**
	 * The token is generated once as "K" followed by a signed random long, for example
	 * "K-4611686018427387904", and saved under PREF_DEVICE_DATA. Later calls read the saved value
	 * back unchanged.
	 */
	private static String getDeviceData(final Context context) {
		String deviceDataStr = AppPreferences.getStringPreference(context, "PREF_DEVICE_DATA", "");
		if (TextUtils.isEmpty(deviceDataStr)) {
			deviceDataStr = "K" + new Random(System.currentTimeMillis()).nextLong();
			AppPreferences.setStringPreference(context, "PREF_DEVICE_DATA", deviceDataStr);
		}
		return deviceDataStr;
	}

	/**
	 * The help_base_url resource must contain one %s, which is replaced by the current portal
	 * host.
	 */
	public static String getHelpLocation(final Context context) {
		return String.format(context.getString(R.string.help_base_url), getMobilePortal(context));
	}

	/**
	 * The preference is read only while the cache is null. After that, the cached host is returned
	 * until setMobilePortal replaces it.
	 */
	public static String getMobilePortal(final Context context) {
		if (m_portalHost == null) {
			m_portalHost = AppPreferences.getStringPreference(context, "PREF_MOBILE_PORTAL_HOST", MOBILE_PORTAL_HOST);
		}
		return m_portalHost;
	}

	/**
	 * Throws MobilePortalUnexpectedErrorException when the response is null, has no resultCode, or
	 * holds a value that is not an integer. Otherwise the code is returned unchanged. Unknown
	 * codes such as 42 pass through the switch with only the earlier warning logged.
	 */
	public static int getResultCode(final Context context, final JSONObject response)
			throws MobilePortalUnexpectedErrorException {
		int resultCode;
		try {
			resultCode = Integer.parseInt(response.getString("resultCode"));
		} catch (final Exception e) {
			Log.e(TAG, "getResultCode: " + e.getMessage());
			throw new MobilePortalUnexpectedErrorException("getResultCode: " + e.getLocalizedMessage());
		}
		if (resultCode != MobilePortal.ERROR_SUCCESS) {
			Log.w(TAG, "getResultCode: " + response);
		}
		switch (resultCode) {
			case ERROR_SUCCESS :
				Log.d(TAG, "getResultCode: ERROR_SUCCESS");
				break;
			case ERROR_FAILURE :
				Log.w(TAG, "getResultCode: ERROR_FAILURE");
				break;
			case ERROR_INVALID_LOGON :
				Log.w(TAG, "getResultCode: ERROR_INVALID_LOGON");
				break;
			case ERROR_INVALID_DEVICE :
				Log.w(TAG, "getResultCode: ERROR_INVALID_DEVICE");
				break;
			case ERROR_INVALID_INSTALLED_PRODUCT :
				Log.w(TAG, "getResultCode: ERROR_INVALID_INSTALLED_PRODUCT");
				break;
			case ERROR_INVALID_INPUT_PARAMS :
				Log.w(TAG, "getResultCode: ERROR_INVALID_INPUT_PARAMS");
				break;
			case ERROR_INVALID_JSON :
				Log.w(TAG, "getResultCode: ERROR_INVALID_JSON");
				break;
			case ERROR_API_NOT_SUPPORTED :
				Log.w(TAG, "getResultCode: ERROR_API_NOT_SUPPORTED");
				break;
			case ERROR_EXCEPTIONS :
				Log.w(TAG, "getResultCode: ERROR_EXCEPTIONS");
				break;
			case ERROR_UNKNOWN_SMS_COMMAND_ID :
				Log.w(TAG, "getResultCode: ERROR_UNKNOWN_SMS_COMMAND_ID");
				break;
			case ERROR_INCORRECT_SMS_COMMAND_ID :
				Log.w(TAG, "getResultCode: ERROR_INCORRECT_SMS_COMMAND_ID");
				break;
			case ERROR_INVALID_SMS_COMMAND_SPECIFIER :
				Log.w(TAG, "getResultCode: ERROR_INVALID_SMS_COMMAND_SPECIFIER");
				break;
		}
		return resultCode;
	}

	/**
	 * The stored command data is Base64 text. The pin is everything after "pin=" up to the end, so
	 * decoded "cmd=lock&pin=1234" gives "1234". Empty stored data or a missing marker yields an
	 * empty string.
	 */
	public static String getUnlockPin(final Context context) {
		String commandData = "";
		final String commandDataEncoded = AppPreferences.getStringPreference(context, "PREF_COMMAND_DATA", "");
		if (!TextUtils.isEmpty(commandDataEncoded)) {
			commandData = new String(Base64.decode(commandDataEncoded, Base64.DEFAULT));
		}
		int index = -1;
		if (!TextUtils.isEmpty(commandData)) {
			index = commandData.indexOf("pin=");
		}
		String pin = "";
		if (index > 0) {
			index += 4;
			pin = commandData.substring(index);
		}
		return pin;
	}

	/**
	 * Defaults to true when the preference has never been set. The application context is used, so
	 * callers need no Context.
	 */
	public static boolean getUseSSL() {
		return AppPreferences.getBooleanPreference(WrApplication.getWrAppContext(), "PREF_MOBILE_PORTAL_USE_SSL", true);
	}

	/**
	 * Reads under the same monitor used by setValidCredentials, so callers see the value from the
	 * latest completed update.
	 */
	public static boolean getValidCredentials() {
		synchronized (m_credentialMonitor) {
			return m_validCredentials;
		}
	}

	/**
	 * Sends only the account email and posts it synchronously. The result code is parsed and
	 * logged, but a failure code does not throw; only network or parsing problems do.
	 */
	public static void killSession(final Context context)
			throws MobilePortalNetworkException, MobilePortalUnexpectedErrorException {
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", LicenseManager.getAccountUserName(context));
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "acknowledgeCommand - JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("acknowledgeCommand: " + e.getLocalizedMessage());
		}
		final String url = constructMobilePortalUrl(context, MOBILE_PORTAL_KILL_SESSION);
		final String responseData = postToPortal(url, postData.toString());
		final JSONObject response = processPortalResponse(responseData);
		getResultCode(context, response);
	}

	/**
	 * Coordinates, accuracy and responseType are sent exactly as given, paired with the command ID
	 * being answered, and are delivered later by the queue worker.
	 */
	public static void locateResponse(final Context context, final String commandId, final double latitude,
			final double longitude, final float accuracy, final int responseType)
					throws MobilePortalUnexpectedErrorException {
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("commandId", commandId);
			params.put("longitude", longitude);
			params.put("latitude", latitude);
			params.put("accuracy", accuracy);
			params.put("responseType", responseType);
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "locateResponse - JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("locateResponse: " + e.getLocalizedMessage());
		}
		BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_LOCATE_RESPONSE_MSG, postData);
	}

	/**
	 * method carries the full URL built by constructMobilePortalUrl. Accept-Language is the first
	 * two characters of the default locale string, so en_US gives "en". Each of the four
	 * HttpClient failure types becomes a MobilePortalNetworkException, and the reply body is
	 * returned as raw text.
	 */
	public static String postToPortal(final String method, final String postData)
			throws MobilePortalNetworkException {
		// The request body carries the password hash, so only the URL is logged
		Log.d(TAG, "postToPortal - " + method);
		String langStr = Locale.getDefault().toString();
		if (TextUtils.isEmpty(langStr)) {
			langStr = "en";
		}
		langStr = langStr.substring(0, 2);
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("Accept-Language", langStr);
		headers.put("Connection", "close");
		String retData = null;
		try {
			final HttpClient httpClient = new HttpClient();
			retData = httpClient.post(method, headers, postData).getBody();
		} catch (final HttpClient.HttpIoException | HttpClient.HttpSecurityException
				| HttpClient.HttpProtocolException | HttpClient.HttpRequestException e) {
			throw new MobilePortalNetworkException("postToPortal: " + e.getLocalizedMessage());
		}
		return retData;
	}

	/**
	 * Returns null rather than throwing when the reply is not a JSON object, and logs the raw
	 * payload. Callers must treat null as a failed reply; getResultCode does this by throwing.
	 */
	public static JSONObject processPortalResponse(final String response) {
		JSONObject responseObj = null;
		try {
			responseObj = new JSONObject(response);
		} catch (final JSONException e) {
			Log.e(TAG, "processPortalResponseObj - payload = " + response);
			Log.e(TAG, "processPortalResponseObj - JSONException " + e.getMessage(), e);
		}
		return responseObj;
	}

	/**
	 * The array version follows the same contract: null and a logged payload when the text is not
	 * a JSON array.
	 */
	public static JSONArray processPortalResponseArray(final String response) {
		JSONArray responseObj = null;
		try {
			responseObj = new JSONArray(response);
		} catch (final JSONException e) {
			Log.e(TAG, "processPortalResponseArray - payload = " + response);
			Log.e(TAG, "processPortalResponseArray - JSONException " + e.getMessage(), e);
		}
		return responseObj;
	}

	/**
	 * Carries only the credentials and device ID with no alert identifier, so the request covers
	 * every alert for this device.
	 */
	public static void removeAllAlerts(final Context context) throws MobilePortalUnexpectedErrorException {
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "removeAllAlert - JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("removeAllAlert: " + e.getLocalizedMessage());
		}
		BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALL_ALERTS_MSG, postData);
	}

	/**
	 * Returns at once; each call starts a new thread that builds and queues the request. The
	 * portal build option is checked on that thread, so with the option off nothing is queued and
	 * the poll time is not updated.
	 */
	public static void retrieveCommandQueue(final Context context) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (!BuildOptions.getBooleanBuildOption(context, "useWebrootPortal")) {
					return;
				}
				final JSONObject postData = new JSONObject();
				final JSONObject params = new JSONObject();
				try {
					params.put("email", LicenseManager.getAccountUserName(context));
					params.put("passwordHash", LicenseManager.getPasswordHash(context));
					params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
					params.put("installedProductCode", ANDROID_PRODUCT_CODE);
					postData.put("params", params);
				} catch (final JSONException e) {
					Log.e(TAG, "JSONException: " + e.getMessage(), e);
				}
				BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG, postData);
				// This time is stored after the request is queued, so it marks when a poll was
				// requested, not when the portal answered.
				AppPreferences.setLongPreference(context, "PREF_LAST_COMMAND_POLL", new Date().getTime());
			}
		};
		final Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * The cache holds the trimmed host, but the preference stores it as given. After a restart
	 * getMobilePortal may return surrounding spaces, which constructMobilePortalUrl trims again.
	 */
	public static void setMobilePortal(final Context context, final String host) {
		m_portalHost = host.trim();
		AppPreferences.setStringPreference(context, "PREF_MOBILE_PORTAL_HOST", host);
		Log.i(TAG, "Mobile Portal set to: " + host);
	}

	/**
	 * This takes effect on the next URL built, because getUseSSL reads the preference on every
	 * call.
	 */
	public static void setUseSSL(final Context context, final boolean useSSL) {
		AppPreferences.setBooleanPreference(context, "PREF_MOBILE_PORTAL_USE_SSL", useSSL);
	}

	/**
	 * Valid to valid changes nothing. Invalid to valid sets true and refreshes the ongoing
	 * notification, using the application context when context is null. Marking invalid with a
	 * null context clears the flag silently. With a context, it clears the flag and refreshes the
	 * notification only when a user account is set up; otherwise the flag stays as it was.
	 */
	public static synchronized void setValidCredentials(final Context context, final boolean isValid) {
		synchronized (m_credentialMonitor) {
			if (context == null || isValid) {
				if (m_validCredentials || !isValid) {
					m_validCredentials = isValid;
				} else {
					m_validCredentials = true;
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(context != null ? context : WrApplication.getWrAppContext());
				}
			} else {
				if (LicenseManager.isUserAccountSetup(context)) {
					m_validCredentials = false;
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(context);
				}
			}
		}
	}

	/**
	 * Sends the current stored keycode with the credentials and product code, so the portal record
	 * can follow a license change made on the device.
	 */
	public static void updateKeycode(final Context context) throws MobilePortalUnexpectedErrorException {
		final JSONObject postData = new JSONObject();
		final JSONObject params = new JSONObject();
		try {
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("installedProductCode", ANDROID_PRODUCT_CODE);
			params.put("keyCode", LicenseManager.getKeycode(context));
			postData.put("params", params);
		} catch (final JSONException e) {
			Log.e(TAG, "updateKeycode - JSONException: " + e.getMessage(), e);
			throw new MobilePortalUnexpectedErrorException("updateKeycode: " + e.getLocalizedMessage());
		}
		BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_UPDATE_KEYCODE_MSG, postData);
	}
}
