/*
 * Runs a background daemon thread that works through a file transfer queue owned by
 * SyncFileTransferQueue, one item at a time, and shows progress in the status bar. Callers use
 * nudge, which posts a message to a Handler created in run on this thread's Looper. If no Handler
 * exists yet, nudge schedules a quick restart worker instead. Each message drains the queue: it
 * checks connectivity, including a WiFi-only preference, transfers each item with a
 * ProgressTracker as its progress callback, retries failures, and posts completion notices.
 * AlarmHandler reacts to connectivity changes by scheduling restart workers and posting or
 * clearing a "suspended" notice. The static Handler and the static suspend-notification reference
 * are shared by every instance.
 */
package com.obdator.security.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootNotificationManager;
import com.obdator.security.workers.WorkerScheduler;

import java.util.Date;

class TransferQueueThread extends Thread {
	
	/**
	 * Transfer status codes returned by an item's transfer. The queue loop tests only for
	 * TRANSFER_ERROR_FAILURE, so any other value, including TRANSFER_ERROR_ALREADY_EXISTS, counts
	 * as a completed item.
	 */
	protected static final int TRANSFER_ERROR_SUCCESS = 0;
	protected static final int TRANSFER_ERROR_ALREADY_EXISTS = 1;
	protected static final int TRANSFER_ERROR_FAILURE = -1;	
	
	/**
	 * One fixed ID for the progress notification, so each repost replaces the same status-bar
	 * entry and one cancel removes it.
	 */
	private static final int BACKUP_PROGRESS_NOTIFICATION_ID = 2000;
    /**
     * Reference of the last completion or "suspended" notification, or -1 if none has been posted.
     * ProgressTracker and AlarmHandler both overwrite it, and both clear it before a new run or on
     * reconnect.
     */
    private static int m_suspendNotificationRef = -1;	
	
	final SyncFileTransferQueue m_owner;
	final Class<?> m_notifyClass;
	final AlarmHandler m_alarmHandler;
	private final Context m_context;
	/**
	 * Set in run on this thread's Looper, and null until then. Because it is static, the last
	 * instance to run owns it.
	 */
	private static Handler m_handler; 
    /**
     * The item currently being transferred, and null between transfers.
     * ProgressTracker.getCanceled reads it so a running transfer can poll for cancellation through
     * its callback.
     */
    private TransferQueueItem m_currentCancelableItem = null;
	
	/**
	 * Created on the first transfer by startProgressTracker. Until then the public progress
	 * getters return 0 or an empty string.
	 */
	private ProgressTracker m_progressTracker = null;
	
	/**
	 * Finds the platform's notification text colours. It builds a throwaway notification whose
	 * title and text are marker strings, inflates its content view, and reads the default colours
	 * of the TextViews that show those markers.
	 */
	private static class NotificationTextColorDetector
	{
		// Singleton-esque implementation
		private static NotificationTextColorDetector m_singleton ;
		private final Context mContext;
		/**
		 * Both markers must begin with "SearchFor", because recurseGroup matches on that prefix
		 * before it decides which colour it has found.
		 */
		private final String TEXT_SEARCH_TITLE = "SearchForTitle";
		private final String TEXT_SEARCH_TEXT = "SearchForText";
		
		private Integer mNotifyTitleColor = null;
		private Integer mNotifyTextColor = null;
		
		private NotificationTextColorDetector(Context context)
		{
			mContext = context;
			refreshTextColor();
		}
		
		static NotificationTextColorDetector instance(Context context)
		{
			// The check is not synchronized, and any Context passed after the first creation is
			// ignored.
			if( m_singleton == null )
				m_singleton = new NotificationTextColorDetector(context);
			
			return m_singleton;
		}
		
