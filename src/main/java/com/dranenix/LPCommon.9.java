package com.dranenix;
import java.util.Date;
import java.util.Vector;

public abstract class LPCommon {

	public String URLPollServerPrefix;
	public Object LPLock = new Object();
	long last_poll = 0L;
	public String log = "";

	public String getFillSiteJS(Vector accounts, String url, String aid, boolean force) {
		String fillscript = "";
		int accountsize = 0;
		boolean matchedaid = false;
		String tld = gettld_url(url);
		accounts = getMatchingSites(accounts, tld, aid, false);
		accountsize = accounts.size();
		if (aid != null) {
			synchronized (LPLock) {
				int i;
				LPAccount acct;
				for (i = 0; i < accountsize; i++) {
					acct = (LPAccount)accounts.elementAt(i);
					if (acct.aid.equals(aid)) {
						fillscript += getFillAccountJS(acct, force);
						if (acct.autologin) {
							fillscript += getSubmitFormJS();
						}
						matchedaid = true;
						break;
					}
				}
			}
		}

		if (!matchedaid && accountsize > 0) {
			accounts = reorderOnURL(accounts, url);
			int i;
			LPAccount acct;
			for (i = 0, accountsize = accounts.size(); i < accountsize; i++) {
				acct = (LPAccount)accounts.elementAt(i);
				if ((acct.url.indexOf("https://") != 0) ||
				    ((url.indexOf("https://") == 0) ||
				     (url.indexOf("tls://") == 0))) {
					fillscript += getFillFieldsJS(acct);
					break;
				}
			}
		}

		return fillscript;
	}

	String getFindBestFormJS(boolean allownewpassword) {
		StringBuilder js = new StringBuilder();

		/*
		 * Set up lp_win, lp_doc. If we
		 * are unable to access lp_win.document, lp_win = window,
		 * and lp_doc = document.
		 */

		// Then loop through the top document and every accessible frame.
		// A form with exactly one visible password field is preferred; a form
		// with several password fields is only taken if one of them looks like
		// the current password (or, when allowed, a new/confirm password).
		// Without any forms, the visible inputs of the document are checked.

		js.append("var lp_forms, lp_bestform = null;");
		js.append("var lp_bestnuminputs = 0, lp_bestnumpass = 0;");
		js.append("var lp_besttextelt = null, lp_bestpasselt = null, lp_currpasselt = null;");
		js.append("var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; }");
		js.append("var lp_isvisible = function(el, stop_form) { " + /* Recursively find the parents of the element until we hit the form */
				" while (el && (!stop_form || el.tagName != 'FORM')) {" +
				"    if (el instanceof HTMLElement && window.getComputedStyle(el).display == 'none' || el.hasOwnProperty('style') && el.style['visibility'] == 'hidden') " +
				"     return false;" +
				"    else " +
				"      el = el.parentNode;" +
				"  }" + 
				"  return true;" + 
				"};");
		js.append("var lp_currpasswordpat = /(?:existing|old|curr).*pass/i;");
		if (allownewpassword) {
			js.append("var lp_newpasselt = null, lp_confirmpasselt = null;");
			js.append("var lp_newpasswordpat = /new.*pass/i;");
			js.append("var lp_confirmpasswordpat = /conf.*pass/i;");
		}

		// count the visible text and password fields
		js.append("var lp_findElements = function(elems) {");
		js.append("  var lp_numinputs = 0, lp_numpass = 0;");
		js.append("  var lp_textelt = null, lp_passelt = null;");
		js.append("  for (var lp_j = 0; lp_j < elems.length; lp_j++) {");
		js.append("    var lp_e = elems[lp_j];");
		js.append("    if ((lp_e.type == 'text' || lp_e.type == 'email' || lp_e.type == 'tel') && lp_isvisible(lp_e, true)) {");
		js.append("      if (lp_numinputs == 0) {");
		js.append("        lp_textelt = lp_e;");
		js.append("      }");
		js.append("      lp_numinputs++;");
		js.append("    }");
		js.append("    if (lp_e.type == 'password' && lp_isvisible(lp_e, true)) {");
		js.append("      if (lp_numpass == 0) {");
		js.append("        lp_passelt = lp_e;");
		js.append("      }");
		js.append("      lp_numpass++;");
		js.append("      if (lp_currpasswordpat.test(lp_e.name) || lp_currpasswordpat.test(lp_e.id)) {");
		js.append("        lp_currpasselt = lp_e;");
		js.append("      }");
		if (allownewpassword) {
			js.append("    if (lp_newpasswordpat.test(lp_e.name) || lp_newpasswordpat.test(lp_e.id)) {");
			js.append("      lp_newpasselt = lp_e;");
			js.append("    }");
			js.append("    if (lp_confirmpasswordpat.test(lp_e.name) || lp_confirmpasswordpat.test(lp_e.id)) {");
			js.append("      lp_confirmpasselt = lp_e;");
			js.append("    }");
		}
		js.append("    }");
		js.append("  }");
		// this current form has exactly one password field, but does it have more
		// inputs than the previous best form?
		js.append("  if (lp_numpass == 1) {");
		js.append("    if (!lp_bestform || (lp_numinputs == 1 && lp_bestnuminputs != 1)) {");
		js.append("      lp_bestnuminputs = lp_numinputs;");
		js.append("      lp_bestnumpass = lp_numpass;");
		js.append("      lp_besttextelt = lp_textelt;");
		js.append("      lp_bestpasselt = lp_passelt;");
		js.append("      return true;");
		js.append("    }");
		js.append("  }");
		js.append("  else if (lp_numpass > 1 && lp_currpasselt) {");
		js.append("      lp_bestpasselt = lp_currpasselt;");
		js.append("      return true;");
		js.append("  }");
		if (allownewpassword) {
			js.append("    else if (lp_numpass > 1 && (lp_newpasselt || lp_confirmpasselt)) {");
			js.append("      return true;");
			js.append("    }");
		}
		js.append("  return false;");
		js.append("};");

		js.append("for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){");
		js.append("  if(lp_k==-1){");
		js.append("    lp_forms = lp_doc.getElementsByTagName('form');");
		js.append("  }else{");
		js.append("    try{ lp_win[lp_k].document.domain } catch(e){continue;}");
		js.append("    lp_forms = lp_win[lp_k].document.getElementsByTagName('form');");
		js.append("  }");
		js.append("  if (lp_forms.length) {");
		js.append("    for (var lp_i = 0; lp_i < lp_forms.length; lp_i++) {");
		js.append("      if (!lp_isvisible(lp_forms[lp_i])) continue;");
		js.append("      var lp_formElements = lp_forms[lp_i].elements;");
		js.append("      if (lp_findElements(lp_formElements)) {");
		js.append("        lp_bestform = lp_forms[lp_i];");
		js.append("      }");
		js.append("    }");
		js.append("  } else {");
		js.append("    lp_inputs = lp_doc.getElementsByTagName('input');");
		js.append("    if (lp_inputs.length && lp_findElements(lp_inputs)) {");
		js.append("      lp_bestform = lp_doc;");
		js.append("    }");
		js.append("  }");
		js.append("}");
		return js.toString();
	}

