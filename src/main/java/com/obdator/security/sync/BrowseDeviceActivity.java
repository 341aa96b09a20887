/*
 * Device-type browser that starts at File.separator, so browsing opens at the file system root
 * rather than at a root taken from the intent.
 */
package com.obdator.security.sync;

import android.os.Bundle;

import java.io.File;

public class BrowseDeviceActivity extends BrowseBaseDeviceActivity {

    @Override
    protected BrowserType getBrowserType() {
        return BrowserType.DEVICE;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(File.separator);
    }
}
