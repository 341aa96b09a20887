/*
 * Holds static helpers for three jobs: identifying the device, handling phone numbers through
 * libphonenumber, and a background SIM watch that locks the device when the SIM serial is not one
 * already stored. checkSimCard runs on its own thread under a partial wake lock and polls the
 * telephony service until the SIM state and serial settle. It then compares the serial with the
 * comma-separated list in PREF_LOST_DEVICE_SIMCARD_SN and sets or clears the lockdown preferences.
 * Two static flags link the rest of the class to that thread: mIsSimCheckRunning, which
 * recheckSimForPermissionGranted and the callback form of isSimLockCapabilityEnabled read, and
 * mIsDeviceSimCapable, which gates the lock logic. The normalize and validity helpers parse with a
 * region taken from the SIM country or, failing that, the default locale.
 */
package com.obdator.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Date;
import java.util.Locale;

public final class PhoneUtils {
    private static final String TAG = "WebrootSecurity";
    /**
     * Only the checkSimCard worker sets this: false when the SIM serial is still empty, true when
     * a serial is read or null. It stays false until a check succeeds, and it gates both
     * isSimLockCapabilityEnabled and recheckSimForPermissionGranted.
     */
    private static Boolean mIsDeviceSimCapable = false;
    /**
     * True from the start of the checkSimCard worker until its finally block, so other callers can
     * skip starting a second check or wait for the result.
     */
    private static boolean mIsSimCheckRunning = false;
    /**
     * The wake lock releases itself after 30 seconds if the worker has not released it earlier.
     */
    private static final long WAKELOCK_TIMEOUT = 30 * 1000L;

    private PhoneUtils() {

    }


    /**
     * Case-insensitive comparison of the build manufacturer against one fixed name.
     */
    static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    /**
     * Returns true for every device except generation 1, including unmatched devices, where
     * getKindleFireGen gives -1.
     */
    static boolean isUsbDbgControlled() {
        return getKindleFireGen() != 1;
    }

    /**
     * True only below API 26.
     */
    static boolean isUnkwnSrcControlled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    // Returns the Kindle Fire generation (1 to 5) for known Amazon models, -1 otherwise
    static int getKindleFireGen() {

        // Models are compared case-insensitively against fixed tables, and only after the
        // manufacturer check passes; a matching manufacturer with an unlisted model still falls
        // through to -1.
        if (isAmazonDevice()) {
            String model = Build.MODEL;

            if (model.equalsIgnoreCase("Kindle Fire")) {
                return 1;
            } else if (model.equalsIgnoreCase("KFOT") || model.equalsIgnoreCase("KFTT")
                    || model.equalsIgnoreCase("KFJWI") || model.equalsIgnoreCase("KFJWA")) {
                return 2;
            } else if (model.equalsIgnoreCase("KFSOWI") || model.equalsIgnoreCase("KFTHWI")
                    || model.equalsIgnoreCase("KFTHWA") || model.equalsIgnoreCase("KFAPWI")
                    || model.equalsIgnoreCase("KFAPWA")) {
                return 3;
            } else if (model.equalsIgnoreCase("SD4930UR") || model.equalsIgnoreCase("KFASWI")
                    || model.equalsIgnoreCase("KFARWI") || model.equalsIgnoreCase("KFSAWA")
                    || model.equalsIgnoreCase("KFSAWI ")) {
                return 4;
            } else if (model.equalsIgnoreCase("KFFOWI") || model.equalsIgnoreCase("KFMEWI")
                    || model.equalsIgnoreCase("KFTBWI")) {
                return 5;
            }
        }
        return -1;
    }

    public static boolean isDeviceTelephonyEnabled(Context context) {
        // Queries the feature once for this log and again for the returned value.
        Log.d(TAG, "isDeviceTelephonyEnabled: " + context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
     // emulator doesn't provide this feature
                Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("sdk_x86");
    }

    public static String getDevicePhoneNumber(Context context) {

        // Stays "" when there is no telephony service or no line number, which sends the method to
        // the stored fallback below.
        String phoneNumber = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            String phoneLoc = tm.getLine1Number();

            if (phoneLoc != null) {
                // Formats the raw line number in international form using the SIM or locale
                // region; a parse failure yields "", which also triggers the fallback.
                phoneNumber = normalizePhoneNumber(phoneLoc, getIsoCountryCode(context));
            }
        }

        if (phoneNumber == null || phoneNumber.equalsIgnoreCase("")) {
            phoneNumber = AppPreferences.getStringPreference(context,
                    "PREF_DEVICE_PHONE_NUMBER");
            Log.d(TAG, "Device does not know its number.  Using stored data.");
        }

        Log.d(TAG, "getDevicePhoneNumber: " + phoneNumber);
        return phoneNumber;
    }

