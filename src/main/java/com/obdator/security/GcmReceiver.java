/*
 * Registers the device with Google Cloud Messaging and handles the broadcasts that come back.
 * checkRegistration skips registration on builds or devices that exclude it. Otherwise, if no
 * registration id is stored, it starts the registration service once, guarded by a static
 * in-progress flag shared across threads. The reply reaches onReceive, which stores the new id,
 * reports it to the portal settings and clears that flag. Incoming messages are dispatched by
 * their text to a forced scan, a command poll or the command processor.
 */
package com.obdator.security;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.obdator.engine.scan.PackageChecker;
import com.obdator.security.antivirus.BackgroundActionService;

import java.util.List;

public class GcmReceiver
            extends BroadcastReceiver {

    private static final String TAG = GcmReceiver.class.getSimpleName();
    private static final String senderID = "YOUR_GCM_SENDER_ID";
    /**
     * Starts true, so the first check in each process drops any stored id and registers again. It
     * is cleared after that first registration attempt.
     */
    private static boolean shouldResetRegistration = true;
    /**
     * Set when a request is sent. It is cleared when the reply arrives or when the service cannot
     * be started, so overlapping calls send a single request.
     */
    private static boolean m_registerCallInProgress = false;
    private static final Object m_registerSync = new Object();
    private static final String forceScanMessage = "ForceScan";

    public static void checkRegistration(Context context) {
        if(BuildOptions.getBooleanBuildOption(context, "hideFeatureLDP")) {
            return;
        }
        if(BuildOptions.getBooleanBuildOption(context, "doNotUseGcm")) {
            return;
        }
        if(PhoneUtils.isAmazonDevice()) {
            return;
        }
        if(!PackageChecker.isPackageInstalled(context, "com.android.vending")) {
            Log.d(TAG, "Unable to use GCM as Android Market is not present");
            return;            
        }

        String gcmRegId = null;
		// On a reset gcmRegId stays null and registration runs. Later calls register only when the
		// stored id is null or empty.
		if(shouldResetRegistration) {
			AppPreferences.removePreference(context, "PREF_GCM_REGISTRATION_ID");
		} else {
			gcmRegId = AppPreferences.getStringPreference(context, "PREF_GCM_REGISTRATION_ID");
		}

        if((gcmRegId == null) || gcmRegId.equals("")) {
            //skip call if the service is already in progress
            synchronized(m_registerSync) {
                // The check and the set share one lock, so two callers cannot both see the flag
                // clear and send duplicate requests.
                if(m_registerCallInProgress) {
					return;
				}

                m_registerCallInProgress = true;
			}

            // Instantiate an Intent, targeting the GCM registration service
            Log.d(TAG, "Calling GCM registration service");
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // Create a PendingIntent that the handler (this point in code) will receive the results in.
            // BROADCAST_ACTION
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            intent.putExtra("sender", senderID);

            // create explicit service intent for local app
            Intent explicitServiceIntent = createExplicitFromImplicitIntent(context, intent);
            // With no resolvable service, the implicit intent is pinned to the
            // com.google.android.gms package instead.
            if(explicitServiceIntent == null) {
                intent.setPackage("com.google.android.gms");
            } else {
                intent = explicitServiceIntent;
            }

            // startService returns null when no matching service exists. The flag is then cleared
            // at once, because no reply will come to clear it.
            ComponentName name = context.startService(intent);  // start intent
            if(name == null) {
                Log.d(TAG, "GCM registration service does not exist and could not be started");
                setRegisterCallInProgress(false);
            } else {
                Log.d(TAG, "GCM registration service started.  Service description: " + name.flattenToString());
            }

			// Set even when the service failed to start, so a later call reads the stored id
			// rather than wiping it again.
			shouldResetRegistration = false;
        } else {
            Log.d(TAG, "GCM ID: " + gcmRegId);
        }
    }

    // Service intents must be explicit
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

        // Retrieve all services that can match the given intent
        try {
            PackageManager pm = context.getPackageManager();
            // Returns null when no service matches or any call throws; the caller then falls back
            // to an explicit package.
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

            // Make sure at least one match was found
            if(resolveInfo == null || resolveInfo.size() == 0) {
                return null;
            }

            // Get component info and create ComponentName
            ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
            // When several services match, the first one listed is used.
            String packageName = serviceInfo.packageName;
            String className = serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse
            Intent explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);

            return explicitIntent;
        } catch(Exception e) {
            return null;
        }

    }

    private void handleMessage(Context context, Intent intent) {
    	// Exactly "ForceScan" starts a scan. Null, or text that fails isMessageValid, starts a
    	// poll. Anything else, such as "3 lock", goes to the command processor.
    	String message = intent.getExtras().getString("message");
    	if(message != null && message.equals(forceScanMessage)) {
    		Intent commandService = new Intent(BackgroundActionService.ACTION_COMMAND_START_SCAN);
    		commandService.setPackage(context.getPackageName());
            context.startService(commandService);
    	}
        //if message is empty treat it as a tickler, else it was immediate command
        else if(message == null || (message != null && !isMessageValid(message))) {
            //make request to poll for immediate LDP messages
            Log.d(TAG, "GCM tickler received: Polling for commands");
            Intent commandService = new Intent(BackgroundActionService.ACTION_COMMAND_POLL);
            commandService.setPackage(context.getPackageName());
            context.startService(commandService);
        } else {
            Log.d(TAG, "GCM message received: " + message);
		    new LDPCommandProcessor().processLDPCommand(context, message);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        // The extras error, unregistered and registration_id are checked in that order, and only
        // the first one present is acted on. Only a new registration_id is stored and reported.
        String error = intent.getStringExtra("error");
        if(error != null) {
            Log.d(TAG,"GCM: registration failed. ERROR_RESPONSE=" + error);
        } else {
            String unregistered = intent.getStringExtra("unregistered");
            if(unregistered != null) {
                Log.d(TAG,"GCM: unregistered");
            } else {
                String registrationId = intent.getStringExtra("registration_id");
                if(registrationId != null) {
                    Log.d(TAG,"GCM: " + registrationId);
                    AppPreferences.setStringPreference(context, "PREF_GCM_REGISTRATION_ID", registrationId);

                    // report the changed registration id to the mobile portal settings
                    MobilePortalSettings.Update(context, "PREF_GCM_REGISTRATION_ID");
                }
            }
        }
        
        // Cleared on every reply, including errors, so the next checkRegistration can send a new
        // request when no id was stored.
        setRegisterCallInProgress(false);
    }

    private static boolean hasGoogleAccount(Context context) {
        final Account[] accounts = AccountManager.get(context).getAccounts();
        for(Account account : accounts) {
            if(account.type.equals("com.google")) {
				return true;
			}
        }
        return false;
    }  
    
    private boolean isMessageValid(String message) {
    	// matches needs the whole text to fit: a digit from 1 to 5, a space, then anything. So "2
    	// wipe" passes, while "2" and "6 x" fail.
    	return message.matches("[1-5] .*");
    }

    private static void setRegisterCallInProgress(boolean inprogress) {
        synchronized(m_registerSync) {
        	m_registerCallInProgress = inprogress;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GCM: intent received");

        // Actions other than REGISTRATION and RECEIVE are ignored.
        if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }

    }    
}
