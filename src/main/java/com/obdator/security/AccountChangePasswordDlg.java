/*
 * Shows a change-password dialog, checks the new password locally, then runs the change on a
 * background task and reports the outcome in an alert. Control flows from the OK button into
 * ChangePasswordTask, which shows a progress dialog, calls LicenseManager.changePassword in
 * doInBackground, records which exception occurred in its flags, and builds the result alert in
 * onPostExecute. An optional IParameterHandler supplies a prefilled current password and an extra
 * message. It is told the final Status either when Cancel is pressed or when the result alert's OK
 * button is pressed.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;

public class AccountChangePasswordDlg {

    /**
     * Callback contract for callers that need to prefill the form and learn how the flow ended;
     * every use goes through the null-tolerant static helpers below.
     */
    public interface IParameterHandler {

        enum Status {
            statusSuccess,
            statusCanceled,
            statusFailure
        }

        String getCurrentPwd();
        String getCustomMessage();
        void onDismiss(Status status);
    }

    private static String getCurrentPwd(IParameterHandler ph) {
        return (ph == null) ? null : ph.getCurrentPwd();
    }

    private static String getCustomMessage(IParameterHandler ph) {
        return (ph == null) ? null : ph.getCustomMessage();
    }

    private static void onDismiss(IParameterHandler ph, IParameterHandler.Status status) {
        if(ph != null) {
            ph.onDismiss(status);
        }
    }

    /**
     * Public entry point with no handler, so there is no custom message, no prefilled password and
     * no status callback, and the dialog can be cancelled.
     */
    public static void showPasswordDialog(BaseActivity callingActivity) {
        showPasswordDialog(callingActivity, null, true);
    }

    private static void showPasswordDialog(BaseActivity callingActivity, final IParameterHandler ph, boolean isCancelable) {

        final Dialog dlg = new Dialog(callingActivity);

        if(dlg.getWindow() != null) {
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dlg.setTitle(R.string.account_settings_change_password);

        dlg.setCancelable(false);
        dlg.setContentView(R.layout.change_password);
        // getAttributes returns WindowManager.LayoutParams, which is why the cast back at
        // setAttributes is valid. Extra-large displays get a width from CommonBaseActivity; others
        // fill the screen width.
        ViewGroup.LayoutParams params = dlg.getWindow().getAttributes();

        if (CommonBaseActivity.IsXLargeDisplay(callingActivity)) {
            params.width = CommonBaseActivity.getXLargeWidth(callingActivity);
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        dlg.getWindow().setAttributes((WindowManager.LayoutParams) params);

        final EditText currentPasswordInput = dlg.findViewById(R.id.currentPassword);
        final EditText passwordinput = dlg.findViewById(R.id.newPassword);
        final EditText passwordconfirminput = dlg.findViewById(R.id.confirmNewPassword);

        TextView customMessage = dlg.findViewById(R.id.customMessage);
        String strCustomMessage = getCustomMessage(ph);
        if (TextUtils.isEmpty(strCustomMessage)) {
            customMessage.setVisibility(View.GONE);
        } else {
            customMessage.setText(strCustomMessage);
            customMessage.setVisibility(View.VISIBLE);
        }

        String currentPassword = getCurrentPwd(ph);
        // The current password field is prefilled only when the handler provides a non-empty
        // value.
        if (!TextUtils.isEmpty(currentPassword))
        {
            currentPasswordInput.setText(currentPassword);
        }

        final Context appContext = callingActivity.getApplicationContext();

        // Overrides the earlier setCancelable(false), so the value passed in is what takes effect.
        dlg.setCancelable(isCancelable);

        Button b = dlg.findViewById(R.id.okPassword);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String passwordvalue = passwordinput.getText().toString();
                // Complexity is checked before the match with the confirmation, so a weak password
                // reports the strength error even if the two fields differ.
                if (!LicenseManager.validatePasswordComplexity(passwordvalue)) {
                    Toast.makeText(appContext, R.string.error_password_strength_msg, Toast.LENGTH_LONG).show();
                } else {
                    // compareTo returns 0 only for identical strings, so the match is exact and
                    // case-sensitive.
                    if (passwordvalue.compareTo(passwordconfirminput.getText().toString()) != 0) {
                        Toast.makeText(appContext, R.string.change_password_password_not_match, Toast.LENGTH_SHORT).show();
                    } else {
                        //start the change password task
                        ChangePasswordTask task = new ChangePasswordTask(callingActivity, ph);
                        // Argument order matters: doInBackground reads index 0 as the current
                        // password and index 1 as the new one. The input dialog is dismissed right
                        // away; the handler hears the outcome later from the result alert.
                        task.execute(currentPasswordInput.getText().toString(), passwordvalue);

                        dlg.dismiss();
                    }
                }
            }
        });

        b = dlg.findViewById(R.id.cancelPassword);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dlg.dismiss();
                // Only this button reports statusCanceled to the handler.
                onDismiss(ph, IParameterHandler.Status.statusCanceled);
            }
        });

        dlg.show();
    }

    private static class ChangePasswordTask extends SafeAsyncTask<String, Void, Boolean> {
        /**
         * Set in doInBackground so onPostExecute can pick the error message; both stay false when
         * changePassword simply returns false.
         */
        private boolean m_networkFailure = false;
        private boolean m_unexpectedError = false;
        private ProgressDialog m_dlg = null;
        private final Activity m_activity;
        private final IParameterHandler mDismissHandler;

        public ChangePasswordTask(Activity activity, IParameterHandler ph) {
            m_activity = activity;
            mDismissHandler = ph;
        }

        private String getString(int id) {
            return m_activity.getString(id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_dlg = ProgressDialog.show(m_activity, null, m_activity.getResources().getString(R.string.changing_password), true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts false so either caught exception leads to a failure result.
            boolean success = false;
            try {
                success = LicenseManager.changePassword(m_activity, params[0], params[1]);
            } catch (WRLicenseManagerNetworkError networkError) {
                m_networkFailure = true;
            } catch (WRLicenseManagerUnexpectedError unexpectedError) {
                m_unexpectedError = true;
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // An IllegalArgumentException from cancelling the progress dialog is swallowed so the
            // result alert is still shown.
            try {
                m_dlg.cancel();
            } catch (IllegalArgumentException ignored) {
            }

            AlertDialog alert = new AlertDialog.Builder(m_activity).create();
            // status starts as success and switches to failure on any false result. The message
            // checks come in order: network flag first, then the unexpected flag, and otherwise
            // the current password is taken as wrong.
            IParameterHandler.Status status = IParameterHandler.Status.statusSuccess;
            if (success) {
                alert.setTitle(R.string.account_settings_password_change_successful_title);
                alert.setMessage(getString(R.string.account_settings_password_change_successful_body));
            } else {
                alert.setTitle(R.string.error);
                status = IParameterHandler.Status.statusFailure;
                if (m_networkFailure){
                    alert.setMessage(getString(R.string.change_password_network_failure));
                } else if(m_unexpectedError){
                    alert.setMessage(getString(R.string.change_password_network_failure));
                } else {
                    alert.setMessage(getString(R.string.change_password_current_password_incorrect));
                }
            }
            // A final copy is needed because the anonymous listener captures it.
            final IParameterHandler.Status status_my = status;
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDismiss(mDismissHandler, status_my);
                }
            });
            // Buttons exist only once the alert is shown, so the positive button is stretched to
            // full width from the show listener.
            alert.setOnShowListener(dialog -> {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positive.getLayoutParams();
                positiveButtonLL.weight = 1;
                positiveButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
                positive.setLayoutParams(positiveButtonLL);
            });
            alert.show();
        }
    }

    private AccountChangePasswordDlg() {
        // Prevent instantiation of class
    }
}
