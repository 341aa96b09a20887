/*
 * Reports whether an accessibility service belonging to the calling app is currently enabled, by
 * scanning the system's list of enabled services.
 */
package app.monitor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityChecker {
    public static boolean isAccessibilityServiceEnabled(Context context) {
        List<AccessibilityServiceInfo> enabledServices;
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the match
            // below is not limited to one kind of service.
            enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        } else {
            enabledServices = null;
        }
        if (enabledServices != null) {
            for (AccessibilityServiceInfo enabledService : enabledServices) {
                // Service ids have the form package/class; either the short class name or the
                // fully qualified class name under this app's package counts as a match, and the
                // first hit ends the scan.
                if (enabledService.getId().contains(context.getPackageName() + "/WrAccessibilityService") || enabledService.getId().contains(context.getPackageName() + "/com.obdator.engine.accessibilitylib.WrAccessibilityService")) {
                    return true;
                }
            }
        }
        // Reached when the manager or the list is null, the list is empty, or no id matched.
        return false;
    }
}
