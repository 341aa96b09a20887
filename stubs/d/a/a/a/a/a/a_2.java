/*
 * Stand-in for an obfuscated third-party lock-pattern library (not served by any registry), written from its callers
 * in com.obdator.security.authentication.LoginManager: a 3x3 pattern pad that creates a pattern (drawn twice) or
 * compares one with the encoded pattern it is given. Failed comparisons past the allowed attempts end with result 2.
 */
package d.a.a.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;

public class a_2 extends Activity {
    /** action: create a pattern */
    public static final String ACTION_CREATE_PATTERN = "d.a.a.a.a.a.CREATE_PATTERN";
    /** action: compare with the pattern in EXTRA_PATTERN */
    public static final String ACTION_COMPARE_PATTERN = "d.a.a.a.a.a.COMPARE_PATTERN";
    /** extra: the encoded pattern */
    public static final String EXTRA_PATTERN = "pattern";
    /** extra: failed attempts allowed */
    public static final String EXTRA_MAX_RETRIES = "maxRetries";
    /** extra: stealth mode (the pad does not show the drawn cells) */
    public static final String EXTRA_STEALTH_MODE = "stealthMode";
    /** extra: failed attempts so far */
    public static final String EXTRA_RETRY_COUNT = "retryCount";
    /** extra: minimum number of cells */
    public static final String EXTRA_MIN_WIRED_DOTS = "minWiredDots";

    public static final int RESULT_FAILED = 2;

    private final StringBuilder drawn = new StringBuilder();
    private String first;
    private int failures;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        pad.addView(message);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                final int cell = row * 3 + col;
                Button button = new Button(this);
                button.setText(String.valueOf(cell + 1));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (drawn.indexOf(String.valueOf(cell)) < 0) drawn.append(cell);
                        if (!getIntent().getBooleanExtra(EXTRA_STEALTH_MODE, false)) message.setText(drawn.length() + " / 9");
                    }
                });
                line.addView(button);
            }
            pad.addView(line);
        }
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                patternDone();
            }
        });
        pad.addView(done);
        setContentView(pad);
    }

    private void patternDone() {
        String pattern = drawn.toString();
        drawn.setLength(0);
        message.setText("");
        Intent intent = getIntent();
        if (ACTION_CREATE_PATTERN.equals(intent.getAction())) {
            if (pattern.length() < intent.getIntExtra(EXTRA_MIN_WIRED_DOTS, 4)) {
                message.setText("Too short");
            } else if (first == null) {
                first = pattern;
            } else if (first.equals(pattern)) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, encode(pattern)));
                finish();
            } else {
                first = null;
                message.setText("Patterns differ");
            }
        } else if (encode(pattern).equals(intent.getStringExtra(EXTRA_PATTERN))) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (++failures >= intent.getIntExtra(EXTRA_MAX_RETRIES, 5)) {
            setResult(RESULT_FAILED, new Intent().putExtra(EXTRA_RETRY_COUNT, failures));
            finish();
        } else {
            message.setText("Wrong pattern");
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RETRY_COUNT, failures));
        super.onBackPressed();
    }

    /** a pattern (its cells in order) as SHA-1 hex */
    static String encode(String pattern) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(pattern.getBytes("UTF-8"))) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
