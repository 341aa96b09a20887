package com.obdator.security.browser.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.EditText;

import com.obdator.security.browser.R;

/**
 * Custom edit control used for rendering URLs.  This control supports
 * rendering a refresh button or a stop button based on the state
 * of what is going on.
 */
@SuppressLint("AppCompatCustomView")
public class UrlAddressEdit extends EditText
{
    /**
     * Drawable for the refresh button.
     */
    private Drawable m_refresh = null;
    /**
     * Drawable for the stop button.
     */
    private Drawable m_stop = null;
    /**
     * Drawable for an indicator that the current site is a secure site.
     */
    private Drawable m_secure = null;
    /**
     * Listener for clicks on the control.
     */
    private UrlAddressListener m_urlAddressListener = null;
    /**
     * Currently-selected drawable button.
     */
    private Drawable m_currentDrawable = null;
    /**
     * Whether the secure site icon is shown.
     */
    private boolean m_isSecure = false;
    
    /**
     * Construct a URL address edit control in the specified context.
     * 
     * @param context The base Android context used for constructing the control.
     */
    public UrlAddressEdit(Context context)
    {
        super(context);
    }
    
    /**
     * Construct a URL address edit control in the specified context with 
     * the given attributes (supplied via an XML file).
     * 
     * @param context The base Android context used for constructing the control.
     * @param attrs Set of attributes supplied in an XML file.
     */
    public UrlAddressEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * Construct a URL address edit control in the specified context with 
     * the given attributes (supplied via an XML file).
     * 
     * @param context The base Android context used for constructing the control.
     * @param attrs Set of attributes supplied in an XML file.
     * @param defStyleAttr Default style to be used/associated with the control.
     */
    public UrlAddressEdit(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Method used to configure the control after it has been rendered.
     * Drawables are created for the refresh, stop and secure indicators.  For
     * those drawables, the size is halved from the current height to 
     * ensure that the icon fits neatly within the control. 
     */
    public void configureControls()
    {
        // Create the drawable items that are used to render the indicators
        int iIndicatorSize = getHeight() / 2;
        // iIndicatorSize comes from getHeight(), which is 0 before layout, so call this only after
        // the view is laid out. A height of 96 px gives 48x48 icons. Until this runs the drawables
        // are null.
        Resources resources = getResources();
        m_refresh = resources.getDrawable(R.drawable.btn_refresh);
        m_refresh.setBounds(0, 0, iIndicatorSize, iIndicatorSize);
        m_stop = resources.getDrawable(R.drawable.btn_stop);
        m_stop.setBounds(0, 0, iIndicatorSize, iIndicatorSize);
        m_secure = resources.getDrawable(R.drawable.btn_securesite);
        m_secure.setBounds(0, 0, iIndicatorSize, iIndicatorSize);
    }
        
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the down event is tested, so a tap is recognised as soon as it starts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {
            // getX() is relative to this view. Adding getLeft() puts x in parent coordinates,
            // which matches getLeft()/getRight() below.
            int x = (int) event.getX() + getLeft();
            if ((m_currentDrawable != null) && (m_urlAddressListener != null))
            {
                final Rect bounds = m_currentDrawable.getBounds();
                int fudge = 10;
                int right = (getRight() - getPaddingRight());
                // The hit zone is the icon width plus 10 px on each side, measured from the right
                // content edge. With right 500, padding 20 and a 48 px icon, x from 422 to 490
                // hits.
                if ((x >= (right - bounds.width() - fudge)) && (x <= (right + fudge)))
                {
                    // Generate an event for the refresh button being pressed.
                    playSoundEffect(SoundEffectConstants.CLICK);
                    // Matched by reference against the drawable that is currently shown.
                    if (m_currentDrawable == m_stop)
                    {
                        m_urlAddressListener.onStopPageLoad();
                    }
                    else if (m_currentDrawable == m_refresh)
                    {
                        m_urlAddressListener.onRefreshPage();
                    }
                    
                    // A handled tap is marked cancelled and not passed to super, so the EditText
                    // does not act on it as well.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;                
                }
            }
            if ((m_secure != null) && m_isSecure)
            {
                final Rect bounds = m_secure.getBounds();
                int fudge = 10;
                // The secure zone runs from the left content edge minus 10 px to the icon's right
                // edge plus 10 px.
                int left = getLeft() + getPaddingLeft();
                left -= fudge;
                int right = ((getLeft() + getPaddingLeft()) + bounds.width());
                right += fudge;
                if ((x >= left) && (x <= (right)))
                {
                    // Generate an event for the secure button being pressed.
                    playSoundEffect(SoundEffectConstants.CLICK);
                    m_urlAddressListener.onShowCertificate();                                                            
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;                
                }
            }
        }
        
        return super.onTouchEvent(event);
    }

    /**
     * Set the listener for clicks on the control.
     * 
     * @param listener The listener for clicks on the control.
     */
    public void setListener(UrlAddressListener listener)
    {
        m_urlAddressListener = listener;
    }

    /**
     * Show the control as displaying a refresh (circle).  This is shown
     * when the page is done loading.
     */
    public void showRefresh(boolean isSecureSite)
    {
        // m_currentDrawable records which right-hand icon is shown, so onTouchEvent can pick the
        // matching callback.
        m_currentDrawable = m_refresh;
        // setCompoundDrawables does not set bounds itself, so the icons use the bounds set in
        // configureControls.
        setCompoundDrawables(isSecureSite ? m_secure : null, null, m_refresh, null);
        m_isSecure = isSecureSite;
    }
    
    /**
     * Show the control as displaying a stop (square).  This is shown
     * when the page is running a request.
     */
    public void showStop()
    {
        m_currentDrawable = m_stop;
        setCompoundDrawables(null, null, m_stop, null);
        // Clears the flag because the stop state shows no secure icon, and onTouchEvent reads this
        // flag to allow certificate taps.
        m_isSecure = false;
    }
}
