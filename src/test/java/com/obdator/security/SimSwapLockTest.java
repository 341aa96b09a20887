package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obdator.security.portalserver.MobilePortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimSwapLockTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MobilePortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = PortalTestSupport.start(app);
	}

	@After
	public void tearDown() throws Exception {
		PortalTestSupport.stop(portal);
	}

	private void simChanged(String serial) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimSerialNumber(serial);
		app.sendBroadcast(new Intent(SimStateReceiver.ACTION_SIM_STATE_CHANGED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changedSimLocksAndReportsAndTheOldSimReleases() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppPreferences.setBooleanPreference(app, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
		AppPreferences.setStringPreference(app, "PREF_LOST_DEVICE_SIMCARD_SN", "OLD-SIM");

		simChanged("NEW-SIM");
		assertTrue(PortalTestSupport.settleUntil(() -> AppPreferences.getBooleanPreference(app, "ild")
				&& AppPreferences.getBooleanPreference(app, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")));
		assertEquals(LDPLog.LDP_LOG_ORIGIN_SIM_CARD_LOCK, LDPLog.getPhone(app, 0));
		MobilePortalStandIn.Call activity = portal.awaitCalls("add-activity", 1, 20000).get(0);
		assertEquals(MobilePortalActivities.ACTIVITY_SIM_LOCK_ENGAGED, activity.params.getInt("activityTypeId"));

		simChanged("OLD-SIM");
		assertTrue(PortalTestSupport.settleUntil(() -> !AppPreferences.getBooleanPreference(app, "ild")
				&& !AppPreferences.getBooleanPreference(app, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")));
	}
}
