/*
 * Keeps one on/off record for each of the ALERT_COUNT alert types and mirrors every change to a
 * remote portal. checkAndUpdatePortalAlerts runs a pass on its own thread, serialised by
 * m_updateSync, that reads threat, license, preference and device state and calls activateAlert or
 * deactivateAlert for each type. Those methods flip the in-memory flag under m_sync and rewrite
 * the whole table to the private file "PortalAlerts". Only on a real change do they hand a JSON
 * add or remove request to BackgroundMobilePortalMessageQueueWorker. The table is built lazily and
 * loaded through m_context, so every entry point stores its Context there first.
 */
package com.obdator.security;

import android.content.Context;
import android.os.PowerManager;

import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalAlerts
{

	/**
	 * Only static members are used; no instance is ever created.
	 */
	private MobilePortalAlerts()
	{
	}	
	
	/**
	 * Thirty seconds in milliseconds; the wake lock taken during a save expires after this even if
	 * it is never released.
	 */
	private final static long WAKELOCK_TIMEOUT = 30 * 1000;
	private static final String TAG = "SecurityApp";

	/**
	 * Guards m_alerts and the alert objects in it; m_updateSync separately keeps whole update
	 * passes from overlapping.
	 */
	private static final Object m_sync = new Object();	
	/**
	 * Null until checkArrayInitialized runs, then always ALERT_COUNT entries indexed by alert
	 * type, so get(alertId) needs 0 <= alertId < ALERT_COUNT.
	 */
	private static ArrayList<MobilePortalAlert> m_alerts = null;
	/**
	 * Last Context handed to any entry point; loading and saving use this one rather than their
	 * own parameter.
	 */
	private static Context m_context = null;
	/**
	 * Threat total last sent in a threats alert; it is persisted under "threats" and compared with
	 * the fresh count to decide whether a new alert goes out.
	 */
	private static int m_threatsFound = 0;	
	
	/**
	 * Must be one more than the highest ALERT_ id below, because the table is sized by it and
	 * indexed by id.
	 */
	public static final int ALERT_COUNT = 20;
	public static final int ALERT_THREATS_DETECTED = 0;
	public static final int ALERT_INSTALL_SHIELD_DISABLED = 1;
	public static final int ALERT_EXECUTION_SHIELD_DISABLED = 2;
	public static final int ALERT_FILE_SYSTEM_SHIELD_DISABLED = 3;
	public static final int ALERT_SCAN_OUT_OF_DATE = 4;
	public static final int ALERT_DEFS_OUT_OF_DATE = 5;	
	public static final int ALERT_AUTOMATIC_SCAN_DISABLED = 6;
	public static final int ALERT_DEF_UPDATES_DISABLED = 7;
	public static final int ALERT_SECURE_BROWSING_DISABLED = 8;
	public static final int ALERT_LDP_DISABLED = 9;
	public static final int ALERT_UNKNOWN_SOURCES_ENABLED = 10;
	public static final int ALERT_USB_DEBUGGING_ENABLED = 11;		
	public static final int ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED = 12;
	public static final int ALERT_USB_DEBUGGING_SHIELD_DISABLED = 13;
	public static final int ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED = 14;
	public static final int ALERT_SUBSCRIPTION_EXPIRED = 15;
	public static final int ALERT_SUBSCRIPTION_EXPIRING = 16;
	public static final int ALERT_TRIAL_EXPIRED = 17;
	public static final int ALERT_DEVICE_ADMIN_UNSAFE = 18;
	public static final int ALERT_LOCK_SCREEN_UNSAFE = 19;	
	
			
	/**
	 * Acts only on an inactive-to-active transition, so repeating an activation sends nothing and
	 * keeps the first description and params. The critical flag is not touched, so the alert keeps
	 * whatever flag it already had. The save runs inside m_sync; this is allowed because the lock
	 * is reentrant. The queue hand-off runs after the lock is released.
	 */
	private static void activateAlert(Context context, int alertId, String description, JSONArray additionalParams)
	{
		// Must come before checkArrayInitialized, because the first-time load reads m_context.
		m_context = context;
		
		if ( !checkArrayInitialized() )
			return;		
		
		MobilePortalAlert alert = null;
		boolean activate = false;		
		synchronized (m_sync)
		{		
			alert = m_alerts.get(alertId);
		
			if (!alert.getValue())
			{
				activate = true;
				alert.setValue(true);
				alert.setDescription(description);
				alert.setAdditionalParams(additionalParams);
				saveAlertsToFile( context );
				Log.i( String.format("adding alert: %s" , alert.getDescription()) );				
			}			
		}
		
		if ( activate )
		{
			//build json and add to batch
			addAlert( m_context, alert );		
		}
	}
		
	//Alert methods
	private static boolean checkArrayInitialized()
	{
		// Builds inactive defaults and then overlays the saved file, all under m_sync. It returns
		// true on every path, including a failed load, which leaves the defaults in place.
		synchronized (m_sync)
		{
			if (m_alerts == null)
			{
				//create one inactive alert per alert type
				m_alerts = new ArrayList<MobilePortalAlert>();
				MobilePortalAlert alert;
				for(int i = 0; i < ALERT_COUNT; i++)
				{
					alert = new MobilePortalAlert(i, false);
					m_alerts.add(alert);
				}
				
				if ( !loadAlertsFromFile( m_context ) )
				{
					Log.w(TAG, "Could not load persistent alerts.");
				}
			}		
		}
		
		return true;
	}	

	/**
	 * Returns the live shared object from the table, so the caller sees any later activation or
	 * deactivation.
	 */
	public static MobilePortalAlert getAlert(Context context, int alertId ) {
		
		m_context = context;	
		
		synchronized (m_sync)
		{
			if ( checkArrayInitialized() )
			{
				return( m_alerts.get(alertId) );
			}
			else
				return null;
		}
	}
	
	/**
	 * Returns at once. Each call starts a new thread, and m_updateSync makes overlapping passes
	 * wait and then run one after another. Nothing runs until portal account setup is complete.
	 */
	public static void checkAndUpdatePortalAlerts(final Context context)
	{
		if ( !MobilePortal.accountSetupComplete(context) )
			return;
		
		//this is a blocking method, so run it on a separate thread to not delay the calling code
		Runnable task = new Runnable()
		{ 
    		public void run() 
    		{
    			//only one update runs at a time
				synchronized (m_updateSync)
				{		
					// If the message queue cannot be initialised, the whole pass is skipped and no
					// alert changes.
					if ( BackgroundMobilePortalMessageQueueWorker.checkQueueInitialized(context) )
					{
						m_context = context;
						boolean isCritical = false;
						
						//combine antivirus and pua threats
						int numThreats = AppStateManager.getAntivirusThreatCount();
						if(numThreats > 0)
							isCritical = true;
						numThreats += AppStateManager.getPUAThreatCount(context); 
					
						if(numThreats > 0)
						{
							// An unchanged count sends nothing; a count that stays at 3 across
							// passes leaves the existing alert alone.
							if( numThreats != m_threatsFound )
							{
						        // activateAlert ignores an already-active alert, so the old one
						        // must be removed before the new count can go out. If the queue
						        // refuses removal, the activation below does nothing, yet
						        // m_threatsFound still takes the new count.
						        if ( (m_threatsFound > 0) && (BackgroundMobilePortalMessageQueueWorker.shouldDeactivateThreatAlert(context)) )
						        {
						        	//deactivate the current threat alert (if it exists) so a new one can be sent
						        	MobilePortalAlerts.deactivateThreatAlert(context, ALERT_THREATS_DETECTED);	
						        }
						        
						        JSONArray threatArray = new JSONArray();
						        // The count travels as a one-element string array in the
						        // additional parameters.
						        threatArray.put( String.valueOf(numThreats) );

								MobilePortalAlerts.activateAlert(context, ALERT_THREATS_DETECTED, String.format("%d threat(s) found on your device", numThreats), threatArray, isCritical);
								m_threatsFound = numThreats;
							}
						}
						else
						{
							// With no threats, m_threatsFound returns to 0 only when removal is
							// allowed; otherwise the next nonzero count is compared with the old
							// total.
							if ( BackgroundMobilePortalMessageQueueWorker.shouldDeactivateThreatAlert(context) )
							{
								MobilePortalAlerts.deactivateThreatAlert(context, ALERT_THREATS_DETECTED);
								m_threatsFound = numThreats;
							}
						}
					
						// These six types are cleared on every pass and never raised here.
						deactivateAlert(context, ALERT_INSTALL_SHIELD_DISABLED);
						deactivateAlert(context, ALERT_EXECUTION_SHIELD_DISABLED);					
						deactivateAlert(context, ALERT_FILE_SYSTEM_SHIELD_DISABLED);
						deactivateAlert(context, ALERT_SCAN_OUT_OF_DATE);
						deactivateAlert(context, ALERT_DEFS_OUT_OF_DATE);
						deactivateAlert(context, ALERT_DEF_UPDATES_DISABLED);
					
						if( ProtectionSettings.isSecureBrowsingEnabled(context) == false )
						{
							MobilePortalAlerts.activateAlert(context, ALERT_SECURE_BROWSING_DISABLED, "Secure Browsing disabled", null);
						}
						else
							MobilePortalAlerts.deactivateAlert(context, ALERT_SECURE_BROWSING_DISABLED);
						
						if( AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false) == false)
						{
							MobilePortalAlerts.activateAlert(context, ALERT_LDP_DISABLED, "Lost Device Protection disabled", null);							
						}
						else
							MobilePortalAlerts.deactivateAlert(context, ALERT_LDP_DISABLED);
					
						if(LicenseManager.isExpired(context))
						{
							// Expired-subscription alert, marked critical, is raised for builds
							// without forced trial, or for forced-trial builds upgraded in-app. A
							// forced-trial build without the upgrade falls to the trial-expired
							// check below.
							if( !BuildOptions.getBooleanBuildOption(context, "forceTrialVersion")
								||
								(BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") &&
								AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false)))
								
								activateAlert(context, ALERT_SUBSCRIPTION_EXPIRED, "The subscription has expired.", null, true);
							else 
								deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRED);
						}
						else
							deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRED);
					
						// Mirror condition of the one above: a forced-trial build without the
						// in-app upgrade, tested against the shutdown expiry instead.
						if (LicenseManager.isExpiredShutdown(context) && BuildOptions.getBooleanBuildOption(context, "forceTrialVersion")
							&& (!AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false)))
						{
							activateAlert(context, ALERT_TRIAL_EXPIRED, "The trial has expired.", null, true);
						}
						else
							deactivateAlert(context, ALERT_TRIAL_EXPIRED);
							
					
						if (AppStateManager.isLockScreenTurnedOff(context) == true)
						{
							activateAlert(context, ALERT_LOCK_SCREEN_UNSAFE, "Lockscreen in unsafe state.", null);
						}
						else
							deactivateAlert(context, ALERT_LOCK_SCREEN_UNSAFE);
					
						// Raised only when device administration is off and the user has not
						// chosen to ignore it; both preferences are read without an explicit
						// default.
						if (AppPreferences.getBooleanPreference(context, "PREF_DEVICE_ADMINISTRATION_ENABLED") == false
							&& AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IGNORED") == false)
						{
							activateAlert(context, ALERT_DEVICE_ADMIN_UNSAFE, "DeviceAdmin in unsafe state.", null);
						}
						else
							deactivateAlert(context, ALERT_DEVICE_ADMIN_UNSAFE);
								
						// Only paid-or-greater licenses get the USB, password and expiring checks;
						// lower licenses clear all of those alerts in the else branch.
						if( LicenseManager.isLicensePaidOrGreater(context) == true )
						{
							// The unknown-sources alert is cleared on both branches and never
							// raised by this pass.
							deactivateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED);
							// The shield-off and audit-failed USB alerts are never both active; a
							// disabled shield wins and clears the audit alert.
							if (AppStateManager.isShieldTurnedOff_Usbdbg(context) == true)
							{
								activateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED, "USB Debugging shield disabled", null);
								deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED); //shield deactivation has priority, deactivate audit
							}
							else
							{
								deactivateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED);
								if (AppStateManager.settingsAuditUsbdbgFailed(context) == true)
								{
									activateAlert(context, ALERT_USB_DEBUGGING_ENABLED, "Insecure option enabled: USB debugging", null);
								}
								else 
									deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED);
							}
						
							if (AppStateManager.isPwdProtectTurnedOff(context) == true)
							{
								MobilePortalAlerts.activateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED, "Uninstall Password Protection is disabled", null);
							}
							else
								MobilePortalAlerts.deactivateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED);;
						
								
							//expiring alert to show 30 days before
							if(LicenseManager.getDaysUntilExpire(context) <= 30 && 
									!LicenseManager.specialJapaneseDisti(context))
							{
								// Same build-option and upgrade rule as the expired alert, applied
								// within 30 days of expiry. Licenses for which
								// specialJapaneseDisti is true never get this alert.
								if( !BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") ||
									(BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") &&
									AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false)))

									activateAlert(context, ALERT_SUBSCRIPTION_EXPIRING, "The subscription is about to expire.", null);
								else
									deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRING);
							}
							else
								deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRING);
						}
						else
						{
							deactivateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED);
							deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED);
							deactivateAlert(context, ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED);
							deactivateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED);
							deactivateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED);
							deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRING);
						}					
					}	
				
    			}  //end - synchronized
    		}
        };
		
        // A new raw thread per call; the passes still run one at a time because of m_updateSync.
        Thread thread = new Thread(task);
        thread.start();        
	}

	
	/**
	 * Builds the add request from account credentials, device id, critical as 1 or 0, the current
	 * UTC date, the type id and the params. A JSONException is only logged, and whatever was built
	 * is queued anyway, possibly without "params". The alert object goes to the queue as well.
	 */
	private static void addAlert(Context context, MobilePortalAlert alert )
	{
		JSONObject obj = new JSONObject();
		JSONObject params = new JSONObject();
		
		try
		{
			//append form post value to body
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context) );
			params.put("alertCritical", alert.getAlertCritical() ? 1 : 0);
			params.put("alertDescription", alert.getDescription());
			params.put("alertDate", MobilePortal.getCurrentUtcDateString());
			params.put("alertTypeId", alert.getAlertTypeId());
			params.put("alertAdditionalParameters", alert.getAdditionalParams());
			obj.put("params", params);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "JSONException: " + e.getMessage(), e);
		}				

		//send it along
		BackgroundMobilePortalMessageQueueWorker.addAlert(context, MobilePortalMessage.MOBILE_PORTAL_ADD_ALERT_MSG, obj, alert);		
	}
	
	
	/**
	 * The remove request names the alert by its alertId as well as its type id. Like addAlert, it
	 * still queues the object if building it threw.
	 */
	private static void removeAlert(Context context, MobilePortalAlert alert)
	{
		JSONObject obj = new JSONObject();
		try
		{
			JSONObject params = new JSONObject();
			//append form post value to body
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("alertId", alert.getAlertId());
			params.put("alertTypeId", alert.getAlertTypeId());
			obj.put("params", params);			
		}
		catch (JSONException e)
		{
			Log.e(TAG, "removeAlert - JSONException: " + e.getMessage(), e);
		}			
		
		//send it along
		BackgroundMobilePortalMessageQueueWorker.removeAlert(context, MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALERT_MSG, obj, alert);		
	}
	
	/**
	 * Counterpart of activateAlert: only an active alert is cleared, saved and then removed
	 * remotely. Repeated calls send nothing.
	 */
	private static void deactivateAlert(Context context, int alertId)
	{
		m_context = context;
		
		if ( !checkArrayInitialized() )
			return;
		
		MobilePortalAlert alert = null;
		boolean deactivate = false;
		synchronized (m_sync)
		{
			alert = m_alerts.get(alertId);
		
			if (alert.getValue())
			{
				alert.setValue(false);
				saveAlertsToFile( context );
				deactivate = true;
				Log.i( String.format("Removing alert: %s - %d" , alert.getDescription(), alert.getAlertId()) );				
			}
		}		
		
		if ( deactivate )
			removeAlert(context, alert);
	}
	
	
	
	/**
	 * Unlike deactivateAlert, this waits for the alert to have an id before sending the removal.
	 * The local flag is cleared and saved before the wait, so an abandoned wait leaves the alert
	 * inactive locally with no remove request sent.
	 */
	private static void deactivateThreatAlert(Context context, int alertId)
	{
		m_context = context;
		
		//be sure our array is initialized
		if ( !checkArrayInitialized() )
			return;
		
		MobilePortalAlert alert = null;
		boolean deactivate = false;
		synchronized (m_sync)
		{
			alert = m_alerts.get(alertId);

			//only deactivate if currently active
			if (alert.getValue())
			{
				alert.setValue(false);
				saveAlertsToFile( context );
				deactivate = true;
			}
		}		
		
		if (deactivate)
		{
			//if we have no alert id, its not yet been sent to backend
			//therefore loop until our alert id has been determined
			//or we are no longer being asked to deactivate this threat
			while (alert.getAlertId() == -1)
			{
				try
				{
	                Thread.sleep(2000);
	                
	                if (!BackgroundMobilePortalMessageQueueWorker.shouldDeactivateThreatAlert(context))
	                {
	                	//no longer asked to deactivate this threat alert
	                	deactivate = false;
	                	break;
	                }
                	Log.i( "Waiting for alert id...");
				}    
				catch (InterruptedException e)
				{
	                e.printStackTrace();
	            }				
			}
			
			if (deactivate)
				Log.i( String.format("Removing alert: %s - %d" , alert.getDescription(), alert.getAlertId()) );			
		}		
		
		if ( deactivate )
			removeAlert(context, alert);
	}
	
	
	/**
	 * Reads the whole file, shaped as {"threats": n, "array": [...]}, where item i replaces slot
	 * i. A corrupt item keeps its default. Needs m_alerts already built. A missing file just
	 * returns false.
	 */
	private static boolean loadAlertsFromFile(Context context)
	{
		boolean success = false;
		FileInputStream fis;
		try
		{
			fis = context.openFileInput( "PortalAlerts" );
			byte[] array = new byte[fis.available()];
			fis.read(array);
			fis.close();
			String stringArray = new String(array);
			
			try
			{
				JSONObject obj = new JSONObject( stringArray );
				// Read before the array, so the total is replaced even if "array" is missing or
				// corrupt.
				m_threatsFound = obj.getInt("threats");
				JSONArray alerts;
				alerts = obj.getJSONArray("array");
				
				synchronized (m_sync)
				{					
					for (int i = 0; i < alerts.length(); i++)
					{
						try
						{
							JSONObject item;
							item = alerts.getJSONObject(i);						
	
							MobilePortalAlert alert = new MobilePortalAlert(i, false);
							alert.fromJSON(i, item);
							// Past ALERT_COUNT items this throws IndexOutOfBoundsException. That
							// exception is caught below, earlier slots stay loaded and the method
							// returns false.
							m_alerts.set(i, alert);		
						}
						catch (JSONException e)
						{
							Log.e(TAG, "Corrupt item found in alerts array", e);
						}
						
					}
					
					Log.d(TAG, "Loaded (" + alerts.length() + " alerts)");
					success = true;					
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				Log.w(TAG, "Index out of bounds", e);
			}			
			catch (JSONException e)
			{
				Log.e(TAG, "Corrupt alert found", e);
			}			
			
		}
		catch (FileNotFoundException e)
		{
			//this is okay
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException loading alerts array", e);
		}
		
		return success;
	}
	
	
	/**
	 * Uses m_context rather than its parameter, so an entry point must have set it first. Each
	 * call rewrites the entire table and threat total. The partial wake lock keeps the CPU awake
	 * during the write.
	 */
	public static void saveAlertsToFile(Context context)
	{
		if ( !checkArrayInitialized() )
			return;
		
	    PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobilePortalAlerts::Save");	    
    	w.acquire(WAKELOCK_TIMEOUT);	    
    	try
    	{    		
			JSONArray array = new JSONArray();
			int i;
			
			synchronized (m_sync)
			{			
				for (i = 0; i < m_alerts.size(); i++)
				{
					array.put( m_alerts.get(i).toJSON() );
				}
			}
			
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("threats", m_threatsFound);
				obj.put("array", array);				
			}
			catch (JSONException e)
			{
			}
			
			FileOutputStream fos;
			try
			{
				fos = m_context.openFileOutput("PortalAlerts", Context.MODE_PRIVATE);
				fos.write(obj.toString().getBytes());	
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "FileNotFoundException writing Alerts", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "IOException writing Alerts", e);
			}
    	}
	    finally
	    {
	        // Released in finally even when the write fails; otherwise the 30-second timeout ends
	        // it.
	        if (w != null && w.isHeld())
	        {
	            w.release();
	        }
	    }		
	}
	
	/**
	 * Same as the four-argument activateAlert but also sets the critical flag. That happens only
	 * on activation, so an already-active alert keeps its old flag.
	 */
	private static void activateAlert(Context context, int alertId, String description, JSONArray additionalParams, boolean critical )
	{
		m_context = context;
		
		if ( !checkArrayInitialized() )
			return;
		
		MobilePortalAlert alert = null;
		boolean activate = false;		
		synchronized (m_sync)
		{		
			alert = m_alerts.get(alertId);
		
			if (!alert.getValue())
			{
				activate = true;
				alert.setValue(true);
				alert.setDescription(description);
				alert.setAlertCritical(critical);
				
				alert.setAdditionalParams(additionalParams);
				saveAlertsToFile( context );
				Log.i( String.format("adding alert: %s" , alert.getDescription()) );				
			}			
		}
		
		if ( activate )
			addAlert( m_context, alert );
		
	}
	
	//allows only one alert update at a time
	private static final Object m_updateSync = new Object();
	
}
