/*
 * A checkbox preference that sets its first text view to 19 dip each time its row is bound.
 */
package com.obdator.security;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WrCheckBoxPreference extends CheckBoxPreference {

    public WrCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows only the first child at each level, so only a TextView on that leftmost path is
     * resized; if the first leaf is some other view, nothing changes.
     */
    protected void adjustTextSize(View root)
    {
        if (root instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)root;
            if (0 < group.getChildCount())
            {
                adjustTextSize(group.getChildAt(0));
            }
        }
        else if (root instanceof TextView)
        {
            TextView textView = (TextView)root;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);
        }
    }

    @Override
    protected void onBindView(View view)
    {
        // Runs after super so the size applies to the freshly bound views.
        super.onBindView(view);
        adjustTextSize(view);
    }

}
