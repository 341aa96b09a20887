/*
 * Walks the user through turning on the accessibility service. The button opens the system
 * accessibility settings for a result. On return, onActivityResult checks again whether the
 * service is enabled: if so it turns secure browsing on and finishes, otherwise it turns secure
 * browsing off and keeps the screen open. On resume, XLarge displays narrow the body and button
 * frames to the computed width.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.monitor.AccessibilityChecker;

import com.obdator.engine.scan.ProtectionSettings;

/**
 * Activity that displays instructions for enabling the Accessibility Service
 *  
 */
public class ConfiguratorAccessibilityScreen extends BaseActivity
{
	/**
	 * Marks the return from the accessibility settings screen so onActivityResult handles only
	 * that result.
	 */
	private static final int REQUEST_CODE_ACCESSIBILITY = 11;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == REQUEST_CODE_ACCESSIBILITY )
		{
			// The result code is not used; the service state is read directly, so backing out of
			// settings is handled the same way as enabling the service.
			if ( AccessibilityChecker.isAccessibilityServiceEnabled( getApplicationContext() ) )
			{
				WebrootToast.showLongToast( this, R.string.accessibility_enabled_toast_text, 1 );
				ProtectionSettings.setSecureBrowsing(getApplicationContext(), true);
				finish();
			}
			else
			{
				// Undo the secure browsing switch since it did not get enabled
				WebrootToast.showLongToast( this, R.string.accessibility_not_enabled_toast_text, 1 );
				ProtectionSettings.setSecureBrowsing(getApplicationContext(), false);
			}
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.configurator_screen );

		ImageView icon = (ImageView) findViewById( R.id.configurator_icon );
		icon.setVisibility( View.GONE );

		TextView subTitle = (TextView) findViewById( R.id.header_text );
		subTitle.setText( R.string.configurator_accessibility_header );

		TextView mainText = (TextView) findViewById( R.id.main_text );
		// The app icon title is put into the instruction text's format string.
		mainText.setText( String.format( getString( R.string.configurator_accessibility_text ), getString( R.string.app_icon_title ) ) );

		TextView footerText = (TextView) findViewById( R.id.footer_text );
		footerText.setVisibility( View.GONE );

		Button button = (Button) findViewById( R.id.next_button );
		button.setVisibility( View.VISIBLE );
		button.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					try
					{
						// If no activity handles this action, the catch below shows the same
						// instructions in a dialog instead.
						Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS );
						startActivityForResult( intent, REQUEST_CODE_ACCESSIBILITY );
						WebrootToast.showLongToast( ConfiguratorAccessibilityScreen.this, String.format(
							getString( R.string.enable_accessibility_toast_text ), getString( R.string.app_icon_title ) ), 2 );
					}
					catch( ActivityNotFoundException e )
					{
						AlertDialog.Builder b = new AlertDialog.Builder( ConfiguratorAccessibilityScreen.this ).setMessage(
							R.string.accessibility_instructions ).setPositiveButton( R.string.ok, null );

						try
						{
							b.show();
						}
						catch( WindowManager.BadTokenException boom )
						{
							WebrootToast.showLongToast( ConfiguratorAccessibilityScreen.this, R.string.accessibility_instructions,
								3 );
						}
					}
				}
			} );

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Both frames get the same width, for example 500 on an 800x1280 screen of density 1.5, or
		// 810 on a 1080x1920 screen of density 3. The null checks skip a frame the layout does not
		// contain.
		if( IsXLargeDisplay( this) )
		{
			View body = findViewById( R.id.body_frame );
			if( body != null )
			{
				ViewGroup.LayoutParams bodyParms = body.getLayoutParams();
				bodyParms.width = getXLargeWidth( this );
				body.setLayoutParams( bodyParms );
			}

			View buttons = findViewById( R.id.button_frame );
			if( buttons != null )
			{
				ViewGroup.LayoutParams buttonsParms = buttons.getLayoutParams();
				buttonsParms.width = getXLargeWidth( this );
				buttons.setLayoutParams( buttonsParms );
			}
		}
	}
}
