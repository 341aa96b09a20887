/*
 * Bundles several queued portal messages into one post and routes the answers back to them. The
 * constructor copies each message's post object, tags it with its API name under "function", and
 * appends it in order. Messages without a post object are skipped. processResponseArray pairs
 * response i with the i-th posted message, and resetBatch hands every message back for retry.
 */
package com.obdator.security;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MobilePortalBatchMessage extends MobilePortalMessage
{
	private static final String TAG = "com.obdator.security:SecurityApp";
	/**
	 * The caller's own list, not a copy; resetBatch empties it.
	 */
	private final ArrayList<MobilePortalMessage> m_messages;	
	private final JSONArray m_postArray;
	/**
	 * Parallel to m_postArray, so index i pairs a request with its response. Shorter than
	 * m_messages whenever items were skipped.
	 */
	private final ArrayList<MobilePortalMessage> m_postedMessages;
	
	private final static long WAKELOCK_TIMEOUT = 30 * 1000;
 	
	public MobilePortalBatchMessage( Context context, ArrayList<MobilePortalMessage> messages )
	{
		super(context, MOBILE_PORTAL_SEND_BATCH_MSG, null);
		
		m_postArray = new JSONArray();
		m_postedMessages = new ArrayList<MobilePortalMessage>();
		
		m_messages = messages;
		
		if (messages != null)
		{
			for(MobilePortalMessage msg : messages )
			{
				try
				{
					JSONObject msgObj = msg.getPostObj();
					if (msgObj != null)
					{
						// Re-parsing copies the object, so adding "function" leaves the message's
						// own post object unchanged.
						JSONObject obj = new JSONObject(msgObj.toString()); //make copy
						obj.put("function", msg.getApi());
						m_postArray.put(obj);
						m_postedMessages.add(msg);
					}
					else
						Log.w(TAG, "Skipping object...");
				}
				catch (JSONException e)
				{
					Log.e(TAG, "MobilePortalBatchMessage - JSONException: " + e.getMessage() );
				}
			}
		}
		
		// The logged count is the input size and includes skipped messages.
		Log.d(TAG, String.format("New batch message ready for sending: %d", messages != null ? messages.size() : 0) );
	}
	
	
	@Override
	public synchronized boolean validate()
	{
		return true;
	}	
	
	@Override
	public synchronized String getPayload()
	{
		//return our post value
		if (m_postArray != null)
			return m_postArray.toString();
		else
			return null;
	}		
	
	/**
	 * Each response is parsed and gets the portal result code, or -1 if parsing yields nothing.
	 * The listener is called for each item, and nonzero codes are logged. An exception, such as
	 * more responses than posted messages, skips that item only. Without a wake lock nothing is
	 * processed. Always returns 0.
	 */
	public synchronized int processResponseArray(Context context, JSONArray array, MobilePortalMessageQueue.MobilePortalResponseListener listener)
	{
		if (array != null)
		{						
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock w = null;		
			if (pm != null)
				w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			
			if (w != null)
			{
		    	w.acquire(WAKELOCK_TIMEOUT);	    
		    	try
		    	{
					for(int i = 0; i < array.length(); i++)
					{
						try
						{
							JSONObject obj = (JSONObject) array.get(i);
							MobilePortalMessage msg = m_postedMessages.get(i);
							msg.setResponseObj(  MobilePortal.processPortalResponse( obj.toString() ) );
							
							int resultCode = -1;
							if (msg.getResponseObj() != null)
							{
								resultCode = MobilePortal.getResultCode(context, msg.getResponseObj());
								
								if (resultCode != 0)
									Log.w(TAG, String.format("%d - %s - %s", resultCode, msg.getApi(), msg.getPayload()) );
							}					
							listener.processResults(resultCode, msg);
						}
						catch (Exception e)
						{
							//skip responses that cannot be processed
						}
					}
				}
			    finally
			    {
			        if (w != null && w.isHeld())
			        {
			            w.release();
			        }
			    }
			}				
		}
		else
			Log.w(TAG, "Error processing batch results: null array");
		
		return 0;
	}

	
    /**
     * Resets each original message against the database and removes it from the list. The posted
     * array and pairs are left as they were.
     */
    public synchronized void resetBatch(Context context, MobilePortalDatabase db)
    {
		Log.d(TAG, "MobilePortalBatchMessage.resetBatch");
		
		PowerManager.WakeLock w = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    	w.acquire(WAKELOCK_TIMEOUT);	    
    	try
    	{  		
	    	int i = 0;
	        for (Iterator<MobilePortalMessage> it = m_messages.iterator(); it.hasNext(); i++)
	        {
	        	MobilePortalMessage msg = it.next();
	        	msg.resetForRetry(db);
	        	it.remove();
	        }
	        Log.d(TAG, String.format("resetBatch - released %s messages from batch", i));
    	}
	    finally
	    {
	        if (w != null && w.isHeld())
	        {
	            w.release();
	        }
	    }    	    
    }
}
