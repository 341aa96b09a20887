package com.obdator.security.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import app.browsing.IgnoreEntry;
import app.browsing.IgnoreList;
import app.browsing.UrlBlockEntry;
import app.browsing.UrlBlockList;
import app.browsing.UrlStatus;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.contentmanagement.RestrictToSitePatterns;
import com.obdator.security.browser.contentmanagement.SitePatterns;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Exposes filter lists, categories, preferences, visited URLs, site patterns and the EULA flag as
 * in-memory cursors. Rows are addressed by list position, and selection, selection args,
 * projection and sort order are rejected.
 */
public class ProviderSecureWeb extends ContentProvider {
	//Version Of Secure Web SDK
	public static final int SECUREWEB_SDK_VERSION = 3;
    // The index (key) column name for use in where clauses.
    public static final String _ID = "_ID";

    // Ignored Url constants.
    public static final String IGNORED_URLS_DOMAIN = "DOMAIN";
    public static final String IGNORED_URLS_IGNORED_URL = "IGNORED_URL";

    // Category constants.
    public static final String CATEGORY_BLOCKED = "BLOCKED";
    public static final String CATEGORY_CATEGORY = "CATEGORY";
    public static final String CATEGORY_CONFIDENCE = "CONFIDENCE";

    // Preference constants.
    public static final String PREFERENCE_DESCRIPTION = "DESCRIPTION";
    public static final String PREFERENCE_VALUE = "VALUE";

    // Blocked Url constants.
    public static final String BLOCKED_URLS_DOMAIN = "DOMAIN";
    public static final String BLOCKED_URLS_BLOCKED_URL = "BLOCKED_URL";

    // Visited Url constants.
    public static final String VISITED_URLS_DATE = "DATE";
    public static final String VISITED_URLS_VISITED_URL = "VISITED_URL";
    	
    // Authentication constants.
    public static final String AUTHENTICATION_REQUEST = "AUTHENTICATION_REQUEST";
    public static final String AUTHENTICATION_REVOKE = "AUTHENTICATION_REVOKE";
    
    // Site pattern constants
    public static final String SITE_PATTERNS_URL = "SITE_PATTERNS_URL";
    public static final String SITE_PATTERNS_PATTERN = "PATTERN";
    
    // The integer codes put into the URI matcher.  This number is returned from match of URI.
    public static final int IGNORED_URLS = 0;
    public static final int IGNORED_URL_ID = 1;
    public static final int CATEGORIES = 2;
    public static final int CATEGORY_ID = 3;
    public static final int PREFERENCES = 4;
    public static final int PREFERENCE_ID = 5;
    public static final int BLOCKED_URLS = 6;
    public static final int BLOCKED_URL_ID = 7;
    public static final int VISITED_URLS = 8;
    public static final int BLOCK_IMAGE_SITE_PATTERNS = 9;
    public static final int BLOCK_IMAGE_SITE_PATTERNS_ID = 10;
    public static final int RESTRICT_TO_SITE_PATTERNS = 11;
    public static final int RESTRICT_TO_SITE_PATTERNS_ID = 12;
    public static final int USER_ACCEPTED_EULA = 13;
    public static final int USER_ACCEPTED_EULA_ID = 14;
    
    // Default Provider Authority
    private static final String DEFAULT_PROVIDER_AUTHORITY = "com.obdator.secureweb.provider";
    
    // Override Provider Authority
    private static String m_providerAuthority = DEFAULT_PROVIDER_AUTHORITY;
    
    private static final String m_uriMatcherAuthority = "";

    // The array of Columns for Ignored Url table Queries, and the order they are listed.
    private static final String[] IGNORED_URLS_COLUMNS = { 
        _ID,
        IGNORED_URLS_IGNORED_URL,
        IGNORED_URLS_DOMAIN 
    };

    // The array of Columns for Categories table Queries, and the order they are listed.
    private static final String[] CATEGORIES_COLUMNS = { 
    	_ID,
    	CATEGORY_CATEGORY,
    	CATEGORY_BLOCKED,
    	CATEGORY_CONFIDENCE
    };

