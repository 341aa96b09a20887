package com.obdator.engine.common.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.device.HashUtil;

import com.obdator.engine.common.LicenseService;
import com.obdator.engine.common.Log2;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored licence state: one JSON object in the preference PREF_LICENSE_INFO, read afresh on every call.
 * Fields: keycode, paidKeycode, status (a LicenseStatus name), expiration (ms), lastCheck (ms), userName,
 * passwordHash, encKey, vogueKey, voguePasswordHash, desktopKey, passwdMgmt, hideDays, forcedTrialCancelled,
 * uberUpdatePending, localPaidSince (ms of a local purchase, paid for two days of grace).
 */
public final class LicenseCallback implements LicenseService {
	public static final String PREF_LICENSE_INFO = "PREF_LICENSE_INFO";
	static final long LOCAL_PAID_GRACE_MS = 2L * 24 * 60 * 60 * 1000;
	private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

	private static LicenseCallback s_instance;
	private final Context m_context;

	private LicenseCallback(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized LicenseCallback getInstance(Context context) {
		if (s_instance == null || s_instance.m_context != context.getApplicationContext())
			s_instance = new LicenseCallback(context);
		return s_instance;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_context);
	}

	synchronized JSONObject load() {
		try {
			return new JSONObject(prefs().getString(PREF_LICENSE_INFO, "{}"));
		} catch (JSONException e) {
			Log2.error("Stored licence info unreadable", e);
			return new JSONObject();
		}
	}

	synchronized void save(JSONObject info) {
		prefs().edit().putString(PREF_LICENSE_INFO, info.toString()).commit();
	}

	private String getString(String name) {
		final String value = load().optString(name, "");
		return value.length() == 0 ? null : value;
	}

	private void put(String name, Object value) {
		final JSONObject info = load();
		try {
			info.put(name, value);
		} catch (JSONException e) {
			Log2.error("Cannot store licence field " + name, e);
		}
		save(info);
	}

	private void remove(String... names) {
		final JSONObject info = load();
		for (String name : names)
			info.remove(name);
		save(info);
	}

	private boolean isLocallyPaid(JSONObject info) {
		final long since = info.optLong("localPaidSince", 0);
		return since > 0 && new Date().getTime() - since < LOCAL_PAID_GRACE_MS;
	}

	/** Applies what the licence server answered for the keycode it was asked about. */
	void applyLicense(String keycode, JSONObject license) throws JSONException {
		final JSONObject info = load();
		info.put("keycode", keycode);
		info.put("status", LicenseStatus.valueOf(license.getString("status")).name());
		info.put("expiration", license.optLong("expiration", 0));
		info.put("desktopKey", license.optBoolean("desktopKey", false));
		info.put("passwdMgmt", license.optBoolean("passwdMgmt", false));
		info.put("hideDays", license.optBoolean("hideDays", false));
		info.put("lastCheck", new Date().getTime());
		save(info);
	}

	public String getPaidKeycode() {
		return getString("paidKeycode");
	}

	public boolean isLicenseCheckedWithin(long periodMs) {
		final long lastCheck = load().optLong("lastCheck", 0);
		return lastCheck > 0 && new Date().getTime() - lastCheck < periodMs;
	}

	public void resetKeycodes() {
		remove("paidKeycode");
	}

	public String getEncKey() {
		return getString("encKey");
	}

	public boolean isUberUpdatePending() {
		return load().optBoolean("uberUpdatePending", false);
	}

	public void setUberUpdatePending(boolean pending) {
		put("uberUpdatePending", pending);
	}

	@Override
	public void emptyKeycode() throws JSONException {
		remove("keycode");
	}

	@Override
	public void emptyUserCredentials() throws JSONException {
		remove("userName", "passwordHash", "encKey");
	}

	@Override
	public String getAccountUserName() {
		return getString("userName");
	}

	@Override
	public int getDaysUntilExpire() {
		final long expiration = getExpirationAsLong(0);
		if (expiration == 0)
			return 0;
		return (int) ((expiration - new Date().getTime()) / ONE_DAY_MS) + 1;
	}

