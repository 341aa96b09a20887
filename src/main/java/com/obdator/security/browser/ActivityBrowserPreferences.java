/*
 * Hosts the browser settings screen, built from an XML preference resource and adjusted to values
 * read through AppPreferencesSecureWeb. When a setting's *_SET_BY_SDK flag is true, list and text
 * entries are removed from their category and checkboxes are disabled, so provisioned values
 * cannot be edited here. onResume repeats the removal checks for the general category so later
 * flag changes show up. The toolbar entries start sub-activities under one request code, and their
 * return is passed back to the caller as a toolbar-changed flag. The geolocation checkbox is tied
 * to the runtime location permission through a request, a results callback and a detour through
 * the app details screen.
 */
package com.obdator.security.browser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;

import app.browsing.IgnoreList;

import com.obdator.security.browser.controls.ActivityToolbarOrder;
import com.obdator.security.browser.controls.ToolbarSettings;
import com.obdator.security.browser.controls.ToolbarTools;

public class ActivityBrowserPreferences extends PreferenceActivity{
	/**
	 * Extra key put in this activity's result, set to true whenever a toolbar sub-activity
	 * returns, so the launching screen can tell that toolbar settings may differ.
	 */
	public static final String TOOLBAR_MAY_HAVE_CHANGED = "TOOLBAR_MAY_HAVE_CHANGED";
    /**
     * Request code shared by both the toolbar choices and toolbar order screens; onActivityResult
     * treats their returns alike.
     */
    private static final int TOOLBAR_SETTINGS = 1000;
    /**
     * Request code for the system app details screen, opened when location permission can no
     * longer be asked for by dialog.
     */
    private static final int APP_DETAIL_SETTINGS = 2000;

