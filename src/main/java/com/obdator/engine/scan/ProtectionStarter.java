package com.obdator.engine.scan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import app.scan.ScanEngine;

import com.obdator.security.MobilePortalActivities;
import com.obdator.security.antivirus.AvDetection;

import java.io.File;
import java.io.IOException;

/**
 * Starts the protections that are switched on. The file system shield watches the external storage folder and its
 * Download folder: while its switch is on, a file written there that matches the definitions goes into the last
 * scan's file matches and the shield alert (com.obdator.security.FileSystemShieldAlertActivity) opens for it. The
 * install shield checks each app installed while it is on (PackageRemovedReceiver hands it over) as the scan does: a
 * match joins the last scan's app matches and the alert opens for it.
 */
public class ProtectionStarter
{
	private static FileObserver[] s_observers;

	public static synchronized void startIfEnabled(final Context context)
	{
		if (s_observers != null || !isFileShieldOn(context))
			return;
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final Definitions definitions;
		try
		{
			definitions = Definitions.load(app);
		}
		catch (IOException e)
		{
			return;
		}
		File root = Environment.getExternalStorageDirectory();
		File[] folders = { root, new File(root, Environment.DIRECTORY_DOWNLOADS) };
		s_observers = new FileObserver[folders.length];
		for (int i = 0; i < folders.length; i++)
		{
			final File folder = folders[i];
			s_observers[i] = new FileObserver(folder.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)
			{
				@Override
				public void onEvent(int event, String path)
				{
					if (path != null && isFileShieldOn(app))
						checkFile(app, definitions, new File(folder, path));
				}
			};
			s_observers[i].startWatching();
		}
	}

	/** The file system shield's switch (PREF_SHIELDS_FILE_SYSTEM) and the master switch are on. */
	private static boolean isFileShieldOn(Context context)
	{
		return ProtectionSettings.isMasterSwitchOn(context) && ProtectionSettings.isInstallShieldEnabled(context);
	}

	public static synchronized void stop()
	{
		if (s_observers == null)
			return;
		for (FileObserver o : s_observers)
			o.stopWatching();
		s_observers = null;
	}

	/** Checks one file as the shield does; @return the detection, or null when it is clean or ignored. */
	public static AvDetection checkFile(Context context, Definitions definitions, File file)
	{
		Definitions.Definition match = definitions.match(file);
		if (match == null || MalwareIgnoreList.FILES.contains(context, file.getAbsolutePath()))
			return null;
		return alert(context, MalwareFoundFileStore.STORE, new AvDetection(false, null, file.getName(), match.threatName, match.category, file.getAbsolutePath()));
	}

	/** The install shield: while it is on, a newly installed app is checked as the scan checks apps (on a thread of its own). */
	public static void packageAdded(final Context context, final String packageName)
	{
		if (!ProtectionSettings.isMasterSwitchOn(context) || !ProtectionSettings.isPackageShieldEnabled(context))
			return;
		new Thread(() -> {
			try
			{
				AvDetection detection = ScanEngine.checkApp(context, Definitions.load(context), context.getPackageManager().getApplicationInfo(packageName, 0));
				if (detection != null)
					alert(context, MalwareFoundAppStore.STORE, detection);
			}
			catch (IOException | PackageManager.NameNotFoundException e)
			{
				// no definitions, or the app is gone again
			}
		}, "InstallShield").start();
	}

	/** Keeps a shield detection among the last scan's matches, reports it to the portal and opens the alert for it. */
	private static AvDetection alert(Context context, DetectionStore store, AvDetection detection)
	{
		store.add(context, detection);
		MobilePortalActivities.fileSystemShieldDetectionActivity(context, detection.getDisplayName(), detection.convertShiftCategoryToDefinitionCategoryEnum());
		Intent alert = new Intent(Intent.ACTION_VIEW, Uri.parse("wrsecurity://fileshield/alert?requiresRemediation="
				+ Uri.encode(detection.getId())));
		alert.setClassName(context, "com.obdator.security.FileSystemShieldAlertActivity");
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
		return detection;
	}
}
