/*
 * Drives a find-in-page bar over a WebView in two modes. While the search string is being entered
 * the search icon shows; after a search the next button shows the match position. Typing returns
 * to entry mode and clears any results. The search action or icon starts an asynchronous find,
 * whose final count arrives in processMatches; next and previous then step through the matches
 * while m_curMatch tracks the position locally. show must supply the WebView before any search
 * runs, and setControlState redraws the controls after each change of state.
 */
package com.obdator.security.browser.controls;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.browser.R;

import java.lang.reflect.Method;

public class FindBar
{
    /**
     * Set when findAllAsync starts and cleared once its complete result is handled, so the
     * reflective call runs once per search.
     */
    private boolean m_asyncFindInProgress = false;
    private final Context m_ctx;
    private final LinearLayout m_findBar;
    private final InputMethodManager m_imm;
    private final boolean m_hasVisibleHardKeyboard;
    private int m_numMatches;
    private int m_curMatch;
    private Button m_next;
    private ImageView m_previous;
    private ImageView m_close;
    private ImageView m_search;
    private boolean m_enteringSearchString;
    private boolean m_searchStringIsEmpty;
    private EditText m_findEdit;
    private WebView m_wv;

    public FindBar(Activity ctx, InputMethodManager imm, boolean hasVisibleHardKeyboard)
    {
        m_ctx = ctx;
        m_findBar = (LinearLayout) ctx.findViewById(R.id.find_bar);
        m_imm = imm;
        m_hasVisibleHardKeyboard = hasVisibleHardKeyboard;
        m_numMatches = 0;
        m_curMatch = 0;
        m_next = null;
        m_previous = null;
        m_close = null;
        m_search = null;
        m_enteringSearchString = true;
        m_searchStringIsEmpty = true;
        m_findEdit = null;
        configure();
    }

