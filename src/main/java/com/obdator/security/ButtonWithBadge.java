package com.obdator.security;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

/** A button that draws a callout badge with text above it.
 */
public class ButtonWithBadge extends android.widget.Button
{
	public enum CalloutColor {
		Red,
		Yellow
	}

	/** The adjustment, if any, to make vertically for the badge height */
	private static final int OFFSET_FROM_MIDPOINT = 0;
	/** The height of red version of the badge graphic in pixels (assuming the graphic has not been stretched vertically) */
	private int m_badgeHeight;
	/** The width of red version of the badge graphic in pixels (assuming the graphic has not been stretched horizontally) */
	private int m_badgeWidth;
	/** red version of the badge graphic */
	private Drawable m_badgeRed;
	/** yellow version of the badge graphic */
	private Drawable m_badgeYellow;
	/** The adjusted height of the button's measured (visible) area. */
	private int m_adjustedHeight = 0;
	/** The text that is currently being drawn. */
	private String m_badgeText = "";

	/** The last passed color for the badge. */
	private CalloutColor m_badgeColor = CalloutColor.Red;

	private void init()
	{
		m_badgeRed = getResources().getDrawable(R.drawable.callout_badge);
		m_badgeYellow = getResources().getDrawable(R.drawable.callout_badge_yellow);
		m_badgeHeight = m_badgeRed.getIntrinsicHeight();
		m_badgeWidth = m_badgeRed.getIntrinsicWidth();
	}
	public ButtonWithBadge(Context context) 
	{
		super(context);
		init();
	}

	public ButtonWithBadge(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public ButtonWithBadge(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// This scale and the 100x scale at the start of onDraw must stay reciprocal. Since 0.01 ×
		// 100 = 1, the button content is drawn at normal size.
		final float buttonScale = 0.01f;
		canvas.scale(buttonScale, buttonScale);
		super.draw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{

		//hieght will have to be scaled or the text will be too small to read well
		final float SCALE_FACTOR = 100.0f;
		// This is half the badge height. With a 40px badge the button body starts 20px down, so
		// the lower half of the badge overlaps the top of the button.
		final int ADJUSTED_OFFSET = m_badgeHeight/2 + OFFSET_FROM_MIDPOINT;

		//set the scaling
    	canvas.scale(SCALE_FACTOR, SCALE_FACTOR);	
    	
    	Drawable background = getBackground();
		if(background != null)
		{
			// The background starts at the offset, which leaves the strip above it for the badge.
			background.setBounds(0, ADJUSTED_OFFSET, getWidth(), getHeight());
			background.draw(canvas);
		}
    	
    	//now onDraw will draw the button into the our virtual canvas		
   	    setMeasuredDimension(getMeasuredWidth(), m_adjustedHeight - ADJUSTED_OFFSET);   //just the text at the bottom
   	    // super.onDraw renders into an offscreen bitmap that is only as tall as the body, while
   	    // the measured height is briefly reduced to match. getHeight() must exceed the offset, or
   	    // createBitmap throws.
   	    Bitmap bt = Bitmap.createBitmap(getWidth(), getHeight() - ADJUSTED_OFFSET, Bitmap.Config.ARGB_8888);        			        			   	    
		Canvas c = new Canvas(bt);   		    	    					
   	    super.onDraw(c);  
    	
    	// The full height is restored so that later layout sees the badge strip.
    	setMeasuredDimension(getMeasuredWidth(), m_adjustedHeight);    	
    	//now that we have the button drawn and the text measured just blit the button into our image
    	canvas.drawBitmap(bt, 0, ADJUSTED_OFFSET, null);
    	
    	// Empty text hides the badge. setCalloutText stores an empty string for null, so this
    	// check never sees null.
    	if(m_badgeText.length() > 0)
    	{
	    	//draw a red or yellow circle with white text on it    		    	    	
	    	final int left = (getWidth() - m_badgeWidth)/ 2;
	    	
	    	if(m_badgeColor == CalloutColor.Red)
	    	{
		    	m_badgeRed.setBounds(left, 0, left + m_badgeWidth, m_badgeHeight);    	
		    	m_badgeRed.draw(canvas); 
	    	}
	    	else
	    	{
		    	m_badgeYellow.setBounds(left, 0, left + m_badgeWidth, m_badgeHeight);    	
		    	m_badgeYellow.draw(canvas); 	    		
	    	}

	    	//measure the size of the text so we can draw it correctly		    		
	    	TextPaint textPaint = new TextPaint();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(m_badgeHeight/2);
			textPaint.setColor(Color.WHITE);
	    	
			final int CUSTOM_LINE_ADJUST = 2;
			// The text size is half the badge height, and the baseline sits at three quarters of
			// it. A 40px badge gives 20px text with its baseline at 28px.
			canvas.drawText(m_badgeText, getWidth()/2, (m_badgeHeight * 3) / 4 - CUSTOM_LINE_ADJUST, textPaint);
    	}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//the first time through the desired height will be set otherwise it will be the opposite 
		//(we go first to allow the text to be measured)
		
		if(m_adjustedHeight == 0)
		{
			// On the first pass, add half the badge to the height from super. For example, 100 +
			// 40/2 = 120.
			m_adjustedHeight = getMeasuredHeight() + m_badgeHeight/2 + OFFSET_FROM_MIDPOINT;
		}
		else if(m_adjustedHeight < getMeasuredHeight())
		{
			final int BADGE_VERTICAL_OFFSET = m_badgeHeight/2 + OFFSET_FROM_MIDPOINT;
			
			//this is the desired height.  If we need to make it bigger then make it so
			
			//The way this works is the first time through we just leave space for the badgeText.
			//Any boundary that the developer adds is then included.  If there is more than the text in m_adjustedHeight
			//then we just add that to what we already have
			int amountToAdjustHeight = getMeasuredHeight() - BADGE_VERTICAL_OFFSET - (m_adjustedHeight - BADGE_VERTICAL_OFFSET);
			// The offsets cancel, so this sets m_adjustedHeight to the new measured height. For
			// example, 120 grows to 130. It never shrinks.
			m_adjustedHeight += amountToAdjustHeight;		
		}	
		setMeasuredDimension(getMeasuredWidth(), m_adjustedHeight);
	}
	
	/** Set the color for the badge.
	 * @param newColor
	 * the color to set.
	 */
	public void setCalloutColor(CalloutColor newColor)
	{
		m_badgeColor=newColor;
	}

	public void setCalloutText(String newText)
	{
		if (newText == null)
		{
			m_badgeText = "";
		}
		else
		{
			m_badgeText = newText;
		}
	}
}
