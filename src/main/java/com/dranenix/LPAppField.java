/*
 * Holds the id, type and value strings of one application field, with a no-argument constructor
 * and a copy constructor.
 */
package com.dranenix;

public final class LPAppField {
	
	public String id;
	public String type;
	public String value;
	
	public LPAppField(){}
	
	/**
	 * Copies the three String references; Strings are immutable, so the copy shares no mutable
	 * state with f.
	 */
	public LPAppField(LPAppField f) {
		id = f.id;
		type = f.type;
		value = f.value;
	}	
}
