/*
 * Static front for one lazily created LicenseManager2 instance. Each helper fetches the instance
 * through Instance and forwards to the inherited method of the same name. All callers therefore
 * share one set of license state: keycode, license server and unique device id.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.engine.common.LicenseManager2;

import java.util.UUID;

public final class LicenseManager extends LicenseManager2 {

	private static LicenseManager m_instance;
	
	private LicenseManager(Context context) {
		super(context);
	}

	/**
	 * Created on first use with that call's context. Contexts passed later are ignored for as long
	 * as the instance lives.
	 */
	private static LicenseManager Instance(Context context) {
		if (m_instance == null) {
			m_instance = new LicenseManager(context);
		}
		return m_instance;
	}
	
	static void checkLicense(final Context context, final String partnerKey) {
		Instance(context).checkLicense(partnerKey,null,null);
	}
	
	static void generateNewUniqueDeviceID(Context context) {
		// Each call replaces the device id with a fresh random UUID.
		setUniqueDeviceID(context, UUID.randomUUID().toString());
	}
	
	public static String getKeycode(final Context context) {
		return Instance(context).getKeycode();
	}
	
	static String getLicenseServer(final Context context){
		return Instance(context).getLicenseServer();
	}
	
	public static String getUniqueDeviceId(final Context context) {
		return Instance(context).getUniqueDeviceId();
	}
	
	static boolean passwdMgmtAvailable(Context context) {
		return Instance(context).passwdMgmtAvailable();
	}
	
	static void resetAndSaveLicenseInfo(Context context){
		Instance(context).resetAndSaveLicenseInfo();
	}
	
	static void resetLicenseInfo(final Context context) {
		// Clears the server and the stored device-id preference first, so resetAndSaveLicenseInfo
		// runs on the emptied state.
		setLicenseServer(context, null);
		AppPreferencesSecureWeb.removePreference(context,
			"PREF_LICENSE_DEVICE_ID");
		resetAndSaveLicenseInfo(context);
	}

	static void setLicenseServer(final Context context, final String licenseServer){
		Instance(context).setLicenseServer(licenseServer);
	}

	static void setUniqueDeviceID(Context context, String uniqueDeviceID) {
		Instance(context).setUniqueDeviceID(uniqueDeviceID);
	}
}
