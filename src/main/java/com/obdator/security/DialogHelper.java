/*
 * Builds and shows an info-icon alert with one OK button, then stretches the dialog's buttons to
 * full width once it is on screen. A null context shows nothing, and any exception raised while
 * creating or showing the dialog is logged rather than thrown.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class DialogHelper {

    public static void showWebrootFailureDialog(Context context) {
        if(context == null) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setPositiveButton(R.string.ok, null);

        try {
            final AlertDialog dialog = alert.create();
            // The buttons only exist once the dialog is shown, so the resizing runs in the show
            // listener rather than before show().
            dialog.setOnShowListener(di -> {
                final Button OK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button CANCEL = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // stretch the buttons to the full width of the dialog
                LinearLayout.LayoutParams negLL = (LinearLayout.LayoutParams) OK.getLayoutParams();
                negLL.weight = 1;
                negLL.width = LinearLayout.LayoutParams.FILL_PARENT;
                LinearLayout.LayoutParams posLL = (LinearLayout.LayoutParams) OK.getLayoutParams();
                negLL.weight = 1;
                negLL.width = LinearLayout.LayoutParams.FILL_PARENT;

                OK.setLayoutParams(negLL);
                CANCEL.setLayoutParams(posLL);
            });
            dialog.show();
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }
}
