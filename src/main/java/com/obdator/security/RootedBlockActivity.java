/*
 * Shows a blocking screen telling the user the device is rooted, then moves on to a follow-up
 * activity named by the intent's "class" extra. Both the back key and the close button go through
 * next(), and opening the screen records that the warning was shown.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class RootedBlockActivity extends Activity {

	/**
	 * Simple class name of the follow-up activity, read from the "class" extra; empty means the
	 * screen just closes.
	 */
	String mClazz = "";

	/**
	 * Resolves mClazz inside this package, e.g. "Foo" becomes com.obdator.security.Foo; if no such
	 * class exists the trace is printed and the screen still finishes.
	 */
	private void next() {
		if (!TextUtils.isEmpty(mClazz)) {
			try {
				Intent i = new Intent(RootedBlockActivity.this,
						Class.forName("com.obdator.security." + mClazz));
				startActivity(i);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		next();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_root_block);
		
        TextView headerBody = (TextView) findViewById(R.id.text_root_block_header_body);
        headerBody.setText(getString(R.string.root_block_header_body, getString(R.string.app_name)));
        
        //Adjust the body frame width if this is a large tablet
        if(CommonBaseActivity.IsXLargeDisplay(this))
        {
            View frame = findViewById(R.id.BodyFrame);
        
	        if(frame != null)
	        {
		        ViewGroup.LayoutParams params = frame.getLayoutParams();
	
		        params.width = CommonBaseActivity.getXLargeWidth(this);
	
		        frame.setLayoutParams(params);
	        }
        }
        
        findViewById(R.id.root_block_help_link).setOnClickListener(new BrowserListener(this, getString(R.string.support_link)));

		if (getIntent().hasExtra("class")) {
			mClazz = getIntent().getStringExtra("class");
		}

		((Button) findViewById(R.id.btn_root_block_close))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						next();
					}
				});
		
		//We've shown the user that they are rooted.
		AppPreferences.setBooleanPreference(RootedBlockActivity.this, "PREF_DEVICE_ROOTED_WARNING_SHOWN", true);
	}
}
