/*
 * Reads build options from two JSON asset files and answers typed lookups from the merged result.
 * The first lookup loads the static file and copies every key of the override file over it. It
 * then caches the merged object in a static field for the life of the process. When a key is
 * missing or cannot be converted, booleans fall back to true for names in BUILD_OPTION_BOOLEANS
 * and false otherwise. Integers fall back to their BUILD_OPTION_INTEGERS entry or 0, and strings
 * to their BUILD_OPTION_STRINGS entry or an empty string.
 */
package com.obdator.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildOptions
{
	public static final String BUILD_OPTION_KEYCODE = "keycode";
	public static final String BUILD_OPTION_IGNORE_FEATURE_USBDBG= "ignoreFeatureUsbdbg";
	public static final String BUILD_OPTION_IGNORE_FEATURE_UNKSRC = "ignoreFeatureUnksrc";
	public static final String BUILD_OPTION_ALLOW_IN_APP_PURCHASE = "allowInAppPurchase";
	public static final String BUILD_OPTION_FORCE_TRIAL_VERSION = "forceTrialVersion";
	public static final String BUILD_OPTION_HIDE_EULA = "hideEULA";
	public static final String BUILD_OPTION_ACCOUNT_CREATION_ACTIVITY_TITLE = "accountCreationActivityTitle";
	public static final String BUILD_OPTION_UPSELL_PKG = "upsellPackageName";
	public static final String BUILD_OPTION_PURCHASE_VIA_WEBROOT_CART = "purchaseViaWebrootCart";
	public static final String BUILD_OPTION_SHUTDOWN_ON_EXPIRATION = "shutdownOnExpiration";
	public static final String BUILD_OPTION_USE_GOOGLE_LICENSE_CHECKER = "useGoogleLicenseChecker";
	public static final String BUILD_OPTION_USE_WEBROOT_PORTAL = "useWebrootPortal";
	public static final String BUILD_OPTION_HIDE_FEATURE_LDP = "hideFeatureLDP";
	public static final String BUILD_OPTION_DO_NOT_USE_GCM = "doNotUseGcm";
	public static final String BUILD_OPTION_CUSTOM_BUYNOW_BUTTON = "customBuyNowButton";
	public static final String BUILD_OPTION_HIDE_FEATURE_CALL_SMS_BLOCK = "hideFeatureCallSMSBlock";
	public static final String BUILD_OPTION_DO_NOT_USE_SMS = "doNotUseSms";
	public static final String BUILD_OPTION_ALLOW_COMPLETE_KEYCODES = "allowActivationWithCompleteKeycodes";

	private static final String TAG = "WebrootSecurity";
	private static final String STATIC_BUILD_OPTIONS_FILENAME = "staticbuildopts";
	private static final String OVERRIDE_BUILD_OPTIONS_FILENAME = "buildopts";
	/**
	 * The fallback is the literal text app_name; no resource lookup happens here.
	 */
	private static final Map<String, String> BUILD_OPTION_STRINGS = Collections.unmodifiableMap(
			new HashMap<String, String>()
			{
				{
					put(BUILD_OPTION_ACCOUNT_CREATION_ACTIVITY_TITLE, "app_name");
				}
			});
	/**
	 * With no entries, getIntBuildOption falls back to 0 for every key.
	 */
	private static final Map<String, Integer> BUILD_OPTION_INTEGERS = Collections.unmodifiableMap(
			new HashMap<String, Integer>()
			{
				{
					// No integer build options 
				}
			});

	/**
	 * Options listed here default to true when absent or unreadable; every other boolean option
	 * defaults to false.
	 */
	private static final Set<String> BUILD_OPTION_BOOLEANS = Collections.unmodifiableSet(
			new HashSet<String>()
			{
				{
					add(BUILD_OPTION_ALLOW_IN_APP_PURCHASE);
					add(BUILD_OPTION_USE_WEBROOT_PORTAL);
				}
			});

			// Maintain a reference to the loaded build options
	private static JSONObject m_buildOptionsObj = null;

	private BuildOptions() { }

	/*
	 * Helper function to get a boolean build option
	 */
	public static boolean getBooleanBuildOption(Context context, String buildOption)
	{
		boolean result = false;
		try
		{
			JSONObject jObj = getBuildOptionsObj(context);

			// getBoolean also accepts the strings true and false in any case; other values throw
			// and take the fallback.
			result = jObj.getBoolean(buildOption);
		}
		catch (Exception e)
		{
			// Because this catches Exception rather than only JSONException, any failure while
			// loading also yields the fallback.
			if (BUILD_OPTION_BOOLEANS.contains(buildOption))
			{
				result = true;
			}
		}
		return result;
	}

	private static JSONObject getBuildOptionsObj(Context context)
	{
		// The cache is only ever set within this class and is not cleared, so the files are read
		// once per process.
		if (m_buildOptionsObj != null)
		{
			return m_buildOptionsObj;
		}

		// m_buildOptionsObj will be initialized to an empty JSON object if
		// parsing the file fails.
		m_buildOptionsObj = new JSONObject();

		Log.d(TAG, "Loading build options");

		// Retrieve the static build options from the assets directory
		m_buildOptionsObj = loadBuildOptionsFromFile(context, STATIC_BUILD_OPTIONS_FILENAME);

		// Load configuration override file (if any)
		// - If a value in the file is not in the static map, it will be added in to what
		// is returned from getBuildOption()
		JSONObject overrideBuildOptions = loadBuildOptionsFromFile(context, OVERRIDE_BUILD_OPTIONS_FILENAME);
		// names() returns null for an empty object, which also covers a missing or unparsable
		// override file.
		if (overrideBuildOptions.names() != null)
		{
			for (int i = 0; i < overrideBuildOptions.names().length(); i++)
			{
				try
				{
					// put replaces an existing key, so override values win over static ones, and
					// keys found only in the override are added. For example, static
					// allowInAppPurchase false plus override allowInAppPurchase true and hideEULA
					// true gives both as true.
					m_buildOptionsObj.put((String) overrideBuildOptions.names().get(i), overrideBuildOptions.get((String) overrideBuildOptions.names().get(i)));
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Exception trying to replace build options values with overrides.  Override value will be ignored.", e);
				}
			}
		}


		return m_buildOptionsObj;
	}

	/*
	 * Helper function to get an integer build option
	 */
	public static int getIntBuildOption(Context context, String buildOption)
	{
		int result = 0;
		try
		{
			JSONObject obj = getBuildOptionsObj(context);
			// getInt accepts numbers and numeric strings and truncates fractions, so 2.9 or "2.9"
			// both give 2.
			result = obj.getInt(buildOption);

		}
		catch (Exception e)
		{
			if (BUILD_OPTION_INTEGERS.containsKey(buildOption))
			{
				result = BUILD_OPTION_INTEGERS.get(buildOption);
			}
		}
		return result;
	}

	/*
	 * Helper function to get a string build option
	 */
	public static String getStringBuildOption(Context context, String buildOption)
	{
		String result = "";
		try
		{
			JSONObject obj = getBuildOptionsObj(context);
			// getString turns non-string values into text, so a stored 5 comes back as "5"; among
			// JSON errors, only a missing key reaches the fallback.
			result = obj.getString(buildOption);
		}
		catch (JSONException e)
		{
			if (BUILD_OPTION_STRINGS.containsKey(buildOption))
			{
				result = BUILD_OPTION_STRINGS.get(buildOption);
			}
		}
		return result;
	}

	/*
	 * Returns a JSON object that represents the build options file with the given filename.
	 */
	private static JSONObject loadBuildOptionsFromFile(Context context, String filename)
	{
		JSONObject jObj = null;

		try
		{
			// Files are opened by name from the APK assets; a missing asset throws
			// FileNotFoundException and ends in an empty object.
			InputStream is = context.getAssets().open(filename);
			if (is != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int c;
				// Copies the stream in 1024-byte chunks until read returns -1 at the end of the
				// stream.
				byte b[] = new byte[1024];
				c = is.read(b, 0, 1024);
				while (c >= 0)
				{
					bos.write(b, 0, c);
					c = is.read(b, 0, 1024);
				}

				try
				{
					// bos.toString() decodes with the platform default charset, which is UTF-8 on
					// Android.
					jObj = new JSONObject(bos.toString());
				}
				catch (JSONException e)
				{
					Log.d(TAG, "JSONException loading build options - using blank build options", e);
				}
				is.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "FileNotFoundException loading build options file - using blank build options");
		}
		catch (IOException e)
		{
			Log.d(TAG, "IOException loading build options file - using blank build options", e);
		}

		// Every failure path leaves jObj null, so callers always receive a non-null object.
		if (jObj == null)
		{
			jObj = new JSONObject();
		}

		return jObj;
	}
}
