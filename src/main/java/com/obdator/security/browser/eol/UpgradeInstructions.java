package com.obdator.security.browser.eol;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.server.auth.AuthClient;

import com.obdator.security.browser.LicenseManager;
import com.obdator.security.browser.R;

import java.util.Date;

public class UpgradeInstructions extends Activity
{
    private static final String STRING_NUMBER_ONE = "1";
    private static final String STRING_NUMBER_TWO = "2";
    private static final String STRING_NUMBER_THREE = "3";
    private static final String SEPARATOR_KEYCODE = "-";
    private static final String LABEL_KEYCODE = "keycode";

    /**
     * Formats the keycode into the correct displayed format. Inserts a hyphen
     * after every four characters.
     * Example: 72375237518123741827 Becomes:
     * 7237-5237-5181-2374-1827
     *
     * @param keycode the keycode in unformatted form
     * @return keycode as a string in groups of four chars separated by -,
     * or unchanged if its length is not a multiple of five
     */
    private String addHyphensToKeycode(String keycode)
    {
        // Null gives an empty string. An empty keycode passes the length check with zero hyphens
        // and is returned empty.
        if (keycode == null)
        {
            return "";
        }

        SpannableStringBuilder keycodeSSB = new SpannableStringBuilder(keycode);
        // One hyphen for every five characters of the original length. Lengths that are not a
        // multiple of 5 are returned as given.
        final int hyphenIterations = keycode.length() / 5;
        if (keycode.length() % 5 == 0)
        {
            for (int i = 0; i < hyphenIterations; i++)
            {
                // The position is i*5+4 because each earlier hyphen shifts the text by one. For 20
                // characters, hyphens go in at 4, 9, 14 and 19, giving 7237-5237-5181-2374-1827.
                int endIndex = (i * 4) + i + 4;
                keycodeSSB.insert(endIndex, SEPARATOR_KEYCODE);
            }
        }
        else
        {
            return keycode;
        }

        return keycodeSSB.toString();
    }


    /**
     * Determines if keycode is expired by comparing the current time
     * with the license expiry date.
     *
     * @return true if the expiry date has passed
     */
    private Boolean isKeycodeExpired()
    {
        AuthClient authClient = AuthClient.getInstance();
        Date currentDate = new Date(System.currentTimeMillis());

        // A license counts as expired from the expiry instant itself onward, not only after it.
        return currentDate.getTime() >= authClient.getLicenseExpiryDate().getTime();
    }

