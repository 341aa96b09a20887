package com.obdator.security;

public class NewQuarantineListViewItem {

    private boolean m_selected = false;

    public boolean getSelected(){
        return m_selected;
    }

    public void setSelected(boolean selected){
        this.m_selected = selected;
    }

}
