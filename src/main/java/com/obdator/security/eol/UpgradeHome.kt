/*
 * Activity that shows a title based on the license type, a body text whose opening characters are
 * bold, and a button that opens UpgradeInstructions. Every time it resumes, unless the build
 * flavor is trial30, it refreshes the app's notifications and asks UpgradeNotifyCoordinator
 * whether an EOL reminder is due. On the first visit that check only records the current time, so
 * a reminder can be posted only on a later resume. Pressing back closes the activity and brings up
 * the home screen.
 */
package com.obdator.security.eol

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.obdator.engine.common.LicenseManager2
import com.obdator.security.BuildConfig
import com.obdator.security.LicenseManager
import com.obdator.security.R
import com.obdator.security.WebrootNotificationManager

class UpgradeHome : Activity() {
    private lateinit var continueButton: Button
    private lateinit var titleBanner: TextView
    private lateinit var upgradeText: TextView
    private lateinit var mLegacyUri: String
    private lateinit var mDownloadIntent: Intent
    private lateinit var mCoordinator: UpgradeNotifyCoordinator

    /**
     * License types not listed here fall back to the fixed default title.
     */
    private fun getTitleFromLicenseType(): String {
        return when (LicenseManager.getLicenseType(this)) {
            LicenseManager2.LicenseType.Trial -> getString(R.string.activity_title_trial)
            LicenseManager2.LicenseType.Complete -> getString(R.string.activity_title_complete)
            LicenseManager2.LicenseType.Paid -> getString(R.string.activity_title_premium)
            else -> APP_TITLE_DEFAULT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_home)

        // The !! makes a missing view fail right here in onCreate instead of on first use.
        titleBanner = findViewById<TextView>(R.id.appTitleHome)!!
        continueButton = findViewById<Button>(R.id.button_eol_continue)!!
        upgradeText = findViewById<TextView>(R.id.text_view_upgrade)!!

        mLegacyUri = getString(R.string.packageNameLegacy)
        mDownloadIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_play_store_wms))).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        titleBanner.text = getTitleFromLicenseType()

        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(applicationContext, UpgradeInstructions::class.java));
            }
        })
        val eolBody = getString(R.string.text_upgrade_body)

        // The coordinator created after this is what onResume reads; onCreate always runs before
        // onResume, so the lateinit field is set by then.
        setTextWithFirstThreeWordsBold(upgradeText, eolBody)

        // Initialize the coordinator for EOL reminder notifications
        mCoordinator = UpgradeNotifyCoordinator(this)
    }

    /**
     * Runs on every return to this activity, so the reminder check repeats each time it comes to
     * the front.
     */
    override fun onResume() {
        super.onResume()

        // The comparison ignores case, so any casing of trial30 skips both the refresh and the
        // reminder.
        if(!BUILD_FLAVOR_TRIAL30.equals(BuildConfig.FLAVOR, true)) { //kill notifications for trial30 and just put up EOL

            WebrootNotificationManager.refreshNotification(this)

            // A stored time of 0 or less means no reminder date has been saved yet, so this visit
            // saves the current time instead of checking.
            if (mCoordinator.lastTimeEolNotified > 0) {
                if (mCoordinator.needsEolReminder()) {
                    sendReminderNotification()
                }
            } else {
                mCoordinator.setDateForEolReminder(System.currentTimeMillis())
            }
        }
    }

    /**
     * Sends the EOL reminder notification
     */
    private fun sendReminderNotification() {
        // The content intent targets this activity, so tapping the reminder opens this screen
        // again.
        val notificationBuilder = EolReminderNotification(this, Intent(this, UpgradeHome::class.java))

        val builder = notificationBuilder.buildNotification()
        // The channel is created before notify because on API 26 and later a post to a missing
        // channel is not shown.
        notificationBuilder.createNotificationChannel()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(EOL_CHANNEL_ID, builder.build())
    }

    /**
     * Bolds characters 0 to 15 whatever the words are, so the text must have at least 16
     * characters or setSpan throws; with SPAN_INCLUSIVE_INCLUSIVE, text later inserted at either
     * edge of the span also becomes bold.
     */
    private fun setTextWithFirstThreeWordsBold(
        textView: TextView,
        text: String
    ) {
        // Create a SpannableStringBuilder from the text
        val spannable = SpannableStringBuilder(text)

        // Define the bold span
        val boldSpan = StyleSpan(Typeface.BOLD)

        // Apply the bold span to the first 16 characters
        spannable.setSpan(boldSpan, 0, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // Set the modified text to the TextView
        textView.text = spannable
    }

    // Go back, then send the user to the home screen
    override fun onBackPressed() {
        // super finishes the activity first; the home intent then sends the user to the launcher
        // instead of an earlier screen in this task.
        super.onBackPressed()
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(homeIntent)

    }

    /**
     * EOL_CHANNEL_ID is passed to notify as the notification id, so each new reminder replaces the
     * last one instead of stacking.
     */
    companion object {
        // Constant for notification id / channel.
        const val EOL_CHANNEL_ID = 555

        const val BUILD_FLAVOR_TRIAL30 = "trial30"

        // TODO make this a string resource
        private const val APP_TITLE_DEFAULT = "Example Shield Suite"
    }
}
