package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obdator.security.portalserver.MobilePortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LdpScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MobilePortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = PortalTestSupport.start(app);
		AppPreferences.setBooleanPreference(app, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(app, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
	}

	@After
	public void tearDown() throws Exception {
		PortalTestSupport.stop(portal);
	}

	@Test
	public void ldpPageLeadsToTheSettingsAndTheLog() {
		NewLdpActivity activity = Robolectric.buildActivity(NewLdpActivity.class).setup().get();

		activity.findViewById(R.id.ldpSettingsBox).findViewById(R.id.abContainer).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(PreferencesActivity.PAGE_LDP, settings.getIntExtra(PreferencesActivity.PAGE_TAG, -1));

		activity.findViewById(R.id.ldpLogBox).findViewById(R.id.abContainer).performClick();
		assertEquals(LDPLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ldpSetupWaitsForTheAdminAnswerAndKeepsTheSimWatch() {
		ConfiguratorLdpScreen screen = Robolectric.buildActivity(ConfiguratorLdpScreen.class,
				new Intent(app, ConfiguratorLdpScreen.class).putExtra("simlock", true)).setup().get();
		screen.findViewById(R.id.next_button).performClick();
		screen.onRequestPermissionsResult(455, new String[0], new int[0]);
		Intent admin = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertFalse(screen.isFinishing());

		shadowOf(screen).receiveResult(admin, android.app.Activity.RESULT_OK, null);
		assertTrue(AppPreferences.getBooleanPreference(app, "PREF_LOST_DEVICE_WATCH_SIMCARD"));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void ldpLogListsTheEntriesAndClears() {
		LDPLog.add(app, LDPLog.LDP_LOG_LOCK, app.getString(R.string.sms_receiver_message_portal_initiated));
		LDPLog.add(app, LDPLog.LDP_LOG_LOCATE, LDPLog.LDP_LOG_ORIGIN_SIM_CARD_LOCK);
		LDPLogActivity activity = Robolectric.buildActivity(LDPLogActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.threatListView);
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(0, LDPLog.size(app));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.threatEmptyText).getVisibility());
	}

	@Test
	public void parentalControlsSwitchNeedsThePassword() {
		ParentalControlsSettingsActivity activity = Robolectric.buildActivity(ParentalControlsSettingsActivity.class).setup().get();
		Button toggle = (Button) activity.findViewById(R.id.toggleParentalControlsButton);
		assertEquals(app.getString(R.string.turn_on), toggle.getText().toString());

		toggle.performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(!AppPreferences.getBooleanPreference(app, "PREF_PARENTAL_CONTROLS_ENABLED"));

		activity.checkPasswordResult(true);
		assertTrue(AppPreferences.getBooleanPreference(app, "PREF_PARENTAL_CONTROLS_ENABLED"));
		assertEquals(app.getString(R.string.turn_off), toggle.getText().toString());
	}
}
