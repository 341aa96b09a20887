package com.obdator.security;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Carries out the lost-device (LDP) commands the mobile portal sends, by poll (the command queue) or by push
 * (a message "<spec> <id> [data]"): 1 lock, 2 wipe, 3 scream, 4 locate, 5 unlock.
 */
public class LDPCommandProcessor {
	private static final String TAG = "WebrootSecurity";

	public static final int COMMAND_LOCK = 1;
	public static final int COMMAND_WIPE = 2;
	public static final int COMMAND_SCREAM = 3;
	public static final int COMMAND_LOCATE = 4;
	public static final int COMMAND_UNLOCK = 5;

	private static final String ACTIVITY_PARAM_PORTAL = "activity_ldp_param_portal";
	// responseType of a locate response: the provider that gave the fix
	private static final int LOCATE_RESPONSE_GPS = 1;
	private static final int LOCATE_RESPONSE_NETWORK = 2;
	private static final long SCREAM_DURATION = 60 * 1000L;

	private static MediaPlayer m_screamPlayer = null;

	/** A push message: "<spec> <id> [data]" */
	public void processLDPCommand(Context context, String message) {
		String[] parts = message.trim().split(" ", 3);
		if (parts.length < 2) {
			Log.w(TAG, "Malformed LDP command: " + message);
			return;
		}
		int spec;
		try {
			spec = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Malformed LDP command specifier: " + message);
			return;
		}
		processLDPCommand(context, spec, parts[1], parts.length > 2 ? parts[2] : "", "", "", null);
	}

	public void processLDPCommand(final Context context, int spec, final String id, String data, String message,
			String origin, Handler handler) {
		Log.d(TAG, "LDP command " + spec + " id " + id);
		String from = TextUtils.isEmpty(origin) ? context.getString(R.string.sms_receiver_message_portal_initiated) : origin;
		Handler looperHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
		switch (spec) {
			case COMMAND_LOCK:
				lock(context, data, message);
				LDPLog.add(context, LDPLog.LDP_LOG_LOCK, from);
				MobilePortalActivities.ldpLockReceived(context, ACTIVITY_PARAM_PORTAL);
				acknowledge(context, id);
				DeviceAdminHelper.lockDevice(context);
				break;
			case COMMAND_WIPE:
				LDPLog.add(context, LDPLog.LDP_LOG_WIPE, from);
				MobilePortalActivities.ldpWipeReceived(context, ACTIVITY_PARAM_PORTAL);
				acknowledge(context, id);
				// the acknowledgement is queued first; on the queue's looper the wipe runs after it went out
				MobilePortalMessageQueue.getHandler().post(new Runnable() {
					@Override
					public void run() {
						DeviceAdminHelper.wipe(context);
					}
				});
				break;
			case COMMAND_SCREAM:
				LDPLog.add(context, LDPLog.LDP_LOG_SCREAM, from);
				MobilePortalActivities.ldpScreamReceived(context, ACTIVITY_PARAM_PORTAL);
				acknowledge(context, id);
				scream(context, looperHandler);
				break;
			case COMMAND_LOCATE:
				LDPLog.add(context, LDPLog.LDP_LOG_LOCATE, from);
				MobilePortalActivities.ldpLocateReceived(context, ACTIVITY_PARAM_PORTAL);
				acknowledge(context, id);
				locate(context, id, looperHandler.getLooper());
				break;
			case COMMAND_UNLOCK:
				unlock(context);
				LDPLog.add(context, LDPLog.LDP_LOG_UNLOCK, from);
				acknowledge(context, id);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						LockDownActivity.close();
					}
				});
				break;
			default:
				Log.w(TAG, "Unknown LDP command specifier: " + spec);
				break;
		}
	}

	private static void acknowledge(Context context, String id) {
		try {
			MobilePortal.acknowledgeCommand(context, id);
		} catch (MobilePortal.MobilePortalUnexpectedErrorException e) {
			Log.e(TAG, "acknowledgeCommand failed", e);
		}
	}

	private static void lock(Context context, String data, String message) {
		AppPreferences.setStringPreference(context, "PREF_COMMAND_DATA", data == null ? "" : data);
		AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SMS_TEXT", message == null ? "" : message);
		AppPreferences.setBooleanPreference(context, "ild", true);
		// lockDevice sets the unlock PIN as the device password when device admin can do it
		if (MobilePortal.getUnlockPin(context).length() > 3 && DeviceAdminHelper.isDeviceAdminEnabled(context)
				&& DeviceAdminHelper.canDeviceBeSecurelyLocked()) {
			AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD", true);
		}
	}

	private static void unlock(Context context) {
		AppPreferences.setBooleanPreference(context, "ild", false);
		AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
		AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SMS_TEXT", "");
		DeviceAdminHelper.clearPassword(context);
		AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD", false);
		if (AppPreferences.preferenceExists(context, "PREF_COMMAND_DATA")) {
			AppPreferences.removePreference(context, "PREF_COMMAND_DATA");
		}
	}

	private static synchronized void scream(Context context, Handler handler) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		}
		if (m_screamPlayer != null) {
			return;
		}
		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		int session = am != null ? am.generateAudioSessionId() : 0;
		final MediaPlayer player = MediaPlayer.create(context, R.raw.scream, attributes, session);
		if (player == null) {
			Log.e(TAG, "Scream: the alarm sound could not be played");
			return;
		}
		m_screamPlayer = player;
		player.setLooping(true);
		player.setVolume(1.0f, 1.0f);
		player.start();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (LDPCommandProcessor.class) {
					player.stop();
					player.release();
					m_screamPlayer = null;
				}
			}
		}, SCREAM_DURATION);
	}

	private static void locate(final Context context, final String id, Looper looper) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		final String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		try {
			lm.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					try {
						MobilePortal.locateResponse(context, id, location.getLatitude(), location.getLongitude(),
								location.getAccuracy(), LocationManager.GPS_PROVIDER.equals(provider)
										? LOCATE_RESPONSE_GPS : LOCATE_RESPONSE_NETWORK);
					} catch (MobilePortal.MobilePortalUnexpectedErrorException e) {
						Log.e(TAG, "locateResponse failed", e);
					}
				}
			}, looper);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Locate: no location available", e);
		}
	}
}
