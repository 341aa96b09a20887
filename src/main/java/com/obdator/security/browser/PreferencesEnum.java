/*
 * Maps ten browser settings to numeric ids and a value type, and reads or writes each one as a
 * string through AppPreferencesSecureWeb. "String" constants store their text directly. "Boolean"
 * constants take and return "true" or "false" and are stored as booleans, except safe search,
 * which is stored as an "On"/"Off" string. For all constants except the block URL and history log,
 * setStringValue also writes a matching *_SET_BY_SDK flag. getById and getDescription turn an id
 * into a constant and a constant into display text.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.util.SparseArray;

import java.util.EnumSet;

public enum PreferencesEnum
{
	/**
	 * Ids run from 0 to 9 without gaps. getStringValue switches on these numbers for the Boolean
	 * constants, so changing an id means changing that switch too.
	 */
	PREFERENCE_BLOCK_PAGE_URL(0, "String"),
	PREFERENCE_ENABLE_HISTORY_LOG(1, "Boolean"),
	PREFERENCE_BROWSER_START_PAGE(2, "String"),
	PREFERENCE_BROWSER_SEARCH_URL(3, "String"),
	PREFERENCE_SAFE_SEARCH(4, "Boolean"),
	PREFERENCE_ENABLE_JAVASCRIPT(5, "Boolean"),
	PREFERENCE_ENABLE_JAVASCRIPT_WINDOW(6, "Boolean"),
	PREFERENCE_ENABLE_GEOLOCATION(7, "Boolean"),
	PREFERENCE_SAVE_FORM_DATA(8, "Boolean"),
	PREFERENCE_ENABLE_APP_CACHE(9, "Boolean");
	
	/**
	 * Filled once by the static block below, keyed by id. SparseArray keeps its keys sorted.
	 */
	private static final SparseArray<PreferencesEnum> m_lookup = new SparseArray<PreferencesEnum>();
	
	private int m_id = -1;
	private String m_type = null;

	/**
	 * Enum constants are constructed before this static block runs, so every constant exists when
	 * the lookup is filled.
	 */
	static
	{
		for(final PreferencesEnum preference : EnumSet.allOf(PreferencesEnum.class))
		{
			m_lookup.put(preference.getId(), preference);
		}
	}

	private PreferencesEnum(final int id, final String sType)
	{
		m_id = id;
		m_type = sType;
	}

	public Integer getId()
	{
		return m_id;
	}

	public String getType()
	{
		return m_type;
	}

	/**
	 * valueAt takes a position, not a key. Because the ids are 0 to 9 with no gaps, position id
	 * holds the constant with that id, so id must lie in 0..9.
	 */
	public static PreferencesEnum getById(final int id)
	{
		return m_lookup.valueAt(id);
	}

	/**
	 * Every constant has a case here, so the empty default is returned only if a constant is added
	 * without one.
	 */
	public static String getDescription(final Context context, final PreferencesEnum prefEnum)
	{
		String sDescription = "";
		
		switch(prefEnum)
		{
		case PREFERENCE_BLOCK_PAGE_URL:
			sDescription = context.getString(R.string.preference_description_block_url);
			break;
		case PREFERENCE_BROWSER_START_PAGE:
			sDescription = context.getString(R.string.browser_preferences_start_page_title);
			break;
		case PREFERENCE_BROWSER_SEARCH_URL:
			sDescription = context.getString(R.string.browser_preferences_search_title);
			break;
		case PREFERENCE_ENABLE_HISTORY_LOG:
			sDescription = context.getString(R.string.preference_history_log_enabled);
			break;
		case PREFERENCE_SAFE_SEARCH:
			sDescription = context.getString(R.string.browser_preferences_safesearch_title);
			break;
		case PREFERENCE_ENABLE_JAVASCRIPT:
			sDescription = context.getString(R.string.browser_enable_javascript);
			break;
		case PREFERENCE_ENABLE_JAVASCRIPT_WINDOW:
			sDescription = context.getString(R.string.browser_javascript_windows);
			break;
		case PREFERENCE_ENABLE_GEOLOCATION:
			sDescription = context.getString(R.string.browser_enable_geolocation);
			break;
		case PREFERENCE_SAVE_FORM_DATA:
			sDescription = context.getString(R.string.browser_save_form_data);
			break;
		case PREFERENCE_ENABLE_APP_CACHE:
			sDescription = context.getString(R.string.browser_app_cache);
			break;
		}
		
		return sDescription;
	}

	/**
	 * For Boolean constants the result is always "true" or "false". For String constants it is
	 * whatever the stored preference holds.
	 */
	public static String getStringValue(final Context context, final PreferencesEnum prefEnum)
	{
		String value = null;
		if(prefEnum.m_type.equals("String"))
		{
			switch(prefEnum)
			{
			case PREFERENCE_BLOCK_PAGE_URL:
				value = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_BLOCK_URL");
				break;
			case PREFERENCE_BROWSER_START_PAGE:
				value = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_START_PAGE");
				break;
			case PREFERENCE_BROWSER_SEARCH_URL:
				value = AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER");
				break;
			}
		}
		else if(prefEnum.m_type.equals("Boolean"))
		{
			// Boolean constants are matched by numeric id rather than by constant, so ids 1 and 4
			// to 9 here must stay in step with the declarations above.
			final int id = prefEnum.getId();
			switch(id)
			{
			case 1:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_HISTORY_LOG_ENABLED"))
					value = "true";
				else
					value = "false";
				break;
			case 4:
				
				// Safe search counts as on for any stored criteria other than exactly "Off", so
				// "On" gives "true".
				if(AppPreferencesSecureWeb.getStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA").equals("Off"))
					value = "false";
				else
					value = "true";
				
				break;
			case 5:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT"))
					value = "true";
				else
					value = "false";
				
				break;
			case 6:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS"))
					value = "true";
				else
					value = "false";
				
				break;
			case 7:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION"))
					value = "true";
				else
					value = "false";
				
				break;
			case 8:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA"))
					value = "true";
				else
					value = "false";
				
				break;
			case 9:
				if(AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_ENABLE_APP_CACHE"))
					value = "true";
				else
					value = "false";
				
				break;
			}
		}
		
		return value;
	}

	public static void setStringValue(final Context context, final PreferencesEnum prefEnum, final String value)
	{
		if(prefEnum.m_type.equals("String"))
		{
			// Null or empty input removes the block URL. The start page and search URL instead
			// fall back to fixed defaults and have their SET_BY_SDK flag set to false.
			if(prefEnum == PREFERENCE_BLOCK_PAGE_URL)
			{
				if(value != null && !value.equalsIgnoreCase(""))
				{
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_BLOCK_URL", value);
				}
				else
				{
					AppPreferencesSecureWeb.removePreference(context, "PREF_BROWSER_BLOCK_URL");
				}
			}
			else if(prefEnum == PREFERENCE_BROWSER_START_PAGE)
			{
				if(value != null && !value.equalsIgnoreCase(""))
				{
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_START_PAGE", value);
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_START_PAGE_SET_BY_SDK", true);
				}
				else
				{
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_START_PAGE",
							"http://www.startpage.example/us/en/?mobile-app-traffic");
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_START_PAGE_SET_BY_SDK", false);
				}
			}
			else if(prefEnum == PREFERENCE_BROWSER_SEARCH_URL)
			{
				if(value != null && !value.equalsIgnoreCase(""))
				{
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER", value);
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SEARCH_PROVIDER_SET_BY_SDK", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SEARCH_PROVIDER_SET_BY_SDK", false);
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SEARCH_PROVIDER",
							"https://www.google.com/search");
				}
			}
		}
		else if(prefEnum.m_type.equals("Boolean"))
		{
			// Boolean constants need a non-null value because it is compared directly. History log
			// and safe search accept "true" in any case. The other Boolean constants need exactly
			// "true", so "TRUE" turns them off.
			if(prefEnum == PREFERENCE_ENABLE_HISTORY_LOG)
			{
				if(value.equalsIgnoreCase("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_HISTORY_LOG_ENABLED", true);
				}
				else
				{
					// Turning history off removes the key instead of storing false, so later reads
					// get whatever default getBooleanPreference applies to a missing key.
					AppPreferencesSecureWeb.removePreference(context, "PREF_HISTORY_LOG_ENABLED");
				}
			}
			else if(prefEnum == PREFERENCE_SAFE_SEARCH)
			{
				if(value.equalsIgnoreCase("true"))
				{
					// Stored as an "On"/"Off" string, matching the "Off" test in getStringValue.
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "On");
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SAFE_SEARCH_SET_BY_SDK", true);
				}
				else
				{
					AppPreferencesSecureWeb.setStringPreference(context, "PREF_BROWSER_SAFE_SEARCH_CRITERIA", "Off");
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_SAFE_SEARCH_SET_BY_SDK", false);
				}
			}
			else if(prefEnum == PREFERENCE_ENABLE_JAVASCRIPT)
			{
				// For JavaScript and the settings after it, the SET_BY_SDK flag becomes true for
				// both values. This differs from start page, search URL and safe search, where
				// clearing the value sets the flag to false.
				AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK", true);
				if(value.equals("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_JAVASCRIPT", false);
				}
			}
			else if(prefEnum == PREFERENCE_ENABLE_JAVASCRIPT_WINDOW)
			{
				AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK", true);
				if(value.equals("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS", false);
				}
			}
			else if(prefEnum == PREFERENCE_ENABLE_GEOLOCATION)
			{
				AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK", true);
				if(value.equals("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_ENABLE_GEOLOCATION", false);
				}
			}
			else if(prefEnum == PREFERENCE_SAVE_FORM_DATA)
			{
				AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK", true);
				if(value.equals("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_BROWSER_SAVE_FORM_DATA", false);
				}
			}
			else if(prefEnum == PREFERENCE_ENABLE_APP_CACHE)
			{
				AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE_SET_BY_SDK", true);
				if(value.equals("true"))
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE", true);
				}
				else
				{
					AppPreferencesSecureWeb.setBooleanPreference(context, "PREF_ENABLE_APP_CACHE", false);
				}
			}
		}
	}
}
