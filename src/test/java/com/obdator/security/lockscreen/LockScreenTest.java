package com.obdator.security.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.R;
import com.obdator.security.authentication.CredentialsMeasure;
import com.obdator.security.authentication.LoginManager;
import com.obdator.security.authentication.Pin;
import com.obdator.security.authentication.ProtectionMethodSettings;
import com.obdator.security.persistence.PersistenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        LockScreenExample.install(context);
        LockScreenExample.resetIntervalSeconds = 0;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** types a PIN into the pad and presses Continue; answers what the PIN screen finished with */
    private static ShadowActivity enterPin(Pin pin, String digits) {
        ((EditText) pin.findViewById(R.id.pin_pad_pin)).setText(digits);
        pin.credentialsOk(null);
        return shadowOf(pin);
    }

    private String createPin(String digits) {
        LoginManager manager = start(LoginManager.class, new Intent(context, LoginManager.class)
                .putExtra(LoginManager.RequestedActionName, LoginManager.RequestedAction.CreateCredentials.name()));
        Intent choose = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(ProtectionMethodSettings.class.getName(), choose.getComponent().getClassName());
        shadowOf(manager).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("ProtectionType", "PIN"));
        Intent create = shadowOf(manager).getNextStartedActivityForResult().intent;
        Pin pin = start(Pin.class, create);
        enterPin(pin, digits);                  // chosen
        ShadowActivity done = enterPin(pin, digits);   // confirmed
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        shadowOf(manager).receiveResult(create, Activity.RESULT_OK, done.getResultIntent());
        return (String) LockScreenExample.stored.get("EncodedCredentials");
    }

    @Test
    public void aPinIsChosenConfirmedAndStoredAsItsDigest() {
        String encoded = createPin("4711");
        assertEquals(40, encoded.length());
        assertEquals("PIN", LockScreenExample.stored.get("CurrentProtectionMethod"));
    }

    @Test
    public void theLockScreenShowsItsMessageAndTheRightPinUnlocks() {
        createPin("4711");
        LockScreenExample.locked(context, true);
        LockDownActivity lock = start(LockDownActivity.class, new Intent(context, LockDownActivity.class));
        assertEquals("Found this phone? Call 555 0100", ((TextView) lock.findViewById(R.id.LockMessageText)).getText().toString());

        lock.findViewById(R.id.Button1).performClick();
        Intent login = shadowOf(lock).getNextStartedActivityForResult().intent;
        LoginManager manager = start(LoginManager.class, login);
        Intent confirm = shadowOf(manager).getNextStartedActivityForResult().intent;

        Pin wrong = start(Pin.class, confirm);
        enterPin(wrong, "1111");
        assertFalse(wrong.isFinishing());       // a wrong PIN is refused and counted
        ShadowActivity right = enterPin(wrong, "4711");
        assertEquals(Activity.RESULT_OK, right.getResultCode());

        shadowOf(manager).receiveResult(confirm, Activity.RESULT_OK, right.getResultIntent());
        shadowOf(lock).receiveResult(login, shadowOf(manager).getResultCode(), null);
        assertTrue(lock.isFinishing());
        assertFalse(PersistenceManager.getPersistence().getStealth());
        assertFalse(context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getBoolean("example_locked", true));
    }

    @Test
    public void tooManyFailuresWithARetryPolicyDisableLoginUntilTheWaitEnds() {
        createPin("4711");
        LockScreenExample.locked(context, true);
        LockScreenExample.resetIntervalSeconds = 120;
        LockDownActivity lock = start(LockDownActivity.class, new Intent(context, LockDownActivity.class));
        lock.findViewById(R.id.Button1).performClick();
        Intent login = shadowOf(lock).getNextStartedActivityForResult().intent;
        shadowOf(lock).receiveResult(login, Activity.RESULT_FIRST_USER, null);
        assertFalse(((Button) lock.findViewById(R.id.Button1)).isEnabled());
        assertNotEquals(0L, PersistenceManager.getPersistence().getNextAllowedLoginTime());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void theEmergencyButtonOpensTheEmergencyDialerAndShutdownClosesTheLock() {
        LockScreenExample.locked(context, true);
        LockDownActivity lock = start(LockDownActivity.class, new Intent(context, LockDownActivity.class));
        lock.findViewById(R.id.btnEmergency).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(lock).getNextStartedActivity().getAction());

        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void unlockingTheDeviceBringsTheLockScreenBackWhileTheCallerSaysLocked() {
        createPin("4711");
        shadowOf((android.app.Application) context).clearNextStartedActivities();
        ActivityManager.RunningAppProcessInfo browser = new ActivityManager.RunningAppProcessInfo("com.example.browser", 4242, new String[]{"com.example.browser"});
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(browser));

        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));     // not locked: nothing
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf((android.app.Application) context).getNextStartedActivity());

        LockScreenExample.locked(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent relock = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(LockDownActivity.class.getName(), relock.getComponent().getClassName());
        LockDownActivity lock = start(LockDownActivity.class, relock);
        assertFalse(lock.isFinishing());
        lock.findViewById(R.id.Button1).performClick();     // unlocking asks for the PIN
        assertEquals(LoginManager.class.getName(), shadowOf(lock).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void strengthRulesAndTheWipeCountdown() {
        LockScreenExample.stored.put("MinimumUpperCase", 1);
        LockScreenExample.stored.put("MinimumNumeric", 2);
        CredentialsMeasure measure = new CredentialsMeasure(PersistenceManager.getPersistence());
        assertFalse(measure.getStrengthMeasure("abc").isSufficientlyLong());
        assertFalse(measure.getStrengthMeasure("abcd12").hasEnoughUpperCaseLetters());
        assertFalse(measure.getStrengthMeasure("Abcde1").hasEnoughNumeric());
        assertTrue(measure.getStrengthMeasure("Abcd12").isSufficientlyStrong());
        measure.restrictToPin();
        assertFalse(measure.getStrengthMeasure("Abcd12").isSufficientlyStrong());
        assertTrue(measure.getStrengthMeasure("1234").isSufficientlyStrong());

        assertEquals("1 failed attempt: the device is wiped after 2 more", LoginManager.getWipeImpendingMessage(context, 1, 3));
        assertEquals(null, LoginManager.getWipeImpendingMessage(context, 3, 3));
    }
}
