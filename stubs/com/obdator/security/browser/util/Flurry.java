package com.obdator.security.browser.util;

import com.obdator.security.Log;

/**
 * Stand-in for the Flurry analytics service (the browser's usage events): events are only written to the log.
 */
public final class Flurry
{
	public static void onEvent(String event)
	{
		Log.d("Flurry event: " + event);
	}

	public static void onEvent(String event, String key, String value)
	{
		Log.d("Flurry event: " + event + " (" + key + "=" + value + ")");
	}
}
