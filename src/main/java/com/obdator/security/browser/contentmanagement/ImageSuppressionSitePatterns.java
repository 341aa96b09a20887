package com.obdator.security.browser.contentmanagement;

import android.content.Context;

public class ImageSuppressionSitePatterns extends SitePatterns
{
    private static final String PREF_SITE_PATTERNS = "imageSuppressionSitePatterns";
    private static ImageSuppressionSitePatterns instance = null;

    private ImageSuppressionSitePatterns(Context app)
    {
        super(app);
    }

    /**
     * Created on the first call; later calls return that object and ignore their Context argument.
     */
    public static ImageSuppressionSitePatterns getInstance(Context app)
    {
        if(instance == null)
            instance = new ImageSuppressionSitePatterns(app);

        return instance;
    }

    /**
     * Determines if images from a URL should be suppressed.
     *
     * @param url the page URL
     * @return true if the site should be blocked, false if not
     */
    public boolean blockImages(String url)
    {
        return siteMatches(url);
    }

    @Override
    protected String getPatternType()
    {
        return PREF_SITE_PATTERNS;
    }

    /**
     * With no usable pattern, no site has its images suppressed.
     */
    @Override
    protected boolean matchResultOnNoPatterns()
    {
        return false;
    }
}