    // The array of Columns for Preferences Queries, and the order they are listed.
    private static final String[] PREFERENCES_COLUMNS = {
        _ID,
        PREFERENCE_DESCRIPTION,
        PREFERENCE_VALUE 
    };

    // The array of Columns for Blocked Urls table Queries, and the order they are listed.
    private static final String[] BLOCKED_URLS_COLUMNS = { 
        _ID,
        BLOCKED_URLS_BLOCKED_URL,
        BLOCKED_URLS_DOMAIN 
    };

    // The array of Columns for Visited Urls table Queries, and the order they are listed.
    private static final String[] VISITED_URLS_COLUMNS = { 
        _ID,
        VISITED_URLS_VISITED_URL, 
        VISITED_URLS_DATE
    };
    
    // The array of Columns for Site Pattern table Queries, and the order they are listed.
    private static final String[] SITE_PATTERNS_COLUMNS = { 
        _ID,
        SITE_PATTERNS_PATTERN
    };
    
    // The array of Columns for User Accepted EULA table Query
    private static final String USER_ACCEPTED_EULA_VALUE = "USER_ACCEPTED_EULA_VALUE";
    /**
     * Single column with no _ID. The one row holds "true" or "false" as text.
     */
    private static final String[] USER_ACCEPTED_EULA_COLUMNS = { 
        USER_ACCEPTED_EULA_VALUE
    };

    // The UriMatcher.  This is used to look up query integers.
    private static UriMatcher m_uriMatcher = null;
    /**
     * Set in onCreate. userAcceptedEula and getVisitedUrls read this field rather than
     * getContext().
     */
    private static Context m_context = null;
	
	/** Build and return a Uri for the CategoryList Table */
	public static Uri getCATEGORIES_URI() {
		return buildUri("/categories");
	}
	
	/** Build uri */
	private static Uri buildUri(String path) {
		return Uri.parse("content://" + m_providerAuthority + path);
	}
	
	/** Build and return a Uri for the restrict-to-site patterns */
	public static Uri getRESTRICT_TO_SITE_PATTERNS_URI() {
		return buildUri("/restrict_to_site_patterns");
	}
	
	/** Build and return a Uri for the blocked image site patterns */
	public static Uri getBLOCKED_IMAGE_PATTERNS_URI() {
		return buildUri("/blocked_image_site_patterns");
	}

	/** Build and return a Uri for the PreferencesList Table */
	public static Uri getPREFERENCES_URI() {
		return buildUri("/preferences");
	}

	/** Build and return a Uri for the IgnoredUrlList Table */
	public static Uri getIGNORED_URLS_URI() {
		return buildUri("/ignored_urls");
	}

	/** Build and return a Uri for the Blocked Url List table. */
	public static Uri getBLOCKED_URLS_URI() {
		return buildUri("/blocked_urls");
	}
	
	/** Build and return a Uri for the Visited Url List table. */
	public static Uri getVISITED_URLS_URI() {
		return buildUri("/visited_urls");
	}
	
	/** Build and return a Uri for the app */
	public static Uri getCONTENT_URI() {
		return buildUri("");
	}
	
	/** Build and return a Uri for checking if user accepted EULA */
	public static Uri getUSER_ACCEPTED_EULA_URI() {
		return buildUri("/user_accepted_eula");
	}    
	
	/** Update the content provider Context. */
    public static void setContext(Context context) {
        m_context = context;
    }
    
    /** Dynamically calculate authority. */
    @Override
    public boolean onCreate() {
		// Must run before any URI getter or matcher build, since these read the static authority
		// set below.
		setContext(getContext());
		try {
			// Create authority from package name from App
			String[] splitPackage = getContext().getPackageName().split("\\.");
			// Only the first package segment is used. For example, "net.example.app" gives "net."
			// + DEFAULT_PROVIDER_AUTHORITY, while a package starting with "com" keeps the default.
			String comDot = splitPackage[0];
			
			// Packages starting with "com" keep the default authority
			if (!"com".equals(comDot)) {
				m_providerAuthority = comDot + "." + DEFAULT_PROVIDER_AUTHORITY;
			}
		} 
    	catch (Exception ex) {
		}
        return false;
    } 