		/**
		 * Walks the view tree depth first. A TextView showing TEXT_SEARCH_TEXT supplies the text
		 * colour, and any other "SearchFor" text supplies the title colour. It returns true as
		 * soon as both colours are set, and false when the WindowManager is missing or the tree
		 * runs out.
		 */
		private boolean recurseGroup( ViewGroup gp ) {
			String strTag;
			
			int count = gp.getChildCount();
			for ( int idx = 0; idx < count; idx++ ) {
				if ( gp.getChildAt(idx) instanceof TextView ) {
					TextView textView = (TextView) gp.getChildAt(idx);
					strTag = textView.getText().toString();

					if ( strTag.startsWith("SearchFor") ) {
						DisplayMetrics dm = new DisplayMetrics();
						WindowManager mgr = (WindowManager)mContext.getSystemService( Context.WINDOW_SERVICE );
						if( mgr == null)
							return false;

						Display d = mgr.getDefaultDisplay();
						
						d.getMetrics( dm );
						
						if( TEXT_SEARCH_TEXT.equals(strTag) )
						{
							mNotifyTextColor = textView.getTextColors().getDefaultColor();
						}
						else
						{
							mNotifyTitleColor = textView.getTextColors().getDefaultColor();
						}
						
						// The colours are never cleared. After one full detection, a later pass
						// can return true after matching only the first marker.
						if( mNotifyTitleColor != null && mNotifyTextColor != null )
							return true;
					}
				} else if (gp.getChildAt(idx) instanceof ViewGroup) {  // Recursive call
					if( recurseGroup((ViewGroup)gp.getChildAt(idx)) )
						return true;
				}
			}
			return false;
		}
		
		/**
		 * @return Integer representing the notification title color or null if not found
		 */
		public Integer getTitleColor()
		{
			return mNotifyTitleColor;
		}
		
		/**
		 * Try to guess the color of the notification title and text
		 * @return this detector
		 */
		public NotificationTextColorDetector refreshTextColor()
		{
			try {
				// On Android O and later a notification needs a channel, so the channel is created
				// before the builder uses its id.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
							new NotificationChannel("com.obdator.av", mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
				Notification notification =
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(mContext, "com.obdator.av") : new Notification.Builder(mContext))
						.setContentTitle(TEXT_SEARCH_TITLE)
						.setContentText(TEXT_SEARCH_TEXT).build();
	
				LinearLayout group = new LinearLayout(mContext);
	
				// Any failure from here on, including a null content view, is swallowed by the
				// catch below, and the colours keep their previous values, null at first.
				ViewGroup localView = (ViewGroup) notification.contentView.apply(mContext, group);
				recurseGroup( localView );
				// Detaches the inflated views from the temporary parent once the colours have been
				// read.
				group.removeAllViews();
			}
			catch( Exception e )
			{
				// Just return, no error handling
			}
			
			return this;
		}
	}

    /**
     * The progress callback handed to each item's transfer. It keeps the latest byte counts and
     * reports them to the owner's delegate. It also keeps one ongoing notification that shows how
     * many queue items are running.
     */
    private class ProgressTracker implements SyncUtils.FileProgressCallBack
    {
    	/**
    	 * Nine seconds. isStale forces a delegate report at least this often even when the
    	 * percentage has not changed.
    	 */
    	private static final long m_progressRefreshInterval = 9 * 1000;
    	
		private int getNotificationId()
		{
			return BACKUP_PROGRESS_NOTIFICATION_ID;
		}
    	    	
    	/* Attributes for status bar progress notification*/
    	Notification m_notification = null;
    	/**
    	 * Starts at -1 so the first showProgress call normally sees a changed count and posts the
    	 * notification.
    	 */
    	private int m_runningCount = -1;
    	private int m_runningPercent = 0;
    	/**
    	 * Decremented on each repost. After ten reposts, colour detection is no longer retried.
    	 */
    	private int m_retryFetchColor = 10;	// Colors take a while to come online, so give this a few times before quitting
    	/**
    	 * -1 makes the first reportProgress call count as a change, because getProgress returns 0
    	 * or more for non-negative byte counts.
    	 */
    	private long m_savedProgress = -1;
    	private long m_current = 0;
    	private long m_maximum = 0;
    	private long m_progressRefreshTime = 0;
    	
    	/**
    	 * initProgress builds and posts the notification. reset then calls showProgress again, but
    	 * it reposts only if the running count has changed in between.
    	 */
    	public ProgressTracker()
    	{
    		initProgress();
    		reset();
    	}
    	
