/*
 * Lets the user reorder the toolbar tools. onCreate loads the tools and cancels at once when fewer
 * than two exist. Otherwise each tool becomes a radio button whose id is its starting index and
 * whose tag is its ToolInfo. The top, up, down and bottom handlers move the checked button within
 * the group. onPause copies each button's position into its ToolInfo's order and asks ToolbarTools
 * to save it.
 */
package com.obdator.security.browser.controls;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdator.security.browser.R;

public class ActivityToolbarOrder extends Activity
{
    private RadioGroup m_toolbarGroup = null;
    private ImageView m_top = null;
    private ImageView m_up = null;
    private ImageView m_down = null;
    private ImageView m_bottom = null;
    private ToolbarTools m_toolbarTools = null;

    /**
     * Returns the checked button's position among the children, not its id: ids keep their
     * starting values after moves, so only the position reflects the current order. Returns -1
     * when nothing is checked.
     */
    private int getCheckedItemIndex()
    {
        if(m_toolbarGroup == null)
            return -1;

        int numItems = m_toolbarGroup.getChildCount();

        if(numItems == 0)
            return -1;

        for(int index = 0; index < numItems; ++index)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);

            if(radioButton.isChecked())
                return index;
        }

        return -1;
    }

    private void moveItem(RadioButton item, int index)
    {
        // Removing and re-adding moves the button, and a negative index appends it, which is how
        // onBottom reaches the end. For example, with four buttons and the third checked, onDown
        // passes 3; after removal three children remain, so index 3 is the end.
        m_toolbarGroup.removeView(item);

        if(index >= 0)
            m_toolbarGroup.addView(item, index);
        else
            m_toolbarGroup.addView(item);

        // The button is checked again by its unchanged id, so the selection follows it to its new
        // place.
        m_toolbarGroup.check(item.getId());
        setButtonState();
    }

    private void save()
    {
        int numItems = m_toolbarGroup.getChildCount();

        for(int index = 0; index < numItems; ++index)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);
            ToolInfo tool = (ToolInfo) radioButton.getTag();
            tool.setOrder(index);
        }

        m_toolbarTools.saveOrder();
    }

    private void setButtonState()
    {
        boolean enableTopAndUp = false;
        boolean enableBottomAndDown = false;
        int size = m_toolbarGroup.getChildCount();
        int checkedItemIndex = getCheckedItemIndex();

        // With three buttons, index 0 disables top and up and enables down and bottom, index 2
        // does the reverse, and index 1 enables all four.
        if(size > 1 && checkedItemIndex > 0)
            enableTopAndUp = true;

        if(size > 1 && checkedItemIndex < size - 1)
            enableBottomAndDown = true;

        m_top.setEnabled(enableTopAndUp);
        m_up.setEnabled(enableTopAndUp);
        m_down.setEnabled(enableBottomAndDown);
        m_bottom.setEnabled(enableBottomAndDown);
    }

    public void onBottom(View v)
    {
        int index = getCheckedItemIndex();

        if(index != -1)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);
            moveItem(radioButton, -1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_toolbarTools = new ToolbarTools(this, false);

        if(m_toolbarTools.size() < 2)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            setContentView(R.layout.activity_toolbar_order);
            m_toolbarGroup = (RadioGroup) findViewById(R.id.toolbar_order_tool_group);
            int index = 0;

            for(ToolInfo tool : m_toolbarTools.getTools())
            {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(tool.getName());
                radioButton.setId(index);
                radioButton.setTag(tool);
                m_toolbarGroup.addView(radioButton);
                ++index;
            }

            if(index > 0)
                m_toolbarGroup.check(0);

            // The listener is added only after the initial check, and setButtonState first runs
            // once all four arrow views are found, because it dereferences them.
            m_toolbarGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    setButtonState();
                }
            });

            m_top = (ImageView) findViewById(R.id.toolbar_order_top);
            m_up = (ImageView) findViewById(R.id.toolbar_order_up);
            m_down = (ImageView) findViewById(R.id.toolbar_order_down);
            m_bottom = (ImageView) findViewById(R.id.toolbar_order_bottom);

            setButtonState();
        }
    }

    public void onDown(View v)
    {
        int index = getCheckedItemIndex();
        int bottomIndex = m_toolbarGroup.getChildCount() - 1;

        if(index != -1 && index < bottomIndex)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);
            moveItem(radioButton, index + 1);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the new order however the screen is left; there is no
        // separate confirm step.
        save();
    }

    public void onTop(View v)
    {
        int index = getCheckedItemIndex();

        if(index != -1)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);
            moveItem(radioButton, 0);
        }
    }

    public void onUp(View v)
    {
        int index = getCheckedItemIndex();

        if(index != -1 && index > 0)
        {
            RadioButton radioButton = (RadioButton) m_toolbarGroup.getChildAt(index);
            moveItem(radioButton, index - 1);
        }
    }
}
