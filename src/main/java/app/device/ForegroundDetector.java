/*
 * Checks once per process whether the activity manager lists any running process whose uid differs
 * from this app's. The answer is cached in a static field, so later calls skip the query.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ForegroundDetector {
    private static Boolean foreground;

    public static boolean hasForeignProcess(Context context) {
        // A null Boolean means the check has not run yet. The field is set to false before
        // querying, so a null service or null list also caches false.
        if (foreground == null) {
            foreground = false;

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> foregroundProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
            if (foregroundProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo foregroundProcess : foregroundProcesses) {
                    // The first process owned by another uid settles the result as true.
                    if (context.getApplicationInfo().uid != foregroundProcess.uid) {
                        foreground = true;
                        break;
                    }
                }
            }
        }
        return foreground;
    }
}
