package com.obdator.security.browser.contentmanagement;

import android.content.Context;

public class RestrictToSitePatterns extends SitePatterns
{
    private static final String PREF_SITE_PATTERNS = "restrictToSitePatterns";
    private static RestrictToSitePatterns instance = null;

    private RestrictToSitePatterns(Context app)
    {
        super(app);
    }

    /**
     * Created on the first call; later calls return that object and ignore their Context argument.
     */
    public static RestrictToSitePatterns getInstance(Context app)
    {
        if(instance == null)
            instance = new RestrictToSitePatterns(app);

        return instance;
    }

    /**
     * Determines if a site will be allowed to be loaded.
     *
     * @param url the page URL
     * @return true if the site will be allowed to be loaded, false if not
     */
    public boolean allowUrl(String url)
    {
        return siteMatches(url);
    }

    @Override
    protected String getPatternType()
    {
        return PREF_SITE_PATTERNS;
    }

    /**
     * With no usable pattern, every site is allowed; restriction starts only once patterns exist.
     */
    @Override
    protected boolean matchResultOnNoPatterns()
    {
        return true;
    }
}
