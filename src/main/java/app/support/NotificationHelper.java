package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public final class NotificationHelper {
    public static Notification buildNotification(Context context, int icon, CharSequence title, long timestamp, CharSequence text, CharSequence subText, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan1 = new NotificationChannel("com.obdator.av", "Shieldline", 2);
            ((NotificationManager) context.getSystemService("notification")).createNotificationChannel(chan1);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.obdator.av").n(icon).p(title).q(timestamp);
        if (text != null) {
            builder.i(text);
        }
        if (subText != null) {
            builder.h(subText);
        }
        builder.g(pendingIntent);
        return builder.a();
    }
}
