package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import app.device.HashUtil;

import java.util.Date;

/**
 * <p>Code for controlling the interface and processes behind
 * the pin entry dialog
 */
public class PinEntryDialogController implements TextWatcher {
    /**
     * Text password type, used only to mask the digit shown in a box.
     */
    private static final int INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    public enum Mode {CREATE, CONFIRM, VERIFY}

    private final PinEntryDelegate mDelegate;
    private final int mPinLength;
    private final Context mAppContext;
    private final TextView mHintTextView;
    private final EditText mPinEditBox1;
    private final EditText mPinEditBox2;
    private final EditText mPinEditBox3;
    private final EditText mPinEditBox4;
    private final EditText mPinEditBox5;
    private final EditText mPinEditBox6;
    private final View mContentView;

    private final boolean m_initialized;

    private Mode mMode;
    private int m_orientation = -1;

    /**
     * Private constructor used internally to manage the content view &
     * initialize listeners
     *
     * @param context      Context to be used for app preferences
     * @param delegate     The PinEntryDelegate that houses the callbacks for this dialog
     * @param numberOfPins The number of pins to capture, max=6; values below 1 fall back to 4
     */
    private PinEntryDialogController(Context context, final PinEntryDelegate delegate, int numberOfPins) {
        mDelegate = delegate;
        // Clamped to 1..6. For example, 0 gives 4, 9 gives 6 and 5 stays 5.
        if (numberOfPins < 1) {
            mPinLength = 4;
        } else if (numberOfPins > 6) {
            mPinLength = 6;
        } else {
            mPinLength = numberOfPins;
        }
        mAppContext = context.getApplicationContext();

        final View contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_entry_dialog, null, false);

        mPinEditBox1 = initPinEditBox(contentView, R.id.pinbox1, 1);
        mPinEditBox2 = initPinEditBox(contentView, R.id.pinbox2, 2);
        mPinEditBox3 = initPinEditBox(contentView, R.id.pinbox3, 3);
        mPinEditBox4 = initPinEditBox(contentView, R.id.pinbox4, 4);
        mPinEditBox5 = initPinEditBox(contentView, R.id.pinbox5, 5);
        mPinEditBox6 = initPinEditBox(contentView, R.id.pinbox6, 6);

        // m_orientation starts at -1, so this first call always picks a keypad.
        updateKeyboardOrientation(contentView);

        initKeypadButton(contentView, R.id.hBtn1, "1");
        initKeypadButton(contentView, R.id.hBtn2, "2");
        initKeypadButton(contentView, R.id.hBtn3, "3");

        initKeypadButton(contentView, R.id.hBtn4, "4");
        initKeypadButton(contentView, R.id.hBtn5, "5");
        initKeypadButton(contentView, R.id.hBtn6, "6");

        initKeypadButton(contentView, R.id.hBtn7, "7");
        initKeypadButton(contentView, R.id.hBtn8, "8");
        initKeypadButton(contentView, R.id.hBtn9, "9");

        initKeypadButton(contentView, R.id.hBtn0, "0");
        initBackspaceButton(contentView, R.id.hBtnDel);


        // Both keypads get the same handlers, because only one of them is visible at a time.
        initKeypadButton(contentView, R.id.vBtn1, "1");
        initKeypadButton(contentView, R.id.vBtn2, "2");
        initKeypadButton(contentView, R.id.vBtn3, "3");

        initKeypadButton(contentView, R.id.vBtn4, "4");
        initKeypadButton(contentView, R.id.vBtn5, "5");
        initKeypadButton(contentView, R.id.vBtn6, "6");

        initKeypadButton(contentView, R.id.vBtn7, "7");
        initKeypadButton(contentView, R.id.vBtn8, "8");
        initKeypadButton(contentView, R.id.vBtn9, "9");

        initKeypadButton(contentView, R.id.vBtn0, "0");
        initBackspaceButton(contentView, R.id.vBtnDel);

        mHintTextView = (TextView) contentView.findViewById(android.R.id.hint);
        mContentView = contentView;

