package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.engine.scan.MalwareIgnoreList;
import com.obdator.engine.scan.ProtectionSettings;
import com.obdator.engine.scan.ProtectionStarter;
import com.obdator.engine.scan.Quarantine;
import com.obdator.security.antivirus.AvDetection;
import com.obdator.security.antivirus.AvScanner;
import com.obdator.security.antivirus.ScanActivity;
import com.obdator.security.antivirus.ScanResultsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AvScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AccountScreensTestState.behindTheGate(app);
	}

	private Intent details(Class<?> activity, AvDetection d) {
		return new Intent(app, activity).putExtra(NewMalwareItemDetailsBaseActivity.EXTRA_DETECTION_ID, d.getId());
	}

	@Test
	public void onDemandScanListsTheMatchingAppAndFile() throws Exception {
		AvTestSupport.install(app, "com.example.bad", AvTestSupport.write(new File(app.getCacheDir(), "bad.apk"), AvTestSupport.EICAR));
		AvTestSupport.install(app, "com.example.good", AvTestSupport.write(new File(app.getCacheDir(), "good.apk"), "a harmless app"));
		AvTestSupport.externalFile("Download/eicar.com", AvTestSupport.EICAR);
		AvTestSupport.externalFile("Download/notes.txt", "hello");
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.newAntivirusMainScrollView).getVisibility());

		activity.findViewById(R.id.avMainScanButton).performClick();
		AvTestSupport.waitFor(() -> activity.findViewById(R.id.antivirusProgressBar) != null, 2000);
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.antivirusProgressBar);
		AvTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.scanFragmentContainer) instanceof ScanResultsFragment, 20000);

		assertEquals(100, progress.getProgress());
		LinearLayout apps = (LinearLayout) activity.findViewById(R.id.avMainCriticalResultsAppsBox);
		LinearLayout files = (LinearLayout) activity.findViewById(R.id.avMainCriticalResultsFilesBox);
		assertEquals(2, apps.getChildCount());
		assertEquals(2, files.getChildCount());
		assertEquals("eicar.com", ((TextView) files.getChildAt(1).findViewById(R.id.threatTopLabel)).getText().toString());
		assertTrue(AppPreferences.getLongPreference(app, "last_scan") > 0);
	}

	@Test
	public void resultDetailsRemoveQuarantinesAndIgnoreIgnores() throws Exception {
		AvDetection removed = AvTestSupport.fileThreat(app, "Download/a.com");
		AvDetection ignored = AvTestSupport.fileThreat(app, "Download/b.com");

		NewScanResultsItemDetailsActivity remove = Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class,
				details(NewScanResultsItemDetailsActivity.class, removed)).setup().get();
		assertEquals("a.com", ((TextView) remove.findViewById(R.id.exAppName)).getText().toString());
		remove.findViewById(R.id.threatDetailTopButton).performClick();
		AvTestSupport.waitFor(remove::isFinishing, 5000);
		assertFalse(new File(removed.getFilePaths()).exists());
		assertEquals(1, Quarantine.list(app).size());

		NewScanResultsItemDetailsActivity ignore = Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class,
				details(NewScanResultsItemDetailsActivity.class, ignored)).setup().get();
		ignore.findViewById(R.id.threatDetailBottomButton).performClick();
		assertTrue(ignore.isFinishing());
		assertTrue(MalwareIgnoreList.FILES.contains(app, ignored.getId()));
		assertEquals(0, AvScanner.getThreats(app).size());
	}

	@Test
	public void removingAnAppKeepsItsApkAndLeavesTheThreatsWhenTheSystemUninstallsIt() throws Exception {
		File apk = AvTestSupport.write(new File(app.getCacheDir(), "bad.apk"), AvTestSupport.EICAR);
		AvTestSupport.install(app, "com.example.bad", apk);
		AvDetection d = new AvDetection(true, "com.example.bad", "Bad app", "EICAR-Test-File",
				com.obdator.engine.scan.DefinitionCategoryEnum.Malware, apk.getAbsolutePath());
		com.obdator.engine.scan.MalwareFoundAppStore.STORE.add(app, d);
		NewScanResultsItemDetailsActivity remove = Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class,
				details(NewScanResultsItemDetailsActivity.class, d)).setup().get();

		remove.findViewById(R.id.threatDetailTopButton).performClick();
		AvTestSupport.waitFor(remove::isFinishing, 5000);

		Intent uninstall = shadowOf(remove).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.bad", uninstall.getDataString());
		assertTrue(new File(Quarantine.list(app).get(0).getQuarantinePath()).isFile());
		assertEquals(1, AvScanner.getThreats(app).size());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.bad")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AvScanner.getThreats(app).size());
	}

	@Test
	public void restoringAnAppHandsTheInstallerItsKeptApkUntilItIsBack() throws Exception {
		AvDetection d = new AvDetection(true, "com.example.bad", "Bad app", "EICAR-Test-File", com.obdator.engine.scan.DefinitionCategoryEnum.Malware,
				AvTestSupport.write(new File(app.getCacheDir(), "bad.apk"), AvTestSupport.EICAR).getAbsolutePath());
		com.obdator.engine.scan.MalwareFoundAppStore.STORE.add(app, d); // its uninstall is cancelled: it stays among the threats
		Quarantine.quarantine(app, d);
		File kept = new File(Quarantine.list(app).get(0).getQuarantinePath());
		NewQuarantineItemDetailsActivity item = Robolectric.buildActivity(NewQuarantineItemDetailsActivity.class,
				details(NewQuarantineItemDetailsActivity.class, d)).setup().get();
		shadowOf(app).clearNextStartedActivities();
		item.findViewById(R.id.threatDetailTopButton).performClick();
		AvTestSupport.waitFor(item::isFinishing, 5000);

		Intent install = shadowOf(app).getNextStartedActivity();
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", kept), install.getData());
		assertTrue(kept.isFile());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(kept.exists());
		assertTrue(Quarantine.list(app).isEmpty());
	}

	@Test
	public void removingAThreatWhoseFileIsGoneDeletesIt() throws Exception {
		AvDetection d = AvTestSupport.fileThreat(app, "Download/a.com");
		new File(d.getFilePaths()).delete();
		NewScanResultsItemDetailsActivity remove = Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class,
				details(NewScanResultsItemDetailsActivity.class, d)).setup().get();
		remove.findViewById(R.id.threatDetailTopButton).performClick();
		AvTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AvTestSupport.waitFor(remove::isFinishing, 5000);
		assertEquals(0, AvScanner.getThreats(app).size());
	}

	@Test
	public void removeAllThreatsQuarantinesThemAndShowsTheSummary() throws Exception {
		AvTestSupport.fileThreat(app, "Download/a.com");
		AvTestSupport.fileThreat(app, "b.com");
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
				new Intent(app, ScanActivity.class).putExtra(ScanActivity.ACTION_KEY, ScanActivity.ACTION_QUARANTINE_ALL)).setup().get();

		AvTestSupport.waitFor(() -> activity.findViewById(R.id.quarantineMainResultsBox) != null
				&& activity.findViewById(R.id.quarantineMainResultsBox).getVisibility() == View.VISIBLE, 5000);

		assertEquals(2, Quarantine.list(app).size());
		assertEquals(0, AvScanner.getThreats(app).size());
		assertEquals(app.getString(R.string.av_quarantine_done_title),
				((TextView) activity.findViewById(R.id.avMainNormalResultsTitle)).getText().toString());
	}

	@Test
	public void quarantineManagerListsRestoresAndClears() throws Exception {
		AvDetection a = AvTestSupport.fileThreat(app, "Download/a.com");
		AvTestSupport.fileThreat(app, "Download/b.com");
		AvScanner.quarantineAll(app, null, null);
		NewQuarantineListViewActivity list = Robolectric.buildActivity(NewQuarantineListViewActivity.class).setup().get();
		ListView view = (ListView) list.findViewById(R.id.threatListView);
		AvTestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2, 5000);

		view.getAdapter().getView(0, null, view).findViewById(R.id.threatArrowButton).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(NewQuarantineItemDetailsActivity.class.getName(), open.getComponent().getClassName());
		NewQuarantineItemDetailsActivity item = Robolectric.buildActivity(NewQuarantineItemDetailsActivity.class, open).setup().get();
		item.findViewById(R.id.threatDetailTopButton).performClick();
		AvTestSupport.waitFor(item::isFinishing, 5000);
		assertTrue(new File(a.getFilePaths()).exists());

		list.onOptionsItemSelected(new RoboMenuItem(Menu_CLEAR));
		AvTestSupport.waitFor(() -> Quarantine.list(app).isEmpty() && view.getAdapter().getCount() == 0, 5000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.threatEmptyText).getVisibility());
	}

	private static final int Menu_CLEAR = android.view.Menu.FIRST + 2;

	@Test
	public void ignoredThreatsListAndStopIgnoring() throws Exception {
		AvDetection d = AvTestSupport.fileThreat(app, "Download/a.com");
		AvScanner.ignore(app, d);
		NewIgnoreListViewActivity list = Robolectric.buildActivity(NewIgnoreListViewActivity.class).setup().get();
		ListView view = (ListView) list.findViewById(R.id.threatListView);
		assertEquals(1, view.getAdapter().getCount());

		view.getAdapter().getView(0, null, view).findViewById(R.id.threatArrowButton).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		NewIgnoreAppDetailsActivity item = Robolectric.buildActivity(NewIgnoreAppDetailsActivity.class, open).setup().get();
		item.findViewById(R.id.threatDetailTopButton).performClick();

		assertTrue(item.isFinishing());
		assertFalse(MalwareIgnoreList.FILES.contains(app, d.getId()));
	}

	@Test
	public void fileSystemShieldAlertShowsTheDetectionAndIgnores() throws Exception {
		File written = AvTestSupport.externalFile("Download/a.com", AvTestSupport.EICAR);
		AvDetection d = com.obdator.engine.scan.ProtectionStarter.checkFile(app, com.obdator.engine.scan.Definitions.load(app), written);
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(FileSystemShieldAlertActivity.class.getName(), alert.getComponent().getClassName());
		FileSystemShieldAlertActivity activity = Robolectric.buildActivity(FileSystemShieldAlertActivity.class, alert).setup().get();

		assertEquals("a.com", ((TextView) activity.findViewById(R.id.exAppName)).getText().toString());
		activity.findViewById(R.id.Button1).performClick();
		assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra(ScanActivity.ACTION_KEY, -1));

		((CheckBox) activity.findViewById(R.id.Checkbox1)).setChecked(true);
		activity.findViewById(R.id.Button2).performClick();
		assertTrue(MalwareIgnoreList.FILES.contains(app, d.getId()));
	}

	@Test
	public void theFileSystemSwitchStartsTheStorageWatcherAndTurnedOffSilencesIt() throws Exception {
		AvTestSupport.externalFile("Download/a.com", AvTestSupport.EICAR);
		AvTestSupport.externalFile("Download/b.com", AvTestSupport.EICAR);
		AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_DIALER", false);
		AvTestSupport.observers().set(null, null);
		ProtectionSettings.setMasterSwitch(app, true);
		// Robolectric's FileObserver reports no CLOSE_WRITE: the test delivers it to the Download folder's watcher
		FileObserver download = ((FileObserver[]) AvTestSupport.observers().get(null))[1];
		download.onEvent(FileObserver.CLOSE_WRITE, "a.com");
		AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_FILE_SYSTEM", false);
		shadowOf(app).clearNextStartedActivities();
		download.onEvent(FileObserver.CLOSE_WRITE, "b.com");
		ProtectionStarter.stop();
		assertEquals(1, AvScanner.getThreats(app).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fixItShowsTheCriticalBandWhileAThreatIsFound() throws Exception {
		AvTestSupport.fileThreat(app, "Download/a.com");
		AppStateManager.reevaluateDeviceRisk();
		NewRemediationActivity activity = Robolectric.buildActivity(NewRemediationActivity.class).setup().get();

		View band = activity.findViewById(R.id.bandCriticalState);
		assertEquals(View.VISIBLE, band.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.bandPUAState).getVisibility());
		band.findViewById(R.id.rbActionButton).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void securityHubShowsARedAntivirusBadge() throws Exception {
		AvTestSupport.fileThreat(app, "Download/a.com");
		AppStateManager.reevaluateDeviceRisk();
		NewSecurityActivity activity = Robolectric.buildActivity(NewSecurityActivity.class).setup().get();

		View badge = activity.findViewById(R.id.secAvProtectionCalloutBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		activity.findViewById(R.id.secAvProtectionBox).findViewById(R.id.abContainer).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removingSecureWebRefreshesTheOngoingNotification() {
		AppPreferences.setBooleanPreference(app, "eula.reaccepted", true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		new PackageRemovedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.obdator.secureweb")));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
