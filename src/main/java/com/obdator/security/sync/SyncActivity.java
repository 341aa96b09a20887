/*
 * Drives the sync screen: it authenticates the stored account, enumerates remote storage
 * containers and lists local storage, synchronized folders and remote containers in an expandable
 * list, with a second camera page that captures and uploads photos and video. onResume checks the
 * license and PIN, then refreshUI calls authenticate, which either reuses a cached enumeration or
 * runs AuthenticateAndEnumDevicesTask, whose success leads into EnumerateDevicesTask.
 * setSyncStatus moves the shared status field and updates the status icon, text and spinner.
 * inProgress reads that field so authenticate does not start a second run while one is marked as
 * running. The page, status, snapshot path and device list are static, so they outlive a recreated
 * activity.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.common.LicenseManager2;
import com.obdator.security.AccountCreationActivity;
import com.obdator.security.AppPreferences;
import com.obdator.security.BaseActivity;
import com.obdator.security.CustomLayouts;
import com.obdator.security.LicenseManager;
import com.obdator.security.Log;
import com.obdator.security.NewAboutActivity;
import com.obdator.security.PinEntryDialogController;
import com.obdator.security.PreferencesActivity;
import com.obdator.security.R;
import com.obdator.security.SafeAsyncTask;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SyncActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and compared in doOnMediaCapture to choose
	 * how the captured file's path is found.
	 */
	private static final int TAKE_PICTURE_REQUEST = 12654;
	private static final int RECORD_VIDEO_REQUEST = 12655;

	/**
	 * Static so the chosen page survives the activity being recreated; onSaveInstanceState and
	 * onRestoreInstanceState also round-trip it by enum name.
	 */
	private static SyncPage m_syncPage = SyncPage.FILES;
	/**
	 * Read by the layout, menu and back-key logic; written through setSyncStatus, except in
	 * onPause, which drops OFFLINE back to DISCONNECTED when a network is present.
	 */
	private static SyncStatus m_syncStatus = SyncStatus.DISCONNECTED;
	/**
	 * Localized text for the current status, shown in the status line and in the info dialog.
	 */
	private static String m_syncStatusString = "";
	/**
	 * Target file for the camera app's full-size photo: set before ACTION_IMAGE_CAPTURE is
	 * launched and read back when the result arrives, and also stored in instance state for a
	 * recreated activity.
	 */
	private static String m_snapshotFilepath = null;
	
	// caching our enumerated devices for when we leave and return to this activity
	private static List<StorageContainer> m_enumDevices = null;
	/**
	 * Local paste targets, each storage path mapped to itself; exposed through a public static
	 * getter that rebuilds it on every call.
	 */
	private static final HashMap<String, String> m_localPasteContainers = new HashMap<String, String>();
	/**
	 * Remote paste targets, container name mapped to 'containerId:rootId'; refilled only by
	 * GroupData.update, so it stays empty until the file list has been rebuilt after an
	 * enumeration.
	 */
	private static final HashMap<String, String> m_remotePasteContainers = new HashMap<String, String>();
	
	/**
	 * Created lazily by updateGroupAdapter on the first files-page refresh, and null until then;
	 * the list's context menu is registered only at that point.
	 */
	private GroupAdapter m_groupAdapter;
	/**
	 * Help link chosen by showErrorDialogAndFinish from the error code in the message, and opened
	 * by that dialog's Help button.
	 */
	private String m_helpUrl = "";
	
	// caching our server information for display to the user
	private long m_infoCacheChecked = 0;
	/**
	 * Account details text, reused for five minutes after m_infoCacheChecked; getRemoteInfo clears
	 * both whenever the status is not CONNECTED.
	 */
	private String m_infoCache = "";

	/**
	 * Connection states. AUTHENTICATING and CONNECTING count as in progress and show the spinner
	 * in place of the status image.
	 */
	private enum SyncStatus {
		DISCONNECTED,
		OFFLINE,
		AUTHENTICATING,
		AUTHENTICATED,
		CONNECTING,
		CONNECTED,
		ERROR
	}	
	/**
	 * Which of the two pages is shown; FILES is the default and the page the back key returns to.
	 */
	private enum SyncPage {
		FILES,
		CAMERA
	}
	
	/**
	 * True when the device declares either a front-facing camera or the general camera feature;
	 * onCreate hides the picture and video buttons otherwise.
	 */
	private boolean isCameraAvailable() {
		PackageManager pm = getPackageManager();
		boolean hasCamera = false;
		// see if we have a FRONT camera, REAR camera, or any camera at all
		hasCamera |= pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		hasCamera |= pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		return hasCamera;
	}
	
	private void doFirstRunAction() {
	}

	/**
	 * Shows already prepared text and stops the title-bar spinner that the no-argument overload
	 * started; a BadTokenException means the window is gone, so nothing is shown.
	 */
	private void showInfoDialog(String msgString) {
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg
				.setTitle(R.string.sync_info_title)
				.setMessage(msgString)
				.setPositiveButton(R.string.ok, null)
				.show();

			setProgressBarIndeterminateVisibility(false);
		}
		catch ( WindowManager.BadTokenException ex ) {
			// app was closed (or its context reset) before being able to show this dialog, do nothing
		}
	}
	private String deviceLabel() {
		return SyncAccount.instance(this).getMyDeviceLabel();
	}
	/**
	 * Caption for the local group and for local browsing: the localized local prefix, a space,
	 * then the device label held by SyncAccount.
	 */
	private String localLabel() {
		return getString(R.string.syn_prefix_local) + " " + deviceLabel();
	}
	/**
	 * Prefers the license account name when it looks like an email address (non-empty and
	 * containing '@'). Otherwise it falls back to the saved PREF_SYNC_VOGUE_USER value, or an
	 * empty string if none was saved.
	 */
	private String getAccountUsername() {
		String accountUserName = LicenseManager.getAccountUserName(this);
		if(!TextUtils.isEmpty(accountUserName) && accountUserName.contains("@")) {
			return accountUserName;
		}
		return AppPreferences.getStringPreference(this, PREF_KEY_SYNC_VOGUE_USER, "");
	}
	
	/**
	 * Builds the info text on a worker thread because getRemoteInfo may make a network call, then
	 * posts it to the UI thread to be shown. A failure while building it is only printed to the
	 * stack trace.
	 */
	private void showInfoDialog() {
		setProgressBarIndeterminateVisibility(true);
		new Thread() {
			@Override
			public void run() {
				try {
					// Three parts joined with CRLF: the app's version name, the current status
					// text, then the remote account details, which are empty when not connected.
					final String msgString =
						getString(R.string.sync_info_version_colon) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\r\n" +
						getString(R.string.sync_info_state_colon) + " " + m_syncStatusString + "\r\n" +
						getRemoteInfo();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showInfoDialog(msgString);
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();		
	}
	/**
	 * Fetches the user name and storage totals from the online store while CONNECTED, at most once
	 * every five minutes, and returns the cached text in between. With m_infoCacheChecked at
	 * 1,000,000 ms, a call at 1,200,000 reuses the cache and one at 1,300,001 refetches. The
	 * timestamp is taken before the request, so a failed fetch keeps the old text and also waits
	 * five minutes before retrying.
	 */
	private String getRemoteInfo() {
		try {
			if( m_syncStatus == SyncStatus.CONNECTED ) {
				long now = new Date().getTime();
				if( (m_infoCacheChecked + (5 * 60 * 1000)) < now) {
					m_infoCacheChecked = now;
					
					JSONObject obj = SyncAccount.instance(getApplicationContext()).createOnlineStore().getAccountDetails();
					m_infoCache =
						getString(R.string.sync_info_user_colon) + " " + obj.getString("UserName") + "\r\n" +
						getString(R.string.sync_info_totalstorage_colon) + " " + obj.getString("TotalStorageMegabytes") + " MB\r\n" +
						getString(R.string.sync_info_usedstorage_colon) + " " + obj.getString("UsedStorageMegabytes") + " MB\r\n";
				}
			}
			else
			{
				// Leaving CONNECTED resets the cache, so the first call after reconnecting fetches
				// at once.
				m_infoCacheChecked = 0;
				m_infoCache = "";
			}
		}
		catch ( Exception e ) {
			// squash
		}
		
		return m_infoCache;
	}
	/**
	 * Rebuilds the map on every call from the external storage root plus every mounted storage
	 * path, each mapped to itself; a path reported twice collapses into one entry because it is
	 * the key.
	 */
	public static HashMap<String, String> getLocalPasteContainers() {
		m_localPasteContainers.clear();
		String root = SyncUtils.getExternalStorageRoot();
		m_localPasteContainers.put(root, root);
		
		List<String> mounts = SyncUtils.getMountedStorageList();
		if ( mounts.size() > 0 ) {
			for ( String value : mounts ) {
				m_localPasteContainers.put(value, value);
			}
		}
		
		return m_localPasteContainers;
	}
	/**
	 * Returns the live static map itself, so its contents change whenever GroupData.update runs.
	 */
	public static HashMap<String, String> getRemotePasteContainers() {
		return m_remotePasteContainers;
	}
	/**
	 * Positions the indicators at once, then polls the list's right edge up to five times at 100
	 * ms, stopping early once it differs from the value read here, and positions them again on the
	 * UI thread. If the edge never changes, the second pass still runs after about half a second.
	 */
	private void repositionGroupIndicators() {
		final ExpandableListView listView = (ExpandableListView)findViewById(R.id.syncFilesBox);
		final int rv = listView.getRight();

		repositionGroupIndicators(listView);
		
		// the list may not be laid out yet, so wait briefly for its width to change and reposition again
		new Thread() {
			public void run () {
				for ( int ii = 0; ii < 5; ii++ ) {
					try {
						if ( rv != listView.getRight() ) {
							break;
						}
						Thread.sleep(100);
					}
					catch ( InterruptedException ex ) {
						// squash
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						repositionGroupIndicators(listView);
					}
				});
			}
		}.start();
	}
	/**
	 * Puts the expand indicator in a 56 dp strip ending at the list's right edge. For example, at
	 * density 2.0 with the right edge at 720 px, the bounds are 720 - 112 = 608 to 720.
	 */
	private void repositionGroupIndicators(ExpandableListView listView) {
		final int rv = listView.getRight();
		final int left = rv - dip2px(56);
		final int right = rv;
		
		listView.setIndicatorBoundsRelative(left, right);
		listView.requestLayout();
	}
	private void setSyncPageCaption(int resId) {
		TextView tv = (TextView)findViewById(R.id.syncPageCaption);
		tv.setText(resId);
	}
	/**
	 * Hides all three page bodies and the status line and shows a loading caption;
	 * checkPinCodeAndRefreshUI uses it so nothing is visible behind the PIN dialog.
	 */
	private void showLoadingLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(View.GONE);
		findViewById(R.id.syncFilesBox).setVisibility(View.GONE);
		
		findViewById(R.id.syncStatusText).setVisibility(View.GONE);
		findViewById(R.id.syncStatusImage).setVisibility(View.GONE);
		
		setSyncPageCaption(R.string.loading);
	}
	/**
	 * The show-media button appears only when CONNECTED, since browseMediaFiles needs the
	 * account's media folder URL.
	 */
	private void showCameraLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(View.VISIBLE);
		findViewById(R.id.syncFilesBox).setVisibility(View.GONE);
		
		findViewById(R.id.syncStatusText).setVisibility(View.VISIBLE);
		findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
		findViewById(R.id.syncShowMediaButton).setVisibility(m_syncStatus == SyncStatus.CONNECTED ? View.VISIBLE : View.GONE);
		
		setSyncPageCaption(R.string.sync_camera_title);
	}
	/**
	 * Unlike the camera page, showing files also rebuilds the list from current data through
	 * updateGroupAdapter.
	 */
	private void showFilesLayout() {
		findViewById(R.id.syncPhotosBox).setVisibility(View.GONE);
		findViewById(R.id.syncCameraBox).setVisibility(View.GONE);
		findViewById(R.id.syncFilesBox).setVisibility(View.VISIBLE);
		
		findViewById(R.id.syncStatusText).setVisibility(View.VISIBLE);
		findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
		
		setSyncPageCaption(R.string.sync_files_title);
		updateGroupAdapter();
	}
	/**
	 * Each case chooses spinner or status image, the icon color and the status text. Any unlisted
	 * value falls through to ERROR. The new value is stored only after the views are updated, so
	 * inProgress still sees the old status during the switch. Returns the previous status.
	 */
	private SyncStatus setSyncStatus(SyncStatus value) {
		SyncStatus oldValue = m_syncStatus;

		switch ( value ) {
			default:
			case ERROR:
				value = SyncStatus.ERROR;
				findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
				findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusred_sm);
				m_syncStatusString = getString(R.string.sync_status_error);
				break;
			case DISCONNECTED:
				findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
				findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
				m_syncStatusString = getString(R.string.sync_status_disconnected);
				break;
			case OFFLINE:
				findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
				findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
				m_syncStatusString = getString(R.string.sync_status_offline);
				break;
			case AUTHENTICATING:
				findViewById(R.id.syncProgressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.syncStatusImage).setVisibility(View.GONE);
				m_syncStatusString = getString(R.string.sync_status_authenticating);
				break;
			case AUTHENTICATED:
				findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
				findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusyellow_sm);
				m_syncStatusString = getString(R.string.sync_status_authenticated);
				break;
			case CONNECTING:
				findViewById(R.id.syncProgressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.syncStatusImage).setVisibility(View.GONE);
				m_syncStatusString = getString(R.string.sync_status_connecting);
				break;
			case CONNECTED:
				findViewById(R.id.syncProgressBar).setVisibility(View.GONE);
				findViewById(R.id.syncStatusImage).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.syncStatusImage)).setImageResource(R.drawable.statusgreen_sm);
				m_syncStatusString = getString(R.string.sync_status_connected);
				// Reaching CONNECTED starts the file transfer queue, passing the application
				// context rather than the activity.
				FileTransferQueue.start(this.getApplicationContext());
				break;
		}
		
		// make and show our status line
		((TextView)findViewById(R.id.syncStatusText)).setText(m_syncStatusString);
		m_syncStatus = value;

		return oldValue;
	}
	/**
	 * Stores the current time as the PIN's last-verified time; onResume calls it when the account
	 * is not authenticated.
	 */
	protected static void pingPin(Context context) {
		AppPreferences.setLongPreference(context, "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED", new Date().getTime());		
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest: 3 dp at density 1.5
	 * gives (int)(4.5 + 0.5) = 5.
	 */
	private int dip2px(int dip) {
		DisplayMetrics val = getResources().getDisplayMetrics();
		
		float scale = val.density;
		int pix = (int)((dip * scale) + 0.5f);
		return pix;
	}
	/**
	 * Wrong PIN entries allowed before logout. The counter is reset to five each time the PIN
	 * dialog is shown and decremented on each failure, so the fifth wrong entry logs out.
	 */
	private static final int PIN_ENTRY_RETRY_LIMIT = 5;
	private int m_logoutAfter = PIN_ENTRY_RETRY_LIMIT;
	
	/**
	 * shows the pin entry dialog if a pin code has been created and the
	 * session pin code check is required, otherwise refreshes the UI
	 */
	private void checkPinCodeAndRefreshUI() {
		// A PIN is asked for only when one has been set (non-empty hash) and the last verification
		// is older than 900000 ms, which is fifteen minutes.
		boolean pcodeVerified = PinEntryDialogController.verifiedWithinMs(SyncActivity.this, 900000L);
		if ( !pcodeVerified && PinEntryDialogController.getPinHash(this).length() > 0 ) {
			showLoadingLayout();
			
			// The delegate is reused across prompts; prepareDialog calls its reset before each
			// showing.
			if ( delegate == null )
			{
				delegate = new MyPinEntryDelegate(this);
			}
			delegate.setMode(PinEntryDialogController.Mode.VERIFY);
			
			m_logoutAfter = PIN_ENTRY_RETRY_LIMIT;
			// createCustomDialog returns null only when the delegate is missing, and the delegate
			// was just ensured above.
			m_dlg = createCustomDialog(PIN_ENTRY_DIALOG);
			prepareDialog(PIN_ENTRY_DIALOG);
			m_dlg.show();
		}
		else
		{
			refreshUI();
		}
	}
	/**
	 * Starts authentication unless the status is OFFLINE (authenticate itself returns early while
	 * a run is in progress), then shows the selected page.
	 */
	private void refreshUI() {
		if(m_syncStatus != SyncStatus.OFFLINE) {
			authenticate(true);
		}
		if(m_syncPage == SyncPage.CAMERA) {
			showCameraLayout();
		}
		else {
			showFilesLayout();
		}
	}
	/**
	 * Wires the four-slot button bar: slots 1 and 3 switch page, slot 2 is left empty, and slot 4
	 * opens the menu built in onCreateContextMenu, which is why its view is registered for a
	 * context menu.
	 */
	private void setupButtonBar() {
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar)findViewById(R.id.syncButtonBar);
		buttonBar.setParameters(1, R.string.sync_menu_btn_files, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_syncPage = SyncPage.FILES;
				refreshUI();
			}
		});
		buttonBar.setParameters(2, 0, null);
		buttonBar.setEnabled(false);
		buttonBar.setParameters(3, R.string.sync_menu_btn_camera, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_syncPage = SyncPage.CAMERA;
				refreshUI();
			}
		});
		View button = buttonBar.setParameters(4, R.string.sync_menu_btn_more_dot_dot_dot, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(v);
			}
		});
		registerForContextMenu(button);
	}
	/**
	 * Preference keys for the credentials saved after a successful login; saveCredentials writes
	 * all three together, and empty strings mean nothing is saved.
	 */
	private static final String PREF_KEY_SYNC_VOGUE_USER = "PREF_SYNC_VOGUE_USER";
	private static final String PREF_KEY_SYNC_VOGUE_HASH = "PREF_SYNC_VOGUE_HASH";
	private static final String PREF_KEY_SYNC_VOGUE_KEY = "PREF_SYNC_VOGUE_KEY";
	
	/**
	 * Cache cleanup runs at most once per seven hours (25200000 ms) and passes seven days (7 ×
	 * 86400000 ms) to SyncUtils.clearRemoteFileCacheFolder.
	 */
	private static final long MS_TWENTY_FOUR_HOURS = 86400000;
	private static final long MS_SEVEN_DAYS = 7 * MS_TWENTY_FOUR_HOURS;
	private static final long MS_SEVEN_HOURS = 25200000;
	private static final String PREF_KEY_SYNC_CACHE_LAST_CLEANUP = "PREF_SYNC_CACHE_LAST_CLEANUP";
	
	/**
	 * Dialog type id passed to createCustomDialog and prepareDialog.
	 */
	private static final int PIN_ENTRY_DIALOG = 1;
	private Dialog m_dlg;
	private MyPinEntryDelegate delegate = null;
	
	/**
	 * Handles the PIN dialog's results. A correct PIN toasts, dismisses the dialog and refreshes
	 * the screen. A wrong one toasts and counts down m_logoutAfter. The create callbacks do
	 * nothing, because the dialog is put in VERIFY mode.
	 */
	private class MyPinEntryDelegate extends PinEntryDialogController.PinEntryDelegate {
    	final Context mContext;

		public MyPinEntryDelegate(Context context) { 
    		super();
    		mContext = context;
		}
		
		@Override
		protected void onCreatePinSuccess() {
		}
		@Override
		protected void onCreatePinFailure() {
		}
		@Override
		protected void onEnterPinSuccess() {
			WebrootToast.showLongToast(mContext, R.string.sync_pin_code_correct, Toast.LENGTH_LONG);
			if ( m_dlg != null ) {
				m_dlg.dismiss();
			}
			refreshUI();
		}
		@Override
		protected void onEnterPinFailure() {
			WebrootToast.showLongToast(mContext, R.string.sync_pin_code_incorrect, Toast.LENGTH_LONG);
			// Pre-decrement: with the counter at 1, the next failure brings it to 0 and logs out.
			if ( --m_logoutAfter < 1 ) {
				logout(true);
			}
		}
	};
	/**
	 * Clears the saved credentials at once on the calling thread. It then revokes the auth token
	 * on a worker thread, since that is a call into SyncAccount, and back on the UI thread resets
	 * the connection and closes the activity.
	 */
	private void logout(final boolean finish) {
		
		Log.d("DeviceGuard", "logout! unset credentials.");
		saveCredentials("", "", "");
				
		final SyncAccount account = SyncAccount.instance(this);
		Thread t = new Thread() {
			public void run() {
				Log.d("DeviceGuard", "revoke auth token");
				account.revokeAuthenticationToken();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("DeviceGuard", "reset connection");
						resetConnection();
						if ( finish ) {
							Log.d("DeviceGuard", "finish logout.");
						}
						finish();
					}
				});
			}
		};
		t.start();
	}
	/**
	 * Lets the user rename this device. A name unchanged apart from case does nothing, and an
	 * invalid one only toasts. A valid one renames the device container on a worker thread; only
	 * if the server confirms is the local label updated and the connection rebuilt, so the lists
	 * pick up the new name.
	 */
	private void renameMyDevice() {
		final SyncAccount account = SyncAccount.instance(this);
		String currentName = account.getMyDeviceLabel();
		final EditText input = new EditText(this);
		input.setText(currentName);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		final String fCurrentName = currentName;
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.sync_rename_device)
				.setMessage(R.string.sync_rename_device_message)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = input.getText().toString().trim();
						if(fCurrentName.equalsIgnoreCase(newName)) {
							// No change
							return;
						}
						if(isValidDeviceName(newName)) {
							new Thread() {
								public void run() {
									try {
										boolean renamed = account.createOnlineStore().renameContainer(account.getMyDeviceContainerId(), newName);
										if(renamed) {
											runOnUiThread(new Runnable() {
												public void run() {
													account.setMyDeviceLabel(newName);
													reconnect();
												}
											});
										}
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}.start();
						}
						else {
							WebrootToast.showLongToast(SyncActivity.this, R.string.sync_invalid_device_name, Toast.LENGTH_LONG);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null);
	
			alert.show();
		}
		catch ( WindowManager.BadTokenException ex ) {
			// app was closed (or its context reset) before being able to show this dialog, do nothing
		}
	}
	/**
	 * Opens the picture browser on this device's media folder, passing a localized caption; when
	 * SyncAccount gives no URL, it only logs.
	 */
	private void browseMediaFiles() {
		// grab our device folder
		String url = SyncAccount.instance(getApplicationContext()).getMyDeviceMediaFolderUrl(false);
		String title = getString(R.string.sync_folder_media_files);
		if( url != null && url.length() > 0 ) {
	    	try {
				Intent intent = new Intent(getApplicationContext(), BrowsePicturesActivity.class);
				intent.putExtra("album-url", url);
				if( title != null ) {
					intent.putExtra("album-caption", title);
				}
				startActivity(intent);
			} catch ( Exception ex) {
				Log.e("DeviceGuard", "Failed to start an activity for Picture Browse");
			}
		} else {
			Log.e("DeviceGuard", "URL is empty or NULL for browseMediaFiles!!!");
		}
	}
	/**
	 * Opens a synchronized folder in BrowseMagicActivity. The remote path is 'containerId:rootId'
	 * only when both parts are non-empty. The root URL is the local path when there is one,
	 * otherwise the remote path. For example, container 'c1', root 'r9' and local '/sdcard/x' give
	 * root-rpath 'c1:r9' and root-url '/sdcard/x'; the favorites entry, with empty ids, gets no
	 * rpath.
	 */
	private void browseMagicDevice(String label, String containerId, String rootId, String localPath, int iconId) {
		if(label == null) {
			label = "Magic";
		}
		if(localPath == null) {
			localPath = "";
		}
		String rootUrl = null;
		if(containerId != null && rootId != null) {
			if(containerId.length() > 0 && rootId.length() > 0) {
				rootUrl = containerId + ":" + rootId;
			}
		}
		
    	Intent intent = new Intent(getApplicationContext(), BrowseMagicActivity.class);
		intent.putExtra("root-name", label);
	    if(rootUrl != null) {
	    	intent.putExtra("root-rpath", rootUrl);
	    }
	    intent.putExtra("root-iconid", String.valueOf(iconId));
	    if(localPath.length() > 0) {
	    	intent.putExtra("root-url", localPath);
	    	intent.putExtra("root-lpath", localPath);
	    }
	    else {
	    	if(rootUrl != null) {
	    		intent.putExtra("root-url", rootUrl);
	    	}
	    }
		try {
			startActivity(intent);
		} catch ( Exception ex) {
			Log.e("DeviceGuard", "Failed to start an activity for Magic Browse");
		}
	}
	/**
	 * Opens a remote container in BrowseDeviceActivity, with the local mirror path being the
	 * synchronized root plus the label, e.g. label 'Tablet' gives that root plus 'Tablet/'. When
	 * the ids match this device's own container and root, the local path is the external storage
	 * root and the browse is marked not syncable.
	 */
	private boolean browseRemoteDevice(String label, String containerId, String rootId, int iconId) {
		if(label == null) {
			label = "";
		}
		if(containerId == null) {
			containerId = "";
		}
		if(rootId == null) {
			rootId = "";
		}

		boolean isSyncable = true;
		String rootPath = BrowseBaseActivity.getLocalSynchronizedRoot() + label + "/";
		
		SyncAccount account = SyncAccount.instance(this);
		if ( containerId.equalsIgnoreCase(account.getMyDeviceContainerId())
		 &&  rootId.equalsIgnoreCase(account.getMyDeviceContainerRootId()) ) {
			rootPath = SyncUtils.getExternalStorageRoot();
			isSyncable = false;
		}
		// Only one id needs to be non-empty, so a lone container id gives 'id:'. The method
		// returns true once it tries to start the activity, even if the start fails, and false
		// when both ids are empty.
		if(containerId.length() + rootId.length() > 0) {
	    	Intent intent = new Intent(getApplicationContext(), BrowseDeviceActivity.class);
			intent.putExtra("root-name", label);
		    intent.putExtra("root-url", containerId + ":" + rootId);
		    intent.putExtra("root-lpath", rootPath);
		    intent.putExtra("root-rpath", containerId + ":" + rootId);
		    intent.putExtra("root-iconid", String.valueOf(iconId));
		    intent.putExtra("root-syncable", isSyncable);
			try {
				startActivity(intent);
			} catch ( Exception ex) {
				Log.e("DeviceGuard", "Failed to start an activity for Device Browse");
			}
			return true;
		}
		return false;
	}
	/**
	 * Opens a local path in BrowseLocalActivity, paired with this device's own
	 * 'containerId:rootId' as the remote path; an empty path does nothing.
	 */
	private void browseLocalDevice(String localPath) {
		if(localPath.length() > 0) {
			final String label = localLabel();
			final SyncAccount account = SyncAccount.instance(this);
			final String rpath = account.getMyDeviceContainerId() + ":" + account.getMyDeviceContainerRootId();
			
			// open & browse the requested folder
	    	Intent intent = new Intent(getApplicationContext(), BrowseLocalActivity.class);
			intent.putExtra("root-name", label);
		    intent.putExtra("root-url", localPath);
		    intent.putExtra("root-lpath", localPath);
		    intent.putExtra("root-rpath", rpath);
		    intent.putExtra("root-iconid", String.valueOf(R.drawable.sync_my_phone));
			try {
				startActivity(intent);
			} catch ( Exception ex) {
				Log.e("DeviceGuard", "Failed to start an activity for Local Device Browse");
			}
		}
	}
	/**
	 * Rejects an empty name and any name containing a line break, tab, quote, slash, colon, angle
	 * bracket, '*', '?', '|', form feed or NUL. So 'My Phone' passes and 'A/B' fails; a name of
	 * only spaces passes here, but the rename dialogs trim it to empty first.
	 */
	private boolean isValidDeviceName(String candidate) {
		String invalid[] = new String[] {
				"\n",
				"\t",
				"\r",
				"\"",
				"\\", // standard path separators
				"/",
				"'",
				":",
				":",
				"<",
				">",
				"*",
				"?",
				"\000", // null character
				"\f", // form feed
				"|"};

		if(candidate.length() > 0) {
			for ( int ii = 0; ii < invalid.length; ii++ ) {
				if ( candidate.contains(invalid[ii]) ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Reads the synchronized folders from DeviceDataSource and sorts them in SyncFolder's natural
	 * order for display.
	 */
	private ArrayList<SyncFolder> populateSyncFolders() {
		ArrayList<SyncFolder> foldersSynced = DeviceDataSource.getSyncFolders(this);
		Collections.sort(foldersSynced);
		return foldersSynced;
	}
	/**
	 * With a cached non-empty device list, skips the network and marks CONNECTED straight away,
	 * which also starts the transfer queue; otherwise it runs EnumerateDevicesTask.
	 */
	private void enumDevices() {
		if(m_enumDevices != null && m_enumDevices.size() > 0) {
			// quick connect if we already have a list
			updateGroupAdapter();
			setSyncStatus(SyncStatus.CONNECTED);
		}
		else {
			// force an enumeration
			new EnumerateDevicesTask().execute();
		}
	}
	/**
	 * Makes sure the device has a label, then asks SyncAccount to build the storage layout and
	 * keeps the result in the static cache. A non-empty list moves to CONNECTED and refreshes the
	 * UI. An empty list or a missing label leaves the status at AUTHENTICATED. The list is rebuilt
	 * in both cases.
	 */
	private class EnumerateDevicesTask extends SafeAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// The status change is skipped when the activity is finishing, since setSyncStatus
			// touches views.
			if ( SyncActivity.this.isFinishing() ) {
				return;
			}
			setSyncStatus(SyncStatus.CONNECTING);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if(getDeviceNameInBackground()) {
				m_enumDevices = SyncAccount.instance(getApplicationContext()).initStorageLayout();
				return m_enumDevices.size() > 0;
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				setSyncStatus(SyncStatus.CONNECTED);
				doFirstRunAction();
				// refreshUI calls authenticate again; with the cache now filled and the account
				// authenticated, that path ends in enumDevices' quick branch rather than a second
				// enumeration.
				refreshUI();
			}
			else {
				setSyncStatus(SyncStatus.AUTHENTICATED);
			}
			updateGroupAdapter();
		}
		
		
		/**
		 * Runs on the background thread and blocks it until a label exists. A saved label
		 * preference is tried first. After that, a non-cancelable dialog is posted to the UI
		 * thread and the thread waits on a private monitor until OK is pressed or the dialog
		 * cannot be shown. It returns false if interrupted, or if the activity is finishing or
		 * destroyed after a wake-up, so a closed screen ends the loop.
		 */
		private synchronized boolean getDeviceNameInBackground() {
			final SyncActivity zThis = SyncActivity.this;
			final Object monitor = new Object();
			final SyncAccount account = SyncAccount.instance(zThis);

			// get the device name if it was saved
			if(!account.isMyDeviceLabelSet()) {
				String value = AppPreferences.getStringPreference(zThis, "PREF_SYNC_MY_DEVICE_LABEL");
				// A saved label is used only if it passes the same validation as typed input.
				if (isValidDeviceName(value)) {
					account.setMyDeviceLabel(value);
				}
			}
			
			// keep asking the user to name the device until a label has been set
			while ( !account.isMyDeviceLabelSet() ) {
				SyncActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						String currentName = account.getMyDeviceLabel();
						final EditText input = new EditText(SyncActivity.this);
						input.setText(currentName);
						input.setInputType(InputType.TYPE_CLASS_TEXT);

						try {
							AlertDialog.Builder alert = new AlertDialog.Builder(SyncActivity.this)
								.setTitle(R.string.sync_name_device)
								.setMessage(R.string.sync_name_device_message)
								.setView(input)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String newName = input.getText().toString().trim();
										// An unchanged name is accepted even if it would fail
										// validation. An invalid new name is not stored, so the
										// loop prompts again after the wake-up.
										if(currentName.equalsIgnoreCase(newName) || isValidDeviceName(newName)) {
											// new name is good, or no change
											account.setMyDeviceLabel(newName);
										}
										else {
											WebrootToast.showLongToast(SyncActivity.this, R.string.sync_invalid_device_name, 2);
										}									
										synchronized(monitor) {
											monitor.notify(); // get the background thread out of its monitor.wait() call
										}
									}
								})
								.setCancelable(false);
							alert.show();
						}
						catch ( WindowManager.BadTokenException ex ) {
							// app was closed (or its context reset) before being able to show this dialog, release the background thread
							synchronized(monitor) {
								monitor.notify();
							}
						}
					}
				});
				// wait for the user to hit ok
				try {
					synchronized(monitor) {
						// Waits with no timeout; only the dialog's OK or a failed show wakes this
						// thread.
						monitor.wait();
					}
				}
				catch(InterruptedException e) {
					return false;
				}
				if ( SyncActivity.this.isFinishing() || SyncActivity.this.isDestroyed() ) {
					return false;
				}
			}
			
			// it is now set
			return true;
		}
	}
	/**
	 * Confirms stopping the synchronization of a folder. The favorites folder is purged as a
	 * whole; any other folder is removed by its 'container:folder' path. The checkbox, checked by
	 * default, also deletes the local copy recursively and prunes the directory tree from that
	 * path, and only that branch refreshes the screen.
	 */
	private void showUnsynchronizeDialog(final String rpath, final String lpath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    View ad = getLayoutInflater().inflate(R.layout.check_box, null);
	    final Context context = getApplicationContext();
	    final CheckBox cb = (CheckBox)ad.findViewById(R.id.check_box);

	    cb.setText(R.string.sync_dlg_msg_delete_local_items);
		cb.setChecked(true);
		
	    try {
			builder.setView(ad);
			builder.setTitle(R.string.sync_dlg_title_confirm_unsynchronize)
				.setMessage(context.getString(R.string.sync_dlg_msg_confirm_unsynchronize_fmt_s, ((lpath == null) ? "" : lpath)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(isFavoritesFolder(lpath)) {
							DeviceDataSource.purgeFavorites(context);
						}
						else {
							DeviceDataSource.removeSynchronizedFolder(context, rpath);
						}
						if ( cb.isChecked() ) {
							if ( lpath != null ) {
								SyncUtils.deleteFileOrDirectoryRecursively(new File(lpath));
								BrowseBaseDeviceActivity.pruneDirTree(lpath);
								refreshUI();
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	    }
	    catch ( WindowManager.BadTokenException ex ) {
	    	// app was closed (or its context reset) before being able to show this dialog, do nothing
	    }
	}
	/**
	 * Queues a folder for synchronization off the UI thread. Favorites go through their own queue
	 * call; others pass the local path with a trailing slash added, plus the remote path.
	 */
	private void synchronizeFolder(final String rpath, final String lpath) {
		new Thread() {
			public void run() {
				if(isFavoritesFolder(lpath)) {
					BrowseBaseDeviceActivity.addFavoritesToSynchronizeQueue(getApplicationContext());
				}
				else {
					BrowseBaseDeviceActivity.addFolderToSynchronizeQueue(getApplicationContext(), SyncUtils.addTrailingSlash(lpath), rpath);
				}
			}
		}.start();
	}
	/**
	 * Exact string match against the local favorites folder, so a path that differs only by a
	 * trailing slash does not match.
	 */
	private boolean isFavoritesFolder(String path) {
		return BrowseBaseActivity.getLocalFavoritesFolder().equals(path);
	}
	
	/**
	 * Drops all connection state: it purges cached folder data, marks DISCONNECTED, empties the
	 * static device list and rebuilds the list data, so the remote group disappears.
	 */
	private void resetConnection() {
		DeviceDataSource.purgeFolderCaches(this);
		setSyncStatus(SyncStatus.DISCONNECTED);
		m_enumDevices = null;
		if ( m_groupAdapter != null ) {
			m_groupAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * When online, wipes the state and refreshes, then calls authenticate, whose inProgress check
	 * stops a second run if the first has already marked itself in progress. When offline, only
	 * authenticate runs, which shows the offline or network-down dialog.
	 */
	private void reconnect() {
		if ( isOnline() ) {
			resetConnection(); // make sure everything is wiped out
			refreshUI(); // reflects the state of the objects wiped out in resetConnection
		}
		authenticate(true);
	}
	
	/**
	 * True only when an active network exists and reports connected; a missing service or no
	 * active network counts as offline.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm != null ) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if ( ni != null ) {
				return ni.isConnected(); 
			}
		}
		return false;
	}
	/**
	 * OK either closes the activity or just dismisses the dialog. A message containing e339, e335
	 * or e005, checked case-insensitively in that order with the first match winning, adds a Help
	 * button that opens the matching URL from resources. When no app can open the URL, a toast is
	 * shown instead.
	 */
	private void showErrorDialogAndFinish(String message, final boolean finishOnOk) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
  		  .setTitle(R.string.error)
  		  .setIcon(android.R.drawable.ic_dialog_alert)
  		  .setMessage(message);
		if (finishOnOk) {
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
		}
		else {
			alert.setPositiveButton(R.string.ok, null);
		}
		
	    Boolean errorHelpDefined = false;
	    if(message.toLowerCase().contains("e339")) {
	    	m_helpUrl = getResources().getString(R.string.account_creation_error_url_e339);
	    	errorHelpDefined = true;
	    }
	    else if(message.toLowerCase().contains("e335")) {
	    	m_helpUrl = getResources().getString(R.string.account_creation_error_url_e335);
	    	errorHelpDefined = true;
	    }
	    else if(message.toLowerCase().contains("e005")) {
	    	m_helpUrl = getResources().getString(R.string.account_creation_error_url_e005);
	    	errorHelpDefined = true;
	    }
	    if ( errorHelpDefined ) {
			alert.setNegativeButton(R.string.help,
				new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int id) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(m_helpUrl));
						try {
							startActivity(browserIntent);
						}
						catch ( ActivityNotFoundException ex )
						{
							// doesnt appear to have a browser app, toast an advisement
							Toast.makeText(SyncActivity.this, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
						}
				    }
			    }
		    );
	    }
	    try {
			alert.show();
	    }
	    catch ( WindowManager.BadTokenException ex ) {
	    	// app was closed (or its context reset) before being able to show this dialog, do nothing.
	    }
	}	
	/**
	 * Loads the credentials, authenticates through SyncAccount in the background and, on an 'OK'
	 * result, saves them and enumerates devices. An e339 result sends the user to account creation
	 * and closes this screen. Any other result, including the empty string when offline or without
	 * credentials, clears the saved credentials and sets ERROR; an error dialog follows only if
	 * the activity is still up.
	 */
	private class AuthenticateAndEnumDevicesTask extends SafeAsyncTask<Void, Void, String> {
		private String m_uName, m_uPwd, m_uKey;
		private final SyncActivity m_activityContext;
		
		public AuthenticateAndEnumDevicesTask(SyncActivity activity) {
			m_activityContext = activity;
		}
		/**
		 * Saved preferences come first; an empty saved password hash or key falls back to the
		 * license's value. An empty user name returns false before anything else is read, and all
		 * three values must be non-empty.
		 */
		private boolean getCredentials() {
			m_uName = getAccountUsername();
			if(TextUtils.isEmpty(m_uName)) {
				return false;
			}
			m_uPwd = AppPreferences.getStringPreference(m_activityContext, PREF_KEY_SYNC_VOGUE_HASH, "");
			m_uKey = AppPreferences.getStringPreference(m_activityContext, PREF_KEY_SYNC_VOGUE_KEY, "");
			if(m_uPwd.length() == 0) {
				m_uPwd = LicenseManager.getVoguePasswordHash(m_activityContext);
			}
			if(m_uKey.length() == 0) {
				m_uKey = LicenseManager.getVogueKey(m_activityContext);
			}
			
			boolean haveCreds = (m_uName.length() > 0) && (m_uPwd.length() > 0) && (m_uKey.length() > 0);
			return haveCreds;
		}
		/**
		 * Runs on the background thread, so the AUTHENTICATING status is posted to the UI thread.
		 * Missing credentials start account creation, with the login-after-register flag set when
		 * a user name is known, and finish this activity.
		 */
		private synchronized boolean getCredentialsInBackground() {
			if( getCredentials() ) {
				runOnUiThread(new Runnable() {
					public void run() {
						setSyncStatus(SyncStatus.AUTHENTICATING);
					}
				});
			}
			else {
				Intent i = new Intent(SyncActivity.this, AccountCreationActivity.class);
				i.putExtra("caller-activity", "SyncActivity");
				if( !TextUtils.isEmpty(getAccountUsername())) {
					i.putExtra("EXTRAS_LOGIN_AFTER_REGISTER_KEYCODE", true);
				}
				startActivity(i);
				finish();
				return false;
			}
			if ( (m_uName == null) || (m_uName.length() <= 0) ) {
				return false;
			}
			return true;
		}
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
	
			// getCredentialsInBackground is evaluated last, so account creation is not launched
			// when offline or already finishing.
			if ( isOnline() && !SyncActivity.this.isFinishing() && getCredentialsInBackground() ) {
				Log.i("doAuthenticate");
				SyncAccount account = SyncAccount.instance(getApplicationContext());
				// The license keycode is sent along with the user name, password hash and key.
				result = account.doAuthenticate(LicenseManager.getKeycode(getApplicationContext()), m_uName, m_uPwd, m_uKey);
				if (result.equalsIgnoreCase("OK")) {
					// we're good
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if (result.equalsIgnoreCase("OK")) {
				// Credentials are saved only after the server accepts them, so getCredentials
				// reads these values first on later runs.
				saveCredentials(m_uName, m_uPwd, m_uKey);
				enumDevices();
			}
			else if (result.toLowerCase().contains("e339")) {
				// send the user to the account creation page
				Intent i = new Intent(SyncActivity.this, AccountCreationActivity.class);
				i.putExtra("caller-activity", "SyncActivity");
				if( !TextUtils.isEmpty(getAccountUsername())) {
					i.putExtra("EXTRAS_LOGIN_AFTER_REGISTER_KEYCODE", true);
				}
				startActivity(i);
				finish();
			}
			else {
				// scrap those credentials we saved or the user will be stuck here
				saveCredentials("", "", "");
				setSyncStatus(SyncStatus.ERROR);

				// unexpected errors
				if ( isFinishing() ) {
					return; // only show a dialog if we have a UI
				}

				// The raw result is put into the localized message, which also lets
				// showErrorDialogAndFinish spot e335 or e005 in it and offer help.
				showErrorDialogAndFinish(String.format(getString(R.string.account_login_unexpected_error), result), false);
			}
		}
	}
	/**
	 * Returns at once while a run is in progress. Offline, an account SyncAccount already reports
	 * as authenticated moves to OFFLINE with a retry dialog; otherwise a network-down error closes
	 * the activity on OK. Online, an authenticated account goes straight to enumeration, and any
	 * other goes through the full authentication task. Passing false ignores an existing session
	 * and forces that task, as onResume does after an account change.
	 */
	private void authenticate(boolean createIfNeeded) {
		if ( inProgress() ) {
			return; // there's already an auth/enum in progress, so we shouldn't start another one now
		}

		boolean authenticated = createIfNeeded && SyncAccount.instance(getApplicationContext()).isAuthenticated();
		if ( !isOnline() ) {
			if ( authenticated ) {
				try {
					setSyncStatus(SyncStatus.OFFLINE);
					// Retry calls authenticate again; OK only dismisses, leaving the OFFLINE
					// status and the current lists shown.
					new AlertDialog.Builder(this)
						.setTitle(R.string.sync_dlg_title_connection_error)
						.setMessage(R.string.sync_dlg_msg_connection_error)
						.setPositiveButton(R.string.retry,
								new DialogInterface.OnClickListener() {
				            	   public void onClick(DialogInterface dialog, int id) {
				            		   authenticate(true);
				            	   }
				               })
						.setNegativeButton(R.string.ok, null) 
						.create()
						.show();
				}
				catch ( Exception ex ) {
					Log.e("DeviceGuard", "Could not show dialog because of an exception: " + ex.getClass().getName());
				}
			}
			else {
				// With no existing session there is nothing to show offline, so OK closes the
				// screen.
				showErrorDialogAndFinish(getString(R.string.sync_error_network_down), true);
			}
			return;
		}

		if ( authenticated ) {
			enumDevices();
		}
		else {
			new AuthenticateAndEnumDevicesTask(this).execute();
		}
	}
	/**
	 * The two states set while a task runs serve as the busy flag for authenticate and the back
	 * key.
	 */
	private boolean inProgress() {
		return (m_syncStatus == SyncStatus.AUTHENTICATING) || (m_syncStatus == SyncStatus.CONNECTING);
	}
	/**
	 * Writes all three keys together; empty strings forget the credentials on logout, failed login
	 * or account change.
	 */
	private void saveCredentials(String uName, String uPwd, String uKey) {
		AppPreferences.setStringPreference(this, PREF_KEY_SYNC_VOGUE_USER, uName);
		AppPreferences.setStringPreference(this, PREF_KEY_SYNC_VOGUE_HASH, uPwd);
		AppPreferences.setStringPreference(this, PREF_KEY_SYNC_VOGUE_KEY, uKey);
    }
	/**
	 * The More button's menu depends on status. Transfer status, settings and logout are hidden in
	 * ERROR; reconnect shows in OFFLINE, CONNECTED, AUTHENTICATED and ERROR; rename needs an
	 * online CONNECTED session; help and info always appear. Long-pressing a child of the
	 * synchronized group while online offers start-sync and unsynchronize. The ids are handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if ( v instanceof Button ) {
			menu.setHeaderTitle(R.string.sync_menu_btn_more_dot_dot_dot);
			if ( (m_syncStatus == SyncStatus.OFFLINE) || (m_syncStatus == SyncStatus.CONNECTED)
			  || (m_syncStatus == SyncStatus.AUTHENTICATED) || (m_syncStatus == SyncStatus.ERROR) ) {
				if ( m_syncStatus != SyncStatus.ERROR ) {
					menu.add(0, 1, 0, R.string.sync_menu_btn_transfer_status);
					menu.add(0, 2, 0, R.string.settings);
					menu.add(0, 3, 0, R.string.sync_menu_btn_logout);
				}
				menu.add(0, 4, 0, R.string.sync_menu_btn_reconnect);
				if ( isOnline() && (m_syncStatus == SyncStatus.CONNECTED) ) {
					menu.add(0, 5, 0, getString(R.string.sync_rename_fmt_s, deviceLabel()));
				}
			}
			menu.add(0, 6, 0, R.string.sync_menu_btn_help);
			menu.add(0, 7, 0, R.string.sync_menu_btn_info);
		}
		else if ( (v instanceof ExpandableListView) && isOnline() ) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
			if ( ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
				int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				if ( m_groupAdapter.isSynchronizedGroup(group) ) {
					menu.add(0, 11, 0, R.string.sync_menu_ctx_folderstartsync);
					menu.add(0, 12, 0, R.string.sync_menu_ctx_folderunsynchronize);
				}
			}
		}
	}
	/**
	 * Ids 11 and 12 check again that the pressed row is a child of the synchronized group, then
	 * build the remote path as 'containerId:folderId' for sync or unsynchronize. Ids 1 to 7 run
	 * the general menu actions. Unknown ids return false so other handlers can take the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
			case 11: {
		    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
	            long packed = info.packedPosition;
		    	if ( ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
		    		int group = ExpandableListView.getPackedPositionGroup(packed);
		    		int child = ExpandableListView.getPackedPositionChild(packed);
		    		if(m_groupAdapter.isSynchronizedGroup(group)) {
		    			GroupAdapter.GroupChild groupChild = m_groupAdapter.getGroupChild(group, child);
		    			synchronizeFolder(groupChild.m_containerId + ":" + groupChild.m_folderId, groupChild.m_localPath);
		    		}
		    	}
			}
			break;
			case 12: {
		    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
	            long packed = info.packedPosition;
		    	if ( ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ) {
		    		int group = ExpandableListView.getPackedPositionGroup(packed);
		    		int child = ExpandableListView.getPackedPositionChild(packed);
		    		if(m_groupAdapter.isSynchronizedGroup(group)) {
		    			GroupAdapter.GroupChild groupChild = m_groupAdapter.getGroupChild(group, child);
		    			showUnsynchronizeDialog(groupChild.m_containerId + ":" + groupChild.m_folderId, groupChild.m_localPath);
		    		}
		    	}
			}
			break;
			case 1:
			{
				startActivity(new Intent(SyncActivity.this, FileTransferStatusActivity.class));
			}
			break;
			case 2:
			{
				Intent intent = new Intent(SyncActivity.this, PreferencesActivity.class);
				intent.putExtra("page", 6);				
				startActivity(intent);
			}
			break;
			case 3:
				logout(true);
			break;
			case 4:
				reconnect();
			break;
			case 5:
				renameMyDevice();
			break;
			case 6: // help
				showHelp("android/SecureSync/index.htm");
			break;
			case 7:
				showInfoDialog();
			break;
			default:
				return false;
		}
		return true;
	}
	/**
	 * Expandable list adapter over GroupData. getChild and getGroup return null, so row views and
	 * click handlers read GroupData through the typed accessors below.
	 */
	private class GroupAdapter extends BaseExpandableListAdapter {
		private final GroupData m_groupData = new GroupData();

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return (long)childPosition;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View childView = convertView;
			if ( childView == null ) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				childView = inflater.inflate(R.layout.sync_activity_child_row, null);
			}
			TextView tvChildName = (TextView)childView.findViewById(R.id.tvChildName);
			tvChildName.setText(m_groupData.getChildName(groupPosition, childPosition));
			ImageView ivChildIcon = (ImageView)childView.findViewById(R.id.ivChildIcon);
			int iconId = m_groupData.getChildIconId(groupPosition, childPosition);
			if(iconId > 0) {
				ivChildIcon.setImageResource(iconId);
			}
			else {
				ivChildIcon.setImageDrawable(null);
			}
			return childView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return m_groupData.getChildCount(groupPosition);
		}
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		@Override
		public int getGroupCount() {
			return m_groupData.getGroupCount();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return (long)groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View groupView = convertView;
			if ( groupView == null ) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				groupView = inflater.inflate(R.layout.sync_activity_group_row, null);
			}
			TextView tvGroupName = (TextView)groupView.findViewById(R.id.tvGroupName);
			tvGroupName.setText(m_groupData.getGroupName(groupPosition));
			ImageView ivGroupIcon = (ImageView)groupView.findViewById(R.id.ivGroupIcon);
			int iconId = m_groupData.getGroupIconId(groupPosition);
			if(iconId > 0) {
				ivGroupIcon.setImageResource(iconId);
			}
			else {
				ivGroupIcon.setImageDrawable(null);
			}
			return groupView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		/**
		 * Rebuilds GroupData before notifying, so every notifyDataSetChanged call rereads the
		 * mounts, the synchronized folders and the device list.
		 */
		@Override
		public void notifyDataSetChanged() {
			m_groupData.update();
			super.notifyDataSetChanged();
		}
		public GroupChild getGroupChild(int groupPosition, int childPosition) {
			return m_groupData.getChild(groupPosition, childPosition);
		}
		public boolean isLocalGroup(int groupPosition) {
			return m_groupData.isLocalGroup(groupPosition);
		}
		public boolean isRemoteGroup(int groupPosition) {
			return m_groupData.isRemoteGroup(groupPosition);
		}
		public boolean isSynchronizedGroup(int groupPosition) {
			return m_groupData.isSynchronizedGroup(groupPosition);
		}
		/**
		 * Holds up to three groups: the local one always, plus remote and synchronized when they
		 * have content. Positions are fixed: 0 is local, 1 is remote if present and synchronized
		 * otherwise, and 2 is synchronized only when remote is present.
		 */
		private class GroupData {
			/**
			 * The first local group has icon -1 and no children; the first update replaces it.
			 */
			private GroupHolder m_localGroup = new GroupHolder(localLabel(), -1);
			private GroupHolder m_synchronizedGroup = null;
			private GroupHolder m_remoteGroup = null;

			/**
			 * The local group is never set to null, so the count runs from 1 to 3.
			 */
			public int getGroupCount() {
				int count = 0;
				if(m_localGroup != null) {
					count++;
				}
				if(m_remoteGroup != null) {
					count++;
				}
				if(m_synchronizedGroup != null) {
					count++;
				}
				return count;
			}
			/**
			 * Missing groups give empty values, but a child index out of range in an existing
			 * group still throws from the list.
			 */
			private String getChildName(int groupPosition, int childPosition) {
				GroupHolder group = getGroup(groupPosition);
				return group == null ? "" : group.m_children.get(childPosition).m_name;
			}
			private int getChildCount(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				return group == null ? 0 : group.m_children.size();
			}
			private int getChildIconId(int groupPosition, int childPosition) {
				GroupHolder group = getGroup(groupPosition);
				// A child without a positive icon id gets the plain folder icon, as do the local
				// storage entries added with 0.
				int iconId = group == null ? 0 : group.m_children.get(childPosition).m_iconId;
				if(iconId <= 0) {
					iconId = R.drawable.sync_folder;
				}
				return iconId;
			}
			private GroupChild getChild(int groupPosition, int childPosition) {
				GroupHolder group = getGroup(groupPosition);	
				return group == null ? null : group.m_children.get(childPosition);
			}
			private String getGroupName(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				return group == null ? "" : group.m_name;
			}
			private int getGroupIconId(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				return group == null ? 0 : group.m_iconId;
			}
			private boolean isLocalGroup(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				// Compares by identity, since GroupHolder does not override equals, so a position
				// maps to a role only for the current holder objects.
				return (group != null) && (group.equals(m_localGroup));
			}
			private boolean isRemoteGroup(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				return (group != null) && (group.equals(m_remoteGroup));
			}
			private boolean isSynchronizedGroup(int groupPosition) {
				GroupHolder group = getGroup(groupPosition);
				return (group != null) && (group.equals(m_synchronizedGroup));
			}
			/**
			 * For example, with a synchronized group but no remote group (as when OFFLINE),
			 * position 1 is synchronized and position 2 returns null; with both, 1 is remote and 2
			 * synchronized.
			 */
			private GroupHolder getGroup(int groupPosition) {
				if(groupPosition == 0) {
					return m_localGroup;
				}
				else if(groupPosition == 1) {
					return (m_remoteGroup != null) ? m_remoteGroup : m_synchronizedGroup;
				}
				else if(groupPosition == 2) {
					if(m_remoteGroup != null) {
						return m_synchronizedGroup;
					}
				}
				return null;
			}
			/**
			 * Rebuilds the groups from scratch. The local group lists the external storage root
			 * and every mount only when at least one mount is reported; with none it has no
			 * children, and clicking it browses the root directly. The synchronized group exists
			 * only when there are synchronized folders. The remote group is dropped when OFFLINE
			 * or when the device list is empty, and the remote paste map is refilled along with
			 * it.
			 */
			private void update() {
				m_remotePasteContainers.clear();
				m_localGroup = new GroupHolder(localLabel(), R.drawable.sync_group_local);
				List<String> mounts = SyncUtils.getMountedStorageList();
				if(mounts.size() > 0) {
					m_localGroup.addChild(SyncUtils.getExternalStorageRoot(), "", "", "", 0);
					for ( String value : mounts ) {
						m_localGroup.addChild(value, "", "", "", 0);
					}
				}
				ArrayList<SyncFolder> foldersSynced = populateSyncFolders();
				if ( foldersSynced.size() > 0 ) {
					m_synchronizedGroup = new GroupHolder(getString(R.string.sync_group_synchronized_folders), R.drawable.sync_group_synced);
					for(SyncFolder folder : foldersSynced) {
						if ( folder.isFavoritesFolder() ) {
							// The favorites entry has empty ids and uses the local favorites path,
							// which browseMagicDevice then uses as its root URL.
							m_synchronizedGroup.addChild(getString(R.string.sync_title_my_favorites), "", "", BrowseBaseActivity.getLocalFavoritesFolder(), R.drawable.sync_folder_synced);
						} else {
							m_synchronizedGroup.addChild(folder.getDisplayName(), folder.getContainerId(), folder.getItemId(), folder.getLocalPath(), R.drawable.sync_folder_synced);
						}
					}
				}
				else {
					m_synchronizedGroup = null;
				}
				if(m_syncStatus == SyncStatus.OFFLINE) {
					m_remoteGroup = null;
				}
				else {
					if ( m_enumDevices != null && !m_enumDevices.isEmpty() ) {
						m_remoteGroup = new GroupHolder(getString(R.string.sync_group_remote_containers), R.drawable.sync_group_remote);
						for(StorageContainer container : m_enumDevices) {
							m_remoteGroup.addChild(container.getName(), container.getId(), container.getRootId(), "", container.getIconId());
							// MYMOBILE containers stay browsable but are not offered as paste
							// targets.
							if ( container.getType() != com.obdator.security.sync.StorageContainer.ContainerType.MYMOBILE ) {
								// devices and containers can be accessed as copy/paste targets, so add to the list
								m_remotePasteContainers.put(container.getName(), container.getId() + ":" + container.getRootId());
							}
						}
					}
					else {
						m_remoteGroup = null;
					}
				}
			}
			private class GroupHolder {
				private final String m_name;
				private final int m_iconId;
				private final List<GroupChild> m_children = new ArrayList<GroupChild>();

				public GroupHolder(String name, int iconId) {
					m_name = name;
					m_iconId = iconId;
				}
				/**
				 * Skips a child whose name, container id and folder id all equal an existing one,
				 * ignoring path and icon; so if the storage root also appears in the mount list,
				 * it is listed once.
				 */
				private void addChild(String name, String containerId, String folderId, String localPath, int iconId) {
					for(GroupChild child : m_children) {
						if( child.m_name.equals(name) && child.m_containerId.equals(containerId) && child.m_folderId.equals(folderId) ) {
							return;
						}
					}
					m_children.add(new GroupChild(name, containerId, folderId, localPath, iconId));
				}
			}
		}
		/**
		 * Row data. For remote rows, folderId holds the container's root id; local rows carry
		 * their storage path as the name, which onChildClick browses.
		 */
		private class GroupChild {
			final String m_name;
			final String m_containerId;
			final String m_folderId;
			final String m_localPath;
			final int m_iconId;
			
			public GroupChild(String name, String containerId, String folderId, String localPath, int iconId) {
				m_name = name;
				m_containerId = containerId;
				m_folderId = folderId;
				m_localPath = localPath;
				m_iconId = iconId;
			}
		}
	}	
	/**
	 * Sets up the window and static views only; connecting waits for onResume. The indeterminate
	 * progress feature is requested before setContentView, as Android requires. The status starts
	 * at DISCONNECTED, camera buttons are wired only when a camera feature exists, and the server
	 * file cache cleanup starts last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// If the activity is already finishing after super.onCreate, no views are set up.
		if ( isFinishing() ) {
			return;
		}

		setContentView(R.layout.sync_activity);
		setTitle(R.string.sync_task_title);
		
		setSyncStatus(SyncStatus.DISCONNECTED);
		setupButtonBar();
		
		if ( isCameraAvailable() ) {
			View.OnClickListener photoListener = new View.OnClickListener() {
				public void onClick(View v) {
					long now = System.currentTimeMillis();
					// Builds a name of the form yyyyMMdd_HHmmss followed by '.jpg' from the
					// current time; '1$' feeds the same time value to every date field, and '2$'
					// appends the extension.
					m_snapshotFilepath = SyncUtils.getServerFileCacheFolder() + String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%2$s", now, ".jpg");
					// The camera app writes through a content URI from this app's FileProvider,
					// whose authority is the package name plus '.provider', while the plain file
					// path is kept for the result handler.
					Uri uri = FileProvider.getUriForFile(SyncActivity.this, (SyncActivity.this).getApplicationContext().getPackageName() + ".provider",
						new File(m_snapshotFilepath));

					// grab a picture and store it
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			    	try {
						startActivityForResult(intent, TAKE_PICTURE_REQUEST);
					} catch ( Exception ex) {
						Log.e("DeviceGuard", "Failed to start an activity for Image Capture");
						Log.e("DeviceGuard", ex);
					}
				}
			};
			findViewById(R.id.syncTakePictureButton).setOnClickListener(photoListener);

			View.OnClickListener videoListener = new View.OnClickListener() {
				public void onClick(View v) {
					// record a video
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
			    	try {
						startActivityForResult(intent, RECORD_VIDEO_REQUEST);
					} catch ( Exception ex) {
						Log.e("DeviceGuard", "Failed to start an activity for Video Capture");
					}
				}
			};
			findViewById(R.id.syncRecordVideoButton).setOnClickListener(videoListener);
		}
		else {
			findViewById(R.id.syncTakePictureButton).setVisibility(View.GONE);
			findViewById(R.id.syncRecordVideoButton).setVisibility(View.GONE);
		}
		
		findViewById(R.id.syncUploadCurrentMediaButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				uploadCurrentMedia();
			}
		});
		findViewById(R.id.syncShowMediaButton).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			browseMediaFiles();
    		}
    	});
		
		View homeButton = findViewById(R.id.avHome);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		clearRemoteFileCacheFolder();
	}
	private void clearRemoteFileCacheFolder() {
		new ClearServerCacheTask(SyncActivity.this).execute();
	}
	/**
	 * Shows a loading spinner while the server file cache is cleared, at most once per seven
	 * hours, passing a seven-day value, and the cleanup time is recorded. A failure to show or
	 * dismiss the spinner is ignored. A cleanup error is logged without updating the timestamp, so
	 * the next launch tries again.
	 */
	private class ClearServerCacheTask extends SafeAsyncTask<Void, Void, Boolean> 
	{
		ProgressDialog m_dialog = null;
		public ClearServerCacheTask( Activity activity ) {
			try {
				m_dialog = ProgressDialog.show(activity, "", getString(R.string.loading), true);
			}
			catch ( Exception ex ) {
				// kludge: allow the dialog to eat the exception since we dont care if the dialog loads or not
				m_dialog = null; // just in case we got some partially locked object
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				long now = new Date().getTime();
				// For example, with the last cleanup at T, a launch at T + 6 h skips and one at T
				// + 8 h cleans and stores the new time.
				if ( AppPreferences.getLongPreference(SyncActivity.this.getApplicationContext(), PREF_KEY_SYNC_CACHE_LAST_CLEANUP) < (now - MS_SEVEN_HOURS) ) {
					SyncUtils.clearRemoteFileCacheFolder(MS_SEVEN_DAYS);
					AppPreferences.setLongPreference(SyncActivity.this.getApplicationContext(), PREF_KEY_SYNC_CACHE_LAST_CLEANUP, now);
				}
			}
			catch ( Exception ex ) {
				Log.e("Exception while clearing remote file cache folder: ", ex);
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if ( m_dialog != null ) {
					m_dialog.dismiss();
				}
			}
			catch ( Exception ex ) {
				// kludge: allow the dialog to eat the exception since we dont care if the dialog goes away or not
			}
		}
	}
	/**
	 * On a configuration change, a settled list (OFFLINE or CONNECTED) is rebuilt and resized,
	 * which also repositions the indicators. Otherwise only the indicators are repositioned, and
	 * the delayed second pass picks up the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(m_syncPage == SyncPage.FILES) {
			if ( (m_syncStatus == SyncStatus.OFFLINE) || (m_syncStatus == SyncStatus.CONNECTED) ) {
				updateGroupAdapter(); // change the width of this to compensate for the new width
			}
			else {
				// we cant do this now, try a few times
				repositionGroupIndicators(); // try to update the view now
			}
		}
	}
	/**
	 * Creates the adapter and its listeners once, then on every call rebuilds the data, resizes
	 * the list to its content height and repositions the indicators. Child clicks are routed by
	 * group: local children browse their path, remote children open the device browser, and
	 * synchronized children open the magic browser.
	 */
	private void updateGroupAdapter() {
		final ExpandableListView listView = (ExpandableListView)findViewById(R.id.syncFilesBox);
		if( m_groupAdapter == null ) {
			m_groupAdapter = new GroupAdapter();
			listView.setAdapter(m_groupAdapter);
			// Returning true consumes the click, so the empty local group browses the root instead
			// of expanding.
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					if(m_groupAdapter.isLocalGroup(groupPosition)) {
						if(m_groupAdapter.getChildrenCount(groupPosition) == 0) {
							// had no children to expand, so just browse local root
					    	String rootPath = SyncUtils.getExternalStorageRoot();
							browseLocalDevice(rootPath);
							return true;
						}
					}
					return false;
				}
			});
			listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand(int groupPosition) {
					// Expanding or collapsing changes the number of visible rows, so the list
					// height is recomputed.
					resizeListAndFlingToTop(listView);
				}
			});
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse(int groupPosition) {
					resizeListAndFlingToTop(listView);
				}
			});
			
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					GroupAdapter adapter = m_groupAdapter;
					if(adapter.isLocalGroup(groupPosition)) {
						GroupAdapter.GroupChild child = adapter.getGroupChild(groupPosition, childPosition);
						browseLocalDevice(child.m_name);
						return true;
					}
					else if(adapter.isRemoteGroup(groupPosition)) {
						GroupAdapter.GroupChild child = adapter.getGroupChild(groupPosition, childPosition);
						browseRemoteDevice(child.m_name, child.m_containerId, child.m_folderId, child.m_iconId);
						return true;
					}
					else if(adapter.isSynchronizedGroup(groupPosition)) {
						GroupAdapter.GroupChild child = adapter.getGroupChild(groupPosition, childPosition);
						browseMagicDevice(child.m_name, child.m_containerId, child.m_folderId, child.m_localPath, child.m_iconId);
						return true;
					}
					return false;
				}
			});
			
			registerForContextMenu(listView);
		}
		m_groupAdapter.notifyDataSetChanged();
		resizeListAndFlingToTop(listView);
		repositionGroupIndicators();
	}
	/**
	 * Sizes the list to show every visible row inside the outer ScrollView. Each row is measured
	 * unconstrained and the heights are summed, plus one divider between each pair of rows: three
	 * rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364 px. The local group means there is
	 * always at least one row. The outer scroll view is then flung with velocity 100.
	 */
	private void resizeListAndFlingToTop(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if(adapter == null) {
			return;
		}
		
		int totalHeight = 0;
		for(int ii = 0; ii < adapter.getCount(); ii++) {
			View listItem = adapter.getView(ii, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
		
		((ScrollView)findViewById(R.id.syncScrollView)).fling(100);
	}

	/**
	 * Defaults to FILES, then restores the page by case-insensitive name match and the snapshot
	 * path when present; an unknown page name keeps FILES.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		m_syncPage = SyncPage.FILES; // lets assume this for right now
		String page = savedInstanceState.getString("SyncPage");
		String snapshot = savedInstanceState.getString("SnapshotFilepath");
		if ( snapshot != null ) {
			m_snapshotFilepath = snapshot;
		}
		if(page != null) {
			for ( SyncPage pagenum : SyncPage.values() ) {
				if ( pagenum.toString().equalsIgnoreCase(page) ) {
					m_syncPage = pagenum;
				}
			}
		}
	}
	/**
	 * The page is saved by enum name; a null snapshot path is stored as null and ignored on
	 * restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("SyncPage", m_syncPage.toString());
		outState.putString("SnapshotFilepath", m_snapshotFilepath);
	}
	/**
	 * Only a first press of back, not an auto-repeat, gets this handling. On the camera page, back
	 * returns to the files page instead of leaving. On the files page, back is swallowed while
	 * authenticating or connecting, so the activity is not closed mid-run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
			if (m_syncPage != SyncPage.FILES) {
				m_syncPage = SyncPage.FILES;
				refreshUI();
				return true;
			}
			else {
				if ( (m_syncStatus != SyncStatus.AUTHENTICATING) && (m_syncStatus != SyncStatus.CONNECTING) ) {
					return super.onKeyDown(keyCode, event);
				}
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Only successful results go on to upload; a cancelled capture leaves nothing to process.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( resultCode == RESULT_OK ) {
			doOnMediaCapture(requestCode, data);
		}
	}
	/**
	 * Toasts first, then resolves the file on a worker thread: photos from the stored snapshot
	 * path, videos from the returned URI or the most recently taken video. The file is then queued
	 * for upload under its file name. Any other request code leaves the path empty, and failures
	 * are only logged.
	 */
	private void doOnMediaCapture(final int requestCode, final Intent data) {
		WebrootToast.showLongToast(this.getApplicationContext(), R.string.sync_toast_files_queued_for_upload, 2);
		
		//*** UPLOAD THE NEWLY CREATED MEDIA
		// this can be slow, so build a thread and get out of the way
		new Thread() {
			@Override
			public void run() {
				String path = "";
				try {
					if ( requestCode == TAKE_PICTURE_REQUEST ) {
						path = extractImageMediaData(data);
					}
					else if ( requestCode == RECORD_VIDEO_REQUEST ) {
						path = extractVideoMediaData(data);
					}
					FileTransferQueue.uploadFileToServer(SyncActivity.this.getApplicationContext(), path, (new File(path)).getName());
				}
				catch ( Exception ex ) {
					Log.e("DeviceGuard", "Failed to upload media file " + path);
				}
			}
		}.start();
	}
	/**
	 * Queries a path column and a size column, sorted by the given column, and reads the last row,
	 * i.e. the highest sort value. A missing column or an empty cursor is logged and gives an
	 * empty string. A non-null cursor is closed in every case.
	 */
	private String extractMediaData(Uri uri, String columnName, String sizeColumnName, String sort) {
		String result = "";
		if ( uri != null ) {
			String[] projection = { columnName, sizeColumnName };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, sort);
			if ( cursor != null ) {
				try {
					int dataCol = cursor.getColumnIndexOrThrow(columnName);
					int sizeCol = cursor.getColumnIndexOrThrow(sizeColumnName);
					cursor.moveToLast();
					int size = cursor.getInt(sizeCol);
					result = cursor.getString(dataCol);
					Log.v("DeviceGuard", "Captured: " + result + " (" + size + " bytes)");
				}
				catch ( Exception ex ) {
					Log.d("DeviceGuard", "Exception accessing media file after the capture: " + ex.getClass().getName());
				}
				finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	/**
	 * Tries the URI the camera returned first; with no intent, or no path found there, it falls
	 * back to the most recently taken video in external storage.
	 */
	private String extractVideoMediaData(Intent data) {
		String result;
		if ( data != null ) {
			result = extractMediaData(data.getData(), "_data", "_size", "datetaken");
			if(result.length() > 0) {
				return result;
			}
		}
		return extractMediaData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "_size", "datetaken");
	}
	/**
	 * Ignores the intent: with EXTRA_OUTPUT set, the photo is written to the path chosen before
	 * capture, which is passed to UploadMediaTask to resolve the file to upload.
	 */
	private String extractImageMediaData(Intent data) {
		return UploadMediaTask.findOriginalFileOnDiskToAvoidDuplicates(this, SyncActivity.m_snapshotFilepath);
	}
	/**
	 * Resets the shared delegate before the PIN dialog is shown; other dialog types are ignored.
	 */
	protected void prepareDialog(final int type) {
    	if(type == PIN_ENTRY_DIALOG) {
    		delegate.reset();
    	}
    }
	/**
	 * Builds the PIN entry dialog around the shared delegate without examining the type. Returns
	 * null when no delegate exists. Cancelling the dialog closes the activity.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog createCustomDialog(final int type) {
		Dialog result = null;
		if(delegate == null) {
			return null;
		}
		result = PinEntryDialogController.createPinEntryDialog(SyncActivity.this, delegate, 4);
		result.setTitle(R.string.sync_preferences_pin_code_title);
		result.setOnCancelListener(new DialogInterface.OnCancelListener() {				
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();					
			}
		});
    	
    	return result;
    }

	/**
	 * A license type other than Complete redirects to the About screen and finishes; an exception
	 * during that check is only logged and the screen carries on. A pending account change clears
	 * the saved credentials and session parameters and forces fresh authentication. An
	 * authenticated session then goes through the PIN check, while an unauthenticated one records
	 * a PIN verification and refreshes directly.
	 */
	@Override
	protected void onResume() {
	     super.onResume();

	     if ( isFinishing() ) {
				return;
		 }
	     
	     boolean finish = false;
	     try {
	    	 if(LicenseManager.getLicenseType(this) != LicenseManager2.LicenseType.Complete) {
	    		 Log.e("DeviceGuard", "Sync.onResume detected an invalid license type. Redirecting to About screen");
	    		 startActivity(new Intent(getApplicationContext(), NewAboutActivity.class));
	    		 finish = true;
	    	 }
	     }
	     catch ( Exception ex ) {
	    	 Log.e("DeviceGuard", "Sync.onResume exception on license check: " + ex.getClass().getName() + " Message: " + ex.getMessage());
	     }
	     if ( finish ) {
	    	 finish();
	    	 return;
	     }
	     
    	if(AppPreferences.getBooleanPreference(SyncActivity.this, "PREF_CHANGING_ACCOUNT")) {
    		AppPreferences.setBooleanPreference(SyncActivity.this, "PREF_CHANGING_ACCOUNT", false);
    		saveCredentials("", "", "");
    		SyncAccount.instance(getApplicationContext()).resetParameters();
    		authenticate(false);    		
    	}
	     
	     // Paired with unregisterActivity in onPause.
	     UploadMediaTask.registerActivity(this);

	     if(SyncAccount.instance(this).isAuthenticated()) {
	      	checkPinCodeAndRefreshUI();
	     }
	     else
	     {
			SyncActivity.pingPin(SyncActivity.this);	     
	      	refreshUI();
	     }
	}
	/**
	 * Drops an OFFLINE status to DISCONNECTED, without touching the views, when a network is now
	 * available, so the next refreshUI tries to authenticate instead of staying offline.
	 */
	@Override
	protected void onPause() {
	     UploadMediaTask.unregisterActivity();
			if(isOnline() && (m_syncStatus == SyncStatus.OFFLINE)) {
				m_syncStatus = SyncStatus.DISCONNECTED;
			}
	    super.onPause();
	}

	/**
	 * Runs UploadMediaTask for the upload-current-media button.
	 */
	private void uploadCurrentMedia() {
		new UploadMediaTask(this).execute();
	}
}