        /**
         * A failure to cancel is ignored, because callers use this only as cleanup.
         */
        private void cancelSyncNotification()
        {
            try
            {
                NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(getNotificationId());
            }
            catch( Exception e )
            {
                
            }
        }

		//      Initialize progressbar in the status bar
	    private void initProgress()
	    {
	    	// The notification is built once per tracker, and later calls do nothing.
	    	if( m_notification == null )
	    	{
		        // Create Notification
		        m_notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(m_context, "com.obdator.av") : new Notification.Builder(m_context))
		                .setSmallIcon(R.drawable.icon_info)
		                .setTicker(m_context.getString(R.string.sync_synchronizing_notification))
		                .setWhen(System.currentTimeMillis())
		                .build();
		        // The ongoing flag keeps the user from swiping the notification away, and
		        // only-alert-once stops reposts from alerting again.
		        m_notification.flags |= Notification.FLAG_ONGOING_EVENT;
		        m_notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		        
		        // The custom layout replaces the content view that the builder produced.
		        m_notification.contentView = new RemoteViews(m_context.getPackageName(), R.layout.sync_transfer_notification);
		        m_notification.contentView.setImageViewResource(R.id.syncProgressImage, R.drawable.icon_info);
	
		        // This may be null if detection failed. The platform's default text colour then
		        // stays in place.
		        Integer color = NotificationTextColorDetector.instance(m_context).getTitleColor();
		        if( color != null )
		        	m_notification.contentView.setTextColor(R.id.syncProgressText, color);
				
			    // open the notify class when the notification is tapped
		        Intent intent = new Intent( m_context, m_notifyClass);                         
	
		        // Request code 0 with an immutable flag, so every tap opens the notify class with
		        // this plain intent.
		        PendingIntent contentIntent = PendingIntent.getActivity( m_context, 0, intent, PendingIntent.FLAG_IMMUTABLE);                        
		        m_notification.contentIntent = contentIntent;    
		        showProgress( 0 );
	    	}
	    }
	    
	    /**
	     * Returns true at most once per refresh interval and records the time as a side effect.
	     * After reset sets the time to 0, the next call is always true, because 0 + 9000 is below
	     * any current epoch time.
	     */
	    private boolean isStale()
	    {
	    	Date dateVal = new Date();
	    	long timeVal = dateVal.getTime();
	    	// Don't update the display several times per second if the user is messing with the progress.
	    	if( m_progressRefreshTime + m_progressRefreshInterval < timeVal )
	    	{
	    		m_progressRefreshTime = timeVal;
	    		return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Called before every item transfer. It clears any completion or suspended notice left by
	     * an earlier run, then zeroes the counters.
	     */
	    private void resetNotification()
	    {
	        if( m_suspendNotificationRef != -1 )
	        	WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
	    	reset();
	    }
	    
	    /**
	     * Posts the completion notice. With zero errors the detail text is empty. With a positive
	     * count, the count is formatted into the failure text. A negative count posts nothing. The
	     * returned reference is kept so the next run can clear it.
	     */
	    private void sendEndQueueNotifications( int errorCount ) 
	    {
    		if( errorCount == 0 )
    		{
				// send notification
				m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, 
						m_context.getString(R.string.sync_complete_notification), 
						"",
						new Intent(m_context, m_notifyClass));
	        }
	        else if( errorCount > 0 )
	        {
				// send notification
				m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, 
						m_context.getString(R.string.sync_complete_notification), 
						String.format(m_context.getString(R.string.sync_complete_notification_failure_info), errorCount),
						new Intent(m_context, m_notifyClass));
	        }
	    }
	    
