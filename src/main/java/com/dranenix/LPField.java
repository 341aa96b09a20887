/*
 * Holds one form field's name, type, value and flags, with a no-argument constructor and a copy
 * constructor.
 */
package com.dranenix;

public final class LPField {
	
	public String formname;
	public String name;
	public String type;
	public String value;
	public boolean checked;
	public boolean otherfield;
	
	public LPField(){}
	
	/**
	 * Copies all six fields, so the new instance matches f in its form name, name, type, value,
	 * checked state and otherfield flag.
	 */
	public LPField(LPField f) {
		formname = f.formname;
		name = f.name;
		type = f.type;
		
		value = f.value;
		checked = f.checked;
		otherfield = f.otherfield;
	}
}
