package com.obdator.engine.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The protection switches (shields, secure browsing, settings audits, master switch), kept in the app's
 * default preferences under the keys the preference screens use.
 */
public class ProtectionSettings
{
	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void set(Context context, String key, boolean value)
	{
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static boolean isPackageShieldEnabled(Context context)
	{
		return prefs(context).getBoolean("PREF_SHIELDS_INSTALL", true);
	}

	public static boolean isInstallShieldEnabled(Context context)
	{
		return prefs(context).getBoolean("PREF_SHIELDS_FILE_SYSTEM", true);
	}

	public static boolean isExecutionShieldEnabled(Context context)
	{
		return prefs(context).getBoolean("PREF_SHIELDS_EXECUTION", true);
	}

	public static boolean isFileSystemShieldEnabled(Context context)
	{
		return prefs(context).getBoolean("PREF_SHIELDS_DIALER", true);
	}

	public static boolean isSecureBrowsingEnabled(Context context)
	{
		return prefs(context).getBoolean("PREF_SHIELDS_SECURE_BROWSING", false);
	}

	public static void setSecureBrowsing(Context context, boolean enabled)
	{
		set(context, "PREF_SHIELDS_SECURE_BROWSING", enabled);
	}

	public static void setUnknownSourcesAudit(Context context, boolean enabled)
	{
		set(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", enabled);
	}

	public static void setUsbDebugAudit(Context context, boolean enabled)
	{
		set(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", enabled);
	}

	public static boolean isMasterSwitchOn(Context context)
	{
		return prefs(context).getBoolean("PREF_PROTECTION_MASTER_SWITCH", false);
	}

	/** Turns the protections on or off as a whole; turning on starts the enabled ones. */
	public static void setMasterSwitch(Context context, boolean on)
	{
		set(context, "PREF_PROTECTION_MASTER_SWITCH", on);
		if (on)
		{
			ProtectionStarter.startIfEnabled(context);
		}
		else
		{
			ProtectionStarter.stop();
		}
	}

	/** The ongoing notification the protections show, saved so it can be shown again (e.g. after a restart). */
	public static class SavedOnBuilder
	{
		private static final String PREFS = "ongoing_notification";

		private final int icon;
		private final String title;
		private final String text;
		private final String ticker;
		private final Class<?> activity;
		private int id;

		public SavedOnBuilder(Context context, int icon, String title, String text, String ticker, Class<?> activity)
		{
			this.icon = icon;
			this.title = title;
			this.text = text;
			this.ticker = ticker;
			this.activity = activity;
		}

		public SavedOnBuilder setId(int id)
		{
			this.id = id;
			return this;
		}

		public SavedOnBuilder save(Context context)
		{
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putInt("id", id)
					.putInt("icon", icon)
					.putString("title", title)
					.putString("text", text)
					.putString("ticker", ticker)
					.putString("activity", activity == null ? null : activity.getName())
					.apply();
			return this;
		}

		public int getId() { return id; }
		public int getIcon() { return icon; }
		public String getTitle() { return title; }
		public String getText() { return text; }
		public String getTicker() { return ticker; }
		public Class<?> getActivity() { return activity; }
	}
}
