package com.obdator.security.browser;

/** The bookmarks screen. */
public class ActivityBookmarks extends TabSiteList
{
	@Override
	protected void enumerateUrls()
	{
		setMasterList(sorted(SiteManager.getBookmarks(this, true)));
	}
}
