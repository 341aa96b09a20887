package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.obdator.security.antivirus.BackgroundActionService;
import com.obdator.security.portalserver.MobilePortalStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LdpCommandTest {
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

	private void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(app.getPackageName());
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertAcknowledged(String commandId) throws Exception {
		List<MobilePortalStandIn.Call> acks = portal.awaitCalls("acknowledge-command", 1, 20000);
		assertEquals(1, acks.size());
		assertEquals(commandId, acks.get(0).params.getString("commandId"));
	}

	@Test
	public void pushedLockStoresThePinAndShowsTheLockDownScreen() throws Exception {
		String data = Base64.encodeToString("cmd=lock&pin=1234".getBytes(), Base64.NO_WRAP);
		push("1 c1 " + data);

		assertTrue(AppPreferences.getBooleanPreference(app, "ild"));
		assertEquals("1234", MobilePortal.getUnlockPin(app));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LockDownActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(LDPLog.LDP_LOG_LOCK, LDPLog.getType(app, LDPLog.size(app) - 1));
		assertAcknowledged("c1");
		MobilePortalStandIn.Call activity = portal.awaitCalls("add-activity", 1, 20000).get(0);
		assertEquals(MobilePortalActivities.ACTIVITY_LDP_LOCK_RECEIVED, activity.params.getInt("activityTypeId"));
		assertEquals(data, activity.params.getJSONArray("activityAdditionalParameters").getString(1));
	}

	@Test
	public void polledLocateSendsTheFixToThePortal() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		portal.queueCommand(LDPCommandProcessor.COMMAND_LOCATE, "c2", "", "");

		Robolectric.buildService(BackgroundActionService.class,
				new Intent(BackgroundActionService.ACTION_COMMAND_POLL).setPackage(app.getPackageName()))
				.create().startCommand(0, 1);
		assertAcknowledged("c2");

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(12f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		assertTrue(PortalTestSupport.settleUntil(() -> {
			shadowOf(lm).simulateLocation(fix);
			return !portal.getCalls("locate-response").isEmpty();
		}));
		MobilePortalStandIn.Call response = portal.getCalls("locate-response").get(0);
		assertEquals("c2", response.params.getString("commandId"));
		assertEquals(48.85, response.params.getDouble("latitude"), 0.0001);
		assertEquals(LDPLog.LDP_LOG_LOCATE, LDPLog.getType(app, LDPLog.size(app) - 1));
	}

	@Test
	public void screamTurnsTheAlarmVolumeUp() throws Exception {
		new LDPCommandProcessor().processLDPCommand(app, "3 c3");

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(LDPLog.LDP_LOG_SCREAM, LDPLog.getType(app, LDPLog.size(app) - 1));
		assertAcknowledged("c3");
	}

	@Test
	public void pushedWipeAsksDeviceAdminAfterThePortalHasTheAcknowledgement() throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, WrDeviceAdminReceiver.class));

		// holding the stand-in's lock keeps it from recording (and answering) the acknowledgement
		synchronized (portal) {
			push("2 c4");
			assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
		}
		assertTrue(PortalTestSupport.settleUntil(() -> shadowOf(dpm).getWipeCalledTimes() > 0));
		assertAcknowledged("c4");
		assertEquals(LDPLog.LDP_LOG_WIPE, LDPLog.getType(app, LDPLog.size(app) - 1));
	}

	@Test
	public void unlockClearsTheLockState() throws Exception {
		AppPreferences.setBooleanPreference(app, "ild", true);
		AppPreferences.setStringPreference(app, "PREF_LOST_DEVICE_SMS_TEXT", "Call me");
		AppPreferences.setStringPreference(app, "PREF_COMMAND_DATA", "eA==");

		new LDPCommandProcessor().processLDPCommand(app, "5 c5");

		assertFalse(AppPreferences.getBooleanPreference(app, "ild"));
		assertEquals("", AppPreferences.getStringPreference(app, "PREF_LOST_DEVICE_SMS_TEXT"));
		assertFalse(AppPreferences.preferenceExists(app, "PREF_COMMAND_DATA"));
		assertAcknowledged("c5");
	}

	@Test
	public void forceScanPushRunsTheBackgroundScan() throws Exception {
		push("ForceScan");
		Intent scan = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundActionService.ACTION_COMMAND_START_SCAN, scan.getAction());

		Robolectric.buildService(BackgroundActionService.class, scan).create().startCommand(0, 1);
		assertTrue(PortalTestSupport.settleUntil(() -> AppPreferences.getLongPreference(app, "last_scan") > 0));
	}

	@Test
	public void pushWithoutACommandPollsAndAMalformedCommandIsIgnored() throws Exception {
		push("tickle");
		assertEquals(BackgroundActionService.ACTION_COMMAND_POLL, shadowOf(app).getNextStartedService().getAction());

		new LDPCommandProcessor().processLDPCommand(app, "4");
		new LDPCommandProcessor().processLDPCommand(app, "x c6");
		assertEquals(0, LDPLog.size(app));
	}
}
