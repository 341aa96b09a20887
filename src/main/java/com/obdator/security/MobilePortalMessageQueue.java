package com.obdator.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.obdator.security.workers.WorkerScheduler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalMessageQueue {
	private final static String TAG = "WebrootSecurity";

	private MobilePortalDatabase m_portalDb = new MobilePortalDatabase();
	private Context m_context = null;
	private CountDownLatch m_backgroundLatch;
	private static ProcessQueueThread m_queueThread;
	private static boolean m_processingAlarmSet = false;
	private static Handler m_handler;
	private boolean m_networkConnectivity = true;
	private boolean m_paused = false;
	private MobilePortalMessage m_currentMessage = null;

	private final Object m_object = new Object();

	private static final long WAKELOCK_TIMEOUT = 30000L;

	private static class ProcessQueueHandler extends Handler {
		private ProcessQueueThread mThread;
		private MobilePortalMessageQueue mMsgQueue;

		ProcessQueueHandler(MobilePortalMessageQueue msgQueue, ProcessQueueThread thread) {
			mMsgQueue = msgQueue;
			mThread = thread;		
		}

		@Override
		public void handleMessage(Message msg) {
			int statusCode = -1;
			MobilePortalMessage portalMsg;

			// Exits early without touching the queue, but still counts down the latch so a waiting
			// caller is released.
			if (!MobilePortal.accountSetupComplete(mMsgQueue.m_context) ||
					!MobilePortal.getValidCredentials()) {
				mMsgQueue.countDownLatch();
				return;
			}

			while ((mMsgQueue.getNetworkConnectivity()) && !mMsgQueue.getPaused()) {
				portalMsg = mMsgQueue.getNext();
				Log.d(TAG, "handle message, get next in queue " + portalMsg);

				Log.d(TAG, "connectivity: " + mMsgQueue.getNetworkConnectivity() +
						" - getPaused: " + mMsgQueue.getPaused());

				synchronized(mMsgQueue.m_object) {
					mMsgQueue.m_currentMessage = portalMsg;
				}

				Log.v(TAG, "Process Portal Queue: " + mMsgQueue.size());

				// A null from getNext means the queue is empty.
				if (portalMsg == null) {
					mMsgQueue.countDownLatch();
					return;
				} else {

					while (portalMsg != null) {
						if (portalMsg != null && (portalMsg.getMessageType() != -1) &&
						    (portalMsg.getPayload() != null)) {
							try {
								
								// get response from portal
								String response = MobilePortal.postToPortal(MobilePortal.constructMobilePortalUrl(mMsgQueue.m_context, portalMsg.getApi()), portalMsg.getPayload());

								// store response object (type 7 is a batch message)
								JSONObject responseObj = null;
								JSONArray batchResponseObj = null;
								if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG)
									batchResponseObj = MobilePortal.processPortalResponseArray(response);
								else	
									responseObj = MobilePortal.processPortalResponse(response);

								// determine the status code of the response
								if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG) {
									MobilePortalBatchMessage batchMsg = (MobilePortalBatchMessage)portalMsg;
									statusCode = batchMsg.processResponseArray(mMsgQueue.m_context, batchResponseObj, mThread);
								}
								else
								{
									// if we've gotten a response object, check response type
									// otherwise treat as a failed connection attempt
									portalMsg.setResponseObj(responseObj);
									if (portalMsg.getResponseObj() != null) {
										statusCode = MobilePortal.getResultCode(mMsgQueue.m_context, portalMsg.getResponseObj());
									}
									else
										statusCode = -1;
								}
							} catch (MobilePortal.MobilePortalNetworkException mpne) {
								Log.e(TAG, "PostToPortalTask: ", mpne);
								statusCode = -1;
							} catch (MobilePortal.MobilePortalUnexpectedErrorException muee) {
								Log.e(TAG, "PostToPortalTask: ", muee);
								statusCode = -1;
							}
						}
						
						// process results of batches & singletons
						mThread.processResults(statusCode, portalMsg);

						// -1 (no connection) and 2 (server error) stop the drain. processResults
						// has already set connectivity to false in both cases, so the outer loop
						// ends as well. Any other code moves on to the next message.
						if ((statusCode == -1) || (statusCode == 2))
							break;
						else 
							portalMsg = mMsgQueue.getNext();
					}
				}

				/*
				 * If a latch was set, count it down to tell the
				 * interested party that the messages have been
				 * processed.
				 */
				mMsgQueue.countDownLatch();
			}
		}
	}


	public interface MobilePortalResponseListener {
		public void processResults(int errorStatus, MobilePortalMessage portalMsg);
	}

	private class ProcessQueueThread extends Thread implements MobilePortalResponseListener {
		private volatile Handler m_handler = null;
		private Context m_context = null;

		public ProcessQueueThread(Context context) {
			super("ProcessQueueThread");
			// A daemon thread does not keep the process alive by itself.
			setDaemon(true);
			m_context = context;
		}

		public Handler getHandler() {
			return m_handler;
		}

		public void processResults(int statusCode, MobilePortalMessage portalMsg) {
			if (statusCode == 0) {
				// success
				try {
					// type 2 is a threat alert
					if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_ADD_ALERT_MSG) {
						MobilePortalAlert alert = portalMsg.getPortalAlert();
						if (alert != null) {
							JSONObject responseObj = portalMsg.getResponseObj();
							if (responseObj != null) {
								JSONObject alertParams = responseObj.getJSONObject("info");
								if ( alertParams != null ) {
									// get db id of new alert
									alert.setAlertId(alertParams.getInt("alertId"));
									Log.d(TAG, "processResults (alert activated) - id: " + alert.getAlertId());
									MobilePortalAlerts.saveAlertsToFile(m_context);
								}
							}
						}
					// type 3 deactivates a threat alert
					} else if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALERT_MSG) {
						MobilePortalAlert alert = portalMsg.getPortalAlert();
						if (alert != null) {
							Log.d(TAG, "processResults (alert deactivated) - id: " + alert.getAlertId());
							alert.setAlertId(-1);
							MobilePortalAlerts.saveAlertsToFile(m_context);
						}
					}
				} catch (JSONException jEx) {
					Log.e(TAG, "processResults - JSONException:", jEx);
				}
				// we got a response from the portal; it has now been processed
				portalMsg.setProcessed(true);

				// CHECK for any LDP commands (type 10 polls for them)
				if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG) {
					processCommandQueue(portalMsg);
				}
				Log.d(TAG, "PostToPortalTask - Success");
			} else if (statusCode == -1) {
				// connectivity issues
				// set messages to not processing
				Log.e(TAG, "PostToPortalTask - Connectivity Issues");
				if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG) {
						((MobilePortalBatchMessage)portalMsg).resetBatch(m_context, m_portalDb);
						Log.d(TAG, "Batch messages cleared, removing it from queue");
				} else {
					portalMsg.resetForRetry(m_portalDb);
				}

				// set alarm to retry posting the messages
				// only if none are set already
				setNetworkConnectivity(false);
			} else if (statusCode == 2) {
				// server side error
				// set messages to not processing
				if (portalMsg.getResponseObj() != null &&
				    portalMsg.getResponseObj().toString() != null) {
					Log.e(TAG, "PostToPortalTask - Error Code: " + statusCode + " " + portalMsg.getResponseObj().toString());
				} else {
					Log.e(TAG, "PostToPortalTask - Error Code: " + statusCode);
				}
				
				if (portalMsg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG) {
					((MobilePortalBatchMessage)portalMsg).resetBatch(m_context, m_portalDb);
					// Clearing the local reference makes the delete step and the setProcessing
					// step below skip the batch. resetBatch has already dealt with its entries.
					portalMsg = null;
					Log.i(TAG, "Batch messages cleared, removing it from queue");
				} else {
					portalMsg.resetForRetry(m_portalDb);
				}

				// set alarm to retry posting the messages
				// only if none are set already
				setNetworkConnectivity(false);

				// set credentials to invalid to prevent repeating this.
				MobilePortal.setValidCredentials(m_context, false);
			} else {
				// Other errors
				// set messages to not processing
				// so they don't linger forever
				if (portalMsg.getResponseObj() != null &&
					portalMsg.getResponseObj().toString() != null) {
					Log.e(TAG, "PostToPortalTask - Error Code: " + statusCode + " " + portalMsg.getResponseObj().toString());
				} else {
					Log.e(TAG, "PostToPortalTask - Error Code: " + statusCode);
				}
				// Any other code counts as a final answer. The message is deleted and not retried.
				portalMsg.setProcessed(true);
			}

			/*
			 * If the portal processed these entries successfully or
			 * responded in a detectable error fashion, delete
			 * them
			 */
			if (statusCode != -1) {
				// Batch messages are never deleted by id here. Their member rows are handled
				// through the batch itself.
				if (portalMsg != null && portalMsg.getProcessed()) {
					if (portalMsg.getMessageType() != MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG) {
						remove(portalMsg);
					}
				}
			}

			/* 
			 * If status code is -1 or 2, and there is currently no alarm set to retry the batch
			 * later, then set one.
			 */
			if (statusCode == -1 || statusCode == 2) {
				// The retry alarm is scheduled only when none is pending and the queue still holds
				// messages.
				if (!m_processingAlarmSet) {
					// reset processing flags to ensure the item
					// gets retried
					if (portalMsg != null) {
						portalMsg.setProcessing(false);
					}

					// if there are more items in the queue, set
					// an alarm to retry
					if (!isEmpty()) {
						setMessageProcessingAlarm();
					}
				}
			}
		}

		private void processCommandQueue(MobilePortalMessage portalMsg) {
			/*
			 * Process the commands in the info array of the
			 * poll response, if any.
			 */
			JSONObject responseObj = portalMsg.getResponseObj();
			PowerManager.WakeLock wakeLock;
			PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

			// The 30 s timeout lets the lock lapse on its own if command processing hangs.
			wakeLock.acquire(WAKELOCK_TIMEOUT);

			try {
				Log.d(TAG, "Processing command queue");
				if (responseObj != null) {
					try {
						// One malformed command throws out of the loop, so the commands after it
						// in the array are not processed.
						JSONArray commandArray = responseObj.getJSONArray("info");
						LDPCommandProcessor cmdProcessor = new LDPCommandProcessor();
						for (int i = 0; i < commandArray.length(); i++) {
							cmdProcessor.processLDPCommand(
							    m_context, 
							    Integer.parseInt(commandArray.getJSONObject(i).getString("commandSpecifier")),
							    commandArray.getJSONObject(i).getString("commandId"),
							    commandArray.getJSONObject(i).optString("commandData"),
							    commandArray.getJSONObject(i).getString("message"),
							    "",
							    m_handler
							    );
						}
					} catch (JSONException jEx) {
						Log.e(TAG, "Error parsing command queue result: " + responseObj.toString(), jEx);
					}
				}
			}
			finally {
				// If the timeout has already expired the lock is no longer held, and releasing it
				// would throw. The code only logs in that case.
				if (wakeLock.isHeld())
					wakeLock.release();
				else
					Log.w(TAG, "CommandPollRunnable - Under-locked wakelock.");
			}
		}

		@Override
		public void run() {
			Looper.prepare();
			// The handler is built after Looper.prepare on this thread, so every queued message
			// runs here. m_handler is volatile so the constructor's polling loop sees it once it
			// is set.
			m_handler = new ProcessQueueHandler(MobilePortalMessageQueue.this, this);
			Looper.loop();
		}
	}

	public MobilePortalMessageQueue(Context context) {
		m_context = context;
		// The processing thread is static and shared by every queue instance. It keeps the context
		// of the first instance created.
		if (m_queueThread == null) {
			m_queueThread = new ProcessQueueThread(context);
			m_queueThread.setPriority(Thread.MIN_PRIORITY);
			m_queueThread.start();
			// the first message needs the thread's handler
			while (m_queueThread.getHandler() == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignored) {
					break;
				}
			}
		}
		loadQueueFromFile();
	}

	private void add(MobilePortalMessage msg) {
		// Messages are stored only when the build option is set or account setup is complete.
		// Otherwise they are discarded without notice.
		if (BuildOptions.getBooleanBuildOption(m_context, "useWebrootPortal") ||
				MobilePortal.accountSetupComplete(m_context)) {
			m_portalDb.insertMessage(msg);
		}
	}

	private long backlogCount() {
		long backlog = m_portalDb.getBacklogCount();
		Log.v(TAG, String.format("BACKLOG COUNT: %d", backlog));
		return backlog;
	}

	private MobilePortalBatchMessage createBatchMessage() {
		return m_portalDb.createBatchMessage();
	}

	private static int getMessageType(JSONObject obj) {
		int messageType = -1;

		try {
			messageType = obj.getInt("type");
		} catch (JSONException jEx) {
			Log.e(TAG, "getMessageType: " + jEx.getMessage());
		}
		return messageType;
	}

	private MobilePortalMessage getNext() {
		MobilePortalMessage msg;

		// If the backlog is growing too large, send everything in one bundle
		if (backlogCount() > 4L) {
			msg = createBatchMessage();
		} else {
			msg = m_portalDb.getNext();
		}
		return msg;
	}

	private boolean isEmpty() {
		return (m_portalDb.getCount() < 1);
	}

	private boolean isSettingChangeNeeded(MobilePortalMessage msg) {
		/** If the queue is currently processing,
		 * pause processing to get an accurate result
		 */
		boolean ret = false;
		// Pausing stops the drain loop from taking new messages. The finally block always
		// unpauses, even if the database call throws.
		setPaused(true);
		try {
			waitForCurrentMessage();
			ret = m_portalDb.isSettingChangeNeeded(msg);
		} finally {
			setPaused(false);
		}
		return ret;
	}

	private void loadQueueFromFile() {
		try {
			FileInputStream fis = m_context.openFileInput("PortalProcessingQueue");
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

			// file was read successfully; delete the file
			m_context.deleteFile("PortalProcessingQueue");

			String s = new String(buffer);
			try {
				MobilePortalMessage msg;
				JSONArray queue = new JSONArray(s);
				for (int i = 0; i < queue.length(); i++) {
					try {
						JSONObject obj = queue.getJSONObject(i);
						int msgType = getMessageType(obj);
						// getMessageType returns -1 when "type" is missing or not an int, and such
						// entries are dropped.
						if (msgType != -1) {
							boolean addToQueue = true;
							msg =  new MobilePortalMessage(m_context, msgType, obj);
							// types 2 and 3 are threat alert messages
							if (msgType == 2 || msgType == 3) {
								// For alert messages, get proper alert object
								JSONObject params = obj.getJSONObject("params");
								try {
									// alertTypeId is offset by one: an alertTypeId of 3 asks
									// getAlert for 2.
									MobilePortalAlert alert = MobilePortalAlerts.getAlert(m_context, params.getInt("alertTypeId") - 1);
									msg.setPortalAlert(alert);
								} catch (JSONException jsonEx) {
									// This particular alert has become corrupt
									// exclude it from the queue
									addToQueue = false;
									Log.w(TAG, "Corrupt persisted alert: " + params.toString(), jsonEx);
								}
							}
							if (addToQueue) {
								add(msg);
							}
						}
					} catch (JSONException jEx) {
						Log.w(TAG, "Corrupt item found in portal queue", jEx);
					}
				}
				Log.d(TAG, "Loaded (" + queue.length() + " items)");
			} catch (JSONException jEx) {
				Log.e(TAG, "Corrupt portal queue found", jEx);
			}
		} catch (FileNotFoundException fnfEx) {
			// no persisted queue to load
		} catch (IOException ioEx) {
			Log.e(TAG, "IOException loading portal queue", ioEx);
		}
	}

	private void remove(MobilePortalMessage msg) {
		m_portalDb.deleteMessage(msg.getId());
	}


	/**
	 * m_processingAlarmSet is static, so one pending alarm covers all queue instances.
	 */
	private synchronized void setMessageProcessingAlarm(){
		WorkerScheduler.scheduleMobilePortalMessageQueueWorker();

		/*
		 * Keep track of the fact that we set a
		 * work goal
		 */
		m_processingAlarmSet = true;

		Log.d(TAG, "Set alarm to retry MobilePortal Queue: ");
	}

	private long size() {
		return m_portalDb.getCount();
	}
	
	private void waitForCurrentMessage() {
		MobilePortalMessage msgCopy;
		while(true) {
			synchronized(m_object) {
				msgCopy = m_currentMessage;
			}
			// Polls once a second until there is no current message, it is not processing, or it
			// has finished. Interrupts are swallowed and the wait continues.
			if ((msgCopy == null) || (!msgCopy.getProcessing()) || msgCopy.getProcessed())
				break;
			else {
				try {
					Thread.sleep(1000);
					Log.v("Waiting for current message to finish processing");
				} catch (InterruptedException ignored) { }
			}
		}
	}

	public synchronized boolean getNetworkConnectivity() {
		return m_networkConnectivity;
	}

	public synchronized boolean getPaused() {
		return m_paused;
	}

	public void processMessage(Context context, MobilePortalMessage portalMsg) {
		// A null message means the retry worker fired. The pending-alarm flag is cleared and the
		// queue is only kicked.
		if (portalMsg == null) {
			// the retry alarm went off (the queue worker): it is no longer set
			m_processingAlarmSet = false;
		}
		if (portalMsg != null && MobilePortal.accountSetupComplete(context)) {
			boolean addToQueue = true;
			switch(portalMsg.getMessageType()) {
			case MobilePortalMessage.MOBILE_PORTAL_SETTING_MSG:
				// only queue device info when a setting has changed
				addToQueue = isSettingChangeNeeded(portalMsg);
				break;
			}
			
			if (addToQueue) {
				add(portalMsg);
				Log.d(TAG, "Add to Portal Queue: " + size());
			}
		}

		/* get handler for singleton message queue thread */
		if (m_handler == null) {
			m_handler = m_queueThread.getHandler();
		}
		if (m_handler == null) {
			Log.w(TAG, "Still no handler available.");
		}
		else {
			Message msg = m_handler.obtainMessage();
			// Connectivity is set true before the message is sent, so the handler's drain loop
			// runs at least once.
			setNetworkConnectivity(true);
			m_handler.sendMessage(msg);	
		}
	}

	private void countDownLatch() {
		if (m_backgroundLatch != null) {
			m_backgroundLatch.countDown();
		}
	}

	public static Handler getHandler() {
		return m_handler;
	}

	public void setLatch(CountDownLatch latch) {
		m_backgroundLatch = latch;
	}

	public synchronized void setNetworkConnectivity(boolean connected) {
		// An alarm is scheduled only on the change from connected to disconnected, and only if
		// none is pending.
		if (!connected && m_networkConnectivity) {
			// network problems
			if (!m_processingAlarmSet) {
				setMessageProcessingAlarm();
			}
		}
		m_networkConnectivity = connected;
	}

	public synchronized void setPaused(boolean paused) {
		m_paused = paused;
	}

	public boolean shouldDeactivateThreatAlert() {
		/** If the queue is currently processing,
		 * pause processing to get an accurate result.
		 */
		boolean ret = false;
		setPaused(true);
		try {
			waitForCurrentMessage();
			ret = m_portalDb.shouldDeactivateThreatAlert();
		} finally {
			setPaused(false);
		}
		return ret;
	}


	public void updateMessage(Long msgId, int validated, int processed) {
		m_portalDb.updateMessage(msgId, validated, processed);
	}

	public void updateMessagesWithNewPassword() {
		m_portalDb.updateMessagesWithNewPassword();
	}
}
