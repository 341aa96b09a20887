package com.obdator.security.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.obdator.security.DeviceAdminHelper;
import com.obdator.security.MainActivity;
import com.obdator.security.PhoneUtils;
import com.obdator.security.authentication.LoginFailurePolicyIntf;
import com.obdator.security.persistence.LoginPersistenceIntf;
import com.obdator.security.persistence.PersistenceManager;
import com.obdator.security.util.ApplicationUsageIntf;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The lock-screen component as a caller uses it: it hands in its persistence and its own pieces
 * (DeviceAdminHelper as the device-admin lock, PhoneUtils as the phone) and a failure policy, then
 * starts LockDownActivity while its lock state says "locked". Run: mvn -B test -Dtest='LockScreen*'
 */
public class LockScreenExample {

    /** the stored login state: each setX keeps its value for getX (a real caller keeps it in preferences) */
    static final Map<String, Object> stored = new HashMap<>();
    static long resetIntervalSeconds = 0;

    static void install(Context context) {
        stored.clear();
        stored.put("MinimumLength", 4);
        stored.put("MaximumFailedPasswords", 3);
        PersistenceManager.init((LoginPersistenceIntf) Proxy.newProxyInstance(LoginPersistenceIntf.class.getClassLoader(),
                new Class<?>[]{LoginPersistenceIntf.class}, (proxy, method, args) -> {
                    String name = method.getName().substring(3);
                    if (args != null) return stored.put(name, args[0]) == null ? null : null;
                    Object value = stored.get(name);
                    Class<?> type = method.getReturnType();
                    return value != null || !type.isPrimitive() ? value : type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
                }));
        LockStateIntf lockState = new LockStateIntf() {
            public boolean allowUnlock(Context c) { return true; }
            public void lockDownSatisfied(Context c) { locked(c, false); }
            public String getSmsLockMessage(Context c) { return "Found this phone? Call 555 0100"; }
            public String getSmsLockMessage(Context c, String pref) { return null; }
            public void showOSLock(Context c) { }
            public boolean continueToLockDown(Context c, String appName) { return true; }
            public void checkAndResetLockdownFlag(Context c) { }
            public boolean shouldLockDown(Context c) { return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("example_locked", false); }
        };
        DeviceAdminLockIntf deviceAdminLock = new DeviceAdminLockIntf() {
            public void lockDevice(Context c) { c.startActivity(new Intent(c, LockDownActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            public boolean isDeviceSecurelyLocked(Context c) { return false; }
            public boolean deviceSupportsAlternateCredentials() { return true; }
            public boolean deviceCanBeSecurelyLocked(Context c) { return DeviceAdminHelper.isDeviceSecure(c); }
            public void wipeDevice(Context c) { DeviceAdminHelper.wipe(c); }
        };
        // unlock and shutdown events: re-lock or close the lock screen
        IntentFilter events = new IntentFilter(Intent.ACTION_USER_PRESENT);
        events.addAction(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(new ScreenReceiver(lockState, deviceAdminLock), events);
        LockDownActivity.init(MainActivity.class, lockState, deviceAdminLock, new ApplicationUsageIntf() {
            public boolean lockDownEnabled(Context c) { return true; }
            public boolean validateMasterPassword(Context c, String password) { return "master1".equals(password); }
        }, PhoneUtils::isDeviceTelephonyEnabled, new LoginFailurePolicyIntf() {
            public boolean allowAuthenticateWithMasterPassword(Context c) { return false; }
            public boolean allowLockDevice(Context c) { return false; }
            public boolean allowWipeDevice(Context c) { return false; }
            public long getResetInterval(Context c) { return resetIntervalSeconds; }
        });
    }

    static void locked(Context context, boolean locked) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("example_locked", locked).commit();
    }
}
