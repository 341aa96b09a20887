package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.common.LicenseManager2.LicenseType;

import java.util.Calendar;
import java.util.Date;

/**
 * This activity consolidates all of the license information and tools for
 * activating a license.
 * The keycode is a 20-character product key for the app.
 */
public class NewRegistrationActivity extends KeyActivationActivity {

    /**
     * Applies the current license information to the UI.
     */
    private void refreshUI() {
        // The activate button and its label show only while the binary is not a complete build.
        if (!LicenseManager.isCompleteBinary(this)) {
            findViewById(R.id.regActivateButton).setVisibility(View.VISIBLE);
            findViewById(R.id.regActivateButtonText).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.regActivateButton).setVisibility(View.GONE);
            findViewById(R.id.regActivateButtonText).setVisibility(View.GONE);
        }

        // Grab the current keycode, email, and the number of days left
        String keycode = LicenseManager.getKeycode(this);
        final TextView keycodeText = (TextView) findViewById(R.id.regKeycodeText);
        if (keycode == null || keycode.equals("")) {
            keycodeText.setText(R.string.activation_no_product_key);
        } else {
            // Shows the key in five groups of four, e.g. ABCDEFGHIJKLMNOPQRST becomes
            // ABCD-EFGH-IJKL-MNOP-QRST. This needs at least 20 characters; characters after the
            // twentieth are not shown.
            keycodeText.setText(String.format("%s-%s-%s-%s-%s", keycode.substring(0, 4), keycode.substring(4, 8), keycode.substring(8, 12), keycode.substring(12, 16), keycode.substring(16, 20)));
        }
        ((TextView) findViewById(R.id.regEmailAddressText)).setText(LicenseManager.getAccountUserName(this));
        Integer daysUntilExpire = LicenseManager.getDaysUntilExpire(getApplicationContext());

        // ... then set the text describing the subscription
        LicenseType licenseType = LicenseManager.getLicenseType(this);
        final TextView productType = (TextView) findViewById(R.id.regProductText);
        final TextView numDaysText = (TextView) findViewById(R.id.regDaysLeft);
        if (licenseType == LicenseType.Trial) {
            productType.setText(R.string.activity_title_trial);
            numDaysText.setText(getString(R.string.days_left_in_free_trial) + ": " + daysUntilExpire);
        } else if (licenseType == LicenseType.Free) {
            productType.setText(R.string.webroot_mobile_security_basic);
            numDaysText.setText(R.string.registration_free_no_expiration);
        } else {
            // Expired and ExpiredShutdown licenses are labelled as basic, yet still get the
            // days-left line.
            if(licenseType == LicenseType.Complete) {
                productType.setText(R.string.activity_title_complete);
            }else if(licenseType == LicenseType.Expired || licenseType == LicenseType.ExpiredShutdown) {
                productType.setText(R.string.webroot_mobile_security_basic);
            }else {
                productType.setText(R.string.webroot_mobile_security);
            }
            numDaysText.setText(getString(R.string.days_left_in_subscription) + ": " + daysUntilExpire);
        }

        // Check for Special Japanese Distributor
        boolean showKeycode = true;
        // Inside the billing grace period the days line is always hidden.
        if(!BillingResponseHandler.isWithinGrace(this)) {
            // In the distributor case the days count becomes an active-status text. Free and Trial
            // then hide that line, and Trial also hides the keycode and its label.
            if(specialJapaneseCase(daysUntilExpire)) {
                numDaysText.setText(R.string.main_subscription_status_active);
                if(licenseType == LicenseType.Free) {
                    showKeycode = false;
                }else if (licenseType == LicenseType.Trial) {
                    keycodeText.setVisibility(View.GONE);
                    findViewById(R.id.regKeycodeTextLabel).setVisibility(View.GONE);
                    showKeycode = false;
                }
            }
        } else {
            showKeycode = false;
        }
        // showKeycode drives the days-left line; keycode visibility changes only in the Trial
        // branch above.
        numDaysText.setVisibility(showKeycode ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks whether this is the special Japanese distributor case with days
     * still remaining. Any failure during the check counts as not being that case.
     *
     * @param daysLeft the days left the registration activity is displaying
     * @return true if days remain and the special Japanese distributor applies
     */
	private boolean specialJapaneseCase(Integer daysLeft)
	{
		boolean regularJapanese = false;
		try
		{
			// Unboxing a null daysLeft throws and is caught, so a missing count means this is not
			// the special case.
			if((daysLeft > 0) && LicenseManager.specialJapaneseDisti(this))
			{
				regularJapanese = true;
			}
		}
		catch(Exception e)
		{
			regularJapanese = false;
		}
		
		return regularJapanese;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_registration);
        // Check and see if we need to show the dialog or not
        Intent intent = getIntent();
        // A caller can ask for the key dialog to open as soon as the screen is created.
        boolean showDialog = intent.getBooleanExtra("ShowKeycodeDialog", false);
        if (showDialog) {
            showKeyCodeDialog();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        ((TextView) findViewById(R.id.aboutCopyrightText)).setText(String.format(getString(R.string.copyright_label), c.get(Calendar.YEAR)));

        findViewById(R.id.regActivateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showKeyCodeDialog();
            }
        });
    }

    @Override
    protected void onRefreshUI()
    {
        refreshUI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        refreshUI();
    }

    @Override
    protected void onActivationSuccess() {
        // Account users on a Complete license, or with password management available, go to
        // account creation flagged to log in. Everyone else goes to the main screen. finish()
        // keeps back from returning here.
        if (LicenseManager.isUserAccountSetup(this) && (LicenseManager.getLicenseType(this) == LicenseType.Complete || LicenseManager.passwdMgmtAvailable(this))) {
            startActivity(new Intent(this, AccountCreationActivity.class).putExtra("EXTRAS_LOGIN_AFTER_REGISTER_KEYCODE", true));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
