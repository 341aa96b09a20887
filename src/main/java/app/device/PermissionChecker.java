/*
 * Null and empty checks for strings and byte arrays, a regular-file existence test, and Android
 * version and usage-stats app-op checks. needsPermissionCheck and needsAppOpsCheck each need a
 * minimum SDK level and a false result from ForegroundDetector, and they share its cached answer.
 */
package app.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import java.io.File;

public final class PermissionChecker {

    public static boolean isEmptyBytes(byte[] input) {
        return input == null || input.length == 0;
    }

    public static boolean isExistingFile(String fileName) {
        if (isNullOrEmpty(fileName)) return false;

        File file = new File(fileName);
        // exists() alone would also accept directories; isFile() limits the result to regular
        // files.
        return (file.exists() && file.isFile());
    }

    public static boolean needsPermissionCheck(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !ForegroundDetector.hasForeignProcess(context);
    }

    public static boolean isNotEmpty(String str) { return !isNullOrEmpty(str); }

    public static boolean isNullOrEmpty(String str) { return str == null || str.length() < 1; }

    public static boolean needsAppOpsCheck(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && !ForegroundDetector.hasForeignProcess(context);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            boolean hasAppOpsPermission = false;
            if (appOps != null) {
                // checkOpNoThrow reports a mode instead of throwing. Only MODE_ALLOWED counts, so
                // every other mode gives false.
                hasAppOpsPermission = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            }
            return hasAppOpsPermission;
        } else {
            // Below API 22 (LOLLIPOP_MR1) the usage-stats op is not queried and the answer is
            // always false.
            return false;
        }
    }
}
