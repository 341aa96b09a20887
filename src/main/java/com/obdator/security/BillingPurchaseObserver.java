package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.obdator.engine.common.LicenseManager2.LicenseType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the upgrade button and the in-app purchase flow for one activity. The activity gets UI
 * callbacks only if it implements BillingCallbacks.
 */
public class BillingPurchaseObserver extends PurchaseObserver {
	private static final String TAG = "WebrootSecurity";

	/**
	 * Callback functions for the caller
	 */
	public interface BillingCallbacks {
		public void onRefreshUI(boolean refresh);
		public void onBillingSupportedChange(boolean billingSupported);
	}

	// Constructor parameter for the activity using this object
	private final Activity m_activity;

	/** Callbacks */
	private BillingCallbacks m_billingCallbacks = null;

	private BillingService m_billingService;
	private Boolean m_billingSupported = null;
	private ProgressDialog m_billingProgressDialog = null;
	private Timer m_billingTimeout = null;
	private Timer m_getPurchasesTimer = null;

	/**
	 * Guards m_billingProgressDialog between the click handler and onRequestPurchaseResponse, so a
	 * second click cannot start another request while one is open.
	 */
	private final Object m_billingSync = new Object();
	private boolean m_purchaseCompleted = false;

	/** Constructor */
	public BillingPurchaseObserver(Activity activity, Handler handler, View view) {
		super(activity, handler);
		this.m_activity = activity;

		// Check callback methods
		if (activity instanceof BillingCallbacks) {
			m_billingCallbacks = (BillingCallbacks)activity;
		}
	}

