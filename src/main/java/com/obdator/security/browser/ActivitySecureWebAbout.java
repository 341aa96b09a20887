package com.obdator.security.browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class ActivitySecureWebAbout extends ActivitySecureWebBase
{
	private int mLongClickCounter = 0;

	/**
	 * The whole string is underlined and given the view's link colors so plain text looks like a
	 * link; the click target comes from the string resource targetId.
	 */
	private void linkify(TextView textView, int stringId, int targetId)
    {
		// Underline the link text
		String messageText = getString(stringId);
		SpannableString mysts = new SpannableString(messageText);
		UnderlineSpan span = new UnderlineSpan();

		mysts.setSpan(span, 0, mysts.length(), 0);

		textView.setText(mysts);

		textView.setTextColor(textView.getLinkTextColors());

		textView.setOnClickListener(createBrowserListener(getString(targetId)));

    }

	// Allows subclasses to override the link click handling
	protected View.OnClickListener createBrowserListener(String url)
	{
		return new BrowserListener(this, url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_secureweb_about);

		// Set the version text
		TextView versionText = (TextView)findViewById(R.id.aboutVersionText);
		// If the package info lookup fails, the version shows a fixed fallback string.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionText.setText("2.0.0.0");
		}

		View titleBannerLayout = findViewById(R.id.TitleBannerLayout);
		titleBannerLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The counter lives as long as this activity instance and resets after each
				// opening, so every fifth long press opens the support screen.
				mLongClickCounter++;
				if(mLongClickCounter >= 5) {
					startActivity(new Intent(ActivitySecureWebAbout.this, SupportActivity.class));
					mLongClickCounter = 0;
				}
				return true;
			}
		});

		// Set the Copyright Label
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int year = cal.get(Calendar.YEAR);

		TextView copyrightText = (TextView)findViewById(R.id.aboutCopyrightText);
		copyrightText.setText(String.format(getString(R.string.copyright_label),year));

	    linkify((TextView)findViewById(R.id.aboutWebrootLinkText),R.string.about_webroot_link_text, R.string.about_company_url);
        linkify((TextView)findViewById(R.id.aboutForumsLinkText),R.string.about_support_link_text, R.string.about_support_link_target);
        linkify((TextView)findViewById(R.id.openSourceLicenses),R.string.about_open_source_licenses, R.string.about_open_source_target);
        linkify((TextView)findViewById(R.id.aboutEulaLink),R.string.about_eula_label, R.string.about_eula_link_target);
	}
}
