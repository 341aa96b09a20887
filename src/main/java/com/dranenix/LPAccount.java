/*
 * Holds the data for one account entry in fields, most of them public. Its only behaviour is a
 * constructor that starts parsed_url, tld and unencryptedUsername as null.
 */
package com.dranenix;

import java.util.Vector;

public final class LPAccount {
	public String aid, name, username, password, hexurl, extra, group,
			last_pwchange;

	public String url;

	public boolean genpw;

	public String last_modified, last_touch, fiid;

	public String sntemplate, encname, encgroup, breached;

	public boolean needsdecname;

	public boolean fav;

	public int favnode, node;

	public boolean sn;

	public String realm, sharedfromaid, sharedfolderid, created;

	public String attachkey;

	public boolean attachpresent;

	public String pwch;

	/**
	 * Holds LPField objects; FieldsHandler compares it by index against a new list and then
	 * replaces it wholesale.
	 */
	public Vector fields;

	public String urid, captcha_id, custom_js, vulnerable;

	public boolean basic_auth, individualshare, autologin, pwprotect, save_all,
			never_autofill, pendingshare;

	public String submit_id;

	boolean urlmatch, realmmatch, servermatch, portmatch, serverportmatch;

	int pathlevelmatch;

	public LPURL parsed_url;

	public String tld, unencryptedUsername;

	public LPAccount() {
		parsed_url = null;
		tld = null;
		unencryptedUsername = null;
	}
}