	@Override
	public Date getExpiration() {
		final long expiration = getExpirationAsLong(0);
		return expiration == 0 ? null : new Date(expiration);
	}

	@Override
	public long getExpirationAsLong(long defaultLong) {
		final JSONObject info = load();
		long expiration = info.optLong("expiration", defaultLong);
		if (isLocallyPaid(info))
			expiration = Math.max(expiration, info.optLong("localPaidSince") + LOCAL_PAID_GRACE_MS);
		return expiration;
	}

	@Override
	public boolean getForcedTrialCancelledPreference() {
		return load().optBoolean("forcedTrialCancelled", false);
	}

	@Override
	public String getKeycode() {
		return getString("keycode");
	}

	@Override
	public LicenseStatus getOriginalLicenseType() {
		final JSONObject info = load();
		if (isLocallyPaid(info))
			return LicenseStatus.Paid;
		try {
			return LicenseStatus.valueOf(info.optString("status", LicenseStatus.Free.name()));
		} catch (IllegalArgumentException e) {
			return LicenseStatus.Free;
		}
	}

	@Override
	public String getPasswordHash() {
		return getString("passwordHash");
	}

	@Override
	public String getVogueKey() {
		return getString("vogueKey");
	}

	@Override
	public String getVoguePasswordHash() {
		return getString("voguePasswordHash");
	}

	@Override
	public boolean isDesktopKey() {
		return load().optBoolean("desktopKey", false);
	}

	@Override
	public synchronized void keyCodeFromPaidKeycode() {
		final JSONObject info = load();
		final String paidKeycode = info.optString("paidKeycode", "");
		if (paidKeycode.length() == 0)
			return;
		try {
			info.put("keycode", paidKeycode);
		} catch (JSONException e) {
			return;
		}
		info.remove("paidKeycode");
		save(info);
	}

	@Override
	public synchronized void keyCodeToPaidKeycode(String keycode) {
		final JSONObject info = load();
		try {
			info.put("paidKeycode", info.optString("keycode", ""));
			info.put("keycode", keycode);
		} catch (JSONException e) {
			return;
		}
		save(info);
	}

	@Override
	public synchronized void makePaidVersionLocally() {
		if (!isLocallyPaid(load()))
			put("localPaidSince", new Date().getTime());
	}

	@Override
	public boolean passwdMgmtAvailable() {
		return load().optBoolean("passwdMgmt", false);
	}

	@Override
	public void resetAndSaveLicenseInfo() {
		save(new JSONObject());
	}

	@Override
	public void resetVoguePasswordHash() {
		remove("voguePasswordHash");
	}

	@Override
	public void setForcedTrialCancelledPreference(boolean cancelled) {
		put("forcedTrialCancelled", cancelled);
	}

	@Override
	public void setPasswordHash(String passwordHash) {
		put("passwordHash", passwordHash);
	}

	@Override
	public synchronized void setSyncCredentials(String username, String passwordHash) {
		final JSONObject info = load();
		try {
			info.put("vogueKey", HashUtil.hashLowerConcat(username, passwordHash));
			info.put("voguePasswordHash", HashUtil.saltedHash(username, passwordHash));
		} catch (JSONException e) {
			return;
		}
		save(info);
	}

	@Override
	public boolean shouldHideDays() {
		return load().optBoolean("hideDays", false);
	}

	@Override
	public void stripPaidFunctionalityLocally() {
		remove("localPaidSince");
	}

	@Override
	public synchronized void updateUserCredentials(String userName, String passWord) throws JSONException {
		final JSONObject info = load();
		info.put("userName", userName);
		info.put("passwordHash", HashUtil.saltedHash(userName, passWord));
		info.put("encKey", HashUtil.hashLowerConcat(userName, passWord));
		info.put("uberUpdatePending", true);
		save(info);
	}

	@Override
	public void updateUserCredentials() throws JSONException {
		save(load());
	}
}
