package com.obdator.engine.scan;

import android.content.Context;

/**
 * Binds the device's push registration token to the licence keycode it was set up with
 * (kept in the private preferences "adapi"; the portal settings upload reads the token from there).
 */
public class AdapiHelper
{
	private static final String PREFS = "adapi";
	private static Context s_context;

	public void setupAdapi(Context context, String keycode)
	{
		s_context = context.getApplicationContext();
		s_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("keycode", keycode).apply();
	}

	/** Records the token for the keycode set up before; without a setup there is nothing to bind it to. */
	public boolean updateToken(String token)
	{
		if (s_context == null)
			return false;
		return s_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).commit();
	}
}
