/*
 * Drives Google Play in-app billing (API version 3) through a bound IInAppBillingService. Each
 * public entry point wraps its work in a BillingRequest subclass. The subclass's runRequest either
 * runs it at once on the live binder or, when no binder is held, starts a bind and queues it in
 * the shared static mPendingRequests list. onServiceConnected stores the binder and drains that
 * queue in order. Purchase data, whether fetched from owned items or returned by the buy activity,
 * goes through purchaseStateChanged, which verifies it, consumes each purchase and reports the
 * consumed ones to BillingResponseHandler.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obdator.security.BillingConsts.ResponseCode;
import com.obdator.security.BillingSecurity.VerifiedPurchase;

import java.util.ArrayList;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection
{

	private static final String TAG = "WebrootSecurity";

	/**
	 * Static, so every BillingService instance shares one queue; a request is added only after a
	 * bind was accepted, and is removed from the head once it runs.
	 */
	private static final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Null until onServiceConnected, and null again after a disconnect or a RemoteException;
	 * runIfConnected uses that null to decide between calling now and binding.
	 */
	private IInAppBillingService mService;

	/**
	 * RESULT_FAILURE means no binder or a RemoteException; RESULT_ALREADY_PURCHASED is returned
	 * whenever run throws BillingRequestException, whatever its cause.
	 */
	private enum BillingRequestResult {
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_ALREADY_PURCHASED
	}

	/**
	 * Verifies the signature data of each purchase, consumes it and reports
	 * every successfully consumed purchase to the response handler.
	 * 
	 * @param startId The start ID of this request
	 * @param signedData Purchase string information
	 * @param signature Signature string information
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature)
	{
		// A null result ends the method with nothing consumed or reported.
		final ArrayList<VerifiedPurchase> purchases =
			BillingSecurity.verifyPurchase(this, signedData, signature);

		ArrayList<String> notificationList = new ArrayList<String>();

		if (purchases == null) {
			return;
		}

		for (VerifiedPurchase vp : purchases)
		{
			if (vp.notificationId != null) {
				notificationList.add(vp.notificationId);
			}

			final String purchaseToken =  vp.purchaseToken;
			// runRequest also returns RESULT_SUCCESS when it only queued the consume request
			// behind a new bind, so in that case the purchase is reported before the consume call
			// has run.
			final BillingRequestResult result = consumePurchase(purchaseToken);

			if(result == BillingRequestResult.RESULT_SUCCESS) {
				// Notify purchase state handler of changes.
				BillingResponseHandler.purchaseResponse(BillingService.this, vp.purchaseState,
					vp.productId, vp.orderId, vp.purchaseTime, vp.developerPayload);
			} else {
				Log.e(String.format("Could not consume purchase for token %s", purchaseToken));
			}
		}
	}

	/**
	 * Drains the queue from the head: each request that returns RESULT_SUCCESS is removed and its
	 * start id tracked. Any other result, including RESULT_ALREADY_PURCHASED, leaves that request
	 * at the head, starts a rebind and stops draining until the next connection.
	 */
	private void runPendingRequests() {
		// Each request class here passes -1 as its start id, so for them maxStartId stays -1 and
		// the service is neither unbound nor stopped below.
		int maxStartId = -1;
		BillingRequest request;
		// requests are removed once they have run successfully
		while ((request = mPendingRequests.peek()) != null) {
			BillingRequestResult result = request.runIfConnected();
			if (result == BillingRequestResult.RESULT_SUCCESS) {
				mPendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
				continue;
			}

			bindToMarketBillingService();
			return;
		}
		// Runs only after some request with a non-negative start id succeeded. It unbinds first,
		// then calls stopSelf(startId), which stops the service only if that id is the latest it
		// was started with.
		if (maxStartId >= 0) {
			Log.d(TAG, "stopping service, startId: " + maxStartId);
			unbind();
			stopSelf(maxStartId);
		}
	}

	public boolean checkBillingSupported()
	{
		// True when the check ran or was queued; the actual support answer goes to
		// BillingResponseHandler.checkBillingSupportedResponse.
		return new CheckBillingSupported().runRequest() == BillingRequestResult.RESULT_SUCCESS;
	}

	public BillingRequestResult consumePurchase(final String token)
	{
		return new ConsumePurchaseRequest(token).runRequest();
	}

	/**
	 * Consumes existing purchases of in-app items from Google.
	 */
	void consumePurchasedItems() {
		// The result is dropped, so a failure shows only in the log.
		new ConsumePurchasedItems().runRequest();
	}

	public boolean handlePurchase(final Intent intent, final int resultCode)
	{
		// True when the activity result was processed or queued, not when the purchase succeeded;
		// the outcome goes to BillingResponseHandler.responseCodeReceived.
		return new BillingResponse(intent, resultCode).runRequest() == BillingRequestResult.RESULT_SUCCESS;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// not used
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d(TAG, "Billing service connected");
		// The raw binder is wrapped in the AIDL proxy before draining, because each queued
		// request's run calls through mService.
		mService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);

		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Log.w(TAG, "Billing service disconnected");
		// With the binder cleared, the next runRequest binds and queues instead of calling the
		// dead service.
		mService = null;
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		// Success means the buy intent was obtained and passed to BillingResponseHandler, or the
		// request was queued; it does not mean the purchase is complete.
		return new RequestPurchase(productId, developerPayload).runRequest() == BillingRequestResult.RESULT_SUCCESS;
	}

	public void setContext(Context context)
	{
		// Must come before any request, because bindService, getPackageName and the assets all go
		// through the base context; ContextWrapper accepts a base context only once per instance.
		this.attachBaseContext(context);
	}

	/**
	 * Binds to Google Play - doesn't call unbind() if it does/doesn't succeed,
	 * since the caller should be doing that.
	 * @return true if the bind request was accepted
	 */
	private boolean bindToMarketBillingService() {
		try
		{
			// An explicit intent pinned to the Play Store package, as newer Android versions
			// reject implicit service intents; BIND_AUTO_CREATE starts the remote service if it is
			// not running.
			boolean bound = bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			if (bound) {
				return true;
			}

			Log.e(TAG, "Could not bind to service.");
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	public void unbind()
	{
		try
		{
			// unbindService throws IllegalArgumentException when this connection is not
			// registered; catching it lets unbind be called unconditionally.
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// The service was not bound
		}
	}

	/**
	 * Base for every billing call: subclasses implement run against mService, and callers use
	 * runRequest, which runs the call now or queues it behind a bind.
	 */
	abstract class BillingRequest
	{
		protected long mRequestId;
		private final int mStartId;

		/**
		 * @param startId the startId from the service call or -1 if there was no call
		 */
		public BillingRequest(int startId)
		{
			mStartId = startId;
		}

		/**
		 * RESPONSE_CODE may be an Integer or a Long, so 7 and 7L both map to valueOf(7). A missing
		 * code counts as RESULT_OK, and any other type throws RuntimeException, which the run
		 * methods here turn into BillingRequestException.
		 */
		protected BillingConsts.ResponseCode getResponseCodeFromBundle(Bundle response) {
			Object rc = response.get("RESPONSE_CODE");
			if (rc == null) {
				Log.w("Unexpected type for bundle response code. Treating as OK");
				return ResponseCode.RESULT_OK;
			} else if (rc instanceof Integer) {
				return ResponseCode.valueOf((Integer)rc);
			} else if (rc instanceof Long) {
				return ResponseCode.valueOf((int) ((Long) rc).longValue());
			} else {
				String errorText = String.format(
						"Unexpected type for bundle response code: %s",
						rc.getClass().getName());
				Log.e(errorText);
				throw new RuntimeException(errorText);
			}
		}

		protected BillingConsts.ResponseCode getResponseCodeFromIntent(Intent intent) {
			// Same mapping as for bundles, read from the intent extras; in BillingResponse's
			// constructor any RuntimeException from this is caught and the defaults remain.
			Object rc = intent.getExtras().get("RESPONSE_CODE");
			if (rc == null) {
				Log.e("Intent with no response code, assuming OK (known issue)");
				return ResponseCode.RESULT_OK;
			} else if (rc instanceof Integer) {
				return ResponseCode.valueOf((Integer)rc);
			} else if (rc instanceof Long) {
				return ResponseCode.valueOf((int) ((Long) rc).longValue());
			} else {
				String errorText = String.format(
						"Unexpected type for intent response code: %s",
						rc.getClass().getName());
				Log.e(errorText);
				throw new RuntimeException(errorText);
			}
		}

		public int getStartId()
		{
			return mStartId;
		}

		protected void logResponseCode(String request, Bundle response) {
			// Unlike the getResponseCode methods, getInt yields 0 when the key is missing or not
			// an int.
			String responseCodeName = ResponseCode.valueOf(response.getInt("RESPONSE_CODE")).toString();
	        Log.d(TAG, request + " received " + responseCodeName);
	    }

		/**
		 * The returned long is stored in mRequestId; a BillingRequestException thrown here becomes
		 * RESULT_ALREADY_PURCHASED.
		 */
		protected abstract long run() throws RemoteException, BillingRequestException;

		protected void onRemoteException(RemoteException e)
		{
			Log.w(TAG, "remote billing service crashed");
			// With the binder dropped, the request reports RESULT_FAILURE, so runRequest rebinds
			// and queues it for another attempt.
			mService = null;
		}

		/**
		 * Empty by default; RequestPurchase overrides it to forward the code to
		 * BillingResponseHandler.
		 */
		protected void responseCodeReceived(ResponseCode code)
		{

		}

		/**
		 * @return RESULT_SUCCESS if the request executed successfully;
		 *		   RESULT_FAILURE if unable to connect to billing service;
		 *		   RESULT_ALREADY_PURCHASED if attempt to purchase an item
		 *		   	that was already bought (Google Play prevents this)
		 */
		public BillingRequestResult runIfConnected()
		{
			// Reads the outer service's binder, so a queued request runs against whichever binder
			// is current when the queue is drained.
			if (mService != null)
			{
				try
				{
					mRequestId = run();
					return BillingRequestResult.RESULT_SUCCESS;
				}
				catch (BillingRequestException e)
				{
					Log.e(e.getMessage());
					return BillingRequestResult.RESULT_ALREADY_PURCHASED;
				}
				catch (RemoteException e)
				{
					onRemoteException(e);
				}
			}
			return BillingRequestResult.RESULT_FAILURE;
		}

		/**
		 * @return RESULT_SUCCESS if the request was run or added to the queue successfully;
		 *         RESULT_FAILURE if there was an error connecting to the billing service and
		 *         	the request could not be added to the queue.
		 *         RESULT_ALREADY_PURCHASED if attempt to purchase an item
		 *         	that was already bought (Google Play prevents this)
		 */
		public BillingRequestResult runRequest()
		{
			BillingRequestResult result = runIfConnected();
			// RESULT_SUCCESS and RESULT_ALREADY_PURCHASED return directly; only RESULT_FAILURE
			// goes on to try a bind.
			if (result != BillingRequestResult.RESULT_FAILURE) {
				return result;
			}

			if (bindToMarketBillingService())
			{
				// The request is queued only after the bind was accepted, so onServiceConnected
				// will run it. The caller sees RESULT_SUCCESS even though nothing has run yet.
				mPendingRequests.add(this);
				return BillingRequestResult.RESULT_SUCCESS;
			}
			else
			{
				return BillingRequestResult.RESULT_FAILURE;
			}
		}
	}

	class ConsumePurchasedItems extends BillingRequest {
		public ConsumePurchasedItems() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException, BillingRequestException {
			final String packageName = getPackageName();
			// The null continuation token means only the first page of owned inapp items is read.
			final Bundle ownedItems = mService.getPurchases(3,
					packageName, "inapp", null);

			try {
				BillingConsts.ResponseCode response = getResponseCodeFromBundle(ownedItems);
				if (ResponseCode.RESULT_OK != response) {
					Log.e(String.format("Error getting purchases from Google Play: %s", response));
					return -1;
				}

				if (ResponseCode.RESULT_OK == response) {

					ArrayList<String>  purchaseDataList =
							   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList =
							   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					// The two lists are parallel: entry i of the signature list pairs with entry i
					// of the purchase data list.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);

						// The binder is connected inside run, so each consume request here runs at
						// once rather than being queued.
						purchaseStateChanged(-1, purchaseData, signature);
					}
				}
			} catch (RuntimeException x) {
				// RuntimeExceptions from parsing, such as an unexpected response-code type, become
				// BillingRequestException, which runIfConnected reports as
				// RESULT_ALREADY_PURCHASED.
				throw new BillingRequestException(x.getMessage());
			}

			return 0;
		}
	}

	class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId) {
			this(itemId, null);
		}

		public RequestPurchase(String itemId, String developerPayload) {
			super(-1);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException, BillingRequestException {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					mProductId, "inapp", mDeveloperPayload);

			try {
				ResponseCode response = getResponseCodeFromBundle(buyIntentBundle);
				if (ResponseCode.RESULT_OK != response) {
					// A non-OK code throws, so the request is neither queued nor retried and the
					// caller gets RESULT_ALREADY_PURCHASED.
					throw new BillingRequestException(String.format("Failed to receive pending buy intent: %s", response));
				}

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pendingIntent == null) {
					throw new BillingRequestException("NULL pending intent received from billing");
				}
				Intent purchaseIntent = new Intent();
				// The pending intent for the Play buy screen goes to BillingResponseHandler
				// together with a fresh, empty Intent.
				BillingResponseHandler.buyPageIntentResponse(pendingIntent, purchaseIntent);

				// Returns -1 when the bundle has no REQUEST_ID; the value ends up in mRequestId.
				return buyIntentBundle.getLong("REQUEST_ID", -1);

			} catch (RuntimeException x) {

				throw new BillingRequestException(x.getMessage());
			}
		}

		@Override
		protected void responseCodeReceived(ResponseCode code) {
			BillingResponseHandler.responseCodeReceived(BillingService.this, code);
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		public CheckBillingSupported()
		{
			super(-1);
		}

		@Override
		protected long run() throws RemoteException
		{
			if (mService != null) {
				// isBillingSupported returns a plain int code, so it is mapped directly rather
				// than read from a bundle.
				final ResponseCode response = ResponseCode.valueOf(mService.isBillingSupported(3,
						getPackageName(), "inapp"));

				Log.d(TAG, "CheckBillingSupported response code: " + response);

				// check for BILLING_RESPONSE_RESULT_OK explicitly; do not rely on this being 0
				if ( ResponseCode.RESULT_OK == response ) {
					BillingResponseHandler.checkBillingSupportedResponse(true);
				} else {
					BillingResponseHandler.checkBillingSupportedResponse(false);
				}
			} else {
				Log.e("No billing service connection, billing not supported");
				BillingResponseHandler.checkBillingSupportedResponse(false);
			}
			return -1;
		}
	}

	class ConsumePurchaseRequest extends BillingRequest {
		private String mToken = null;
		public ConsumePurchaseRequest(String token) {
			super(-1);
			mToken = token;
		}

		@Override
		protected long run() throws RemoteException {
			// A null or empty token is logged and skipped, but run still returns normally, so the
			// request counts as RESULT_SUCCESS and purchaseStateChanged reports that purchase.
			if(mToken == null || mToken.equals("")) {
				Log.e("Cannot consume purchase.  Token is null or empty.");
				return -1;
			}
			ResponseCode response = ResponseCode.valueOf(mService.consumePurchase(3,
					getPackageName(), mToken));
			// A non-OK consume response is only logged; because nothing is thrown, callers still
			// see RESULT_SUCCESS.
			if(response != ResponseCode.RESULT_OK) {
				Log.e(String.format("Could not consume purchase for token %s. Response code: %s", mToken, response));
			} else {
				Log.i(String.format("Consumed purchase for token %s", mToken));
			}

			return -1;
		}
	}

	class BillingResponse extends BillingRequest
	{
		private String mSignedData = null;
		private String mSignature = null;
		private int mResultCode = 0;
		/**
		 * These defaults stand if reading the intent fails: resultCode 0 equals
		 * Activity.RESULT_CANCELED, so run logs a cancelled flow and reports RESULT_ERROR.
		 */
		private ResponseCode mResponseCode = ResponseCode.RESULT_ERROR;

		public BillingResponse(Intent intent, int resultCode)
		{
			super(-1);
			try {
				mResponseCode = getResponseCodeFromIntent(intent);
				mSignedData = intent.getStringExtra("INAPP_PURCHASE_DATA");
				mSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
				// Assigned last, so if reading the extras throws, mResultCode stays 0 whatever the
				// activity returned.
				mResultCode = resultCode;
			} catch (RuntimeException x) {

			}
		}

		@Override
		protected long run()
		{

			// Both codes must be OK: Activity.RESULT_OK (-1) from the activity, and RESULT_OK
			// inside the extras.
			if(mResultCode == Activity.RESULT_OK &&
					mResponseCode == ResponseCode.RESULT_OK) {
				if(mSignedData != null && mSignature != null) {
					Log.i("Purchase was successful!");

					purchaseStateChanged(-1, mSignedData, mSignature);
				} else {
					Log.e("Null data in purchase activity result.");
					// Downgrades the reported code so the handler sees an error rather than OK.
					mResponseCode = ResponseCode.RESULT_ERROR;
				}
			} else if (mResultCode == Activity.RESULT_OK) {
				Log.w(String.format("Purchase flow succeeded, but billing failed. Result code: %s", mResultCode));
			} else if (mResultCode == Activity.RESULT_CANCELED) {
				Log.w("Purchase flow was cancelled.");
			} else {
				Log.w(String.format("Purchase failed.  Result code: %s", mResultCode));
			}

			// Reached on every branch, so the handler gets exactly one response code per activity
			// result.
			BillingResponseHandler.responseCodeReceived(BillingService.this, mResponseCode);
			return -1;
		}
	}

	/**
	 * Other info about these exceptions here:
	 * http://developer.android.com/google/play/billing/billing_best_practices.html
	 */
	public class BillingRequestException extends Exception {

		private static final long serialVersionUID = -4742482506981557076L;

		public BillingRequestException(String message) {
			super(message);
		}
	}
}
