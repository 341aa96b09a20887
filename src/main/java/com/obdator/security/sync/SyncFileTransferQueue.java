/*
 * Keeps a saved queue of download and upload items that callers, a list adapter and a worker
 * thread share. New requests go into a pending batch, and saveList later merges that batch into
 * the main list, skipping duplicates. It then writes every storable item as JSON to a private
 * file, updates the view delegate and nudges the thread. Saves are throttled while many items are
 * running, and a single delayed save is posted instead. The constructor loads the saved list
 * before it starts the thread.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncFileTransferQueue {
	/*package*/ interface ViewBuilder {
		public View getView(SyncFileTransferQueue _owner, View _convertView, ViewGroup _parent, TransferQueueItem _item);
	}
	
	/*package*/ interface ViewUpdater {
		public void updateView();
	}
	
	/*package*/ interface Stoppable {
		public void stop();
	}
	
	/**
	 * Count and items are read straight from the live list, so positions follow any reordering or
	 * removal; getView returns null when no builder was given.
	 */
	public class TransferQueueAdapter extends BaseAdapter {
		private final SyncFileTransferQueue m_owner;
		private final ViewBuilder m_vbuilder;
		
		public TransferQueueAdapter(SyncFileTransferQueue _q, ViewBuilder _vbuilder) {
			m_owner=_q;
			m_vbuilder=_vbuilder;
		}
				
		@Override public int getCount() { return sizeOfQueue(); }
		@Override public Object getItem(int _position) {  return getQueueItem(_position); }
		/**
		 * The id is the position, so ids shift after delete or moveUp.
		 */
		@Override public long getItemId(int _position) { return _position; }

		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			View view=null;
			if(m_vbuilder!=null) {
				view=m_vbuilder.getView(m_owner, _convertView, _parent, (TransferQueueItem) getItem(_position));	
			}			
			return view;
		}
	}
	/**
	 * Static, so every queue instance shares one throttle clock; the starting value of 0 lets the
	 * first unforced save run at once.
	 */
	private static long m_savelistLastSaved=0;
	/**
	 * Saves are always forced while fewer items than this are running; for example, with 3
	 * running, every call saves at once.
	 */
	private static final int RESAVE_IMMEDIATELY = 10;
	private final Context m_context;
	private TransferQueueAdapter m_adapter=null;
	private ViewUpdater m_delegate=null;
	
	private final LinkedList<TransferQueueItem> m_transferItems = new LinkedList<TransferQueueItem>();
	private final TransferQueueThread m_queueThread;
	private final ArrayList<TransferQueueItem> m_batchToAdd = new ArrayList<TransferQueueItem>();
	private int m_runningCount;
	/**
	 * A Handler made with no arguments uses the looper of the thread that builds the queue, so
	 * delayed saves run on that thread.
	 */
	final Handler m_savelistHandler = new Handler();
	/**
	 * Keeps repeated deferred saves from posting more than one pending runnable.
	 */
	private boolean m_savelistScheduled = false;
	private final Runnable m_saveListRunnable = new Runnable() {
		@Override public void run() {
			// The flag is cleared before saving so a later deferred save can post again.
			m_savelistScheduled = false;
			saveList(false);
		}
	};
	/**
	 * The wake lock lasts at most 30 seconds even if release is never reached.
	 */
	private static final long WAKELOCK_TIMEOUT = (30 * 1000);
	
	/**
	 * Weak references, so registering does not keep a stoppable alive; cleared ones are skipped
	 * when stopping.
	 */
	private final ArrayList<WeakReference<Stoppable>> m_stoppables = new ArrayList<WeakReference<Stoppable>>();

	/** Adds the item to the list if it is unique.  Otherwise, it resets it. */
	private void addUnique(TransferQueueItem _item) {
		// A duplicate has the same file name and target path, ignoring case; the existing entry
		// keeps its place and only has its flags reset, and the new object is dropped.
		TransferQueueItem i = find(_item);
		synchronized(m_transferItems) {
			if(i==null)
				m_transferItems.add(_item);
			else
				i.resetFlags();
		}
	}
	
	/**
	 * Items that canStore count as running; this number drives the save throttle and
	 * startProcessing.
	 */
	private int calculateRunningCount() {
		int on = 0;
		synchronized(m_transferItems) {
			for(int i=0; i<m_transferItems.size(); ++i)
				if(m_transferItems.get(i).canStore())
					on++;
		}
		return on;
	}
	
	/**
	 * Drops items that can no longer be stored; it is called when the view delegate is removed.
	 */
	private void cleanUpMemory() {
		synchronized(m_transferItems) {
			Iterator<TransferQueueItem> iter = m_transferItems.iterator();
			while(iter.hasNext()) {
				if(!iter.next().canStore()) iter.remove();
			}
		}
	}
	
	private TransferQueueItem find(TransferQueueItem _item) {
		synchronized(m_transferItems) {
			Iterator<TransferQueueItem> iter = m_transferItems.iterator();
			while(iter.hasNext()) {
				TransferQueueItem i = iter.next(); 
				if(i.getFileName().equalsIgnoreCase(_item.getFileName())
					&& i.getTargetFilePath().equalsIgnoreCase(_item.getTargetFilePath())) {
					return i;
				}
			}
			return null;
		}
	}
	
	private TransferQueueItem getFromBatch() {
		synchronized(m_batchToAdd) {
			// Takes from the head, so batched items merge in the order they were queued.
			if(!m_batchToAdd.isEmpty()) return m_batchToAdd.remove(0);
			return null;
		}
	}

	private TransferQueueItem getQueueItem(int _position) {
		synchronized(m_transferItems) {
			return m_transferItems.get(_position);
		}
	}
	
	/**
	 * Reads the whole file in one go; a missing file leaves the list unchanged. A bad entry is
	 * logged and skipped. If the uploads array is missing, the downloads already added stay. The
	 * list is cleared only after a successful read, so a failed read keeps it.
	 */
	private synchronized int loadListFromFile() {
		try {
			final FileInputStream fis = m_context.openFileInput("BackupTransferQueue");
			final byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			
			final String items = new String(data);
			try {
				m_transferItems.clear();
				final JSONObject queueObject = new JSONObject(items);
				
				final JSONArray dl = queueObject.getJSONArray("downloads");
				for(int i=0; i<dl.length(); ++i) {
					try {
						final JSONObject o = dl.getJSONObject(i);
						m_transferItems.add(new TransferQueueItem.DownloadQueueItem(m_context, this, o));
					} catch(JSONException e) {
						Log.e("Corrupt item found in downloads array", e);
					}
				}
				Log.d("Loaded " + dl.length() + " download items");
				
				final JSONArray ul = queueObject.getJSONArray("uploads");
				for(int i=0; i<ul.length(); ++i) {
					try {
						final JSONObject o = ul.getJSONObject(i);
						m_transferItems.add(new TransferQueueItem.UploadQueueItem(m_context, this, o));
					} catch(JSONException e) {
						Log.e("Corrupt item found in uploads array", e);
					}
				}
				Log.d("Loaded " + ul.length() + " upload items");
				
			} catch(JSONException e) {
				Log.e("Corrupt item found", e);
			}
			
		} catch(FileNotFoundException e) {
		} catch(IOException e) {
			Log.e("IOException loading transfer queue", e);
		}
		return m_transferItems.size();
	}
	
	private void notifyDataSetChanged() {
		if(m_delegate!=null)
			m_delegate.updateView();
	}
	
	/**
	 * A null item is ignored; with _addNow the item merges and saves at once, otherwise it waits
	 * in the batch for a throttled save.
	 */
	private void processItem(TransferQueueItem _item, boolean _addNow) {
		if(_item!=null) {
			if(_addNow) {
				addUnique(_item);
				saveListNow();
				Log.d("Added an item to SyncFileTransfer Queue: "+sizeOfQueue());
			} else {
				synchronized(m_batchToAdd) {
					m_batchToAdd.add(_item);
				}
				Log.d("Added an item to SyncFileTransfer Batch");
				saveListLater();
			}
		}
	}
	
	/**
	 * Merges batched items into the queue and saves it.<br><br> The list is saved at once when:<br>
	 * <ul>
	 *   <li>the save is forced
	 *   <li>fewer than 10 items are running
	 *   <li>time since last saved is greater than 60 seconds
	 * </ul> 
	 * Otherwise a later save is scheduled.
	 * @param _force save at once regardless of time since the last save
	 */
	private void saveList(boolean _force) {
		final long time=new Date().getTime();
		// Example: with 25 running and the last save 30 seconds ago, nothing is saved now; a save
		// is posted for 10 seconds later.
		if(m_runningCount<RESAVE_IMMEDIATELY) _force=true;
		if(_force==true || m_savelistLastSaved<(time-60000)) {
			m_savelistLastSaved = time;
			Log.v("Saving list at "+m_savelistLastSaved); 

			boolean added=false;
			TransferQueueItem item = getFromBatch();
			while(item!=null) {					
				addUnique(item);
				added=true;
				item = getFromBatch();
			}

			// The running count is refreshed from what was actually written.
			m_runningCount=saveListToFile();				
			notifyDataSetChanged();		
			
			m_queueThread.updateProgress();
			
			// The worker is nudged only if new items were merged or the save was forced.
			if(added || _force) {
				startProcessing();
			}
			
			// The time is stamped again after the work, so the 60-second window counts from when
			// the save finished.
			m_savelistLastSaved = new Date().getTime();
			Log.v("Done saving list at "+m_savelistLastSaved);
			
		} else {
			// Even a deferred save refreshes the running count, so the throttle decision stays
			// current.
			m_runningCount = calculateRunningCount();
			if(!m_savelistScheduled) {
				m_savelistScheduled = true;
				m_savelistHandler.postDelayed(m_saveListRunnable, 10000L);
			}
		}
	}
	
	private void saveListNow() {
		saveList(true);
	}
	
	/**
	 * Returns the number of storable items. Items that are neither downloads nor uploads are
	 * counted but not written. When nothing can be stored, the file is deleted so the next load
	 * starts empty.
	 */
	private synchronized int saveListToFile() {
		final PowerManager pm=(PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackupTransferQueue::Save");
		wl.acquire(WAKELOCK_TIMEOUT);
		try {
			int on = 0;
			final JSONArray downloads = new JSONArray();
			final JSONArray uploads = new JSONArray();
			synchronized(m_transferItems) {
				for(int i=0; i<m_transferItems.size(); ++i) {
					final TransferQueueItem downloadItem = m_transferItems.get(i);
					if(downloadItem.canStore()) {
						on++;
						if(downloadItem instanceof TransferQueueItem.DownloadQueueItem) {
							downloads.put(downloadItem.toJSON());
						} else if(downloadItem instanceof TransferQueueItem.UploadQueueItem) {
							uploads.put(downloadItem.toJSON());
						}						
					}
				}
			}
			if(on>0) {
				final JSONObject all = new JSONObject();
				try {
					all.put("downloads", downloads);
					all.put("uploads", uploads);
				} catch(JSONException e) { /*Cannot be*/ }
				try {
					final FileOutputStream fos = m_context.openFileOutput("BackupTransferQueue", Context.MODE_PRIVATE);
					fos.write(all.toString().getBytes());
					fos.close();
				} catch(FileNotFoundException e) {
					Log.e("FileNotFoundException writing Transfer Queue", e);
				} catch(IOException e) {
					Log.e("IOException writing Transfer Queue", e);
				}
			} else {
				m_context.deleteFile("BackupTransferQueue");
			}			
			return on;
		} finally {
			// The timed lock may already have expired, so release only if it is still held.
			if (wl.isHeld()) {
				wl.release();
			}
		}
	}
	
	private void stopStoppables() {
		for(WeakReference<Stoppable> item : m_stoppables) {
			Stoppable stoppable = item.get();
			if(stoppable != null)
				stoppable.stop();
		}		
	}

	/**
	 * Only sets the flag; getQueuedItem then skips the item. There is no save here.
	 */
	protected final void cancel(int _position) {
		synchronized(m_transferItems) {
			m_transferItems.get(_position).setCanceled(true);			
		}
	}
	
	/**
	 * Removes by position and saves at once.
	 */
	protected final void delete(int _position) {
		synchronized(m_transferItems) {
			m_transferItems.remove(_position);
		}
		saveListNow();
	}
	
	protected final void deleteAllCanDelete() {
		// Registered stoppables are stopped before any deletable item is removed.
		stopStoppables();
		synchronized(m_transferItems) {
			final Iterator<TransferQueueItem> iter = m_transferItems.iterator();
			while(iter.hasNext()) {
				if(iter.next().canDelete()) iter.remove();
			}
		}
		saveListNow();
	}
	
	public void downloadFileFromServer(Context _context, String _itemId, String _downloadAt, String _itemName) {
		// Ensures a trailing separator, e.g. "/sdcard/x" becomes "/sdcard/x/", before the item is
		// batched.
		if(!_downloadAt.endsWith(File.separator)) _downloadAt+=File.separator;
		processItem(new TransferQueueItem.DownloadQueueItem(_context, this, _itemId, _downloadAt, _itemName), false);
		Log.v("Added to download queue: "+_itemName);
	}

	public SyncFileTransferQueue(Context _owner, Class<?> _activeClass, String _notificationDetails) {
		m_context=_owner;
		// Loading comes before the thread starts, so the thread begins with the restored items.
		m_runningCount = loadListFromFile();
		m_queueThread = new TransferQueueThread(m_context, this, _activeClass, _notificationDetails);
		m_queueThread.start();
	}
	
	public BaseAdapter getAdapter(ViewBuilder _vbuilder) {
		// The adapter is made once; a builder passed on later calls is ignored.
		if(m_adapter==null) m_adapter = new TransferQueueAdapter(this, _vbuilder);
		return m_adapter;
	}
	
	/**
	 * @return the progress of the Transfer Queue 
	 */
	public int getProgress() {
		return m_queueThread.getProgress();
	}
	
	/**
	 * @return the progress of the Transfer Queue as a String 
	 */
	public String getProgressAsString() {
		return m_queueThread.getProgressAsString();
	}
	
	/**
	 * Returns the first item in list order that is not processed, failed or canceled, or null;
	 * this is why moving an item to the head gives it priority.
	 */
	protected final TransferQueueItem getQueuedItem() {
		synchronized(m_transferItems) {
			Iterator<TransferQueueItem> iter = m_transferItems.iterator();
			while(iter.hasNext()) {
				TransferQueueItem i = iter.next();
				if(i.getProcessed()||i.getError()||i.getCanceled()) continue;
				return i;
			}
			return null;
		}
	}
	
	/**
	 * A cached value, updated by saveList and by the deferred path.
	 */
	protected final int getRunningCount() { return m_runningCount; }
	
	/**
	 * Resets the item, puts it at the head so getQueuedItem picks it next, then saves and nudges.
	 */
	protected final void moveUp(int _position) {
		synchronized(m_transferItems) {
			TransferQueueItem i=m_transferItems.get(_position);
			i.resetFlags();
			m_transferItems.remove(i);
			m_transferItems.add(0, i);
		}	
		saveListNow();
		startProcessing();
	}
	
	/** Register a stoppable to be stopped if items are deleted from the queue */
	public void registerStoppable(Stoppable _stoppable) {
		m_stoppables.add(new WeakReference<>(_stoppable));
	}
	
	/**
	 * Exceptions from the delegate are swallowed, and the result is always true.
	 */
	protected final boolean reportProgressToDelegate() {
		if(m_delegate!=null) {
			try {
				m_delegate.updateView();
			} catch(Exception e) { /* ignored */ };
		}
		return true;
	}
	
	/**
	 * Resets the item at the given position, removes it and adds it to the queue again.
	 * 
	 * @param _position position of the item to retry
	 */
	protected final void retry(int _position) {
		// After removal, addUnique no longer finds the item, so it is added again at the tail and
		// saved at once while the list lock is still held.
		synchronized(m_transferItems) {
			TransferQueueItem i=m_transferItems.get(_position);
			i.resetFlags();
			m_transferItems.remove(i);
			processItem(i, true);			
		}
	}
	
	protected final void saveListLater() {
		saveList(false);					
	}
		
	public synchronized void setProgressDelegate(ViewUpdater _delegate) {
		// Clearing the delegate also frees items that can no longer be stored.
		m_delegate=_delegate;
		if(m_delegate == null)
			cleanUpMemory();
	}

	protected final int sizeOfQueue() { 
		synchronized(m_transferItems) { 
			return m_transferItems.size();
		}
	}

	public synchronized void startProcessing() {
		// The worker is nudged only when at least one item can still be stored.
		if(getRunningCount()>0) {
			m_queueThread.nudge();
		}
	}
	
	/** Unregister a stoppable */
	public void unregisterStoppable(Stoppable _stoppable) {
		// Matches by identity and removes every reference to the given stoppable.
		Iterator<WeakReference<Stoppable>> iter = m_stoppables.iterator();
		while(iter.hasNext()) {
			WeakReference<Stoppable> item = iter.next();
			if(item.get() == _stoppable)
				iter.remove();
		}
	}
	
	public void uploadFileToServer(Context _context, String _filePath, String _containerId, String _containerName) {
		// A null or empty path is ignored without queuing anything.
		if(_filePath!=null && !_filePath.equalsIgnoreCase("")) {
			processItem(new TransferQueueItem.UploadQueueItem(_context, this, _containerName, _containerId, _filePath), false);
			Log.v("Added to upload queue: "+_filePath);
		}
	}
	
}
