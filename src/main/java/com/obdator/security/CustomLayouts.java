/*
 * Groups compound views that each inflate one layout resource into themselves in their
 * constructor, then expose setParameters-style methods that fill child views found by ID. Most
 * overloads that take resource IDs turn them into strings through the stored Context and pass them
 * to a String overload, which holds the real logic. A null text or listener usually leaves a child
 * unchanged or hides it. ButtonBar addresses four numbered slots, each with a button, a container
 * and a CalloutBadge, and reuses CalloutBadge's color switch. Callers must call setParameters
 * after construction; until then the children show whatever the layout defines.
 */
package com.obdator.security;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Holds no state of its own; it only serves as the enclosing class for the static view classes
 * below.
 */
public class CustomLayouts
{
	public static class BreadCrumbs extends LinearLayout
	{
		/**
		 * Set once in the constructor and used only to resolve string resource IDs.
		 */
		private Context m_context = null;

		public BreadCrumbs(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this view as root attaches the layout's children directly under it,
			// which is why later findViewById calls on this view find them.
			inflater.inflate(R.layout.new_band_bread_crumbs, this);
		}

		/**
		 * Passes a null back callback, so the back control ends up hidden.
		 */
		public void setParameters(int finishButtonTextId, int finishButtonImageId, OnClickListener finishCallback)
		{
			setParameters(finishButtonTextId, finishButtonImageId, finishCallback, null);
		}

		public void setParameters(int finishButtonTextId, int finishButtonImageId, OnClickListener finishCallback, OnClickListener goBackCallback)
		{
			// getString either returns text or throws for an unknown ID, so on this path the null
			// check in the private overload never fires.
			String finishButtonStr = m_context.getString(finishButtonTextId);
			setParameters(finishButtonStr, finishButtonImageId, finishCallback, goBackCallback);
		}

		private void setParameters(String finishButtonText, int finishButtonImageId, OnClickListener finishCallback, OnClickListener goBackCallback)
		{
			Button finishButton = (Button)findViewById(R.id.bcFinishButton);
			// The image goes in the left compound slot; 0 for the other three slots clears them,
			// and 0 for the image removes it as well.
			finishButton.setCompoundDrawablesWithIntrinsicBounds(finishButtonImageId, 0, 0, 0); //left
			finishButton.setOnClickListener(finishCallback);

			// The text lands on bcTitle, not on the finish button; null keeps whatever title the
			// layout already shows.
			if (finishButtonText != null)
			{
				((Button)findViewById(R.id.bcTitle)).setText(finishButtonText);
			}

			View backButton = (View)findViewById(R.id.more);
			// Layouts without an R.id.more view are tolerated, and no back handling happens for
			// them.
			if (backButton != null)
			{
				// GONE removes the control from layout entirely; the else branch sets VISIBLE
				// again, so a later call with a callback undoes an earlier hide.
				if (goBackCallback == null)
				{
					backButton.setVisibility(View.GONE);
				}
				else
				{
					backButton.setOnClickListener(goBackCallback);
					backButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public static class StatusBand extends LinearLayout
	{
		private Context m_context = null;

		public StatusBand(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_status, this);
		}

		public void setParameters(int iconId, int titleId, int detailId)
		{
			// Passes buttonId 0 with a null listener; the button is hidden and the 0 is never
			// read.
			setParameters(iconId, titleId, detailId, 0, null);
		}

		public void setParameters(int iconId, int titleId, String detail)
		{
			setParameters(iconId, titleId, detail, 0, null);
		}

		/**
		 * Because detailId is resolved here, this overload can never reach the hide-detail branch.
		 */
		public void setParameters(int iconId, int titleId, int detailId, int buttonId, OnClickListener clickListener)
		{
			String detailString = m_context.getString(detailId);
			setParameters(iconId, titleId, detailString, buttonId, clickListener);
		}

		public void setParameters(int iconId, int titleId, String detail, int buttonId, OnClickListener clickListener)
		{
			((ImageView)findViewById(R.id.sbStatusIcon)).setImageResource(iconId);

			// A title of 0 hides the title, but the set branch never restores visibility, so once
			// hidden the title stays GONE across later calls. The same holds for the detail text
			// below.
			if (titleId != 0)
			{
				((TextView)findViewById(R.id.sbStatusTitle)).setText(titleId);
			}
			else
			{
				findViewById(R.id.sbStatusTitle).setVisibility(View.GONE);
			}

			if (detail != null)
			{
				((TextView)findViewById(R.id.sbStatusText)).setText(detail);
			}
			else
			{
				findViewById(R.id.sbStatusText).setVisibility(View.GONE);
			}

			// The button appears only with a listener, and buttonId must then be a valid string
			// resource because setText(int) resolves it. For example, setParameters(icon, title,
			// detail) passes 0 and null, so the button goes GONE.
			if (clickListener != null)
			{
				Button statusButton = (Button)findViewById(R.id.sbStatusButton);
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setText(buttonId);
				statusButton.setOnClickListener(clickListener);
			}
			else
			{
				findViewById(R.id.sbStatusButton).setVisibility(View.GONE);
			}
		}
	}

	public static class ArrowBox extends LinearLayout
	{
		private Context m_context = null;

		public ArrowBox(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_arrow_box, this);
		}

		public void setParameters(String title, String detail, OnClickListener clickListener)
		{
			if (title != null)
			{
				((TextView)findViewById(R.id.abTitle)).setText(title);
			}

			if (detail != null)
			{
				((TextView)findViewById(R.id.abDetail)).setText(detail);
			}

			// Both the arrow and the whole container get the same listener, so tapping either one
			// does the same thing; null removes any earlier listener.
			findViewById(R.id.abArrow).setOnClickListener(clickListener);
			findViewById(R.id.abContainer).setOnClickListener(clickListener);
		}

		public void setParameters(int titleId, int detailId, OnClickListener clickListener)
		{
			// Resolved strings are never null, so this path always overwrites both texts.
			String title = m_context.getString(titleId);
			String detail = m_context.getString(detailId);
			setParameters(title, detail, clickListener);
		}
	}

	public static class ThreatDetailsBox extends LinearLayout
	{
		public ThreatDetailsBox(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_expandable_box, this);
		}

		/**
		 * Each null argument keeps that TextView's current text; only exContainer receives the
		 * listener.
		 */
		public void setParameters(String appName, String threatName, String category, String details, OnClickListener clickListener)
		{
			if (appName != null)
			{
				((TextView)findViewById(R.id.exAppName)).setText(appName);
			}

			if (threatName != null)
			{
				((TextView)findViewById(R.id.exThreatName)).setText(threatName);
			}

			if (category != null)
			{
				((TextView)findViewById(R.id.exCategory)).setText(category);
			}

			if (details != null)
			{
				((TextView)findViewById(R.id.exDetails)).setText(details);
			}

			findViewById(R.id.exContainer).setOnClickListener(clickListener);
		}
	}

