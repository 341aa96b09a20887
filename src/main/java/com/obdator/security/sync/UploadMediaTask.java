/*
 * Scans the primary external storage and every mounted volume for media files and lists them
 * newest first in a dialog, where the user ticks which to upload. The task starts on the UI
 * thread, where the constructor shows a progress dialog. doInBackground then walks the file trees
 * into UploadItemsHolder, and onPostExecute builds the picker around UploadMediaPickerAdapter. The
 * adapter loads thumbnails on one WorkQueue thread, which guards blocking media-store calls with a
 * timeout. Confirming starts AddToQueueTask, which hands each checked path to FileTransferQueue.
 * The static activity reference, set through registerActivity, gates every dialog and thumbnail
 * load.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Returns true when at least one file was found; onPostExecute uses this to choose between the
 * picker dialog and a "no media" toast.
 */
class UploadMediaTask extends SafeAsyncTask<Void, Void, Boolean> {
	
	private final Context					m_context;
	private final Bitmap					m_defaultThumbBmp;
	/**
	 * Static, so one activity reference is shared by every instance; unregisterActivity clears it,
	 * and each UI step checks it for null before using it.
	 */
	private static Activity					m_activity	= null;
	private final LayoutInflater			m_inflater;
	private ProgressDialog					m_dialog = null;
	
