/*
 * Holds one toolbar tool: its display name from a string resource, its preference key and its
 * position in the toolbar order. The back and forward keys are flagged to show on the left, and
 * back is also flagged to show first. Objects sort by order, ascending.
 */
package com.obdator.security.browser.controls;

import android.content.Context;

public class ToolInfo implements Comparable<ToolInfo>
{
    private final String m_name;
    private final String m_prefName;
    private int m_order;
    private final boolean m_showOnLeft;
    private final boolean m_showFirst;

    ToolInfo(Context ctx, int nameResourceId, String prefName, int defaultOrder)
    {
        m_name = ctx.getResources().getString(nameResourceId);
        m_order = defaultOrder;
        m_prefName = prefName;
        boolean showOnLeft = prefName.equals("PREF_TOOLBAR_BACK") ||
                prefName.equals("PREF_TOOLBAR_FORWARD");
        m_showOnLeft = showOnLeft;
        m_showFirst = (showOnLeft && prefName.equals("PREF_TOOLBAR_BACK"));
    }

    public String getName()
    {
        return m_name;
    }

    public int getOrder()
    {
        return m_order;
    }

    public String getPrefName()
    {
        return m_prefName;
    }

    public void setOrder(int order)
    {
        m_order = order;
    }

    public boolean showFirst()
    {
        return m_showFirst;
    }

    public boolean showOnLeft()
    {
        return m_showOnLeft;
    }

    @Override
    public int compareTo(ToolInfo tool)
    {
        // Subtraction gives the sign: order 2 against 5 returns -3, so the lower order sorts
        // first.
        return m_order - tool.m_order;
    }
}
