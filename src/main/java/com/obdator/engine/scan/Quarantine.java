package com.obdator.engine.scan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.obdator.security.antivirus.AvDetection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The quarantine: a file is moved into a private folder; an app keeps a copy of its APK there and the system is
 * asked to uninstall it. Restore moves a file back, or opens the installer for the kept APK (kept until it is back).
 * The quarantined items are listed in the file QuarantineList.
 */
public class Quarantine
{
	public static final DetectionStore LIST = new DetectionStore("QuarantineList");

	private static File folder(Context context)
	{
		File f = new File(context.getFilesDir(), "quarantine");
		f.mkdirs();
		return f;
	}

	public static List<AvDetection> list(Context context)
	{
		return LIST.load(context);
	}

	/** @return true when the item went into quarantine and left the last scan's matches. */
	public static boolean quarantine(Context context, AvDetection detection)
	{
		File source = new File(detection.getFilePaths());
		File target = new File(folder(context), Integer.toHexString(detection.getId().hashCode()) + "_" + System.currentTimeMillis()
				+ (detection.isApp() ? ".apk" : ""));
		try
		{
			copy(source, target);
		}
		catch (IOException e)
		{
			target.delete();
			return false;
		}
		if (detection.isApp())
		{
			Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + detection.getPackageName()));
			uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstall);
		}
		else if (!source.delete())
		{
			target.delete();
			return false;
		}
		detection.setQuarantinePath(target.getAbsolutePath());
		LIST.add(context, detection);
		if (!detection.isApp()) // an app leaves the matches when it is removed (PackageRemovedReceiver)
			MalwareFoundFileStore.STORE.remove(context, detection.getId());
		return true;
	}

	/** Removes the threat without keeping a copy (when quarantining failed and the user chose to delete). */
	public static boolean deleteWithoutQuarantine(Context context, AvDetection detection)
	{
		if (detection.isApp())
		{
			Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + detection.getPackageName()));
			uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstall);
		}
		else if (!new File(detection.getFilePaths()).delete() && new File(detection.getFilePaths()).exists())
		{
			return false;
		}
		(detection.isApp() ? MalwareFoundAppStore.STORE : MalwareFoundFileStore.STORE).remove(context, detection.getId());
		return true;
	}

	/** @return true when the file is back at its place, or the installer was opened for the app. */
	public static boolean restore(Context context, AvDetection detection)
	{
		File kept = new File(detection.getQuarantinePath());
		if (!kept.isFile())
			return false;
		if (detection.isApp())
		{
			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", kept));
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				context.startActivity(install);
				return true; // the copy stays in quarantine until the package is back (packageAdded)
			}
			catch (RuntimeException e)
			{
				return false;
			}
		}
		else
		{
			File original = new File(detection.getFilePaths());
			try
			{
				original.getParentFile().mkdirs();
				copy(kept, original);
			}
			catch (IOException e)
			{
				return false;
			}
		}
		kept.delete();
		LIST.remove(context, detection.getId());
		return true;
	}

	public static boolean delete(Context context, AvDetection detection)
	{
		File kept = new File(detection.getQuarantinePath());
		if (kept.exists() && !kept.delete())
			return false;
		LIST.remove(context, detection.getId());
		return true;
	}

	/** The package of a quarantined app is installed again: its kept copy goes. */
	public static void packageAdded(Context context, String packageName)
	{
		for (AvDetection d : list(context))
		{
			if (d.isApp() && packageName.equals(d.getPackageName()))
				delete(context, d);
		}
	}

	/** @return the number of items that could not be deleted. */
	public static int clear(Context context)
	{
		int failures = 0;
		for (AvDetection d : list(context))
		{
			if (!delete(context, d))
				failures++;
		}
		return failures;
	}

	private static void copy(File from, File to) throws IOException
	{
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}
}
