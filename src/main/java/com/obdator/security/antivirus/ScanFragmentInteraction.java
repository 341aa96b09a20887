/*
 * Callbacks the antivirus fragments use to make their host switch screens, fade views, or open
 * another activity.
 */
package com.obdator.security.antivirus;

import android.app.Activity;
import android.view.View;

import java.util.List;

public interface ScanFragmentInteraction
{
	void crossFade(List<View> contentViews, List<View> progressViews, final boolean progressing);
	View.OnClickListener goToActivityOnClick(final Class<? extends Activity> activity);
	void goToIdle();
	void goToQuarantining();
	void goToScanResults();
	void goToScanning();
}
