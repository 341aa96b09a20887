package com.obdator.engine.common;

import android.content.Context;

import app.device.DeviceIdentity;

import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.CloudObjects.UrlLookupResponse;
import com.obdator.engine.common.license.LicenseCallback;
import com.obdator.engine.common.license.OperationResult;
import com.obdator.engine.common.license.UberCloudCommunicator;

import org.json.JSONObject;

/**
 * The client of the licence cloud; one per process.
 */
public abstract class CloudCommunicator {
	private static CloudCommunicator s_instance;
	private static Context s_context;

	public static synchronized CloudCommunicator getInstance(Context context) {
		if (s_instance == null || s_context != context.getApplicationContext()) {
			final CloudCommunicator instance = new UberCloudCommunicator();
			instance.initialize(context, getUniqueDeviceId(context), LicenseCallback.getInstance(context).getPasswordHash());
			s_instance = instance;
			s_context = context.getApplicationContext();
		}
		return s_instance;
	}

	public static String getUniqueDeviceId(Context context) {
		return DeviceIdentity.getDeviceId(context);
	}

	public static void setUniqueDeviceId(Context context, String deviceId) {
		DeviceIdentity.storeDeviceId(context, deviceId);
	}

	public static UrlLookupResponse lookupUrl(Context context, String url) {
		return getInstance(context).lookupUrl(url);
	}

	protected abstract EulaResponse EulaAccepted(int pEulaId);

	protected abstract boolean changePassword(String username, String oldPassword, String newPassword);

	protected abstract void checkLicense(String keycode, String userName, String passwordHash, long timeSinceLastCheck);

	protected abstract JSONObject createAccount(String email, String userpassword, String email_sha256, boolean autorenew, String cardid);

	protected abstract LicenseService getLicense();

	protected abstract String getLicenseRenewUrl(boolean forceRefresh);

	protected abstract String getLicenseServer();

	protected abstract void initialize(Context pContext, String userName, String passwordHash);

	public abstract OperationResult lookupKeycode(String userIdentifier);

	public abstract UrlLookupResponse lookupUrl(String mappedUrl);

	protected abstract boolean orderNotification(String keycode, int orderStatus, String cardinfo, long expirationdate);

	protected abstract void setLicenseServer(String licenseServer);

	protected abstract void updateKeyOnUber(boolean usePoster);

	protected abstract boolean verifyAccount(String userNameHash, String encodedPasswdEtc, boolean autoRenew);
}
