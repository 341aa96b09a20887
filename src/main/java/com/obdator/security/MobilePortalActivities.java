package com.obdator.security;

import android.content.Context;

import com.obdator.engine.scan.DefinitionCategoryEnum;
import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each build one activity record and hand it to addActivity, which queues it
 * for the mobile portal. Every record carries the type ID below plus a positional parameter array.
 */
public class MobilePortalActivities {
    public static final int ACTIVITY_SCAN_COMPLETED = 1; // Reports the completion of a system scan
    public static final int ACTIVITY_THREAT_QUARANTINED = 2; // Reports that a threat has been quarantined
    public static final int ACTIVITY_FILE_SYSTEM_SHIELD_DETECTION = 4; // Reports that a threat has been detected by the file system shield
    public static final int ACTIVITY_THREAT_IGNORED = 7; // Reports that a threat has been ignored
    public static final int ACTIVITY_WEBSITE_BLOCKED = 13; // Reports that WSB has blocked a URL
    public static final int ACTIVITY_LDP_LOCK_RECEIVED = 17; // Reports the receipt of an LDP Lock command
    public static final int ACTIVITY_LDP_SCREAM_RECEIVED = 18; // Reports the receipt of an LDP Scream command
    public static final int ACTIVITY_LDP_LOCATE_RECEIVED = 19; // Reports the receipt of an LDP Locate command
    public static final int ACTIVITY_LDP_WIPE_RECEIVED = 20; // Reports the receipt of an LDP Wipe command

    /**
     * These IDs are sent verbatim as activityTypeId and are not contiguous, so changing a value
     * changes which activity the portal records.
     */
    public static final int ACTIVITY_SCAN_DETECTION = 16; // Reports that a threat has been detected by a scan
    public static final int ACTIVITY_SIM_LOCK_ENGAGED = 12;

    // No instances allowed
    private MobilePortalActivities() {
    }

    // Adds an activity record that can be sent to the mobile portal.
    private static void addActivity( final Context context, int activityTypeId, final JSONArray activityParameters ) {
        // Stamps the activity with the current time; use the four-argument overload to supply
        // another date.
        addActivity( context, activityTypeId, activityParameters, new Date() );
    }

