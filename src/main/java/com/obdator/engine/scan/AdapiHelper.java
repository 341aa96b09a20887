package com.obdator.engine.scan;

import android.content.Context;
import android.os.Build;

import app.device.DeviceIdentity;
import app.server.CloudServices;
import app.server.auth.AuthClient;

import com.obdator.engine.httplib.HttpStatusException;
import com.obdator.security.BuildConfig;

/**
 * Binds the device's push registration token to the licence keycode it was set up with: signs the device in to the
 * cloud (AuthClient) with the keycode and sends the token to the AR20 device service (CloudServices).
 */
public class AdapiHelper
{
	public void setupAdapi(Context context, String keycode)
	{
		AuthClient auth = AuthClient.getInstance();
		auth.setKeyCode(keycode);
		auth.setMachineId1(DeviceIdentity.getDeviceId(context));
		auth.setMachineId2(Build.MANUFACTURER);
		auth.setMachineId3(Build.MODEL);
		auth.setClientVersion(BuildConfig.VERSION_NAME);
		auth.setOs("Android " + Build.VERSION.RELEASE);
		auth.refreshSession();
	}

	/** Sends the token for the keycode set up before; without a session there is nothing to bind it to. */
	public boolean updateToken(String token)
	{
		if (AuthClient.getInstance().getSessionToken() == null)
			return false;
		try
		{
			CloudServices.getInstance().submitAdRequest(AuthClient.getInstance(), token);
			return true;
		}
		catch (HttpStatusException e)
		{
			return false;
		}
	}
}
