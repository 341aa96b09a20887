/*
 * Shows the toolbar preference screen from an XML resource, after first writing stored values for
 * the toolbar identifiers that have none.
 */
package com.obdator.security.browser.controls;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;

public class ToolbarSettings extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Make sure all preferences exist.
        for(String preference : ToolbarTools.TOOLBAR_IDENTIFIERS)
        {
            if(!AppPreferencesSecureWeb.preferenceExists(this, preference))
            {
                // A missing preference is written back only when it reads as true, and then as
                // true; one that reads false stays absent.
                if(AppPreferencesSecureWeb.getBooleanPreference(this, preference))
                    AppPreferencesSecureWeb.setBooleanPreference(this, preference, true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle icicle)
    {
        super.onPostCreate(icicle);
        addPreferencesFromResource(R.xml.configure_toolbar);
    }
}
