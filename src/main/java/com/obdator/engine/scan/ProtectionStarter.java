package com.obdator.engine.scan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import com.obdator.security.antivirus.AvDetection;

import java.io.File;
import java.io.IOException;

/**
 * Starts the protections that are switched on. The file system shield watches the external storage folder and its
 * Download folder: a file written there that matches the definitions goes into the last scan's file matches and the
 * shield alert (com.obdator.security.FileSystemShieldAlertActivity) opens for it.
 */
public class ProtectionStarter
{
	private static FileObserver[] s_observers;

	public static synchronized void startIfEnabled(final Context context)
	{
		if (s_observers != null || !ProtectionSettings.isMasterSwitchOn(context)
				|| !ProtectionSettings.isFileSystemShieldEnabled(context))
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
					if (path != null)
						checkFile(app, definitions, new File(folder, path));
				}
			};
			s_observers[i].startWatching();
		}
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
		AvDetection detection = new AvDetection(false, null, file.getName(), match.threatName, match.category, file.getAbsolutePath());
		MalwareFoundFileStore.STORE.add(context, detection);
		Intent alert = new Intent(Intent.ACTION_VIEW, Uri.parse("wrsecurity://fileshield/alert?requiresRemediation="
				+ Uri.encode(detection.getId())));
		alert.setClassName(context, "com.obdator.security.FileSystemShieldAlertActivity");
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
		return detection;
	}
}
