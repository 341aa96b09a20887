package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void adminBroadcast(String action) {
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, WrDeviceAdminReceiver.class)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enableAndDisableKeepThePreferencesInStep() {
		adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		assertTrue(AppPreferences.getBooleanPreference(app, "PREF_DEVICE_ADMINISTRATION_ENABLED"));

		AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_LOST_PHONE", true);
		AppPreferences.setBooleanPreference(app, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
		adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
		assertFalse(AppPreferences.getBooleanPreference(app, "PREF_DEVICE_ADMINISTRATION_ENABLED"));
		assertFalse(AppPreferences.getBooleanPreference(app, "PREF_LOCK_SCREEN_SETUP"));
		assertFalse(AppPreferences.getBooleanPreference(app, "PREF_SHIELDS_LOST_PHONE"));
		assertFalse(AppPreferences.getBooleanPreference(app, "PREF_LOST_DEVICE_WATCH_SIMCARD"));
	}

	@Test
	public void failedPasswordInSettingsLockdownOpensTheSettingsBlock() {
		AppPreferences.setBooleanPreference(app, "PREV_LOST_DEVICE_PWD_PROTECT", true);
		adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
		assertTrue(AppPreferences.getBooleanPreference(app, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN"));
		assertEquals(SettingsBlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		adminBroadcast(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
		assertEquals(SettingsBlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
