package com.obdator.security.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * Layout that inflates the band of color shown behind the body.
 */
public class BodyBackgroundBand extends RelativeLayout {

	public BodyBackgroundBand(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as the root, so the layout's children are attached directly
		// under it.
		layoutInflater.inflate(R.layout.background_body_band, this);
	}


}
