package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * An OnClickListener object to implement opening a page when the user clicks
 * on a link.
 *
 */
public class BrowserListener implements View.OnClickListener {
	private final Context m_context;
	private final String m_url;

	public BrowserListener(Context context, String url) {
		super();
		m_context = context;
		m_url = url;
	}

	@Override
	public void onClick(View v) {
		// The explicit class sends the link to this app's own browser activity, never to another
		// app.
		Intent intent = new Intent(m_context, ActivitySecureWebMain.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(m_url));
		m_context.startActivity(intent);
	}
}