    private PreferenceScreen m_browserSettings;
    private CheckBoxPreference m_enableJavaScript;
    private CheckBoxPreference m_enableJavaScriptWindow;
    private CheckBoxPreference m_saveFormData;
    private Preference m_clearCache;
    private ListPreference m_searchProvider;
    private EditTextPreference m_startPageSetting;
    private Preference m_clearData;
    private Preference m_clearIgnoreList;
    private Preference m_toolbarChoices;
    private Preference m_toolbarOrder;
    private CheckBoxPreference m_enableGeolocation;
    private CheckBoxPreference m_enableAppCache;
    private ListPreference m_safeSearch;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from a toolbar screen, whatever its result code, marks the toolbar as
        // possibly changed and rechecks whether reordering is possible, since the number of chosen
        // tools may have changed.
        if(requestCode == TOOLBAR_SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra(TOOLBAR_MAY_HAVE_CHANGED, true);
            setResult(Activity.RESULT_OK, intent);

            setEnabledState();
        } else if(requestCode == APP_DETAIL_SETTINGS) {
            // Back from app details: below Android M the permission is granted at install, so the
            // box is checked; otherwise it is checked only if fine location was granted there. A
            // denial leaves the box as it was.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                m_enableGeolocation.setChecked(true);
            }
        }
    }

    /**
     * Reordering needs at least two tools: with size 0 or 1 the order entry is disabled, with 2 or
     * more it is enabled. Called at the end of onCreate and after each toolbar screen returns.
     */
    private void setEnabledState() {
        ToolbarTools tools = new ToolbarTools(this, false);
        boolean anyConfigurable = tools.size() > 1;
        m_toolbarOrder.setEnabled(anyConfigurable);
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.browser_preferences);

		m_browserSettings = (PreferenceScreen)findPreference("PREF_SCREEN_BROWSER_SETTINGS");
		// The resource's nested browser settings screen becomes the root, so only that screen is
		// shown.
		setPreferenceScreen(m_browserSettings);

		PreferenceCategory category = (PreferenceCategory)findPreference("PREF_GENERAL_CATEGORY");

		m_searchProvider = (ListPreference)findPreference("PREF_BROWSER_SEARCH_PROVIDER");
		// When the search provider was set by provisioning, its entry is removed so it cannot be
		// overridden here; otherwise it is added back to the general category.
		boolean searchProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SEARCH_PROVIDER_SET_BY_SDK");
		if(searchProvisionerFlag) {
			category.removePreference(m_searchProvider);
		} else {
			category.addPreference(m_searchProvider);
		}

        m_safeSearch = (ListPreference)findPreference("PREF_BROWSER_SAFE_SEARCH_CRITERIA");
        searchProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SAFE_SEARCH_SET_BY_SDK");
        if(searchProvisionerFlag) {
            category.removePreference(m_safeSearch);
        } else {
            category.addPreference(m_safeSearch);
        }

        m_startPageSetting = (EditTextPreference)findPreference("PREF_BROWSER_START_PAGE");
        boolean startPageProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_START_PAGE_SET_BY_SDK");
        if(startPageProvisionerFlag) {
        	category.removePreference(m_startPageSetting);
        } else {
        	category.addPreference(m_startPageSetting);
        	// The change listener is attached only when the start page is user-editable.
        	m_startPageSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String text = (String)newValue;
					// A start page on one particular domain is replaced by the default home page
					// string unless it also contains the tracking marker. For example, an entry
					// with that domain and no marker becomes the default, while one with the
					// marker is kept as typed.
					boolean isWr = text.toLowerCase().contains("webroot.co");

					boolean isTracking = text.toLowerCase().contains("mobile_app_traffic");
					if(isWr && !isTracking) {
						text = getString(R.string.browser_default_homescreen);
					}

					// If the user entered a URL with no protocol prefix, guess http.
					text = URLUtil.guessUrl(text);

					// The normalized text is stored and shown in the field directly; returning
					// false then stops the framework from persisting the raw value over it.
					AppPreferencesSecureWeb.setStringPreference(ActivityBrowserPreferences.this, "PREF_BROWSER_START_PAGE", text);


					m_startPageSetting.setText(text);

					return false;
				}
			});
        }

        m_clearIgnoreList = (Preference)findPreference("PREF_CLEAR_IGNORE_LIST");
    	PreferenceCategory cacheCategory = (PreferenceCategory)findPreference("PREF_CATEGORY_CACHE");
    	// When a URL-block preference exists, the ignore list entry is removed and gets no click
    	// handler; otherwise clicking it empties the ignore list.
    	if(AppPreferencesSecureWeb.preferenceExists(this, "PREF_BROWSER_BLOCK_URL")) {
			cacheCategory.removePreference(m_clearIgnoreList);
		} else {
	        m_clearIgnoreList.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					IgnoreList.clear(ActivityBrowserPreferences.this);
					return true;
				}
			});
		}

		m_enableJavaScript = (CheckBoxPreference) findPreference("PREF_BROWSER_ENABLE_JAVASCRIPT");
		boolean javaScriptProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK");
		if(javaScriptProvisionerFlag) {
			// Provisioned checkboxes are locked rather than hidden, so their value stays visible.
			m_enableJavaScript.setEnabled(false);
		}  else {
			m_enableJavaScript.setEnabled(true);
		}

		m_enableJavaScriptWindow = (CheckBoxPreference) findPreference("PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS");
    	boolean allowJavaScriptWindowProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK");
    	if(allowJavaScriptWindowProvisionerFlag) {
    		m_enableJavaScriptWindow.setEnabled(false);
    	} else {
    		m_enableJavaScriptWindow.setEnabled(true);
    	}

    	m_enableGeolocation = (CheckBoxPreference) findPreference("PREF_BROWSER_ENABLE_GEOLOCATION");
        boolean enableGeolocationProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK");
        if(enableGeolocationProvisionerFlag) {
            m_enableGeolocation.setEnabled(false);
        } else {
            m_enableGeolocation.setEnabled(true);
        }
        // On Android M and later, a missing fine location grant forces the box off and clears
        // every per-origin geolocation grant kept by WebView. This keeps the setting from showing
        // location access the app lacks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            m_enableGeolocation.setChecked(false);
            GeolocationPermissions.getInstance().clearAll();
        }
        m_enableGeolocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                if(isEnabled) {
                    // Turning the box on without the runtime permission asks for it with request
                    // code 1 and rejects the change. onRequestPermissionsResult checks the box
                    // only if the grant arrives.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityBrowserPreferences.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ) {
                        ActivityBrowserPreferences.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                        return false;
                    }
                } else {
                    // Turning the box off forgets every site's stored geolocation permission.
                    GeolocationPermissions.getInstance().clearAll();
                }
                return true;
            }
        });

		PreferenceCategory securityCategory = (PreferenceCategory)findPreference("PREF_CATEGORY_SECURITY");
		m_saveFormData = (CheckBoxPreference) findPreference("PREF_BROWSER_SAVE_FORM_DATA");
		// From Android O the form data option is removed entirely; below that it follows its
		// provisioning flag like the other checkboxes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			securityCategory.removePreference(m_saveFormData);
		} else {
			boolean saveFormDataProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK");
			if(saveFormDataProvisionerFlag) {
				m_saveFormData.setEnabled(false);
			} else {
				m_saveFormData.setEnabled(true);
			}
		}

        m_enableAppCache = (CheckBoxPreference) findPreference("PREF_ENABLE_APP_CACHE");
        boolean enableAppCacheFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_ENABLE_APP_CACHE_SET_BY_SDK");
        if(enableAppCacheFlag) {
            m_enableAppCache.setEnabled(false);
        } else {
            m_enableAppCache.setEnabled(true);
        }

		m_clearCache = findPreference("PREF_CLEAR_CACHE");
		m_clearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the cache goes through a static method on the main browser activity, so
				// no instance of it is needed here.
				ActivitySecureWebMain.clearCache();
				return true;
			}
		});

		m_clearData = findPreference("PREF_CLEAR_DATA");
		m_clearData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// In SDK mode (a URL-block preference exists), or when running under one specific
				// package name, the summary switches to the SDK wording. Data is then cleared by
				// opening the main browser activity with an inSdkMode extra instead of directly.
				if(AppPreferencesSecureWeb.preferenceExists(ActivityBrowserPreferences.this, "PREF_BROWSER_BLOCK_URL") ||
                        getPackageName().equalsIgnoreCase("com.obdator.security.complete")) {
					m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
					Intent intent = new Intent(ActivityBrowserPreferences.this, ActivitySecureWebMain.class);
					intent.putExtra("inSdkMode", true);
					startActivity(intent);
				} else {
					ActivitySecureWebMain.clearData();
				}
				return true;
			}
		});

		m_toolbarChoices = findPreference("PREF_TOOLBAR_CHOICES");
		m_toolbarChoices.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(ActivityBrowserPreferences.this, ToolbarSettings.class);
				startActivityForResult(intent, TOOLBAR_SETTINGS);
				return true;
			}
		});

		m_toolbarOrder = findPreference("PREF_TOOLBAR_ORDER");
		m_toolbarOrder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Uses the same request code as toolbar choices, so its return also sets the
				// toolbar-changed result.
				startActivityForResult(new Intent(ActivityBrowserPreferences.this, ActivityToolbarOrder.class), TOOLBAR_SETTINGS);
				return true;
			}
		});

		// Runs last, after m_toolbarOrder is assigned, because setEnabledState dereferences that
		// field.
		setEnabledState();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Matches the request code passed to requestPermissions by the geolocation listener.
            case 1: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_enableGeolocation.setChecked(true);
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this).setMessage(R.string.permission_location_required).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(9)
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", ActivityBrowserPreferences.this.getPackageName(), null));
                            startActivityForResult(intent, APP_DETAIL_SETTINGS);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the checks from onCreate because provisioning flags may change while this screen
        // is paused; the SDK-mode clear-data summary is also applied here.
        PreferenceCategory cacheCategory = (PreferenceCategory)findPreference("PREF_CATEGORY_CACHE");
        if(AppPreferencesSecureWeb.preferenceExists(this, "PREF_BROWSER_BLOCK_URL")) {
            cacheCategory.removePreference(m_clearIgnoreList);
            m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
        }

        if(getPackageName().equalsIgnoreCase("com.obdator.security.complete")) {
            m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
        }


        PreferenceCategory category = (PreferenceCategory)findPreference("PREF_GENERAL_CATEGORY");
        boolean searchProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SEARCH_PROVIDER_SET_BY_SDK");
        if(searchProvisionerFlag) {
            category.removePreference(m_searchProvider);
        } else {
            category.addPreference(m_searchProvider);
        }

        searchProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SAFE_SEARCH_SET_BY_SDK");
        if(searchProvisionerFlag) {
            category.removePreference(m_safeSearch);
        } else {
            category.addPreference(m_safeSearch);
        }

        boolean startPageProvisionerFlag = AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_START_PAGE_SET_BY_SDK");
        if(startPageProvisionerFlag) {
            category.removePreference(m_startPageSetting);
        } else {
            category.addPreference(m_startPageSetting);
        }
    }
}
