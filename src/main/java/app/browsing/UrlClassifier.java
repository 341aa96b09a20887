/*
 * Classifies a URL into an integer UrlStatus code. It first reduces the URL to host and path, then
 * checks a temporary ignore map, IgnoreList, UrlBlockList and a fixed host list, and any hit ends
 * the check. Otherwise an in-flight list stops concurrent lookups of the same URL, a one-hour
 * static cache is consulted, and on a miss CloudLookup queries CloudCommunicator and turns
 * reputation and categories into a status. The instance field url carries the current URL from
 * classify into CloudLookup, so one instance must not classify two URLs at once. The static maps
 * are shared across instances, each under its own lock.
 */
package app.browsing;

import android.content.Context;

import com.obdator.engine.common.CloudCommunicator;
import com.obdator.engine.common.CloudObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Looks up URL reputation and categories, caching the results.
 */

final class UrlClassifier {
    /**
     * CloudLookup is an inner class: it reads this instance's url and writes into the shared
     * result cache.
     */
    private Lookup lookup = new CloudLookup();

    public UrlClassifier() {}

    private static interface Lookup {
    	public ClassificationResult lookup(Context appContext, int netType);
    }
    
    class CloudLookup implements Lookup {
    	/**
    	 * Status -1 marks a failed lookup; classify treats a cached -1 as a miss and looks the URL
    	 * up again.
    	 */
    	private ClassificationResult errorResult() {
    		ClassificationResult result = new ClassificationResult();
			result.status = -1;
			return result;
    	}
    	private ClassificationResult fetchFromCloud(Context appContext) {
    		
    		// Queries with the field url set by classify, not a parameter.
    		CloudObjects.UrlLookupResponse response = CloudCommunicator.lookupUrl(appContext, url);
    		if (response == null) {
    			return errorResult();
    		}
    		ClassificationResult result = new ClassificationResult();
			result.reputation = response.reputation;
			result.a1cat = (response.a1cat == 1);
			result.status = UrlStatus.Clean.getCode();
			String categoryString = "";
			StringBuilder catStringBuilder = new StringBuilder(categoryString);
			if(response.cats != null){
				for(int i = 0; i < response.cats.size(); i++) {
					CloudObjects.StradaUrlCategory cat = response.cats.get(i);
					// computeStatus reads the category id back through getScore and the confidence
					// through getLimit.
					result.categories.add(new UrlScore(cat.catid, cat.conf));
					catStringBuilder.append("category=");
					catStringBuilder.append(result.categories.get(i).getScore());
					catStringBuilder.append(", confidence=");
					catStringBuilder.append(result.categories.get(i).getLimit());
					catStringBuilder.append(",");
					categoryString = catStringBuilder.toString();
				}
			}
			// Replaces the Clean placeholder set above with the status derived from reputation,
			// categories and the a1cat flag.
			result.status = computeStatus(result);
					Log2.debug("UrlClassification: status=" + result.status + " a1cat=" + result.a1cat + " " + categoryString + " reputation=" + result.reputation + " url="+ url);

					
    		return result;
    	}
    	private int computeStatus(ClassificationResult result) {
    		int status;
    		int reputation = result.reputation;
        	ArrayList<UrlScore> categories = result.categories;
        	boolean a1cat = result.a1cat;
        	
        	// A reputation of 0 or less with a single category of id 0 and confidence 0 returns 0,
        	// which is outside the UrlStatus codes.
        	if ((reputation <= 0) && (categories != null) && (categories.size() == 1)) {
        		UrlScore cats = categories.get(0);
        		if (cats.getScore() == 0 && cats.getLimit() == 0) {
	            	// special case uncategorized with 0 reputation
        			return 0;
	            }
        	}
        	// Reputation bands: 20 or less is KnownBadDomain when a1cat is set, otherwise
        	// KnownBadPage; 21 to 40 is Suspicious; 41 to 60 is Unknown; 61 and up is Clean. For
        	// example, reputation 35 gives Suspicious (3), but with category 56 it gives Phishing
        	// (6).
        	if ((reputation) <= 40){
        		// low reputation
	            if (reputation <= 20) {
	            	// very low reputation
	            	if (a1cat) {
	            		status = UrlStatus.KnownBadDomain.getCode();
	            	} else {
	            		status = UrlStatus.KnownBadPage.getCode();
	            	}
	            } else {
	        		status = UrlStatus.Suspicious.getCode();
	            }
	            if(categories != null){
	            	// In the low band, category 56 forces Phishing and ends the loop. An
	            	// uncategorized, zero-confidence score at reputation exactly 40 gives Unknown,
	            	// which a later category can still override.
	            	for(UrlScore cats: categories){
				        if(cats.getScore() == 56){//Malware Sites
				        	status = UrlStatus.Phishing.getCode();
				        	break;
				        } else if (cats.getScore() == 0 && cats.getLimit() == 0) {
				        	// special case uncategorized with 0 confidence
				        	if (reputation == 40) {
				        		status = UrlStatus.Unknown.getCode();
				        	}
				        }
	            	}
	            }
        	} else {
        		// normal reputation
	        	if (reputation >= 61) {
		            status = UrlStatus.Clean.getCode();
	        	} else {
	        		// Somewhat low but not low enough to be concerned.
	        		// UnknownPage a.k.a. Unrated
	        		status = UrlStatus.Unknown.getCode();
	        	}
		        if(categories != null){
		        	// This loop has no break, so the last bad category wins: categories [57, 56]
		        	// with a1cat false end as KnownBadPage.
		        	for(UrlScore cats: categories){
		        		int category = cats.getScore();
		        		// Check for bad categories: Malware Sites, Spyware and Adware, SPAM URLs
		        		if((category == 56) 
		        				|| (category == 59)
		        				|| (category == 71)){ 
				        	if (a1cat) {
				        		status = UrlStatus.KnownBadDomain.getCode();
				        	} else {
				        		status = UrlStatus.KnownBadPage.getCode();
				        	}
				        } else if(category == 57){ // Phishing and Other Frauds
				        	status = UrlStatus.Phishing.getCode();
				        }
		        	}
		        }
        	}
        	return status;
    	}
    	
