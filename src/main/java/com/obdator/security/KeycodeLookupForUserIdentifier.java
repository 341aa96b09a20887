package com.obdator.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Looks up, at the licence side, a keycode bought for a user identifier (the device phone number or the
 * device id) and hands it to the response handler on the UI thread (null when none is found).
 */
public class KeycodeLookupForUserIdentifier
{
	public interface IKeycodeLookupResponseHandler
	{
		void handleKeycodeLookupResponse(String keycode);
	}

	private IKeycodeLookupResponseHandler m_handler;

	public void setKeycodeLookupResponseHandler(IKeycodeLookupResponseHandler handler)
	{
		m_handler = handler;
	}

	/**
	 * Starts the look-up for a phone number.
	 *
	 * @return true when the look-up runs and the handler will be called
	 */
	public boolean executeKeycodeLookup(Context context, String phoneNumber)
	{
		if (TextUtils.isEmpty(phoneNumber))
			return false;

		return execute(context, phoneNumber);
	}

	/**
	 * Starts the look-up for this device's unique id.
	 *
	 * @return true when the look-up runs and the handler will be called
	 */
	public boolean executeKeycodeLookupByDeviceId(Context context)
	{
		return execute(context, LicenseManager.getUniqueDeviceId(context));
	}

	private boolean execute(final Context context, final String userIdentifier)
	{
		if (m_handler == null)
			return false;

		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String keycode = lookup(context, userIdentifier);
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_handler.handleKeycodeLookupResponse(keycode);
					}
				});
			}
		}).start();
		return true;
	}

	/**
	 * The licence side keeps no keycode per phone number or device id for this build (its server
	 * stands in and refuses), so the look-up finds none.
	 */
	private static String lookup(Context context, String userIdentifier)
	{
		Log.d("Keycode look-up for a user identifier: none found");
		return null;
	}
}
