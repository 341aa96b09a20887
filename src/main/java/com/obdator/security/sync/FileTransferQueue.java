/*
 * Static front for one shared SyncFileTransferQueue: each method fetches the queue, creating it on
 * first use, and forwards the call to it. Downloads and uploads are queued through it, start asks
 * it to begin processing, and stoppables and the progress delegate are registered on the same
 * instance.
 */
package com.obdator.security.sync;

import android.content.Context;

public class FileTransferQueue {
    private static SyncFileTransferQueue m_transferQueue;

    public static void downloadFileFromServer(Context context, String remoteUrl, String localPath, String diagSource) {
        queue(context).downloadFileFromServer(context, remoteUrl, localPath, diagSource);
    }

    /**
     * Built once with the context of the first caller; contexts passed later are only forwarded to
     * the queue's methods.
     */
    private static SyncFileTransferQueue initialize(Context context) {
        if (m_transferQueue == null) {
            m_transferQueue = new SyncFileTransferQueue(context, FileTransferStatusActivity.class, "PROCESS_QUEUE_ALARM_SYNC");
        }
        return m_transferQueue;
    }

    public static SyncFileTransferQueue queue(Context context) {
        return initialize(context);
    }

    public static void registerStoppable(Context context, SyncFileTransferQueue.Stoppable s) {
        queue(context).registerStoppable(s);
    }

    public static void setProgressDelegate(Context context, SyncFileTransferQueue.ViewUpdater progDlg) {
        queue(context).setProgressDelegate(progDlg);
    }

    public static void start(Context context) {
        queue(context).startProcessing();
    }

    public static void unregisterStoppable(Context context, SyncFileTransferQueue.Stoppable s) {
        queue(context).unregisterStoppable(s);
    }

    /**
     * This overload forwards an empty diagnostic source.
     */
    public static void uploadFileToServer(Context context, String localPath, String remoteUrl) {
        queue(context).uploadFileToServer(context, localPath, remoteUrl, "");
    }

    public static void uploadFileToServer(Context context, String localPath, String remoteUrl, String diagSource) {
        queue(context).uploadFileToServer(context, localPath, remoteUrl, diagSource);
    }
}
