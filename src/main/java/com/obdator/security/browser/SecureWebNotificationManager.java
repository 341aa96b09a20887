/*
 * Posts, replaces and cancels status-bar notifications that open the browser's main activity
 * unless another intent is given. Callers either let setNotification pick the next id from a
 * shared counter or pass their own id, and keep the returned id so they can later pass it to
 * clearNotification. The static methods that touch the counter are synchronized on the class, so
 * concurrent callers never get the same generated id.
 */
package com.obdator.security.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.app.NotificationChannel;
import android.os.Build;

import com.obdator.security.Log;

public class SecureWebNotificationManager
{
    /**
     * Last generated notification id. The first generated id is 5, and ids at or below 4 are not
     * generated until the counter overflows.
     */
    private static int m_currentMessageNotificationRef = 4;
    
    private SecureWebNotificationManager()
    {
        
    }
    
    public synchronized static void clearNotification(Context context, int notificationId)
    {
        final NotificationManager mgr= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(notificationId);        
    }
    
    /**
     * Unlike setNotification, this logs any exception thrown by notify instead of passing it to
     * the caller.
     */
    public static void safeNotify(final NotificationManager mgr, final int notificationId, final Notification notification)
    {
        try
        {
            mgr.notify(notificationId, notification);
        }
        catch(Exception e)
        {
            Log.e("Notification failed with an exception", e);
        }
    }
    
    public synchronized static int setNotification(final Context context, final int iconId, final String subject, final String body, final Intent intent)
    {
        // Example: after 5, 6 comes next. At Integer.MAX_VALUE the increment wraps negative, the
        // check below resets the counter to 3, and 3 is returned.
        m_currentMessageNotificationRef += 1;
        
        if (m_currentMessageNotificationRef < 0)
        {
            m_currentMessageNotificationRef = 3;
        }

        return setNotification(context, iconId, subject, body, false, intent, m_currentMessageNotificationRef);        
    }
    /**
     * Posting again with an existing notificationRef replaces that notification, because the
     * manager keys notifications by id.
     */
    public synchronized static int setNotification(final Context context, final int iconId, final String subject, final String body, final boolean isOngoing, final Intent intent, int notificationRef)
    {
        final NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = intent;
        if (notificationIntent == null)
        {
            // With no intent given, tapping the notification opens the main browser activity.
            notificationIntent = new Intent(context, ActivitySecureWebMain.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        final PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationRef, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O a notification needs a channel. Creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mgr.createNotificationChannel(new NotificationChannel("com.obdator.av", context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "com.obdator.av") : new Notification.Builder(context);

        notificationBuilder.setOngoing(isOngoing);
        notificationBuilder.setContentTitle(subject);
        // The notification stays after it is tapped; only clearNotification or the user dismissing
        // it removes it.
        notificationBuilder.setAutoCancel(false);

        notificationBuilder.setContentText(body);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(iconId);

        notificationBuilder.build();

        mgr.notify(notificationRef, notificationBuilder.build());

        return notificationRef;
    }
}
