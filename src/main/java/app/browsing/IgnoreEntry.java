/*
 * Holds one ignore rule: a URL or "*" pattern, the UrlStatus it records and whether it covers a
 * whole domain. It converts to and from a JSON object with keys url, type and ignoreDomain, which
 * IgnoreList uses to persist it.
 */
package app.browsing;

import org.json.JSONException;
import org.json.JSONObject;

public class IgnoreEntry {
	private String url;
	/**
	 * Default kept by entries built from a bare URL string, as in the older list format.
	 */
	private UrlStatus type = UrlStatus.KnownBadPage;
	private boolean ignoreDomain = false;
	
	protected IgnoreEntry(String _url) {
		// Lowercased here, while fromJSON stores the url exactly as read.
		url = _url.toLowerCase();
	}
	
	protected synchronized void fromJSON(JSONObject item) {
		try {
			if (item != null) {
				url = item.getString("url");
				// fromCode gives null for a code no UrlStatus constant carries.
				type = UrlStatus.fromCode(item.getInt("type"));
				try {
					// The domain flag is optional in stored JSON; if the key is absent the entry
					// covers only its URL.
					ignoreDomain = item.getBoolean("ignoreDomain");
				} catch (JSONException e) {
					// this is extra, it we don't find this, we ignore it
					ignoreDomain = false;					
				}
			}
		} catch (JSONException e) {
			// A missing url or type is only logged, so fields not yet read keep their prior values
			// (url stays null for a new entry).
			Log2.errorWithCause("fromJSON - JSONException: ", e);
		}
	}
	
	public UrlStatus getType() {
		return type;
	}
	
	public boolean isIgnoreDomain()
	{
		return ignoreDomain;
	}

	public String getUrl() {
		return url;
	}

	protected synchronized JSONObject toJSON() {
		JSONObject item = null;
		try {
			item = new JSONObject();
			item.put("url", url);
			item.put("type", type.getCode());
			item.put("ignoreDomain", ignoreDomain);
		} catch (JSONException e) {
        	Log2.errorWithCause("toJSON - JSONException: ", e);
        	// On failure null is returned, and IgnoreList.save puts that null into the saved
        	// array.
        	item = null;
		}
		return item;
	}

	protected IgnoreEntry(String _url, UrlStatus _type, boolean ignoreDomain)
	{
		// Wildcard patterns are kept whole apart from case.
		if(_url.contains("*"))
		{
			url = _url.toLowerCase();
		}
		else
		{
			if(ignoreDomain) {
				if(_url.contains("/"))
				{
					// A domain entry keeps only the text before the first slash, e.g.
					// "example.com/a/b" is stored as "example.com".
					url = _url.substring(0, _url.indexOf("/")).toLowerCase();					
				}
				else
				{
					url = _url.toLowerCase();				
				}
			}
			else
			{
				url = _url.toLowerCase();
			}
		}
		type = _type;
		this.ignoreDomain = ignoreDomain;
	}

	protected IgnoreEntry(JSONObject array) {
		fromJSON(array);
	}

}