    	public ClassificationResult lookup(Context appContext, int netType) {
    		ClassificationResult result = fetchFromCloud(appContext);
    		// Every result is cached with its timestamp, failures (-1) included.
    		synchronized(cacheLock) {
    			cachedResults.put(url, result);
    			cacheTimes.put(url, new Date().getTime());
    		}
    		return result;
    	}
    };
    
    class ClassificationResult {
    	/**
    	 * Defaults read as Clean with reputation 100, so a result returned without a lookup, as
    	 * for a trusted host, reports Clean.
    	 */
    	public int status = UrlStatus.Clean.getCode();
    	public ArrayList<UrlScore> categories = new ArrayList<UrlScore>();
    	public int reputation = 100;
    	public boolean a1cat = false;
    }
    
    /**
     * Maps a URL, without its trailing slash, to the epoch milliseconds at which its temporary
     * ignore expires.
     */
    private static HashMap<String, Long> ignoreUntil = new HashMap<String, Long>();
    static private final Object ignoreLock = new Object();
    
    static private final List<String> trustedHosts = Arrays.asList("downloads.vendor.example", "www.vendor.example", "vendor.example");
    
    /**
     * url must be non-empty. One trailing slash is dropped to match the key form classify uses,
     * and the expiry is set to now plus duration milliseconds, replacing any earlier expiry.
     */
    static public void addTemporaryIgnore(String url, Long duration) {
    	if (url.charAt(url.length()-1) == '/') {
    		url = url.substring(0, url.length()-1);
    	}
    	Log2.debug("adding " + url + " to temporary ignore list");
    	synchronized(ignoreLock){
    		Long newTime = ignoreUntil.get(url);
    		if(newTime == null){
    			ignoreUntil.put(url, new Date().getTime() + duration);
    		}
    		else{
    			ignoreUntil.put(url, new Date().getTime() + duration);    			
    		}
    	}
    }
    
    private ClassificationResult checkTemporaryIgnore(String url, ClassificationResult result) {
    	synchronized(ignoreLock) {
    		Long newTime = ignoreUntil.get(url);
        	long now = new Date().getTime();
            // here we check if URL is on temporary whitelist or temporary allow list
        	if(newTime != null) {
        		Log2.debug("URL present in temporary ignore list");
        		// Before expiry the URL is reported as InIgnoreList; once expired its entry is
        		// removed and the check continues.
        		if (now < newTime) {
        			Log2.debug("url on temporary ignore list.");
        			result.status = UrlStatus.InIgnoreList.getCode();
        			return result;
        		}
        		Log2.debug("temporary ignore expired, remove from list.");
        		ignoreUntil.remove(url);
        	} else {
        		Log2.debug("URL not in temporary ignore list.");
        	}
        	// Each check also sweeps out every other expired entry.
        	Iterator<Map.Entry<String, Long>> iter = ignoreUntil.entrySet().iterator();
        	while (iter.hasNext()) {
        		Map.Entry<String, Long> item = iter.next();
        		if (now > item.getValue()) {
        			iter.remove();
        		}
        	}
    	}
		return result;
    }
    
