package com.obdator.security.eol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obdator.security.AppPreferences;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Decides whether an EOL reminder is due, from one stored timestamp and two one-shot preference
 * flags.
 */
public class UpgradeNotifyCoordinator {

    private static final String WMS_PACKAGE_ID = "com.obdator.wms";
    private static final int   SEVEN_DAYS = 7;
    private static final int  FOURTEEN_DAYS = 14;
    Context context;

    public UpgradeNotifyCoordinator(Context context) {
        super();
        this.context = context;
    }

    /**
     * True once now is at or past the base time plus the given days, e.g. a base of 0 ms plus 7
     * days gives 604,800,000 ms. When true it also sets the given flag, so each reminder fires
     * only once.
     */
    private boolean checkForEolNotificationReminder(Date now, Date timeInitialEolNotificaton, String prefSevenDayNotified, long days) {
        Date futureDate = new Date(timeInitialEolNotificaton.getTime()
                + TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS));
        boolean result = now.getTime() >= futureDate.getTime();
        if (result) {
            AppPreferences.setBooleanPreference(context, prefSevenDayNotified, true);
        }
        return result;
    }

    private boolean checkWmsInstallation() {
        boolean wmsInstalled = false;
        try {
            // the provided Context can be that of this app, for checking if another app is installed.
            final PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(WMS_PACKAGE_ID, 0);
            wmsInstalled = true;
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package or application id are invalid, this exception is
            // thrown
            wmsInstalled = false;
        }
        return wmsInstalled;
    }

    /**
     * @return The time when the EOL notification was last set
     */
    public long getLastTimeEolNotified() {
        return AppPreferences.getLongPreference(context, "PREF_LAST_TIME_EOL_NOTIFIED", 0L);
    }

    /**
     * Checks whether an EOL reminder is due, 7 days and then 14 days after the last EOL notification,
     * unless the WMS app is installed.
     *
     * @return true if reminder is required, otherwise false
     */
    public boolean needsEolReminder() {
        // If nothing has been stored yet, the default 0L puts the base at the epoch, so both
        // reminders count as due at once.
        Date timeInitialEolNotificaton = new Date(getLastTimeEolNotified());        
        Date now = new Date(System.currentTimeMillis());
        
        boolean sevenDayNotified = AppPreferences.getBooleanPreference(context,
                "PREF_SEVEN_DAY_EOL_NOTIFIED");
        boolean fourteenDayNotified = AppPreferences.getBooleanPreference(context,
                "PREF_FOURTEEN_DAY_EOL_NOTIFIED");
        
        boolean isWmsInstalled = checkWmsInstallation();
        // While WMS is installed no reminder is ever due and neither flag changes.
        if (!isWmsInstalled) {
            // The seven-day check runs first, and the fourteen-day check only runs once its flag
            // is set, so each call yields at most one reminder. If fourteen days have passed with
            // neither reminder sent, one call returns the seven-day reminder and the next call
            // returns the fourteen-day one.
            if (!sevenDayNotified) {
                return checkForEolNotificationReminder(now, timeInitialEolNotificaton, "PREF_SEVEN_DAY_EOL_NOTIFIED", SEVEN_DAYS);
            }
            if (!fourteenDayNotified) {
                return checkForEolNotificationReminder(now, timeInitialEolNotificaton, "PREF_FOURTEEN_DAY_EOL_NOTIFIED", FOURTEEN_DAYS);
            }
        }
        return false;
    }

    /**
     * Set the time initialEolNotification
     *
     * @param millis the time initialEolNotification in milliseconds format
     */
    public void setDateForEolReminder(long millis) {
        AppPreferences.setLongPreference(context, "PREF_LAST_TIME_EOL_NOTIFIED", millis);
    }

}
