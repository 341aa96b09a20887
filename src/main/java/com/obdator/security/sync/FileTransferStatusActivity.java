/*
 * Shows the shared file transfer queue as a list with one row per queued item, and lets the user
 * cancel, delete, reorder or retry entries from a long-press context menu. The queue builds the
 * list adapter itself and calls back into the nested view builder to draw each row from that
 * item's state. While the screen is resumed it registers itself as the queue's progress delegate,
 * so the queue can call updateView, which posts the list refresh to the UI thread. Pausing
 * detaches both the delegate and the adapter, and resuming attaches them again and restarts a
 * non-empty queue.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.security.Log;
import com.obdator.security.R;

public class FileTransferStatusActivity extends Activity implements SyncFileTransferQueue.ViewUpdater {

    private BaseAdapter m_listAdapter = null;
    private ListView m_listView = null;
    private TextView m_emptyText = null;
    /**
     * Static, so every instance of this screen reads the same queue; it is assigned in onCreate,
     * before any menu or refresh code uses it.
     */
    private static SyncFileTransferQueue m_queue;

    /**
     * Menu ids start at Menu.FIRST, and onContextItemSelected switches on these same values, so a
     * new entry needs an id here and a case there.
     */
    private static final int MENU_ITEM_CANCEL = Menu.FIRST;
    private static final int MENU_ITEM_DELETE = Menu.FIRST+1;
    private static final int MENU_ITEM_DELETE_ALL = Menu.FIRST+2;
    private static final int MENU_ITEM_MOVE_UP = Menu.FIRST+3;
    private static final int MENU_ITEM_RETRY = Menu.FIRST+4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The long-pressed row's adapter position is passed straight to the queue as the item's
        // index, so the adapter's order must match the queue's.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
        switch(item.getItemId()) {
            case MENU_ITEM_DELETE: {
                m_queue.delete(pos);
                return true;
            }
            case MENU_ITEM_DELETE_ALL: {
                // Acts on the whole queue rather than on pos.
                m_queue.deleteAllCanDelete();
                return true;
            }
            case MENU_ITEM_CANCEL: {
                m_queue.cancel(pos);
                return true;
            }
            case MENU_ITEM_MOVE_UP: {
                m_queue.moveUp(pos);
                return true;
            }
            case MENU_ITEM_RETRY: {
                m_queue.retry(pos);
                return true;
            }
        }
        // Any other id reports the selection as unhandled.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_status_activity);
        m_queue = FileTransferQueue.queue(getApplicationContext());
        SyncFileTransferQueue.ViewBuilder builder = new TransferQueueViewBuilder(getApplicationContext(), R.layout.transfer_status_item);
        // The adapter comes from the queue, built around the row builder below, so the list shows
        // the queue's own contents.
        m_listAdapter = m_queue.getAdapter(builder);
        m_listView = (ListView) findViewById(R.id.transferListView);
        m_emptyText = (TextView) findViewById(R.id.transferEmptyText);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){finish();}
        });
        // Long-pressing a row now calls onCreateContextMenu; the registration is undone in
        // onDestroy.
        registerForContextMenu(m_listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        TransferQueueItem item = null;
        try {
            // A ClassCastException from either cast is logged and leaves item null, so no entries
            // are added and the menu stays empty.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = info.position;
            Object object = m_listAdapter.getItem(pos);
            item = (TransferQueueItem) object;
        }
        catch (ClassCastException e) {
            Log.e("bad menuInfo", e);
        }

        if( item != null ){
            if( item.canCancel() ) {
                menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE, R.string.cancel);
            }
            // Delete, delete all and move up all depend on the same canDelete condition.
            if( item.canDelete() ){
                menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
                menu.add(Menu.NONE, MENU_ITEM_DELETE_ALL, Menu.NONE, R.string.sync_menu_btn_delete_all);
                menu.add(Menu.NONE, MENU_ITEM_MOVE_UP, Menu.NONE, R.string.sync_menu_btn_move_up);
            }
            if( item.canRetry() ) {
                menu.add(Menu.NONE, MENU_ITEM_RETRY, Menu.NONE, R.string.retry);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterForContextMenu(m_listView);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen stops being the progress delegate first, so the queue no longer calls
        // updateView while the screen is hidden; the adapter is also detached until onResume.
        FileTransferQueue.setProgressDelegate(this, null);
        m_listView.setAdapter(null);

        SyncActivity.pingPin(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is attached before the delegate is registered and the list refreshed, so the
        // first updateView already has an adapter to notify.
        m_listView.setAdapter(m_listAdapter);
        FileTransferQueue.setProgressDelegate(this, this);
        // A non-empty queue is started each time the screen comes back; an empty one is left
        // alone.
        if (refreshTransferList()) {
            FileTransferQueue.start(this);
        }
    }

    /**
     * Returns true when the queue holds at least one item. For example, size 3 shows the list and
     * hides the empty text, and size 0 does the reverse; the adapter is notified in both cases.
     */
    protected boolean refreshTransferList() {
        boolean retVal = false;
        int count = m_queue.sizeOfQueue();
        if (count > 0) {
            m_emptyText.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);
        }
        else {
            m_emptyText.setVisibility(View.VISIBLE);
            m_listView.setVisibility(View.GONE);
        }
        m_listAdapter.notifyDataSetChanged();
        if(m_queue.sizeOfQueue()>0) {
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void updateView() {
        // Called by the queue through ViewUpdater; the work is posted with runOnUiThread because
        // views may only be changed on the UI thread.
        runOnUiThread(updateViewInUiThread);
    }

    /**
     * One Runnable is reused for every update instead of creating a new one on each call.
     */
    private final Runnable updateViewInUiThread = new Runnable() {
        @Override
        public void run() {
            refreshTransferList();
        }};

    /**
     * Draws one queue row: the file's last path segment on top, then either a status line with an
     * icon for finished or waiting items, or a progress line and bar for the item being processed.
     */
    private class TransferQueueViewBuilder implements SyncFileTransferQueue.ViewBuilder {

        private final Context m_context;
        private final int m_resource;
        private final LayoutInflater m_inflater;

        TransferQueueViewBuilder(Context context, int layoutId) {
            m_context = context;
            m_resource = layoutId;
            m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(SyncFileTransferQueue queue, View convertView, ViewGroup parent, TransferQueueItem item) {
            LinearLayout itemView;
            // A recycled view is reused only if its class is exactly LinearLayout. Otherwise a new
            // LinearLayout is created and the row layout is inflated into it with attachToRoot
            // true, so the child ids below are found under it.
            if (convertView != null && convertView.getClass() == LinearLayout.class){
                itemView = (LinearLayout) convertView;
            }
            else{
                itemView = new LinearLayout(m_context);
                m_inflater.inflate(m_resource, itemView, true);
            }
            ImageView iconImageView = (ImageView) itemView.findViewById(R.id.transferRowImage);
            TextView topLabelView = (TextView) itemView.findViewById(R.id.transferTopLabel);
            TextView middleLabelView = (TextView) itemView.findViewById(R.id.transferMiddleLabel);
            TextView bottomLabelView = (TextView) itemView.findViewById(R.id.transferBottomLabel);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.transferProgressBar);
            final String itemName = item.getFileName();
            // Keeps the text after the last slash: "docs/2/report.pdf" gives "report.pdf", and a
            // name with no slash is shown whole.
            int idxOf = itemName.lastIndexOf("/");
            topLabelView.setText((idxOf != -1) ? itemName.substring(idxOf+1, itemName.length()) : itemName);
            // Finished items show only the status line, black for success or cancel and red for
            // error; error is checked before cancel.
            if( item.getProcessed() ) {
                middleLabelView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                bottomLabelView.setVisibility(View.VISIBLE);
                if( !item.getError() ) {
                    if( !item.getCanceled() ) {
                        ItemAttributes attr = getAttributesSuccessful(item);
                        iconImageView.setImageResource(attr.iconId);
                        bottomLabelView.setText(attr.textId);
                        bottomLabelView.setTextColor(Color.BLACK);
                    }
                    else {
                        ItemAttributes attr = getAttributesCanceled(item);
                        iconImageView.setImageResource(attr.iconId);
                        bottomLabelView.setText(attr.textId);
                        bottomLabelView.setTextColor(Color.BLACK);
                    }
                }
                else {
                    ItemAttributes attr = getAttributesFailed(item);
                    iconImageView.setImageResource(attr.iconId);
                    bottomLabelView.setText(attr.textId);
                    bottomLabelView.setTextColor(Color.RED);
                }
            }
            else if( !item.getProcessing() ) {
                middleLabelView.setVisibility(View.GONE);
                bottomLabelView.setVisibility(View.VISIBLE);
                ItemAttributes attr = getAttributesPending(item);
                iconImageView.setImageResource(attr.iconId);
                bottomLabelView.setText(attr.textId);
                bottomLabelView.setTextColor(Color.BLUE);
                progressBar.setVisibility(View.GONE);
                progressBar.setMax(100);
            }
            else if( item.getProcessing() ) {
                middleLabelView.setVisibility(View.VISIBLE);
                middleLabelView.setText(queue.getProgressAsString());
                bottomLabelView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                ItemAttributes attr = getAttributesProgress(item);
                iconImageView.setImageResource(attr.iconId);
                progressBar.setProgress(queue.getProgress());
            }
            return itemView;
        }
    }

    /**
     * Pairs a string resource for the status text with a drawable resource for the row icon.
     */
    public static class ItemAttributes {
        private final int textId;
        private final int iconId;
        ItemAttributes(int text, int icon) {
            textId = text;
            iconId = icon;
        }
    }

    /**
     * Each getAttributes method checks for a download item, then an upload item, and treats
     * anything else as a synchronize item.
     */
    private ItemAttributes getAttributesPending(TransferQueueItem item) {
        if( item instanceof TransferQueueItem.DownloadQueueItem ) {
            return new ItemAttributes(R.string.sync_download_pending, R.drawable.sync_file_download);
        }
        else if( item instanceof TransferQueueItem.UploadQueueItem ) {
            return new ItemAttributes(R.string.sync_upload_pending, R.drawable.sync_file_upload);
        }
        else {
            return new ItemAttributes(R.string.sync_synchronize_pending, R.drawable.sync_file_sync);
        }
    }

    /**
     * Success uses one check icon for all three kinds; only the text differs.
     */
    private ItemAttributes getAttributesSuccessful(TransferQueueItem item) {
        if( item instanceof TransferQueueItem.DownloadQueueItem ) {
            return new ItemAttributes(R.string.sync_download_successful, R.drawable.sync_file_ok);
        }
        else if( item instanceof TransferQueueItem.UploadQueueItem ) {
            return new ItemAttributes(R.string.sync_upload_successful, R.drawable.sync_file_ok);
        }
        else {
            return new ItemAttributes(R.string.sync_synchronize_successful, R.drawable.sync_file_ok);
        }
    }

    /**
     * Failed and canceled items use the same red icon for each kind and differ only in text.
     */
    private ItemAttributes getAttributesFailed(TransferQueueItem item) {
        if( item instanceof TransferQueueItem.DownloadQueueItem ) {
            return new ItemAttributes(R.string.sync_download_failed, R.drawable.sync_file_down_red);
        }
        else if( item instanceof TransferQueueItem.UploadQueueItem ) {
            return new ItemAttributes(R.string.sync_upload_failed, R.drawable.sync_file_up_red);
        }
        else {
            return new ItemAttributes(R.string.sync_synchronize_failed, R.drawable.sync_file_sync_red);
        }
    }

    private ItemAttributes getAttributesCanceled(TransferQueueItem item) {
        if( item instanceof TransferQueueItem.DownloadQueueItem ) {
            return new ItemAttributes(R.string.sync_download_canceled, R.drawable.sync_file_down_red);
        }
        else if( item instanceof TransferQueueItem.UploadQueueItem ) {
            return new ItemAttributes(R.string.sync_upload_canceled, R.drawable.sync_file_up_red);
        }
        else {
            return new ItemAttributes(R.string.sync_synchronize_canceled, R.drawable.sync_file_sync_red);
        }
    }

    /**
     * An item in progress reuses its pending attributes, but getView uses only the icon from them.
     */
    private ItemAttributes getAttributesProgress(TransferQueueItem item) {
        return getAttributesPending(item);
    }
}
