/*
 * Drives the context menus of a file browser that lists local files and remote items, and turns
 * each menu choice into a dialog, a background thread, a folder-picker round trip or entries on
 * the transfer queue. onCreateContextMenu picks the offered ids from the tapped row's map (name,
 * url, isfolder, synchronize, rurl) and the current local and remote paths, and
 * onContextItemSelected dispatches those same ids. Folder picks come back through
 * onActivityResult, matched by request code and carrying a passthru string array that the
 * launching method filled in a fixed order. Static helpers reconcile a local folder or the
 * favorites folder against a remote listing: equal MD5 hashes are skipped, otherwise timestamps
 * decide upload or download, and entries left over on one side are transferred. Group actions show
 * a multi-choice dialog and hand only the checked items to a small callback interface.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds on BrowseBaseActivity for the list adapter, whose rows are HashMap<String,String> items,
 * the current local path (getCurrentLPath), the current remote path (getCurrentRPath, null at the
 * top level), online state and refreshView.
 */
public class BrowseBaseDeviceActivity extends BrowseBaseActivity {

    /**
     * Request codes for BrowseFoldersActivity; onActivityResult branches on them, so each must
     * differ from the others, and a copy request is read with a different passthru layout than a
     * download request.
     */
    static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;
    static final int PICK_FOLDER_FOR_FOLDER_REQUEST = 12456;
    static final int PICK_FOLDER_FOR_COPY_REQUEST = 12555;
    static final int PICK_FOLDER_FOR_GROUPDL_REQUEST = 12557;

    /**
     * Context-menu ids: file actions take FIRST..FIRST+10, folder actions +20..+28, group actions
     * +40..+47. onContextItemSelected switches on these values, so a new id must not reuse any of
     * them.
     */
    protected static final int FILE_OPEN = Menu.FIRST;
    protected static final int FILE_DELETE = Menu.FIRST + 1;
    protected static final int FILE_COPY = Menu.FIRST + 2;
    protected static final int FILE_RENAME = Menu.FIRST + 3;
    protected static final int FILE_DOWNLOAD = Menu.FIRST + 4;
    protected static final int FILE_UPLOAD = Menu.FIRST + 5;
    protected static final int FILE_SEND = Menu.FIRST + 6;
    protected static final int FILE_SYNCNOW = Menu.FIRST + 7;
    protected static final int FILE_SYNC = Menu.FIRST + 8;
    protected static final int FILE_UNSYNC = Menu.FIRST + 9;
    protected static final int FILE_INFO = Menu.FIRST + 10;

    protected static final int FOLDER_DELETE = Menu.FIRST + 20;
    protected static final int FOLDER_RENAME = Menu.FIRST + 21;
    protected static final int FOLDER_DOWNLOAD = Menu.FIRST + 22;
    protected static final int FOLDER_UPLOAD = Menu.FIRST + 23;
    protected static final int FOLDER_SEND = Menu.FIRST + 24;
    protected static final int FOLDER_SYNC = Menu.FIRST + 25;
    protected static final int FOLDER_UNSYNC = Menu.FIRST + 26;
    protected static final int FOLDER_STARTSYNC = Menu.FIRST + 27;
    protected static final int FOLDER_DEFAULTTO = Menu.FIRST + 28;

    protected static final int GROUP_COPY = Menu.FIRST + 40;
    protected static final int GROUP_LDELETE = Menu.FIRST + 41;
    protected static final int GROUP_UPLOAD = Menu.FIRST + 42;
    protected static final int GROUP_RDELETE = Menu.FIRST + 43;
    protected static final int GROUP_DOWNLOAD = Menu.FIRST + 44;
    protected static final int GROUP_SYNC = Menu.FIRST + 45;
    protected static final int GROUP_UNSYNC = Menu.FIRST + 46;
    protected static final int GROUP_STARTSYNC = Menu.FIRST + 47;

    /**
     * Background task that puts local files on the upload queue in one of two modes, chosen by
     * which constructor built it: an array of paths sent under an explicit remote folder and
     * relative directory (the multi-file copy flow), or a set of absolute paths sent under the
     * device root folder.
     */
    private static class AddToUploadQueueTask extends SafeAsyncTask<Void, Void, Boolean> {

        private final ProgressDialog m_progDialog = null;
        /**
         * Keeps the application context rather than the activity, so the work running after the
         * dialog closes does not keep the activity referenced; it stays null when the task is
         * built with a null activity.
         */
        private Context m_appContext;
        private HashSet<String> m_setOfPaths = null;

        private String[] m_arrayOfPaths = null;
        private String m_topFolderUrl;
        private String m_remoteFolder;

        /**
         * Set mode: each path is later uploaded with its own device path as the remote relative
         * path.
         */
        public AddToUploadQueueTask(Activity activity, HashSet<String> setOfPaths) {
            this(activity);
            m_setOfPaths = setOfPaths;
        }

        /**
         * Array mode: topFolderUrl is the remote container URL and remoteFolder the directory
         * under it; entries that are folders are walked recursively.
         */
        public AddToUploadQueueTask(Activity activity, String[] arrayOfPaths, String topFolderUrl, String remoteFolder) {
            this(activity);
            m_arrayOfPaths = arrayOfPaths;
            m_topFolderUrl = topFolderUrl;
            m_remoteFolder = remoteFolder;
        }

        /**
         * Shared by both public constructors; exactly one of m_arrayOfPaths or m_setOfPaths ends
         * up non-null.
         */
        private AddToUploadQueueTask(Activity activity) {
            if (activity != null) {
                m_appContext = activity.getApplicationContext();
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean bReturnValue = false;
            if (m_arrayOfPaths != null) {
                bReturnValue = true;
                for (String localPath : m_arrayOfPaths) {
                    addFilesToUploadQueue(m_appContext, m_topFolderUrl, m_remoteFolder, new File(localPath));
                }
            } else if (m_setOfPaths != null) {
                bReturnValue = true;
                // The device root URL is looked up once per run and reused for every path in the
                // set.
                SyncAccount syncAccount = SyncAccount.instance(m_appContext);
                String myDeviceFolderUri = syncAccount.getMyDeviceRootFolderUrl(true);
                for (String localPath : m_setOfPaths) {
                    addFileToUploadQueue(m_appContext, localPath, myDeviceFolderUri);
                }
            }
            return Boolean.valueOf(bReturnValue);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (m_progDialog != null) {
                m_progDialog.dismiss();
            }
            if (result.booleanValue()) {
                WebrootToast.showLongToast(m_appContext, R.string.sync_toast_files_queued_for_upload, 1);
            }
        }
    }

    /**
     * Background task that walks a remote folder tree and queues a download for every file in it.
     * execute must get exactly two strings: the local target folder ending in a separator, then
     * the remote folder URL.
     */
    private static class AddToDownloadQueueTask extends SafeAsyncTask<String, Void, Boolean> {

        private final ProgressDialog m_progDialog = null;
        private Context m_appContext;

        public AddToDownloadQueueTask(Activity activity) {
            if (activity != null) {
                m_appContext = activity.getApplicationContext();
            }
        }

