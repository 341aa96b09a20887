package com.dranenix;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public abstract class LPCommon
{
	// Inner classes
	public static class SNField
	{
		public String name;
		public String type;

		public SNField(String type, String name) {
			this.name = name;
			this.type = type;
		}
	}
	public static class LoginMessage {
		public LoginMessage(String title, String text, String url) {
			this.title = (title == null ? "" : title);
			this.text = (text == null ? "" : text);
			this.url = (url == null ? "" : url);
		}
		public String title = "";
		public String text = "";
		public String url = "";
	}

	// Class attributes
	public static int DEFAULT_KEY_ITERATIONS = 5000;
	public static LPCommon instance;
	public String username;
	public String URLPrefix2 = "https://android.identity.example/";
	public Object LPLock = new Object();
	public Vector LPShares;
	public Vector LPPendingShares;
	public Vector loginMessages;
	public Vector neveraccounts = null;
	public Vector neverautologins = null;
	public Vector nevershowicons = null;
	public Vector onlyaccounts = null;
	public Vector onlyautologins = null;
	public Vector onlyshowicons = null;
	public int maxid = 0;
	public Vector<SecureNoteTemplate> secureNoteTemplates;
	public String trialexp;
	public Hashtable all_tlds;
	protected int iterations = -1;
	public String[] savesitestopersonalobj = null;
	private Random random = null;
	protected String token;
	public String log = "";

	///////////////////////////////////////////////////////////////
	// Utility functions
	public String get_log()
	{
		return log;
	}

	public String getToken()
	{
		return token;
	}

	public AcctsHandler get_accts_handler()
	{
		return get_accts_handler(false);
	}

	public String get_default_group(String site)
	{
		if (savesitestopersonalobj != null && savesitestopersonalobj.length > 0)
		{
			if (site != null && site.length() > 0)
			{
				if (LPShares != null)
				{
					int index = 0;
					boolean tldmatch = false;
					for (index = 0; index < LPShares.size(); ++index)
					{
						LPShare share = (LPShare)LPShares.elementAt(index);
						if (share.associative)
						{
							int site_index = 0;
							String tld = gettld_url(site);
							while (true)
							{
								if (site_index >= savesitestopersonalobj.length)
								{
									break;
								}
								if (savesitestopersonalobj[site_index].equals(tld))
								{
									tldmatch = true;
									break;
								}
								site_index++;
							}
							if (!tldmatch)
							{
								return share.decsharename;
							}
							break;
						}
					}
				}
			}
		}
		return "";
	}

	public String get_default_port(String protocol) {
		if (protocol.equals("http")) {
			return "80";
		}
		if (protocol.equals("https")) {
			return "443";
		}
		if (protocol.equals("ftp")) {
			return "21";
		}
		return "0";
	}

	public LoginMessage get_first_login_message()
	{
		LoginMessage message = null;
		if (has_login_message())
		{
			message = (LoginMessage)loginMessages.elementAt(0);
		}
		return message;
	}

	public int get_key_iterations()
	{
		int iterations;
		if (this.iterations == -1)
		{
			iterations = DEFAULT_KEY_ITERATIONS;
			try
			{
				String iter_str = getpref("iter", true);
				if (iter_str.length() > 0)
				{
					iterations = Integer.parseInt(iter_str);
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			iterations = this.iterations;
		}
		return iterations;
	}

	public lastpass_interface get_lastpass_interface()
	{
		return lastpass_interface.get_instance();
	}

	public int get_local_attach_version()
	{
		int version = -1;
		String contents;
		contents = readlocalfile(username + "_attachversion");
		if (null != contents) {
			try {
				version = Integer.parseInt(contents);
			} catch (StringIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
		return version;
	}

	public String get_name(Object lpobject)
	{
		String name = "";
		if (lpobject != null) {
			if (lpobject instanceof LPAccount) {
				name = ((LPAccount) lpobject).name;
			} else if (lpobject instanceof LPAppAccount) {
				name = ((LPAppAccount) lpobject).name;
			}
		}
		return name;
	}

	public String get_new_id()
	{
		++maxid;
		return Integer.toString(maxid);
	}

	public String get_port(LPURL url)
	{
		String port = "";
		if (!url.port.equals(""))
		{
			port = url.port;
		}
		else
		{
			port = get_default_port(url.protocol);
		}
		return port;
	}

	public int get_random(int begin, int end)
	{
		if (random == null)
		{
			random = new Random();
		}
		int range = end - begin + 1;
		return random.nextInt(range) + begin;
	}

	public Vector<SNField> get_snfields_from_template(String template_id)
	{
		SecureNoteTemplate template = get_sntemplate(template_id);
		if (template != null)
		{
			return get_snfields_from_template(template);
		}
		else
		{
			log("unable to find template " + template_id);
			return null;
		}
	}

	public SecureNoteTemplate get_sntemplate(String template_id)
	{
		if (template_id.startsWith("Custom_"))
		{
			template_id = template_id.replace("Custom_", "");
		}
		if (secureNoteTemplates != null)
		{
			Iterator<SecureNoteTemplate> iter = secureNoteTemplates.iterator();
			while (iter.hasNext())
			{
				SecureNoteTemplate template = iter.next();
				if (template.getId().equals(template_id))
				{
					return template;
				}
			}
		}
		return null;
	}

	public int get_trial_days_left()
	{
		if( (trialexp != null) && (trialexp.length() > 0) )
		{
			long expires = Long.parseLong(trialexp) * 1000;   //seconds since 1970
			long now = new Date().getTime();	//ms since 1970
			if (now > expires)
			{
				return 0;
			}
			return (int)Math.ceil((expires - now) / (double)(86400*1000));
		}
		return -1;
	}

	public int get_version(String contents, String magic)
	{
		int version = -1;
		if (magic == null)
		{
			magic = "LPAV";
		}
		if (contents != null && contents.indexOf(magic) == 0)
		{
			int begin = 8;
			int end = begin + unserialize_num(contents.substring(4, 8));
			try
			{
				version = Integer.parseInt(contents.substring(begin, end));
			}
			catch (NumberFormatException e)
			{}
		}
		return version;
	}

	public String getacctsurl() {
		return URLPrefix2 + "getaccts.php?mobile=1";
	}

	public String getdefaultpref(String prefkey)
	{
		DefaultPreferences prefs = this.getDefaultPreferences();
		return prefs.getpref(prefkey);
	}

	public String gethost_url(String url)
	{
		LPURL parse = parse_url(url);
		return parse.host;
	}

	public String getname_url(String url)
	{
		url = gethost_url(url);
		if (url.indexOf("www.") == 0)
		{
			url = url.substring(4);
		}
		return url;
	}

	public String getpasswordfromacct(LPAccount acct)
	{
		String ret = "";
		if (acct == null) {
			return ret;
		}
		if (acct.save_all)
		{
			int count = 0;
			if (null != acct.fields) {
				count = acct.fields.size();
			}
			int index = 0;
			while (true)
			{
				if (index >= count)
				{
					break; // let ret == ""
				}
				LPField current = (LPField)acct.fields.elementAt(index);
				if (current.type.equals("password") && !current.value.equals(""))
				{
					ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
					break; // end searching
				}
				index++;
			}
		}
		else if (acct.sn)
		{
			ret = getNoteValue("Password", LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(acct.extra, true, LPCommon.instance.sharekey(acct))));
		}
		else if (acct.password != null)
		{
			ret = utf8_decode(lpdec(acct.password, true, sharekey(acct)));
		}
		return ret;
	}

	public String getpasswordfromapp(LPAppAccount acct)
	{
		String ret = "";
		int count = 0;
		if (null != acct && null != acct.fields) {
			count = acct.fields.size();
		}
		int index = 0;
		while (index < count)
		{
			LPAppField current = (LPAppField)acct.fields.elementAt(index);
			if (current.type.equals("password") && !current.value.equals(""))
			{
				ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
				break; // end searching
			}
			index++;
		}
		return ret;
	}

	public LPPendingShare getpendingshare(String shareid)
	{
		if (LPPendingShares != null)
		{
			synchronized(LPLock)
			{
				int index = 0;
				int length = LPPendingShares.size();
				while (index < length)
				{
					LPPendingShare share = (LPPendingShare)LPPendingShares.elementAt(index);
					if (share.id.equals(shareid))
					{
						return share;
					}
					index++;
				}
			}
		}
		return null;
	}

	public String getpref(String prefkey, boolean addhash)
	{
		String ret = "";
		if (true == addhash) {
			if (null == username) {
				return ret;
			}
			prefkey = prefkey + SHA256(username);
		}
		return getpref(prefkey);
	}

	public LPShare getshare(LPAccount account)
	{
		synchronized (LPLock)
		{
			return getshare(account, LPShares);
		}
	}

	public LPShare getsharebyid(String shareid)
	{
		synchronized (LPLock)
		{
			return getsharebyid(shareid, LPShares);
		}
	}

	public String gettld_url(String url)
	{
		if (url == null) {
			return "";
		}
		if (all_tlds == null) {
			init_tlds();
		}
		String host = gethost_url(url);
		if (host.equals("") && url.indexOf("file://") == 0) {
			return "file:";
		}
		final String[] hosts = split(host, ".");
		// an IP address keeps all four parts
		int amount = 4;
		boolean isip = false;
		if (4 == hosts.length)
		{
			isip = true;
			for (int index = 0; ((index < 4) && (true == isip)); index++)
			{
				String current_part = hosts[index];
				int part_len = current_part.length();
				for (int charindex = 0; charindex < part_len; charindex++)
				{
					char c = current_part.charAt(charindex);
					if (c < '0' || c > '9')
					{
						isip = false;
						break;
					}
				}
			}
		}
		if (!isip)
		{
			if (hosts.length < 3)
			{
				amount = hosts.length;
			}
			else
			{
				Object data = all_tlds.get(hosts[hosts.length - 1]);
				if (data instanceof Vector)
				{
					Vector v = (Vector)data;
					String last_two = hosts[hosts.length - 3] + "." + hosts[hosts.length - 2];
					boolean found = false;
					int vindex = 0;
					int vsize = v.size();
					while (vindex < vsize)
					{
						String s = (String)v.elementAt(vindex);
						if (s.equals(last_two))
						{
							amount = 4;
							found = true;
							break; // done
						}
						if (s.equals(hosts[hosts.length - 2]))
						{
							amount = 3;
							found = true;
							break; // done
						}
						vindex++;
					}
					if (!found)
					{
						amount = 2;
					}
				}
				else
				{
					amount = 2;
				}
			}
		}
		if (amount > hosts.length)
		{
			amount = hosts.length;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = hosts.length - amount; i < hosts.length; i++)
		{
			buf.append(hosts[i]);
			if (i < hosts.length - 1)
			{
				buf.append(".");
			}
		}
		return buf.toString();
	}

	public String getusernamefromacct(LPAccount acct)
	{
		String ret = "";
		if (acct == null) {
			return ret;
		}
		if (acct.save_all)
		{
			int count = 0;
			if (null != acct.fields) {
				count = acct.fields.size();
			}
			int index = 0;
			while (true)
			{
				if (index >= count)
				{
					break; // let ret == ""
				}
				LPField current = (LPField)acct.fields.elementAt(index);
				if ( (current.type.equals("text") || current.type.equals("email") || current.type.equals("tel"))  &&
				     !current.value.equals("") )
				{
					ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
					break; // end searching
				}
				index++;
			}
		}
		else if (acct.sn)
		{
			ret = getNoteValue("Username", LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(acct.extra, true, LPCommon.instance.sharekey(acct))));
		}
		else
		{
			if (acct.unencryptedUsername == null) {
				acct.unencryptedUsername = utf8_decode(lpdec(acct.username, true, sharekey(acct)));
			}
			if (acct.unencryptedUsername != null) {
				ret = acct.unencryptedUsername;
			}
		}
		return ret;
	}

	public String getusernamefromapp(LPAppAccount acct)
	{
		String ret = "";
		int count = 0;
		if (null != acct && null != acct.fields) {
			count = acct.fields.size();
		}
		int index = 0;
		while (index < count)
		{
			LPAppField current = (LPAppField)acct.fields.elementAt(index);
			if (current.type.equals("") && !current.value.equals(""))
			{
				ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
				break; // end searching
			}
			index++;
		}
		return ret;
	}

	/**
	 * Return the part of a group name that follows the name of its shared folder
	 *
	 * @param aid The group name
	 * @return The group name without its shared folder prefix
	 */
	public String groupsuffix(String aid)
	{
		String suffix;

		LPShare share = getshare(aid);
		if (null != share)
		{
			if( aid.equals(share.decsharename) ) {
				suffix = "";
			} else {
				suffix = aid.substring(share.decsharename.length() + 1);
			}
		} else {
			suffix = aid;
		}

		return suffix;
	}

	public boolean handle_trial_expired()
	{
		boolean ret = true;
		trial_expired_alert();
		return ret;
	}

	public final boolean has_login_message()
	{
		boolean ret = true;
		if (loginMessages == null || loginMessages.size() <= 0)
		{
			ret = false;
		}
		return ret;
	}

	public boolean has_never_autologin(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyautologins != null && LPCommon.instance.onlyautologins.size() > 0)
		{
			if (!LPCommon.instance.onlyautologins.contains(url) && !LPCommon.instance.onlyautologins.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.neverautologins != null)
		{
			if (LPCommon.instance.neverautologins.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.neverautologins.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean has_never_save(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyaccounts != null && LPCommon.instance.onlyaccounts.size() > 0)
		{
			if (!LPCommon.instance.onlyaccounts.contains(url) && !LPCommon.instance.onlyaccounts.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.neveraccounts != null)
		{
			if (LPCommon.instance.neveraccounts.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.neveraccounts.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean has_never_showicon(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyshowicons != null && LPCommon.instance.onlyshowicons.size() > 0)
		{
			if (!LPCommon.instance.onlyshowicons.contains(url) && !LPCommon.instance.onlyshowicons.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.nevershowicons != null)
		{
			if (LPCommon.instance.nevershowicons.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.nevershowicons.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean hasdefaultpref(String prefkey)
	{
		DefaultPreferences prefs = this.getDefaultPreferences();
		return prefs.haspref(prefkey);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// JavaScript support functions
	String getSetValueFuncJS_raw()
	{
		String sData_part1 = "var lp_setvalue = function(escaped_name, type, value_raw, checked, is_shared) {" +
							"var lp_win, lp_doc, lp_inputs;" +
							"try { lp_win = window.top; lp_doc = lp_win.document; } " +
							"catch (lp_e) { lp_win = window; lp_doc = document; }" +
							"for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){" +
							"  if(lp_k==-1){" +
							"    lp_inputs = lp_doc.getElementsByName(escaped_name);" +
							"  }else{" +
							"    try{ lp_win[lp_k].document.domain }catch(e){continue;}" +
							"    lp_inputs = lp_win[lp_k].document.getElementsByName(escaped_name);" +
							"  }" +
							"  for (var lp_i = 0; lp_i < lp_inputs.length; lp_i++) {" +
							"    var lp_input = lp_inputs[lp_i];" +
							"    if (type == 'password') {" +
							"      if (lp_inputs.length == 1 && (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel')) {" +
							"        lp_input.focus();" +
							"      }" +
							"    }" +
							"    if (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel') {" +
							"      var change = true;" +
							"      if (lp_input.type == 'select-one' && lp_input.value == value_raw) {" +
							"        change = false;" +
							"      }" +
							"      lp_input.value = value_raw;" +
							"      if (change) {" +
							"        var evt = lp_input.ownerDocument.createEvent('Events');" +
							"        evt.initEvent('change', true, true);" +
							"        lp_input.dispatchEvent(evt);" +
							"        evt = lp_input.ownerDocument.createEvent('Events');" +
							"        evt.initEvent('input', true, true);" +
							"        lp_input.dispatchEvent(evt);" +
							"      }" +
							"      if (is_shared && type == 'password') {" +
							"        if (typeof(lpsharedpasswordfills) == 'undefined') {" +
							"          lpsharedpasswordfills = new Array();" +
							"        }" +
							"        lpsharedpasswordfills[lpsharedpasswordfills.length] = lp_input;" +
							"      }" +
							"    }" +
							"    else if (lp_input.type == 'radio') {" +
							"      if (lp_input.value == value_raw) {" +
							"        lp_input.checked = checked ? true : false;" +
							"      }" +
							"    }" +
							"    else if (lp_input.type == 'checkbox') {" +
							"      lp_input.checked = checked ? true : false;" +
							"    }" +
							"  }" +
							"}" +
							"};";
		return sData_part1.replaceAll("\\s+", " ");
	}

  	String getSetValueJS(String name, String type, String value, boolean checked, boolean is_shared)
	{
		return getSetValueJS_raw(name, type, getEscapedAndQuoted(value), checked, is_shared);
	}

	String getSetValueJS_raw(String name, String type, String value_escaped_and_quoted, boolean checked, boolean is_shared)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("var lp_win, lp_doc, lp_inputs, elem, escn = '" + escape(name) + "'; ");
		buf.append("try { lp_win = window.top; lp_doc = lp_win.document; } ");
		buf.append("catch (lp_e) { lp_win = window; lp_doc = document; }");
		buf.append("for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){");
		buf.append("  if(lp_k==-1){");
		buf.append("    elem = lp_doc.getElementById(escn);");
		buf.append("    if (elem != null) { lp_inputs = []; lp_inputs.push(elem); }");
		buf.append("    else { lp_inputs = lp_doc.getElementsByName(escn); }");
		buf.append("  }else{");
		buf.append("    try{ lp_win[lp_k].document.domain }catch(e){continue;}");
		buf.append("    elem = lp_win[lp_k].document.getElementById(escn);");
		buf.append("    if (elem != null) { lp_inputs = []; lp_inputs.push(elem); }");
		buf.append("    else { lp_inputs = lp_win[lp_k].document.getElementsByName(escn); }");
		buf.append("  }");
		buf.append("  if (lp_inputs.length == 0) { console.log('\\'' + escn + '\\' not found'); }");
		buf.append("  for (var lp_i = 0; lp_i < lp_inputs.length; lp_i++) {");
		buf.append("    var lp_input = lp_inputs[lp_i];");
		if (type.equals("password"))
		{
			buf.append("    if (lp_inputs.length == 1 && (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel')) {");
			buf.append("      lp_input.focus();");
			buf.append("    }");
		}
		String more = (type.equals("text") ? " || lp_input.type == 'email' || lp_input.type == 'tel'" : "");
		buf.append("    if (lp_input.type == '" + escape(type) + "'" + more + ") {");
		if (type.equals("radio"))
		{
			buf.append("      if (lp_input.value == " + value_escaped_and_quoted + ") {" +
												"        lp_input.checked = " + (checked ? "true" : "false") + ";" +
												"      }");
		}
		else if (type.equals("checkbox"))
		{
			buf.append("      lp_input.checked = " + (checked ? "true" : "false") + ";");
		}
		else
		{
			buf.append("      var change = true;" +
					"      if (lp_input.type == 'select-one' && lp_input.value == " + value_escaped_and_quoted + ") {" +
					"        change = false;" +
					"      }" +
					"      lp_input.value = " + value_escaped_and_quoted + ";" +
					"      if (change) {" +
					"        var evt = lp_input.ownerDocument.createEvent('Events');" +
					"        evt.initEvent('change', true, true);" +
					"        lp_input.dispatchEvent(evt);" +
					"        evt = lp_input.ownerDocument.createEvent('Events');" +
					"        evt.initEvent('input', true, true);" +
					"        lp_input.dispatchEvent(evt);" +
					"      }");
			if (is_shared && type.equals("password"))
			{
				buf.append("      if (typeof(lpsharedpasswordfills) == 'undefined') {" +
				"        lpsharedpasswordfills = new Array();" +
				"      }" +
				"      lpsharedpasswordfills[lpsharedpasswordfills.length] = lp_input;");
			}
		}
		buf.append("    }");
		buf.append("  }");
		buf.append("}");
		return buf.toString();
	}

	String getSubmitFormJS()
	{

		String script = "if (lp_bestform && lp_bestpasselt) {" +
			"  console.log('starting form submit');" +
			getInputClickToSubmitJS() +
			"  var dc = 0;" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'submit'); }" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'image'); }" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'button'); }" +
			"  if (!dc) { lp_bestform.submit(); }" +
			"  if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.notify) == 'function') {" +
			"    lastpass_interface.notify('lastpassisloggingyouin');" +
			"  }" +
			"  console.log('finished form submit');" +
			"}";
		return script;
	}

	///////////////////////////////////////////////////////////////////////////////////
}
