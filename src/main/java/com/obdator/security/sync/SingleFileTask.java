/*
 * Runs one download, upload or synchronize of a single file on a background thread while a
 * progress dialog is shown, then reports the result with a toast or opens the downloaded file. The
 * static start methods build a task for one kind and pass the file name, an optional item id and,
 * for one sync overload, a local file name as execute parameters. onPreExecute picks the status
 * strings and shows the dialog. During doInBackground the transfer calls reportProgress, which
 * scales byte counts to a display unit and passes them to publishProgress, and onPostExecute shows
 * the outcome and closes the dialog.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;
import com.obdator.security.WebrootToast;

import java.io.File;

public class SingleFileTask extends SafeAsyncTask<String, Integer, Boolean> implements SyncUtils.FileProgressCallBack {

    private enum FileTask {
        SYNC, DOWNLOAD, UPLOAD;
    }

    private final Activity m_context;
    private final String m_localFolder;
    private final FileTask m_task;
    private final boolean m_autoOpen;
    private final String m_rootUri;
    private final String m_remoteFolder;
    /**
     * Status string ids chosen in onPreExecute from m_task, used for the progress, success and
     * failure messages.
     */
    private int m_progressMsgId;
    private int m_successMsgId;
    private int m_failureMsgId;
    private SyncProgressDialog m_progDialog;
    private String m_fileName;
    private String m_dstPath;
    /**
     * Set once the first progress update has put the file name into the dialog message.
     */
    private boolean m_bFileNameIsInStatus;
    /**
     * The byte total the dialog is currently scaled for; a different total arriving in
     * reportProgress rescales the dialog.
     */
    private long m_TotalBytes;
    /**
     * Bytes per display unit; it starts at 1, so progress is in raw bytes until a total is known.
     */
    private Integer m_sizeOfUnit = 1;
    /**
     * Bound to the looper of the thread that constructs the task; reportProgress posts dialog
     * changes through it from the background thread.
     */
    private final Handler m_handler = new Handler();


    public SingleFileTask(Activity context, FileTask task, String rootUri, String remoteFolder, String localFolder, boolean autoOpen) {
        m_context = context;
        m_localFolder = localFolder;
        m_task = task;
        m_autoOpen = autoOpen;
        m_rootUri = rootUri;
        m_remoteFolder = remoteFolder;
    }

    /**
     * Downloads with no local folder and opens the result; the real destination path comes back
     * from the download call.
     */
    static void openRemoteFile(Activity context, String fileId, String fileName) {
        SingleFileTask.startDownloadOneFileTask(context, null, true, fileName, fileId);
    }

    static void startDownloadOneFileTask(Activity context, String localPath, boolean autoOpen, String fileName, /* optional */ String fileId) {
        SingleFileTask task = new SingleFileTask(context, FileTask.DOWNLOAD, null, null, localPath, autoOpen);
        // The item id is passed even when null, so params has two entries and doInBackground reads
        // params[1] as the id.
        task.execute(fileName, fileId);
    }

    static void startSynchronizeOneFileTask(Activity context, String rootUri, String remoteFolder, String localFolder, String fileName, /* optional */ String fileId) {
        SingleFileTask task = new SingleFileTask(context, FileTask.SYNC, rootUri, remoteFolder, localFolder, false);
        task.execute(fileName, fileId);
    }

    static void startUploadOneFileTask(Activity context, String fullPath, String rootUri, String remoteFolder) {
        // Splits the full path into its folder, with a trailing slash, and its name, so
        // doInBackground can rebuild the path as m_localFolder plus the name.
        String localFolder = SyncUtils.addTrailingSlash(SyncUtils.extractFilePath(fullPath));
        String fileName = SyncUtils.extractFileName(fullPath);
        SingleFileTask task = new SingleFileTask(context, FileTask.UPLOAD, rootUri, remoteFolder, localFolder, false);
        // Only the name is passed, so itemId is null for uploads.
        task.execute(fileName);
    }

    private void viewFile(String path) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The file is shared through a FileProvider whose authority is the package name plus
        // ".provider"; the read grant lets the viewing app open that content URI.
        myIntent.setDataAndType(FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".provider", new File(path)), SyncUtils.getMimeTypeFromExtension(path));
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            m_context.startActivity(myIntent);
        }
        catch(ActivityNotFoundException e) {
            Log.i("SingleFileTask:viewFile: no application available to open file");
            WebrootToast.showLongToast(m_context, R.string.sync_toast_no_application_to_open_file, 2);
        }
    }

    @Override
    protected void onPreExecute() {

        // Reset on every run, so the first progress report rescales the dialog and adds the file
        // name.
        m_bFileNameIsInStatus = false;
        m_TotalBytes = 0;

        int dialogType = SyncProgressDialog.STYLE_HORIZONTAL;
        m_progDialog = new SyncProgressDialog(m_context);
        m_progDialog.setProgressStyle(dialogType);
        m_progDialog.setMessage(m_context.getString(R.string.sync_progress_accessing_file));
        switch(m_task) {
            case SYNC: {
                m_progressMsgId = R.string.sync_progress_file_synchronizing;
                m_successMsgId = R.string.sync_progress_file_synchronization_success;
                m_failureMsgId = R.string.sync_progress_file_synchronization_failure;
                break;
            }
            case DOWNLOAD: {
                m_progressMsgId = R.string.sync_progress_file_downloading;
                m_successMsgId = R.string.sync_progress_file_download_success;
                m_failureMsgId = R.string.sync_progress_file_download_failure;
                break;
            }
            case UPLOAD: {
                m_progressMsgId = R.string.sync_progress_file_uploading;
                m_successMsgId = R.string.sync_progress_file_upload_success;
                m_failureMsgId = R.string.sync_progress_file_upload_failure;
                break;
            }
        }

        m_progDialog.setCancelable(true);
        m_progDialog.show();
        // Byte numbers stay hidden until reportProgress knows the total and turns them on.
        m_progDialog.setNumberVisibility(View.GONE);
    }

    @Override
    public boolean getCanceled(){
        return false;
    }

    @Override
    public boolean reportProgress(long numBytesTransferred, long numBytesTotal){

        // does our progress dialog reflect that this is the total bytes being transferred?
        if( m_TotalBytes != numBytesTotal ) {

            // no - re-configure our progress dialog

            m_TotalBytes = numBytesTotal;

            // best unit for bytes
            final String unit = SyncUtils.getBestUnitForBytes(m_TotalBytes);

            // size of best unit in bytes
            m_sizeOfUnit = SyncUtils.getSizeOfUnit(unit);

            // update information on dialog
            m_handler.post(new Runnable() {
                public void run() {
                    // dialog changes are made on the UI thread
                    m_progDialog.setMax( (int)(m_TotalBytes/m_sizeOfUnit) );
                    // Example: with a unit of 1024 bytes and a total of 10240, the maximum becomes
                    // 10 and the text reads like "3/10" followed by the unit; 3500 bytes sent
                    // publishes 3.
                    m_progDialog.setNumberFormat("%d/%d "+unit);
                    m_progDialog.setNumberVisibility(View.VISIBLE);
                }
            });
        }

        // calling this will cause onProgressUpdate() to get called
        publishProgress((int)(numBytesTransferred/m_sizeOfUnit));

        return true;
    }

    /**
     * Works like the six-argument form, except that overrideFileName becomes the local file name
     * while fileName is still used for the remote path.
     */
    static void startSynchronizeOneFileTask(Activity context, String rootUri, String remoteFolder, String localFolder, String fileName, String overrideFileName, /* optional */ String fileId) {
        SingleFileTask task = new SingleFileTask(context, FileTask.SYNC, rootUri, remoteFolder, localFolder, false);
        task.execute(fileName, fileId, overrideFileName);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        boolean status = true;
        // params holds the file name, then an optional item id, then an optional local file name.
        m_fileName = params[0];
        String itemId;
        if (params.length > 1)
            itemId = params[1];
        else
            itemId = null;

        String filePath;
        // With a local folder, the path is that folder plus the override name if one is given,
        // otherwise plus the file name: "/data/f/" with ("a.txt", id, "b.txt") gives
        // "/data/f/b.txt". With no folder the path is null, and for a download the destination
        // comes back through sb.
        if (m_localFolder != null) {
            if (params.length > 2)
                filePath = m_localFolder + params[2];
            else
                filePath = m_localFolder + m_fileName;
        }
        else {
            filePath = null;
        }

        switch(m_task) {
            case SYNC: {
                // The remote path always uses m_fileName, never the override, placed under the
                // remote folder after the slash helpers are applied.
                String remotePath = SyncUtils.removeLeadingSlash(SyncUtils.addTrailingSlash(m_remoteFolder)) + m_fileName;
                status = DeviceDataSource.synchronizeFileToCloud(m_context, filePath, itemId, m_rootUri, remotePath, this);
                break;
            }
            case DOWNLOAD: {
                StringBuilder sb = new StringBuilder();
                status = DeviceDataSource.downloadFileFromCloud(m_context, itemId, filePath, sb, this);
                // The destination path written by the download is kept for viewFile in
                // onPostExecute.
                m_dstPath = sb.toString();
                break;
            }
            case UPLOAD: {
                String remotePath = SyncUtils.removeLeadingSlash(SyncUtils.addTrailingSlash(m_remoteFolder)) + m_fileName;
                status = DeviceDataSource.uploadFileToCloud(m_context, filePath, m_rootUri, remotePath, this);
                break;
            }
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // On success the bar is filled, then the file is opened or a success toast is shown, and a
        // BrowseBaseActivity caller also refreshes its view. The dialog is dismissed in both
        // outcomes.
        if (status) {
            m_progDialog.setProgress(m_progDialog.getMax());
            // Only the download branch sets m_dstPath, and every shown starter that passes
            // autoOpen true is a download.
            if (m_autoOpen)
                viewFile(m_dstPath);
            else
                WebrootToast.showLongToast(m_context, m_successMsgId, 2);
            if (m_context instanceof BrowseBaseActivity)
                ((BrowseBaseActivity)m_context).refreshView();
        }
        else
            WebrootToast.showLongToast(m_context, m_failureMsgId, 2);
        m_progDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The first update replaces the "accessing file" message with the progress text and the
        // file name, once per run.
        if( !m_bFileNameIsInStatus ) {
            m_progDialog.setMessage(m_context.getString(m_progressMsgId) + " " + m_fileName);
            m_bFileNameIsInStatus = true;
        }
        m_progDialog.setProgress(progress[0]);
    }
}
