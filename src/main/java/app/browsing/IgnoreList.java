/*
 * Keeps a process-wide ignore list of IgnoreEntry rules in static fields, loaded once and
 * persisted as JSON in the private app file "UrlIgnoreList". Each public method first calls init,
 * which records the Context and loads the file on first use, then reads or changes the list; every
 * change rewrites the whole file through save. indexOf is the matching rule: a query containing
 * "*" is compared with entry text directly, while any other URL is tried against domain and
 * exact-URL entries and then against wildcard patterns. The public methods are synchronized on the
 * class, so list access is serialized.
 */
package app.browsing;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IgnoreList {
	/**
	 * Holds whichever Context was passed to init most recently; load and save open the file
	 * through it.
	 */
	private	static Context appContext;
	private static ArrayList<IgnoreEntry> entries;
	/**
	 * Mirrors the entries whose url contains "*"; load fills it alongside entries.
	 */
	private static ArrayList<IgnoreEntry> wildcardEntries;

	public static synchronized boolean add(Context context, String url, UrlStatus stat, boolean ignoreDomain) {
		init(context);
		// init has already run, so even a rejected call loads the list.
		if (url == null || url.length() <= 0) return false;
		if (url.contains("*"))
		{
			wildcardEntries.add(new IgnoreEntry(url, stat, ignoreDomain));
		}
	else
	{
		// Non-wildcard URLs are normalized and one trailing slash is dropped, so the same URL
		// written with and without that slash maps to one entry.
		url = SecureBrowsing.normalizeUrl(url);
		int length = url.length();
		if (length > 0 && url.charAt(length-1) == '/') {
			url = url.substring(0, url.length()-1);
		}
	}
	Log2.debug("adding "+url+" to ignore list - ignore domain: " + ignoreDomain);
		// The duplicate check uses the full indexOf matching, so a URL already covered by a domain
		// or wildcard entry is not added and false is returned.
		if (indexOf(context, url) < 0) {
		    entries.add(new IgnoreEntry(url, stat, ignoreDomain));
		    save();
		    return true;
		}
		return false;
	}

	private static void init(Context context) {
		appContext = context;
		// The file is read only once per process; later calls only replace appContext.
		if (entries == null) {
			load();
		}
	}

	public static synchronized void clear(Context context) {
		init(context);
		entries.clear();
		save();
	}

	public static synchronized IgnoreEntry get(Context context, int index) {
		init(context);
		// An out-of-range index throws from ArrayList.get.
		return entries.get(index);
	}

	public static synchronized int indexOf(Context context, String url) {
		init(context);
		if(url.contains("*"))
		{
			for(int x=0;x<entries.size();x++)
			{
				IgnoreEntry entry = entries.get(x);
				String itemToUse = url;
				if(entry.isIgnoreDomain())
				{
					int index = url.indexOf("://");
					if(index != -1)
					{
						itemToUse = url.substring(index+3);
					}
					int slashIndex = itemToUse.indexOf('/');
					if(slashIndex != -1)
					{
						itemToUse = itemToUse.substring(0, slashIndex);
					}
					if(itemToUse.startsWith("www."))
					{
						itemToUse = itemToUse.substring(4);
					}
				}
				if(entry.getUrl().equalsIgnoreCase(itemToUse))
				{
					return x;
				}
			}
				return -1;
		}
		else
		{
			int ret = indexOfLocked(context, url);
			if(ret != -1)
				return ret;
					
			if (url.contains("http") && url.contains("://")) {
				url = url.substring(url.indexOf("://") + 3);
			}
			String newUrl = "";
			if (url.contains("/")) {
				newUrl = url.substring(0, url.indexOf("/"));
			}
			else
			{
				newUrl = url;
			}

			if(newUrl.startsWith("www."))
				newUrl = newUrl.substring(4);
			// Domain and exact-URL entries are tried before wildcard patterns, so the first such
			// match in list order wins.
			int ret2 = indexOfDomain(context, newUrl, url);
			if(ret2 !=-1)
				return ret2;
			// Wildcard patterns are matched against the scheme-stripped URL, passing each entry's
			// domain flag to SecureBrowsing.matchesWildcard.
			for (int x = 0; x < entries.size(); x++)
				if (entries.get(x).getUrl().contains("*") && SecureBrowsing.matchesWildcard(entries.get(x).getUrl(), url, entries.get(x).isIgnoreDomain()))
					return x;
			// Reached only when nothing matched, so this is -1.
			return ret2;					
		}
		
	}
	
	/**
	 * Skips wildcard entries. A domain entry matches the host itself or any subdomain:
	 * "example.com" matches "shop.example.com" but not "badexample.com", because the suffix must
	 * start with a dot. Other entries match the URL ignoring case, or the URL with a single
	 * trailing slash added to the entry.
	 */
	private static synchronized int indexOfDomain(Context context, String newUrl, String url) {
		 int index = -1;
		for (int x = 0; x < entries.size(); x++) {
			IgnoreEntry entry = entries.get(x);
			if(entry.getUrl().contains("*"))
			{
				continue;
			}
			if(entry.isIgnoreDomain())
			{
				String domain = entry.getUrl().startsWith("www.") ? entry.getUrl().substring(4) : entry.getUrl();
				if(newUrl.equals(domain) || newUrl.endsWith("." + domain))
				{
					index = x;
					break;
				}
			}
			else if (entry.getUrl().compareToIgnoreCase(url) == 0 || url.compareToIgnoreCase(entry.getUrl()+"/") == 0)
			{
					index = x;
					break;
			}
		}
		return index;		
	}

	private static int indexOfLocked(Context context, String url) {
		synchronized (IgnoreList.class) {
		}
		return -1;
	}

	/**
	 * Allocates both lists before reading, so a missing or unreadable file still leaves empty
	 * lists that later calls can use.
	 */
	private static synchronized void load() {
		if (entries == null) {
			entries = new ArrayList<IgnoreEntry>();
			wildcardEntries = new ArrayList<IgnoreEntry>();
		}
		try {
			// A missing file raises FileNotFoundException, which is ignored and leaves the list
			// empty.
			FileInputStream fis = appContext.openFileInput("UrlIgnoreList");
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

            String data = new String(buffer);
            try {
                // Current format: an object whose "array" key holds one JSON object per entry. A
                // corrupt item is logged and skipped.
                JSONObject obj = new JSONObject(data);
                JSONArray array = obj.getJSONArray("array");

                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        IgnoreEntry entry = new IgnoreEntry(item);
                        entries.add(entry);
                        if(entry.getUrl().contains("*"))
                        {
                        	wildcardEntries.add(entry);
                        }
                    } catch(JSONException e) {
                    	Log2.errorWithCause("Corrupt item found in UrlIgnoreList array", e);
                    }
                }
            } catch(JSONException e) {
            	// Fallback to the older format, a bare JSON array of URL strings. Each string
            	// becomes an entry with status KnownBadPage and no domain flag.
            	Log2.errorWithCause("Corrupt Ignore list found, try old style", e);
                try {
                    JSONArray oldArray = new JSONArray(data);
                    for (int i = 0; i < oldArray.length(); i++) {
                        try {
                        	IgnoreEntry entry = new IgnoreEntry(oldArray.getString(i));
                        	entries.add(entry);
                            if(entry.getUrl().contains("*"))
                            {
                            	wildcardEntries.add(entry);
                            }
                        } catch (JSONException ex) {
                        	Log2.errorWithCause("Corrupt item found in url ignore array", e);
                        }
                    }
                } catch (JSONException ex) {
                	Log2.errorWithCause("Corrupt url ignore array found", e);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        	Log2.errorWithCause("IOException loading Ignore list", e);
		}
	}

	
	/**
	 * Tries the raw URL first, then its normalized form. The removed index may belong to a domain
	 * or wildcard entry that covers the URL rather than an exact match. The wildcard mirror is
	 * pruned only when its text equals the given URL.
	 */
	public static synchronized void remove(Context context, String url) {
		init(context);
		int x = indexOf(context, url);
		if (x < 0) x = indexOf(context, SecureBrowsing.normalizeUrl(url));
		if (x < 0) return;
		entries.remove(x);
		for(int y=0;y<wildcardEntries.size();y++)
		{
			if(wildcardEntries.get(y).getUrl().equalsIgnoreCase(url))
			{
				wildcardEntries.remove(y);
				break;
			}
		}
		save();
	}

	/**
	 * Writes the whole list each time; MODE_PRIVATE replaces the existing file content.
	 */
	protected static synchronized void save() {
		JSONArray array = new JSONArray();
		for (int x = 0; x < entries.size(); x++) {
			array.put(entries.get(x).toJSON());
		}
		JSONObject obj = new JSONObject();
        try {
            obj.put("array", array);
        } catch(JSONException e) {
        	Log2.errorWithCause("JSONException: ", e);
        }
		try {
			FileOutputStream fos = appContext.openFileOutput("UrlIgnoreList", Context.MODE_PRIVATE);
			// Encoded with the platform default charset, the same charset load uses when it
			// decodes the bytes.
			fos.write(obj.toString().getBytes());
			fos.close();
        } catch (FileNotFoundException e) {
        	Log2.errorWithCause("FileNotFoundException writing UrlIgnoreList", e);
		} catch (IOException e) {
			Log2.errorWithCause("IOException writing UrlIgnoreList", e);
		}
	}

	public static synchronized int size(Context context) {
		init(context);
		return entries.size();
	}
}
