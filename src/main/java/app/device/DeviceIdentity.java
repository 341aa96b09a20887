/*
 * Returns a device id string that persists in the default shared preferences. On the first call,
 * or whenever the stored value is empty, it derives an id from the Android secure id, falls back
 * to a random UUID when needed, and saves the result so later calls return the same string.
 * storeDeviceId can also overwrite the stored value directly.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdentity {
	public static String getDeviceId(Context context) {

        String deviceId = getStoredDeviceId(context);

		if (isNullOrEmpty(deviceId)) {

            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "";
            // Both halves of the UUID come from the same 32-bit hashCode widened to a long, so the
            // same Android id always produces the same UUID string.
            String userDeviceId = new UUID(androidId.hashCode(), androidId.hashCode()).toString();

            // An all-zero id means the Android id gave nothing usable
            if (userDeviceId.equals("00000000-0000-0000-0000-000000000000")) {
                userDeviceId = UUID.randomUUID().toString();
            }
            deviceId = userDeviceId;

            // commit() writes synchronously, so the id is already saved when it is returned.
            storeDeviceId(context, userDeviceId);
        }
		
		return deviceId;
	}

	private static String getStoredDeviceId(Context context) {
		final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The "" default makes a missing key look empty, which makes getDeviceId generate and
		// store a new id.
		return pref.getString(PREF_LICENSE_DEVICE_ID, "");
	}

	public static void storeDeviceId(Context context, String deviceId) {
		final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(PREF_LICENSE_DEVICE_ID, deviceId).commit();
	}

	private static boolean isNullOrEmpty(String stringToVerify) {
		return stringToVerify == null || stringToVerify.length() < 1;
	}
}
