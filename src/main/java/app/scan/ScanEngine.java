package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obdator.engine.scan.Definitions;
import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.MalwareFoundFileStore;
import com.obdator.engine.scan.MalwareIgnoreList;
import com.obdator.security.antivirus.AvDetection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The on-demand scan: the installed apps' APK files and the files on external storage against the shipped
 * definitions. Runs on a background thread; reports progress 0-100 and the outcome to a listener (on that thread).
 */
public class ScanEngine
{
	public static final int PROGRESS_DONE = 100;

	public interface Listener
	{
		void onProgress(int progress);

		/** @param cancelled true when the scan was cancelled (the last results are then left as they were) */
		void onComplete(boolean cancelled, List<AvDetection> appMatches, List<AvDetection> fileMatches);
	}

	private final Context m_context;
	private volatile boolean m_cancelled;
	private volatile Thread m_thread;
	private volatile int m_lastScannedCount;

	public ScanEngine(Context context)
	{
		m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public boolean isScanning()
	{
		return m_thread != null;
	}

	/** @return the number of apps and files the last completed scan looked at */
	public int getLastScannedCount()
	{
		return m_lastScannedCount;
	}

	public void cancel()
	{
		m_cancelled = true;
	}

	/**
	 * Starts a scan unless one runs. The scan lasts at least minimumMillis (progress is spread over that time).
	 * @return false when a scan was already running
	 */
	public synchronized boolean startScan(final Listener listener, final long minimumMillis)
	{
		if (m_thread != null)
			return false;
		m_cancelled = false;
		m_thread = new Thread(() -> {
			try
			{
				scan(listener, minimumMillis);
			}
			finally
			{
				m_thread = null;
			}
		}, "AvScan");
		m_thread.start();
		return true;
	}

	private void scan(Listener listener, long minimumMillis)
	{
		long start = System.currentTimeMillis();
		List<AvDetection> apps = new ArrayList<>();
		List<AvDetection> files = new ArrayList<>();
		Definitions definitions;
		try
		{
			definitions = Definitions.load(m_context);
		}
		catch (IOException e)
		{
			listener.onComplete(true, apps, files);
			return;
		}

		PackageManager pm = m_context.getPackageManager();
		List<ApplicationInfo> installed = pm.getInstalledApplications(0);
		List<File> storageFiles = new ArrayList<>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			collect(Environment.getExternalStorageDirectory(), storageFiles);

		int total = installed.size() + storageFiles.size();
		int done = 0;
		int lastProgress = -1;
		for (ApplicationInfo info : installed)
		{
			if (m_cancelled) { listener.onComplete(true, apps, files); return; }
			AvDetection detection = checkApp(m_context, definitions, info);
			if (detection != null)
				apps.add(detection);
			lastProgress = progress(listener, ++done, total, start, minimumMillis, lastProgress);
		}
		for (File file : storageFiles)
		{
			if (m_cancelled) { listener.onComplete(true, apps, files); return; }
			Definitions.Definition match = definitions.match(file);
			if (match != null && !MalwareIgnoreList.FILES.contains(m_context, file.getAbsolutePath()))
				files.add(new AvDetection(false, null, file.getName(), match.threatName, match.category, file.getAbsolutePath()));
			lastProgress = progress(listener, ++done, total, start, minimumMillis, lastProgress);
		}

		// stretch a fast scan over the minimum time, still cancellable
		while (System.currentTimeMillis() - start < minimumMillis)
		{
			if (m_cancelled) { listener.onComplete(true, apps, files); return; }
			lastProgress = progress(listener, total, total, start, minimumMillis, lastProgress);
			try { Thread.sleep(50); } catch (InterruptedException e) { break; }
		}
		if (lastProgress < PROGRESS_DONE)
			listener.onProgress(PROGRESS_DONE);

		MalwareFoundAppStore.STORE.save(m_context, apps);
		MalwareFoundFileStore.STORE.save(m_context, files);
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
		prefs.putLong("last_scan", System.currentTimeMillis());
		prefs.putInt("CURRENT_APP_THREAT_COUNT", apps.size());
		prefs.putInt("CURRENT_FILE_THREAT_COUNT", files.size());
		prefs.commit();
		m_lastScannedCount = total;
		listener.onComplete(false, apps, files);
	}

	/** @return the detection of an installed app (not this one) that matches the definitions and is not ignored, or null */
	public static AvDetection checkApp(Context context, Definitions definitions, ApplicationInfo info)
	{
		if (info.sourceDir == null || info.packageName.equals(context.getPackageName()))
			return null;
		Definitions.Definition match = definitions.match(new File(info.sourceDir));
		if (match == null || MalwareIgnoreList.APPS.contains(context, info.packageName))
			return null;
		return new AvDetection(true, info.packageName, String.valueOf(context.getPackageManager().getApplicationLabel(info)),
				match.threatName, match.category, info.sourceDir);
	}

	/** Progress is the smaller of the share of items done and the share of the minimum time gone. */
	private static int progress(Listener listener, int done, int total, long start, long minimumMillis, int last)
	{
		int byItems = total == 0 ? PROGRESS_DONE : done * PROGRESS_DONE / total;
		int byTime = minimumMillis <= 0 ? PROGRESS_DONE : (int) ((System.currentTimeMillis() - start) * PROGRESS_DONE / minimumMillis);
		int p = Math.min(PROGRESS_DONE - 1, Math.min(byItems, byTime));
		if (p > last)
		{
			listener.onProgress(p);
			return p;
		}
		return last;
	}

	private void collect(File dir, List<File> out)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children)
		{
			if (f.isDirectory())
				collect(f, out);
			else
				out.add(f);
		}
	}
}
