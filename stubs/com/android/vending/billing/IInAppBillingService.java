package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for Google Play in-app billing (API 3). There is no Play store here: the user has paid nothing.
 * Billing is reported supported, a buy intent is refused (BILLING_UNAVAILABLE), and getPurchases lists only
 * what a test itself added with {@link Stub#addTestPurchase}. Stub.asInterface(null) (Robolectric connects a
 * bound service with a null binder) gives this stand-in.
 */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;
		private static final int RESULT_ITEM_NOT_OWNED = 8;

		private static final ArrayList<String> s_purchaseData = new ArrayList<String>();
		private static final ArrayList<String> s_signatures = new ArrayList<String>();

		/** For tests only: adds a purchase (signed JSON and its signature) that getPurchases then lists. */
		public static synchronized void addTestPurchase(String purchaseData, String signature) {
			s_purchaseData.add(purchaseData);
			s_signatures.add(signature);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService)
				return (IInAppBillingService) binder;
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static final class Unpaid extends Stub {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_OK;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				final Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				final Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				synchronized (Stub.class) {
					bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(s_purchaseData));
					bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(s_signatures));
				}
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (Stub.class) {
					for (int i = 0; i < s_purchaseData.size(); i++) {
						if (s_purchaseData.get(i).contains("\"" + purchaseToken + "\"")) {
							s_purchaseData.remove(i);
							s_signatures.remove(i);
							return RESULT_OK;
						}
					}
				}
				return RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
