package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdator.engine.scan.MalwareIgnoreList;
import com.obdator.security.antivirus.AvDetection;
import com.obdator.security.antivirus.AvScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvThreatStateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aThreatTurnsTheDeviceRedAndIgnoringItLeavesTheCounts() throws Exception {
		AccountScreensTestState.behindTheGate(app);
		AppStateManager.reevaluateDeviceRisk();
		shadowOf(app).clearBroadcastIntents();
		AvDetection threat = AvTestSupport.fileThreat(app, "Download/eicar.com");

		AppStateManager.reevaluateDeviceRisk();

		assertEquals(1, AppStateManager.getAntivirusThreatCount());
		assertEquals(AppStateManager.AppState.Red, AppStateManager.getAppState(app));
		boolean broadcast = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			broadcast |= AppStateManager.DEVICE_RISK_CHANGED.equals(i.getAction());
		assertTrue(broadcast);

		AvScanner.ignore(app, threat);

		assertEquals(0, AppStateManager.getAntivirusThreatCount());
		assertTrue(AppStateManager.getAppState(app) != AppStateManager.AppState.Red);
		assertTrue(MalwareIgnoreList.FILES.contains(app, threat.getId()));
	}
}