    /**
     * Update a category or preference row. URI must end with the ID of the item to update.
     * @return 1
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Selection not allowed...
        if (!TextUtils.isEmpty(selection)) throw new IllegalArgumentException("selection not allowed for " + uri);

        // SelectionArgs not allowed...
        if (selectionArgs != null && selectionArgs.length != 0) throw new IllegalArgumentException("selectionArgs not allowed for " + uri);

        // Determine which tables to process based on the Uri path.
        switch (getUrlMatch(uri)) {
            case CATEGORY_ID:
            {
                int position = 0;
                // The "categories/#" pattern guarantees a numeric last segment, so the size check
                // passes for any matched URI. Digits beyond int range still throw
                // NumberFormatException.
                if (uri.getPathSegments().size() > 1) position = Integer.parseInt(uri.getLastPathSegment());

                // Values are cast directly. A wrong type throws ClassCastException, and a missing
                // key passes null on.
                Boolean categoryBlocked = (Boolean) values.get(CATEGORY_BLOCKED);
                Integer categoryConfidence = (Integer) values.get(CATEGORY_CONFIDENCE);

                CategoryList.update(getContext(), position, categoryBlocked,categoryConfidence);
                break;
            }
            case PREFERENCE_ID:
            {
                int position = 0;
                if (uri.getPathSegments().size() > 1) position = Integer.parseInt(uri.getLastPathSegment());

                String prefValue = (String) values.get(PREFERENCE_VALUE);

                // The path number is a preference id, not a position in the enum set.
                PreferencesEnum pref = PreferencesEnum.getById(position);
                PreferencesEnum.setStringValue(getContext(), pref, prefValue);
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        // Always 1 once the switch completes without throwing.
        return 1;
    }

    /**
     * Delete a row from the content provider. URI must end with an ID of the object to delete.
     * 
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {    
    	// Selection not allowed...
    	if (!TextUtils.isEmpty(selection)) {
    		throw new IllegalArgumentException("selection not allowed for " + uri);
    	}

        // SelectionArgs not allowed...
        if (selectionArgs != null && selectionArgs.length != 0) {
        	throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        // Determine which tables to process based on the Uri path.
        int urlMatch = getUrlMatch(uri);
        switch (urlMatch) {
            case BLOCKED_URL_ID:
            {
                int position = 0;
                if (uri.getPathSegments().size() > 1) { 
                	position = Integer.parseInt(uri.getLastPathSegment());
                }

                // An index at or past the list size deletes nothing and returns 0. Query numbers
                // rows by position, so a removal shifts every later row id down by one.
                if (UrlBlockList.size(getContext()) > position) {
                    // Get a copy of the Url to unblock.
                    UrlBlockEntry item = UrlBlockList.get(getContext(), position);
                    // Unblock the URL
                    UrlBlockList.remove(getContext(), item.getUrl());
                }
                else return 0;

                break;
            }
            case IGNORED_URL_ID:
            {
                int position = 0;
                if (uri.getPathSegments().size() > 1) {
                	position = Integer.parseInt(uri.getLastPathSegment());
                }

                // Same bounds rule as for blocked URLs. The entry is looked up by index, then
                // removed by its URL.
                if (IgnoreList.size(getContext()) > position) {
                    // Get a copy of the URL to ignore before it is removed.
                    IgnoreEntry item = IgnoreList.get(getContext(), position);
                    // Remove the URL from the ignore list.
                    IgnoreList.remove(getContext(), item.getUrl());
                }
                else return 0;

                break;
            }
            default:
            {
                throw new UnsupportedOperationException();
            }
        }
        return 1;
    }

    /**
     * Insert a new entry into the IgnoredUrlList or BlockedUrlList, or restore site patterns.
     * @return Uri to the newly added item.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	int urlMatch = getUrlMatch(uri);
    	
    	if (urlMatch == BLOCKED_URLS) {
	    	 // Add the new entry.
	        String blockedUrl = (String) initialValues.get(BLOCKED_URLS_BLOCKED_URL);
	        // Unboxing requires DOMAIN as an Integer. An absent key throws NullPointerException,
	        // and any value above 0 means domain: 1 gives true, 0 gives false.
	        Boolean domainValue = (Integer) initialValues.get(BLOCKED_URLS_DOMAIN) > 0;
	        // The refreshPermissions call after the add extends row write grants to the new list
	        // size.
	        UrlBlockList.add(getContext(), blockedUrl, domainValue);
	        // Calculate position.
	        Integer position = UrlBlockList.size(getContext()) - 1;
	        // Grant permissions on the new row.
	        ProviderPermissions.refreshPermissions(getContext());
	        // The returned id is the last index; for example, 5 entries after the add give
	        // blocked_urls/4.
	        return Uri.withAppendedPath(getBLOCKED_URLS_URI(), position.toString());
    	}
    	else if (urlMatch == IGNORED_URLS) {
	        // Add the new entry.
	        String ignoredUrl = (String) initialValues.get(IGNORED_URLS_IGNORED_URL);
	        // Same DOMAIN rule as for blocked URLs; the entry is stored with status InIgnoreList.
	        Boolean domainValue = (Integer) initialValues.get(IGNORED_URLS_DOMAIN) > 0;
	        IgnoreList.add(getContext(), ignoredUrl, UrlStatus.InIgnoreList, domainValue);
	        // Calculate position.
	        Integer position = IgnoreList.size(getContext()) - 1; 
	        // Grant permissions on the new row.
	        ProviderPermissions.refreshPermissions(getContext());
	        return Uri.withAppendedPath(getIGNORED_URLS_URI(), position.toString());
    	}
    	else if(urlMatch == BLOCK_IMAGE_SITE_PATTERNS) {
    		// The PATTERN value is passed to restore and saved immediately. The returned id is
    		// always 0, whatever was stored.
    		String sitePatternsUrl = initialValues.getAsString(SITE_PATTERNS_PATTERN);
    		SitePatterns patterns = ImageSuppressionSitePatterns.getInstance(getContext());
    		patterns.restore(sitePatternsUrl);
    		patterns.save(getContext());

    		return Uri.withAppendedPath(getBLOCKED_IMAGE_PATTERNS_URI(), "0");
    	}
    	else if(urlMatch == RESTRICT_TO_SITE_PATTERNS) {
    		String sitePatternsUrl = initialValues.getAsString(SITE_PATTERNS_PATTERN);
    		SitePatterns patterns = RestrictToSitePatterns.getInstance(getContext());
    		patterns.restore(sitePatternsUrl);
    		patterns.save(getContext());
    		
    		return Uri.withAppendedPath(getRESTRICT_TO_SITE_PATTERNS_URI(), "0");
    	}
    	else {
    		throw new UnsupportedOperationException();
    	}
    }

    /**
     * The authority is never empty here, so the matcher is rebuilt on every call and always uses
     * the current m_providerAuthority.
     */
    private static int getUrlMatch(Uri uri) {
    	// Determine if this is a valid URI.
        if (m_uriMatcher == null || !"".equals(m_providerAuthority)) {
        	// Register all supported paths.
            m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
            m_uriMatcher.addURI(m_providerAuthority, "ignored_urls", IGNORED_URLS);
            // # matches only a numeric segment, which update and delete rely on when parsing the
            // id.
            m_uriMatcher.addURI(m_providerAuthority, "ignored_urls/#", IGNORED_URL_ID);
            m_uriMatcher.addURI(m_providerAuthority, "categories", CATEGORIES);
            m_uriMatcher.addURI(m_providerAuthority, "categories/#", CATEGORY_ID);
            m_uriMatcher.addURI(m_providerAuthority, "preferences", PREFERENCES);
            m_uriMatcher.addURI(m_providerAuthority, "preferences/#", PREFERENCE_ID);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_urls", BLOCKED_URLS);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_urls/#", BLOCKED_URL_ID);
            m_uriMatcher.addURI(m_providerAuthority, "visited_urls", VISITED_URLS);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_image_site_patterns", BLOCK_IMAGE_SITE_PATTERNS);
            m_uriMatcher.addURI(m_providerAuthority, "restrict_to_site_patterns", RESTRICT_TO_SITE_PATTERNS);
            m_uriMatcher.addURI(m_providerAuthority, "user_accepted_eula", USER_ACCEPTED_EULA);
        }
        
