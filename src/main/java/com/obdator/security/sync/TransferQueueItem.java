/*
 * Holds the state of one queued file transfer (target path, file name, remote URI, status flags,
 * retry count) and leaves the transfer itself to subclasses. An item is built either from explicit
 * values or from a JSON object in the shape toJSON writes, so the key names in toJSON and fromJSON
 * must stay matched. The can* methods derive what may be done with an item from its flags, and the
 * synchronized flag accessors let one thread run a transfer while another reads or changes its
 * status. The nested upload and download subclasses call DeviceDataSource and return 0 on success
 * and -1 otherwise.
 */
package com.obdator.security.sync;

import android.content.Context;

import com.obdator.security.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to hold an item on a queue for data transfer. Its primary role is as storage
 * rather than as a full-fledged class. One field is the uri used for the data transfer.
 */
abstract class TransferQueueItem
{
    // Member data
    private String m_targetFilePath = "";
    private String m_fileName       = "";
    private boolean m_processing    = false;
    private boolean m_processed     = false;
    private boolean m_error         = false;
    private boolean m_canceled      = false;
    private int m_retryCount        = 0;
    SyncFileTransferQueue m_parent     = null;
    protected String m_uri               = "";
    protected final Context m_context;

    /**
     * constructs a generic queue item with a uri and local file path
     */
    public TransferQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName)
    {
        m_uri = uri;
        m_targetFilePath = targetFilePath;
        m_fileName = fileName;
        m_parent = parent;
        m_context = context;
    }

    /**
     * Reads the keys in order; a missing or mistyped key makes the JSON getter throw, so the
     * fields read before it keep their new values and the rest keep their defaults. The processing
     * flag is never stored, so a restored item always starts as not processing.
     */
    private void fromJSON(JSONObject json)
    {
        if (json != null)
        {
            try
            {
                m_targetFilePath = json.getString("targetFilePath");
                m_fileName = json.getString("fileName");
                m_error = json.getBoolean("error");
                m_retryCount = json.getInt("retryCount");
                m_processed = json.getBoolean("processed");
                m_canceled = json.getBoolean("canceled");
                m_uri = json.getString("uri");
            }
            catch (JSONException e)
            {
                Log.e("fromJSON - JSONException: ", e);
            }
        }
    }

    public boolean canCancel()
    {
        // Only an item whose transfer is running can be cancelled.
        return getProcessing();
    }

    public boolean canDelete()
    {
        // An item may be deleted unless it is running or finished without error. For example,
        // processed=true and error=true gives (true && false) || false = false, so it is
        // deletable; processed=true and error=false is not.
        return ((getProcessed() && !getError()) || getProcessing()) == false;
    }

    public boolean canRetry()
    {
        // A failed or cancelled item is eligible to run again.
        return getError() || getCanceled();
    }

    public boolean canStore()
    {
        // Cancelled or finished items are not worth persisting; only pending or
        // failed-but-unfinished ones are kept.
        return !getCanceled() && !getProcessed();
    }

    public synchronized boolean getCanceled()
    {
        return m_canceled;
    }

    public synchronized boolean getError()
    {
        return m_error;
    }

    public String getFileName()
    {
        return m_fileName;
    }

    public synchronized boolean getProcessed()
    {
        return m_processed;
    }

    public synchronized boolean getProcessing()
    {
        return m_processing;
    }

    public int getRetryCount()
    {
        return m_retryCount;
    }

    public String getTargetFilePath()
    {
        return m_targetFilePath;
    }

    public String getUri()
    {
        return m_uri;
    }

    public void resetFlags()
    {
        // Returns every flag and the retry count to the values of a new item, so canRetry,
        // canDelete and canStore then answer as for a fresh entry.
        m_processed = false;
        m_error = false;
        m_processing = false;
        m_canceled = false;
        setRetryCount(0);
    }

    public synchronized void setCanceled(boolean cancel)
    {
        // A cancel request is ignored once the item is processed. For example, processed=true and
        // setCanceled(true) leaves m_canceled false, so a finished item never reports as
        // cancelled.
        m_canceled = cancel && !m_processed;
    }

    public synchronized void setError(boolean error)
    {
        m_error = error;
    }

    public synchronized void setProcessed(boolean processed)
    {
        m_processed = processed;
        // Finishing also clears processing, so canCancel turns false and canDelete can turn true
        // in the same step.
        if ( processed )
            m_processing = false;
    }

    public synchronized void setProcessing(boolean processing)
    {
        m_processing = processing;
    }

    public void setRetryCount(int retryCount)
    {
        m_retryCount = retryCount;
    }

    public JSONObject toJSON()
    {
        // Returns null instead of a partial object when a put fails, so callers must check for
        // null before storing.
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("targetFilePath", m_targetFilePath);
            json.put("fileName", m_fileName);
            json.put("error", m_error);
            json.put("processed", m_processed);
            json.put("retryCount", m_retryCount);
            json.put("canceled", m_canceled);
            json.put("uri", m_uri);
        }
        catch (JSONException e)
        {
            Log.e("toJSON - JSONException: ", e);
            json = null;
        }
        return json;
    }


    /**
     * Method must be overridden by child classes to perform the transfer of this item.
     * @param callback may be supplied if an update needs to be provided to another class. Pass null
     *                 to skip this functionality.
     * @return 0 if the transfer is successful and !zero if not
     */
    protected abstract int transfer(SyncUtils.FileProgressCallBack callback);

    /**
     * This method is intended to be used to restore queue items from disk.  See fromJSON method
     */
    protected TransferQueueItem(Context context, SyncFileTransferQueue parent, JSONObject json)
    {
        // m_context and m_parent come from the caller; everything else comes from the JSON or
        // keeps its field default if the JSON is null or incomplete.
        this.m_context = context;
        this.m_parent = parent;
        fromJSON(json);
    }

    /** A class inheriting TransferQueueItem for synchronize (upload-if-newer) file operations. */
    public static class SynchronizeQueueItem extends TransferQueueItem
    {
        public SynchronizeQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName)
        {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public SynchronizeQueueItem(Context context, SyncFileTransferQueue parent, JSONObject json)
        {
            super(context, parent, json);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack callback)
        {
            try
            {
                // TODO - implement
                Log.v("Synchronizing " + this.getFileName() + "...");
            }
            catch ( Exception e )
            {
                // ignore exceptions
            }
            return -1;
        }
    }


    /** A class inheriting TransferQueueItem for upload (file send) operations. */
    public static class UploadQueueItem extends TransferQueueItem
    {
        public UploadQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName)
        {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public UploadQueueItem(Context context, SyncFileTransferQueue parent, JSONObject json)
        {
            super(context, parent, json);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack callback)
        {
            final String fileName = this.getFileName();
            Log.v("Uploading " + fileName + "...");
            if ( m_uri.length() < 1 )
            {
                String mimeType = SyncUtils.getMimeTypeFromExtension(fileName);
                if ( mimeType.startsWith(SyncUtils.MIME_TYPE_IMAGE_PREFIX) || mimeType.startsWith(SyncUtils.MIME_TYPE_VIDEO_PREFIX) )
                    m_uri = SyncAccount.instance(m_context).getMyDeviceMediaFolderUrl(true);
                else
                    m_uri = SyncAccount.instance(m_context).getMyDeviceRootFolderUrl(true);
            }
            int retval = -1;
            // Cancellation is checked after the folder lookup and before any data is sent, and it
            // reports the same -1 as a failure.
            if ( getCanceled() )
                return retval;
            // An empty URI here means the account returned no folder, so the upload is not
            // attempted and -1 is returned.
            if ( m_uri.length() > 0 )
            {
                if ( DeviceDataSource.uploadFileToCloud(m_context, fileName, m_uri, this.getTargetFilePath(), callback) )
                    retval = 0;
            }
            else
            {
                Log.v("Failed to upload file " + fileName + " [remote folder does not exist]");
            }
            return retval;
        }
    }


    /** A class inheriting TransferQueueItem for download (file receive) operations. */
    public static class DownloadQueueItem extends TransferQueueItem
    {
        public DownloadQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName)
        {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public DownloadQueueItem(Context context, SyncFileTransferQueue parent, JSONObject json)
        {
            super(context, parent, json);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack callback)
        {
            int retval = -1;
            try
            {
                Log.v("Downloading " + this.getFileName() + "...");
                // No separator is inserted, so the target path has to end with one. For example,
                // "/storage/Download/" + "a.jpg" gives "/storage/Download/a.jpg".
                String localFilePath = this.getTargetFilePath() + this.getFileName();
                // The null argument and the callback are passed straight through; the callback can
                // report progress and request cancellation during the download.
                if ( DeviceDataSource.downloadFileFromCloud(m_context, this.getUri(),localFilePath, null, callback) )
                {
                    retval = 0;
                }
            }
            catch ( Exception e )
            {
                // ignore exceptions
            }
            // Any exception during the download leaves retval at -1, so the caller sees it as an
            // ordinary failure.
            return retval;
        }
    }

}