    /**
     * Returns at once; all work happens on a new thread, so callers learn the outcome only through
     * the preferences and static flags.
     */
    public static void checkSimCard(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before anything else so that callers checking the flag right after start see
                // a check in progress.
                mIsSimCheckRunning = true;
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                this.toString());
                wakeLock.acquire(WAKELOCK_TIMEOUT);
                try {
                    boolean dataCollected = false;
                    long checkTime = new Date().getTime();
                    int checkAttempts = 0;
                    // Each pass either retries with continue or ends by setting dataCollected. If
                    // the 60-second deadline passes while still retrying, no comparison happens
                    // and no preference is written.
                    while (!dataCollected
                            && new Date().getTime() < checkTime + 60 * 1000 /* 60 seconds */) {
                        Log.d(TAG, "checkSimCard: ENTER");

                        if (isDeviceTelephonyEnabled(context)) {
                            TelephonyManager tm = (TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            String storedSimSerial = "";

                            try {
                                if (tm != null) {
                                    // When READ_PHONE_STATE is missing, this stays "", so the
                                    // empty-serial branch below treats the SIM as not ready and
                                    // keeps retrying.
                                    storedSimSerial = tm.getSimSerialNumber();
                                }
                            } catch (SecurityException ignored) { // READ_PHONE_STATE has been disabled.  Ignore the error.

                            }

                            int simState = tm.getSimState();
                            Log.d(TAG, "SIM state: " + simState);
                            // An absent SIM is retried up to 20 times at one-second intervals,
                            // about 20 seconds. After that it is evaluated with the serial "none",
                            // and mIsDeviceSimCapable is left unchanged.
                            if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                                Log.d("SIM card is stil absent... retry #"
                                        + checkAttempts);
                                if (checkAttempts < 20) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                        // An interrupt ends the loop without evaluating anything;
                                        // the finally block still clears the flag and the wake
                                        // lock.
                                        break;
                                    }
                                    checkAttempts++;
                                    continue;
                                }
                                // out of retries: evaluate the state without a SIM card
                            } else if (storedSimSerial != null
                                    && storedSimSerial.length() == 0) {
                                Log.d("SIM Serial is still empty... retying");
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ie) {
                                    break;
                                }
                                mIsDeviceSimCapable = false;
                                continue;
                            } else {
                                mIsDeviceSimCapable = true;
                            }

                            // The stored value is a comma-separated list of serials, such as
                            // "AB12,none", and "" when nothing has been saved yet.
                            String existingSimSerialString = AppPreferences.
                                    getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", "");
                            String currentSimSerial = null;
                            try {
                                currentSimSerial = tm.getSimSerialNumber();
                            } catch (SecurityException ignored) { // READ_PHONE_STATE has been disabled.  Ignore the error.

                            }
                            // Null or empty becomes "none", so a missing or unreadable SIM is
                            // compared as a list entry of its own.
                            if (TextUtils.isEmpty(currentSimSerial)) {
                                currentSimSerial = "none";
                            }
                            // This is a substring test on the whole list. With stored "AB12,none",
                            // current "AB12" gives bExtSimSn false and no change, while "CD34"
                            // makes both flags true. With nothing stored, bExtSimSn is true but
                            // bSimSnChanged is false, so the first run never locks.
                            boolean bExtSimSn = !existingSimSerialString.contains(currentSimSerial);
                            boolean bSimSnChanged = existingSimSerialString.length() > 0 && bExtSimSn;

                            Log.d("Current SIM Serial: " + currentSimSerial + " Stored SIM serial(s): " + existingSimSerialString);

                            if (bSimSnChanged) {
                                Log.d(TAG, "SIM serial number changed: " + existingSimSerialString + " -> "
                                        + currentSimSerial);
                            }

