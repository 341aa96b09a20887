/*
 * Builds an upgrade-instructions screen whose content depends on the current license: its title,
 * its keycode and whether that keycode has expired. onCreate binds every view, creates VIEW
 * intents from string resources, and then fills in the title, three numbered steps, the hyphenated
 * keycode and two underlined links. isKeycodeExpired compares the current time with the expiry
 * that AuthClient holds, and it runs again at each expiry decision. When the keycode has expired,
 * the screen centres the keycode, colours it as expired, hides the copy icon and shows the expiry
 * message. Tapping the copy icon puts the keycode on the clipboard.
 */
package com.obdator.security.eol

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obdator.engine.common.LicenseManager2.LicenseType
import com.obdator.security.LicenseManager
import com.obdator.security.R
import app.server.auth.AuthClient
import java.util.Date

class UpgradeInstructions : Activity() {

    private lateinit var titleBanner: TextView
    private lateinit var downloadButton: Button
    private lateinit var upgradeInstructionOne: TextView
    private lateinit var upgradeInstructionTwo: TextView
    private lateinit var upgradeInstructionThree: TextView
    private lateinit var labelCopyKeycode: TextView
    private lateinit var upgradeKeycode: TextView
    private lateinit var copyKeycodeClickableIcon: ImageView
    private lateinit var getHelpLink: TextView
    private lateinit var getFAQLink: TextView
    private lateinit var upgradeKeycodeLayout: LinearLayout
    private lateinit var expiredKeycodeMsgLayout: LinearLayout
    /**
     * These three intents are created once in onCreate and launched unchanged by the click
     * listeners, so they must be assigned before any listener can fire.
     */
    private lateinit var mDownloadIntent: Intent
    private lateinit var mGetHelpIntent: Intent
    private lateinit var mGetFAQIntent: Intent

