package com.obdator.security.lockscreen;

import android.content.Context;
import android.view.ViewGroup;

/**
 * An empty view group to cover the screen and hide all elements
 */
public class ScreenBlock extends ViewGroup
{
    /**
     * Constructs a new empty view group
     */
    public ScreenBlock(Context context)
    {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        //
        // This is intentionally empty
        //
        // We override onLayout as we don't want any of the children to be drawn
        // if we left it out, they would all be visible (and be un-clickable) over the top
        // of the lockdown activity
        //
    }
}