        /**
         * Recursive walk. Each remote subfolder adds its name and a separator to the local folder,
         * e.g. localFolder "/sdcard/Docs/" and subfolder "Work" recurse into "/sdcard/Docs/Work/",
         * so files keep their relative layout. Names failing isPlainName are skipped, so no entry
         * can put a file outside localFolder.
         */
        private void addFilesToDownloadQueue(String localFolder, String remoteUrl) {
            HashMap<String, HashMap<String, String>> contents = BrowseBaseActivity.getRemoteFolderContents(m_appContext, remoteUrl, false, "");
            if (contents != null && contents.size() > 0) {
                for (HashMap<String, String> detail : contents.values()) {
                    if (!isPlainName(detail.get("name"))) {
                        continue;
                    }
                    if (detail.get("isfolder").equals("1")) {
                        addFilesToDownloadQueue(localFolder + detail.get("name") + File.separator, detail.get("url"));
                    } else {
                        FileTransferQueue.downloadFileFromServer(m_appContext, detail.get("url"), localFolder, detail.get("name"));
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            if (args.length == 2) {
                addFilesToDownloadQueue(args[0], args[1]);
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (m_progDialog != null) {
                m_progDialog.dismiss();
            }
            if (result.booleanValue()) {
                WebrootToast.showLongToast(m_appContext, R.string.sync_toast_files_queued_for_download, 1);
            }
        }
    }

    /**
     * True only for a single path component: non-null, non-empty, not "." or "..", and with
     * neither '/' nor the platform separator. "report.pdf" passes; "..", "" and "a/b" fail. Used
     * on every server-supplied name before it becomes part of a local path.
     */
    private static boolean isPlainName(String name) {
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Recursively adds the absolute path of every non-directory under data that the filter admits
     * and returns their total size in bytes. Directories add only through their contents; a
     * directory whose listing is null adds 0. A file's length is counted even if its path was
     * already in the collector.
     */
    private static long addFilesToSet(File data, FileFilter filter, HashSet<String> collector) {
        long lSize = 0;
        if (data.isDirectory()) {
        	
        	File[] listFiles = data.listFiles(filter);
        	if (listFiles != null){ 
            for (File file : listFiles) {
                lSize += addFilesToSet(file, filter, collector);
            	}
            }
        } else {
            lSize += data.length();
            collector.add(data.getAbsolutePath());
        }
        return lSize;
    }

    // recursively add files under folders
    private static void addFilesToUploadQueue(Context appContext, String serviceFolderUrl, String remainingPath, File file) {
        if (file.isDirectory()) {
        	
        	File[] listFiles = file.listFiles();
        	if (listFiles != null){ 

            for (File item : listFiles) {
                // grab the current parent folder as the top of the path
                addFilesToUploadQueue(appContext, serviceFolderUrl, remainingPath + file.getName() + File.separator, item);
            	}
            }
        } else if(file.exists()) {
            FileTransferQueue.uploadFileToServer(appContext, file.getAbsolutePath(), remainingPath + file.getName(), serviceFolderUrl);
        }
    }

    /**
     * The remote relative path is the local path passed through remapToRelativeFilepath, so the
     * remote layout under serviceFolderUrl follows the device path.
     */
    private static void addFileToUploadQueue(Context appContext, String localPath, String serviceFolderUrl) {
        FileTransferQueue.uploadFileToServer(appContext, localPath, remapToRelativeFilepath(localPath), serviceFolderUrl);
    }

    /**
     * Reconciles the local favorites folder with the favorites list, keyed by local file name. For
     * each local file with an entry: equal hashes mean nothing to do; a missing timestamp drops
     * the entry; otherwise compareTimestamps picks a download (positive) or an upload (negative),
     * and zero does nothing. Handled entries are removed, so whatever is left afterwards has no
     * local file and is downloaded.
     */
    protected static void addFavoritesToSynchronizeQueue(Context appContext) {
        HashMap<String, HashMap<String, String>> favorites = DeviceDataSource.enumFavorites(appContext, true);
        if (favorites != null) {
            String favoritesFolder = BrowseBaseActivity.getLocalFavoritesFolder();
            // A null listing (missing or unreadable folder) skips the comparison pass, so every
            // favorite falls through to the download loop.
            File[] listOfFiles = new File(favoritesFolder).listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    String fname = file.getName();
                    HashMap<String, String> pair = favorites.get(fname);
                    // Subdirectories in the favorites folder are never compared, even when their
                    // name matches a favorite.
                    if (pair != null && file.isFile()) {
                        String fHash = SyncUtils.computeMD5Hash(file);
                        // Hashes are compared ignoring case; a match drops the entry from the map
                        // so it is not downloaded below.
                        if (fHash.equalsIgnoreCase(pair.get("hash"))) {
                            favorites.remove(fname);
                        } else {
                            String ts = pair.get("timestamp");
                            if (ts == null) {
                                favorites.remove(fname);
                            } else {
					         	int timeCompare = SyncUtils.compareTimestamps(ts, file);
                                if (timeCompare > 0) {
                                    FileTransferQueue.downloadFileFromServer(appContext, pair.get("url"), favoritesFolder, fname);
                                } else if (timeCompare < 0) {
                                    // upload from mobile
                                    FileTransferQueue.uploadFileToServer(appContext, file.getAbsolutePath(), fname, pair.get("folderurl"));
                                }
                                // Removed for every timestamp outcome, including zero, so a file
                                // with different content but an equal timestamp is neither
                                // uploaded nor downloaded.
                                favorites.remove(fname); // removes handled pairs from download list
                            }
                        }
                    }
                }
            }
            // Anything still in the map is a favorite with no matching local file.
            if (favorites.size() > 0) {
                // download whatever pairs are left...none of which exist on local device
                Set<Map.Entry<String, HashMap<String, String>>> set = favorites.entrySet();
                for (Map.Entry<String, HashMap<String, String>> pair : set) {
                    String localfname = pair.getKey();
                    HashMap<String, String> detail = pair.getValue();
                    // enumFavorites must return files only; one folder entry aborts the whole pass
                    // with a RuntimeException, and the remaining leftovers are not queued.
                    if (detail.get("isfolder").equals("1")) {
                        throw new RuntimeException("DeviceDataSource.enumFavorites cannot return isfolder == 1");
                    }
                    // Picks the local file name. If the server's display name is plain and differs
                    // from the stored key, a free display name is claimed by creating an empty
                    // file; a taken one goes through reserveFilename, e.g. "photo.jpg" may become
                    // "photo(1).jpg". If createNewFile throws, the stored key stays in use.
                    String dlocalfname = detail.get("name");
                    if (dlocalfname != null && isPlainName(dlocalfname) && !localfname.equals(dlocalfname)) {
                        File tstfile = new File(favoritesFolder, dlocalfname);
                        if (!tstfile.exists()) {
                            // the display name is free locally, so claim it for the download
                            try {
                                tstfile.createNewFile();
                                localfname = dlocalfname;
                            } catch (IOException e) {
                            }
                        } else {
                            localfname = reserveFilename(dlocalfname, localfname, true);
                        }
                    }
                    // Final check on whichever name was chosen, so a stored key that is not a
                    // plain name is never used as a local file name.
                    if (!isPlainName(localfname)) {
                        continue;
                    }
                    FileTransferQueue.downloadFileFromServer(appContext, detail.get("url"), favoritesFolder, localfname);
                }
            }
        }
    }

    // recursively add files under folders
    protected static void addFolderToSynchronizeQueue(Context appContext, String localPath, String contentVal) {
        // Remote entries keyed by name; the local pass looks local file names up in this map
        // directly.
        HashMap<String, HashMap<String, String>> remoteFolderContents = DeviceDataSource.enumRemoteFolderContentsForSync(appContext, contentVal);

        File[] listOfFiles = null;
        File folder = new File(localPath);
        listOfFiles = folder.listFiles();
        // A null listing means the folder is missing or unreadable; it is created, and every
        // remote entry is then handled by the download pass.
        if (listOfFiles == null) {
            // path does not exist, so create a local dir
            folder.mkdirs();

        } else {
            for (File file : listOfFiles) {
                String localfname = file.getName();
                HashMap<String, String> pair = remoteFolderContents.get(localfname);
                // No remote entry of this name: the file, or a whole local subfolder, is uploaded
                // with the prefix starting at "", so a subfolder "X" sends its files as "X/...". A
                // local subfolder that does exist remotely falls through both branches and stays
                // in the map, so the second pass recurses into it.
                if (pair == null) {
                    // add local file to upload only queue because it does not
                    // exist on remote drive
                    addFilesToUploadQueue(appContext, contentVal, "", file); // recursively add files under folders
                } else if (file.isFile()) {
                    // file on local storage
                    String fHash = SyncUtils.computeMD5Hash(file);
                    // Equal hashes mean the copies already match, so the entry is removed and
                    // nothing is transferred.
                    if (fHash.equalsIgnoreCase(pair.get("hash"))) {
                        remoteFolderContents.remove(localfname);
                    } else {
                        String ts = pair.get("timestamp");
                        if (ts == null) {
                            // Without a server timestamp no side can be preferred, so the entry is
                            // dropped and nothing is transferred.
                            remoteFolderContents.remove(localfname);
                        } else {
				         	int timeCompare = SyncUtils.compareTimestamps(ts, file);
                            // a newer server copy stays in the map and is downloaded below
                            if (timeCompare < 0) {
                                // add file to upload only queue
                                addFilesToUploadQueue(appContext, contentVal, "", file);
                                // Removed after queuing the upload so the download pass does not
                                // also fetch the older server copy.
                                remoteFolderContents.remove(localfname);
                            } else if (timeCompare == 0) {
                                // file unchanged
                                remoteFolderContents.remove(localfname);
                            }
                        }
                    }
                }
            }

        }
        // At this point the map holds remote-only entries, entries whose server copy compared
        // newer, and subfolders present on both sides. Subfolders recurse with localPath + name +
        // separator; files are queued for download into localPath. Entries with non-plain names
        // are skipped.
        if (remoteFolderContents != null && remoteFolderContents.size() > 0) {
            Collection<HashMap<String, String>> list = remoteFolderContents.values();
            for (HashMap<String, String> pair : list) {
                if (!isPlainName(pair.get("name"))) {
                    continue;
                }
                if (pair.get("isfolder").equals("1")) {
                    addFolderToSynchronizeQueue(appContext, localPath + pair.get("name") + File.separator, pair.get("url")); // recursively
                } else {
                    FileTransferQueue.downloadFileFromServer(appContext, pair.get("url"), localPath, pair.get("name"));
                }
            }
        }
    }

    protected static void pruneDirTree(String localPath) {
	}

    /**
     * Maps a long-press back to its adapter row; the row map is what both context-menu methods
     * read. A null menuInfo yields null.
     */
    private HashMap<String, String> extractFileItem(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo == null) {
            return null;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return (HashMap<String, String>) getListAdapter().getItem(info.position);
    }

    /**
     * Deletes recursively and refreshes the list on success; on failure the toast text depends on
     * whether the path is still a directory.
     */
    private void deleteLocalFileOrFolder(String path) {
        File file = new File(path);

        if (SyncUtils.deleteFileOrDirectoryRecursively(file)) {
            refreshView();
        } else {
            if (file.isDirectory()) {
                WebrootToast.showLongToast(getApplicationContext(), R.string.sync_folder_delete_failure, 1);
            } else {
                WebrootToast.showLongToast(getApplicationContext(), R.string.sync_file_delete_failure, 2);
            }
        }
    }

    /**
     * Strips the leading slash of an absolute device path so it can be used as a remote relative
     * path.
     */
    private static String remapToRelativeFilepath(String filePath) {
        return SyncUtils.removeLeadingSlash(filePath);
    }

    /**
     * Returns the first free name in the favorites folder, trying the plain name, then "base(1)"
     * through "base(998)" with the extension kept. The extension starts at the last dot only if
     * that dot is not the first character, so ".hidden" gets suffixes at its end. Example:
     * "photo.jpg" with photo.jpg and photo(1).jpg present returns "photo(2).jpg". If every
     * candidate is taken it returns "base(sync_failed).ext" without checking it. A null reqName
     * returns defName.
     */
    private static String reserveFilename(String reqName, String defName, boolean touchFile) {
        if (reqName == null) {
            return defName;
        }
        int lpos = reqName.lastIndexOf('.');
        String fend = "";
        if (lpos > 0) {
            fend = reqName.substring(lpos);
            reqName = reqName.substring(0, lpos);
        }
        String lname = reqName + fend;
        String favoritesFolder = BrowseBaseActivity.getLocalFavoritesFolder();
        for (int i = 1; i < 1000; i++) {
            File tstfile = new File(favoritesFolder, lname);
            if (!tstfile.exists()) {
                try {
                    // With touchFile the free name is claimed at once by an empty file whose
                    // modification time is set to the epoch; without it nothing is created, so two
                    // calls can return the same name. A createNewFile failure is ignored and the
                    // name is still returned.
                    if (touchFile && tstfile.createNewFile()) {
                        tstfile.setLastModified(0); // setting timestamp to
                        // epoch start
                    }
                } catch (IOException e) {
                }
                return lname;
            }
            lname = reqName + '(' + i + ')' + fend;
        }
        return reqName + "(sync_failed)" + fend;
    }
    
    /**
     * The single path travels as passthru; onActivityResult copies it locally or, for a remote
     * target with one entry, starts a one-file upload.
     */
    private void selectFolderAndCopyFile(String fileUrl) {
        BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_COPY_REQUEST, new String[] { fileUrl }, true, true);
    }

    /**
     * Copies the list into the array the picker takes as passthru; with several entries
     * onActivityResult uses the queued upload task.
     */
    private void selectFolderAndCopyFiles(ArrayList<String> results) {
        String[] fileUrls = new String[results.size()];
        int index = 0;
        for (String url : results) {
            fileUrls[index++] = url;
        }
        BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_COPY_REQUEST, fileUrls, true, true);
    }