	// Creates an OnClickListener for the custom buy button which opens the store web page in a browser
	private View.OnClickListener createCustomUrlRedirector() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the store web page
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.androidpit.de/de/android/market/apps/app/com.obdator.security.full/Security-Antivirus-Premier"));
				try {
					m_activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(m_activity, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Creates an OnClickListener for the purchase button that attempts to purchase a product using Google Play
	 * @return New OnClickListener instance that overrides onClick() function
	 */
	private View.OnClickListener createUpgradeListenerPrim() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An open progress dialog marks a request in flight. Repeated clicks return here
				// until a response dismisses it.
				synchronized (m_billingSync) {
					// Check if we already have a request in progress
					if (m_billingProgressDialog != null) {
						return;
					}

					String sku = LicenseManager.getProductPurchaseSku(m_activity);
					Log.d(TAG, "SKU=" + sku);

					if (m_billingService.requestPurchase(sku, LicenseManager.getKeycode(m_activity))) {
						// Show purchasing progress dialog
						m_billingProgressDialog = ProgressDialog.show(m_activity, null,
								m_activity.getResources().getString(R.string.billing_completing_purchase), true, false);
					} else {
						// Failed to send in-app purchase request
						ShowAlertDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
					}
				}
			}
		};
	}

	/**
	 * Returns true only when the support check is pending and onBillingSupported will report
	 * later. On false the service is released and billing is recorded as unsupported.
	 */
	private boolean initializeBillingService() {
		// Initialize the in-app billing service
		m_billingService = new BillingService();
		m_billingService.setContext(m_activity.getApplicationContext());

		// Register with the purchase handler
		BillingResponseHandler.register(this);

		// Bind to in-app billing service
		boolean checkingForBilling = false;
		if (m_billingService.checkBillingSupported()) {
			Log.d(TAG, "In-app maybe billing supported, waiting for callback");
			checkingForBilling = true;
		} else {
			m_billingService.unbind();
			m_billingService = null;
			m_billingSupported = false;

			Log.d(TAG, "In-app billing not supported");
		}

		return checkingForBilling;
	}

	private void startGetPurchasesTimer(int intervalMillis) {
		// If the GetPurchases timer has not been started
		if (m_getPurchasesTimer == null) {
			// Start a timer on an interval to ensure that purchased items have been consumed
			m_getPurchasesTimer = new Timer();
			// Runs on the Timer's background thread, first at once and then every interval. A
			// non-null timer means it was already started, so repeat calls do nothing.
			m_getPurchasesTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (m_billingService != null) {
						m_billingService.consumePurchasedItems();
					}
				}
			}, 0, intervalMillis);
		}
	}

	// Returns true if the caller should change the visibility or anything about the "Upgrade" button (e.g. text)
	public boolean configureUpgradeTrialFunctionality() {
		Boolean changeUIState = false;
		LicenseType licenseType = LicenseManager.getLicenseType(m_activity);

		// Determine if "Upgrade" functionality is need on this screen
		if ((licenseType == LicenseType.Paid || licenseType == LicenseType.Complete) &&
			LicenseManager.getDaysUntilExpire(m_activity) > 30) {
			// Paid license with more than 30 days left: no billing setup needed
			changeUIState = true;
		}
		else if (((licenseType == LicenseType.Paid || licenseType == LicenseType.Complete) &&
			LicenseManager.getDaysUntilExpire(m_activity) <= 30) || licenseType == LicenseType.Expired || licenseType == LicenseType.ExpiredShutdown ||
					licenseType == LicenseType.Trial || licenseType == LicenseType.Free) {
			// Upgrade functionality is required on this screen
			if (m_billingSupported == null || !m_billingSupported) {
				// Billing is set up again whenever support is unknown or was reported false. The
				// result says whether a support callback is pending.
				changeUIState = initializeBillingService();
			}
			// 18,000,000 ms = 5 × 60 × 60 × 1000.
			startGetPurchasesTimer(18000000);	// 5 hours

			// Billing already known to be supported: the UI has to change
			if (m_billingSupported != null && m_billingSupported) {
				if (AppPreferences.getBooleanPreference(m_activity, "PREF_ORDER_RESPONSE_PENDING")) {
					changeUIState = true;

					Log.d(TAG, "Waiting on an order response");
				}
				else {
					changeUIState = true;

					Log.d(TAG, "Showing in-app purchase UI");
				}
			}
		}

		return changeUIState;
	}

	public View.OnClickListener createUpgradeListener() {
		// Create & return upgrade/purchase listener (a build option may select a custom purchase flow)
		View.OnClickListener upgradeListener;
		if (BuildOptions.getBooleanBuildOption(m_activity, "customBuyNowButton")) {
			upgradeListener = createCustomUrlRedirector();
		} else {
			upgradeListener = createUpgradeListenerPrim();
		}
		return upgradeListener;
	}

	// General abstraction to handle purchase results
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass the activity result on to the billing service
		if (m_billingService != null || initializeBillingService()) {
			// Reached only with a service. initializeBillingService returns false exactly when it
			// has nulled m_billingService, so the condition above keeps this call off a null
			// reference.
			if (!m_billingService.handlePurchase(data, resultCode)) {
				// Log the failure
				Log.e("Failed to handle the purchase.");
			}
		}
		// else -- the billing service could not be initialized, so we cannot handle the purchase
	}

	@Override
	public void onBillingSupported(boolean supported) {
		Log.d(TAG, "billing supported: " + supported);
		if (supported) {
			m_billingSupported = true;
			if (m_billingCallbacks != null) {
				m_billingCallbacks.onBillingSupportedChange(true);
			}
		} else {
			m_billingSupported = false;
			if (m_billingService != null) {
				m_billingService.unbind();
				m_billingService = null;
			}
			if (m_billingCallbacks != null) {
				m_billingCallbacks.onBillingSupportedChange(false);
			}

			// Support is settled as false, so this observer stops taking responses. Unregister has
			// no effect if another observer has registered since.
			BillingResponseHandler.unregister(this);
		}
	}

	public void onDestroy() {
		// Clean up Google Play service
		if (m_billingService != null) {
			m_billingService.unbind();
			m_billingService = null;
		}
	}

	@Override
	public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, int quantity, long timeMilliseconds, String developerPayload, boolean secureState) {
		Log.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

		// Dismiss the billing progress dialog
		boolean handledOurRequest = false;
		// A showing dialog means this instance started the request. Only then is a cancel reported
		// to the user.
		if (m_billingProgressDialog != null) {
			m_billingProgressDialog.cancel();
			m_billingProgressDialog = null;
			handledOurRequest = true;
		}

		// Cancel the billing timeout Timer
		if (m_billingTimeout != null) {
			m_billingTimeout.cancel();
			m_billingTimeout = null;
		}

		// Handle purchase states
		if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
			// Display success
			ShowAlertDialog(R.string.billing_purchase_successful_title, R.string.billing_purchase_successful_body);

			// The timeout task and onRefreshUI read this flag, so a late timeout shows nothing
			// after a purchase.
			m_purchaseCompleted = true;
		} else if (purchaseState == BillingConsts.PurchaseState.CANCELED && handledOurRequest == true) {
			// Display that the purchase failed
			ShowAlertDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
		}
		
		// Cleared for every state, so configureUpgradeTrialFunctionality stops treating an order
		// as pending.
		AppPreferences.setBooleanPreference(m_activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING", false);
	}

	@Override
	public void onRequestPurchaseResponse(BillingConsts.ResponseCode responseCode) {
		synchronized (m_billingSync) {
			// Dismiss the billing progress dialog
			if (m_billingProgressDialog != null) {
				m_billingProgressDialog.cancel();
				m_billingProgressDialog = null;
			}
		}

		switch (responseCode) {
			case RESULT_OK:
				// Purchase request successfully sent to server
				Log.i(TAG, "purchase response: purchase was successfully sent to server");
				
				// Marks an order as awaiting onPurchaseStateChange. The timeout below alerts only
				// while this is still set.
				AppPreferences.setBooleanPreference(m_activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING", true);
				if (AppPreferences.getBooleanPreference(m_activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING")) {
					// Set a 3 minute timeout
					m_billingTimeout = new Timer();
					// 3 × 60 × 1000 = 180,000 ms.
					int timeoutMillis = 3 * 60 * 1000;
					m_billingTimeout.schedule(new TimerTask() {
						public void run() {
							if (AppPreferences.getBooleanPreference(m_activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING")) {
								// A TimerTask runs off the UI thread, so the dialog and the
								// callback are posted to the activity.
								m_activity.runOnUiThread(new Runnable() {
									public void run() {
										if (m_purchaseCompleted == false) {
											// Display that the purchase request timed out
											ShowAlertDialog(R.string.billing_purchase_timeout_title, R.string.billing_purchase_timeout_body);

											// Callback caller
											if (m_billingCallbacks != null) {
												m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
											}
										}
									}
								});
							}
						}
					}, timeoutMillis);
				}
				break;
			// The item is already owned, so the UI is refreshed without showing a dialog.
			case RESULT_ITEM_ALREADY_OWNED: {
				// Callback caller
				if (m_billingCallbacks != null) {
					m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
				}
				break;
			}
			case RESULT_USER_CANCELED:
				// User pressed back or canceled a dialog
				Log.i("User canceled this purchase");
				break;
			default:
				Log.e(String.format("Purchase failed. Response code: %s", responseCode));

				// Display error message
				ShowAlertDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
				break;
		}
	}

	public void onStart() {
		BillingResponseHandler.register(this);
	}

	public void onStop() {
		// Paired with onStart. While stopped, responses are not delivered to this observer.
		BillingResponseHandler.unregister(this);
	}

	public void setupUpgradeButton(View upgradeButton) {
		upgradeButton.setOnClickListener(createUpgradeListener());
	}

	/**
	 * Shows an alert dialog with an OK button that refreshes the caller's UI
	 * 
	 * @param titleResourceId - Resource ID for the title of the alert
	 * @param bodyResourceId - Resource ID for the main message of the alert
	 */
	private void ShowAlertDialog(int titleResourceId, int bodyResourceId) {
		// The OK button is the only path that calls onRefreshUI after success, failure and timeout
		// alerts.
		AlertDialog alert = new AlertDialog.Builder(m_activity).create();
		alert.setTitle(m_activity.getResources().getString(titleResourceId));
		alert.setMessage(m_activity.getResources().getString(bodyResourceId));
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
				m_activity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (m_billingCallbacks != null) {
							m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
						}
					}
				});
		alert.show();
	}

}
