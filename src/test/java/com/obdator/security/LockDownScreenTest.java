package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.portalserver.MobilePortalStandIn;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockDownScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MobilePortalStandIn portal;

	@Before
	public void setUp() throws Exception {
		portal = PortalTestSupport.start(app);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		AppPreferences.setBooleanPreference(app, "ild", true);
		AppPreferences.setStringPreference(app, "PREF_LOST_DEVICE_SMS_TEXT", "Please call 555-0100");
		AppPreferences.setStringPreference(app, "PREF_COMMAND_DATA",
				Base64.encodeToString("cmd=lock&pin=1234".getBytes(), Base64.NO_WRAP));
	}

	@After
	public void tearDown() throws Exception {
		PortalTestSupport.stop(portal);
	}

	private void enterPin(LockDownActivity activity, String pin) {
		activity.findViewById(R.id.Button1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = (EditText) shadowOf(dialog).getView();
		text.setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wrongPinIsRefusedAndTheRightPinUnlocks() {
		LockDownActivity activity = Robolectric.buildActivity(LockDownActivity.class).setup().get();
		assertEquals("Please call 555-0100", ((TextView) activity.findViewById(R.id.LockMessageText)).getText().toString());

		enterPin(activity, "9999");
		assertEquals(app.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(AppPreferences.getBooleanPreference(app, "ild"));

		enterPin(activity, "1234");
		assertTrue(activity.isFinishing());
		assertFalse(AppPreferences.getBooleanPreference(app, "ild"));
		assertFalse(AppPreferences.preferenceExists(app, "PREF_COMMAND_DATA"));
		assertEquals("", AppPreferences.getStringPreference(app, "PREF_LOST_DEVICE_SMS_TEXT"));
	}

	@Test
	public void screenUnlockWhileLockedDownShowsTheLockDownScreen() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo("com.example.other", 1, new String[] {"com.example.other"})));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LockDownActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1234", MobilePortal.getUnlockPin(app));
	}

	@Test
	public void emergencyButtonOpensTheEmergencyDialer() {
		LockDownActivity activity = Robolectric.buildActivity(LockDownActivity.class).setup().get();
		activity.findViewById(R.id.btnEmergency).performClick();

		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.phone.EmergencyDialer.DIAL", dial.getAction());
	}
}
