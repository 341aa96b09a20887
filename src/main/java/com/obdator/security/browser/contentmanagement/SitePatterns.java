/*
 * Keeps a list of wildcard host patterns and compiles it into one case-insensitive regex. The list
 * is stored as a JSON array string in the "SITE_MATCHER" preferences, under a key each subclass
 * supplies. The constructor loads the stored list, update takes editor text, save writes the list
 * back, and siteMatches tests a page's host against the regex. Every change to the list recompiles
 * the regex, and when no usable regex exists the subclass's matchResultOnNoPatterns decides the
 * answer.
 */
package com.obdator.security.browser.contentmanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class implements site pattern processing for the "Restrict to Same
 * Site" and "Do Not Load Images" features.
 */
public abstract class SitePatterns
{
    private static final String PREF_NAME = "SITE_MATCHER";

    private Pattern m_pattern;
    private List<String> m_sitePatterns;

    protected SitePatterns(Context app)
    {
        // getPatternType is called from this superclass constructor before any subclass field is
        // set, so overrides must return a value that needs no instance state.
        restore(app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));
    }

    private void compileSitePatterns()
    {
        if(m_sitePatterns == null || m_sitePatterns.size() == 0)
        {
            m_pattern = null;
        }
        else
        {
            StringBuilder regex = new StringBuilder();

            for(String pattern : m_sitePatterns)
            {
                if(regex.length() > 0)
                    regex.append('|');

                if(pattern.length() > 0)
                {
                    regex.append('^');
                    boolean quote = false;

                    for(char c : pattern.toCharArray())
                    {
                        if(c == '*')
                        {
                            if(quote)
                            {
                                quote = false;
                                regex.append("\\E");
                            }

                            regex.append(".*");
                        }
                        else
                        {
                            if(!quote)
                            {
                                quote = true;
                                regex.append("\\Q");
                            }

                            regex.append(c);
                        }
                    }

                    if(quote)
                        regex.append("\\E");

                    regex.append('$');
                }
            }

            try
            {
                m_pattern = Pattern.compile(regex.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            catch(PatternSyntaxException pse)
            {
                // A failed compile leaves the regex null, and patternsAreValid then reports a
                // nonempty list as invalid.
                m_pattern = null;
            }
        }
    }

    protected abstract String getPatternType();

    protected abstract boolean matchResultOnNoPatterns();

    private void restore(SharedPreferences prefs)
    {
        String sites = prefs.getString(getPatternType(), "");
        restore(sites);
    }

    public List<String> getSitePatterns()
    {
        return m_sitePatterns;
    }

    public boolean patternsAreValid()
    {
        // An empty or null list counts as valid; a nonempty one is valid only if it compiled.
        return m_sitePatterns == null || m_sitePatterns.size() == 0
        || m_pattern != null;
    }

    @SuppressLint("ApplySharedPref")
    public void save(Context app)
    {
        SharedPreferences.Editor editor = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        List<String> patterns;

        if(m_sitePatterns == null)
            patterns = new ArrayList<>();
        else
        {
            // Duplicates are dropped and the rest sorted before writing, so ["b.com", "a.com",
            // "b.com"] is stored as ["a.com", "b.com"]; the in-memory list keeps its own order.
            Set<String> patternSet = new HashSet<>(m_sitePatterns);
            patterns = new ArrayList<>(patternSet);
            Collections.sort(patterns);
        }

        JSONArray list = new JSONArray(patterns);

        editor.putString(getPatternType(), list.toString());
        editor.commit();
    }

    /**
     * Determines if a site matches the patterns.
     *
     * @param page the page URL
     * @return true if the site matches one of the patterns in the list, false
     * if not
     */
    protected boolean siteMatches(String page)
    {
        // A null page or a missing regex, whether from no patterns or from ones that failed to
        // compile, returns the subclass default. A URL that cannot be parsed returns false for
        // either subclass.
        if(page == null || m_pattern == null)
            return matchResultOnNoPatterns();

        try
        {
            URL pageUrl = new URL(page);
            String site = pageUrl.getHost();
            // Only the host is tested, so paths and ports never affect the result; find is enough
            // because each alternative is anchored with ^ and $.
            Matcher matcher = m_pattern.matcher(site);

            return matcher.find();
        }
        catch(MalformedURLException e)
        {
            return false;
        }
    }

    @SuppressWarnings("StringBufferMayBeStringBuilder")
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("\nSites:");

        if(m_sitePatterns != null)
        {
            for(String site : m_sitePatterns)
            {
                buf.append("\n    ");
                buf.append(site);
            }
        }

        return buf.toString();
    }

    public void update(String sitePatterns)
    {
        // An empty string clears the list to null. Otherwise lines are trimmed and blank ones
        // dropped, so "a.com\n\n  b.com " gives ["a.com", "b.com"]. The argument must not be null.
        if(sitePatterns.length() == 0)
            m_sitePatterns = null;
        else
        {
            String parts[] = sitePatterns.split("\n");
            m_sitePatterns = new ArrayList<>();

            for(String s : parts)
            {
                if(s != null)
                {
                    s = s.trim();

                    if(s.length() > 0)
                        m_sitePatterns.add(s);
                }
            }
        }

        compileSitePatterns();
    }

    public void restore(String sitePatterns)
    {
        JSONArray list = null;

        // Empty or malformed JSON leaves an empty, non-null list, and array elements that
        // getString rejects are skipped.
        if(sitePatterns.length() != 0)
        {
            try
            {
                list = new JSONArray(sitePatterns);
            }
            catch(JSONException je)
            {
            }
        }

        int size = (list == null) ? 0 : list.length();
        m_sitePatterns = new ArrayList<>(size);

        if(list != null && size > 0)
        {
            for(int index = 0; index < size; ++index)
            {
                try
                {
                    String item = list.getString(index);
                    m_sitePatterns.add(item);
                }
                catch(JSONException je)
                {
                }
            }
        }

        compileSitePatterns();
    }
}
