package com.obdator.security.browser;

/** One entry of the visited-URL log handed to SDK clients. */
public class VisitedUrl
{
	private final String m_url;
	private final Long m_date;

	public VisitedUrl(String url, Long date)
	{
		m_url = url;
		m_date = date;
	}

	public String getUrl()
	{
		return m_url;
	}

	public Long getDate()
	{
		return m_date;
	}
}
