package com.dranenix;

public class LPURLRule{
	/**
	 * Rule to decide whether a site has the same web address as the accounts data
	 */
	private String url;
	private String tld;
	private boolean exactHost; // require exact host
	private boolean exactPort; // require exact port
	private boolean caseInsensitive; // ignore matching host case
	/**
	 * Parsed form of the url; this class never derives it from url.
	 */
	private LPURL purl;
	
	public LPURL getPurl() {
		return purl;
	}
	public String getTld() {
		return tld;
	}
	public String getUrl() {
		return url;
	}
	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}
	public boolean isExactHost() {
		return exactHost;
	}
	public boolean isExactPort() {
		return exactPort;
	}
	
	/**
	 * Generates a string representation of the LPURLRule object that can be stored in local storage
	 * @return the serialized hex url followed by the exactHost, exactPort and caseInsensitive flags
	 */
	public String serializeToString() {
		// Writes url, exactHost, exactPort, caseInsensitive in that order, with the url
		// hex-encoded first; tld and purl are not stored.
		StringBuffer urlRuleBuffer = new StringBuffer();
		return urlRuleBuffer
				.append(LPCommon.instance.serialize_str(LPCommon.instance.bin2hex(url)))
				.append(LPCommon.instance.serialize_str(exactHost?"1" : "0"))
				.append(LPCommon.instance.serialize_str(exactPort?"1" : "0"))
				.append(LPCommon.instance.serialize_str(caseInsensitive?"1" : "0"))
				.toString();
	}
	
	public void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}
	public void setExactHost(boolean exactHost) {
		this.exactHost = exactHost;
	}
	public void setExactPort(boolean exactPort) {
		this.exactPort = exactPort;
	}
	public void setPurl(LPURL purl) {
		this.purl = purl;
	}
	public void setTld(String tld) {
		this.tld = tld;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
