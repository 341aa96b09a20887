package com.obdator.security.browser;

/** The history screen. */
public class ActivityHistory extends TabSiteList
{
	@Override
	protected void enumerateUrls()
	{
		setMasterList(sorted(SiteManager.getHistory(this, true)));
	}
}