	    /**
	     * Reposts only when the owner's running count differs from the last one shown. The
	     * percentage is only recorded. For example, counts 3 then 3 post nothing, while 3 then 2
	     * update the text and repost.
	     */
	    private void showProgress( int percent )
	    {
	    	if (m_notification == null) { return; }
	    	
	    	/* Update the notification only when the running count changed */
	    	int count = m_owner.getRunningCount(); 
	    	if( m_runningCount != count )
	    	{
	    		m_runningCount = count;
	    		m_runningPercent = percent;
	    		
                m_notification.contentView.setTextViewText(R.id.syncProgressText, 
                		m_context.getString(R.string.sync_items_in_processing_queue, count));
                
                // See m_retryFetchColor comment
            	if( m_retryFetchColor > 0 )
            	{
            		m_retryFetchColor--;
            		
            		Integer color = NotificationTextColorDetector.instance(m_context).refreshTextColor().getTitleColor();
            		if( color != null )
            			m_notification.contentView.setTextColor(R.id.syncProgressText, color);
            	}
	    	
		    	// If posting fails, the notification is cancelled rather than left half-updated.
		    	try
		    	{
		            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		            notificationManager.notify(getNotificationId(), m_notification);
		    	}
		    	catch( Exception e )
		    	{
		    		cancelSyncNotification();
		    	}
	    	}
	    }
        
	    /**
	     * Asks for a repost only when the recorded percentage is strictly between 0 and 100.
	     * showProgress still needs a changed running count before it posts.
	     */
	    private void updateProgress()
	    {
	    	if( m_runningPercent > 0 && m_runningPercent < 100 )
	    	{
	    		showProgress(m_runningPercent);
	    	}
	    }

	    /**
	     * Lets a transfer poll its own cancellation through the callback. It returns false between
	     * transfers.
	     */
	    public boolean getCanceled()
	    {
	    	if( m_currentCancelableItem != null )
	    		return m_currentCancelableItem.getCanceled();
	    	
	    	return false;
	    }
	        
	    /**
	     * Integer percentage, with any started transfer raised to at least 1. For example, 5 of
	     * 1000 bytes gives 500/1000 = 0, which is raised to 1, and 999 of 1000 gives 99.
	     */
	    public int getProgress()
	    {
	    	if( m_current == 0 || m_maximum == 0 )
	    		return 0;
	    	else
	    	{
	    		int val = (int)((m_current * 100) / m_maximum);
	    		// Minimum 1 percent, for the throbber to start.
	    		if( val < 1 )
	    			val = 1;
	    		// That's all folks
	    		return val;
	    	}
	    }

	    /**
	     * Returns a string representing the current number of bytes done
	     * and the total bytes, in the best unit for the total
	     */
	    public String getProgressAsString()
	    {
	    	// Both counts are divided by the size of the unit chosen for the maximum, and the
	    	// division truncates. With a unit size of 1048576, 1572864 of 5242880 bytes prints as
	    	// "1/5" followed by the unit name.
	    	String output;
	    	if( m_maximum == 0 )
	    	{
		    	output = m_context.getString(R.string.loading);
	    	}
	    	else
	    	{
	    		// Get the best units
				String max_units = SyncUtils.getBestUnitForBytes(m_maximum);
				
				// Convert bytes into units
				int units1 = SyncUtils.getSizeOfUnit(max_units);
				long absolute_completed 	= m_current / (long) units1;
				long absolute_maximum 		= m_maximum / (long) units1;
				
				// Build completed string
		    	output = absolute_completed + "/" + absolute_maximum + " " + max_units;
	    	}
	    	
	    	return output;
	    }
	    
	    /**
	     * Records the counts, then reports to the owner's delegate when the percentage changes or
	     * the refresh interval has passed. The notification path runs only at percentages ending
	     * in 1 (1, 11, 21 … 91). It returns whatever the delegate report returned, or false if
	     * nothing was reported.
	     */
	    public boolean reportProgress( long current, long max )
	    {
	    	boolean updated = false;
	    	
	    	m_current = current;
	    	m_maximum = max;
	    	
	    	int progress = getProgress();
	    	if( m_savedProgress != progress || isStale() )
	    	{
	    		m_savedProgress = progress;
	    		updated = m_owner.reportProgressToDelegate();
	    		
	    		int percentComplete = progress;
	    		if( percentComplete % 10 == 1 )
	    		{
	    			showProgress( percentComplete );
	    		}
			}

	    	return updated;
	    }
	    
