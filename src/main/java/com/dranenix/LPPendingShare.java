/*
 * Holds a share offer as received, encrypted key and name included. toLPAccount turns it into an
 * LPAccount flagged as an individual pending share so it can be listed among ordinary accounts.
 * Display text comes from localized strings, and the share name is decrypted with a key that is
 * itself RSA-decrypted.
 */
package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class LPPendingShare {
	public String id;
	public String username;
	public String password;
	public String sharerusername;
	public String sharename;
	public String sharekeyenchex;
	public String sharekeyenchexsig;
	public String shareautoaccept;
	public String sharemessage;
	public String sharegroup;
	public Hashtable shareafids; 
	public String extra;
	public String fiid;
	public String sharedfromaid;
	
	/**
	 * Builds a fresh LPAccount on each call. Fields not tied to the share get neutral defaults,
	 * such as empty URL parts, false flags and a last_touch of "0".
	 */
	LPAccount toLPAccount() {
		
		LPAccount account = new LPAccount();
		account.individualshare = true;
		account.pendingshare = true;
		account.fields = new Vector();
		
		account.group = LPCommon.instance.gs("newpendingshares");
		// The shown name is the localized "shareofferfrom" text, a space, and the sharer's
		// username converted from hex.
		account.name = LPCommon.instance.gs("shareofferfrom") + " " + LPCommon.instance.hex2bin(sharerusername);
		account.sn = false;
		account.tld = "";

		// The share key is recovered with rsa_decrypt. If it comes back null or empty, the share
		// name is left as "" rather than decrypted without a key.
		String key = LPCommon.instance.rsa_decrypt(sharekeyenchex);
		String decsShareName;
		if (key!=null && key.length()!=0) decsShareName = LPCommon.instance.lpdec(sharename, false, key);
		else decsShareName = "";
		if (decsShareName!=null && decsShareName.length()!=0) {
			// Re-decodes the decrypted name. ISO-8859-1 maps each char 0 to 255 back to one byte,
			// and new String then reads those bytes in the platform default charset. For example,
			// "Ã©" (0xC3 0xA9) becomes "é" under UTF-8. On an exception the name is left
			// unchanged.
			try {decsShareName = new String(decsShareName.getBytes("ISO-8859-1"));}
			catch (UnsupportedEncodingException exception) {};
		}
		// The decrypted share name goes into unencryptedUsername, so it appears where a username
		// would.
		account.unencryptedUsername = decsShareName;
		
		account.save_all = false;
		account.realm = "";
		account.url = "";
		account.urid = "";
		account.basic_auth = false;
		account.genpw = false;
		account.pwprotect = false;
		account.last_touch = "0";
		account.fav = false;
		account.autologin = false;
		account.never_autofill = false;
		account.aid = this.id;
		account.fiid = this.fiid;
		account.sharedfromaid = this.sharedfromaid;
		account.username = this.username;
		account.password = this.password;
		account.extra = this.extra;
		// Both aid and sharedfolderid take this share's id.
		account.sharedfolderid = this.id;
		
		return account;
	}
}