                            // new sim has been found, turn on locking if need be
                            if (PhoneUtils.isSimLockCapabilityEnabled(context) && AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_WATCH_SIMCARD")) {
                                // The ild flag stops a lock that is already engaged from being
                                // logged and engaged again on a later check.
                                if (bSimSnChanged && !AppPreferences.getBooleanPreference(context, "ild")) {
                                    Log.e(TAG, "SIM card has been tampered with -- blocking the phone");

                                    LDPLog.add(context, LDPLog.LDP_LOG_LOCK, LDPLog.LDP_LOG_ORIGIN_SIM_CARD_LOCK);
                                    AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", true);
                                    AppPreferences.setBooleanPreference(context, "ild", true);

                                    MobilePortalActivities.simLockEngaged(context);

                                } // the current sim card is a stored one again, so release the lock
                                else if (AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN") && (AppPreferences.getBooleanPreference(context, "ild")) && existingSimSerialString.contains(currentSimSerial)) {
                                    AppPreferences.setBooleanPreference(context, "ild", false);
                                    AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN", false);
                                    LockDownActivity.close();
                                }
                            }

                            // store the new sim serial if the current one has never been stored previously
                            if (TextUtils.isEmpty(existingSimSerialString) && currentSimSerial.length() > 0 && bExtSimSn) {
                                Log.d(TAG, "saving SIM = " + currentSimSerial);
                                AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", currentSimSerial);
                            }

