/*
 * A plain data holder for one attachment: ids, storage details, an encrypted file name, a MIME
 * type and data, all public and without logic.
 */
package com.dranenix;

public final class LPAttach {
	public String id;
	public String parent;
	public String storagekey;
	public String storagesize;
	public String encfilename;
	public String mimetype;
	public String data;
}
