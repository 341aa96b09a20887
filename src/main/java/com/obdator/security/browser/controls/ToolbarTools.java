package com.obdator.security.browser.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A helper class for managing and configuring the various tools in the toolbar.
 */
public class ToolbarTools
{
    /**
     * Constant (unmodifiable) set of toolbar-tool tags which can be used to retrieve and 
     * save the preferences for the installed set of toolbar tool.
     * <p>
     * Each entry in this set is used to build a tag "tag_ORDER" to keep track of the order
     * in which that capability should appear in the toolbar as set by the user.  
     * <p>
     * In addition to tag_ORDER, a tag is also used for the setting preferences page.  The 
     * set should contain the union of the two, even if they are really independent, to allow 
     * an item to be disabled.
     */
    public static final Set<String> TOOLBAR_IDENTIFIERS = Collections.unmodifiableSet(new HashSet<String>()
    {
        private static final long serialVersionUID = 1L;

        {            
            add("PREF_TOOLBAR_BACK");
            add("PREF_TOOLBAR_BOOKMARKS");
            add("PREF_TOOLBAR_FORWARD");
            add("PREF_TOOLBAR_SITE_OPTIONS");
            add("PREF_TOOLBAR_TABS");
            add("PREF_TOOLBAR_TEXT_ZOOM");
            add("PREF_TOOLBAR_VIEW_SOURCE");
            add("PREF_TOOLBAR_FIND");
        }
    });
    
    /**
     * Shared preferences for the application.
     */
    private final SharedPreferences m_sp;
    /**
     * List of installed tools.
     */
    private final List<ToolInfo> m_tools = new ArrayList<ToolInfo>();
    
    /**
     * Constructor for the tool object.
     * 
     * @param context Activity context to use for the constructor's work.
     * @param fActivityEnvironment True to add every tool, false to add only the
     * tools enabled in the preferences.
     */
    public ToolbarTools(Context context, boolean fActivityEnvironment)
    {
        m_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        // Default orders start at the identifier count (8) and rise in call order: Back 8, Forward
        // 9, Tabs 10 and so on. A saved order read in addTool replaces these, and the call order
        // below breaks ties between tools that have no saved order.
        int i = TOOLBAR_IDENTIFIERS.size();
        addTool(context, R.string.browser_back, "PREF_TOOLBAR_BACK", i++, fActivityEnvironment);
        addTool(context, R.string.browser_forward, "PREF_TOOLBAR_FORWARD", i++, fActivityEnvironment);
        addTool(context, R.string.browser_switch_tabs, "PREF_TOOLBAR_TABS", i++, fActivityEnvironment);
        addTool(context, R.string.browser_bookmarks, "PREF_TOOLBAR_BOOKMARKS", i++, fActivityEnvironment);
        addTool(context, R.string.find_on_page, "PREF_TOOLBAR_FIND", i++, fActivityEnvironment);
        addTool(context, R.string.browser_text_zoom, "PREF_TOOLBAR_TEXT_ZOOM", i++, fActivityEnvironment);
        addTool(context, R.string.browser_vault, "PREF_TOOLBAR_VAULT", i++, fActivityEnvironment);
        addTool(context, R.string.browser_site_options, "PREF_TOOLBAR_SITE_OPTIONS", i++, fActivityEnvironment);
        addTool(context, R.string.browser_view_source, "PREF_TOOLBAR_VIEW_SOURCE", i++, fActivityEnvironment);

        // Runs after every addTool so the orders become 0..n-1 with no gaps. For example, loaded
        // orders 8, 2 and 10 sort to 2, 8, 10 and become 0, 1, 2.
        normalizeOrder();
    }
    
    /**
     * Add a tool to the list.
     * 
     * @param context Current activity context.
     * @param iResourceId Resource Id of the string label for the tool.
     * @param sPrefIdentifier Preference key that indicates if the tool is enabled.
     * @param iDefaultOrder Default order to be used.
     * @param fActivityEnvironment True to add the tool regardless of whether it
     * is enabled in the preferences.
     */
    private void addTool(Context context, int iResourceId, String sPrefIdentifier, int iDefaultOrder, 
            boolean fActivityEnvironment)
    {
        // With fActivityEnvironment false, a disabled tool is never added, so it takes no slot
        // when normalizeOrder renumbers.
        if (fActivityEnvironment || AppPreferencesSecureWeb.getBooleanPreference(context, sPrefIdentifier))
        {
            int iOrder = m_sp.getInt(getOrderIdentifier(sPrefIdentifier), iDefaultOrder);
            ToolInfo tool = new ToolInfo(context, iResourceId, sPrefIdentifier, iOrder);
            m_tools.add(tool);
        }
    }

    /**
     * Determine the preference tag to use based on the identifier.
     * 
     * @param sBasicIdentifier Basic identifier.
     * 
     * @return Tag to use to save the order or fetch it from the preferences.
     */
    private String getOrderIdentifier(String sBasicIdentifier)
    {
        return sBasicIdentifier + "_ORDER";
    }
    
    /**
     * Normalize the order of the tools which have been loaded so they're zero'd appropriately.
     */
    private void normalizeOrder()
    {
        // Uses ToolInfo's natural ordering. Collections.sort is stable, so tools with equal orders
        // keep the order they were added in.
        Collections.sort(m_tools);
        int iOrder = 0;
        for (ToolInfo tool : m_tools)
        {
            tool.setOrder(iOrder++);
        }
    }
    
    /**
     * Accessor to the tool list.
     * 
     * @return List of preferences.
     */
    public List<ToolInfo> getTools()
    {
        // Returns the live list, so changes callers make to it are what saveOrder writes.
        return m_tools;
    }
    
    /**
     * Save the current settings to the preferences. 
     */
    @SuppressLint("ApplySharedPref")
    public void saveOrder()
    {
        // Every identifier's order key is removed before the current tools are written. A tool not
        // in m_tools is therefore left with no stored order and falls back to its default on the
        // next load.
        SharedPreferences.Editor editor = m_sp.edit();
    
        // Remove all of the existing settings.
        for (String sItem : TOOLBAR_IDENTIFIERS)
        {
            String sOrdered = getOrderIdentifier(sItem);
            editor.remove(sOrdered);
        }
        
        // Write out the current state
        for (ToolInfo tool : m_tools)
        {
            String sOrdered = getOrderIdentifier(tool.getPrefName());
            editor.putInt(sOrdered, tool.getOrder());
        }
        
        // commit() writes synchronously, which is why the lint warning is suppressed.
        editor.commit();
    }
    
    /**
     * Accessor to the size of the tools list.
     * 
     * @return Size of the tools list.
     */
    public int size()
    {
        return m_tools.size();
    }
}