                            // drop a stored "none" placeholder once a real sim serial is known
                            if (!currentSimSerial.equals("none") && existingSimSerialString.contains(currentSimSerial) && existingSimSerialString.contains("none")) {
                                String newStorage = existingSimSerialString;
                                if (newStorage.contains("none,")) { // none is followed by another entry
                                    newStorage = newStorage.replaceFirst("none,", "");
                                } else if (newStorage.contains(",none")) { // none is the last entry
                                    newStorage = newStorage.replaceFirst(",none", "");
                                }
                                AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", newStorage);
                            }
                        }
                        // one full pass is enough; a device without telephony has no sim to wait for
                        dataCollected = true;
                    }
                } finally {
                    // Runs even when the body throws, so the running flag never stays set and the
                    // wake lock is freed if still held.
                    mIsSimCheckRunning = false;
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        });
        thread.start();
    }

    static boolean isPossibleNumber(Context context, String phoneNumber) {
        return isPossibleNumber(phoneNumber, getIsoCountryCode(context));
    }

    /**
     * Parses with the given region; a parse failure logs the number and returns false. The library
     * check looks at the number's length only, not its assigned ranges.
     */
    static boolean isPossibleNumber(String phoneNumber, String isoCountryCode) {
        boolean result = false;
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        try {
            result = pnu.isPossibleNumber(pnu.parse(phoneNumber, isoCountryCode));
        } catch (NumberParseException e) {
            Log.w(TAG, "Invalid phone number: " + phoneNumber);
        }

        Log.d(TAG, "isPossibleNumber: " + result);
        return result;
    }

    static boolean isValidNumber(Context context, String phoneNumber) {
        return isValidNumber(phoneNumber, getIsoCountryCode(context));
    }

    /**
     * Parses with the given region; a parse failure returns false. The library check matches the
     * number against the region's known number patterns.
     */
    static boolean isValidNumber(String phoneNumber, String isoCountryCode) {
        boolean result = false;
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        try {
            result = pnu.isValidNumber(pnu.parse(phoneNumber, isoCountryCode));
        } catch (NumberParseException e) {
            Log.w(TAG, "Invalid phone number: " + phoneNumber);
        }

        Log.d(TAG, "isValidNumber: " + result);
        return result;
    }

    static String normalizePhoneNumber(Context context, String phoneNumber) {
        return normalizePhoneNumber(phoneNumber, getIsoCountryCode(context));
    }

    /**
     * Returns the international form; for example, "6502530000" with "US" becomes "+1
     * 650-253-0000". Returns "" when parsing fails.
     */
    static String normalizePhoneNumber(String phoneNumber, String isoCountryCode) {
        String result = "";
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        try {
            result = pnu.format(pnu.parse(phoneNumber, isoCountryCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            Log.w(TAG, "Invalid phone number: " + result);
        }

        return result;
    }

    static boolean isNumberMatch(String num1, String num2) {

        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        // The library compares both strings without a region.
        PhoneNumberUtil.MatchType matchType = pnu.isNumberMatch(num1, num2);
        Log.d(TAG, "isNumberMatch(" + matchType.toString() + ") - " + num1 + " and " + num2);

        // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH count as equal, so a number with and without
        // its country code matches. NO_MATCH and NOT_A_NUMBER give false.
        switch (matchType) {
            case EXACT_MATCH:
            case NSN_MATCH:
            case SHORT_NSN_MATCH:
                return true;
            default:
                return false;
        }
    }

    /**
     * The SIM country comes first, upper-cased; if it is empty, the default locale's country is
     * used, which can itself be "" when the locale has no country.
     */
    static String getIsoCountryCode(Context context) {
        String iso = "";

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso().toUpperCase();
        }

        if (TextUtils.isEmpty(iso)) {
            // get the default value set from Android
            iso = Locale.getDefault().getCountry().toUpperCase();
        }

        Log.d(TAG, "getIsoCountryCode: " + iso);
        return iso;
    }

    /**
     * Returns "" when the device has no telephony, and "none" when telephony exists but no serial
     * can be read. This matches the "none" entry that checkSimCard stores and compares.
     */
    static String getCurrentSimSerialNumber(Context context) {

        String result = "";

        if (PhoneUtils.isDeviceTelephonyEnabled(context)) {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                result = tm.getSimSerialNumber();
            } catch (SecurityException e) { // The READ_PHONE_STATE permission has been disabled.
                // do nothing here
            }

            if (TextUtils.isEmpty(result)) {
                result = "none";
            }
        }

        return result;
    }

    static void recheckSimForPermissionGranted(Context context) {
        // Starts a check only when the device is not yet known as SIM-capable, has telephony and a
        // paid or higher license, has no check already running, and can read phone state.
        if (!mIsDeviceSimCapable
                && isDeviceTelephonyEnabled(context)
                && LicenseManager.isLicensePaidOrGreater(context)
                && !mIsSimCheckRunning
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)) {
            PhoneUtils.checkSimCard(context);
        }
    }

    /**
     * Gives a synchronous answer from the current flag, so it can be stale while a checkSimCard
     * worker is still running.
     */
    static boolean isSimLockCapabilityEnabled(Context context) {

        // These logs call isDeviceTelephonyEnabled and the license check a second time on top of
        // the return expression.
        Log.d("is device sim capable? " + mIsDeviceSimCapable);
        Log.d("is device telephony enabled? " + isDeviceTelephonyEnabled(context));
        Log.d("is licence paid or greater? " + LicenseManager.isLicensePaidOrGreater(context));

        return mIsDeviceSimCapable
                && isDeviceTelephonyEnabled(context)
                && LicenseManager.isLicensePaidOrGreater(context);
    }

    //this method will only check the simlock when it believes it is likely that we've determined whether
    //a sim card is present or not.  To make sure we have, we have a boolean flag that gets set when
    //the sim is check (on a separate thread).  This will wait until the sim is completed check
    // and return the value.
    static void isSimLockCapabilityEnabled(final Context context, final PhoneUtilCallback callback) {

        if (callback == null) {
            return;
        }

        // With no check running, the callback runs right away on the caller's thread; otherwise it
        // later runs on a new background thread, which callers must allow for.
        if (!mIsSimCheckRunning) {
            callback.onComplete(isSimLockCapabilityEnabled(context));
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    long checkTime = new Date().getTime();
                    int sleepCount = 0;
                    // Polls the running flag once a second, at most 20 sleeps within a 20-second
                    // window, and stops early when the flag clears or the thread is interrupted.
                    while (new Date().getTime() < (checkTime + 20000)) { //wait 20 seconds before bailing
                        synchronized (PhoneUtils.class) {
                            Log.d("check if sim check is running");
                            if (mIsSimCheckRunning) {
                                if (sleepCount < 20) {//only pause for 1 second increment 20 times max
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                        break;
                                    }
                                    sleepCount++;
                                }
                                continue;
                            }
                        }
                        break;
                    }

                    // The callback still runs after a timeout or interrupt and uses whatever the
                    // capability flag holds at that moment.
                    synchronized (PhoneUtils.class) {
                        Log.d("callback complete!");
                        callback.onComplete(isSimLockCapabilityEnabled(context));
                    }
                }
            });
            t.start();

        }
    }
}
