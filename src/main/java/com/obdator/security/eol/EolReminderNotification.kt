/*
 * Builds the warning notification that opens the given intent as an activity when tapped, and
 * registers the channel it posts to on Android 8.0 and later. Both methods use the same channel
 * id, so on those versions the channel must exist before the built notification is posted.
 */
package com.obdator.security.eol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obdator.security.R

class EolReminderNotification(val context: Context, val intent: Intent) {

    fun buildNotification(): Notification.Builder {

        // With request code 0, a later call with an equal intent gets back the same PendingIntent;
        // FLAG_IMMUTABLE stops the sender from changing its contents.
        val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // The constructor that takes a channel exists only from API 26 on; older versions use the
        // one without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, "com.obdator.av") else Notification.Builder(context)

        builder.setSmallIcon(R.drawable.ic_stat_notify_warn)
            .setColor(COLOR_WARN)
        builder.setContentTitle(context.getString(R.string.app_icon_title))
            .setContentText(context.getString(R.string.eol_action_required))
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true)
        builder.setContentIntent(pi)
        // Priority matters only below API 26; newer versions use the importance of the channel
        // instead.
        builder.setPriority(Notification.PRIORITY_DEFAULT)
        return builder
    }

    /**
     * Create the NotificationChannel required for API 26+
     */
    fun createNotificationChannel() {
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.channel_name)
            val channelDescription = context.getString(R.string.channel_description)
            // The importance is fixed when the channel is first created; on later calls the
            // existing channel keeps its settings.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("com.obdator.av", channelName, importance).apply {
                description = channelDescription
            }
            // Register the channel with the system
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is allowed, so this can run before every
            // post.
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        const val COLOR_WARN = 0xFFB81D
    }
}
