package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.security.antivirus.AvDetection;
import com.obdator.security.portalserver.MobilePortalStandIn;
import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PortalReportingTest {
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

	/** Waits for the setting-changed call of the setting with that value (the queue also sends the initial settings). */
	private MobilePortalStandIn.Call awaitSetting(int settingId, String value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (MobilePortalStandIn.Call call : portal.getCalls("setting-changed")) {
				if (call.params.getInt("settingId") == settingId && call.params.getString("newSettingValue").equals(value)) {
					return call;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("setting " + settingId + "=" + value + " not reported: " + portal.getCalls());
	}

	@Test
	public void upgradeChecksInWithTheAppVersion() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		assertTrue(PortalTestSupport.settleUntil(() -> !portal.getCalls("device-check-in").isEmpty()));
		MobilePortalStandIn.Call call = portal.getCalls("device-check-in").get(0);
		assertEquals("5.7.1.48241", call.params.getInt("majorVersion") + "." + call.params.getInt("minorVersion") + "."
				+ call.params.getInt("releaseVersion") + "." + call.params.getInt("buildVersion"));
	}

	@Test
	public void settingChangeReachesPortal() throws Exception {
		MobilePortalSettings.watchSettings(app);
		AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_INSTALL", true);

		MobilePortalStandIn.Call call = awaitSetting(MobilePortalSettings.SETTING_INSTALL_SHIELD_ENABLED, "1");
		assertEquals("user@example.com", call.params.getString("email"));
	}

	@Test
	public void alertTakesTheIdThePortalGives() throws Exception {
		AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_LOST_PHONE", false);
		MobilePortalAlerts.checkAndUpdatePortalAlerts(app);

		assertTrue(PortalTestSupport.settleUntil(() ->
				MobilePortalAlerts.getAlert(app, MobilePortalAlerts.ALERT_LDP_DISABLED).getAlertId() > 0));
		boolean sent = false;
		for (MobilePortalStandIn.Call call : portal.getCalls("add-alert")) {
			sent |= call.params.getInt("alertTypeId") == MobilePortalAlerts.ALERT_LDP_DISABLED + 1;
		}
		assertTrue(sent);
	}

	@Test
	public void networkErrorIsRetriedByTheWorkerInOneBatch() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		MobilePortal.setMobilePortal(app, "127.0.0.1:" + closedPort);
		for (int i = 0; i < 6; i++) {
			MobilePortalActivities.websiteBlocked(app, "http://blocked.example/" + i);
		}
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(PortalTestSupport.settleUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null));
		Thread.sleep(1000);
		assertTrue(portal.getPosts().isEmpty());

		// the network is back: the alarm starts the queue worker
		MobilePortal.setMobilePortal(app, portal.getHost());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(6, portal.awaitCalls("add-activity", 6, 20000).size());
		assertTrue(new JSONArray(portal.getPosts().get(0)).length() > 4);
		boolean batched = false;
		for (String post : portal.getPosts()) {
			JSONArray batch = post.startsWith("[") ? new JSONArray(post) : new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				batched |= batch.getJSONObject(i).getString("function").equals("add-activity");
			}
		}
		assertTrue(batched);

		// the next network error sets the retry alarm again
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		MobilePortal.setMobilePortal(app, "127.0.0.1:" + closedPort);
		MobilePortalActivities.websiteBlocked(app, "http://blocked.example/again");
		assertTrue(PortalTestSupport.settleUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null));
	}

	@Test
	public void aBatchGivesEachAnswerToTheMessageThatWasSent() throws Exception {
		MobilePortalMessage skipped = new MobilePortalMessage(app, 0, null);
		MobilePortalMessage sent = new MobilePortalMessage(app, 1, new org.json.JSONObject().put("params", new org.json.JSONObject()));
		MobilePortalBatchMessage batch = new MobilePortalBatchMessage(app, new java.util.ArrayList<>(java.util.Arrays.asList(skipped, sent)));
		List<MobilePortalMessage> answered = new java.util.ArrayList<>();
		batch.processResponseArray(app, new JSONArray().put(new org.json.JSONObject().put("resultCode", "0")), (code, msg) -> answered.add(msg));
		assertEquals(java.util.Collections.singletonList(sent), answered);
	}

	@Test
	public void invalidCredentialsStopReportingAndAskForThePassword() throws Exception {
		portal.setResultCode(MobilePortal.ERROR_INVALID_LOGON);
		MobilePortalActivities.websiteBlocked(app, "http://blocked.example/");

		assertTrue(PortalTestSupport.settleUntil(() -> !MobilePortal.getValidCredentials()));
		assertFalse(portal.getPosts().isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String warning = app.getString(R.string.status_text_warning_invalid_credentials);
		assertTrue(PortalTestSupport.settleUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (warning.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
					return true;
				}
			}
			return false;
		}));

		AppPreferences.setBooleanPreference(app, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(app, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
		Robolectric.buildActivity(NewLdpActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theInstallShieldChecksANewAppAlertsAndReports() throws Exception {
		AvTestSupport.install(app, "com.example.bad", AvTestSupport.write(new File(app.getCacheDir(), "bad.apk"), AvTestSupport.EICAR));
		AppPreferences.setBooleanPreference(app, "PREF_PROTECTION_MASTER_SWITCH", true);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
		shadowOf(Looper.getMainLooper()).idle();

		MobilePortalStandIn.Call call = portal.awaitCalls("add-activity", 1, 20000).get(0);
		assertEquals(MobilePortalActivities.ACTIVITY_FILE_SYSTEM_SHIELD_DETECTION, call.params.getInt("activityTypeId"));
		assertEquals("com.example.bad", MalwareFoundAppStore.load(app).get(0).getId());
		assertEquals(FileSystemShieldAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ignoringAThreatReportsItsNameAndPath() throws Exception {
		AppPreferences.setBooleanPreference(app, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(app, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
		AvDetection d = AvTestSupport.fileThreat(app, "Download/a.com");
		Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class, new Intent(app, NewScanResultsItemDetailsActivity.class)
				.putExtra(NewMalwareItemDetailsBaseActivity.EXTRA_DETECTION_ID, d.getId())).setup().get().findViewById(R.id.threatDetailBottomButton).performClick();

		MobilePortalStandIn.Call call = portal.awaitCalls("add-activity", 1, 20000).get(0);
		assertEquals(MobilePortalActivities.ACTIVITY_THREAT_IGNORED, call.params.getInt("activityTypeId"));
		assertEquals("a.com (" + d.getFilePaths() + ")", call.params.getJSONArray("activityAdditionalParameters").getString(0));
	}

	@Test
	public void gcmRegistrationIdIsStoredAndReported() throws Exception {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.setPackage(app.getPackageName());
		registration.putExtra("registration_id", "REG-123");
		app.sendBroadcast(registration);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("REG-123", AppPreferences.getStringPreference(app, "PREF_GCM_REGISTRATION_ID"));
		MobilePortalStandIn.Call call = awaitSetting(MobilePortalSettings.SETTING_GCM_REGISTRATION_ID, "REG-123");
		assertNotNull(call.params.getString("uniqueDeviceId"));
	}

	@Test
	public void queueWorkerFinishesAtOnceWhenItCannotSend() throws Exception {
		MobilePortal.setValidCredentials(app, false);
		boolean[] finished = {false};
		app.sendOrderedBroadcast(new Intent(app, BackgroundMobilePortalMessageQueueWorker.class), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished[0] = true;
			}
		}, null, 0, null, null);
		assertTrue(PortalTestSupport.settleUntil(() -> finished[0]));
	}
}
