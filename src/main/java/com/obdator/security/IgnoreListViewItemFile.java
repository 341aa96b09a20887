package com.obdator.security;

public class IgnoreListViewItemFile {
	private boolean m_selected;
	
	public IgnoreListViewItemFile() {
		m_selected = false;
	}
	
	public boolean getSelected() { return m_selected; }
	
	public void setSelected(boolean selected) { m_selected = selected; }    
}
