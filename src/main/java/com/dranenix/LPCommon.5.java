package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LPCommon
{
	public static LPCommon instance = null;
	public Object LPLock = new Object();
	public String log = "";
	public String username;
	public boolean multifactor_reprompt;
	protected static String local_key;
	public boolean enable_logging = false;
	public String URLPrefix2 = "https://android.vault-service.example/";
	public String URLLogLoginPrefix;

	public String hex2bin(String toDecode) {
		if (toDecode == null)
			return "";

		try {
			int size;
			byte[] bytes = toDecode.getBytes("ISO-8859-1");
			if((bytes.length & 1) != 0) return "";

			StringBuffer ret = new StringBuffer(bytes.length >> 1);
			for (int i = 0; i < bytes.length; i += 2) {
				if(bytes[i+0] >= '0' && bytes[i+0] <= '9')
					size = bytes[i+0] - '0';
				else {
					if(bytes[i+0] >= 'a' && bytes[i+0] <= 'f')
						size = bytes[i+0] - 'a';
					else
						size = bytes[i+0] - 'A';
					size += 10;
				}

				size <<= 4;
				if(bytes[i+1] >= '0' && bytes[i+1] <= '9')
					size += bytes[i+1] - '0';
				else {
					if(bytes[i+1] >= 'a' && bytes[i+1] <= 'f')
						size += bytes[i+1] - 'a';
					else
						size += bytes[i+1] - 'A';
					size += 10;
				}

				ret.append((char)size);
			}
			return ret.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			//this should never happen...
			return "";
		}
	}

	public void init_ident_tables(LPIdentity ident) {
		//init some lookup tables for faster lookups...
		ident.aidtable = new Hashtable();
		if (ident.aids != null && !ident.aids.equals("")) {
			String[] aids = split(ident.aids, ",");
			for (int i = 0; i < aids.length; i++) {
				ident.aidtable.put(aids[i], "");
			}
		}

		ident.appaidtable = new Hashtable();
		if (ident.appaids != null && !ident.appaids.equals("")) {
			String[] appaids = split(ident.appaids, ",");
			for (int i = 0; i < appaids.length; i++) {
				ident.appaidtable.put(appaids[i], "");
			}
		}

		ident.ffidtable = new Hashtable();
		if (ident.ffids != null && !ident.ffids.equals("")) {
			String[] ffids = split(ident.ffids, ",");
			for (int i = 0; i < ffids.length; i++) {
				ident.ffidtable.put(ffids[i], "");
			}
		}
	}

	public void init_logging() {
		String pref = getpref("enablelogging");
		enable_logging = pref != null && pref.equals("1");
	}

	public void init_tlds() {
		LPTLDs.init();
	}

	protected boolean isMatch(LPAccount a, boolean match, String user, String password) {
		boolean retval = !match;
		boolean bFoundPass = false;

		for (int i = 0; i < a.fields.size(); i++) {
			LPField field = (LPField) a.fields.elementAt(i);
			if ( field.type.equals("text") ||
					field.type.equals("password") ||
					field.type.equals("email") ||
					field.type.equals("tel")
					) {
				String temp = lpdec(field.value, true, sharekey(a));

				if (("text".equals(field.type) || "email".equals(field.type) || "tel".equals(field.type)) && user != null && user.equals(temp)) {
					retval = true;
				}

				if (field.type.equals(password) && password != null && password.equals(temp)) {
					bFoundPass = true;
				}
			}
		}

		return retval && bFoundPass;
	}

	public boolean is_cbc(String par1) {
		if (par1 == null || par1.length() < 33 || par1.length()%16 != 1 || par1.charAt(0) != '!')
			return false;
		return true;
	}

	public boolean is_shared(LPAccount acct) {
		if (acct != null && acct.sharedfromaid != null &&
				!acct.sharedfromaid.equals("") && !acct.sharedfromaid.equals("0") &&
				!acct.sharedfromaid.equals("null"))
			return true;
		return false;
	}

	public void load_urlprefix2() {
		String savedserver = getpref("server");
		if (savedserver != null && savedserver.length() > 0 &&
				savedserver != null && savedserver.length() > 0 &&
				(savedserver.endsWith("vault-service.example") || savedserver.endsWith("vault-service-eu.example"))
				//if this is an invalid server, just use the default one...
		) {
			URLPrefix2 = String.format("https://%1$s/", savedserver);
		}
	}

	public void log(String message) {
		if (enable_logging) {
			Date now = new Date(); //gets time since epoch
			log += now.getTime() + "\t" + message + "\n";
			if (log.length() > 20000)
				log = log.substring(log.length() - 10000);
		}
	}

	public void log_account_access(LPAccount acct, Hashtable opts) {
		if (acct == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		int enablelog = parse_int(enablelogstr, 0);
		boolean enablelogurl = (enablelog&2)==2;
		boolean enablelogname = (enablelog&4)==4;
		boolean enablelogusername = (enablelog&8)==8;

		if (acct.sn && !enablelogname) {
			return; // secure notes are only logged when name logging is on
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("id", acct.aid);
		opts.put("method", login_method());
		if (acct.sharedfolderid != null)
		{
			opts.put("sharedfolderid", acct.sharedfolderid);
		}
		if (enablelogurl && !acct.sn)
		{
			opts.put("u", bin2hex(utf8_encode(acct.url)));
		}
		if (enablelogname)
		{
			opts.put("n", bin2hex(utf8_encode(acct.name)));
		}

		if (enablelogusername)
		{
			opts.put("un", bin2hex(utf8_encode(getusernamefromacct(acct))));
		}

		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "loglogin.php", opts, null);
	}

	public void log_application_access(LPAppAccount acct, Hashtable opts) {
		if (acct == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("id", "app" + acct.appaid);
		opts.put("method", login_method());
		if (acct.sharedfolderid != null)
		{
			opts.put("sharedfolderid", acct.sharedfolderid);
		}

		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "loglogin.php", opts, null);
	}

	public void log_form_fill_access(LPFormFill ff, String un, Hashtable opts) {
		if (ff == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("ffid", ff.ffid);
		if (ff.sharedfolderid != null)
		{
			opts.put("sharedfolderid", ff.sharedfolderid);
		}

		int enablelog = parse_int(enablelogstr, 0);
		boolean enablelogusername = (enablelog&2)==2;

		if (enablelogusername && un != null && un.length() > 0)
		{
			opts.put("u", bin2hex(utf8_encode(un)));
		}

		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "logformfill.php", opts, null);
	}

	public String lpdec(String val, boolean b, String key) {
		if (local_key != null && key != null && !local_key.equals(key)) {
			return "";
		}
		return lpdec(val, b);
	}

	public String lpenc(String val, boolean b, String key) {
		if (local_key != null && key != null && !local_key.equals(key)) {
			return "";
		}
		return lpenc(val, b);
	}

	public String make_lp_hash(String username, String password) {
		// the encryption key is a sha256 hash of the username, concatenated with the password.
		// and this one is that hash appended to the password, and then hashed again.
		if (get_key_iterations() == 1)
			return SHA256(SHA256(fix_username(username) + password) + password);
		else
			return pbkdf2(local_key, utf8_string(password), 1, 32); // one PBKDF2 round over the stored key,
		// salted with the master password.

	}

	public String make_lp_key(String username, String password) {
		if (get_key_iterations() == 1)
			return SHA256(fix_username(username) + password);
		else
			return pbkdf2(utf8_string(password), utf8_string(fix_username(username)),
					get_key_iterations(), 32); // 32 bytes

	}

	public void makerequestloc(String server, Hashtable post, RequestHandler rh) {
		if (server != null && post != null && rh != null) {
			String response = "";
			if (server.indexOf("deliver_and_add.php") != -1 ||
					(server.indexOf("show.php") != -1 &&
							!(post.containsKey("delete") && post.get("delete").equals("1")))) {
				String msg, id;
				if (post.containsKey("aid") && !post.get("aid").equals("0")) {
					msg = "accountupdated";
					id = (String)post.get("aid");
				}
				else {
					msg = "accountadded";
					id = get_new_id();
				}
				response = "<xmlresponse>" +
						"<result msg=\"" + msg + "\" aid=\"" + id + "\"";
				String urid = "0";
				synchronized (LPLock) {
					Vector accts = get_lpaccounts();
					if (accts != null) {
						for(int i = 0; i < accts.size(); i++) {
							LPAccount acct = (LPAccount)accts.elementAt(i);
							if (acct != null && acct.aid.equals(id)) {
								urid = acct.urid;
								break;
							}
						}
					}
				}

				response += " urid=\"" + urid + "\" submit_id=\"\" captcha_id=\"\" custom_js=\"\"";
			}
			else if (server.indexOf("fields.php") != -1) {
				response = "<xmlresponse>" +
						"<result ";
			}
			else if (server.indexOf("formfill.php") != -1 && server.indexOf("logformfill.php") == -1) {
				String msg, id;
				if (post.containsKey("deleteext") &&
						post.get("deleteext").equals("1")) {
					msg = "ffdeleted";
					id = post.containsKey("ffid")?(String)post.get("ffid"):"0";
				}
				else if (post.containsKey("ffid") && !post.get("ffid").equals("0")) {
					msg = "ffupdated";
					id = (String)post.get("ffid");
				}
				else {
					msg = "ffadded";
					id = get_new_id();
				}
				response = "<xmlresponse>" +
						"<result msg=\"" + msg + "\" ffid=\"" + id + "\"";
				String cfids = "";
				String prepend = "";
				for (int i = 1; post.containsKey("customfield" + i + "cfid"); i++) {
					if (post.get("customfield" + i + "cfid").equals("0")) {
						cfids += prepend + get_new_id();
						prepend = ",";
					}
				}
				response += " cfids=\"" + cfids + "\"";
			}
			else if (server.indexOf("save_gen_pw.php") != -1) {
				response = "<xmlresponse>" +
						"<ok url=\"" + post.get("url") + "\" password=\"" +
						post.get("password") + "\" nofill=\"" +
						(post.containsKey("nofill")?post.get("nofill"):"0") +
						"\" aid=\"" + get_new_id() + "\"";
			}
			else if (server.indexOf("show.php") != -1 &&
					post.containsKey("delete") && post.get("delete").equals("1")) {
				response = "<xmlresponse>" +
						"<result action=\"delete\" aid=\"" + post.get("aid") + "\"";
			}
			else
				return;
			response += " accts_version=\"" + (instance.accts_version+1) + "\"/></xmlresponse>";
			rh.Success(response);
		}
	}

	public void moveIntoSharedFolder(LPAccount acc) {
		LPShare share = getshare(acc.group);
		if (share == null)
			return;

		String sharekey = share.key;
		Hashtable params = new Hashtable();
		params.put("cmd", "uploadaccounts");
		params.put("username", username);
		String delete = "";

		String group = lpdec(acc.encgroup, true);

		params.put("url0", bin2hex(acc.url));
		params.put("username0",
				crypto_base64_encode(acc.username = lpenc(lpdec(acc.username, true), true, sharekey)));
		params.put("password0",
				crypto_base64_encode(acc.password = lpenc(lpdec(acc.password, true), true, sharekey)));
		params.put("name0",
				crypto_base64_encode(acc.encname = lpenc(acc.name, true, sharekey)));
		params.put("type0", login_method());
		params.put("grouping0",
				crypto_base64_encode(acc.encgroup = lpenc(group, true, sharekey)));
		params.put("extra0",
				crypto_base64_encode(acc.extra = lpenc(lpdec(acc.extra, true), true, sharekey)));
		params.put("realm0",
				crypto_base64_encode(acc.realm = lpenc(lpdec(acc.realm, true), true, sharekey)));
		if (acc.save_all)
			params.put("save_all0", "1");
		if (acc.attachkey != null && acc.attachkey.length() > 0)
			params.put("attachkey0", acc.attachkey = lpenc(lpdec(acc.attachkey, false), false, sharekey));

		params.put("origaid0", acc.aid);
		Vector fields = acc.fields;
		for(int j = 0; j < fields.size(); j++) {
			LPField field = (LPField) fields.elementAt(j);
			String fieldval = field.value;
			String fieldtype = field.type;
			if (fieldtype.equals("text") ||
					fieldtype.equals("email") ||
					fieldtype.equals("tel") ||
					fieldtype.equals("password") ||
					fieldtype.equals("textarea") ||
					fieldtype.equals("hidden")) {
				fieldval = crypto_base64_encode(field.value = lpenc(lpdec(fieldval, true), true, sharekey));
			}
			else if (fieldtype.equals("checkbox") ||
					fieldtype.equals("radio")) {
				fieldval += field.checked ? "-1" : "-0";
			}
			params.put("fields0name" + j, field.name);
			params.put("fields0type" + j, field.type);
			params.put("fields0value" + j, fieldval);
			params.put("fields0formname" + j, field.formname);
		}

		if (!acc.individualshare) {
			delete += acc.aid + ",";

			synchronized (LPLock) {
				int size = instance.LPAccounts.size();
				for (int i = 0; i < size; i++) {
					if (((LPAccount) instance.LPAccounts.elementAt(i)).aid.equals(acc.aid)) {
						instance.LPAccounts.removeElementAt(i);
						break;
					}
				}
			}
		}

		acc.aid = "0";
		String id = share.id;
		acc.sharedfolderid = id;
		acc.individualshare = false;
		acc.sharedfromaid = !share.give ? "1" : "";
		params.put("sharedfolderid", id);
		params.put("todelete", delete);
		make_update_request(instance.URLPrefix2 + "lastpass/api.php", params, acc);
	}

	public void moveIntoVault(LPAccount acc, String folderid) {
		LPShare share = getshare(folderid);
		if (share == null)
			return;

		Hashtable params = new Hashtable();
		params.put("cmd", "uploadaccounts");
		params.put("username", username);
		String delete = "";

		String group = lpdec(acc.encgroup, true);

		params.put("url0", bin2hex(acc.url));
		params.put("username0",
				crypto_base64_encode(acc.username = lpenc(lpdec(acc.username, true, share.key), true)));
		params.put("password0",
				crypto_base64_encode(acc.password = lpenc(lpdec(acc.password, true, share.key), true)));
		params.put("name0",
				crypto_base64_encode(acc.encname = lpenc(acc.name, true)));
		params.put("type0", login_method());
		params.put("grouping0",
				crypto_base64_encode(acc.encgroup = lpenc(group, true)));
		params.put("extra0",
				crypto_base64_encode(acc.extra = lpenc(lpdec(acc.extra, true, share.key), true)));
		params.put("realm0",
				crypto_base64_encode(acc.realm = lpenc(lpdec(acc.realm, true, share.key), true)));
		if (acc.save_all)
			params.put("save_all0", "1");
		if (acc.attachkey != null && acc.attachkey.length() > 0)
			params.put("attachkey0", acc.attachkey =
					lpenc(lpdec(acc.attachkey, false, share.key), false));

		params.put("origaid0", acc.aid);
		Vector fields = acc.fields;
		for(int j = 0; j < fields.size(); j++) {
			LPField field = (LPField) fields.elementAt(j);
			String fieldval = field.value;
			String fieldtype = field.type;
			if (fieldtype.equals("text") ||
					fieldtype.equals("email") ||
					fieldtype.equals("tel") ||
					fieldtype.equals("password") ||
					fieldtype.equals("textarea") ||
					fieldtype.equals("hidden")) {
				fieldval = crypto_base64_encode(field.value = lpenc(lpdec(fieldval, true, share.key), true));
			}
			else if (fieldtype.equals("checkbox") ||
					fieldtype.equals("radio")) {
				fieldval += field.checked ? "-1" : "-0";
			}
			params.put("fields0name" + j, field.name);
			params.put("fields0type" + j, field.type);
			params.put("fields0value" + j, fieldval);
			params.put("fields0formname" + j, field.formname);
		}

		if (!acc.individualshare) {
			delete += acc.aid + ",";

			synchronized (LPLock) {
				int size = instance.LPAccounts.size();
				for (int i = 0; i < size; i++) {
					if (((LPAccount) instance.LPAccounts.elementAt(i)).aid.equals(acc.aid)) {
						instance.LPAccounts.removeElementAt(i);
						break;
					}
				}
			}
		}

		acc.aid = "0";
		acc.sharedfolderid = null;
		acc.individualshare = false;
		acc.sharedfromaid = "";
		params.put("origsharedfolderid", share.id);
		params.put("todelete", delete);
		make_update_request(instance.URLPrefix2 + "lastpass/api.php", params, acc);
	}

	public boolean multifactor_reprompt(String url, Hashtable params, boolean no_callback) {
		return multifactor_reprompt( url, params, no_callback, null );
	}

	public int num_days(int year, int mon) {
		if (mon == 1) {
			return
					year % 4 == 0 && (
							year % 100 != 0 ||
									year % 400 == 0) ?
							29 : 28;
		}
		else if (mon == 3 ||
				mon == 5 ||
				mon == 8 ||
				mon == 10)
			return 30;
		else
			return 31;
	}

	void parseAutoPushMobile(HashMap<String, String> results, LPShareeAutoPush pushObj) {
		String[] keys = {
				"id", "aid", "sharekeyhexenc", "name", "group", "username", "password", "extra", "url", "rurl",
				"fav", "never_autofill", "pwprotect", "basic_auth",
				"autologin", "last_touch", "last_modified", "urid", "last_pw_change", "numf", "numof", "favico", "nexturid"
				, "method", "is_http", "manual"

		};

		for ( int i = 0; i < keys.length; i++ ) {
			String key = keys[i];
			boolean bContains = results.containsKey( key );
			if ( !bContains ) {
				if ( key.equals("id") || key.equals("sharekeyhexenc") )
					break;
			}
			if ( bContains ) {
				String temp = results.get( key );
				if ( key.equals( "id" ) ) {
					pushObj.id = temp;
					continue;
				}
				else if ( key.equals( "aid" ) ) {
					pushObj.aid = temp;
					continue;
				}
				else if ( key.equals( "sharekeyhexenc" ) ) {
					pushObj.sharekeyhexenc = temp;
					continue;
				}

				pushObj.account.put( key, temp );

				if ( key.equals("numf") ) {
					long numFields = Long.parseLong(temp);
					for ( long j = 0; j < numFields; j++ ) {
						HashMap<String, String> field = new HashMap<String, String>();
						field.put("urid", (String)results.get("f"+j+"urid" ) );
						field.put("name", (String)results.get("f"+j+"name" ) );
						field.put("value", (String)results.get("f"+j+"value" ) );
						field.put("type", (String)results.get("f"+j+"type" ) );
						pushObj.fields.add( field );
					}
				}

				if ( key.equals("numof") ) {
					long numFields = Long.parseLong(temp);
					for ( long j = 0; j < numFields; j++ ) {
						HashMap<String, String> field = new HashMap<String, String>();
						field.put("urid", (String)results.get("of"+j+"urid" ) );
						field.put("name", (String)results.get("of"+j+"name" ) );
						field.put("value", (String)results.get("of"+j+"value" ) );
						field.put("type", (String)results.get("of"+j+"type" ) );
						field.put("formname", (String)results.get("of"+j+"formname" ) );
						pushObj.otherfields.add( field );
					}
				}
			}
		}

	}

	Hashtable parse_attach_data(String data) {
		Hashtable ret = new Hashtable();
		if (data != null && data.length() > 0 && data.indexOf("LPAT") == 0) {
			int dataLength = data.length();
			int fileRecordLength = unserialize_num(data.substring(4, 8));
			int dataStart = fileRecordLength + 8;
			while (dataStart < dataLength) {
				int recordStart = dataStart;
				int recordLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				int fieldNameLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				String field = data.substring(dataStart, dataStart + fieldNameLength);
				dataStart += fieldNameLength;
				int fieldDataLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				String value = data.substring(dataStart, dataStart + fieldDataLength);
				ret.put(field, value);
				// the next record starts after this record's length prefix and body
				dataStart = recordStart + recordLength + 4;
			}
		}
		return ret;
	}
}