        // The delegate is linked before reset(), so the delegate's reset() and stored hash refer
        // to this controller.
        delegate.setPinEntryDialogController(context, this);
        reset();

        final OrientationEventListener oel = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    // This fires on every sensor update, so the layout is recomputed only while
                    // the dialog window has focus.
                    if (contentView.hasWindowFocus()) {
                        updateKeyboardOrientation(contentView);
                    }
                } catch (Exception e) {
                    // After an exception the listener stays off and the orientation is forgotten,
                    // so a later call reapplies the keypad.
                    disable();
                    m_orientation = -1;
                    Log.e("PIN entry OrientationEventListener disabled due to an exception ", e);
                }
            }
        };

        // The sensor listener runs only while the view has focus and is attached. Each time it is
        // disabled the orientation is forgotten.
        mContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oel.enable();
                } else {
                    oel.disable();
                    m_orientation = -1;
                }
            }
        });
        mContentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                oel.enable();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                oel.disable();
                m_orientation = -1;
            }
        });
        oel.enable();

        m_initialized = true;
    }

    /**
     * Creates a pin entry dialog and returns it.
     *
     * @param context            App context for creating a dialog object
     * @param delegate           The PinEntryDelegate that houses the callbacks for this dialog
     * @param numberOfPinDigits: The number of pins to capture, max=6; values below 1 fall back to 4
     * @return the AlertDialog object
     */
    public static AlertDialog createPinEntryDialog(Context context, PinEntryDelegate delegate, int numberOfPinDigits) {
        return new PinEntryDialogController(context, delegate, numberOfPinDigits).getDialog(context);
    }

    /**
     * Creates a pin entry view and returns it.
     *
     * @param context            App context for creating the pin entry view
     * @param delegate           The PinEntryDelegate that houses the callbacks for this view
     * @param numberOfPinDigits: The number of pins to capture, max=6; values below 1 fall back to 4
     * @return the View object
     */
    public static View createPinEntryView(Context context, PinEntryDelegate delegate, int numberOfPinDigits) {
        return new PinEntryDialogController(context, delegate, numberOfPinDigits).mContentView;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The watcher is attached while later box fields are still null, so any callback before
        // the constructor ends must return here.
        if (!m_initialized) return;

        //Clear a box holding anything other than a digit
        if (editable.length() > 0 && !"0123456789".contains(editable)) {
            // getText() hands back the Editable the box holds, so a reference comparison finds
            // which box raised this callback.
            if (editable == mPinEditBox6.getText()) {
                mPinEditBox6.setText("");
            } else if (editable == mPinEditBox5.getText()) {
                mPinEditBox5.setText("");
            } else if (editable == mPinEditBox4.getText()) {
                mPinEditBox4.setText("");
            } else if (editable == mPinEditBox3.getText()) {
                mPinEditBox3.setText("");
            } else if (editable == mPinEditBox2.getText()) {
                mPinEditBox2.setText("");
            } else if (editable == mPinEditBox1.getText()) {
                mPinEditBox1.setText("");
            }
        }

        //Start with the first empty slot
        if (mPinLength > 0 && mPinEditBox1.getText().length() == 0) {
            mPinEditBox1.requestFocus();
        } else if (mPinLength > 1 && mPinEditBox2.getText().length() == 0) {
            mPinEditBox2.requestFocus();
        } else if (mPinLength > 2 && mPinEditBox3.getText().length() == 0) {
            mPinEditBox3.requestFocus();
        } else if (mPinLength > 3 && mPinEditBox4.getText().length() == 0) {
            mPinEditBox4.requestFocus();
        } else if (mPinLength > 4 && mPinEditBox5.getText().length() == 0) {
            mPinEditBox5.requestFocus();
        } else if (mPinLength > 5 && mPinEditBox6.getText().length() == 0) {
            mPinEditBox6.requestFocus();
        } else {
            //enter the digits needed
            enteredAllDigits(mPinEditBox1.getText().toString()
                    + mPinEditBox2.getText().toString()
                    + mPinEditBox3.getText().toString()
                    + mPinEditBox4.getText().toString()
                    + mPinEditBox5.getText().toString()
                    + mPinEditBox6.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /*
    Creates an alert dialog with the contentView.
    @param  Context which should be an activity.
    @return the newly created dialog.
     */
    private AlertDialog getDialog(Context context) {
        // The dialog is built with the caller's context, while the controller keeps only the
        // application context.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(mContentView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Gets the stored hash of the user pin code from AppPreferences
     *
     * @return The pin hash
     */
    static public String getPinHash(Context context) {
        return AppPreferences.getStringPreference(context, "PREF_SYNC_SETTINGS_PCODEH");
    }

    /*
     * Initialize the backspace button so that it sets the last non-empty pinEditBox to blank.
     */
    private void initBackspaceButton(final View contentView, int id) {
        contentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (contentView.findFocus() instanceof EditText) {
                    // Clears the last filled box. The watcher then moves focus back to that
                    // now-empty box. Nothing happens unless a pin box has focus.
                    if (mPinLength > 5 && mPinEditBox6.getText().length() > 0) {
                        mPinEditBox6.setText("");
                    } else if (mPinLength > 4 && mPinEditBox5.getText().length() > 0) {
                        mPinEditBox5.setText("");
                    } else if (mPinLength > 3 && mPinEditBox4.getText().length() > 0) {
                        mPinEditBox4.setText("");
                    } else if (mPinLength > 2 && mPinEditBox3.getText().length() > 0) {
                        mPinEditBox3.setText("");
                    } else if (mPinLength > 1 && mPinEditBox2.getText().length() > 0) {
                        mPinEditBox2.setText("");
                    } else if (mPinLength > 0 && mPinEditBox1.getText().length() > 0) {
                        mPinEditBox1.setText("");
                    }
                }
            }
        });
    }

    /*
     * Initialize a keypad button so that it sets the focused pinEditBox to the corresponding value
     */
    private void initKeypadButton(final View contentView, int id, final String newchar) {
        contentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                View resultView = contentView.findFocus();
                if (resultView instanceof EditText) {
                    EditText edittext = (EditText) resultView;
                    edittext.setText(newchar);
                    // Setting the password type first masks the digit. setRawInputType(TYPE_NULL)
                    // afterwards keeps that masking while keeping the soft keyboard from showing.
                    // In the reverse order the text input type would stay in force.
                    edittext.setInputType(INPUT_TYPE);
                    edittext.setRawInputType(InputType.TYPE_NULL);
                }
            }
        });
    }

    /*
     * Initialize the pinEditBox with the corresponding Id, so that it detects
     * whether all pin entries are entered and starts the next empty pinEditBox
     */
    private EditText initPinEditBox(View contentView, int id, int position) {
        EditText pinEditBox = (EditText) contentView.findViewById(id);
        if (mPinLength < position) {
            pinEditBox.setVisibility(View.GONE);
        } else {
            pinEditBox.setVisibility(View.VISIBLE);
            pinEditBox.addTextChangedListener(this);
            // With TYPE_NULL and a touch listener that consumes every touch, digits can only come
            // from the keypad buttons. Tapping a box cannot move focus.
            pinEditBox.setInputType(InputType.TYPE_NULL);
            pinEditBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        return pinEditBox;
    }

    /**
     * Instances of this class are responsible for requesting
     * and storing a PIN, and performing operations with a result pin input
     * (setting & verifying)
     */
    public abstract static class PinEntryDelegate {
        /**
         * Static, so the mode is shared by every delegate and dialog in the process.
         */
        private static Mode pinDialogMode = Mode.CREATE;
        private static String mPreviouslyEnteredPin;

        private PinEntryDialogController mDialogContainer;
        private Context mContext;
        private String mStoredPinHash = "";

        protected abstract void onCreatePinSuccess();

        protected abstract void onCreatePinFailure();

        protected abstract void onEnterPinSuccess();

        protected abstract void onEnterPinFailure();

        /**
         * Callback method that links the PinEntryDialogController to the delegate.
         * Stores the stored pin hash in memory for this delegate
         *
         * @param dialogContainer The mDialogContainer to be set for this delegate.
         */
        private void setPinEntryDialogController(Context context, PinEntryDialogController dialogContainer) {
            mDialogContainer = dialogContainer;
            mContext = context.getApplicationContext();
            mStoredPinHash = getPinHash(mContext);
        }

        /**
         * Interface for returning the mode set by the dialog
         *
         * @return Current mode of the dialog
         */
        private Mode getMode() {
            return pinDialogMode;
        }

        private int getTitleForMode(Mode mode) {
            switch (mode) {
                case VERIFY:
                    return R.string.sync_pin_code_enter_current;
                case CREATE:
                    return R.string.sync_pin_code_enter;
                case CONFIRM:
                    return R.string.sync_pin_code_verify;
                default:
                    // Reached only if a new Mode value is added without a title.
                    return R.string.error;
            }
        }

        private void setPreviouslyEnteredPin(String pin) {
            mPreviouslyEnteredPin = pin;
        }

        private String getPreviouslyEnteredPin() {
            return mPreviouslyEnteredPin;
        }

        private String hashPin(String pin) {
            // A null or empty PIN gives "". Storing that removes the saved hash, so pinExists()
            // becomes false.
            if (pin != null && pin.length() > 0) {
                return HashUtil.sha256(pin);
            }
            return "";
        }

        private void onCreatePinSuccess(String pin) {
            storePin(pin);
            onCreatePinSuccess();
        }

        public boolean pinExists() {
            return mStoredPinHash != null && mStoredPinHash.length() > 0;
        }

        /** Stores the pin hash in AppPreferences. */
        private void storePin(String pin) {
            mStoredPinHash = hashPin(pin);
            setPinHash(mContext, mStoredPinHash);
        }

        private boolean verifyPin(String pin) {
            // Fails whenever no hash is stored. The comparison ignores the letter case of the hash
            // strings.
            return pinExists() && mStoredPinHash.equalsIgnoreCase(hashPin(pin));
        }

        /**
         * Flushes and resets the dialog
         */
        public void reset() {
            if (mDialogContainer != null) {
                mDialogContainer.reset();
            }
        }

        /**
         * Updates the mode and resets the dialog
         *
         * @param mode
         */
        public void setMode(Mode mode) {
            if (mode == Mode.CREATE) {
                // Entering CREATE discards any first entry held from an earlier attempt. The field
                // is static and shared by all delegates.
                mPreviouslyEnteredPin = "";
            }
            pinDialogMode = mode;
            reset();
        }
    }

    /*
    Resets the PinEntryDailogController to initial state based on the mode
     */
    private void reset() {
        Mode initialMode = mDelegate.getMode();
        reset(initialMode);
    }

    private void reset(Mode mode) {
        // The mode comes from the static field shared by every delegate, so another dialog's
        // setMode affects this one. Passing CONFIRM forces CONFIRM.
        mMode = mDelegate.getMode(); // Starting mode is the static mode from mDelegate
        if (mode == Mode.CONFIRM) {
            mMode = Mode.CONFIRM;
        } else if (mMode == Mode.CREATE) {
            mDelegate.setPreviouslyEnteredPin("");
        }
        if (mMode != null)
            mHintTextView.setText(mDelegate.getTitleForMode(mMode));
    }

    /*
    Captures all user-entered pin entry boxes and routes accordingly
     */
    private void enteredAllDigits(String resultTxt) {
        Mode currentMode = mDelegate.getMode();
        // A shared VERIFY mode overrides whatever local mode this controller holds.
        if (currentMode == Mode.VERIFY) {
            mMode = Mode.VERIFY;
        }

        // The first entry is saved before moving to CONFIRM, because reset(CONFIRM) keeps it and
        // only a CREATE reset wipes it. setMode(CONFIRM) then updates the shared static mode and
        // calls reset through the delegate.
        if (mMode == Mode.CREATE) {
            mDelegate.setPreviouslyEnteredPin(resultTxt);
            reset(Mode.CONFIRM);
            mDelegate.setMode(Mode.CONFIRM);
        } else if (mMode == Mode.CONFIRM) {
            if (resultTxt.equalsIgnoreCase(mDelegate.getPreviouslyEnteredPin())) {
                updateVerifiedTimestamp(mAppContext);
                mDelegate.onCreatePinSuccess(resultTxt);
            } else {
                mDelegate.onCreatePinFailure();
            }
            // Only this controller's mode returns to CREATE. The shared static delegate mode is
            // not changed here.
            mMode = Mode.CREATE;
        } else if (mMode == Mode.VERIFY) {
            if (mDelegate.verifyPin(resultTxt)) {
                updateVerifiedTimestamp(mAppContext);
                mDelegate.onEnterPinSuccess();
            } else {
                shake();
                mDelegate.onEnterPinFailure();
            }
        }

        // Box 1 is cleared first, so each re-entrant afterTextChanged sees it empty and refocuses
        // it without calling enteredAllDigits again.
        mPinEditBox1.setText("");
        mPinEditBox2.setText("");
        mPinEditBox3.setText("");
        mPinEditBox4.setText("");
        mPinEditBox5.setText("");
        mPinEditBox6.setText("");
    }

    /*
    Shakes the pin boxes after a wrong entry
     */
    private void shake() {
        // Moves 5 px along x. CycleInterpolator(7) repeats this seven times over 500 ms, and one
        // animation instance is shared by all six boxes.
        TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(7));
        shake.setDuration(500);

        mPinEditBox1.startAnimation(shake);
        mPinEditBox2.startAnimation(shake);
        mPinEditBox3.startAnimation(shake);
        mPinEditBox4.startAnimation(shake);
        mPinEditBox5.startAnimation(shake);
        mPinEditBox6.startAnimation(shake);
    }

    /*
    Write the hash to app preferences, or remove it when empty.
     */
    static private void setPinHash(Context context, String passwordHash) {
        // An empty or null hash deletes the preference rather than storing "".
        if (passwordHash != null && passwordHash.length() > 0) {
            AppPreferences.setStringPreference(context, "PREF_SYNC_SETTINGS_PCODEH", passwordHash);
        } else {
            AppPreferences.removePreference(context, "PREF_SYNC_SETTINGS_PCODEH");
        }
    }

    private static void updateVerifiedTimestamp(Context context) {
        // Stored as epoch milliseconds, and written only after a successful confirm or verify.
        AppPreferences.setLongPreference(context, "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED", new Date().getTime());
    }

    /**
     * Determines whether the password has been verified or changed within {@code numberOfMs}
     * milliseconds
     *
     * @param numberOfMs milliseconds
     * @return {@code true} if verified within {@code numberOfMs} milliseconds, {@code false} otherwise
     */
    public static boolean verifiedWithinMs(Context context, long numberOfMs) {
        long now = new Date().getTime();
        long lastVerification = AppPreferences.getLongPreference(context, "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED");
        // The comparison is strict. With now=10,000 and numberOfMs=3,000, the result is true only
        // if the last verification is after 7,000.
        return lastVerification > (now - numberOfMs);
    }

    /*
    Adjusts the keypad between vertical and horizontal depending upon screen dimensions and orientation
     */
    @SuppressWarnings("deprecation")
    private void updateKeyboardOrientation(View contentView) {
        WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int newOrientation;
        int height = display.getHeight();
        int width = display.getWidth();
        // The horizontal keypad (0) is used only for landscape displays shorter than 720 px. For
        // example, 800x480 gives horizontal, while 1280x720 gives vertical because 720 is not
        // below 720.
        if (width > height && height < 720)
            newOrientation = 0;
        else
            newOrientation = 1;
        // Visibility is only toggled on a change. Setting m_orientation to -1 forces the next call
        // to reapply the layout.
        if (m_orientation != newOrientation) {
            m_orientation = newOrientation;
            if (m_orientation == 0) {
                contentView.findViewById(R.id.vKeypad).setVisibility(View.GONE);
                contentView.findViewById(R.id.hKeypad).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(R.id.hKeypad).setVisibility(View.GONE);
                contentView.findViewById(R.id.vKeypad).setVisibility(View.VISIBLE);
            }
        }
    }
}
