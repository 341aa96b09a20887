/*
 * Browser rooted at the intent's root-url extra that reports every folder as synchronized through
 * both overloads, marks folders as not syncable, and ignores updates to the synchronized flag.
 */
package com.obdator.security.sync;

import android.os.Bundle;

public class BrowseMagicActivity extends BrowseBaseDeviceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(getIntent().getStringExtra("root-url"));
    }

    @Override
    protected boolean isFolderSynchronized(String folderPath, String folderUrl) {
        return true;
    }

    @Override
    protected boolean isFolderSynchronized(String folderPath) {
        return true;
    }

    @Override
    protected boolean isSyncableFolder() {
        return false;
    }

    @Override
    protected void updateSynchronizedFlag(String folderPath, String folderUrl) {
    }
}
