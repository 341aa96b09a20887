/*
 * Lets the user pick a destination folder and hands it back to the calling activity. The boolean
 * startActivityForResult gathers local and/or remote paste containers and, unless there is only
 * one local container, shows a picker dialog first. The chosen container launches this activity,
 * whose paste button returns the folder in BROWSE_FOLDER_RESULT along with the caller's
 * passthrough array.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdator.security.CustomLayouts;
import com.obdator.security.Log;
import com.obdator.security.R;

import java.util.HashMap;
import java.util.Map;

public class BrowseFoldersActivity extends BrowseBaseActivity {

    /**
     * Intent extra keys for the folder returned to the caller, the starting path passed in, and
     * caller data carried through to the result untouched.
     */
    public static final String BROWSE_FOLDER_RESULT = "folder-result";
    public static final String BROWSE_FOLDER_ROOT = "folder-root";
    public static final String BROWSE_FOLDER_PASSTHRU = "folder-passthru";

    @Override
    protected BrowserType getBrowserType() {
        return BrowserType.FOLDERS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupButtonBar();
        // The starting folder comes from BROWSE_FOLDER_ROOT, which the URL-based
        // startActivityForResult sets from its serverPath argument.
        initialize(getIntent().getStringExtra(BROWSE_FOLDER_ROOT));
    }

    @Override
    protected boolean isFolderSynchronized(String folderPath) {
        return false;
    }

    @Override
    protected void updateSynchronizedFlag(String folderPath, String folderUrl) {
    }


    private void setupButtonBar() {
        final CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar)findViewById(R.id.browseFoldersButtonBar);
        bb.setParameters(1, R.string.sync_menu_btn_paste, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reusing the launching intent sends its extras, including BROWSE_FOLDER_PASSTHRU,
                // back to the caller with the result.
                Intent intent = getIntent();
                String rPath = getCurrentRPath();
                // A null rPath means a local browse, so the browse path is returned with a
                // trailing slash; otherwise the rPath is returned as is.
                if (rPath == null) {
                    intent.putExtra(BROWSE_FOLDER_RESULT, addTrailingSlash(getCurrentBrowsePath()));
                } else {
                    intent.putExtra(BROWSE_FOLDER_RESULT, rPath);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        bb.setParameters(2, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Slots 3 and 4 get no label and no listener, leaving paste and cancel as the only
        // buttons.
        bb.setParameters(3, 0, null);
        bb.setParameters(4, 0, null);
        bb.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping position i launches the folder browser with origUrls[i] as the server URL and
     * origNames[i] as the root path, then dismisses the dialog, so both arrays must be aligned by
     * index.
     */
    public static void showPickContainerDialog(Activity activity,
                                               final int requestCode,
                                               final String[] passthroughParams,
                                               final String[] origNames,
                                               final String[] origUrls) {
        ListView listView = new ListView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.sync_select_paste_location).setView(listView).create();
        final Activity act = activity;

        listView.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, origNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivityForResult(act, requestCode, passthroughParams, origUrls[position], origNames[position]);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void startActivityForResult(
        Activity activity, int requestCode,
        String[] passthroughParams,
        boolean includeLocal, boolean includeRemote) {
        final HashMap<String, String> localContainers = SyncActivity.getLocalPasteContainers();
        final HashMap<String, String> remoteContainers = SyncActivity.getRemotePasteContainers();
        final int localCount = includeLocal ? localContainers.size() : 0;
        final int remoteCount = includeRemote ? remoteContainers.size() : 0;
        int n = 0;
        // Exactly one local container and no remote ones skips the dialog and opens the external
        // storage root, used as both URL and path.
        if (localCount == 1 && remoteCount == 0) {
            String root = SyncUtils.getExternalStorageRoot();
            startActivityForResult(activity, requestCode, passthroughParams, root, root);
            return;
        }

        // Local entries fill the arrays first, then remote ones; with 2 local and 1 remote, the
        // remote container lands at index 2, with n tracking the next free slot.
        String[] origNames = new String[localCount+remoteCount];
        String[] origUrls = new String[localCount+remoteCount];

        if (localCount > 0) {
            for (Map.Entry<String, String> e : localContainers.entrySet()) {
                origNames[n] = e.getKey();
                origUrls[n] = e.getValue();
                ++n;
            }
        }

        if (remoteCount > 0) {
            for (Map.Entry<String, String> e : remoteContainers.entrySet()) {
                origNames[n] = e.getKey();
                origUrls[n] = e.getValue();
                ++n;
            }
        }

        showPickContainerDialog(activity, requestCode, passthroughParams, origNames, origUrls);
    }

    public static void startActivityForResult(
        Activity activity, int requestCode,
        String[] passthroughParams,
        String serverUrl, String serverPath) {
        final Intent intent = new Intent(activity.getApplicationContext(), BrowseFoldersActivity.class);
        intent.putExtra("root-name", activity.getString(R.string.sync_select_folder));
        intent.putExtra("root-url", serverUrl);
        intent.putExtra(BROWSE_FOLDER_ROOT, serverPath);
        // Only a non-local URL is also passed as root-rpath; local roots leave it unset.
        if (!SyncUtils.isLocalFile(serverUrl)) {
            intent.putExtra("root-rpath", serverUrl);
        }
        intent.putExtra(BROWSE_FOLDER_PASSTHRU, passthroughParams);

        // A failed launch is only logged, so the caller gets neither a result nor an exception.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e("Failed to start an activity for Folder Browse");
        }
    }
}
