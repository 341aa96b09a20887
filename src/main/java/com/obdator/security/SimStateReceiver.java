package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A change of the SIM card state runs the SIM-swap check (PhoneUtils.checkSimCard).
 */
public class SimStateReceiver extends BroadcastReceiver {
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_SIM_STATE_CHANGED.equals(intent.getAction())) {
			PhoneUtils.checkSimCard(context.getApplicationContext());
		}
	}
}