	public static class RemediationBox extends LinearLayout
	{
		private Context m_context = null;

		public RemediationBox(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_remediation_box, this);
		}

		public void setParameters(int iconId, int titleId, int detailId, OnClickListener actionButtonListener, OnClickListener ignoreButtonListener)
		{
			String title = m_context.getString(titleId);
			String detail = m_context.getString(detailId);
			setParameters(iconId, title, detail, actionButtonListener, ignoreButtonListener);
		}

		/**
		 * Unlike the other boxes, title and detail are set unconditionally, so a null argument
		 * shows empty text.
		 */
		public void setParameters(int iconId, String title, String detail, OnClickListener actionButtonListener, OnClickListener ignoreButtonListener)
		{
			((ImageView)findViewById(R.id.rbStatusIcon)).setImageResource(iconId);
			((TextView)findViewById(R.id.rbTitle)).setText(title);
			((TextView)findViewById(R.id.rbDetail)).setText(detail);

			findViewById(R.id.rbActionButton).setOnClickListener(actionButtonListener);
			findViewById(R.id.rbIgnoreButton).setOnClickListener(ignoreButtonListener);
			// The ignore button's visibility follows its listener on every call, so repeated calls
			// can show and hide it. The action button's visibility is never touched.
			findViewById(R.id.rbIgnoreButton).setVisibility(ignoreButtonListener == null ? View.GONE : View.VISIBLE);
		}
	}

	public static class ToggleBox extends LinearLayout
	{
		private Context m_context = null;

		public ToggleBox(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_toggle_box, this);
		}

		public void setParameters(int titleId, int detailId, OnClickListener clickListener)
		{
			String title = m_context.getString(titleId);
			String detail = m_context.getString(detailId);
			setParameters(title, detail, clickListener);
		}

