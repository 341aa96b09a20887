/*
 * Lets the user edit the image-suppression site patterns as plain text, one pattern per line.
 * onCreate fills the text field from the shared ImageSuppressionSitePatterns instance. onSave
 * parses the text back, writes it to preferences only when the patterns compile, and finishes with
 * RESULT_OK. onCancel finishes with RESULT_CANCELED without saving.
 */
package com.obdator.security.browser.contentmanagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.browser.R;

import java.util.List;

public class ImageManagerActivity extends Activity
{
    private SitePatterns m_imageSuppression = null;

    private void restore()
    {
        TextView sites = (TextView) findViewById(R.id.site_patterns);
        List<String> sitePatterns = m_imageSuppression.getSitePatterns();
        StringBuilder messages = new StringBuilder();

        if(sitePatterns != null)
        {
            for(String pattern : sitePatterns)
            {
                // Lines are joined with '\n' and no trailing newline, so ["a.com", "*.b.org"]
                // shows as two lines that update splits on the same separator; a null list leaves
                // the field empty.
                if(messages.length() > 0)
                    messages.append('\n');

                messages.append(pattern);
            }
        }

        sites.setText(messages.toString());
    }

    private boolean save()
    {
        TextView sites = (TextView) findViewById(R.id.site_patterns);
        String sitePatterns = sites.getText().toString();

        // The shared instance takes the new text before validity is checked, because validity is
        // judged from the compiled result; only the write to preferences waits on the check.
        m_imageSuppression.update(sitePatterns);

        boolean patternsAreValid = m_imageSuppression.patternsAreValid();

        if(patternsAreValid)
            m_imageSuppression.save(this);

        return patternsAreValid;
    }

    public void onCancel(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_manager);

        m_imageSuppression = ImageSuppressionSitePatterns.getInstance(this);
        restore();
    }

    public void onSave(View v)
    {
        if(save())
        {
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.invalid_sites,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
