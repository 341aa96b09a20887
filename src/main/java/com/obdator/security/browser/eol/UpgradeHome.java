package com.obdator.security.browser.eol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.app.Notification;
import android.app.NotificationManager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdator.security.browser.R;

/**
This class and its xml specifies the "Upgrade" screen
 */
public class UpgradeHome extends Activity
{
    /**
     * Despite the name, this is the notification id passed to notify(). It differs from the 556
     * used for the ongoing notification, so the two do not replace each other.
     */
    private static final int CHANNEL_ID = 555;
    private static final String KEY_NOTIFICATION_SENT =
            "notificationSent"; //key to save saveInstanceState, we don't want to trigger this notification when the configuration changes
    private Intent mEolIntent;
    private boolean notificationHasBeenSent = false;
    private UpgradeNotifyCoordinator mCoordinator;

    /**
     * Creates and sends the reminder notification to the user
     */
    private void sendReminderNotification()
    {
        final EolReminderNotification reminderNotification = new EolReminderNotification(this, mEolIntent);
        final Notification.Builder builder = reminderNotification.buildNotification();
        // The channel must exist before notify() on API 26+. Building first is harmless because
        // the builder only holds the channel id.
        reminderNotification.createNotificationChannel();
        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.notify(CHANNEL_ID, builder.build());
    }


    /**
     * Creates new UpgradeInstructions activity when the continue button is clicked
     *
     * @param view the clicked view
     */
    private void startUpgradeInstructionsActivity(View view)
    {
        final Intent intent = new Intent(this, UpgradeInstructions.class);
        startActivity(intent);
    }


    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_home);
        final TextView textView = findViewById(R.id.text_view_upgrade);
        final Button button = findViewById(R.id.button_eol_continue);
        mEolIntent = new Intent(this, UpgradeHome.class);
        // CLEAR_TOP brings back the existing instance of this activity and drops any activities
        // above it.
        mEolIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (savedInstanceState != null)
        {
            // The restored flag stops a configuration change from sending the ongoing notification
            // again.
            notificationHasBeenSent = savedInstanceState.getBoolean(KEY_NOTIFICATION_SENT, false);
        }
        textView.setText(setTextWithFirstThreeWordsBold(getString(R.string.text_upgrade_body)));

        button.setOnClickListener((view) -> startUpgradeInstructionsActivity(view));

        //We are sending, or preparing to send, TWO notifications: An ongoing notification that brings the
        //user to this activity, and a normal notification that is sent periodically as a reminder to upgrade
        //This first one, the ongoing notification, is sent to the notification bar if the user is on API>=23 and doesn't have
        //the trial app installed. The user can swipe to dismiss, but if they click it it brings them back to this activity.
        //we ONLY need to send this notification the FIRST time the user enters this activity, so we have a workaround
        //using means of a boolean field. We only want to send this notification the FIRST time the activity is created,
        //not when the configuration changes via rotation or otherwise
        mCoordinator = new UpgradeNotifyCoordinator(this);
        if (!notificationHasBeenSent)
        {
            // Sent only on API 23+ and only while the trial package is absent. If it is not sent,
            // the flag stays false and the next fresh creation tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mCoordinator
                    .checkWebrootPackageInstalled(mCoordinator.TRIAL_30_PACKAGE_ID))
            {
                mCoordinator.sendOngoingNotification(this, mEolIntent);
                notificationHasBeenSent = true;
            }

        }
        //if the user has sent this notification and ignored/dismissed it, the most we can do
        //to remind them is send normal notifications periodically.

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so reminders are tested each time the screen is shown again.
        if (!(mCoordinator.checkWebrootPackageInstalled(mCoordinator.TRIAL_30_PACKAGE_ID)))
        { //we have the condition for if the package is installed here because we don't want to check the pref values unless we have to
            // 0 is the unset default. The first resume stores the current time, and both reminder
            // intervals count from it.
            if (mCoordinator.getLastTimeEolNotified() > 0) //check if we've notified the user of eol at all
            {
                if (mCoordinator.needsEolReminder())
                {
                    sendReminderNotification();
                }
            }
            else
            { //if this pref is 0, record the current time as the start for the reminders
                mCoordinator.setDateForEolReminder(System.currentTimeMillis());
            }
        }


    }

    @Override protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Carries the sent flag across recreation.
        outState.putBoolean(KEY_NOTIFICATION_SENT, notificationHasBeenSent);
    }

    protected SpannableStringBuilder setTextWithFirstThreeWordsBold(String text)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Bolds a fixed 16 characters, whatever the word count. The string must be at least 16
        // characters long or setSpan throws.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, 16, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        return ssb;
    }
}
