package com.obdator.security.browser.eol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;
import com.obdator.security.browser.SecureWebNotificationManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UpgradeNotifyCoordinator
{
    private static final String WMS_PACKAGE_ID = "com.obdator.wms";
    private static final int SEVEN_DAYS = 7;
    private static final int FOURTEEN_DAYS = 14;
    Context context;
    public static final String TRIAL_30_PACKAGE_ID = "com.obdator.security.trial30";

    public UpgradeNotifyCoordinator(Context context) {
        this.context = context;
    }

    /**
     * Returns the last time the user has been notified of end-of-life.
     *
     * @return SharedPreference value of PREF_LAST_TIME_EOL_NOTIFIED
     */
    public long getLastTimeEolNotified()
    {
        // 0 means no start time has been recorded yet. UpgradeHome relies on this to seed the
        // start time.
        return AppPreferencesSecureWeb.getLongPreference(context, "PREF_LAST_TIME_EOL_NOTIFIED", 0);
    }

    /**
     * Compares the current date with the date we set for eol reminder.
     *
     * @return true if a reminder needs to be sent
     */
    public boolean needsEolReminder()
    {
        final Date lastNotifiedDate = new Date(getLastTimeEolNotified());
        final Date currentDate = new Date(System.currentTimeMillis());
        final boolean hasSentSevenDayNotification = AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_SEVEN_DAY_EOL_NOTIFIED");
        final boolean hasSentFourteenDayNotification = AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_FOURTEEN_DAY_EOL_NOTIFIED");

        // Reminders are due only while the WMS package is absent. Both intervals count from the
        // single stored start time, and only one reminder can be due per call. From day 0: a check
        // on day 8 gives the 7-day reminder, and the 14-day one is due from day 14.
        if (!checkWebrootPackageInstalled(WMS_PACKAGE_ID)) //check if WMS is installed or not, if not installed:
            //if the user has not received any of the first 2 notifs, send them the 7 day notification
        {
            // Once both flags are set this always returns false.
            if (!hasSentSevenDayNotification)
            {
                return checkForEolNotificationReminder(currentDate, lastNotifiedDate, "PREF_SEVEN_DAY_EOL_NOTIFIED", SEVEN_DAYS);
            }
            else if (!hasSentFourteenDayNotification)  //if user has received 7 day notif but hasn't received 14 day
            {
                return checkForEolNotificationReminder(currentDate, lastNotifiedDate, "PREF_FOURTEEN_DAY_EOL_NOTIFIED", FOURTEEN_DAYS);
            }
        }

        return false; //don't need a reminder
    }

    /**
     * Checks if a package is installed.
     *
     * @param packageId Id of the package
     * @return true or false depending on if package is installed or not
     */
    public boolean checkWebrootPackageInstalled(final String packageId)
    {
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            final PackageInfo info = packageManager.getPackageInfo(packageId, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            return false;
        }
    }

    /**
     * This will use the time last notified (LastTimeEolNotified + Days to check for),
     * and in addition, use the provided preference to check if the reminder for that timeframe still needs to be sent.
     *
     * @param currentDate                  the current date
     * @param lastTimeNotified             the date when last notified
     * @param sharedPreferenceToChange     name of shared preference, either 7 or 14 day notification
     * @param daysToCheckForBeforeReminder days to check for before we need to send a reminder
     * @return true if a reminder needs to be sent
     */
    private boolean checkForEolNotificationReminder(final Date currentDate,
                                                    final Date lastTimeNotified,
                                                    final String sharedPreferenceToChange,
                                                    final long daysToCheckForBeforeReminder)
    {
        // 7 days is 604,800,000 ms and 14 days is 1,209,600,000 ms.
        final long days = TimeUnit.MILLISECONDS.convert(daysToCheckForBeforeReminder, TimeUnit.DAYS);
        boolean needsNotification = (currentDate.getTime() >= lastTimeNotified.getTime() + days);
        // The sent flag is written here as a side effect, so a caller that gets true must send the
        // reminder or it is lost.
        if (needsNotification)  //if needs notification, set the preference to true and return true otherwise just return false
        {
            AppPreferencesSecureWeb.setBooleanPreference(context, sharedPreferenceToChange, true);
        }
        return needsNotification;
    }

    /**
     * Sets the date the user was last notified of end of life
     *
     * @param datelastNotifiedEol the date when we are setting PREF_LAST_TIME_EOL_NOTIFIED to
     */
    public void setDateForEolReminder(long datelastNotifiedEol)
    {
        AppPreferencesSecureWeb.setLongPreference(context, "PREF_LAST_TIME_EOL_NOTIFIED", datelastNotifiedEol);
    }

    /**
     * Creates the notification channel and sends an ongoing notification
     * that opens the given intent.
     *
     * @param context the java context
     * @param intent  the intent for pending intent
     */
    public void sendOngoingNotification(Context context, final Intent intent)
    {
        // Uses the context parameter, which shadows the field.
        final String name = context.getString(R.string.channel_name);
        final String description = context.getString(R.string.channel_description);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "com.obdator.av" channel must exist on API 26+ before the builder below posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.obdator.av", name, importance);
            channel.setDescription(description);
            manager.createNotificationChannel(channel);
        }
        Notification notification = null;
        final int smallIconId = R.drawable.ic_stat_notify_warn;
        final int APP_AV_NOTIFICATION_ID = 556;
        int titleId = R.string.notification_title;
        int contentId = R.string.notification_message;
        final int notificationId = SecureWebNotificationManager.setNotification(context, smallIconId, context.getString(titleId), context.getString(contentId),
                false, intent, APP_AV_NOTIFICATION_ID);
        // Request code 0 and an immutable intent. The same intent is also handed to
        // setNotification above.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "com.obdator.av")
                : new Notification.Builder(context);

        builder.setSmallIcon(smallIconId)
                .setContentTitle(context.getString(titleId))
                .setContentText(context.getString(contentId))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true);

        notification = builder.build();
        // Posted under the id that setNotification returned.
        SecureWebNotificationManager.safeNotify(manager, notificationId, notification);
    }


}
