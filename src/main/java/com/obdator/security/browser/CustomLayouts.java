/*
 * Defines a RelativeLayout subclass, usable from XML, that inflates the new_band_body_background
 * layout into itself when it is created.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class CustomLayouts
{
    public static class BodyBackgroundBand extends RelativeLayout
    {
        public BodyBackgroundBand(Context context, AttributeSet attrs)
        {
            // The super call runs first; passing this as root then attaches the inflated views as
            // this layout's children.
            super(context, attrs);
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.new_band_body_background,
                         this);
        }
    }
}
