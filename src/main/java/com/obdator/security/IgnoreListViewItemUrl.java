package com.obdator.security;

import app.browsing.IgnoreEntry;

/**
 * Wraps an ignore entry with a selection flag. The entry is fixed at construction, and the flag
 * starts unselected.
 */
public class IgnoreListViewItemUrl {
	private final IgnoreEntry m_item;
	private boolean m_selected;
	
	/***
	 * Constructor for IgnoreListViewItemUrl objects
	 */
	public IgnoreListViewItemUrl(IgnoreEntry item) {
		m_item = item;
		m_selected = false;
	}

	/***
	 * @return IgnoreEntry object
	 */
	public IgnoreEntry getItem() {
		return m_item;
	}
	
	/***
	 * Determines if the list item is selected
	 * @return Boolean state of selected
	 */
	public boolean getSelected() {
		return m_selected;
	}
	
	/***
	 * Sets whether or not the list item is selected
	 * @param selected boolean value for whether the item is selected or not
	 */
	public void setSelected(boolean selected) {
		m_selected = selected;
	}    
}
