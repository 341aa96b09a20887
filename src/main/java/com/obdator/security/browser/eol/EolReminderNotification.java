/*
 * Builds an end-of-life reminder notification that opens the supplied intent when tapped, and
 * registers the channel it posts to. The channel id is read from resources once in the constructor
 * and shared by both methods. buildNotification only returns a builder and does not post anything.
 * On Android O and later, the caller should create the channel before posting.
 */
package com.obdator.security.browser.eol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.app.Notification;

import com.obdator.security.browser.R;

public class EolReminderNotification
{
    private final Context mContext;
    private final Intent mIntent;

    private final String mChannelId;

    public EolReminderNotification(final Context context, final Intent intent)
    {
        mContext = context;
        mIntent = intent;
        mChannelId = context.getString(R.string.channel_id);
    }

    public Notification.Builder buildNotification()
    {

        // FLAG_IMMUTABLE stops the receiving app from changing the wrapped intent.
        final PendingIntent pendingIntent = PendingIntent
                .getActivity(mContext, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

        // Channel ids only exist from Android O, so older versions use the builder that takes no
        // channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(mContext, mChannelId) : new Notification.Builder(mContext);

        // Auto-cancel removes the notification when tapped, and non-ongoing lets the user swipe it
        // away.
        builder.setSmallIcon(R.drawable.ic_stat_notify_warn)
                .setContentTitle(mContext.getString(R.string.notification_title))
                .setContentText(mContext.getString(R.string.eol_action_required))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false);

        return builder;
    }

    public void createNotificationChannel()
    {
        // Before Android O this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String name = mContext.getString(R.string.channel_name);
            final String description = mContext.getString(R.string.channel_description);

            int importance = NotificationManager.IMPORTANCE_HIGH;

            final NotificationChannel channel = new NotificationChannel(mChannelId, name, importance);
            channel.setDescription(description);

            final NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
        }
    }
}