	public Vector getMatchingSites(Vector accounts, String url, String aid, boolean uselesskeys, boolean exact) {
		return getMatchingSites(accounts, url, aid, uselesskeys, exact, -10);
	}

	// Returns the value of a "Name:value" line of a note; with toend the value
	// runs to the end of the note. NoteType must be the first line.
	public String getNoteValue(String name, String note, boolean toend) {
		String key = "\n" + name + ":";
		if (note.length() == 0) {
			return "";
		}
		String text = "\n" + note;
		int pos = text.indexOf(key);
		if (key.equals("\nNoteType:")) {
			if (pos != 0) {
				return "";
			}
		} else if (pos == -1) {
			return "";
		}
		pos++;
		int end;
		if (toend) {
			end = -1;
		} else {
			end = text.indexOf("\n", pos);
		}
		int stop = end == -1 ? text.length() : end;
		return text.substring(pos + key.length() - 1, stop).trim();
	}

	String getSetValueBestMatchJS(String name, String value, boolean formMatch,
		boolean nameMatch, String typeMatch) {
		return getSetValueBestMatchJS_raw(getEscapedAndQuoted(name), getEscapedAndQuoted(value),
			formMatch, nameMatch, typeMatch);
	}

	public AcctsHandler get_accts_handler(boolean z) {
		return new AcctsHandler(z);
	}

	public String getdefaultpref(String name, String def) {
		if (getDefaultPreferences().haspref(name)) {
			return getDefaultPreferences().getpref(name);
		}
		return def;
	}

	public boolean is_shared(LPAppAccount account) {
		if (account != null) {
			String sharedfromaid = account.sharedfromaid;
			if (sharedfromaid != null && !sharedfromaid.equals("") && !account.sharedfromaid.equals("0")
					&& !account.sharedfromaid.equals("null")) {
				return true;
			}
		}
		return false;
	}

	public String URLPrefix2 = "https://android.identity.obdator.com/";

	public void poll_server(boolean force){
		long now = (new Date()).getTime();

		if(!force && (now - last_poll) < 10000){
			//assume something else already polled
			log("just polled "+(now - last_poll)+"ms ago, not polling");
			return;
		}
		
		last_poll = now;
		
		makerequest((URLPollServerPrefix == null ? URLPrefix2 : URLPollServerPrefix) + "poll_server.php", null, new PollServerHandler());
	}

	// Orders accounts by how well they match the url (and the realm, if
	// given): each account gets match stats for realm, host, port, full url
	// and the number of matching path levels, then the list is sorted and
	// the url rules are applied. Account urls are parsed only once and cached.
	public Vector reorderOnURL(Vector accounts, String url, String realm){
		String currenthost;
		int accountcount, x;		

		accountcount = accounts.size();

		if(accountcount < 2){
			return accounts;
		}
		
		LPURL currurl = parse_url(url);

		currenthost = currurl.host;

		String[] currentpathparts = currurl.path.split("/|#");

		for(x = 0; x < accountcount; x++){
			LPAccount acct = (LPAccount)accounts.elementAt(x);
			if(acct.parsed_url == null)
				acct.parsed_url = parse_url(acct.url);

			acct.realmmatch = realm != null && utf8_decode(lpdec(acct.realm, true, sharekey(acct))).equals(realm);
			acct.servermatch = acct.parsed_url.host.equals(currenthost);
			acct.portmatch = compare_ports(acct.parsed_url, currurl);
			acct.serverportmatch = acct.servermatch && acct.portmatch;
			acct.urlmatch = acct.serverportmatch && 
				acct.parsed_url.path.equals(currurl.path);
			acct.pathlevelmatch = 0;

			String[] acctpathparts = acct.parsed_url.path.split("/|#");
			for(int pathz = 1; 
					pathz < currentpathparts.length && 
					pathz < acctpathparts.length &&
					acctpathparts.length > pathz &&
					currentpathparts[pathz].length() != 0 &&
					acctpathparts[pathz].length() != 0 && 
					acctpathparts[pathz].equals(currentpathparts[pathz]); pathz++){
				acct.pathlevelmatch++;
			}
		}

		return checkUrlRules(sort_accounts(accounts, true), url);
	}

}
