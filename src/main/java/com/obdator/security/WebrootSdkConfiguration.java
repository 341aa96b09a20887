/*
 * Holds deep-link and application-id constants and reads the SDK API key from string resources.
 */
package com.obdator.security;

import android.content.Context;
import android.content.res.Resources;

public class WebrootSdkConfiguration
{
  private static final String DEEP_LINK_SCHEMA = "wsam";
  private static final String DEEP_LINK_HOST   = "com.obdator.security";

  static final String APPLICATION_ID_TRIAL30  = "com.obdator.security.trial30";
  private static final String APPLICATION_ID_NTT = "com.obdator.security.branded.nttmobilesecurity";

  /**
   * Always returns the trial30 key resource whatever the build; Resources.getString throws if that
   * resource is missing rather than returning null.
   */
  private static String generateEnvironmentAPIKey(Context context)
  {
    Resources resources = context.getResources();

    String apiKey = null;      
   
    apiKey = resources.getString(R.string.webroot_sdk_api_key_trial30);

    return apiKey;
  } // END: generateEnvironmentAPIKey()
} // END: WebrootSdkConfiguration Class
