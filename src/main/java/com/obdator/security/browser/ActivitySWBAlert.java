/*
 * Shows a full-screen warning for a URL that safe browsing judged suspicious or bad, filled from
 * the url, originalUrl and result intent extras. onCreate binds the layout's views and hides those
 * beyond the counts returned by the overridable getNumberOf methods. setupAlert then sets the
 * status image, text and button handlers. Each of the three buttons calls continueToSite and then
 * finishes: block goes back to the last browsed URL, proceed opens the original URL, and never
 * block first adds the site to the ignore list. Back is disabled, so one of the buttons must be
 * chosen.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.browsing.IgnoreList;
import app.browsing.SecureBrowsing;
import app.browsing.UrlStatus;

import com.obdator.security.Log;

public class ActivitySWBAlert extends Activity
{
	/**
	 * m_url is the URL displayed and used for ignore-list entries; m_originalUrl is the one
	 * reopened or passed on when continuing.
	 */
	private String m_url;
	private String m_originalUrl;
	private UrlStatus m_result;

	protected static final int NUMBER_OF_STATUS_LINES = 6;
	protected static final int NUMBER_OF_BUTTONS = 4;
	protected static final int NUMBER_OF_CHECKBOXES = 1;

	protected ImageView m_statusImage;
	protected TextView m_statusTitle;
	/**
	 * The array sizes cap how many views a layout can expose; the visible counts must not exceed
	 * them.
	 */
	protected final TextView[] m_statusLines = new TextView[NUMBER_OF_STATUS_LINES];
	protected final Button[] m_buttons = new Button[NUMBER_OF_BUTTONS];
	protected final CheckBox[] m_checkboxes = new CheckBox[NUMBER_OF_CHECKBOXES];

	private final OnClickListener blockClick = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			continueToSite(true);
			finish();
		}
	};

	private final OnClickListener proceedClick = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			continueToSite(false);
			finish();
		}
	};

	private final OnClickListener neverBlock = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String host = m_url;

			// Known-bad pages are ignored by their full URL, everything else by host.
			if ((m_result != UrlStatus.KnownBadPage) && host.contains("/")) {
				host = host.substring(0, host.indexOf("/"));
			}

			IgnoreList.add(getApplicationContext(), host, m_result, (m_result != UrlStatus.KnownBadPage));
			continueToSite(false);
			finish();
		}
	};

	@Override
	public void onBackPressed()
	{
		// nothing to do here
	}

	/**
	 * With secure browsing enabled, either choice relaunches the main browser activity. Block
	 * reopens the URL SecureBrowsing reports as current, and proceed caches variants of the
	 * original URL before opening it. Otherwise the choice is passed to SecureBrowsing helpers and
	 * no activity is started here.
	 */
	private void continueToSite(boolean block)
	{
		if (SecureBrowsing.isEnabled()) {
			Intent intent;

			if (block) {
				String lastUrl = SecureBrowsing.getCurrentUrl(ActivitySWBAlert.this);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl), getApplicationContext(), ActivitySecureWebMain.class);
			} else {
				SecureBrowsing.cacheUrlVariants(getApplicationContext(), m_originalUrl, 30000L);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_originalUrl), getApplicationContext(), ActivitySecureWebMain.class);
			}

			intent.putExtra("redirect", true);
			// NEW_TASK is needed because the activity is started through the application context,
			// not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				getApplicationContext().startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.e("Browser not found when trying to proceed after bad URL check", ex);
			}
		} else {
			if (block) {
				SecureBrowsing.resetAndOpenUrl(this, m_originalUrl);
			} else {
				SecureBrowsing.blockUrl(this, m_originalUrl);
			}
		}
	}

	private void setupAlert()
	{
		Bundle extras = getIntent().getExtras();

		// Missing extras finish the activity with no alert shown.
		if (extras == null) {
			Log.e("SafeBrowsingAlertActivity.setupAlert extras bundle is null. Bailing out without an alert...");
			finish();
			return;
		}

		m_url = extras.getString("url");
		m_originalUrl = extras.getString("originalUrl");
		m_result = (UrlStatus)extras.getSerializable("result");

		// Only Suspicious gets the yellow look; every other status, including a missing one, gets
		// red.
		if (m_result == UrlStatus.Suspicious) {
			m_statusImage.setImageResource(R.drawable.status_yellow);
			getWindow().setBackgroundDrawableResource(R.drawable.background_gradient_gray);
		} else {
			m_statusImage.setImageResource(R.drawable.status_red);
			getWindow().setBackgroundDrawableResource(R.drawable.background_gradient_red);
		}

		String urlFormat = getResources().getString(R.string.alert_safe_browsing_status);
		// The URL is decoded for display, so for example %20 is shown as a space.
		m_statusTitle.setText(String.format(urlFormat, Uri.decode(m_url)));

		if (m_result == UrlStatus.Suspicious) {
			m_statusLines[0].setText(R.string.alert_safe_browsing_line1_suspicious);
		} else {
			m_statusLines[0].setText(R.string.alert_safe_browsing_line1_bad);
		}

		m_buttons[0].setText(R.string.alert_safe_browsing_button1);
		m_buttons[0].setVisibility(View.VISIBLE);
		m_buttons[0].setOnClickListener(blockClick);

		m_buttons[1].setText(R.string.alert_safe_browsing_button2);
		m_buttons[1].setOnClickListener(proceedClick);
		m_buttons[1].setVisibility(View.VISIBLE);

		m_buttons[2].setText(R.string.alert_safe_browsing_button3);
		m_buttons[2].setOnClickListener(neverBlock);
		m_buttons[2].setVisibility(View.VISIBLE);
	}

	protected int getLayout()
	{
		return R.layout.activity_swb_alert;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The gray background and a progress image show until setupAlert replaces them.
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_gradient_gray));

		setContentView(getLayout());

		m_statusImage = (ImageView)findViewById(R.id.image_status);
		m_statusImage.setImageResource(R.drawable.status_progress);
		m_statusTitle = (TextView)findViewById(R.id.text_status);

		m_statusLines[0] = (TextView)findViewById(R.id.text_status_line_1);
		m_statusLines[1] = (TextView)findViewById(R.id.text_status_line_2);
		m_statusLines[2] = (TextView)findViewById(R.id.text_status_line_3);
		m_statusLines[3] = (TextView)findViewById(R.id.text_status_line_4);
		m_statusLines[4] = (TextView)findViewById(R.id.text_status_line_5);
		m_statusLines[5] = (TextView)findViewById(R.id.text_status_line_6);

		m_buttons[0] = (Button)findViewById(R.id.button1);
		m_buttons[1] = (Button)findViewById(R.id.button2);
		m_buttons[2] = (Button)findViewById(R.id.button3);
		m_buttons[3] = (Button)findViewById(R.id.button4);

		m_checkboxes[0] = (CheckBox)findViewById(R.id.checkbox1);

		// A line, button or checkbox is shown when its index is below the matching count; the
		// defaults give one line, three buttons and no checkbox.
		for (int i = 0; i < NUMBER_OF_STATUS_LINES; i++) {
			if (i < getNumberOfVisibleStatusLines()) {
				m_statusLines[i].setVisibility(View.VISIBLE);
			} else {
				m_statusLines[i].setVisibility(View.GONE);
			}
		}

		for (int i = 0; i < NUMBER_OF_BUTTONS; i++) {
			if (i < getNumberOfVisibleButtons()) {
				m_buttons[i].setVisibility(View.VISIBLE);
			} else {
				m_buttons[i].setVisibility(View.GONE);
			}
		}

		for (int i = 0; i < NUMBER_OF_CHECKBOXES; i++) {
			if (i < getNumberOfVisibleCheckboxes()) {
				m_checkboxes[i].setVisibility(View.VISIBLE);
			} else {
				m_checkboxes[i].setVisibility(View.GONE);
			}
		}

		setupAlert();
	}

	/**
	 * Subclasses override these counts along with getLayout to reuse the alert with other layouts.
	 */
	protected int getNumberOfVisibleButtons()
	{
		return 3;
	}

	protected int getNumberOfVisibleCheckboxes()
	{
		return 0;
	}

	protected int getNumberOfVisibleStatusLines()
	{
		return 1;
	}
}
