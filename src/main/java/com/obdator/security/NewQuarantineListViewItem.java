/*
 * Wraps one quarantined AvDetection for the quarantine list adapter, with a selection flag that
 * starts false.
 */
package com.obdator.security;

import com.obdator.security.antivirus.AvDetection;

public class NewQuarantineListViewItem {

    private boolean m_selected = false;
    private final AvDetection m_item;

    public NewQuarantineListViewItem(AvDetection item){
        m_item = item;
    }

    public AvDetection getItem(){
        return m_item;
    }

    public boolean getSelected(){
        return m_selected;
    }

    public void setSelected(boolean selected){
        this.m_selected = selected;
    }

}
