/*
 * Click listener that opens a fixed URL with whatever app handles ACTION_VIEW for it; when no such
 * app is installed, it shows a short toast from a string resource instead.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public class BrowserListener implements View.OnClickListener
{
	private final String m_url;
	private final Context m_context;

	public BrowserListener(Context context, String url)
	{
		m_context = context;
		m_url = url;
	}

	@Override
	public void onClick(View v)
	{
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setData(Uri.parse(m_url));
		try
		{
			m_context.startActivity(viewIntent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(m_context, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
