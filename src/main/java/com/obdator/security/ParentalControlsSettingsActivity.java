package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Drives the parental-controls settings screen. Each on/off change needs a correct password from
 * CheckPasswordAsyncTask, which reports back through checkPasswordResult. refreshUI redraws the
 * status image, text, button label and window background from the stored preference.
 */
public class ParentalControlsSettingsActivity extends BaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {

	private Button m_homeButton;
	private ImageView m_statusImage;
	private TextView m_statusText;
	private Button m_toggleButton;
	private TextView m_help;
	private TableLayout m_topbox;

	/**
	 * Defaults to false when the preference has never been stored.
	 */
	private static boolean getParentalControlsPreference(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_PARENTAL_CONTROLS_ENABLED", false);
	}
	
	private void refreshUI() {
		boolean enabled = getParentalControlsPreference(this);
		if (enabled) {
			m_statusImage.setImageResource(R.drawable.statusgreen_sm);
			m_statusText.setText(R.string.parental_controls_status_ok);
			m_toggleButton.setText(R.string.turn_off);

		} else {
			m_statusText.setText(R.string.parental_controls_status_disabled);
			m_statusImage.setImageResource(R.drawable.statusyellow_sm);	
			m_toggleButton.setText(R.string.turn_on);
		}

        if (enabled) {
        	getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient));
        } else {
           	getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_gray));
        }
		
	}

	/**
	 * Writes only when the value differs from the stored one.
	 */
	private static void setParentalControlsPreference(Context context, boolean enabled) {
		if (enabled != getParentalControlsPreference(context)) {
			AppPreferences.setBooleanPreference(context, "PREF_PARENTAL_CONTROLS_ENABLED", enabled);
		}
	}

	@Override
	public void checkPasswordResult(boolean correct) {
		// A wrong password shows a toast and prompts again, so this repeats until the password is
		// correct or the prompt is left.
		if (!correct) {
			Toast.makeText(this, this.getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
			return;
		}
		// The button label set by refreshUI decides the direction: "turn off" disables and "turn
		// on" enables; a label matching neither changes nothing.
		if (m_toggleButton.getText().toString().compareTo(this.getString(R.string.turn_off)) == 0) {
			setParentalControlsPreference(this, Boolean.FALSE);
		} else if (m_toggleButton.getText().toString().compareTo(this.getString(R.string.turn_on)) == 0) {
			setParentalControlsPreference(this, Boolean.TRUE);
		}
		refreshUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This gradient is temporary; refreshUI later replaces it with the gray one when parental
		// controls are off.
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient));
		setContentView(R.layout.parental_controls_settings);
		 
		m_homeButton = (Button) findViewById(R.id.parentalControlsSettingsHome);
		m_statusImage = (ImageView) findViewById(R.id.parentalControlsSettingsStatusImage);
		m_statusText = (TextView) findViewById(R.id.parentalControlsSettingsStatusText);
		m_toggleButton = (Button) findViewById(R.id.toggleParentalControlsButton);
		m_help = (TextView) findViewById(R.id.parentalControlsSettingsHelp);
		
		m_homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_toggleButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CheckPasswordAsyncTask.promptForPassword(ParentalControlsSettingsActivity.this, ParentalControlsSettingsActivity.this,
						ParentalControlsSettingsActivity.this, true, false);
			}	
		});
		
		m_help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("http://mobile.example/help/parental_controls.htm"));
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            Toast.makeText(getApplicationContext(), R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
		        }
			}
		});
		
		// refreshUI runs here as well as in onResume, so the first draw already matches the stored
		// preference.
		refreshUI();		

		m_topbox = (TableLayout) findViewById(R.id.parentalControlsSettingsStatus);

		// Keep the status box drawn above the rest of the layout
		m_topbox.bringToFront();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshUI();

	}
}
