package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.common.LicenseManager2;

import java.util.Calendar;
import java.util.Date;

public class NewAboutActivity extends BaseActivity implements BillingPurchaseObserver.BillingCallbacks {   	
	/**
	 * Counts long presses on the title banner; it lives in this instance, so a recreated activity
	 * starts again from zero.
	 */
	private int mLongClickCounter = 0;
	protected BillingPurchaseObserver m_billingPurchaseObserver = null;
	/**
	 * Boxed so it can stay null until the first onBillingSupportedChange callback.
	 */
	protected Boolean m_billingSupported = null;

	/**
	 * Underlines the whole text from textid and makes a click open the string in targetid through
	 * createBrowserListener.
	 */
	private void linkify(TextView control, int textid, int targetid) {
		SpannableString content = new SpannableString(getString(textid));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		control.setText(content);
		control.setTextColor(control.getLinkTextColors());  // just set underlined text the same color as other links but underlined
		control.setOnClickListener(createBrowserListener(getString(targetid)));
	}
	
	private void refreshUI() {		
		((TextView)findViewById(R.id.aboutDefinitionSetText)).setText(R.string.about_definition_version);
		
		LicenseManager2.LicenseType licType = LicenseManager.getLicenseType(getApplicationContext());
		if (licType == LicenseManager2.LicenseType.Trial) {						
			setDaysLeft(true, R.string.days_left_in_free_trial, LicenseManager.getDaysUntilExpire(getApplicationContext()));
			((TextView)findViewById(R.id.aboutProductText)).setText(R.string.activity_title_trial);
		} 
		else if (licType == LicenseManager2.LicenseType.Free) {
			// A free license under the full package without finished account setup still shows the
			// subscription label with 0 days; other free installs hide the days block.
			if (getPackageName().toLowerCase().equals("com.obdator.security.full") && !MobilePortal.accountSetupComplete(this)) {
				setDaysLeft(true, R.string.days_left_in_subscription, 0);
				((TextView)findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security);
			}
			else {			
				setDaysLeft(false, null, null);
				((TextView)findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security_basic);
			}
		}
		else {		
			// All remaining license types show days until expiry, then choose the product title by
			// type.
			setDaysLeft(true, R.string.days_left_in_subscription, LicenseManager.getDaysUntilExpire(getApplicationContext()));
			if (licType == LicenseManager2.LicenseType.Complete) {						
				((TextView)findViewById(R.id.aboutProductText)).setText(R.string.activity_title_complete);
			}
			else if (licType == LicenseManager2.LicenseType.Expired
				|| licType == LicenseManager2.LicenseType.ExpiredShutdown) 
			{
				((TextView)findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security_basic);
			}
			else {
				((TextView)findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security);
			}
		}
		
		if (m_billingPurchaseObserver != null) {
			// A false result drops the observer, so the null checks in onStart, onStop and
			// onDestroy skip it from then on.
			if (!m_billingPurchaseObserver.configureUpgradeTrialFunctionality()) {
				m_billingPurchaseObserver = null;
			}
		}
		
		TextView eulaLinkText = (TextView)findViewById(R.id.aboutEulaLink);
		// An empty link target hides the EULA link instead of making it clickable.
		if (!getString(R.string.about_eula_link_target).equals("")) {
			eulaLinkText.setTextColor(eulaLinkText.getLinkTextColors().getDefaultColor());		
			eulaLinkText.setOnClickListener(createBrowserListener(getString(R.string.about_eula_link_target)));
		}
		else {
			eulaLinkText.setVisibility(View.GONE);
		}				
	}
	
	/**
	 * resid and daysLeft are read only when the block stays visible, which is why callers may pass
	 * null together with false.
	 */
	private void setDaysLeft(boolean isVisible, Integer resid, Integer daysLeft) {
		boolean isInGrace = BillingResponseHandler.isWithinGrace(this);
		// A grace period hides the block, whatever the caller asked for.
		if (isInGrace) { isVisible = false; }
		if (isVisible) {
			findViewById(R.id.aboutDaysLeft).setVisibility(View.VISIBLE);
			
			// In the special case the count text is cleared, and a trial hides the header while
			// other types show an active-status header; otherwise the header is the label plus a
			// colon and the count follows, e.g. 12.
			if (specialJapaneseCase(daysLeft)) {
				if (LicenseManager.getLicenseType(this) == LicenseManager2.LicenseType.Trial) {
					this.findViewById(R.id.aboutDaysLeftHeader).setVisibility(View.GONE);
				}
				else {
					((TextView)this.findViewById(R.id.aboutDaysLeftHeader)).setText(R.string.main_subscription_status_active);
				}
				
				((TextView)findViewById(R.id.aboutDaysInTrialText)).setText("");
			}
			else {
				((TextView)findViewById(R.id.aboutDaysLeftHeader)).setText(getString(resid) + ":");
				((TextView)findViewById(R.id.aboutDaysInTrialText)).setText(daysLeft.toString());
			}
		}
		else {
			findViewById(R.id.aboutDaysLeft).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBillingSupportedChange(boolean supported) {
		m_billingSupported = supported;
	}
	
	private boolean specialJapaneseCase(Integer daysLeft) {
		try {
			// Only positive day counts qualify; a null count fails unboxing, the exception is
			// caught and false is returned.
			return (daysLeft > 0) && LicenseManager.specialJapaneseDisti(this);
		}
		catch (Exception ex) {
		}
		
		return false;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle outstate) {
        super.onCreate(outstate);
        setContentView(R.layout.new_about);
        
        
        ((TextView)findViewById(R.id.aboutVersionText)).setText("5.7.1.48241");
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());        
        ((TextView)findViewById(R.id.aboutCopyrightText)).setText(String.format(getString(R.string.copyright_label), calendar.get(Calendar.YEAR)));
        
        linkify((TextView)findViewById(R.id.aboutWebrootLinkText), R.string.about_webroot_link_text, R.string.about_company_url);
        linkify((TextView)findViewById(R.id.aboutForumsLinkText), R.string.about_support_link_text, R.string.about_support_link_target);       
        linkify((TextView)findViewById(R.id.openSourceLicenses), R.string.about_open_source_licenses, R.string.about_open_source_target);       
        linkify((TextView)findViewById(R.id.aboutPrivacyPolicyLink), R.string.account_creation_privacy_policy, R.string.account_creation_privacy_policy_url);
              
        findViewById(R.id.TitleBannerLayout).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The fifth long press opens SupportActivity and resets the count, so reaching it
				// again takes five more; returning true consumes every long press.
				if(++mLongClickCounter >= 5) {
					startActivity(new Intent(NewAboutActivity.this, SupportActivity.class));
					mLongClickCounter = 0;					
				}
				return true;
			}
		});
        
        // Because onResume also calls refreshUI, the first display refreshes twice.
        refreshUI();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onDestroy();	
    }

	@Override
	public void onRefreshUI(boolean isTrialToPaid) {
		// Configuration is updated and then checked before the screen and notification are
		// refreshed.
		if (isTrialToPaid) {
			Configurator.setUpgrade(this, false, true);
			Configurator.checkConfiguration(this);
		}

		refreshUI();
		
		WebrootNotificationManager.refreshNotification(this);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();    	
    	refreshUI();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		if (m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onStart();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		if (m_billingPurchaseObserver != null)
			m_billingPurchaseObserver.onStop();
	}
}
