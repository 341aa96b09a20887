package com.dranenix;

/**
 * A plain data holder for one share: ids, encrypted and decrypted names, key strings, and
 * read-only, give and associative flags.
 */
public final class LPShare {
	public String id;
	public String key;
	public String sharename;
	public String decsharename; //decrypted
	public String sharekey;
	public String sharekeyaes;
	public boolean readonly;
	public boolean give;
	public boolean associative;
}
