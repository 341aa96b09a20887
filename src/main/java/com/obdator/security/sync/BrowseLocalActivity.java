/*
 * Local-type browser rooted at the intent's root-url extra that moves straight to the local
 * default folder after setup, with both isFolderSynchronized overloads reporting false.
 */
package com.obdator.security.sync;

import android.os.Bundle;

public class BrowseLocalActivity extends BrowseBaseDeviceActivity {

    @Override
    protected BrowserType getBrowserType() {
        return BrowserType.LOCAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(getIntent().getStringExtra("root-url"));
        goToLocalDefaultFolder();
    }

    @Override
    protected boolean isFolderSynchronized(String folderPath, String folderUrl) {
        return false;
    }

    @Override
    protected boolean isFolderSynchronized(String folderPath) {
        return false;
    }
}