	    /**
	     * Zeroing the refresh time and setting saved progress to -1 make the next reportProgress
	     * count as both changed and stale.
	     */
	    public void reset()
	    {
	    	m_progressRefreshTime = 0;
	    	m_savedProgress = -1;
	    	m_current = 0;
	    	m_maximum = 0;
	    	showProgress( 0 );
	    }
    }
    
    /**
     * A daemon thread, so it does not keep the process's JVM alive. Minimum priority keeps
     * transfers from competing with foreground work.
     */
    public TransferQueueThread (Context context, SyncFileTransferQueue owner, Class<?> notifyClass, final String m_actionName)
    {
    	super("TransferQueueThread");
    	this.m_context = context;
    	m_owner = owner;
    	m_notifyClass = notifyClass;
    	m_alarmHandler = new AlarmHandler(context, m_notifyClass, m_actionName);
    	
    	setDaemon(true);
    	
    	// Run in the background at minimum priority
    	setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * This and the wrappers below forward to the tracker only if it exists.
     */
    private void cancelSyncNotification() {
    	if( m_progressTracker != null )
    		m_progressTracker.cancelSyncNotification();
	}

	/**
	 * Returns true whenever the WiFi-only preference is off. When it is on, it returns true only
	 * if the WiFi network info reports a connection, and false when the connectivity service is
	 * unavailable.
	 */
	private boolean checkWiFi(final Context context) {
    	// If they want to connect to wifi only, and there is no wifi, then return not online
    	if( AppPreferences.getBooleanPreference(context, "PREF_SYNC_SETTINGS_WIFIONLY") == true ) {
    		boolean wifiConnected = false;
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if( cm != null )
			{
		        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        wifiConnected = info != null && info.isConnected();
			}
			
			Log.v(wifiConnected ? "WiFi is connected" : "WiFi is not connected");
			
			return wifiConnected;
    	}
		
		return true;
	}
    
    /**
     * Online means the WiFi-only rule passes and the active network reports a connection. No
     * active network means offline.
     */
    private boolean isOnline()
    {
    	boolean online = false;
    	
    	// If they want to connect to wifi only, and there is no wifi, then return not online
    	if( !checkWiFi(m_context) )
    		online = false;
    	else
    	{
			ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if( cm != null )
			{
		        NetworkInfo info = cm.getActiveNetworkInfo();
		        if(info != null)
		        {
		            online = info.isConnected();
		        }
			}
    	}
        
        Log.v("SyncFileTransfer " + (online ? "Online" : "Offline"));
        
        return online;
    }

	private void sendEndQueueNotifications( int errorCount ) 
	{
    	if( m_progressTracker != null )
    		m_progressTracker.sendEndQueueNotifications(errorCount);
	}

	/**
	 * Runs before every item transfer, so each item starts from zeroed counters and any earlier
	 * completion or suspended notice is cleared.
	 */
	private void startProgressTracker() {
    	if( m_progressTracker == null )
    		m_progressTracker = new ProgressTracker();

    	m_progressTracker.resetNotification();
    }

    public int getProgress()
    {
    	if( m_progressTracker == null )
    		return 0;
    	else
    		return m_progressTracker.getProgress();
    }

    public String getProgressAsString()
    {    	
    	if( m_progressTracker == null )
    		return "";
    	else
    		return m_progressTracker.getProgressAsString();
    }
        
    /**
     * Can be called from any thread. Each message triggers one full drain of the queue. Before run
     * has created the Handler, a quick restart worker is scheduled instead.
     */
    public void nudge() {
    	if (m_handler == null) {
    		// Must be waiting for network connectivity...
    		Log.w("Still no handler available to handle SyncFileTransferQueue... will set alarm...");
			m_alarmHandler.setMessageProcessingAlarm(true);
    	} else {
    		m_handler.sendMessage(m_handler.obtainMessage());
    	}
    }
    
    public void run() {
        // The Looper must be prepared before the Handler is created so the Handler binds to this
        // thread. Looper.loop then blocks for the life of the thread, handling one message at a
        // time.
        Looper.prepare();
        
        // Messages are handled one after another on this thread. A nudge that arrives during a
        // drain queues another full pass.
        m_handler = new Handler() {
        	public void handleMessage(Message msg) {
        		int errorCount = 0;
        		
        		try {
        			// loop over items and transfer them as long as we have something in the queue to do.
        			// Return early if there is component that is not operational (i.e. no connectivity) and set a wakeup alarm to
        			// re-run this method in a little bit.
        			
        			TransferQueueItem currentTransferQueueItem = m_owner.getQueuedItem();
					// Going offline returns at once and leaves the item in the queue. The restart
					// worker scheduled by setNetworkConnectivity resumes the work, and the finally
					// block still removes the progress notification.
					while ( currentTransferQueueItem != null ) {
						Log.d("Processing: items left in SyncTransferQueue: " + m_owner.getRunningCount());
						
						boolean retrieveNextItem = true;	// assumed if we errored out (e.g. no net) or it was a success, we are done with item
						
						if( !isOnline() ) {
							// Suspend Sync File Transfer
							Log.d("SyncFileTransfer Offline - set alarm");
							m_alarmHandler.setNetworkConnectivity(false);
							
							// no reason to process any more
							return;
						}
						
						m_alarmHandler.setNetworkConnectivity(true);

						// Items already being processed or already cancelled are not transferred.
						if( !currentTransferQueueItem.getProcessing() && !currentTransferQueueItem.getCanceled() ) {
							currentTransferQueueItem.setProcessing(true);
							
							startProgressTracker();
							Log.v("SyncTransferQueue starting item transfer...");
							
	            			// transfer the item
							m_currentCancelableItem = currentTransferQueueItem;
							int transferStatus = currentTransferQueueItem.transfer(m_progressTracker);
							m_currentCancelableItem = null;
							
							// Both success and already-exists land here.
							if( transferStatus != TRANSFER_ERROR_FAILURE ) {
								Log.d("SyncTransferQueue item transfer - Success");
								
								// item was successfully processed
	            				currentTransferQueueItem.setProcessed(true);
	            				
	            				// We were successful, so reset the suspend interval
	            				m_alarmHandler.resetAlarmInterval();
	            				m_owner.reportProgressToDelegate();
	            				
	            				// Kick the async background persist-to-backing-store method
	            				m_owner.saveListLater();
	            				Log.v("SyncTransferQueue item transfer - Sent signal to persist...");
							}
	            			else if( transferStatus == TRANSFER_ERROR_FAILURE )
	            			{
	            				Log.e("SyncTransferQueue item transfer - Failure");
	            				
	            				// Sleep for a bit before deciding how to handle the failure
			                	if( !currentTransferQueueItem.getCanceled() )
			                	{
		            				try {
		            					Log.v("SyncTransferQueue sleep...");
		            					Thread.sleep(30 * 1000);
		            				} catch (InterruptedException e) {}
		            				Log.v("SyncTransferQueue awake...");
			                	}
		            				
	            				// A cancelled item is marked processed without an error, so it is
	            				// not retried.
	            				if( currentTransferQueueItem.getCanceled() )
	            				{
		            				// item was cancelled
		            				currentTransferQueueItem.setProcessed( true );
		            				currentTransferQueueItem.setError( false );

		            				// report the change
		            				m_owner.reportProgressToDelegate();
		                			
		                			// Kick the async background persist-to-backing-store method
		                			m_owner.saveListLater();
	            				}
		            			else if( !isOnline() )
		            			{
		            				Log.v("Suspend Sync File Transfer Queue.  Connectivity problems...");
		            				m_alarmHandler.setNetworkConnectivity(false);
		            				
		            				currentTransferQueueItem.setProcessed( false );
		            				currentTransferQueueItem.setError( false );
		            				currentTransferQueueItem.setProcessing( false );
		            				
		            				// no reason to process any more
		            				return;
		            			}
		            			else  // there is network connectivity
		            			{
		            				// Three attempts in total. With retry counts 0 and 1, a
		            				// failure raises the count and keeps the same item as current.
		            				// At count 2 the next failure marks the item processed with an
		            				// error and adds to errorCount.
		            				if( currentTransferQueueItem.getRetryCount() < 2 )
		        					{
		            					// Retry item
		            					currentTransferQueueItem.setProcessed( false );
		            					currentTransferQueueItem.setError( false );
		            					currentTransferQueueItem.setProcessing( false );
            						
		            					currentTransferQueueItem.setRetryCount(currentTransferQueueItem.getRetryCount() + 1);
            						
			            				m_owner.reportProgressToDelegate();
			            				
			                			// it will be retried later, don't go to next item
			        					retrieveNextItem = false;
		        					}
	        						else
        							{
	        							// item was not successfully processed
	        							currentTransferQueueItem.setProcessed( true );
	        							currentTransferQueueItem.setError( true );
	        							
	        							errorCount++;
        							}
		            			}
	            			}
	                		
	            			Log.v("SyncTransferQueue item transfer - Reporting to UI...");
	                        
	                        // report current transfer
	            			m_owner.reportProgressToDelegate();
	            			// Processing is cleared after every attempt, so a retried item passes
	            			// the check at the top of the loop again.
	            			currentTransferQueueItem.setProcessing(false);

		        			// get the next queued item
	            			if( retrieveNextItem )
	            			{
	            				Log.v("SyncTransferQueue item transfer - Retrieving next item...");
								currentTransferQueueItem = 	m_owner.getQueuedItem();
	            			}
							
							// The end of the queue posts the completion notice, with the error
							// count for this drain only.
							if( currentTransferQueueItem == null ) {
								// end queue processing
		        				sendEndQueueNotifications( errorCount );
							}
						}
					}
				}
        		finally
        		{
	        		// Removes the ongoing progress notification on every exit, including the
	        		// offline returns and any exception.
	        		cancelSyncNotification();
        		}
        	}
        };                

        Looper.loop();
    }

	public void updateProgress() {
		if( m_progressTracker != null )
			m_progressTracker.updateProgress();
	}

	/**
	 * Tracks the last known connectivity state and acts only when it changes. Going offline
	 * schedules a restart worker and posts a "suspended" notice, and coming back online clears
	 * that notice.
	 */
	private static class AlarmHandler
	{
		private final Context m_context;
		private boolean m_networkConnectivity = true;
		private int m_alarmInterval = 0;
		
		final Class<?> m_notifyClass;
		
		public AlarmHandler( Context context, final Class<?> notifyClass, final String actionName )
		{
			m_context = context;
			m_notifyClass = notifyClass;
		}
		
		/**
		 * Called after an operation is successful.  Resets the alarm interval.
		 */
		private void resetAlarmInterval()
		{
			m_alarmInterval = 0;
		}
		
		/**
		 * nudge passes true and gets the quick restart worker. Going offline passes false and gets
		 * the scheduled restart worker.
		 */
		private void setMessageProcessingAlarm(boolean useRestartDelay) {
			if(useRestartDelay) {
				WorkerScheduler.quickSyncRestartWorker();
			} else {
				WorkerScheduler.scheduleSyncRestartWorker();
			}

			Log.d("Set alarm to retry SyncFileTransfer Queue: ");
		}
		
		/**
		 * Synchronized so the check and update of the state happen as one step. The state starts
		 * as true, so the first offline report always schedules the restart worker and posts the
		 * notice. That notice's reference replaces any completion reference held before.
		 */
		private synchronized void setNetworkConnectivity( boolean networkConnectivity )
		{
			if( networkConnectivity != m_networkConnectivity )
			{
				if( networkConnectivity == true )
				{
					// Clear the "suspended" notification
			        if( m_suspendNotificationRef != -1 )
	        			WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
				}
				else
				{
			        setMessageProcessingAlarm(false);
			        
					// send notification
					m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, 
							m_context.getString(R.string.sync_transfer_suspended_notification), 
							m_context.getString(R.string.sync_transfer_suspended_notification_info), 
							new Intent(m_context, m_notifyClass));
				}
				
				m_networkConnectivity = networkConnectivity;
			}
		}
	}
}
