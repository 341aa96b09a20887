package com.obdator.security.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.persistence.LoginPersistenceIntf;
import com.obdator.security.persistence.PersistenceManager;
import com.obdator.security.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract base class for an activity that manages a basic entry of a Credential; the class
 * manages two basic entry modes: entering a new Credential or confirming an existing one
 *
 */
@SuppressWarnings("PMD.ExcessiveClassLength")
public abstract class CredentialActivity extends Activity
                                      implements TextView.OnEditorActionListener, TextWatcher {
    /** the entry modes: choosing a new Credential or confirming an existing one */
    public enum AuthAction { ChooseCredentials, ConfirmCredentials }

    /**
     * shared intent extra indicating action for this activity to perform. Value must be one
     * of the AuthAction enum string values. If absent does ConfirmCredentials.
     */
    public static final String AUTH_ACTION = "AuthAction";

    /**
     * shared intent extra and result value where the caller passes in the encoded credential
     * to check, and the activity passes back the new encoded credential if we're performing the
     * ChooseCredentials action.
     */
    public static final String ENCODED_CREDENTIALS = "AuthResult";

    /** Boolean flag on the intent indicating if we wipe on too many failures */
    public static final String FAILED_LOGINS_CAN_WIPE = "FailedLoginsCanWipe";

    /** return value of 1 indicates too many failed password attempts for confirm action */
    public static final int RESULT_TOO_MANY_LOGIN_ATTEMPTS = 1;

    private int m_continueButtonId;
    private int m_textEntryId;

    // constants designed for bundle transfers
    private static final String m_currentActionName = "currentAuthAction";
    private static final String m_createdCredentialName = "createdCredential";
    private static final String m_maxTriesName = "maxTries";

    // when user makes initial new credential entry, we hold on to it until confirmation
    private String m_createdCredential = null;

    // action requested by the launching intent
    private AuthAction m_requestedAction;

    // current stage of our entry
    private AuthAction m_currentAction;

    // how many times the user has tried to enter an authentication
    private int m_retryCount = 0;

    public static final  String m_retryCountName = "authRetryCount";
    private int m_maxTries = 0;

    private boolean m_failedLoginsCanWipe;

    // decides whether a newly chosen credential is strong enough
    protected CredentialsMeasure m_passwordStrengthRequirements;

    /**
     * Presents the credentials choose activity.
     *
     * @param savedInstanceState the bundle from the activity's onCreate method
     * @param continueButtonId   the resource id of the button to press when performing an action
     * @param textEntryId        the resource id of the control receiving input of a Credential
     */
    protected void onCreate(Bundle savedInstanceState, int continueButtonId, int textEntryId) {
        super.onCreate(savedInstanceState);
        LoginPersistenceIntf persistence = PersistenceManager.getPersistence();

        // finish() only schedules the close. This method still returns normally, with the ids and
        // m_passwordStrengthRequirements left unset.
        if (persistence == null) {
            Log.e("CredentialsActivity called before initializing PersistenceManager");
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            m_continueButtonId = continueButtonId;
            m_textEntryId = textEntryId;
            m_passwordStrengthRequirements = new CredentialsMeasure(persistence);
        }
    }

    /**
     * Sets control state after some user action such as entering characters into the text box.
     *
     * @param textBoxContents the string of current textbox contents
     * @param failedCount     the number of times the user failed to enter the credentials correctly
     */
    protected abstract void setControlState(String textBoxContents, int failedCount);

    /** method called if the credentials don't match a prior entry */
    protected abstract void credentialsMismatch();

    /**
     * method called if the credentials we just entered were incorrect
     *
     * @param retryCount number of times we have attempted to enter the credentials so far
     * @param maxTries   maximum number of times we should attempt to enter the credentials
     */
    protected abstract void credentialsIncorrect(int retryCount, int maxTries);

    /** called when the user presses the Cancel button */
    public void credentialsCancel(View view) {
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        result.putExtra(m_retryCountName, m_retryCount);
        finish();
    }

    /** invoked when the user presses the OK button to see if the password has an adequate strength */
    @SuppressWarnings("PMD.NcssCount")
    public void credentialsOk(View view) {
        EditText editText = (EditText)findViewById(m_textEntryId);
        String credentials = editText.getText().toString();
        // Choosing takes two passes through this method. The first accepts a strong enough entry
        // and switches to the confirm stage. The second must repeat the same text.
        if (m_currentAction == AuthAction.ChooseCredentials) {
            if (!m_passwordStrengthRequirements.getStrengthMeasure(credentials).isSufficientlyStrong())
                return;
            m_createdCredential = credentials;
            m_currentAction = AuthAction.ConfirmCredentials;
            // The held copy stays in m_createdCredential, and the field is cleared for the repeat
            // entry.
            editText.setText("");
        }
        else if (m_requestedAction == AuthAction.ChooseCredentials) {
            if (credentials.equals(m_createdCredential)) {
                Intent result = new Intent();
                result.putExtra(ENCODED_CREDENTIALS, encode(credentials));
                setResult(Activity.RESULT_OK, result);
                m_retryCount = 0;
                finish();
            }
            else {
                // A mismatch stays in the confirm stage; the user retypes against the same held
                // credential.
                credentialsMismatch();
                editText.selectAll();
                editText.requestFocus();
            }
        }
        else {
            String encodedCredentials = getIntent().getStringExtra(ENCODED_CREDENTIALS);
            // Compared as encoded strings: the caller supplies an already encoded value, and the
            // entry is encoded the same way before comparing.
            if (encodedCredentials.equals(encode(credentials))) {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
            else {
                m_retryCount++;
                // A limit of 0 or less means unlimited retries. With m_maxTries = 3, the third
                // consecutive failure ends the activity.
                boolean tooManyRetries = (m_maxTries > 0) && (m_retryCount >= m_maxTries);
                if (tooManyRetries || m_failedLoginsCanWipe) {
                    Intent result = new Intent();
                    result.putExtra(m_retryCountName, m_retryCount);
                    setResult(RESULT_TOO_MANY_LOGIN_ATTEMPTS, result);
                    finish();
                }
                else {
                    editText.selectAll();
                    setControlState("", m_retryCount);
                    credentialsIncorrect(m_retryCount, m_maxTries);
                }
            }
        }
    }

    /** true if the current action as the Choose Credentials action */
    protected boolean currentActionIsChooseCredentials() {
        return m_currentAction == AuthAction.ChooseCredentials;
    }

    /** @see Activity#finish() */
    @Override
    public void finish() {
        cleanup();
        super.finish();
    }

    /**
     * Initialize the activity after the call to super.onCreate and after setting up the user interface.
     */
    protected void initialize() {
        // figure out what action we should ask for, defaulting to ConfirmCredentials
        Intent intent = getIntent();
        // A missing or unknown action name falls back to ConfirmCredentials instead of throwing.
        String definedAction = intent.getStringExtra(AUTH_ACTION);
        if (definedAction == null)
            m_requestedAction = AuthAction.ConfirmCredentials;
        else try {
            m_requestedAction = AuthAction.valueOf(definedAction);
        }
        catch (IllegalArgumentException ooer) {
            m_requestedAction = AuthAction.ConfirmCredentials;
        }
        m_currentAction = m_requestedAction;

        // if we receive a retry count and a failed passwords can wipe flag, maintain state
        m_retryCount = intent.getIntExtra(m_retryCountName, 0);
        m_failedLoginsCanWipe = intent.getBooleanExtra(FAILED_LOGINS_CAN_WIPE, false);

        // fetch our maximum tries
        m_maxTries =
            PersistenceManager.getPersistence().getMaximumFailedPasswords();

        // hook up the entry field
        EditText editText = (EditText)findViewById(m_textEntryId);
        editText.requestFocus();
        editText.setOnEditorActionListener(this);
        editText.addTextChangedListener(this);
        setControlState(editText.getText().toString(), m_retryCount);
    }

    @Override
    public void onBackPressed() {
        // Back works only in the choose stage. Confirmation, including the second stage of
        // choosing, ignores it because the current stage is checked, not the requested action.
        if (currentActionIsChooseCredentials())
            super.onBackPressed();
    }

    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // if we hit enter on entered text, just pretend we hit the continue button
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
            Button okButton = (Button)findViewById(m_continueButtonId);
            // Respects the enabled state that setControlState maintains, so Enter cannot bypass
            // it.
            if (okButton.isEnabled())
                okButton.performClick();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        String previousAction = bundle.getString(m_currentActionName);
        // Names come from onSaveInstanceState's own enum names, so valueOf matches them.
        if (previousAction != null)
            m_currentAction = AuthAction.valueOf(previousAction);
        else
            m_currentAction = null;
        m_createdCredential = bundle.getString(m_createdCredentialName);
        m_retryCount = bundle.getInt(m_retryCountName);
        m_maxTries = bundle.getInt(m_maxTriesName);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(m_currentActionName, m_currentAction.name());
        bundle.putString(m_createdCredentialName, m_createdCredential);
        bundle.putInt(m_retryCountName, m_retryCount);
        bundle.putInt(m_maxTriesName, m_maxTries);
    }

    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        setControlState(sequence.toString(), m_retryCount);
    }

    public void afterTextChanged(Editable editable) { }
    public void beforeTextChanged(CharSequence sequence, int start, int before, int count) { }

    protected void cleanup() { }

    /** helper method encoding the given string to sha1 format */
    @SuppressLint("DefaultLocale")
    private static String encode(String input) {
        try {
            MessageDigest hasher = MessageDigest.getInstance("sha-1");
            hasher.update(input.getBytes("utf-8"));
            byte[] bytes = hasher.digest();
            // Signum 1 keeps the value non-negative. Padding to twice the byte count keeps leading
            // zero bytes: a 20-byte SHA-1 digest always gives 40 lowercase hex characters.
            BigInteger bigInteger = new BigInteger(1, bytes);
            String result = String.format("%0" + (bytes.length * 2) + 'x', bigInteger).toLowerCase();
            return result;
        }
        catch (NoSuchAlgorithmException oopsie) {
            return ""; }
        catch (UnsupportedEncodingException oopsie) {
            return ""; }
    }
}
