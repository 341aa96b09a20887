package com.obdator.security.antivirus;

import android.content.Context;
import android.preference.PreferenceManager;

import app.scan.ScanEngine;
import app.scan.ScanEngineHolder;

import com.obdator.engine.scan.DetectionStore;
import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.MalwareFoundFileStore;
import com.obdator.engine.scan.MalwareIgnoreList;
import com.obdator.engine.scan.Quarantine;
import com.obdator.security.AppStateManager;
import com.obdator.security.MobilePortalActivities;
import com.obdator.security.MobilePortalSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the antivirus screens and the background service do with the scan engine: run a scan with its completion
 * (portal reports, device risk), quarantine, ignore, restore and delete threats.
 */
public class AvScanner
{
	/** Runs the scan without a screen (ACTION_COMMAND_START_SCAN). @return false when a scan is already running */
	public static boolean startBackgroundScan(Context context)
	{
		return startScan(context, null, 0, false);
	}

	/** @param listener may be null; it is called on the scan thread after the completion is done */
	public static boolean startScan(final Context context, final ScanEngine.Listener listener, long minimumMillis, final boolean userScan)
	{
		final ScanEngine engine = getEngine(context);
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return engine.startScan(new ScanEngine.Listener()
		{
			@Override
			public void onProgress(int progress)
			{
				if (listener != null)
					listener.onProgress(progress);
			}

			@Override
			public void onComplete(boolean cancelled, List<AvDetection> appMatches, List<AvDetection> fileMatches)
			{
				if (!cancelled)
					scanComplete(appContext, engine.getLastScannedCount(), appMatches, fileMatches, userScan);
				if (listener != null)
					listener.onComplete(cancelled, appMatches, fileMatches);
			}
		}, minimumMillis);
	}

	public static ScanEngine getEngine(Context context)
	{
		if (ScanEngineHolder.getEngine() == null)
			ScanEngineHolder.initialize(context, new ScanEngine(context));
		return ScanEngineHolder.getEngine();
	}

	static void scanComplete(Context context, int scanned, List<AvDetection> apps, List<AvDetection> files, boolean userScan)
	{
		List<AvDetection> all = new ArrayList<>(apps);
		all.addAll(files);
		for (AvDetection d : all)
			MobilePortalActivities.scanDetectionActivity(context, d.getDisplayName(), d.getFilePaths(), d.convertShiftCategoryToDefinitionCategoryEnum());
		int userScans = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_SCAN_COUNT", 0);
		if (userScan)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("USER_SCAN_COUNT", ++userScans).commit();
		MobilePortalActivities.scanCompletedActivity(context, new Date(), all.size(), scanned, userScans);
		MobilePortalSettings.Update(context, "last_scan");
		AppStateManager.reevaluateDeviceRisk();
	}

	/** The last scan's matches, apps first. */
	public static List<AvDetection> getThreats(Context context)
	{
		List<AvDetection> all = new ArrayList<>(MalwareFoundAppStore.load(context));
		all.addAll(MalwareFoundFileStore.load(context));
		return all;
	}

	public static List<AvDetection> getIgnored(Context context)
	{
		List<AvDetection> all = new ArrayList<>(MalwareIgnoreList.APPS.load(context));
		all.addAll(MalwareIgnoreList.FILES.load(context));
		return all;
	}

	/** Finds a detection by id among the last scan's matches, the quarantine and the ignore lists. */
	public static AvDetection find(Context context, String id)
	{
		if (id == null)
			return null;
		for (DetectionStore store : new DetectionStore[] { MalwareFoundAppStore.STORE, MalwareFoundFileStore.STORE, Quarantine.LIST,
				MalwareIgnoreList.APPS, MalwareIgnoreList.FILES })
		{
			AvDetection d = store.find(context, id);
			if (d != null)
				return d;
		}
		return null;
	}

	public static boolean quarantine(Context context, AvDetection detection)
	{
		boolean ok = Quarantine.quarantine(context, detection);
		if (ok)
			MobilePortalActivities.threatQuarantinedActivity(context, detection.getDisplayName(), detection.getFilePaths(),
					detection.convertShiftCategoryToDefinitionCategoryEnum());
		return ok;
	}

	public interface QuarantineProgress
	{
		void quarantineProgress(int progress);
	}

	/** Quarantines the given threats (all of the last scan's when null). @return true when some failed */
	public static boolean quarantineAll(Context context, List<String> ids, QuarantineProgress progress)
	{
		List<AvDetection> threats = new ArrayList<>();
		for (AvDetection d : getThreats(context))
		{
			if (ids == null || ids.contains(d.getId()))
				threats.add(d);
		}
		boolean someFailures = false;
		for (int i = 0; i < threats.size(); i++)
		{
			someFailures |= !quarantine(context, threats.get(i));
			if (progress != null)
				progress.quarantineProgress((i + 1) * ScanEngine.PROGRESS_DONE / threats.size());
		}
		return someFailures;
	}

	public static void ignore(Context context, AvDetection detection)
	{
		MalwareIgnoreList.of(detection).add(context, detection);
		(detection.isApp() ? MalwareFoundAppStore.STORE : MalwareFoundFileStore.STORE).remove(context, detection.getId());
		MobilePortalActivities.threatIgnoredActivity(context, detection.getDisplayName(), detection.getFilePaths(),
				detection.convertShiftCategoryToDefinitionCategoryEnum());
		AppStateManager.reevaluateDeviceRisk();
	}

	/** The item is reported again by the next scan that still finds it. */
	public static void stopIgnoring(Context context, AvDetection detection)
	{
		MalwareIgnoreList.of(detection).remove(context, detection.getId());
	}
}