	/**
	 * Filled by doInBackground on the worker thread and read by the dialog on the UI thread; its
	 * own monitor guards the list.
	 */
	final UploadItemsHolder					m_itemsHolder = new UploadItemsHolder();

	
	/**
	 * Must run on a thread that can show UI, because the searching dialog is shown at once;
	 * onPostExecute dismisses it.
	 */
	public UploadMediaTask(Activity activity) {
		
		registerActivity(activity);
		
		m_context = activity.getApplicationContext();
		m_defaultThumbBmp = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.sync_loading);
		m_inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		m_dialog = ProgressDialog.show(	activity, "", 
				m_context.getString(R.string.sync_upload_searching_for_files), true);
		
	}
	
	
	/**
	 * Shows the checked count and total checked bytes; the OK button is enabled only while at
	 * least one item is checked. Pass null before the dialog is shown, when no button exists yet.
	 */
	private void updateText(final TextView tv, final Button okbutton){
		tv.setText(	m_context.getString(R.string.sync_upload_d_files_d_bytes, 
				m_itemsHolder.getCheckedCount(),
				m_itemsHolder.getCheckedBytes() ) );
		
		if(okbutton != null)
			okbutton.setEnabled(m_itemsHolder.getCheckedCount() > 0);
	}
	
	
	/**
	 * This interface is used to validate the files found by addMediaFileRecursively
	 */
	private interface IValidFile {
		/**
		 * Returns true when the path should be collected.
		 */
		boolean validateFile(String filepath);
	};

	
	/**
	 * Recursively collects the files accepted by the validator, skipping directories
	 * that contain a .nomedia file. Returns the number of bytes added.
	 */
	private static long addMediaFileRecursively(	HashSet<String> list, File file, IValidFile validator ) {
		// Bytes are counted only when the path is new to the set, so running two validators over
		// the same tree never counts a file twice.
		long bytesFound = 0;
		
		if( file == null )
			return bytesFound;
		
		// A directory containing .nomedia is skipped whole, subfolders included, because the
		// recursion stops here.
		if (file.isDirectory()) {
			// check to see if we have an .nomedia file in this directory
			// if this is the case then exclude all files in the directory
			File nomediaFile = new File(file.getPath() + "/.nomedia");
			
			if (!nomediaFile.exists()) {
				File[] files = file.listFiles();
				// listFiles returns null for unreadable directories; such folders add nothing.
				if (files != null) {
					for (File child : files){
						bytesFound += addMediaFileRecursively(list, child, validator);
					}
				}
			}
		} else {
			// validate and add file
			String name = file.getPath();
			if( validator.validateFile(name) ) {
				if( list.add(name) ) {
					LogVerbose("Added to toggle list: "+name);
					bytesFound += file.length();
				}
			}
		}
		
		return bytesFound;
	}
	

	/**
	 * Any path under the local synchronized root is always excluded; only other paths go to
	 * SyncUtils with the given MIME prefix.
	 */
	private static boolean excludeFromUpload(final Context context, final String filepath, String mimeType) {
		return  filepath.startsWith( BrowseBaseActivity.getLocalSynchronizedRoot() ) ||
				SyncUtils.excludeFromUpload(context, filepath, mimeType);
	}
	
	
	/**
	 * Looks for another file on storage with the same bytes as fileCopy and, if found, deletes
	 * fileCopy and returns that path; otherwise, or on any exception, returns fileCopy unchanged.
	 */
	public static String findOriginalFileOnDiskToAvoidDuplicates( final Context context, final String fileCopy){

		try {
			
			final File copyFile = new File(fileCopy);
			// The copy is hashed once, and a candidate is hashed only after the cheaper length and
			// time checks pass.
			final String myHash = SyncUtils.computeMD5Hash(copyFile);

			IValidFile validateFiles = new IValidFile(){
				public boolean validateFile(String filepath) {

					if ( !excludeFromUpload(context, filepath, "image/") && !filepath.equals(fileCopy)) {
						File f = new File(filepath);
						if ( copyFile.length() == f.length()) {
							long timeNow = new Date().getTime();
							long lastModified = f.lastModified();
							// The candidate must have changed within the last five minutes (300000
							// ms) and not in the future: with now at 1000000, a file modified at
							// 800000 passes, while 600000 fails.
							if (lastModified + 5 * 60000 > timeNow && lastModified <= timeNow) {
								return myHash.equals( SyncUtils.computeMD5Hash(f) );
							}
						}
					}
					
					return false;
				}};


			HashSet<String> foundFiles = new HashSet<String>();
			addMediaFileRecursively(foundFiles, new File(SyncUtils.getExternalStorageRoot()), validateFiles);
			for( String mnt : SyncUtils.getMountedStorageList())
				addMediaFileRecursively( foundFiles, new File(mnt), validateFiles );

			// Only the first path the set's iterator yields is returned; HashSet gives no order,
			// so with several matches the choice is arbitrary.
			if(foundFiles.size() > 0) 
				for( String newfile : foundFiles){
					copyFile.delete();
					return newfile;
				}
			
		} catch(Exception ex) {
			Log.e("findOriginalFileOnDiskToAvoidDuplicates failed with an exception: " + ex.getClass());
		}
		
		return fileCopy;
	}
	
	
	public static void registerActivity(Activity activity) {
		m_activity = activity;
	}
	
	public static void unregisterActivity() {
		registerActivity(null);
	}

	
	/**
	 * Holds list of uploadable items.
	 */
	private class UploadItemsHolder {
		
		/**
		 * Queues every checked item on a background thread, showing a horizontal progress bar
		 * counting 1..n when an activity is registered.
		 */
		private class AddToQueueTask extends SafeAsyncTask<Void, Integer, Boolean> implements SyncFileTransferQueue.Stoppable {
			
			private volatile boolean	m_stopped;
			
			private SyncProgressDialog		m_progDialog = null;

			public AddToQueueTask() {
				// The dialog needs an activity; without one the task runs without showing
				// progress.
				if (m_activity != null) {
					m_progDialog = new SyncProgressDialog(m_activity);
					m_progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					m_progDialog.setMessage(m_context.getString(R.string.sync_upload_searching_for_files));
					m_progDialog.setMax(m_thumbs.size());
					m_progDialog.setNumberFormat("%d/%d");
					m_progDialog.setNumberVisibility(View.VISIBLE);
					m_progDialog.show();
				}
			}
			
			@Override
			public void stop() {
				// Volatile so the loop in doInBackground sees the flag set from another thread and
				// stops before the next item.
				m_stopped = true;
			}
		
			@Override
			protected Boolean doInBackground(Void... params) {
				
				int progress = 0;
				
				m_stopped = false;
				// Registering lets FileTransferQueue call stop() on this task; it is unregistered
				// after the loop, whether it ended or was stopped.
				FileTransferQueue.registerStoppable(m_context, this);
				
				// The monitor is held for the whole loop, so toggles and counts on the UI thread
				// wait until queueing ends.
				synchronized (m_thumbsMonitor) {
					
					for (int i = 0; i < m_thumbs.size() && !m_stopped; i++) {
						
						// Progress goes up for every position, checked or not, so it matches the
						// setMax(size) set in the constructor.
						publishProgress(++progress);
						
						UploadItemHolder item = m_thumbs.get(i);
						if (item != null) {
							if (item.checked && item.filepath != null)
								FileTransferQueue.uploadFileToServer(m_context, item.filepath, item.name);
						}
						
					}
					
				}
				
				FileTransferQueue.unregisterStoppable(m_context, this);
				
				return null;
			}
					
			@Override
			protected void onPostExecute(Boolean result) {
				if (m_progDialog != null)
					m_progDialog.dismiss();
				
				WebrootToast.showLongToast(m_context, R.string.sync_toast_files_queued_for_upload, 1);
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (m_progDialog != null)
					m_progDialog.setProgress(values[0]);
			}
		};
		
		
		/**
		 * Read and written only while holding m_thumbsMonitor.
		 */
		private final ArrayList<UploadItemHolder>	m_thumbs		= new ArrayList<UploadItemHolder>();
		private final Object										m_thumbsMonitor	= new Object();
	
		
		/**
		 * The state that toggle() gives every item next time; it starts true, as each item does.
		 */
		private boolean 											m_checked  		= true;
	
		
		public void sort() {
			synchronized (m_thumbsMonitor) {
				// Newest first: a larger lastmodified sorts earlier, and equal times compare as 0.
				Collections.sort(m_thumbs, new Comparator<UploadItemHolder>(){
					public int compare(UploadItemHolder h1,	UploadItemHolder h2) {
						if( h1.lastmodified == h2.lastmodified )
							return 0;
						
						return h1.lastmodified - h2.lastmodified > 0 ? -1 : 1;
					}
				});
			}
		}

		
		/**
		 * One found file: path, display name, modification time with its formatted timestamp, size
		 * and the user's checked state, which starts true.
		 */
		private class UploadItemHolder {
		
			private final String				filepath;
			private final String				name;
			private final long					lastmodified;
			private final String				timestamp;
			private final long					size;
			
			private boolean						checked;
	
			
			public UploadItemHolder(final String filepath, final long lastmodified, final long size) {
				this.filepath = filepath;
				this.name = SyncUtils.extractFileName(filepath);
	
				this.lastmodified = lastmodified;
				this.timestamp = SyncUtils.millisecondsToYYYYMMDDhhmmss(lastmodified);
				this.size = size;
				
				checked = true;
			}
			
		}
	
		
		/**
		 * Toggles checkbox of specified position.
		 * 
		 * @param position
		 */
		private void toggle(final int position){
			// Flips one item; the position comes from the list view and must be within the list.
			synchronized (m_thumbsMonitor) {
				UploadItemHolder holder = m_thumbs.get(position);
				if (holder != null) {
					holder.checked = !holder.checked;
				}
			}
		}
	
		
		/**
		 * Toggles all checkboxes depending on current state.
		 */
		private void toggle() {
			// Flips the shared flag and sets every item to it, so after single-item toggles some
			// items may not change; the first press always unchecks all.
			synchronized (m_thumbsMonitor) {
				m_checked = !m_checked;
				for (int i = 0; i < m_thumbs.size(); i++) {
					UploadItemHolder holder = m_thumbs.get(i);
					if (holder != null) {
						holder.checked = m_checked;
					}
				}
			}
		}
	
		
		private void putItem(final String filepath, final long lastModified, final long size){
			synchronized (m_thumbsMonitor) {
				m_thumbs.add(new UploadItemHolder(filepath, lastModified, size));
			}
		}
	
		
		private int getCount(){
			synchronized (m_thumbsMonitor) {
				return m_thumbs.size();
			}
		}
	
		
		private UploadItemHolder findByPosition(final int position){
			synchronized (m_thumbsMonitor) {
				return m_thumbs.get(position);
			}
		}
	
		
		private int getCheckedCount(){
			int checkedCount = 0;
			synchronized (m_thumbsMonitor) {
				for (int i = 0; i < m_thumbs.size(); i++) {
					UploadItemHolder holder = m_thumbs.get(i);
					if (holder != null && holder.checked) {
						checkedCount += 1;
					}
				}
			}
			return checkedCount;
		}
	
		
		private long getCheckedBytes(){
			long checkedBytes = 0;
			synchronized (m_thumbsMonitor) {
				for (int i = 0; i < m_thumbs.size(); i++) {
					UploadItemHolder holder = m_thumbs.get(i);
					if (holder != null && holder.checked) {
						checkedBytes += holder.size;
					}
				}
			}
			return checkedBytes;
		}
	
		
		/**
		 * Runs asynchronously; the dialog returns at once while the queueing continues.
		 */
		private void addSelectedToUploadList() {
			new AddToQueueTask().execute();
		}
		
	}

	
	/**
	 * Feeds the picker list from UploadItemsHolder and shows each row's thumbnail once the
	 * background queue has made it, or a placeholder and the file extension until then.
	 */
	private class UploadMediaPickerAdapter extends BaseAdapter {
		
		private class ViewHolder {
			CheckBox 						checkBox;
			TextView 						fileDate;
			TextView 						fileSize;
			TextView						fileName;
			ImageView						thumbnail;
			TextView                        thumbnail_ext;
			TextView                        thumbnail_ext_bg;
			
			/**
			 * Both text views get the same text, one drawn over the other as the extension label.
			 */
			private void setExtension(String ext) {
				thumbnail_ext.setText(ext);
				thumbnail_ext_bg.setText(ext);
			}
		}	
		
		private class WorkQueue {
			
			/**
			 * Background thread, by convention ensures to launch one thread per
			 * queue.
			 */
			private class WorkerThread extends Thread {

				/**
				 * After a timed-out media-store call, thumbnail requests for the next 10 seconds
				 * return null at once instead of risking another blocking call.
				 */
				private final long UNFREEZE_GRACE_MS = 10 * 1000;
				
				private long lastUnfreezeAction = 0;
				
				
				private Bitmap createImageThumbnail(final String filepath) {
		            if (filepath == null)
		                return null;

		            final File f = new File(filepath);
		            if (!f.exists())
		                return null;

		            // Cache files are named by content MD5, so identical images share one cached
		            // thumbnail whatever their path.
		            final String cachedFileName = SyncUtils.getThumbnailCacheFolder() + SyncUtils.computeMD5Hash(f);

		            final File cachedFile = new File(cachedFileName);
		            if (cachedFile.exists()) {
		                return BitmapFactory.decodeFile(cachedFileName);
		            }

		            Bitmap bitmap;
		            
	                BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;

                    // With inJustDecodeBounds only the dimensions are read into opts; no pixels
                    // are decoded.
                    BitmapFactory.decodeFile(filepath, opts);

                    int size  = opts.outWidth;
                    if (opts.outHeight < size)
                        size  = opts.outHeight;

                    // compute factor
                    final int THUMBSIZE = 115;
                    // Halves until the smaller side fits 115: a 1000-pixel side goes 500, 250,
                    // 125, 62, giving inSampleSize 16.
                    int factor = 1;
                    while (size > THUMBSIZE) {
                        factor *= 2;
                        size /= 2;
                    }

                    opts.inSampleSize = factor;
                    // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeFile(filepath, opts);
                    // The sampled image is scaled to a fixed 64x64 before caching, so cached PNGs
                    // always have that size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
		            
		            // A failed cache write is only printed; the fresh bitmap is still returned.
		            try {
		                FileOutputStream out = new FileOutputStream(cachedFileName);
		                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		                out.flush();
		                out.close();

		            } catch (Exception ex) {
		                ex.printStackTrace();
		            }

		            return bitmap;
				}

				
				private Bitmap createThumbnail(final String filePath) {
					
					final long startTime = new Date().getTime();
					
					LogVerbose("Creating thumbnail for: " + filePath);
					
					Bitmap ret = null;
					try {
						
						// No activity means the picker is gone, so no thumbnail is made.
						if (m_activity == null)
							return null;

						if (filePath == null)
							return null;
						
						final boolean isVideo = SyncUtils.getMimeTypeFromExtension(filePath).startsWith("video/");

						ret = getThumbnailWithAntifreeze(isVideo, filePath);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					LogVerbose("Total time spent: " + (new Date().getTime() - startTime) + " ms");
					
					return ret;
				}
				
				
				/**
				 * Runs the lookup on a fresh single-thread executor and waits at most 3000 ms.
				 * invokeAll cancels a task that has not finished in time; get() then throws
				 * CancellationException, which starts the 10-second skip window.
				 */
				private Bitmap getThumbnailWithAntifreeze( final boolean isVideo, final String filePath) {

					if (lastUnfreezeAction + UNFREEZE_GRACE_MS > new Date().getTime()) {
						Log.i("Skip a blocking call for: " + filePath);
						return null;
					}
					
					try {
						
						ExecutorService executor = Executors.newSingleThreadExecutor();
						
						List<Callable<Bitmap>> tasks = new ArrayList<Callable<Bitmap>>();
						
					    tasks.add(new Callable<Bitmap>() {
					    	
							@Override
							public Bitmap call() {
								Bitmap ret = null;
								
								Cursor c = null;
								
								try {
						            if (isVideo) {    
							            Uri uriImg = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							            String[] projection = { MediaStore.Video.Media._ID };

										// Looks up the media-store row whose DATA column equals
										// this exact path, to get the id the thumbnail API needs.
										c = m_context.getContentResolver().query(uriImg, projection, MediaStore.Video.Media.DATA + "=?",
												new String[] { filePath }, MediaStore.Video.Media._ID);
										
							            if (c != null && c.moveToFirst()) {
							            	
							            	long id = c.getLong(0);
							            	
											if (c!= null) {
												// The cursor is closed and nulled before fetching
												// the thumbnail so the finally block does not close
												// it twice.
												c.close(); c = null;
											}
											
											LogVerbose("  Found video media id: " + id);
											ret = MediaStore.Video.Thumbnails.getThumbnail(m_context.getContentResolver(), id,
										            MediaStore.Video.Thumbnails.MICRO_KIND, null);
							            }
							  
							        } else 
							        	ret = createImageThumbnail(filePath);
									
								} catch(Exception ex) {
									// do nothing
								} finally {
									if (c != null)
										c.close();
								}
								
								try {
									if (ret == null)
										LogVerbose("Cannot get a thumbnail (nothing in media store): " + filePath);
								} catch(Exception ex) {
									// do nothing
								}
								
								return ret;
							}
					      });
	 
					    List<Future<Bitmap>> futures = executor.invokeAll(tasks, 3000, TimeUnit.MILLISECONDS);
					    
					    // shutdownNow interrupts a task still running so the executor's thread can
					    // end.
					    executor.shutdownNow();
			    
					    if (futures != null && futures.size() > 0) {
					    	Future<Bitmap> result = futures.get(0);
					    	return result.get();
					    }
				    
					} catch (CancellationException e) {
						Log.e("Unfroze a blocking call for file: " + filePath);
						lastUnfreezeAction = new Date().getTime();
						
					} catch (Exception e) {
						// do nothing
					} 
							
					return null;
				}


				@Override
				public void run() {
					try {
						// Run until finished or interrupted.
						while (!m_killed) {

							String filepath = null;

							// Waits on the set until a path arrives or the queue is killed;
							// addToQueue and killQueue notify it.
							synchronized (m_queue) {
								while (m_queue.isEmpty() && !m_killed)
									m_queue.wait(); // sleep without polling

								{
									if (m_killed)
										break;

									// HashSet gives no order, so pending paths are handled in no
									// fixed order.
									filepath = m_queue.iterator().next();
									m_queue.remove(filepath);
								}
							}

							// create and post the work unit
							if (filepath != null && filepath.length() > 0) {
								try {
									Bitmap bitmap = createThumbnail(filepath);
									// A null result is still stored, so the path is marked as
									// tried and not queued again until the map is cleared.
									if (bitmap == null) {
										addToMap(filepath, null);
									}
									else {
										BitmapDrawable drawable = new BitmapDrawable(m_context.getResources(), bitmap);
										addToMap(filepath, drawable);
									}
								} catch (RuntimeException e) {
									// do nothing
								}
							}
							
						}
					} catch (InterruptedException e) {
						// Allow thread to exit
					}

					// After a kill, pending paths are dropped and the adapter's reference is
					// cleared, so the next addToBackgroundQueue starts a new queue and thread.
					clearQueue();

					m_workQueue = null;
				}

			}

			/**
			 * A set, so a path requested by several getView calls is queued only once.
			 */
			private final HashSet<String>		m_queue  = new HashSet<String>();

			/**
			 * Volatile because killQueue sets it from the UI thread while the worker reads it.
			 */
			private volatile boolean			m_killed = false;

			/**
			 * Starts the single worker thread of this queue.
			 */
			public WorkQueue() {
				super();
				new WorkerThread().start();
			}

			
			@Override
			protected void finalize() {
				Log.i("UploadMediaTask finalized work queue");
				try {
					super.finalize();
				} catch (Throwable e) {
					// do nothing
				}
			};

			
			public void addToQueue(final String filepath) {
				synchronized (m_queue) {
					// Notifies only on a new path; one worker waits, so notify wakes it.
					if (m_queue.add(filepath)) {
						m_queue.notify();
					}
				}
			}

			
			public void clearQueue() {
				synchronized (m_queue) {
					m_queue.clear();
				}
			}

			
			/**
			 * Clears pending work and wakes the worker so it sees m_killed and exits even when
			 * idle.
			 */
			public void killQueue() {
				synchronized (m_queue) {
					m_queue.clear();
					m_killed = true;
					m_queue.notify();
				}
			}
		}

		
		/**
		 * Set to true while the list scrolls; then getView cancels pending thumbnail work instead
		 * of adding to it.
		 */
		private UploadItemsHolder				m_uploadItems   		= null;
		private boolean							m_busy					= false;
		
		
		final Drawable							m_defaultThumb			= new BitmapDrawable(m_context.getResources(), m_defaultThumbBmp);
		/**
		 * Maps path to thumbnail, or to null when making it failed; guarded by its own monitor in
		 * addToMap.
		 */
		final HashMap<String, Drawable>			m_drawablesMap  		= new HashMap<String, Drawable>();
		
		private WorkQueue						m_workQueue     		= null;
	
		
		public UploadMediaPickerAdapter(final UploadItemsHolder items) {
			m_uploadItems = items;
		}

		
		/**
		 * Creates the queue and its thread lazily, on the first thumbnail request or after an
		 * earlier queue was killed.
		 */
		private void addToBackgroundQueue(final String filepath) {
			
			if (m_workQueue == null)
				m_workQueue = new WorkQueue();
			
			m_workQueue.addToQueue(filepath);
		}

		
	    private void addToMap(final String filepath, final Drawable result) {
	    	
	    	synchronized (m_drawablesMap) {
		    	// A size cap: when more than 40 entries exist the whole map is dropped, so it
		    	// holds at most 41 entries and older thumbnails get rebuilt on demand.
		    	if (m_drawablesMap.size() > 40) {
		    		m_drawablesMap.clear();
		    	}	    	
		    	m_drawablesMap.put(filepath, result);
	    	}
	        
	        // Only a real thumbnail redraws the list; the redraw must be posted to the UI thread
	        // because this runs on the worker.
	        if (result != null && m_activity != null) {
	            m_activity.runOnUiThread(new Runnable() {
	                public void run() {
	                    notifyDataSetChanged();
	                }
	            });
	        } 
	    }
	    
		
	    private void setThumbnailDrawable(final ViewHolder holder, final String filepath) {

			Drawable myDrawable = m_drawablesMap.get(filepath);
			if (myDrawable == null) {
				//no image for this one, so either trigger the creation (if not busy) or indicate that its pending (default image)
				if (m_busy) {
					// While scrolling, all pending requests are dropped; the scroll listener's
					// notifyDataSetChanged on idle re-requests only the rows then visible.
					clearBackgroundQueue();
				} else if (!m_drawablesMap.containsKey(filepath)) {
					addToBackgroundQueue(filepath);
				}
			}
			
			Drawable currentDrawable = holder.thumbnail.getDrawable();
			if (myDrawable == null) {
				// The current drawable is compared first so an unchanged image is not set again on
				// every redraw.
				if (!m_defaultThumb.equals(currentDrawable)) {
					holder.thumbnail.setImageDrawable(m_defaultThumb);
				}
				
				holder.setExtension(SyncUtils.extractFileExtension(filepath));
				
			} else {
				if (!myDrawable.equals(currentDrawable)) {
					holder.thumbnail.setImageDrawable(myDrawable);
				}
				
				holder.setExtension("");
			}
	    }	
		
	    
		private void clearBackgroundQueue() {
			if (m_workQueue != null)
				m_workQueue.clearQueue();
		}

		
		private void killQueue() {
			if (m_workQueue != null)
				m_workQueue.killQueue();
		}
		
		
		@Override
		public int getCount() {
			return m_uploadItems == null ? 0 : m_uploadItems.getCount();
		}

		
		@Override
		public Object getItem(int position) {
			// The position itself is the item; rows are looked up through
			// m_uploadItems.findByPosition.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is inflated.
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.new_sync_picturelist_item, null);

				holder = new ViewHolder();
				holder.fileName = (TextView) convertView.findViewById(R.id.title);
				holder.fileDate = (TextView) convertView.findViewById(R.id.desc1);
				holder.fileSize = (TextView) convertView.findViewById(R.id.desc2);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.thumbnailCheckBox);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.thumbnail_ext = (TextView)convertView.findViewById(R.id.thumbnail_ext);
				holder.thumbnail_ext_bg = (TextView)convertView.findViewById(R.id.thumbnail_ext_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final UploadItemsHolder.UploadItemHolder realHolder = m_uploadItems.findByPosition(position);

			holder.fileName.setText( realHolder.name );
			
			final String date = SyncUtils.formatLastModified(realHolder.timestamp);
			holder.fileDate.setText( date );
			holder.fileSize.setText( SyncUtils.formatSize(""+realHolder.size) );
			holder.checkBox.setChecked(realHolder.checked);
			
			setThumbnailDrawable(holder, realHolder.filepath);

			return convertView;
		}
	
	}

	
	@Override
	protected Boolean doInBackground(final Void... params) {
		
		// Both validators run over each root; the set keeps one entry per path, and only paths
		// both validators reject are left out.
		HashSet<String> foundFiles = new HashSet<String>(); // it must be set of unique files		
		
		IValidFile validateVideoFiles = new IValidFile(){
			public boolean validateFile(String filepath) {
				return !excludeFromUpload(m_context, filepath, "video/");
			}};

		IValidFile validateImageFiles = new IValidFile(){
			public boolean validateFile(String filepath) {
				return !excludeFromUpload(m_context, filepath, "image/");
			}};

		String primaryStorageRoot = SyncUtils.getExternalStorageRoot();
		addMediaFileRecursively(foundFiles, new File(primaryStorageRoot), validateVideoFiles);
		addMediaFileRecursively(foundFiles, new File(primaryStorageRoot), validateImageFiles);

		for( String mnt : SyncUtils.getMountedStorageList()) {
			addMediaFileRecursively( foundFiles, new File(mnt), validateVideoFiles );
			addMediaFileRecursively( foundFiles, new File(mnt), validateImageFiles );
		}
		
		// Each file's time and size are read once here, and the list is sorted newest first before
		// the dialog is built.
		if(foundFiles.size() > 0) {
			for( String filepath : foundFiles ) {
				File f = new File(filepath);
				m_itemsHolder.putItem(filepath, f.lastModified(), f.length());
			}

			m_itemsHolder.sort();
			
			return true;
		}

		return false;
	}

	
	@Override
	protected void onPostExecute(final Boolean hasImages) {
		// With no registered activity neither the dialog nor the toast is shown; only the progress
		// dialog is dismissed.
		if (m_activity != null) {
			if (hasImages) {
				final View ll = m_inflater.inflate(R.layout.new_sync_picturelist, null);
				final TextView tv = (TextView) ll.findViewById(R.id.myCaption);
				
			    final UploadMediaPickerAdapter adapter = new UploadMediaPickerAdapter(m_itemsHolder);
				final AlertDialog dlg = new AlertDialog.Builder(m_activity)
						.setTitle(R.string.sync_dlg_title_confirm_upload)
						.setView(ll)
						.setNeutralButton(R.string.sync_upload_btn_toggle, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								// Every way out of the dialog kills the thumbnail queue so its
								// worker thread ends.
								adapter.killQueue();
								m_itemsHolder.addSelectedToUploadList();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								adapter.killQueue();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								adapter.killQueue();
							}
						}).create();
				
			    final ListView listView = (ListView) ll.findViewById(R.id.ListView01);
			    listView.setEmptyView(ll.findViewById(R.id.ListViewEmpty));
			    // A row tap flips that item, then refreshes the counts, the OK button state and
			    // the checkbox drawing.
			    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						m_itemsHolder.toggle(position);
						updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
				});
			    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			            // Idle clears the busy flag and redraws, which queues thumbnails for the
			            // rows now on screen.
			            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			                adapter.m_busy = false;
			                adapter.notifyDataSetChanged();
			            } else {
			                adapter.m_busy = true;
			            }
			        }

			        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {}
				});
			    listView.setAdapter(adapter);
				listView.setClickable(true);
				
				updateText(tv, null);
	
				dlg.show();
				// getButton returns the button only after show(), so the handler is set here; a
				// listener set on the button itself does not close the dialog.
				dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_itemsHolder.toggle();
						updateText(tv, dlg.getButton(DialogInterface.BUTTON_POSITIVE));
						adapter.notifyDataSetChanged();
					}
				});
				
			} else
				WebrootToast.showLongToast(m_context, R.string.sync_toast_no_media_files_found, 1);

		}
		
		// The searching dialog is dismissed in every case; a failure here, such as the window
		// being gone, is ignored.
		try {
			m_dialog.dismiss();
		} catch(Exception ignored) { }
	}

	
	// Verbose logging is disabled.
	private static void LogVerbose(final String logText) {
	}

}
