package com.obdator.security;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

/**
 * PurchaseObserver is used to get callbacks when Android Market sends
 * messages to your application (such as when a PurchaseStateChanged event
 * occurs, or when a purchase request ACK is received).
 */
public abstract class PurchaseObserver {

    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class, int.class, Intent.class, int.class, int.class, int.class
    };

    private static final String TAG = "WebrootSecurity";
    private final Activity mActivity;
    private final Handler mHandler;
    private Method mStartIntentSender;

    /**
     * This is an abstract function. It is the place you get the result of the
     * billing support check. You should define your own version of this method.
     *
     * @param supported
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * This is an abstract function. It is the place you get the results of the
     * purchase state. You should define your own version of this method.
     *
     * @param purchaseState
     * @param productId
     * @param quantity
     * @param purchaseTime
     * @param developerPayload
     * @param accepted
     */
    public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String productId, int quantity,
                                               long purchaseTime, String developerPayload, boolean accepted);

    /**
     * This is an abstract function. You should define your own version of this method
     * so that you receive the response.
     *
     * @param response
     */
    public abstract void onRequestPurchaseResponse(BillingConsts.ResponseCode response);

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    private void initCompatibilityLayer() {
        try {
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSenderForResult", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            // method not available on this platform
            mStartIntentSender = null;
        }
    }

    void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState,
                                 final String itemId, final int quantity, final long purchaseTime,
                                 final String developerPayload, final boolean isAccepted) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, isAccepted);
            }
        });
    }

    /**
     * This is a place you'll receive {@link Activity} for start to buy page
     *
     * @param pendingIntent - PendingIntent
     * @param intent - Intent
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // startIntentSenderForResult is available: the buy page runs on the
            // activity stack of the application.
            try {
                // This implements the method call mActivity.startIntentSenderForResult(...)
                mStartIntentSender.invoke(mActivity, pendingIntent.getIntentSender(), 2500, intent, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Otherwise send the pending intent directly.
            try {
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }
}
