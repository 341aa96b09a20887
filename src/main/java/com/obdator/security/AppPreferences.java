package com.obdator.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.device.HashUtil;

import java.util.Date;
import java.util.HashSet;

/**
 * The app's settings, all kept in the default shared preferences (the file PreferenceActivity uses too).
 */
public final class AppPreferences {
	private AppPreferences() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Default of a string setting when it was never written (the preferences screen's default)
	private static String defaultString(String key) {
		if ("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY".equals(key))
			return "24";
		return "";
	}

	public static boolean getBooleanPreference(Context context, String key) {
		return getBooleanPreference(context, key, false);
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getStringPreference(Context context, String key) {
		return getStringPreference(context, key, defaultString(key));
	}

	public static String getStringPreference(Context context, String key, String defaultValue) {
		String value = prefs(context).getString(key, defaultValue);
		return value == null ? "" : value;
	}

	public static void setStringPreference(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getIntPreference(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void setIntPreference(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long getLongPreference(Context context, String key) {
		return getLongPreference(context, key, 0L);
	}

	public static long getLongPreference(Context context, String key, long defaultValue) {
		return prefs(context).getLong(key, defaultValue);
	}

	public static void setLongPreference(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void removePreference(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public static boolean preferenceExists(Context context, String key) {
		return prefs(context).contains(key);
	}

	// Keeps a hash of the account secret the user last signed in with
	public static void setUserData(Context context, String data) {
		setStringPreference(context, "PREF_USER_DATA", data == null ? "" : HashUtil.sha256(data));
	}

	public static boolean checkAmazonBuildFlavor() {
		return "amazon".equals(BuildConfig.FLAVOR);
	}

	// App inspector (privacy audit) results

	public static int paGetCountScannedPackages(Context context) {
		return getIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_TOTAL");
	}

	public static int paGetCountAppsCanAccessMessages(Context context) {
		return getIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_MESSAGES");
	}

	public static int paGetCountAppsCanCostYouMoney(Context context) {
		return getIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_MONEY");
	}

	public static int paGetCountAppsCanReadIdentityInfo(Context context) {
		return getIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_IDENTITY");
	}

	public static int paGetCountAppsCanTrackYourLocation(Context context) {
		return getIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_LOCATION");
	}

	public static String[] paGetAppsCanAccessMessages(Context context) {
		return deserialize(getStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_MESSAGES"));
	}

	public static String[] paGetAppsCanCostYouMoney(Context context) {
		return deserialize(getStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_MONEY"));
	}

	public static String[] paGetAppsCanReadIdentityInfo(Context context) {
		return deserialize(getStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_IDENTITY"));
	}

	public static String[] paGetAppsCanTrackYourLocation(Context context) {
		return deserialize(getStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_LOCATION"));
	}

	public static void paFlushScanResults(Context context, int total, HashSet<String> appsCanAccessMessages, HashSet<String> appsCanCostYouMoney,
			HashSet<String> appsCanReadIdentityInfo, HashSet<String> appsCanTrackYourLocation) {
		setIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_TOTAL", total);
		setIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_MESSAGES", appsCanAccessMessages.size());
		setIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_MONEY", appsCanCostYouMoney.size());
		setIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_IDENTITY", appsCanReadIdentityInfo.size());
		setIntPreference(context, "PREF_SETTINGS_AUDIT_COUNT_LOCATION", appsCanTrackYourLocation.size());
		setStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_MESSAGES", PrivacyAuditSubitemsActivity.serialize(appsCanAccessMessages));
		setStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_MONEY", PrivacyAuditSubitemsActivity.serialize(appsCanCostYouMoney));
		setStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_IDENTITY", PrivacyAuditSubitemsActivity.serialize(appsCanReadIdentityInfo));
		setStringPreference(context, "PREF_SETTINGS_AUDIT_KEEP_LOCATION", PrivacyAuditSubitemsActivity.serialize(appsCanTrackYourLocation));
		setLongPreference(context, "PREF_SETTINGS_AUDIT_LAST_SCAN", new Date().getTime());
	}

	// The stored lists ("+-+" separated, as the audit screen writes them); none for ""
	private static String[] deserialize(String value) {
		if (value.length() == 0)
			return new String[0];
		return PrivacyAuditSubitemsActivity.deserialize(value);
	}
}
