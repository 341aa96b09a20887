package com.obdator.security.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches ProgressDialog members through reflection. Any lookup or call failure leaves the dialog
 * unchanged.
 */
public class SyncProgressDialog extends ProgressDialog {
	public SyncProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Sets the progress number format through reflection.
	 */
	public void setNumberFormat(String pattern) {
		try {
			// Looked up by name with a single String parameter. A missing method is ignored.
			final Method declaredMethod = ProgressDialog.class.getDeclaredMethod("setProgressNumberFormat", new Class[] { String.class });
			if (!declaredMethod.isAccessible()) {
				declaredMethod.setAccessible(true);
			}
			declaredMethod.invoke(this, pattern);
		} catch (final NoSuchMethodException ex) {/* fail quietly */} 
		  catch (final InvocationTargetException ex) {/* fail quietly */}
		  catch (final IllegalArgumentException ex) {/* fail quietly */}
		  catch (final IllegalAccessException ex) {/* fail quietly */}
	}	

	/**
	 * Sets the visibility of the progress number view through reflection.
	 */
	public void setNumberVisibility(int visibility) {
		try {
			final Field declaredField = ProgressDialog.class.getDeclaredField("mProgressNumber");
			if (!declaredField.isAccessible()) {
				declaredField.setAccessible(true);
			}
			// Reads the view stored in this dialog's field. A null view is skipped.
			View numberView = (View) declaredField.get(this);
			if (numberView != null) {
				numberView.setVisibility(visibility);
			}
		} catch (final NoSuchFieldException ex) {/* fail quietly */} 
		  catch (final IllegalArgumentException ex) {/* fail quietly */}
		  catch (final IllegalAccessException ex) {/* fail quietly */}
	}	
}
