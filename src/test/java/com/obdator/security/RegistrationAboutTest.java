package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationAboutTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountScreensTestState.store(context, "Trial", 10);
    }

    @Test
    public void registrationShowsStoredLicenceAndActivateOpensKeycodeDialog() {
        NewRegistrationActivity activity = Robolectric.setupActivity(NewRegistrationActivity.class);

        TextView keycode = (TextView) activity.findViewById(R.id.regKeycodeText);
        assertEquals("SA11-TEST-KEYC-0DE1-2345", keycode.getText().toString());
        android.view.ViewGroup screen = (android.view.ViewGroup) keycode.getParent();
        assertEquals(screen.indexOfChild(keycode) - 1, screen.indexOfChild(activity.findViewById(R.id.regKeycodeTextLabel)));
        assertEquals("user@example.com", ((TextView) activity.findViewById(R.id.regEmailAddressText)).getText().toString());
        assertEquals(context.getString(R.string.activity_title_trial), ((TextView) activity.findViewById(R.id.regProductText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.regDaysLeft)).getText().toString().endsWith(": 10"));

        activity.findViewById(R.id.regActivateButton).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.keycode_edit));
    }

    @Test
    public void aboutShowsDaysLeftAndFiveLongPressesOpenSupport() {
        NewAboutActivity activity = Robolectric.setupActivity(NewAboutActivity.class);

        assertEquals("10", ((TextView) activity.findViewById(R.id.aboutDaysInTrialText)).getText().toString());
        assertEquals("5.7.1.48241", ((TextView) activity.findViewById(R.id.aboutVersionText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.aboutCopyrightText)).getText().toString().contains(" " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + " "));
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.TitleBannerLayout).performLongClick();
        }
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
