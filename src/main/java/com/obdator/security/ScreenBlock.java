/*
 * Empty view group whose onLayout places nothing, so any children added are never laid out.
 */
package com.obdator.security;

import android.content.Context;
import android.view.ViewGroup;

public class ScreenBlock extends ViewGroup {

	public ScreenBlock(Context context) {
		super(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {     
		
	    }    
	};