    private void configure()
    {
        m_findBar.setVisibility(View.VISIBLE);
        m_next  = (Button) m_findBar.findViewById(R.id.find_next);
        m_next.setEnabled(false);
        m_search = (ImageView) m_findBar.findViewById(R.id.find_search);
        m_search.setEnabled(false);
        m_previous = (ImageView) m_findBar.findViewById(R.id.find_previous);
        m_previous.setEnabled(false);
        m_previous.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findPrevious();
            }
        });
        m_findEdit = (EditText) m_findBar.findViewById(R.id.edit_find);
        CharSequence chars = m_findEdit.getText();
        // Read once so the search icon's enabled state is right before any text change fires.
        m_searchStringIsEmpty = (chars.length() == 0);

        m_findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;

                // Either constant counts as a search request, and returning true consumes it so
                // the editor takes no default action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == KeyEvent.KEYCODE_SEARCH)
                {
                    result = true;
                    find(v);
                }

                return result;
            }
        });

        m_findEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                m_searchStringIsEmpty = (s.length() == 0);
                m_enteringSearchString = true;
                // Any edit makes earlier matches stale, so they are cleared and the controls are
                // redrawn in entry mode.
                clearFind();
            }
        });

        m_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findNext();
            }
        });

        m_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The icon starts a search only in entry mode. m_findEdit is a TextView, so this
                // calls the private find(TextView) and not find(CharSequence).
                if(m_enteringSearchString)
                    find(m_findEdit);
            }
        });

        m_close = (ImageView) m_findBar.findViewById(R.id.find_close);
        m_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });
    }

    private void processMatches(int currentMatch, int numberOfMatches)
    {
        m_numMatches = numberOfMatches;

        // With zero matches the current position is left as it was and only a toast is shown, and
        // the label is then formatted with 0 and 0.
        if(m_numMatches > 0)
        {
            if(m_asyncFindInProgress)
            {
                // The WebView does not show its match navigation after findAllAsync(),
                // so the hidden "setFindIsUp" method is invoked through reflection.
                m_asyncFindInProgress = false;

                try
                {
                    for(Method method : WebView.class.getDeclaredMethods())
                    {
                        if(method.getName().equals("setFindIsUp"))
                        {
                            method.setAccessible(true);
                            method.invoke(m_wv, true);
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }

            m_curMatch = currentMatch;
        }
        else
        {
            Toast toast = Toast.makeText(m_ctx, m_ctx.getResources().getString(R.string.find_none), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        setControlState();
    }

    private void setControlState()
    {
        m_previous.setEnabled(m_curMatch > 0);

        if(m_enteringSearchString)
        {
            m_next.setVisibility(View.GONE);
            m_search.setVisibility(View.VISIBLE);
            m_search.setEnabled(!m_searchStringIsEmpty);
        }
        else
        {
            m_next.setVisibility(View.VISIBLE);
            m_search.setVisibility(View.GONE);
            // With 5 matches and m_curMatch 3, remaining is 1, so next stays enabled and the label
            // gets 4 and 5; at m_curMatch 4 remaining is 0 and next is disabled.
            int remaining = m_numMatches - m_curMatch - 1;
            m_next.setEnabled(remaining > 0);
            String buttonLabel;

            if(m_numMatches == 0)
                buttonLabel = m_ctx.getString(R.string.find_matches, 0, 0);
            else
                 buttonLabel = m_ctx.getString(R.string.find_matches, m_curMatch + 1, m_numMatches);

            m_next.setText(buttonLabel);
        }
    }

    public void clearFind()
    {
        // The WebView is touched only when matches exist, which needs an earlier find and so a
        // WebView set by show; before that the null field is never reached.
        if(m_numMatches > 0)
        {
            m_curMatch = 0;
            m_numMatches = 0;
            m_wv.clearMatches();
        }

        setControlState();
    }

    public void close()
    {
        clearFind();
        m_imm.hideSoftInputFromWindow(m_search.getWindowToken(), 0);
        hide();
    }

    public void find(CharSequence chars)
    {
        if(m_wv != null && chars != null && m_next != null &&
                m_previous != null && m_search != null &&
                chars.length() > 0)
        {
            // Each search replaces the previous listener. Partial counts are ignored, and only the
            // result with isDoneCounting set reaches processMatches.
            m_wv.setFindListener(new WebView.FindListener()
            {
                @Override
                public void onFindResultReceived(int currentMatch, int numberOfMatches, boolean isDoneCounting)
                {
                    if(isDoneCounting)
                        processMatches(currentMatch, numberOfMatches);
                }
            });

            m_asyncFindInProgress = true;
            m_wv.findAllAsync(chars.toString());
        }
    }

    public void findNext()
    {
        // The WebView moves its own highlight and this counter follows it; with 3 matches it
        // advances 0, 1, 2 and then stops.
        if(m_curMatch < m_numMatches - 1)
        {
            m_wv.findNext(true);
            ++m_curMatch;
        }
    }

    public void findPrevious()
    {
        if(m_curMatch > 0)
        {
            m_wv.findNext(false);
            --m_curMatch;
        }
    }

    public void hide()
    {
        m_findBar.setVisibility(View.GONE);
    }

    public boolean isVisible()
    {
        return m_findBar.getVisibility() == View.VISIBLE;
    }

    public void resetFind()
    {
        if(m_numMatches > 0)
        {
            m_curMatch = 0;
            m_numMatches = 0;
            m_wv.clearMatches();
        }

        // Unlike clearFind, this also returns the bar to entry mode.
        m_enteringSearchString = true;
        setControlState();
    }

    public void show(WebView wv)
    {
        m_wv = wv;
        m_enteringSearchString = true;
        setControlState();
        m_findBar.setVisibility(View.VISIBLE);

        // The soft keyboard is forced open only when no hardware keyboard is visible. Selecting
        // the old term lets new typing replace it.
        if(!m_hasVisibleHardKeyboard)
            m_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        m_findEdit.requestFocus();
        m_findEdit.selectAll();
    }

    private void find(TextView v)
    {
        CharSequence chars = v.getText();
        m_searchStringIsEmpty = (chars.length() == 0);
        // Entry mode ends before the async result arrives, so the redraw in processMatches shows
        // the next button with the count.
        m_enteringSearchString = false;
        find(chars);
        m_imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