    companion object {
        private const val LABEL_KEYCODE = "keycode"
        /**
         * Each of these digits becomes the visible prefix of one step, formatted as "1.  " and so
         * on.
         */
        private const val STRING_NUMBER_ONE = "1"
        private const val STRING_NUMBER_TWO = "2"
        private const val STRING_NUMBER_THREE = "3"
        private const val SEPARATOR_KEYCODE = "-"
        /**
         * This title is used for any license type outside the three handled ones; it is a literal
         * rather than a string resource, so it is never translated.
         */
        private const val APP_TITLE_DEFAULT = "Webroot SecureAnywhere Mobile"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_instructions)
        // Every lookup uses !!, so if the layout lacks any of these ids, onCreate fails at that
        // line with a NullPointerException.
        titleBanner = findViewById<TextView>(R.id.appTitleInstructions)!!
        downloadButton = findViewById<Button>(R.id.button_eol_get_app)!!
        upgradeInstructionOne = findViewById<TextView>(R.id.upgrade_instruction_one)!!
        upgradeInstructionTwo = findViewById<TextView>(R.id.upgrade_instruction_two)!!
        upgradeInstructionThree = findViewById<TextView>(R.id.upgrade_instruction_three)!!
        labelCopyKeycode = findViewById<TextView>(R.id.label_copy_keycode)!!
        upgradeKeycode = findViewById<TextView>(R.id.upgrade_keycode)!!
        copyKeycodeClickableIcon = findViewById<ImageView>(R.id.icon_keycode_clickable)!!
        upgradeKeycodeLayout = findViewById<LinearLayout>(R.id.upgrade_keycode_layout)!!
        expiredKeycodeMsgLayout = findViewById<LinearLayout>(R.id.label_expired_keycode_msg)!!
        getHelpLink = findViewById<TextView>(R.id.get_account_help_link)!!
        getFAQLink = findViewById<TextView>(R.id.get_account_faq_link)!!
        mGetHelpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_account_help_webpage)))
        mGetFAQIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_account_faq_webpage)))
        mDownloadIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_play_store_wms)))

        // Render activity based on the current license state
        titleBanner.text = getTitleFromLicenseType()

        downloadButton.setOnClickListener {
            startActivity(mDownloadIntent)
        }

        val bulletPointOne = getString(R.string.text_instructions_bullet_one)
        setTextWithNumberedIndent(upgradeInstructionOne, bulletPointOne, STRING_NUMBER_ONE)

        val bulletPointTwo = getString(R.string.text_instructions_bullet_two)
        setTextWithNumberedIndent(upgradeInstructionTwo, bulletPointTwo, STRING_NUMBER_TWO)

        val bulletPointThree = getString(R.string.text_instructions_bullet_three)
        setTextWithNumberedIndent(upgradeInstructionThree, bulletPointThree, STRING_NUMBER_THREE)

        // Expiry is checked again at each decision below rather than stored once; every call reads
        // the clock and the expiry from AuthClient.
        labelCopyKeycode.text = if (isKeycodeExpired()) {
            getString(R.string.text_copy_keycode_expired)
        } else {
            getString(R.string.text_copy_keycode)
        }

        // Center the text label displayed as the keycode can be expired
        // Adjust the margin when the label is centered
        if (isKeycodeExpired()) {
            // Only when expired, the layout params from XML are replaced with wrap_content in both
            // dimensions, centred gravity and a bottom margin from a dimension resource, truncated
            // to whole pixels by toInt; otherwise the XML params stay as they are.
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.bottomMargin = upgradeKeycodeLayout.resources.getDimension(R.dimen.margin_five_dp).toInt()
            layoutParams.gravity = Gravity.CENTER
            upgradeKeycodeLayout.layoutParams = layoutParams
        }

        // The keycode is read once here for display; the copy action reads it from LicenseManager
        // again when tapped.
        val keycode = LicenseManager.getKeycode(applicationContext)

        // Insert hyphens and set keycode text
        upgradeKeycode.text = addHyphensToKeycode(keycode)

        // Keycode text color
        upgradeKeycode.setTextColor(
            if (isKeycodeExpired()) {
                getColor(R.color.color_keycode_expired)
            } else {
                getColor(R.color.color_title_banner)
            }
        )

        copyKeycodeClickableIcon.setOnClickListener {
            copyKeycodeToClipBoard()
        }

        // Clickable icon is displayed only if the keycode is not expired
        copyKeycodeClickableIcon.visibility = if(isKeycodeExpired()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Expired keycode message is displayed only if the keycode is expired
        expiredKeycodeMsgLayout.visibility = if(isKeycodeExpired()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val textGetHelp = getString(R.string.text_get_account_help)
        setTextWithUnderline(getHelpLink, textGetHelp)
        getHelpLink.setOnClickListener {
            startActivity(mGetHelpIntent)
        }

        val textGetFAQ = getString(R.string.text_get_account_faq)
        setTextWithUnderline(getFAQLink, textGetFAQ)
        getFAQLink.setOnClickListener {
            startActivity(mGetFAQIntent)
        }
    }

    /**
     * Splits the keycode into groups of four. For 20 characters there are four passes, inserting
     * at 4, 9, 14 and 19. Each insertion shifts later text by one, so "ABCDEFGHIJKLMNOPQRST"
     * becomes "ABCD-EFGH-IJKL-MNOP-QRST". A 5-character code becomes "ABCD-E", and an empty code
     * stays empty.
     */
    private fun addHyphensToKeycode(keycode: String): String {
        val cleanedKeycode = SpannableStringBuilder(keycode)
        // if keycode length is not divisible by 5, then we likely have an unhandled format
        // passed in, fall back to LicenseManager keycode
        return if (keycode.length % 5 != 0) {
            LicenseManager.getKeycode(applicationContext)
        } else {
            val numSegments = keycode.length / 5
            for (i in 0 until numSegments) {
                // The pass index i counts the hyphens already inserted, so the four-character step
                // is offset by i.
                val insertPoint = (i + 1) * 4 + i
                cleanedKeycode.insert(insertPoint, SEPARATOR_KEYCODE)
            }
            cleanedKeycode.toString()
        }
    }

    private fun copyKeycodeToClipBoard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // What is copied is the keycode as LicenseManager returns it, not the hyphenated text
        // shown on screen; "keycode" is only the clip's label.
        val clipData = ClipData.newPlainText(LABEL_KEYCODE, LicenseManager.getKeycode(applicationContext))
        clipboard.setPrimaryClip(clipData)
    }

    /**
     * Prefixes the step text with its number and attaches a leading-margin span. The builder
     * starts empty, so start is always 0.
     */
    private fun setTextWithNumberedIndent(textView: TextView, text: String, bulletPoint: String) {

        val spannableStringBuilder = SpannableStringBuilder()

        // save in-variable for reading later
        val start = spannableStringBuilder.length

        // compose final text string
        spannableStringBuilder.append("$bulletPoint.  ")
        spannableStringBuilder.append(text)


        // end is the full composed length, for example 4 for "1.  " plus 40 characters of text
        // gives 44.
        val end = spannableStringBuilder.length

        // attach span to handle indent
        spannableStringBuilder.setSpan(
            LeadingMarginSpan.Standard(start, end),
            0,
            1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        // apply text to view
        textView.text = spannableStringBuilder

    }

    /**
     * Underlines the entire label. Taps are handled by the view's click listener, not by a
     * clickable span.
     */
    private fun setTextWithUnderline(textView: TextView, text: String) {
        val spannableStringBuilder = SpannableStringBuilder(text)
        spannableStringBuilder.setSpan(
            UnderlineSpan(),
            0,
            text.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The builder is assigned directly, so the view keeps the span.
        textView.text = spannableStringBuilder
    }

    /**
     * Only Trial, Complete and Paid map to localized titles; every other license type falls
     * through to the fixed default.
     */
    private fun getTitleFromLicenseType(): String {
        // Only these types are handled. All the unhandled cases fall back to default title
        when (LicenseManager.getLicenseType(this)) {
            LicenseType.Trial -> return getString(R.string.activity_title_trial)
            LicenseType.Complete -> return getString(R.string.activity_title_complete)
            LicenseType.Paid -> return getString(R.string.activity_title_premium)
            else -> return APP_TITLE_DEFAULT
        }
    }

    // Keycode is considered expired when the current time stamp is equal to or after the expiration
    // time stamp
    private fun isKeycodeExpired(): Boolean {
        val currentDate = Date(System.currentTimeMillis())
        val currentTimeStamp = currentDate.time
        // Both sides are epoch milliseconds, and equality already counts as expired.
        val expirationTimeStamp = AuthClient.getInstance().licenseExpiryDate.time
        return currentTimeStamp >= expirationTimeStamp
    }
}