    /**
     * The passthru order matters: onActivityResult reads index 0 as the remote URL and index 1 as
     * the name, and ignores the result if either is missing.
     */
    private void selectFolderAndDownload(String fileUrl, String filename, int pickFolderReq) {
        BrowseFoldersActivity.startActivityForResult(this, pickFolderReq, new String[] { fileUrl, filename }, true, false);
    }

    private void selectFolderAndDownloadFile(String fileUrl, String filename) {
        selectFolderAndDownload(fileUrl, filename, PICK_FOLDER_FOR_FILE_REQUEST);
    }

    private void selectFolderAndDownloadFolder(String folderUrl, String folderName) {
        selectFolderAndDownload(folderUrl, folderName, PICK_FOLDER_FOR_FOLDER_REQUEST);
    }

    /**
     * Packs each (name, url) pair into a single string "url/name"; onActivityResult splits it
     * again at the last '/', so a name must contain no '/' to come back unchanged.
     */
    private void selectFolderAndDownloadGroup(ArrayList<Pair<String, String>> filenameUrlPairs) {
        String[] filePaths = new String[filenameUrlPairs.size()];
        int index = 0;
        for (Pair<String, String> filenameUrlPair : filenameUrlPairs) {
            filePaths[index++] = filenameUrlPair.second + "/" + filenameUrlPair.first;
        }
        BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_GROUPDL_REQUEST, filePaths, true, false);
    }

