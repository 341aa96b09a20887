/*
 * A plain data holder for an identity: id and name strings, three id strings, three matching
 * Hashtables and two flags, filled directly through public fields.
 */
package com.dranenix;

import java.util.Hashtable;

public final class LPIdentity {
	public String iid;
	public String iname;		//decrypted
	public String enciname;
	public String aids;
	public String ffids;
	public String appaids;
	public Hashtable aidtable;
	public Hashtable ffidtable;
	public Hashtable appaidtable;
	public boolean needsdeciname;
	public boolean pwprotect;
}
