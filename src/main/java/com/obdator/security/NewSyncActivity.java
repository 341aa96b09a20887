/*
 * Forwards straight to SyncActivity and finishes itself, so this activity never stays on the back
 * stack.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.security.sync.SyncActivity;

public class NewSyncActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
		startActivity(intent);
		finish();
	}
}
