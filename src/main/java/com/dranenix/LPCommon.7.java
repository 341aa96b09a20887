package com.dranenix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class LPCommon {

	protected static String local_key;
	public static LPCommon instance;

	public Vector LPAccounts, LPAppAccounts, LPIdentities, LPAttaches, LPShares, LPPendingShares, LPShareeAutoPushes;
	public Vector LPEmergencySharees, LPEmergencySharers;
	public Vector<LPURLRule> urlRules;
	public Vector LPFormFills;
	public Vector<SecureNoteTemplate> secureNoteTemplates;
	public int accts_version;
	public int iconsversion = -1;
	protected int iterations = -1;

	protected String token;
	public String username;
	public Vector loginMessages;

	public LPIdentity currlpi;

	public boolean login_site_prompt;
	public boolean edit_site_prompt;
	public boolean edit_sn_prompt;
	public boolean view_pw_prompt;
	public boolean view_ff_prompt;
	public boolean multifactor_reprompt;

	public boolean improve = true;

	public boolean switch_identity_prompt;
	public boolean switch_f_prompt;
	public boolean company_login_site_prompt;
	public boolean company_copyview_site_prompt;


	public Object LPLock = new Object();

	public String URLPrefix2 = "https://mobile-sync.example/";


	public static abstract class DefaultPreferences {

		protected Hashtable defaultPrefs;
		protected Hashtable hiddenPrefs;

		public DefaultPreferences() {
			defaultPrefs = new Hashtable();
			hiddenPrefs = new Hashtable();

			populate();
		}

		protected void addhiddenpref(String key, String value) {
			addpref(key, value, true);
		}

		protected void addpref(String key, String value) {
			addpref(key, value, false);
		}

		public String getpref(String name) {
			if (haspref(name)) {
				return (String) defaultPrefs.get(name);
			} else {
				return "";
			}
		}

		public boolean haspref(String name) {
			return defaultPrefs.containsKey(name);
		}

		public boolean showpref(String name) {
			return !hiddenPrefs.containsKey(name);
		}

		protected abstract void populate();

		protected void addpref(String key, String value, boolean hidden) {
			defaultPrefs.put(key, value);
			if (hidden)
				hiddenPrefs.put(key, "");
		}
	}

	protected DefaultPreferences defaultPreferences = new DefaultPreferences() {

		@Override
		public final void populate() {
			// by default, we have no prefs
		}

		@Override
		public final boolean showpref(String name) {
			return true;
		}

		@Override
		public final boolean haspref(String name) {
			return false;
		}

		@Override
		public final String getpref(String name) {
			return "";
		}
	};

	public void setDefaultPreferences(DefaultPreferences prefs) {
		if (prefs != null)
			defaultPreferences = prefs;
	}

	public boolean showpref(String name) {
		return getDefaultPreferences().showpref(name);
	}

	public SecureNoteTemplate parse_sntemplate(JSONObject jsonTemplate) {

		if (jsonTemplate == null) {
			return null;
		}

		try {
			SecureNoteTemplate sntemplate = new SecureNoteTemplate();
			sntemplate.setId((String) jsonTemplate.getString("id"));
			sntemplate.setTitle((String) jsonTemplate.getString("title"));

			JSONArray jsonFields = null;

			Object fieldsObj = jsonTemplate.get("fields");
			if (fieldsObj instanceof String) {
				jsonFields = new JSONArray((String) fieldsObj);
			} else if (fieldsObj instanceof JSONArray) {
				jsonFields = (JSONArray) fieldsObj;
			}

			if (jsonFields != null) {
				ArrayList<SecureNoteTemplate.SecureNoteTemplateField> fields =
						new ArrayList<SecureNoteTemplate.SecureNoteTemplateField>();

				for (int i = 0; i < jsonFields.length(); i++) {
					JSONObject jsonField = jsonFields.getJSONObject(i);


					SecureNoteTemplate.SecureNoteTemplateField field = new SecureNoteTemplate.SecureNoteTemplateField();
					field.setType((String) jsonField.getString("type"));
					field.setText((String) jsonField.getString("text"));

					if (jsonField.get("options") != null) {
						field.setOptions((String) jsonField.getString("options"));
					}

					fields.add(field);
				}

				sntemplate.setFields(fields);
			}

			return sntemplate;
		} catch (JSONException e) {
			log("unable to parse secure note template");
			return null;
		}
	}

	public JSONObject serialize_sntemplate(SecureNoteTemplate template) {
		try {
			JSONObject tmpl = new JSONObject();
			tmpl.put("id", template.getId());
			tmpl.put("title", template.getTitle());
			tmpl.put("fields", serialize_sntemplate_fields(template));
			return tmpl;
		} catch (JSONException e) {
			log("unable to serialize secure note template");
			return null;
		}
	}

	JSONArray serialize_sntemplate_fields(SecureNoteTemplate template) {
		JSONArray fields = new JSONArray();

		for (SecureNoteTemplate.SecureNoteTemplateField field : template.getFields()) {
			JSONObject f = new JSONObject();
			try {
				f.put("type", field.getType());
				f.put("text", field.getText());
				f.put("options", field.getOptions());
			} catch (JSONException e) {
				log("failed to serialize secure note template " + template.getTitle());
			}
			fields.put(f);
		}

		return fields;
	}

	public static class AcceptShareeAutopushesHandler extends RequestHandler
	{
		@Override
		public void Success(String rets)
		{
			DefaultHandler xmlHandler = new DefaultHandler() {
				public void startElement(String u, String l, String q, Attributes a) {
					if (l.equalsIgnoreCase("ok") || q.equalsIgnoreCase("ok")) {
						LPCommon.instance.log("accepted sharee autopushes; refresh sites");
						LPCommon.instance.refreshsites();
					} else if (l.equalsIgnoreCase("error") || q.equalsIgnoreCase("error")) {
						Failure();
					}
				}
			};
			LPCommon.instance.parsexml(rets, xmlHandler);
		}

		@Override
		public void Failure()
		{
			LPCommon.instance.log("failed to autoaccept shareeautopushes");
		}
	}

	public LPURL parse_url(String url)
	{
		LPURL common = new LPURL();
		if(url != null){
			common.host = url;

			int protocol_end = common.host.indexOf("://");
			if (protocol_end != -1){
				common.protocol = common.host.substring(0, protocol_end).toLowerCase();
				common.host = common.host.substring(protocol_end + 3);
			}

			int script = common.host.indexOf("?");
			if (script != -1)
				common.host = common.host.substring(0, script);

			int path_start = common.host.indexOf("/");
			if (path_start != -1){
				common.path = common.host.substring(path_start);
				common.host = common.host.substring(0, path_start);
			}

			int uend = common.host.indexOf("@");
			if (uend != -1)
				common.host = common.host.substring(uend + 1);

			int port_start = common.host.indexOf(":");
			if (port_start != -1){
				common.port = common.host.substring(port_start + 1);
				common.host = common.host.substring(0, port_start);
			}

			if (common.host.endsWith("."))
				common.host = common.host.substring(0, common.host.length() - 1);

			common.host = common.host.toLowerCase();
		}
		return common;
	}

	public String return_lp_key(String username, String password)
	{
		String shakey = SHA256(fix_username(username) + password);
		return hex2bin(shakey);
	}

	public String return_lp_hash(String username, String password)
	{
		return bin2hex(return_lp_key(bin2hex(return_lp_key(username,password)), password));
	}

	public String pbkdf2(String password, String salt, int iters, int keylen)
	{
		return sha256.pbkdf2(password, salt, iters, keylen);
	}

	public void set_key_iterations(int i)
	{
		//Remember the iterations count:
		iterations = i;
		setpref("iter", Integer.toString(i), true);
	}

	public void setpref(String name, String val, boolean peruser)
	{
		// Per-user prefs are keyed with a hash of the username
		if (peruser) {
			if (username == null)
				return;
			name = name + SHA256(username);
		}
		setpref(name, val);
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String shrinkJS(String script)
	{
		script = script.replace("lp_setvalue","lp_sv");
		script = script.replace("lp_setfieldvalue","lp_sfv");
		script = script.replace("lp_win","lp_w");
		script = script.replace("lp_doc","lp_d");
		script = script.replace("escaped_name","escn");
		script = script.replace("value_raw","vra");
		script = script.replace("is_shared","iss");
		script = script.replace("stop_form","sf");
		script = script.replace("lp_inputs","lp_ins");
		script = script.replace("lp_input","lp_in");
		script = script.replace("lp_forms","lp_fs");
		script = script.replace("lp_bestform","lp_bf");
		script = script.replace("lp_bestnuminputs","lp_bni");
		script = script.replace("lp_bestnumpass","lp_bnp");
		script = script.replace("lp_besttextelt","lp_bte");
		script = script.replace("lp_bestpasselt","lp_bpe");
		script = script.replace("lp_isvisible","lp_iv");
		script = script.replace("lp_currpasswordpat","lp_cpp");
		script = script.replace("lp_newpasswordpat","lp_npp");
		script = script.replace("lp_confirmpasswordpat","lp_cfpp");
		script = script.replace("lp_formElements","lp_fe");
		script = script.replace("lp_numinputs","lp_ni");
		script = script.replace("lp_numpass","lp_np");
		script = script.replace("lp_textelt","lp_te");
		script = script.replace("lp_passelt","lp_pe");
		script = script.replace("lp_currpasselt","lp_cpe");
		script = script.replace("lp_newpasselt","lp_nwpe");
		script = script.replace("lp_confirmpasselt","lp_cfpe");
		script = script.replace(") {","){");
		script = script.replace("; }",";}");
		script = script.replace(" == ","==");
		script = script.replace(" = ","=");
		script = script.replace(" + ","+");
		script = script.replace(" += ","+=");
		script = script.replace(" != ","!=");
		script = script.replace("; var",";var");
		script = script.replace(" || ","||");
		script = script.replace(" ^ ","^");
		script = script.replace(" < ","<");
		script = script.replace(" <= ","<=");
		script = script.replace(" ? ","?");
		script = script.replace(" : ",":");
		script = script.replace(" && ","&&");
		script = script.replace("){ ","){");
		script = script.replace("]; ","];");
		script = script.replace(" } ","}");
		script = script.replace("lp_","l_");
		return script;
	}

	public void poll_server() { poll_server(false); }

	public String remove_substring(String hs, String needle)
	{
		while(hs.indexOf(needle) != -1)
			hs = hs.substring(0, hs.indexOf(needle)) +
				hs.substring(hs.indexOf(needle) + needle.length());
		return hs;
	}

	String prepareCustomJS(String script, String base_id, String passwd, String url, boolean is_only_prof_fields) {
		return prepareCustomJS_raw(script, getEscapedAndQuoted(base_id),
				getEscapedAndQuoted(passwd), url, is_only_prof_fields);
	}

	String prepareCustomJS_raw(String script, String base_id, String passwd, String url, boolean is_only_prof_fields) {
		if(!url.equals("3"))
			passwd = "''";
		if(!url.equals("3"))
			base_id = "''";
		if(script.indexOf("lpcurruser") == -1)
			base_id = "''";
		if(script.indexOf("lpcurrpass") == -1)
			passwd = "''";
		String onlyprof = (is_only_prof_fields ? "1" : "null");

		script = "(function(){"+
			"lpcurruser=" + base_id + ";"+
			"lpcurrpass=" + passwd + ";"+
			"var lploc='" + escape(url) + "';"+
			"var lponlyfill=" + onlyprof + ";" +
			script + ";";
		script += "lpcurruser='';lpcurrpass='';})();";

		script = remove_substring(script, "lpcurrpage.");
		script = remove_substring(script, "lpframe1.");
		script = remove_substring(script, "lpframe2.");
		script = remove_substring(script, "lpframe3.");
		return script;
	}


	public String sharedfolderid(String name)
	{
		LPShare sh = getshare(name);
		return (sh != null) ? sh.id : null;
	}

	public Vector reorderOnURL(Vector items, String url)
	{
		return reorderOnURL(items, url, null);
	}

	public boolean rewritelocalfile(String filename, Vector accounts, Vector appAccounts, Vector formFills)
	{
		return rewritelocalfile(filename, accounts, appAccounts, formFills, new Vector());
	}

	public void rewritelocalfile_background()
	{
		rewritelocalfile_background(null);
	}

	public void run_on_main_thread(Runnable runnable)
	{
		runnable.run();
	}

	public void reset_account_data()
	{
		synchronized (LPLock)
		{
			LPAccounts = new Vector();
			LPAppAccounts = new Vector();
			LPFormFills = new Vector();
			LPShares = null;
			LPPendingShares = null;
			LPShareeAutoPushes = null;
			LPAttaches = null;
			LPIdentities = null;

			LPEmergencySharees = null;
			LPEmergencySharers = null;
			currlpi = null;
			urlRules = new Vector<LPURLRule>();
			secureNoteTemplates = new Vector<SecureNoteTemplate>();
		}

		accts_version = -1;
		login_site_prompt = false;
		edit_site_prompt = false;
		edit_sn_prompt = false;
		view_pw_prompt = false;
		view_ff_prompt = false;

		improve = true;

		switch_identity_prompt = false;
		switch_f_prompt = false;
		multifactor_reprompt = false;
		company_login_site_prompt = false;
		company_copyview_site_prompt = false;
	}

	public String sharekey(LPAccount acc)
	{
		return sharekey(acc, LPShares);
	}

	public  void processSharedFolderKeys(Vector sharedFolders)
	{
		Hashtable table = new Hashtable();

		LPShare folder;
		String sharekeyaes;
		for (int i = 0; i < sharedFolders.size(); i++)
		{
			//Generate the sharekeyaes if necessary:
			folder = (LPShare)sharedFolders.elementAt(i);

			sharekeyaes = folder.sharekeyaes;
			if (sharekeyaes == null || sharekeyaes.length() == 0) {
				sharekeyaes = lpenc(bin2hex(folder.key), true);
				folder.sharekeyaes = sharekeyaes;

				if (folder.sharekeyaes == null || folder.sharekeyaes.length() <= 0)
				{
					log("re-encryption failed for " + folder.decsharename);
					continue;
				}

				table.put("shareid" + i, folder.id);
				table.put("sharekey" + i, folder.sharekey);
				table.put("sharekeyaes" + i, crypto_base64_encode(folder.sharekeyaes));
			}
		}

		if (table.size() > 0)
		{
			log("re-encrypted " + table.size() / 3 + " shared folder keys");
			makerequest(URLPrefix2 + "shared_folder_keys_upload.php",
				table, null);
		}
	}

	public void processAutoPushes()
	{
		String [] fields = {"name", "group", "username", "password", "extra"};

		LPShareeAutoPush push;
		String sharekey;
		HashMap shareeautopushes = new HashMap();
		for (int i = 0; i < LPShareeAutoPushes.size(); i++)
		{
			push = (LPShareeAutoPush)LPShareeAutoPushes.elementAt(i);
			sharekey = rsa_decrypt(push.sharekeyhexenc);

			if (sharekey == null || sharekey.length() == 0)
			{
				log("could not process shareeautopush; unable to decrypt sharing key");
				return;
			}

			HashMap fdata = push.account;
			HashMap newfdata = new HashMap();
			String f, val, valplain;
			boolean processPush = true;
			for (int j = 0; j < fields.length; j++)
			{
				f = fields[j];
				if (!fdata.containsKey(f))
					continue;

				val = (String)fdata.get(f);
				valplain = lpdec(val, false, sharekey);

				if (val != null &&
					val.length() > 0 &&
					(valplain == null || valplain.length() == 0))
				{
					log("could not process shareeautopush for aid=" + push.aid + "; unable to decrypt " + f);
					processPush = false;
					break;
				}

				val = lpenc(valplain, false);

				if (valplain != null &&
					valplain.length() > 0 &&
					(val == null || val.length() == 0))
				{
					log("could not process shareeautopush for aid=" + push.aid + "; unable to reencrypt " + f);
					processPush = false;
					break;
				}

				newfdata.put(f, val);
			}

			if(!processPush)
				continue;
			if(!processAutoPushFields(push, push.fields, sharekey))
				continue;
			if(!processAutoPushFields(push, push.otherfields, sharekey))
				continue;

			HashMap postparams = new HashMap();
			postparams.put("id", push.id);
			postparams.put("aid", push.aid);
			postparams.put("numf", String.valueOf(push.fields.size()));
			postparams.put("numof", String.valueOf(push.otherfields.size()));
			for (int ii = 0; ii < push.fields.size(); ii++)
			{
				fdata = (HashMap)push.fields.get(ii);
				postparams.put("f" + ii + "urid", fdata.get("urid"));
				postparams.put("f" + ii + "name", fdata.get("name"));
				postparams.put("f" + ii + "value", fdata.get("value"));
				postparams.put("f" + ii + "type", fdata.get("type"));
			}
			for (int ii = 0; ii < push.otherfields.size(); ii++)
			{
				fdata = (HashMap)push.otherfields.get(ii);
				postparams.put("of" + ii + "urid", fdata.get("urid"));
				postparams.put("of" + ii + "name", fdata.get("name"));
				postparams.put("of" + ii + "value", fdata.get("value"));
				postparams.put("of" + ii + "type", fdata.get("type"));
				postparams.put("of" + ii + "formname", fdata.get("formname"));
			}
			for (String k : push.account.keySet()) {
				postparams.put(k,
					(newfdata.containsKey(k)) ?
						newfdata.get(k) :
						push.account.get(k));
			}

			String aid = push.aid;
			if (!shareeautopushes.containsKey(aid))
				shareeautopushes.put(aid, new Vector());
			((Vector)shareeautopushes.get(aid)).add(postparams);
		}

		Hashtable postparams = new Hashtable();
		postparams.put("cmd", "updateautoshareepushes");
		postparams.put("from", "android");

		long n = 0;

		for (String aid : (Set<String>)shareeautopushes.keySet())
		{
			Vector updates = (Vector)shareeautopushes.get(aid);
			HashMap updateFields;

			for (int i = 0; i < updates.size(); i++)
			{
				updateFields = (HashMap)updates.get(i);

				for (Map.Entry entry : (Set<Map.Entry>)updateFields.entrySet())
					postparams.put("share" + n + (String)entry.getKey(), entry.getValue());
			}

			n++;
		}

		postparams.put("numupdates", String.valueOf(n));

		if(n > 0) {
			log("send request to autoaccept " + n + " shareeautopushes");
			RequestHandler acceptshareeautopushes_req = new AcceptShareeAutopushesHandler();
			makerequest(instance.URLPrefix2 + "showacceptshare.php",
				postparams, acceptshareeautopushes_req);
		} else {
			log("no shareeautopushes to autoaccept");
		}
	}

	public  void process_icons()
	{
		if (!doicons())
			return;


		new Thread(new Runnable() {
			public void run() {
				boolean gotlocal = false;
				String fdata = readlocalfile(username + "_icons");
				try
				{
					if (fdata != null &&
						fdata.substring(0, "iconsversion=".length()).equals("iconsversion=") &&
						Integer.parseInt(fdata.substring("iconsversion=".length(), fdata.indexOf('\n'))) >= iconsversion)
					{
						(new IconsHandler()).Success(fdata, true);
						gotlocal = true;
					}
				}
				catch (StringIndexOutOfBoundsException e)
				{
				}

				if (!gotlocal)
				{
					makerequest(instance.URLPrefix2 + "geticon.php?versionsafari=0",
						null, new IconsHandler());
				}
			}
		}).start();
	}

	public void set_local_key(String password) {
		LPCommon.local_key = password;
	}

	public String log = "";

	public void remove_first_login_message() {
		if(has_login_message()) {
			loginMessages.removeElementAt(0);
			update_tree(true);
		}
	}

	// saving/reading attachments go here

	public void save_attach(String contents) {
		int new_version = get_version(contents, "LPAT");
		Hashtable table = read_attach();

		apply_attach_diffs(table, parse_attach_data(contents));

		write_attach(new_version, table);
	}

	public Hashtable read_attach() {
		String contents = readlocalfile(username + "_attach");
		if(contents == null) return new Hashtable();
		return parse_attach_data(contents);
	}

	// misc helper methods

	// Packs the int into four chars, most significant byte first
	public String serialize_num(int num) {
		char[] bytes = {(char) (num >> 24 & 0xff), (char) (num >> 16 & 0xff), (char) (num >> 8 & 0xff), (char) (num & 0xff)};
		return new String(bytes);
	}

	// Length-prefixed string; null is written as empty
	public String serialize_str(String str) {
		if(str == null)
			str = "";
		return serialize_num(str.length()) + str;
	}

	public Vector sort_accounts(Vector accts, boolean groupasym) {
		Vector output = new Vector();
		int len = accts.size();
		for(int i=0;i<len;i++) {
			LPAccount acc = (LPAccount)accts.elementAt(i);
			int len2 = output.size();
			int j = 0;
			if(!groupasym)	{
				String lcname = acc.name.toLowerCase();
				while(j < len2 && lcname.compareTo(((LPAccount)output.elementAt(j)).name.toLowerCase()) >= 0)
					j++;
			} else {
				while(j < len2 && compare_accounts(acc, ((LPAccount)output.elementAt(j))) >= 0)
					j++;
			}
			output.insertElementAt(acc, j);
		}
		return output;
	}

	public Vector sort_applications(Vector apps)
	{
		Vector output = new Vector();
		int len = apps.size();
		String lcname;
		for (int i = 0; i < len; i++)
		{
			LPAppAccount acc = (LPAppAccount)apps.elementAt(i);
			int len2 = output.size();
			int j = 0;
			lcname = acc.name.toLowerCase();
			while (j < len2 && lcname.compareTo(((LPAppAccount)output.elementAt(j)).name.toLowerCase()) >= 0)
			{
				j++;
			}
			output.insertElementAt(acc, j);
		}

		return output;
	}
}
