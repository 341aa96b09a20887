/*
 * Builds a status screen from a layout holding a status image and title, six status lines, four
 * buttons and one checkbox. Subclasses override getLayout and the getNumberOfVisible methods to
 * choose the layout and how many of each view show, always counting from the first. The chosen
 * layout must contain every ID looked up in onCreate. onCreate also sets
 * PREF_ALERT_ACTIVITY_DISPLAYED.
 */
package com.obdator.security;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WRBaseActivity extends BaseActivity
{
    /**
     * These sizes must match the number of IDs looked up for each array in onCreate.
     */
    protected static final int NUMBER_OF_STATUS_LINES = 6;
    protected static final int NUMBER_OF_BUTTONS = 4;
    protected static final int NUMBER_OF_CHECKBOXES = 1;
    protected ImageView m_statusImage;
    protected TextView m_statusTitle;
    protected final TextView[] m_statusLines = new TextView[NUMBER_OF_STATUS_LINES];
    protected final Button[] m_buttons = new Button[NUMBER_OF_BUTTONS];
    protected final CheckBox[] m_checkboxes = new CheckBox[NUMBER_OF_CHECKBOXES];
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_gray));

        // getLayout is called from onCreate, so a subclass override decides which layout the
        // shared lookups below search.
        setContentView (getLayout());

        m_statusImage = (ImageView)findViewById(R.id.StatusImage);
        m_statusImage.setImageResource(R.drawable.statusprogress);
        m_statusTitle = (TextView) findViewById(R.id.StatusText);
        m_statusLines[0] = (TextView) findViewById(R.id.StatusLine1Text);
        m_statusLines[1] = (TextView) findViewById(R.id.StatusLine2Text);
        m_statusLines[2] = (TextView) findViewById(R.id.StatusLine3Text);
        m_statusLines[3] = (TextView) findViewById(R.id.StatusLine4Text);
        m_statusLines[4] = (TextView) findViewById(R.id.StatusLine5Text);
        m_statusLines[5] = (TextView) findViewById(R.id.StatusLine6Text);
        m_buttons[0] = (Button) findViewById(R.id.Button1);
        m_buttons[1] = (Button) findViewById(R.id.Button2);
        m_buttons[2] = (Button) findViewById(R.id.Button3);
        m_buttons[3] = (Button) findViewById(R.id.Button4);
        m_checkboxes[0] = (CheckBox) findViewById(R.id.Checkbox1);

        for (int i=0;i<NUMBER_OF_STATUS_LINES;++i)
            if (i < getNumberOfVisibleStatusLines())
                m_statusLines[i].setVisibility(View.VISIBLE);
            else
                m_statusLines[i].setVisibility(View.GONE);

        // With the default of 0, every button is hidden.
        for (int i=0;i<NUMBER_OF_BUTTONS;++i)
            if (i < getNumberOfVisibleButtons())
                m_buttons[i].setVisibility(View.VISIBLE);
            else
                m_buttons[i].setVisibility(View.GONE);

        for (int i=0;i<NUMBER_OF_CHECKBOXES;++i)
            if (i < getNumberOfVisibleCheckboxes())
                m_checkboxes[i].setVisibility(View.VISIBLE);
            else
                m_checkboxes[i].setVisibility(View.GONE);
        
        // set flag that this activity is displayed
        AppPreferences.setBooleanPreference (this, "PREF_ALERT_ACTIVITY_DISPLAYED", true);
    }

    /**
     * Overridable layout resource used by onCreate.
     */
    protected int getLayout()
    {
        return R.layout.shared;
    }

    /**
     * Overridable count of visible status lines; values above six have the same effect as six.
     */
    protected int getNumberOfVisibleStatusLines()
    {
        return 5;
    }

    protected int getNumberOfVisibleButtons()
    {
        return 0;
    }

    protected int getNumberOfVisibleCheckboxes()
    {
        return 0;
    }

    /**
     * Toggles the details box and swaps the arrow image, looking both views up on each click, so
     * any layout that uses this listener must contain exArrow and exDetailsBox. Any state other
     * than GONE, including INVISIBLE, counts as shown and is hidden on click.
     */
    public final View.OnClickListener showDetails = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final ImageView arrow = (ImageView)findViewById(R.id.exArrow);
            final LinearLayout detailsBox = (LinearLayout)findViewById(R.id.exDetailsBox);
            if (detailsBox.getVisibility() == View.GONE)
            {
                detailsBox.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.arrow_up);
            }
            else
            {
                detailsBox.setVisibility(View.GONE);
                arrow.setImageResource(R.drawable.arrow_down);
            }
        }
    };
}
