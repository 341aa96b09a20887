/*
 * Shows the images and videos of one album as a thumbnail list, opened with the album URL and
 * caption as intent extras. EnumeratePicturesTask lists the folder in the background into a fresh
 * ThumbsHolder, then fetches a thumbnail per entry, and each progress update creates or refreshes
 * the ImageAdapter, which reads entries from that holder by position. A row's context menu opens
 * the file, downloads it into a folder picked through BrowseFoldersActivity, or deletes it. The
 * holder is the state shared by the worker thread, the adapter and the menu handlers.
 */
package com.obdator.security.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.BaseActivity;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BrowsePicturesActivity extends BaseActivity {
    /**
     * A missing album URL makes onCreate finish at once, while the caption is optional and only
     * replaces the title when non-empty.
     */
    public static final String PICTURES_ALBUM_URL = "album-url";
    public static final String PICTURES_ALBUM_CAPTION = "album-caption";
    private ListView m_listView = null;
    private ThumbsHolder m_thumbsHolder;

    /**
     * Rows map one-to-one onto holder positions, so these lookups take a list position directly.
     */
    private String getName(int position) {
        return m_thumbsHolder.getName(position);
    }

    private String getUrl(int position) {
        return m_thumbsHolder.getUrl(position);
    }

    /**
     * Notifying the adapter right after removal keeps the row count in step with the holder, so
     * the list drops the row at once.
     */
    private void removeThumbAndNotify(int position) {
        m_thumbsHolder.removeThumb(position);
        final ImageAdapter adapter = (ImageAdapter)m_listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes url and name as the passthrough pair so onActivityResult can recover them; only local
     * paste containers are offered.
     */
    private void selectFolderAndDownloadFile(final String url, final String name) {
        BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_FILE_REQUEST, new String[] {url, name}, true, false);
    }

    private void showDeleteFileOrFolderDialog(final int position) {
        final String url = getUrl(position);
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
                .setTitle(R.string.sync_dlg_title_confirm_delete_item)
                .setMessage(R.string.sync_dlg_msg_confirm_delete_item)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            // The delete runs on its own thread while the row is removed
                            // immediately, so the list never waits on it and its outcome is not
                            // reported back.
                            new Thread() {
                                @Override
                                public void run() {
                                    DeviceDataSource.deleteItem(getApplicationContext(), url);
                                }
                            }.start();
                            removeThumbAndNotify(position);
                        }
                    })
                .setNegativeButton(R.string.cancel, null)
                .create();

        myQuittingDialogBox.show();
    }

    /**
     * Request code that marks the folder picker's result in onActivityResult.
     */
    static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST) {
            if (resultCode != RESULT_CANCELED) {
                final String serverPath = data.getStringExtra(BrowseFoldersActivity.BROWSE_FOLDER_RESULT);
                final String[] passThru = data.getStringArrayExtra(BrowseFoldersActivity.BROWSE_FOLDER_PASSTHRU);
                String url = null;
                String name = null;

                // The passthrough array is the {url, name} pair built in
                // selectFolderAndDownloadFile; a shorter array leaves both null and no download
                // starts.
                if (passThru != null && passThru.length > 1) {
                    url = passThru[0];
                    name = passThru[1];
                }

                if (serverPath != null && url != null && name != null) {
                    SingleFileTask.startDownloadOneFileTask(this, serverPath, true, name, url);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter's getItem returns the position itself, so this unboxes back to the row
        // index.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final ListAdapter adapter = m_listView.getAdapter();
        final int position = (Integer)adapter.getItem(info.position);

        switch (item.getItemId()) {
        // Item ids match those added in onCreateContextMenu; id 2 is consumed without any action.
        case 1:
            SingleFileTask.openRemoteFile(this, getUrl(position), getName(position));
            return true;

        case 2:
            return true;

        case 3:
            selectFolderAndDownloadFile(getUrl(position), getName(position));
            return true;

        case 4:
            showDeleteFileOrFolderDialog(position);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.new_sync_picturelist);

        m_listView = (ListView)findViewById(R.id.ListView01);
        // The empty view holds the spinner and text that the enumeration task switches between
        // loading and no-items.
        m_listView.setEmptyView(findViewById(R.id.ListViewEmpty));

        // Back button
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Album caption as the title.
        String caption = getIntent().getStringExtra(PICTURES_ALBUM_CAPTION);
        if (caption != null && caption.length() > 0) {
            TextView captionTextView = (TextView)findViewById(R.id.myCaption);
            captionTextView.setText(caption);
        }

        String rootUri = getIntent().getStringExtra(PICTURES_ALBUM_URL);

        if (rootUri == null) {
            finish();
        } else {
            new EnumeratePicturesTask(rootUri).execute();
            registerForContextMenu(m_listView);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final ListAdapter adapter = m_listView.getAdapter();
        // The ids 1, 3 and 4 added here are dispatched in onContextItemSelected.
        final int position = (Integer)adapter.getItem(info.position);

        menu.setHeaderTitle(getName(position));
        menu.add(0, 1, 0, R.string.sync_menu_ctx_fileopen);
        menu.add(0, 3, 0, R.string.sync_menu_ctx_filedownload);
        menu.add(0, 4, 0, R.string.sync_menu_ctx_filedelete);
    }

    @Override
    protected void onPause() {
        SyncActivity.pingPin(this);
        super.onPause();
    }

    /**
     * List of album entries shared between threads: the background task appends entries and fills
     * their drawables, while the UI thread reads and removes by position. Single list operations
     * lock the holder, and callers that iterate use snapshotThumbs to work on a copy.
     */
    public static class ThumbsHolder {
        private final ArrayList<ThumbHolder> m_thumbs = new ArrayList<ThumbHolder>();

        private static class ThumbHolder {
            private final String url;
            private final String name;
            private final String timestamp;
            private final String size;
            /**
             * Starts null and is set by the background task once a thumbnail is fetched; while
             * null the adapter shows a placeholder with the file extension.
             */
            private Drawable drawable;

            public ThumbHolder(String url, String name, String timestamp, String size){
                this.url = url;
                this.name = name;
                this.timestamp = timestamp;
                this.size = size;
                this.drawable = null;
            }
        }

        /**
         * ArrayList.get throws for a position out of range instead of returning null, so the null
         * checks in callers only guard null entries.
         */
        private synchronized ThumbHolder findByPosition(int position) {
            return m_thumbs.get(position);
        }

        private synchronized void putThumb(String url, String name, String timestamp, String size) {
            m_thumbs.add(new ThumbHolder(url, name, timestamp, size));
        }

        private void removeThumb(int position) {
            final ThumbHolder item = findByPosition(position);

            synchronized (this) {
                if (item != null){
                    m_thumbs.remove(position);
                }
            }
        }

        public String getName(int position) {
            final ThumbHolder item = findByPosition(position);

            return (item != null) ? item.name : null;
        }

        public synchronized int getThumbCount() {
            return m_thumbs.size();
        }

        /**
         * Copies the list under the lock so iteration is unaffected by later adds or removes; the
         * entries themselves stay shared, so changes made through the copy reach the holder.
         */
        private synchronized ArrayList<ThumbHolder> snapshotThumbs() {
            return new ArrayList<ThumbHolder>(m_thumbs);
        }

        public String getTimestamp(int position) {
            final ThumbHolder item = findByPosition(position);

            return (item != null) ? item.timestamp : null;
        }

        public String getUrl(int position) {
            final ThumbHolder item = findByPosition(position);

            return (item != null) ? item.url : null;
        }

        /**
         * Timestamp and size are left null, which the formatters in getView then receive.
         */
        public void putThumb(String url, String name) {
            putThumb(url, name, null, null);
        }

        // Every type is currently treated as having a backend thumbnail.
        private boolean isBackendSupportedThumbnailType(String url) {
            return true;
        }
    }

    private class EnumeratePicturesTask extends SafeAsyncTask<Void, Integer, Void> {

        private static final int THUMB_HEIGHT = 96;
        private static final int THUMB_WIDTH = 96;
        private final String m_rootUri;

        public EnumeratePicturesTask(String rootUri) {
            m_rootUri = rootUri;
        }

        /**
         * Decides by the MIME type derived from the extension: image/ or video/ prefixes count,
         * and an unknown type (null) does not.
         */
        private boolean isMediaFile(String fileName) {
            final String mimeType = SyncUtils.getMimeTypeFromExtension(fileName);

            return (mimeType != null) && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
        }

        @Override
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
            findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.loading);
            // Each run starts with a fresh holder, created here on the UI thread before the worker
            // fills it.
            m_thumbsHolder = new ThumbsHolder();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Tracks URLs already added, so an entry that appears twice in the listing is kept
            // only once.
            final HashSet<Object> seen = new HashSet<Object>();
            final HashMap<String, HashMap<String, String>> pictures = DeviceDataSource.enumRemoteFolderContents(
                getApplicationContext(), m_rootUri, false, null, true);

            if (pictures != null && pictures.size() > 0) {
                for (HashMap<String, String> local : pictures.values()) {
                    if (!(local.get("isfolder")).equals("1")) {
                        if (isMediaFile(local.get("name"))) {
                            if (seen.add(local.get("url"))) {
                                m_thumbsHolder.putThumb(
                                    local.get("url"),
                                    local.get("name"),
                                    local.get("timestamp"),
                                    local.get("size"));
                            }
                        }
                    }
                }
            }

            seen.clear();
            // The first progress update shows the list with placeholders before any thumbnail is
            // fetched.
            publishProgress(0);

            // Iterates a snapshot because the UI thread may delete entries during the loop;
            // drawables set here still show up in the list because the entries are shared.
            for (final ThumbsHolder.ThumbHolder thumb : m_thumbsHolder.snapshotThumbs()) {

                if (thumb != null && thumb.drawable == null) {
                    if (m_thumbsHolder.isBackendSupportedThumbnailType(thumb.url)) {
                        thumb.drawable = DeviceDataSource.getImageThumb(getApplicationContext(), thumb.url, THUMB_WIDTH, THUMB_HEIGHT);
                    }

                    // One update per entry refreshes the list so thumbnails appear as they arrive.
                    publishProgress(1);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // With no entries the empty view swaps its loading text for the no-items text.
            if (m_thumbsHolder.getThumbCount() < 1) {
                ((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.no_items);
            }
            findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.GONE);
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onProgressUpdate(Integer... result) {
            // The first update attaches the adapter; later ones only notify it of changes.
            if (m_listView.getAdapter() == null) {
                m_listView.setAdapter(new ImageAdapter());
            } else {
                ((ImageAdapter)m_listView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView thumbnail;
            TextView thumbnail_ext;
            TextView thumbnail_ext_bg;
            TextView fileName;
            TextView fileDate;
            TextView fileSize;
        }

        private final Drawable m_defaultThumb;

        public ImageAdapter() {
            // Placeholder for entries whose thumbnail is still null, shown with the file extension
            // over it.
            m_defaultThumb = getResources().getDrawable(R.drawable.sync_loading);
        }

        @Override
        public int getCount() {
            return (m_thumbsHolder == null) ? 0 : m_thumbsHolder.getThumbCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Reuses a recycled row and its cached ViewHolder, inflating and caching only when no
            // row is offered.
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.new_sync_picturelist_item, null);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                holder.thumbnail_ext = (TextView)convertView.findViewById(R.id.thumbnail_ext);
                holder.thumbnail_ext_bg = (TextView)convertView.findViewById(R.id.thumbnail_ext_bg);
                holder.fileName = (TextView)convertView.findViewById(R.id.title);
                holder.fileDate = (TextView)convertView.findViewById(R.id.desc1);
                holder.fileSize = (TextView)convertView.findViewById(R.id.desc2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final ThumbsHolder.ThumbHolder thumb = m_thumbsHolder.findByPosition(position);

            setThumbnail(holder, thumb.drawable, thumb.name);
            holder.fileName.setText(thumb.name);
            holder.fileDate.setText(SyncUtils.formatLastModified(thumb.timestamp));
            holder.fileSize.setText(SyncUtils.formatSize(thumb.size));

            return convertView;
        }

        private void setThumbnail(ViewHolder holder, Drawable d, String name) {
            // Without a drawable the placeholder gets the extension text; with one, the text is
            // cleared so a recycled row keeps no stale extension.
            if (d == null) {
                holder.thumbnail.setImageDrawable(m_defaultThumb);
                String ext = SyncUtils.extractFileExtension(name);
                holder.thumbnail_ext.setText(ext);
                holder.thumbnail_ext_bg.setText(ext);
            } else {
                holder.thumbnail.setImageDrawable(d);
                holder.thumbnail_ext.setText("");
                holder.thumbnail_ext_bg.setText("");
            }
        }
    }
}