    	// -1 equals UriMatcher.NO_MATCH, so callers treat both outcomes the same way.
    	int urlMatch = -1; 
        // Determine what path was requested.
        if (m_uriMatcher != null) {
        	urlMatch = m_uriMatcher.match(uri);
        }
        return urlMatch;
    }
    
    /**
     * Query the content provider. Projection, selection, selection arguments and sort order must be empty.
     * @return Cursor, or null for an unsupported Uri
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, 
                        String[] selectionArgs, String sortOrder) {
        // Projection not allowed...
        if (projection != null) throw new IllegalArgumentException("projection not allowed for " + uri);

        // Selection not allowed...
        if (!TextUtils.isEmpty(selection)) throw new IllegalArgumentException("selection not allowed for " + uri);

        // SelectionArgs not allowed...
        if (selectionArgs != null && selectionArgs.length != 0) throw new IllegalArgumentException("selectionArgs not allowed for " + uri);

        // Sorting not allowed...
        if (!TextUtils.isEmpty(sortOrder)) throw new IllegalArgumentException("sortOrder not allowed for " + uri);

        // Determine what path was requested.
        int urlMatch = getUrlMatch(uri);
        // Only list paths are answered. Row id paths and unknown paths return null.
        switch (urlMatch) {
            case IGNORED_URLS: 
            	return getIgnoredUrls(); 
            case CATEGORIES: 
            	return getCategories(); 
            case PREFERENCES: 
            	return getPreferences();
            case BLOCKED_URLS: 
            	return getBlockedUrls();
            case VISITED_URLS:
            	return getVisitedUrls();
            case BLOCK_IMAGE_SITE_PATTERNS:
            	return getBlockImageSitePatterns();
            case RESTRICT_TO_SITE_PATTERNS:
            	return getRestrictToSitePatterns();
            case USER_ACCEPTED_EULA:
                return userAcceptedEula();
            default: 
            	return null;
        }
    }

    /**
     * Get a cursor to the blocked image site patterns.
     */
    private synchronized Cursor getBlockImageSitePatterns() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(SITE_PATTERNS_COLUMNS);
        
        // Convert SitePatterns to a cursor
        addSitePatterns(ImageSuppressionSitePatterns.getInstance(getContext()), cursor);
            
        // Return the cursor.
        return cursor;
    }

    private void addSitePatterns(SitePatterns sp, MatrixCursor cursor) {
    	int i = 0;
    	for(String sitePattern : sp.getSitePatterns()) {
    		// Row ids are positions in the iteration order of getSitePatterns, starting at 0.
    		cursor.addRow(new Object[] { i++, sitePattern});
    	}
	}
    
	/**
     * Get a cursor to the restrict-to-site patterns.
     */
    private synchronized Cursor getRestrictToSitePatterns() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(SITE_PATTERNS_COLUMNS);
        
        // Convert SitePatterns to a cursor
        addSitePatterns(RestrictToSitePatterns.getInstance(getContext()), cursor);
            
        // Return the cursor.
        return cursor;
	}

    /**
     * Get a cursor to the Ignored Url table.
     */
    private synchronized Cursor getIgnoredUrls() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(IGNORED_URLS_COLUMNS);

        for (int i = 0; i < IgnoreList.size(getContext()); i++) {
            // Add each ignored URL as a row.
            String url = IgnoreList.get(getContext(), i).getUrl();
            Boolean domainValue = IgnoreList.get(getContext(), i).isIgnoreDomain();
            // The domain flag is written as 1 or 0, the form insert reads back with > 0.
            cursor.addRow(new Object[] { i, url, domainValue ? 1 : 0 });
        }

        // Return the cursor.
        return cursor;
    }

    /**
     * Get a cursor to the Category table.
     */
    private synchronized Cursor getCategories() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(CATEGORIES_COLUMNS);

        // Unlike the other lists, the row _ID here is the category's own id rather than its
        // position.
        for (int i = 0; i < CategoryList.size(getContext()); i++) {
            // Add each category as a row.
            Category item = CategoryList.get(getContext(), i);
            int strId = item.getDescriptionId();
            // Throws Resources.NotFoundException if the description id is not a string resource.
            String category = getContext().getString(strId);
            Integer categoryBlocked = 0;
            if (item.getBlocked()) categoryBlocked = 1;
            Integer categoryConfidence = item.getConfidence();
            cursor.addRow(new Object[] { item.getCategoryId(), category, categoryBlocked, 
            		categoryConfidence });
        }

        // Return the cursor.
        return cursor;
    }

    /**
     * Get a cursor to the Preferences table.
     */
    private synchronized Cursor getPreferences() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(PREFERENCES_COLUMNS);

        EnumSet<PreferencesEnum> set = EnumSet.allOf(PreferencesEnum.class);
        for (PreferencesEnum pref : set) {
            String description = PreferencesEnum.getDescription(getContext(), pref);
            String value = PreferencesEnum.getStringValue(getContext(), pref);
            // _ID is the preference id that PREFERENCE_ID update URIs carry.
            cursor.addRow(new Object[] { pref.getId(), description, value });
        }

        // Return the cursor.
        return cursor;
    }

    /**
     * Get a cursor to the Blocked Url table.
     */
    private synchronized Cursor getBlockedUrls() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(BLOCKED_URLS_COLUMNS);

        for (int i = 0; i < UrlBlockList.size(getContext()); i++) {
            // Add each blocked URL as a row.
            String url = UrlBlockList.get(getContext(), i).getUrl();
            Integer domainValue = UrlBlockList.get(getContext(), i).getBlockDomain() ? 1 : 0;
            cursor.addRow(new Object[] { i, url, domainValue });
        }

        // Return the cursor.
        return cursor;
    }
    
    /**
     * Indicates the MIME type.
     */
    @Override
    public String getType(Uri uri) {
        // Determine what path was requested.
        int urlMatch = getUrlMatch(uri);
        // List paths map to dir types and row paths to item types. An unmatched path throws rather
        // than returning null.
        switch (urlMatch) {
            case IGNORED_URLS: 
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.ignored_urls";
            case IGNORED_URL_ID: 
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.ignored_urls";
            case CATEGORIES: 
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.categories";
            case CATEGORY_ID: 
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.categories";
            case PREFERENCES: 
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.preferences";
            case PREFERENCE_ID: 
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.preferences";
            case BLOCKED_URLS: 
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.blocked_urls";
            case BLOCKED_URL_ID: 
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.blocked_urls";
            case VISITED_URLS: 
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.visited_urls";
            case BLOCK_IMAGE_SITE_PATTERNS:
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.block_image_site_patterns";
            case BLOCK_IMAGE_SITE_PATTERNS_ID:
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.block_image_site_patterns";
            case RESTRICT_TO_SITE_PATTERNS:
            	return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.restrict_to_site_patterns";
            case RESTRICT_TO_SITE_PATTERNS_ID:
            	return "vnd.android.cursor.item/vnd.com.webroot.secureweb.restrict_to_site_patterns";
            case USER_ACCEPTED_EULA: 
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.user_accepted_eula";
            case USER_ACCEPTED_EULA_ID:
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.user_accepted_eula";
            default: 
            	throw new UnsupportedOperationException();
        }
    }

    /**
     * Get a cursor holding whether the user accepted the EULA.
     */
    private synchronized Cursor userAcceptedEula() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(USER_ACCEPTED_EULA_COLUMNS);
        // Stored as the string "true" or "false", not as a 1/0 flag like the list tables.
        cursor.addRow(new Object[] { Boolean.toString(AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_EULA_ACCEPTED")) });

        return cursor;
    }
    
    /**
     * Get a cursor to the Visited Url table.
     */
    private synchronized Cursor getVisitedUrls() {
        // Create a cursor object.
        MatrixCursor cursor = new MatrixCursor(VISITED_URLS_COLUMNS);
        
        // Row ids are positions in the returned log. DATE is each entry's Long value, passed
        // through unchanged.
        ArrayList<VisitedUrl> visitedUrlLog = SiteManager.getHistoryLog(m_context);

        for (int i = 0; i < visitedUrlLog.size(); i++) {
            // Add each visited URL as a row.
            String url = visitedUrlLog.get(i).getUrl();
            Long date = visitedUrlLog.get(i).getDate();
            cursor.addRow(new Object[] { i, url, date });
        }

        // Return the cursor.
        return cursor;
    }
}
