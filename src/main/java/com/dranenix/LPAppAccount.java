/*
 * A plain data holder for one application account entry. It has only public mutable fields and no
 * behaviour, so callers fill and read them directly. The fields include the untyped fields Vector,
 * names, hashes, window data and flags.
 */
package com.dranenix;

import java.util.Vector;

public final class LPAppAccount {
	public Vector fields;
	public String encname;
	public String group;
	public String sharedfolderid;
	public String exehash;
	public String exeversion;
	public String appname;
	public String name; //decrypted
	public String wintitle;
	public String wininfo;
	public String script;
	public String extra;
	public String last_touch;
	public String appaid;
	public String fiid;
	public String sharedfromaid;
	public String encgroup;
	public String hexappname;
	public boolean autologin;
	public int node;
	public boolean fav;
	public int favnode;
	public boolean pwprotect;
	public boolean warnversion;
	public boolean needsdecname;
}
