/*
 * Base for the app's screens that, on each resume, applies the setup and password checks, sends
 * the user to MainActivity when the license is in expired shutdown, and adjusts the layout.
 * onResume registers a receiver for device-risk broadcasts, and onPause unregisters it. Each
 * broadcast recolours the background from the app state and then calls the onDeviceRiskChanged
 * hook. Titles are rewritten from the license type only while the activity still shows one of the
 * generic app titles. The crossFade helpers animate loading views against content views using the
 * system's medium animation time, which is read in onCreate.
 */
package com.obdator.security;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Toast;

import com.obdator.engine.common.LicenseManager2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public abstract class BaseActivity extends CommonBaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {
    
    /**
     * Preference key for the fully qualified class name of the activity that last ran the
     * configuration check. checkIfConfiguratorHasRun writes it and getConfiguratorOrigin reads it
     * back.
     */
    private final static String PREF_CONFIGURATOR_ORIGIN = "PREF_CONFIGURATOR_ORIGIN";
    
    /**
     * True from onCreate until onDestroy. It is volatile, so another thread that reads it sees the
     * latest write.
     */
    volatile boolean activityIsRunning;
    /**
     * Length in milliseconds of every crossFade animation, taken in onCreate from the system's
     * medium animation time. It is zero until onCreate runs.
     */
    private int loadingAnimationDuration;
    
    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * activity is in the foreground.
     */
    private final DeviceRiskBroadcastReceiver m_deviceRiskReceiver = new DeviceRiskBroadcastReceiver();
    
    
    /** Saves the current activity so that it can be returned to at the end of Configurator. */
    private void checkIfConfiguratorHasRun()
    {
        // Save this activity as the origin the configurator returns to.
        AppPreferences.setStringPreference(this, PREF_CONFIGURATOR_ORIGIN, getClass().getName());
        
        // Runs only after the origin is stored. getConfiguratorOrigin later turns that stored
        // class name back into a Class.
        Configurator.checkConfiguration(this);
    }
    
    
    /* (non-Javadoc)
     * @see com.obdator.security.CheckPasswordAsyncTask.CheckPasswordResultDelegate#checkPasswordResult(boolean)
     */
    @Override
    public void checkPasswordResult(boolean passwordCorrect)
    {
        // Callback from CheckPasswordAsyncTask. A wrong password shows a toast and prompts again
        // with the same arguments that onResume uses, so the prompt repeats until a correct
        // password is entered.
        if (passwordCorrect)
        {
            // Records the credentials as valid through MobilePortal. onResume prompts only while
            // MobilePortal.getValidCredentials returns false.
            MobilePortal.setValidCredentials(null, true);
        }
        else
        {
            Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
            CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
        }
    }
    
    
    /** Creates a click listener that opens the given URL.
     * @param url
     * @return the listener */
    protected View.OnClickListener createBrowserListener(String url)
    {
        return new BrowserListener(this, url);
    }
    
    /**
     * With yes false, the first list fades in from transparent and the second list fades out to
     * GONE. With yes true the roles swap: the first list is hidden and fades toward 0, and the
     * second list fades to opaque and becomes VISIBLE.
     */
    public void crossFade(List<View> viewsToFadeIn, List<View> viewsToFadeOut, boolean yes)
    {
        for (final View view : viewsToFadeIn)
        {
            // The starting alpha and visibility are set before the animation starts, so each view
            // begins from a known state whatever it showed before.
            view.setAlpha(yes ? 1f : 0f);
            view.setVisibility(yes ? View.GONE : View.VISIBLE);
            // setListener(null) clears an end listener that an earlier fade-out may have left on
            // the view's shared animator. Without it, that old listener would change the view's
            // visibility again when this animation ends.
            view.animate().alpha(yes ? 0f : 1f).setDuration(loadingAnimationDuration).setListener(null);
        }
        
        for (final View loadingView : viewsToFadeOut)
        {
            // Outgoing views change visibility only when their animation ends, so they stay on
            // screen while they fade.
            loadingView.animate().alpha(yes ? 1f : 0f).setDuration(loadingAnimationDuration).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    loadingView.setVisibility(yes ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
    
    /**
     * Return the activity class saved as the configurator origin, or MainActivity if it can't be loaded.
     * @return
     */
    protected final Class<?> getConfiguratorOrigin()
    {
        try
        {
            // An unset preference yields an empty name, which Class.forName rejects, so the result
            // falls back to MainActivity. Any other load failure falls back the same way.
            return Class.forName(AppPreferences.getStringPreference(this, PREF_CONFIGURATOR_ORIGIN, ""));
        }
        catch (Exception e)
        {
            return MainActivity.class;
        }
    }
    
    
    @Override
    protected boolean hasOptionsMenu()
    {
        // The match is on the exact class, so a subclass of one of these activities gets no
        // options menu from this rule.
        Class<?> currentClass = getClass();
        return (currentClass == AccountCreationActivity.class || currentClass == NewIgnoreListViewActivity.class
                || currentClass == LDPLogActivity.class || currentClass == NewQuarantineListViewActivity.class || currentClass == MainActivity.class);
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityIsRunning = true;

        // config_mediumAnimTime is a framework integer resource given in milliseconds.
        loadingAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        activityIsRunning = false;
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // This must stay paired with the registration in onResume, because Android throws when it
        // is asked to unregister a receiver that is not registered.
        unregisterReceiver(m_deviceRiskReceiver);
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        registerReceiver(m_deviceRiskReceiver, new IntentFilter(AppStateManager.DEVICE_RISK_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        
        // While uninstalling, every check and layout adjustment is skipped and only the title
        // refresh runs.
        if (!CommonBaseActivity.getUninstalling())
        {
            // Account creation, about, support and the configurator screens skip the configurator
            // and password checks, so they stay reachable before setup is finished or a password
            // is entered.
            if (getClass() != AccountCreationActivity.class && getClass() != NewAboutActivity.class && getClass() != SupportActivity.class
                && getClass() != ConfiguratorWelcomeScreen.class && getClass() != ConfiguratorPortalScreen.class && getClass() != ConfiguratorLdpScreen.class
                && getClass() != ConfiguratorCompleteScreen.class)
            {
                checkIfConfiguratorHasRun();
                
                // Prompt for the password if the credentials aren't valid
                if (!MobilePortal.getValidCredentials())
                {
                    CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
                }
            }
            
            // In expired shutdown mode only the about, support, main, registration, account creation
            // and configurator activities may be shown. All others redirect to MainActivity.
            if (getClass() != NewAboutActivity.class && getClass() != SupportActivity.class && getClass() != MainActivity.class
                && getClass() != NewRegistrationActivity.class && getClass() != ConfiguratorWelcomeScreen.class && getClass() != ConfiguratorPortalScreen.class
                && getClass() != ConfiguratorLdpScreen.class && getClass() != ConfiguratorCompleteScreen.class && getClass() != AccountCreationActivity.class
                && LicenseManager.isExpiredShutdown(this))
            {
                // Send the user back to MainActivity in a fresh task.
                Intent i = new Intent(BaseActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the whole back stack, so Back cannot
                // return to the blocked screen. finish then ends this instance.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
            
            // Verify that the GCM registration is still valid.
            GcmReceiver.checkRegistration(this);
            
            // Removes any padding from the container that holds mainView.
            if (mainView != null && mainView.getParent() != null)
            {
                View parent = (View)mainView.getParent();
                parent.setPadding(0, 0, 0, 0);
            }
            
            // Limit the body width on extra-large displays
            if (IsXLargeDisplay(this))
            {
                // Only layouts that contain BodyFrame are narrowed, and its width is set from
                // getXLargeWidth.
                View bodyFrame = (View)findViewById(R.id.BodyFrame);
                if (bodyFrame != null)
                {
                    android.view.ViewGroup.LayoutParams params = bodyFrame.getLayoutParams();
                    params.width = getXLargeWidth(this);
                    bodyFrame.setLayoutParams(params);
                }
            }
            
            // This also runs on every resume, so the colour matches the current app state even if
            // a risk broadcast arrived while the receiver was unregistered.
            updateActivityBackground();
        }

        // Runs even while uninstalling, because it sits outside the uninstall check.
        refreshActivityTitle();
    }

    /**
     * Replaces the title only when it is one of the generic app or edition titles, so a screen
     * with its own title keeps it. Trial, Complete and Paid map to their edition titles, and Paid
     * is split further by the gamer build. Any other license type falls back to app_name.
     */
    protected void refreshActivityTitle()
    {
        if (getTitle().equals(getString(R.string.app_name))
            || getTitle().equals(getString(R.string.app_icon_title))
            || getTitle().equals(getString(R.string.activity_title_trial))
            || getTitle().equals(getString(R.string.activity_title_premium))
            || getTitle().equals(getString(R.string.activity_title_gamer))
            || getTitle().equals(getString(R.string.activity_title_complete)))
        {
            LicenseManager2.LicenseType licenseType = LicenseManager.getLicenseType(this);

            if (licenseType == LicenseManager2.LicenseType.Trial)
            {
                setTitle(R.string.activity_title_trial);
            }
            else if (licenseType == LicenseManager2.LicenseType.Complete)
            {
                setTitle(R.string.activity_title_complete);
            }
            else if (licenseType == LicenseManager2.LicenseType.Paid)
            {
                if (LicenseManager.isGamerEditionBinary(this))
                    setTitle(R.string.activity_title_gamer);
                else
                    setTitle(R.string.activity_title_premium);
            }
            else {
                // unknown license status
                if (getClass() == AccountCreationActivity.class) {
                    // lookup title from build options
                    try {
                        // The build option names a field of R.string, and reading that static
                        // field by reflection gives its resource id. A missing option, an unknown
                        // field name or any other failure lands in the catch and uses app_name.
                        String resourceName = BuildOptions.getStringBuildOption(this, "accountCreationActivityTitle");
                        setTitle(R.string.class.getDeclaredField(resourceName).getInt(R.string.class));
                    } catch (Exception e) {
                        setTitle(R.string.app_name);
                    }
                } else {
                    setTitle(R.string.app_name);
                }
            }
        }
    }
    
    /**
     * A non-static inner class, so onReceive can call the enclosing activity's methods.
     */
    private class DeviceRiskBroadcastReceiver extends BroadcastReceiver
    {
        private static final String TAG = "DeviceRiskBroadcastReceiver";
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The background is updated before the hook runs, so an override of
            // onDeviceRiskChanged sees the new colour.
            updateActivityBackground();
            onDeviceRiskChanged();
        }
        
    }


    /**
     * The last background drawable applied. Because 0 matches no drawable, the first
     * updateActivityBackground call always sets one.
     */
    private int m_bgResourceId = 0; // no background
    
    protected void updateActivityBackground()
    {
        View appLayout = (View)findViewById(R.id.AppLayout);
        if (appLayout != null)
        {
            int bgResourceId;
            
            // Yellow and Red get their own drawables, and every other app state value shows green.
            switch (AppStateManager.getAppState(this))
            {
                default:
                    bgResourceId = R.drawable.appbackground_green;
                    break;
                
                case Yellow:
                    bgResourceId = R.drawable.appbackground_yellow;
                    break;
                
                case Red:
                    bgResourceId = R.drawable.appbackground_red;
                    break;
            }
            
            // Skips setBackgroundResource when the drawable is unchanged, so repeated resumes and
            // broadcasts do not reload it.
            if (m_bgResourceId != bgResourceId)
            {
                m_bgResourceId = bgResourceId;
                appLayout.setBackgroundResource(bgResourceId);
            }
        }
    }
    
    
    /**
     * Empty hook that subclasses override to react after a device-risk broadcast has updated the
     * background.
     */
    protected void onDeviceRiskChanged()
    {
    }

    /**
     * Wraps each view in a one-element list and delegates to the list version.
     */
    public void crossFade(View viewToFadeIn, View viewToFadeOut, boolean yes)
    {
        List<View> viewsToFadeIn = new ArrayList<View>();
        viewsToFadeIn.add(viewToFadeIn);

        List<View> viewsToFadeOut = new ArrayList<View>();
        viewsToFadeOut.add(viewToFadeOut);

        crossFade(viewsToFadeIn, viewsToFadeOut, yes);
    }
}
