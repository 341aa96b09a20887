package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdator.engine.common.LicenseManager2.LicenseType;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGraceTest {
    @Before
    public void freshLicenseManager() throws Exception {
        AccountScreensTestState.freshLicenseManager();
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void localPurchaseWithinGraceIsPaidUntilRefunded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(LicenseType.Free, LicenseManager.getLicenseType(context));

        AppPreferences.setLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime() - 3 * DAY);
        assertFalse(BillingResponseHandler.isWithinGrace(context));

        // the purchase a test made: as WrApplication does at start while within grace
        AppPreferences.setLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime() - DAY);
        assertTrue(BillingResponseHandler.isWithinGrace(context));
        LicenseManager.makePaidVersionLocally(context);
        assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(context));

        // a refund: the order notification is refused by the licence server stand-in, the purchase is stripped locally
        BillingResponseHandler.purchaseResponse(context, BillingConsts.PurchaseState.REFUNDED, "managed.paid.1.year", "order-1",
                new Date().getTime(), null);
        for (int i = 0; i < 100 && AppPreferences.preferenceExists(context, "PREF_ORDER_PAID_GRACE_PERIOD_START"); i++)
            Thread.sleep(50);
        for (int i = 0; i < 100 && LicenseManager.getLicenseType(context) != LicenseType.Free; i++)
            Thread.sleep(50);
        assertEquals(LicenseType.Free, LicenseManager.getLicenseType(context));
        assertTrue(AppPreferences.getBooleanPreference(context, "PREF_ORDER_NOTIFICATION_PENDING\u00df"));
    }
}
