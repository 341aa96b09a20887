/*
 * Holds a detection and whether its list row is selected. Selection starts false, and without an
 * argument the detection stays null.
 */
package com.obdator.security;

import com.obdator.security.antivirus.AvDetection;

public class IgnoreListViewItemFile {
	private boolean m_selected;
	private AvDetection m_item;
	
	public IgnoreListViewItemFile() {
		m_selected = false;
	}

	public IgnoreListViewItemFile(AvDetection item) {
		this();
		m_item = item;
	}

	public AvDetection getItem() { return m_item; }
	
	public boolean getSelected() { return m_selected; }
	
	public void setSelected(boolean selected) { m_selected = selected; }    
}
