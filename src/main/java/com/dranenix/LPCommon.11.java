package com.dranenix;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LPCommon {

  public void rewritelocalfile_background(final Runnable run_after) {
    if (username != null)
      new Thread(new Runnable() {
        public void run() {
          synchronized (LPCommon.this.LPLock) {
            rewritelocalfile(username,
              (LPCommon.this.LPAccounts == null) ? new Vector() : LPCommon.this.LPAccounts, 
              (LPCommon.this.LPFormFills == null) ? new Vector() : LPCommon.this.LPFormFills, 
              (LPCommon.this.LPIdentities == null) ? new Vector() : LPCommon.this.LPIdentities, 
              (LPCommon.this.LPAppAccounts == null) ? new Vector() : LPCommon.this.LPAppAccounts);
          }
          rewritelocalfiledone();
          if (run_after != null)
            run_after.run();
        }
      }).start();
   }

	/**
	 * Returns the LPShare corresponding to acct, or null if not found.
	 * 
	 * @param acct the LPAccount to match
	 * @param shares the Vector of LPShares to search
	 * @return the LPShare corresponding to acct, or null
	 */
	public LPShare getshare(LPAccount acct, Vector shares) {
		if (acct == null || acct.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(acct.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	public LPShare getsharebyid(String id, Vector shares) {
    if (id == null || shares == null)
      return null;
    synchronized(LPLock) {
      for (int i = 0; i < shares.size(); i++) {
        LPShare s = (LPShare)shares.elementAt(i);
        if (s.id.equals(id))
          return s;
      }
    }
    return null;
  }

	public String sharekey(LPAppAccount acct) {
		return sharekey(acct, LPShares);
	}

	public String sharekey(LPAppAccount acct, Vector shares) {
		LPShare share = getshare(acct, shares);
		return (share != null) ? share.key : null;
	}

	public String sharekey(LPFormFill ff) {
		return sharekey(ff, LPShares);
	}

	public String sharekey(LPAccount acct, Vector shares) {
		LPShare share = getshare(acct, shares);
		return (share != null) ? share.key : null;
	}

	public String sharekey(LPFormFill ff, Vector shares) {
		LPShare share = getshare(ff, shares);
		return (share != null) ? share.key : null;
	}

	public void log_application_access(LPAppAccount account) {
		log_application_access(account, null);
	}

	public void log_form_fill_access(LPFormFill fill, String item_token) {
		log_form_fill_access(fill, item_token, null);
	}

	public void log_account_access(LPAccount account) {
		log_account_access(account, null);
	}

	public LPShare getshare(LPAppAccount acct) {
		synchronized(LPLock) {
			return getshare(acct, LPShares);
		}
	}

	public LPShare getshare(LPAppAccount acct, Vector shares) {
		if (acct == null || acct.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(acct.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	public LPShare getshare(LPFormFill ff) {
		synchronized(LPLock) {
			return getshare(ff, LPShares);
		}
	}

	public LPShare getshare(String folder_name) {
		synchronized(LPLock) {
			return getshare(folder_name, LPShares);
		}
	}

	public LPShare getshare(String folder_name, Vector shares) {
		if (folder_name == null || shares == null)
			return null;
		int idx = folder_name.indexOf('\\');
		if (idx != -1)
			folder_name = folder_name.substring(0, idx);
		
		if (folder_name.length() == 0)
			return null;

		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.decsharename.equals(folder_name)) {
				return cand;
			}
		}
		return null;
	}

	public LPShare getshare(LPFormFill ff, Vector shares) {
		if (ff == null || ff.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(ff.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	public SecureNoteTemplate parse_sntemplate(String stemplate_str) {
		try {
			JSONObject stemplate_json = new JSONObject(stemplate_str);
			return parse_sntemplate(stemplate_json);
		} catch (JSONException e) {
			log("unable to parse secure note template");
		}
		return null;
	}

	public static class SNField {
	  public SNField(String type, String name) {
	  	this.name = name;
	  	this.type = type;
    }
	  public String name, type;
	}

	public Vector<SNField> get_snfields_from_template(SecureNoteTemplate stemplate) {
		List<SecureNoteTemplate.SecureNoteTemplateField> stFields = stemplate.getFields();
		Vector<SNField> retval = new Vector();
		if (stFields != null) {
			for (SecureNoteTemplate.SecureNoteTemplateField stf : stFields) {
				String fieldType = null;
				String stfType = stf.getType();
				if (stfType.equals("monthYear")) {
					 fieldType = "datemoyr";
				} else if (stfType.equals("monthDayYear")) {
					 fieldType = "date";
				} else if (stfType.equals("textWithCopy")) {
					 fieldType = "text";
				} else {
					fieldType = stf.getType();
				}
				if (fieldType != null) {
					retval.add(new SNField(fieldType, stf.getText()));
				}
			}
		}
		return retval;
	}

	public String decrypt_private_key(String enc_private_key) {
		String decrypted = null;
		if (enc_private_key == null || local_key == null)	
			return null;
		String key_str = lpdec(hex2bin(enc_private_key), true);
		if (key_str == null || key_str.length() <= 38  
		  || !key_str.startsWith("LastPassPrivateKey<") || !key_str.endsWith(">LastPassPrivateKey"))
			
			key_str = lpdec("!" + local_key.substring(0, 16) + hex2bin(enc_private_key), true);
		
		if (key_str != null && key_str.length() > 38
				 && key_str.startsWith("LastPassPrivateKey<") && key_str.endsWith(">LastPassPrivateKey")) {
			decrypted = key_str.substring(19, key_str.indexOf(">LastPassPrivateKey"));
		}
		if (decrypted == null) {
			log("unable to decrypt private key");
		}
		return decrypted;
	}

	public Vector getMatchingSites(Vector accounts, String url, String aid,
	    boolean ignore_favorite_sites, boolean only_normal, int match_type) {
		// always matches by domain (-10), whatever match_type says
		return getMatchingSites(accounts, url, aid, ignore_favorite_sites, only_normal, -10, null);
	}

	// Reads a big-endian unsigned number from data[start] up to, but not including, data[end].
	public int unserialize_num(byte[] data, int start, int end) {
		int num = 0;
		int mpy = 0;
		for (int i = end - 1; i >= start; i--) {
			int x = (int)data[i];
			if (x < 0)
				x = 256 + x;
			num += x << mpy;
			mpy += 8;
		}
		return num;
	}

  protected static String local_key;

	public String log = "";
	public Object LPLock = new Object();
	private Random random = null;

  public String username;
	public boolean company_login_site_prompt, login_site_prompt;

	public Vector LPShares = null;	
  public Vector LPAccounts = null;
  public Vector LPFormFills = null;
  public Vector LPIdentities = null;
	public Vector LPAppAccounts = null;

	public Hashtable equiv_domains = null;

	public static LPCommon instance = null;

	public abstract void clear_local_cache();
	public abstract boolean deletelocalfile(String basefilename);
	public boolean deletelocalfile(String basefilename, boolean need_lock) {
		return false;
	}

	public abstract boolean doicons();
	public abstract boolean confirm(String q, boolean yes_on_enter);
	public abstract void confirm(String q, Runnable onyes, Runnable onno);
	public abstract void alert(String message, boolean display_ok);
	public abstract void force_logout();
	public abstract void clear_imei(String imei);
	public abstract void account_created(String who, String password, String tld, String aid, String sharedfolderid);
	public abstract void close_dialog();
	public abstract void dismiss_create_account_dialog();

	/**
	 * Returns a Vector of the LPAccounts in accounts that match.
	 * 
	 * @param accounts Vector list of LPAccounts to check possible matches
	 * @param url the domain to match the LPAccount sites with
	 * @param aid the aid of an account that is returned even if it is protected
	 * @param ignore_favorite_sites if true, protected accounts are returned as well
	 * @param only_normal if true, only accounts using basic auth are returned
	 * @param match_type -10 to match on equivalent domains; -11 to return one account
	 *   per folder; or -12 to return all accounts in the folder passed in match_arg
	 * @param match_arg if match_type is -12 then match_arg contains the name 
	 *   of the folder to match accounts
	 * @return the Vector of matching LPAccounts found
	 */
	public Vector getMatchingSites(Vector accounts, String url, String aid, 
	                               boolean ignore_favorite_sites, boolean only_normal, 
	                               int match_type, String match_arg) {
		Vector results = new Vector();
		if (accounts == null)
			return results;
		Vector domains = new Vector();
		Hashtable edomains = this.equiv_domains; 
		if (match_type == -10 && edomains != null && edomains.containsKey(url)) {
			String tld = (String) edomains.get(url);
			Enumeration keys = edomains.keys();
			if (tld != null) {
				while (keys.hasMoreElements()) {
					String oneurl = (String) keys.nextElement();
				  if (tld.equals(edomains.get(oneurl))) {
					  domains.addElement(oneurl);
			  	}
				}
			}
		} else {
			domains.addElement(url);
		}
		int num_domains = domains.size();
		int num_accounts = accounts.size();
		Vector seen_groups = new Vector();
		for (int i = 0; i < num_accounts; i++) {
			LPAccount acct = (LPAccount) accounts.elementAt(i);
			if (acct.url.equals("http://group") || !LPCommon.instance.check_ident_aid(acct.aid))
				continue;
			boolean matched = false;
			switch (match_type) {
				case -12: // accounts in one folder
					matched = !acct.sn 
						         && match_arg != null
					           && acct.group != null 
										 && match_arg.equals(acct.group);
					break;

				case -11: // one account per folder
					matched = !acct.sn 
            		     && acct.group != null 
            		     && !seen_groups.contains(acct.group);
					break;

				case -10: // accounts on the domain or an equivalent one
					if (acct.tld == null)
						acct.tld = gettld_url(acct.url);
					for (int j = 0; j < num_domains; j++) {
					  if (match_type == -10) {
						   String cand = (String) domains.elementAt(j);
						   if (acct.tld.equals(cand)) {
							  matched = true;
							  break;
						   }
					  }
				  }
				  break;
			}
			if (matched) {
				LPCommon lpc = LPCommon.instance;
				// Protected accounts are only returned when asked for or when they are the given aid.
				if ((!lpc.company_login_site_prompt && !lpc.login_site_prompt && !acct.pwprotect && !acct.never_autofill
				       || ignore_favorite_sites || acct.aid.equals(aid))
				    && (!only_normal || acct.basic_auth)) {
				  results.addElement(acct);
				  if (match_type == -11)
					  seen_groups.addElement(acct.group);
			  }
  		}
  	}
		return results;
  }

	public boolean copylocalfile(String oldfilename, String newfilename) {
		return false;
	}

	public double get_random() {
		if (random == null)
			random = new Random();
		return random.nextDouble();
	}

  public void moveIntoSharedFolder(LPAppAccount acct) {
    LPShare share = getshare(acct.group);
    if (share == null)
      return;
    final String sharekey = share.key;

    Hashtable encData = new Hashtable();
		encData.put("cmd", "uploadaccounts");
		encData.put("username", username);

    // Decrypt the data and re-encrypt it with the share key
    String groupname = lpdec(acct.encgroup, true);
    encData.put("appname" + 0, acct.appname);
    encData.put("name" + 0, crypto_base64_encode(acct.encname = lpenc(acct.name, true, sharekey)));
		encData.put("type" + 0, this.login_method());
		encData.put("group" + 0, crypto_base64_encode(acct.encgroup = lpenc(groupname, true, sharekey)));
		encData.put("extra" + 0, crypto_base64_encode(acct.extra = lpenc(lpdec(acct.extra, true), true, sharekey)));
	  encData.put("script" + 0, acct.script);
		encData.put("wininfo" + 0, acct.wininfo);
		encData.put("wintitle" + 0, acct.wintitle);
		encData.put("exeversion" + 0, acct.exeversion);
		encData.put("exehash" + 0, acct.exehash);
	  encData.put("fiid" + 0, acct.fiid);
	  encData.put("origaid" + 0, "app" + acct.appaid);

		Vector v = acct.fields;
		String tmp;
		for (int i = 0; i < v.size(); i++) {
			LPAppField aa = (LPAppField)(v.elementAt(i));
			aa.value = lpenc(lpdec(aa.value, true), true, sharekey);
			tmp = crypto_base64_encode(aa.value);
			encData.put("fields" + 0 + "id" + i, aa.id);
			encData.put("fields" + 0 + "type" + i, aa.type);
			encData.put("fields" + 0 + "value" + i, tmp);
		}		
	  String to_del_id = "app" + acct.appaid + ",";
	 	synchronized(LPLock) {
		 // Delete from local array
	 	 for (int i = 0, n = instance.LPAppAccounts.size(); i < n; i++) {
		   LPAppAccount acct_tmp = (LPAppAccount) instance.LPAppAccounts.elementAt(i);
		   if (acct_tmp.appaid.equals(acct.appaid)) {
			  instance.LPAppAccounts.removeElementAt(i);
			  break;
		   }
	  	}
	  }
		acct.appaid = "0";
		acct.sharedfolderid = share.id;
		encData.put("sharedfolderid", acct.sharedfolderid);
		acct.sharedfromaid = (share.give) ? "" : "1";
		encData.put("todelete", to_del_id);
		String url = instance.URLPrefix2 + "lastpass/api.php";
    make_update_request(url, encData, acct);
  }

  public void addAppAction(String id, String app) {
  }

	public void add_sites_to_unified_search() {
  }

  public void beginAppAssoc() {
  }

  public boolean do_attachments() {
  	return false;
  }

  public boolean do_show_pending_shares_in_vault() {
    return false;
  }

  public int dp_to_px(int dp) {
    return dp; 
  }

   public void endAppAssoc() {
   }

  String getInputClickToSubmitJS() {
		return "var LP_InputClickToSubmit = function(formdoc, form, pwfield, click_type) {"+
		  "  var is=formdoc.getElementsByTagName('input');"+
		  "  var seenFilledPw=0;"+
		  "  for(var i=0; i< is.length; i++){"+
		  "    if(is[i].form==form) {"+
		  "      if('password'==is[i].type && is[i].value!='') {"+
		  "        console.log('found pw field');"+
		  "        seenFilledPw=1;"+
		  "      } else if(click_type==is[i].type){"+
		  "        if(seenFilledPw && click_type != 'button') {"+
		  "          console.log('click ' + click_type);"+ 
		  "          is[i].click();"+
		  "          return 1;"+
		  "        }"+
		  "      }"+
		  "    }"+
		  "  }"+
		  "  if ('button' == click_type) {"+
		  "    var best_button = null;"+
	    "    var is=formdoc.getElementsByTagName('button');"+
	    "    for(var i=0; i< is.length; i++){"+
	    "      if(is[i].form==form) {"+
	    "        if('button'==is[i].type || 'submit'==is[i].type || 'image'==is[i].type){"+
	    "          if(seenFilledPw) {"+
	    "            if(!best_button) {"+
	    "              best_button=is[i];"+
	    "            } else {"+
	    "              if('submit'==is[i].type)"+
	    "                console.log('click ' + click_type);"+
	    "                best_button=is[i];"+
	    "            }"+
	    "          }"+
	    "        }"+
	    "      }"+
	    "    }"+
      "    if(best_button) {"+
      "      best_button.click();"+
      "      return 1;"+	    
      "    }"+
      "  }"+
		  "  return 0;"+
		  "};";
		
  }

	public String getDecodeSupportJS() {
		return "";
	}

  public void addToAppMap(String appaid, String details) {
  }


}