    /**
     * Formats text to include a numbered indent for instructions
     * Puts a number with a period and two spaces in front of text and creates an indent under that
     *
     * @param numberedText This is the text that shows up under the number
     * @param number       current order number of item
     * @return The formatted SpannableString
     */
    private SpannableStringBuilder setTextWithNumberedIndent(String numberedText, String number)
    {
        SpannableStringBuilder styledText = new SpannableStringBuilder();
        // The builder is still empty, so indent is 0 and the first line gets no margin.
        int indent = styledText.length();
        String textNumber = number;
        styledText.append(textNumber + ".  ");
        styledText.append(numberedText);
        int indent2 = styledText.length();
        // The rest margin is the whole string's length in characters, used as pixels. "1.  " plus
        // 40 characters gives 44 px. The span covers only the first character but applies to its
        // paragraph.
        styledText.setSpan(new LeadingMarginSpan.Standard(indent, indent2), 0, 1,
                SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        return styledText;
    }


    /**
     * Underlines the string of text
     *
     * @param text the text to underline
     * @return the underlined text
     */
    private SpannableStringBuilder setTextWithUnderline(String text)
    {
        SpannableStringBuilder underlined = new SpannableStringBuilder(text);
        // text must be non-null, since its length is read directly.
        underlined.setSpan(new UnderlineSpan(), 0, text.length(),
                SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        return underlined;
    }

    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_instructions);
        final Button getAppBtn = findViewById(R.id.button_eol_get_app);
        final TextView instructOne = findViewById(R.id.upgrade_instruction_one);
        final TextView instructTwo = findViewById(R.id.upgrade_instruction_two);
        final TextView instructThree = findViewById(R.id.upgrade_instruction_three);
        final LinearLayout keycodeLayout = findViewById(R.id.upgrade_keycode_layout);
        final TextView keycodeExpMsg = findViewById(R.id.label_copy_keycode);
        final LinearLayout keycodeDisplayBox = findViewById(R.id.keycode_display_box);
        final TextView keycode = findViewById(R.id.upgrade_keycode);
        final ImageView copyToClipboard = findViewById(R.id.icon_keycode_clickable);
        final LinearLayout expirationWarning = findViewById(R.id.label_expired_keycode_msg);
        final TextView getAccountHelpHere = findViewById(R.id.get_account_help_link);
        final TextView goToAccountFaq = findViewById(R.id.get_account_faq_link);

        instructOne.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_one), STRING_NUMBER_ONE));
        instructThree.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_three), STRING_NUMBER_THREE));

        //Bring user to the play store where they will purchase a new app
        getAppBtn.setOnClickListener((clickedView) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_play_store_wms)))));

        //Show the keycode section only if there is a keycode
        if (LicenseManager.getKeycode(this.getApplicationContext()) != null)
        {
            // This whole block runs only when a keycode exists. The no-keycode branch uses
            // different wording for step two.
            instructTwo.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_two), STRING_NUMBER_TWO));
            keycode.setText(addHyphensToKeycode(LicenseManager.getKeycode(this.getApplicationContext())));

            //the boolean value is unboxed here
            boolean expiredKeycode = isKeycodeExpired();

            if (expiredKeycode)
            {
                // GONE hides the copy icon and frees its space, so it cannot be tapped while
                // expired.
                copyToClipboard.setVisibility(View.GONE);
            }
            else
            {
                copyToClipboard.setVisibility(View.VISIBLE);
            }

            //adds keycode to the clipboard
            copyToClipboard.setOnClickListener((clickedView) ->
            {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw keycode without the display hyphens.
                ClipData copyKeycode =
                        ClipData.newPlainText(LABEL_KEYCODE, LicenseManager.getKeycode(this.getApplicationContext()));
                clipboard.setPrimaryClip(copyKeycode);
            });

            if (isKeycodeExpired())
            {
                // Once expired, the keycode layout's parameters are replaced: wrap content,
                // centred, with a margin_five_dp bottom margin. getDimension returns pixels, and
                // the cast drops the fraction.
                final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margins = (int) getResources().getDimension(R.dimen.margin_five_dp);
                tvParams.bottomMargin = margins;
                tvParams.gravity = Gravity.CENTER;

                keycodeLayout.setLayoutParams(tvParams);
            }

            keycodeExpMsg.setText(isKeycodeExpired() ? getString(R.string.text_copy_keycode_expired) : getString(R.string.text_copy_keycode));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Context.getColor needs API 23. Below that, the keycode keeps its layout colour.
                keycode.setTextColor(isKeycodeExpired() ? getColor(R.color.color_keycode_expired) : getColor(R.color.color_title_banner));
            }

            expirationWarning.setVisibility(isKeycodeExpired() ? View.VISIBLE : View.GONE);
        }
        else
        {
            instructTwo.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_two_no_keycode), STRING_NUMBER_TWO));
            if (keycodeDisplayBox != null)
            {
                // INVISIBLE hides the box but keeps its space, so the layout does not shift.
                keycodeDisplayBox.setVisibility(View.INVISIBLE);
            }
        }

        goToAccountFaq.setText(setTextWithUnderline(getString(R.string.text_get_account_faq)));
        goToAccountFaq.setOnClickListener((clickedView) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_account_faq_webpage)))));

        getAccountHelpHere.setText(setTextWithUnderline(getString(R.string.text_get_account_help)));
        getAccountHelpHere.setOnClickListener((clickedView) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_account_help_webpage)))));
    }
}
