package com.obdator.security.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The browser's settings, kept in the default shared preferences, with the defaults the browser starts from.
 */
public final class AppPreferencesSecureWeb {
	private static final Map<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();

	static {
		STRING_DEFAULTS.put("PREF_BROWSER_USER_AGENT", "default");
		STRING_DEFAULTS.put("PREF_BROWSER_BLOCK_URL", "");
		STRING_DEFAULTS.put("PREF_BROWSER_START_PAGE", "http://www.startpage.example/us/en/?mobile-app-traffic");
		STRING_DEFAULTS.put("PREF_BROWSER_SEARCH_PROVIDER", "https://www.google.com/search");

		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_BACK", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_BOOKMARKS", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_FORWARD", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_SITE_OPTIONS", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_TABS", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_TEXT_ZOOM", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_VIEW_SOURCE", true);
		BOOLEAN_DEFAULTS.put("PREF_TOOLBAR_FIND", true);
		BOOLEAN_DEFAULTS.put("PREF_BROWSER_ENABLE_JAVASCRIPT", true);
		BOOLEAN_DEFAULTS.put("PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS", false);
	}

	private AppPreferencesSecureWeb() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBooleanPreference(Context context, String key) {
		Boolean def = BOOLEAN_DEFAULTS.get(key);
		return getBooleanPreference(context, key, def != null && def);
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getStringPreference(Context context, String key) {
		String def = STRING_DEFAULTS.get(key);
		return getStringPreference(context, key, def != null ? def : "");
	}

	public static String getStringPreference(Context context, String key, String defaultValue) {
		String value = prefs(context).getString(key, defaultValue);
		return value == null ? "" : value;
	}

	public static void setStringPreference(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getIntPreference(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static void setIntPreference(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long getLongPreference(Context context, String key, long defaultValue) {
		return prefs(context).getLong(key, defaultValue);
	}

	public static void setLongPreference(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static boolean preferenceExists(Context context, String key) {
		return prefs(context).contains(key);
	}

	public static void removePreference(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
