package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;

import app.browsing.SecureBrowsing;
import app.browsing.UrlListener;
import app.browsing.UrlScore;
import app.browsing.UrlStatus;

import secure.browsing.BlockedUrls;

/**
 * Listens to the URL check: blocks categories the user chose, remembers the last good page
 * and shows {@link ActivitySWBAlert} for a blocked one.
 */
public class AlertUrlListener implements UrlListener
{
	private static AlertUrlListener s_instance;

	private Context m_context;

	public static synchronized void register(Context context)
	{
		if (s_instance == null) {
			s_instance = new AlertUrlListener();
		}
		s_instance.m_context = context.getApplicationContext();
		SecureBrowsing.addListener(s_instance);
	}

	@Override
	public boolean urlClassified(String url, UrlStatus status, UrlScore[] categories, int reputation)
	{
		if (categories != null) {
			for (UrlScore category : categories) {
				if (CategoryList.isBlocked(m_context, category.getScore(), category.getLimit())) {
					return false;
				}
			}
		}
		SecureBrowsing.addToBlockList(m_context, url);
		return true;
	}

	@Override
	public boolean urlWillBlock(String url, UrlStatus status)
	{
		return status != UrlStatus.InIgnoreList;
	}

	@Override
	public void urlBlocked(String url, UrlStatus status)
	{
		Intent intent = new Intent(m_context, ActivitySWBAlert.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", BlockedUrls.stripUrl(url));
		intent.putExtra("originalUrl", url);
		intent.putExtra("result", status);
		m_context.startActivity(intent);
	}
}
