package com.obdator.security;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anti-theft LDP (Locate, Destroy, Protect) audit log - keeps a list of
 * entries for each time one of the LDP features has been triggered.
 * Entries are stored as JSON in a private file.
 */
public class LDPLog {
	
	private static final String FILE_NAME = "LDPLog";
	private static final String TAG = "WebrootSecurity";
	
	public static final int LDP_LOG_LOCK = 1;
	public static final int LDP_LOG_WIPE = 2;
	public static final int LDP_LOG_SCREAM = 3;
	public static final int LDP_LOG_LOCATE = 4;
	public static final int LDP_LOG_FIND = 6;
	public static final int LDP_LOG_UNLOCK = 7;
	
	public static final String LDP_LOG_ORIGIN_SIM_CARD_LOCK = "SIMCARDLOCK";
	public static final String LDP_LOG_ORIGIN_PORTAL = "PORTAL";
	
	private static Context m_context;
	/**
	 * Null until first use. It is then loaded once from FILE_NAME and kept for the life of the
	 * process, and each change rewrites the whole file.
	 */
	private static JSONArray m_log;
		
	/**
	 * This class is effectively static. Hide constructor at runtime.
	 */
	private LDPLog() {
	}
	
	/**
	 * Add a log entry of new LDP action type.
	 * @param type - LDP action type (see LDP_LOG_* constants)
	 * @param phone phone number that the action corresponds to 
	 */
	public static synchronized void add(Context context, int type, String phone) {
		checkListLoaded(context);
		JSONObject entry = new JSONObject();
		try {
			entry.put("type", type);
			entry.put("time", (new Date()).getTime());
			// A null phone is stored as an empty string, so getPhone returns "" for it and not
			// null.
			if(phone == null) {
				phone = "";
			}
			// Portal-initiated entries keep the marker text unchanged
			if(phone.equalsIgnoreCase(m_context.getString(R.string.sms_receiver_message_portal_initiated))) {
				entry.put("phone", phone);
			} else if(phone.length() == 0 || phone.equalsIgnoreCase(LDP_LOG_ORIGIN_SIM_CARD_LOCK)) {
				entry.put("phone", phone.toUpperCase());
			} else {
				entry.put("phone", PhoneUtils.normalizePhoneNumber(context, phone));
			}
			entry.put("name", "");
			m_log.put(entry);
		} catch (JSONException e) {
			Log.e(TAG, "Exception adding LDP log entry", e);
		}
		// The entry stays in memory even if the write fails, because the save result is not
		// checked here.
		save();
	}

	private static void checkListLoaded(Context context) {
		// The context is replaced on every call, so load and save always use the one passed most
		// recently.
		m_context = context;
		if(m_log == null) {
			load();
		}
	}
	
	/**
	 * Clear the log
	 */
	public static synchronized void clear(Context context) {
		checkListLoaded(context);
		// This replaces the file with an empty array ("[]") rather than deleting it.
		m_log = new JSONArray();
		save();
	}
	
	/**
	 * Get name of contact attached to entry idx or null if none.
	 */
	public static synchronized String getName(Context context, int idx) {
		checkListLoaded(context);
		// The getters return null (or -1 for numbers) when idx is out of range or the field is
		// missing. The error is only logged.
		String name = null;
		try {
			JSONObject event = m_log.getJSONObject(idx);
			name = event.getString("name");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get name for LDP log entry", e);
		}
		return name;
	}
	
	/**
	 * Get phone number attached to entry idx
	 */
	public static synchronized String getPhone(Context context, int idx) {
		checkListLoaded(context);
		String phone = null;
		try {
			JSONObject event = m_log.getJSONObject(idx);
			phone = event.getString("phone");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get phone number for LDP log entry", e);
		}
		return phone;
	}
	
	/**
	 * Get time of entry idx
	 */
	public static synchronized long getTime(Context context, int idx) {
		checkListLoaded(context);
		long time = -1;
		try {
			JSONObject event = m_log.getJSONObject(idx);
			time = event.getLong("time");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get time for LDP log entry", e);
		}
		return time;
	}
	
	/**
	 * Get type of entry idx. 
	 */
	public static synchronized int getType(Context context, int idx) {
		checkListLoaded(context);
		int type = -1;
		try {
			JSONObject event = m_log.getJSONObject(idx);
			type = event.getInt("type");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get type for LDP log entry", e);
		}
		return type;
	}
	
	/**
	 * Load LDP log from file, if it exists
	 */
	private synchronized static void load() {
		// Start empty, so a missing file or corrupt JSON gives an empty log rather than a null
		// one.
		m_log = new JSONArray();
		try {
			FileInputStream fis = m_context.openFileInput(FILE_NAME);
			// available() is taken as the whole file size and read in a single call.
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();
			String content = new String(bytes);
			try {
				m_log = new JSONArray(content);
			} catch (JSONException e) {
				Log.e(TAG, "Corrupt LDP log found", e);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e(TAG, "IOException loading LDP log", e);
		}
	}
	
	/**
	 * Save to file on disk
	 * @return true if save finished without errors
	 */
	private synchronized static boolean save() {
		String json = m_log.toString();
		try {
			// MODE_PRIVATE truncates the file, so each save replaces the whole previous content.
			FileOutputStream fos = m_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fos.write(json.getBytes());
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException writing LDP log", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException writing LDP log", e);
		}
		return false;
	}
	
	/**
	 * Return number of entries currently in the log
	 */
	public static synchronized int size(Context context) {
		checkListLoaded(context);
		return m_log.length();
	}
}
