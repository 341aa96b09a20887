/*
 * Mirrors selected app preferences to a remote portal as setting-change messages. watchSettings
 * registers one listener on the default preferences, and that listener hands each changed key to
 * Update; initializeSettings pushes a fixed set of keys once. Update runs on a new thread, maps
 * the preference key to a numeric setting id, reads the stored value and calls the matching
 * settingChanged overload. The overload converts booleans to 1 or 0 and dates to a UTC string.
 * settingChangedPrim then builds a JSON message with account fields and enqueues it on the
 * background message queue, but only when a user account is set up.
 */
package com.obdator.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalSettings {
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * Ids sent as settingId in each queued message; isBooleanSetting answers by comparing against
	 * these values, so changing one changes both what is reported and how it is classified.
	 */
	public static final int SETTING_DEF_FILE_VERSION = 1;
	public static final int SETTING_LAST_DEF_UPDATE = 2;
	public static final int SETTING_INSTALL_SHIELD_ENABLED = 3;
	public static final int SETTING_FILE_SYSTEM_SHIELD_ENABLED = 4;
	public static final int SETTING_EXECUTION_SHIELD_ENABLED = 5;
	public static final int SETTING_UNKNOWN_SOURCES_SHIELD_ENABLED = 6;
	public static final int SETTING_USB_DEBUGGING_SHIELD_ENABLED = 7;
	public static final int SETTING_LOST_DEVICE_PROTECTION_ENABLED = 8;
	public static final int SETTING_SECURE_WEB_BROWSING_ENABLED = 9;
	public static final int SETTING_LAST_SCAN = 10;
	
	public static final int SETTING_SCHEDULED_SCAN_FREQUENCY = 11;
	public static final int SETTING_SCHEDULED_DEF_UPDATE_FREQUENCY = 12;
	public static final int SETTING_SIM_CARD_LOCK_ENABLED = 13;
	public static final int SETTING_SMS_CALL_BLOCKING_ENABLED = 14;
	public static final int SETTING_SMS_CALL_BLOCKING_UNKNOWN_NUMBERS_ENABLED = 15;

	public static final int SETTING_LAST_APP_INSPECTOR_SCAN = 16;
	
	public static final int SETTING_GCM_REGISTRATION_ID = 19;
	public static final int SETTING_DEVICE_ADMIN_ENABLED = 20;
	public static final int SETTING_LOCKSCREEN_SETUP = 21;
	
	// held here: SharedPreferences keeps its listeners only weakly
	private static SharedPreferences m_watchedPreferences = null;
	/**
	 * Replaced together with m_watchedPreferences whenever watchSettings finds a different default
	 * preferences instance.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener m_settingsListener = null;

	private MobilePortalSettings() {
	}

	/** Reports each change of a setting to the portal (Update ignores the keys the portal does not show). */
	public static synchronized void watchSettings(final Context context) {
		// The listener captures only the application context, so it does not keep the caller's
		// context, such as an activity, reachable.
		final Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Seeing the same preferences instance means a listener is already registered, so repeated
		// calls add no duplicate listener.
		if (prefs != m_watchedPreferences) {
			m_watchedPreferences = prefs;
			m_settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// Null keys stop here because Update calls compareTo on the key.
					if (key != null) {
						Update(appContext, key);
					}
				}
			};
			prefs.registerOnSharedPreferenceChangeListener(m_settingsListener);
		}
	}
	
	/**
	 * Each call starts its own thread, so several calls finish in no fixed order; a key not
	 * matched below produces no message.
	 */
	public static void Update(final Context context, final String key) {
		
		new Thread(new Runnable() {
			
			public void run() {
				// When the queue is not ready the change is dropped, not retried here.
				if(!BackgroundMobilePortalMessageQueueWorker.checkQueueInitialized(context)) {
					//not done initializing, bail
					return;
				}
				// Any exception in this block, for example from reading or parsing a preference,
				// is caught and that update ends without a message.
				try { 
					if(key.compareTo("PREF_SHIELDS_INSTALL") == 0) {
						settingChanged(context, SETTING_INSTALL_SHIELD_ENABLED,  AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SHIELDS_FILE_SYSTEM") == 0) {
						settingChanged(context, SETTING_FILE_SYSTEM_SHIELD_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SHIELDS_EXECUTION") == 0) {
						settingChanged(context, SETTING_EXECUTION_SHIELD_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") == 0) {
						settingChanged(context, SETTING_UNKNOWN_SOURCES_SHIELD_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SETTINGS_AUDIT_USBDBG_ENABLED") == 0) {
						settingChanged(context, SETTING_USB_DEBUGGING_SHIELD_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SHIELDS_LOST_PHONE") == 0) {
						settingChanged(context, SETTING_LOST_DEVICE_PROTECTION_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if(key.compareTo("PREF_SHIELDS_SECURE_BROWSING") == 0) {
						settingChanged(context, SETTING_SECURE_WEB_BROWSING_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} 
					else if (key.compareTo("PREF_LOST_DEVICE_WATCH_SIMCARD") == 0) {
						settingChanged(context, SETTING_SIM_CARD_LOCK_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if (key.compareTo("PREF_CALL_BLOCKING_ENABLED") == 0) {
						settingChanged(context, SETTING_SMS_CALL_BLOCKING_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if (key.compareTo("PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS") == 0) {
						settingChanged(context, SETTING_SMS_CALL_BLOCKING_UNKNOWN_NUMBERS_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if (key.compareTo("PREF_LOCK_SCREEN_IGNORED") == 0) {
						// An ignored lock screen is reported as setting 21 set to false, whatever
						// value is stored under this key.
						settingChanged(context, SETTING_LOCKSCREEN_SETUP, false);
					} else if (key.compareTo("PREF_LOCK_SCREEN_SETUP") == 0) {
						settingChanged(context, SETTING_LOCKSCREEN_SETUP, AppPreferences.getBooleanPreference(context, key));
					} else if (key.compareTo("PREF_DEVICE_ADMINISTRATION_ENABLED") == 0) {
						settingChanged(context, SETTING_DEVICE_ADMIN_ENABLED, AppPreferences.getBooleanPreference(context, key));
					} else if (key.compareTo("PREF_DEV_ADMIN_IGNORED") == 0) {
						// Ignoring device admin likewise reports setting 20 as false, regardless
						// of the stored value.
						settingChanged(context, SETTING_DEVICE_ADMIN_ENABLED, false);
					} else if (key.compareTo("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY") == 0) {
						String frequency = AppPreferences.getStringPreference(context, key);
						// The frequency is stored as a string: "7" is sent as the int 7, while
						// non-numeric text throws and the catch below ends the update.
						int freq = Integer.parseInt(frequency);
						settingChanged(context, SETTING_SCHEDULED_SCAN_FREQUENCY, freq);
					}
					else if (key.compareTo("last_scan") == 0) {
						// The stored long is taken as epoch milliseconds, and the Date overload
						// later turns it into a UTC string.
						settingChanged(context, SETTING_LAST_SCAN, new Date(AppPreferences.getLongPreference(context, key)));
					}					
					else if (key.compareTo("PREF_SETTINGS_AUDIT_LAST_SCAN") == 0) {
						settingChanged(context, SETTING_LAST_APP_INSPECTOR_SCAN, new Date(AppPreferences.getLongPreference(context, key)));
					} else if (key.compareTo("PREF_GCM_REGISTRATION_ID") == 0) {
						String regId = AppPreferences.getStringPreference(context, key);
						// A missing or empty registration id sends nothing.
						if (regId != null && !regId.equals("")) {
							settingChanged(context, SETTING_GCM_REGISTRATION_ID, regId);
						}
					}
				}
				catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Starts one Update thread per listed key, then marks setup complete; the flag is set right
	 * away, before those threads have queued anything.
	 */
	public static void initializeSettings(final Context context) {
		Update(context, "PREF_SHIELDS_INSTALL");
		Update(context, "PREF_SHIELDS_FILE_SYSTEM");
		Update(context, "PREF_SHIELDS_EXECUTION");
		Update(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
		Update(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
		Update(context, "PREF_SHIELDS_LOST_PHONE");
		Update(context, "PREF_SHIELDS_SECURE_BROWSING");
		Update(context, "PREF_LOST_DEVICE_WATCH_SIMCARD");
		Update(context, "PREF_CALL_BLOCKING_ENABLED");
		Update(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
		Update(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
		Update(context, "last_scan");
		Update(context, "PREF_SETTINGS_AUDIT_LAST_SCAN");
		Update(context, "PREF_GCM_REGISTRATION_ID");
		Update(context, "PREF_LOCK_SCREEN_SETUP");

		AppPreferences.setBooleanPreference(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
	}
	
	/**
	 * Booleans travel as numbers: true becomes 1 and false becomes 0.
	 */
	public static void settingChanged(Context context, int setting, boolean value) {
		settingChangedPrim(context, setting, value ? 1 : 0);
	}
	
	//generic handler: pull the common bits into a central place
	private static void settingChangedPrim(Context context, int setting, Object val)
	{
		// Without an account set up, the change is not queued at all.
		if(LicenseManager.isUserAccountSetup(context)) {
			//create the message object
			JSONObject msg = new JSONObject();
			JSONObject params = new JSONObject();
			try {
				params.put("email", LicenseManager.getAccountUserName(context));
				params.put("passwordHash", LicenseManager.getPasswordHash(context));
				params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
				params.put("installedProductCode", MobilePortal.ANDROID_PRODUCT_CODE);
				
				// val arrives as an Integer or a String, since dates are already formatted, and is
				// stored as the JSON value.
				params.put("settingId", setting);
				params.put("newSettingValue", val);
				msg.put("params", params);
			}
			catch (JSONException ex) {
				Log.e(TAG, "settingChanged - JSONException: ", ex);
			}
			BackgroundMobilePortalMessageQueueWorker.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_SETTING_MSG, msg);
		}
	}
	
	public static void settingChanged(Context context, int setting, int value) {
		settingChangedPrim(context, setting, value);
	}
	
	/**
	 * The date is formatted by MobilePortal.dateToUtcString first, so the message carries text
	 * rather than a Date.
	 */
	public static void settingChanged(Context context, int setting, Date value) {
		settingChangedPrim(context, setting, MobilePortal.dateToUtcString(value));
	}
	
	public static void settingChanged(Context context, int setting, String value) {
		settingChangedPrim(context, setting, value);
	}
	
	/**
	 * Returns true for every id not listed below, including ids with no constant here:
	 * isBooleanSetting(3) is true, isBooleanSetting(11) is false and isBooleanSetting(99) is true.
	 */
	public static boolean isBooleanSetting(int settingId) {
		return !(
			settingId == SETTING_DEF_FILE_VERSION
			|| settingId == SETTING_LAST_DEF_UPDATE
			|| settingId == SETTING_SCHEDULED_SCAN_FREQUENCY
			|| settingId == SETTING_SCHEDULED_DEF_UPDATE_FREQUENCY
			|| settingId == SETTING_LAST_SCAN
			|| settingId == SETTING_LAST_APP_INSPECTOR_SCAN
			|| settingId == SETTING_GCM_REGISTRATION_ID
		);
	}
}
