package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	// LicenseManager keeps the application of the test that made it: each test starts with its own
	@org.junit.Before
	public void freshLicenseManager() throws Exception
	{
		AccountScreensTestState.freshLicenseManager();
	}

	/** Runs the main looper while background threads post to it, until the condition holds (or 15 s pass). */
	private static void settleUntil(java.util.function.BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	private static AlertDialog shownAlert()
	{
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	private static String message(AlertDialog d)
	{
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void startWithoutAccountStopsAtWelcomeWithTheLicenceError() throws Exception
	{
		Log.setLoggingLevel(Log.LoggingLevel.VERBOSE); // the app logs errors only
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfiguratorWelcomeScreen.class.getName(), next.getComponent().getClassName());

		ConfiguratorWelcomeScreen welcome = Robolectric.buildActivity(ConfiguratorWelcomeScreen.class, next).setup().get();
		View agree = welcome.findViewById(R.id.agree_button);
		settleUntil(() -> agree.getVisibility() == View.VISIBLE);
		agree.performClick();
		String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
		welcome.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
		settleUntil(() -> shownAlert() != null);

		AlertDialog error = shownAlert();
		assertNotNull("the licence error is shown", error);
		assertFalse(message(error).isEmpty());
		// no licence came of it: no keycode stored, no account set up
		assertEquals(null, LicenseManager.getKeycode(app));
		assertFalse(LicenseManager.accountSetupComplete(app));
		// the keycode look-up for the device id asked the licence side, which knows none
		String none = "No keycode is known for " + LicenseManager.getUniqueDeviceId(app);
		assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(none)));
	}

	@Test
	public void homeDashboardBehindTheGate() throws Exception
	{
		AccountScreensTestState.behindTheGate(app);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		int title = AppStateManager.getAppState(main) == AppStateManager.AppState.Green ? R.string.status_text_ok : R.string.main_status_warning;
		assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.TitleText)).getText().toString());
		// a paid licence with more than 30 days left and no in-app billing: no subscription button
		assertEquals(View.GONE, main.findViewById(R.id.SubscriptionButton).getVisibility());

		main.findViewById(R.id.buttonBarButton1).performClick();
		assertEquals(NewSecurityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.buttonBarButton4).performClick(); // Help
		assertEquals("https://" + MobilePortal.MOBILE_PORTAL_HOST + "/help/", shadowOf(app).getNextStartedActivity().getDataString());
		View shown = main.findViewById(R.id.Button1).getVisibility() == View.VISIBLE ? main.findViewById(R.id.Button1) : main.findViewById(R.id.Button2);
		shown.performClick();
		String opened = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
		assertTrue(opened, opened.endsWith("NewRemediationActivity") || opened.endsWith("ScanActivity"));

		assertTrue(shadowOf(main).clickMenuItem(5)); // About
		assertEquals(NewAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void singleInstallAnswersOtherAppsAndShowsTheLegacyDialog() throws Exception
	{
		final String[] answer = new String[1];
		Intent ask = new Intent("SECURITY_ALREADY_INSTALLED").putExtra("originator", "com.other.security");
		app.sendOrderedBroadcast(ask, null, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answer[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getPackageName(), answer[0]);

		PackageInfo legacy = new PackageInfo();
		legacy.packageName = "com.obdator.security.complete";
		shadowOf(app.getPackageManager()).installPackage(legacy);
		ConfiguratorWelcomeScreen welcome = Robolectric.buildActivity(ConfiguratorWelcomeScreen.class).setup().get();
		AlertDialog dialog = shownAlert();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent delete = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("com.obdator.security.complete", delete.getData().getSchemeSpecificPart());
	}

	@Test
	public void keyActivationRefusesShortKeycodesAndShowsTheLicenceRefusal() throws Exception
	{
		ConfiguratorCompleteScreen screen = Robolectric.buildActivity(ConfiguratorCompleteScreen.class).setup().get();
		screen.findViewById(R.id.activate_button).performClick();
		AlertDialog dialog = shownAlert();
		((EditText) dialog.findViewById(R.id.keycode_edit)).setText("ABCD-1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.activation_invalid_keycode), message(shownAlert()));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		shownAlert().dismiss();

		screen.findViewById(R.id.activate_button).performClick();
		dialog = shownAlert();
		((EditText) dialog.findViewById(R.id.keycode_edit)).setText("SA22-OTHE-RKEY-CODE-6789");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settleUntil(() -> shownAlert() != null && !message(shownAlert()).equals(screen.getString(R.string.activation_invalid_keycode)));
		String refusal = message(shownAlert());
		assertTrue(refusal, refusal.contains("["));
		assertFalse(screen.isFinishing());
	}
}
