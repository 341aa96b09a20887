package com.obdator.security.browser;

import android.content.Intent;
import android.net.Uri;

import com.obdator.security.StartSecurity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start of SecureWeb (its own Application, browser.WrApplication): the browser window as its launcher starts it, or,
 * with -Dstart.url=URL, as a VIEW of that URL (the way other apps open a link in it). Steps and output as StartSecurity.
 */
@Config(application = WrApplication.class)
public class StartSecureWeb extends StartSecurity
{
	@Override
	protected Intent launchIntent(String app)
	{
		String url = System.getProperty("start.url");
		if (url != null)
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), ActivitySecureWebMain.class);
	}
}