    private void showDeleteFileOrFolderDialog(final ArrayList<File> files) {
        // Singular wording for one item, otherwise the count is formatted into the message.
        String msg = files.size() == 1 ? getString(R.string.sync_dlg_msg_confirm_delete_item) : getString(R.string.sync_dlg_msg_confirm_delete_fmt_s_items, files.size());

        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Failures of individual deletions are ignored here, and the list is refreshed
                // once after all of them.
                for (File file : files) {
                    SyncUtils.deleteFileOrDirectoryRecursively(file);
                }
                refreshView();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Single-item local delete; failure toasts come from deleteLocalFileOrFolder.
     */
    private void showDeleteFileOrFolderDialog(final String path) {
        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(R.string.sync_dlg_msg_confirm_delete_item).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteLocalFileOrFolder(path);
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void showDeleteRemoteFileOrFolderDialog(final String fileUri) {
        showDeleteRemoteFileOrFolderDialog(new String[] { fileUri });
    }

    /**
     * Remote deletion needs the network, so offline it only shows a toast. After confirming,
     * deletions run on a new thread; each refresh is posted to the UI thread through
     * triggerRefreshView, once per deleted item, so the list updates as items go.
     */
    private void showDeleteRemoteFileOrFolderDialog(final String[] fileUris) {
        if (!isOnline()) {
            WebrootToast.showLongToast(getApplicationContext(), R.string.sync_dlg_msg_cant_delete_offline_item, 2);
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(R.string.sync_dlg_msg_confirm_delete_server_item).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new Thread() {
                    @Override
                    public void run() {
                        for (String uri : fileUris) {
                            DeviceDataSource.deleteItem(getApplicationContext(), uri);
                            triggerRefreshView();
                        }
                    }
                }.start();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Deletes the local copy of a synchronized file and, if the box is checked, the server copy
     * given by fileUri. The box is added only when online; offline it never shows, stays
     * unchecked, and only the local copy is removed.
     */
    private void showDeleteSynchronizedDialog(final String path, final String fileUri, final String filename) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater lInflater = getLayoutInflater();

        View chview = lInflater.inflate(R.layout.check_box, null);
        final CheckBox cb = (CheckBox) chview.findViewById(R.id.check_box);
        cb.setText(R.string.sync_dlg_msg_also_delete_server_item);
        cb.setChecked(false);
        if (isOnline()) {
            builder.setView(chview);
        }

        builder.setTitle(R.string.sync_dlg_title_confirm_delete_item).setMessage(R.string.sync_dlg_msg_confirm_delete_item).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteLocalFileOrFolder(path);
                // The server delete runs on its own thread after the local delete has already run
                // on the UI thread.
                if (cb.isChecked() && fileUri != null) {
                    Thread thread = new Thread() {
                        public void run() {
                            DeviceDataSource.deleteItem(getApplicationContext(), fileUri);
                            triggerRefreshView();
                        }
                    };
                    thread.start();
                }
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * fileUri is expected as "container:path"; only the first two ':'-separated parts are used.
     * The hierarchy lookup runs on a background thread, "__root" in its text is replaced by the
     * container's name, and the finished string is shown through runOnUiThread. Exceptions are
     * printed and show nothing.
     */
    private void showFileInfoDialog(String fileUri, String lpath) {
        setProgressBarIndeterminateVisibility(true);
        new Thread() {
            public void run() {
                if (fileUri != null && fileUri.contains(":")) {
                    String[] tstUri = fileUri.split(":");
                    if (tstUri.length > 1) {
                        String containerId = tstUri[0];
                        String containerPath = tstUri[1];

                        SyncAccount syncAccount = SyncAccount.instance(getApplicationContext());
                        SyncOnlineStore store = syncAccount.createOnlineStore();
                        try {
                            String fInfo = store.getHierarchyString(containerId, containerPath);
                            fInfo = fInfo.replace("__root", SyncAccount.instance(getApplicationContext()).getContainerNameById(containerId));
                            final String fInfoF = fInfo;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFileInfoDialog(fInfoF);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Hides the spinner only after the dialog is shown; BadTokenException, thrown when the
     * activity's window is already gone, is swallowed so a late result cannot crash the app.
     */
    private void showFileInfoDialog(String fInfo) {
        try {
            new AlertDialog.Builder(this).setTitle(R.string.sync_menu_ctx_fileshowinfo).setMessage(fInfo).setPositiveButton(R.string.ok, null).show();
            setProgressBarIndeterminateVisibility(false);
        } catch (WindowManager.BadTokenException e) {

        }
    }

    /**
     * Offers only the non-directory entries of the given local folder; the checked files go to the
     * folder picker as absolute paths for a copy.
     */
    private void showGroupCopyDialog(String localPath) {
        File[] files = new File(localPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });
        showGroupDialog(files, R.string.sync_menu_ctx_filecopy, new LocalGroupOperation() {
            @Override
            public void handleFiles(ArrayList<File> files) {
                ArrayList<String> localPaths = new ArrayList<String>();
                for (File file : files) {
                    localPaths.add(file.getAbsolutePath());
                }
                selectFolderAndCopyFiles(localPaths);
            }
        });
    }

    /**
     * Same selection of non-directories; the checked files then go through a second confirmation
     * before recursive deletion.
     */
    private void showGroupDeleteDialog(String localPath) {
        File[] files = new File(localPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });
        showGroupDialog(files, R.string.sync_menu_ctx_filedelete, new LocalGroupOperation() {
            @Override
            public void handleFiles(ArrayList<File> files) {
                showDeleteFileOrFolderDialog(files);
            }
        });
    }

    /**
     * Shared multi-choice picker for local files. The array is sorted by name in place first, so
     * index i in displayNames, selections and files refers to the same file. A null or empty
     * array, or a null handler, shows the no-items toast instead.
     */
    private void showGroupDialog(final File[] files, int buttonTextId, final LocalGroupOperation handler) {
        if (files != null && files.length > 0 && handler != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            String[] displayNames = null;
            final boolean[] selections = new boolean[files.length];
            displayNames = new String[files.length];
            int nameIndex = 0;
            for (File file : files) {
                displayNames[nameIndex++] = file.getName();
            }

            AlertDialog alertDlg = new AlertDialog.Builder(BrowseBaseDeviceActivity.this).setTitle(R.string.sync_group_pick_items).setMultiChoiceItems(displayNames, selections, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selIndex, boolean isChecked) {
                    // When an item is unchecked, isChecked is reused to mean "anything still
                    // checked": e.g. checking item 2 then unchecking it finds no true entry and
                    // disables OK again.
                    selections[selIndex] = isChecked;
                    if (!isChecked) {
                        isChecked = false;
                        for (boolean oneSelected : selections) {
                            if (oneSelected) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            }).setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<File> groupFiles = new ArrayList<File>();
                    // Builds the list from the selections array, so the handler gets only checked
                    // files, in sorted order.
                    for (int index = 0; index < selections.length; index++) {
                        if (selections[index]) {
                            groupFiles.add(files[index]);
                        }
                    }
                    handler.handleFiles(groupFiles);
                }
            }).setNegativeButton(R.string.cancel, null).create();

            // The button can only be fetched once the dialog is shown, so the initial disabled
            // state is set in onShow; OK stays off until an item is checked.
            alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            });
            alertDlg.show();
        } else {
            WebrootToast.showLongToast(this, R.string.sync_group_no_items, 1);
        }
    }

    /**
     * Deduplicates by absolute path and adds a file's size only when its path is new, so the byte
     * count in the confirmation matches the set.
     */
    private void showGroupUploadDialog(String localPath) {
        File[] files = new File(localPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });
        showGroupDialog(files, R.string.sync_menu_ctx_fileupload, new LocalGroupOperation() {
            @Override
            public void handleFiles(ArrayList<File> files) {
                HashSet<String> inSet = new HashSet<String>();
                long byteCount = 0;
                for (File file : files) {
                    if (inSet.add(file.getAbsolutePath())) {
                        byteCount += file.length();
                    }
                }
                showUploadFilesDialog(inSet, byteCount);
            }
        });
    }

    /**
     * Collects file rows (isfolder "0") that have both a name and a URL; folders are never
     * offered. The handler passes only the URLs on to the remote delete confirmation.
     */
    private void showRemoteGroupDeleteDialog() {
        BaseAdapter adapter = getListAdapter();
        ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        int itemCount = adapter.getCount();
        for (int index = 0; index < itemCount; index++) {
            HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(index);
            if (itemMap.get("isfolder").equals("0")) {
                String filename = itemMap.get("name");
                String fileUri = itemMap.get("url");
                if (filename != null && filename.length() > 0 && fileUri != null && fileUri.length() > 0) {
                    values.add(new Pair<String, String>(filename, fileUri));
                }
            }
        }
        showRemoteGroupDialog(values, R.string.sync_menu_ctx_filedelete, new RemoteGroupOperation() {
            @Override
            public void handleNameUrlPairs(ArrayList<Pair<String, String>> files) {
                String[] filePaths = new String[files.size()];
                int pathIndex = 0;
                for (Pair<String, String> file : files) {
                    filePaths[pathIndex++] = file.second;
                }
                showDeleteRemoteFileOrFolderDialog(filePaths);
            }
        });
    }

    /**
     * Remote counterpart of showGroupDialog, working on (name, url) pairs. entries is sorted in
     * place by name before the names are taken, keeping list index, displayed item and selection
     * flag aligned. Checked pairs are copied into a new list for the handler.
     */
    private void showRemoteGroupDialog(final ArrayList<Pair<String, String>> entries, int buttonTextId, final RemoteGroupOperation handler) {
        if (entries != null && entries.size() > 0 && handler != null) {
            Collections.sort(entries, new Comparator<Pair<String, String>>() {
                @Override
                public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                    return lhs.first.compareTo(rhs.first);
                }
            });
            String[] displayNames;
            final boolean[] selections;
            displayNames = new String[entries.size()];
            selections = new boolean[entries.size()];
            int nameIndex = 0;
            for (Pair<String, String> entry : entries) {
                displayNames[nameIndex++] = entry.first;
            }

            AlertDialog alertDlg = new AlertDialog.Builder(BrowseBaseDeviceActivity.this).setTitle(R.string.sync_group_pick_items).setMultiChoiceItems(displayNames, selections, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selIndex, boolean isChecked) {
                    selections[selIndex] = isChecked;
                    // Same "anything still checked" recheck as the local picker.
                    if (!isChecked) {
                        isChecked = false;
                        for (int index = 0, count = selections.length; index < count; index++) {
                            if (selections[index]) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            }).setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<Pair<String, String>> groupValues = new ArrayList<Pair<String, String>>();
                    for (int index = 0; index < selections.length; index++) {
                        if (selections[index]) {
                            groupValues.add(new Pair<String, String>(entries.get(index).first, entries.get(index).second));
                        }
                    }
                    handler.handleNameUrlPairs(groupValues);
                }
            }).setNegativeButton(R.string.cancel, null).create();

            alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            });
            alertDlg.show();
        } else {
            WebrootToast.showLongToast(this, R.string.sync_group_no_items, 1);
        }
    }

    /**
     * Offers every named file row with a URL; the chosen pairs go to the folder picker for a group
     * download.
     */
    private void showRemoteGroupDownloadDialog() {
        BaseAdapter adapter = getListAdapter();
        ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        int itemCount = adapter.getCount();
        for (int index = 0; index < itemCount; index++) {
            HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(index);
            if (itemMap.get("isfolder").equals("0")) {
                String filename = itemMap.get("name");
                String fileUrl = itemMap.get("url");
                if (filename != null && filename.length() > 0 && fileUrl != null && fileUrl.length() > 0) {
                    values.add(new Pair<String, String>(filename, fileUrl));
                }
            }
        }
        showRemoteGroupDialog(values, R.string.sync_menu_ctx_filedownload, new RemoteGroupOperation() {
            @Override
            public void handleNameUrlPairs(ArrayList<Pair<String, String>> files) {
                selectFolderAndDownloadGroup(files);
            }
        });
    }

    /**
     * Filters the current list for one group operation, then shows the matching picker. Only file
     * rows with a name and URL are looked at; the op decides which of them are offered and which
     * URL each pair carries.
     */
    private void showRemoteGroupSynchronizeDialog(GroupSyncOp synchronizeOp) {
        BaseAdapter adapter = getListAdapter();
        ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        int itemCount = adapter.getCount();
        for (int index = 0; index < itemCount; index++) {
            HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(index);
            if (itemMap.get("isfolder").equals("0")) {
                String filename = itemMap.get("name");
                String fileUrl = itemMap.get("url");
                if (filename != null && filename.length() > 0 && fileUrl != null && fileUrl.length() > 0) {
                    switch (synchronizeOp) {
                        case SYNC:
                            // SYNC offers only remote files that are not registered yet; the empty
                            // statements skip local files and already synchronized ones.
                            if (SyncUtils.isLocalFile(fileUrl)) ; // can't sync local files
                            else if (DeviceDataSource.isSynchronizedFile(this, fileUrl)) ;
                            else {
                                values.add(new Pair<String, String>(filename, fileUrl));
                            }
                            break;
                        case UNSYNC:
                            // UNSYNC offers a local file only if it sits directly in the favorites
                            // folder and its bare name is registered; its pair carries "rurl", so
                            // the unsynchronize step works with the remote URL. A remote file is
                            // offered if registered and the current folder is syncable.
                            if (SyncUtils.isLocalFile(fileUrl)) {
                                // select downloaded file to remove
                                String lpath = BrowseBaseActivity.addTrailingSlash(SyncUtils.extractFilePath(fileUrl));
                                if (BrowseBaseActivity.getLocalFavoritesFolder().equals(lpath) && DeviceDataSource.isSynchronizedFile(this, SyncUtils.extractFileName(fileUrl))) {
                                    values.add(new Pair<String, String>(filename, itemMap.get("rurl")));
                                }
                            } else if (DeviceDataSource.isSynchronizedFile(this, fileUrl) && isSyncableFolder()) {
                                values.add(new Pair<String, String>(filename, fileUrl));
                            }
                            break;
                        case STARTSYNC:
                            // STARTSYNC looks only at rows whose state is not "ok". Inside a
                            // synchronized remote folder every such row is offered; otherwise it
                            // must be a registered favorites-folder file or a registered remote
                            // file.
                            if (!"ok".equals(itemMap.get("synchronize"))) {
                                boolean doAdd = false;
                                if (getCurrentRPath() != null) {
                                    // inside a synchronized folder
                                    if (isFolderSynchronized(null)) {
                                        doAdd = true;
                                    }
                                }
                                if (doAdd) {
                                    // synchronized, so always add
                                    values.add(new Pair<String, String>(filename, fileUrl));
                                } else if (SyncUtils.isLocalFile(fileUrl)) {
                                    String lpath = BrowseBaseActivity.addTrailingSlash(SyncUtils.extractFilePath(fileUrl));
                                    if (BrowseBaseActivity.getLocalFavoritesFolder().equals(lpath) && DeviceDataSource.isSynchronizedFile(this, SyncUtils.extractFileName(fileUrl))) {
                                        values.add(new Pair<String, String>(filename, fileUrl));
                                    }
                                } else if (DeviceDataSource.isSynchronizedFile(this, fileUrl)) {
                                    values.add(new Pair<String, String>(filename, fileUrl));
                                }
                            }
                            break;
                    }
                }
            }
        }
        switch (synchronizeOp) {
            case SYNC:
                showRemoteGroupDialog(values, R.string.sync_menu_ctx_filesynchronize, new RemoteGroupOperation() {
                    @Override
                    public void handleNameUrlPairs(ArrayList<Pair<String, String>> files) {
                        // For each chosen file, a local name is reserved in the favorites folder,
                        // the favorite is registered with remote URL, display name and local name,
                        // and its download is queued. A placeholder file is created only when
                        // offline.
                        String localFolder = BrowseBaseActivity.getLocalFavoritesFolder();
                        Context appContext = getApplicationContext();
                        // add files for synchronization
                        for (Pair<String, String> file : files) {
                            String fname = file.first;
                            String fileUri = file.second;
                            String lname = reserveFilename(fname, fname, !isOnline());
                            DeviceDataSource.addToFavorites(appContext, fileUri, fname, lname);
                            FileTransferQueue.downloadFileFromServer(appContext, fileUri, localFolder, lname);
                        }
                        WebrootToast.showLongToast(appContext, R.string.sync_toast_files_queued_for_synchronization, 2);
                    }
                });
                break;
            case UNSYNC:
                showRemoteGroupDialog(values, R.string.sync_menu_ctx_fileunsynchronize, new RemoteGroupOperation() {
                    @Override
                    public void handleNameUrlPairs(final ArrayList<Pair<String, String>> files) {
                        // Confirmation for several files; the delete-local box starts checked. The
                        // count is formatted into the message.
                        final String localFolder = BrowseBaseActivity.getLocalFavoritesFolder();
                        final Context appContext = getApplicationContext();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(BrowseBaseDeviceActivity.this);
                        LayoutInflater lInflater = getLayoutInflater();

                        View chview = lInflater.inflate(R.layout.check_box, null);
                        final CheckBox cb = (CheckBox) chview.findViewById(R.id.check_box);
                        cb.setText(R.string.sync_dlg_msg_delete_local_items);
                        cb.setChecked(true);
                        builder.setView(chview);
                        builder.setTitle(R.string.sync_dlg_title_confirm_unsynchronize).setMessage(appContext.getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, "" + files.size())).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove files from synchronization
                                for (Pair<String, String> file : files) {
                                    String lpath = localFolder + file.first;
                                    String fileUri = file.second;
                                    // The stored local name is looked up by remote URL; an empty
                                    // result leaves lepath null, so the registration is purged but
                                    // no local file is deleted.
                                    String lname = DeviceDataSource.getFavoritesLname(appContext, fileUri);
                                    String lepath = null;
                                    if (lname.length() > 0) {
                                        // Takes the folder of favoritesFolder + name and appends
                                        // the stored local name, which can differ from the display
                                        // name, e.g. a "(1)" variant.
                                        lepath = SyncUtils.extractFilePath(lpath) + File.separator + lname;
                                    }
                                    DeviceDataSource.purgeFavorites(getApplicationContext(), fileUri);
                                    if (cb.isChecked() && lepath != null) {
                                        SyncUtils.deleteFileOrDirectoryRecursively(new File(lepath));
                                        // Called only after the recursive delete of the local
                                        // copy.
                                        pruneDirTree(lepath); // must happen after the file is deleted from the local device
                                    }
                                    // Runs inside the loop, so the list refreshes once per
                                    // unsynchronized file.
                                    refreshView();
                                }

                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();

                    }
                });
                break;
        }
    }

    /**
     * Renames inside the same parent folder: the field is prefilled with the current name, and OK
     * builds parent + '/' + input. The new name is used as typed; failure toasts differ for
     * folders and files.
     */
    private void showRenameFileOrFolderDialog(final String path) {
        final EditText input = new EditText(this);
        input.setText(SyncUtils.extractFileName(path));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_rename_item).setMessage(R.string.sync_dlg_msg_confirm_rename_item).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                File file = new File(path);
                String dirPath = file.getParent();
                String newFileName = dirPath + '/' + input.getText();
                File newFile = new File(newFileName);
                if (file.renameTo(newFile)) {
                    refreshView();
                } else {
                    if (file.isDirectory()) {
                        WebrootToast.showLongToast(getApplicationContext(), R.string.sync_folder_rename_failure, 2);
                    } else {
                        WebrootToast.showLongToast(getApplicationContext(), R.string.sync_file_rename_failure, 2);
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Resolves the stored local name before the dialog is built, so the message can show the real
     * local path; with no stored name it shows lpath and deleting is skipped.
     */
    private void showUnsynchronizeFileDialog(final String fileUri, String lpath) {
        final String finaFileUri = fileUri;
        final String lname = DeviceDataSource.getFavoritesLname(this, fileUri);
        String lepath1 = null;
        if (lname.length() > 0) {
            lepath1 = SyncUtils.extractFilePath(lpath) + File.separator + lname;
        }
        final String lepath = lepath1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater lInflater = getLayoutInflater();

        View chview = lInflater.inflate(R.layout.check_box, null);
        final CheckBox cb = (CheckBox) chview.findViewById(R.id.check_box);
        cb.setText(R.string.sync_dlg_msg_delete_local_items);
        cb.setChecked(true);
        builder.setView(chview);
        builder.setTitle(R.string.sync_dlg_title_confirm_unsynchronize).setMessage(getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, lepath != null ? lepath : lpath)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DeviceDataSource.purgeFavorites(getApplicationContext(), finaFileUri);
                if (cb.isChecked() && lepath != null) {
                    SyncUtils.deleteFileOrDirectoryRecursively(new File(lepath));
                    pruneDirTree(lepath); // this must happen after the file
                    // is actually deleted from local
                    // device
                }
                refreshView();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Unregisters a synchronized folder and, if the box is checked and lepath is known, deletes
     * the local copy. A null lepath shows an empty path in the message and disables deletion.
     */
    private void showUnsynchronizeFolderDialog(final String localFPathOrUri, final String lepath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater lInflater = getLayoutInflater();

        View chview = lInflater.inflate(R.layout.check_box, null);
        final CheckBox cb = (CheckBox) chview.findViewById(R.id.check_box);
        cb.setText(R.string.sync_dlg_msg_delete_local_items);
        cb.setChecked(true);
        builder.setView(chview);
        builder.setTitle(R.string.sync_dlg_title_confirm_unsynchronize).setMessage(getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, lepath == null ? "" : lepath)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DeviceDataSource.removeSynchronizedFolder(getApplicationContext(), localFPathOrUri);
                if (cb.isChecked() && lepath != null) {
                    SyncUtils.deleteFileOrDirectoryRecursively(new File(lepath));
                    pruneDirTree(lepath); // this must happen after the file
                    // is actually deleted from local
                    // device
                }
                refreshView();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * An empty set only shows the no-files toast. Otherwise the file and byte counts fill the
     * message, and OK starts the upload task in set mode, so each file is sent under the device
     * root with its device path.
     */
    private void showUploadFilesDialog(final HashSet<String> setOfPaths, long byteCount) {
        if (setOfPaths.size() > 0) {
            String msg = String.format(getString(R.string.sync_dlg_found_d_files_d_bytes), setOfPaths.size(), byteCount);
            new AlertDialog.Builder(this).setTitle(R.string.sync_dlg_title_confirm_upload).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new AddToUploadQueueTask(BrowseBaseDeviceActivity.this, setOfPaths).execute();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            WebrootToast.showLongToast(getApplicationContext(), R.string.sync_toast_no_files_found, 1);
        }
    }

    /**
     * Registers and/or syncs a folder. For a local folder the remote target is taken from the
     * current remote path "container:id[:dir]": e.g. "c1:abc:Docs/" with filename "Work" gives
     * base "c1:abc" and relative path "Docs/Work". A remote folder's own path (without trailing
     * slash) is its URL.
     */
    private void synchronizeFolder(final String path, final String filename, final boolean add) {
        String remoteUri = null;
        String relPath = null;
        boolean isLocalFile = SyncUtils.isLocalFile(path);
        if (isLocalFile) {
            String remoteUri1 = getCurrentRPath();
            if (remoteUri1 != null) {
                String[] vals = remoteUri1.split(":");
                remoteUri1 = vals[0] + ":" + vals[1];
                relPath = (vals.length > 2 ? vals[2] : "") + filename;
                remoteUri = remoteUri1;
            }
        }
        final String finalPath = SyncUtils.removeTrailingSlash(path);
        // The local folder is the path itself for local items, or the current local path plus the
        // name for remote ones.
        final String lpath = isLocalFile ? finalPath : getCurrentLPath() + filename;
        final String finalRemoteUri = isLocalFile ? remoteUri : null;
        final String finalRelPath = isLocalFile ? relPath : null;
        final Context context = getApplicationContext();

        Thread thread = new Thread() {
            public void run() {
                // The lookup needs the data source, so it runs on the worker thread.
                String finalRemoteUri1 = finalPath;
                if (isLocalFile) {
                    // map build from previous view that was containerid:path
                    // form, but new local path can also be local file path
                    finalRemoteUri1 = DeviceDataSource.getItemUrlByPath(context, lpath, finalRemoteUri, finalRelPath, false);
                }

                // add is true only when the current folder is not already synchronized, so the
                // registration is not repeated there; the refresh is posted to the UI thread.
                if (add) {
                    DeviceDataSource.addSynchronizedFolder(context, lpath, finalRemoteUri1);
                    triggerRefreshView();
                }

                // An empty remote URL cannot be synced, so it is only logged. The local path gets
                // a trailing separator because addFolderToSynchronizeQueue appends child names to
                // it.
                if (finalRemoteUri1.length() > 0) {
                    BrowseBaseDeviceActivity.addFolderToSynchronizeQueue(context, SyncUtils.addTrailingSlash(lpath), finalRemoteUri1);
                } else {
                    Log.e("Folder sync failed because remoteUri is empty!!!");
                }
            }
        };
        thread.start();
    }

    /**
     * For background threads: refreshView touches views and must run on the UI thread.
     */
    private void triggerRefreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    /**
     * Uploads one local file under the device root, with the folder part of its relative path as
     * the remote directory. Online it starts an immediate single-file task; offline it only queues
     * the upload and shows a toast. An empty root URL is only logged.
     */
    private void uploadFile(String path) {
        String remoteUri = SyncAccount.instance(this).getMyDeviceRootFolderUrl(true);
        if (remoteUri.length() > 0) {
            if (isOnline()) {
                SingleFileTask.startUploadOneFileTask(this, path, remoteUri, SyncUtils.extractFilePath(remapToRelativeFilepath(path)));
            } else {
                addFileToUploadQueue(this, path, remoteUri);
                WebrootToast.showLongToast(this, R.string.sync_toast_files_queued_for_upload, 1);
            }
        } else {
            Log.e("Top level URI is empty for my device container. Try logging out and logging in again.");
        }
    }

    /**
     * Collects every file under the folder with an accept-all filter and totals their bytes before
     * confirming. A path that does not exist gives an empty set, so only the no-files toast
     * appears.
     */
    private void uploadFolder(String path) {
        HashSet<String> setOfPaths = new HashSet<String>();
        long lSize = 0;
        File data = new File(path);
        if (data.exists()) {
            lSize = addFilesToSet(data, new FileFilter() {
                @Override
                public boolean accept(File arg0) {
                    return true; // allow all files and folders
                }
            }, setOfPaths);
        }
        showUploadFilesDialog(setOfPaths, lSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);

        // A canceled pick does nothing; every other result is checked against each request code
        // below.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST || requestCode == PICK_FOLDER_FOR_FOLDER_REQUEST) {
                String folder = dataIntent.getStringExtra("folder-result");
                String[] passThru = dataIntent.getStringArrayExtra("folder-passthru");
                String folderUri = null;
                String sourceName = null;
                // Needs at least two passthru entries, in the order selectFolderAndDownload wrote
                // them; anything shorter leaves the fields null and nothing happens.
                if (passThru != null && passThru.length > 1) {
                    folderUri = passThru[0];
                    sourceName = passThru[1];
                }
                if (folder != null && folderUri != null && sourceName != null) {
                    if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST) {
                        SingleFileTask.startDownloadOneFileTask(this, folder, false, sourceName, folderUri);
                    } else { // PICK_FOLDER_FOR_FOLDER_REQUEST
                        // The new folder is placed directly after the picked folder string, so
                        // that string must already end in a separator; the trailing separator is
                        // needed by the recursive download walk.
                        new AddToDownloadQueueTask(this).execute(new String[] { folder + sourceName + File.separator, folderUri });
                    }
                }
            }

            if (requestCode == PICK_FOLDER_FOR_COPY_REQUEST) {
                String folder = dataIntent.getStringExtra("folder-result");
                String[] passThru = dataIntent.getStringArrayExtra("folder-passthru");
                // Copy results are ignored unless the folder and at least one source path came
                // back.
                if (folder == null || passThru == null || passThru.length <= 0) {
                    // we need all those parameters to make sense of what we're doing
                } else if (SyncUtils.isLocalFile(folder)) {
                    // Local target: each file is copied into the folder under its own name, on the
                    // UI thread, with no toast or refresh.
                    for (String filePath : passThru) {
                        File sourceFile = new File(filePath);
                        File destinationFile = new File(folder + sourceFile.getName());
                        SyncUtils.copyFile(sourceFile, destinationFile);
                    }
                } else {
                    // Remote target "container:id[:dir]": the first two parts form the URL, and
                    // the optional third becomes the relative directory with a trailing slash and
                    // no leading slash. One source uses the one-file upload task; several use the
                    // queued task in array mode.
                    String fileUri[] = folder.split(":");
                    String fileUrl = fileUri[0] + ":" + fileUri[1];
                    String fileDir = fileUri.length > 2 ? SyncUtils.removeLeadingSlash(BrowseBaseActivity.addTrailingSlash(fileUri[2])) : "";
                    if (passThru.length == 1) {
                        // copy one file
                        SingleFileTask.startUploadOneFileTask(this, passThru[0], fileUrl, fileDir);
                    } else {
                        new AddToUploadQueueTask(this, passThru, fileUrl, fileDir).execute();
                    }
                }
            }

            if (requestCode == PICK_FOLDER_FOR_GROUPDL_REQUEST) {
                String folder = dataIntent.getStringExtra("folder-result");
                String[] passThru = dataIntent.getStringArrayExtra("folder-passthru");
                if (folder == null || passThru == null || passThru.length <= 0) {
                    // we need all those parameters to make sense of what we're doing
                } else {
                    for (String filePath : passThru) {
                        // Splits each "url/name" string from selectFolderAndDownloadGroup at the
                        // last '/'; strings without a '/' after the first character are skipped.
                        int slashPos = filePath.lastIndexOf("/");
                        if (slashPos > 0) {
                            String folderUri = filePath.substring(0, slashPos);
                            String filename = filePath.substring(slashPos + 1);
                            FileTransferQueue.downloadFileFromServer(getApplicationContext(), folderUri, folder, filename);
                        }
                    }
                }
            }
        }
    }

    /**
     * Overrides the parent method by handling context menu clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both fields stay null if the row cannot be resolved; the file and folder branches below
        // read fileDetailMap directly.
        String filename = null;
        String fileUrl = null;
        HashMap<String, String> fileDetailMap = extractFileItem(item.getMenuInfo());
        if (fileDetailMap != null) {
            filename = fileDetailMap.get("name");
            fileUrl = fileDetailMap.get("url");
        }

        switch (item.getItemId()) {
            case FILE_OPEN: {
                String openState = fileDetailMap.get("synchronize");
                // Local file: if its state is "down", it has a remote URL and the device is
                // online, it is fetched again into the current folder; otherwise it is opened with
                // a viewer. A remote file with no sync state is opened from the server; a tracked
                // one is downloaded into the current local folder.
                if (SyncUtils.isLocalFile(fileUrl)) {
                    String remoteUrl = null;
                    if ("down".equals(openState)) {
                        remoteUrl = fileDetailMap.get("rurl");
                    }
                    if (remoteUrl != null && isOnline()) {
                        SingleFileTask.startDownloadOneFileTask(this, getCurrentLPath(), true, filename, remoteUrl);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FileProvider needs an authority matching the manifest's provider entry,
                        // here the package name plus ".provider"; the read-permission flag lets
                        // the viewer open the content URI.
                        intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(fileUrl)), SyncUtils.getMimeTypeFromExtension(filename));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.i("BrowseLocalActivity:onContextItemSelected: no application available to open file");
                        }
                    }
                } else if (openState == null) {
                    SingleFileTask.openRemoteFile(this, fileUrl, filename);
                } else {
                    SingleFileTask.startDownloadOneFileTask(this, getCurrentLPath(), true, filename, fileUrl);
                }
                return true;
            }

            case FILE_DELETE:
                // The delete flavour follows the sync state: none is a plain local or remote
                // delete, "up-red" deletes only locally, "down-red" only on the server, and any
                // other state offers local delete with optional server delete via "rurl".
                String syncState = fileDetailMap.get("synchronize");
                if (syncState == null) {
                    if (SyncUtils.isLocalFile(fileUrl)) {
                        showDeleteFileOrFolderDialog(fileUrl);
                    } else {
                        showDeleteRemoteFileOrFolderDialog(fileUrl);
                    }
                } else if ("up-red".equals(syncState)) {
                    // need to allow deletion of local files when they cannot be uploaded
                    // NOTE: deleting a bad local file will not cause the remote file to
                    // be deleted if it already has been synchronized
                    showDeleteFileOrFolderDialog(fileUrl);
                } else if ("down-red".equals(syncState)) {
                    // need to allow deletion of remote files when they cannot be downloaded
                    // NOTE: deleting a bad remote file will not cause the local file to
                    // be deleted if it already has been synchronized
                    showDeleteRemoteFileOrFolderDialog(fileUrl);
                } else {
                    showDeleteSynchronizedDialog(fileUrl, fileDetailMap.get("rurl"), filename);
                }
                return true;

            case FILE_COPY:
                selectFolderAndCopyFile(fileUrl);
                return true;

            case FILE_RENAME:
                showRenameFileOrFolderDialog(fileUrl);
                return true;

            case FILE_DOWNLOAD:
                selectFolderAndDownloadFile(fileUrl, filename);
                return true;

            case FILE_UPLOAD:
                uploadFile(fileUrl);
                return true;

            case FILE_SYNCNOW:
                // Only online, and only for a state other than null or "ok". Local rows switch to
                // their remote URL first. With no current remote path the row's "folderurl" and
                // the favorites folder are used; otherwise the current remote path is split into
                // base URL and directory.
                if (isOnline()) {
                    syncState = fileDetailMap.get("synchronize");
                    if (syncState != null && !syncState.equals("ok")) {
                        if (SyncUtils.isLocalFile(fileUrl)) {
                            fileUrl = fileDetailMap.get("rurl");
                        }
                        String remoteUri = getCurrentRPath();
                        if (remoteUri == null) {
                            remoteUri = fileDetailMap.get("folderurl");
                            String remoteUri1 = remoteUri;
                            String remoteDir1 = "";
                            String lname = fileDetailMap.get("lname");
                            if (lname == null) {
                                lname = filename;
                            }
                            SingleFileTask.startSynchronizeOneFileTask(this, remoteUri1, remoteDir1, BrowseBaseActivity.getLocalFavoritesFolder(), filename, lname, fileUrl);
                        } else {
                            String[] vals = remoteUri.split(":");
                            remoteUri = vals[0] + ":" + vals[1];
                            String remoteDir = "";
                            if (vals.length > 2) {
                                remoteDir = SyncUtils.removeTrailingSlash(vals[2]); // local
                                // path
                            }
                            // Registered favorites sync into the favorites folder under their
                            // stored local name, falling back to the display name; other files
                            // sync into the current local folder.
                            if (DeviceDataSource.isSynchronizedFile(this, fileUrl)) {
                                String lname = fileDetailMap.get("lname");
                                if (lname == null) {
                                    lname = filename;
                                }
                                SingleFileTask.startSynchronizeOneFileTask(this, remoteUri, remoteDir, BrowseBaseActivity.getLocalFavoritesFolder(), filename, lname, fileUrl);
                            } else {
                                SingleFileTask.startSynchronizeOneFileTask(this, remoteUri, remoteDir, getCurrentLPath(), filename, fileUrl);
                            }
                        }
                    } else {
                        WebrootToast.showLongToast(this, "Synchronization not needed", 0);
                    }
                } else {
                    WebrootToast.showLongToast(this, "Synchronization does not work in offline mode", 2);
                }
                return true;

            case FILE_SYNC:
                // The favorite is registered before any transfer starts, with a reserved local
                // name that gets a placeholder file only when offline. Online it syncs only when a
                // current remote path exists; offline the download is just queued.
                String lname = reserveFilename(filename, filename, !isOnline());
                DeviceDataSource.addToFavorites(this, fileUrl, filename, lname);
                if (isOnline()) {
                    String remoteUri = getCurrentRPath();
                    if (remoteUri != null) {
                        String[] vals = remoteUri.split(":");
                        remoteUri = vals[0] + ":" + vals[1];
                        String remoteDir = "";
                        if (vals.length > 2) {
                            remoteDir = SyncUtils.removeTrailingSlash(vals[2]); // local_path
                        }
                        SingleFileTask.startSynchronizeOneFileTask(this, remoteUri, remoteDir, BrowseBaseActivity.getLocalFavoritesFolder(), filename, lname, fileUrl);
                    }
                } else {
                    FileTransferQueue.downloadFileFromServer(this, fileUrl, BrowseBaseActivity.getLocalFavoritesFolder(), lname);
                }
                return true;

            case FILE_UNSYNC: // provide a file delete option
                // Local rows carry the remote URL in "rurl", which the unsynchronize dialog needs;
                // the local path assumes the favorites folder.
                if (SyncUtils.isLocalFile(fileUrl)) {
                    showUnsynchronizeFileDialog(fileDetailMap.get("rurl"), BrowseBaseActivity.getLocalFavoritesFolder() + filename);
                } else {
                    showUnsynchronizeFileDialog(fileUrl, BrowseBaseActivity.getLocalFavoritesFolder() + filename);
                }
                return true;

            case FILE_INFO:
                // Same URL choice as FILE_UNSYNC; the info lookup runs only on the remote URL.
                if (SyncUtils.isLocalFile(fileUrl)) {
                    showFileInfoDialog(fileDetailMap.get("rurl"), BrowseBaseActivity.getLocalFavoritesFolder() + filename);
                } else {
                    showFileInfoDialog(fileUrl, BrowseBaseActivity.getLocalFavoritesFolder() + filename);
                }
                return true;

            case FOLDER_DELETE:
                // Only folders with no sync state can be deleted; synchronized ones just get a
                // toast.
                if (fileDetailMap.get("synchronize") == null) {
                    if (SyncUtils.isLocalFile(fileUrl)) {
                        showDeleteFileOrFolderDialog(fileUrl);
                    } else {
                        showDeleteRemoteFileOrFolderDialog(fileUrl);
                    }
                } else {
                    // delete synchronized folder
                    WebrootToast.showLongToast(this, "Synchronized delete has not been implemented for folders", 2);
                }
                return true;

            case FOLDER_RENAME:
                showRenameFileOrFolderDialog(fileUrl);
                return true;

            case FOLDER_DOWNLOAD:
                selectFolderAndDownloadFolder(fileUrl, filename);
                return true;

            case FOLDER_UPLOAD:
                uploadFolder(fileUrl);
                return true;

            case FOLDER_SYNC:
                // Passes add=true only when the current folder is not synchronized yet, which
                // registers the folder before queuing its sync.
                synchronizeFolder(fileUrl, filename, !isFolderSynchronized(null));
                return true;

            case FOLDER_UNSYNC:
                String lPath = getCurrentLPath();
                // With no current local path, null is passed on and the dialog then deletes
                // nothing locally.
                showUnsynchronizeFolderDialog(fileUrl, lPath != null ? lPath + filename : lPath);
                return true;

            case FOLDER_STARTSYNC:
                synchronizeFolder(fileUrl, filename, !isFolderSynchronized(null));
                return true;

            case FOLDER_DEFAULTTO:
                // Stores the folder as the local default and names its path in the toast.
                setLocalDefaultFolder(fileUrl);
                WebrootToast.showLongToast(this, getString(R.string.sync_toast_folder_default_to_fmt_s, fileUrl), 1);
                return true;

            case GROUP_COPY:
                // Local group actions work on the non-directory files of the current local folder.
                showGroupCopyDialog(getCurrentLPath());
                return true;

            case GROUP_LDELETE:
                showGroupDeleteDialog(getCurrentLPath());
                return true;

            case GROUP_UPLOAD:
                showGroupUploadDialog(getCurrentLPath());
                return true;

            // Remote group actions work on the rows currently in the list adapter.
            case GROUP_RDELETE:
                showRemoteGroupDeleteDialog();
                return true;

            case GROUP_DOWNLOAD:
                showRemoteGroupDownloadDialog();
                return true;

            case GROUP_SYNC:
                showRemoteGroupSynchronizeDialog(GroupSyncOp.SYNC);
                return true;

            case GROUP_UNSYNC:
                showRemoteGroupSynchronizeDialog(GroupSyncOp.UNSYNC);
                return true;

            case GROUP_STARTSYNC:
                showRemoteGroupSynchronizeDialog(GroupSyncOp.STARTSYNC);
                return true;

        }

        // Ids not handled here go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Overrides the parent method by providing specific local settings for
     * the context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The parent's items are added first. A ".." row gets only "default to" when local and
        // nothing when remote.
        super.onCreateContextMenu(menu, v, menuInfo);
        HashMap<String, String> fileDetailMap = extractFileItem(menuInfo);
        boolean isLocalServices = SyncUtils.isLocalFile(fileDetailMap.get("url"));
        if ("..".equals(fileDetailMap.get("name"))) {
            if (isLocalServices) {
                menu.add(0, FOLDER_DEFAULTTO, 0, R.string.sync_menu_ctx_folderdefaultto);
            }
            return;
        }
        // No current remote path means the top level, where nothing counts as inside a
        // synchronized folder.
        boolean isSurfaceRoot = getCurrentRPath() == null;

        boolean inSynchronizedFolder = !isSurfaceRoot && isFolderSynchronized(null);

        // Flags gathered while building the file items and read when building the group submenu:
        // checkUI enables group upload, fileIsLocallySynced group unsync, folderIsLocallySynced
        // group sync.
        boolean checkUI = false;
        boolean fileIsLocallySynced = false;
        boolean folderIsLocallySynced = false;
        boolean activelySyncingFile = false;
        if (fileDetailMap.get("isfolder").equals("0")) {
            // enable this file for download and synchronize options
            menu.add(0, FILE_OPEN, 0, R.string.sync_menu_ctx_fileopen);
            menu.add(0, FILE_DELETE, 0, R.string.sync_menu_ctx_filedelete);
            // Inside a synchronized folder a file gets only open, delete and, if not yet "ok",
            // sync-now.
            if (inSynchronizedFolder) {
                if (!"ok".equals(fileDetailMap.get("synchronize"))) {
                    menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
                    activelySyncingFile = true;
                }
            } else {
                String fileUri = fileDetailMap.get("url");

                // Local file: in the favorites folder and registered by name it gets sync-now (if
                // not "ok"), unsync and, online, info; anywhere else it gets copy, rename and
                // upload. A favorites-folder file that is not registered gets no extra items.
                if (isLocalServices) { // offer copy/rename/upload but not download
                    String fpath = BrowseBaseActivity.addTrailingSlash(SyncUtils.extractFilePath(fileUri));
                    if (BrowseBaseActivity.getLocalFavoritesFolder().equals(fpath)) {
                        if (DeviceDataSource.isSynchronizedFile(this, SyncUtils.extractFileName(fileUri))) {
                            if (!"ok".equals(fileDetailMap.get("synchronize"))) {
                                menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
                                activelySyncingFile = true;
                            }
                            menu.add(0, FILE_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
                            fileIsLocallySynced = true;
                            if (isOnline()) {
                                menu.add(0, FILE_INFO, 0, R.string.sync_menu_ctx_fileshowinfo);
                            }
                        }
                    } else {
                        menu.add(0, FILE_COPY, 0, R.string.sync_menu_ctx_filecopy);
                        menu.add(0, FILE_RENAME, 0, R.string.sync_menu_ctx_filerename);
                        menu.add(0, FILE_UPLOAD, 0, R.string.sync_menu_ctx_fileupload);
                        checkUI = true;
                    }
                } else {
                    // Remote file: always downloadable; registered files get sync-now (if not
                    // "ok"), and unsync plus info in a syncable folder; unregistered files in a
                    // syncable folder get sync.
                    menu.add(0, FILE_DOWNLOAD, 0, R.string.sync_menu_ctx_filedownload);
                    // provide options for displaying and unsynchronizing a file from shares
                    if (DeviceDataSource.isSynchronizedFile(this, fileUri)) {
                        if (!"ok".equals(fileDetailMap.get("synchronize"))) {
                            menu.add(0, FILE_SYNCNOW, 0, R.string.sync_menu_ctx_filesyncnow);
                            activelySyncingFile = true;
                        }
                        if (isSyncableFolder()) {
                            menu.add(0, FILE_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
                            fileIsLocallySynced = true;
                            if (isOnline()) {
                                menu.add(0, FILE_INFO, 0, R.string.sync_menu_ctx_fileshowinfo);
                            }
                        }
                    } else if (isSyncableFolder()) {
                        menu.add(0, FILE_SYNC, 0, R.string.sync_menu_ctx_filesynchronize);
                        folderIsLocallySynced = true;
                    }
                }
            }
            // The group submenu depends on the browser type: LOCAL offers local copy, delete and
            // (after a plain local file) upload; DEVICE offers remote delete and download plus
            // sync items gated by the flags above.
            if (getBrowserType() == BrowserType.LOCAL) {
                SubMenu groupMenu = menu.addSubMenu(R.string.sync_group_option);
                groupMenu.add(0, GROUP_COPY, 0, R.string.sync_menu_ctx_filecopy);
                groupMenu.add(0, GROUP_LDELETE, 0, R.string.sync_menu_ctx_filedelete);
                if (checkUI) {
                    groupMenu.add(0, GROUP_UPLOAD, 0, R.string.sync_menu_ctx_fileupload);
                }
            } else if (getBrowserType() == BrowserType.DEVICE) {
                SubMenu groupMenu = menu.addSubMenu(R.string.sync_group_option);
                groupMenu.add(0, GROUP_RDELETE, 0, R.string.sync_menu_ctx_filedelete);
                groupMenu.add(0, GROUP_DOWNLOAD, 0, R.string.sync_menu_ctx_filedownload);
                if (folderIsLocallySynced) {
                    groupMenu.add(0, GROUP_SYNC, 0, R.string.sync_menu_ctx_filesynchronize);
                }
                if (fileIsLocallySynced) {
                    groupMenu.add(0, GROUP_UNSYNC, 0, R.string.sync_menu_ctx_fileunsynchronize);
                }
                if (activelySyncingFile ? false : activelySyncingFile) {
                    groupMenu.add(0, GROUP_STARTSYNC, 0, R.string.sync_menu_ctx_filestartsync);
                }
            }
        } else {
            // enable this folder for download and synchronize options
            if (inSynchronizedFolder) {
                menu.add(0, FOLDER_STARTSYNC, 0, R.string.sync_menu_ctx_folderstartsync);
            } else if (fileDetailMap.get("synchronize") != null) {
                menu.add(0, FOLDER_STARTSYNC, 0, R.string.sync_menu_ctx_folderstartsync);
                if (isSyncableFolder()) {
                    menu.add(0, FOLDER_UNSYNC, 0, R.string.sync_menu_ctx_folderunsynchronize);
                }
            } else {
                menu.add(0, FOLDER_DELETE, 0, R.string.sync_menu_ctx_folderdelete);
                if (isLocalServices) {
                    // Rename, upload and sync are offered only for local folders whose path with a
                    // trailing slash does not start with the local synchronized root; default-to
                    // is offered either way.
                    boolean isInSynchocRoot = BrowseBaseActivity.addTrailingSlash(fileDetailMap.get("url")).startsWith(BrowseBaseActivity.getLocalSynchronizedRoot());
                    if (!isInSynchocRoot) {
                        menu.add(0, FOLDER_RENAME, 0, R.string.sync_menu_ctx_folderrename);
                        menu.add(0, FOLDER_UPLOAD, 0, R.string.sync_menu_ctx_folderupload);
                        if (isSyncableFolder()) {
                            menu.add(0, FOLDER_SYNC, 0, R.string.sync_menu_ctx_foldersynchronize);
                        }
                    }
                    menu.add(0, FOLDER_DEFAULTTO, 0, R.string.sync_menu_ctx_folderdefaultto);
                } else {
                    menu.add(0, FOLDER_DOWNLOAD, 0, R.string.sync_menu_ctx_folderdownload);
                    if (isSyncableFolder()) {
                        menu.add(0, FOLDER_SYNC, 0, R.string.sync_menu_ctx_foldersynchronize);
                    }
                }
            }
        }
    }

    /**
     * Picks both the row filter and the picker dialog in showRemoteGroupSynchronizeDialog.
     */
    private enum GroupSyncOp {
        SYNC, UNSYNC, STARTSYNC
    }

    /**
     * Callback from showGroupDialog, called on OK with only the checked files, in name order.
     */
    private interface LocalGroupOperation {

        public void handleFiles(ArrayList<File> files);
    }

    /**
     * Callback from showRemoteGroupDialog, called on OK with the checked (name, url) pairs, in
     * name order.
     */
    private interface RemoteGroupOperation {

        public void handleNameUrlPairs(ArrayList<Pair<String, String>> files);
    }
}
