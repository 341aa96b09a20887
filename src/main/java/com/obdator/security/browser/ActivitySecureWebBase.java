/*
 * Base activity that gives subclasses a Handler which logs and swallows
 * WindowManager.BadTokenException thrown while dispatching messages, as happens when a window is
 * added after the activity's window token is no longer valid.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.obdator.security.Log;

public class ActivitySecureWebBase extends Activity
{

	public static class WrHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			// Catch the "unable to add window" exceptions
			try {
				super.dispatchMessage(msg);
			} catch (WindowManager.BadTokenException e) {
				Log.e("BadTokenException ", e);
			}
		}
  	};
	/**
	 * One handler per activity instance, returned by getHandler.
	 */
	private final Handler m_handler = new WrHandler();

	public Handler getHandler() {
		return m_handler;
	}
}