    /**
     * @param context
     * @param fileName
     * @param threatType
     */
    public static void fileSystemShieldDetectionActivity( final Context context, final String fileName, DefinitionCategoryEnum threatType ) {
        // PUAAdSDK is never reported as itself; the portal receives PUA's category number instead.
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }
        JSONArray params = new JSONArray();
        params.put( fileName );
        // The category is sent as ordinal + 1, so the first enum constant goes out as 1.
        // Reordering or inserting enum constants changes every reported number.
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_FILE_SYSTEM_SHIELD_DETECTION, params );
    }

    /**
     * Reports the receipt of an LDP Locate command
     *
     * @param context
     * @param activityTypeParam
     */
    public static void ldpLocateReceived( Context context, String activityTypeParam ) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put( activityTypeParam );
        addActivity( context, ACTIVITY_LDP_LOCATE_RECEIVED, jsonArray );
    }

    /**
     * Reports the receipt of an LDP Lock command
     *
     * @param context
     * @param paramValue
     */
    public static void ldpLockReceived( final Context context, final String paramValue ) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put( paramValue );
        addActivity( context, ACTIVITY_LDP_LOCK_RECEIVED, jsonArray );
    }

    /**
     * Reports the receipt of an LDP Scream command
     *
     * @param context
     * @param paramValue
     */
    public static void ldpScreamReceived( final Context context, final String paramValue ) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put( paramValue );
        addActivity( context, ACTIVITY_LDP_SCREAM_RECEIVED, jsonArray );

    }

    /**
     * Reports the receipt of an LDP Wipe command
     *
     * @param context
     * @param activityTypeParam
     */
    public static void ldpWipeReceived( final Context context, final String activityTypeParam ) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put( activityTypeParam );
        addActivity( context, ACTIVITY_LDP_WIPE_RECEIVED, jsonArray );
    }

    /**
     * Reports the completion of a system scan
     *
     * @param context
     * @param date
     * @param threatsFound
     * @param numScanned
     * @param userScanCount
     */
    public static void scanCompletedActivity( Context context, Date date, Integer threatsFound, Integer numScanned, Integer userScanCount ) {
        JSONArray params = new JSONArray();
        // All three counts must be non-null, because toString() on null throws. They are sent as
        // strings, while categories are sent as ints.
        params.put( threatsFound.toString() );
        params.put( numScanned.toString() );
        params.put( userScanCount.toString() );

        // Uses the caller's date rather than the current time.
        addActivity( context, ACTIVITY_SCAN_COMPLETED, params, date );
    }

    /**
     * @param context
     * @param fileName
     * @param threatType
     */
    public static void scanDetectionActivity( final Context context, final String fileName, final String threatPath, DefinitionCategoryEnum threatType ) {
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }

        JSONArray params = new JSONArray();
        // A null name or path becomes "unknown", so a missing path gives e.g. "app.apk (unknown)".
        String detectionName = null != fileName ? fileName : "unknown";
        String detectionPath = null != threatPath ? threatPath : "unknown";
        detectionName = String.format( "%s (%s)", detectionName, detectionPath );
        params.put( detectionName );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_SCAN_DETECTION, params );
    }

    /**
     *
     * @param context
     */
    public static void simLockEngaged( final Context context ) {
        // This activity carries no parameters, but an empty array is still sent.
        addActivity( context, ACTIVITY_SIM_LOCK_ENGAGED, new JSONArray() );
    }

    /**
     * Maps the threat category but reports nothing.
     *
     * @param context
     * @param threatType Threat category
     */
    public static void threatIgnoredActivity( final Context context, DefinitionCategoryEnum threatType ) {
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }
    }

    /**
     * Reports a threat has been ignored.
     *
     * @param context
     * @param name Name of threat.
     * @param threatPath
     * @param threatType Threat category
     */
    public static void threatIgnoredActivity( final Context context, // Application activity object
            final String name, // Name of threat
            final String threatPath, // Path to threat
            DefinitionCategoryEnum threatType ) { // Threat category
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }

        // Create parameters array
        JSONArray params = new JSONArray();
        // Unlike scanDetectionActivity, null is not replaced here; String.format renders it as
        // "null (null)".
        params.put( String.format( "%s (%s)", name, threatPath ) );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_THREAT_IGNORED, params );
    }

    /**
     * Reports that a threat has been quarantined.
     *
     * @param context
     * @param name Name of threat.
     * @param threatPath
     * @param threatType Threat category
     */
    public static void threatQuarantinedActivity( final Context context, // Application activity object
            final String name, // Name of threat
            final String threatPath, // Path to threat
            DefinitionCategoryEnum threatType ) { // Threat category
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }

        // Create parameters array
        JSONArray params = new JSONArray();
        params.put( String.format( "%s (%s)", name, threatPath ) );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_THREAT_QUARANTINED, params );
    }

    /**
     * @param context
     * @param urlString Blocked URL
     */
    public static void websiteBlocked( final Context context, final String urlString ) {
        JSONArray params = new JSONArray();
        params.put( urlString );

        addActivity( context, ACTIVITY_WEBSITE_BLOCKED, params );
    }

    // Adds an activity record that can be sent to the mobile portal.
    private static void addActivity( final Context context, // Application context
            int activityTypeId, // Activity type, on web portal this ID has a text description
            final JSONArray params, // Parameter list, for each type of activity these are unique to the activity's type on web portal
            final Date date ) { // Date this activity occurred

        JSONObject msgBody = new JSONObject();
        JSONObject msg = new JSONObject();
        //only add activity items when user has enrolled in the account

        String email = LicenseManager.getAccountUserName( context );
        String passwordHash = LicenseManager.getPasswordHash( context );
        // Nothing is queued until both account values are non-null and non-empty. The activity is
        // dropped, not deferred.
        if ( email == null || passwordHash == null || email.equalsIgnoreCase( "" ) || passwordHash.equalsIgnoreCase( "" ) ) {
            Log.d( "Skipped activity update, account not configured." );
            return;
        }
        try {
            msg.put( "email", email );
            msg.put( "passwordHash", passwordHash );
            msg.put( "uniqueDeviceId", LicenseManager.getUniqueDeviceId( context ) );
            msg.put( "installedProductCode", MobilePortal.ANDROID_PRODUCT_CODE );
            msg.put( "activityDate", MobilePortal.dateToUtcString( date ) );
            msg.put( "activityTypeId", activityTypeId );
            // For the LDP portal param, the stored command data is appended
            if ( params.toString().equals( "[\"activity_ldp_param_portal\"]" ) ) {
                params.put( AppPreferences.getStringPreference( context, "PREF_COMMAND_DATA" ) );
            }

            // This must come after the append above so the extra element is included.
            msg.put( "activityAdditionalParameters", params );
            msgBody.put( "params", msg );
        } catch ( JSONException e ) {
            // The message is still queued below, holding whatever fields were set before the
            // exception.
            Log.e( "addActivity - JSONException: ", e );
        }
        // Add the message to the queue.
        BackgroundMobilePortalMessageQueueWorker.addMessage( context, MobilePortalMessage.MOBILE_PORTAL_ACTIVITY_MSG, msgBody );
    }

    /**
     * @param context
     * @param fileName
     * @param threatType
     */
    public static void scanDetectionActivity( final Context context, final String fileName, DefinitionCategoryEnum threatType ) {
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }
        JSONArray params = new JSONArray();
        params.put( fileName );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_SCAN_DETECTION, params );
    }

    /**
     * Reports that a threat has been quarantined.
     *
     * @param context
     * @param name Name of threat.
     * @param threatType Threat category
     */
    public static void threatQuarantinedActivity( final Context context, final String name, DefinitionCategoryEnum threatType ) {
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }
        JSONArray params = new JSONArray();
        params.put( name );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_THREAT_QUARANTINED, params );
    }

    /**
     * Reports a threat has been ignored.
     *
     * @param context
     * @param name Name of threat.
     * @param threatType Threat category
     */
    private static void threatIgnoredActivity( final Context context, final String name, DefinitionCategoryEnum threatType ) {
        if ( threatType == DefinitionCategoryEnum.PUAAdSDK ) {
            threatType = DefinitionCategoryEnum.PUA;
        }
        JSONArray params = new JSONArray();
        params.put( name );
        params.put( threatType.ordinal() + 1 );

        addActivity( context, ACTIVITY_THREAT_IGNORED, params );
    }

}
