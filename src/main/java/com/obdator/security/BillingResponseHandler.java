package com.obdator.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Forwards billing responses to the registered {@link PurchaseObserver}
 * so that the UI can be updated.
 */
public class BillingResponseHandler {
	private static final String TAG = "WebrootSecurity";
    /**
     * Single observer slot. Register replaces any previous observer, and every forward is dropped
     * while the slot is null.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Forwards the buy page intent to the registered observer.
     * @param intent
     * @param responseIntent
     */
    public static void buyPageIntentResponse(PendingIntent intent, Intent responseIntent) {
        if (sPurchaseObserver == null) {
            Log.d(TAG, "UI is not running");
        } else {
            sPurchaseObserver.startBuyPageActivity(intent, responseIntent);
        }
    }

    /**
     * Informs the registered observer whether in-app billing is supported.
     * @param supported true if billing is supported
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * True while less than two days have passed since the stored start. 2 × 24 × 60 × 60 × 1000 =
     * 172,800,000 ms, which still fits in an int.
     */
    public static boolean isWithinGrace(Context context) {
    	// Check that less than 2 days have passed since the paid grace period started
    	Date currentDate = new Date();
    	long currentTimeMillis = currentDate.getTime();
    	long gracePeriodStartTimeMillis = AppPreferences.getLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START");
    	long diffTimeMillis = currentTimeMillis - gracePeriodStartTimeMillis;

    	return 2 * 24 * 60 * 60 *1000 > diffTimeMillis;
    }

    /**
     * Offloads server communication as well as any other work that needs to happen after successfully receiving the verified purchase to a new thread
     *
     * @param context the context
     * @param purchaseState the purchase state
     * @param productId the SKU ID
     * @param orderId the order id
     * @param purchaseTime the purchase time
     * @param developerPayload the developer payload
     */
    public static void purchaseResponse(final Context context, final BillingConsts.PurchaseState purchaseState, final String productId,
    		final String orderId, final long purchaseTime, final String developerPayload)
    {
    	// Create and start a new thread to handle the server communication work (do not block the current thread)
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			// Convert the purchase state to the order notification type
    			int type = purchaseState == BillingConsts.PurchaseState.PURCHASED ? 1 : 3;

    			// Attempt to send the order notification to the server
    			boolean orderNotificationSucceeded = false;
    			// PURCHASED is sent as type 1 and every other state as 3. The same value is stored
    			// if sending fails.
    			try {
    				Log.d(TAG, "Sending Order Notification");
    				if (LicenseManager.orderNotification(context, orderId, type, productId, purchaseTime)) {
    					// Order notification succeeded

    					if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
    						// Store local notification of purchase for future UI updates
    						AppPreferences.setLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime());

    						// The local licence follows the server result here. On failure the
    						// same local change is made below, so the licence reflects the
    						// purchase state either way.
    						LicenseManager.makePaidVersionLocally(context);
    					}
    					else {
    						// Remove notification of purchase for future UI updates
    						AppPreferences.removePreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START");

    						LicenseManager.stripPaidFunctionalityLocally(context);
    					}

    					orderNotificationSucceeded = true;
    				}
    				else {
    					// Order notification failed: Server error
    					Log.e(TAG, "Server error performing order notification.");
    				}
    			}
    			catch (Exception ex) {
    				// Order notification failed
    				orderNotificationSucceeded = false;
    				Log.e(TAG, "Exception performing order notification", ex);
    			}

    			// Reached when orderNotification returns false or throws any exception.
    			if (!orderNotificationSucceeded) {
    				// Order notification failed: Store the notification information
    				SharedPreferences billingPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    				// The failed order's fields go to the default shared preferences. commit
    				// writes synchronously, which is acceptable on this background thread.
    				SharedPreferences.Editor eprefs = billingPreferences.edit();
    				eprefs.putString("PREF_ORDER_NOTIFICATION_ORDER_NUMBER", orderId);
    				eprefs.putString("PREF_ORDER_NOTIFICATION_ITEM_ID", productId);
    				eprefs.putInt("PREF_ORDER_NOTIFICATION_TYPE", type);
    				eprefs.putLong("PREF_ORDER_NOTIFICATION_TIME", purchaseTime);
    				eprefs.putBoolean("PREF_ORDER_NOTIFICATION_PENDING\u00df", true);
    				eprefs.commit();

    				// Order notification failed: At least update local functionality
    				if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
    					// Store local notification of purchase for future UI updates
    					AppPreferences.setLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime());

    					LicenseManager.makePaidVersionLocally(context);
    				}
    				else {
    					// Remove notification of purchase for future UI updates
    					AppPreferences.removePreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START");

    					LicenseManager.stripPaidFunctionalityLocally(context);
    				}
    			}

    			// Acquire a lock and inform the UI that the purchase state has changed
    			synchronized(BillingResponseHandler.class) {
    				if (sPurchaseObserver != null) {
    					// This runs under the class lock that register and unregister also hold,
    					// so the observer cannot be swapped between the null check and the call.
    					// Quantity is always 1, and secureState carries whether the server
    					// accepted the order.
    					sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload, orderNotificationSucceeded);
    				}
    			}
    		}
    	}).start();	// Start thread, which will interact with the server
    }

    /**
     * Registers an observer that is called when billing messages are received.
     * @param purchaseObserver the observer to register
     */
    public synchronized static void register(PurchaseObserver purchaseObserver) {
        sPurchaseObserver = purchaseObserver;
    }

    /**
     * Forwards the response code of a purchase request to the registered observer.
     * @param context the context
     * @param responseCode the response code of the purchase request
     */
    public static void responseCodeReceived(Context context, BillingConsts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            try {
                sPurchaseObserver.onRequestPurchaseResponse(responseCode);
            }
            catch (NullPointerException ex) {
                // Ignored
            }
        }
    }

    /**
     * Unregisters an observer so that it is no longer used for callbacks.
     * @param purchaseObserver the observer to unregister
    */
   public synchronized static void unregister(PurchaseObserver purchaseObserver) {
       // Only the current observer clears the slot. A stale observer that stops after a newer one
       // has registered leaves the newer one in place.
       if (sPurchaseObserver == purchaseObserver) {
           sPurchaseObserver = null;
       }
   }
}
