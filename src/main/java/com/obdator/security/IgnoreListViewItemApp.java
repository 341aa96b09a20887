package com.obdator.security;

public class IgnoreListViewItemApp {
	private boolean m_selected;
	
	public IgnoreListViewItemApp() {
		m_selected = false;
	}
	
	public boolean getSelected() { return m_selected; }
	
	public void setSelected(boolean selected) { m_selected = selected; }    
}
