/*
 * A plain data holder for one custom field: display text, value, alternate text and an id, with no
 * behaviour.
 */
package com.dranenix;

public final class LPCustomField {
	
	public String text;
	public String value;
	public String alttext;
	public String cfid;
	
}