		public void setParameters(String title, String detail, OnClickListener clickListener)
		{
			if (title != null)
			{
				((TextView)findViewById(R.id.tbTitle)).setText(title);
			}

			if (detail != null)
			{
				((TextView)findViewById(R.id.tbDetail)).setText(detail);
			}

			// Only the toggle button receives clicks; title and detail follow the same
			// null-keeps-text rule as ArrowBox.
			findViewById(R.id.tbToggleButton).setOnClickListener(clickListener);
		}
	}

	public static class ButtonBar extends LinearLayout
	{
		private Context m_context = null;

		public ButtonBar(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_button_bar, this);
		}

		public Button setParameters(int buttonNumber, int textId, OnClickListener clickListener)
		{
			// A textId of 0 becomes an empty string, which the String overload treats as a request
			// to hide the slot. For example, setParameters(3, 0, null) collapses slot 3.
			String buttonText = textId == 0?"":m_context.getString(textId);
			return setParameters(buttonNumber, buttonText, clickListener);
		}
		
		public void setCalloutBadge(int buttonNumber, int textId, ButtonWithBadge.CalloutColor color)
		{
			// There is no 0 shortcut here, so hiding a badge needs the String overload with an
			// empty string.
			String buttonText = m_context.getString(textId);
			setCalloutBadge(buttonNumber, buttonText, color);
		}

		/**
		 * Slots are numbered 1 to 4. The method returns the slot's Button so the caller can adjust
		 * it further, or null for any other number, in which case nothing changes.
		 */
		public Button setParameters(int buttonNumber, String text, OnClickListener clickListener)
		{
			int buttonId = 0;
			int containerId = 0;

			switch (buttonNumber)
			{
				case 1:
					buttonId = R.id.buttonBarButton1;
					containerId = R.id.buttonBarContainer1;
					break;
				case 2:
					buttonId = R.id.buttonBarButton2;
					containerId = R.id.buttonBarContainer2;
					break;
				case 3:
					buttonId = R.id.buttonBarButton3;
					containerId = R.id.buttonBarContainer3;
					break;
				case 4:
					buttonId = R.id.buttonBarButton4;
					containerId = R.id.buttonBarContainer4;
					break;
				default:
					return null;
			}

			Button button = (Button)findViewById(buttonId);
			View container = (View)findViewById(containerId);
			// Non-empty text shows the container with weight 1. Null or empty text hides it with
			// weight 0, so the visible slots share the bar with equal weights.
			if (text != null && text.length() > 0)
			{
				button.setText(text);
				button.setOnClickListener(clickListener);
				// Runs after setOnClickListener, so this line decides the final clickable state. A
				// slot with text but no listener shows its label but is not clickable.
				button.setClickable(clickListener == null ? false : true);
				container.setVisibility(View.VISIBLE);
				// The cast assumes each container sits in a LinearLayout. Reassigning the changed
				// params through setLayoutParams makes the new weight take effect in layout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams();
				params.weight = 1;
				container.setLayoutParams(params);
			}
			else
			{
				container.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams();
				params.weight = 0;
				container.setLayoutParams(params);
			}
			
			return button;
		}
		
		/**
		 * Uses the same 1 to 4 slot mapping; any other number returns without changing anything.
		 */
		public void setEnabled(int buttonNumber, boolean enabled)
		{
			int buttonId = 0;

			switch (buttonNumber)
			{
				case 1:
					buttonId = R.id.buttonBarButton1;
					break;
				case 2:
					buttonId = R.id.buttonBarButton2;
					break;
				case 3:
					buttonId = R.id.buttonBarButton3;
					break;
				case 4:
					buttonId = R.id.buttonBarButton4;
					break;
				default:
					return;
			}

			Button button = (Button)findViewById(buttonId);
			button.setEnabled(enabled);
			
			// Only the text color and the enabled flag change; the slot's visibility and listener
			// stay as they are.
			if (enabled)
			{
				button.setTextColor(getResources().getColor(R.color.ButtonBarTextColorEnabled));
			}
			else
			{
				// Disabling also hides the slot's badge through the empty text. Enabling does not
				// restore it, so callers must set the badge again. Yellow is passed only because a
				// color is required.
				setCalloutBadge(buttonNumber, "", ButtonWithBadge.CalloutColor.Yellow);
				button.setTextColor(getResources().getColor(R.color.ButtonBarTextColorDisabled));
			}
		}
		
		/**
		 * buttonId here is a slot number 1 to 4, not a view ID. text must be non-null because
		 * equals is called on it.
		 */
		public void setCalloutBadge(int buttonId, String text, ButtonWithBadge.CalloutColor color)
		{
			int calloutId = 0;

			switch (buttonId)
			{
				case 1:
					calloutId = R.id.buttonBarCallout1;
					break;
				case 2:
					calloutId = R.id.buttonBarCallout2;
					break;
				case 3:
					calloutId = R.id.buttonBarCallout3;
					break;
				case 4:
					calloutId = R.id.buttonBarCallout4;
					break;
				default:
					return;
			}

			// The callout views in the layout must be CalloutBadge instances for this cast to
			// succeed.
			CalloutBadge callout = (CalloutBadge)findViewById(calloutId);
			callout.setText(text);
			callout.setColor(color);
			
			// An empty string hides the badge, and any other text shows it with the chosen color.
			if (text.equals(""))
			{
				callout.setVisibility(View.GONE);
			}
			else
			{
				callout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static class CalloutBadge extends RelativeLayout
	{
		private Context m_context = null;

		public CalloutBadge(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_callout_badge, this);
		}

		public void setText(int textId)
		{
			String text = m_context.getString(textId);
			setText(text);
		}

		public void setText(String text)
		{
			((TextView)findViewById(R.id.cbadgeText)).setText(text);
		}
		
		/**
		 * Only Yellow and Red change the image; any other value leaves it as is. A null color
		 * throws NullPointerException from the enum switch.
		 */
		public void setColor(ButtonWithBadge.CalloutColor color)
		{
			switch (color)
			{
				case Yellow:
					((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge_yellow);
					break;
				case Red:
					((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge);
					break;
			}
		}
	}

	public static class AntivirusBand extends LinearLayout
	{
		private Context m_context = null;

		public AntivirusBand(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			m_context = context;
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_antivirus, this);
		}

		public void setParameters(int labelId, int successId, int statusId)
		{
			String labelStr = m_context.getString(labelId);
			String successStr = m_context.getString(successId);
			String statusStr = m_context.getString(statusId);
			setParameters(labelStr, successStr, statusStr);
		}

		public void setParameters(String label, String success)
		{
			// Passes an empty status, so unsafeText is cleared.
			setParameters(label, success, "");
		}

		public void setParameters(String label, String success, String status)
		{
			((TextView)findViewById(R.id.mainLabel)).setText(label);
			((TextView)findViewById(R.id.safeText)).setText(success);
			((TextView)findViewById(R.id.unsafeText)).setText(status);
		}

		public void setFailed(boolean failed, ButtonWithBadge.CalloutColor color)
		{
			// Swaps between safeText and unsafeLayout. The color is applied only when failed, so
			// the badge keeps its last color while hidden.
			if (failed)
			{
				findViewById(R.id.safeText).setVisibility(View.GONE);
				findViewById(R.id.unsafeLayout).setVisibility(View.VISIBLE);
				((CalloutBadge)findViewById(R.id.unsafeCallout)).setColor(color);
			}
			else
			{
				findViewById(R.id.safeText).setVisibility(View.VISIBLE);
				findViewById(R.id.unsafeLayout).setVisibility(View.GONE);
			}
		}
	}
	
	public static class BodyBackgroundBand extends RelativeLayout
	{
		/**
		 * Only inflates its background layout; it has no setters.
		 */
		public BodyBackgroundBand(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_body_background, this);
		}
	}
	
	/**
	 * Built in code through a Context-only constructor and not from XML attributes. Its child
	 * views are looked up once and kept in final fields.
	 */
	public static class ThreatItem extends TableLayout
	{
		private final TableLayout m_layout;
		private final ImageView m_image;
		private final TextView m_topText;
		private final TextView m_bottomText;
		private final Button m_button;
		private final ImageView m_overlay;

		public ThreatItem(Context context)
	    {
	        super(context);

	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.new_band_threat_item, this);
	        
	        // All lookups happen right after inflation, so the final fields always point at these
	        // same child views.
	        m_layout = (TableLayout)findViewById(R.id.threatItemLayout);
	        m_image = (ImageView)findViewById(R.id.threatRowImage);
	        m_topText = (TextView)findViewById(R.id.threatTopLabel);
	        m_bottomText = (TextView)findViewById(R.id.threatBottomLabel);
	        m_button = (Button)findViewById(R.id.threatArrowButton);
	        m_overlay = (ImageView)findViewById(R.id.threatRowImageOverlay);
	        
	        // The row starts out not clickable.
	        m_layout.setClickable(false);
	    }

		/**
		 * Because the parameter is a boxed Boolean, this is a separate overload; a call with a
		 * primitive boolean argument resolves to View.setClickable(boolean) instead.
		 */
		public void setClickable(Boolean clickable)
		{
			if (m_layout != null)
			{
				m_layout.setClickable(true);
			}
		}
		
		public void setParameters(android.graphics.drawable.Drawable icon, String topText, String bottomText, OnClickListener listener)
		{
			// A null icon falls back to R.drawable.file. The image and its overlay are both forced
			// visible on every call.
			if (icon != null)
				m_image.setImageDrawable(icon);
			else
			m_image.setImageResource(R.drawable.file);
			m_image.setVisibility(View.VISIBLE);
			m_overlay.setVisibility(View.VISIBLE);
			m_topText.setText(topText);
			m_bottomText.setText(bottomText);
			// A null bottom text hides the lower line and non-null text shows it again, so a
			// reused item can switch between the two.
			m_bottomText.setVisibility(bottomText == null ? View.GONE : View.VISIBLE);
			// Size and typeface are reset on every call, so a reused item loses any earlier
			// top-text styling.
			m_topText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			m_topText.setTypeface(Typeface.DEFAULT);
			// The row and the arrow button share one listener.
			m_layout.setOnClickListener(listener);
			m_button.setOnClickListener(listener);
		}
	}
}
