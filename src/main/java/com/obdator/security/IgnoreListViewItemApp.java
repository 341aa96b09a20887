/*
 * Pairs a detection with a selection flag that starts false; the no-argument constructor leaves
 * the detection null.
 */
package com.obdator.security;

import com.obdator.security.antivirus.AvDetection;

public class IgnoreListViewItemApp {
	private boolean m_selected;
	private AvDetection m_item;
	
	public IgnoreListViewItemApp() {
		m_selected = false;
	}

	public IgnoreListViewItemApp(AvDetection item) {
		this();
		m_item = item;
	}

	public AvDetection getItem() { return m_item; }
	
	public boolean getSelected() { return m_selected; }
	
	public void setSelected(boolean selected) { m_selected = selected; }    
}
