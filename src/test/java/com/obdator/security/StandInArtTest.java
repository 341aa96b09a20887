package com.obdator.security;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.obdator.security.browser.BrowserPageLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The art that stands in for the missing originals shows, and tells the states apart (decoded as a device decodes it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInArtTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theSecurityStatusPictureShowsAndChangesWithTheState() throws Exception {
		AccountScreensTestState.behindTheGate(app);
		AppStateManager.reevaluateDeviceRisk();
		int warning = statusColour(Robolectric.setupActivity(NewSecurityActivity.class));

		AvTestSupport.fileThreat(app, "Download/eicar.com");
		AppStateManager.reevaluateDeviceRisk();

		assertNotEquals(warning, statusColour(Robolectric.setupActivity(NewSecurityActivity.class)));
	}

	@Test
	public void theNewTabEntryDecodesItsFaviconAndThumbnail() {
		BrowserPageLauncher newTab = new BrowserPageLauncher(app);

		assertNotNull(newTab.getFavicon());
		assertNotNull(newTab.getThumbnail().getBitmap());
	}

	private static int statusColour(Activity screen) {
		Drawable icon = ((ImageView) screen.findViewById(R.id.sbStatusIcon)).getDrawable();
		assertTrue(icon.getIntrinsicWidth() > 0);
		int colour = ((GradientDrawable) icon).getColor().getDefaultColor();
		assertTrue(colour >>> 24 != 0);
		return colour;
	}
}
