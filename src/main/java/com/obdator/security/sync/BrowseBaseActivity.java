/*
 * Browses a folder tree, either local storage or a remote source reached through DeviceDataSource,
 * and marks each file with a sync status by comparing local and remote copies. goToFolder records
 * the folder's path and uri in a path-to-uri cache, updates the synchronized-folder flag and
 * starts EnumerateNetworkFoldersTask. In the background the task builds a name-keyed map of
 * entries from local listings, remote listings or both. On the UI thread createFileInfos sorts
 * that map into a list and a matching list of icons, and BrowseFoldersAdapter shows them.
 * Subclasses must call initialize after onCreate, and may override getBrowserType and the
 * two-argument isFolderSynchronized.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.BaseActivity;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public abstract class BrowseBaseActivity extends BaseActivity {
	/**
	 * Intent extra keys read in onCreate and setRootIcon; the icon extra holds a drawable resource
	 * id written as a decimal string.
	 */
	public static final String BROWSE_ROOT_NAME = "root-name";
	public static final String BROWSE_ROOT_URL = "root-url";
	public static final String BROWSE_ROOT_LPATH = "root-lpath";
	public static final String BROWSE_ROOT_RPATH = "root-rpath";
	public static final String BROWSE_ROOT_ICONID = "root-iconid";
	public static final String BROWSE_ROOT_SYNCABLE = "root-syncable";
	/**
	 * Preference key for the saved default folder, written by setLocalDefaultFolder and read by
	 * goToLocalDefaultFolder.
	 */
	private static final String SYNC_LOCAL_DEFAULT_FOLDER = "SYNC_LOCAL_DEFAULT_FOLDER";

	/**
	 * Path of the folder last requested by goToFolder; a finished task's result is shown only
	 * while this still equals the task's path.
	 */
	private String m_curBrowsePath;

	/**
	 * Sorted entries of the shown folder, cleared to null while a listing loads; m_thumbNails
	 * holds each entry's icon at the same index.
	 */
	private ArrayList<HashMap<String, String>> m_fileInfos;
	private ArrayList<Drawable> m_thumbNails;

	private View m_listView;

	/**
	 * Uri used to list the root; stays empty until onCreate reads the intent.
	 */
	private String m_rootUri = "";
	private String m_rootPath;
	/**
	 * Local and remote roots of a synchronized tree; onCreate gives the local root a trailing
	 * slash and appends a colon to the remote root.
	 */
	private String m_rootLPath;
	private String m_rootRPath;
	private boolean m_isSyncablePath;
	
	private BrowseFoldersAdapter m_listAdapter;
	
	/**
	 * True while the browse path lies in a folder reported as synchronized; m_currentSyncRoot
	 * holds that folder's path with a trailing slash.
	 */
	private boolean m_synchronizedFolder = false;
	private String m_currentSyncRoot;

	/**
	 * Maps trailing-slash folder paths to uris; it is written on the UI thread and read from the
	 * background task, so every access locks m_browserCacheMonitor.
	 */
	private final HashMap<String, String> m_browserCache = new HashMap<String, String>();
	private final Object m_browserCacheMonitor = new Object();

	public static enum BrowserType { BASE, DEVICE, FOLDERS, LOCAL, MAGIC, PICTURES };

	/**
	 * Empty or null arguments are ignored, and the first uri stored for a path is kept.
	 */
	private void addToBrowserCache(String path, String uri) {
		if (path != null && uri != null && path.length() > 0 && uri.length() > 0) {
			path = addTrailingSlash(path);
			synchronized (m_browserCacheMonitor) {
				if (m_browserCache.get(path) == null) {
					m_browserCache.put(path, uri);
				}
			}
		}
	}

	protected static String addTrailingSlash(String path) {
		return SyncUtils.addTrailingSlash(path);
	}

	/**
	 * Compares canonical parents, so a remote folder name such as ".." or one holding a separator
	 * resolves outside the parent and yields false; an IOException also yields false.
	 */
	private static boolean isDirectChild(File parent, File child) {
		try {
			File canonicalParent = child.getCanonicalFile().getParentFile();
			return canonicalParent != null && canonicalParent.equals(parent.getCanonicalFile());
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true only when some non-folder entry carries a "synchronize" value; a null map
	 * yields false.
	 */
	private boolean areThereFavorites(HashMap<String, HashMap<String, String>> dest) {
		if (dest != null) {
			boolean favFound = false;
			for (HashMap<String, String> i: dest.values()) {
				if (!"1".equals(i.get("isfolder"))) {
					if (i.get("synchronize") != null) {
						favFound = true;
						break;
					}
				}
			}
			if (favFound) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only warns with a toast; browsing still goes ahead when external storage is not mounted.
	 */
	private void checkSdCard() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.v("SD card is writable");
		} else {
			Log.e("SD card is not writable");
			WebrootToast.showLongToast(this, R.string.sync_sdcard_missing, 1);
		}
	}

	/**
	 * The nested lock in addToBrowserCache is reentrant, so clearing and seeding happen as one
	 * step for readers.
	 */
	private void createBrowserCache(String path, String uri) {
		synchronized (m_browserCacheMonitor) {
			m_browserCache.clear();
			addToBrowserCache(path, uri);
		}
	}

	/**
	 * Mutates the given map: in folders-only mode every non-folder entry is removed from it before
	 * the lists are built.
	 */
	private void createFileInfos(HashMap<String, HashMap<String, String>> contents) {
		if (contents == null) {
			return;
		}
		if (hideFiles()) {
			for (Iterator<Entry<String, HashMap<String, String>>> iterator = contents.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, HashMap<String, String>> content = iterator.next();
				if (!"1".equals(content.getValue().get("isfolder"))) {
					iterator.remove();
				}
			}
		}
		// Both lists are rebuilt from scratch, so m_thumbNails stays index-aligned with
		// m_fileInfos for the adapter.
		int capacity = contents.size();
		m_thumbNails = new ArrayList<Drawable>(capacity);
		m_fileInfos  = new ArrayList<HashMap<String, String>>(capacity);
		Drawable fileThumb = getThumb(R.drawable.file);
		Drawable folderThumb = getThumb(R.drawable.sync_folder);
		Drawable syncedFolderThumb = getThumb(R.drawable.sync_folder_synced);
		Drawable upThumb = getThumb(R.drawable.sync_file_up);
		Drawable downThumb = getThumb(R.drawable.sync_file_down);
		Drawable upRedThumb = getThumb(R.drawable.sync_file_up_red);
		Drawable downRedThumb = getThumb(R.drawable.sync_file_down_red);
		Drawable okThumb = getThumb(R.drawable.sync_file_ok);
		Drawable errorThumb = getThumb(R.drawable.sync_file_error);
		// When a map key differs from the entry's "name", the key is kept as "lname" so
		// getDisplayName shows it instead.
		for (Entry<String, HashMap<String, String>> i : contents.entrySet()) {
			String lname = i.getKey();
			HashMap<String, String> info = i.getValue();
			if (!lname.equals(info.get("name"))) {
				info.put("lname", lname);
			}
		}
		m_fileInfos.addAll(contents.values());
		// Orders ".." first, then folders before files, then names by String.compareTo, which is
		// case-sensitive ("B" sorts before "a"); an entry missing "name" or "isfolder" throws
		// inside the try and compares as equal.
		Collections.sort(m_fileInfos, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				try {
					String lfname = lhs.get("name");
					String rfname = rhs.get("name");
					boolean dl = lhs.get("isfolder").equals("1");
					boolean dr = rhs.get("isfolder").equals("1");
					if (lfname.equals("..")){
							return -1;
					}
					else if (rfname.equals("..")) {
						return +1;
					}
					if (dl == dr) {
						return lfname.compareTo(rfname);
					}
					else if (dl) {
						return -1;
					}
					else if (dr) {
						return +1;
					}
				} 
				catch (Exception e)
				{
				}
				return 0;
			}
		});
		// Folders get the synced icon for any non-null status; a file keeps the plain icon unless
		// its status matches one of the six known values, ignoring case.
		for (HashMap<String, String> m : m_fileInfos) {
			boolean isFolder = m.get("isfolder").equals("1");
			logVerbose("BrowseBaseActivity:createFileInfos: adding " + (isFolder ? "folder " : "file ") + m.get("name") + " at url " + m.get("url"));
			Drawable thumbnail = null;
			String syncStatus = m.get("synchronize");
			if (isFolder) {
				if (syncStatus == null) {
					thumbnail = folderThumb;
				}
				else {
					thumbnail = syncedFolderThumb;
				}
			}
			else {
				thumbnail = fileThumb;
				if (syncStatus != null) {
					if (syncStatus.equalsIgnoreCase("ok")) {
						thumbnail = okThumb;
					}
					if (syncStatus.equalsIgnoreCase("up")) {
						thumbnail = upThumb;
					}
					if (syncStatus.equalsIgnoreCase("down")) {
						thumbnail = downThumb;
					}
					if (syncStatus.equalsIgnoreCase("up-red")) {
						thumbnail = upRedThumb;
					}
					if (syncStatus.equalsIgnoreCase("down-red")) {
						thumbnail = downRedThumb;
					}
					if (syncStatus.equalsIgnoreCase("error")) {
						thumbnail = errorThumb;
					}
				}
			}
			m_thumbNails.add(thumbnail);
		}
	}
	
	/**
	 * Runs once; later calls keep the existing adapter and click listener.
	 */
	private void createListAdapter() {
		if (m_listAdapter == null) {
			m_listAdapter = new BrowseFoldersAdapter();
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setEmptyView(findViewById(R.id.emptyList));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					handleItemClick(parent, view, position, id);
				}
			});
			listView.setAdapter(m_listAdapter);
		}
	}

	/**
	 * Keeps the first 7 characters and the last maxLen minus 10; a 200-character path becomes 7 +
	 * 3 + 140 = 150 characters.
	 */
	private String ellipsizedBrowsePath() {
		int len = m_curBrowsePath.length();
		int maxLen = 150;
		String path;
		if (len > maxLen) {
			path = m_curBrowsePath.substring(0, 7) + "..." + m_curBrowsePath.substring(len + 10 - maxLen, len);
		}
		else {
			path = m_curBrowsePath;
		}
		return path;
	}
	
	/**
	 * Starts from the favorites list and, for each file in the local favorites folder whose name
	 * is a key in it, replaces the entry's url, size and timestamp with local values and sets a
	 * status; local files with no entry are skipped.
	 */
	private HashMap<String, HashMap<String, String>> enumerateFavoritesContents() {
		HashMap<String, HashMap<String, String>> dest = DeviceDataSource.enumFavorites(getApplicationContext(), isOnline());
		if (dest != null) {
			String localFavoritePath = getLocalFavoritesFolder();
			File localFavorites = new File(localFavoritePath);
			File[] localFiles = localFavorites.listFiles();
			if (localFiles != null) {
				for (File file : localFiles) {
					String filename = file.getName();
					HashMap<String,String> dataSourceFile = dest.get(filename);
					if (dataSourceFile != null) {
						if (file.isFile()) {
							// The remote url is saved as "rurl" before "url" is overwritten with
							// the local path.
							dataSourceFile.put("rurl", dataSourceFile.get("url"));
							String md5Hash = SyncUtils.computeMD5Hash(file);
							String dataSourceHash = dataSourceFile.get("hash");
							if (md5Hash.equalsIgnoreCase(dataSourceHash)) {
								dataSourceFile.put("synchronize", "ok");
							}
							else {
								String lastMod = dataSourceFile.get("timestamp");
								if (lastMod == null) {
									dataSourceFile.put("synchronize", "error");
								}
								else {
									int compare = SyncUtils.compareTimestamps(lastMod, file);
									if (compare < 0) {
										// local file is newer
										dataSourceFile.put("synchronize", "up");
									}
									else if (compare > 0) {
										// remote file is newer
										dataSourceFile.put("synchronize", "down");
									}
									else {
										// timestamps match but hashes don't
										dataSourceFile.put("synchronize", "error");
									}
								}
							}
							dataSourceFile.put("url", file.getPath());
							dataSourceFile.put("size", "" + file.length());
							dataSourceFile.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(file.lastModified()));
							dest.put(filename, dataSourceFile);
						}
					}
				}
			}
			// clean up before returning
			for (HashMap<String, String> i : dest.values()) {
				// Hashes are needed only for the comparison above, so they are stripped from every
				// entry, matched or not.
				i.remove("hash");
			}
		}
		return dest;
	}

	// synchronize local files against remote folder; the file infos are made from the result on the UI thread
	private HashMap<String, HashMap<String, String>> enumerateLocalFolderContents(String folderPath, String folderUri, boolean isRoot) {
		HashMap<String, HashMap<String, String>> remoteFiles = null;
		HashMap<String, HashMap<String, String>> mergedContents = null;
		// Only absolute paths are listed; null, empty or relative paths return null, which the
		// task reports as failure.
		if (folderPath == null || folderPath.length() < 1 || !folderPath.startsWith("/")) {
			return null;
		}
		if (folderUri != null) {
			remoteFiles = getRemoteFolderContents(getApplicationContext(), folderUri, false, "");
		}
		if (remoteFiles != null) {
			for (Iterator<Entry<String, HashMap<String, String>>> iterator = remoteFiles.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, HashMap<String, String>> content = iterator.next();
				HashMap<String, String> info = content.getValue();
				// Remote subfolders are created locally and then dropped, so the remaining remote
				// entries are files only.
				if ("1".equals(info.get("isfolder"))) {
					File f = new File(addTrailingSlash(folderPath) + (String)info.get("name"));
					if (isDirectChild(new File(folderPath), f)) {
						f.mkdir();
					}
					iterator.remove();
				}
			}
		}
		File localFile = new File(folderPath);
		File[] localFiles = localFile.listFiles();
		if (localFiles == null) {
			return null;
		}
		mergedContents = new HashMap<String, HashMap<String,String>>(); 
		// Non-root folders get a synthetic ".." entry; its "parent-folder" key makes
		// handleItemClick go to the parent path.
		if (!isRoot) {
			HashMap<String, String> up = new HashMap<String, String> ();
			up.put("name", "..");
			up.put("url", getParentPathFromPath(folderPath));
			up.put("isfolder", "1");
			up.put("parent-folder", "1");
			mergedContents.put("..", up);
		}
		for (File localChild : localFiles) {
			HashMap<String, String> merged = new HashMap<String, String>();
			String filename = localChild.getName();
			String localPath = localChild.getPath();
			merged.put("name", filename);
			merged.put("url", localPath);
			if (localChild.isDirectory()) {
				merged.put("isfolder", "1");
				if (isFolderSynchronized(localPath)) {
					merged.put("synchronize", "folder");
				}
			}
			else {
				merged.put("isfolder", "0");
				merged.put("size", "" + localChild.length());
				merged.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(localChild.lastModified()));
				// With no remote listing, local files are marked "up-red" only while inside a
				// synchronized folder; otherwise they carry no status.
				if (remoteFiles == null) {
					if (isFolderSynchronized(null)) {
						// it exists locally but not remotely
						merged.put("synchronize", "up-red");
					}
				}
				else {
					HashMap<String, String> info = remoteFiles.get(filename);
					if (info == null) {
						// it exists locally but not remotely
						merged.put("synchronize", "up-red");
					}
					else {
						remoteFiles.remove(filename); // So that later we can just iterate through the remaining remoteFiles entries for red down arrow
						merged.put("rurl", info.get("url"));
						String md5Hash = SyncUtils.computeMD5Hash(localChild);
						String dataSourceHash = info.get("hash");
						if (md5Hash.equalsIgnoreCase(dataSourceHash)) {
							merged.put("synchronize", "ok");
						}
						else {
							String lastMod = info.get("timestamp");
							if (lastMod == null) {
								merged.put("synchronize", "error");
							}
							else {
								int compare = SyncUtils.compareTimestamps(lastMod, localChild);
								if (compare < 0) {
									// local file is newer
									merged.put("synchronize", "up");
								}
								else if (compare > 0) {
									// remote file is newer
									merged.put("synchronize", "down");
								}
								else {
									// timestamps match but hashes don't
									merged.put("synchronize", "error");
								}
							}
						}
					}
				}
			}
			mergedContents.put(filename, merged);
		}
		// Remote files with no local file of the same name remain here and are added as
		// "down-red", keeping their remote url.
		if (remoteFiles != null) {
			for (HashMap<String, String> remoteFile : remoteFiles.values()) {
				remoteFile.put("synchronize", "down-red");
				remoteFile.remove("hash");
				mergedContents.put(remoteFile.get("name"), remoteFile);
			}
		}
		return mergedContents;
	}

	/**
	 * Returns the remote listing, merged with local files when the folder is synchronized or holds
	 * favorites, with every "hash" removed except on the early return when there is no local root.
	 */
	private HashMap<String, HashMap<String, String>> enumerateRemoteFolderContents(String folderUri, String folderPath, boolean isRoot) {
		HashMap<String, HashMap<String, String>> mergedContents = null;
		if (folderUri == null) {
			return mergedContents;
		}
		boolean ignoreDirs;
		HashMap<String, HashMap<String, String>> remoteFiles;
		// Root listings ask for folders too and pass no parent; deeper listings set ignoreDirs and
		// pass the parent's cached uri.
		if (isRoot) {
			remoteFiles = getRemoteFolderContents(getApplicationContext(), folderUri, false, null);
		}
		else {
			remoteFiles = getRemoteFolderContents(getApplicationContext(), folderUri, true, getParentFromBrowserCache(m_curBrowsePath));
		}
		File[] localFiles;
		if (isFolderSynchronized(null)) {
			ignoreDirs = false;
			// The local folder is the local root plus the relative browse path, which ends in a
			// slash, so remote folder names can be appended directly.
			String localPath = getCurrentLPath();
			if (localPath == null) {
				return remoteFiles;
			}
			File localFile = new File(SyncUtils.removeTrailingSlash(localPath));
			localFile.mkdirs();
			localFiles = localFile.listFiles();
			if (localFiles != null) {
				if (remoteFiles == null) {
					remoteFiles = new HashMap<String, HashMap<String,String>>();
				}
				else {
					// Mirrors each remote subfolder locally, using isDirectChild to keep the new
					// folder inside localFile.
					for (HashMap<String, String> remoteFile : remoteFiles.values()) {
						if ("1".equals(remoteFile.get("isfolder"))) {
							File f = new File(localPath + (String)remoteFile.get("name"));
							if (isDirectChild(localFile, f)) {
								f.mkdir();
							}
						}
					}
				}
			}
		}
		else {
			// Outside a synchronized folder, local files are compared only against the favorites
			// folder, and local-only files are not listed.
			if (areThereFavorites(remoteFiles)) {
				ignoreDirs = true;
				String localPath = getLocalFavoritesFolder();
				File localFile = new File(localPath);
				localFiles = localFile.listFiles();
			}
			else {
				localFiles = null;
				ignoreDirs = false;
			}
		}
		// remoteFiles is non-null here: the synchronized branch creates it when a local listing
		// exists, and the favorites branch is reached only when it holds a favorite.
		if (localFiles != null) {
			for (File localChild : localFiles) {
				if (localChild.isDirectory()) {
					continue;
				}
				String filename = localChild.getName();
				HashMap<String, String> info = remoteFiles.get(filename);
				HashMap<String, String> merged = null;
				if (info == null) {
					if (!ignoreDirs) {
						// it exists locally but not remotely
						merged = new HashMap<String, String> ();
						merged.put("name", filename);
						merged.put("isfolder", "0");
						merged.put("synchronize", "up-red");
					}
				}
				else {
					// A remote entry without a status is left as the remote entry, not replaced by
					// the local file.
					if (info.get("synchronize") == null) {
						// ignore any non-synchronized files
						continue;
					}
					merged = info;
					merged.put("rurl", info.get("url"));
					String md5Hash = SyncUtils.computeMD5Hash(localChild);
					String dataSourceHash = info.get("hash");
					if (md5Hash.equalsIgnoreCase(dataSourceHash)) {
						merged.put("synchronize", "ok");
					}
					else {
						String lastMod = info.get("timestamp");
						if (lastMod == null) {
							merged.put("synchronize", "error");
						}
						else {
							int compare = SyncUtils.compareTimestamps(lastMod, localChild);
							if (compare < 0) {
								// local file is newer
								merged.put("synchronize", "up");
							}
							else if (compare > 0) {
								// remote file is newer
								merged.put("synchronize", "down");
							}
							else {
								// timestamps match but hashes don't
								merged.put("synchronize", "error");
							}
						}
					}
				}
				// Matched or local-only entries take the local url, size and timestamp; the remote
				// url stays under "rurl" for matched ones.
				if (merged != null) {
					merged.put("url", localChild.getPath());
					merged.put("size", "" + localChild.length());
					merged.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(localChild.lastModified()));
					remoteFiles.put(filename, merged);
				}
			}
		}
		mergedContents = remoteFiles;
		// clean up before returning
		if (mergedContents != null) {
			for (HashMap<String, String> i : mergedContents.values()) {
				i.remove("hash");
			}
		}
		return mergedContents;
	}
	
	private String getDisplayName(HashMap<String, String> file) {
		// if the local name has been stored, use that instead of the raw name
		String lname = file.get("lname");
		if (lname != null && lname.length() > 0) {
			return lname;
		}
		return file.get("name");
	}

	/**
	 * A null path returns null without touching the cache.
	 */
	private String getFromBrowserCache(String path) {
		synchronized (m_browserCacheMonitor) {
			return path == null ? null : m_browserCache.get(addTrailingSlash(path));
		}
	}
	
	public static String getLocalFavoritesFolder() {
		return getLocalSynchronizedRoot() + "WebrootFavorites/";
	}

	/**
	 * Each call also passes the path to SyncUtils.createNomedia, so every call to
	 * getLocalFavoritesFolder does as well.
	 */
	public static String getLocalSynchronizedRoot() {
		String path = SyncUtils.getExternalStorageRoot() + "WebrootAnywhere/";
		SyncUtils.createNomedia(path, true);
		return path;
	}

	private String getParentPathFromPath(String path) {
		String parentpath = SyncUtils.extractParentPathFromPath(path);
		// When no parent path can be extracted, the file system root separator is used.
		return parentpath == null ? File.separator : parentpath;
	}

	protected static HashMap<String, HashMap<String, String>> getRemoteFolderContents(Context context, String uri, boolean ignoreDirs, String parentFolder) {
		return DeviceDataSource.enumRemoteFolderContents(context, uri, ignoreDirs, parentFolder, isOnline(context));
	}
	
	private Drawable getThumb(int resid) {
		return getResources().getDrawable(resid);
	}
	/**
	 * When no uri is given, the cached uri for the path is used; passing null is how back, refresh
	 * and parent navigation reuse earlier uris.
	 */
	private void goToFolder(String path, String uri) {
		if (uri == null) {
			uri = getFromBrowserCache(path);
		}
		addToBrowserCache(path, uri);
		// The flag is updated before the task starts, because the background listing reads it
		// through isFolderSynchronized.
		updateSynchronizedFlag(path, uri);
		// Set before the task starts so onPostExecute can discard results of any earlier folder.
		m_curBrowsePath = path;
		TextView t = (TextView)findViewById(R.id.device_browse_path);
		t.setText(ellipsizedBrowsePath());
		new EnumerateNetworkFoldersTask(path, uri).execute();
	}

	private void handleItemClick(AdapterView<?> av, View v, int position, long id) {
		HashMap<String, String> file = m_fileInfos.get(position);
		// Clicks on files do nothing; only folder entries navigate.
		if (file.get("isfolder").equals("1")) {
			String path = null;
			if (file.containsKey("parent-folder")) {
				path = getParentPathFromPath(m_curBrowsePath);
			}
			else {
				// The child path is built from the shown name, which is "lname" when set, not from
				// the entry's "name".
				ViewHolder viewHolder = (ViewHolder)v.getTag();
				path = addTrailingSlash(m_curBrowsePath) + viewHolder.fileName.getText();
			}
			goToFolder(path, file.get("url"));
		}
	}

	private boolean hideFiles() {
		return this.getBrowserType() == BrowserType.FOLDERS;
	}
	
	/**
	 * Returns false when there is no connectivity service or no active network.
	 */
	private static boolean isOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}

	// default implementation
	protected boolean isFolderSynchronized(String path, String uri) {
		// Subclasses may override this check; updateSynchronizedFlag and the one-argument
		// isFolderSynchronized both route through it.
		return DeviceDataSource.isSynchronizedFolder(this, path, uri);
	}
	
	private void setRootIcon() {
		ImageView v = (ImageView)findViewById(R.id.device_image);
		if (m_synchronizedFolder) {
			v.setVisibility(View.VISIBLE);
			v.setImageResource(R.drawable.sync_folder_synced);
		}
		else {
			// Inside a synchronized folder the synced icon replaces the intent's icon; with no
			// icon extra the view is hidden.
			String thumb = getIntent().getStringExtra(BROWSE_ROOT_ICONID);
			if (thumb == null) {
				v.setVisibility(View.GONE);
			}
			else {
				v.setVisibility(View.VISIBLE);
				v.setImageResource(Integer.parseInt(thumb));
			}
		}
	}

	/**
	 * Requires createListAdapter to have run, which initialize ensures before the first listing.
	 */
	private void updateListAdapter() {
		m_listAdapter.notifyDataSetChanged();
	}

	// standard methods
	protected BrowserType getBrowserType() {
		// BASE lists files and folders; only FOLDERS hides files.
		return BrowserType.BASE;
	}

	protected final String getCurrentBrowsePath() {
		return m_curBrowsePath;
	}

	/**
	 * Returns null when no local root was passed in the intent.
	 */
	protected final String getCurrentLPath() {
		return m_rootLPath == null ? null : m_rootLPath + getRelativeBrowsePath();
	}

	/**
	 * With remote root "h:v", which onCreate turns into "h:v:", and relative path "a/b/", this
	 * yields "h:v:a/b/".
	 */
	protected final String getCurrentRPath() {
		return m_rootRPath == null ? null : m_rootRPath + getRelativeBrowsePath();
	}
	
	protected final BaseAdapter getListAdapter() {
		return m_listAdapter;
	}

	protected final String getParentFromBrowserCache(String path) {
		return getFromBrowserCache(getParentPathFromPath(path));
	}

	/**
	 * With root "/r/" and browse path "/r/a/b", the slash is added and the root prefix stripped,
	 * giving "a/b/"; at the root the result is empty.
	 */
	protected final String getRelativeBrowsePath() {
		String path = addTrailingSlash(m_curBrowsePath);
		if (path.startsWith(m_rootPath)) {
			path = path.substring(m_rootPath.length());
		}
		return SyncUtils.removeLeadingSlash(path);
	}

	protected final void goToLocalDefaultFolder() {
		// Nothing happens when no folder was saved or the saved folder no longer exists.
		final String path = AppPreferences.getStringPreference(this, SYNC_LOCAL_DEFAULT_FOLDER);
		if (path != null && path.length() > 0 && new File(path).exists()) {
			// after a short delay, fill the browser cache along the saved path and open it
			(new Handler()).postDelayed(new Runnable() {
				// Runs after a 100 ms delay on the UI thread's looper.
				public void run() {
					String folderPath = addTrailingSlash(path);
					// Saved folders outside the current root are ignored.
					if (folderPath.startsWith(m_rootPath)) {
						String posixPath = folderPath.substring(m_rootPath.length());
						posixPath = SyncUtils.removeLeadingSlash(posixPath);
						// For root "/r/" and saved "/r/a/b", this caches "/r/a/" to "/r/a" and
						// "/r/a/b/" to "/r/a/b", checking the sync flag at each level before
						// opening the folder.
						String[] hier = posixPath.split(File.separator);
						String rpath = SyncUtils.removeTrailingSlash(m_rootPath);
						for (String folder : hier) {
							if (folder.length() > 0) {
								rpath = rpath + File.separator + folder;
								addToBrowserCache(rpath + File.separator, rpath);
								updateSynchronizedFlag(rpath + File.separator, rpath);
							}
						}
						goToFolder(path, null);
					}
				}
			}, 100);
		}
	}

	/**
	 * Must run after onCreate, which sets m_listView and m_rootUri; the adapter must exist before
	 * goToFolder because the task's onPreExecute refreshes it.
	 */
	protected final void initialize(String root) {
		m_rootPath = addTrailingSlash(root);
		createBrowserCache(m_rootPath, m_rootUri);
		createListAdapter();
		goToFolder(m_rootPath, null);
		registerForContextMenu(m_listView);
	}
	
	/**
	 * A null path asks about the current folder; otherwise being inside a synchronized folder
	 * already answers true without querying.
	 */
	protected boolean isFolderSynchronized(String path) {
		if (path == null) {
			return m_synchronizedFolder;
		}
		return m_synchronizedFolder ? true : isFolderSynchronized(path, null);
	}

	protected boolean isOnline() {
		return isOnline(getApplicationContext());
	}

	/**
	 * Requires initialize to have set m_rootPath; trailing slashes are ignored in the comparison.
	 */
	protected boolean isRootPath(String path) {
		return m_rootPath.equals(addTrailingSlash(path));
	}

	protected boolean isSyncableFolder() {
		return m_isSyncablePath;
	}
	
	// verbose logging is disabled
	private void logVerbose(String s) {
	}

	// standard events
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the progress indicator
		// used by the task cannot be shown.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.new_sync_devicebrowse);
		m_listView = findViewById(android.R.id.list);
		m_rootUri = getIntent().getStringExtra(BROWSE_ROOT_URL);
		m_rootLPath = getIntent().getStringExtra(BROWSE_ROOT_LPATH);
		if (m_rootLPath != null) {
			m_rootLPath = addTrailingSlash(m_rootLPath);
		}
		m_rootRPath = getIntent().getStringExtra(BROWSE_ROOT_RPATH);
		if (m_rootRPath != null) {
			// The colon lets doInBackground split the remote path into host, volume and relative
			// parts.
			m_rootRPath = m_rootRPath + ":";
		}
		setRootIcon();
		m_isSyncablePath = getIntent().getBooleanExtra(BROWSE_ROOT_SYNCABLE, false);
		String title = getIntent().getStringExtra(BROWSE_ROOT_NAME);
		title = title == null ? "Unspecified" : title;
		((TextView)findViewById(R.id.device_name)).setText(title);
		findViewById(R.id.quit_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		checkSdCard();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat goes up one folder and consumes the key; at the root, or before any
		// folder is open, the default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (m_curBrowsePath != null && !isRootPath(m_curBrowsePath)) {
				goToFolder(getParentPathFromPath(m_curBrowsePath), null);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		SyncActivity.pingPin(this);
		super.onPause();
	}

	/**
	 * Re-lists the current folder with its cached uri.
	 */
	protected final void refreshView() {
		goToFolder(m_curBrowsePath, null);
	}
	
	protected final void setLocalDefaultFolder(String path) {
		// Saving the root, an empty path or null clears the preference, since the root is what
		// initialize opens anyway.
		if (path == null || path.length() <= 0 || isRootPath(path)) {
			AppPreferences.removePreference(this, SYNC_LOCAL_DEFAULT_FOLDER);
		}
		else {
			AppPreferences.setStringPreference(this, SYNC_LOCAL_DEFAULT_FOLDER, path);
		}
	}

	protected void updateSynchronizedFlag(String path, String uri) {
		// m_currentSyncRoot is always set when the flag is true, so this read is guarded; for sync
		// root "/r/a/", moving to "/r/a/b" skips the query while "/r/c" redoes it.
		if (m_synchronizedFolder && m_currentSyncRoot.length() > 0 && addTrailingSlash(path).startsWith(m_currentSyncRoot)) {
			// already inside the current synchronized root folder; no need to re-compute the flag
			return;
		}
		if (isFolderSynchronized(path, uri)) {
			m_synchronizedFolder = true;
			m_currentSyncRoot = addTrailingSlash(path);
		}
		else {
			m_synchronizedFolder = false;
		}
		setRootIcon();
	}
	
	// browse folders adapter
	private class BrowseFoldersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports zero while m_fileInfos is null, which is the case during loading.
			return m_fileInfos == null ? 0 : m_fileInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return m_fileInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows get a ViewHolder stored as the view's tag; recycled rows reuse it, and
			// handleItemClick reads the file name from it.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.new_sync_folderentry, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.fileName = (TextView)convertView.findViewById(R.id.fileName);
				viewHolder.fileThumb = (ImageView)convertView.findViewById(R.id.fileThumb);
				viewHolder.fileLastModified = (TextView)convertView.findViewById(R.id.fileLastModifiedTime);
				viewHolder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			HashMap<String, String> file = m_fileInfos.get(position); 
			// Relies on m_thumbNails being index-aligned with m_fileInfos.
			viewHolder.fileThumb.setImageDrawable(m_thumbNails.get(position));
			viewHolder.fileName.setText(getDisplayName(file));
			viewHolder.fileLastModified.setText(SyncUtils.formatLastModified(file.get("timestamp")));
			viewHolder.fileSize.setText(SyncUtils.formatSize(file.get("size")));
			return convertView;
		}
	}
	
	// task to enumerate folders
	private class EnumerateNetworkFoldersTask extends SafeAsyncTask<Void, Void, Boolean> {
		private final String m_path;
		/**
		 * Not final because a root listing replaces it with m_rootUri in the background.
		 */
		private String m_url;
		private HashMap<String, HashMap<String, String>> m_folderContents = null;
		
		EnumerateNetworkFoldersTask(String path, String uri) {
			m_path = path;
			m_url = uri;
			String u = urlFragment();
			logVerbose("Requested: " + m_path + "->" + u);
		}
		
		private void setNoItemsLabel(boolean noItems) {
			((TextView)findViewById(R.id.emptyList)).setText(noItems ? R.string.no_items : R.string.loading);
		}
		
		/**
		 * Used only for logging: returns the uri unchanged when it has no colon, else up to 10
		 * characters after the first colon.
		 */
		private String urlFragment() {
			if (m_url == null || !m_url.contains(":")) {
				return m_url;
			}
			String fragment = m_url.split(":", -1)[1];
			return fragment.substring(0, Math.min(10, fragment.length()));
		}
		
		@Override
		protected void onPreExecute() {
			// When a previous listing is still running the list is already disabled, so this
			// clearing is skipped while the new task still runs.
			if (m_listView.isEnabled()) {
				setProgressBarIndeterminateVisibility(true);
				setNoItemsLabel(false);
				m_fileInfos = null;
				updateListAdapter();
				m_listView.setEnabled(false);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// Local uris are listed from disk and compared with a remote folder only when
			// synchronized; other uris are listed remotely.
			boolean isRoot = isRootPath(m_path);
			if (SyncUtils.isLocalFile(m_url)) {
				if (isFolderSynchronized(m_url)) {
					String rurl;
					String rpath = getCurrentRPath();
					String relpath;
					String rhost;
					// With no remote root, only the favorites folder gets a special listing; other
					// local folders look up their remote url with null host and path.
					if (rpath == null) {
						String favoritesFolder = getLocalFavoritesFolder();
						if (favoritesFolder.equals(m_path)) {
							m_folderContents = enumerateFavoritesContents();
							return m_folderContents != null;
						}
						relpath = null;
						rhost = null;
					}
					else {
						// "h:v:a/b/" splits to host "h:v" and relative path "a/b"; at the root
						// "h:v:" splits into two parts, so the relative path is empty.
						String[] sep = rpath.split(":");
						rhost = sep[0] + ":" + sep[1];
						relpath = sep.length > 2 ? SyncUtils.removeTrailingSlash(sep[2]) : "";
					}
					rurl = DeviceDataSource.getItemUrlByPath(getApplicationContext(), m_url, rhost, relpath, true); 
					m_folderContents = enumerateLocalFolderContents(m_path, rurl, isRoot);
				}
				else {
					m_folderContents = enumerateLocalFolderContents(m_path, null, isRoot);
				}
				success = m_folderContents != null;
			}
			else {
				if (isRoot) { // the root is enumerated from the root url
					m_url = m_rootUri;
				}
				m_folderContents = enumerateRemoteFolderContents(m_url, m_path, isRoot);
				success = m_folderContents != null;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			logVerbose((success ? "Success: " : "Failed: ") + m_path + "->" + urlFragment());
			// Results for a folder the user has since left are dropped, leaving the newer task to
			// re-enable the list.
			if (m_curBrowsePath.equalsIgnoreCase(m_path)) {
				if (m_folderContents != null) {
					createFileInfos(m_folderContents);
					setNoItemsLabel(m_folderContents.size() < 1);
				}
				// A failed listing shows the no-items label even if contents were produced.
				if (!success) {
					setNoItemsLabel(true);
				}
				updateListAdapter();
				setProgressBarIndeterminateVisibility(false);
				m_listView.setEnabled(true);
			}
		}
	}

	// view holder
	protected static final class ViewHolder {
		/**
		 * Set once per row in getView and reused when the row is recycled.
		 */
		TextView fileName;
		ImageView fileThumb;
		TextView fileLastModified;
		TextView fileSize;
	}
}