    private static ArrayList<String> inFlight = new ArrayList<String>();
    private static final Object inFlightLock = new Object();
    private String url;
    
    private static HashMap<String, ClassificationResult> cachedResults = new HashMap<String, ClassificationResult>();
    private static final Object cacheLock = new Object();
    private static HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
    private static Long lastPurge = new Date().getTime();
    private static Object unusedLock = new Object();
    private static final Object purgeLock = new Object();
    
    public ClassificationResult classify(final Context appContext, final String _url, int netType) {
		ClassificationResult result = new ClassificationResult();
		if(_url.contains("http") && _url.contains("://"))
		{
			url = _url.substring(_url.indexOf("://")+3);
		}
		else
		{
			url = _url;
		}
		int queryIndex = url.indexOf('?');
		if(queryIndex >= 0)
		{
			url = url.substring(0, queryIndex);
		}
				
		if (url.length() > 0 && url.charAt(url.length()-1) == '/') {
    		url = url.substring(0, url.length()-1);
    	}
		if (url.length() == 0) {
			// uncategorized
			result.status = 0;
			return result;
		}
    		
		result = checkTemporaryIgnore(url, result);
		if(result.status == UrlStatus.InIgnoreList.getCode())
		{
			return result;
		}
				
		// IgnoreList and UrlBlockList receive the original _url, not the reduced one. The ignore
		// check runs first, so a URL on both lists is reported as ignored.
		if (IgnoreList.indexOf(appContext, _url) >= 0) {
			result.status = UrlStatus.InIgnoreList.getCode();
			return result;
		}
		
    	if (UrlBlockList.indexOf(appContext, _url) >= 0) {
    		result.status = UrlStatus.InBlockList.getCode();
    		return result;
    	}
    	
    	// The host is the text before the first slash and must match a trusted entry exactly.
    	int index = url.indexOf('/');
    	String host = url;
    	if(index > 0){
			host = url.substring(0, index);
    	}
    	
    	if(trustedHosts.contains(host)) {
    		return result;
    	}
    	
		// A second concurrent request for the same URL does not wait: it gets -1 at once.
		synchronized(inFlightLock) {
			int inx = inFlight.indexOf(url);
			if(inx >= 0)
			{
				Log2.debug("Already checking: " + url);
				result.status = -1;
				
				return result;
			} else {
				inFlight.add(url);
			}
		}
		boolean containsKey;
		try { 
		synchronized(cacheLock) {
			// Check cache
			containsKey = cachedResults.containsKey(url);
			if (containsKey) {
				// A cached result is used if it is at most one hour old and its status is not -1;
				// otherwise the lookup runs again.
				if (cacheTimes.get(url) >= (new Date().getTime() - (1000 * 60 * 60))) {
					Log2.debug("Result for " + url + " found in cache");
					result = cachedResults.get(url);
					if (result.status != -1) {
						containsKey = true;
					} else {
						containsKey = false;
					}
				}
				else containsKey = false;
			}
		}
		if (!containsKey) {
			result = lookup.lookup(appContext, netType);
		}
		} finally {
			// Runs even when the lookup throws, so the URL is never left marked in flight.
			synchronized(inFlightLock) {
				inFlight.remove(url);
			}
		}

		Date d = new Date();
    	// The purge runs at most once an hour across all instances and drops cache entries older
    	// than an hour. The lock order is purgeLock then cacheLock.
    	synchronized (purgeLock) {
    		// purge the url classification hash map of old entries
    		Long m = d.getTime() - (1000 * 60 * 60);
    		if (lastPurge < m) {
    			Log2.debug("purging URL result cache");
        		synchronized(cacheLock) {
        			ArrayList<String> urls = new ArrayList<String>();
        			for (String u : cacheTimes.keySet()) {
        				if (cacheTimes.get(u) < m) {
        					urls.add(u);
        					Log2.debug("purging URL cache result for: " + u);
        				}
        			}
        			for (String u : urls) {
        				cacheTimes.remove(u);
        				cachedResults.remove(u);
        			}
        		}
    			lastPurge = d.getTime();
    		}
    	}

		return result;
	}
}
