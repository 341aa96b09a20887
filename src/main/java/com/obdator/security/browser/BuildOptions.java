/*
 * Reads build-time settings from two JSON asset files, merges them once into a static object and
 * answers typed lookups from it. The first lookup loads the static file, then copies every key of
 * the override file over it, so an override value wins; later lookups reuse the cached object.
 * When a lookup throws, each getter falls back to its built-in default table, and failing that to
 * false, 0 or an empty string.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.security.Log;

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

public class BuildOptions {
	private static final String OVERRIDE_BUILD_OPTIONS_FILENAME = "buildopts";
	private static final String STATIC_BUILD_OPTIONS_FILENAME = "staticbuildopts";
	
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * Option names that callers pass to the getters.
	 */
	public static final String BUILD_OPTION_KEYCODE = "keycode";
	public static final String BUILD_OPTION_IS_MDM_BROWSER = "isMdmBrowser";
	
	/**
	 * The default tables hold no entries as shown, so a missing option yields plain false, 0 or an
	 * empty string. Each is an anonymous HashMap or HashSet subclass, hence the serialVersionUID,
	 * wrapped as read-only.
	 */
	private static final Map<String, String> BUILD_OPTION_STRINGS = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
	});
	
	private static final Map<String, Integer> BUILD_OPTION_INTEGERS = Collections.unmodifiableMap(new HashMap<String,Integer>() {
		private static final long serialVersionUID = 1L;
	});

	private static final Set<String> BUILD_OPTION_BOOLEANS = Collections.unmodifiableSet(new HashSet<String>() {
		private static final long serialVersionUID = 1L;
	});
	
	/**
	 * Filled on the first lookup and shared by all callers; nothing resets it, so the files are
	 * read only once per process.
	 */
	private static JSONObject m_buildOptionsObj = null;
	
	private BuildOptions() {}
	
	public static boolean getBooleanBuildOption(Context context, String option) {
		boolean result = false;
		
		try {
			// getBoolean accepts true, false or their string forms; a missing key or any other
			// value throws, and the default set then decides, with membership meaning true.
			result = getBuildOptionsObj(context).getBoolean(option);
		} catch (Exception e) {
			result = BUILD_OPTION_BOOLEANS.contains(option);
		}
		
		return result;
	}
	
	private static JSONObject getBuildOptionsObj(Context context) {
		if (m_buildOptionsObj != null)
			return m_buildOptionsObj;
		
		m_buildOptionsObj = new JSONObject();
		Log.d(TAG, "Loading build options");
		m_buildOptionsObj = loadBuildOptionsFromFile(context, STATIC_BUILD_OPTIONS_FILENAME);
		// Values from the override file replace the static ones
		JSONObject override = loadBuildOptionsFromFile(context, OVERRIDE_BUILD_OPTIONS_FILENAME);
		// names() is null for an empty object, so an absent override file skips the merge. Each
		// override key replaces the static entry: keycode set to 1 in the static file and 2 in the
		// override reads as 2.
		if (override.names() != null) {
		  for (int i = 0; i < override.names().length(); i++) {
	      try {
          m_buildOptionsObj.put((String) override.names().get(i), override.get((String) override.names().get(i)));
        } catch (JSONException e) {
          // A failed put is logged, and that key keeps its static value.
          Log.e(TAG,  "Exception trying to replace build options values with overrides.  Override value will be ignored.", e);
        }
		  }
		}
		
		return m_buildOptionsObj;
	}
	
	public static int getIntBuildOption(Context context, String option) {
		int result = 0;
		
		try {
			// Accepts numbers and numeric strings; anything else, or a missing key, falls back to
			// the integer table or 0.
			result = getBuildOptionsObj(context).getInt(option);
		} catch (Exception e) {
			if (BUILD_OPTION_INTEGERS.containsKey(option)) {
				result = BUILD_OPTION_INTEGERS.get(option);
			}
		}
		
		return result;
	}
	
	public static String getStringBuildOption(Context context, String option) {
		String result = "";
		
		try {
			// Only JSONException is caught here, which is what a missing key raises.
			result = getBuildOptionsObj(context).getString(option);
		} catch (JSONException e) {
			if (BUILD_OPTION_STRINGS.containsKey(option)) {
				result = BUILD_OPTION_STRINGS.get(option);
			}
		}
		
		return result;
	}
	
	private static JSONObject loadBuildOptionsFromFile(Context context, String filename) {
		JSONObject buildOptions = null;
		try {
			// Files are read from the app's assets; a missing file raises FileNotFoundException
			// and yields an empty object.
			InputStream is = context.getAssets().open(filename);
			if (is != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Reads 1024-byte chunks until read returns -1, so a file of any size loads whole.
				int len = is.read(buf, 0, buf.length);
				while (len >= 0) {
					baos.write(buf, 0, len);
					len = is.read(buf, 0, buf.length);
				}
				try {
					// A parse failure is logged and leaves buildOptions null, which the return
					// turns into an empty object.
					buildOptions = new JSONObject(baos.toString());
				} catch (JSONException e) {
					Log.d(TAG, "JSONException loading build options - using blank build options", e);
				}
					
				is.close();
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException loading build options file - using blank build options");
		} catch (IOException e) {
			Log.d(TAG, "IOException loading build options file - using blank build options", e);
		}
		
		// Never returns null, so callers can use names() and put on the result without checks.
		return buildOptions != null ? buildOptions : new JSONObject();
	}
	
}
