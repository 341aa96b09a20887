/*
 * Holds one emergency contact's details as strings and can flatten them into a single serialized
 * string.
 */
package com.dranenix;

public class LPEmergencyContact {
	public String email;
	public String accepted;
	public String confirmed;
	public String hours_to_override;
	public String override_date;
	public String allowed_access;
	
	/**
	 * Passes each of the six fields through serialize_str and concatenates the results in this
	 * fixed order; changing the order changes the string that is produced.
	 */
	public String serializeToString() {
		return new StringBuffer()
				.append(LPCommon.instance.serialize_str(this.email))
				.append(LPCommon.instance.serialize_str(this.accepted))
				.append(LPCommon.instance.serialize_str(this.confirmed))
				.append(LPCommon.instance.serialize_str(this.hours_to_override))
				.append(LPCommon.instance.serialize_str(this.override_date))
				.append(LPCommon.instance.serialize_str(this.allowed_access))
				.toString();
	}
}
