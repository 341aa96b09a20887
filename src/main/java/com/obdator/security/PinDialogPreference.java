/*
 * Presents a settings entry as a dialog that either creates a PIN or verifies an existing one,
 * with the PIN view built by PinEntryDialogController and driven by one delegate. Before each
 * showing, the delegate's mode is set from whether a PIN already exists. Outcomes arrive as
 * delegate callbacks, which show a toast and either close the dialog or, after a correct PIN,
 * switch to creating a new one.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class PinDialogPreference extends DialogPreference {
	private final Context mContext;
	/**
	 * A single instance is reused each time the dialog is shown; its mode is reset in
	 * onPrepareDialogBuilder.
	 */
	private final MyPinEntryDelegate delegate = new MyPinEntryDelegate();

	public PinDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	private void dismiss() {
		// The base preference's onActivityDestroy dismisses the dialog when it is showing.
		onActivityDestroy();
	}

	@Override
	protected View onCreateDialogView() {
		return PinEntryDialogController.createPinEntryView(mContext, delegate, 4);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Null text removes the positive button, so results come only from the delegate's
		// callbacks.
		builder.setPositiveButton(null, null);
		delegate.setMode(delegate.pinExists() ? PinEntryDialogController.Mode.VERIFY : PinEntryDialogController.Mode.CREATE);
	}

	private class MyPinEntryDelegate extends PinEntryDialogController.PinEntryDelegate {
		private void toast(int id) {
			WebrootToast.showLongToast(PinDialogPreference.this.mContext, id, 0);
		}

		@Override
		protected void onCreatePinFailure() {
			toast(R.string.sync_pin_code_unchanged);
			PinDialogPreference.this.dismiss();
		}

		@Override
		protected void onCreatePinSuccess() {
			toast(R.string.sync_pin_code_created);
			PinDialogPreference.this.dismiss();
		}

		@Override
		protected void onEnterPinFailure() {
			toast(R.string.sync_pin_code_incorrect);
			PinDialogPreference.this.dismiss();
		}

		/**
		 * A correct PIN keeps the dialog open and switches to CREATE, so the user can go on to set
		 * a new PIN.
		 */
		@Override
		protected void onEnterPinSuccess() {
			toast(R.string.sync_pin_code_correct);
			setMode(PinEntryDialogController.Mode.CREATE);
		}
	}
}
