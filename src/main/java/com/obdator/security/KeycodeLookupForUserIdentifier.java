package com.obdator.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obdator.engine.common.CloudCommunicator;
import com.obdator.engine.common.license.OperationResult;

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

	/** Asks the licence side for the keycode of the identifier; a found keycode comes with its licence. */
	private static String lookup(Context context, String userIdentifier)
	{
		final OperationResult result = CloudCommunicator.getInstance(context).lookupKeycode(userIdentifier);
		Log.d("Keycode look-up for a user identifier: " + result.status + " " + result.message);
		return (result.status == 0 && result.license != null) ? result.license.optString("keycode", null) : null;
	}
}
