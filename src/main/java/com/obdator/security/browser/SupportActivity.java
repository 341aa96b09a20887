/*
 * Support screen that reuses a shared support layout, hides the buttons this browser does not
 * handle, and wires the rest to LicenseManager. Each tool either acts right away and shows a
 * toast, or opens a one-field dialog that is filled with the current value and saves the edited
 * text when OK is pressed. The license check itself runs on a background thread.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;

public class SupportActivity extends Activity
{
	/**
	 * Asks for a keycode, filled with the current one and forced to capitals, then starts a
	 * license check with the entered text.
	 */
	private void showKeycodeDialog()
	{
		final AlertDialog.Builder keycodeDialog = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_keycode_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		input.setText(LicenseManager.getKeycode(this));
		DialogInterface.OnClickListener setHost = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			    
			    // The check runs off the UI thread. The toast below is shown at once, before the
			    // check finishes. A WRLicenseManagerException is only printed to the stack trace,
			    // and nothing tells the user.
			    new Thread(new Runnable() 
			    {
                    @Override
                    public void run()
                    {
                        try 
                        {
                            LicenseManager.checkLicense(SupportActivity.this, input.getText().toString());  
                        } 
                        catch (WRLicenseManagerException e) 
                        {
                            e.printStackTrace();
                        }
                    }
			    }).start();
			    Toast.makeText(SupportActivity.this, getString(R.string.checking), Toast.LENGTH_LONG).show();
			}
		};
		keycodeDialog.setView(input);
		keycodeDialog.setTitle(getString(R.string.support_keycode_title));
		keycodeDialog.setPositiveButton(getString(R.string.ok), setHost);
		// The neutral button has no listener, so Cancel just closes the dialog and nothing is
		// saved.
		keycodeDialog.setNeutralButton(getString(R.string.cancel), null);
		keycodeDialog.show();
	}
	
	/**
	 * Lets the user view and replace the stored license server host. OK saves the text exactly as
	 * typed, including an empty string.
	 */
	private void showLicenseServerDialog()
	{
		final AlertDialog.Builder licenseServerDialog = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_license_server_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(LicenseManager.getLicenseServer(SupportActivity.this));
		DialogInterface.OnClickListener setLicenseServer = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				LicenseManager.setLicenseServer(SupportActivity.this, input.getText().toString());
				Toast.makeText(SupportActivity.this, getString(R.string.support_license_server_toast), Toast.LENGTH_LONG).show();
			}
		};
		licenseServerDialog.setView(input);
		licenseServerDialog.setTitle(getString(R.string.support_license_server_title));
		licenseServerDialog.setPositiveButton(getString(R.string.ok), setLicenseServer);
		licenseServerDialog.setNeutralButton(getString(R.string.cancel), null);
		licenseServerDialog.show();
	}

	/**
	 * Shows the current unique device ID for editing and stores whatever text is confirmed.
	 */
	private void showUniqueDeviceIDDialog()
	{
		final AlertDialog.Builder budDol = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_device_id_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(LicenseManager.getUniqueDeviceId(this));
		DialogInterface.OnClickListener setDeviceID = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				LicenseManager.setUniqueDeviceID(SupportActivity.this, input.getText().toString());
				Toast.makeText(SupportActivity.this, getString(R.string.support_device_id_toast), Toast.LENGTH_LONG).show();
			}
		};
		budDol.setView(input);
		budDol.setTitle(getString(R.string.support_device_id_title));
		budDol.setPositiveButton(getString(R.string.ok), setDeviceID);
		// An empty listener: Cancel only dismisses the dialog, like the null listeners in the
		// other dialogs.
		budDol.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		budDol.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		// The layout is the Security app's: SecureWeb shows only the buttons it handles
		for (int id : new int[] { R.id.supportTogglePortalHTTPS, R.id.supportResetLastScan, R.id.supportResetLPServer, R.id.supportSetLPServer,
				R.id.supportSetMobilePortal, R.id.supportRemoveAllAlerts, R.id.supportToggleDeviceAdmin, R.id.supportToggleEnvironment })
			findViewById(id).setVisibility(View.GONE);
		
	    // Clears stored license data right away, with no confirmation step.
	    findViewById(R.id.supportResetLicenseInfo).setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		        LicenseManager.resetLicenseInfo(SupportActivity.this);
		        Toast.makeText(SupportActivity.this, R.string.support_license_info_reset, Toast.LENGTH_LONG).show();
		    }
		});
		
		findViewById(R.id.supportSetLicenseServerHost).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                showLicenseServerDialog();
            }
        });
		
		// Replaces the device ID with a newly generated one right away. Use the Set Device ID
		// dialog to enter a specific value.
		findViewById(R.id.supportResetDeviceID).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	LicenseManager.generateNewUniqueDeviceID(SupportActivity.this);
            	Toast.makeText(SupportActivity.this, R.string.support_device_id_reset, Toast.LENGTH_LONG).show();
            }
        });
		
		findViewById(R.id.supportSetDeviceID).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				showUniqueDeviceIDDialog();
			}
		});
		
	    // A forced check goes through the keycode dialog, so the user can change the keycode
	    // before the check runs.
	    findViewById(R.id.supportForceLicenseCheck).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                showKeycodeDialog();
            }
        });
	}
}
