/*
 * Builds, but does not post, a notification with a title, timestamp, optional text and sub-text,
 * and a tap intent. On Android 8.0 and later, where a channel is required, it first creates a
 * low-importance channel.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {
    public static Notification buildNotification(Context context, int icon, CharSequence title, long timestamp, CharSequence text, CharSequence subText, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            NotificationChannel channel = new NotificationChannel("com.obdator.av", "Shieldline", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "com.obdator.av") : new Notification.Builder(context)).setSmallIcon(icon).setContentTitle(title).setWhen(timestamp);
        // Null text or sub-text is skipped so the builder keeps its default for that field.
        if (text != null) {
            builder.setContentText(text);
        }
        if (subText != null) {
            builder.setSubText(subText);
        }
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }
}
